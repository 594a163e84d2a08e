/*
 * Runs the sign-in screen. onCreate reads the stored authCode to choose which login form and side
 * panel to show, fills the username from a background number lookup or from the last successful
 * login, and wires the buttons. LoginAction sends the plain form's credentials straight to
 * AuthenticationProxy. LoginActionDCA first runs UserSIMTask to get the candidate SIM numbers, may
 * ask the user to pick one, and then authenticates with the DCA flag set. Every login path,
 * including LoginActionTimPersonal for the web-view result, shares the single pd progress dialog;
 * on success it saves the credentials and user id to timcloud_prefs, finishes this activity and
 * opens the tablet or phone main screen. The help menu moves the flipper to the register/reset
 * form through goTo, which keeps a back stack in history that onKeyDown unwinds.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.animation.SideAnimations;
import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;
import it.ixdevex.timcloud.task.GetDeviceNumber;
import it.ixdevex.timcloud.task.UserProvisioning;
import it.ixdevex.timcloud.task.UserSIMTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The flipper children and the FORM_* / FORM2_* constants must stay in the same order, because
 * screens are always selected by index and never by view id.
 */
public class LoginActivity extends ActionBarActivity {

	private static final String LOG_TAG = "LoginActivity";
	/**
	 * One request code serves both LoginDisclaimer and TimPersonalWebViewActivity.
	 * onActivityResult tells the two apart only by the result code the child returns.
	 */
	private static final int USERLOGIN=100;
	
	/**
	 * vf holds the main forms and is indexed by FORM_*. goTo animates and records every change to
	 * it after startup.
	 */
	private ViewFlipper vf;
	/**
	 * vf2 holds the secondary panel and is indexed by FORM2_*. Only onCreate sets it, based on
	 * authCode.
	 */
	private ViewFlipper vf2;
	
	private int tokenDuration;
	/* screen history management */
	private int lastScreen=0;
	/**
	 * Stack of the vf indexes the user can go back to. onCreate seeds it with FORM_LOGIN as the
	 * bottom entry, and onKeyDown treats size 1 as having no earlier form, whichever form was
	 * actually shown first.
	 */
	private List<Integer> history = new ArrayList<Integer>();
	
	/**
	 * Views of the shared register/reset-password form. onCreate looks them up so the submit
	 * listener can read them, and the help menu looks them up again before it fills them.
	 */
	private EditText register_psw, confirm_register_psw;
	private TextView device_to_register;
	private TextView reg_reset_desc;
	private TextView reg_reset_tit;
	private RelativeLayout reg_reset_line;
	
	/**
	 * Child indexes of vf. Changing the order of children in the login layout means changing these
	 * numbers too.
	 */
	public static final int FORM_LOGIN = 0;
	public static final int FORM_REGISTER = 1;
	public static final int FORM_OTPASSWORD = 2;
	public static final int FORM_RUBRICA = 3;
	public static final int FORM_LOGIN_DCA = 4;

	/**
	 * Child indexes of vf2, the panel below the main form.
	 */
	public static final int FORM2_EMPTY = 0;
	public static final int FORM2_TIMPERSONAL = 1;
	
	
	private NetworkTypeConnection nc;
	
	/**
	 * Not persisted, so it starts unchecked every time the activity is created. The check view's
	 * click listener keeps the two in step.
	 */
	private boolean checkRubricaTerms=false;
	
	/**
	 * The one progress dialog shared by all login and provisioning paths. Each path dismisses any
	 * dialog still showing before assigning a new one, and callbacks set it back to null after
	 * dismissing so later checks do not act on a dialog that is already closed.
	 */
	private ProgressDialog pd=null;
	
	/**
	 * Id of the help action-bar item. It is hidden while the register/reset form is open and shown
	 * again when back navigation returns history to its single bottom entry.
	 */
	private int helpItemId;
	
	private LocalDatabaseContacts ldc;
		
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// super runs first, then the home button is hidden, so this screen shows no up navigation.
		Utils.log(LOG_TAG+": onPostCreate");
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(false);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		Utils.log(LOG_TAG+": onCreate");
    	super.onCreate(savedInstanceState);
    	
    	// initialize history list
    	history.add(FORM_LOGIN);

    	setContentView(R.layout.login);
    	
    	// The same preferences object is captured by the handlers and listeners below, so they all
    	// read and write the same timcloud_prefs file.
    	SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
    	String authCode = prefs.getString("authCode", "");
    	
		this.vf = (ViewFlipper) findViewById(R.id.flipper);
		// FORM_LOGIN_DCA is the default. The checks below replace it for the recognised authCode
		// values, and any other stored value keeps this form together with whatever child vf2
		// shows by default.
		this.vf.setDisplayedChild(FORM_LOGIN_DCA);
		
		this.vf2 = (ViewFlipper) findViewById(R.id.flipper2);
    	 
		// Mapping traced through the checks: "" or "000" gives the plain form with an empty panel,
		// "001" the plain form with the personal panel, "010" the DCA form with an empty panel,
		// and "100" the DCA form with the personal panel.
		if("".equals(authCode)||authCode.equals("000"))
		{
			this.vf.setDisplayedChild(FORM_LOGIN);
			this.vf2.setDisplayedChild(FORM2_EMPTY);
		}

