/*
 * Turns a list of MenuActionItem entries into icon-and-label rows for a menu list. setData must be
 * called before the list asks for the count or for items, because the list starts out null. Each
 * row's tag carries the item's action type, so a click handler can tell which action was chosen
 * from the view alone. The avatar icon is drawn as a composed bitmap instead of the plain
 * drawable.
 */
package it.ixdevex.timcloud.gallery.util.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;

public class ContextualMenuAdapter extends BaseAdapter{

	private Context mContext;
	private List <MenuActionItem> mListMenuAction;

	public ContextualMenuAdapter(Context context){
		mContext = context;

		
	}
	
	public void setData(List<MenuActionItem> list) {
		mListMenuAction = list;
	}
	
	@Override
	public int getCount() {
		return mListMenuAction.size();
	}

	@Override
	public Object getItem(int position) {
		return mListMenuAction.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so callers must identify entries by position or by the row tag.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.friend_dialog_line, null);
		}

		ImageView iv = (ImageView) convertView
				.findViewById(R.id.imageView1);
		TextView tv = (TextView) convertView
				.findViewById(R.id.textView1);

		MenuActionItem menuActionItem = mListMenuAction.get(position);
		int res_id = menuActionItem.getImageId();
		iv.setImageResource(res_id);

		// Image id 0 means the item has no icon, so any picture left over on a recycled view is
		// cleared.
		if (res_id == 0)
			iv.setImageBitmap(null);

		if (res_id == R.drawable.mycloud_avatar_image){
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			lp.width = 80;
			lp.height = 80;
			iv.setLayoutParams(lp);
			iv.setImageBitmap(loadDefaultImg());
		}

		tv.setText(menuActionItem.getLabelId());
		tv.setTextSize(14);

		// The action type goes on the row itself so that the click listener can dispatch without
		// going back to the list.
		convertView.setTag(menuActionItem.getActionType());

		return convertView;
	}
	
	/**
	 * Builds the avatar image by layering bitmaps. The frame fills a 92 by 92 canvas. The thumb is
	 * resized to 80 by 80 and drawn at offset (7, 6), which places it inside the frame. The result
	 * is then scaled down to 90 by 90.
	 */
	private Bitmap loadDefaultImg() {
		Bitmap bitmap;
		try {
			Bitmap fotobase = TimCloudBitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.foto_bg_perme);

			Bitmap combinedBitmap = Bitmap.createBitmap(92, 92,
					Bitmap.Config.ARGB_8888);

			Canvas kanvasi = new Canvas(combinedBitmap);
			Bitmap permeBase = TimCloudBitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.perme_thumb);
			Bitmap permeBase2 = Utils.resizeBitmap(permeBase, 80, 80);

			kanvasi.drawBitmap(fotobase, 0.0f, 0.0f, null);

			kanvasi.drawBitmap(permeBase2, 7, 6, null);

			bitmap = Bitmap.createScaledBitmap(combinedBitmap, 90, 90, true);

		} catch (Exception e) {
			e.printStackTrace();
			bitmap = TimCloudBitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.perme_thumb);
		}

		return bitmap;
	}
}
