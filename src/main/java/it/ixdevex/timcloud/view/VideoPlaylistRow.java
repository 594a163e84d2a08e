/*
 * One row in a video playlist, showing a file's thumbnail view, normalized title and description
 * from a FileElem. The thumbnail is loaded on first use and then moved into this row.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

public class VideoPlaylistRow extends LinearLayout {
	
	private FileElem file;
	private LinearLayout imgView;
	private Context context;
	
	public VideoPlaylistRow(Context context, FileElem file) {
        super(context);
        this.file = file;
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.view_video_playlist_row, this);
  	
    	initData();
	}
	
	public void initData() {
		imgView = (LinearLayout)findViewById(R.id.file_img);
		TextView nomeW = (TextView)findViewById(R.id.file_name);
		TextView descW = (TextView)findViewById(R.id.file_desc);
		
		Utils.log("thumbnailUrl:"+ file.getThumbnail() + " - nomeAlbum:" + file.getTitle()+ " -description:" + file.getDescription());
		
		// Loads the thumbnail only when the file has none yet; after that, every row built for the
		// same file reuses one view.
		if (file.getThumb() == null)
			file.loadThumb();
		
            imgView.removeAllViewsInLayout();
            // A View can have only one parent, and addView throws if it already has one, so the
            // shared thumbnail is first detached from any earlier row.
            if (file.getThumb().getParent() instanceof ViewGroup)
                ((ViewGroup) file.getThumb().getParent()).removeView(file.getThumb());
            imgView.addView(file.getThumb());
		
		if (file.getTitle() != null)
			nomeW.setText(""+file.getTitleNormalized());
		else 
			nomeW.setText("");
		
		if (file.getDescription() != null)
			descW.setText(""+file.getDescription() );
		else
			descW.setText("");
	}
}