    	if(authCode.equals("001"))
    	{
    		this.vf.setDisplayedChild(FORM_LOGIN);
    		this.vf2.setDisplayedChild(FORM2_TIMPERSONAL);
    	}
    	if(authCode.equals("010"))
    	{
    		this.vf.setDisplayedChild(FORM_LOGIN_DCA);
    		this.vf2.setDisplayedChild(FORM2_EMPTY);
    	}
    	
    	if(authCode.equals("100"))
    	{
    		this.vf.setDisplayedChild(FORM_LOGIN_DCA);
    		this.vf2.setDisplayedChild(FORM2_TIMPERSONAL);
    	}
    	// Seeds lastScreen from the form actually shown, so the first goTo picks its slide
    	// direction against the real starting index (for example 4 for the DCA form) and not
    	// against 0.
    	lastScreen = this.vf.getDisplayedChild();
   	 
		
		Button butLoginRegisterAvanti = (Button) findViewById(R.id.but_login_register_avanti);
		Button butPasswordRegisterAvanti = (Button) findViewById(R.id.password_register_avanti);
		Button butRubricaRegisterAvanti = (Button)findViewById(R.id.but_rubrica_register_avanti);
		Button but_login_avanti = (Button)findViewById(R.id.but_login_avanti);
		Button but_login_avantiDCA = (Button)findViewById(R.id.but_login_avantiDCA);
		Button but_login_personal = (Button)findViewById(R.id.but_login_personal);
		
		EditText nrCelRegister = (EditText) findViewById(R.id.nr_cel_register);
		EditText passwordRegister = (EditText) findViewById(R.id.password_register);
		CheckedTextView login_register_rubrica_check = (CheckedTextView) findViewById(R.id.login_register_rubrica_check);
		EditText username_login = (EditText) findViewById(R.id.username_login);
		EditText password_login = (EditText) findViewById(R.id.password_login);
		
		EditText username_loginDCA = (EditText) findViewById(R.id.username_loginDCA);
		EditText password_loginDCA = (EditText) findViewById(R.id.password_loginDCA);

		

		// Only on API levels above 13 are the hint and text colours of both login forms forced to
		// white; older levels keep the colours from the layout.
		if (Build.VERSION.SDK_INT > 13){
			username_login.setHintTextColor(Color.WHITE);
			password_login.setHintTextColor(Color.WHITE);
			username_login.setTextColor(Color.WHITE);
			password_login.setTextColor(Color.WHITE);
			
			username_loginDCA.setHintTextColor(Color.WHITE);
			password_loginDCA.setHintTextColor(Color.WHITE);
			username_loginDCA.setTextColor(Color.WHITE);
			password_loginDCA.setTextColor(Color.WHITE);
		}
		
	   	// ldc is kept as a field so the background thread below can use it after onCreate returns.
	   	ldc = new LocalDatabaseContacts(this);				   	
	   	// ha senso un thread esterno solo per richiamare questa funzione? Sarebbe meglio implementare una cosa mirata
	   	new Thread(){
	   		// The count is discarded, and any exception is only printed, so a failure here never
	   		// affects login.
	   		@Override
	   		public void run(){
	   			try{
		   			ldc.getNumberOfContactsWithPhoto();
	   			}catch(Exception e) {
	   				e.printStackTrace();
	   			}				   			
	   		}
	   	}.start();
		
	   	// test device: prefill the login form
	   	if(DeviceUtils.getDeviceId().equals("356700000000000"))
	   	{
	   		username_login.setText("3330000000");
			password_login.setText("00000");
	   	}
	   	
	    // Looked up here because the register submit listener reads these fields; the help menu
	    // refreshes the same references before it fills them.
	    register_psw = (EditText) findViewById(R.id.reg_psw);
	    confirm_register_psw = (EditText) findViewById(R.id.confirm_reg_psw);
		device_to_register = (TextView)findViewById(R.id.register_device_number);
		reg_reset_desc = (TextView)findViewById(R.id.action_desc);
		reg_reset_tit = (TextView)findViewById(R.id.action_tit);
		reg_reset_line = (RelativeLayout)findViewById(R.id.head_color_line);
		
		nc = new NetworkTypeConnection(getApplicationContext());
		
		// Clears the number saved by an earlier session. Only msisdnHandler writes a fresh one,
		// and until it does, the help menu refuses register/reset because the stored number is
		// empty.
		SharedPreferences.Editor editor = prefs.edit();
        editor.remove("deviceNumber");
        editor.commit();
		
	   	
	   	// The roaming warning is considered only on a mobile connection; on Wi-Fi or with an
	   	// Italian operator roamingTest is never called.
	   	if(nc.isMobileNetwork())
   		{
	   		if(!nc.isItalianNetwork()) { // eseguo il test solo se la rete mobile č di una op. roaming
	   			roamingTest();
	   		}
   		}


	   	openKeyboard();
	    
