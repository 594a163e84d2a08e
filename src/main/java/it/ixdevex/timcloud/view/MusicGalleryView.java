/*
 * One row describing a music directory: its cover, normalized album name and description, all read
 * from a DirectoryElem. The row registers itself on the directory and starts the cover download.
 * New bitmaps reach the image through updateImage, and finalize detaches the row again.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.util.Utils;

public class MusicGalleryView extends LinearLayout implements ImageUpdatableViewInterface{

	private DirectoryElem dir;
	
	public MusicGalleryView(Context context, DirectoryElem dir) {
        super(context);
        this.dir = dir;
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.view_music_dir, this);
  	
    	initData();
	}
	
	/**
	 * Registers this view on dir before the asynchronous download starts, then shows whatever
	 * dir.getCover holds right now. Null name or description fields show an empty string.
	 */
	public void initData() {
		ImageView imgW = (ImageView)findViewById(R.id.dir_img);
		TextView nomeW = (TextView)findViewById(R.id.dir_name);
		TextView descW = (TextView)findViewById(R.id.dir_desc);
		
		Utils.log("thumbnailUrl:"+ dir.getThumbnailUrl() + " - nomeAlbum:" + dir.getNomeAlbum()+ " -description:" + dir.getDescription());
		
		dir.setView(this);
		dir.asyncDownloadCover();
		
		imgW.setImageBitmap(dir.getCover());
		
		if (dir.getNomeAlbum() != null)
			nomeW.setText(""+dir.getNomeAlbumNormalized());
		else 
			nomeW.setText("");
		
		if (dir.getDescription() != null)
			descW.setText(""+dir.getDescription() );
		else
			descW.setText("");
	}

	public DirectoryElem getDir() {
		return dir;
	}

	/**
	 * Looks the image view up on each call instead of keeping a field, then replaces its bitmap.
	 */
	@Override
	public void updateImage(Bitmap bitmap) {
		ImageView imgW = (ImageView)findViewById(R.id.dir_img);
		imgW.setImageBitmap(bitmap);
	}

	@Override
	public void updateContact(Bitmap photoContatto) {
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Detaches this view from the directory when the row is collected, unless a newer row for
		// the same directory has registered since.
		if (dir.getView() == this)
			dir.setView(null);
		super.finalize();
	}
}
