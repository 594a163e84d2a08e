/*
 * Feeds a dialog list in which each row shows an icon and a text, both taken from parallel lists
 * given together through setDataAndResources and indexed by row position. Those lists must be set
 * before the list asks for rows, because getCount and getView read them directly. An icon id of
 * zero marks a row whose image is either the user photo from setUserPhoto (first row only) or
 * nothing. The avatar resource instead gets a framed picture built by loadDefaultImg.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Adapter for dialog lines made of an icon and a text
 */
public class InviaInvitiAdapter extends BaseAdapter{

	public static final int ACTION_DIALOG=2;
	
	private Context mContext;
	private ArrayList<ContactElem> data;
	private ArrayList<DirectoryElem> dirData; 
	private List<String> stringData;
	private List<Integer> imageResources;
	private List<Boolean> enabledPos;
	
	private Drawable userDrawable;
	private float scale;
	
	public InviaInvitiAdapter(Context c) {
		mContext=c;
	}
	
	@Override
	public int getCount() {
		return stringData.size();
	}

	@Override
	public Object getItem(int position) {
		return stringData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every property below is assigned on each call and not only when
		// the row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.friend_dialog_line, null);
		}
		ImageView iv=(ImageView)convertView.findViewById(R.id.imageView1);
		TextView tv=(TextView)convertView.findViewById(R.id.textView1);
		int res_id=imageResources.get(position);
		
		iv.setImageResource(res_id);
		
		// Both branches set the colour and the enabled state, otherwise a recycled row would keep
		// the look of the row it showed before.
		if(!enabledPos.get(position)){
			tv.setTextColor(Color.GRAY);
			convertView.setEnabled(false);
		}else{
			tv.setTextColor(Color.WHITE);
			convertView.setEnabled(true);
		}
		if(res_id==0){
			//user with a photo
			if(position==0 && userDrawable!=null){
				
				iv.setImageDrawable(userDrawable);
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) iv.getLayoutParams();
				// The size of 28 is multiplied by the scale given with the photo; for example a
				// scale of 1.5 gives 42 pixels, and the cast drops any fraction.
				lp.width=(int) (28 * scale);
				lp.height=(int) (28 * scale);
				iv.setLayoutParams(lp);
			}else{
				//empty
				iv.setImageBitmap(null);
			}
		}
		if(res_id==R.drawable.mycloud_avatar_image){
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) iv.getLayoutParams();
			lp.width=80;
			lp.height=80;
			iv.setLayoutParams(lp);
			// Replaces the plain resource set above with the framed bitmap, which loadDefaultImg
			// rebuilds on each call.
			iv.setImageBitmap(loadDefaultImg());
		}
		tv.setText(stringData.get(position));
		tv.setTextSize(14);
		return convertView;
	}
	
	/**
	 * Sets and sorts the directory data
	 * 
	 * @param data
	 */
	public void setDirData(ArrayList<DirectoryElem> data) {
		this.dirData = data;
		// The list is sorted in place, so the caller's own list is reordered and dirData refers to
		// that same sorted object.
		Collections.sort(data);
	}
	
	public ArrayList<DirectoryElem> getDirData() {
		return dirData;
	}
	/**
	 * Sets data and resource images
	 * @param data
	 * @param res_id
	 */
	public void setDataAndResources(List<String> data,List<Integer> res_id,List<Boolean> enabledPos){
		stringData=data;
		imageResources=res_id;
		this.enabledPos=enabledPos;
	}
	/**
	 * Sets which positions are enabled
	 * @param ep
	 */
	public void setEnabled(List<Boolean> ep){
		enabledPos=ep;
	}
	
	private Bitmap loadDefaultImg() {
		Bitmap bitmap;
		try {
			// The background is drawn at full size onto a 92 by 92 canvas. The thumbnail, shrunk
			// to 80 by 80 and placed at (7,6), covers pixels 7 to 86 across and 6 to 85 down
			// inside it. The result is then scaled to 90 by 90.
			Bitmap b = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.foto_bg_perme);
			Bitmap result = Bitmap.createBitmap(92, 92, Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(result);
			Bitmap pick = Utils.resizeBitmap(TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.perme_thumb), 80, 80);
			kanvasi.drawBitmap(b, 0, 0, null);
			kanvasi.drawBitmap(pick, 7, 6, null);
			bitmap = Bitmap.createScaledBitmap(result, 90, 90, true);

		} catch (Exception e) {
			e.printStackTrace();
			bitmap = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.perme_thumb);
		}
		return bitmap;
	}
	

	/**
	 * Sets the photo of the user shown in the first line
	 * 
	 * @param d
	 * @param scale
	 */
	public void setUserPhoto(Drawable d,float scale){
		userDrawable=d;
		this.scale=scale;
	}
}
