/*
 * Startup activity that checks the network, restores a saved session or starts a login flow, then
 * opens the main screen. onCreate stores flags in the "timcloud_prefs" preferences and starts a
 * worker thread that messages validTokenHandler on the main thread. That handler may ask about
 * roaming or another operator before calling init, which runs initClient on a new thread.
 * initClient sets the client version, user agent and server, then chooses token regeneration, the
 * disclaimer screen or manageLogin. Later steps come back through onActivityResult request codes,
 * the two identification handlers and AuthenticationListener callbacks, all sharing the same
 * preference file.
 */
package it.ixdevex.timcloud;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Window;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.exception.UserNeverAuthenticatedException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;
import it.ixdevex.timcloud.task.LoginChoseTask;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.task.UserIdentificationTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.SharedPrefs;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Schermata per il check iniziale
 * 
 */
public class AppStart extends ManagedActivity {

	/**
	 * Request codes for startActivityForResult: USERLOGIN_USER_LOGGED is sent when a saved user
	 * still has to accept the disclaimer, USERLOGIN after user identification; onActivityResult
	 * branches on them.
	 */
	private final static int USERLOGIN_USER_LOGGED = 101;
	private final static int USERLOGIN = 100;
	private final static int APPSTART = 200;
	public static final String LOG_TAG = "login";	
	/**
	 * Set true in onCreate and false on back press; the error dialogs built in regenerateToken's
	 * listener are shown only while it is true.
	 */
	boolean isVisible;
	/**
	 * Filled from the launching intent on onCreate's worker thread.
	 */
	private String syncRubricaStatus;	

	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper;
	 * the single message from onCreate's worker lets it show dialogs before any login work starts.
	 */
	private Handler validTokenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Se sono in roaming
			NetworkTypeConnection nc = new NetworkTypeConnection(getApplicationContext());
			final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
			// A value of 0 means no roaming confirmation has ever been saved.
			long dataLastRoaming = prefs.getLong("lastRoamingDate", 0);

			// Roaming branch: mobile data on a network for which isItalianNetwork returns false.
			if (nc.isMobileNetwork() && !nc.isItalianNetwork()) {

				// se il timestap salvato è != null e sono passate meno di 6 ore
				// ok
				if (dataLastRoaming != 0 && System.currentTimeMillis() - dataLastRoaming <= 21600000) {
					// vado avanti
					init();
				} else {

					// Any exception while building or showing the dialog is caught and ignored.
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
						// Not cancelable, so the user has to press one of the two buttons.
						builder.setCancelable(false);
						builder.setTitle(R.string.loginactivity_alert1_tit);
						builder.setMessage(R.string.loginactivity_alert1_txt);
						builder.setPositiveButton(R.string.loginactivity_alert1_but1, new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int which) {

								// Accepting saves the current time, opening a new six hour window,
								// and then continues startup through init.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("lastRoamingDate", System.currentTimeMillis());
								editor.commit();
								dialog.cancel();
								init();
							}
						});

