/*
 * Shows three tabs of notification rows for the user: animated icon buttons over a ViewFlipper
 * pick the tab, and currentIndex 0, 1 or 2 picks the server filter "M", "V" or "L". A first visit,
 * through refreshData or a tab click, runs GetContentForMeTask for rows 0 to 20. getForMeHandler
 * renders the result through setListViewData and makeAdapter as date sections and copies it into
 * that tab's cache; scrolling to the footer fetches later pages through getForMeHandlerAddElem and
 * refreshData(list). Row actions run tasks whose handlers call refreshListView to drop the row and
 * its cached first page. onCreateView must run first, because every method reads mView and tabApp.
 */
package it.ixdevex.timcloud.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanbetec.media.AdaptiveBackgroundTexture;
import com.lanbetec.media.DetailMode;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.listutilities.PerMeSeparatedListAdapter;
import it.ixdevex.timcloud.task.ChangeCollectionTypeTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.DeleteNotificationTask;
import it.ixdevex.timcloud.task.DownloadGenericFileTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetContentForMeTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.task.GiveItemTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.uploader.memorymanagement.ClearMemoryCallBack;
import it.ixdevex.timcloud.uploader.memorymanagement.MemorySaver;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timcloud.view.SwipeDetector;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * As an Observer, update receives GalleryImageBean covers for the list background. As a
 * ClearMemoryCallBack, clearMemory lets MemorySaver drop the cached rows; the fragment is
 * registered with MemorySaver only from onPause until the next onStart or onResume, so this can
 * happen only while the screen is not in front.
 */
public class PerMeFragment extends Fragment implements Observer, ClearMemoryCallBack {
	/**
	 * Root of the inflated layout. Every view lookup in the fragment, including those in handlers
	 * and listeners, goes through it, so it must stay set until onDestroy has finished.
	 */
	private View mView;
	private TabApp tabApp;
	private TextView perMeListEmpty;
	private ListView perMeList;
	/**
	 * Working list of the rows last fetched or restored for the visible tab. getForMeHandler
	 * refills it from the server, a tab switch refills it from the tab's cache, and bgHandler
	 * reads its first row for the background thumbnail.
	 */
	private ArrayList<ForMeElem> newdata = new ArrayList<ForMeElem>();
	private ProgressDialog pd;
	/**
	 * Ordering code passed to the gallery and album calls and written into the cache-invalidation
	 * parameters of moveHandler, so those parameters match the requests made with it.
	 */
	private String orderBy = "d";
	/**
	 * Set by onScroll when a next-page request starts and cleared by both result handlers and
	 * refreshData(list), so only one page request runs at a time. While it is set, a full load in
	 * getForMeHandler also stores the last-update time.
	 */
	private boolean inRefresh = false;
	/**
	 * True once a response returned fewer than 20 rows. While it is true, onScroll asks for no
	 * more pages and the footer spinner stays hidden.
	 */
	private boolean listContentComplete = false;
	/**
	 * Page counter for paging in steps of 20. Page n covers rows n*20-20 to n*20, so after the
	 * first page it is 1 and the next request is for rows 20 to 40.
	 */
	private int wnCounter = 1;
	private PerMeSeparatedListAdapter adapter;
	private View footer;
	private SwipeDetector swipeDetector;
	private AlertDialog alert;
	/**
	 * Reset to true in onStart. While it is true, a touch scroll does not turn off image loading
	 * in the adapter.
	 */
	private boolean waiting_first_touch = true;
	/**
	 * The content fields below are copied from the row in openItem so that the audio-list handler,
	 * which runs later, can build the player entry and pick its extras from them.
	 */
	private String contentId;
	private String contentType;
	private String contentEvent;
	private String contentUri;
	private String contentTitle;
	private String contentDate;
	private String contactId;
	/**
	 * Lets refreshData size the three buttons and choose the starting tab only once, on the first
	 * call after onCreateView.
	 */
	private boolean firstAccess;
	/**
	 * Counts of new items for the three tabs, read from the "givenItemsCounter", "wantedCounter"
	 * and "likesCounter" preferences. A non-zero count switches the icon to its new variant and
	 * makes a first load skip the cache.
	 */
	int given, wanted, likes;
	/**
	 * Collection chosen as move target. moveHandler uses it to drop the cached item list of that
	 * collection after a successful move.
	 */
	private String moveDirId;
	private String contentCollectionName;
	private String myId;
	private String currentIdRaccolta;
	private LinearLayout ll;
	/**
	 * One flag for the whole first start and one per tab. A true tab flag makes the next visit to
	 * that tab load from the server instead of showing its cached rows; setFirstStart, resetValues
	 * and clearMemory set them back to true.
	 */
	private boolean firstStart, firstStartRegali, firstStartNotifiche,
			firstStartLike;
	/**
	 * Gates background thumbnails in setListViewData. On API levels above 10 it stays 0 until
	 * bgHandler runs after surfaceCreated; on older levels it starts at 1.
	 */
	private int bgCount;
	/**
	 * URL of the cover last asked for. update applies a cover only when its URL matches this one,
	 * so a late cover for an earlier row is ignored.
	 */
	private String currentBgUrl;
	ViewFlipper mFlipper;
	/**
	 * Display width in pixels. An expanded button takes this width minus the widths of the other
	 * two icon containers, so the three always fill the row.
	 */
	int width;
	/**
	 * Per-tab caches of every row loaded so far, filled by getForMeHandler and refreshData(list).
	 * They restore a tab without a request and are the lists refreshListView removes rows from.
	 */
	private ArrayList<ForMeElem> newdataRegali = new ArrayList<ForMeElem>();
	private ArrayList<ForMeElem> newdataRichieste = new ArrayList<ForMeElem>();
	private ArrayList<ForMeElem> newdataLike = new ArrayList<ForMeElem>();
	/**
	 * Selected tab: 0 uses filter "M", 1 uses "V" and 2 uses "L". It also matches the ViewFlipper
	 * child shown, which the click handlers keep in step by flipping one or two steps.
	 */
	private int currentIndex;

