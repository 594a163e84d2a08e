/*
 * Shows the user's friends as an alphabetically sectioned list, together with their circles,
 * inside tab index 3 of the TabApp activity, and keeps that tab's label updated with notification
 * counts. Lifecycle callbacks, the ImportRubricaTask2 and GalleryImageSingleton observer callbacks
 * and the remote contact service all lead to refreshContacts or setListViewData. Those read
 * ContactSingleton on worker threads and post list, background and dialog changes to the main
 * looper. One ProgressDialog field is shared by all paths, and many of them check isShowing before
 * creating another. Long presses open menus that call, message, revoke or edit circles through
 * async tasks, whose Handlers update the Utils circle data and refresh the list.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.app.App;
import com.lanbetec.media.AdaptiveBackgroundTexture;
import com.lanbetec.media.DetailMode;
import com.lanbetec.media.GridLayer;
import com.lanbetec.media.RenderView;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.GroupActivity;
import it.ixdevex.timcloud.InvitaActivity;
import it.ixdevex.timcloud.NotificheActivityMain;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.PrivacyDialogAdapter;
import it.ixdevex.timcloud.animation.SideAnimations;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.listutilities.ContactSeparatedListAdapter;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.task.AddUserToCircleTask;
import it.ixdevex.timcloud.task.CreateCircleTask;
import it.ixdevex.timcloud.task.DeleteCircleTask;
import it.ixdevex.timcloud.task.GetCirclesTask;
import it.ixdevex.timcloud.task.ImportRubricaTask2;
import it.ixdevex.timcloud.task.RemoveUserFromCircleTask;
import it.ixdevex.timcloud.task.RenameCircleTask;
import it.ixdevex.timcloud.task.RevokeFriendTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.util.stack.HistoryStack;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

/**
 * Implements Observer so that two sources can call update(): GalleryImageSingleton, when a cover
 * bitmap is ready, and ImportRubricaTask2, with a running flag. Registrations are made in
 * refreshLayout, setListViewData and manageBgThumb, and onDestroy removes both.
 */
public class FriendsFragment extends Fragment implements Observer {

	/**
	 * Request code passed by openNotifiche when it starts NotificheActivityMain, and matched again
	 * in onActivityResult.
	 */
	private static final int NOTIFICHE_REFRESH = 102;
	/**
	 * These counts are static, so they can be read without an instance through getNrNewNotifiche
	 * and getNrNewRichiesteAmicizia. setListViewData, setListViewDataVuota and
	 * setNewNotificheNumber recompute them.
	 */
	private static int nrNewNotifiche = 0;
	private static int nrNewRichiesteAmicizia = 0;
	/**
	 * Per-instance totals from the same recounts. nrNotifiche starts at the total and drops by one
	 * for each old item with status P or Q.
	 */
	private int nrNotifiche = 0;
	private int nrRichiesteAmicizia = 0;
	private int nrNotificheAll = 0;
	/**
	 * Index of the ViewFlipper child last shown by goTo. It is pushed onto history on forward
	 * moves and compared with FS_INDEX by the refresh menu item.
	 */
	private int lastScreen = 0;
	/**
	 * When set, setNewNotificheNumber appends '+' to the tab count, but only if the matching
	 * category count is non-zero.
	 */
	private boolean max_notifiche_exceeded = false;
	private boolean max_richieste_amicizia_exceeded = false;
	/**
	 * Friend last clicked, long-pressed or passed to manageGroups. The menu actions and the group
	 * Handlers read it after the dialog has closed.
	 */
	private ContactElem currentFriend;
	/**
	 * Stack of earlier screen indices used by backHistory. goTo pushes onto it only on forward
	 * moves.
	 */
	private HistoryStack history;
	private String currentBgUrl;
	private View mView;
	private TabApp tabApp;
	/**
	 * Last import state, either read from ImportRubricaTask2 in refreshLayout or received through
	 * update().
	 */
	private boolean importRubricaRunning;

	/**
	 * Single loading dialog shared by every path. Reassigning it while one is showing loses the
	 * reference to the old one, which is why the list-loading paths check isShowing before
	 * creating a new one.
	 */
	private ProgressDialog loading;
	private ViewFlipper vf;
	private RenderView mRenderView;
	private GridLayer bgLayer;
	/**
	 * Child indices for the ViewFlipper driven by goTo. Of these, only FS_INDEX is compared
	 * anywhere in this class.
	 */
	public static final int FS_FRIENDS = 0;
	public static final int FS_INDEX = 1;
	public static final int FS_IMAGES = 2;
	public static final int FS_MUSIC = 3;
	public static final int FS_VIDEO = 4;

	private boolean firstStart;
	/**
	 * When true, the loading dialogs for list refreshes are not shown. onCreate and
	 * updateFriendsAndCircles reset it to false.
	 */
	private boolean disableUpdate;
	private App mApp;
	/**
	 * Tracks whether setNewNotificheNumber last switched the action bar to menu_new_notif.
	 */
	private boolean newNotif;

	/**
	 * Inflates the layout and wires up the contact list; no data is loaded here, since it arrives
	 * later from onResume's worker thread. remoteService is copied from TabApp at this point and
	 * may be null, in which case refreshContacts takes its no-service path.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Utils.log("FriendsFragment OnCreateView");

		mView = inflater.inflate(R.layout.friends, container, false);

		setFirstStart(true);

		history = new HistoryStack();

		tabApp = (TabApp) getActivity();

		vf = (ViewFlipper) mView.findViewById(R.id.flipper);


		remoteService = tabApp.getRemoteService();
		ListView contactList = (ListView) mView.findViewById(R.id.contactList);

		contactList.setOnItemClickListener(contactCLick);
		contactList.setOnItemLongClickListener(longClickListener);
		// Disabling the scrolling cache makes rows over the photo background be redrawn while
		// scrolling, instead of being drawn from a cached bitmap.
		contactList.setScrollingCacheEnabled(false);



		return mView;
	}

	/**
	 * Clears the notification flag and re-enables loading dialogs each time the fragment is
	 * created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("FriendsFragment - OnCreate");
		super.onCreate(savedInstanceState);
		setNewNotif(false);


		setDisableUpdate(false);



	}

	@Override
	public void onStart() {
		Utils.log("FriendsFragment OnStart");

		super.onStart();
	}

	public void onPause() {
		Utils.log("FriendsFragment onPause");

		// Dismisses the dialog so it does not stay attached while the activity is in the
		// background. onResume shows a new one if loading is still under way.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}

		super.onPause();
	}

	public void onStop() {
		Utils.log("FriendsFragment onStop");

		super.onStop();
		// Detaches the background callbacks of the whole container tree while holding the
		// ImportRubricaTask2 class monitor, so this cannot interleave with other code that
		// synchronises on that class. It then requests a garbage collection.
		synchronized (ImportRubricaTask2.class) {
			unbindDrawables(mView.findViewById(R.id.friend_main_container));
			System.gc();
		}
	}

	public void onResume() {
		Utils.log("FriendsFragment onResume");

		super.onResume();

		// firstStart is set in onCreateView and cleared on the first resume; nothing else in this
		// class changes it.
		if (isFirstStart() == true) {
			setFirstStart(false);
		}

		// The connectivity check and the ContactSingleton calls run on a new thread. Any dialog it
		// needs is posted to the main looper, because dialogs must be created on the UI thread.
		final Thread refresh = new Thread(new Runnable() {
			public void run() {
				final NetworkTypeConnection ntc = new NetworkTypeConnection();

				ntc.setContext(FriendsFragment.this.getActivity()
						.getApplicationContext());

				// When offline, a pending forced cache update is cancelled, so the cached contacts
				// are shown instead of a network reload being attempted.
				if (ntc.isConnected() == false) {
					ContactSingleton.getInstance()
							.setForceUpdateCache(false);
				}

				// There are three outcomes. With no import running and a valid cache, the cache is
				// shown at once. With no import and an invalid cache, a dialog is shown and
				// refreshContacts reloads. While an import is running only the dialog is shown,
				// and the reload happens when update() receives false from ImportRubricaTask2.
				if (ImportRubricaTask2.isRunning() == false) {

					Handler h = new Handler(Looper.getMainLooper());

					if (ContactSingleton.getInstance().isValidatedData()) {
						Utils.log("FriendsFragment:onResume - not importRubricaRunning - ValidData - setListViewData");
						setListViewData(true);
					} else {
						Utils.log("FriendsFragment onResume - not rubrica running - refreshContacts");
						if (isFFVisible()) {
							h.post(new Runnable() {
								public void run() {
									if (loading == null || loading.isShowing() != true) {
										loading = ProgressDialog
												.show(FriendsFragment.this
														.getActivity(),
														"",
														getString(R.string.friendsactivity_updating_friends));
										loading.setCancelable(true);
									}
								}
							});
						}

						refreshContacts();
					}

					// Valid data with a forced update pending has already been shown by
					// setListViewData above. It is now also reloaded, so the user sees the cache
					// while fresh data is fetched.
					if (ContactSingleton.getInstance().isForceUpdateCache() &&
							ContactSingleton.getInstance().isValidatedData()) {
						Utils.log("FriendsFragment onResume - not rubrica running - force refreshContacts");
						if (isFFVisible()) {
							h.post(new Runnable() {
								public void run() {
									if (loading == null || loading.isShowing() != true) {
										loading = ProgressDialog
												.show(FriendsFragment.this
														.getActivity(),
														"",
														getString(R.string.friendsactivity_updating_friends));
										loading.setCancelable(true);
									}
								}
							});
						}
						refreshContacts();
					}

				} else {

					Utils.log("FriendsFragment: FriendsFragment onResume: no Call (ImportRubricaRunning)");

					final Handler h = new Handler(Looper.getMainLooper());
					// isRunning is checked again because the import may have finished between the
					// first check and this point.
					if (isFFVisible() && ImportRubricaTask2.isRunning()) {
						h.post(new Runnable() {
							public void run() {
								if (loading == null || loading.isShowing() != true) {
									loading = ProgressDialog
											.show(FriendsFragment.this
													.getActivity(),
													"",
													getString(R.string.friendsactivity_updating_friends));
									loading.setCancelable(true);
								}
							}
						});
					}
				}
			}
		});
		refresh.start();
	}

	public void openImgDirs() {

	}

	public void openVideoDirs() {
		Utils.log(">>>> video click");

	}

	public void openAudioDirs() {
		Utils.log(">>>> audio click");

		Utils.setDirectoryData(null);
		Intent intent = new Intent(getActivity(), AlbumListActivity.class);
		intent.putExtra("userId", currentFriend.getIdUser());
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	private ContactSeparatedListAdapter adapter;

	/**
	 * Returns 0 until setListViewData has built the first adapter.
	 */
	public int getAdapterCount() {
		return (adapter != null) ? adapter.getCount() : 0;
	}

