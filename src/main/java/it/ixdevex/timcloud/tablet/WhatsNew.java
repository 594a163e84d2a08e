/*
 * Shows a paged news feed kept in NewsSingleton and lets the user open or request the items it
 * lists. The fragment binds itself to the singleton when its view is created, and onStart starts a
 * load. Its public methods then fill the list, show the empty text, hide the loading footer or
 * report network errors. The fields wnCounter (current page), inRefresh (request in flight) and
 * listContentComplete (no more pages) are shared by the menu refresh, the scroll listener and
 * those methods. While paused, the fragment is registered with MemorySaver so clearMemory can drop
 * the cached feed.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.BonusActivity;
import it.ixdevex.timcloud.PreferencesActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.WhatsNewUserStatusActivity;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.tablet.adapter.NewsAdapter;
import it.ixdevex.timcloud.tablet.data.NewsSingleton;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.uploader.memorymanagement.ClearMemoryCallBack;
import it.ixdevex.timcloud.uploader.memorymanagement.MemorySaver;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class WhatsNew extends Fragment implements ClearMemoryCallBack {

	/**
	 * One shared instance, so feed data outlives this fragment's views and survives until cleared.
	 */
	private NewsSingleton newsSingleton = NewsSingleton.getInstance();
	private View mView;
	private static final String LOG_TAG = "WhatsNew";
	private ProgressDialog loading;
	private ProgressDialog pd;
	private ListView newsList;
	private TIMCloudActivity tabApp;
	private RelativeLayout refreshElement;
	private TextView textEmpty;
	private View footer;
	private NewsAdapter adapter;
	/**
	 * When true, the next refreshData clears everything and reloads from page 1. It is set in
	 * onCreate, onLowMemory and clearData.
	 */
	private boolean firstRefresh;
	/**
	 * Time in milliseconds of the last load started by refreshData, used for its one-minute
	 * throttle.
	 */
	private long lastCall;
	/**
	 * Blocks overlapping requests. It is set before a request starts and cleared by the methods
	 * that show its result or its error.
	 */
	private boolean inRefresh = false;
	/**
	 * Once true, the scroll listener asks for no more pages and the footer stays hidden.
	 */
	private boolean listContentComplete = false;
	/**
	 * Makes sure the footer is added to the ListView only on the first setListViewData call.
	 */
	private boolean boolProva = false;
	/**
	 * Number of the last page requested. It starts at 1, is raised by the scroll listener and is
	 * lowered again on a network error.
	 */
	private int wnCounter = 1;
	private SharedPreferences prefs;
	private String userId = "" ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("WhatsNew onCreate");
		super.onCreate(savedInstanceState);
		// Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected are called.
		setHasOptionsMenu(true);
		firstRefresh = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Utils.log("WhatsNew onCreateOptionsMenu");
		inflater.inflate(R.menu.t_whatsnew, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.log("WhatsNew onCreateView");
		mView = inflater.inflate(R.layout.t_whatsnew, container, false);
		tabApp = (TIMCloudActivity)getActivity();
		prefs = tabApp.getSharedPreferences("timcloud_prefs", 0);
		// Must run before onStart, because refreshData makes the singleton load data and report
		// back to this fragment.
		newsSingleton.setContext(this, tabApp.getRemoteService());
		textEmpty = (TextView)mView.findViewById(R.id.whatsnewempty);
		textEmpty.setVisibility(View.GONE);
		return mView;
	}

	@Override
	public void onLowMemory() {
		Utils.log("WhatsNew onLowMemory");
		super.onLowMemory();
		// The cache is kept while the activity reports tab 1 as current. Otherwise the data is
		// dropped and the next onStart reloads it from scratch.
		if (tabApp.getCurrentTab() != 1) {
			newsSingleton.clearData();
			firstRefresh = true;
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.log("WhatsNew onOptionsItemSelected");
		boolean result = true;
		
		if (item.getItemId() == R.id.menu_refresh) {
			try {
				// A manual refresh restarts paging at page 1 and allows further pages again.
				wnCounter = 1;
				listContentComplete = false;
				if (footer != null)
					footer.setVisibility(View.GONE);
				
				// If a request is already running, the counters are still reset but no dialog is
				// shown and no new request is sent.
				if (!inRefresh) {
					loading = ProgressDialog.show(tabApp, "", getString(R.string.whatsnewactivity_reload), true); 
					loading.setCancelable(true);	// permetto all'utente di chiudere il dialog
					Utils.log("logger - onrefreshpull");
					inRefresh = true;
					newsSingleton.refreshPullData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			switch (item.getItemId()) {
			case R.id.menu_settings:
				// The result is handled in onActivityResult, which re-reads the notification
				// setting.
				startActivityForResult(new Intent(getActivity(), PreferencesActivity.class), TIMCloudActivity.SETTINGS_FOR_RESULT);
				break;
			case R.id.menu_logout:
				TIMCloudActivity activity = (TIMCloudActivity)getActivity();
				activity.logout();
				break;
			case R.id.menu_profile:
				ActionBar actionBar = getActivity().getActionBar();
				actionBar.setSelectedNavigationItem(0);
				break;
			case R.id.menu_bonus:
				Intent iin = new Intent(getActivity(), BonusActivity.class);
				startActivity(iin);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// While visible, the fragment is not a MemorySaver listener, so clearMemory cannot wipe
		// the list on screen.
		MemorySaver.getInstance().removeListener(this);
	}

	@Override
	public void onPause() {
		Utils.log("WhatsNew onPause");
		super.onPause();
		if (newsList != null)
			newsList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
		MemorySaver.getInstance().addListener(this);
	}
	
	@Override
	public void onStart() {
		Utils.log("WhatsNew onStart");
		super.onStart();
		MemorySaver.getInstance().removeListener(this);

    	// Depending on firstRefresh and the time since lastCall, this either reloads or redisplays
    	// the cached data.
    	refreshData(R.string.whatsnewactivity_loading);
	}
	
	public IContactService getRemoteService() {
		return tabApp.getRemoteService();
	}
	
	/**
	 * visualizza un messaggio che indica che la whats new è vuota
	 */
	public void setListViewDataVuota() {
		Utils.log(">>> WhatsnewActivity - setListViewDataVuota");
		// An empty feed counts as complete, so scrolling will not ask for more pages.
		listContentComplete = true;

		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			// The list is looked up again because newsList is still null if no data has been shown
			// yet.
			newsList = (ListView)mView.findViewById(R.id.newsList);
			Utils.log(">>> WhatsnewActivity - newsList = " + newsList);
			if (newsList != null)
				newsList.setVisibility(View.GONE);
			textEmpty.setVisibility(View.VISIBLE);
			inRefresh = false;
		} catch (Exception e) {
		}
	}
	
	public void setListViewData() {
		Utils.log(">>> setListViewData");
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			ArrayList<NewsElem> newElemList = newsSingleton.getData();
			// A new adapter is built over the singleton's current list on every call.
			adapter = new NewsAdapter(tabApp.getApplicationContext(), this, R.string.app_name, newElemList);
			newsList = (ListView)mView.findViewById(R.id.newsList);

			if (newsList != null) {
				newsList.setVisibility(View.VISIBLE);
				textEmpty.setVisibility(View.GONE);
				refreshElement = (RelativeLayout)mView.findViewById(R.id.pull_to_refresh_header_rel);

				if (!boolProva){
					LayoutInflater inflater = tabApp.getLayoutInflater();
					footer = inflater.inflate(R.layout.t_footer_list_progress_load, null);
					// Id 1 matches the check in openItem, which ignores any view with that id.
					footer.setId(1);
					newsList.addFooterView(footer);
					boolProva = true;
				}

				// The footer is added before setAdapter, which older Android versions require for
				// addFooterView.
				newsList.setAdapter(adapter);

				if (refreshElement != null)
					refreshElement.setVisibility(View.VISIBLE);

				// The footer acts as the loading indicator while more pages may follow.
				if(!listContentComplete)
					footer.setVisibility(View.VISIBLE);	

				// From here on, reaching the end of the list triggers the request for the next
				// page.
				newsList.setOnScrollListener(scrollListener);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setListViewEndData() {
		Utils.log(">>> WhatsnewActivity - setListViewEndData");
		if (newsList != null)
		{
			// No more pages: paging stops, the footer is hidden and a new refresh is allowed.
			// Nothing changes if the list was never shown.
			listContentComplete = true;
			footer.setVisibility(View.GONE);
			inRefresh = false;
		}
	}
	
	/**
	 * Imposta a true (se vero) la condizione di fine delle newsList
	 * @param newCompl valore di completamento
	 */
	public void setListContentComplete(boolean newCompl){
		listContentComplete = newCompl;
	}

	public void networkError(String msg) {
		inRefresh = false;
		// Undoes the increment made by the scroll listener, so the failed page is requested again,
		// but the counter never goes below 1. Example: a scroll raises it to 3, the request fails,
		// it drops to 2, and the next scroll to the end asks for page 3 again.
		if (wnCounter > 1)
			wnCounter--;
		Utils.log(">>> WhatsnewActivity - network error");
		
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		if (msg == null)
			msg = getString(R.string.whatsnewactivity_conn_internet_error);
		Activity activity = getActivity();
		if (activity != null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Attenzione").setMessage(msg).setCancelable(true)
											.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// inRefresh is already cleared above, and pressing
													// Ok clears it once more.
													inRefresh = false;
												}
											});
				AlertDialog alert = builder.create();
				alert.show();	
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void refreshAdapter() {
		
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		SharedPreferences.Editor edit = prefs.edit();
		// Stores the time of this successful update under "wn_last_upd".
		edit.putString("wn_last_upd", Utils.getDataTimeHour());
		edit.commit();
		
		try {
			// This relies on adapter and footer from an earlier setListViewData. Any exception in
			// these view updates is ignored.
			adapter.notifyDataSetChanged();
			if(!listContentComplete)
				footer.setVisibility(View.VISIBLE);
			inRefresh = false;
			newsList = (ListView)mView.findViewById(R.id.newsList);
			if (newsList != null) {
				newsList.setVisibility(View.VISIBLE);
				// Setting the adapter again makes the list show the refreshed data even if it was
				// hidden by the empty state.
				newsList.setAdapter(adapter);
				textEmpty.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Runs after a further page has been appended. It redraws the rows, hides the footer if that
	 * page was the last one and allows the next page request.
	 */
	public void refreshAdapterElemAdded() {
		adapter.notifyDataSetChanged();
		if(listContentComplete)
			footer.setVisibility(View.GONE);
		inRefresh = false;
	}
	
	public void openFriend(ContactElem contactElem) {
		// The contact is stored through Utils before the friend screen is started.
		Utils.setCurrentFriend(contactElem);
		Intent i = new Intent(getActivity(), Friend_MyCloud.class);
		startActivity(i);
	}
	
	/**
	 * For the owner, the photo and name are taken from the news element. For anyone else, the
	 * contact is looked up by owner id, and the photo is added only if loadImg returns one.
	 */
	public void openFriendModStatus(NewsElem elem, boolean isProprietario) {
		Intent i = new Intent(getActivity(),WhatsNewUserStatusActivity.class);
		i.putExtra("userId", elem.getIdProprietario());
		i.putExtra("timeAgo", Utils.getTimeStringFromUpload(elem.getTimestamp()));
		i.putExtra("descStatus",  elem.getStatus());
		i.putExtra("likeCount", elem.getLikeCount());
		i.putExtra("nolikeCount", elem.getNotLikeCount());
		if (isProprietario) { 
			i.putExtra("userPhoto", elem.getPhotoContatto());
			i.putExtra("contactName", elem.getNomeCognome());
		}
		else {
	        ContactElem contactElem = DetailMode.getContactFromId(elem.getIdProprietario());
	        Bitmap co = contactElem.loadImg(true);
	        if (co != null)
	            i.putExtra("userPhoto", co);
			i.putExtra("contactName", contactElem.getNome());
		}
		startActivity(i);
	}
	
	 /**
	  * Pages the feed: when the last row becomes visible, the next page is requested once.
	  */
	 private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

         @Override
         public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
        	 
             try {
             	//si deve fare il refresh soltanto se la lista dei contenuti non è completa
             	if (!listContentComplete){
                 	// The list is at its end when first plus visible equals total, and the footer
                 	// counts in the total. Example: first 5, visible 10, total 15 means the end is
                 	// reached, so page wnCounter+1 is requested. inRefresh stops the many later
                 	// onScroll calls from repeating the request.
                 	if ( ( firstVisibleItem + visibleItemCount == totalItemCount  ) && (!inRefresh) ) {
                 		inRefresh = true;
        	            wnCounter++;
             			newsSingleton.addDataList(wnCounter);
                     }
                 }               
             }catch (Exception e) {}
                 
         }
         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
         }
     };
	
	public void openItem(NewsAdapter.NewsView nv, boolean openOnlyFolder) {
		
		try { 
			
			// Skips views with id 1, the id given to the footer.
			if (nv.getId() != 1) {
				NewsElem newsElem = nv.getNewsElem();
				// By default the content is opened as belonging to the sender.
				userId = newsElem.getIdUtenteMitt();
				DirectoryElem directoryElem = new DirectoryElem(tabApp.getApplicationContext());
				directoryElem.setNomeAlbum(newsElem.getNomealbum());
				directoryElem.setIdDir(newsElem.getIdAlbum());

				ContactElem mContactElem = new ContactElem(tabApp.getApplicationContext());
				// The current friend is set from the news element. Its contact field is passed
				// twice.
				mContactElem.setData(newsElem.getNomeCognome(), newsElem.getContatto(), newsElem.getContatto(), newsElem.getIdUtenteMitt(), null, newsElem.getPhotoContattoUrl());
				Utils.setCurrentFriend(mContactElem);
				String tipo = newsElem.getTipoOggetto();
				String tipoEvento = newsElem.getTipoEvento();
				
				//per gli eventi L, N o L/N il contenuto appartiene al proprietario, non al mittente
				if ("L".equalsIgnoreCase(tipoEvento) || "N".equalsIgnoreCase(tipoEvento) || "L/N".equalsIgnoreCase(tipoEvento)) {
					// For these event types, the owner's id and contact replace the sender's.
					userId = newsElem.getIdProprietario();
	        		ContactElem contact = DetailMode.getContactFromId(userId);
	        		Utils.setCurrentFriend(contact);
				}
				else if ("S".equalsIgnoreCase(tipoEvento)) {
					// Events of type S open nothing, and longClickItem ignores them too.
					return;
				}
				
				// An "r" prefix opens the whole album. Plain "i" opens the single image, unless
				// openOnlyFolder asks for the album.
				if(tipo.equalsIgnoreCase("i") || tipo.equalsIgnoreCase("ri")) {
					Utils.log("---//--- WhatsnewActivity click foto...");
					MediaPlayerSingleton.getInstance().setImageAlbum(directoryElem);
					MediaPlayerSingleton.getInstance().setImageIsMine(true);
					MediaPlayerSingleton.getInstance().setImageGallery(null);
					if (tipo.equalsIgnoreCase("i"))	{
						if (openOnlyFolder)
							GalleryUtils.openGalleryCollection(tabApp, directoryElem, userId, "i");
						else
							GalleryUtils.openGalleryDetailImageFromDirectory(tabApp, directoryElem, userId, newsElem.getIdContenuto());
					}
					else if (tipo.equalsIgnoreCase("ri"))
						GalleryUtils.openGalleryCollection(tabApp, directoryElem, userId, "i");
				}
				else if (tipo.equalsIgnoreCase("v") || tipo.equalsIgnoreCase("rv")) {
					Utils.log("---//--- WhatsnewActivity click video...");
					GalleryUtils.openGalleryCollection(tabApp, directoryElem, userId, "v");
				}
				else if (tipo.equalsIgnoreCase("a") || tipo.equalsIgnoreCase("ra")) {
					Utils.log("---//--- WhatsnewActivity click canzone...");
					// For audio, the album is marked as type "a" and its cover download is
					// started. The album is then stored in MediaPlayerSingleton before
					// AudioPlaylistActivity starts.
					directoryElem.setType("a");
					directoryElem.setThumbnailUrl(newsElem.getThumbnailUrl());
					directoryElem.asyncDownloadCover();
					MediaPlayerSingleton.getInstance().setTmpAudioAlbum(directoryElem);
					MediaPlayerSingleton.getInstance().setAudioIsMine(true);
					MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);
					Intent i = new Intent(getActivity(), AudioPlaylistActivity.class);
					i.putExtra("userId", userId);
					i.putExtra("idAlbum", newsElem.getIdAlbum());
					i.putExtra("fromWhatsNew", true);
					// The content id is passed only for L, N and L/N events, the same cases that
					// switched userId to the owner.
					if ("L".equalsIgnoreCase(tipoEvento) || "N".equalsIgnoreCase(tipoEvento) || "L/N".equalsIgnoreCase(tipoEvento))
						i.putExtra("idContenuto", newsElem.getIdContenuto());
					startActivity(i);
				}
				else if (tipo.equalsIgnoreCase("d") || tipo.equalsIgnoreCase("rd")) {
					Utils.log("---//--- WhatsnewActivity click document...");
					// The document album is handed over through MediaPlayerSingleton, while the
					// user id and album name go in the intent extras.
					MediaPlayerSingleton.getInstance().setDocAlbum(directoryElem);
					Intent i = new Intent(getActivity(), SingleDocCollectionActivity.class);
					i.putExtra("userId", userId);
					i.putExtra("name", newsElem.getNomealbum());
					i.putExtra("fromWhatsNew", true);
					if ("L".equalsIgnoreCase(tipoEvento) || "N".equalsIgnoreCase(tipoEvento) || "L/N".equalsIgnoreCase(tipoEvento))
						i.putExtra("idContenuto", newsElem.getIdContenuto());
					startActivity(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	
	
	public void longClickItem(NewsAdapter.NewsView nv) {
		final NewsElem newsElem = nv.getNewsElem();
		
		String tipoEvento = newsElem.getTipoEvento();
		// Events of type S get no long-press menu.
		if ("S".equalsIgnoreCase(tipoEvento)) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_friends, null);
		// Sets the dialog width to four fifths of the first display measure. Example: 1280 gives
		// 1024.
		layout.setMinimumWidth(Utils.getDisplayMeasure(getActivity())[0] * 4 / 5);
		layout.setBackgroundColor(Color.rgb(47, 47, 47));
		
		CustomDialogAdapter adapter = new CustomDialogAdapter(getActivity(), 2);
		
		List<String> listaString;
		List<Integer> listaIcone;
		listaString = new ArrayList<String>();
		listaString.add(getString(R.string.detail_iwantit));
		listaIcone = new ArrayList<Integer>();
		listaIcone.add(R.drawable.lo_voglio);
		// The menu has a single entry, so index 0 in the click listener is that entry.
		adapter.setDataAndResources(listaString,listaIcone);
		
		final ListView list = (ListView) layout.findViewById(R.id.listView1);
		list.setAdapter(adapter);
		LinearLayout line = (LinearLayout) layout.findViewById(R.id.lineLayout);
		line.setVisibility(View.VISIBLE);
		final TextView tv = (TextView) layout.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);
		
		final AlertDialog dialog = new CustomAlertDialog.Builder(getActivity(), android.R.style.Theme_Panel).create();
		dialog.setView(layout);
		dialog.show();
		tv.setText(getString(R.string.operation_dialog_title));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> a, View v, int i, long k)
			{
				dialog.dismiss();
				if(i == 0) {
					Handler mHandler = new Handler()
					{
						public void handleMessage(Message msg)
						{
							if (pd != null)
								pd.dismiss();
							// arg1 of 0 means failure, and msg.obj holds the text to show. Any
							// other value shows a success toast.
							if (msg.arg1 == 0)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Attenzione").setMessage((String)msg.obj).setPositiveButton("Ok", null);
								builder.show();     
							}
							else {
								Toast.makeText(tabApp.getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
							}
						}

					};
					boolean isCollection = false;
					
					String tipoCont = newsElem.getTipoContenuto();
					int num = 0;
					try {
						// A missing or non-numeric count raises an exception that is caught, so
						// num stays 0.
						num = Integer.valueOf(newsElem.getNumeroContenuti());
					} catch (Exception e) {}
					String contentId;
					// The item is a collection if its type starts with r or R, or it holds more
					// than one item. Then the album id is sent, otherwise the single content id.
					// Example: "ri" becomes a collection with type "i", and "v" with count 3
					// becomes a collection with type "v".
					if (tipoCont.startsWith("r") || tipoCont.startsWith("R") || num > 1) {
						isCollection = true;
						contentId = newsElem.getIdAlbum();
					}
					else {
						contentId = newsElem.getIdContenuto();
					}
					// The request type is the last character of the content type.
					String type = tipoCont.substring(tipoCont.length() - 1);
					pd = ProgressDialog.show(getActivity(), "", getString(R.string.albumlistactivity_loading), true);
					pd.setCancelable(true);
					RequestItemTask request = new RequestItemTask (mHandler, getActivity().getApplicationContext(), contentId, isCollection, type);
					request.execute();
				}
			}
		});
	}
	
	private void refreshData(int idLoadingMessage){
		// Full reload: reset paging, empty the cache and the list, show the loading dialog, then
		// call initData.
		if (firstRefresh) {
			wnCounter = 1;
			listContentComplete = false;
			
			try {
				newsSingleton.clearData();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (refreshElement != null)
						refreshElement.setVisibility(View.GONE);
					footer.setVisibility(View.GONE);
				}
				loading = ProgressDialog.show(tabApp, "", getString(idLoadingMessage), true); 
				loading.setCancelable(true);	// permetto all'utente di chiudere il dialog
				
				SharedPreferences.Editor edit = prefs.edit();
				// Clears the stored counter and runs ResetCountersTask with "W". Its handler
				// ignores the reply.
				edit.remove("whatsNewCounter");
				edit.commit();	
				Handler h = new Handler() {									
					public void handleMessage(Message msg) {
					}
				};
				ResetCountersTask task = new ResetCountersTask(h, tabApp.getApplicationContext(), "W");
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set outside the try, so an exception above does not force another full reload on
			// every start.
			firstRefresh = false;
			lastCall = System.currentTimeMillis();
			newsSingleton.initData();
		} else {
			long now = System.currentTimeMillis();
			//ricarico solo se è passato più di un minuto dall'ultima chiamata
			if (now - lastCall > 60000) {
				wnCounter = 1;
				listContentComplete = false;
				Toast.makeText(tabApp.getApplicationContext(), tabApp.getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_LONG).show();
				newsSingleton.initData();
				lastCall = now;
			} else {
				// Within the minute the cached list is shown again. A null list leaves the view as
				// it is.
				ArrayList<NewsElem> news = newsSingleton.getData();
				if (news != null) {
					if (news.isEmpty()) {
						setListViewDataVuota();
					} else {
						setListViewData();
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TIMCloudActivity.SETTINGS_FOR_RESULT) {
			// Only resultCode 1 re-reads the notification setting. The "ok" value calls
			// checkForGCM, and any other value calls disableGCM.
			if (resultCode == 1) {
				SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", 0);
				String newSettingNotif = prefs.getString("prefs_notifiche", getString(R.string.pref_notifiche_ok));
				if (newSettingNotif.equalsIgnoreCase(getString(R.string.pref_notifiche_ok)))
					((TIMCloudActivity)getActivity()).checkForGCM();
				else
					((TIMCloudActivity)getActivity()).disableGCM();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void clearData() {
		int currentTab = tabApp.getCurrentTab();
		Utils.log(LOG_TAG,LOG_TAG + " - clearData - currentTab = " + currentTab);
		// Nothing is cleared while the activity reports tab 3 as current.
		if (currentTab != 3) {
			// The work is posted to the UI thread because it changes the adapter the list draws
			// from.
			tabApp.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					newsSingleton.clearData();
					firstRefresh = true;
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void clearMemory() {
		clearData();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so MemorySaver does not keep or call a destroyed fragment.
		MemorySaver.getInstance().removeListener(this);
	}
	
}
