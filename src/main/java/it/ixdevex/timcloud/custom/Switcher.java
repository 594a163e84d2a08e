package it.ixdevex.timcloud.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.ixdevex.timcloud.R;

/**
 * A toggle view that shows its checked and enabled states only through its background, using four
 * drawables for on/off in the enabled and disabled looks.
 */
public class Switcher extends LinearLayout implements View.OnClickListener {

	private boolean state = true; 			//Status variable	
	private boolean enabled = true;

	public Switcher(Context context) {

		super(context);
		init(context);
	}

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Switcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/* Init method: it manages the background image Drawable resource's using*/
	private void init(Context context) {		
		// Init the view
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(infService);
		li.inflate(R.layout.switch_layout, this, false);
		// Clicks on the whole layout come to this view's own onClick, which flips the state only
		// while enabled.
		super.setOnClickListener(this);
		// Set the background image of the switcher as the resource of "ok" on load. 
		setBackgroundResource(R.drawable.toggle_ok_btn);

	}

	public Boolean isChecked(){
		return state;
	}

	public void setChecked(boolean isChecked){
		state = isChecked;		
		this.setBackgroundResource(state ? R.drawable.toggle_ok_btn : R.drawable.toggle_no_btn);				
	}

	@Override
	public void setEnabled(boolean value){
		enabled = value;
		
		if(!enabled){
			this.setBackgroundResource(state ? R.drawable.toggle_ok_dis : R.drawable.toggle_no_dis);			
		}
		else{
			this.setBackgroundResource(state ? R.drawable.toggle_ok_btn : R.drawable.toggle_no_btn);			
		}
	}
	
	@Override
	public boolean isEnabled(){
		return enabled;
	}
	@Override
	/* on Click Listener --> if the switcher is enabled than calculate the status and the background image on the basis of the old status*/
	public void onClick(View v) {
		// While disabled, a click changes neither the state nor the background.
		if (enabled){
			state = !state;

			this.setBackgroundResource(state ? R.drawable.toggle_ok_btn : R.drawable.toggle_no_btn);			
		}
	}

}
