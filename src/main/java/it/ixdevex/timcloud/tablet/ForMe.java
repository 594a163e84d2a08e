/*
 * Shows the user's "for me" notifications as a grid that loads 20 items at a time and offers
 * per-item actions from a long-press dialog. A fetch task reports to getForMeHandler, which
 * appends each page to the shared newdata list that the ForMeAdapter also holds, then redraws the
 * grid. The scroll listener asks for the next page when the last cell becomes visible, and the
 * inRefresh and wnCounter fields coordinate this paging. Each action (give, request, move, delete,
 * drop the notification) runs a task whose handler dismisses the shared progress dialog and, on
 * most success paths, forces a full reload. While paused, the fragment is registered with
 * MemorySaver, and clearMemory makes the next onStart reload from scratch.
 */
package it.ixdevex.timcloud.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.tablet.adapter.ForMeAdapter;
import it.ixdevex.timcloud.task.ChangeCollectionTypeTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.DeleteNotificationTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetContentForMeTask;
import it.ixdevex.timcloud.task.GiveItemTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.ResetCountersTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.uploader.memorymanagement.ClearMemoryCallBack;
import it.ixdevex.timcloud.uploader.memorymanagement.MemorySaver;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements ClearMemoryCallBack so MemorySaver can call clearMemory while the fragment is paused;
 * it is registered in onPause and removed in onResume, onStart and onDestroy.
 */
@SuppressLint("NewApi")
public class ForMe extends Fragment implements ClearMemoryCallBack{
	
	private View mView;
	private GridView gridview;
	private TextView perMeGridEmpty;
	private ForMeAdapter adapter;
	/**
	 * Host activity, cast in onCreateView; it supplies the context for every dialog and task here.
	 */
	private TIMCloudActivity tabApp;
	/**
	 * One progress dialog shared by all operations; each new operation overwrites it, and handlers
	 * dismiss whichever one is current.
	 */
	private ProgressDialog pd;
	
	/**
	 * Destination collection of the latest move; moveHandler reads it to invalidate that
	 * collection's cached item list.
	 */
	private String moveDirId;
	
	/**
	 * Stays true until the first page arrives successfully; while it is true, onStart loads data.
	 */
	private boolean firstLoad;
	/**
	 * Set in every onStart so that the refreshData call right after skips the one-minute throttle.
	 */
	private boolean firstRefresh;
	/**
	 * Set by clearMemory; onStart consumes it and reloads from an empty list.
	 */
	private boolean forceRefresh;
	
	/**
	 * True while a next-page request from the scroll listener is outstanding, which stops onScroll
	 * from sending duplicate requests; getForMeHandler clears it after any reply.
	 */
	private boolean inRefresh = false;
	/**
	 * Mirrors the perme_first_install preference and is written back as false after the first
	 * successful load.
	 */
	private boolean firstInstall;
	/**
	 * One-based number of the last page requested; page n covers items (n-1)*20 to n*20, and a
	 * forced refresh sets it back to 1.
	 */
	private int wnCounter = 1;
	/**
	 * Accumulated items; the adapter is given this same list, so adding to it and notifying the
	 * adapter is enough to update the grid.
	 */
	private  ArrayList<ForMeElem> newdata = new ArrayList<ForMeElem>();
	/**
	 * Sort code put into the parameter sets that moveItem uses for cache invalidation.
	 */
	private String orderBy = "d";
	private View footer;
	
	/**
	 * Time in milliseconds of the last full reload, used by the 60-second throttle in refreshData.
	 */
	private long lastCall;
	/**
	 * The options or folder dialog currently shown, kept in a field so that item click listeners
	 * can dismiss it.
	 */
	private AlertDialog alert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained fragment keeps its fields across configuration changes and onCreate is not
		// run again, so firstLoad, newdata and the paging counters survive rotation.
		setRetainInstance(true);
		// Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls,
		// and the refresh menu item would not exist.
		setHasOptionsMenu(true);
		firstLoad = true;
		forceRefresh = false;
		
