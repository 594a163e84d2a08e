/*
 * Shows a disclaimer page from the app assets in a WebView behind a progress dialog, and returns a
 * result code to the activity that started it. Accepting appends the user passed in the intent to
 * a semicolon-separated list stored in shared preferences. It then finishes with the DCA or plain
 * success code, depending on the isDCA extra. Rejecting finishes with the KO code, and the back
 * key does nothing, so the screen is normally left through one of the two buttons.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import it.ixdevex.timcloud.util.Utils;

public class LoginDisclaimer extends ManagedActivity {

	/**
	 * Result codes passed to setResult so the caller can tell an accepted, rejected or
	 * DCA-accepted disclaimer apart; TIM_PERSONAL is not set by this class.
	 */
	public static final int LOGIN_DISCLAIMER_OK = 0;
	public static final int LOGIN_DISCLAIMER_KO = 1;
	public static final int LOGIN_DISCLAIMER_TIM_PERSONAL = 2;
	public static final int LOGIN_DISCLAIMER_DCA_OK = 3;
	
	private ProgressDialog loading;

	private Button but_accetta;
	private Button but_rifiuta;

	private WebView webview;

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		setContentView(R.layout.login_disclaimer);

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);

		final String user = getIntent().getStringExtra("user");
		
		final boolean isDCA = getIntent().getBooleanExtra("isDCA", false);
		
		but_accetta = (Button)findViewById(R.id.but_login_disc_accetta);
		but_rifiuta = (Button)findViewById(R.id.but_login_disc_rifiuta);
		final LinearLayout dummyLL = (LinearLayout)findViewById(R.id.dummy_linearlayout);
		
		// Indeterminate dialog that stays up until onPageFinished dismisses it.
		loading = ProgressDialog.show(this, "", getResources().getString(R.string.upload_loading_txt), true);

		webview = (WebView)findViewById(R.id.wv_disclaimer);
		
		webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	// Hides the placeholder layout once the page has finished loading.
	        	dummyLL.setVisibility(LinearLayout.GONE);
	        	loading.dismiss();
	        }

	    });

		webview.loadUrl("file:///android_asset/disclaimer.html");

		but_accetta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// elenco delle utenze che hanno accettato, separate da ';'
				String userAccepted = prefs.getString("disclaimer_v3", "");

				// Example: a stored value "anna" and user "bob" gives "anna;bob", and an empty
				// value gives just "bob". Accepting again with the same user appends the name a
				// second time.
				if (userAccepted.length() > 0)
					userAccepted = userAccepted + ";" + user;
				else
					userAccepted = user;

				Utils.log("Login terms ok utenze: " + userAccepted);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("disclaimer_v3", userAccepted);
				// commit writes synchronously, so the list is saved before finish returns control
				// to the caller.
				editor.commit();
				
				// The isDCA extra defaults to false, so callers that omit it get
				// LOGIN_DISCLAIMER_OK.
				if (isDCA)
					setResult(LOGIN_DISCLAIMER_DCA_OK);
				else
					setResult(LOGIN_DISCLAIMER_OK);
				
				finish();
			}
		});

		but_rifiuta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				setResult(LOGIN_DISCLAIMER_KO);
				finish();
			}
		});

	}

	@Override
	public void onBackPressed() {

		// per evitare di chiudere il disclaimer usando il tasto back fisico
		return;
	}

	@Override
	protected void onStart(){

		super.onStart();
	}

	@Override
	protected void onDestroy(){

		super.onDestroy();
	}

	/**
	 * Not an Activity override; it only logs each call and returns false.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX , float distanceY){
		Log.i("mzt", "-SCROLL-");
		return false;
	}
}
