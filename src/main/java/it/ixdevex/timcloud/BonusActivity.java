/*
 * Loads and shows the user's bonus list in two background stages, both reporting back through
 * handlers on the main thread. onCreate opens a loading dialog and starts UpdateBonusTask; its
 * handler keeps the quota list on success and then starts GetBonusTask, which reports to
 * getBonusTaskHandler. That second handler fills the list view, or shows an error dialog whose
 * button closes the activity. Both handlers share one progress dialog field and the isAborting
 * flag, so results that arrive after onDestroy are dropped.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.adapter.FeedBonusAdapter;
import it.ixdevex.timcloud.beans.BonusElem;
import it.ixdevex.timcloud.beans.BonusQuota;
import it.ixdevex.timcloud.task.GetBonusTask;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class BonusActivity extends ActionBarActivity {
	
	/**
	 * One progress dialog shared by both stages; each handler dismisses it first, and a
	 * first-stage success replaces it with a fresh one for the second stage.
	 */
	private ProgressDialog loading;
	/**
	 * Set only when the first stage succeeds, which is also the only point that starts the second
	 * stage, so every adapter built later receives the value stored there.
	 */
	private ArrayList<BonusQuota> quotaBonus;

	/**
	 * Set in onDestroy so that a task result arriving later is dropped instead of touching views
	 * of a destroyed activity.
	 */
	private boolean isAborting = false;
	
	@Override
	@SuppressLint("NewApi")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Above API level 10 the platform action bar shows the up arrow; older releases fall back
		// to the helper's home button with a back icon.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBarHelper().setHomeButtonVisible(false);
		} else {
			getActionBarHelper().setHomeButtonVisible(true);
			getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("BonusActivity OnCreate");
		super.onCreate(savedInstanceState);
		isAborting=false;
		setContentView(R.layout.notifiche_bonus);
		quotaBonus = null;
		// A Handler built with no looper binds to the current thread, here the main thread, so
		// handleMessage may touch views even though the task runs elsewhere.
		Handler updateBonusHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            	// The dialog is dismissed before the abort check, so it closes even when the
            	// activity is already being destroyed.
            	if (loading!=null && loading.isShowing()) {
            		loading.dismiss();
            	}
            	if (isAborting) {
            		return;
            	}
            	switch (message.arg1) {
	            	// arg1 0 is a failure with the message text in obj; the dialog's only button
	            	// also finishes the activity.
	            	case 0:
	            		Utils.log("NotifBonusFragment errore storageQuotaUpdate");
	            		AlertDialog.Builder builder = new AlertDialog.Builder(BonusActivity.this);
	            		builder.setTitle("Attenzione").setMessage((String)message.obj)
	            		.setCancelable(true).setNegativeButton(BonusActivity.this.getString(R.string.invitaactivity_chiudi),
	            				new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int id) {
	            						dialog.cancel();
	            						BonusActivity.this.finish();
	            					}
	            				});		        	  
		        		AlertDialog alert = builder.create();
		        		alert.show();
	            	break;
	            	case 1:
	            		Utils.log("NotifBonusFragment storageQuotaUpdate OK");
	            		// arg1 1 carries the quota list, kept for the adapters; a new loading
	            		// dialog then covers the second request.
	            		quotaBonus=(ArrayList<BonusQuota>)message.obj;
	            		loading = ProgressDialog.show(BonusActivity.this, "" ,getString(R.string.operation_loading));
	            		loading.setCancelable(true);
	            		GetBonusTask task = new GetBonusTask(getBonusTaskHandler,BonusActivity.this.getApplicationContext());
	            		task.execute();
	            	break;
	            	// Any other code is only logged, leaving the screen with the dialog dismissed
	            	// and nothing loaded.
	            	default:
	            		Utils.log("NotifBonusFragment errore storageQuotaUpdate");
            	}
            }
    	};
    	// Shown before the worker starts, so the first handler finds it open unless the user has
    	// cancelled it.
    	loading = ProgressDialog.show(BonusActivity.this, "" ,getString(R.string.operation_loading));
    	loading.setCancelable(true);

		// The task is created and started on a separate thread; its only way back is
		// updateBonusHandler, which delivers on the main thread.
		Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                    	UpdateBonusTask updateStorageQuota = new UpdateBonusTask(updateBonusHandler, BonusActivity.this);
                        updateStorageQuota.execute();		              	
                    }
                });
        thread.start();

	}
		
	@Override
    protected void onActivityResult(final int reqCode, final int resCode, final Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
	        // Request code 10 matches INVITA; the result is only logged and the list is not
	        // reloaded.
	        case 10:
	        	Utils.log("BonusActivity onActivityResult");
	        break;
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		Utils.log("BonusActivity onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Utils.log("BonusActivity onPause");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handlers check this flag and skip all view work once the activity is gone.
		isAborting=true;
		Utils.log("BonusActivity onDestroy");
		if (loading!=null && loading.isShowing()) {
    		loading.dismiss();
    	}

	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and emptying
	 * each ViewGroup after its children are handled.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground()!=null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i <((ViewGroup)view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup)view).getChildAt(i));
	        }
	        ((ViewGroup)view).removeAllViewsInLayout();
	    }
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
	 @Override
	 public boolean onOptionsItemSelected(final MenuItem item) {
		 Utils.log("InvitaActivity: onOptionsItemSelected");
	     final int barItemId = item.getItemId();
	     Utils.log("getItemId="+barItemId);
	     switch (barItemId) {
	        // The home/up item finishes the activity; any other item returns false, leaving it
	        // unhandled here.
	        case android.R.id.home: this.finish();
	        	return true;
	     }
	     return false;
	 }
	 
	/**
	 * Request code for launching InvitaActivity, matched by case 10 in onActivityResult.
	 */
	private final int INVITA = 10;

	/**
	 * Second-stage handler, built while the activity is constructed on the main thread: arg1 0 is
	 * an error, 1 a list of elements, 2 a result with no elements.
	 */
	final Handler getBonusTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loading!=null && loading.isShowing()) {
        		loading.dismiss();
        	}
			if(!isAborting) {
				LinearLayout empty=(LinearLayout)findViewById(R.id.bonus_empty);
				LinearLayout bonusContactsH=(LinearLayout)findViewById(R.id.bonusContactsH);
				if (msg.arg1==0) {
					// Errore
					empty.setVisibility(View.GONE);
					// On error both the empty-state and list layouts are hidden, so only the
					// dialog remains.
					bonusContactsH.setVisibility(View.GONE);
					AlertDialog.Builder builder = new AlertDialog.Builder(BonusActivity.this);
					builder.setTitle(getResources().getString(R.string.bonus_title)).setMessage((String)msg.obj)
					.setCancelable(true).setPositiveButton(getResources().getString(R.string.info_btn_close),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							BonusActivity.this.finish();
						}
					});
				
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					empty.setVisibility(View.GONE);
					bonusContactsH.setVisibility(View.VISIBLE);
					ListView lv = (ListView)findViewById(R.id.bonusContactsList);
					// A zero cache hint and a transparent selector keep rows from drawing a
					// background or highlight when scrolled or tapped.
					lv.setCacheColorHint(0);
			        lv.setEnabled(true);
			        lv.setSelector(android.R.color.transparent);   
					if (msg.arg1==1) {
						@SuppressWarnings("unchecked")
						ArrayList<BonusElem> data = (ArrayList<BonusElem>)msg.obj;
						// arg2 is passed straight through as the adapter's third argument.
						FeedBonusAdapter adapter = new FeedBonusAdapter(getApplicationContext(), data, msg.arg2, quotaBonus);

						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> a, View v, int position, long id) {
								// Only the row at position 1 reacts, opening InvitaActivity for a
								// result under INVITA.
								if (position==1) {
									Intent intent = new Intent(getApplicationContext(), InvitaActivity.class);
									startActivityForResult(intent,INVITA);
								}
							}
						});
					} else if (msg.arg1==2) {
						// With no elements and 0 as the third argument, the adapter still receives
						// the quota list, and the same click rule applies. Any arg1 other than 0,
						// 1 or 2 shows the list layout without setting an adapter.
						FeedBonusAdapter adapter = new FeedBonusAdapter(getApplicationContext(), null, 0, quotaBonus);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> a, View v, int position, long id) {
								if (position==1) {
									Intent intent = new Intent(getApplicationContext(), InvitaActivity.class);
									startActivityForResult(intent,INVITA);
								}
							}
						});
					}
				}	
			}
		}        		
    };
 
}
