/*
 * Shows a paged help dialog whose layout and page count are chosen by the "version" intent extra,
 * with a ViewFlipper stepping through the pages. The next and prev buttons animate the flip,
 * update a "current/total" label and hide themselves at the last or first page. The back key is
 * ignored, leaving the close button as the exit.
 */
package it.ixdevex.timcloud;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.ixdevex.timcloud.animation.SideAnimations;

public class AboutActivity extends ManagedActivity {

	/**
	 * The "version" extra is compared to these values; any other value falls through to the
	 * default layout with four pages.
	 */
	public static final String VERSION_FIRST = "0";
	public static final String VERSION_2_1 = "1";
	public static final String VERSION_3_0 = "2";
	public static final String VERSION_4_0 = "3";

	/**
	 * One-based page number kept in step with the flipper's shown child, ranging from 1 to
	 * totPage.
	 */
	private int currentFlipperIndex = 1;
	private int totPage;
	private boolean updFromFrom2_0 = true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	

		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

		String version = getIntent().getStringExtra("version");
		if(version.equals(VERSION_4_0))
		{
			setContentView(R.layout.dialog_info_4_0);

			TextView bonusSingolo = (TextView)findViewById(R.id.textview4);
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
			// "512 MB" is used when the preference is unset and is placed into the formatted help
			// string.
			String minBonusQuotaS = prefs.getString("single_bonus_s", "512 MB");
			bonusSingolo.setText(getString(R.string.help_step5_1_4_0, minBonusQuotaS));

			// The page counter assumes this many pages in the chosen layout's flipper.
			totPage = 7;
		}

		else if(version.equals(VERSION_3_0))
		{
			setContentView(R.layout.dialog_info_3_0);
			totPage = 9;
		}
		else if(version.equals(VERSION_2_1)) //update
		{
			setContentView(R.layout.dialog_info_update);
			totPage = 5;
		}
		else
		{
			setContentView(R.layout.dialog_info);
			totPage = 4;
		}

		Button chiudi = (Button)findViewById(R.id.but_close);
		chiudi.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
			}
		});

		final LinearLayout next = (LinearLayout)findViewById(R.id.next);
		final LinearLayout prev = (LinearLayout)findViewById(R.id.prev);
		final TextView page = (TextView)findViewById(R.id.pageof);
		final ViewFlipper vf = (ViewFlipper)findViewById(R.id.infoFlipper);  

		page.setText(""+1+"/"+totPage);

		next.setOnClickListener(new OnClickListener(){

			public void onClick(View v) 
			{
				// Stops at the last page; e.g. with totPage 4, a click on page 3 moves to 4 and
				// hides next.
				if(currentFlipperIndex!=totPage)
				{
					vf.setInAnimation(SideAnimations.inFromRightAnimation());
					vf.setOutAnimation(SideAnimations.outToLeftAnimation());
					vf.showNext();
					prev.setVisibility(View.VISIBLE);
					currentFlipperIndex ++;
					page.setText(""+currentFlipperIndex+"/"+totPage);

					if(currentFlipperIndex==totPage)
					{
						next.setVisibility(View.GONE);
					}
				}
			}      
		});

		prev.setOnClickListener(new OnClickListener(){

			public void onClick(View v) 
			{		
				// Going back always leaves a page after the current one, so next is shown again;
				// prev hides when page 1 is reached.
				vf.setInAnimation(SideAnimations.inFromLeftAnimation());
				vf.setOutAnimation(SideAnimations.outToRightAnimation());
				vf.showPrevious();
				next.setVisibility(View.VISIBLE);
				currentFlipperIndex --;
				page.setText(""+currentFlipperIndex+"/"+totPage);

				if(currentFlipperIndex==1)
				{
					prev.setVisibility(View.GONE);
				}
			}      
		});				
	}

	/**
	 * The empty body swallows the back key, so only the close button finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		//non si fa
	}	
}