	/**
	 * Builds the screen: the list, footer and background, the counter labels and icons, and one
	 * click handler per tab button. It schedules the first load only when Utils reports a pending
	 * refresh; otherwise the first load comes from a later refreshData call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.per_me_activity, null);
		tabApp = (TabApp) getActivity();
		SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs",
				0);

		// Used as owner id whenever a row's event is not "C", and as user id in the intents that
		// openItem starts.
		myId = AuthenticationProxy.getSimpleUserId(null);

		LinearLayout userInfo = (LinearLayout) mView
				.findViewById(R.id.userInfoLayout);
		userInfo.setVisibility(View.GONE);

		swipeDetector = new SwipeDetector();
		perMeList = (ListView) mView.findViewById(R.id.perMeList);
		// The swipe detector sees each touch first, so the click and long-click listeners can ask
		// swipeDetected whether the gesture was a swipe and offer deletion instead.
		perMeList.setOnTouchListener(swipeDetector);
		perMeList.setOnItemClickListener(perMeItemCLick);
		perMeList.setOnItemLongClickListener(perMeItemLongCLick);
		perMeList.setDrawingCacheEnabled(true);

		perMeListEmpty = (TextView) mView.findViewById(R.id.perMeListEmpty);

		firstStart = true;
		firstStartRegali = true;
		firstStartNotifiche = true;
		firstStartLike = true;
		firstAccess = true;

		ll = (LinearLayout) mView.findViewById(R.id.render_bg_container);
		ll.setBackgroundResource(R.drawable.default_background_list);

		// On API levels above 10 the main layout gets the default background and thumbnails wait
		// for surfaceCreated (bgCount 0); older levels allow thumbnails at once.
		if (Build.VERSION.SDK_INT > 10) {
			LinearLayout rl = (LinearLayout) mView
					.findViewById(R.id.linearLayoutPerMe);
			rl.setBackgroundResource(R.drawable.default_background_list);
			bgCount = 0;
		} else
			bgCount = 1;

		// Footer della ListView
		footer = tabApp.getLayoutInflater().inflate(
				R.layout.footer_list_progress_load_perme, null);
		// The footer holds the paging spinner. It is added before any adapter is set and hidden
		// until setListViewData finds that more pages may exist.
		footer.setId(1);
		perMeList.addFooterView(footer);
		footer.setVisibility(View.GONE);

		LinearLayout layout = (LinearLayout) mView.findViewById(R.id.explain);
		layout.setVisibility(View.GONE);

		mFlipper = (ViewFlipper) mView.findViewById(R.id.viewFlipper1);
		currentIndex = 0;

		// Index 0 of the display measures is taken as the width used for every expanded button.
		width = (Utils.getDisplayMeasure(tabApp))[0];

		final LinearLayout regali = (LinearLayout) mView.findViewById(R.id.button1);
		final LinearLayout richieste = (LinearLayout) mView.findViewById(R.id.button2);
		final LinearLayout like = (LinearLayout) mView.findViewById(R.id.button3);
		final LinearLayout llImgCont1 = (LinearLayout) mView
				.findViewById(R.id.llImgCont1);
		final LinearLayout llImgCont2 = (LinearLayout) mView
				.findViewById(R.id.llImgCont2);
		final LinearLayout llImgCont3 = (LinearLayout) mView
				.findViewById(R.id.llImgCont3);
		final ImageView imgRegali = (ImageView) mView.findViewById(R.id.img1);
		final ImageView imgRichieste = (ImageView) mView.findViewById(R.id.img2);
		final ImageView imgNotifiche = (ImageView) mView.findViewById(R.id.img3);
		final TextView regaliDescr = (TextView) mView.findViewById(R.id.descr1);
		final TextView richiesteDescr = (TextView) mView.findViewById(R.id.descr2);
		final TextView likeDescr = (TextView) mView.findViewById(R.id.descr3);
		final TextView regaliTitle = (TextView) mView.findViewById(R.id.title1);
		final TextView richiesteTitle = (TextView) mView.findViewById(R.id.title2);
		final TextView likeTitle = (TextView) mView.findViewById(R.id.title3);

		final SharedPreferences prefGiven = prefs;
		// All three counters default to 0 when the preference is missing, which gives the plain
		// icons and zero labels.
		given = prefGiven.getInt("givenItemsCounter", 0);
		final SharedPreferences prefWant = prefs;
		wanted = prefWant.getInt("wantedCounter", 0);
		final SharedPreferences prefLike = prefs;
		likes = prefLike.getInt("likesCounter", 0);
		
		// The value is the display density, not the font scale. Small screens, and normal screens
		// with density up to 1, get 12 dip titles so the three labels fit.
		float fontScale = tabApp.getResources().getDisplayMetrics().density;
		if ((tabApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
		    richiesteTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    regaliTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    likeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    } else if ((tabApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && fontScale <= 1){
		    	richiesteTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    	regaliTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    	likeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    }

		// currentIndex was just set to 0, so the first branch runs; the counter checks below then
		// set the final icon.
		if (currentIndex == 0)
			imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
		else
			imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);

		regaliDescr.setTextColor(Color.WHITE);
		regaliTitle.setTextColor(Color.WHITE);

		// Labels use the singular form for exactly 1 and the plural form otherwise, so 0 gives "0
		// nuovi" and 3 gives "3 nuovi". The new icon and white text are used whenever the count is
		// above 0.
		if (given == 1) {
			regaliDescr.setText(given + " nuovo");
			imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
			regaliDescr.setTextColor(Color.WHITE);
			regaliTitle.setTextColor(Color.WHITE);
		} else {
			if (given == 0)
				imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
			else {
				imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
				regaliDescr.setTextColor(Color.WHITE);
				regaliTitle.setTextColor(Color.WHITE);
			}
			regaliDescr.setText(given + " nuovi");
		}
		if (wanted == 1) {
			richiesteDescr.setText(wanted + " nuova");
			imgRichieste
					.setBackgroundResource(R.drawable.perme_icn_richieste_new);
			richiesteDescr.setTextColor(Color.WHITE);
			richiesteTitle.setTextColor(Color.WHITE);
		} else {
			richiesteDescr.setText(wanted + " nuove");
			if (wanted == 0)
				imgRichieste
						.setBackgroundResource(R.drawable.perme_btn_richieste);
			else {
				imgRichieste
						.setBackgroundResource(R.drawable.perme_icn_richieste_new);
				richiesteDescr.setTextColor(Color.WHITE);
				richiesteTitle.setTextColor(Color.WHITE);
			}
		}
		if (likes == 1) {
			likeDescr.setText(likes + " nuova");
			imgNotifiche
					.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
			likeDescr.setTextColor(Color.WHITE);
			likeTitle.setTextColor(Color.WHITE);
		} else {
			likeDescr.setText(likes + " nuove");
			if (likes == 0)
				imgNotifiche
						.setBackgroundResource(R.drawable.perme_btn_notifiche);
			else {
				imgNotifiche
						.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
				likeDescr.setTextColor(Color.WHITE);
				likeTitle.setTextColor(Color.WHITE);
			}
		}

		// Switches to tab 0. The list and empty-text fields are pointed at tab 0's views first, so
		// later handlers and setListViewData act on this tab.
		imgRegali.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if (currentIndex != 0) {
					perMeList = (ListView) mView.findViewById(R.id.perMeList);
					perMeList.setOnItemClickListener(perMeItemCLick);
					perMeList.setOnItemLongClickListener(perMeItemLongCLick);
					perMeListEmpty = (TextView) mView.findViewById(R.id.perMeListEmpty);

					// Leaving a tab counts its news as seen, so the counter of the tab being left
					// is zeroed before the icons and labels are redrawn.
					if (currentIndex == 1)
						wanted = 0;
					else if (currentIndex == 2)
						likes = 0;
					if (given == 0)
						imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
					else {
						imgRegali
								.setBackgroundResource(R.drawable.perme_icn_regali_new);
						regaliDescr.setTextColor(Color.WHITE);
						regaliTitle.setTextColor(Color.WHITE);
					}
					// The label comes from getRegaliText, so a counter just zeroed shows "0 nuovi"
					// rather than keeping the old number.
					regaliDescr.setText(getRegaliText());

					if (wanted == 0)
						imgRichieste
								.setBackgroundResource(R.drawable.perme_btn_richieste);
					else {
						imgRichieste
								.setBackgroundResource(R.drawable.perme_icn_richieste_new);
						richiesteDescr.setTextColor(Color.WHITE);
						richiesteTitle.setTextColor(Color.WHITE);
					}
					richiesteDescr.setText(getRichiesteText());

					if (likes == 0)
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_btn_notifiche);
					else {
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
						likeDescr.setTextColor(Color.WHITE);
						likeTitle.setTextColor(Color.WHITE);
					}
					likeDescr.setText(getLikeText());

					// The tab being left shrinks back to its icon container's width, while the
					// chosen button grows by the matching amount in the same 200 ms.
					if (currentIndex == 1) {
						ResizeAnimation ra1 = new ResizeAnimation(richieste,
								richieste.getWidth(), richieste.getHeight(),
								llImgCont2.getWidth(), richieste.getHeight());
						richieste.startAnimation(ra1);
					}
					if (currentIndex == 2) {
						ResizeAnimation ra2 = new ResizeAnimation(like,
								like.getWidth(), like.getHeight(),
								llImgCont3.getWidth(), like.getHeight());
						like.startAnimation(ra2);
					}
					// The target width is the display width minus the other two icon containers.
					// For example, with width 720 and containers of 120 each, the button grows to
					// 480.
					ResizeAnimation ra0 = new ResizeAnimation(regali,
							regali.getWidth(), regali.getHeight(),
							width - llImgCont2.getWidth()
									- llImgCont3.getWidth(), regali.getHeight());
					ra0.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Flipper child 0 is one step back from tab 1 and two steps back from
							// tab 2, hence the extra showPrevious when leaving tab 2. currentIndex
							// is updated only after the flip, so the load below runs for the new
							// tab.
							if (currentIndex == 2)
								mFlipper.showPrevious();
							mFlipper.showPrevious();
							currentIndex = 0;
							// The first visit loads rows 0 to 20, skipping the cache when the
							// stored counter reports news. It then drops the stored counter and
							// resets the server counter. Later visits copy this tab's cached rows
							// back into newdata and show them again.
							if (firstStartRegali) {
								firstStartRegali = false;
								pd = ProgressDialog
										.show(tabApp,
												"",
												getString(R.string.permeactivity_loading),
												true);
								GetContentForMeTask importTask = new GetContentForMeTask(
										getForMeHandler, tabApp
												.getApplicationContext(), "0",
										Integer.toString(20), "M");
								if (given > 0)
									importTask.setUseCache(false);
								importTask.execute();
								SharedPreferences prefs = tabApp
										.getSharedPreferences(
												"timcloud_prefs", 0);
								SharedPreferences.Editor edit = prefs.edit();
								edit.remove("givenItemsCounter");
								edit.commit();

								// Faccio reset anche lato server
								Handler h = new Handler() {
									public void handleMessage(Message msg) {
									}
								};
								ResetCountersTask task = new ResetCountersTask(
										h, tabApp.getApplicationContext(), "M");
								task.execute();
							} else {
								newdata.clear();
								newdata.addAll(newdataRegali);
								if (newdata.isEmpty())
									setListViewDataVuota(currentIndex);
								else
									setListViewData(newdata, currentIndex);
							}
						}
					});
					regali.startAnimation(ra0);
				}
			}
		});

		// Switches to tab 1, using its own list and empty-text views. The flow matches the tab 0
		// handler, with filter "V" and the wanted counter.
		imgRichieste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentIndex != 1) {
					perMeList = (ListView) mView
							.findViewById(R.id.perMeListNotifiche);
					perMeList.setOnItemClickListener(perMeItemCLick);
					perMeList.setOnItemLongClickListener(perMeItemLongCLick);
					perMeListEmpty = (TextView) mView
							.findViewById(R.id.perMeListNotificheEmpty);

					if (currentIndex == 0)
						given = 0;
					else if (currentIndex == 2)
						likes = 0;
					if (given == 0)
						imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
					else {
						imgRegali
								.setBackgroundResource(R.drawable.perme_icn_regali_new);
						regaliDescr.setTextColor(Color.WHITE);
						regaliTitle.setTextColor(Color.WHITE);
					}
					regaliDescr.setText(getRegaliText());

					if (wanted == 0)
						imgRichieste
								.setBackgroundResource(R.drawable.perme_btn_richieste);
					else {
						imgRichieste
								.setBackgroundResource(R.drawable.perme_icn_richieste_new);
						richiesteDescr.setTextColor(Color.WHITE);
						richiesteTitle.setTextColor(Color.WHITE);
					}
					richiesteDescr.setText(getRichiesteText());

					if (likes == 0)
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_btn_notifiche);
					else {
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
						likeDescr.setTextColor(Color.WHITE);
						likeTitle.setTextColor(Color.WHITE);
					}
					likeDescr.setText(getLikeText());

					if (currentIndex == 0) {
						ResizeAnimation ra0 = new ResizeAnimation(regali,
								regali.getWidth(), regali.getHeight(),
								llImgCont1.getWidth(), regali.getHeight());
						regali.startAnimation(ra0);
					}
					if (currentIndex == 2) {
						ResizeAnimation ra2 = new ResizeAnimation(like,
								like.getWidth(), like.getHeight(),
								llImgCont3.getWidth(), like.getHeight());
						like.startAnimation(ra2);
					}
					ResizeAnimation ra1 = new ResizeAnimation(richieste,
							richieste.getWidth(), richieste.getHeight(),
							width - llImgCont1.getWidth()
									- llImgCont3.getWidth(),
							richieste.getHeight());
					ra1.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Child 1 is one step forward from tab 0 and one step back from tab 2,
							// so a single flip reaches it from either side.
							if (currentIndex == 0)
								mFlipper.showNext();
							else
								mFlipper.showPrevious();
							currentIndex = 1;
							if (firstStartNotifiche) {
								firstStartNotifiche = false;
								pd = ProgressDialog
										.show(tabApp,
												"",
												getString(R.string.permeactivity_loading),
												true);
								GetContentForMeTask importTask = new GetContentForMeTask(
										getForMeHandler, tabApp
												.getApplicationContext(), "0",
										Integer.toString(20), "V");
								if (wanted > 0)
									importTask.setUseCache(false);
								importTask.execute();
								SharedPreferences prefs = tabApp
										.getSharedPreferences(
												"timcloud_prefs", 0);
								SharedPreferences.Editor edit = prefs.edit();
								edit.remove("wantedCounter");
								edit.commit();

								// Faccio reset anche lato server
								Handler h = new Handler() {
									public void handleMessage(Message msg) {
									}
								};
								ResetCountersTask task = new ResetCountersTask(
										h, tabApp.getApplicationContext(), "V");
								task.execute();
							} else {
								newdata.clear();
								newdata.addAll(newdataRichieste);
								if (newdata.isEmpty())
									setListViewDataVuota(currentIndex);
								else
									setListViewData(newdata, currentIndex);
							}
						}
					});
					richieste.startAnimation(ra1);
				}
			}
		});

		// Switches to tab 2, using its own list and empty-text views. The flow matches the tab 0
		// handler, with filter "L" and the likes counter.
		imgNotifiche.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				if (currentIndex != 2) {
					perMeList = (ListView) mView.findViewById(R.id.perMeListLike);
					perMeList.setOnItemClickListener(perMeItemCLick);
					perMeList.setOnItemLongClickListener(perMeItemLongCLick);
					perMeListEmpty = (TextView) mView.findViewById(R.id.perMeListLikeEmpty);

					if (currentIndex == 0)
						given = 0;
					else if (currentIndex == 1)
						wanted = 0;
					if (given == 0)
						imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
					else {
						imgRegali
								.setBackgroundResource(R.drawable.perme_icn_regali_new);
						regaliDescr.setTextColor(Color.WHITE);
						regaliTitle.setTextColor(Color.WHITE);
					}
					regaliDescr.setText(getRegaliText());

					if (wanted == 0)
						imgRichieste
								.setBackgroundResource(R.drawable.perme_btn_richieste);
					else {
						imgRichieste
								.setBackgroundResource(R.drawable.perme_icn_richieste_new);
						richiesteDescr.setTextColor(Color.WHITE);
						richiesteTitle.setTextColor(Color.WHITE);
					}
					richiesteDescr.setText(getRichiesteText());

					if (likes == 0)
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_btn_notifiche);
					else {
						imgNotifiche
								.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
						likeDescr.setTextColor(Color.WHITE);
						likeTitle.setTextColor(Color.WHITE);
					}
					likeDescr.setText(getLikeText());

					if (currentIndex == 0) {
						ResizeAnimation ra0 = new ResizeAnimation(regali,
								regali.getWidth(), regali.getHeight(),
								llImgCont1.getWidth(), regali.getHeight());
						regali.startAnimation(ra0);
					}
					if (currentIndex == 1) {
						ResizeAnimation ra1 = new ResizeAnimation(richieste,
								richieste.getWidth(), richieste.getHeight(),
								llImgCont2.getWidth(), richieste.getHeight());
						richieste.startAnimation(ra1);
					}
					ResizeAnimation ra2 = new ResizeAnimation(like,
							like.getWidth(), like.getHeight(), width
									- llImgCont1.getWidth()
									- llImgCont2.getWidth(), like.getHeight());
					ra2.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Child 2 is two steps forward from tab 0 and one from tab 1.
							if (currentIndex == 0)
								mFlipper.showNext();
							mFlipper.showNext();
							currentIndex = 2;
							if (firstStartLike) {
								firstStartLike = false;
								pd = ProgressDialog
										.show(tabApp,
												"",
												getString(R.string.permeactivity_loading),
												true);
								GetContentForMeTask importTask = new GetContentForMeTask(
										getForMeHandler, tabApp
												.getApplicationContext(), "0",
										Integer.toString(20), "L");
								if (likes > 0)
									importTask.setUseCache(false);
								importTask.execute();
								SharedPreferences prefs = tabApp
										.getSharedPreferences(
												"timcloud_prefs", 0);
								SharedPreferences.Editor edit = prefs.edit();
								edit.remove("likesCounter");
								edit.commit();

								// Faccio reset anche lato server
								Handler h = new Handler() {
									public void handleMessage(Message msg) {
									}
								};
								ResetCountersTask task = new ResetCountersTask(
										h, tabApp.getApplicationContext(), "L");
								task.execute();
							} else {
								newdata.clear();
								newdata.addAll(newdataLike);
								if (newdata.isEmpty())
									setListViewDataVuota(currentIndex);
								else
									setListViewData(newdata, currentIndex);
							}
						}
					});
					like.startAnimation(ra2);
				}
			}
		});

		// The refresh flag is consumed here, so a later onCreateView does not reload again unless
		// Utils sets it anew.
		if (Utils.isPerMeRefresh()) {
			Utils.setPerMeRefresh(false);
			// Runs after the first layout pass, so the icon container widths are known.
			mView.post(new Runnable() {
				public void run() {
					refreshData();
					tabApp.refreshHome();
				}
			});
		}
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("PerMeActivity: onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		Utils.log("PerMeActivity: onStart");
		// Once the fragment is back in front, MemorySaver may no longer clear its data. Image
		// loading is turned back on and the list is redrawn for the current tab, in case a scroll
		// left loading off.
		MemorySaver.getInstance().removeListener(this);
		waiting_first_touch = true;
		if (adapter != null) {
			adapter.setLoadImg(true);
			adapter.setIndexList(currentIndex);
			perMeList.invalidateViews();
		}
		super.onStart();
	}

	@Override
	public void onPause() {
		Utils.log("PerMeActivity: onPause");
		super.onPause();
		// Registering only while paused means clearMemory can reset the row caches and first-start
		// flags just while the screen is hidden.
		MemorySaver.getInstance().addListener(this);
	}

	@Override
	public void onResume() {
		Utils.log("PerMeActivity: onResume");
		MemorySaver.getInstance().removeListener(this);
		super.onResume();

	}

	/**
	 * Releases the rows, the background container and the adapter data, then unbinds drawables
	 * through mView, which is still set. ll and perMeList are nulled, so the result handlers and
	 * setListViewData skip their work if a task answers afterwards.
	 */
	public void onDestroy() {
		Utils.log("PerMeActivity: onDestroy");
		newdata.clear();
		ll.removeAllViews();
		ll.invalidate();
		ll = null;
		if (adapter != null) {
			adapter.clearAll();
		}
		perMeList = null;
		super.onDestroy();
		unbindDrawables(mView.findViewById(R.id.linearLayoutPerMe));
		MemorySaver.getInstance().removeListener(this);
		System.gc();
	}