		Utils.log(">ForMe onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Utils.log(">ForMe onCreateView");
		mView = inflater.inflate(R.layout.t_forme, container, false);
	    tabApp = (TIMCloudActivity)getActivity();
	    SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
	    // Read each time the view is built; getForMeHandler writes it back as false after the
	    // first successful page.
	    firstInstall = prefs.getBoolean("perme_first_install", true);
	    
	    perMeGridEmpty = (TextView) mView.findViewById(R.id.perMeGridEmpty);
		// A new adapter is built on every view creation but wraps the retained newdata list, so
		// items already loaded reappear without a fetch.
		adapter = new ForMeAdapter(tabApp, newdata);
		
		gridview = (GridView) mView.findViewById(R.id.gridview);  
	    gridview.setAdapter(adapter);
	    gridview.setDrawingCacheEnabled(true);  
	    gridview.setOnItemLongClickListener(gridviewOnItemLongClickListener);
	    gridview.setOnScrollListener(scrollListener);
	    
	    footer = mView.findViewById(R.id.footer);
		return mView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.t_mycloud_perme, menu);
	}
	
	@Override
	public void onDestroy() {
		Utils.log(">ForMe onDestroy");
		// Emptying the list and nulling gridview makes any late fetch reply take the branch in
		// getForMeHandler that only dismisses the progress dialog.
		newdata.clear();
		gridview = null;
		super.onDestroy();
		MemorySaver.getInstance().removeListener(this);
		System.gc();
		
	}
	
	@Override
	public void onPause() {
		Utils.log(">ForMe onPause");
		super.onPause();
		// Registered only while paused, so memory pressure in the background can drop the list
		// through clearMemory.
		MemorySaver.getInstance().addListener(this);
		
	}
	
	@Override
	public void onResume() {
		Utils.log(">ForMe onResume");
		super.onResume();
		MemorySaver.getInstance().removeListener(this);
	}
	
	@Override
	public void onStart() {
		Utils.log(">ForMe onStart firstLoad "+firstLoad);
		MemorySaver.getInstance().removeListener(this);
		// Has to be set before the refreshData calls below so that they run unthrottled.
		firstRefresh = true;
		super.onStart();
		// A pending forceRefresh from clearMemory wins over firstLoad; when neither is set, the
		// retained data is shown unchanged.
		if(forceRefresh){
			forceRefresh = false;
			refreshData(true);
		}else if(firstLoad){	
			refreshData(false);
			// Attached again because the empty-page branch of getForMeHandler may have removed the
			// listener.
			gridview.setOnScrollListener(scrollListener);
		}
	}	
	
	/**
	 * Has two paths. When neither flag is set, it fetches again only if more than 60000 ms have
	 * passed since lastCall: with lastCall at t=0, a call at t=45 s just redraws newdata or the
	 * empty label, while a call at t=61 s fetches items 0 to 20. Otherwise it resets the server
	 * counters, then fetches the first page unthrottled and empties the list first when forced.
	 */
	private void refreshData(boolean forceRefresh){
		Utils.log(">ForMe refreshData firstRefresh "+firstRefresh+" firstLoad "+firstLoad);
		// The forceRefresh parameter shadows the field of the same name, so only the argument is
		// tested here.
		if (!firstRefresh && !forceRefresh ) {
			long now = System.currentTimeMillis();
			long offset = now - lastCall;
			if (offset > 60000) {
				Toast.makeText(tabApp.getApplicationContext(), tabApp.getString(R.string.friendsactivity_updating_friends),Toast.LENGTH_LONG).show();
				pd = ProgressDialog.show(tabApp, "", getString(R.string.permeactivity_loading), true);
				GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler, tabApp.getApplicationContext(), "0", Integer.toString(20), null);
				importTask.setUseCache(true);
				importTask.execute();
				lastCall = now;
			}else{
				if(newdata != null){
					if(newdata.isEmpty())
						setGridViewDataVuota();
					else
						setGridViewData(newdata);	
				}				
			}
		} else {
			// A forced reload restarts paging at page 1 and hands the emptied list to the adapter,
			// so old cells disappear before the new page arrives.
			if(forceRefresh){
				wnCounter = 1;
				newdata.clear();
				adapter.setForMeElems(newdata);
				adapter.notifyDataSetChanged();
				// Attached only once the grid counts no items, because attaching calls onScroll.
				if(gridview != null) gridview.setOnScrollListener(scrollListener);
			}
			
			try{
				// getForMeHandler dismisses this dialog when the first page reply arrives.
				pd = ProgressDialog.show(tabApp, "", getString(R.string.permeactivity_loading), true);
				// The counter reset's reply is ignored; this handler exists only because the task
				// needs one.
				Handler h = new Handler(){
					@Override
					public void handleMessage(Message msg) {}
				};
				ResetCountersTask task1 = new ResetCountersTask(h, tabApp.getApplicationContext(),"");
				task1.execute();
			}catch(Exception e){
				e.printStackTrace();
			}
			// After this, further non-forced calls go through the one-minute throttle.
			firstRefresh = false;
			lastCall = System.currentTimeMillis();
			// The first page is always requested as "0" to "20" with caching enabled, while later
			// pages from onScroll bypass the cache.
			GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler, tabApp.getApplicationContext(), "0", Integer.toString(20), null);
			importTask.setUseCache(true);
			importTask.execute();		
		}		
	}
	
	/**
	 * Dispatches on arg1: 1 carries an item list in obj, 2 means the requested page is empty, and
	 * any other value is an error whose text, possibly null, is in obj. If the view has been
	 * destroyed, it only dismisses the progress dialog.
	 */
	private Handler getForMeHandler = new Handler() { 
		public void handleMessage(Message msg) {
			Utils.log(">ForMe handle message");
			if(gridview == null){
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			}else{
				switch (msg.arg1) {
				case 1:
					Utils.log(">ForMe get corretamente");
					@SuppressWarnings("unchecked")
					ArrayList<ForMeElem> data = (ArrayList<ForMeElem>) msg.obj;
					Utils.log(">ForMe data:"+data.size());
					// A reply with arg2 equal to 2 is discarded without touching the list or the
					// grid.
					if(msg.arg2 == 2){
						Utils.log(">ForMe ignoro i dati di cache non piu' validi");
					}else{
						// Pages are appended, so each successful reply extends what is already
						// shown rather than replacing it.
						newdata.addAll(data);
						setGridViewData(newdata);	
						if( firstInstall){
							firstInstall = false;
							SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("perme_first_install", firstInstall);
							editor.commit();
						}						
						if(firstLoad){
							firstLoad = false;
						}
						// inRefresh is true only when this reply answers a scroll page; its time
						// string is then stored under perme_last_upd.
						if(inRefresh){
							SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("perme_last_upd", Utils.getDataTimeHour());
							editor.commit();
						}
						if(pd != null && pd.isShowing()){
							pd.dismiss();
						}
					}
					break;
				case 2:
					Utils.log(">ForMe data zero elems");
					// An empty first page means there is nothing to show, so the empty label
					// appears; an empty later page means the end is reached, so paging stops by
					// detaching the scroll listener.
					if(wnCounter == 1){
						setGridViewDataVuota();
					}else{
						gridview.setOnScrollListener(null);
						footer.setVisibility(View.GONE);
					}
					if(pd != null && pd.isShowing()){
						pd.dismiss();
					}
					break;
				default:
					if(pd != null && pd.isShowing()){
						pd.dismiss();
					}
					// A failed page request steps the counter back so the next scroll asks for the
					// same page: onScroll raised it from 2 to 3 (items 40 to 60), the failure
					// returns it to 2, and the next scroll requests 40 to 60 again.
					if(inRefresh){
						wnCounter--;
					}
					final String msgTxt = (String) msg.obj;
					tabApp.runOnUiThread(new Runnable() {
						@Override
						public void run() { 
							buildErrorMessage(msgTxt);
						}
					});
					break;				
				}
				// Cleared after every kind of reply so that onScroll can request again.
				if(inRefresh){
					inRefresh = false;
				}
			}
		}

		// Falls back to a generic message when the task sent no text; any exception while building
		// or showing the dialog is printed and dropped.
		private void buildErrorMessage(String msgTxt) {
			try{
				if(msgTxt == null) msgTxt = getString(R.string.permeactivity_no_file_cartelle);
				AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
				builder.setTitle(R.string.permeactivity_errore_msg_tit)
					   .setMessage(msgTxt)
					   .setCancelable(true)
					   .setNegativeButton(R.string.permeactivity_errore_msg_but, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Example: firstVisibleItem 8 and visibleItemCount 12 give 20, which equals a
			// totalItemCount of 20, so the bottom has been reached.
			int lastInScreen = firstVisibleItem + visibleItemCount;			
			// The check against 0 keeps an empty grid (0 visible, 0 total) from counting as "at
			// the bottom".
			if((lastInScreen != 0) && ( lastInScreen == totalItemCount)){
				if(!inRefresh){
					footer.setVisibility(View.VISIBLE);
					inRefresh = true;
					// Page 2 gives from 20 and to 40; the task receives both bounds as strings.
					wnCounter++;
					int from = wnCounter * 20 - 20;
					int to = wnCounter * 20 ;
					Utils.log(">ForMe onScroll from "+from+" to "+to);
					
					GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler, tabApp.getApplicationContext(), Integer.toString(from), Integer.toString(to), null);
					importTask.setUseCache(false);
					importTask.execute();
				}
			}	
		}
	};	
	
	/**
	 * Switches from the empty label to the grid and hides the paging footer, so a page arriving
	 * after a scroll removes the loading indicator.
	 */
	private void setGridViewData(ArrayList<ForMeElem> listdata) {
		Utils.log(">ForMe setGridViewData "+listdata.size());
		try{
			if(gridview!= null){
				gridview.setVisibility(View.VISIBLE);
				perMeGridEmpty.setVisibility(View.GONE);
				adapter.setForMeElems(listdata);
				adapter.notifyDataSetChanged();
				footer.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Shows the empty label instead of the grid, without changing the list or the adapter.
	 */
	private void setGridViewDataVuota() {
		if(gridview!= null){
			gridview.setVisibility(View.GONE);
			perMeGridEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled, and it forces a full reload; false is returned for
		// every item.
		switch (item.getItemId()) {	
		case R.id.menu_refresh:
			refreshData(true);
			break;
		}
		return false;
	}
	
	/**
	 * Cancella la notifica selezionata e ricarica i dati
	 */
	public void deleteNotification(ForMeElem currentListItem){
		// The reply is not inspected: the list is reloaded from scratch whatever the delete result
		// was.
		Handler responseHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		refreshData(true);
	        	return;
	        }
		};
		DeleteNotificationTask task = new DeleteNotificationTask(responseHandler, tabApp.getApplicationContext() , currentListItem.getIdNotifica());
		task.execute();
	}
	
	/** Metodo per la cancellazione del Contenuto **/
	public void deleteItem(ForMeElem currentListItem){
		// arg1 0 means failure, with the message text in obj; any other value means success and
		// triggers a forced reload.
		Handler deleteHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(pd != null)
					pd.dismiss();
				if(msg.arg1 == 0){
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(),msgHandler, Toast.LENGTH_LONG).show();
				}else{
					refreshData(true);
				}
			};			
		};
		
		DeleteItemTask task;
		// A type code containing "R" marks a collection, so its collection id and the collection
		// flag are sent; otherwise the content id is sent.
		if(currentListItem.getTipoContenuto().contains("R")){
			task = new DeleteItemTask(deleteHandler, tabApp.getApplicationContext(), currentListItem.getIdRaccolta(),true);
		}else{
			task = new DeleteItemTask(deleteHandler, tabApp.getApplicationContext(), currentListItem.getIdContenuto(),false);
		}
		
		// Shown before execute so the handler always has a dialog to dismiss.
		pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
		task.execute();		
	}	
	
	public void confirmRequest(ForMeElem currentListItem){
		// Both outcomes show the text from obj; on success the notification is also deleted, and
		// that delete reloads the list.
		Handler giveHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(pd != null)
					pd.dismiss();
				if(msg.arg1 == 0){
					Toast.makeText(tabApp.getApplicationContext(),(String) msg.obj, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(tabApp.getApplicationContext(),(String) msg.obj, Toast.LENGTH_LONG).show();
					deleteNotification(currentListItem);
				}
			};
		};	
		
		GiveItemTask task;
		if(currentListItem.getTipoContenuto().contains("R")){
			// For a collection the leading character of the type code is dropped, so "RI" is sent
			// as "I".
			task = new GiveItemTask(giveHandler, tabApp.getApplicationContext(),currentListItem.getIdRaccolta(), currentListItem.getIdContatto(), true, currentListItem.getTipoContenuto().substring(1));
		}else{
			task = new GiveItemTask(giveHandler, tabApp.getApplicationContext(),currentListItem.getIdContenuto(), currentListItem.getIdContatto(), false, currentListItem.getTipoContenuto());
		}
		
		pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
		task.execute();
	}
	
	/**
	 * Same type handling as confirmRequest, but neither outcome removes the notification or
	 * reloads.
	 */
	public void wantItem(ForMeElem currentListItem){
		Handler wantHandler = new Handler() {
			public void handleMessage(Message msg) {
				if(pd != null)
					pd.dismiss();
				if(msg.arg1 == 0){
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(),msgHandler, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(tabApp.getApplicationContext(),(String) msg.obj, Toast.LENGTH_LONG).show();
				}
			};
		};
		
		RequestItemTask task;
		if(currentListItem.getTipoContenuto().contains("R")){
			task = new RequestItemTask(wantHandler, tabApp.getApplicationContext(), currentListItem.getIdRaccolta(), true, currentListItem.getTipoContenuto().substring(1));
		}else{
			task = new RequestItemTask(wantHandler, tabApp.getApplicationContext(), currentListItem.getIdContenuto(), false, currentListItem.getTipoContenuto());
		}
		
		pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
		task.execute();
	}
	
	/** Metodo per Muovere l'elemento selezionato dal menu a tendina li e lo invia ad un handler interno (moveHandler)
	 * per lo spostamento del contenuto selezionato **/
	public void moveItem(ForMeElem currentListItem){		
		// A collection (type containing "R") is confirmed and then retyped with
		// ChangeCollectionTypeTask, which reports to changeTypeHandler. Any other item leads to a
		// fetch of the user's collections; collectionHandler shows them as a picker, and a choice
		// runs MoveContentTask, which reports to moveHandler.
		SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", tabApp.MODE_PRIVATE);
		final SharedPreferences finalPref = prefs;
		
		// On success it invalidates two cached lists (the user's collections and the destination's
		// items, keyed by moveDirId), optionally asks about visibility, then forces a reload.
		Handler moveHandler =  new Handler() {
			public void handleMessage(Message msg) {
				if(pd != null)
					pd.dismiss();
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(),msgHandler, Toast.LENGTH_LONG).show();
				} else {
					//Ripulisco la cache rispetto alle raccolte di riferimento
					try {
						TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = currentListItem.getTipoContenuto().toLowerCase();
						// Value sent as the "public" parameter in both invalidation parameter
						// sets.
						String tipoDatasource = "N";
						
						String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
						Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
						requestParams2.put("idRaccolta", moveDirId);
						requestParams2.put("token", token);
						requestParams2.put("idUtente", myId);
						requestParams2.put("tipoContenuto", tipo);
						requestParams2.put("tipoOrdinamento", orderBy);
						requestParams2.put("limitFrom", "0");
						requestParams2.put("limitTo", "200");
						requestParams2.put("public", tipoDatasource);
						requestParams2.put("metadata", "Y");
						
						String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();
						requestParams.put("idUtente", myId);
						requestParams.put("token", token);
						requestParams.put("tipoContenuto", tipo);
						requestParams.put("tipoOrdinamento", orderBy);
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", tipoDatasource);
						
						DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
						DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
					} catch (Exception e) {
						// invalidazione della cache non bloccante
					}
					SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					// When perMeAlert is true the user is asked whether to change the moved item's
					// visibility; "don't show" stores false so later moves skip the question.
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert", true);						
					if (viewAlertEnabled) {
						AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
						builder.setMessage(getString(R.string.change_visibility_perme_item_txt)).setPositiveButton("Sì", 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Handler handler = new Handler();
								// Content types i, v and d map to themselves, ignoring case, and
								// anything else maps to "a"; the visibility task's reply goes to
								// an empty Handler and is ignored.
								String type = "a";
								if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
									type = "i";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
									type = "v";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("d"))
									type = "d";
								SetVisibilityTask task = new SetVisibilityTask(handler, tabApp.getApplicationContext(), currentListItem.getIdContenuto(),"A",false, type);
								task.execute();
							}
						}).setNeutralButton("No", null).setNegativeButton(getString(R.string.dont_show_alert), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which) {
								SharedPreferences.Editor edit = finalPref.edit();
								edit.putBoolean("perMeAlert", false);
								edit.commit();
							}
						});
						builder.show();										
					}
				// Runs right away, while the visibility question may still be on screen.
				refreshData(true);
				}
			}
		};
		
		Handler changeTypeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(pd != null) pd.dismiss();
				if (msg.arg1 == 0) {
					String msgHandler = (String) msg.obj;
					Toast.makeText(tabApp.getApplicationContext(),msgHandler, Toast.LENGTH_LONG).show();
				} else {
					final SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert", true);						
					if (viewAlertEnabled) {
						AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
						builder.setMessage(getString(R.string.change_visibility_perme_folder_txt)).setPositiveButton("Sì", 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Handler handler = new Handler();
								// The collection variant maps "ri", "rv" and "rd" to one letter,
								// ignoring case, and anything else to "a".
								String type = "a";
								if(currentListItem.getTipoContenuto().equalsIgnoreCase("ri"))
									type = "i";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("rv"))
									type = "v";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("rd"))
									type = "d";
								SetVisibilityTask task = new SetVisibilityTask(handler, tabApp.getApplicationContext(), currentListItem.getIdRaccolta(),"A",true, type);
								task.execute();
							}
						}).setNeutralButton("No", null).setNegativeButton(getString(R.string.dont_show_alert), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which) {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("perMeAlert", false);
								edit.commit();
							}
						});
						builder.show();										
					}
					refreshData(true);
				}
			}
		};
		
		// mostra l'elenco delle cartelle di destinazione
		final Handler collectionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(pd != null) pd.dismiss();
				switch (msg.arg1) {
				case 1:
					@SuppressWarnings("unchecked")
					final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;
					
					boolean defaultCollPresent = false;
					String defId = prefs.getString("defaultCollectionID", "");
					for(int i=0;i<data.size();i++){
						if(defId.equals(data.get(i).getIdDir())){
							// Types other than i, v and d fall back to the music default name.
							String type = getString(R.string.default_music_name);
							if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
								type = getString(R.string.default_foto_name);
							else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
								type = getString(R.string.default_video_name);
							else if(currentListItem.getTipoContenuto().equalsIgnoreCase("d"))
								type = getString(R.string.default_doc_name);							
							data.get(i).setNomeAlbum(type);
							defaultCollPresent = true;
						}
					}
					
					if(!defaultCollPresent){
						String type = getString(R.string.default_music_name);
						if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
							type = getString(R.string.default_foto_name);
						else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
							type = getString(R.string.default_video_name);
						else if(currentListItem.getTipoContenuto().equalsIgnoreCase("d"))
							type = getString(R.string.default_doc_name);						
						DirectoryElem elem = new DirectoryElem(tabApp.getApplicationContext());
						elem.setNomeAlbum(type);
						elem.setIdDir(defId);
						data.add(elem);
					}					
			        
					final LayoutInflater inflater = (LayoutInflater) tabApp.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(R.layout.dialog_friends,null);
					final ListView lv = (ListView) layout.findViewById(R.id.listView1);
					final CustomDialogAdapter adapter = new CustomDialogAdapter(tabApp.getApplicationContext(), 1);
					adapter.setDirData(data);
					lv.setAdapter(adapter);
					
					// Stored in the field so that the row click listener below can dismiss it.
					alert = new CustomAlertDialog.Builder(tabApp,android.R.style.Theme_Panel).create();
					alert.setView(layout);
					
					// Integer arithmetic multiplies before dividing: a width of 1280 gives
					// 1280*4/5 = 1024.
					layout.setMinimumWidth(Utils.getDisplayMeasure(tabApp.getApplicationContext())[0] * 4/5);
					layout.setBackgroundColor(Color.rgb(47, 47, 47));
					
					LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
					ll.setVisibility(View.VISIBLE);
					final TextView tv = (TextView) layout.findViewById(R.id.textView1);
					tv.setVisibility(View.VISIBLE);					
					tv.setText(getString(R.string.move_item));
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
							alert.dismiss();
							// A row inside the folder list moves the item there; a position past
							// the list opens the new-folder dialog instead.
							if(position < data.size()){								
								String idDir = ((DirectoryElem)adapter.getItem(position)).getIdDir();	
								// Remembered so that moveHandler can invalidate this collection's
								// cached item list.
								moveDirId = idDir;
								pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
								MoveContentTask task = new MoveContentTask(moveHandler, tabApp.getApplicationContext(), currentListItem.getIdContenuto(), idDir);
								task.execute();	
							}else{
								final View layout = ((LayoutInflater) tabApp.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_upload, null);								

								AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
								builder.setView(layout);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
																
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										EditText nome = (EditText)layout.findViewById(R.id.editText1);
										Editable val = nome.getText();
										AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
										// Checks run in order: an empty name, more than 50
										// characters after trimming, then a match against any
										// reserved default name after trimming and uppercasing;
										// each failure shows a warning and creates nothing.
										if(val.toString().trim().length() == 0){
											builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
											builder.show();
										}else if(val.toString().trim().length() > 50){
											builder.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long).setPositiveButton("Ok", null);
											builder.show();
										}else if(val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name)) 
												|| val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name)) 
												|| val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name)) 
												|| val.toString().trim().toUpperCase().equals(getString(R.string.default_doc_name))){
											builder.setTitle("Attenzione").setMessage(R.string.genereic_foldername_pref_error).setPositiveButton("Ok", null);
											builder.show();
										}else{
											if (val != null && val.toString().trim().length() > 0) {																								
												String folderName = nome.getText().toString();
												final Handler newCollHandler = new Handler(){
													@Override
													public void handleMessage(Message msg) {
														
														// arg1 1 returns the new collection id in obj, and
														// the item is moved into it while the progress
														// dialog stays up for moveHandler to dismiss; arg1 0
														// shows the server text, and any other value a
														// generic error.
														if(msg.arg1 == 1){
															String lastId = (String) msg.obj;
															dialog.dismiss();
															moveDirId = lastId;
															MoveContentTask task = new MoveContentTask(moveHandler, tabApp.getApplicationContext(), currentListItem.getIdContenuto(), lastId);
															task.execute();
														}else if(msg.arg1 == 0){
															pd.dismiss();
															AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
															builder.setTitle("Attenzione").setMessage((String)msg.obj).setNegativeButton("Ok", null);
															builder.show();															
														}else{
															pd.dismiss();
															AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
															builder.setTitle("Attenzione").setMessage(getString(R.string.new_folder_error_txt)).setNegativeButton("Ok", null);
															builder.show();
														}
													}												
												};

												pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
												// The new collection is created with the item's own
												// type code.
												NewCollectionTask newTask = new NewCollectionTask(newCollHandler, tabApp.getApplicationContext(), folderName, "", currentListItem.getTipoContenuto());
												newTask.execute();
											}
										}
									}
								});									
								alertDialog.show();
							}
						}
					});	
					alert.show();
					break;
				default:
			        AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage((String)msg.obj);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			        builder.show();
					break;
				}
			};
		};
		
		//se la tipologia è una raccolta chiedo conferma e cambio il tipo della raccolta
		if(currentListItem.getTipoContenuto().contains("R")){			
			AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
			builder.setTitle(R.string.move_item);	
			if(currentListItem.getTipoContenuto().contains("I"))
				builder.setMessage(R.string.permeactivity_move_item_foto_txt);
			else if(currentListItem.getTipoContenuto().contains("A"))
				builder.setMessage(R.string.permeactivity_move_item_musica_txt);
			else if(currentListItem.getTipoContenuto().contains("V"))
				builder.setMessage(R.string.permeactivity_move_item_video_txt);
			else if(currentListItem.getTipoContenuto().contains("D"))
				builder.setMessage(R.string.permeactivity_move_item_doc_txt);
								
			builder.setCancelable(true);
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
					// Retypes the collection itself by its collection id; no destination is chosen
					// in this branch.
					ChangeCollectionTypeTask taskCollection = new ChangeCollectionTypeTask(changeTypeHandler,tabApp.getApplicationContext(), currentListItem.getIdRaccolta());
					taskCollection.execute();			
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}else{//altrimenti recupero le cartelle
			pd = ProgressDialog.show(tabApp, "", getString(R.string.operation_loading));
			// Requests the user's collections for the item's lowercased type with sort code "d",
			// and sets the task's raccolteVuote field before it runs.
			GetCollectionByUserTask taskItem = new GetCollectionByUserTask(collectionHandler, tabApp.getApplicationContext(), null, currentListItem.getTipoContenuto().toLowerCase(), "d", false);
			taskItem.raccolteVuote = true;
			taskItem.execute();	
		}
	}
	
	/**
	 * Builds the options dialog from two parallel lists, labels and icons, whose positions match
	 * the pos values handled below. Event V offers open, give and delete notification; C offers
	 * open, request and delete notification; M offers open, move and delete content; types
	 * starting with L, and N, offer open and delete notification. For any other event type both
	 * lists stay empty and no click listener is set.
	 */
	private AdapterView.OnItemLongClickListener gridviewOnItemLongClickListener =  new AdapterView.OnItemLongClickListener() {		
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long id) {
			final ForMeElem currentListItem = (ForMeElem) arg0.getAdapter().getItem(position);
			final LayoutInflater inflater = (LayoutInflater) tabApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_friends, null);
			layout.setMinimumWidth(Utils.getDisplayMeasure(tabApp.getApplicationContext())[0] * 4/5);
			layout.setBackgroundColor(Color.rgb(47, 47, 47));
			
			final ListView list = (ListView) layout.findViewById(R.id.listView1);
			final CustomDialogAdapter adapter = new CustomDialogAdapter(tabApp.getApplicationContext(), 2);
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
			ll.setVisibility(View.VISIBLE);	
			final TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);			
			alert = new CustomAlertDialog.Builder(tabApp,android.R.style.Theme_Panel).create();
			alert.setView(layout);
			
			tv.setText(getString(R.string.operation_dialog_title));
			List<String> items = new ArrayList<String>();
			List<Integer> immagini = new ArrayList<Integer>();
					
			if(currentListItem.getTipoEvento().equals("V")){					
				// Types "A" and "RA" get the "listen" label; every other type gets "view".
				String tit = (!currentListItem.getTipoContenuto().equals("A") && !currentListItem.getTipoContenuto().equals("RA"))?getString(R.string.view_item):getString(R.string.listen_item);
				items.add(tit);
				items.add(getString(R.string.send_item));
				items.add(getString(R.string.delete_notification));
				
				immagini.add(R.drawable.apri);
				immagini.add(R.drawable.regala);
				immagini.add(R.drawable.elimina);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
						if(alert != null) alert.dismiss();
						if(pos == 0){
							ForMe.this.adapter.openItem(currentListItem);
						}else if(pos == 1){
							confirmRequest(currentListItem);
						}else if(pos == 2){
							Utils.log("**deleteNotification LoVoglio** currentElem position = "+ currentListItem.getPosition());
							Utils.log("**refreshListView LoVoglio** currentElem idNotifica = "+ currentListItem.getIdNotifica());
							Utils.log("**refreshListView LoVoglio** currentElem idContenuto = "+ currentListItem.getIdContenuto());
							Utils.log("**refreshListView LoVoglio** currentElem idRaccolta = "+ currentListItem.getIdRaccolta());
							deleteNotification(currentListItem);
						}
					}
				});
			}else if(currentListItem.getTipoEvento().equals("C")){
				String tit = (!currentListItem.getTipoContenuto().equals("A") && !currentListItem.getTipoContenuto().equals("RA"))?getString(R.string.view_item):getString(R.string.listen_item);
				items.add(tit);
				items.add(getString(R.string.detail_iwantit));
				items.add(getString(R.string.delete_notification));
				
				immagini.add(R.drawable.apri);
				immagini.add(R.drawable.lo_voglio);
				immagini.add(R.drawable.elimina);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
						if(alert != null) alert.dismiss();
						if(pos == 0){
							ForMe.this.adapter.openItem(currentListItem);
						}else if(pos == 1){
							wantItem(currentListItem);
						}else if(pos == 2){
							Utils.log("**deleteNotification Consiglio** currentElem position = "+ currentListItem.getPosition());
							Utils.log("**refreshListView Consiglio** currentElem idNotifica = "+ currentListItem.getIdNotifica());
							Utils.log("**refreshListView Consiglio** currentElem idContenuto = "+ currentListItem.getIdContenuto());
							Utils.log("**refreshListView Consiglio** currentElem idRaccolta = "+ currentListItem.getIdRaccolta());
							deleteNotification(currentListItem);
						}
					}
				});
			}else if(currentListItem.getTipoEvento().equals("M")){				
				String tit = (!currentListItem.getTipoContenuto().equals("A") && !currentListItem.getTipoContenuto().equals("RA"))?getString(R.string.view_item):getString(R.string.listen_item);
				items.add(tit);
				items.add(getString(R.string.move_item));
				items.add(getString(R.string.delete));
				
				immagini.add(R.drawable.apri);
				immagini.add(R.drawable.sposta);
				immagini.add(R.drawable.elimina);
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
						if(alert != null) alert.dismiss();
						if(pos == 0){
							ForMe.this.adapter.openItem(currentListItem);
						}else if(pos == 1){
							moveItem(currentListItem);
						}else if(pos == 2){
							Utils.log("**deleteItem PerMe** currentElem position = "+ currentListItem.getPosition());
							Utils.log("**deleteItem PerMe** currentElem idNotifica = "+ currentListItem.getIdNotifica());
							Utils.log("**deleteItem PerMe** currentElem idContenuto = "+ currentListItem.getIdContenuto());
							Utils.log("**deleteItem PerMe** currentElem idRaccolta = "+ currentListItem.getIdRaccolta());
							deleteItem(currentListItem);
						}
					}
				});
			}else if(currentListItem.getTipoEvento().startsWith("L") || currentListItem.getTipoEvento().equals("N")){
				String tit = (!currentListItem.getTipoContenuto().equals("A") && !currentListItem.getTipoContenuto().equals("RA"))?getString(R.string.view_item):getString(R.string.listen_item);
				items.add(tit);
				items.add(getString(R.string.delete_notification));
				
				immagini.add(R.drawable.apri);
				immagini.add(R.drawable.elimina);
									
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
						if(alert != null) alert.dismiss();
						if(pos == 0){
							// For type "S", opening switches the action bar to its first
							// navigation item instead of opening the element.
							if(currentListItem.getTipoContenuto().equals("S")){
								tabApp.getActionBar().setSelectedNavigationItem(0);
							}else{
								ForMe.this.adapter.openItem(currentListItem);
							}
						}else if(pos == 1){
							Utils.log("**deleteNotification Like/NotLike** currentElem position = "+ currentListItem.getPosition());
							Utils.log("**refreshListView Like/NotLike** currentElem idNotifica = "+ currentListItem.getIdNotifica());
							Utils.log("**refreshListView Like/NotLike** currentElem idContenuto = "+ currentListItem.getIdContenuto());
							Utils.log("**refreshListView Like/NotLike** currentElem idRaccolta = "+ currentListItem.getIdRaccolta());
							deleteNotification(currentListItem);
						}
					}
				});	
			}
			// The same adapter instance receives labels and icons together, so both lists must
			// keep the same length and order.
			adapter.setDataAndResources(items, immagini);
			list.setAdapter(adapter);
			try{
			alert.show();
			} catch(Exception e){
			e.printStackTrace();
			}
			// Returning false reports the long press as not consumed.
			return false;
		}
	};

	@Override
	public void clearMemory() {
		// Replacing the list rather than clearing it leaves the adapter on the old list until the
		// forced refresh in onStart passes it the new one through setForMeElems.
		newdata = new ArrayList<ForMeElem>();
		forceRefresh = true;
	}
}
