/*
 * Shows a paged news feed in a ListView inside the TabApp tab host. The rows come from
 * NewsSingleton's shared list, a header shows three recent events, and the background is derived
 * from the first item's thumbnail. refreshData starts a full load, or a reload throttled to one
 * per minute, and scrolling to the bottom requests the next page held in wnCounter. The inRefresh
 * flag blocks duplicate page requests, and listContentComplete stops paging and hides the footer.
 * Thumbnails come from GalleryImageSingleton, either at once from getCover or later through
 * Observer updates matched by URL. While paused the fragment listens to MemorySaver, and its
 * clearMemory, like onLowMemory, empties the feed unless tab index 2 is current.
 */
package it.ixdevex.timcloud.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.app.App;
import com.lanbetec.media.AdaptiveBackgroundTexture;
import com.lanbetec.media.DetailMode;
import com.lanbetec.media.GridLayer;
import com.lanbetec.media.RenderView;

import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.WhatsNewUserStatusActivity;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.NewsAdapter;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.data.NewsSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.uploader.memorymanagement.ClearMemoryCallBack;
import it.ixdevex.timcloud.uploader.memorymanagement.MemorySaver;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timcloud.view.UpdatableImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer to receive images finished by GalleryImageSingleton, and ClearMemoryCallBack
 * so MemorySaver can ask it to drop the feed while it is in the background.
 */
@SuppressLint("NewApi")
public class WhatsNewFragment extends Fragment implements Observer, ClearMemoryCallBack {		

	private static final String LOG_TAG = "WhatsNewFragment";
	
	/**
	 * Shared feed store: its data list backs both the adapter and the header, and onStop locks on
	 * it while unbinding drawables.
	 */
	NewsSingleton newsSingleton = NewsSingleton.getInstance();
	/**
	 * pd covers a long-press request and is dismissed by that request's response handler; loading
	 * covers the first load and manual refresh and is dismissed by setListViewData, refreshAdapter
	 * and networkError.
	 */
	private ProgressDialog pd, loading;
	/**
	 * Progress row added once at the bottom of the list; it is visible while listContentComplete
	 * is false.
	 */
	private View footer;
	private NewsAdapter adapter;
	/**
	 * True until refreshData has done a full reset; clearData sets it again, so the next
	 * refreshData reloads from scratch.
	 */
	private boolean firstRefresh;
	/**
	 * Time in milliseconds of the last load started by refreshData, used for the 60-second
	 * throttle.
	 */
	private long lastCall;
	private RenderView mRenderView;
	private TextView textEmpty;
	private App mApp;		
	/**
	 * Built lazily by setListViewData only when the feed has rows; setListViewDataVuota resets it
	 * to null.
	 */
	private HeaderLastEvent headerview;
	private ListView newsList;
	/**
	 * Owner or sender id passed to the screens opened from a row; openItem overwrites it on each
	 * tap.
	 */
	private String userId = "";
	private String currIdAudioAlbum = "";
	private TabApp tabApp;	
	private RelativeLayout refreshElement;	
	private GridLayer bgLayer;
	private SharedPreferences prefs;
	/**
	 * Number of the last page requested; page 1 is the first, scrolling raises it, and
	 * networkError lowers it again.
	 */
	private int wnCounter = 1;		
	/**
	 * When true no further pages are requested and the footer is hidden.
	 */
	private boolean listContentComplete = false;
	/**
	 * Guards against a second page request while one is still running.
	 */
	private boolean inRefresh = false;
	/**
	 * Set once the footer has been added, so later setListViewData calls do not add a second one.
	 */
	private boolean boolProva = false;
	/**
	 * URL whose image the fragment waits for to paint the background; update() ignores beans with
	 * any other URL.
	 */
	private String currentBgUrl;	
	
	private View mView;	
	

	/**
	 * Inflates the layout, caches the host and its preferences, sets a random blurred background
	 * and registers with the news singleton; the list is filled later by setListViewData.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.whats_new, container, false);				
		
		// The host activity must be a TabApp, since any other host fails this cast.
		tabApp = (TabApp) getActivity();	
		
		prefs = tabApp.getSharedPreferences(
			"timcloud_prefs", Context.MODE_PRIVATE);
		
		// Must run after mView and tabApp are assigned, because it reads both.
		setCloudBackground();
		
		newsSingleton.setContext(this, tabApp.getRemoteService());	
		
		textEmpty = (TextView)mView.findViewById(R.id.whatsnewempty);
		// Stays hidden until setListViewDataVuota finds the adapter empty.
		textEmpty.setVisibility(View.GONE);	
		
		Utils.log("What's new fragment onCreateView");
		
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log("What's new fragment onCreate");
		
		// Makes the first refreshData call take the full reset path.
		firstRefresh = true;		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Stops listening for memory pressure while the fragment is visible; onPause registers
		// again, so clearMemory only reaches it in the background.
		MemorySaver.getInstance().removeListener(this);		
		
		Utils.log("What's new fragment onStart");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		Utils.log("What's new fragment onActivityCreated");
	
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters from both MemorySaver and the image cache so neither calls back into a
		// destroyed fragment.
		MemorySaver.getInstance().removeListener(this);	
		
		try{
			// An exception from unregistering is swallowed so that destruction goes on.
			GalleryImageSingleton.getInstance().deleteObserver(this);
		} catch (Exception e) {
			//Non fa niente!
		}			
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		Utils.log("What's new fragment onStop");
		
		// Holding the singleton's monitor keeps this teardown from overlapping other code that
		// locks the same object.
		synchronized (newsSingleton) {

			// Clears the background drawable callbacks across the whole container tree, so those
			// drawables no longer refer to these views.
			unbindDrawables(mView.findViewById(R.id.main_container));
			System.gc();
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MemorySaver.getInstance().removeListener(this);
		
		Utils.log("What's new fragment onResume");
	}

	@Override
	public void onPause() {
		super.onPause();	
		
		// Paired with the removals in onStart and onResume, so memory callbacks arrive only while
		// paused.
		MemorySaver.getInstance().addListener(this);
		
		Utils.log("What's new fragment onPause");
		
		if (newsList != null) {
			// A synthetic ACTION_CANCEL ends any touch gesture the list is tracking, such as a
			// pressed row, before the fragment goes into the background.
			newsList.dispatchTouchEvent(MotionEvent.obtain(
				SystemClock.uptimeMillis(), 
				SystemClock.uptimeMillis(),
				MotionEvent.ACTION_CANCEL, 
				0, 
				0,
				0));
		}
	}
	
	/**
	 * Walks the view tree depth first; ViewGroups recurse into each child, and every view, leaf or
	 * group, has only its own background handled.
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
	 * Sends the task to the back and finishes the host activity, and always returns true.
	 */
	public boolean backHistory() {
			
		tabApp.moveTaskToBack(true);		
			
		// Reads the same preference file as the prefs field.
		SharedPreferences prefs = 
			tabApp.getSharedPreferences(
				"timcloud_prefs", Context.MODE_PRIVATE);
		
		boolean isPlaying = prefs.getBoolean("playing", false);
		
		// Notification 10001 is cancelled only when the "playing" flag is false, so it stays while
		// that flag is set.
		if (!isPlaying) {
			NotificationManager notificationManager =
				(NotificationManager)tabApp.getSystemService(
					Context.NOTIFICATION_SERVICE);
	
			notificationManager.cancel(10001);
		}		
		
		tabApp.finish();	
		
		return true;
	}	

