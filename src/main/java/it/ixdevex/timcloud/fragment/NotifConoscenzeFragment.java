/*
 * Lists contact notifications in state "R" that are not ignored, and lets the user invite or
 * ignore each one. setupLayout runs only while tab 1 of NotificheActivityMain is showing and the
 * parent's change flag is set. It loads notifications from ContactSingleton on a background
 * thread, then builds the list on the main thread. The invite and ignore listeners, and the invite
 * result handler, set the change flag again and call setupLayout, so the list is rebuilt after
 * each action.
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
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class NotifConoscenzeFragment extends Fragment{

	private View mView;
	
	/**
	 * Progress dialog shown while an invite is sent; it is dismissed in onPause, when the list is
	 * rebuilt, and in invitaHandler.
	 */
	private ProgressDialog loading = null;
	/**
	 * Makes setupLayout run only on the first onResume; later rebuilds come from the invite and
	 * ignore actions.
	 */
	private boolean firstStart;
	/**
	 * Ensures the stored counter is removed and the server reset task is started once per fragment
	 * instance.
	 */
	private boolean firstAccess;

	/**
	 * Backing list of the adapter; populateNotifListAdapter replaces it with a new list.
	 */
	ArrayList<NotificheContactElem> matchContacts;
	NotificheListAdapter adapter;
	NotificheActivityMain parentActivity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.log("NotifConoscenzeFragment onCreateView");
		mView = inflater.inflate(R.layout.notifiche_youmayknow, container, false);
		parentActivity = (NotificheActivityMain) getActivity();
		// Setting the change flag here keeps the first setupLayout from returning early.
		parentActivity.setModificheNC(true);
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstStart = true;
		firstAccess = true;
		Utils.log("NotifConoscenzeFragment onCreate");

		matchContacts = new ArrayList<NotificheContactElem>();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		Utils.log("NotifConoscenzeFragment onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.log("NotifConoscenzeFragment onResume");
		if (firstStart) {
			firstStart = false;
			setupLayout();
		}

		// Clears the status-bar notification with this id every time the screen comes back.
		int notificationId = 10002;
		NotificationManager notificationManager = (NotificationManager) parentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.log("NotifConoscenzeFragment onDestroy");
		// Walks the layout and detaches background drawables from their views before a garbage
		// collection is requested.
		unbindDrawables(mView.findViewById(R.id.linearLayout1));
		System.gc();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public void setupLayout() {
		Utils.log("NotificheConoscenzeFragment - setupLayout");
		try {
			if (isNCVisible()) {
				// The flag is cleared before the rebuild, so later calls do nothing until an
				// invite result or an ignore sets it again.
				if (!parentActivity.isModificheNC()) {
					Utils.log("NotificheConoscenzeFragment - setupLayout: nessuna modifica");
					return;
				}
				parentActivity.setModificheNC(false);
				if (firstAccess) {
					firstAccess = false;
					SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("registeredCounter");
					edit.commit();
					
					// The reset task needs a handler, but its result is not used.
					Handler h = new Handler() {
						public void handleMessage(Message msg) {}
					};
					ResetCountersTask task = new ResetCountersTask(h, getActivity().getApplicationContext(), "R");
					task.execute();
				}
				final LinearLayout machContactsH = (LinearLayout) mView.findViewById(R.id.machContactsH);
				final LinearLayout richieste_empty = (LinearLayout) mView.findViewById(R.id.richieste_empty);

				final ArrayList<NotificheContactElem> matchContactsTMP = new ArrayList<NotificheContactElem>();
				Toast toast = Toast.makeText(parentActivity, getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_SHORT);
				toast.show();

				// The read from ContactSingleton runs off the main thread. All view and dialog
				// work is posted back to the main looper.
				Thread notificheThread = new Thread(new Runnable() {
					public void run() {
						
						ContactSingleton dataRes = ContactSingleton.getInstance();
						final ArrayList<NotificheContactElem> notifiche = dataRes.getNotichiche();

						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								try {
									if (loading != null && loading.isShowing()) {
										loading.dismiss();
									}
									// The visibility is checked again because the user may have
									// switched tabs during the fetch.
									if (isNCVisible()) {
										Utils.log("nr tot notifiche:"+notifiche.size());
										boolean trovato = false;
										// The loop runs over a copy of the list, so changes to the
										// singleton's list cannot disturb it. The elements
										// themselves are shared with the singleton.
										ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(notifiche);
										for (NotificheContactElem el : currArray) {
											Utils.log("add notifica:" + el.getStato()+" parent: "+el.getParent());
											String stato = el.getStato();
											// Each shown element is marked not new, both in the
											// contact cache and on the element. Elements in "P" or
											// "Q" state, or ignored, are only logged.
											if (stato != null && stato.equalsIgnoreCase("R")) {
												if (!el.isIgnored()) {
													trovato = true;
													matchContactsTMP.add(el);
													Utils.log(">> added potenziale amico:" + el.getNome());
													try {
														ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
														el.setNew(false);
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													Utils.log(">> ignored:" + el.getNome());
												}
											} else if (stato != null && stato.equalsIgnoreCase("P")) {
												Utils.log(">> ignored:" + el.getNome());
											} else if (stato != null && stato.equalsIgnoreCase("Q")) {
												Utils.log(">> ignored:" + el.getNome());
											}
											// Both listeners are attached to every element,
											// whatever its state.
											el.setIgnora(ignora);
											el.setInvita(invita);	
										}
										if(trovato){
											populateNotifListAdapter(matchContactsTMP);
											machContactsH.setVisibility(View.VISIBLE);
											richieste_empty.setVisibility(View.GONE);
										}else{
											machContactsH.setVisibility(View.GONE);
											// The empty-state view is pushed down by a third of
											// the screen height. For example, a 1920-pixel-high
											// screen gives 640 pixels of top padding.
											int top = getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
											richieste_empty.setPadding(0, top / 3, 0, 0);
											richieste_empty.setVisibility(View.VISIBLE);
										}
									}
								} catch (Exception e) {
									
								}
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

	private boolean isNCVisible(){
		// Tab index 1 is the one this fragment shows.
		return (parentActivity.getCurrentTab() == 1);
	}

	/**
	 * Shows a blocking progress dialog and sends the friendship request; invitaHandler receives
	 * the result.
	 */
	private NotificheContactElem.OnInvitaListener invita = new NotificheContactElem.OnInvitaListener() {
			public void onButtonClick(NotificheContactElem el) {
				Utils.log(">> Todo - invita user:" + el.getIdUser());
				loading = ProgressDialog.show(parentActivity, "", getString(R.string.notificheactivity_loading), true);
				AskFriendshipTask task = new AskFriendshipTask(invitaHandler, el, parentActivity.getApplicationContext());
				task.execute();
			}
		};

	/**
	 * Marks the contact ignored, clears its state, drops it from the notifications and the contact
	 * cache, and rebuilds the list without it.
	 */
	private NotificheContactElem.OnIgnoraListener ignora = new NotificheContactElem.OnIgnoraListener() {
			public void onButtonClick(NotificheContactElem el) {
				Utils.log(">> Todo - ignora user:" + el.getIdUser());
				el.setIgnored(true);
				el.setStato("");
				ContactSingleton.getInstance().setIgnored(el.getPhoneNr(), true);
				ContactSingleton.getInstance().removeNotifica(el);
				ContactSingleton.getInstance().deleteCacheContact(el.getPhoneNr());
				parentActivity.setModificheNC(true);
				setupLayout();
			}

		};

	/**
	 * Handles the result of AskFriendshipTask. arg1 equal to 1 means success, and any other value
	 * is a failure.
	 */
	private Handler invitaHandler = new Handler() {
		public void handleMessage(Message message) {
			Utils.log("invita handler:" + message);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			switch (message.arg1) {
				case 1: // OK
					Utils.log(">>>> invitaHandler ok");
					((NotificheContactElem) message.obj).setStato("P");
					Toast.makeText(parentActivity.getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
					break;
				default: // KO
					Utils.log(">>>> invitaHandler ko");
					// On failure obj is taken as the error text; buildErrorMessage replaces a null
					// with the default string.
					final String msgTxt = (String) message.obj;
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							buildErrorMessage(msgTxt);
						}
					});
					break;
			}
			// After either result the list is rebuilt and ContactSingleton is told to refresh its
			// cache. The parent's other notification tab is also flagged as changed.
			parentActivity.setModificheNC(true);
			setupLayout();
			ContactSingleton.getInstance().setForceUpdateCache(true);
			parentActivity.setModificheNS(true);
		}

		private void buildErrorMessage(String msgTxt) {
			if (msgTxt == null) {
				msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.notificheactivity_errore1_tit)
					.setMessage(msgTxt)
					.setCancelable(true)
					.setNegativeButton(R.string.notificheactivity_errore1_but, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Swaps in the new list and attaches a fresh adapter to the list view.
	 */
	private void populateNotifListAdapter(ArrayList<NotificheContactElem> list) {
		synchronized (matchContacts) {
			// Clearing before the swap empties the old list, which the previous adapter still
			// holds.
			matchContacts.clear();
			matchContacts = list;
		}

		adapter = new NotificheListAdapter(parentActivity, 0, matchContacts);
		ListView contactListView = (ListView) mView.findViewById(R.id.richesteContactsList);
		// A cache hint of 0 and a transparent selector keep the list background visible and show
		// no highlight when a row is pressed.
		contactListView.setCacheColorHint(0);
		contactListView.setEnabled(true);
		contactListView.setSelector(android.R.color.transparent);

		synchronized (adapter) {
			contactListView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

}
