/*
 * Lets the user set a numeric password, either to register or, when started with the fromSettings
 * extra, to change it from settings. A click on the register button first requires a mobile
 * network connection, then validates the two password fields. It then starts UserProvisioning with
 * the stored device number and the password while a progress dialog shows. The Handler built for
 * each click receives the outcome. On success it writes the password to the timcloud_prefs
 * preferences and to the ContactDbAdapter preference store, then shows a dialog whose button
 * closes the activity.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.UserProvisioning;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends ActionBarActivity {
	/**
	 * Created in onCreate from the application context and queried only by the register click, to
	 * require a mobile network.
	 */
	private NetworkTypeConnection nc;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Utils.log("LoginActivity: onPostCreate");
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(false);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("LoginActivity: onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register_2);
		
		final Intent intent = getIntent();
		// False when the extra is absent, so the screen keeps its registration labels; true only
		// swaps the texts at the end of onCreate, while the submit flow stays the same.
		final boolean fromSettings = intent.getBooleanExtra("fromSettings", false);
	    
		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		
		nc=new NetworkTypeConnection(getApplicationContext());
		
		final EditText pwd= (EditText) findViewById(R.id.reg_psw);
		final EditText conf_pwd= (EditText) findViewById(R.id.confirm_reg_psw);
		
		// White hint and text colours are applied only on API levels above 11; older versions keep
		// the layout's colours.
		if(Build.VERSION.SDK_INT > 11) {
			pwd.setHintTextColor(Color.WHITE);
			conf_pwd.setHintTextColor(Color.WHITE);
			pwd.setTextColor(Color.WHITE);
			conf_pwd.setTextColor(Color.WHITE);
		}
		pwd.setHint("Password");
		conf_pwd.setHint("Conferma password");
		
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener() {
			// Both are set from the two fields on each click and shared by checkPswIntegrity and
			// the result handler, which saves reg_psw on success.
			private String reg_psw;
			private String confirm_reg_psw;

			@Override
			public void onClick(View arg0) {
				// Without a mobile connection no validation or request happens; only an
				// informative dialog is shown.
				if (!nc.isMobileNetwork()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
					builder.setTitle(R.string.loginactivity_errore21_tit)
					.setMessage(R.string.loginactivity_errore21_txt)
					.setCancelable(true)
					.setNegativeButton(R.string.loginactivity_errore21_but, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					// Empty string when no deviceNumber has been stored yet; it is passed as-is to
					// UserProvisioning.
					String device=prefs.getString("deviceNumber", "");
					reg_psw=((EditText) findViewById(R.id.reg_psw)).getText().toString();
					confirm_reg_psw=((EditText) findViewById(R.id.confirm_reg_psw)).getText().toString();
					if (checkPswIntegrity()) {
						// Indeterminate progress dialog; every handler branch dismisses it first,
						// so a result with any code closes it.
						final ProgressDialog pd = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.loginactivity_richiesta_in_corso), true);
						Handler regHandler = new Handler() {

							public void handleMessage(Message message) {
								pd.dismiss();
								// arg1 selects the outcome: 1 is success, 2 carries a server text
								// in obj, and any other value shows the generic error.
								switch (message.arg1) {
								case 1:
									// commit writes synchronously, so the stored password is in
									// place before the success dialog appears.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("password", reg_psw);
									editor.commit();
									//salvo password su db
									ContactDbAdapter adapter = new ContactDbAdapter(getApplicationContext());
									// A failure to open or write the database still reaches the
									// success dialog with only the preference copy stored; close
									// runs only when the database is open.
									try {
										adapter.open();
										adapter.putPreference("password", reg_psw);
									} catch (Exception e) {
										
									} finally {		
										try {
											if(adapter.isDbOpen()){		
												adapter.close();
											}
										} catch (Exception e) {}
									}
								
									okMessage(R.string.loginactivity_ok1_tit, R.string.loginactivity_ok1_reg_txt, R.string.loginactivity_ok1_but);
									break;
								case 2:
									buildErrorServerMessage(R.string.loginactivity_errore11_tit, (String)message.obj, R.string.loginactivity_errore11_but);
									break;
								default:
									RegisterActivity.this.runOnUiThread(new Runnable() {
										public void run() {
											buildErrorMessage(R.string.loginactivity_errore11_tit, R.string.loginactivity_errore11_txt, R.string.loginactivity_errore11_but);
										}
									});
									break;
								}
							}

							private void buildErrorMessage(int tit, int msg, int but) {
								AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
								builder.setTitle(tit)
								.setMessage(msg)
								.setCancelable(true)
								.setNegativeButton(but, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}});
								AlertDialog alert = builder.create();
								alert.show();
							}

							private void buildErrorServerMessage(int tit, String msg, int but) {
								AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
								builder.setTitle(tit)
								.setMessage(msg)
								.setCancelable(true)
								.setNegativeButton(but, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}});
								AlertDialog alert = builder.create();
								alert.show();
							}

							// Unlike the error dialogs, dismissing this one also finishes the
							// activity, returning to the caller after a successful registration or
							// change.
							private void okMessage(int tit, int msg, int but) {
								AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
								builder.setTitle(tit)
								.setMessage(msg)
								.setCancelable(true)
								.setNegativeButton(but, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										RegisterActivity.this.finish();
									}});
								AlertDialog alert = builder.create();
								alert.show();
							}
						};
						// Built only after validation passes; regHandler is the single channel
						// through which the result comes back.
						final UserProvisioning register=new UserProvisioning(regHandler, device, reg_psw, getApplicationContext());
						register.execute();
					}
				}
			}

			// Runs the checks in order and shows only the first failing dialog. For example,
			// "1234abcd" fails the digit check, "12345678" with confirmation "12345679" fails the
			// match, "1234" typed twice fails the length check, and "12345678" twice returns true.
			// An empty field matches [0-9]* and is then rejected by the length check.
			private boolean checkPswIntegrity(){
				boolean valid = false;

					String passwordPattern = "[0-9]*";
					Pattern pattern = Pattern.compile(passwordPattern);
					Matcher matcher = pattern.matcher(reg_psw);
					
					if(!matcher.matches()) {
						buildErrorMessage("Password non numerica");
						
					} else if (!reg_psw.equals(confirm_reg_psw)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
						builder.setTitle(R.string.loginactivity_errore15_tit)
						.setMessage(R.string.loginactivity_errore15_txt)
						.setCancelable(true)
						.setNegativeButton(R.string.loginactivity_errore15_but, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}});
						AlertDialog alert = builder.create();
						alert.show();
					} else if (reg_psw.length()!=8) {
						AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
						builder.setTitle(R.string.loginactivity_errore16_tit)
						.setMessage(R.string.loginactivity_errore16_txt)
						.setCancelable(true)
						.setNegativeButton(R.string.loginactivity_errore16_but, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}});
						AlertDialog alert = builder.create();
						alert.show();
					} else { 
						valid = true;
					}
				return valid;		 
			}

			// Error dialog with a literal message text, used only for the non-numeric case.
			private void buildErrorMessage(String msgTxt) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
				builder.setTitle(R.string.loginactivity_errore_tit)
				.setMessage(msgTxt)
				.setCancelable(true)
				.setNegativeButton(R.string.loginactivity_errore_but, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Settings mode only relabels the title, description and button; validation and
		// provisioning run unchanged.
		if(fromSettings){
			TextView tv=(TextView)findViewById(R.id.title);
			TextView action=(TextView)findViewById(R.id.action_desc);
			register.setText("CONFERMA");
			tv.setText("CAMBIA PASSWORD");
			action.setText("Inserisci la nuova password nel campo sottostante");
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

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for the window once it is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}


}
