/*
 * Fixed layout card whose title and description come from name and desc. bg is a drawable resource
 * id set as the whole card's background, replacing any background the layout gives it.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;

public class MyCloudButton extends LinearLayout {
	
	
	public MyCloudButton(Context context, String name, String desc, int bg) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.my_cloud_button, this);
    	setBackgroundResource(bg);
    	
    	TextView but_tit = (TextView)findViewById(R.id.but_tit);
    	TextView but_desc = (TextView)findViewById(R.id.but_desc);
    	
    	but_tit.setText(name);
    	but_desc.setText(desc);
	}
	
	

}
