package it.ixdevex.timcloud.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UserDataActivity;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;

/** 
 * Classe che si occupare di mostrare delle finestre di dialogo per avvisare l'utente che ha uno stato diverso da 
 * ACTIVE all'interno della APP e consigliarlo di provvedere a pagamento o segnalando un eventuale disservizio
 */
public class InactiveUserStateDialogsManager {

	private static final String DIALOG_TITLE = "Attenzione";
	private Activity mActivity = null;
	//membri di supporto in caso dell'istanziazione dalla tablet version
	private boolean isTabletVersion = false;
	private ActionBar mActionBar = null;
	private ActionBar.Tab mTabProfile = null;


	/** 
	 * Costruttore che accetta l'activity all'interno della quale si vogliono chiamare i dialog per avvisare l'utente dello stato dell'account
	 * da usare per il mobile
	 */
	public InactiveUserStateDialogsManager(Activity activity ) {
		mActivity = activity;
	}	

	/** 
	 * Costruttore che accetta l'activity all'interno della quale si vogliono chiamare i dialog per avvisare l'utente dello stato dell'account
	 * da usare per la tablet version e che avvierebbe la tab del profilo
	 */
	public InactiveUserStateDialogsManager(Activity activity, ActionBar actionBar, ActionBar.Tab tabProfile ) {
		mActivity = activity;
		// Only this constructor sets the tablet flag, which sends the positive button to tab
		// selection instead of starting an activity.
		isTabletVersion = true;
		mActionBar = actionBar;	
		mTabProfile = tabProfile;
	}


	/** 
	 * Metodo che si occupa di visualizzare un dialog per avvisare l'utente dello stato dell'account una volta superato il login
	 * Lo stato dell'istanza FbUser viene solo registrato nel log
	 */
	public void showDialogAtEntrance(){

		// Without an activity no dialog can be built, so only a log line is written.
		if(mActivity == null){
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogAtEntrance - l'activity passata risulta esserenull");
		}else{
			// The profile user is read at call time. Its state is only logged and never decides
			// whether the dialog appears, so callers choose when to call this.
			FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
			//prendo lo stato di riferimento dall'istanza di FbUser
			FbUser.USER_STATE userState = user.getUserState(); 
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogAtEntrance - stato ottenuto dal fbuser = " + userState);
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogAtEntrance - stato inattivo, mostro il dialog");
			// in questo caso si mostra il riquadro con avviso giorni

			String inactiveMsg = user.getInactiveMessageAfterLogin();
			String daysToInclude = user.getDaysToIncludeWithinInactiveMessage();
			// Fills the "<x>" placeholder with the day count. A null message or a null day count
			// throws here.
			String msgAfterLoginComplete = inactiveMsg.replace("<x>",daysToInclude);

			new AlertDialog.Builder(mActivity)
			.setTitle(DIALOG_TITLE)
			.setMessage(msgAfterLoginComplete)
			.setPositiveButton(mActivity.getString(R.string.dialog_activate_timcloud_state_inactive), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Context context = mActivity;
					// The phone constructor leaves the action bar and tab null, so the tablet flag
					// must guard this branch.
					if(isTabletVersion){
						//avvio la tab del profilo
						mActionBar.selectTab(mTabProfile);
					}
					else{
						Intent i = new Intent(context, UserDataActivity.class);
						context.startActivity(i);
					}					
				}
			})
			.setNegativeButton(mActivity.getString(R.string.dialog_go_ahead_state_inactive), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();			
				}
			}).show();
		}
	}


	/** 
	 * Metodo che si occupa di visualizzare un dialog per avvisare l'utente che il servizio viene bloccato
	 * Lo stato dell'istanza FbUser viene solo registrato nel log
	 */
	public void showDialogForBlocking(){

		if(mActivity == null){
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogForBlocking - l'activity passata risulta esserenull");
		}else{
			// mostro un avviso con un ok...			
			FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
			//prendo lo stato di riferimento dall'istanza di FbUser
			FbUser.USER_STATE userState = user.getUserState(); 
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogForBlocking - stato ottenuto dal fbuser = " + userState);
			Utils.log("UserState", "InactiveUserStateDialogsManager, showDialogForBlocking - stato inattivo, mostro il dialog");

			// Unlike the entrance dialog, no placeholder is substituted and there is only a
			// dismiss button.
			String blockingMsg = user.getInactiveMessageForBlocking();
			new AlertDialog.Builder(mActivity)
			.setTitle(DIALOG_TITLE)
			.setMessage(blockingMsg)			
			.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();			
				}
			}).show();
		}
	}


}
