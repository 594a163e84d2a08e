/*
 * Lists the notifications whose state is "P" on tab 2 of NotificheActivityMain and lets the user
 * revoke each one. setupLayout acts only when that tab is current and the activity's NS flag is
 * set. It clears the flag, reads the notifications from ContactSingleton on a background thread,
 * then filters and binds them on the main thread. A revoke click shows a progress dialog and
 * starts RevokeFriendTask, whose result arrives in rifiutaHandler. That handler raises the NS flag
 * again and calls setupLayout, so the list is rebuilt from the singleton's data.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import it.ixdevex.timcloud.NotificheActivityMain;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.NotificheListAdapter;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.RevokeFriendTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class NotifInSospesoFragment extends Fragment{

	private View mView;
	private boolean firstStart;

	NotificheActivityMain parentActivity;

	/**
	 * Progress dialog shown while a revoke runs; the result handler, the refresh posted to the
	 * main thread and onPause all dismiss it if it is still showing.
	 */
	private ProgressDialog loading=null;

	ArrayList<NotificheContactElem> invitatiContacts;
	NotificheListAdapter adapter;
	
	/**
	 * setupLayout attaches this to every loaded element, so each row's reject button arrives here
	 * with its own element.
	 */
	private NotificheContactElem.OnRifiutaListener rifiuta = new NotificheContactElem.OnRifiutaListener() {

		@Override
		public void onButtonClick(NotificheContactElem el) {
			loading = ProgressDialog.show(parentActivity, "", 
					getString(R.string.notificheactivity_loading), true);
			RevokeFriendTask task = new RevokeFriendTask(rifiutaHandler,el,parentActivity.getApplicationContext());
			task.execute();
		}
	};	

	/**
	 * Receives the RevokeFriendTask result: arg1 of 1 means success and obj carries the element;
	 * any other arg1 means failure, obj is read as an error text, and a null text falls back to
	 * the errore3 string resource.
	 */
	private android.os.Handler rifiutaHandler =  new android.os.Handler() {
		@Override
		public void handleMessage(Message message) {
			Utils.log("rifiutaHandler handler:"+message);
			if (loading!=null && loading.isShowing()) {
				loading.dismiss();
			}
			switch (message.arg1) {
			// Marking the element "R" is what removes it from the screen: the rebuild below skips
			// "R" entries, so a revoked "P" entry disappears, and if it was the last one the empty
			// view is shown instead.
			case 1:
				Utils.log(">>>> rifiutaHandler ok");
				((NotificheContactElem)message.obj).setStato("R");

				break;
			default:
				Utils.log(">>>> rifiutaHandler ko");
				final String msgTxt=(message!=null)?(String)message.obj:null;

				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						buildErrorMessage(msgTxt);
					}
				});
				break;
			}		

			// The flag must be raised before setupLayout, which returns at once while it is false.
			parentActivity.setModificheNS(true);
			setupLayout();
			
			// forza l'aggiornamento della cache
			ContactSingleton.getInstance().setForceUpdateCache(true);
			// The NC flag is raised after every result, success or failure.
			parentActivity.setModificheNC(true);
		}
		
		private void buildErrorMessage(String msgTxt)
		{
			String s=(msgTxt==null)?getString(R.string.notificheactivity_errore3_txt):msgTxt;

			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.notificheactivity_errore3_tit)
			.setMessage(s)
			.setCancelable(true)
			.setNegativeButton(R.string.notificheactivity_errore3_but, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Utils.log("NotifInSospesoFragment onCreateView");

		mView = inflater.inflate(R.layout.notifiche_in_sospeso, container,
				false);

		parentActivity=(NotificheActivityMain)getActivity();
		// Raising the flag here keeps the first setupLayout, run from onResume, from returning
		// early with nothing shown.
		parentActivity.setModificheNS(true);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Limits the automatic setupLayout to the first onResume; later refreshes come from
		// rifiutaHandler.
		firstStart=true;
		Utils.log("NotifInSospesoFragment onCreate");

		invitatiContacts=new ArrayList<NotificheContactElem>();

	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.log("NotifInSospesoFragment onResume");

		if (firstStart)
		{
			firstStart=false;
			setupLayout();
		}
		// The system notification with this id is cancelled on every resume, not only the first.
		int notificationId=10002;
		NotificationManager notificationManager = (NotificationManager)parentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (loading!=null && loading.isShowing()) {
			loading.dismiss();
		}

		Utils.log("NotifInSospesoFragment onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.log("NotifInSospesoFragment onDestroy");

		// Detaches background drawables in the tree under linearLayout1 from their views, then
		// asks the VM for a garbage collection.
		unbindDrawables(mView.findViewById(R.id.linearLayout1));
		System.gc();
	}

	/**
	 * Depth-first walk that clears each background drawable's callback, so the drawable stops
	 * referencing its view.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public void setupLayout() {

		Utils.log("NotifInSospesoFragment - setupLayout");

		try {
			if(isNSVisible()) {
				if(!parentActivity.isModificheNS()) {
					Utils.log("NotifInSospesoFragment - setupLayout: nessuna modifica");
					return;
				}
				// Clearing the flag before the load starts makes any further call return early
				// until a handler raises the flag again.
				parentActivity.setModificheNS(false);
				LinearLayout invitatiContactsH = (LinearLayout) mView.findViewById(R.id.invitatiContactsH);
				LinearLayout richieste_empty = (LinearLayout) mView.findViewById(R.id.richieste_empty);
				final ArrayList<NotificheContactElem> invitatiContactsTMP=new ArrayList<NotificheContactElem>();

				Toast toast = Toast.makeText(parentActivity, getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_SHORT);
				toast.show();

				// The singleton read runs off the main thread; views are touched only in the
				// runnable posted back to the main looper.
				Thread notificheThread = new Thread(new Runnable() {

					@Override
					public void run() {
						ContactSingleton dataRes = ContactSingleton.getInstance();
						final ArrayList<NotificheContactElem> notifiche = dataRes.getNotichiche();

						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() { 
							public void run() {
								try {
									if (loading!=null && loading.isShowing()) {
										loading.dismiss();
									}
									// Rechecked because the user may have switched tabs during the
									// load; in that case the result is dropped and the views stay
									// as they were.
									if(isNSVisible())  {

										Utils.log("nr tot notifiche:"+notifiche.size());
										
										boolean trovato=false;

										// Iterates over a copy, so changes to the shared list
										// during the loop do not disturb the iteration.
										ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(notifiche);
										for(NotificheContactElem el : currArray) {

											String stato = el.getStato();
											if (stato!=null && stato.equalsIgnoreCase("R")) { 
												Utils.log(">> ignored:"+el.getNome());
											}
											else if (stato!=null && stato.equalsIgnoreCase("P"))  {
												// Only "P" entries are listed. Each is written to
												// the cache with "N" and its state and then loses
												// its new mark; a failure there is printed and the
												// loop goes on.
												trovato=true;
												invitatiContactsTMP.add(el);
												Utils.log(">> added invitato:"+el.getNome());
												try {
													ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
													el.setNew(false);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											else if (stato!=null && stato.equalsIgnoreCase("Q")) { 
												Utils.log(">> ignored:"+el.getNome());
											}
											// The listener is set on every element, including
											// ignored ones.
											el.setRifiuta(rifiuta);

										}
										if(trovato) {
											populateNotifListAdapter(invitatiContactsTMP);
											invitatiContactsH.setVisibility(LinearLayout.VISIBLE);
											richieste_empty.setVisibility(LinearLayout.GONE);
										}
										else {
											invitatiContactsH.setVisibility(LinearLayout.GONE);
											// Pushes the empty message down by a third of the
											// screen height; for example, 1920 pixels gives a top
											// padding of 640.
											int top=getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
											richieste_empty.setPadding(0, top/3, 0, 0);
											richieste_empty.setVisibility(LinearLayout.VISIBLE);
										}
									}
								}
									catch(Exception e){}
								}
							});
						}
					});
				notificheThread.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isNSVisible() {
		// Visible means the activity reports tab 2 as current.
		return (parentActivity.getCurrentTab()==2);
	}


	private void populateNotifListAdapter(ArrayList<NotificheContactElem> list) {
		// Empties the previous list, which the old adapter was built on, then replaces it with the
		// new list and binds a fresh adapter to the ListView.
		synchronized (invitatiContacts) {
			invitatiContacts.clear();
			invitatiContacts = list;
		}
		adapter = new NotificheListAdapter( parentActivity, 0, invitatiContacts);
		ListView contactListView = (ListView) mView.findViewById(R.id.richesteContactsList);

		// A cache color hint of 0 and a transparent selector stop the list from painting its own
		// scroll and selection backgrounds.
		contactListView.setCacheColorHint(0);
		contactListView.setEnabled(true);
		contactListView.setSelector(android.R.color.transparent);

		synchronized (adapter) {
			contactListView.setAdapter(adapter);
		}

		adapter.notifyDataSetChanged();
	} 

}
