package it.ixdevex.timcloud;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.util.Utils;

/**
 * Accesso con il conto web: mostra la pagina di accesso del server e, quando la pagina porta
 * all'indirizzo finale (.../loginTimPersonal, che identifica l'utente), lo restituisce a
 * LoginActivity con il codice 2 e l'extra url; LoginActivity vi invia poi la richiesta di login.
 */
public class TimPersonalWebViewActivity extends ActionBarActivity {

	public static final int RESULT_TIM_PERSONAL = LoginDisclaimer.LOGIN_DISCLAIMER_TIM_PERSONAL;
	static final String LOGIN_PAGE = "resources/UserSrv/timPersonal";
	static final String FINAL_PAGE = "/UserSrv/loginTimPersonal";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		setContentView(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.contains(FINAL_PAGE))
					return false;
				setResult(RESULT_TIM_PERSONAL, new Intent().putExtra("url", url));
				finish();
				return true;
			}
		});
		webview.loadUrl(Utils.cloudBaseUrlHttps() + LOGIN_PAGE);
	}
}
