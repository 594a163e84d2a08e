/*
 * Shows the user's friend contacts as a grid in one tab of a tablet activity, along with an
 * options menu, a notification banner and a dialog for creating groups (circles). On each resume
 * it starts GetCountersTask, whose result goes to countersHandler, and runs a background thread
 * that either fills the grid from cached ContactSingleton data or starts refreshContacts.
 * refreshContacts passes this fragment and the remote service to ContactSingleton. setListViewData
 * rebuilds the grid adapter on the UI thread. A single ProgressDialog field, loading, is shared by
 * the background threads, the posted runnables and the handlers. onCreate must run before
 * onCreateView because it sets the activity field that onCreateView reads.
 */
package it.ixdevex.timcloud.tablet;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

import it.ixdevex.timcloud.BonusActivity;
import it.ixdevex.timcloud.InvitaActivity;
import it.ixdevex.timcloud.NotificheActivityMain;
import it.ixdevex.timcloud.PreferencesActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.gallery.ui.GallerySearchActivity;
import it.ixdevex.timcloud.tablet.adapter.Friend_ListAdapter;
import it.ixdevex.timcloud.task.CreateCircleTask;
import it.ixdevex.timcloud.task.GetCirclesTask;
import it.ixdevex.timcloud.task.GetCountersTask;
import it.ixdevex.timcloud.task.ImportRubricaTask2;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Friend extends Fragment {

	/**
	 * Set in onCreate by casting getActivity(), so the host activity must be a TIMCloudActivity or
	 * the cast throws ClassCastException.
	 */
	private TIMCloudActivity activity;
	/**
	 * One progress dialog shared by the whole fragment. It is shown by onResume's posted runnables
	 * and by createGroup, and dismissed by setListViewData and the handlers. A new dialog is
	 * created only when none is showing.
	 */
	private ProgressDialog loading;
	private GridView gridview;
	/**
	 * Taken from the activity in onCreateView or replaced through setRemoteService.
	 * refreshContacts takes a different path when it is null.
	 */
	private IContactService remoteService;
	/**
	 * Hidden on every resume and made visible again by countersHandler only when the stored
	 * counters add up to more than zero.
	 */
	private View notificationArea;

	/**
	 * Replaced on every setListViewData call. The grid click listener reads the clicked contact
	 * from whichever adapter is current.
	 */
	private Friend_ListAdapter friendListAdapter;
	/**
	 * Read and cleared only in onResume. Nothing in this class sets it to true.
	 */
	private boolean firstStart;

	/**
	 * Static, so all instances share these values. They are sent as extras when the notifications
	 * screen opens. No code here changes them from zero.
	 */
	private static int nrNewNotifiche = 0;
	private static int nrNewRichiesteAmicizia = 0;
	/**
	 * Request code for the notifications screen. That screen is started on the host activity, so
	 * its result goes to the activity, not to this fragment's onActivityResult.
	 */
	private final static int NOTIFICHE_REFRESH = 102;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.t_friend, container, false);
		gridview = (GridView) view.findViewById(R.id.gridview);
		gridview.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		notificationArea = view.findViewById(R.id.notificationArea);
		notificationArea.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openNotifiche();
			}
		});

		// Safe to call here because onCreate has already set activity by the time onCreateView
		// runs.
		remoteService = activity.getRemoteService();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (TIMCloudActivity) getActivity();
		// Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.t_friend, menu);

		// Enable Search
		final SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", 0);
		// A missing preference reads as false, so the search item is added only when the flag was
		// stored as true.
		boolean enableSearch = prefs.getBoolean("multipleUserSearchEnabled", false);
		if (enableSearch) {
			// The hard-coded id 5 is what case 5 in onOptionsItemSelected matches. It must not
			// clash with any id defined in R.menu.t_friend.
			menu.add(0, 5, 0, getString(R.string.tabapp_menu_search)).setIcon(R.drawable.icn_search);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// isNewNotif returns false, so the else branch runs: the plain notifications item is shown
		// and the new-notifications item is hidden.
		if (isNewNotif()) {
			MenuItem item = menu.findItem(R.id.menu_notif);
			item.setVisible(false);
			menu.findItem(R.id.menu_new_notif).setVisible(true);
		} else {
			MenuItem item = menu.findItem(R.id.menu_notif);
			item.setVisible(true);
			menu.findItem(R.id.menu_new_notif).setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 5:
				// The current friend's id is added only when Utils holds one; otherwise the search
				// opens with just the gallery flag.
				Intent intent = new Intent(activity, GallerySearchActivity.class);
				ContactElem friend = Utils.getCurrentFriend();
				if (friend != null) {
					intent.putExtra("userId", friend.getIdUser());
				}
				intent.putExtra("extra_start_gallery", true);
				startActivityForResult(intent, 10);
				break;

			case R.id.menu_refresh:
				Toast.makeText(activity.getApplicationContext(), getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_SHORT).show();
				refreshContacts();
				break;

			case R.id.menu_settings:
				Intent iset = new Intent(getActivity(), PreferencesActivity.class);
				startActivityForResult(iset, TIMCloudActivity.SETTINGS_FOR_RESULT);
				break;
			case R.id.menu_logout:
				activity.logout();
				break;
			case R.id.menu_new_notif:
				openNotifiche();
				break;
			case R.id.menu_notif:
				openNotifiche();
				break;
			case R.id.menu_inviti:
				openInvitiMultipli();
				break;
			case R.id.menu_profile:
				// Profile is reached by switching the action bar navigation to item 0 rather than
				// by starting an activity.
				ActionBar actionBar = activity.getActionBar();
				actionBar.setSelectedNavigationItem(0);
				break;
			case R.id.menu_bonus:
				Intent iin = new Intent(activity, BonusActivity.class);
				startActivity(iin);
				break;
			case R.id.menu_add_group:
				createGroup();
				break;
			default:
				// Ids not listed above go to the superclass. Every listed case returns true to
				// mark the event as handled.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setRemoteService(IContactService remoteservice) {
		remoteService = remoteservice;
	}

	@Override
	public void onResume() {
		Utils.log("FriendsFragment onResume");
		super.onResume();
		if (isFirstStart()) {
			setFirstStart(false);
		}
		// Hidden before the counters task starts so an old banner does not stay up.
		// countersHandler shows it again if the count is positive.
		notificationArea.setVisibility(View.GONE);
		GetCountersTask counterstask = new GetCountersTask(countersHandler, getActivity());
		counterstask.execute();

		// The decision runs off the main thread. Any UI work goes through main-looper handler
		// posts or through setListViewData's runOnUiThread.
		Thread refresh = new Thread(new Runnable() {
			public void run() {
				NetworkTypeConnection ntc = new NetworkTypeConnection();
				ntc.setContext(getActivity().getApplicationContext());
				// When offline the force-update flag is cleared, so the forced refresh below is
				// skipped.
				if (!ntc.isConnected()) {
					ContactSingleton.getInstance().setForceUpdateCache(false);
				}
				// The two checks are independent. With valid data and the force flag set, the grid
				// is first filled from the cache and then a refresh is started.
				if (!ImportRubricaTask2.isRunning()) {
					Handler h = new Handler(Looper.getMainLooper());
					if (ContactSingleton.getInstance().isValidatedData()) {
						Utils.log("FriendsFragment:onResume - not importRubricaRunning - ValidData - setListViewData");
						setListViewData(true);
					} else {

						Utils.log("FriendsFragment onResume - not rubrica running - refreshContacts");
						if (isFFVisible()) {
							h.post(new Runnable() {
								public void run() {
									// The isShowing test stops a second dialog from stacking on
									// one that is already open.
									if (loading == null || !loading.isShowing()) {
										loading = ProgressDialog.show(getActivity(), "", getString(R.string.friendsactivity_updating_friends));
										loading.setCancelable(true);
									}
								}

							});
						}
						refreshContacts();
					}
					if (ContactSingleton.getInstance().isForceUpdateCache() && ContactSingleton.getInstance().isValidatedData()) {
						Utils.log("FriendsFragment onResume - not rubrica running - force refreshContacts");

						if (isFFVisible()) {
							h.post(new Runnable() {
								public void run() {
									if (loading == null || !loading.isShowing()) {
										loading = ProgressDialog.show(getActivity(), "", getString(R.string.friendsactivity_updating_friends));
										loading.setCancelable(true);
									}
								}

							});
						}
						refreshContacts();
					}
				} else {
					Utils.log("FriendsFragment: FriendsFragment onResume: no Call (ImportRubricaRunning)");
					Handler h = new Handler(Looper.getMainLooper());
					// While the import is running, no refresh starts from here; only the progress
					// dialog is shown, and it stays up until some later setListViewData call
					// dismisses it.
					if (isFFVisible() && ImportRubricaTask2.isRunning()) {
						h.post(new Runnable() {
							public void run() {
								if (loading == null || !loading.isShowing()) {
									loading = ProgressDialog.show(getActivity(), "", getString(R.string.friendsactivity_updating_friends));
									loading.setCancelable(true);
								}
							}

						});
					}

				}
			};
		});

		refresh.start();
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	public boolean isFFVisible() {
		// Tab index 3 is treated as this fragment's tab. Dialogs are shown only while it is
		// selected.
		return activity != null && activity.getCurrentTab() == 3;
	}

	/** UPDATE CONTACT */

	public void refreshContacts() {
		Utils.log("FriendsFragment refreshContacts");
		// With a service, the work runs on a new thread. The grid is filled here only when
		// setContext throws; then the dialog is dismissed and cached data is shown if it is valid.
		if (remoteService != null) {
			Utils.log("FriendsFragment refreshContacts remoteService ok");
			Thread refresh = new Thread(new Runnable() {
				public void run() {
					try {
						NetworkTypeConnection ntc = new NetworkTypeConnection();
						ntc.setContext(getActivity().getApplicationContext());
						if (!ntc.isConnected()) {
							ContactSingleton.getInstance().setForceUpdateCache(false);
						}
						ContactSingleton.getInstance().setContext(Friend.this, remoteService);
					} catch (Exception e) {
						e.printStackTrace();
						Handler h = new Handler(Looper.getMainLooper());

						h.post(new Runnable() {
							public void run() {
								if (loading != null && loading.isShowing() && isFFVisible()) {
									loading.dismiss();
								}

							}
						});
						// Runs on the background thread. setListViewData moves the grid update to
						// the UI thread itself.
						if ((ContactSingleton.getInstance().isValidatedData())) {
							if ((loading != null && loading.isShowing()) || !isFFVisible()) {
								setListViewData(false);
							} else {
								setListViewData(true);
							}
						}
					}
				};
			});

			refresh.start();

		} else {
			Utils.log("FriendsFragment refreshContacts remoteService is null");
			// Setting the force flag lets a later onResume start a refresh once the data is valid.
			// Meanwhile the cached data is shown if it is valid.
			ContactSingleton.getInstance().setForceUpdateCache(true);
			if (ContactSingleton.getInstance().isValidatedData()) {
				if ((loading != null && loading.isShowing()) || !isFFVisible()) {
					setListViewData(false);
				} else {
					setListViewData(true);
				}
			}
		}
	}

	/**
	 * Can be called from any thread because all its work is posted to the UI thread. It dismisses
	 * any open dialog and builds a new adapter from the singleton's current list.
	 */
	public void setListViewData(final boolean refresh) {

		activity.runOnUiThread(new Runnable() {
			public void run() {

				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
				ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
				friendListAdapter = new Friend_ListAdapter(activity, list);
				gridview.setAdapter(friendListAdapter);
				gridview.setOnItemClickListener(onItemClickListenerGridview);
			}
		});
	}

	/**
	 * A tap plays a cover animation on the tapped picture. Only when the animation ends does it
	 * record the tapped contact as the current friend and open Friend_MyCloud.
	 */
	AdapterView.OnItemClickListener onItemClickListenerGridview = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			ImageView image = (ImageView) v.findViewById(R.id.picture);
			AnimatorSet anim = Utils.getCoverAnimation(image);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					Utils.setCurrentFriend(friendListAdapter.getContactElem(position));
					Intent i = new Intent(activity, Friend_MyCloud.class);
					startActivity(i);

				}
			});
			anim.start();

		}
	};

	public void openNotifiche() {
		Intent i = new Intent(getActivity(), NotificheActivityMain.class);
		i.putExtra("notifiche", getNrNewNotifiche());
		i.putExtra("richieste_amicizia", getNrNewRichiesteAmicizia());
		// Started through the host activity, so the NOTIFICHE_REFRESH result is delivered to that
		// activity.
		getActivity().startActivityForResult(i, NOTIFICHE_REFRESH);

	}

	public void openInvitiMultipli() {
		Intent i = new Intent(getActivity(), InvitaActivity.class);
		startActivity(i);

	}

	public static int getNrNewNotifiche() {
		return nrNewNotifiche;
	}

	public static int getNrNewRichiesteAmicizia() {
		return nrNewRichiesteAmicizia;
	}

	/**
	 * Created on the thread that builds the fragment, so it handles messages on that thread's
	 * looper. An arg1 of 1 means success, and the counts are then read from shared preferences.
	 */
	private Handler countersHandler = new Handler() {
		public void handleMessage(Message msg) {
			int code = msg.arg1;
			try {
				if (code == 1) {
					Activity activity = getActivity();
					final SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", 0);
					int friendCounter = prefs.getInt("friendsCounter", 0);
					int registeredCounter = prefs.getInt("registeredCounter", 0);
					// For example, friendsCounter 2 plus registeredCounter 1 gives 3, which
					// selects the plural text with 3; a total of exactly 1 selects the singular
					// text.
					int cnt = friendCounter + registeredCounter;
					if (cnt > 0) {
						notificationArea.setVisibility(View.VISIBLE);
						String txt;
						switch (cnt) {
							case 1:
								txt = "Hai 1 nuova notifica da visualizzare";
								break;
							default:
								txt = "Hai " + cnt + " nuove notifiche da visualizzare";
								break;
						}
						// The text view is looked up through the activity rather than through this
						// fragment's view. Any exception, such as one from getActivity() returning
						// null after detach, is caught and printed.
						TextView t = (TextView) activity.findViewById(R.id.notificationAreaText);
						t.setText(txt);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/** Creazione gruppi */
	public void createGroup() {
		// Reuses the dialog_upload layout and blanks both text fields so it can serve as a name
		// prompt.
		LayoutInflater li = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.dialog_upload, null);
		final EditText nome = (EditText) layout.findViewById(R.id.editText1);
		nome.setText("");

		TextView t = (TextView) layout.findViewById(R.id.TextView01);
		t.setText("");

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.new_group));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Crea",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Editable val = nome.getText();

						// A name is accepted when its trimmed length is between 1 and 50. For
						// example, "   " trims to length 0 and a 51-character name is too long.
						// The untrimmed text is what gets sent.
						if (val != null && val.toString().trim().length() > 0 && val.toString().trim().length() <= 50) {
							String newName = nome.getText().toString();
							// Dismisses loading without a null check, relying on the dialog shown
							// just before the task starts. On arg1 0 it shows msg.obj as an error;
							// otherwise it shows a toast and reloads the circles into
							// circlesHandler.
							Handler operationHandler = new Handler() {
								public void handleMessage(Message msg) {
									loading.dismiss();

									if (msg.arg1 == 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Chiudi", null);
										AlertDialog alert = builder.create();
										alert.show();
									} else {
										Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
										GetCirclesTask task = new GetCirclesTask(circlesHandler, activity.getApplicationContext());
										task.execute();
									}
								};
							};

							// Shown before the task runs so the handler has a dialog to dismiss
							// when the result arrives.
							loading = ProgressDialog.show(activity, "", getString(R.string.operation_loading));
							loading.setCancelable(true);
							CreateCircleTask task = new CreateCircleTask(operationHandler, activity.getApplicationContext(), newName);
							task.execute();

						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);

							// The else branch covers two cases: empty after trimming, or longer
							// than 50 characters.
							if (val.toString().trim().length() == 0) {

								builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
								builder.show();
							} else {
								builder.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long).setPositiveButton("Ok", null);
								builder.show();

							}

						}
					}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();

	}

	/**
	 * On arg1 0 it shows the error text in msg.obj. Otherwise msg.obj is taken as the circle list
	 * and stored through Utils.setCircleData.
	 */
	private Handler circlesHandler = new Handler() {
		public void handleMessage(Message msg) {
			if ((loading != null) && (loading.isShowing())) {
				loading.dismiss();
			}
			if (msg.arg1 == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Chiudi", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				@SuppressWarnings("unchecked")
				List<CircleElem> data = (List<CircleElem>) msg.obj;
				Utils.setCircleData(data);
			}

		}
	};

	/**
	 * Returns a constant, and onPrepareOptionsMenu uses it to choose which notifications item is
	 * visible.
	 */
	public boolean isNewNotif() {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == TIMCloudActivity.SETTINGS_FOR_RESULT) {
			// A result code of 1 from the settings screen makes the notification preference be
			// read again. If the key is missing it defaults to the "ok" string, so GCM is checked;
			// any other value disables it.
			if (resultCode == 1) {
				final SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", 0);
				String newSettingNotif = prefs.getString("prefs_notifiche", getString(R.string.pref_notifiche_ok));
				if (newSettingNotif.equalsIgnoreCase(getString(R.string.pref_notifiche_ok))) {
					activity.checkForGCM();
				} else {
					activity.disableGCM();
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
