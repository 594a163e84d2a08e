/*
 * Lists the notifications in state "Q" on tab 0 of NotificheActivityMain and offers accept and
 * reject actions on each. setupLayout acts only when that tab is current and the activity's NR
 * flag is set; it reads the notifications from ContactSingleton on a background thread, then
 * filters and binds them on the main thread. Accept starts AskFriendshipTask and reject starts
 * RevokeFriendTask. Each task reports to its own handler, which updates the element's state,
 * raises the NR flag and calls setupLayout to rebuild the list. The first onResume also clears a
 * stored counter, starts ResetCountersTask, cancels two system notifications and removes a pending
 * preference from the contact database.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.task.RevokeFriendTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class NotifRichiesteFragment extends Fragment{

	private View mView;
	private boolean firstStart;

	NotificheActivityMain parentActivity;

	/**
	 * Shared by both actions: each click replaces it with a new dialog, and the handlers, the
	 * posted refresh and onPause dismiss whichever one is current.
	 */
	private ProgressDialog loading=null;

	ArrayList<NotificheContactElem> richiesteContacts;
	NotificheListAdapter adapter;

	/**
	 * setupLayout attaches this to every loaded element; the progress dialog it shows stays up
	 * until accettaHandler runs.
	 */
	private NotificheContactElem.OnAccettaListener accetta = new NotificheContactElem.OnAccettaListener() {

		@Override
		public void onButtonClick(NotificheContactElem el) {
			Utils.log(">> Todo - accetta user:"+el.getIdUser());
			loading = ProgressDialog.show(parentActivity, "", 
					getString(R.string.notificheactivity_accettazione), true);
			AskFriendshipTask task = new AskFriendshipTask(accettaHandler, el,parentActivity.getApplicationContext());
			task.execute();
		}
	};

	/**
	 * Same role for reject; the result goes to rifiutaHandler.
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
	 * arg1 of 1 means the accept succeeded and obj holds the element; otherwise obj is read as an
	 * error text, falling back to the errore2 string resource when it is null.
	 */
	private android.os.Handler accettaHandler =  new android.os.Handler() {
		@Override
		public void handleMessage(Message message) {
			Utils.log("accetta handler:"+message);
			if (loading!=null && loading.isShowing()) {
				loading.dismiss();
			}
			switch (message.arg1) {
			// State "A" matches none of the rebuild's branches, so the accepted entry drops out of
			// the list; with no "Q" entries left, the empty view is shown.
			case 1:
				Utils.log(">>>> accettaHandler ok");
				((NotificheContactElem)message.obj).setStato("A");

				break;
			default:
				Utils.log(">>>> accettaHandler ko");
				final String msgTxt=(message!=null)?(String)message.obj:null;

				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						buildErrorMessage(msgTxt);
					}
				});
				break;
			}		

			// The flag is raised before setupLayout, which does nothing while it is false. Unlike
			// the reject path, this path leaves the NC flag untouched.
			parentActivity.setModificheNR(true);
			setupLayout();

			ContactSingleton.getInstance().setForceUpdateCache(true);

		}
		
		private void buildErrorMessage(String msgTxt)
		{
			String s=(msgTxt==null)?getString(R.string.notificheactivity_errore2_txt):msgTxt;

			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.notificheactivity_errore2_tit)
			.setMessage(s)
			.setCancelable(true)
			.setNegativeButton(R.string.notificheactivity_errore2_but, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	};

	/**
	 * Mirrors accettaHandler for RevokeFriendTask, with the errore3 texts; on success the element
	 * becomes "R", which the rebuild skips.
	 */
	private android.os.Handler rifiutaHandler =  new android.os.Handler() {
		@Override
		public void handleMessage(Message message) {
			Utils.log("rifiutaHandler handler:"+message);
			if (loading!=null && loading.isShowing()) {
				loading.dismiss();
			}
			switch (message.arg1) {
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

			// Raises the NR flag, rebuilds, forces a cache update and raises the NC flag, whether
			// the reject succeeded or not.
			parentActivity.setModificheNR(true);
			setupLayout();
			ContactSingleton.getInstance().setForceUpdateCache(true);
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

		Utils.log("NotifRichiesteFragment onCreateView");

		mView = inflater.inflate(R.layout.notifiche_richieste, container,
				false);

		parentActivity=(NotificheActivityMain)getActivity();
		// Raising the flag here lets the first setupLayout, run from onResume, build the list
		// instead of returning early.
		parentActivity.setModificheNR(true);

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstStart=true;
		Utils.log("NotifRichiesteFragment onCreate");

		richiesteContacts=new ArrayList<NotificheContactElem>();

	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.log("NotifRichiesteFragment onResume");

		// Everything in this block runs once per fragment instance, on its first resume.
		if (firstStart)
		{
			firstStart=false;
			setupLayout();

			SharedPreferences prefs;
			// commit writes the removal synchronously, so it is done before the counter reset task
			// is started.
			prefs = getActivity().getSharedPreferences("timcloud_prefs", 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("friendsCounter");
			edit.commit();

			// No-op handler: the reset task's result is ignored.
			Handler h=new Handler() {
				@Override
				public void handleMessage(Message msg) {
				}        		
			};

			ResetCountersTask task = new ResetCountersTask(h,getActivity().getApplicationContext(),"F");
			task.execute();

			// Cancels the system notifications with ids 10002 and 341284122, and only on this
			// first resume.
			int notificationId=10002;
			NotificationManager notificationManager = (NotificationManager)parentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);

			notificationId=341284122;
			notificationManager.cancel(notificationId);

			// The database work runs on its own thread; any failure is swallowed, and the adapter
			// is closed in finally whatever happens.
			Thread t=new Thread(new Runnable() {
				public void run() {
					ContactDbAdapter adapter_db = new ContactDbAdapter(parentActivity.getApplicationContext());
					try {

						adapter_db.open();
						String pendingNotificaFriends=adapter_db.getPreference("PendingNotificaFriends");
						// Boolean.valueOf gives true only for the text "true", ignoring case; a
						// missing (null) or any other value leaves the preference in place.
						boolean trovata=Boolean.valueOf(pendingNotificaFriends);
						if (trovata)
							adapter_db.removePreference("PendingNotificaFriends"); 

					} catch (Exception e) {

					} finally {
						try {adapter_db.close();} catch (Exception e) {}
					}
				}
			});
			t.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loading!=null && loading.isShowing()) {
			loading.dismiss();
		}

		Utils.log("NotifRichiesteFragment onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.log("NotifRichiesteFragment onDestroy");

		// Detaches background drawables in the tree under linearLayout1, then asks the VM for a
		// garbage collection.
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

		Utils.log("NotifRichiesteFragment - setupLayout");

		try {
			if(isNRVisible()) {
				if(!parentActivity.isModificheNR()) {
					Utils.log("NotifRichiesteFragment - setupLayout: nessuna modifica");
					return;
				}
				// Cleared before the load starts, so further calls return early until a handler
				// raises the flag again.
				parentActivity.setModificheNR(false);
				LinearLayout richesteContactsH = (LinearLayout) mView.findViewById(R.id.richesteContactsH);
				LinearLayout richieste_empty = (LinearLayout) mView.findViewById(R.id.richieste_empty);
				final ArrayList<NotificheContactElem> richiesteContactsTMP=new ArrayList<NotificheContactElem>();

				Toast toast = Toast.makeText(parentActivity, getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_SHORT);
				toast.show();

				// The singleton read runs off the main thread; views are touched only in the
				// runnable posted to the main looper.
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
									// Rechecked because the tab may have changed during the load;
									// in that case the result is discarded without touching the
									// views.
									if(isNRVisible())  {

										Utils.log("nr tot notifiche:"+notifiche.size());

										boolean trovato=false;

										// Copy of the shared list, so changes to that list do not
										// disturb this loop.
										ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(notifiche);
								
										for(NotificheContactElem el : currArray) {
											Utils.log("add notifica:"+el.getStato()+" parent: "+el.getParent());
											String stato = el.getStato();
											if (stato!=null && stato.equalsIgnoreCase("R")) { 
												Utils.log(">> ignored:"+el.getNome());
											}
											else if (stato!=null && stato.equalsIgnoreCase("P")) {
												Utils.log(">> ignored:"+el.getNome());
											}
											else if (stato!=null && stato.equalsIgnoreCase("Q"))  { 
												// Only "Q" entries are listed. Each is written to
												// the cache with "N" and its state and then loses
												// its new mark; a failure there is printed and the
												// loop goes on.
												trovato=true;
												richiesteContactsTMP.add(el);
												Utils.log(">> added richiesta amicizia:"+el.getNome());
												try {
													ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
													el.setNew(false);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}		

											// Both listeners are set on every element, listed or
											// not.
											el.setAccetta(accetta);
											el.setRifiuta(rifiuta);

										}
										if(trovato) {
											populateNotifListAdapter(richiesteContactsTMP);
											richesteContactsH.setVisibility(LinearLayout.VISIBLE);
											richieste_empty.setVisibility(LinearLayout.GONE);
										}
										else {
											richesteContactsH.setVisibility(LinearLayout.GONE);
											// Places the empty message a third of the way down the
											// screen; for example, a height of 1920 gives a top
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
			// Exceptions raised while starting the refresh are printed, while those in the posted
			// runnable are swallowed.
			e.printStackTrace();
		}

	}

	private boolean isNRVisible() {
		// Visible means the activity reports tab 0 as current.
		return (parentActivity.getCurrentTab()==0);
	}


	private void populateNotifListAdapter(ArrayList<NotificheContactElem> list) {
		// Empties the previous list, which the old adapter was bound to, swaps in the new list and
		// binds a fresh adapter.
		synchronized (richiesteContacts) {
			richiesteContacts.clear();
			richiesteContacts = list;
		}
		adapter = new NotificheListAdapter( parentActivity, 0, richiesteContacts);
		ListView contactListView = (ListView) mView.findViewById(R.id.richesteContactsList);

		// A transparent cache hint and selector stop the list from painting its own scroll and
		// selection backgrounds.
		contactListView.setCacheColorHint(0);
		contactListView.setEnabled(true);
		contactListView.setSelector(android.R.color.transparent);

		synchronized (adapter) {
			contactListView.setAdapter(adapter);
		}

		adapter.notifyDataSetChanged();
	} 

}