	/**
	 * Gives the main container a random blurred resource at creation; manageBgThumb later replaces
	 * it once the first item's thumbnail is available.
	 */
	protected void setCloudBackground() {	

		LinearLayout main = 
			(LinearLayout) this.mView.findViewById(R.id.main_container);

		int res_id = Utils.getRandomBlurredBg(
			getActivity().getApplicationContext().getResources(),
			tabApp.getPackageName());

		main.setBackgroundResource(res_id);
		
	}	

	/**
	 * Rebuilds the list from the singleton's current data: each call makes a new NewsAdapter, adds
	 * the footer once, builds the header once when there are rows, and shows the footer while more
	 * pages may follow. Exceptions are only printed.
	 */
	public void setListViewData() {

		Utils.log(">>> setListViewData");
		
		try {			
			
			// Any load in progress ends here, because the data to show has arrived.
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}			

			// Popolamento page
			ArrayList<NewsElem> newElemList = 
				newsSingleton.getData();
			
			adapter = new NewsAdapter(tabApp.getApplicationContext(), this,
					R.string.app_name, newElemList);
			
			newsList = 
				((ListView) mView.findViewById(R.id.newsList));
			
			if (newsList != null) {
				newsList.setVisibility(View.VISIBLE);
				textEmpty.setVisibility(View.GONE);	
				refreshElement = (RelativeLayout)mView.findViewById(
					R.id.pull_to_refresh_header_rel);
				
				// A footer added a second time would show two progress rows, hence the one-time
				// flag.
				if (!boolProva) {
					footer = tabApp.getLayoutInflater().inflate(
						R.layout.footer_list_progress_load, null);
					footer.setId(1);
					newsList.addFooterView(footer);
					boolProva = true;
				}
				
				// A third of the list height becomes the header image width, for example 300 px
				// for a 900 px list; before layout the height, and so the width, is 0.
				int imageWidth = newsList.getHeight() / 3;
				
				// Only the first call with at least one row builds the header; later calls keep
				// it.
				if(headerview == null && newElemList.size() > 0){
					headerview = new HeaderLastEvent(
						getActivity().getApplicationContext(), 
						newElemList, imageWidth);
					
					// Added only when all three slots were filled; since headerview is now
					// non-null, later calls will not add it even if more rows arrive.
					if (headerview.getViewVisibility()) {
						newsList.addHeaderView(headerview);
					}
				}
				
				// The header and footer are added before the adapter is set; with the header
				// shown, adapter positions shift by one, which is why the header's click handler
				// uses posElement plus one.
				newsList.setAdapter(adapter);
				
				if(refreshElement != null){
					refreshElement.setVisibility(View.VISIBLE);
				}				

				// The footer shows the progress row while more pages can still be loaded.
				if (!listContentComplete) {
					Utils.log("WN: footer visibile");
					footer.setVisibility(View.VISIBLE);
				} else {
					footer.setVisibility(View.GONE);
				}

				// Installing the listener here means paging starts only after the first data has
				// been shown.
				newsList.setOnScrollListener(scrollListener);
				
				// The first row's getLdThumbUrl image drives the adaptive background.
				if (newElemList.size() > 0) {
					NewsElem elem = newElemList.get(0);
					manageBgThumb(elem.getLdThumbUrl());
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	/**
	 * Refreshes the existing adapter in place for rows appended to the shared list, hides the
	 * footer once no more pages are expected, and clears inRefresh so scrolling can request the
	 * next page. The adapter and footer must already exist, or a NullPointerException is thrown.
	 */
	public void refreshAdapterElemAdded() {
		adapter.notifyDataSetChanged();
		if (listContentComplete) {
			footer.setVisibility(View.GONE);
		}
		inRefresh = false;
	}

	/**
	 * Stores the refresh time under wn_last_upd, recomputes the header thumbnails, then rebuilds
	 * the list; exceptions after the header step are swallowed.
	 */
	public void refreshAdapter() {
		if(loading != null  && loading.isShowing()){
			loading.dismiss();
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("wn_last_upd", Utils
				.getDataTimeHour());
		editor.commit();
		if (headerview != null)
			headerview.refreshLastElementPreview();
		try {
			adapter.notifyDataSetChanged();
			if (!listContentComplete)
				footer.setVisibility(View.VISIBLE);
			inRefresh = false;
			setListViewData();
		} catch (Exception e) {

		}
	}

	/**
	 * Handles a finished or empty feed: it marks the content complete, takes the header off,
	 * rebuilds the list, and swaps in the empty text when there are no rows.
	 */
	public void setListViewDataVuota() {
		
		Utils.log(">>> WhatsnewActivity - setListViewDataVuota");
		
		listContentComplete = true;
		
		try {			
			// headerview stays non-null while setListViewData runs below, so no new header is
			// built in that call; it is cleared afterwards so a later load can build a fresh one.
			if (newsList != null && headerview != null) {
				newsList.removeHeaderView(headerview);
			}
				
			setListViewData();
			if (newsList != null) {
				// The adapter field counts only news rows, not the header or footer, so an empty
				// feed gives 0.
				if(adapter.getCount() == 0) {
					textEmpty.setVisibility(View.VISIBLE);
					newsList.setVisibility(View.GONE);
				}
				inRefresh = false;
				headerview = null;
			}
		} catch (Exception e) {
			
		}

	}
	
	/**
	 * Shows exm, or a default connection message when it is null, in a dialog. For example, after
	 * a failed request for page 3 the counter drops to 2, so the next scroll asks for page 3
	 * again; it never goes below 1. inRefresh is cleared only by the Ok button.
	 */
	public void networkError(String exm) {
		// A failed page request lets the same page be requested again.
		if (wnCounter > 1)
			wnCounter--;
		Utils.log(">>> WhatsnewActivity - network error");
		if(loading != null  && loading.isShowing()){
			loading.dismiss();
		}
		String txtError = null;
		if (exm == null) {
			txtError = getString(R.string.whatsnewactivity_conn_internet_error);
		}
		else
			txtError = exm;		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Attenzione").setMessage(txtError).setCancelable(true)
				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {					
						inRefresh = false;						
					}
				});
		try{
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception exc) {
			exc.printStackTrace();
		}	

	}
	
	
	/**
	 * The first call, or the first after clearData, resets paging, empties the shared list, shows
	 * the loading dialog with the msgProgress text, clears whatsNewCounter, relabels tab 2 and
	 * starts ResetCountersTask with "W" before loading. Later calls reload only when more than 60
	 * seconds have passed.
	 */
	public void refreshData(int msgProgress) {
		// gestisco la richiesta di update su ultima volta effettuata
		if (firstRefresh) {
			try{
				wnCounter = 1;
				listContentComplete = false;
				
				newsSingleton.clearData();
				// The footer and pull header are touched only once an adapter exists, meaning the
				// list has been built before.
				if(adapter!=null){
					adapter.notifyDataSetChanged();

					if(refreshElement != null){				
						refreshElement.setVisibility(View.GONE);
					}

					footer.setVisibility(View.GONE);
				}
					
				
				loading = ProgressDialog.show(tabApp, "", getString(msgProgress), true);
				loading.setCancelable(true);	
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("whatsNewCounter");
				edit.commit();

				// Assumes the tab host has at least three tabs; any failure in this block is
				// printed and the load below still starts.
				TextView label = 
					(TextView) tabApp.getmTabHost().getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsText);

				label.setText("NEWS");	
				
				// This handler ignores every reply, so the counter reset runs without feedback.
				Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// DO NOTHING
					}

				};
				// Passes "W" to ResetCountersTask.
				ResetCountersTask updateCountersTask = 
					new ResetCountersTask(h, tabApp.getApplicationContext(), "W");
				updateCountersTask.execute();
						
			} catch(Exception e){
				e.printStackTrace();
			}
			// Set outside the try, so a failure in the UI steps still ends the first-refresh path
			// and the load still begins.
			firstRefresh = false;
			lastCall = System.currentTimeMillis();
			
			newsSingleton.initData();
		} else {
			long now = System.currentTimeMillis();

			// Aggiorno solo se sono passati piu' di 60 sec dall'ultima chiamata
			if ((now - lastCall) > 60000) {			

				Toast
					.makeText(
						tabApp.getApplicationContext(),
						tabApp.getString(R.string.friendsactivity_updating_friends), 
						Toast.LENGTH_LONG)
					.show();
				// Unlike the first branch, this path keeps the current rows and
				// listContentComplete, and only rewinds the page counter.
				wnCounter = 1;
				newsSingleton.initData();
				lastCall = now;
			}
		}

	}
	
	/**
	 * Lets code outside the fragment stop or resume paging; the footer is not updated until the
	 * next list refresh.
	 */
	public void setListContentComplete(boolean set){
		Utils.log("WN: setListContentComplete - " + set);
		listContentComplete = set;
	}	
	
	/**
	 * Requests the next page when the last position, counting the header and footer, is on screen.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		int firstVisibleIndex = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {		
			
			
			firstVisibleIndex = firstVisibleItem;

			try {
				if (!listContentComplete) {
					// For example, with firstVisibleItem 12, 8 visible and 20 in total, 12 + 8
					// equals 20 and the bottom has been reached.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if (lastInScreen == totalItemCount) {
						// inRefresh is set before the request and cleared by
						// refreshAdapterElemAdded, setListViewEndData, setListViewDataVuota,
						// refreshAdapter or the error dialog's Ok, so the repeated onScroll calls
						// during one load ask for only one page.
						if (!inRefresh) {
							// Carico la pagina nn. wnCounter + 1 !!
							
							Utils.log(LOG_TAG,
								"WN: Carico la pagina " + (wnCounter + 1));
							inRefresh = true;
							// The counter is raised before the call, so with wnCounter at 1 page 2
							// is requested.
							wnCounter++;
							newsSingleton.addDataList(wnCounter);						
							
						}
					}
				}
			} catch (Exception e) {

			}

		}

	};	

	/**
	 * Marks the end of the feed; before setListViewData has created the list, the call changes
	 * nothing at all.
	 */
	public void setListViewEndData() {
		Utils.log(">>> WhatsnewActivity - setListViewEndData");	
		
		if (newsList != null) {
			listContentComplete = true;
			footer.setVisibility(View.GONE);
			inRefresh = false;
		}		
	}	
	
	public IContactService getRemoteService() {
		return tabApp.getRemoteService();
	}		

	/**
	 * Null until refreshData or the refresh menu item has shown the dialog.
	 */
	public ProgressDialog getLoading(){
		Utils.log("WN: getLoading");
		return loading;
	}
	
	/**
	 * Null until a long-press request has been started.
	 */
	public ProgressDialog getPd(){
		Utils.log("WN: getPd");
		return pd;
	}
	
	/**
	 * Falls back to "Mai" when refreshAdapter has never stored a time.
	 */
	private String getLastUpdateList() {
		String lstUpd = "Ultimo aggiornamento: "
				+ prefs.getString("wn_last_upd", "Mai");
		return lstUpd;
	}
	
	/**
	 * The contact reaches SingleFriendActivity only through Utils.setCurrentFriend, since the
	 * intent carries no extras.
	 */
	public void openFriend(ContactElem contact) {
		
		Utils.setCurrentFriend(contact);
			Intent i = new Intent(getActivity(), SingleFriendActivity.class);				
			startActivity(i);	
	}

	/**
	 * Opens WhatsNewUserStatusActivity with the element's status, like counts and age. When
	 * propria is true the photo and name carried by the element are used; otherwise the contact is
	 * looked up by owner id and its image loaded.
	 */
	public void openFriendModStatus(NewsElem elem, boolean propria) {

		Intent i = 
			new Intent(getActivity(), WhatsNewUserStatusActivity.class);

		i.putExtra("userId", elem.getIdProprietario());
		
		i.putExtra("timeAgo", 
			Utils.getTimeStringFromUpload(elem.getTimestamp()));
		
		i.putExtra("descStatus", elem.getStatus());
		i.putExtra("likeCount", elem.getLikeCount());
		i.putExtra("nolikeCount", elem.getNotLikeCount());

		if (propria) {
			i.putExtra("userPhoto", elem.getPhotoContatto());
			i.putExtra("contactName", elem.getNomeCognome());
		} else {
			ContactElem contactElem = DetailMode.getContactFromId(elem.getIdProprietario());
			Bitmap bitmap = contactElem.loadImg(true);

			if (bitmap != null) {
				// The photo extra is left out when loading fails, so it may be absent.
				i.putExtra("userPhoto", bitmap);
			}

			i.putExtra("contactName", contactElem.getNome());
		}

		// The current background bitmap is passed too; if the background is not a BitmapDrawable
		// the cast throws and the extra is simply skipped.
		try {
			LinearLayout main = 
				(LinearLayout) mView.findViewById(R.id.main_container);
			Bitmap bitmap = 
				((BitmapDrawable)main.getBackground()).getBitmap();			
			i.putExtra("backgroudImage", bitmap);
		} catch(Exception e) {
			
		}
		
		startActivity(i);
	}

	/**
	 * Dispatches a tapped row. It builds a DirectoryElem for the element's album and a ContactElem
	 * for the sender, stores that as the current friend, then picks the screen by the object code
	 * pairs "i"/"ri", "v"/"rv", "a"/"ra" and "d"/"rd". Event "S" instead hands the owner id to the
	 * tab app and stops. Exceptions are printed.
	 */
	public void openItem(NewsAdapter.NewsView currentNews, boolean folder) {
		try {
			// L'id 1 identifica il footer della lista
			if(currentNews.getId() != 1) {
				
				NewsElem newsElem = currentNews.getNewsElem();
				
				userId = newsElem.getIdUtenteMitt();
				
				DirectoryElem directory = new DirectoryElem(tabApp.getApplicationContext());
				directory.setNomeAlbum(newsElem.getNomealbum());
				directory.setIdDir(newsElem.getIdAlbum());
				
				ContactElem friend = new ContactElem(tabApp.getApplicationContext());
				friend.setData(newsElem.getNomeCognome(), newsElem.getContatto(), newsElem.getContatto(),
						newsElem.getIdUtenteMitt(), null, newsElem.getPhotoContattoUrl());												
				Utils.setCurrentFriend(friend);
				
				String type = newsElem.getTipoOggetto();
				String activity = newsElem.getTipoEvento();
				
				// For these event codes the owner, not the sender, becomes the current friend and
				// the id passed to the video, audio and document screens; image screens always use
				// the owner id.
				if("L".equalsIgnoreCase(activity) || "N".equalsIgnoreCase(activity)||"L/N".equalsIgnoreCase(activity) ){					
					userId = newsElem.getIdProprietario();
					ContactElem elem= DetailMode.getContactFromId(userId);
					Utils.setCurrentFriend(elem);
				}	else if ("S".equalsIgnoreCase(activity)){
					
					tabApp.manageCurrentFriend(newsElem.getIdProprietario());
					
					return;
				}					
									
				// A null object code throws here and is caught below, so the tap does nothing.
				if(type.equalsIgnoreCase("i") || type.equalsIgnoreCase("ri") ){
					Utils.log("---//--- WhatsnewActivity click foto...");
					// The shared player state is set before launching, for the opened image screen
					// to use.
					MediaPlayerSingleton.getInstance().setImageAlbum(directory);
					MediaPlayerSingleton.getInstance().setImageIsMine(true);				
					MediaPlayerSingleton.getInstance().setImageGallery(null);

					// Apertura nuovo activity in base al caso                             
					if (type.equalsIgnoreCase("i")) {
						// folder forces the grid for a single-image event; collection events "ri"
						// always open the grid.
						if(folder) {
							launchGridActivity(newsElem, directory);
						}else{
							launchDetailActivity(newsElem, directory);
						}					
					} else if( type.equalsIgnoreCase("ri") ) {
						launchGridActivity(newsElem, directory);
					}

				} else if (type.equalsIgnoreCase("v") || type.equalsIgnoreCase("rv")) {
					
					Utils.log("---//--- WhatsnewActivity click video...");
					MediaPlayerSingleton.getInstance().setVideoAlbum(directory); 
					MediaPlayerSingleton.getInstance().setVideoIsMine(true);
					MediaPlayerSingleton.getInstance().setVideoPlaylist(null);
					
					if (newsElem.getNomealbum() != null) {
					}
					
					GalleryUtils.openGalleryCollection(tabApp, directory, userId, "v");

				} else if(type.equalsIgnoreCase("a") || type.equalsIgnoreCase("ra")) {

					Utils.log("---//--- WhatsnewActivity click canzone...");
					// Marks the album as audio and starts its cover download before the playlist
					// screen opens.
					directory.setType("a");
					directory.setThumbnailUrl(newsElem.getThumbnailUrl());
					directory.asyncDownloadCover();
					
					MediaPlayerSingleton.getInstance().setTmpAudioAlbum(directory);
					MediaPlayerSingleton.getInstance().setAudioIsMine(true);
					MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);
					
					Intent myIntentAudioPlaylist = new Intent(getActivity(), AudioPlaylistActivity.class);
					myIntentAudioPlaylist.putExtra("userId", userId);
					myIntentAudioPlaylist.putExtra("idAlbum", newsElem.getIdAlbum());
					myIntentAudioPlaylist.putExtra("fromWhatsNew", true);				
					
					// Controllo se voglio andare su una canzone specifica
					if ("L".equalsIgnoreCase(activity)
							|| "N".equalsIgnoreCase(activity)
							|| "L/N".equalsIgnoreCase(activity)) {

						// Without one of these event codes no idContenuto extra is sent, and only
						// the album is opened.
						String currentIdContenuto = newsElem
								.getIdContenuto();

						myIntentAudioPlaylist.putExtra("idContenuto",
								currentIdContenuto);
					}
					
					startActivity(myIntentAudioPlaylist);					
					
				} else if(type.equalsIgnoreCase("d") || type.equalsIgnoreCase("rd")) {
					Utils.log("---//--- WhatsnewActivity click document...");
					// The album is stored in the shared player state as the document album before
					// the collection screen opens.
					MediaPlayerSingleton.getInstance().setDocAlbum(directory);
					Intent myIntentDocCollection = new Intent(getActivity(), SingleDocCollectionActivity.class);
					myIntentDocCollection.putExtra("userId", userId);
					myIntentDocCollection.putExtra("name", newsElem.getNomealbum());
					myIntentDocCollection.putExtra("fromWhatsNew", true);		
					
					// Controllo se voglio andare su un doc specifico
					if ("L".equalsIgnoreCase(activity) || "N".equalsIgnoreCase(activity) || "L/N".equalsIgnoreCase(activity)) {
						
						String currentIdContenuto = newsElem.getIdContenuto();	
						
						myIntentDocCollection.putExtra ( "idContenuto" , currentIdContenuto);
					}					

					startActivity( myIntentDocCollection );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	

	/**
	 * Opens one image by content id inside the album, as the owner sees it.
	 */
	private void launchDetailActivity(NewsElem newsElem, DirectoryElem directory) {
		GalleryUtils.openGalleryDetailImageFromDirectory(
			tabApp, directory, newsElem.getIdProprietario(), newsElem.getIdContenuto());
	}	

	/**
	 * Opens the album's image grid for the owner.
	 */
	private void launchGridActivity(NewsElem newsElem, DirectoryElem directory) {
		GalleryUtils.openGalleryCollection(tabApp, directory, newsElem.getIdProprietario(), "i");
	}	

	
	/**
	 * Shows a one-action dialog for a row. Choosing the action requests the item through
	 * RequestItemTask, and the reply handler shows msg.obj as an error when arg1 is 0, or a
	 * success toast otherwise. Rows with event "S" get no dialog.
	 */
	public void longClickItem(NewsAdapter.NewsView currentNews) {

		final NewsElem newsElem = currentNews.getNewsElem();
		
		String activity = newsElem.getTipoEvento();	
		
		if("S".equalsIgnoreCase(activity))
			return;
		
		// dialog dettaglio 		

		LayoutInflater lf = (LayoutInflater)getActivity()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = lf.inflate(
			R.layout.dialog_friends, null);

		// The dialog is four fifths of the first value from Utils.getDisplayMeasure; 1080 gives
		// 864.
		view.setMinimumWidth(
			Utils.getDisplayMeasure(getActivity())[0] * 4 / 5);

		view.setBackgroundColor(Color.rgb(47, 47, 47));

		CustomDialogAdapter adapter = 
			new CustomDialogAdapter(getActivity(), 2);

		// Action labels and icons are parallel lists with one entry each, so position 0 is the
		// only action.
		List<String> action = new ArrayList<String>();
		action.add(getString(R.string.detail_iwantit));	

		List<Integer> actionImg = new ArrayList<Integer>();
		actionImg.add(new Integer(R.drawable.lo_voglio));


		adapter.setDataAndResources(action, actionImg);	

		final ListView list = (ListView) view.findViewById(R.id.listView1);
		list.setAdapter(adapter);		


		((LinearLayout) view.findViewById(R.id.lineLayout)).
		setVisibility(View.VISIBLE);		

		TextView tv = (TextView) view.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);  

		final AlertDialog dialog = new CustomAlertDialog.Builder(getActivity(), android.R.style.Theme_Panel).create();
		dialog.setView(view);
		dialog.show();

		tv.setText(getString(R.string.operation_dialog_title));

		// gestion click
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
				dialog.dismiss();

				if (position == 0) {
					
					final Handler responseHandler = new Handler() {
						public void handleMessage(Message msg) {							
							
							// pd may be cancelled by the user before the reply arrives, so it is
							// dismissed only when set.
							if (pd!=null)
								pd.dismiss();
							
							if (msg.arg1 == 0) {
									
								AlertDialog.Builder builder = 
									new AlertDialog.Builder(getActivity());

								builder
									.setTitle("Attenzione")
									.setMessage((String) msg.obj)
									.setPositiveButton("Ok", null);

								builder.show();
								
							} else {
								
								Toast
									.makeText(
										tabApp.getApplicationContext(),
										getString(R.string.operation_success),
										Toast.LENGTH_LONG)
									.show();
							}
						}
					};
					
					boolean folder = false;
					String tipoContenuto = newsElem.getTipoContenuto();
					int numCont = 0;
					
					try {
						// A null or non-numeric count throws and leaves numCont at 0, which is
						// treated as a single item.
						numCont = Integer.valueOf(newsElem.getNumeroContenuti());
					} catch (Exception e) {
						
					}
					
					String idContenuto;
					
					// Collection codes starting with r, or a count above 1, request the whole
					// album by its id. For example, "ri", or "i" with count 3, gives folder true
					// and the album id, while "i" with count 1 requests the content id.
					if (tipoContenuto.startsWith("r") || 
						tipoContenuto.startsWith("R") || 
						numCont > 1) {
							
							folder = true;
							idContenuto = newsElem.getIdAlbum();
							
					} else {
						idContenuto = newsElem.getIdContenuto();
					}
										
					// The last character is the base type: "ri" gives "i" and "a" stays "a".
					String type = tipoContenuto.substring(tipoContenuto.length()-1);
					
					// pd is assigned before the task starts, so the response handler can dismiss
					// it.
					pd = ProgressDialog.show(getActivity(), "", 
							getString(R.string.albumlistactivity_loading), true);
					pd.setCancelable(true);
					
					RequestItemTask requestItem = 
						new RequestItemTask(responseHandler ,
							getActivity().getApplicationContext(), 
							idContenuto, folder, type);	
					
					requestItem.execute();
					
					

				} 					
			}	
		});		

	}	

	/**
	 * Registers as an observer before asking the cache, so an image finished after getCover still
	 * reaches update(). If the cover is already cached, it unregisters and renders the adaptive
	 * background at once.
	 */
	private void manageBgThumb(String thumbUrl) {

		if (thumbUrl != null) {
			currentBgUrl = thumbUrl;
			GalleryImageSingleton imageSingleton = 
				GalleryImageSingleton.getInstance();

			imageSingleton.addObserver(this);

			BitmapDrawable thumb = 
				(BitmapDrawable) imageSingleton.getCover(thumbUrl);	
			
			// A null result means the image is not ready; the fragment stays registered and
			// update() finishes the job.
			if (thumb != null) {
				
				imageSingleton.deleteObserver(this);
				
				Bitmap bitmap = thumb.getBitmap();

				try{
					AdaptiveBackgroundTexture aBackground = 
						new AdaptiveBackgroundTexture(
							bitmap, bitmap.getWidth(), bitmap.getHeight());

					Bitmap b = aBackground.load(null);

					Message m = new Message();
					m.obj = b;

					bgHandler.sendMessage(m);
					
				} catch (Exception e) {
					
				} catch (OutOfMemoryError e) {
					System.gc();
				}
			} 

		}
	}	

	/**
	 * The Handler binds to the looper of the thread that built the fragment, so the background is
	 * always set on that thread, whichever thread produced the bitmap.
	 */
	private Handler bgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bitmap bm = (Bitmap) msg.obj;		
			
			LinearLayout main = 
				(LinearLayout) mView.findViewById(R.id.main_container);
			
			// The container can be missing if the view tree no longer holds it; the bitmap is then
			// dropped.
			if (main != null) {
				main.setBackgroundDrawable(new BitmapDrawable(bm));
			}		
		}
	};

	/**
	 * Acts only on the bean whose URL matches currentBgUrl and unregisters first, so one image
	 * produces one background change; other URLs are ignored, and errors are printed.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try{
			GalleryImageBean bean = (GalleryImageBean) data;

			if(currentBgUrl != null && currentBgUrl.equals(bean.getUrl())) {
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable thumb = (BitmapDrawable) bean.getDrawable();
				Bitmap bitmap = thumb.getBitmap();

				AdaptiveBackgroundTexture aBackground = 
					new AdaptiveBackgroundTexture(
							bitmap, bitmap.getWidth(), bitmap.getHeight());

				Bitmap b = aBackground.load(null);

				Message m = new Message();
				m.obj = b;

				bgHandler.sendMessage(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.gc();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the refresh action with the "Aggiorna" label.
		menu.add(0, R.id.menu_refresh, 0, "Aggiorna").setIcon(R.drawable.aggiorna);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res;
		
		// Refresh resets paging and hides the footer even while a load is running; the dialog and
		// refreshPullData start only when no load is in progress.
		if (item.getItemId() == R.id.menu_refresh) {
			try {
				wnCounter = 1;
				listContentComplete = false;
				if (footer != null) {
					footer.setVisibility(View.GONE);
				}
				if(!inRefresh){
					loading = ProgressDialog.show(tabApp, "",
							getString(R.string.whatsnewactivity_reload), true);
					loading.setCancelable(true);
					Utils.log("logger - onrefreshpull");
					inRefresh = true;
					newsSingleton.refreshPullData();
				}							
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			res = true;
		} else
			res = super.onOptionsItemSelected(item);

		return res;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Header row with up to three recent events as thumbnails and captions; it observes
	 * GalleryImageSingleton for thumbnails not yet cached. As an inner class it uses the
	 * fragment's getString, openItem, openFriend and newsList.
	 */
	public class HeaderLastEvent extends LinearLayout implements Observer {
		
		private UpdatableImageView lastnewimg1;		
		private UpdatableImageView lastnewimg2;
		
		private UpdatableImageView lastnewimg3;
		private TextView lastnewtext2;
		
		private TextView lastnewtext3;
		private TextView lastnewtext1;
		private int imageWidth;
		/**
		 * URL still awaited per slot; a slot is nulled once its image is set, and the observer is
		 * removed when all three are null.
		 */
		private String[] urlImages = new String[3];
		private NewsElem[] newsElemsHeader = new NewsElem[3];
		/**
		 * Index into the singleton's list for each slot, used when a thumbnail is tapped.
		 */
		private int[] posElement = new int[3]; 

		private Context context;
		
		public HeaderLastEvent(Context context,
				ArrayList<NewsElem> newsElems, int imageWidth) {
			super(context);
			
			this.context = context;
		
			this.imageWidth = imageWidth;
			
	        String infServiceString = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater)context.getSystemService(infServiceString);	
			// Inflating into this view makes the findViewById calls below find the layout's
			// children.
			li.inflate(R.layout.whats_new_list_header, this);		

			lastnewimg1 = (UpdatableImageView) findViewById(R.id.lastnewimg1);
			lastnewimg2 = (UpdatableImageView) findViewById(R.id.lastnewimg2);
			lastnewimg3 = (UpdatableImageView) findViewById(R.id.lastnewimg3);

			lastnewtext1 = (TextView) findViewById(R.id.lastnewtext1);
			lastnewtext2 = (TextView) findViewById(R.id.lastnewtext2);
			lastnewtext3 = (TextView) findViewById(R.id.lastnewtext3);
			initData();		
		}	
	
		/**
		 * Fills the three slots in two passes over the singleton's list, then sets each thumbnail
		 * and caption or a placeholder.
		 */
		private void initData() {
			int countElem = 0;
			int i = 0;
			int lastArrayInsert = 0;
			
			urlImages[0] = null;
			urlImages[1] = null;
			urlImages[2] = null;
			newsElemsHeader[0] = null;
	        newsElemsHeader[1] = null;
	        newsElemsHeader[2] = null;			
			ArrayList<NewsElem> newsElems = NewsSingleton.getInstance().getData();			
			
			// Prima scelta: eventi di utenti diversi, esclusi stati e documenti
			while(countElem < 3 && i < newsElems.size()) {
				// First pass: a named sender differing from those in slots 0 and 1, excluding
				// event codes "S" and "F" and object codes "S", "d" and "rd". For example, senders
				// A, A, B, C fill the slots from positions 0, 2 and 3.
				if(newsElems.get(i).getNomeCognome()!=null &&
					((newsElemsHeader[0] == null || 
					  !newsElemsHeader[0].getNomeCognome().equals(
						  newsElems.get(i).getNomeCognome())) &&
					 (newsElemsHeader[1] ==null || 
					  !newsElemsHeader[1].getNomeCognome().equals(
						  newsElems.get(i).getNomeCognome()))) && 
					  !"S".equals(newsElems.get(i).getTipoEvento()) &&
					  !"F".equals(newsElems.get(i).getTipoEvento()) && 
					  !"S".equals(newsElems.get(i).getTipoOggetto()) &&
					  !"rd".equalsIgnoreCase(newsElems.get(i).getTipoOggetto())&&
					  !"d".equalsIgnoreCase(newsElems.get(i).getTipoOggetto())) {
							
					newsElemsHeader[countElem] = newsElems.get(i);
					posElement[countElem] = i; 
					lastArrayInsert = i;
					countElem++;
				}
				i++;
			}
			// Completo con gli eventi successivi all'ultimo inserito
			if (countElem < 3) {
				// Second pass starts after the last slot filled, drops the name rules and the
				// object code "S" check, and keeps the other exclusions. Senders A, A, A give
				// positions 0, 1, 2; if the first pass found nothing, it starts at 1.
				i = lastArrayInsert + 1;
				while (countElem < 3 && i < newsElems.size()) {					
					if (!"S".equals(newsElems.get(i).getTipoEvento()) &&
						!"F".equals(newsElems.get(i).getTipoEvento()) &&
						!"rd".equalsIgnoreCase(newsElems.get(i).getTipoOggetto()) &&
						!"d".equalsIgnoreCase(newsElems.get(i).getTipoOggetto())) {

						newsElemsHeader[countElem] = newsElems.get(i);
						posElement[countElem] = i;
						countElem++;
					}
					i++;
				}
			}
			
	        // Each slot prefers the content thumbnail and falls back to the album thumbnail; setId
	        // stores the slot so the click handler can read posElement.
	        if(newsElemsHeader[0] != null){
	        	String coveUrl = newsElemsHeader[0].getContentThumbnailUrl();
				if(coveUrl == null) {
	        		coveUrl = newsElemsHeader[0].getThumbnailUrl();
	        	}
				lastnewimg1.setImageBitmap(getCoverImage(coveUrl,0,
						newsElemsHeader[0].getTipoOggetto()));	        	
				lastnewtext1.setText(getDescriptionNewsHeader(newsElemsHeader[0]));
				lastnewimg1.setId(0);
				lastnewimg1.setOnClickListener(headerViewListener);					
			} else {
				lastnewimg1.setImageBitmap(TimCloudBitmapFactory.decodeResource(getActivity()
						.getApplicationContext().getResources(),
						R.drawable.wn_thumb_bg_icn));
			}
	        if(newsElemsHeader[1] != null){
	        	String coveUrl = newsElemsHeader[1].getContentThumbnailUrl();
				if(coveUrl == null) {
	        		coveUrl = newsElemsHeader[1].getThumbnailUrl();
	        	}				
				lastnewimg2.setImageBitmap(getCoverImage(coveUrl,1,
						newsElemsHeader[1].getTipoOggetto()));	        	
				lastnewtext2.setText(getDescriptionNewsHeader(newsElemsHeader[1]));
				lastnewimg2.setId(1);
				lastnewimg2.setOnClickListener(headerViewListener);					
			} else {
				lastnewimg2.setImageBitmap(TimCloudBitmapFactory.decodeResource(getActivity()
						.getApplicationContext().getResources(),
						R.drawable.wn_thumb_bg_icn));
			}
	        if(newsElemsHeader[2] != null){
	        	String coveUrl = newsElemsHeader[2].getContentThumbnailUrl();
				if(coveUrl == null) {
	        		coveUrl = newsElemsHeader[2].getThumbnailUrl();
	        	}
					
				lastnewimg3.setImageBitmap(getCoverImage(coveUrl,2,
						newsElemsHeader[2].getTipoOggetto()));	        	
				lastnewtext3.setText(getDescriptionNewsHeader(newsElemsHeader[2]));
				lastnewimg3.setId(2);
				lastnewimg3.setOnClickListener(headerViewListener);					
			} else {
				lastnewimg3.setImageBitmap(TimCloudBitmapFactory.decodeResource(getActivity()
						.getApplicationContext().getResources(),
						R.drawable.wn_thumb_bg_icn));
			}
		}
	
		/**
		 * True only when all three slots were filled, which is the only case in which the header
		 * is added to the list.
		 */
		public boolean getViewVisibility(){
			return (newsElemsHeader[0] != null && 
					newsElemsHeader[1] != null && 
					newsElemsHeader[2] != null);
		}
		
		/**
		 * Recomputes the slots from the current shared list, for example after a refresh.
		 */
		public void refreshLastElementPreview(){
			initData();			
		}
		
		
		/**
		 * The view id is the slot, and posElement plus one skips the header row in the list's
		 * wrapped adapter. Event "S" opens the friend screen; anything else builds the row view
		 * and reuses openItem with folder false.
		 */
		private OnClickListener headerViewListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int id = v.getId();
					View view = newsList.getAdapter().getView(posElement[id]+1, null, null);	
					if(view instanceof NewsAdapter.NewsView){
						ArrayList<NewsElem> newsElems = NewsSingleton.getInstance().getData();
						NewsElem elem = newsElems.get(posElement[id]);
						String tipoEvento = elem.getTipoEvento();
						if(tipoEvento != null && tipoEvento.equals("S")) {
							ContactElem contact = new ContactElem(context);
							contact.setData(elem.getNomeCognome(), 
									elem.getContatto(), elem.getContatto(), 
									elem.getIdUtenteMitt(), null,
									elem.getPhotoContattoUrl());
							
							Utils.setCurrentFriend(contact);
							
							
							openFriend(contact);
						} else {
							NewsAdapter.NewsView elemView = 
								(NewsAdapter.NewsView) newsList.getAdapter().getView(posElement[id]+1, null, null);
							openItem(elemView, false);
						}
					}	
				} catch(Exception e) {
					
				}
			}
		};
		
		/**
		 * Fills the slot waiting for this URL, at most one slot per call; if two slots await the
		 * same URL, only the first is filled by this call.
		 */
		@Override
		public void update(Observable observable, Object data) {
			try{
				GalleryImageBean bean = (GalleryImageBean) data;
				if(urlImages[0] != null && bean.getUrl().equals(urlImages[0])){
					BitmapDrawable drawable = (BitmapDrawable) bean.getDrawable();
					Bitmap image = drawable.getBitmap();
					lastnewimg1.setImageBitmap(image);
					urlImages[0] = null;					
				}else if(urlImages[1] != null && bean.getUrl().equals(urlImages[1])){
					BitmapDrawable drawable = (BitmapDrawable) bean.getDrawable();
					Bitmap image = drawable.getBitmap();
					lastnewimg2.setImageBitmap(image);
					urlImages[1] = null;					
				}else if(urlImages[2] != null && bean.getUrl().equals(urlImages[2])){
					BitmapDrawable drawable = (BitmapDrawable) bean.getDrawable();
					Bitmap image = drawable.getBitmap();
					lastnewimg3.setImageBitmap(image);
					urlImages[2] = null;
				}
				
				if(urlImages[0] == null && urlImages[1] == null && urlImages[2] == null) {
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	
		/**
		 * Always registers first. A cached cover clears its slot and is returned at once;
		 * otherwise the URL stays pending for update() and a type-based placeholder is returned.
		 */
		private Bitmap getCoverImage(String urlImage, int pos, String tipoObj) {
			Bitmap image = null;
			GalleryImageSingleton.getInstance().addObserver(this);
			if(urlImage != null){
				urlImages[pos] = urlImage;
				GalleryImageSingleton data = 
					GalleryImageSingleton.getInstance();
				
				Drawable drawable = data.getCover(urlImage);
				
				if (drawable != null) {
					
					urlImages[pos] = null;
					
					if (urlImages[0] == null && 
						urlImages[1] == null && 
						urlImages[2] == null) {
							
							GalleryImageSingleton.getInstance()
								.deleteObserver(this);
					}
					
					image = ((BitmapDrawable)drawable).getBitmap();
					return image;
				}

			}
			
			ArrayList<NewsElem> newsElems = NewsSingleton.getInstance().getData();
			
			// The slot number is used as the list index here, and loadHeaderDefaultImg chooses
			// only from tipoObj and imageWidth.
			return loadHeaderDefaultImg(newsElems.get(pos), imageWidth, tipoObj);
		}
	
		/**
		 * Case-insensitive on the type: "a" and "ra" give the CD cover scaled to an imageWidth
		 * square, such as 300 by 300; "i", "v", "ri" and "rv" give the thumbnail background; "d"
		 * and "rd" give the document image; null gives the thumbnail background; any other code
		 * gives null.
		 */
		public Bitmap loadHeaderDefaultImg(NewsElem newsElem,int imageWidth ,
				String tipoContenuto){
			Bitmap bitmap = null;
	
			try {		
				if (tipoContenuto == null) {
					bitmap = TimCloudBitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wn_thumb_bg_icn);
					return bitmap;
				}
				tipoContenuto = tipoContenuto.toUpperCase();
				if (tipoContenuto.equals("RA") || tipoContenuto.equals("A")) {
					bitmap = TimCloudBitmapFactory.decodeResource(context.getResources(),
							R.drawable.wn_cd_cover);
					bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth,
							imageWidth, true);
				} else if(tipoContenuto.equals("I")||tipoContenuto.equals("V")) {
					bitmap = TimCloudBitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wn_thumb_bg_icn);
				} else  if(tipoContenuto.equals("RI")||tipoContenuto.equals("RV")) {
					bitmap = TimCloudBitmapFactory.decodeResource(
							context.getResources(),
							R.drawable.wn_thumb_bg_icn);
				} else if(tipoContenuto.equals("RD")||tipoContenuto.equals("D")){
					bitmap = TimCloudBitmapFactory.decodeResource(context.getResources(),
							R.drawable.doc_img);
				} 
				
			}catch(Exception e) {

			}
			return bitmap;		
		}
		
	
		/**
		 * Builds the caption from the event and object codes. "L" and "L/N" choose the positive or
		 * negative string by likeCount above 0, "N" always the negative one, other events the
		 * new-content strings with the count, and "S" or "F" override all of these with the
		 * profile string.
		 */
		private String getDescriptionNewsHeader(NewsElem newsElem) {
			String ret = "";
			String activity = newsElem.getTipoEvento();	
			
			if (newsElem.getTipoOggetto() != null) {
				
				if("L".equals(activity) || "L/N".equals(activity)){
					
					if(newsElem.getTipoOggetto().equalsIgnoreCase("i")) {
						if (newsElem.getLikeCount()>0)
							ret = getString(R.string.whatsnewactivity_piaceFoto, newsElem.getNomeCognome());
						else
							ret = getString(R.string.whatsnewactivity_nonPiaceFoto, newsElem.getNomeCognome());	
						
					} else if(newsElem.getTipoOggetto().equalsIgnoreCase("a")){
						if (newsElem.getLikeCount()>0)
							ret = getString(R.string.whatsnewactivity_piaceCanzone, newsElem.getNomeCognome());	
						else
							ret = getString(R.string.whatsnewactivity_nonPiaceCanzone, newsElem.getNomeCognome());	
						
					} else if(newsElem.getTipoOggetto().equalsIgnoreCase("v")) {
						if (newsElem.getLikeCount()>0)
							ret = getString(R.string.whatsnewactivity_piaceVideo, newsElem.getNomeCognome());	
						else
							ret = getString(R.string.whatsnewactivity_nonPiaceVideo, newsElem.getNomeCognome());	
						
					} else if(newsElem.getTipoOggetto().equalsIgnoreCase("d")){
						if (newsElem.getLikeCount()>0)
							ret = getString(R.string.whatsnewactivity_piaceDocumento, newsElem.getNomeCognome());	
						else
							ret = getString(R.string.whatsnewactivity_nonPiaceDocumento, newsElem.getNomeCognome());	
						
					} else if(newsElem.getTipoOggetto().toLowerCase().startsWith("r")) {
				
						if (newsElem.getLikeCount()>0)
							ret = getString(R.string.whatsnewactivity_piaceRaccolta, newsElem.getNomeCognome());
						else	
							ret = getString(R.string.whatsnewactivity_nonPiaceRaccolta, newsElem.getNomeCognome());
					}	
							
				} else if("N".equals(activity)){
					
					if(newsElem.getTipoOggetto().equalsIgnoreCase("i")) 
						ret = getString(R.string.whatsnewactivity_nonPiaceFoto, newsElem.getNomeCognome());
					else if(newsElem.getTipoOggetto().equalsIgnoreCase("a"))
						ret = getString(R.string.whatsnewactivity_nonPiaceCanzone, newsElem.getNomeCognome());
					else if(newsElem.getTipoOggetto().equalsIgnoreCase("v"))
						ret = getString(R.string.whatsnewactivity_nonPiaceVideo, newsElem.getNomeCognome());
					else if(newsElem.getTipoOggetto().equalsIgnoreCase("d"))
						ret = getString(R.string.whatsnewactivity_nonPiaceDocumento, newsElem.getNomeCognome());
					else if(newsElem.getTipoOggetto().toLowerCase().startsWith("r"))
						ret = getString(R.string.whatsnewactivity_nonPiaceRaccolta, newsElem.getNomeCognome());
				} else {
					if(newsElem.getTipoOggetto().equalsIgnoreCase("i") ){
						// A count of "1" is replaced by the word passed to the format; any other
						// count is passed as its text.
						ret = getString(R.string.whatsnewactivity_nuoveFotoNew, newsElem.getNomeCognome(), ("1".equals(newsElem.getNumeroContenuti())?"una":newsElem.getNumeroContenuti()));
					}
					
					if (newsElem.getTipoOggetto().equalsIgnoreCase("v") ){
						ret = getString(R.string.whatsnewactivity_nuoviVideoNew, newsElem.getNomeCognome(), ("1".equals(newsElem.getNumeroContenuti())?"un":newsElem.getNumeroContenuti()));
					}
					
					if (newsElem.getTipoOggetto().equalsIgnoreCase("a") ){
						ret = getString(R.string.whatsnewactivity_nuoviAudioNew, newsElem.getNomeCognome(), ("1".equals(newsElem.getNumeroContenuti())?"una":newsElem.getNumeroContenuti()), ("1".equals(newsElem.getNumeroContenuti())?"e":"i"));
					}
					
					if (newsElem.getTipoOggetto().equalsIgnoreCase("d") ){
						ret = getString(R.string.whatsnewactivity_nuoviDocumentiNew, newsElem.getNomeCognome(), ("1".equals(newsElem.getNumeroContenuti())?"un":newsElem.getNumeroContenuti()),("1".equals(newsElem.getNumeroContenuti())?"o":"i"));
					}
					// Object codes starting with r use the collection string whatever the count.
					if (newsElem.getTipoOggetto().toLowerCase().startsWith("r")) {
						ret = getString(R.string.whatsnewactivity_nuovaRaccoltaNew, newsElem.getNomeCognome());
					}
				}
			}
			// Applied even when the object code is null, so these events always get a caption.
			if("S".equals(activity) || "F".equals(activity)){
				ret = getString(R.string.whatsnewactivity_cambioProfilo, newsElem.getNomeCognome());
			}
			return ret;
			
		}
	}
	
	@Override
	public void onLowMemory() {
		Utils.log(LOG_TAG, "onLowMemory - Start");		
		super.onLowMemory();
		// The same clearing path is used for system low memory and MemorySaver requests.
		clearData();
	}

	/**
	 * Clears only when tab 2 is not current; on the UI thread it empties the singleton and adapter
	 * and sets firstRefresh, so the next refreshData reloads fully.
	 */
	private void clearData(){
		
		int currentTab = tabApp.getCurrentTab();
		Utils.log(LOG_TAG, "clearData() - currentTab = " + currentTab);
		
		if (currentTab != 2) {

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					firstRefresh = true;
					newsSingleton.clearData();
					// The adapter exists only after the list has been built once.
					if (WhatsNewFragment.this.adapter != null) {
						adapter.clear();
					}
				}
			});
		}
	}	
	
	@Override
	public void clearMemory() {
		clearData();		
	}
	

	/**
	 * Handles an audio file reply. With arg1 1, msg.obj is a FileElem list stored as the temporary
	 * playlist and AudioPlaylistActivity opens with userId and currIdAudioAlbum; 2 shows a
	 * no-files toast; any other value shows an error with msg.obj.
	 */
	private Handler getAudioFiles = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			
			// pd is dismissed without a null check, so a request must have shown it first.
			pd.dismiss();			
			
			switch (msg.arg1) {
			case 1:
				Utils.log(">>>> get corretamente");
				ArrayList<FileElem> currAlbumFile = 
					(ArrayList<FileElem>) msg.obj;				

				Utils.log("dir caricate:" + currAlbumFile.size());

				MediaPlayerSingleton medias = 
					MediaPlayerSingleton.getInstance();
				medias.setTmpAudioPlaylist(currAlbumFile);				

				Intent i = 
					new Intent(getActivity(), 
					AudioPlaylistActivity.class);

				i.putExtra("userId", userId);
				i.putExtra("idAlbum", currIdAudioAlbum);
				startActivity(i);				

				break;
				
			case 2:
				Utils.log(">>>> get corretamente zero elems");
				Toast.makeText(
					tabApp.getApplicationContext(),
					getString(R.string.albumlistactivity_no_file),
					Toast.LENGTH_LONG).show();
				break;

			default:
				Utils.log(">>>> Errore get albums");

				final String msgTxt = (String) msg.obj;
				// The error dialog is built on the UI thread through the host activity.
				tabApp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String s = msgTxt;
						buildErrorMessage(s);
					}
				});
				break;
			}
		}

		// Falls back to the default folder message when no text came with the reply.
		private void buildErrorMessage(String msg) {
			
			if (msg == null) {
				msg = getString(R.string.albumlistactivity_no_file_cartelle);
			}			
			
			AlertDialog.Builder errAlertBox =
					new AlertDialog.Builder(getActivity());

			errAlertBox
					.setTitle(R.string.albumlistactivity_errore_msg_tit)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(
							R.string.albumlistactivity_errore_msg_but,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			try{
				AlertDialog alert = errAlertBox.create();
				alert.show();
			} catch (Exception exc) {
			}
		}

	};	

}