	/**
	 * Walks the tree depth first: each background drawable loses its callback, children are
	 * handled before their parent's children are removed, and a failing removal is only printed.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			try {
				((ViewGroup) view).removeAllViewsInLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders rows into the list of the given tab and replaces the adapter field with a new
	 * adapter grouped by date. Index 0, 1 or 2 picks that tab's list and empty text; any other
	 * value, such as -1 from a message without an index, keeps the current fields and tags the
	 * adapter with currentIndex.
	 */
	public void setListViewData(ArrayList<ForMeElem> listdata, int index) {
		ListView currentList = perMeList;
		TextView currentEmptyText = perMeListEmpty;

		if (index == 0) {
			currentList = (ListView) mView.findViewById(R.id.perMeList);
			currentEmptyText = (TextView) mView.findViewById(R.id.perMeListEmpty);
		} else if (index == 1) {
			currentList = (ListView) mView.findViewById(R.id.perMeListNotifiche);
			currentEmptyText = (TextView) mView
					.findViewById(R.id.perMeListNotificheEmpty);
		} else if (index == 2) {
			currentList = (ListView) mView.findViewById(R.id.perMeListLike);
			currentEmptyText = (TextView) mView
					.findViewById(R.id.perMeListLikeEmpty);
		} else {
			// The fallback only changes the adapter's tab index; the views stay the ones the
			// fields point at.
			index = currentIndex;
		}
		// perMeList is null only after onDestroy, so a late response does not touch a destroyed
		// view.
		if (perMeList != null) {
			currentList.setVisibility(View.VISIBLE);
			currentEmptyText.setVisibility(View.GONE);

			ListItemContainer<ForMeElem> listdataContainer = new ListItemContainer<ForMeElem>();
			for (int j = 0; j < listdata.size(); j++) {
				listdataContainer.addData(listdata.get(j));
			}
			Map<String, ArrayList<ForMeElem>> sortedContacts = listdataContainer
					.getSortedDataPerMe();

			// A new adapter replaces the old one, so rows added by paging appear only while this
			// adapter stays in use.
			adapter = makeAdapter(sortedContacts);
			adapter.setIndexList(index);

			currentList.setAdapter(adapter);

			// The first row's thumbnail becomes the background, but only after bgCount allows it.
			if (listdata.size() > 0 && bgCount > 0) {
				ForMeElem elem = listdata.get(0);
				manageBgThumb(elem.getThumbnail());
			}

			RelativeLayout refreshElement = (RelativeLayout) mView
					.findViewById(R.id.pull_to_refresh_header_rel);
			if (refreshElement != null)
				refreshElement.setVisibility(View.VISIBLE);

			// Fewer than 20 rows means the server had no more. For example, 20 rows leave paging
			// open and show the footer, while 7 rows close it.
			listContentComplete = (listdata.size() < 20 ? true : false);
			// One page per 20 rows shown, so the next request asks for the page after them.
			wnCounter = (listdata.size() + 19) / 20;
			footer.setVisibility((listContentComplete ? View.GONE : View.VISIBLE));
			
			currentList.setOnItemClickListener(perMeItemCLick);
			currentList.setOnItemLongClickListener(perMeItemLongCLick);
			currentList.setOnScrollListener(scrollListener);
		}
	}