	/**
	 * Builds the friend list from ContactSingleton data. With showLoading set, and only while the
	 * tab is visible and updates are enabled, it posts a label refresh and a loading dialog. The
	 * data fetch runs on a new thread. The view changes, the background choice and the
	 * notification counts are all posted back to the main looper.
	 */
	public void setListViewData(boolean showLoading) {
		Utils.log(">>> setListViewData");

		Utils.log("#Friends before getData");

		final Handler h = new Handler(Looper.getMainLooper());

		if (showLoading && isFFVisible() && !isDisableUpdate()) {
			h.post(new Runnable() {
				public void run() {
					try {
						// Tab child 3 is the same index that isFFVisible tests. Any failure here
						// is swallowed so that loading continues.
						TextView title = (TextView) tabApp
								.getmTabHost()
								.getTabWidget()
								.getChildTabViewAt(3)
								.findViewById(R.id.tabsText);
						if (title != null) {
							setNewNotificheNumber(title);

							if (loading == null
									|| loading.isShowing() != true) {
								loading = ProgressDialog
										.show(FriendsFragment.this
												.getActivity(),
												"",
												getString(R.string.friendsactivity_loading_friends));
								loading.setCancelable(true);
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}

		Thread getDataThread = new Thread(new Runnable() {
			public void run() {

				final ArrayList<ContactElem> list = ContactSingleton.getInstance()
						.getData();

				Utils.log("#Friends after getData");

				h.post(new Runnable() {
					public void run() {

						try {

							if (loading != null && loading.isShowing()
									&& isFFVisible()) {
								loading.dismiss();
							}

							// The list is built only when there is data and no ImportRubricaTask2
							// run is in progress. Otherwise the empty state is shown only if no
							// import is running, so an import in progress keeps the current view.
							if (list.size() > 0
									&& ImportRubricaTask2
											.isRunning() == false) {

								ListView contactList = (ListView) mView
										.findViewById(R.id.contactList);
								TextView noContactsTxt = (TextView) mView
										.findViewById(R.id.noContactsTxt);

								ListItemContainer<ContactElem> listdata = new ListItemContainer<ContactElem>();
								ArrayList<ContactElem> myBgElemets = new ArrayList<ContactElem>();

								for (int i = 0; i < list.size(); i++) {
									ContactElem tmpEl = list.get(i);
									listdata.addData(tmpEl);
									myBgElemets.add(tmpEl);
								}

								Utils.log("FriendsFragment - setListViewData: "
										+ list.size() + "elements");

								// getSortedData groups the contacts by section label, and
								// makeAdapter then puts the labels in order.
								Map<String, ArrayList<ContactElem>> sortedContacts = listdata
										.getSortedData();

								// A cache color hint of 0, which is transparent, lets the
								// container background show through while the list scrolls.
								contactList.setCacheColorHint(0);

								Utils.log("FriendsFragment - setListViewData: prima di makeadapter");
								adapter = makeAdapter(sortedContacts);

								synchronized (adapter) {
									Utils.log("FriendsFragment - setListViewData: dentro sync");
									contactList.setAdapter(adapter);
									contactList
											.setVisibility(View.VISIBLE);
									noContactsTxt
											.setVisibility(View.GONE);
								}
								Utils.log("FriendsFragment - setListViewData: fuori sync, prima di invalidateViews");

								contactList.invalidateViews();

								// Clears the flag that refreshLayout and update() set, now that
								// the list matches the data.
								ContactSingleton
										.getInstance()
										.setFriendsListToUpdate(false);

								// Si prende uno sfondo a caso dalla
								// lista
								// dei friends
								if (myBgElemets.size() > 0) {
									// Picks one friend at random for the background: with 5
									// friends, nextInt(5) gives an index from 0 to 4. The
									// generator is seeded with the current time on each call.
									Random rand = new Random(
											System.currentTimeMillis());
									int n = rand.nextInt(myBgElemets.size());
									ContactElem myEl = myBgElemets
											.get(n);
									String url = null;
									
									if (myEl != null)
										url = myEl.getPhotoUrl();
									
									if (url!= null)
									{
										GalleryImageSingleton imageSingleton = GalleryImageSingleton
												.getInstance();
										// The fragment registers as an observer before asking for
										// the cover. If getCover returns null while the image
										// loads, update() receives the bitmap later. If the cover
										// is already available, the fragment deregisters and
										// applies it here.
										imageSingleton
												.addObserver(FriendsFragment.this);
										BitmapDrawable bd = (BitmapDrawable) imageSingleton
												.getCover(myEl
														.getPhotoUrl());
										if (bd != null) {
											imageSingleton
													.deleteObserver(FriendsFragment.this);
											Bitmap b = bd.getBitmap();
											// The photo goes through AdaptiveBackgroundTexture to
											// produce the background bitmap. An OutOfMemoryError
											// only triggers a GC and leaves the old background in
											// place. Any other failure falls back to
											// setRandomBlurredBackground and dismisses the dialog.
											AdaptiveBackgroundTexture texture = new AdaptiveBackgroundTexture(
													b, b.getWidth(),
													b.getHeight());
											Bitmap bit = null;
											try {
												bit = texture.load(null);
												LinearLayout main = (LinearLayout) mView
														.findViewById(R.id.friend_main_container);
												main.setBackgroundDrawable(new BitmapDrawable(
														bit));
											} catch (OutOfMemoryError e) {
												System.gc();
											} catch (Exception e) {
												setRandomBlurredBackground();
												if (loading != null
														&& loading.isShowing()) {
													loading.dismiss();
												}
											}
										}
									} else {
										// A friend with no photo URL gets a random resource
										// background instead.
										setRandomBlurredBackground();
									}
								}

								// //NOTIFICHE

								ArrayList<NotificheContactElem> notifiche = new ArrayList<NotificheContactElem>(
										ContactSingleton.getInstance()
												.getNotichiche());

								Utils.log("nr tot notifiche (all):"
										+ notifiche.size());

								// Counts start from the total and are adjusted item by item.
								// Example with five items (old P, old Q, new R, new Q, old with
								// another status): nrNotifiche ends at 3, nrRichiesteAmicizia at
								// 1, nrNewNotifiche at 1 and nrNewRichiesteAmicizia at 1. Status
								// comparisons ignore case.
								nrNotificheAll = notifiche.size();

								nrNotifiche = nrNotificheAll;
								nrRichiesteAmicizia = 0;
								nrNewNotifiche = 0;
								nrNewRichiesteAmicizia = 0;

								ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(
										notifiche);

								for (NotificheContactElem el : currArray) {

									if (!el.isNew()) {
										Utils.log("SetupLayout: notifica su "
												+ el.getPhoneNr()
												+ " e' VECCHIA");

										if (el.getStato().equalsIgnoreCase("P")) {
											nrNotifiche--;

										}

										if (el.getStato().equalsIgnoreCase("Q")) {

											nrRichiesteAmicizia++;
											nrNotifiche--;
										}

									} else {
										Utils.log("SetupLayout: notifica su "
												+ el.getPhoneNr()
												+ " e' NUOVA");

										if (el.getStato().equalsIgnoreCase("R")) {
											nrNewNotifiche++;
										}

										if (el.getStato().equalsIgnoreCase("Q")) {

											nrNewRichiesteAmicizia++;
										}
									}

								}

								Utils.log("nr tot notifiche:"
										+ nrNotifiche);
								Utils.log("nr tot richieste amicizia:"
										+ nrRichiesteAmicizia);
								Utils.log("nr tot NUOVE notifiche:"
										+ nrNewNotifiche);
								Utils.log("nr tot NUOVE richieste amicizia:"
										+ nrNewRichiesteAmicizia);

							} else {

								Utils.log("FriendsFragment - setListViewData: "
										+ list.size() + " elements");
								if (!ImportRubricaTask2
										.isRunning()) {
									setListViewDataVuota();
								}
							}

						} catch (Exception e) {

						}
					}

				});
			}
		});
		getDataThread.start();
	}

	/**
	 * Opens GroupActivity for the circle at this index of Utils.getCircleData. It passes the name,
	 * id, member count, type and member ids (copied into a String array), with request code 0.
	 * onActivityResult reloads circles when a result carries code 103.
	 */
	private OnItemClickListener circleClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			List<CircleElem> list = Utils.getCircleData();

			final CircleElem elem = list.get(position);
			Intent intent = new Intent(getActivity(), GroupActivity.class);
			intent.putExtra("name", elem.getNomeCerchia());
			intent.putExtra("id", elem.getIdCerchia());
			intent.putExtra("num", elem.getNumContatti());
			intent.putExtra("tipo", elem.getTipoCerchia());
			String[] listC = new String[elem.getListaContatti().size()];
			for (int i = 0; i < elem.getListaContatti().size(); i++) {
				listC[i] = elem.getListaContatti().get(i);
			}
			intent.putExtra("list", listC);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * Receives GetCirclesTask results on the looper of the thread that constructed the fragment.
	 * arg1 of 0 means failure, with the text in obj. Otherwise obj is the circle list, which is
	 * stored in Utils and pushed into the contact adapter. While manageGroups' dialog is open
	 * (groupLV is not null), its list is also rebuilt from currentFriend's circles.
	 */
	private Handler circlesHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			if (msg.arg1 == 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Attenzione")
						.setMessage((String) msg.obj)
						.setPositiveButton("Chiudi", null);
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				List<CircleElem> data = (List<CircleElem>) msg.obj;
				Utils.setCircleData(data);
				ListView contactList = (ListView) mView
						.findViewById(R.id.contactList);
				if (contactList != null) {
					ContactSeparatedListAdapter adapter = (ContactSeparatedListAdapter) contactList
							.getAdapter();
					if (adapter != null) {
						adapter.updateData();
						contactList.invalidateViews();
						// Update Cerchi
						if (groupLV != null) {

							PrivacyDialogAdapter groupAdapter = new PrivacyDialogAdapter(
									tabApp.getApplicationContext(),
									currentFriend.getCircleList(), 1);

							groupLV.setAdapter(groupAdapter);

						}

					}
				}
			}
		}
	};

	/**
	 * Imposta come sfondo il bitmap ricevuto nel messaggio
	 * */
	private Handler bgHandler = new Handler() {

		// update() may run on whichever thread notifies observers, so the finished bitmap is sent
		// through this Handler to be applied. A missing container is ignored.
		public void handleMessage(Message msg) {
			LinearLayout main = (LinearLayout) mView
					.findViewById(R.id.friend_main_container);
			Bitmap bm = (Bitmap) msg.obj;
			if (main != null) {
				main.setBackgroundDrawable(new BitmapDrawable(bm));
			}
		}

	};

	/**
	 * Rows are told apart by the class of the row view. A ContactElem view is a friend: it becomes
	 * the current friend here and in Utils, and SingleFriendActivity is opened. Any other row goes
	 * to circleClickListener with position minus one, so list row 1 maps to circle 0.
	 */
	private OnItemClickListener contactCLick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (view.getClass().equals(ContactElem.class)) {

				currentFriend = (ContactElem) view;
				Utils.setCurrentFriend(currentFriend);
				
                Intent i = new Intent(getActivity(), SingleFriendActivity.class);
                startActivity(i);
				
				
			} else {
				circleClickListener.onItemClick(parent, view, position - 1, id);
			}

		}

	};

	/**
	 * A long press on a friend builds a five-entry menu. The fourth entry depends on whether the
	 * phone number maps to a device contact: Details when an id is found, Add otherwise. Positions
	 * 0 to 4 map in order to call, SMS, groups, details or add, and revoke.
	 */
	private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (view.getClass().equals(ContactElem.class)) {

				currentFriend = (ContactElem) view;

				// The lookup goes through the remote service and yields an empty string when there
				// is no service or the call fails.
				final String contactId = getContactIdByPhoneNumber(currentFriend
						.getPhoneNr());

				View layout = ((LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.dialog_friends, null);
				// The dialog is at least four fifths of the first value from getDisplayMeasure;
				// for example, 720 gives 576.
				layout.setMinimumWidth((Utils
						.getDisplayMeasure(getActivity()
								.getApplicationContext())[0] * 4) / 5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				ListView lv = (ListView) layout.findViewById(R.id.listView1);
				LinearLayout ll = (LinearLayout) layout
						.findViewById(R.id.lineLayout);
				ll.setVisibility(View.VISIBLE);
				TextView tv = (TextView) layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);

				final AlertDialog dialog = new CustomAlertDialog.Builder(
						getActivity(), android.R.style.Theme_Panel).create();
				dialog.setView(layout);
				tv.setText(getString(R.string.operation_dialog_title));
				dialog.show();

				if (!contactId.equals("")) {
					CustomDialogAdapter adapter = new CustomDialogAdapter(
							getActivity().getApplicationContext(), 2);
					List<String> text = new ArrayList<String>();
					text.add(getString(R.string.friendsactivity_call));
					text.add(getString(R.string.friendsactivity_sms));
					text.add(getString(R.string.friendsactivity_group_title));
					text.add(getString(R.string.details));
					text.add(getString(R.string.friendsactivity_delete_title));
					List<Integer> img = new ArrayList<Integer>();
					img.add(new Integer(R.drawable.chiama));
					img.add(new Integer(R.drawable.sms));
					img.add(new Integer(R.drawable.gruppi_icn));
					img.add(new Integer(R.drawable.dettagli));
					img.add(new Integer(R.drawable.revoca_amicizia));
					adapter.setDataAndResources(text, img);
					lv.setAdapter(adapter);

					lv.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							dialog.dismiss();
							if (pos == 0) {
								manageCall(currentFriend);
							} else if (pos == 1) {
								manageSMS(currentFriend);
							} else if (pos == 2) {
								manageGroups(currentFriend);
							} else if (pos == 3) {

								manageDetails(contactId);
							} else if (pos == 4) {

								manageRevokeFriendship(currentFriend);

							}

						}
					});
				}

				else {

					CustomDialogAdapter adapter = new CustomDialogAdapter(
							getActivity().getApplicationContext(), 2);
					List<String> text = new ArrayList<String>();
					text.add(getString(R.string.friendsactivity_call));
					text.add(getString(R.string.friendsactivity_sms));
					text.add(getString(R.string.friendsactivity_group_title));
					text.add(getString(R.string.friendsactivity_add_title));
					text.add(getString(R.string.friendsactivity_delete_title));
					List<Integer> img = new ArrayList<Integer>();
					img.add(new Integer(R.drawable.chiama));
					img.add(new Integer(R.drawable.sms));
					img.add(new Integer(R.drawable.gruppi_icn));
					img.add(new Integer(R.drawable.add));
					img.add(new Integer(R.drawable.revoca_amicizia));
					adapter.setDataAndResources(text, img);
					lv.setAdapter(adapter);

					lv.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							dialog.dismiss();
							if (pos == 0) {
								manageCall(currentFriend);
							} else if (pos == 1) {
								manageSMS(currentFriend);
							} else if (pos == 2) {
								manageGroups(currentFriend);
							} else if (pos == 3) {
								manageAdd(currentFriend);
							} else if (pos == 4) {

								manageRevokeFriendship(currentFriend);

							}

						}
					});
				}

			} else {
				// Same one-row shift as the short click. This method returns true, as the circle
				// menu does.
				circleLongClickListener.onItemLongClick(parent, view,
						position - 1, id);
			}

			// Returns true, so the long press is consumed and no item click follows.
			return true;
		}

	};

	/**
	 * Shows a three-entry menu for the circle at this index in Utils.getCircleData: 0 adds
	 * friends, 1 renames and 2 deletes. The menu dialog is dismissed before the chosen action
	 * runs.
	 */
	private OnItemLongClickListener circleLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			List<CircleElem> list = Utils.getCircleData();
			final CircleElem elem = list.get(position);
			View layout = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.dialog_friends, null);
			layout.setMinimumWidth((Utils
					.getDisplayMeasure(getActivity().getApplicationContext())[0] * 4) / 5);
			layout.setBackgroundColor(Color.rgb(47, 47, 47));
			ListView lv = (ListView) layout.findViewById(R.id.listView1);
			LinearLayout ll = (LinearLayout) layout
					.findViewById(R.id.lineLayout);
			ll.setVisibility(View.VISIBLE);
			TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);

			final AlertDialog dialog = new CustomAlertDialog.Builder(
					getActivity(), android.R.style.Theme_Panel).create();
			dialog.setView(layout);
			tv.setText(getString(R.string.operation_dialog_title));
			dialog.show();

			CustomDialogAdapter custom_adapter = new CustomDialogAdapter(
					getActivity().getApplicationContext(), 2);
			List<String> text = new ArrayList<String>();
			text.add(getString(R.string.add_user_to_circle));
			text.add(getString(R.string.rename_item));
			text.add(getString(R.string.delete));
			List<Integer> img = new ArrayList<Integer>();
			img.add(new Integer(R.drawable.add));
			img.add(new Integer(R.drawable.rinomina));
			img.add(new Integer(R.drawable.elimina));
			custom_adapter.setDataAndResources(text, img);
			lv.setAdapter(custom_adapter);

			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {

					dialog.dismiss();
					if (pos == 0) {
						manageAddToCircle(elem);
					} else if (pos == 1) {
						manageRenameCircle(elem);
					} else if (pos == 2) {
						manageDeleteCircle(elem);
					}

				}
			});

			return true;

		}
	};

	/**
	 * Removes both observer registrations. The gallery removal is wrapped so that an exception
	 * from the singleton is swallowed and destruction completes.
	 */
	public void onDestroy() {
		Utils.log("FriendsFragment: onDestroy ");
		super.onDestroy();
		ImportRubricaTask2.deleteObserver(this);
		try {
			GalleryImageSingleton.getInstance().deleteObserver(this);
		} catch (Exception e) {

		}

	}

	/**
	 * Walks the view tree depth first and detaches each background drawable's callback, so the
	 * drawables stop referring to their views. Children are visited even when their parent has no
	 * background.
	 */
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

	/**
	 * Time in milliseconds of the last back press that backHistory accepted.
	 */
	private long lastBackCall = 0;
	/**
	 * Handles invitation results. arg1 of 1 only logs success. Any other value shows an error
	 * dialog with the text from obj, or with the default error string when obj is null.
	 */
	private Handler invitaHandler = new Handler() {

		public void handleMessage(Message msg) {

			Utils.log("invita handler:" + msg);

			switch (msg.arg1) {
			case 1: {

				Utils.log("FriendsFragment: >>>> invito ok");

				break;
			}

			default: {

				Utils.log("FriendsFragment: >>>> invito ko");

				String msgTxt = getString(R.string.friendsactivity_errore_richiesta);

				if ((String) msg.obj != null) {
					msgTxt = (String) msg.obj;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.friendsactivity_errore_tit)
						.setMessage(msgTxt)
						.setCancelable(true)
						.setNegativeButton(

						R.string.friendsactivity_errore_but,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
				break;
			}
		}
	};
	
	/**
	 * Remote contact service used for contact-id lookups, cache checks and ContactSingleton
	 * reloads. It is package-private so the inner connection class can replace it, and it is null
	 * while disconnected.
	 */
	IContactService remoteService;

	private ContactRemoteServiceConnection remoteServiceConnection;

	/**
	 * Asks for confirmation, then starts RevokeFriendTask with a NotificheContactElem that carries
	 * only the friend's user id. A long toast tells the user the request is in progress.
	 */
	private void manageRevokeFriendship(final ContactElem currEl) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Attenzione")
				.setMessage(
						getString(R.string.friendsactivity_confirm_delete,
								currEl.getNome()))
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						final NotificheContactElem elem = new NotificheContactElem(
								tabApp.getApplicationContext());
						
						elem.setIdUser(currEl.getIdUser());
						
						Toast.makeText(
								getActivity(),
								getString(R.string.operation_loading),
								Toast.LENGTH_LONG).show();
						RevokeFriendTask task = new RevokeFriendTask(elem,
								FriendsFragment.this, true);
						task.execute();
					}
				}).setNegativeButton("Annulla", null);
		builder.show();

	}

	/**
	 * Opens the device contact by appending its id to the Contacts content URI.
	 */
	private void manageDetails(String id) {
		Intent intentView = new Intent(Intent.ACTION_VIEW,
				Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI, "" + id));
		startActivity(intentView);
	}

	/**
	 * ACTION_CALL dials at once, which requires the CALL_PHONE permission. manageSMS instead uses
	 * ACTION_VIEW with an sms: URI, which opens a messaging app.
	 */
	private void manageCall(ContactElem el) {
		Intent intentCall = new Intent(Intent.ACTION_CALL,
				Uri.parse("tel:" + el.getPhoneNr()));
		startActivity(intentCall);
	}

	private void manageSMS(ContactElem el) {
		Intent intentSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
				+ el.getPhoneNr()));
		startActivity(intentSMS);
	}

	/**
	 * Progress counters for the batch of add and remove tasks that manageGroups starts. Both
	 * Handlers increment them, and the batch is finished when operationCount reaches the batch
	 * total. groupLV is the list in the open group dialog, or null once that dialog is dismissed.
	 */
	private int operationCount;
	private ListView groupLV;
	private int errorCount;

	/**
	 * Shows the friend's circles in a checkable list, with a button that creates a new group. On
	 * OK, the checked state is compared with the friend's current circles. One add or remove task
	 * is started per change, and a progress dialog counts completions.
	 */
	private void manageGroups(ContactElem el) {

		currentFriend = el;

		View layout = ((LayoutInflater) tabApp.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_friends, null);
		layout.setMinimumWidth((Utils.getDisplayMeasure(tabApp
				.getApplicationContext())[0] * 4) / 5);
		layout.setBackgroundColor(Color.rgb(47, 47, 47));
		groupLV = (ListView) layout.findViewById(R.id.listView1);

		PrivacyDialogAdapter groupAdapter = new PrivacyDialogAdapter(
				tabApp.getApplicationContext(), el.getCircleList(), 1);

		groupLV.setAdapter(groupAdapter);
		LinearLayout ll = (LinearLayout) layout
				.findViewById(R.id.lineLayout);
		ll.setVisibility(View.VISIBLE);
		TextView tv = (TextView) layout.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);
		tv.setText("Scegli gruppi");
		Button b = new Button(tabApp);
		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		b.setLayoutParams(lp);
		LinearLayout linearLayout1 = (LinearLayout) layout
				.findViewById(R.id.linearLayout1);
		linearLayout1.addView(b, 2);
		b.setText(getString(R.string.new_group));
		b.setTextColor(Color.WHITE);
		b.setBackgroundResource(R.drawable.selector_button_topbar_up);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createGroup();
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(tabApp).create();
		dialog.setView(layout);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						PrivacyDialogAdapter groupAdapter = (PrivacyDialogAdapter) groupLV
								.getAdapter();

						// Example: the friend is in circles A and B, getIdList returns B and C,
						// and A is unchecked. That gives removeList [A] and addList [C], so
						// totalCount is 2. idMap holds the friend's current ids so that circles
						// already joined are not added again.
						ArrayList<String> addList = new ArrayList<String>();
						ArrayList<String> removeList = new ArrayList<String>();
						HashMap<String, String> idMap = new HashMap<String, String>();

						List<String> idlist = groupAdapter.getIdList();

						int i = 0;

						for (i = 0; i < currentFriend.getCircleList().size(); i++) {
							CircleElem curr = currentFriend.getCircleList()
									.get(i);
							if (groupAdapter
									.isItemChecked(curr.getIdCerchia()) == false) {
								removeList.add(curr.getIdCerchia());
							}
							idMap.put(curr.getIdCerchia(), curr.getIdCerchia());
						}

						for (i = 0; i < idlist.size(); i++) {
							String currID = idlist.get(i);
							if (idMap.containsKey(currID) == false) {
								addList.add(currID);
							}
						}

						final int totalCount = addList.size()
								+ removeList.size();
						operationCount = 0;
						errorCount = 0;

						// On success it finds the circle by id in the Utils circle data and
						// appends it to the friend's list; on failure it counts an error. After
						// the last completion, when operationCount equals totalCount, it reloads
						// circles and warns if anything failed. These Handlers are created on the
						// UI thread, so the counters change one message at a time.
						Handler addhandler = new Handler() {
							public void handleMessage(Message msg) {

								operationCount++;

								if (loading != null) {
									loading.setMessage(getString(R.string.operation_loading)
											+ " "
											+ operationCount
											+ " di "
											+ totalCount);
								}
								if (msg.arg1 != 0) {
									String id = msg.getData().getString("id");

									List<CircleElem> currCircleList = currentFriend
											.getCircleList();

									List<CircleElem> list = Utils
											.getCircleData();
									for (int k = 0; k < list.size(); k++) {
										CircleElem elem = list
												.get(k);

										if (elem.getIdCerchia().equals(id)) {

											synchronized (currCircleList) {
												currCircleList.add(elem);
											}

											break;
										}
									}

									currentFriend
											.setCircleList(currCircleList);
								} else {
									errorCount++;
								}
								if (operationCount == totalCount) {
									loading.dismiss();
									GetCirclesTask task = new GetCirclesTask(
											circlesHandler,
											tabApp.getApplicationContext());
									task.execute();

									if (errorCount > 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												tabApp);

										builder.setTitle("Attenzione")
												.setMessage(
														"Alcune operazioni non sono state completate con successo")
												.setPositiveButton("Ok", null);
										builder.show();
									}
								}

							}
						};
						// Works like addhandler, but removes the first circle with the matching id
						// from the friend's list. If the id is not found, the list is left
						// unchanged.
						Handler removehandler = new Handler() {
							public void handleMessage(Message msg) {

								operationCount++;
								if (loading != null) {
									loading.setMessage(getString(R.string.operation_loading)
											+ " "
											+ operationCount
											+ " di "
											+ totalCount);
								}
								if (msg.arg1 != 0) {
									String id = msg.getData().getString("id");

									List<CircleElem> currCircleList = currentFriend
											.getCircleList();
									int idx = -1;
									synchronized (currCircleList) {

										for (int k = 0; k < currCircleList
												.size(); k++) {
											CircleElem elem = currCircleList
													.get(k);

											if (elem.getIdCerchia().equals(id)) {

												idx = k;
												break;
											}
										}
										if (idx >= 0) {
											currCircleList.remove(idx);
										}
										currentFriend
												.setCircleList(currCircleList);
									}
								} else {
									errorCount++;
								}

								if (operationCount == totalCount) {
									loading.dismiss();
									GetCirclesTask task = new GetCirclesTask(
											circlesHandler,
											tabApp.getApplicationContext());
									task.execute();

									if (errorCount > 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												tabApp);

										builder.setTitle("Attenzione")
												.setMessage(
														"Alcune operazioni non sono state completate con successo")
												.setPositiveButton("Ok", null);
										builder.show();
									}
								}
							}

						};
						// When the selection is unchanged, nothing is started and no dialog
						// appears. Otherwise the progress text reads as the loading string
						// followed by '0 di 2', and each Handler rewrites it as results arrive.
						if (totalCount > 0) {

							loading = ProgressDialog.show(tabApp, null,
									getString(R.string.operation_loading)
											+ " "
											+ operationCount
											+ " di "
											+ totalCount);
							loading.setCancelable(true);

							for (i = 0; i < addList.size(); i++) {
								AddUserToCircleTask task = new AddUserToCircleTask(
										addhandler,
										tabApp.getApplicationContext(),
										addList.get(i),
										currentFriend.getIdUser());
								task.execute();
							}

							for (i = 0; i < removeList.size(); i++) {
								RemoveUserFromCircleTask task = new RemoveUserFromCircleTask(
										removehandler,
										tabApp.getApplicationContext(),
										removeList.get(i),
										currentFriend.getIdUser());
								task.execute();
							}
						}

					}

				}

		);

		// Clearing groupLV on dismiss stops circlesHandler from rebuilding the adapter of a closed
		// dialog.
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				groupLV = null;

			}
		});

		dialog.show();

	}

	/**
	 * Opens the system show-or-create contact screen for the phone number. The screen is prefilled
	 * with the name and a mobile phone type, and the force-create flag is set.
	 */
	private void manageAdd(ContactElem el) {
		Intent intentAdd = new Intent(
				"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
				Uri.parse("tel:" + el.getPhoneNr()));

		intentAdd.putExtra("name", el.getNome());
		intentAdd.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		intentAdd.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		startActivity(intentAdd);
	}

	/**
	 * Returns the device contact id from the remote service. It returns an empty string when there
	 * is no service, or when the call throws RemoteException, which also dismisses the loading
	 * dialog.
	 */
	public String getContactIdByPhoneNumber(String phoneNumber) {
		String contactId = "";

		if(remoteService!=null){
			try {
				contactId = remoteService.getIdContact(phoneNumber);
			} catch (RemoteException e) {
				e.printStackTrace();
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
			}
			Utils.log("Returning contactId = " + contactId);
		}else{
			Utils.log("FriendsFragment: remoteService not available");
		}
		return contactId;
	}

	/**
	 * Switches the ViewFlipper to child nr and records the move. Screen 0 uses the current
	 * thumbnail background and other screens a random one. The slide direction follows the index:
	 * a higher index slides in from the right. Unless back is true, the screen being left is
	 * pushed. For example, goTo(2,false) from screen 0 pushes 0; a back press later pops 0 and
	 * calls goTo(0,true), which pushes nothing.
	 */
	private void goTo(int nr, boolean back) {
		Utils.logz("goTo:" + nr + " - back:" + back + " - empty:"
				+ history.isEmpty());
		if (nr == 0) {
			manageBgThumb(currentBgUrl);

			Utils.log(nr + "== 0");
		} else {
			setRandomBlurredBackground();
			Utils.log(nr + "!= 0");
		}

		if (nr > lastScreen) {
			vf.setInAnimation(SideAnimations.inFromRightAnimation());
			vf.setOutAnimation(SideAnimations.outToLeftAnimation());
		} else {
			vf.setInAnimation(SideAnimations.inFromLeftAnimation());
			vf.setOutAnimation(SideAnimations.outToRightAnimation());
		}
		vf.setDisplayedChild(nr);
		// Focus is requested from touch on every screen except FS_INDEX.
		if (nr != FS_INDEX) {
			vf.requestFocusFromTouch();
			vf.setFocusableInTouchMode(true);
		}

		if (!back) {
			history.push(lastScreen);
			Utils.logz("History +1 add:" + lastScreen + " - but go to:" + nr);
		}
		lastScreen = nr;

	}

	/**
	 * Back button
	 * */
	public boolean backHistory() {

		boolean handled = false;
		long now = System.currentTimeMillis();
		// Ignora le pressioni ripetute entro un secondo

		if ((now - lastBackCall) > 1000) {

			lastBackCall = System.currentTimeMillis();

			Utils.logz("back pressed history size:" + history.isEmpty());

			if (history.isEmpty()) {
				Utils.logz("History vuota, esco");
				tabApp.moveTaskToBack(true);

				SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				boolean isPlaying = prefs.getBoolean("playing", false);
				if(!isPlaying){
					NotificationManager mNotificationManager = (NotificationManager) tabApp
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager
							.cancel(10001);
				}

				tabApp.finish();
				handled = true;
			} else {
				Utils.logz("History -1 got to and remove: " + history.top());
				goTo((Integer) history.topAndPop(), true);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Shows the empty state. On the main looper it refreshes the tab label, sets the default
	 * background and replaces the list with the no-contacts layout. A new thread then reads the
	 * notifications and posts a recount, using the same rules as setListViewData, but only while
	 * the tab is visible.
	 */
	public void setListViewDataVuota() {
		Utils.log(">>> setListViewDataVuota");

		final Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				TextView title;
				try {
					title = (TextView) tabApp
							.getmTabHost()
							.getTabWidget()
							.getChildTabViewAt(3)
							.findViewById(R.id.tabsText);
					setNewNotificheNumber(title);
				} catch (Exception e1) {
					// If printing the stack trace itself throws, the runnable stops before the
					// empty-state views are changed.
					try {
						e1.printStackTrace();
					} catch (Exception e) {
						return;
					}
				}
				try {
					setCloudBackground();
					ListView contactList = (ListView) mView
							.findViewById(R.id.contactList);
					LinearLayout noContactsLayout = (LinearLayout) mView
							.findViewById(R.id.noContactsLayout);
					if (contactList != null) {
						contactList.setVisibility(View.GONE);
						noContactsLayout
								.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}

			}
		});

		Thread updateNotifiche = new Thread(new Runnable() {
			public void run() {
				final ArrayList<NotificheContactElem> notifiche = ContactSingleton
						.getInstance().getNotichiche();
				Utils.log("nr tot notifiche (all):" + notifiche.size());
				h.post(new Runnable() {
					public void run() {
						try {
							if (isFFVisible() && loading != null
									&& loading.isShowing()
									&& ImportRubricaTask2.isRunning() == false) {
							}

							if (isFFVisible()) {
								nrNotificheAll = notifiche.size();
								nrNotifiche = nrNotificheAll;
								nrRichiesteAmicizia = 0;
								nrNewNotifiche = 0;
								nrNewRichiesteAmicizia = 0;

								ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(
										notifiche);

								for (NotificheContactElem el : currArray) {

									if (!el.isNew()) {
										Utils.log("SetupLayout: notifica su "
												+ el.getPhoneNr()
												+ " e' VECCHIA");

										if (el.getStato().equalsIgnoreCase("P")) {
											nrNotifiche--;

										}

										if (el.getStato().equalsIgnoreCase("Q")) {

											nrRichiesteAmicizia++;
											nrNotifiche--;
										}

									} else {
										Utils.log("SetupLayout: notifica su "
												+ el.getPhoneNr()
												+ " e' NUOVA");

										if (el.getStato().equalsIgnoreCase("R")) {
											nrNewNotifiche++;
										}

										if (el.getStato().equalsIgnoreCase("Q")) {

											nrNewRichiesteAmicizia++;
										}
									}

								}

								Utils.log("nr tot notifiche:"
										+ nrNotifiche);
								Utils.log("nr tot richieste amicizia:"
										+ nrRichiesteAmicizia);
								Utils.log("nr tot NUOVE notifiche:"
										+ nrNewNotifiche);
								Utils.log("nr tot NUOVE richieste amicizia:"
										+ nrNewRichiesteAmicizia);

							}

						} catch (Exception e) {
						}
					}
				});

			}
		});
		updateNotifiche.start();
	}

	/**
	 * Costruisce l'adapter dei contatti, con una sezione per ogni etichetta
	 * in ordine alfabetico
	 * */
	public <T extends ListItemInterface> ContactSeparatedListAdapter makeAdapter(
			Map<String, ArrayList<T>> sortedObjects) {
		// Labels are sorted with Collections.sort, which uses case-sensitive code-point order, so
		// '#', 'A' and 'b' stay in that order. Each section is an ArrayAdapter over the
		// view_contact layout. If an exception occurs, building stops and the sections added so
		// far are returned.
		ContactSeparatedListAdapter adapter = new ContactSeparatedListAdapter(
				tabApp.getApplicationContext());
		@SuppressWarnings("unused")
		ArrayList<T> listAdapter = new ArrayList<T>();
		Utils.log("FriendsFragment - ContactSeparatedListAdapter makeAdapter");

		try {
			Set<String> keys = sortedObjects.keySet();
			Iterator<String> iter = keys.iterator();

			List<String> list = new ArrayList<String>();
			while (iter.hasNext()) {
				list.add(iter.next());
			}
			Collections.sort(list);

			for (int i = 0; i < list.size(); i++) {
				String label = list.get(i);
				ArrayList<T> section = sortedObjects.get(label);

				adapter.addSection(
						label,
						new ArrayAdapter<T>(tabApp
								.getApplicationContext(),
								R.layout.view_contact,
								R.id.nome_contact,
								section));
			}
		} catch (@SuppressWarnings("unused") Exception e) {

		}

		return adapter;
	}

	protected void setCloudBackground() {
		Utils.log("FriendsFragment - setCloudBackground");
		LinearLayout main = (LinearLayout) mView
				.findViewById(R.id.friend_main_container);
		if (main != null) {
			main.setBackgroundResource(R.drawable.default_background_list);
		}

	}

	/**
	 * Takes a random background resource id from Utils using the app's resources and package name.
	 * Nothing happens if the container is absent.
	 */
	protected void setRandomBlurredBackground() {
		Utils.log("FriendsFragment - setRandomBlurredBackground");
		LinearLayout main = (LinearLayout) mView
				.findViewById(R.id.friend_main_container);
		if (main != null) {
			int res_id = Utils.getRandomBlurredBg(getActivity().getApplicationContext().getResources(),
					tabApp.getPackageName());
			main.setBackgroundResource(res_id);
		}
	}

	/**
	 * Request code 102 refreshes the tab label count. Otherwise, a result code of 103 from any
	 * request shows a toast and reloads circles.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == NOTIFICHE_REFRESH) {
			try {
				TextView title = (TextView) tabApp.getmTabHost()
						.getTabWidget().getChildTabViewAt(3).findViewById(
								R.id.tabsText);
				setNewNotificheNumber(title);
			} catch (Exception e) {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
			}

		} else if (resultCode == 103) {

			Toast.makeText(tabApp.getApplicationContext(),
					getString(R.string.friendsactivity_updating_friends),
					Toast.LENGTH_LONG).show();

			GetCirclesTask task = new GetCirclesTask(circlesHandler,
					tabApp.getApplicationContext());
			task.execute();

		}

	}

	/**
	 * With a remote service, it hands the fragment and the service to ContactSingleton on a new
	 * thread. If that throws, it dismisses the dialog and falls back to setListViewData when the
	 * cache is valid. Without a service, it marks the cache for a forced update and shows the
	 * cached data if it is valid.
	 */
	public void refreshContacts() {

		Utils.log("FriendsFragment refreshContacts");

		if (remoteService != null) {

			Utils.log("FriendsFragment refreshContacts remoteService ok");

			final Thread refresh = new Thread(new Runnable() {
				public void run() {
					try {

						final NetworkTypeConnection ntc = new NetworkTypeConnection();

						ntc.setContext(FriendsFragment.this
								.getActivity().getApplicationContext());

						if (ntc.isConnected() == false) {
							ContactSingleton.getInstance()
									.setForceUpdateCache(false);
						}

						ContactSingleton.getInstance()
								.setContext(FriendsFragment.this,
										remoteService);

					} catch (Exception e) {
						e.printStackTrace();

						final Handler h = new Handler(Looper.getMainLooper());

						h.post(new Runnable() {
							public void run() {
								if (loading != null && loading.isShowing() && isFFVisible()) {
									loading.dismiss();
								}
							}
						});

						if (ContactSingleton.getInstance().isValidatedData()) {
							// The dialog is not reopened when one is already showing, the tab is
							// hidden or updates are disabled.
							if ((loading != null && loading.isShowing())
									|| !isFFVisible() || isDisableUpdate()) {
								setListViewData(false);
							} else {
								setListViewData(true);
							}
						}

					}
				}
			});
			refresh.start();

		} else {

			Utils.log("FriendsFragment refreshContacts remoteService is null");

			ContactSingleton.getInstance().setForceUpdateCache(true);

			if (ContactSingleton.getInstance().isValidatedData()) {
				if ((loading != null && loading.isShowing()) || !isFFVisible() || isDisableUpdate()) {
					setListViewData(false);
				} else {
					setListViewData(true);
				}
			}
		}

	}

	/**
	 * Registers as an ImportRubricaTask2 observer again, then picks a path. During an import, it
	 * shows the import dialog and flags the cache and friend list for update, leaving the reload
	 * to update(). Otherwise it behaves like onResume: it shows valid data, or sets the flags,
	 * shows a dialog and calls refreshContacts. Exceptions are swallowed.
	 */
	public void refreshLayout() {
		try {
			importRubricaRunning = ImportRubricaTask2.isRunning();
			ImportRubricaTask2.addObserver(this);

			if (importRubricaRunning) {

				Utils.log("FriendsFragment:refreshLayout - importRubricaRunning");

				if ((loading == null || loading.isShowing() != true) && isFFVisible() && ! isDisableUpdate()) {
					loading = ProgressDialog.show(getActivity(), "",
							getString(R.string.friendsactivity_loading_rubrica));
					loading.setCancelable(true);
				}

				final Thread controlCache = new Thread(new Runnable() {
					public void run() {

						if (ContactSingleton.getInstance()
								.isValidatedData()) {
							Utils.log("FriendsFragment:refreshLayout - importRubricaRunning - ValidData - setListViewData");
						}

						final Handler h = new Handler(Looper
								.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								if (loading == null
										|| loading.isShowing() != true) {
									if (isFFVisible() && ! isDisableUpdate()) {
										loading = ProgressDialog
												.show(FriendsFragment.this
														.getActivity(),
														"",
														getString(R.string.friendsactivity_loading_rubrica));
										loading.setCancelable(true);
									}
								}
							}
						});

						ContactSingleton.getInstance()
								.setForceUpdateCache(
										true);
						ContactSingleton.getInstance()
								.setFriendsListToUpdate(
										true);
					}
				});
				controlCache.start();

			} else {

				Utils.log("FriendsFragment:refreshLayout - NOT importRubricaRunning");

				final Thread controlCache = new Thread(new Runnable() {
					public void run() {

						NetworkTypeConnection ntc = new NetworkTypeConnection();

						ntc.setContext(FriendsFragment.this
								.getActivity().getApplicationContext());

						if (ntc.isConnected() == false) {
							ContactSingleton.getInstance()
									.setForceUpdateCache(false);
						}

						if (ContactSingleton.getInstance()
								.isValidatedData()) {
							Utils.log("FriendsFragment:refreshLayout - NOT importRubricaRunning - DataValid - setListViewData");
							setListViewData(true);
						} else {

							ContactSingleton.getInstance()
									.setForceUpdateCache(
											true);
							ContactSingleton.getInstance()
									.setFriendsListToUpdate(
											true);

							final Handler h = new Handler(
									Looper.getMainLooper());

							h.post(new Runnable() {
								public void run() {
									if (loading == null
											|| loading.isShowing() != true) {
										if (isFFVisible() && ! isDisableUpdate()) {
											loading = ProgressDialog
													.show(FriendsFragment.this
															.getActivity(),
															"",
															getString(R.string.friendsactivity_loading_friends));
											loading.setCancelable(true);
										}
									}
								}
							});

							Utils.log("FriendsFragment refreshLayout - not rubrica running - refreshContacts");
							refreshContacts();
						}
					}
				});

				controlCache.start();
			}

		} catch (Exception e1) {
		}
	}

	/**
	 * Called by two kinds of observable. From GalleryImageSingleton, data is a GalleryImageBean;
	 * the fragment deregisters once, processes the bitmap and sends it to bgHandler. From any
	 * other observable, data is read as a Boolean import flag. False runs the same show-or-reload
	 * sequence as refreshLayout's no-import branch, with the loading dialog posted first.
	 */
	@Override
	public void update(Observable observable, Object data) {
		Utils.log("FRIENDS update");
		if (observable.getClass() == GalleryImageSingleton.class) {

			GalleryImageSingleton.getInstance().deleteObserver(
					FriendsFragment.this);
			// recuperato il bitmap
			GalleryImageBean bean = (GalleryImageBean) data;
			BitmapDrawable draw = (BitmapDrawable) bean.getDrawable();
			Bitmap b = draw.getBitmap();
			AdaptiveBackgroundTexture texture = new AdaptiveBackgroundTexture(
					b, b.getWidth(), b.getHeight());
			Bitmap bit = null;
			try {
				bit = texture.load(null);
				Message mex = new Message();
				mex.obj = bit;
				bgHandler.sendMessage(mex);

			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (Exception e1) {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
			}
		} else {
			importRubricaRunning = ((Boolean) data).booleanValue();
			Utils.log("FriendsFragment - update: importRubricaRunning="
					+ importRubricaRunning);

			if (!importRubricaRunning) {

				try {
					Utils.log("FriendsFragment:update - NOT importRubricaRunning");

					final Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							if (loading == null || loading.isShowing() != true) {
								if (isFFVisible() && ! isDisableUpdate()) {
									loading = ProgressDialog
											.show(FriendsFragment.this
													.getActivity(),
													"",
													getString(R.string.friendsactivity_loading_friends));
									loading.setCancelable(true);
								}
							}
						}
					});

					final Thread controlCache = new Thread(new Runnable() {
						public void run() {

							NetworkTypeConnection ntc = new NetworkTypeConnection();

							ntc.setContext(FriendsFragment.this
									.getActivity().getApplicationContext());

							if (ntc.isConnected() == false) {
								ContactSingleton.getInstance()
										.setForceUpdateCache(false);
							}

							if (ContactSingleton.getInstance()
									.isValidatedData()) {
								Utils.log("FriendsFragment:update - NOT importRubricaRunning - Data Valid - setListViewData");
								setListViewData(true);
							} else {
								Utils.log("FriendsFragment:update - NOT importRubricaRunning - force update");
								ContactSingleton.getInstance()
										.setForceUpdateCache(
												true);
								ContactSingleton.getInstance()
										.setFriendsListToUpdate(
												true);
								Utils.log("FriendsFragment update - not rubrica running - refreshContacts");
								FriendsFragment.this.refreshContacts();

							}
						}
					});
					controlCache.start();

				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * ServiceConnection that stores the bound IContactService proxy and immediately reloads the
	 * contacts. On disconnect the reference is cleared, so lookups and refreshContacts take their
	 * no-service paths.
	 */
	class ContactRemoteServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			remoteService = IContactService.Stub
					.asInterface(boundService);
			Utils.log("---//--- onServiceConnected()");

			try {

				Utils.log("FriendsFragment ContactRemoteServiceConnection - not rubrica running - refreshContacts");
				refreshContacts();

			} catch (Exception e) {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
			Utils.log("---//--- onServiceDisconnected");
		}
	};

	public boolean isMax_notifiche_exceeded() {
		return max_notifiche_exceeded;
	}

	public void setMax_notifiche_exceeded(boolean max_notifiche_exceeded) {
		this.max_notifiche_exceeded = max_notifiche_exceeded;
	}

	public boolean isMax_richieste_amicizia_exceeded() {
		return max_richieste_amicizia_exceeded;
	}

	public void setMax_richieste_amicizia_exceeded(
			boolean max_richieste_amicizia_exceeded) {
		this.max_richieste_amicizia_exceeded = max_richieste_amicizia_exceeded;
	}

	/**
	 * Adds the refresh item that onOptionsItemSelected handles.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		Utils.log("FriendsFragment: onCreateOptionsMenu");

		menu.add(0, R.id.menu_refresh, 0, "Aggiorna").setIcon(R.drawable.aggiorna);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Manual refresh, which runs only when no import is running and the network is connected. It
	 * then forces a cache update, lets ContactSingleton reload with TabApp's current remote
	 * service on a new thread, and fetches circles in parallel. When offline it shows an error
	 * toast; during an import it only logs.
	 */
	public void updateFriendsAndCircles() {

		if (ImportRubricaTask2.isRunning() == false) {
			Utils.log("FORCE MANUAL UPDATE Contacts Data in CACHE");

			NetworkTypeConnection ntc = new NetworkTypeConnection();
			ntc.setContext(tabApp.getApplicationContext());

			if (ntc.isConnected()) {

				Toast.makeText(tabApp.getApplicationContext(),
						getString(R.string.friendsactivity_updating_friends),
						Toast.LENGTH_LONG).show();

				// Re-enables loading dialogs so the manual refresh is shown to the user.
				setDisableUpdate(false);

				ContactSingleton.getInstance().setForceUpdateCache(true);

				final Thread refresh = new Thread(new Runnable() {
					public void run() {
						try {
							ContactSingleton.getInstance()
									.setForceUpdateCache(true);
							ContactSingleton.getInstance().setContext(
									FriendsFragment.this, tabApp.getRemoteService());
						} catch (Exception e) {
							final Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								public void run() {
									if (loading != null
											&& loading.isShowing()
											&& isFFVisible()) {
										loading.dismiss();
									}
								}
							});
						}
					}
				});
				refresh.start();

				GetCirclesTask task = new GetCirclesTask(circlesHandler,
						tabApp.getApplicationContext());
				task.execute();
			} else {
				Toast.makeText(
						tabApp.getApplicationContext(),
						getString(R.string.getfriendstask_errore_rete),
						Toast.LENGTH_LONG).show();
			}

		} else {
			Utils.log("FORCE MANUAL UPDATE NO possible! USE Contacts Data in CACHE");
		}

	}
	
	/**
	 * On FS_INDEX, the refresh item only resets recentRetry; on any other screen it refreshes
	 * friends and circles. Other items are passed to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        if(item.getItemId()==R.id.menu_refresh){
        	if (lastScreen == FS_INDEX) {
				recentRetry = 0;
			} else {
				updateFriendsAndCircles();
			}
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

	private int recentRetry;

	public void updateGrid() {
	}

	/**
	 * Stores url as currentBgUrl for goTo(0) and applies its cover: right away through bgHandler
	 * when it is cached, otherwise later through update(). A null url changes nothing.
	 */
	private void manageBgThumb(String url) {
		if (url != null) {
			currentBgUrl = url;

			GalleryImageSingleton imageSingleton = GalleryImageSingleton
					.getInstance();
			imageSingleton.addObserver(FriendsFragment.this);
			BitmapDrawable bd = (BitmapDrawable) imageSingleton
					.getCover(url);
			if (bd != null) {
				imageSingleton.deleteObserver(FriendsFragment.this);

				Bitmap b = bd.getBitmap();
				AdaptiveBackgroundTexture texture = new AdaptiveBackgroundTexture(
						b, b.getWidth(),
						b.getHeight());
				Bitmap bit = null;
				try {
					bit = texture.load(null);
					Message mex = new Message();
					mex.obj = bit;
					bgHandler.sendMessage(mex);

				} catch (OutOfMemoryError e) {
					System.gc();
				} catch (Exception e1) {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				}

			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	/**
	 * Finds the first ContactElem row whose user id matches and performs a list click on it, which
	 * then goes through contactCLick. Each row is built by adapter.getView without a recycled
	 * view. Nothing happens when there is no adapter or no match.
	 */
	public void clickToFriend(final String idProprietario) {
		ListView contactList = (ListView) mView.findViewById(R.id.contactList);
		ContactElem view = null;
		int position = 0;
		long id = 0;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
			if (v.getClass().equals(ContactElem.class)) {
				if (idProprietario
						.equals(((ContactElem) v).getIdUser())) {

					view = (ContactElem) v;
					position = i;
					id = adapter.getItemId(position);
					break;
				}
			}
		}
		if (view != null)
			contactList.performItemClick(view, position, id);
	}

	/**
	 * Blocks the calling thread in 100 ms sleeps while there is no adapter and the list is
	 * visible. It then posts the same search and click as clickToFriend to the main looper. If the
	 * list is hidden, the wait ends at once. Interrupts are ignored.
	 */
	public void clickToFriendAsync(final String idProprietario) {
		ListView contactList = (ListView) mView.findViewById(R.id.contactList);

		while (adapter == null && contactList.getVisibility() == View.VISIBLE) {

			try {
				Thread.sleep(100);
				contactList = (ListView) mView.findViewById(R.id.contactList);
			} catch (InterruptedException e1) {
				// nop
			}
		}

		final Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				ContactElem view = null;
				int position = 0;
				long id = 0;
				for (int i = 0; adapter != null
						&& i < adapter.getCount(); i++) {
					View v = adapter.getView(i, null, null);
					if (v.getClass().equals(ContactElem.class)) {
						if (idProprietario
								.equals(((ContactElem) v)
										.getIdUser())) {

							view = (ContactElem) v;
							position = i;
							id = adapter.getItemId(position);
							break;
						}
					}
				}
				if (view != null) {
					ListView contactList = (ListView) mView
							.findViewById(R.id.contactList);
					contactList.performItemClick(view, position, id);
				}
			}
		});

	}

	/**
	 * Returns true when the remote preference existsCache has any value. It returns false when
	 * there is no service or on any exception.
	 */
	private boolean isCacheDbValid() {

		String exists = null;

		try {

			if (remoteService != null) {
				exists = remoteService.getPreference("existsCache");

				Utils.log("Returning exists = " + exists);
			}else{
				Utils.log("FriendsFragment: remoteService not available");
			}
		} catch (Exception e) {
		}

		return exists != null;
	}

	public void setRemoteService(IContactService service) {
		this.remoteService = service;

	}

	/**
	 * Avvia la ActivityNotifiche
	 */
	public void openNotifiche() {

		// Passes the static counts of new notifications and new friend requests, and starts
		// NotificheActivityMain through the host activity with request code 102.
		Intent i = new Intent(this.getActivity(), NotificheActivityMain.class);
		i.putExtra("notifiche", getNrNewNotifiche());
		i.putExtra("richieste_amicizia", getNrNewRichiesteAmicizia());

		getActivity().startActivityForResult(
				i,
				NOTIFICHE_REFRESH);
	}

	/**
	 * Avvia la ActivityInvitiMultipli
	 */
	public void openInvitiMultipli() {
		Intent i = new Intent(FriendsFragment.this.getActivity(),
				InvitaActivity.class);
		startActivity(i);
	}

	/**
	 * Counts new 'R' notifications on a new thread, but only when ContactSingleton reports
	 * validated notifications. It then sets the counters and the tab title on the main looper. The
	 * friend-request count comes from the friendsCounter preference, not from the list. Example: 2
	 * new R items and friendsCounter 3 give 'FRIENDS (5)', or 'FRIENDS (5+)' if a max flag is set
	 * for a non-zero count. With a non-zero total and the tab visible, the action bar shows
	 * menu_new_notif instead of menu_notif.
	 */
	public void setNewNotificheNumber(final TextView title) {
		Utils.log(">>> setNewNotificheNumber");

		final Handler h = new Handler(Looper.getMainLooper());

		Thread updateNotifiche = new Thread(new Runnable() {
			public void run() {

				if (ContactSingleton.getInstance().isValidatedNotif()) {

					final ArrayList<NotificheContactElem> notifiche = ContactSingleton
							.getInstance().getNotichiche();
					Utils.log("nr tot notifiche (all-singleton):"
							+ notifiche.size());

					// counted apart and stored on the main thread, where the other counts are made
					int nuove = 0;
					nrNewRichiesteAmicizia = 0;

					for (int i = 0; i < notifiche.size(); i++) {

						NotificheContactElem elem = notifiche.get(i);

						if (elem.isNew()) {

							if (elem.getStato().equalsIgnoreCase("R")) {
								nuove++;
							}
						}

					}
					final int nuoveR = nuove;

					h.post(new Runnable() {
						public void run() {
							nrNewNotifiche = nuoveR;
							/**
							 * Incremento notifiche con numero richieste di
							 * amicizia
							 */

							boolean isNewNotif = true;

							// Reads friendsCounter from the timcloud_prefs file, defaulting to 0
							// when the key is absent.
							int friend = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE)
									.getInt("friendsCounter",
											0);

							nrNotificheAll = nrNewNotifiche + friend;
							nrNotifiche = nrNotificheAll;
							nrRichiesteAmicizia = 0;

							nrNewRichiesteAmicizia = friend;

							Utils.log("nr tot notifiche:" + nrNotifiche);
							Utils.log("nr tot richieste amicizia:"
									+ nrRichiesteAmicizia);
							Utils.log("nr tot NUOVE notifiche:"
									+ nrNewNotifiche);
							Utils.log("nr tot NUOVE richieste amicizia:"
									+ nrNewRichiesteAmicizia);

							if (nrNotificheAll > 0) {

								boolean exceeded = false;

								if (isNewNotif) {

									String retNew = "";

									if (nrNewNotifiche > 0) {
										retNew = "" + nrNewNotifiche;
										if (isMax_notifiche_exceeded()) {
											exceeded = true;
										}
									}

									if (nrNewRichiesteAmicizia > 0) {
										retNew = "" + nrNewRichiesteAmicizia;
										if (isMax_richieste_amicizia_exceeded()) {
											exceeded = true;
										}
									}

									// Only totalNew is displayed, so the values given to retNew
									// above are replaced here. Those blocks still decide whether
									// the '+' suffix is added.
									int totalNew = nrNewNotifiche
											+ nrNewRichiesteAmicizia;
									retNew = "" + totalNew;

									if (exceeded) {
										retNew += "+";
									}

									Utils.log(">>> getNewNotificheNumber="
											+ retNew);

									if (totalNew > 0) {
										title.setText("FRIENDS (" + retNew
												+ ")");
										if (isFFVisible()) {
											
												((ActionBarActivity) FriendsFragment.this
														.getActivity()).getActionBarHelper()
														.setActionBarItemVisibility(R.id.menu_notif,
																View.GONE);

												((ActionBarActivity) FriendsFragment.this
														.getActivity()).getActionBarHelper()
														.setActionBarItemVisibility(R.id.menu_new_notif,
																View.VISIBLE);

												setNewNotif(true);

										}

									} else {
										title.setText("FRIENDS");
										if (isFFVisible()) {
											((ActionBarActivity) FriendsFragment.this
													.getActivity()).getActionBarHelper()
													.setActionBarItemVisibility(R.id.menu_notif,
															View.VISIBLE);

											((ActionBarActivity) FriendsFragment.this
													.getActivity()).getActionBarHelper()
													.setActionBarItemVisibility(R.id.menu_new_notif,
															View.GONE);

											setNewNotif(false);
										}

									}
								} else {
									title.setText("FRIENDS");
									if (isFFVisible()) {
										((ActionBarActivity) FriendsFragment.this
												.getActivity()).getActionBarHelper()
												.setActionBarItemVisibility(R.id.menu_notif,
														View.VISIBLE);

										((ActionBarActivity) FriendsFragment.this
												.getActivity()).getActionBarHelper()
												.setActionBarItemVisibility(R.id.menu_new_notif,
														View.GONE);

										setNewNotif(false);
									}
								}

							} else {
								title.setText("FRIENDS");
								if (isFFVisible()) {
										((ActionBarActivity) FriendsFragment.this
												.getActivity()).getActionBarHelper()
												.setActionBarItemVisibility(R.id.menu_notif,
														View.VISIBLE);

										((ActionBarActivity) FriendsFragment.this
												.getActivity()).getActionBarHelper()
												.setActionBarItemVisibility(R.id.menu_new_notif,
														View.GONE);

										setNewNotif(false);
								}
							}

						}
					});

				} else {
					Utils.log("FRIENDS - No validated Notication (consigliati)");
				}
			}
		});

		updateNotifiche.start();

	}

	/**
	 * The fragment counts as visible when TabApp's current tab index is 3. Loading dialogs and
	 * action-bar changes are conditioned on this.
	 */
	public boolean isFFVisible() {
		return tabApp.getCurrentTab() == 3;
	}

	public boolean isNewNotif() {
		return newNotif;
	}

	public void setNewNotif(boolean newNotif) {
		this.newNotif = newNotif;
	}

	/**
	 * These are static, so they return the last counts computed by any instance.
	 */
	public static int getNrNewNotifiche() {
		return nrNewNotifiche;
	}

	public static int getNrNewRichiesteAmicizia() {
		return nrNewRichiesteAmicizia;
	}

	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	/**
	 * @return the loading
	 */
	public ProgressDialog getLoading() {
		Utils.log("FF: getLoading");

		return loading;
	}

	/**
	 * @param loading
	 *            the loading to set
	 */
	public void setLoading(ProgressDialog loading) {
		this.loading = loading;
	}

	public boolean isDisableUpdate() {
		return disableUpdate;
	}

	public void setDisableUpdate(boolean disableUpdate) {
		this.disableUpdate = disableUpdate;
	}

	/**
	 * Shows a dialog and runs DeleteCircleTask. On success (arg1 non-zero), it toasts the message
	 * and removes the circle from the Utils circle data. It also removes the circle from each
	 * member found by DetailMode.getContactFromId and refreshes the adapter. The member cleanup
	 * and refresh happen only if the circle was still in the Utils data. On failure, obj is shown
	 * in a dialog.
	 */
	private void manageDeleteCircle(final CircleElem elem) {
		loading = ProgressDialog.show(tabApp, null,
				getString(R.string.operation_loading));
		loading.setCancelable(true);

		Handler operationHandler = new Handler() {

			public void handleMessage(Message msg) {
				loading.dismiss();
				if (msg.arg1 != 0) {
					Toast.makeText(tabApp.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_LONG).show();

					String idToRemove = elem.getIdCerchia();

					List<CircleElem> list = Utils.getCircleData();
					int index = -1;
					int i;
					for (i = 0; i < list.size(); i++) {
						CircleElem curr = list.get(i);
						if (curr.getIdCerchia().equals(idToRemove)) {
							index = i;
							break;
						}
					}

					if (index >= 0) {
						list.remove(index);

						for (i = 0; i < elem.getListaContatti().size(); i++) {

							String idUtente = elem.getListaContatti()
									.get(i);
							ContactElem contact = DetailMode
									.getContactFromId(idUtente);
							if (contact == null)
								continue;
							int currIndex = -1;
							List<CircleElem> currCircleList = contact
									.getCircleList();

							for (int j = 0; j < currCircleList.size(); j++) {
								CircleElem curr = currCircleList.get(j);

								if (curr.getIdCerchia().equals(idToRemove)) {
									currIndex = j;
									break;
								}
							}

							if (currIndex >= 0) {
								currCircleList.remove(currIndex);
							}

							contact.setCircleList(currCircleList);

						}
						ListView contactList = (ListView) mView
								.findViewById(R.id.contactList);
						ContactSeparatedListAdapter adapter = (ContactSeparatedListAdapter) contactList
								.getAdapter();
						adapter.updateData();
						contactList.invalidateViews();
					}

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setTitle("Attenzione")
							.setMessage((String) msg.obj)
							.setPositiveButton("Chiudi", null);

					AlertDialog alert = builder.create();
					alert.show();
				}

			}
		};

		DeleteCircleTask task = new DeleteCircleTask(operationHandler,
				tabApp.getApplicationContext(), elem.getIdCerchia());
		task.execute();
	}

	/**
	 * Edits the circle name in a dialog. OK is enabled only while the raw text is non-empty. The
	 * trimmed text must be 1 to 50 characters and differ from the old name. The untrimmed text is
	 * sent to RenameCircleTask, so ' Team ' is sent as ' Team '. On success, the name is updated
	 * in the Utils data and in each member's circle list, and the adapter is refreshed.
	 */
	private void manageRenameCircle(final CircleElem elem) {

		View layout = ((LayoutInflater) tabApp.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_upload, null);
		final EditText nome = (EditText) layout.findViewById(R.id.editText1);

		final String oldname = elem.getNomeCerchia();
		nome.setText(oldname);

		TextView tv = (TextView) layout.findViewById(R.id.TextView01);
		tv.setText(getString(R.string.rename_item_new_name));

		AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		dialog.setTitle(getString(R.string.rename_item));

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d,

			int which) {

				Editable val = nome.getText();

				// Examples with old name 'Work': '  Work ' just cancels the dialog, '   ' shows
				// the no-name message, and 51 characters show the too-long message.
				if (val == null || val.toString().trim().length() <= 0
						|| val.toString().trim().length() > 50
						|| oldname.equals(val.toString().trim())) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							tabApp);
					if (oldname.equals(val.toString().trim()))
						dialog.cancel();
					else if (val.toString().trim().length() == 0) {
						builder.setTitle("Attenzione")
								.setMessage(R.string.genereic_no_name_insert)
								.setPositiveButton("Ok", null);
						builder.show();
					} else {
						builder.setTitle("Attenzione")
								.setMessage(R.string.genereic_name_too_long)
								.setPositiveButton("Ok", null);
						builder.show();
					}

				} else {
					final String newName = nome.getText().toString();

					Handler operationHandler = new Handler() {
						public void handleMessage(Message msg) {
							loading.dismiss();
							if (msg.arg1 != 0) {
								Toast.makeText(
										tabApp.getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_LONG)
										.show();

								List<CircleElem> list = Utils.getCircleData();
								int i;
								for (i = 0; i < list.size(); i++) {
									CircleElem curr = list.get(i);
									if (curr.getIdCerchia().equals(
											elem.getIdCerchia())) {
										curr.setNomeCerchia(newName);
										break;
									}
								}

								for (i = 0; i < elem.getListaContatti().size(); i++) {
									String idUtente = elem
											.getListaContatti().get(i);
									ContactElem contact = DetailMode
											.getContactFromId(idUtente);
									if (contact == null)
										continue;
									List<CircleElem> currCircleList = contact
											.getCircleList();
									for (int j = 0; j < currCircleList.size(); j++) {
										CircleElem curr = currCircleList.get(j);
										if (curr.getIdCerchia().equals(
												elem.getIdCerchia())) {
											curr.setNomeCerchia(newName);
											break;
										}
									}

									contact.setCircleList(currCircleList);

								}

								ListView contactList = (ListView) mView
										.findViewById(R.id.contactList);
								ContactSeparatedListAdapter adapter = (ContactSeparatedListAdapter) contactList
										.getAdapter();
								adapter.updateData();
								contactList.invalidateViews();

							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());

								builder.setTitle("Attenzione")
										.setMessage((String) msg.obj)
										.setPositiveButton("Chiudi", null);

								AlertDialog alert = builder.create();
								alert.show();
							}

						}
					};

					loading = ProgressDialog.show(tabApp, "",
							getString(R.string.operation_loading));
					loading.setCancelable(true);

					RenameCircleTask task = new RenameCircleTask(
							operationHandler, tabApp, elem.getIdCerchia(),
							newName);
					task.execute();

				}

			}

		});

		dialog.setButton(

		DialogInterface.BUTTON_NEGATIVE,

		"Annulla",

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d,

			int which) {

				dialog.cancel();

			}

		});

		// The check uses the untrimmed length, so spaces alone enable OK; the click handler then
		// rejects them.
		nome.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (nome.getText().length() > 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							false);
				}

			}
		});

		dialog.show();

	}

	/**
	 * Lists friends to choose from when ContactSingleton has any; otherwise it calls
	 * manageNoFriends. On OK, the ids from getIdList are joined with '*', so ids 11 and 42 become
	 * '11*42', and sent in one AddUserToCircleTask. An empty selection starts nothing. On success,
	 * each selected contact that DetailMode finds and that was not already a member gets the
	 * circle appended, and then circles are reloaded.
	 */
	private void manageAddToCircle(final CircleElem elem) {
		ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		if (list != null && list.size() > 0) {
			View layout = ((LayoutInflater) tabApp.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_friends, null);
			int[] dim = Utils.getDisplayMeasure(tabApp.getApplicationContext());
			layout.setMinimumWidth((dim[0] * 4) / 5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
			ListView lv = (ListView) layout.findViewById(R.id.listView1);
			final PrivacyDialogAdapter adapter = new PrivacyDialogAdapter(
					tabApp.getApplicationContext(), null);

			lv.setAdapter(adapter);
			LinearLayout ll = (LinearLayout) layout
					.findViewById(R.id.lineLayout);
			ll.setVisibility(View.VISIBLE);
			TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);

			final AlertDialog dialog = new CustomAlertDialog.Builder(tabApp,
					android.R.style.Theme_Panel).create();
			dialog.setView(layout);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",

			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					final ArrayList<String> amici = adapter.getIdList();
					String userIds = "";
					for (int i = 0; i < amici.size(); i++) {

						userIds += amici.get(i);

						if (i != amici.size() - 1)
							userIds += "*";
					}

					dialog.dismiss();

					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {

							if (loading != null) {
								loading.dismiss();
							}

							if (msg.arg1 == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										tabApp);
								builder.setTitle("Attenzione")
										.setMessage((String) msg.obj)
										.setPositiveButton("Ok", null);
								builder.show();
							} else {
								Toast.makeText(
										tabApp.getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_LONG)
										.show();
								for (int i = 0; i < amici.size(); i++) {
									String idUser = amici.get(i);

									ContactElem item = DetailMode
											.getContactFromId(idUser);
									if (item != null) {
										List<String> list = elem
												.getListaContatti();
										boolean trovato = false;

										for (int j = 0; j < list.size(); j++) {

											if (idUser.equals(list.get(j))) {
												trovato = true;
												break;
											}

										}

										if (!trovato) {
											List<CircleElem> currCircleList = item
													.getCircleList();
											currCircleList.add(elem);
											item.setCircleList(currCircleList);
										}

									}
								}



								GetCirclesTask task = new GetCirclesTask(
										circlesHandler,
										tabApp.getApplicationContext());
								task.execute();
							}
						}
					};

					if (userIds.length() != 0) {
						loading = ProgressDialog.show(tabApp, "",
								getString(R.string.operation_loading));
						loading.setCancelable(true);

						AddUserToCircleTask task = new AddUserToCircleTask(
								handler, tabApp.getApplicationContext(),
								elem.getIdCerchia(), userIds);
						task.execute();
					}

				}
			});

			tv.setText(getString(R.string.albumlistactivity_choose_friend));

			dialog.show();
		} else {
			manageNoFriends();
		}

	}

	public void manageNoFriends() {
		AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
		builder.setTitle("Attenzione")
				.setMessage(getString(R.string.albumlistactivity_empty_list))
				.setPositiveButton("Ok", null);
		builder.show();
	}

	/**
	 * Reached from the button in manageGroups. It asks for a name that must be 1 to 50 characters
	 * after trimming, with no same-name check, and runs CreateCircleTask with the untrimmed text.
	 * On success it toasts obj and reloads circles through circlesHandler, which also refreshes an
	 * open group dialog.
	 */
	public void createGroup() {

		View layout = ((LayoutInflater) tabApp.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_upload, null);
		final EditText nome = (EditText) layout.findViewById(R.id.editText1);

		nome.setText("");
		TextView tv = (TextView) layout.findViewById(R.id.TextView01);
		tv.setText("");

		AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();

		alertDialog.setTitle(getString(R.string.new_group));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Crea",

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,

			int which) {

				Editable val = nome.getText();

				if (val == null || val.toString().trim().length() <= 0
						|| val.toString().trim().length() > 50) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							tabApp);

					if (val.toString().trim().length() == 0) {
						builder.setTitle("Attenzione")
								.setMessage(R.string.genereic_no_name_insert)
								.setPositiveButton("Ok", null);
						builder.show();
					} else {
						builder.setTitle("Attenzione")
								.setMessage(R.string.genereic_name_too_long)
								.setPositiveButton("Ok", null);
						builder.show();
					}

				} else {
					final String newName = nome.getText().toString();

					Handler operationHandler = new Handler() {
						public void handleMessage(Message msg) {

							loading.dismiss();

							if (msg.arg1 == 0) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());

								builder.setTitle("Attenzione")
										.setMessage((String) msg.obj)
										.setPositiveButton("Chiudi", null);

								AlertDialog alert = builder.create();
								alert.show();

							} else {
								Toast.makeText(
										tabApp.getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_LONG)
										.show();

								GetCirclesTask task = new GetCirclesTask(
										circlesHandler,
										tabApp.getApplicationContext());
								task.execute();
							}

						}
					};

					loading = ProgressDialog.show(tabApp, "",
							getString(R.string.operation_loading));
					loading.setCancelable(true);

					CreateCircleTask task = new CreateCircleTask(
							operationHandler, tabApp.getApplicationContext(),
							newName);
					task.execute();

				}

			}

		});

		// The listener is empty because AlertDialog buttons dismiss the dialog by themselves.
		alertDialog.setButton(

		DialogInterface.BUTTON_NEGATIVE,

		"Annulla",

		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,

			int which) {

			}

		});

		alertDialog.show();

	}


}
