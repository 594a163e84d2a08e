/*
 * Runs a multi-page first-access wizard held in a ViewFlipper. currentPage tracks the page shown
 * as nextPage and the back key move forward and backward. On creation the activity starts a
 * background bonus-quota update. If the service is not yet marked available, it also shows a
 * progress dialog that stays until a WIZARD_ACTION broadcast arrives. Ending the wizard unblocks
 * PhonebookManager operations and returns RESULT_CANCELED, while loginUserPsw returns result code
 * 1 instead.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.animation.SideAnimations;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;

public class WizardPrefActivity extends ActionBarActivity
{
	/**
	 * Action of the broadcast that dismisses the loading dialog. The receiver listens for it from
	 * onCreate to onDestroy.
	 */
	public static final String WIZARD_ACTION = "remote_service_wizard_action";
	
	private ViewFlipper viewFlipper;
	/**
	 * One-based index of the page shown, kept in step with the flipper by nextPage and
	 * onBackPressed.
	 */
	private int currentPage = 1;
	private int TOTPAGE;
	
	/**
	 * Stays null when the service was already marked available, which is why the receiver checks
	 * for null before dismissing.
	 */
	ProgressDialog pd;
	
	SharedPreferences preferences;
	
	private BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Utils.log("###Wizard prefs: on receive");
			if (pd != null && pd.isShowing()) 
				pd.dismiss();
		}
	};
	
	/**
	 * Only logs; the result of the bonus update is not shown in this activity.
	 */
	private Handler updateBonusHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Utils.log("WIZARD: updated quotaBonus");
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Tablets get an unspecified orientation and keep their default theme; phones get AppTheme
		// instead.
		if(Utils.isTablet(getApplicationContext()))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
			setTheme(R.style.AppTheme); 
		
		setContentView(R.layout.wizard_first_access);
		
		// nextPage advances only while currentPage < TOTPAGE - 1, so the four pages are shown.
		// Calling nextPage on the last page ends the wizard.
		TOTPAGE 	= 5;
		
		// controllo se il servizio è disponibile
		preferences = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		// Defaults to false, so a missing preference also shows the loading dialog.
		boolean service_is_avail = preferences.getBoolean("service_is_available", false);
		if (!service_is_avail) 
		{
			pd = ProgressDialog.show(this, null, getString(R.string.operation_loading));
		}
		registerReceiver(actionReceiver, new IntentFilter(WIZARD_ACTION));
		
		// The task is created and executed from this new thread, not from the UI thread.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				/*
				 * aggiorna il bonus quota chiedendo l'informazione al server
				 */
				UpdateBonusTask updateStorageQuota = new UpdateBonusTask(updateBonusHandler, WizardPrefActivity.this);
				updateStorageQuota.execute();
			}
		});
		t.start();
		
		viewFlipper = (ViewFlipper)findViewById(R.id.wizardFlipper);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public void nextPage()
	{
		if(currentPage < TOTPAGE - 1)
		{
			viewFlipper.setInAnimation(SideAnimations.inFromRightAnimation());
			viewFlipper.setOutAnimation(SideAnimations.outToLeftAnimation());
			// showNext plays the right-to-left animations set just before; onBackPressed sets the
			// mirrored pair.
			viewFlipper.showNext();
			
			currentPage++;
		}
		else
		{
			// comunico al friendbookmanager la fine del wizard in modo che sblocco le operazioni
			PhonebookManager phonebookManager = PhonebookManager.getInstance();
			// Operations are unblocked before the readiness check. If the contact database is not
			// ready yet, they stay unblocked but are not started here.
			phonebookManager.setOperationsBlocked(false);
			
			// se il database dei contatti è pronto avvio le operazioni
			if(phonebookManager.isContactDatabaseReady())
			{
				Utils.logPB("STARTING FRIENDBOOK OPERATIONS");
				phonebookManager.execNextOperation();
			}

			// chiudo quindi l'activity
			setResult(RESULT_CANCELED, null);
			finish();	
		}
	}
	
	public void loginUserPsw()
	{
		// Result code 1 differs from RESULT_CANCELED (0) and RESULT_OK (-1), so the caller can
		// tell this ending apart from the normal one.
		setResult(1, null);
		finish();	
	}
	
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate; without it the receiver would leak when the
		// activity is destroyed.
		unregisterReceiver(actionReceiver);
		super.onDestroy();
	}
	
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);

		// nascondo il pulsante home dell'action bar
		if(!Utils.isTablet(getApplicationContext()))
		{
			getActionBarHelper().setHomeButtonVisible(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	// gestione della pressione del tasto back
	public void onBackPressed()
	{
		// On the first page nothing happens and super is not called, so the back key never closes
		// the wizard.
		if(currentPage > 1)
		{
			viewFlipper.setInAnimation(SideAnimations.inFromLeftAnimation());
			viewFlipper.setOutAnimation(SideAnimations.outToRightAnimation());
			viewFlipper.showPrevious();
			
			currentPage--;
		}	
	}
}