	/**
	 * Drives the background thumbnail and image loading from scroll state, and requests the next
	 * page when the last item, the footer, comes into view.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		int firstVisibleIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Utils.log("OnScrollState - " + scrollState);
			// Any state but 1 (touch scroll) picks the row after the first visible one for the
			// background. A position past the end, or with no item, leaves the background
			// unchanged.
			if (scrollState != 1) {
				firstVisibleIndex++;

				if (firstVisibleIndex >= view.getCount())
					return;

				Object obj = view.getItemAtPosition(firstVisibleIndex);
				if (obj == null)
					return;

				// gestione thumb di background
				ForMeElem curr;

				// Date headers are not ForMeElem, so when the chosen position is a header the row
				// right after it is used.
				if (obj.getClass().equals(ForMeElem.class))
					curr = (ForMeElem) obj;
				else
					curr = (ForMeElem) view.getItemAtPosition(firstVisibleIndex + 1);

				manageBgThumb(curr.getThumbnail());
			}

			// Images stop loading during a finger-driven scroll unless no touch has happened since
			// onStart, and resume when the list is idle; a fling leaves the setting unchanged.
			if (scrollState == 1 && adapter != null && !waiting_first_touch)
				adapter.setLoadImg(false);
			if (scrollState == 0 && adapter != null)
				adapter.setLoadImg(true);

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstVisibleIndex = firstVisibleItem;
			// Paging runs only while more rows may exist and no request is in flight. Reaching the
			// end means the last visible position equals the item count, which includes the
			// footer.
			if (!listContentComplete) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen == totalItemCount) && !(inRefresh)) {
					inRefresh = true;
					wnCounter++;

					// For example, with wnCounter at 1 after the first page, it becomes 2 and rows
					// 20 to 40 are asked for. getForMeHandlerAddElem decrements it again if the
					// request fails.
					int from = (wnCounter * 20) - 20;
					int to = wnCounter * 20;
					String filtro = null;
					if (currentIndex == 0)
						filtro = "M";
					else if (currentIndex == 1)
						filtro = "V";
					else if (currentIndex == 2)
						filtro = "L";
					GetContentForMeTask importTask = new GetContentForMeTask(
							getForMeHandlerAddElem, tabApp
									.getApplicationContext(), Integer
									.toString(from), Integer.toString(to), filtro);
					importTask.setUseCache(false);
					importTask.execute();
				}
			}
		}
	};

	/**
	 * Handles a tap on a row. Swipes offer deletion, rows with event "V" offer a choice, and other
	 * rows open their content.
	 */
	private AdapterView.OnItemClickListener perMeItemCLick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, final View convertView,
				int position, long id) {
			ForMeElem forMe;
			// Only row views from the adapter carry a ForMeElem, so taps on headers or the footer
			// end here.
			if (convertView != null
					&& convertView instanceof PerMeSeparatedListAdapter.ForMeViewRegali) {
				forMe = ((PerMeSeparatedListAdapter.ForMeViewRegali) convertView)
						.getNewsElem();
			} else if (convertView != null
					&& convertView instanceof PerMeSeparatedListAdapter.ForMeViewNotifiche) {
				forMe = ((PerMeSeparatedListAdapter.ForMeViewNotifiche) convertView)
						.getNewsElem();
			} else
				return;

			final ForMeElem currentListItem = forMe;

			// A swipe asks before deleting; for an event "M" row the message speaks of deleting
			// the item, otherwise of deleting the notification.
			if (swipeDetector.swipeDetected()) {
				Utils.log("Swipe detected");
				String message = getString(R.string.permeactivity_delete_notification_txt);
				if (currentListItem.getTipoEvento().equals("M"))
					message = getString(R.string.permeactivity_delete_item_txt);
				AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
				final ForMeElem elem = currentListItem;
				builder.setTitle(R.string.delete_notification)
						.setMessage(message)
						.setCancelable(true)
						.setNegativeButton("No", null)
						.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										deleteNotification(elem);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// For event "V", "Si" gives the item, "No" deletes the notification and "Non ora"
				// only closes the dialog.
				if (currentListItem.getTipoEvento().equals("V")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
					final ForMeElem elem = currentListItem;
					builder.setTitle(R.string.give_item)
							.setMessage(R.string.permeactivity_give_item_txt)
							.setCancelable(true)
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
											deleteNotification(elem);
										}
									})
							.setPositiveButton("Si",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
											confirmRequest(elem);
										}
									})
							.setNeutralButton("Non ora",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					openItem(currentListItem);
				}
			}
		}
	};

	/**
	 * Long press shows an action menu whose entries depend on the row's event type. A swipe during
	 * the press asks for deletion instead.
	 */
	private AdapterView.OnItemLongClickListener perMeItemLongCLick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {

			// Only ForMeElem rows respond, so the footer is ignored.
			if (!(arg0.getAdapter().getItem(position) instanceof ForMeElem))
				return false;
			final ForMeElem currentListItem = (ForMeElem) arg0.getAdapter()
					.getItem(position);

			// The swipe case returns true to consume the press; the menu case returns false at the
			// end.
			if (swipeDetector.swipeDetected()) {
				Utils.log("Swipe detected");
				String message = getString(R.string.permeactivity_delete_notification_txt);
				if (currentListItem.getTipoEvento().equals("M"))
					message = getString(R.string.permeactivity_delete_item_txt);
				AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
				builder.setTitle(R.string.delete_notification)
						.setMessage(message)
						.setCancelable(true)
						.setNegativeButton("No", null)
						.setPositiveButton("Si",
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										deleteNotification(currentListItem);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			} else {
				LayoutInflater inflater = (LayoutInflater) tabApp
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_friends, null);
				layout.setMinimumWidth(Utils.getDisplayMeasure(
						tabApp.getApplicationContext())[0] * 4 / 5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				ListView list = (ListView) layout.findViewById(R.id.listView1);
				CustomDialogAdapter customAdapter = new CustomDialogAdapter(
						tabApp.getApplicationContext(), 2);

				LinearLayout ll = (LinearLayout) layout
						.findViewById(R.id.lineLayout);
				ll.setVisibility(View.VISIBLE);
				TextView tv = (TextView) layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
				// The menu dialog is kept in the alert field so each entry's listener can dismiss
				// it before acting.
				alert = new CustomAlertDialog.Builder(tabApp,
						android.R.style.Theme_Panel).create();
				alert.setView(layout);
				tv.setText(getString(R.string.operation_dialog_title));

				List<String> titles = new ArrayList<String>();
				List<Integer> icons = new ArrayList<Integer>();

				// Event "V" rows offer open, send and delete notification. Audio types "A" and
				// "RA" label the first entry as listen, others as view.
				if (currentListItem.getTipoEvento().equals("V")) {
					String tit;
					if (currentListItem.getTipoContenuto().equals("A")
							|| currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					titles.add(tit);
					titles.add(getString(R.string.send_item));
					titles.add(getString(R.string.delete_notification));

					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.regala));
					icons.add(new Integer(R.drawable.elimina));

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							if (alert != null)
								alert.dismiss();
							if (pos == 0) {
								openItem(currentListItem);
							} else if (pos == 1) {
								confirmRequest(currentListItem);
							} else if (pos == 2) {
								Utils.log("**deleteNotification LoVoglio** currentElem position = "
										+ currentListItem.getPosition());
								Utils.log("**refreshListView LoVoglio** currentElem idNotifica = "
										+ currentListItem.getIdNotifica());
								Utils.log("**refreshListView LoVoglio** currentElem idContenuto = "
										+ currentListItem.getIdContenuto());
								Utils.log("**refreshListView LoVoglio** currentElem idRaccolta = "
										+ currentListItem.getIdRaccolta());
								deleteNotification(currentListItem);
							}
						}
					});
				} else if (currentListItem.getTipoEvento().equals("C")) {
					// Event "C" rows offer open, request the item through wantItem, and delete
					// notification.
					String tit;
					if (currentListItem.getTipoContenuto().equals("A")
							|| currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					titles.add(tit);
					titles.add(getString(R.string.detail_iwantit));
					titles.add(getString(R.string.delete_notification));

					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.lo_voglio));
					icons.add(new Integer(R.drawable.elimina));

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							if (alert != null)
								alert.dismiss();
							if (pos == 0) {
								openItem(currentListItem);
							} else if (pos == 1) {
								wantItem(currentListItem);
							} else if (pos == 2) {
								Utils.log("**deleteNotification Consiglio** currentElem position = "
										+ currentListItem
												.getPosition());
								Utils.log("**refreshListView Consiglio** currentElem idNotifica = "
										+ currentListItem
												.getIdNotifica());
								Utils.log("**refreshListView Consiglio** currentElem idContenuto = "
										+ currentListItem
												.getIdContenuto());
								Utils.log("**refreshListView Consiglio** currentElem idRaccolta = "
										+ currentListItem
												.getIdRaccolta());
								deleteNotification(currentListItem);
							}
						}
					});
				} else if (currentListItem.getTipoEvento().equals("M")) {
					// Event "M" rows offer open, move to a collection, and delete the item itself
					// through deleteItem rather than the notification.
					String tit;
					if (currentListItem.getTipoContenuto().equals("A")
							|| currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					titles.add(tit);
					titles.add(getString(R.string.move_item));
					titles.add(getString(R.string.delete));

					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.sposta));
					icons.add(new Integer(R.drawable.elimina));

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							if (alert != null)
								alert.dismiss();
							if (pos == 0) {
								openItem(currentListItem);
							} else if (pos == 1) {
								moveItem(currentListItem);
							} else if (pos == 2) {
								Utils.log("**deleteItem PerMe** currentElem position = "
										+ currentListItem.getPosition());
								Utils.log("**deleteItem PerMe** currentElem idNotifica = "
										+ currentListItem
												.getIdNotifica());
								Utils.log("**deleteItem PerMe** currentElem idContenuto = "
										+ currentListItem
												.getIdContenuto());
								Utils.log("**deleteItem PerMe** currentElem idRaccolta = "
										+ currentListItem
												.getIdRaccolta());
								deleteItem(currentListItem);
							}
						}
					});
				} else if (currentListItem.getTipoEvento().startsWith("L")
						|| currentListItem.getTipoEvento().equals("N")) {
					// Events starting with "L", and event "N", offer only open and delete
					// notification.
					String tit;
					if (currentListItem.getTipoContenuto().equals("A")
							|| currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					titles.add(tit);
					titles.add(getString(R.string.delete_notification));

					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.elimina));

					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							if (alert != null)
								alert.dismiss();
							if (pos == 0) {
								// For content type "S" the open entry switches to the "MY CLOUD"
								// tab instead of calling openItem.
								if (currentListItem.getTipoContenuto().equals(
										"S")) {
									tabApp.getmTabHost()
											.setCurrentTabByTag("MY CLOUD");
								} else
									openItem(currentListItem);
							} else if (pos == 1) {
								Utils.log("**deleteNotification Like/NotLike** currentElem position = "
										+ currentListItem
												.getPosition());
								Utils.log("**refreshListView Like/NotLike** currentElem idNotifica = "
										+ currentListItem
												.getIdNotifica());
								Utils.log("**refreshListView Like/NotLike** currentElem idContenuto = "
										+ currentListItem
												.getIdContenuto());
								Utils.log("**refreshListView Like/NotLike** currentElem idRaccolta = "
										+ currentListItem
												.getIdRaccolta());
								deleteNotification(currentListItem);
							}
						}
					});
				}

				// Titles and icons were added in the same order, so menu position 0, 1 or 2
				// matches the branch order in each listener.
				customAdapter.setDataAndResources(titles, icons);
				list.setAdapter(customAdapter);
				try {
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returning false leaves the long press unconsumed by the list.
			return false;
		}
	};

	/**
	 * Handles a full first-page load. arg1 is 1 with a row list in obj, 2 for no rows, and
	 * anything else for an error whose text is in obj; the optional "index" in the data bundle
	 * names the tab to render, -1 meaning the current views.
	 */
	@SuppressWarnings("unused")
	private Handler getForMeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			if (perMeList != null) {
				// With no "index" key, -1 makes setListViewData and setListViewDataVuota fall back
				// to the current fields and currentIndex.
				int index = -1;
				Bundle b = message.getData();
				if (b != null)
					index = b.getInt("index", -1);
				switch (message.arg1) {
				case 1:
					// Unless arg2 is 2, the counter of the tab now shown is zeroed, so the click
					// handlers later draw its icon without news.
					if (message.arg2 != 2) {
						TextView tv = null;
						if (currentIndex == 0) {
							given = 0;
							tv = (TextView) mView.findViewById(R.id.descr1);
						} else if (currentIndex == 1) {
							wanted = 0;
							tv = (TextView) mView.findViewById(R.id.descr2);
						} else {
							likes = 0;
							tv = (TextView) mView.findViewById(R.id.descr3);
						}
						if (tv != null) {
							tv.setText(tv.getText());
						}
					}
					
					Utils.log(">>>> get corretamente");
					// The rows are copied into newdata, so the task's list is not kept as the
					// working list.
					ArrayList<ForMeElem> data = (ArrayList<ForMeElem>) message.obj;
					Utils.log("ForMeElem caricati:" + data.size());
					newdata.clear();
					for (int i = 0; i < data.size(); i++) {
						data.get(i).insertForMeElemInfo("1", 1);
						newdata.add(data.get(i));
					}

					setListViewData(newdata, index);

					// The tab cache is picked by currentIndex, not by the message index, so it
					// receives the rows of whichever tab is shown when the response arrives.
					if (currentIndex == 0) {
						newdataRegali.clear();
						newdataRegali.addAll(newdata);
					} else if (currentIndex == 1) {
						newdataRichieste.clear();
						newdataRichieste.addAll(newdata);
					} else if (currentIndex == 2) {
						newdataLike.clear();
						newdataLike.addAll(newdata);
					}

					// Only a load started while inRefresh is set records the "perme_last_upd" time
					// that getLastUpdateList shows.
					if (inRefresh) {
						SharedPreferences prefs = tabApp.getApplicationContext()
								.getSharedPreferences("timcloud_prefs", 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("perme_last_upd",
								Utils.getDataTimeHour());
						editor.commit();
					}
					break;
				case 2:
					Utils.log(">>>> get corretamente zero elems");
					setListViewDataVuota(index);
					break;
				default:
					final String msgTxt = (String) message.obj;
					tabApp.runOnUiThread(new Runnable() {
						public void run() {
							buildErrorMessage(msgTxt);
						}
					});
					break;
				}
				// Clearing the flag here lets paging start again after any outcome, including
				// errors.
				if (inRefresh) {
					inRefresh = false;
				}
			}
		}

		// A missing server text falls back to a generic string. Any failure while showing the
		// dialog, such as a gone activity, is only printed.
		private void buildErrorMessage(String msgTxt) {
			try {
				if (msgTxt == null) {
					msgTxt = getString(R.string.permeactivity_no_file_cartelle);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
				builder.setTitle(R.string.permeactivity_errore_msg_tit)
						.setMessage(msgTxt)
						.setCancelable(true)
						.setNegativeButton(
								R.string.permeactivity_errore_msg_but,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs once surfaceCreated posts to it: the default background is removed, bgCount becomes 1
	 * so thumbnails are allowed, and the first row's cover is requested.
	 */
	private Handler bgHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout main = (LinearLayout) mView
					.findViewById(R.id.linearLayoutPerMe);
			main.setBackgroundResource(0);
			main.invalidate();
			bgCount = 1;
			if (newdata != null && newdata.size() > 0) {
				ForMeElem elem = newdata.get(0);
				manageBgThumb(elem.getThumbnail());
			}
		}
	};

	/**
	 * Handles a next-page response. Rows are appended through refreshData(list), which also closes
	 * paging when fewer than 20 arrive.
	 */
	private Handler getForMeHandlerAddElem = new Handler() {
		public void handleMessage(Message message) {
			if (perMeList != null) {
				switch (message.arg1) {
				case 1:
					ArrayList<ForMeElem> data = (ArrayList<ForMeElem>) message.obj;

					for (int i = 0; i < data.size(); i++)
						data.get(i).insertForMeElemInfo("1", 1);

					refreshData(data);
					break;
				case 2:
					Utils.log(">>>> get corretamente zero elems");

					// An empty page goes through refreshData too, so 0 rows mark the list complete
					// and hide the footer.
					refreshData(new ArrayList<ForMeElem>());
					break;
				default:
					// A failed page request lets the same range be requested again.
					wnCounter--;
					final String msgTxt = (String) message.obj;
					tabApp.runOnUiThread(new Runnable() {
						public void run() {
							buildErrorMessage(msgTxt);
						}
					});
					break;
				}
				if (inRefresh)
					inRefresh = false;
			}
		}

		private void buildErrorMessage(String msgTxt) {
			try {
				if (msgTxt == null)
					msgTxt = getString(R.string.permeactivity_no_file_cartelle);

				AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
				builder.setTitle(R.string.permeactivity_errore_msg_tit)
						.setMessage(msgTxt)
						.setCancelable(true)
						.setNegativeButton(
								R.string.permeactivity_errore_msg_but,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the empty text of a tab instead of its list. A negative index means the current tab,
	 * and each tab has its own message.
	 */
	public void setListViewDataVuota(int index) {
		ListView currentList = perMeList;
		TextView currentEmptyText = perMeListEmpty;

		if (index < 0)
			index = currentIndex;
		if (index == 0) {
			currentList = (ListView) mView.findViewById(R.id.perMeList);
			currentEmptyText = (TextView) mView.findViewById(R.id.perMeListEmpty);
		} else if (index == 1) {
			currentList = (ListView) mView.findViewById(R.id.perMeListNotifiche);
			currentEmptyText = (TextView) mView
					.findViewById(R.id.perMeListNotificheEmpty);
		} else if (index == 2) {
			currentList = (ListView) mView.findViewById(R.id.perMeListLike);
			currentEmptyText = (TextView) mView
					.findViewById(R.id.perMeListLikeEmpty);
		}

		if (perMeList != null) {
			currentList.setVisibility(View.GONE);
			currentEmptyText.setVisibility(View.VISIBLE);
			if (index == 0)
				currentEmptyText.setText(getString(R.string.perme_no_regali));
			else if (index == 1)
				currentEmptyText.setText(getString(R.string.perme_no_richieste));
			else if (index == 2)
				currentEmptyText.setText(getString(R.string.perme_no_notifiche));
		}
	}

	/**
	 * Turns the date-keyed map into a sectioned adapter with the newest day first and each day's
	 * rows in reverse natural order.
	 */
	public <T extends ListItemInterface> PerMeSeparatedListAdapter makeAdapter(
			Map<String, ArrayList<ForMeElem>> sortedObjects) {
		PerMeSeparatedListAdapter adapter = new PerMeSeparatedListAdapter(
				tabApp.getApplicationContext());

		ArrayList<ForMeElem> data = new ArrayList<ForMeElem>();
		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		ArrayList<ForMeElem> section;
		List<String> list = new ArrayList<String>();

		while (iter.hasNext()) {
			String key = iter.next();
			list.add(key);
		}
		// Reverse string order puts later days first for keys in year-month-day form.
		Collections.sort(list, Collections.reverseOrder());

		for (int i = 0; i < list.size(); i++) {
			String label = list.get(i);
			section = sortedObjects.get(label);
			// Sorting is done in place, so the map's lists and the ArrayAdapter share the same
			// sorted order.
			Collections.sort(section, Collections.reverseOrder());

			String formattedDate = adjustDateFormat(label);
			adapter.addSection(formattedDate, new ArrayAdapter<ForMeElem>(
					tabApp.getApplicationContext(), R.layout.per_me_list_item,
					R.id.per_me_list_header, section));
		}
		return adapter;
	}

	/**
	 * Turns a section key into a header: "OGGI" for today, "IERI" for yesterday, otherwise the day
	 * in the output format. If parsing fails, the header is the empty string.
	 */
	@SuppressLint("SimpleDateFormat")
	private String adjustDateFormat(String date) {
		String result = "";
		SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-mm-dd");
		SimpleDateFormat outFmt = new SimpleDateFormat("dd.mm.yyyy");
		CharSequence today = DateFormat.format("yyyy-MM-dd",
				System.currentTimeMillis());
		// Yesterday is now minus 1000*60*60*24 = 86,400,000 ms, formatted the same way as today.
		CharSequence yesterday = DateFormat.format("yyyy-MM-dd",
				System.currentTimeMillis() - 1000 * 60 * 60 * 24);
		try {
			// The key is parsed before the today and yesterday checks, so a key that does not
			// parse yields "" even if it would match them.
			String out = outFmt.format(inFmt.parse(date));
			if (today.equals(date))
				result = "OGGI";
			else if (yesterday.equals(date))
				result = "IERI";
			else
				result = out;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gives the row's item to the contact who asked. On success the notification is also deleted,
	 * which removes the row; on failure only the server text is shown.
	 */
	public void confirmRequest(final ForMeElem currentListItem) {
		Handler giveHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					Toast.makeText(tabApp.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(tabApp.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_LONG).show();
					deleteNotification(currentListItem);
				}
			}
		};
		final GiveItemTask task;
		// Collection types contain "R" and send the collection id with the type minus its first
		// letter, so "RI" sends "I"; single items send the content id with the full type.
		if (currentListItem.getTipoContenuto().contains("R"))
			task = new GiveItemTask(giveHandler, tabApp.getApplicationContext(),
					currentListItem.getIdRaccolta(),
					currentListItem.getIdContatto(), true, currentListItem
							.getTipoContenuto().substring(1));
		else
			task = new GiveItemTask(giveHandler, tabApp.getApplicationContext(),
					currentListItem.getIdContenuto(),
					currentListItem.getIdContatto(), false,
					currentListItem.getTipoContenuto());
		pd = ProgressDialog.show(tabApp, "",
				getString(R.string.operation_loading));
		task.execute();
	}

	/**
	 * Deletes the notification on the server. The row is removed from the tab whatever the
	 * response, and no progress dialog is shown.
	 */
	public void deleteNotification(final ForMeElem currentListItem) {
		Handler responseHandler = new Handler() {
			public void handleMessage(Message msg) {
				refreshListView(currentListItem);
			}
		};
		DeleteNotificationTask task = new DeleteNotificationTask(
				responseHandler, tabApp.getApplicationContext(),
				currentListItem.getIdNotifica());
		task.execute();
	}

	/**
	 * Deletes the item or collection itself. The row is removed only when arg1 is non-zero;
	 * otherwise the server text is shown.
	 */
	public void deleteItem(final ForMeElem currentListItem) {
		Handler deleteHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(), msgHandler,
							Toast.LENGTH_LONG).show();
				} else {
					refreshListView(currentListItem);
				}
			}
		};
		final DeleteItemTask task;
		if (currentListItem.getTipoContenuto().contains("R"))
			task = new DeleteItemTask(deleteHandler, tabApp
					.getApplicationContext(),
					currentListItem.getIdRaccolta(), true);
		else
			task = new DeleteItemTask(deleteHandler, tabApp
					.getApplicationContext(),
					currentListItem.getIdContenuto(), false);
		pd = ProgressDialog.show(tabApp, "",
				getString(R.string.operation_loading));
		task.execute();
	}

	/**
	 * Moves a row's content into one of the user's collections. A collection row ("R" in the type)
	 * is confirmed and then converted by ChangeCollectionTypeTask; a single item goes through a
	 * collection picker and MoveContentTask, with an option to create a new folder first.
	 */
	public void moveItem(final ForMeElem currentListItem) {
		final SharedPreferences prefs = tabApp.getSharedPreferences(
				"timcloud_prefs", 0);
		// After a successful move, the cached responses this move makes out of date are dropped,
		// the user may be offered to change visibility, and the row is removed from the tab.
		final Handler moveHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(), msgHandler,
							Toast.LENGTH_LONG).show();
				} else {
					// Rimuovo la cache delle chiamate di rete di webservice
					// riguardanti le Raccolte
					// Questo per consentire di mostrare la modifica
					try {
						TokenInfo tokenInfo = AuthenticationProxy.getInstance()
								.getToken();

						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();

						// Drops the cached collection list for this user, the item's type, limits
						// 0 to 100 and public "N", so the list is fetched again. Any failure, such
						// as a missing token, is ignored.
						String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();

						String tipo;
						tipo = currentListItem.getTipoContenuto().toLowerCase();
						String isPublic;

						isPublic = "N";

						requestParams.put("idUtente", myId);
						requestParams.put("token", token);
						requestParams.put("tipoContenuto", tipo);
						requestParams.put("tipoOrdinamento", orderBy);
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", isPublic);
						DownloadManager.invalidateCacheForUrl(invalidUrl,
								requestParams);

						// Drops the cached item list of the target collection, which moveDirId
						// holds from the picker or from the new-folder step.
						invalidUrl = "/resources/ContentSrv/getItemListByCollection";
						requestParams = new Hashtable<String, String>();

						requestParams.put("idRaccolta", moveDirId);
						requestParams.put("token", token);
						requestParams.put("idUtente", myId);
						requestParams.put("tipoContenuto", tipo);
						requestParams.put("tipoOrdinamento", orderBy);
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "200");
						requestParams.put("public", isPublic);
						requestParams.put("metadata", "Y");
						DownloadManager.invalidateCacheForUrl(invalidUrl,
								requestParams);

					} catch (Exception e) {
					}
					final SharedPreferences prefs = tabApp.getSharedPreferences(
							"timcloud_prefs", 0);
					// Controllo se le impostazioni consentono di mostrare
					// l'alert
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert",
							true);
					// The visibility prompt appears until the user chooses not to see it, since
					// "perMeAlert" defaults to true.
					if (viewAlertEnabled) {
						// Attivo popup di modifica visibilità
						AlertDialog.Builder builder = new AlertDialog.Builder(
								tabApp);
						builder.setMessage(
								getString(R.string.change_visibility_perme_item_txt))
								.setPositiveButton("Sì",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Handler handler = new Handler();
												// Single-item types map to the visibility type
												// letter: "i", "v" and "d" keep their letter,
												// anything else becomes "a".
												String type = "a";
												if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("i"))
													type = "i";
												else if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("v"))
													type = "v";
												else if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("d"))
													type = "d";
												SetVisibilityTask task = new SetVisibilityTask(
														handler,
														tabApp.getApplicationContext(),
														currentListItem
																.getIdContenuto(),
														"A", false, type);
												task.execute();
											}
										})
								.setNeutralButton("No", null)
								.setNegativeButton(
										getString(R.string.dont_show_alert),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Stores "perMeAlert" as false, so neither move
												// handler asks again.
												SharedPreferences.Editor edit = prefs
														.edit();
												edit.putBoolean("perMeAlert",
														false);
												edit.commit();
											}
										});
						builder.show();
					}
					// The row is removed whether or not the prompt was shown.
					refreshListView(currentListItem);
				}
			}
		};

		// Handles the result of converting a collection row; on success it offers the same
		// visibility prompt for the collection and removes the row.
		final Handler changeTypeHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(), msgHandler,
							Toast.LENGTH_LONG).show();
				} else {
					final SharedPreferences prefs = tabApp.getSharedPreferences(
							"timcloud_prefs", 0);
					// Controllo se le impostazioni consentono di mostrare
					// l'alert
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert",
							true);
					if (viewAlertEnabled) {
						// Attivo popup di modifica visibilità
						AlertDialog.Builder builder = new AlertDialog.Builder(
								tabApp);
						builder.setMessage(
								getString(R.string.change_visibility_perme_folder_txt))
								.setPositiveButton("Sì",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Handler handler = new Handler();
												// Collection types map the same way: "ri", "rv" and
												// "rd" give "i", "v" and "d", anything else gives
												// "a".
												String type = "a";
												if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("ri"))
													type = "i";
												else if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("rv"))
													type = "v";
												else if (currentListItem
														.getTipoContenuto()
														.equalsIgnoreCase("rd"))
													type = "d";

												SetVisibilityTask task = new SetVisibilityTask(
														handler,
														tabApp.getApplicationContext(),
														currentListItem
																.getIdRaccolta(),
														"A", true, type);
												task.execute();
											}
										})
								.setNeutralButton("No", null)
								.setNegativeButton(
										getString(R.string.dont_show_alert),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												SharedPreferences.Editor edit = prefs
														.edit();
												edit.putBoolean("perMeAlert",
														false);
												edit.commit();
											}
										});
						builder.show();
					}
					refreshListView(currentListItem);
				}
			}
		};

		// The dialog text follows the letter the type contains, checking "I", "A", "V" and "D" in
		// that order.
		if (currentListItem.getTipoContenuto().contains("R")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
			builder.setTitle(R.string.move_item);
			if (currentListItem.getTipoContenuto().contains("I"))
				builder.setMessage(R.string.permeactivity_move_item_foto_txt);
			else if (currentListItem.getTipoContenuto().contains("A"))
				builder.setMessage(R.string.permeactivity_move_item_musica_txt);
			else if (currentListItem.getTipoContenuto().contains("V"))
				builder.setMessage(R.string.permeactivity_move_item_video_txt);
			else if (currentListItem.getTipoContenuto().contains("D"))
				builder.setMessage(R.string.permeactivity_move_item_doc_txt);
			builder.setCancelable(true)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {
									pd = ProgressDialog
											.show(tabApp,
													"",
													getString(R.string.operation_loading));
									ChangeCollectionTypeTask taskCollection = new ChangeCollectionTypeTask(
											changeTypeHandler, tabApp
													.getApplicationContext(),
											currentListItem.getIdRaccolta());
									taskCollection.execute();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			pd = ProgressDialog.show(tabApp, "",
					getString(R.string.operation_loading));
			// Receives the user's collections of the item's type. arg1 1 brings a DirectoryElem
			// list; any other value shows the text in obj.
			Handler collectionHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (pd != null)
						pd.dismiss();
					switch (msg.arg1) {
					case 1:
						final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;

						boolean defaultCollPresent = false;
						String defId = prefs.getString("defaultCollectionID",
								"");
						// The collection whose id equals the "defaultCollectionID" preference is
						// renamed to the default name for the item's type: photo for "i", video
						// for "v", document for "d" and music otherwise.
						for (int i = 0; i < data.size(); i++) {
							if (defId.equals(data.get(i).getIdDir())) {

								String type = getString(R.string.default_music_name);
								if (currentListItem.getTipoContenuto()
										.equalsIgnoreCase("i"))
									type = getString(R.string.default_foto_name);
								else if (currentListItem.getTipoContenuto()
										.equalsIgnoreCase("v"))
									type = getString(R.string.default_video_name);
								else if (currentListItem.getTipoContenuto()
										.equalsIgnoreCase("d"))
									type = getString(R.string.default_doc_name);
								data.get(i).setNomeAlbum(type);
								defaultCollPresent = true;
							}
						}
						// If the default collection is missing from the response, an entry with
						// the stored id and the default name is appended, so it can always be
						// chosen.
						if (!defaultCollPresent) {
							String type = getString(R.string.default_music_name);
							if (currentListItem.getTipoContenuto()
									.equalsIgnoreCase("i"))
								type = getString(R.string.default_foto_name);
							else if (currentListItem.getTipoContenuto()
									.equalsIgnoreCase("v"))
								type = getString(R.string.default_video_name);
							else if (currentListItem.getTipoContenuto()
									.equalsIgnoreCase("d"))
								type = getString(R.string.default_doc_name);
							DirectoryElem elem = new DirectoryElem(tabApp
									.getApplicationContext());
							elem.setNomeAlbum(type);
							elem.setIdDir(defId);
							data.add(elem);
						}
						LayoutInflater inflater = (LayoutInflater) tabApp
								.getApplicationContext().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.dialog_friends,
								null);
						ListView lv = (ListView) layout
								.findViewById(R.id.listView1);
						final CustomDialogAdapter adapter = new CustomDialogAdapter(
								tabApp.getApplicationContext(), 1);
						adapter.setDirData(data);
						lv.setAdapter(adapter);
						alert = new CustomAlertDialog.Builder(tabApp,
								android.R.style.Theme_Panel).create();
						alert.setView(layout);
						layout.setMinimumWidth(Utils
								.getDisplayMeasure(tabApp
										.getApplicationContext())[0] * 4 / 5);
						layout.setBackgroundColor(Color.rgb(47, 47, 47));

						LinearLayout ll = (LinearLayout) layout
								.findViewById(R.id.lineLayout);
						ll.setVisibility(View.VISIBLE);
						TextView tv = (TextView) layout
								.findViewById(R.id.textView1);
						tv.setVisibility(View.VISIBLE);
						tv.setText(getString(R.string.move_item));

						AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								alert.dismiss();
								// Positions inside the collection list move the item there; any
								// later position opens the new-folder dialog.
								if (position < data.size()) {
									final String idDir = ((DirectoryElem) adapter
											.getItem(position)).getIdDir();
									// Stored before the move so moveHandler can drop the cache of
									// this collection.
									moveDirId = idDir;
									pd = ProgressDialog
											.show(tabApp,
													"",
													getString(R.string.operation_loading));
									MoveContentTask task = new MoveContentTask(
											moveHandler, tabApp
													.getApplicationContext(),
											currentListItem.getIdContenuto(),
											idDir);
									task.execute();
								} else {
									LayoutInflater inflater = (LayoutInflater) tabApp
											.getApplicationContext()
											.getSystemService(
													Context.LAYOUT_INFLATER_SERVICE);
									final View layout = inflater.inflate(
											R.layout.dialog_upload, null);
									AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
									builder.setView(layout);
									final AlertDialog alertDialog = builder
											.create();
									alertDialog
											.setTitle(getString(R.string.uploadactivity_newfolder_txt));
									alertDialog
											.setButton(
													-1,
													"Ok",
													new DialogInterface.OnClickListener() {
														public void onClick(
																final DialogInterface dialog,
																int which) {
															EditText nome = (EditText) layout
																	.findViewById(R.id.editText1);
															Editable val = nome
																	.getText();
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	tabApp);

															// The trimmed name must be non-empty, at most 50
															// characters, and, in upper case, not equal to one
															// of the four default collection names.
															if (val.toString()
																	.trim()
																	.length() == 0) {
																builder.setTitle(
																		"Attenzione")
																		.setMessage(
																				R.string.genereic_no_name_insert)
																		.setPositiveButton(
																				"Ok",
																				null);
																builder.show();
															} else if (val
																	.toString()
																	.trim()
																	.length() > 50) {
																builder.setTitle(
																		"Attenzione")
																		.setMessage(
																				R.string.genereic_name_too_long)
																		.setPositiveButton(
																				"Ok",
																				null);
																builder.show();
															} else if (val
																	.toString()
																	.trim()
																	.toUpperCase()
																	.equals(getString(R.string.default_foto_name))
																	|| val.toString()
																			.trim()
																			.toUpperCase()
																			.equals(getString(R.string.default_video_name))
																	|| val.toString()
																			.trim()
																			.toUpperCase()
																			.equals(getString(R.string.default_music_name))
																	|| val.toString()
																			.trim()
																			.toUpperCase()
																			.equals(getString(R.string.default_doc_name))) {
																builder.setTitle(
																		"Attenzione")
																		.setMessage(
																				R.string.genereic_foldername_pref_error)
																		.setPositiveButton(
																				"Ok",
																				null);
																builder.show();
															} else if (val != null
																	&& val.toString()
																			.trim()
																			.length() > 0) {
																// The name is sent as typed, without trimming; only
																// the checks above use the trimmed text.
																String folderName = nome
																		.getText()
																		.toString();
																Handler newCollHandler = new Handler() {
																	public void handleMessage(
																			Message msg) {
																		// arg1 1 carries the new collection id in obj and
																		// goes on to move the item there; arg1 0 shows the
																		// server text; any other value shows a generic
																		// error.
																		if (msg.arg1 == 1) {
																			String lastId = (String) msg.obj;
																			dialog.dismiss();
																			moveDirId = lastId;
																			MoveContentTask task = new MoveContentTask(
																					moveHandler,
																					tabApp.getApplicationContext(),
																					currentListItem.getIdContenuto(),
																					lastId);
																			task.execute();
																		} else if (msg.arg1 == 0) {
																			pd.dismiss();
																			AlertDialog.Builder builder = new AlertDialog.Builder(
																					tabApp);
																			builder.setTitle(
																					"Attenzione")
																					.setMessage(
																							(String) msg.obj)
																					.setNegativeButton(
																							"Ok",
																							null);
																			builder.show();
																		} else {
																			pd.dismiss();
																			AlertDialog.Builder builder = new AlertDialog.Builder(
																					tabApp);
																			builder.setTitle(
																					"Attenzione")
																					.setMessage(
																							getString(R.string.new_folder_error_txt))
																					.setNegativeButton(
																							"Ok",
																							null);
																			builder.show();
																		}
																	}
																};
																pd = ProgressDialog
																		.show(tabApp,
																				"",
																				getString(R.string.operation_loading));
																NewCollectionTask newTask = new NewCollectionTask(
																		newCollHandler,
																		tabApp.getApplicationContext(),
																		folderName,
																		"",
																		currentListItem
																				.getTipoContenuto());
																newTask.execute();
															}
														}
													});
									alertDialog.show();

								}
							}
						};

						lv.setOnItemClickListener(listener);
						alert.show();
						break;
					default:
						AlertDialog.Builder builder = new AlertDialog.Builder(
								tabApp);
						builder.setTitle(
								getString(R.string.uploadactivity_titlealert_txt))
								.setMessage((String) msg.obj)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						builder.show();
						break;
					}
				}
			};
			GetCollectionByUserTask taskItem = new GetCollectionByUserTask(
					collectionHandler, tabApp.getApplicationContext(), null,
					currentListItem.getTipoContenuto().toLowerCase(), "d", false);
			// Asks for empty collections too, so the picker can offer folders that hold nothing
			// yet.
			taskItem.raccolteVuote = true;
			taskItem.execute();
		}
	}

	/**
	 * Opens a row's content by type: single images, audio, video and documents when the type has
	 * no "R", and image, video, audio or document collections otherwise. Event "C" rows use the
	 * contact as owner, other rows use myId, and event "M" rows open the variant that also carries
	 * the sending contact.
	 */
	public void openItem(final ForMeElem currentListItem) {
		contentType = currentListItem.getTipoContenuto();
		contentEvent = currentListItem.getTipoEvento();
		contentId = currentListItem.getIdContenuto();
		contentUri = currentListItem.getUri();
		contentTitle = currentListItem.getTitolo();
		contentDate = currentListItem.getDataModifica();
		contactId = currentListItem.getIdContatto();
		contentCollectionName = currentListItem.getNomeRaccolta();
		currentIdRaccolta = currentListItem.getIdRaccolta();
		
		// Receives the album list for an audio row and starts the player with a one-entry
		// playlist.
		final Handler getAudioFile = new Handler() {
			public void handleMessage(Message message) {
				if (pd != null) {
					pd.dismiss();
				}
				switch (message.arg1) {
				case 1:
					Utils.log(">>>> get corretamente");
					@SuppressWarnings("unchecked")
					ArrayList<FileElem> data = (ArrayList<FileElem>) message.obj;
					Utils.log("dir caricate:" + data.size());
					FileElem elem = null;
					// The entry whose content number equals the row's content id is looked for; if
					// none matches, an entry built from the row's uri, title and date is played
					// instead.
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).getContentNumber().equals(contentId)) {
							elem = data.get(i);
							break;
						}
					}
					MediaPlayerSingleton medias = MediaPlayerSingleton
							.getInstance();
					ArrayList<FileElem> dataArray = new ArrayList<FileElem>();

					FileElem element = new FileElem(
							tabApp.getApplicationContext());
					element.setThumbnail(contentUri);
					element.setLink(contentUri);
					element.setLink_original(contentUri);
					element.setTitle(contentTitle);
					element.setDate(contentDate);
					element.setContentNumber(contentId);
					// A matched entry replaces the built one, and only then are its like counts
					// passed as extras.
					if (elem != null)
						element = elem;
					dataArray.add(element);
					medias.setAudioPlaylist(dataArray);

					Intent toplay = new Intent(tabApp, FullPlayerActivity.class);
					// Event "C" plays as the contact; other events play as the user, and event "M"
					// also marks the start from this screen and passes the contact as owner.
					if (contentEvent.equals("C")) {
						toplay.putExtra("userId", contactId);
						element.setContentType(contactId);
					} else {
						toplay.putExtra("userId", myId);
						if (contentEvent.equals("M")) {
							toplay.putExtra("fromPerMe", true);
							toplay.putExtra("ownerUserId", contactId);
							element.setContentType(contactId);
						} else
							element.setContentType(myId);
					}
					if (elem != null) {
						Utils.log("fromPerMeLike = " + elem.getLike());
						Utils.log("fromPerMeNotLike = " + elem.getNotLike());
						toplay.putExtra("fromPerMeLike", elem.getLike());
						toplay.putExtra("fromPerMeNotLike", elem.getNotLike());
					}

					toplay.putExtra("fromPerMePlay", true);
					toplay.putExtra("showProgress", true);
					startActivity(toplay);
					break;

				case 2:
					Utils.log(">>>> get corretamente zero elems");
					Toast.makeText(
							tabApp.getApplicationContext(),
							getString(R.string.albumlistactivity_no_content_avalaible),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Utils.log(">>>> Errore get albums");
					final String msgTxt = (String) message.obj;
					tabApp.runOnUiThread(new Runnable() {
						public void run() {
							buildErrorMessage(msgTxt);
						}
					});
					break;
				}
			}

			private void buildErrorMessage(String msgTxt) {
				try {
					if (msgTxt == null)
						msgTxt = getString(R.string.albumlistactivity_no_file_cartelle);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							tabApp);
					builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
							.setMessage(msgTxt)
							.setCancelable(true)
							.setNegativeButton(
									R.string.albumlistactivity_errore_msg_but,
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Types without "R" are single items.
		if (!contentType.contains("R")) {

			// pulisco la cache per la musica
			MediaPlayerSingleton.getInstance().clearCache();

			if (contentType.equals("I")) {
				// A contact already known to DetailMode is reused; otherwise one is built from the
				// row's name, contact, contact id and photo, so setCurrentFriend always receives a
				// value.
				ContactElem elem = DetailMode
						.getContactFromId(currentListItem.getIdContatto());
				if (elem == null) {
					elem = new ContactElem(tabApp.getApplicationContext());
					elem.setData(currentListItem.getNome(),
							currentListItem.getContatto(),
							currentListItem.getContatto(),
							currentListItem.getIdContatto(), null,
							currentListItem.getFotoUtente());
				}
				Utils.setCurrentFriend(elem);

				String ownerId;
				// Event "C" rows open content owned by the contact; every other event uses the
				// user's own id.
				if (contentEvent.equals("C"))
					ownerId = currentListItem.getIdContatto();
				else
					ownerId = myId;

				String nomeRaccolta = currentListItem.getNomeRaccolta();
				String idRaccolta = currentListItem.getIdRaccolta();
				String idContenuto = currentListItem.getIdContenuto();
				// Event "M" rows open the variant that also gets the contact id and sender as
				// giver.
				if (contentEvent.equals("M")) {
					String regaloOwnerId = currentListItem.getIdContatto();
					GalleryUtils.openGalleryDetailImageRegaloPerMe(tabApp,
							idRaccolta, ownerId, regaloOwnerId,
							currentListItem.getSender(), orderBy, idContenuto);
				} else
					GalleryUtils.openGalleryDetailImage(tabApp, idRaccolta,
							nomeRaccolta, ownerId, orderBy, idContenuto);

			} else if (contentType.equals("A")) {
				ContactElem elem = DetailMode
						.getContactFromId(currentListItem.getIdContatto());
				if (elem == null) {
					elem = new ContactElem(tabApp.getApplicationContext());
					elem.setData(currentListItem.getNome(),
							currentListItem.getContatto(),
							currentListItem.getContatto(),
							currentListItem.getIdContatto(), null,
							currentListItem.getFotoUtente());
				}
				Utils.setCurrentFriend(elem);
				// ottengo l'elenco dei contenuti di un album selezionato (se ce
				// ne sono)
				pd = ProgressDialog.show(tabApp, "",
						getString(R.string.albumlistactivity_loading));
				// The album list is requested for the contact or the user according to the event,
				// and getAudioFile starts the player with the result.
				GetItemListAlbumTask importTask;
				if (contentEvent.equals("C"))
					importTask = new GetItemListAlbumTask(getAudioFile, tabApp
							.getApplicationContext(),
							currentListItem.getIdContatto(), "a", orderBy,
							currentListItem.getIdRaccolta(), false);
				else
					importTask = new GetItemListAlbumTask(getAudioFile, tabApp
							.getApplicationContext(), myId, "a", orderBy,
							currentListItem.getIdRaccolta(), false);
				importTask.execute();
			} else if (contentType.equals("V")) {
				GalleryUtils.playVideo(tabApp, currentListItem.getUri());
			} else if (contentType.equals("D")) {

				// reperisco il link del file ottenuto dal server
				String url = contentUri;

				if (!url.startsWith("http://")) {
					try {
						url = Utils.getContentBaseUrl()
								+ DownloadManager.getToken() + url;
					} catch (AuthenticationException e) {
						Utils.logError(
								"Errore durante il reperimento del token, per modificare la url",
								e);
					}
				}
				// estraggo estensione e tipo dal link
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);

				if (mimeType == null)
					mimeType = "*/*";

				// creo l'intent per aprire il file; diverso dall'intent usato
				// per riprodurre i contenuti multimediali
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					this.startActivity(intent);
				}

				catch (ActivityNotFoundException anf) {
					// With no app for the type, the file is opened from cache or offered for
					// download.
					manageActivityNotFound(mimeType, url, extension);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else {
			// Collection rows open the collection screen for their type, after setting the current
			// friend as the single-item branch does.
			final DirectoryElem directoryElem = new DirectoryElem(
					tabApp.getApplicationContext());
			directoryElem.setNomeAlbum(currentListItem.getNomeRaccolta());
			directoryElem.setIdDir(currentListItem.getIdRaccolta());

			ContactElem contactElem = DetailMode
					.getContactFromId(currentListItem.getIdContatto());
			if (contactElem == null) {
				contactElem = new ContactElem(tabApp.getApplicationContext());
				contactElem.setData(currentListItem.getNome(),
						currentListItem.getContatto(),
						currentListItem.getContatto(),
						currentListItem.getIdContatto(), null,
						currentListItem.getFotoUtente());
			}
			Utils.setCurrentFriend(contactElem);

			if (contentType.equals("RI")) {
				Utils.log("---//--- click foto collection...");

				MediaPlayerSingleton.getInstance().setImageAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setImageIsMine(true);
				MediaPlayerSingleton.getInstance().setImageGallery(null);

				String ownerId;
				// isIWantIt is false only for event "M" rows, which open the variant that also
				// gets the giver.
				boolean isIWantIt = true;
				if (contentEvent.equals("C"))
					ownerId = currentListItem.getIdContatto();
				else
					ownerId = myId;
				if (contentEvent.equals("M"))
					isIWantIt = false;

				if (contentEvent.equals("C")) {
				}

				String folderName = currentListItem.getNomeRaccolta();
				if (folderName != null && folderName.trim().length() > 0) {
				}

				if (contentEvent.equals("M")) {
					String regaloOwnerId = currentListItem.getIdContatto();
					String regaloOwnerName = currentListItem.getSender();
					GalleryUtils.openGalleryCollectionRegaloPerMe(tabApp,
							directoryElem, ownerId, regaloOwnerId,
							regaloOwnerName, isIWantIt, "i");
				}
				else
					GalleryUtils.openGalleryCollection(tabApp, directoryElem,
							ownerId, "i");
			} else if (contentType.equals("RV")) {
				Utils.log("---//--- click video collection...");

				MediaPlayerSingleton.getInstance().setVideoAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setVideoIsMine(true);
				MediaPlayerSingleton.getInstance().setVideoPlaylist(null);

				String ownerId;
				boolean isIWantIt = true;
				if (contentEvent.equals("C"))
					ownerId = currentListItem.getIdContatto();
				else
					ownerId = myId;
				if (contentEvent.equals("M"))
					isIWantIt = false;

				if (contentEvent.equals("C")) {
				}

				String folderName = currentListItem.getNomeRaccolta();
				if (folderName != null && folderName.trim().length() > 0) {
				}

				if (contentEvent.equals("M")) {
					String regaloOwnerId = currentListItem.getIdContatto();
					String regaloOwnerName = currentListItem.getSender();
					GalleryUtils.openGalleryCollectionRegaloPerMe(tabApp,
							directoryElem, ownerId, regaloOwnerId,
							regaloOwnerName, isIWantIt, "v");
				} else
					GalleryUtils.openGalleryCollection(tabApp, directoryElem,
							ownerId, "v");
			} else if (contentType.equals("RA")) {
				Utils.log("---//--- click audio collection...");

				// Audio collections also start loading their cover and open the playlist activity
				// with the album id; event "C" adds the advise flag and event "M" adds the owner.
				directoryElem.setType("a");
				directoryElem.setThumbnailUrl(currentListItem.getThumbnail());
				directoryElem.asyncDownloadCover();

				MediaPlayerSingleton.getInstance().setTmpAudioAlbum(
						directoryElem);
				MediaPlayerSingleton.getInstance().setAudioIsMine(true);
				MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);

				currentIdRaccolta = currentListItem.getIdRaccolta();
				Intent i = new Intent(tabApp, AudioPlaylistActivity.class);
				if (contentEvent.equals("C")) {
					i.putExtra("userId", currentListItem.getIdContatto());
				} else
					i.putExtra("userId", myId);
				if (contentEvent.equals("M")) {
					i.putExtra("ownerUserId", currentListItem.getIdContatto());
					i.putExtra("fromPerMe", true);
				}

				if (contentEvent.equals("C")) {
					i.putExtra("fromPerMeAdvise", true);
				}

				i.putExtra("fromPerMePlay", true);
				i.putExtra("idAlbum", currentIdRaccolta);
				startActivity(i);
			} else if (contentType.equals("RD")) {
				directoryElem.setType("d");
				MediaPlayerSingleton.getInstance().setDocAlbum(directoryElem);

				currentIdRaccolta = currentListItem.getIdRaccolta();

				// Document collections always pass the contact id as both owner and user, whatever
				// the event.
				Intent i = new Intent(tabApp, SingleDocCollectionActivity.class);
				i.putExtra("ownerUserId", currentListItem.getIdContatto());
				i.putExtra("userId", currentListItem.getIdContatto());

				i.putExtra("name", contentCollectionName);
				i.putExtra("fromPerMe", true);
				i.putExtra("fromPerMePlay", true);
				startActivity(i);
			}
		}
	}

	/**
	 * Used when no app can open a document URL. A cached copy is opened directly; otherwise the
	 * user may download it and is told through a notification that opens the downloaded file.
	 */
	public void manageActivityNotFound(final String mimeType,
			final String url, String extension) {

		File f = null;
		try {
			f = DownloadManager.getContentFromCacheNullIfAny(url, extension);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (f == null) {// se il file non è in cache lo scarico e mostro notifica
			AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
			builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
					.setMessage(getString(R.string.open_doc_text))
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// download
									Handler downloadHandler = new Handler() {
										public void handleMessage(Message msg) {
											if (msg.arg1 == 1) {
												// creo link
												String filePath = (String) msg.obj;
												String uri = "file://"
														+ filePath;

												// creo l'intent per lanciare
												// l'Activity
												Intent notificationIntent = new Intent(
														Intent.ACTION_VIEW);
												notificationIntent.setDataAndType(
														Uri.parse(uri),
														mimeType);
												notificationIntent
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

												// creo pending intent
												PendingIntent contentIntent = PendingIntent
														.getActivity(tabApp, 0,
																notificationIntent,
																0);
												// The notification id is fixed, so a later finished
												// download replaces the earlier notification rather
												// than adding another.
												Notification notification = NotificationUtil
														.createNotification(
																tabApp.getApplicationContext(),
																contentIntent,
																"TIM Cloud - documenti",
																"Il file è stato scaricato con successo.",
																R.drawable.uploader_not_icn);
												((NotificationManager) tabApp
														.getSystemService(Context.NOTIFICATION_SERVICE))
														.notify(341283366,
																notification);

											} else {
												// Avviso che c'è stato un errore
												Toast.makeText(
														tabApp.getApplicationContext(),
														getString(R.string.open_doc_error),
														Toast.LENGTH_LONG)
														.show();
											}
										}
									};
									DownloadGenericFileTask task = new DownloadGenericFileTask(
											downloadHandler,
											tabApp.getApplicationContext(), url);
									task.execute();
								}
							})
					.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			// se esiste il file, avvio il viewer
			// creo link
			String uri = "file://" + f.getAbsolutePath();

			// creo l'intent per lanciare l'Activity
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setDataAndType(Uri.parse(uri), mimeType);

			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(notificationIntent);
		}

	}

	/**
	 * Asks the owner for a recommended item or collection. Both outcomes only show the server
	 * text; the row stays.
	 */
	public void wantItem(final ForMeElem currentListItem) {
		Handler wantHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(), msgHandler,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(tabApp.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_LONG).show();
				}
			}
		};
		final RequestItemTask task;
		if (currentListItem.getTipoContenuto().contains("R"))
			task = new RequestItemTask(wantHandler, tabApp
					.getApplicationContext(),
					currentListItem.getIdRaccolta(), true, currentListItem
							.getTipoContenuto().substring(1));
		else
			task = new RequestItemTask(wantHandler, tabApp
					.getApplicationContext(),
					currentListItem.getIdContenuto(), false,
					currentListItem.getTipoContenuto());
		pd = ProgressDialog.show(tabApp, "",
				getString(R.string.operation_loading));
		task.execute();
	}

	/**
	 * Removes a row from the current tab's cache after an action and redraws the tab, or its empty
	 * text when nothing remains.
	 */
	public void refreshListView(ForMeElem currentElem) {
		Utils.log("**refreshListView** currentElem position = "
				+ currentElem.getPosition());
		Utils.log("**refreshListView** currentElem idNotifica = "
				+ currentElem.getIdNotifica());
		Utils.log("**refreshListView** currentElem idContenuto = "
				+ currentElem.getIdContenuto());
		Utils.log("**refreshListView** currentElem idRaccolta = "
				+ currentElem.getIdRaccolta());
		// The paging state is kept, since removing an entry says nothing about later pages.
		boolean wasComplete = listContentComplete;
		// Removal relies on ForMeElem equality, and only the current tab's cache is changed.
		if (currentIndex == 0) {
			newdataRegali.remove(currentElem);
			if (newdataRegali.isEmpty())
				setListViewDataVuota(currentIndex);
			else
				setListViewData(newdataRegali, currentIndex);
		} else if (currentIndex == 1) {
			newdataRichieste.remove(currentElem);
			if (newdataRichieste.isEmpty())
				setListViewDataVuota(currentIndex);
			else
				setListViewData(newdataRichieste, currentIndex);
		} else if (currentIndex == 2) {
			newdataLike.remove(currentElem);
			if (newdataLike.isEmpty())
				setListViewDataVuota(currentIndex);
			else
				setListViewData(newdataLike, currentIndex);
		}
		// setListViewData judges paging by the remaining count. For example, deleting one of 20
		// rows leaves 19, which would mark the list complete; restoring the flag keeps the footer
		// and paging.
		listContentComplete = wasComplete;
		footer.setVisibility(listContentComplete ? View.GONE : View.VISIBLE);
		// Rimuovo la cache delle chiamate di rete di webservice riguardanti la
		// parte di PerMe
		try {
			String token = AuthenticationProxy.getSimpleToken();
			String filtro = null;
			if (currentIndex == 0)
				filtro = "M";
			else if (currentIndex == 1)
				filtro = "V";
			else if (currentIndex == 2)
				filtro = "L";
			// Drops the cached first page for the tab's filter, so the next load shows the list
			// without the removed row.
			String invalidUrl = "/resources/ForMeSrv/getContentsForMe";
			Dictionary<String, String> requestParams = new Hashtable<String, String>();

			requestParams.put("token", token);
			requestParams.put("limitFrom", "0");
			requestParams.put("limitTo", Integer.toString(20));
			requestParams.put("filtro", filtro);
			DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the current tab's first page after dropping its cache. The response goes to
	 * getForMeHandler, which replaces the tab's cache.
	 */
	public void refreshPerMeListView(boolean progressOn) {
		String filtro = null;
		if (currentIndex == 0)
			filtro = "M";
		else if (currentIndex == 1)
			filtro = "V";
		else if (currentIndex == 2)
			filtro = "L";
		// Rimuovo la cache delle chiamate di rete di webservice riguardanti la
		// parte di PerMe
		try {
			String token = AuthenticationProxy.getSimpleToken();
			String invalidUrl = "/resources/ForMeSrv/getContentsForMe";
			Dictionary<String, String> requestParams = new Hashtable<String, String>();

			requestParams.put("token", token);
			requestParams.put("limitFrom", "0");
			requestParams.put("limitTo", Integer.toString(20));
			requestParams.put("filtro", filtro);
			DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
		} catch (Exception e) {
		}

		// Empties the working list at once; it is refilled when the response arrives.
		newdata.removeAll(newdata);
		GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler,
				tabApp.getApplicationContext(), "0", Integer.toString(20),
				filtro);
		// With progressOn a loading dialog is shown; without it the task skips the cache.
		if (progressOn) {
			pd = ProgressDialog.show(tabApp, "",
					getString(R.string.permeactivity_refresh), true);
		} else {
			importTask.setUseCache(false);
		}
		importTask.execute();
	}

	/**
	 * Builds the last-update line from "perme_last_upd", or "Mai" when no full load with inRefresh
	 * set has stored it.
	 */
	private String getLastUpdateList() {
		SharedPreferences prefs = tabApp.getApplicationContext()
				.getSharedPreferences("timcloud_prefs", 0);
		String lstUpd = "Ultimo aggiornamento: "
				+ prefs.getString("perme_last_upd", "Mai");
		return lstUpd;
	}

	// **************************************** OPTION MENU
	// ****************************

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The refresh item reloads with a progress dialog; the home item navigates up from the
	 * activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_refresh) {
			refreshPerMeListView(true);
		} else if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(tabApp);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/***************************************** OPTION MENU ***************************/

	private void manageBgThumb(String url) {
		// A null URL changes nothing. Any failure while loading or drawing the cover is swallowed,
		// so the background simply stays as it was.
		if (url != null) {
			try {
				currentBgUrl = url;
				GalleryImageSingleton imageSingleton = GalleryImageSingleton
						.getInstance();
				// The activity is added as observer before the cover is asked for, so a cover that
				// loads later is announced; if getCover returns a drawable at once, the observer
				// is removed and the cover applied here.
				imageSingleton.addObserver(tabApp);
				BitmapDrawable bd = (BitmapDrawable) imageSingleton.getCover(url);

				if (bd != null) {
					imageSingleton.deleteObserver(tabApp);

					Bitmap b = bd.getBitmap();
					Bitmap bit = null;

					// The cover bitmap goes through AdaptiveBackgroundTexture at its own size, and
					// the result becomes the container's background.
					bit = (new AdaptiveBackgroundTexture(b, b.getWidth(), b
							.getHeight())).load(null);

					ll.setBackgroundDrawable(new BitmapDrawable(getResources(),
							bit));
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Applies a cover announced by GalleryImageSingleton when its URL is the one last asked for,
	 * then stops observing. Other URLs and any failure leave the background as it was.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			GalleryImageBean bean = (GalleryImageBean) data;

			if (currentBgUrl != null && currentBgUrl.equals(bean.getUrl())) {
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable draw = (BitmapDrawable) bean.getDrawable();
				Bitmap b = draw.getBitmap();
				Bitmap bit = (new AdaptiveBackgroundTexture(b, b.getWidth(), b
						.getHeight())).load(null);

				ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bit));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes this fragment from the image singleton's observers, ignoring any failure, before the
	 * object is reclaimed.
	 */
	@Override
	protected void finalize() throws Throwable {
		Utils.log("PerMeActivity: finalize");
		try {
			// Elimino eventuale oggetto che e' stato settato su questo
			// callback
			GalleryImageSingleton.getInstance().deleteObserver(this);
		} catch (Exception ex) {
		}
		super.finalize();
		Utils.log("#PerMeActivity finalize");
	}

	/**
	 * Posts to bgHandler, so the background switch runs on the thread that created the fragment.
	 */
	public void surfaceCreated() {
		bgHandler.sendEmptyMessage(0);
	}

	/**
	 * Appends a page to the adapter set by the last setListViewData, so it must only run after a
	 * first page has been rendered.
	 */
	public void refreshData(ArrayList<ForMeElem> listdata) {
		// The tab's cache keeps every page, so a tab switch or a deletion shows them all again.
		if (currentIndex == 0)
			newdataRegali.addAll(listdata);
		else if (currentIndex == 1)
			newdataRichieste.addAll(listdata);
		else if (currentIndex == 2)
			newdataLike.addAll(listdata);
		ListItemContainer<ForMeElem> listdataContainer = new ListItemContainer<ForMeElem>();
		for (int j = 0; j < listdata.size(); j++) {
			listdataContainer.addData(listdata.get(j));
		}
		Map<String, ArrayList<ForMeElem>> sortedContacts = listdataContainer
				.getSortedDataPerMe();

		addToAdapter(sortedContacts, adapter);
		adapter.notifyDataSetChanged();
		adapter.setLoadImg(true);
		perMeList.invalidateViews();

		// A short page closes paging for good; a full page of 20 leaves it open for the next
		// scroll.
		if (listdata.size() < 20) {
			listContentComplete = true;
			footer.setVisibility(View.GONE);
		}
		inRefresh = false;
	}

	/**
	 * Adds rows to an existing adapter with the same day ordering as makeAdapter. A day already
	 * shown gets the rows appended to its section; a new day adds a section.
	 */
	public <T extends ListItemInterface> void addToAdapter(
			Map<String, ArrayList<ForMeElem>> sortedObjects,
			PerMeSeparatedListAdapter adapter) {

		ArrayList<ForMeElem> data = new ArrayList<ForMeElem>();
		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		ArrayList<ForMeElem> section;
		List<String> list = new ArrayList<String>();

		while (iter.hasNext()) {
			String key = iter.next();
			list.add(key);
		}
		Collections.sort(list, Collections.reverseOrder());

		for (int i = 0; i < list.size(); i++) {
			String label = list.get(i);
			section = sortedObjects.get(label);
			Collections.sort(section, Collections.reverseOrder());

			String formattedDate = adjustDateFormat(label);
			// Sections are matched by their formatted header, so rows of the same day fetched on
			// different pages end up in one section.
			if (adapter.existSection(formattedDate))
				adapter.addToExistSection(formattedDate,
						new ArrayAdapter<ForMeElem>(tabApp
								.getApplicationContext(),
								R.layout.per_me_list_item,
								R.id.per_me_list_header, section));
			else
				adapter.addSection(formattedDate, new ArrayAdapter<ForMeElem>(
						tabApp.getApplicationContext(),
						R.layout.per_me_list_item, R.id.per_me_list_header,
						section));
		}
	}

	/**
	 * First-load entry point. On first access it sizes the buttons and picks the starting tab from
	 * the counters; on first start it clears the notification, records a view time, resets the
	 * counters and loads that tab.
	 */
	public void refreshData() {
		if (firstAccess) {
			firstAccess = false;
			LinearLayout regali = (LinearLayout) mView
					.findViewById(R.id.button1);
			LinearLayout richieste = (LinearLayout) mView
					.findViewById(R.id.button2);
			LinearLayout like = (LinearLayout) mView.findViewById(R.id.button3);
			LinearLayout llImgCont1 = (LinearLayout) mView
					.findViewById(R.id.llImgCont1);
			LinearLayout llImgCont2 = (LinearLayout) mView
					.findViewById(R.id.llImgCont2);
			LinearLayout llImgCont3 = (LinearLayout) mView
					.findViewById(R.id.llImgCont3);
			ImageView imgRegali = (ImageView) mView.findViewById(R.id.img1);
			ImageView imgRichieste = (ImageView) mView.findViewById(R.id.img2);
			ImageView imgNotifiche = (ImageView) mView.findViewById(R.id.img3);
			final TextView regaliDescr = (TextView) mView
					.findViewById(R.id.descr1);
			final TextView richiesteDescr = (TextView) mView
					.findViewById(R.id.descr2);
			final TextView likeDescr = (TextView) mView.findViewById(R.id.descr3);
			final TextView regaliTitle = (TextView) mView
					.findViewById(R.id.title1);
			final TextView richiesteTitle = (TextView) mView
					.findViewById(R.id.title2);
			final TextView likeTitle = (TextView) mView
					.findViewById(R.id.title3);
			SharedPreferences prefs = tabApp.getSharedPreferences(
					"timcloud_prefs", 0);
			given = prefs.getInt("givenItemsCounter", 0);
			likes = prefs.getInt("likesCounter", 0);
			wanted = prefs.getInt("wantedCounter", 0);
			
			float fontScale = tabApp.getResources().getDisplayMetrics().density;
			if ((tabApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
			    richiesteTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    regaliTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    likeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    } else if ((tabApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && fontScale <= 1){
			    	richiesteTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    	regaliTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    	likeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			    }
			// The button widths use the containers' measured widths, which is why onCreateView
			// calls this only after the first layout pass.
			LinearLayout.LayoutParams lp;
			lp = (LinearLayout.LayoutParams) richieste.getLayoutParams();
			// Tab 1 opens first only when tab 0 has no news and tab 1 has; tab 2 only when both
			// others have none and it has some; otherwise tab 0. For example, given 0, wanted 0,
			// likes 3 selects tab 2, while given 2 selects tab 0 whatever the others hold.
			if (given == 0 && wanted > 0) {
				lp.width = width - llImgCont1.getWidth()
						- llImgCont3.getWidth();
				currentIndex = 1;
			} else
				lp.width = llImgCont2.getWidth();
			richieste.setLayoutParams(lp);
			lp = (LinearLayout.LayoutParams) like.getLayoutParams();
			if (given == 0 && wanted == 0 && likes > 0) {
				lp.width = width - llImgCont1.getWidth()
						- llImgCont2.getWidth();
				currentIndex = 2;
			} else
				lp.width = llImgCont3.getWidth();
			like.setLayoutParams(lp);
			lp = (LinearLayout.LayoutParams) regali.getLayoutParams();
			if (given == 0
					&& (wanted > 0 || likes > 0)) {
				lp.width = llImgCont1.getWidth();
			} else {
				lp.width = width - llImgCont2.getWidth()
						- llImgCont3.getWidth();
				currentIndex = 0;
			}
			regali.setLayoutParams(lp);

			if (given == 1) {
				regaliDescr.setText(given + " nuovo");
				imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
				regaliDescr.setTextColor(Color.WHITE);
				regaliTitle.setTextColor(Color.WHITE);
			} else if (given == 0)
				imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
			else {
				regaliDescr.setText(given + " nuovi");
				imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
				regaliDescr.setText(given + " nuovi");
				regaliDescr.setTextColor(Color.WHITE);
				regaliTitle.setTextColor(Color.WHITE);
			}
			if (wanted == 1) {
				richiesteDescr.setText(wanted + " nuova");
				imgRichieste
						.setBackgroundResource(R.drawable.perme_icn_richieste_new);
				richiesteDescr.setTextColor(Color.WHITE);
				richiesteTitle.setTextColor(Color.WHITE);
			} else if (wanted == 0)
				imgRichieste
						.setBackgroundResource(R.drawable.perme_btn_richieste);
			else {
				richiesteDescr.setText(wanted + " nuove");
				imgRichieste
						.setBackgroundResource(R.drawable.perme_icn_richieste_new);
				richiesteDescr.setText(wanted + " nuove");
				richiesteDescr.setTextColor(Color.WHITE);
				richiesteTitle.setTextColor(Color.WHITE);
			}
			if (likes == 1) {
				likeDescr.setText(likes + " nuova");
				imgNotifiche
						.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
				likeDescr.setTextColor(Color.WHITE);
				likeTitle.setTextColor(Color.WHITE);
			} else if (likes == 0)
				imgNotifiche
						.setBackgroundResource(R.drawable.perme_btn_notifiche);
			else {
				likeDescr.setText(likes + " nuove");
				imgNotifiche
						.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
				likeDescr.setText(likes + " nuove");
				likeDescr.setTextColor(Color.WHITE);
				likeTitle.setTextColor(Color.WHITE);
			}
		}
		// Runs once until setFirstStart or clearMemory set the flag again.
		if (firstStart) {
			firstStart = false;

			int notificationId = 20002;
			NotificationManager notificationManager = (NotificationManager) tabApp
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);

			// The view time is written off the main thread, to the remote service when one is
			// bound and otherwise to the local database. A missing "PendingNotificaPerMe" reads as
			// false, so nothing is removed then.
			new Thread(new Runnable() {
				public void run() {
					// Aggiorno il timestamp sull'app
					long time = System.currentTimeMillis();
					Date date = new Date(time);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String timestamp = sdf.format(date);

					// riporto sul service la visione della notifica
					IContactService remote = tabApp.getRemoteService();
					if (remote == null) {
						ContactDbAdapter adapter = new ContactDbAdapter(tabApp
								.getApplicationContext());
						try {
							adapter.open();
							adapter.putPreference("timestamp", timestamp);

							if (Boolean.valueOf(adapter
									.getPreference("PendingNotificaPerMe"))) {
								adapter.removePreference("PendingNotificaPerMe");
							}
						} catch (Exception e) {
						} finally {
							try {
								adapter.close();
							} catch (Exception ex) {
							}
						}
					} else {
						try {
							remote.putPreference("timestamp", timestamp);
							if (Boolean.valueOf(remote
									.getPreference("PendingNotificaPerMe"))) {
								remote.removePreference("PendingNotificaPerMe");
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

			SharedPreferences prefs = tabApp.getSharedPreferences(
					"timcloud_prefs", 0);
			SharedPreferences.Editor edit = prefs.edit();
			String filtro = null;
			boolean useCache = true;
			// Tab widget child 1 is the tab that holds this screen, and its label is set to "PER
			// ME".
			TextView title = (TextView) tabApp.getmTabHost()
					.getTabWidget().getChildTabViewAt(1)
					.findViewById(R.id.tabsText);
			title.setText("PER ME");

			// The starting tab's stored counter is removed, its flipper child shown and its
			// first-start flag cleared, so a later click on it reuses the cache instead of loading
			// again.
			if (currentIndex == 0) {
				filtro = "M";
				edit.remove("givenItemsCounter");
				mFlipper.setDisplayedChild(0);
				firstStartRegali = false;
				if (given > 0)
					useCache = false;
			} else if (currentIndex == 1) {
				filtro = "V";
				edit.remove("wantedCounter");
				mFlipper.setDisplayedChild(1);
				firstStartNotifiche = false;
				if (wanted > 0)
					useCache = false;
			} else if (currentIndex == 2) {
				filtro = "L";
				edit.remove("likesCounter");
				mFlipper.setDisplayedChild(2);
				firstStartLike = false;
				if (likes > 0)
					useCache = false;
			}
			edit.commit();

			pd = ProgressDialog.show(tabApp, "",
					getString(R.string.permeactivity_loading), true);
			GetContentForMeTask importTask = new GetContentForMeTask(
					getForMeHandler, tabApp.getApplicationContext(), "0",
					Integer.toString(20), filtro);
			// The cache is skipped only when the starting tab's counter reports news.
			importTask.setUseCache(useCache);
			importTask.execute();

			// Faccio reset anche lato server
			Handler h = new Handler() {
				public void handleMessage(Message msg) {
				}
			};
			ResetCountersTask task2 = new ResetCountersTask(h,
					tabApp.getApplicationContext(), filtro);
			task2.execute();
		}
	}

	/**
	 * Sets all four first-start flags, so the next refreshData starts over and every tab reloads
	 * on its next visit.
	 */
	public void setFirstStart(boolean val) {
		firstStart = val;
		firstStartLike = val;
		firstStartNotifiche = val;
		firstStartRegali = val;
	}

	/**
	 * Re-reads the counters and redraws the icons and labels. Each tab with news gets its
	 * first-start flag back, so visiting it loads from the server.
	 */
	public void resetValues() {
		SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs",
				0);
		given = prefs.getInt("givenItemsCounter", 0);
		likes = prefs.getInt("likesCounter", 0);
		wanted = prefs.getInt("wantedCounter", 0);

		LinearLayout layout1 = (LinearLayout) mView.findViewById(R.id.button1);
		LinearLayout layout2 = (LinearLayout) mView.findViewById(R.id.button2);
		LinearLayout layout3 = (LinearLayout) mView.findViewById(R.id.button3);
		ImageView imgRegali = (ImageView) mView.findViewById(R.id.img1);
		ImageView imgRichieste = (ImageView) mView.findViewById(R.id.img2);
		ImageView imgNotifiche = (ImageView) mView.findViewById(R.id.img3);
		LinearLayout llImgCont1 = (LinearLayout) mView.findViewById(R.id.llImgCont1);
		LinearLayout llImgCont2 = (LinearLayout) mView.findViewById(R.id.llImgCont2);
		LinearLayout llImgCont3 = (LinearLayout) mView.findViewById(R.id.llImgCont3);
		final TextView regaliDescr = (TextView) mView.findViewById(R.id.descr1);
		final TextView richiesteDescr = (TextView) mView.findViewById(R.id.descr2);
		final TextView likeDescr = (TextView) mView.findViewById(R.id.descr3);
		final TextView regaliTitle = (TextView) mView.findViewById(R.id.title1);
		final TextView richiesteTitle = (TextView) mView.findViewById(R.id.title2);
		final TextView likeTitle = (TextView) mView.findViewById(R.id.title3);
		// Tabs without news keep their flags, so they still show their cached rows.
		if (given > 0)
			firstStartRegali = true;
		if (wanted > 0)
			firstStartNotifiche = true;
		if (likes > 0)
			firstStartLike = true;

		if (given == 1) {
			regaliDescr.setText(given + " nuovo");
			imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
			regaliDescr.setTextColor(Color.WHITE);
			regaliTitle.setTextColor(Color.WHITE);
		} else if (given == 0)
			imgRegali.setBackgroundResource(R.drawable.perme_btn_regali);
		else {
			regaliDescr.setText(given + " nuovi");
			imgRegali.setBackgroundResource(R.drawable.perme_icn_regali_new);
			regaliDescr.setText(given + " nuovi");
			regaliDescr.setTextColor(Color.WHITE);
			regaliTitle.setTextColor(Color.WHITE);
		}
		if (wanted == 1) {
			richiesteDescr.setText(wanted + " nuova");
			imgRichieste.setBackgroundResource(R.drawable.perme_icn_richieste_new);
			richiesteDescr.setTextColor(Color.WHITE);
			richiesteTitle.setTextColor(Color.WHITE);
		} else if (wanted == 0)
			imgRichieste.setBackgroundResource(R.drawable.perme_btn_richieste);
		else {
			richiesteDescr.setText(wanted + " nuove");
			imgRichieste.setBackgroundResource(R.drawable.perme_icn_richieste_new);
			richiesteDescr.setText(wanted + " nuove");
			richiesteDescr.setTextColor(Color.WHITE);
			richiesteTitle.setTextColor(Color.WHITE);
		}
		if (likes == 1) {
			likeDescr.setText(likes + " nuova");
			imgNotifiche.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
			likeDescr.setTextColor(Color.WHITE);
			likeTitle.setTextColor(Color.WHITE);
		} else if (likes == 0)
			imgNotifiche.setBackgroundResource(R.drawable.perme_btn_notifiche);
		else {
			likeDescr.setText(likes + " nuove");
			imgNotifiche.setBackgroundResource(R.drawable.perme_icn_notifiche_new);
			likeDescr.setText(likes + " nuove");
			likeDescr.setTextColor(Color.WHITE);
			likeTitle.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Animates a view's LinearLayout width and height between two sizes; the view's layout params
	 * must be LinearLayout.LayoutParams.
	 */
	public class ResizeAnimation extends Animation {

		private float mToWidth;
		private float mFromWidth;

		private float mToHeight;
		private float mFromHeight;

		private View mView;

		public ResizeAnimation(View v, float fromWidth, float fromHeight,
				float toWidth, float toHeight) {
			mToHeight = toHeight;
			mToWidth = toWidth;
			mFromHeight = fromHeight;
			mFromWidth = fromWidth;
			mView = v;
			// Every tab switch therefore takes 200 ms, and the flip and load wait for it to end.
			setDuration(200);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Both sizes move linearly with interpolatedTime. For example, from 120 to 480 wide at
			// 0.5 gives 300, and the view lays out again each frame.
			float height = (mToHeight - mFromHeight) * interpolatedTime
					+ mFromHeight;
			float width = (mToWidth - mFromWidth) * interpolatedTime
					+ mFromWidth;
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mView.getLayoutParams();
			p.height = (int) height;
			p.width = (int) width;
			mView.requestLayout();
		}
	}

	/**
	 * Label for the first counter: 1 gives "1 nuovo", 0 gives "0 nuovi", 5 gives "5 nuovi".
	 */
	private String getRegaliText() {
		String result = "";
		if (given == 1)
			result = given + " nuovo";
		else if (given == 0)
			result = "0 nuovi";
		else
			result = given + " nuovi";
		return result;
	}

	/**
	 * Label for the second counter: 1 gives "1 nuova", 0 gives "0 nuove", 4 gives "4 nuove".
	 */
	private String getRichiesteText() {
		String result = "";
		if (wanted == 1)
			result = wanted + " nuova";
		else if (wanted == 0)
			result = "0 nuove";
		else
			result = wanted + " nuove";
		return result;
	}

	/**
	 * Label for the third counter, with the same forms as the second: 1 gives "1 nuova", others
	 * the plural.
	 */
	private String getLikeText() {
		String result = "";
		if (likes == 1)
			result = likes + " nuova";
		else if (likes == 0)
			result = "0 nuove";
		else
			result = likes + " nuove";
		return result;
	}

	/**
	 * Called by MemorySaver while paused. New empty lists replace the caches and all first-start
	 * flags are set, so each tab reloads from the server on its next visit; the adapter in use is
	 * left alone.
	 */
	@Override
	public void clearMemory() {
		newdata = new ArrayList<ForMeElem>();
		newdataRegali = new ArrayList<ForMeElem>();
		newdataRichieste = new ArrayList<ForMeElem>();
		newdataLike = new ArrayList<ForMeElem>();
		firstStart = true;
		firstStartLike = true;
		firstStartNotifiche = true;
		firstStartRegali = true;
	}
}