						builder.setNegativeButton(R.string.loginactivity_alert1_but2, new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int which) {

								// Declining ends the activity without any login work.
								dialog.cancel();
								finish();
							}
						});
						builder.show();
					} catch (Exception e) {
						// Porto avanti l'app poichè la finestra potrebbe essere stata oscurata
					}
				}

			} else if (nc.isMobileNetwork() && nc.isOtherOperatorNetwork()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
				builder.setCancelable(false);
				builder.setTitle(R.string.loginactivity_alert1_tit);
				builder.setMessage(R.string.loginactivity_notim_txt);
				builder.setPositiveButton(R.string.loginactivity_notim_but1, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {

						dialog.cancel();
						finish();
					}
				});
				builder.show();

			} else {

				// Wi-Fi or a home mobile network: startup continues with no dialog.
				init();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		/* Designating the layout of youe activity */
		super.onCreate(savedInstanceState);
		isVisible = true;
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density goes into the static Utils.density for use by other screens; it is written again
		// from the resources below.
		Utils.density = dm.density;
		Utils.log(LOG_TAG, "APPSTART: density=" + Utils.density);
		
		setContentView(R.layout.start);

		//SharedPreferences impostate a false nel caso in cui entro nell'app senza passare per il wizard
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
		// Reset on every normal start so later screens do not think the wizard is open.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("wizard_is_open", false);
		edit.commit();

		// The worker reads the intent extra, stores status "4" or "1" in SharedPrefs, waits 100 ms
		// and then messages validTokenHandler, so the roaming dialogs run on the main thread after
		// setContentView.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					syncRubricaStatus = getIntent().getStringExtra("sync_rubrica_status");					
					if(syncRubricaStatus != null && (syncRubricaStatus.equals("4") || syncRubricaStatus.equals("1"))) {							
						SharedPrefs.getInstance().setString("notificationFromAppStart", syncRubricaStatus);												
					}					
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Sent outside the try, so the handler still runs if the sleep is interrupted.
				validTokenHandler.sendEmptyMessage(0);
			}
		});

		t.start();

		//prima di andare a schermo Tab, salvo la density così da usarla ovunque
		Utils.density = getApplicationContext().getResources().getDisplayMetrics().density; 
		//scrittura preference per mostrare messaggio di stato non attivo
		SharedPreferences.Editor editor = prefs.edit();
		// Written as true on every start so the inactive state message appears after login.
		editor.putBoolean("show_inactive_message_after_login", true);
		editor.commit();
		Utils.log("UserState","AppStart - onCreate(),scrittura preference per far mostrare il messaggio di stato disattivo all'entrata nell'app");

}

	@Override
	public void onBackPressed() {
	    // Cleared before leaving so pending error dialogs are no longer shown.
	    isVisible = false;
	    super.onBackPressed();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Runs initClient on a new thread, so it and the synchronous token request it may reach stay
	 * off the main thread.
	 */
	private void init() {

		Thread t = new Thread(new Runnable() {

			public void run() {

				initClient();
			}
		});

		t.start();
	}

	/* used to initiate the client, update the version and check if the user can regenerate the token or has to log in */
	private void initClient() {

		// Reset on each start; regenerateToken sets it true again when the token request fails
		// with code 0 and there is no connection.
		Utils.setOfflineMode(false);

		try {

			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			// Replaces the last dot segment of Utils.CLIENT_VERSION with that of the installed
			// versionName: versionName "2.4.17" and CLIENT_VERSION "1.0.3" give "1.0.17". Any
			// exception leaves CLIENT_VERSION as it was.
			int n = version.lastIndexOf(".");
			String num = version.substring(n + 1);
			String versionSent = Utils.CLIENT_VERSION;
			n = versionSent.lastIndexOf(".");
			String newVers = versionSent.substring(0, n + 1) + num;
			Utils.CLIENT_VERSION = newVers;
		}

		catch (Exception e) {
		}

        try {
            Context context = getApplicationContext();
            // Stores the application context for Utils and DownloadManager before any download
            // request is configured.
            Utils.appContext = context;

            DownloadManager.setContext(context);

            String sep = "/";
            // Builds "AppName/versionName/manufacturer/model/sdk" with spaces removed from the app
            // name, e.g. "MyApp/2.4.17/Maker/Model/19", and writes it into DownloadManager's
            // default HTTP params; failures are ignored.
            StringBuffer userAgent = new StringBuffer();

            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            userAgent.append(context.getString(R.string.app_name).replaceAll(" ", ""));
            userAgent.append(sep);
            userAgent.append(info.versionName);
            userAgent.append(sep);
            userAgent.append(Build.MANUFACTURER);
            userAgent.append(sep);
            userAgent.append(Build.MODEL);
            userAgent.append(sep);
            userAgent.append(Build.VERSION.SDK_INT);

            HttpParams params = DownloadManager.getDefaultHttpParams();
            HttpProtocolParams.setUserAgent(params, userAgent.toString());
            DownloadManager.setDefaultHttpParams(params);
        }
        catch (Exception e) {
        }

		/* mi leggo il valore del server che ho scritto nelle preferenze */
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// The server preference defaults to "Esercizio" when nothing was saved.
		String server = preference.getString("prefs_server", "Esercizio");
		Utils.setServer(server);
		Utils.log(LOG_TAG, "Server: " + server);

		/* se ho i dati salvati faccio una rigenerazione del token se no faccio il login dell'utente **/
		try {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
			// The saved device number takes precedence; the username key is read only when it is
			// empty.
			String username = prefs.getString("deviceNumber", "");
            if (Utils.isEmptyString(username)) {
                username = prefs.getString("username", "");
            }
			/* se non ho un username salvato mando l'utente al wizard **/
			if (Utils.isEmptyString(username)) {
				// Thrown so the catch below routes a user with no saved identity to manageLogin.
				throw new UserNeverAuthenticatedException();
			}
            else {
                // disclaimer_v3 holds the accepted users as one string; the user counts as
                // accepted when their text occurs anywhere in it.
                String userAccepted = prefs.getString("disclaimer_v3","");
                int userPresent = userAccepted.indexOf(username);
                if( username != "" && username != null && userPresent >-1){
                    // Called directly because initClient already runs on a worker thread.
                    regenerateToken(prefs);
                }
                else{
                    // The disclaimer screen answers with USERLOGIN_USER_LOGGED; onActivityResult
                    // regenerates the token when it returns result code 0.
                    Intent intent = new Intent(this, LoginDisclaimer.class);
                    intent.putExtra("user", username);
                    startActivityForResult(intent, USERLOGIN_USER_LOGGED);
                }

            }

		}
		catch (UserNeverAuthenticatedException unae) {
			Utils.logError(LOG_TAG, "L'utente non puo' rigenerare il token", unae);
			manageLogin();
		}

		Utils.log(LOG_TAG, "initClient - End");

	}

	// eseguo il rigenera token in un nuovo thread
	private void regenerateTokenOnNewThread(final SharedPreferences prefs) {

		// Same as regenerateToken, for callers on the main thread such as onActivityResult.
		Thread t = new Thread(new Runnable() {

			public void run() {

				regenerateToken(prefs);
			}
		});

		t.start();

	}

	private void regenerateToken(final SharedPreferences prefs) {

		try {

			final AuthenticationProxy authManager = AuthenticationProxy.getInstance();

			// Receives the result when getToken does not return a token at once; callbacks may
			// arrive off the main thread, so its dialogs are posted with runOnUiThread.
			final AuthenticationListener userAuthenticationListener = new AuthenticationListener() {

				public void onAuthenticationResult(AthenticationResult result) {


					getApplicationContext().getSharedPreferences("timcloud_prefs", 0);

					if (result.isSuccess()) {

						onTokenReceive(result.getResult(), prefs);

					} else {

						AuthenticationException authExc = result.getError();

						int errorNumber = authExc.getErrorCode();
						String errorTxt = authExc.getMessage();

						int tipoErrore = authExc.getmErrorType();

						// Error types 2 and 4 get the authentication dialog with its retry or
						// store path; every other type falls through to the generic handling.
						switch (tipoErrore) {

							case 2:
							case 4:

								Utils.log(LOG_TAG, ">>>> AutoLogin Fallito");

								final int error = authExc.getErrorCode();
								final String msgTxt = authExc.getMessage();

								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										buildErrorMessageAuth(msgTxt, error);
									}
								});

								break;

							default:

								Utils.log(LOG_TAG, ">>>> Login ko");

								final String msgTxtKo = authExc.getMessage();

								// Code 0 with a connection shows the generic error; code 0 without
								// a connection logs out, enables offline mode and still opens the
								// main screen.
								if (authExc.getErrorCode() == 0) {
									NetworkTypeConnection ntc = new NetworkTypeConnection();
									ntc.setContext(getApplicationContext());

									if (ntc.isConnected()) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												buildErrorMessage(msgTxtKo);
											}
										});
									} else {
										Utils.setOfflineMode(true);
										AuthenticationProxy.getInstance().logOut();
										// Tablets open TIMCloudActivity and other devices TabApp,
										// and the activity finishes so back does not return to it.
										if (Utils.isTablet(getApplicationContext())) {
											Intent intent = new Intent(AppStart.this, TIMCloudActivity.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent(AppStart.this, TabApp.class);
											startActivity(intent);
										}
										finish();
									}
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											buildErrorMessage(msgTxtKo);
										}
									});
								}

								break;
						}
					}

				}

				// Uses the message from the exception when it is not null, otherwise the default
				// text; the dialog is shown only while isVisible is true.
				private void buildErrorMessage(final String txt) {

					String msgTxt = getString(R.string.appstartactivity_autenticazione_fallita);

					if (txt != null) {
						msgTxt = txt;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
					builder.setTitle(R.string.appstartactivity_errore_msg_tit).setMessage(msgTxt).setCancelable(true)
							.setNegativeButton(R.string.appstartactivity_errore_msg_but, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {

									Utils.log(LOG_TAG, "AppStart - Error Dialog Msg shown");

									dialog.cancel();
									// Pressing the button ends the whole app: the package is
									// restarted through ActivityManager and the current process is
									// killed.
									ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
									activityManager.restartPackage(getApplicationContext().getPackageName());
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});

					AlertDialog alert = builder.create();

					if(isVisible)
						alert.show();
				}

				// Code -20 opens the app's store page and finishes; any other code runs
				// LoginChoseTask again, whose result reaches userIdentHandlerForTypeAuth and then
				// LoginActivity.
				private void buildErrorMessageAuth(final String txt, final int errorNumber) {

					String msgTxt = getString(R.string.logintask_username_password_sbagliati);

					if (txt != null) {
						msgTxt = txt;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
					builder.setTitle(R.string.appstartactivity_errore_msg_tit).setMessage(msgTxt).setCancelable(true)
							.setNegativeButton(R.string.appstartactivity_errore_msg_but, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {

									Utils.log(LOG_TAG, "AppStart - Error Dialog Msg shown");

									dialog.cancel();

									if (errorNumber == -20) {
										final Intent mwintent = new Intent(Intent.ACTION_VIEW, Uri
												.parse("market://details?id=it.ixdevex.timcloud"));
										mwintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										startActivity(mwintent);
										finish();
									}
									else {
										//torno al wizard
										runOnUiThread(new Runnable() {

											@Override
											public void run() {

												LoginChoseTask loginChoseTask = new LoginChoseTask(userIdentHandlerForTypeAuth, getApplicationContext(), true);
												loginChoseTask.execute();
											}
										});

									}
								}
							});

					AlertDialog alert = builder.create();

					if(isVisible)
						alert.show();
				}
			};

			// A non-null result means the token was available synchronously and is used at once;
			// null means the listener above will receive the outcome later.
			TokenInfo tokenInfo = authManager.getToken(userAuthenticationListener, false);

			if (tokenInfo != null) {
				Utils.log(LOG_TAG, "Ottenuto immediatamente il token in maniera sicrona: tokenInfo = " + tokenInfo);
				onTokenReceive(tokenInfo, prefs);
			} else {
				Utils.log(LOG_TAG, "No ho ricevuto il token -> Attendo tramite il listener");
			}

		}
		catch (UserNeverAuthenticatedException unae) {
			Utils.logError(LOG_TAG, "L'utente non puo' rigenerare il token", unae);
			manageLogin();
		}
		catch (AuthenticationException ex) {
			// Other authentication errors thrown here are only logged.
			Utils.logError(LOG_TAG, "Errore durante il reperimento del token", ex);
		}

	}

	/* controllo se devo fare la user identification oppure l'activity di login **/
	private void manageLogin() {

		// Mobile data runs user identification; otherwise the first Wi-Fi access screen or the
		// login choice, depending on first_wifi_access.
		NetworkTypeConnection conn = new NetworkTypeConnection(getApplicationContext());

		if (conn.isMobileNetwork()) {
			Utils.log(LOG_TAG, "Faccio la UserIdentificationTask!!");

			// Tasks are created on the UI thread because manageLogin is reached from initClient's
			// worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					UserIdentificationTask getUserIdentification = new UserIdentificationTask(userIdentHandlerForTerms, getApplicationContext(),	true);
					getUserIdentification.execute();
				}
			});
		} else {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
			// A missing key counts as a first Wi-Fi access.
			boolean first_wifi_access = prefs.getBoolean("first_wifi_access", true);

			if (first_wifi_access) {
				Utils.log(LOG_TAG, "Faccio la First WIFI!!");
				startActivity(new Intent(AppStart.this, WifiFirstAccessActivity.class));
			} else {
				Utils.log(LOG_TAG, "Faccio la LoginActivity!!");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						LoginChoseTask loginChoseTask = new LoginChoseTask(userIdentHandlerForTypeAuth, getApplicationContext(), true);
						loginChoseTask.execute();
					}
				});
			}
		}

	}

	// avvia l'aggiornamento della storage quota e mi manda alla main activity
	private void onTokenReceive(TokenInfo tokenInfo, SharedPreferences prefs) {

		Utils.log("Login: token is valid");

		// Se voglio post la parte di UI ho bisogno di un Handler
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				final Handler updateStorageQuotaHandler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						// arg1 1 means the quota update succeeded; every other value is logged as
						// an error, and nothing else depends on the outcome.
						switch (message.arg1) {
							case 0:
								Utils.log(">>>> errore storageQuotaUpdate - tabapp ");
								break;

							case 1:
								Utils.log(">>>> storageQuotaUpdate - tabapp ok");
								break;

							default:
								Utils.log(">>>> errore storageQuotaUpdate - tabapp ");
								break;
						}
					}
				};

				/** forza aggiornamento storage quota **/
				UpdateStorageQuotaTask updateStorageQuota = new UpdateStorageQuotaTask(updateStorageQuotaHandler, getApplicationContext());
				updateStorageQuota.execute();
			}
		});

		// The main screen gets the token duration, and finish removes this activity from the back
		// stack.
		if (Utils.isTablet(getApplicationContext())) {
			Intent intent = new Intent(AppStart.this, TIMCloudActivity.class);
			intent.putExtra("tokenDuration", tokenInfo.getDuration());
			startActivity(intent);
		} else {
			Intent intent = new Intent(AppStart.this, TabApp.class);
			intent.putExtra("tokenDuration", tokenInfo.getDuration());
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For both request codes a result of 0 continues the flow and any other result closes the
		// activity.
		if (requestCode == USERLOGIN) {
			if (resultCode == 0) {
				startMobileNumberAuth();
			} else {
				finish();
			}
		}
		else if (requestCode == USERLOGIN_USER_LOGGED) {
			if (resultCode == 0) {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
				regenerateTokenOnNewThread(prefs);
			} else {
				finish();
			}
		}
	}

	//Handler chiamato durante l'autenticazione tramite le API mobile Number
	final Handler userIdentHandlerForTypeAuth = new Handler() {

		public void handleMessage(final Message message) {

			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
			SharedPreferences.Editor editorCode = prefs.edit();
			editorCode.putString("authCode", (String) message.obj);
			editorCode.commit();

			Intent intentLoginActivity = new Intent(AppStart.this, LoginActivity.class);
			startActivity(intentLoginActivity);
			finish();

		}
	};

	/**
	 * arg1 1 means identification succeeded; any other value shows message.obj in a dialog whose
	 * button restarts the login choice.
	 */
	final Handler userIdentHandlerForTerms = new Handler() {

		public void handleMessage(final Message message) {

			switch (message.arg1) {

				case 1:
					Utils.log("Appstart: UserIdentification ok");

					SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
					// Only the device number is checked here, with no fallback to the username
					// key.
					String username = prefs.getString("deviceNumber", "");
					String userAccepted = prefs.getString("disclaimer_v3", "");
					int userPresent = userAccepted.indexOf(username);

					if (username != null && !username.equals("") && userPresent > -1) {
						//utente già comparso nelle note legali
						startMobileNumberAuth();
					} else {
						final Intent intent = new Intent(AppStart.this, LoginDisclaimer.class);
						intent.putExtra("user", username);
						// Returns through USERLOGIN; result 0 then calls startMobileNumberAuth.
						AppStart.this.startActivityForResult(intent, USERLOGIN);
					}
					break;

				default:

					AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
					builder.setTitle("Attenzione").setMessage((String) message.obj).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {

							//torno al wizard
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									LoginChoseTask loginChoseTask = new LoginChoseTask(userIdentHandlerForTypeAuth, getApplicationContext(), true);
									loginChoseTask.execute();
								}
							});
						}
					});

					final AlertDialog alert = builder.create();

					// A failure to show the dialog is caught and ignored.
					try {
						alert.show();
					}
					catch (final Exception e) {
						// impossibile mostrare
					}
			}
		}
	};

	/**
	 * On success routes to the same main screens as onTokenReceive, without the storage quota
	 * update. On failure the dialog's button restarts the login choice for codes -101, -102 and
	 * -110, opens the store page for -20, and only closes the dialog for any other code. An
	 * exception thrown by the call itself goes to buildErrorMessage(String, int).
	 */
	private void startMobileNumberAuth(){

		AuthenticationProxy authManager = AuthenticationProxy.getInstance();
		AuthenticationListener authListener;

		try {
			authListener = new AuthenticationListener() {

				public void onAuthenticationResult(AthenticationResult result) {
					if (result.isSuccess()) {

						TokenInfo tokenInfo = result.getResult();
						Utils.log("Appstart: userFirstLogin ok");

						if (Utils.isTablet(getApplicationContext())) {
							Intent intent = new Intent(AppStart.this, TIMCloudActivity.class);
							intent.putExtra("tokenDuration", tokenInfo.getDuration());
							startActivity(intent);
						} else {
							Intent intent = new Intent(AppStart.this, TabApp.class);
							intent.putExtra("tokenDuration", tokenInfo.getDuration());
							startActivity(intent);
						}
						finish();
					}

					else {
						AuthenticationException euthExc = result.getError();
						final int errorCode = euthExc.getErrorCode();
						Utils.log("Appstart: userFirstLogin ko res:" + errorCode);
						AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
						builder.setTitle("Attenzione").setMessage(euthExc.getMessage()).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								if(errorCode == -101
										|| errorCode == -102
										|| errorCode == -110){
									//torno al wizard
									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											LoginChoseTask loginChoseTask = new LoginChoseTask(userIdentHandlerForTypeAuth, getApplicationContext(), true);
											loginChoseTask.execute();
										}
									});
								}
								else if(errorCode == -20){
									final Intent mwintent = new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://details?id=it.ixdevex.timcloud"));
									mwintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(mwintent);
									finish();
								}

							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}

			};
			authManager.mobileNumberAuthentication(authListener);
		}
		catch (AuthenticationException e) {

			final String msgTxt = e.getMessage();
			final int errorNumber = e.getErrorCode();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					buildErrorMessage(msgTxt, errorNumber);
				}
			});
		}

	}

	/**
	 * Uses the default wrong credentials text when msgTxt is null; dismissing always finishes the
	 * activity, and code -20 first opens the store page.
	 */
	private void buildErrorMessage(final String msgTxt, final int errorNumber) {

		String s;

		if (msgTxt == null) {
			s = getString(R.string.logintask_username_password_sbagliati);
		} else {
			s = msgTxt;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(AppStart.this);
		builder.setTitle(R.string.loginactivity_errore_tit).setMessage(s).setCancelable(true)
				.setNegativeButton(R.string.loginactivity_errore_but, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {

						dialog.cancel();

						if (errorNumber == -20) {

							final Intent mwintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
							mwintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(mwintent);
						}
						finish();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window is attached.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

}