		// Created on the main thread, so handleMessage runs there and can touch the views
		// directly. arg1 equal to 1 means obj holds the device number; any other value falls back
		// to username_last_login. Either way the username field is written only while it is still
		// empty, so text the user has already typed is kept.
		Handler msisdnHandler = new Handler()
	    {
	    	@Override
	        public void handleMessage(Message message)
	        {
	    		switch (message.arg1) {
	    			case 1:
	    				String tel_number = (String)message.obj;
	    				SharedPreferences.Editor editor = prefs.edit();
	    		        editor.putString("deviceNumber", tel_number);
	    		        editor.commit();
	    		        
	    		        if(username_login.getText().toString().length()==0)
	    		        	username_login.setText(tel_number);
	    	    		break;
	    			default:
	    				String last_user_login = prefs.getString("username_last_login","");
	    				if(username_login.getText().toString().length()==0)
		    	        	username_login.setText(last_user_login);
	    				break;
	    				
	    		}
	        }
	    };
	    
	   
	    String ipAddress = nc.getLocalIpAddress();
	    if(ipAddress==null) ipAddress = "1.1.1.1";
	    // The lookup reports back through msisdnHandler some time after onCreate, which is why the
	    // handler checks whether the field is empty instead of overwriting it.
	    GetDeviceNumber getMSISDN = new GetDeviceNumber(msisdnHandler, ipAddress, getApplicationContext(), true);
	    getMSISDN.execute();
	
	   	
	   	// A CheckedTextView does not toggle itself on click, so the listener flips the flag and
	   	// pushes it back into the view.
	   	login_register_rubrica_check.setChecked(checkRubricaTerms);
	   	login_register_rubrica_check.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				checkRubricaTerms=!checkRubricaTerms;
				login_register_rubrica_check.setChecked(checkRubricaTerms);				
			}
		});   	
	   	
	   	
	   	// The web view returns through onActivityResult; result code 2 with a "url" extra leads to
	   	// LoginActionTimPersonal.
	   	but_login_personal.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, TimPersonalWebViewActivity.class);
				LoginActivity.this.startActivityForResult(intent, USERLOGIN);
			}
		});
	   	
	   	// Validation: the username needs at least 9 characters and the password at least 5. For
	   	// example "333123456" with "12345" passes, while "12345678" is rejected. If either field
	   	// is empty, the empty_fields message replaces the invalid-username one.
	   	but_login_avantiDCA.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// Local names that shadow the plain-form fields, so this body matches the plain
				// login listener line for line while reading the DCA fields.
				EditText username_login = username_loginDCA;
		    	EditText password_login = password_loginDCA;
		    	
		    	if(username_login.getText().toString().length()<9 ||password_login.getText().toString().length()<=4){
		    		
		    		String stringToShow=getString(R.string.logintask_username_invalid);
		    		
		    		if(username_login.getText().toString().length()==0 || password_login.getText().toString().length()==0)
		    			stringToShow=getString(R.string.empty_fields);
		    		
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle(R.string.loginactivity_errore_tit)
					.setMessage(stringToShow)
					.setCancelable(true)
					.setNegativeButton(R.string.loginactivity_errore_but,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return;
		    	}
		    	else{
		    		String user = username_login.getText().toString();
		    		String pass = password_login.getText().toString();
		    		String user_disclaimer = prefs.getString("disclaimer_v3","");
		    		// The user is treated as having accepted the disclaimer when indexOf finds the
		    		// username inside the stored disclaimer_v3 string. Otherwise LoginDisclaimer
		    		// opens with isDCA true, and its result comes back to onActivityResult.
		    		int userPresent= user_disclaimer.indexOf(user);
		    		if(user!= "" && user!=null && userPresent > -1){
		    			/*Disclaimer accettato*/
			    		LoginActionDCA();
		    		}else{
		    			/*Disclaimer NON accettato*/
		    			Intent intent = new Intent(LoginActivity.this, LoginDisclaimer.class);
		    			intent.putExtra("user", user);
		    			intent.putExtra("isDCA", true);
				        startActivityForResult(intent, USERLOGIN);
		    		}
		    	}
			}

		});
	   	
	   	// Same rules as the DCA button: at least 9 characters of username and 5 of password, then
	   	// the disclaimer check. Here LoginAction runs, and the disclaimer screen gets isDCA false.
	   	but_login_avanti.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				EditText username_login = (EditText) findViewById(R.id.username_login);
		    	EditText password_login = (EditText) findViewById(R.id.password_login);
		    	
		    	if(username_login.getText().toString().length()<9 || password_login.getText().toString().length()<=4){
		    		
		    		String stringToShow=getString(R.string.logintask_username_invalid);
		    		
		    		if(username_login.getText().toString().length()==0 || password_login.getText().toString().length()==0)
		    			stringToShow=getString(R.string.empty_fields);
		    		
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle(R.string.loginactivity_errore_tit)
					.setMessage(stringToShow)
					.setCancelable(true)
					.setNegativeButton(R.string.loginactivity_errore_but,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return;
		    	}
		    	else{
		    		String user = username_login.getText().toString();
		    		String pass = password_login.getText().toString();
		    		String user_disclaimer = prefs.getString("disclaimer_v3","");
		    		int userPresent= user_disclaimer.indexOf(user);
		    		if(user!= "" && user!=null && userPresent > -1){
		    			/*Disclaimer accettato*/
			    		LoginAction();
		    		}else{
		    			/*Disclaimer NON accettato*/
		    			Intent intent = new Intent(LoginActivity.this, LoginDisclaimer.class);
		    			intent.putExtra("user", user);
		    			intent.putExtra("isDCA", false);
				        startActivityForResult(intent, USERLOGIN);
		    		}
		    	}
			}

		});

		// registrazione o nuova password dal menu di aiuto (FORM_REGISTER)
		butLoginRegisterAvanti.setOnClickListener(new OnClickListener() {
			// Register and reset share this button. The password must be exactly eight digits and
			// equal the confirmation. The error text tells the cases apart: "1234567" fails the
			// pattern and shows errore16, while "12345678" confirmed as "12345679" passes the
			// pattern and shows errore15.
			public void onClick(View v) {
				final String device = device_to_register.getText().toString();
				final String psw = register_psw.getText().toString();
				if (!psw.matches("[0-9]{8}") || !psw.equals(confirm_register_psw.getText().toString())) {
					buildErrorMessage(getString(psw.matches("[0-9]{8}") ? R.string.loginactivity_errore15_txt : R.string.loginactivity_errore16_txt), 0);
					return;
				}
				// Shown before provisioning starts; the handler dismisses it first on every
				// outcome.
				pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_richiesta_in_corso), true);
				new UserProvisioning(new Handler() {
					@Override
					public void handleMessage(Message message) {
						pd.dismiss();
						// arg1 equal to 1 means success; any other value means obj holds the error
						// text to display.
						if (message.arg1 != 1) {
							buildErrorMessage((String) message.obj, 0);
							return;
						}
						// Copies the device number and new password into the plain login form,
						// then sends a synthetic back key so onKeyDown pops history and slides
						// back to the form that was open before the help menu.
						username_login.setText(device);
						password_login.setText(psw);
						onKeyDown(KeyEvent.KEYCODE_BACK, null);
						new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.loginactivity_ok1_tit).setMessage(R.string.loginactivity_ok1_reg_txt)
								.setNegativeButton(R.string.loginactivity_ok1_but, null).show();
					}
				}, device, psw, getApplicationContext()).execute();
			}
		});

	    	// Auto-login fills the DCA form from the application object and starts LoginActionDCA
	    	// at once. Because autoLogin is still set when that method reads it, the SIM lookup is
	    	// skipped and the flag is cleared there.
	    	if(TIMCloudApplication.getInstance().isSetAutoLogin()){
	    		username_loginDCA.setText(TIMCloudApplication.getInstance().getUsername());
    			password_loginDCA.setText(TIMCloudApplication.getInstance().getPassword());
    	    	LoginActionDCA();
	    	}

    }

	/**
	 * Plain-form login: reads the two plain fields and calls userAuthentication with the DCA flag
	 * false. The listener either saves the session and moves to the main screen, or shows the
	 * error dialog.
	 */
	private void LoginAction(){
		
		// Any dialog still open is dismissed before pd is reassigned; otherwise it would stay on
		// screen with no reference left to close it.
		if (pd!=null) pd.dismiss();
		pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_autenticazione), true);

		// Final so the listener can still use it after this method returns, to get the window
		// token for hiding the keyboard.
		final EditText username_login = (EditText) findViewById(R.id.username_login);
    	EditText password_login = (EditText) findViewById(R.id.password_login);
    	
    	final String user = username_login.getText().toString();
    	final String pass = password_login.getText().toString();
    	
    	AuthenticationProxy authManager = AuthenticationProxy.getInstance();
    	
    	try{
    		AuthenticationListener authListener = new AuthenticationListener(){

				@Override
				public void onAuthenticationResult(AthenticationResult result) {

					// Cleared on both outcomes before anything else, so no progress dialog is left
					// over the error dialog or the next screen.
					if(pd!=null) pd.dismiss();
					pd = null;
					
					
					if(result.isSuccess())
					{
						// Success
						TokenInfo tokenInfo = result.getResult();
						
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// username_last_login is what msisdnHandler later puts into an empty
						// username field when no device number is found.
						editor.putString("username", user);
				        editor.putString("password", pass);
				        editor.putString("id_user",tokenInfo.getUserId());
				        editor.putString("username_last_login", user);
				        editor.commit();   
				        
				        // finish only schedules the close, so the keyboard is still hidden and the
				        // next activity still starts from this context afterwards.
				        LoginActivity.this.finish();      

				        //Nascode la tastiera se č aperta
				        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(username_login.getWindowToken(),0);
				            	
				    	
				    	// Tablets get TIMCloudActivity and other devices get TabApp. Both receive
				    	// the token duration under "tokenDuration".
				    	if (Utils.isTablet(getApplicationContext())){
				    		Intent intent = new Intent(LoginActivity.this, TIMCloudActivity.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
							LoginActivity.this.startActivity(intent);
				    	}else{
				    		Intent intent = new Intent(LoginActivity.this, TabApp.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
				    		LoginActivity.this.startActivity(intent);				    	
				    	}									
				    				    	
					}
					else
					{
						// Error
						AuthenticationException authExc = result.getError();
						
						final String msgTxt = authExc.getMessage();
						final int errorNumber = authExc.getErrorCode();
						
						
						// The dialog is built inside runOnUiThread, so it is shown on the main
						// thread whichever thread delivers the result.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String s = msgTxt;
								if(msgTxt==null){
									s = getString(R.string.logintask_username_password_sbagliati);
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(R.string.loginactivity_errore_tit)
								.setMessage(s)
								.setCancelable(true)
								.setNegativeButton(R.string.loginactivity_errore_but,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// Error code -20 sends the user to this app's store
										// listing after closing the dialog. NO_HISTORY keeps the
										// store page out of the back stack.
										if(errorNumber==-20)
										{
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
											LoginActivity.this.startActivity(intent);
										}
										
										
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}	
				}    	
    			
			};
    		
			// If this call throws synchronously, the catch below closes the progress dialog and
			// shows the error through buildErrorMessage instead of the listener.
			authManager.userAuthentication(user, pass, false, authListener);
    	}
    	catch(final AuthenticationException e)
    	{
    		final String msgTxt = e.getMessage();
    		final Integer errorNumber = e.getErrorCode();
    		
    		runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(pd!=null) 
						pd.dismiss();
					pd = null;
		    		
					buildErrorMessage(msgTxt, errorNumber.intValue());
				}
			});
    		
    	}

	}
	
	/**
	 * DCA login: unless auto-login is set, it first asks UserSIMTask for the user's SIM numbers
	 * and then authenticates with the DCA flag true. The listener matches LoginAction's, and it
	 * also hands the credentials to prepareForAutologin.
	 */
	private void LoginActionDCA(){
		
		if (pd!=null) pd.dismiss();
		pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_autenticazione), true);

		EditText username_login = (EditText) findViewById(R.id.username_loginDCA);
    	EditText password_login = (EditText) findViewById(R.id.password_loginDCA);
    	
    	final String user = username_login.getText().toString();
    	final String pass = password_login.getText().toString();
    	
    	AuthenticationProxy authManager = AuthenticationProxy.getInstance();
    	
    	try{
    		AuthenticationListener authListener = new AuthenticationListener(){

				@Override
				public void onAuthenticationResult(AthenticationResult result) {

					if(pd!=null) pd.dismiss();
					pd = null;
					
					
					if(result.isSuccess())
					{
						// Success
						TokenInfo tokenInfo = result.getResult();
						
						// Only this path records the credentials for auto-login; the plain and
						// personal paths never do.
						TIMCloudApplication.getInstance().prepareForAutologin(user, pass);
						
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("username", user);
				        editor.putString("password", pass);
				        editor.putString("id_user",tokenInfo.getUserId());
				        editor.putString("username_last_login", user);
				        editor.commit();   
				        
				        LoginActivity.this.finish();      

				        //Nascode la tastiera se č aperta
				        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(username_login.getWindowToken(),0);
				            	
				    	
				    	if (Utils.isTablet(getApplicationContext())){
				    		Intent intent = new Intent(LoginActivity.this, TIMCloudActivity.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
							LoginActivity.this.startActivity(intent);
				    	}else{
				    		Intent intent = new Intent(LoginActivity.this, TabApp.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
				    		LoginActivity.this.startActivity(intent);				    	
				    	}									
				    				    	
					}
					else
					{
						// Error
						AuthenticationException authExc = result.getError();
						
						final String msgTxt = authExc.getMessage();
						final int errorNumber = authExc.getErrorCode();
						
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String s = msgTxt;
								if(msgTxt==null){
									s = getString(R.string.logintask_username_password_sbagliati);
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(R.string.loginactivity_errore_tit)
								.setMessage(s)
								.setCancelable(true)
								.setNegativeButton(R.string.loginactivity_errore_but,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										if(errorNumber==-20)
										{
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
											LoginActivity.this.startActivity(intent);
										}
										
										
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}	
				}    	
    			
    		};
			
    		// Receives the UserSIMTask result. arg1 above 0 means obj is an ArrayList of numbers;
    		// otherwise obj is an error string. With two or more numbers a picker dialog opens,
    		// with exactly one it is selected automatically, and with none any earlier selection
    		// is cleared. For example, a list of two entries opens the dialog, while a list of one
    		// sets that number and authenticates at once.
    		Handler userSimRequestHandler = new Handler()
		    {

				@Override
				public void handleMessage(Message message)
				{
					boolean success=false;
					if( message.arg1 > 0  )
					{
						 success=true;
					}
					
					// The lookup's progress dialog closes here; each branch below opens a new one
					// just before authenticating.
					if(pd!=null)
					{
						pd.dismiss();
						pd=null;
					}
					if(!success)
					{
						final String error = (String)message.obj;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								buildErrorMessage(error, 0);
							}
						});
					}
					else{
						final ArrayList<String> spinnerArray = (ArrayList<String>)message.obj;
						if(spinnerArray.size() > 1)
						{
							final Dialog simDialog = new Dialog(LoginActivity.this);
							simDialog.setContentView(R.layout.dialog_sim);
							simDialog.setTitle("SIM");
							final Spinner spinner = (Spinner)simDialog.findViewById(R.id.sim_spinner);

							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
							spinner.setAdapter(spinnerArrayAdapter);
							
							Button dialogButton = (Button) simDialog.findViewById(R.id.sim_submit);
							dialogButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The picker closes before the progress dialog opens. The
									// chosen number is stored in the application object before
									// userAuthentication runs, so the request is made after a
									// number is selected.
									simDialog.dismiss();
									pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_autenticazione), true);

										try{
											TIMCloudApplication.getInstance().setSelectedPhoneNumber(spinner.getSelectedItem().toString());
											AuthenticationProxy.getInstance().userAuthentication(user, pass, true, authListener);
										}
										catch(final AuthenticationException e)
										{
								    		final String msgTxt = e.getMessage();
								    		final Integer errorNumber = e.getErrorCode();
								    		
								    		runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													if(pd!=null) 
														pd.dismiss();
													pd = null;
										    		
													buildErrorMessage(msgTxt, errorNumber.intValue());
												}
											});
								    		
								    	}
									
								}
							});
							
							simDialog.show();
						}
						else{
							try{
								pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_autenticazione), true);

								// Il metodo "a scatola chiusa" viene utilizzato quando č presente una sola SIM
								
								if(spinnerArray.size()==1)
									TIMCloudApplication.getInstance().setSelectedPhoneNumber(spinnerArray.get(0));
								else
									TIMCloudApplication.getInstance().unsetSelectedPhoneNumber();
								
								AuthenticationProxy.getInstance().userAuthentication(user, pass, true, authListener);
							}
							catch(final AuthenticationException e)
							{
					    		final String msgTxt = e.getMessage();
					    		final Integer errorNumber = e.getErrorCode();
					    		
					    		runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(pd!=null) 
											pd.dismiss();
										pd = null;
							    		
										buildErrorMessage(msgTxt, errorNumber.intValue());
									}
								});
					    		
					    	}
						}
						
					}
				}
		    };
			
		    // isDCA is fixed to true, so only autoLogin decides the branch below.
		    boolean isDCA = true;
		    // la recupero ma non la resetto
		    boolean autoLogin = TIMCloudApplication.getInstance().isSetAutoLogin();
		    // Without auto-login the SIM lookup runs first and authentication follows from its
		    // handler. With auto-login the flag is cleared here, so later activity instances do
		    // not log in by themselves, and authentication starts directly without touching the
		    // selected number.
		    if(isDCA && !autoLogin)
		    {
		    	UserSIMTask sim = new UserSIMTask(userSimRequestHandler, user, pass, this);
				sim.execute();
		    }		    
		    else
		    {
		    	TIMCloudApplication.getInstance().turnOffAutoLogin();
		    	authManager.userAuthentication(user, pass, isDCA, authListener);
		    }
    	}
    	catch(final AuthenticationException e)
    	{
    		final String msgTxt = e.getMessage();
    		final Integer errorNumber = e.getErrorCode();
    		
    		runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(pd!=null) 
						pd.dismiss();
					pd = null;
		    		
					buildErrorMessage(msgTxt, errorNumber.intValue());
				}
			});
    		
    	}

	}
	
	/**
	 * Login from the web-view result: authenticates with the returned URL instead of a username
	 * and password. On success it saves timPersonalUsername and timPersonalPassword as the stored
	 * credentials. There is no keyboard to hide, since no field was used.
	 */
	private void LoginActionTimPersonal(String intent_url){
		
		if (pd!=null) pd.dismiss();
		pd = ProgressDialog.show(LoginActivity.this, "", getString(R.string.loginactivity_autenticazione), true);


		String timPersonalUsername="test";
		String timPersonalPassword="test";
		
    	final String url = intent_url;
    	
    	AuthenticationProxy authManager = AuthenticationProxy.getInstance();
    	
    	try{
    		AuthenticationListener authListener = new AuthenticationListener(){

				@Override
				public void onAuthenticationResult(AthenticationResult result) {

					if(pd!=null) pd.dismiss();
					pd = null;
					
					if(result.isSuccess())
					{
						// Success
						TokenInfo tokenInfo = result.getResult();
						
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("username", timPersonalUsername);
				        editor.putString("password", timPersonalPassword);
				        editor.putString("id_user",tokenInfo.getUserId());
				        editor.putString("username_last_login", timPersonalUsername);
				        editor.commit();   
				        
				        LoginActivity.this.finish();      
				    	
				    	if (Utils.isTablet(getApplicationContext())){
				    		Intent intent = new Intent(LoginActivity.this, TIMCloudActivity.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
							LoginActivity.this.startActivity(intent);
				    	}else{
				    		Intent intent = new Intent(LoginActivity.this, TabApp.class);
				    		intent.putExtra("tokenDuration", tokenInfo.getDuration());
				    		LoginActivity.this.startActivity(intent);				    	
				    	}									
				    				    	
					}
					else
					{
						// Error
						AuthenticationException authExc = result.getError();
						
						final String msgTxt = authExc.getMessage();
						final int errorNumber = authExc.getErrorCode();
						
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String s = msgTxt;
								if(msgTxt==null){
									s = getString(R.string.logintask_username_password_sbagliati);
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(R.string.loginactivity_errore_tit)
								.setMessage(s)
								.setCancelable(true)
								.setNegativeButton(R.string.loginactivity_errore_but,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										if(errorNumber==-20)
										{
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
											LoginActivity.this.startActivity(intent);
										}
										
										
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					}	
				}
				
			};
			
    		// The URL overload of userAuthentication; the listener is handled the same way as in
    		// the other login paths.
    		authManager.userAuthentication(url, authListener);
    	}
    	catch(final AuthenticationException e)
    	{
    		final String msgTxt = e.getMessage();
    		final Integer errorNumber = e.getErrorCode();
    		
    		runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(pd!=null) 
						pd.dismiss();
					pd = null;
		    		
					buildErrorMessage(msgTxt, errorNumber.intValue());
				}
			});
    		
    	}

	}
	
	
	
	
	/**
	 * Shared error dialog. A null message falls back to the wrong-credentials text. Only
	 * errorNumber -20 opens the store listing when the dialog is dismissed; callers with no code
	 * pass 0.
	 */
	private void buildErrorMessage(String msgTxt, int errorNumber)
	{
		String s = msgTxt;
		if(msgTxt==null){
			s = getString(R.string.logintask_username_password_sbagliati);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle(R.string.loginactivity_errore_tit)
		.setMessage(s)
		.setCancelable(true)
		.setNegativeButton(R.string.loginactivity_errore_but,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(errorNumber==-20)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				               Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					LoginActivity.this.startActivity(intent);
				}
				
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void openKeyboard(){
	}
	
	/**
	 * Moves vf to form nr and picks the slide direction by comparing with lastScreen. Going from 0
	 * to 1 slides in from the right; going from 4 to 1 slides in from the left. With back false,
	 * the screen being left is pushed onto history.
	 */
	private void goTo(int nr, boolean back){

		if(nr>lastScreen)
		{
			vf.setInAnimation(SideAnimations.inFromRightAnimation());
			vf.setOutAnimation(SideAnimations.outToLeftAnimation());
		}
		else
		{
			vf.setInAnimation(SideAnimations.inFromLeftAnimation());
			vf.setOutAnimation(SideAnimations.outToRightAnimation());
		}
		
		vf.setDisplayedChild(nr);
		
		// General management of history screen
		if (!back) history.add(lastScreen);
		// Updated after the push, so history always holds the screen being left and never the one
		// being entered.
		lastScreen=nr;
	} 
	
	
	/**
	 * Dispatches on the result code sent back by the disclaimer or web-view screen: 0 runs
	 * LoginAction, 3 runs LoginActionDCA, 2 runs LoginActionTimPersonal with the "url" extra, and
	 * any other code closes this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==USERLOGIN) {
			
			if(resultCode==0){
				this.LoginAction();
			}
			else{
				if(resultCode==3){
					LoginActionDCA();
				}else{
					if (resultCode==2){
						String intent_url = data.getStringExtra("url");
						LoginActionTimPersonal(intent_url);
					}
					else
						finish();
				}
			}
		} 
	}

	
	
	
	/**
	 * Back pops one form from history. For example, after opening register from the DCA form,
	 * history is [0, 4] and lastScreen is 1. Back reads 4, slides there from the right, removes it
	 * to leave [0], and shows the help item again. With only the bottom entry left, back goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;
		
		// Layer navigation
		if ((keyCode==KeyEvent.KEYCODE_BACK) ) {
			if (history.size()==1) {
				ret = super.onKeyDown(keyCode, event);
			}
			else {
				// The top entry is read before it is removed, and goTo is called with back true so
				// that navigating back does not push onto history again.
				int prev = history.get(history.size()-1);
				this.goTo(prev, true);
				history.remove(history.size()-1);
				if (history.size()==1) {
					getActionBarHelper().setActionBarItemVisibility(getHelpItemId(),View.VISIBLE);
				}
			}
		} else

			ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	/**
	 * lastRoamingDate is 0 when the warning has never been acknowledged. It is stamped only by the
	 * positive button, so declining closes the activity and the warning appears again next time.
	 * For example, an acknowledgement 7 hours ago is 25,200,000 ms, which is more than 21,600,000,
	 * so the warning shows again.
	 */
	private void roamingTest() {
		// show the roaming warning at most once every 6 hours
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
		
		long dataLastRoaming = prefs.getLong("lastRoamingDate", 0);
		
		if(dataLastRoaming==0 || System.currentTimeMillis()-dataLastRoaming > 21600000L)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.loginactivity_alert1_tit);
		    
		    builder.setMessage(R.string.loginactivity_alert1_txt);

		    builder.setPositiveButton(R.string.loginactivity_alert1_but1, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putLong("lastRoamingDate",System.currentTimeMillis());
			        editor.commit();
			        dialog.cancel();

		    	}
		    });

		    builder.setNegativeButton(R.string.loginactivity_alert1_but2, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		            // Declining the roaming warning closes the login screen entirely.
		            LoginActivity.this.finish();
		        }
		    });

		    // Create the alert dialog
		    builder.show();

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
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.log(LOG_TAG+": onCreateOptionsMenu");		
		// The profile_save menu is reused and its save item removed, leaving the other items such
		// as help.
		getMenuInflater().inflate(R.menu.profile_save, menu);
		menu.removeItem(R.id.menu_salva);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The help item opens a two-entry list: index 0 is register and index 1 is password reset.
	 * Both lead to the same FORM_REGISTER form with a different title, description and colour bar,
	 * and its submit button handles both the same way through UserProvisioning.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed=true;
		Utils.log(LOG_TAG+": onOptionsItemSelected");
		int barItemId = item.getItemId();
		Utils.log("getItemId="+barItemId);
		switch (barItemId) {
		
		/* HELP  */		
		case R.id.menu_login_help: { 
			setHelpItemId(barItemId);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("");           
			
		    String item0 = getResources().getString(R.string.login_register_tit);
		    String item1 = getResources().getString(R.string.login_reset_psw_tit);
		    String[] list = {item0, item1};
		    
		    builder.setItems(list, new DialogInterface.OnClickListener(){
		    	 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Looked up again each time, so the fields filled below are the current views
					// of the form.
					register_psw = (EditText) findViewById(R.id.reg_psw);
				    confirm_register_psw = (EditText) findViewById(R.id.confirm_reg_psw);
					device_to_register = (TextView)findViewById(R.id.register_device_number);
					reg_reset_desc = (TextView)findViewById(R.id.action_desc);
					reg_reset_tit = (TextView)findViewById(R.id.action_tit);
					reg_reset_line = (RelativeLayout)findViewById(R.id.head_color_line);

					
					// The help item stays hidden while the form is open. onKeyDown shows it again
					// when history is back to one entry, and the inner buildErrorMessage shows it
					// again when a check fails.
					getActionBarHelper().setActionBarItemVisibility(barItemId,View.INVISIBLE);
					setHelpItemId(barItemId);
					
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
									
					// The checks run in order: internet connection, then a mobile network, then a
					// device number stored by msisdnHandler. Only when all three pass is the form
					// filled and shown.
					if(which==0) /* register  */
					{
						String device = prefs.getString("deviceNumber", "");
						
						if(!nc.isInternetConnected()) {
							 buildErrorMessage(R.string.loginactivity_errore8_tit, R.string.loginactivity_errore8_txt, R.string.loginactivity_errore8_but);
						}
				    	else if(!nc.isMobileNetwork())
				    	{
				    		 buildErrorMessage(R.string.loginactivity_errore7_tit, R.string.loginactivity_errore7_reg_txt, R.string.loginactivity_errore7_but);
				    	}
				    	else if (device.equals("")) {
				    		 buildErrorMessage(R.string.loginactivity_errore9_tit, R.string.loginactivity_errore17_txt, R.string.loginactivity_errore9_but);
				    	}
				    	else
				    	{   							
							device_to_register.setText(device);
							
							reg_reset_desc.setText(getResources().getText(R.string.login_req_psw));
							reg_reset_tit.setText(getResources().getText(R.string.login_register_tit));
							reg_reset_line.setBackgroundDrawable(getResources().getDrawable(R.drawable.reg_pink_bar));
							
							register_psw.setText("");
							confirm_register_psw.setText("");
							// Called with back false, so the current form is pushed onto history
							// and a later back returns to it.
							goTo(FORM_REGISTER,false);

							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);								
							imm.hideSoftInputFromWindow(register_psw.getWindowToken(),0);
				    	}
						
					}
					else 
						if(which==1) /* reset password */
						{
							String device = prefs.getString("deviceNumber", "");
							
							if(!nc.isInternetConnected()) {
								 buildErrorMessage(R.string.loginactivity_errore8_tit, R.string.loginactivity_errore8_txt, R.string.loginactivity_errore8_but);
							}
							else if(!nc.isMobileNetwork())
					    	{
					    		 buildErrorMessage(R.string.loginactivity_errore7_tit, R.string.loginactivity_errore7_reset_txt, R.string.loginactivity_errore7_but);
					    	}
							else if (device.equals("")) {
					    		 buildErrorMessage(R.string.loginactivity_errore9_tit, R.string.loginactivity_errore17_txt, R.string.loginactivity_errore9_but);	
					    	}
							else
							{
								device_to_register.setText(device);
								
								reg_reset_desc.setText(getResources().getText(R.string.login_reset_psw));
								reg_reset_tit.setText(getResources().getText(R.string.login_reset_psw_tit));
								reg_reset_line.setBackgroundDrawable(getResources().getDrawable(R.drawable.reg_blu_bar));
								
								register_psw.setText("");
								confirm_register_psw.setText("");
								goTo(FORM_REGISTER,false);
								
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);								
								imm.hideSoftInputFromWindow(register_psw.getWindowToken(),0);
							}
						}
				}
				
				// Overload taking resource ids, private to this click listener. Closing it makes
				// the help item visible again, because the form was never opened.
				private void buildErrorMessage(int title, int msg, int but) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle(title)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(but,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							getActionBarHelper().setActionBarItemVisibility(barItemId,View.VISIBLE);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
		    });
		    
		   
		    
		    builder.show();
			
		    break;
		}
		default:
			consumed = false;
		}
		return consumed;
	}
	
	public int getHelpItemId() {
		return helpItemId;
	}

	public void setHelpItemId(int helpItemId) {
		this.helpItemId = helpItemId;
	}

	/**
	 * Requests a 32-bit RGBA surface for this window once it is attached.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

}
