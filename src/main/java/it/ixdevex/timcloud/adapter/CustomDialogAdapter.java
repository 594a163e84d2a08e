/*
 * Backs a single list with one of four dialog kinds, picked by the type constant passed to the
 * constructor: contacts, directories for the folder and upload dialogs, or text rows with icons.
 * The constructor copies and sorts the contacts itself. Directory rows need setDirData, and text
 * rows need setDataAndResources, before the list first asks for a count, because getCount reads
 * those fields directly. Every kind inflates the same friend_dialog_line layout, and recycled rows
 * are refilled in getView. The folder dialog adds one trailing create row after its directories.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomDialogAdapter extends BaseAdapter {

	/**
	 * These constants select which backing list getCount, getItem and getView read. Any type other
	 * than FRIEND, FOLDER or UPLOAD, including ACTION, falls through to the string list branch.
	 */
	public static final int FRIEND_DIALOG = 0;
	public static final int FOLDER_DIALOG = 1;
	public static final int ACTION_DIALOG = 2;
	public static final int UPLOAD_DIALOG = 3;

	private Context mContext;

	private int type;
	/**
	 * Filled only for FRIEND_DIALOG. It is a new ArrayList, so sorting it leaves the singleton's
	 * list in its own order.
	 */
	private ArrayList<ContactElem> data;
	private ArrayList<DirectoryElem> dirData;

	private List<String> stringData;

	private List<Integer> imageResources;
	
	/**
	 * Both fields are set by setUserPhoto and read only for row 0 of text rows whose resource id
	 * is 0. The scale multiplies 28 to give the pixel size, so a scale of 2.0 gives a 56-pixel
	 * image.
	 */
	private Drawable userDrawable;
	private float scale;

	public CustomDialogAdapter(Context c, int type) {
		this.mContext = c;
		this.type = type;

		if (type == FRIEND_DIALOG) {
			this.data = new ArrayList<ContactElem>(ContactSingleton.getInstance().getData());
			// Uses ContactElem's natural ordering.
			Collections.sort(this.data);
		}

	}

	public int getCount() {
		// the folder dialog has an extra trailing "create" row
		return type == FRIEND_DIALOG ? data.size() : type == UPLOAD_DIALOG ? dirData.size() : type == FOLDER_DIALOG ? dirData.size()+1 : stringData.size();
	}

	public Object getItem(int position) {
		return type == FRIEND_DIALOG ? data.get(position) : (type == FOLDER_DIALOG || type == UPLOAD_DIALOG)? dirData.get(position) : stringData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row may come from another position, so each branch below sets its image and
		// text again instead of relying on what the row held.
		View v = convertView;
		if (v == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.friend_dialog_line, null);
		}

		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		TextView tv = (TextView) v.findViewById(R.id.textView1);

		if (type == FRIEND_DIALOG) {
			ContactElem item = data.get(position);
			iv.setImageBitmap(item.loadImg(true));

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// These are raw pixels and are not multiplied by the display scale.
			lp.width = 90;
			lp.height = 90;
			iv.setLayoutParams(lp);

			tv.setText(item.getNome());
		} else if (type == FOLDER_DIALOG || type == UPLOAD_DIALOG) {
			
			// Only FOLDER_DIALOG reaches this position, because getCount stops one row earlier for
			// UPLOAD_DIALOG. With three directories, rows 0 to 2 show folders and row 3 is the
			// create row.
			if (position == dirData.size()) {
				iv.setImageResource(R.drawable.tab1_upload_icn);
				tv.setText("Crea " + mContext.getString(R.string.uploadactivity_newcollection_txt).toLowerCase());
			}
			else {
			
			DirectoryElem item = dirData.get(position);
			
			// A directory id of "-1" gets the create icon instead of the folder icon. The null
			// check keeps items without an id on the folder icon.
			if (item.getIdDir()!=null && item.getIdDir().equals("-1"))
			iv.setImageResource(R.drawable.upload_crea_icn);
			else
				iv.setImageResource(R.drawable.upload_folder_icn);

			if(type == FOLDER_DIALOG) {
				// The album name is upper-cased before it is compared with the three default-name
				// resources. A match is displayed upper-cased, and any other name uses the
				// normalized form.
				if(item.getNomeAlbum().toUpperCase().equals(mContext.getString(R.string.default_music_name))
						|| item.getNomeAlbum().toUpperCase().equals(mContext.getString(R.string.default_foto_name))
						|| item.getNomeAlbum().toUpperCase().equals(mContext.getString(R.string.default_video_name)))
					tv.setText(item.getNomeAlbum().toUpperCase());
				else
					tv.setText(item.getNomeAlbumNormalized());
			}
			else
				tv.setText(item.getNomeAlbumNormalized());
			}
		} else {

			// imageResources and stringData are parallel lists indexed by the same position. Both
			// must cover every row counted from stringData.
			int res_id = imageResources.get(position);

			iv.setImageResource(res_id);
			
			// A resource id of 0 has no drawable behind it. Row 0 shows the user photo when one
			// was set, and any other such row has its image cleared.
			if (res_id == 0) {
				if(position == 0 && userDrawable != null) {
					iv.setImageDrawable(userDrawable);
					
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
					lp.width = (int) (28f*scale);
					lp.height = (int) (28f*scale);
					iv.setLayoutParams(lp);
				}
				else
					iv.setImageBitmap(null);
			}
			
			// The avatar resource is shown at 80 pixels and replaced by the composite bitmap built
			// in loadDefaultImg.
			if (res_id == R.drawable.mycloud_avatar_image) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
				lp.width = 80;
				lp.height = 80;
				iv.setLayoutParams(lp);
				iv.setImageBitmap(loadDefaultImg());
			}

			tv.setText(stringData.get(position));
			tv.setTextSize(14);
		}

		return v;
	}

	
	/**
	 * Sorts the caller's list in place and keeps it by reference, so the caller sees the new order
	 * too.
	 */
	public void setDirData(ArrayList<DirectoryElem> data) {
		this.dirData = data;
		Collections.sort(dirData);
	}

	public ArrayList<DirectoryElem> getDirData() {
		return dirData;
	}
	/**
	 * Both lists are kept by reference, not copied.
	 */
	public void setDataAndResources(List<String> stringData, List<Integer> imageResources) {
		this.stringData = stringData;
		this.imageResources = imageResources;
	}

	/**
	 * Draws the background at the origin of a 92x92 ARGB canvas and the thumbnail, resized to
	 * 80x80, at offset (7, 6). The thumbnail therefore ends at 87 across and 86 down. The result
	 * is scaled to 90x90. If anything throws, the plain thumbnail is returned unscaled.
	 */
	private Bitmap loadDefaultImg() {

		Bitmap finalBitmap = null;

		try {
			Bitmap back = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.foto_bg_perme);

			finalBitmap = Bitmap.createBitmap(92, 92, Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(finalBitmap);

			Bitmap pickt = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.perme_thumb);

			pickt = Utils.resizeBitmap(pickt, 80, 80);

			c.drawBitmap(back, 0, 0, null);
			c.drawBitmap(pickt, 7f, 6f, null);

			return Bitmap.createScaledBitmap(finalBitmap, 90, 90, true);

		} catch (Exception e) {
			e.printStackTrace();
			return TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.perme_thumb);
		}

	}
	
	/**
	 * Row 0 of the text rows reads these values on its next getView, so the list must redraw
	 * before the photo appears.
	 */
	public void setUserPhoto(Drawable userDrawable, float scale) {
		this.userDrawable = userDrawable;
		this.scale = scale;
	}
}
