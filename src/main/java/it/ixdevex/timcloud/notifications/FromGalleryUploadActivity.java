/*
 * Activity that receives a share from another app, makes sure a token is available, and forwards
 * the shared stream to UploadActivity. onCreate calls refresh with a listener. A token returned
 * directly is handled at once, while a successful listener result first runs initClient, which
 * updates the client version and the download manager's user agent. Any authentication failure is
 * logged and opens AppStart to show the login form.
 */
package it.ixdevex.timcloud.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.ManagedActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UploadActivity;
import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.util.Utils;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FromGalleryUploadActivity extends ManagedActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AuthenticationProxy authManager = AuthenticationProxy.getInstance();
		AuthenticationListener authListener = new AuthenticationListener() {
			@Override
			public void onAuthenticationResult(AthenticationResult result) {
				if (result.isSuccess()) {
					// autenticazione ok
					initClient();

					// gestisco il login OK (autentico)
					manageToken(result.getResult());
				} else {
					// errore di autenticazione
					manageAuthError(result.getError());				
				}
			}
		};
		TokenInfo tokenInfo = null;

		try {
			// A token can arrive two ways: as this return value, handled below, or through the
			// listener, which also runs initClient first.
			tokenInfo = authManager.refresh(null, authListener, false);
		} catch (AuthenticationException e) {				
			manageAuthError(e);
		}

		if (tokenInfo != null) {
			// continuo il flusso con i token trovati
			manageToken(tokenInfo);
		}
		// finish() is reached on every path of onCreate, including after an authentication
		// exception.
		finish();
	}

	/**
	 * Copies the incoming intent's action, MIME type and EXTRA_STREAM into a new intent for
	 * UploadActivity; the token argument itself is not read.
	 */
	private void manageToken(TokenInfo tokenInfo) {
		Bundle extras = getIntent().getExtras();
		String action = getIntent().getAction();
		String type = getIntent().getType();
		
		Intent intent = new Intent(FromGalleryUploadActivity.this, UploadActivity.class);
		intent.setType(type);
		intent.setAction(action);
		intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) extras.getParcelable(Intent.EXTRA_STREAM));
		startActivity(intent);
		
	}

	private void manageAuthError(AuthenticationException authExce) {
		Utils.logError("Errore durante l'autenticazione", authExce);
		// mostro la form di login
		Intent intent = new Intent(FromGalleryUploadActivity.this, AppStart.class);
		startActivity(intent);		
	}

	private void initClient() {
		// reset offline mode
		Utils.setOfflineMode(false);
		// Any exception in this block is swallowed and leaves CLIENT_VERSION as it was.
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final String name = pInfo.versionName;
			// Example: versionName 2.3.17 and CLIENT_VERSION 1.0.5 give num 17 and newVers 1.0.17,
			// keeping the sent version up to its last dot.
			final int n = name.lastIndexOf(".");
			final String num = name.substring(n + 1);

			final String versionSent = Utils.CLIENT_VERSION;
			final int dotIndex = versionSent.lastIndexOf(".");
			final String newVers = versionSent.substring(0, dotIndex + 1) + num;

			Utils.CLIENT_VERSION = newVers;
		} catch (final Exception e) {
		}

		// imposto l'user agent del download manager (per pubblicare informazioni su terminale usato)
		try {
			Context context = getApplicationContext();
			Utils.appContext = context;
			DownloadManager.setContext(context);

			final String sep = "/";
			final StringBuffer userAgent = new StringBuffer();

			final PackageManager manager = context.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			// The agent is the app name with spaces removed, versionName, Build.MANUFACTURER,
			// Build.MODEL and SDK_INT, joined by slashes.
			userAgent.append(context.getString(R.string.app_name).replaceAll(" ", ""));
			userAgent.append(sep);
			userAgent.append(info.versionName);
			userAgent.append(sep);
			userAgent.append(Build.MANUFACTURER);
			userAgent.append(sep);
			userAgent.append(Build.MODEL);
			userAgent.append(sep);
			userAgent.append(Build.VERSION.SDK_INT);

			// The default params are read, given the new agent and set back, so the other settings
			// in that object are kept.
			HttpParams params = DownloadManager.getDefaultHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent.toString());

			DownloadManager.setDefaultHttpParams(params);
		} catch (Exception e) {
		}
	}


}
