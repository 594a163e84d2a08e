/*
 * Final wizard page showing the per-bonus and maximum bonus quota texts. These come from saved
 * preferences, with built-in defaults. Both buttons advance the hosting WizardPrefActivity. The
 * quick-tour button first opens AboutActivity on top.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.ixdevex.timcloud.AboutActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.WizardPrefActivity;

public class WizardEnd extends Fragment{
	
	/**
	 * Cast in onCreateView, so this page only works inside WizardPrefActivity. Any other host
	 * throws ClassCastException.
	 */
	private WizardPrefActivity fragmentActivity;
	
    private View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.wizard_end, null);
		
		fragmentActivity = (WizardPrefActivity) getActivity();
		
		TextView quotaBonusSingolo = (TextView) mView.findViewById(R.id.quotaBonusSingolo);
		
		TextView quotaBonusMax = (TextView) mView.findViewById(R.id.quotaBonusMax);
		
		SharedPreferences appPrefs = 
                getActivity().getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
		
		// The defaults "512 MB" and "10 GB" are used when the keys are absent. Each string is
		// passed as a format argument to its wizard_end text.
		String quotaBonus2 = appPrefs.getString("single_bonus_s", "512 MB");
		String maxBonusQuota = appPrefs.getString("max_bonus_s", "10 GB");
		
		quotaBonusSingolo.setText( getActivity().getString(
				R.string.wizard_end_2_1, quotaBonus2));
		
		quotaBonusMax.setText( getActivity().getString(
				R.string.wizard_end_2, maxBonusQuota));
		
		
        Button button = (Button) mView.findViewById(R.id.button);
        
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Advancing is delegated to the host activity, which decides what follows the last
				// page.
				fragmentActivity.nextPage();
				
				
			}
		});
        
        Button quick_tour = (Button) mView.findViewById(R.id.quick_tour);
        
        quick_tour.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// mostra una breve guida di funzionalita'  
				// non blocca il completamento del wizard
				Intent intent = new Intent(fragmentActivity, AboutActivity.class);
				intent.putExtra("version", "3");
				startActivity(intent);
				
				// Both buttons end here, so the tour only adds AboutActivity over the wizard
				// without changing where the wizard goes next.
				fragmentActivity.nextPage();
			}
		});
	
		
		return mView;
	
	}
	
	/**
	 * Only calls super. The activity reference is taken in onCreateView instead.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}
