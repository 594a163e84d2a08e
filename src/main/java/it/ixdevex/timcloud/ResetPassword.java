/*
 * Shows the device number saved in timcloud_prefs, empty when none is stored, on the reset
 * password screen. On screens larger than the small size class it also asks for the soft keyboard
 * to stay visible.
 */
package it.ixdevex.timcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

public class ResetPassword extends ManagedActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_psw);
		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		TextView device=(TextView)findViewById(R.id.device_number);
		device.setText(prefs.getString("deviceNumber", ""));
		// Masking screenLayout isolates the size class, so only screens above small get the
		// always-visible keyboard.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_SMALL) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
