/*
 * Lists notification entries (ForMeElem) that GetContentForMeTask fetches in pages of 20, groups
 * them into date sections, and lets the user act on each entry through dialogs that start
 * background tasks. onCreate requests the first page. getForMeHandler stores it in newdata, and
 * setListViewData builds the adapter and attaches the scroll listener. onScroll then asks for
 * later pages, which getForMeHandlerAddElem merges in through refreshData. Action handlers end by
 * calling refreshListView, which drops the entry from newdata, rebuilds the list and invalidates
 * the cached first page. Paging is coordinated by wnCounter, inRefresh and listContentComplete,
 * and the top entry's thumbnail is drawn into a RenderView background, either at once or later
 * through the Observer callback update.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.app.App;
import com.lanbetec.media.GridLayer;
import com.lanbetec.media.GridLayoutInterface;
import com.lanbetec.media.RenderView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.listutilities.PerMeSeparatedListAdapter;
import it.ixdevex.timcloud.task.ChangeCollectionTypeTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.DeleteNotificationTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetContentForMeTask;
import it.ixdevex.timcloud.task.GiveItemTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timcloud.view.SwipeDetector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The class calls getActionBar, which onPostCreate guards with an SDK_INT check; the annotation
 * silences the NewApi lint for that call.
 */
@SuppressLint("NewApi")
public class PerMeActivity extends ActionBarActivity implements Observer
{
	/**
	 * Set to null in onDestroy; the task handlers test it first, so results that arrive after
	 * destruction are dropped without touching views.
	 */
	private ListView perMeList;
	private TextView perMeListEmpty;
	/**
	 * A single touch listener on the list; both the click and the long-click listeners read its
	 * swipeDetected() to turn a swipe over a row into a delete prompt.
	 */
	private SwipeDetector swipeDetector;
	/**
	 * One progress dialog reference shared by every operation; each new operation overwrites it,
	 * and the matching handler dismisses whichever dialog is current.
	 */
	private ProgressDialog pd;
	
	/**
	 * Holds every loaded page and is the source for setListViewData and refreshListView.
	 */
	private ArrayList<ForMeElem> newdata = new ArrayList<ForMeElem>(); 
	/**
	 * moveDirId keeps the target collection chosen in moveItem, so that moveHandler can invalidate
	 * the cached item list of that collection after a successful move.
	 */
	private String myId,contactId,moveDirId, contentId,contentTitle,contentUri,contentEvent,contentDate,contentType,contentCollectionName;
	/**
	 * Gate for drawing entry thumbnails as the background. It is 0 while the static list
	 * background drawable is in use (API above GINGERBREAD_MR1). It is 1 on older levels, or after
	 * bgHandler removes that drawable. setListViewData draws a thumbnail only when it is above 0.
	 */
	private int bgCount;
	private App mApp;
	/**
	 * Sort code sent as tipoOrdinamento in the request parameters whose cache entries moveHandler
	 * invalidates.
	 */
	private String orderBy = "d";
	/**
	 * True while a next-page request is in flight, so onScroll starts at most one at a time; both
	 * result handlers and refreshData reset it.
	 */
	private boolean inRefresh = false;
	/**
	 * Set when a page returns fewer than 20 entries; it stops onScroll from requesting more and
	 * keeps the footer hidden.
	 */
	private boolean listContentComplete = false;
	/**
	 * One-based number of the last page requested; page n spans limitFrom (n-1)*20 to limitTo
	 * n*20, and a failed request steps it back by one.
	 */
	private int wnCounter = 1;
	/**
	 * Progress row added as the list footer; it is visible only while more pages may follow.
	 */
	private View footer;
	/**
	 * Replaced by setListViewData on every full rebuild and extended in place by refreshData for
	 * later pages.
	 */
	private PerMeSeparatedListAdapter adapter;
	private String currentIdRaccolta;
	/**
	 * Holds the current option or folder-picker dialog, so the row listeners inside it can dismiss
	 * it before acting.
	 */
	private AlertDialog alert;
	/**
	 * Reset to true in onStart; while it is true, a finger drag does not switch row image loading
	 * off.
	 */
	private boolean waiting_first_touch = true;
	
	/**
	 * On API levels above 10 the platform action bar shows the up arrow, and on older levels the
	 * compat helper gets a back icon instead. When a profile user is available, its frameless
	 * avatar becomes the title icon.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
		if(Build.VERSION.SDK_INT > 10)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		else
			getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
		
		// With no profile user the title icon is left as it is.
		FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
		if(user!=null)
		{
			BitmapDrawable bd = new BitmapDrawable(getResources(), user.getAvatar_cover_noframe());
			getActionBarHelper().setTitleIcon(bd);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.log("PerMeActivity: onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.per_me_activity);
		getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		// Passing null here reads the signed-in user's id.
		myId = AuthenticationProxy.getSimpleUserId(null);
		
		LinearLayout userInfoLayout = (LinearLayout) findViewById(R.id.userInfoLayout);
		userInfoLayout.setVisibility(View.GONE);
		
		swipeDetector = new SwipeDetector();
		
		perMeList = (ListView) findViewById(R.id.perMeList);
		// The swipe detector must see the raw touch events before the click callbacks run, which
		// is why it is installed as the list's touch listener.
		perMeList.setOnTouchListener(swipeDetector);
		perMeList.setOnItemClickListener(perMeItemCLick);
		perMeList.setOnItemLongClickListener(perMeItemLongCLick);
		perMeList.setDrawingCacheEnabled(true);
		
		perMeListEmpty = (TextView) findViewById(R.id.perMeListEmpty);
		
		ll = (LinearLayout) findViewById(R.id.render_bg_container);
		mRenderView = new RenderView(this);
		mApp = new App(this);
		// The grid cell is 96 by 72 density-independent units scaled by App.PIXEL_DENSITY, so at
		// density 2.0 it is 192 by 144 pixels.
		bgLayer = new GridLayer(this, (int) (96.0f * App.PIXEL_DENSITY),  (int) (72.0f * App.PIXEL_DENSITY),new GridLayoutInterface(1), mRenderView, "noGalleryUser", true,false,false);
		mRenderView.setRootLayer(bgLayer);
		ll.addView(mRenderView);
		
		// On newer API levels the static background drawable covers the screen and bgCount stays 0
		// until bgHandler runs; older levels draw thumbnails from the first load.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			LinearLayout main = (LinearLayout) findViewById(R.id.linearLayoutPerMe);
			main.setBackgroundResource(R.drawable.default_background_list);
			bgCount = 0;
		}
		else
			bgCount = 1;
		
		// The footer is added before any adapter is set, because older platforms accept footer
		// views only before setAdapter; it stays hidden until a full page arrives.
		footer = getLayoutInflater().inflate(R.layout.footer_list_progress_load_perme, null);
		footer.setId(1);
		perMeList.addFooterView(footer);
		footer.setVisibility(View.GONE);
		
		// The first page is requested as limitFrom "0" to limitTo "20"; getForMeHandler dismisses
		// this dialog and fills the list.
		pd = ProgressDialog.show(this, "", getString(R.string.permeactivity_loading), true);
		GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler, getApplicationContext(), "0", Integer.toString(20),null);
		importTask.execute();
	}
	
	/**
	 * Turns row image loading back on, redraws the visible rows, and re-arms waiting_first_touch
	 * each time the activity becomes visible again.
	 */
	@Override
	protected void onStart()
	{
		Utils.log("PerMeActivity: onStart");
		waiting_first_touch = true;
		if(adapter!=null)
		{
			adapter.setLoadImg(true);
			perMeList.invalidateViews();
		}
		super.onStart();
	}
	
	/**
	 * Forwards the pause to the render view, so its drawing stops with the activity.
	 */
	@Override
	protected void onPause()
	{
		Utils.log("PerMeActivity: onPause");
		super.onPause();
		mRenderView.onPause();
	}
	
	/**
	 * Forwards the resume to the render view, so its drawing restarts with the activity.
	 */
	@Override
	protected void onResume()
	{
		Utils.log("PerMeActivity: onResume");
		super.onResume();
		mRenderView.onResume();
	}
	
	/**
	 * Shuts down the rendering objects and empties the data and the adapter. It nulls perMeList,
	 * so pending task handlers return without touching torn-down views. After the superclass call,
	 * drawable callbacks under the root layout are detached recursively.
	 */
	@Override
	protected void onDestroy()
	{
		setContentView(R.layout.per_me_activity);
		Utils.log("PerMeActivity: onDestroy");
		
		mRenderView.shutdown();
		mRenderView = null;
		mApp.shutdown();
		mApp = null;
		bgLayer.shutdown();
		
		// Clearing newdata also empties the list that bgHandler reads, so a late surface callback
		// draws nothing.
		newdata.clear();
		ll.removeAllViews();
		ll.invalidate();
		ll = null;
		
		if(adapter!=null)
			adapter.clearAll();
		// The task handlers check this field first, so nulling it is what makes late results a
		// no-op.
		perMeList = null;
		
		super.onDestroy();
		unbindDrawables(findViewById(R.id.linearLayoutPerMe));
		System.gc();
	}
	
	/**
	 * Walks the view tree depth first. It clears each background's callback, so the drawable no
	 * longer holds the view, and then empties each group. A failure to remove children is printed,
	 * and the walk still completes for the remaining views.
	 */
	private void unbindDrawables(View view)
	{
		if(view.getBackground() != null)
			view.getBackground().setCallback(null);
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			try
			{
				((ViewGroup) view).removeAllViewsInLayout();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the whole list from listdata. It shows the list, groups the entries into labelled
	 * sections, replaces the adapter, may draw the first entry's thumbnail, and recomputes the
	 * paging state from the count. The scroll listener is attached only here, so paging starts
	 * after the first non-empty load.
	 */
	public void setListViewData(ArrayList<ForMeElem> listdata)
	{
		if(perMeList!=null)
		{
			perMeList.setVisibility(View.VISIBLE);
			perMeListEmpty.setVisibility(View.GONE);
			ListItemContainer<ForMeElem> listdataContainer = new ListItemContainer<ForMeElem>();			
			
			for(int i = 0; i < listdata.size(); i++)
				listdataContainer.addData(listdata.get(i));
			
			// ListItemContainer groups the entries into sections keyed by the labels that
			// adjustDateFormat later parses as year-month-day.
			Map<String, ArrayList<ForMeElem>> sortedContacts = listdataContainer.getSortedDataPerMe();
			
			// A new adapter is built on every call, including the rebuild after an entry is
			// removed.
			adapter = makeAdapter(sortedContacts);
			perMeList.setAdapter(adapter);
			
			// A thumbnail is drawn only when bgCount is above 0, that is, when the static
			// background drawable is not in use.
			if(listdata.size()>0 && bgCount>0)
			{
				ForMeElem elem = listdata.get(0); 
				manageBgThumb(elem.getThumbnail());	
			}
			
			RelativeLayout refreshElement = (RelativeLayout) findViewById(R.id.pull_to_refresh_header_rel);
			if(refreshElement!=null)
				refreshElement.setVisibility(View.VISIBLE);
			// A full page of 20 means more may follow: 20 entries keep the footer visible, while
			// 13 mark the list complete and hide it.
			listContentComplete = listdata.size()<20?true:false;
			footer.setVisibility(listContentComplete?View.GONE:View.VISIBLE);
			// Attaching the listener after the adapter is set means later pages can only be
			// requested once a first page exists.
			perMeList.setOnScrollListener(scrollListener);
		}
	}
	
	/**
	 * Shows the empty-state text in place of the list; this is used when a load returns no entries
	 * or when the last remaining entry is removed.
	 */
	public void setListViewDataVuota()
	{
		if(perMeList!=null)
		{
			perMeList.setVisibility(View.GONE);
			perMeListEmpty.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Section labels are sorted in reverse natural order, so year-month-day labels put the newest
	 * day first. Entries in each section are sorted by ForMeElem's own ordering, also reversed.
	 * Each section becomes an ArrayAdapter under its formatted header text.
	 */
	public <T extends ListItemInterface> PerMeSeparatedListAdapter makeAdapter(Map<String, ArrayList<ForMeElem>> sortedObjects)
	{
		PerMeSeparatedListAdapter adapter = new PerMeSeparatedListAdapter(getApplicationContext());	
		ArrayList<String> sectionKeys = new ArrayList<String>();
		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		
		List<String> list = new ArrayList<String>();
		while(iter.hasNext()){
			list.add(iter.next());
		}
		
		Collections.sort(list,Collections.reverseOrder());
		
		for(int i=0; i<list.size(); i++) {
			String label = list.get(i);
			ArrayList<ForMeElem> section = sortedObjects.get(label);
			
			Collections.sort(section,Collections.reverseOrder());
			
			String formattedDate = adjustDateFormat(label);
			
			adapter.addSection(formattedDate, new ArrayAdapter<ForMeElem>(getApplicationContext(), R.layout.per_me_list_item, R.id.per_me_list_header,section));
		}
		return adapter;
	}
	
	/**
	 * Turns a section key into header text. It gives "OGGI" when the key equals today's yyyy-MM-dd
	 * string, "IERI" when it equals the string for 86,400,000 ms (24 hours) earlier, and otherwise
	 * the reformatted value. If parsing fails, the trace is printed and the returned text stays
	 * empty.
	 */
	private String adjustDateFormat(String date)
	{
		String result = "";
		SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-mm-dd");
		SimpleDateFormat outFmt = new SimpleDateFormat("dd.mm.yyyy");
		CharSequence today = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis());
		CharSequence yesterday = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()-86400000L);
		
		try 
		{
			String out = outFmt.format(inFmt.parse(date));
			if(today.equals(date))
				result = "OGGI";
			else if(yesterday.equals(date))
				result = "IERI";
			else
				result = out;
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * Switches row image loading off during finger drags and back on when scrolling stops. It
	 * updates the background thumbnail whenever scrolling settles or flings, and it requests the
	 * next page once the last row reaches the screen.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		// Holds the first visible position reported by onScroll; onScrollStateChanged advances it
		// by one before looking up an entry.
		int firstVisibleIndex = 0;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			Utils.log("OnScrollState - "+scrollState);
			if(scrollState != SCROLL_STATE_TOUCH_SCROLL)
			{
				firstVisibleIndex++;
				// Positions past the end, for example the footer row, leave the background
				// unchanged.
				if(firstVisibleIndex >= view.getCount()) 
					return;
				
				Object obj = view.getItemAtPosition(firstVisibleIndex);
				if(obj == null)
					return;
				
				ForMeElem curr;
				// When the row at that position is not a ForMeElem, the row after it is used
				// instead.
				if(obj.getClass().equals(ForMeElem.class))
					curr = (ForMeElem)obj;
				else
					curr = (ForMeElem)view.getItemAtPosition(firstVisibleIndex + 1);
				
				manageBgThumb(curr.getThumbnail());
			}
			
			if(scrollState == SCROLL_STATE_TOUCH_SCROLL && adapter!=null)
				if(!waiting_first_touch)
					adapter.setLoadImg(false);
			
			if(scrollState == SCROLL_STATE_IDLE && adapter!=null)
				adapter.setLoadImg(true);
		}
	
		// Runs on every scroll step. When the last visible position equals the total count
		// (footers count as rows) and no page is in flight, it advances wnCounter and requests the
		// next range with caching off. Example: after the first page wnCounter is 1, so it becomes
		// 2 and the request asks for "20" to "40"; the next request asks for "40" to "60".
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			firstVisibleIndex = firstVisibleItem;
			if(!listContentComplete)
			{
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if((lastInScreen == totalItemCount) && !inRefresh)
				{
					// The flag is set before the task starts, so further scroll events during the
					// request do not start a second one.
					inRefresh = true;
					
					wnCounter = wnCounter + 1;
				
					int from = ((wnCounter*20) - 20);
					int to = (wnCounter*20);
					
					GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandlerAddElem, getApplicationContext(), Integer.toString(from), Integer.toString(to),null);
					// Caching is disabled so that each later page comes from the server.
					importTask.setUseCache(false);
					importTask.execute();
				}
			}
		}
	};
	
	/**
	 * Taps act only on ForMeView rows, so taps on headers and on the footer do nothing. A swipe
	 * asks to delete the entry's notification, with a different message for "M" entries. A "V"
	 * entry offers give (confirmRequest), refuse (deleteNotification) or "Non ora", which does
	 * nothing. Any other entry goes to openItem.
	 */
	private AdapterView.OnItemClickListener perMeItemCLick = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{	
			if(view!=null && view instanceof PerMeSeparatedListAdapter.ForMeView)
			{
				final ForMeElem currentListItem = ((PerMeSeparatedListAdapter.ForMeView)view).getNewsElem();
				if(swipeDetector.swipeDetected())
				{
					Utils.log("Swipe detected");
						String message = getString(R.string.permeactivity_delete_notification_txt);
						// For "M" entries the prompt uses the item-deletion text, but either way
						// the confirmation calls deleteNotification.
						if(currentListItem.getTipoEvento().equals("M"))
							message = getString(R.string.permeactivity_delete_item_txt);	
						AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
						builder.setTitle(R.string.delete_notification).setMessage(message).setCancelable(true).setNegativeButton("No", null);
						builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{
								deleteNotification(currentListItem);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
				}
				else if(currentListItem.getTipoEvento().equals("V"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					// Answering "No" is not neutral here: it deletes the notification, which
					// removes the row.
					builder.setTitle(R.string.give_item).setMessage(R.string.permeactivity_give_item_txt).setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							deleteNotification(currentListItem);
							
						}
					}).setPositiveButton("Si", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							confirmRequest(currentListItem);
						}
					}).setNeutralButton("Non ora", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					openItem(currentListItem);
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener perMeItemLongCLick = new AdapterView.OnItemLongClickListener()
	{
   	 	// A swipe gives the same delete prompt as a tap and consumes the event. Otherwise a panel
   	 	// dialog lists options by event type and the method returns false. "V" offers open, give
   	 	// and delete notification. "C" offers open, request (wantItem) and delete notification.
   	 	// "M" offers open, move and delete item. "L" or "N" offer open and delete notification. In
   	 	// each case the row position selects the action in that order.
   	 	public boolean onItemLongClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
   	 	{
   		 	boolean consumed = false;
   	 		// Only ForMeElem rows respond, so headers and the footer are ignored.
   	 		Object pressedItem = paramAdapterView.getAdapter().getItem(paramInt);
   	 		if(!(pressedItem instanceof ForMeElem))
   	 			return false;
   	 		final ForMeElem currentListItem = (ForMeElem)paramAdapterView.getAdapter().getItem(paramInt);   	 	
   	 		
   	 		if(swipeDetector.swipeDetected())
			{
				Utils.log("Swipe detected");
					String message = getString(R.string.permeactivity_delete_notification_txt);
					if(currentListItem.getTipoEvento().equals("M"))
						message = getString(R.string.permeactivity_delete_item_txt);	
					AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					builder.setTitle(R.string.delete_notification).setMessage(message).setCancelable(true).setNegativeButton("No", null);
					builder.setPositiveButton("Si", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							deleteNotification(currentListItem);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					consumed = true;
			}
   	 		else
   	 		{
   	 			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_friends,null); 
				// The dialog is at least four fifths of the first value from
				// Utils.getDisplayMeasure; a value of 1080 gives 864.
				layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] * 4 / 5);
				layout.setBackgroundColor(Color.rgb(47,47,47));
				ListView list = (ListView) layout.findViewById(R.id.listView1);
				CustomDialogAdapter customAdapter = new CustomDialogAdapter(getApplicationContext(),2);
				LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
				ll.setVisibility(View.VISIBLE);
				final TextView tv = (TextView)layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
				
				// Stored in the alert field, so each option listener below can dismiss it before
				// running its action.
				alert = new CustomAlertDialog.Builder(PerMeActivity.this, android.R.style.Theme_Panel).create();
				alert.setView(layout);
				
				tv.setText(getString(R.string.operation_dialog_title));
				
				List<String> text = new ArrayList<String>();
				List<Integer>	icons = new ArrayList<Integer>();
				
				if(currentListItem.getTipoEvento().equals("V"))
				{
					String tit;
					// Content types "A" and "RA" get the listen label and every other type the
					// view label; each branch below repeats this choice.
					if(currentListItem.getTipoContenuto().equals("A") || currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					text.add(tit);
					text.add(getString(R.string.send_item));
					text.add(getString(R.string.delete_notification));
					
					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.regala));
					icons.add(new Integer(R.drawable.elimina));
					list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  	        	{
	  	                public void onItemClick(AdapterView<?> parent, View view, int pos,long id)
	  	                {
	  	                	if(alert!=null)
	  	                		alert.dismiss();
	  	                	if(pos==0)
	  	               		 	openItem(currentListItem);
	  	                	else if(pos==1)
	  	                		confirmRequest(currentListItem);
	  	                	else if(pos==2)
	  	                	{
	  	                		Utils.log("**deleteNotification LoVoglio** currentElem position = " + currentListItem.getPosition());
	  	                		Utils.log("**refreshListView LoVoglio** currentElem idNotifica = " + currentListItem.getIdNotifica());
	  	                		Utils.log("**refreshListView LoVoglio** currentElem idContenuto = " + currentListItem.getIdContenuto());
	  	                		Utils.log("**refreshListView LoVoglio** currentElem idRaccolta = " + currentListItem.getIdRaccolta());
	  	                		deleteNotification(currentListItem);
	  	                	}
	  	                }
	  				});
				}
				else if(currentListItem.getTipoEvento().equals("C"))
				{
					String tit;
					if(currentListItem.getTipoContenuto().equals("A") || currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					text.add(tit);
					text.add(getString(R.string.detail_iwantit));
					text.add(getString(R.string.delete_notification));
					
					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.lo_voglio));
					icons.add(new Integer(R.drawable.elimina));
					list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  	        	{
	  	                public void onItemClick(AdapterView<?> parent, View view, int pos,long id)
	  	                {
	  	                	if(alert!=null)
	  	                		alert.dismiss();
	  	                	if(pos==0)
	  	                		openItem(currentListItem);
	  	                	else if(pos==1)
	  	                		wantItem(currentListItem);
	  	                	else if(pos==2)
	  	                	{
	  	                		Utils.log("**deleteNotification Consiglio** currentElem position = " + currentListItem.getPosition());
	  	                		Utils.log("**refreshListView Consiglio** currentElem idNotifica = " + currentListItem.getIdNotifica());
	  	                		Utils.log("**refreshListView Consiglio** currentElem idContenuto = " + currentListItem.getIdContenuto());
	  	                		Utils.log("**refreshListView Consiglio** currentElem idRaccolta = " + currentListItem.getIdRaccolta());
	  	                		deleteNotification(currentListItem);
	  	                	}
	  	                }
	  				});
				}
				else if(currentListItem.getTipoEvento().equals("M"))
				{
					String tit;
					if(currentListItem.getTipoContenuto().equals("A") || currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					text.add(tit);
					text.add(getString(R.string.move_item));
					text.add(getString(R.string.delete));
					
					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.sposta));
					icons.add(new Integer(R.drawable.elimina));
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  	        	{
	  	                public void onItemClick(AdapterView<?> parent, View view, int pos,long id)
	  	                {
	  	                	if(alert!=null)
	  	                		alert.dismiss();
	  	                	if(pos==0)
	  	               		 	openItem(currentListItem);
	  	                	else if(pos==1)
	  	               		 	moveItem(currentListItem);
	  	                	else if(pos==2)
	  	                	{
	  	                		Utils.log("**deleteItem PerMe** currentElem position = " + currentListItem.getPosition());
	  	                		Utils.log("**deleteItem PerMe** currentElem idNotifica = " + currentListItem.getIdNotifica());
	  	                		Utils.log("**deleteItem PerMe** currentElem idContenuto = " + currentListItem.getIdContenuto());
	  	                		Utils.log("**deleteItem PerMe** currentElem idRaccolta = " + currentListItem.getIdRaccolta());
	  	                		deleteItem(currentListItem);
	  	                	}
	  	                }
	  				});
				}
				else if(currentListItem.getTipoEvento().equals("L") || currentListItem.getTipoEvento().equals("N"))
				{
					String tit;
					if(currentListItem.getTipoContenuto().equals("A") || currentListItem.getTipoContenuto().equals("RA"))
						tit = getString(R.string.listen_item);
					else
						tit = getString(R.string.view_item);
					text.add(tit);
					
					text.add(getString(R.string.delete_notification));
					
					icons.add(new Integer(R.drawable.apri));
					icons.add(new Integer(R.drawable.elimina));
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener()
	  	        	{
	  	                public void onItemClick(AdapterView<?> parent, View view, int pos,long id)
	  	                {
	  	                	if(alert!=null)
	  	                		alert.dismiss();
	  	                	if(pos==0)
	  	                		openItem(currentListItem);
	  	                	else if(pos==1)
	  	                	{
	  	                		Utils.log("**deleteNotification Like/NotLike** currentElem position = " + currentListItem.getPosition());
	  	                		Utils.log("**refreshListView Like/NotLike** currentElem idNotifica = " + currentListItem.getIdNotifica());
	  	                		Utils.log("**refreshListView Like/NotLike** currentElem idContenuto = " + currentListItem.getIdContenuto());
	  	                		Utils.log("**refreshListView Like/NotLike** currentElem idRaccolta = " + currentListItem.getIdRaccolta());
	  	                		deleteNotification(currentListItem);
	  	                	}
	  	                }
	  				});
				}

				// The text and icon lists are filled in the same order, so index i of each
				// describes row i.
				customAdapter.setDataAndResources(text, icons);
				list.setAdapter(customAdapter);
				
				// A failure to show the dialog is printed rather than propagated, so the
				// long-click callback still returns.
				try
				{
					alert.show();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
   	 		}
   	 			
   	 		return consumed;
   	 	}
	};
	
	/**
	 * Sends the give request through GiveItemTask. A content type containing "R" sends the
	 * collection id with true and the type minus its first character, so "RI" becomes "I". Other
	 * types send the content id with false and the type unchanged. On arg1 0 only the returned
	 * message is shown; otherwise the message is shown and the notification is deleted, which
	 * removes the row.
	 */
	public void confirmRequest(final ForMeElem currentListItem)
	{
		Handler giveHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				if(msg.arg1==0)
				{
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
					deleteNotification(currentListItem);
				}
			}
		};
		
		GiveItemTask task;
		if(currentListItem.getTipoContenuto().contains("R"))
			task = new GiveItemTask(giveHandler, getApplicationContext(), currentListItem.getIdRaccolta(), currentListItem.getIdContatto(), true, currentListItem.getTipoContenuto().substring(1));
		else
			task = new GiveItemTask(giveHandler, getApplicationContext(), currentListItem.getIdContenuto(), currentListItem.getIdContatto(), false, currentListItem.getTipoContenuto());
		
		pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
		task.execute();
	}
	
	/**
	 * Deletes the notification by its id and, whatever result code comes back, removes the entry
	 * from the list through refreshListView.
	 */
	public void deleteNotification(final ForMeElem currentListItem)
	{
		Handler responseHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				refreshListView(currentListItem);
			}
		};
		DeleteNotificationTask task = new DeleteNotificationTask(responseHandler, getApplicationContext(), currentListItem.getIdNotifica());
		task.execute();
	}
	
	/**
	 * Deletes the content or, for types containing "R", the whole collection. On arg1 0 the
	 * returned text is shown and the row stays; any other code removes the row.
	 */
	public void deleteItem(final ForMeElem currentListItem)
	{
		Handler deleteHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				if(msg.arg1==0)
				{
	           		String msgHandler = (String)msg.obj;
					Toast.makeText(getApplicationContext(), msgHandler, Toast.LENGTH_LONG).show();
				}
				else
				{
					refreshListView(currentListItem);
				}
			}
		};
		
		DeleteItemTask task;
		if(currentListItem.getTipoContenuto().contains("R"))
			task = new DeleteItemTask(deleteHandler, getApplicationContext(),currentListItem.getIdRaccolta(), true);
		else
			task = new DeleteItemTask(deleteHandler, getApplicationContext(),currentListItem.getIdContenuto(), false);
		
		pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
		task.execute();
	}
	
	/**
	 * Moves an entry in one of two ways. For a type containing "R", a confirmation runs
	 * ChangeCollectionTypeTask on the collection and changeTypeHandler reports the result.
	 * Otherwise GetCollectionByUserTask fetches the user's collections of that type and
	 * collectionHandler shows them as a picker. The choice starts MoveContentTask, whose result
	 * goes to moveHandler. Both success paths may offer a visibility change and then remove the
	 * row.
	 */
	public void moveItem(final ForMeElem currentListItem)
	{
		final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		
		final Handler moveHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				if(msg.arg1==0)
				{
	           		String msgHandler = (String)msg.obj;
					Toast.makeText(getApplicationContext(), msgHandler, Toast.LENGTH_LONG).show();
				}
				else
				{
					// On success, cached responses are invalidated for the user's collection list
					// (0 to 100) and for the target collection's items (0 to 200, keyed by
					// moveDirId), so later reads fetch them again. Any exception while building
					// the parameters is ignored.
					try
					{
						AuthenticationProxy authManager = AuthenticationProxy.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						// The lower-cased content type is sent as tipoContenuto in both parameter
						// sets.
						String tipo = currentListItem.getTipoContenuto().toLowerCase();
						String isPublic = "N";
						
						String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
						Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
						requestParams2.put("idRaccolta", moveDirId);
						requestParams2.put("token", token);
						requestParams2.put("idUtente", myId);
						requestParams2.put("tipoContenuto", tipo);
						requestParams2.put("tipoOrdinamento", orderBy);
						requestParams2.put("limitFrom", "0");
						requestParams2.put("limitTo", "200");
						requestParams2.put("public", isPublic);
						requestParams2.put("metadata", "Y");
						
						String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();
						requestParams.put("idUtente", myId);
						requestParams.put("token", token);
						requestParams.put("tipoContenuto", tipo);
						requestParams.put("tipoOrdinamento", orderBy);
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", isPublic);
						
						DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
						DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
					}catch(Exception e){}
					
					// Unless the user turned it off through the "perMeAlert" preference, this
					// offers to set visibility "A" on the moved content. The row is removed right
					// away, without waiting for the answer.
					final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert", true);
					if(viewAlertEnabled)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
						builder.setMessage(getString(R.string.change_visibility_perme_item_txt)).
						setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								Handler handler = new Handler();
								// The type sent is "i" for an "i" entry, "v" for a "v" entry and
								// "a" otherwise; the match ignores case.
								String type = "a";
								if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
									type = "i";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
									type = "v";
								
								SetVisibilityTask task = new SetVisibilityTask(handler, getApplicationContext(), currentListItem.getIdContenuto(),"A" ,false, type);
								task.execute();
							}
						}).
						setNeutralButton("No", null);
						
						// This button stores perMeAlert as false, so later moves and collection
						// changes skip the prompt.
						builder.setNegativeButton(getString(R.string.dont_show_alert), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("perMeAlert", false);
								edit.commit();
							}
						});
						builder.show();
					}
					
					refreshListView(currentListItem);
				}
			}
		};
		
		// Follows the same flow as moveHandler for collections, but without cache invalidation.
		// The visibility task gets the collection id and true, and "ri" maps to "i", "rv" to "v",
		// and anything else to "a".
		final Handler changeTypeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				if(msg.arg1==0)
				{
					String msgHandler = (String)msg.obj;
					Toast.makeText(getApplicationContext(), msgHandler, Toast.LENGTH_LONG).show();
				}
				else
				{
					final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					boolean viewAlertEnabled = prefs.getBoolean("perMeAlert", true);
					if(viewAlertEnabled)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
						builder.setMessage(getString(R.string.change_visibility_perme_folder_txt)).
						setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								Handler handler = new Handler();
								String type = "a";
								if(currentListItem.getTipoContenuto().equalsIgnoreCase("ri"))
									type = "i";
								else if(currentListItem.getTipoContenuto().equalsIgnoreCase("rv"))
									type = "v";
								
								SetVisibilityTask task = new SetVisibilityTask(handler, getApplicationContext(), currentListItem.getIdRaccolta(),"A" ,true, type);
								task.execute();
							}
						}).
						setNeutralButton("No", null);
						
						builder.setNegativeButton(getString(R.string.dont_show_alert), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("perMeAlert", false);
								edit.commit();
							}
						});
						builder.show();
					}
					
					refreshListView(currentListItem);
				}
			}
		};
		
		// arg1 1 carries the list of collections; any other code shows the returned text in an
		// alert.
		Handler collectionHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				switch(msg.arg1) 
				{
					case 1:	 
							final ArrayList<DirectoryElem> data  = (ArrayList<DirectoryElem>)msg.obj;
									
		   	        		// The collection whose id matches the stored defaultCollectionID is
		   	        		// renamed to the localized default name for the entry's type. If none
		   	        		// matches, an entry with that id and name is appended, so the default
		   	        		// target is always in the picker.
		   	        		boolean defaultCollPresent = false;
		   	        		String defId = prefs.getString("defaultCollectionID","");
		   	        		
		   	        		for(int i=0;i<data.size();i++)
		   	        		{
		   	        			if(defId.equals(data.get(i).getIdDir()))
		   	        			{
		   	        				String type = getString(R.string.default_music_name);
			   	        			if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
			   	        				type = getString(R.string.default_foto_name);
			   	        			else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
			   	        				type = getString(R.string.default_video_name);
			   	        			
		   	        				data.get(i).setNomeAlbum(type);
		   	        				defaultCollPresent = true;
		   	        			}
		   	        		}
		   	        		
		   	        		if(!defaultCollPresent)
		   	        		{
		   	        			String type = getString(R.string.default_music_name);
			   	        		if(currentListItem.getTipoContenuto().equalsIgnoreCase("i"))
			   	        			type = getString(R.string.default_foto_name);
			   	        		else if(currentListItem.getTipoContenuto().equalsIgnoreCase("v"))
			   	        			type = getString(R.string.default_video_name);
		   	        			
		   	        			DirectoryElem elem = new DirectoryElem(getApplicationContext());
		   	        			elem.setNomeAlbum(type);
		   	        			elem.setIdDir(defId);
		   	        			data.add(elem);
		   	        		}
			
							
							LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.dialog_friends,null); 
							ListView lv = (ListView) layout.findViewById(R.id.listView1);
							final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(),1);
							adapter.setDirData(data);
							lv.setAdapter(adapter);
							
							alert = new CustomAlertDialog.Builder(PerMeActivity.this, android.R.style.Theme_Panel).create();
							alert.setView(layout);
							// The width rule is the same four-fifths minimum as the option dialog.
							layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] * 4 / 5);
							layout.setBackgroundColor(Color.rgb(47,47,47));
							
							LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
							ll.setVisibility(View.VISIBLE);
							
							TextView tv = (TextView)layout.findViewById(R.id.textView1);
							tv.setVisibility(View.VISIBLE);
							tv.setText(getString(R.string.move_item));
							
							// A row below data.size() moves the content into that collection; any
							// later position opens the new-folder dialog.
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			  	        	{
			  	                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			  	                {
			  	                	alert.dismiss();
			  	                	if(position<data.size())
			  	                	{
			  	                		String idDir = ((DirectoryElem)adapter.getItem(position)).getIdDir();
			  	                		moveDirId = idDir;
					            		// The progress dialog opened here is dismissed by
					            		// moveHandler when the move finishes.
					            		pd = ProgressDialog.show(PerMeActivity.this, "", getString(R.string.operation_loading));
					            		MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(),currentListItem.getIdContenuto(), idDir);
					            		task.execute();
			  	                	}
			  	                	else
			  	                	{
			  	                		LayoutInflater inflater=(LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					        			final View layout=inflater.inflate(R.layout.dialog_upload, null);
					        			
					        			AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					        			builder.setView(layout);
					        			final AlertDialog alertDialog = builder.create();
					        			alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
					        			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Ok",new DialogInterface.OnClickListener()
				        			    {
											@Override
											public void onClick(final DialogInterface dialog, int which) 
											{
												// Checks run on the trimmed name in order. Empty
												// text, text longer than 50 characters (51 fails, 50
												// passes), or text that upper-cases to one of the
												// three default names each shows a warning instead
												// of creating the folder.
												EditText nome = ((EditText)layout.findViewById(R.id.editText1));
					        			    	Editable val =nome.getText();
					        			    	
					        			    	AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					        			    	if(val.toString().trim().length()==0)
					        			    	{
				        							builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
				        							builder.show();
					        			    	}
					        			    	else if(val.toString().trim().length()>50)
					        			    	{
				        							builder.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long).setPositiveButton("Ok", null);
				        							builder.show();
					        			    	}
					        			    	else if(val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name)) || val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name)) || val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name)))
					        			    	{
				        							builder.setTitle("Attenzione").setMessage(R.string.genereic_foldername_pref_error).setPositiveButton("Ok", null);
				        							builder.show();
					        			    	}
					        			    	else if(val!=null && val.toString().trim().length()>0)
					        			    	{
					        			    		String folderName = nome.getText().toString();
					        			    		Handler newCollHandler = new Handler()
					        			    		{
					        			    			@Override
					        			    			public void handleMessage(Message msg)
					        			    			{
					        			    				// On arg1 1 the new collection id arrives as the
					        			    				// message object and becomes the move target; the
					        			    				// progress dialog stays up until moveHandler
					        			    				// dismisses it. arg1 0 shows the server text, and
					        			    				// any other code shows a generic error.
					        			    				if(msg.arg1==1)
					        			    				{
					        			    					String lastId = (String)msg.obj;
					        			    					dialog.dismiss();
					        			    					moveDirId = lastId;
						        			    				MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(),currentListItem.getIdContenuto(), lastId);
						        			            		task.execute();
					        			    				}
					        			    				else if(msg.arg1== 0)
					        			    				{
					        			    					pd.dismiss();
					        			    					AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					        			    					builder.setTitle("Attenzione").setMessage((String)msg.obj).setNegativeButton("Ok", null);
						        			    				builder.show();
					        			    				}
					        			    				else
					        			    				{
					        			    					pd.dismiss();
					        			    					AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
					        			    					builder.setTitle("Attenzione").setMessage(getString(R.string.new_folder_error_txt)).setNegativeButton("Ok", null);
						        			    				builder.show();
					        			    				}
					        			    					
					        			    			}
					        			    		};
					      					    	// This dialog covers both the creation and the
					      					    	// following move when creation succeeds.
					      					    	pd = ProgressDialog.show(PerMeActivity.this, "", getString(R.string.operation_loading));
					      					    	NewCollectionTask newTask = new NewCollectionTask(newCollHandler, getApplicationContext(), folderName, "", currentListItem.getTipoContenuto());
					      					    	newTask.execute();
					        			    	}
					        			    	
											}
					        			    	
				        			    	
				        			    });
					        			alertDialog.show();
			  	                	}
			  	                }
			  	        	});
							
			  	          alert.show();
				
			               break;
		      	// Any code other than 1, including errors, shows msg.obj as the alert text.
		      	default: 		AlertDialog.Builder builder2 = new AlertDialog.Builder(PerMeActivity.this);
	             				builder2.setTitle(getString(R.string.uploadactivity_titlealert_txt)); 
					            builder2.setMessage((String)msg.obj);
					            builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	 	      	  	            {
					                   public void onClick(DialogInterface dialog, int which)
					                   {
					                          dialog.dismiss();
					                   }
					            });
					          	builder2.show();
		             			break;
				 }
			}
		};
		
		// Type strings containing "R" take the collection path; the message then depends on
		// whether the type also contains "I", "A" or "V".
		if(currentListItem.getTipoContenuto().contains("R"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
			builder.setTitle(R.string.move_item);
			if(currentListItem.getTipoContenuto().contains("I"))
				builder.setMessage(R.string.permeactivity_move_item_foto_txt);
			else if(currentListItem.getTipoContenuto().contains("A"))
				builder.setMessage(R.string.permeactivity_move_item_musica_txt);
			else if(currentListItem.getTipoContenuto().contains("V"))
				builder.setMessage(R.string.permeactivity_move_item_video_txt);
			
			builder.setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	dialog.dismiss();
	            }
	        });
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					pd = ProgressDialog.show(PerMeActivity.this, "", getString(R.string.operation_loading));
					ChangeCollectionTypeTask taskCollection = new ChangeCollectionTypeTask(changeTypeHandler, getApplicationContext(), currentListItem.getIdRaccolta());
					taskCollection.execute();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
			
			// The sort code "d" and the lower-cased type are passed in; raccolteVuote is set
			// before execute, so it applies to this run.
			GetCollectionByUserTask taskItem = new GetCollectionByUserTask(collectionHandler, getApplicationContext(), null, currentListItem.getTipoContenuto().toLowerCase(), "d", false);
			taskItem.raccolteVuote = true;
			taskItem.execute();
		}
	}
	
	public void openItem(ForMeElem currentListItem)
	{	
	}
	
	/**
	 * Sends a request through RequestItemTask, using the same id and type rule as confirmRequest.
	 * Both result codes only show the returned text, and the row stays.
	 */
	public void wantItem(final ForMeElem currentListItem)
	{
		Handler wantHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(pd!=null)
					pd.dismiss();
				
				if(msg.arg1==0)
				{
	           		String msgHandler = (String)msg.obj;
					Toast.makeText(getApplicationContext(), msgHandler, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		RequestItemTask task;
		if(currentListItem.getTipoContenuto().contains("R"))
			task = new RequestItemTask(wantHandler, getApplicationContext(), currentListItem.getIdRaccolta(), true, currentListItem.getTipoContenuto().substring(1));
		else
			task = new RequestItemTask(wantHandler, getApplicationContext(), currentListItem.getIdContenuto(), false, currentListItem.getTipoContenuto());
		
		pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
		task.execute();
	}
	
	/**
	 * Removes the entry from newdata by equals. It then shows the empty state or rebuilds the
	 * adapter from what remains. Finally it invalidates the cached first page (limitFrom "0",
	 * limitTo "20"), so the next cached load asks the server. Exceptions while reading the token
	 * are ignored.
	 */
	public void refreshListView(ForMeElem currentElem)
	{
		Utils.log("**refreshListView** currentElem position = " + currentElem.getPosition());
		Utils.log("**refreshListView** currentElem idNotifica = " + currentElem.getIdNotifica());
		Utils.log("**refreshListView** currentElem idContenuto = " + currentElem.getIdContenuto());
		Utils.log("**refreshListView** currentElem idRaccolta = " + currentElem.getIdRaccolta());
		
		newdata.remove(currentElem);
		if(perMeList!=null)
			perMeList.invalidateViews();
		if(newdata.isEmpty())
			setListViewDataVuota();
		else
		{
			// The paging state is kept, since removing an entry says nothing about later pages.
			boolean wasComplete = listContentComplete;
			setListViewData(newdata);
			listContentComplete = wasComplete;
			footer.setVisibility(listContentComplete?View.GONE:View.VISIBLE);
		}
		try
		{
			AuthenticationProxy authManager = AuthenticationProxy.getInstance();
			TokenInfo tokenInfo = authManager.getToken();
			String token = tokenInfo.getToken();
			
			String invalidUrl = "/resources/ForMeSrv/getContentsForMe";
			Dictionary<String, String> requestParams = new Hashtable<String, String>();
			requestParams.put("token", token);
			requestParams.put("limitFrom", "0");
			requestParams.put("limitTo", Integer.toString(20));
			
			DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
		}catch(Exception e){}
	}

	/**
	 * Reloads from the first page. It invalidates that page's cache entry, empties newdata and
	 * resets wnCounter to 1, so the next scroll asks for "20" to "40" again. It then reuses
	 * getForMeHandler, which replaces the list. With progressOn a dialog is shown and caching
	 * stays enabled; without it, caching is turned off.
	 */
	public void refreshPerMeListView(boolean progressOn)
	{
		try
		{
			AuthenticationProxy authManager = AuthenticationProxy.getInstance();
			TokenInfo tokenInfo = authManager.getToken();
			String token = tokenInfo.getToken();
			
			String invalidUrl = "/resources/ForMeSrv/getContentsForMe";
			Dictionary<String, String> requestParams = new Hashtable<String, String>();
			requestParams.put("token", token);
			requestParams.put("limitFrom","0");
			requestParams.put("limitTo", Integer.toString(20));
			
			DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
		}catch(Exception e){}
		
		// Removing the list from itself empties it before the new first page arrives.
		newdata.removeAll(newdata);
		wnCounter = 1;
		
		GetContentForMeTask importTask = new GetContentForMeTask(getForMeHandler, getApplicationContext(), "0", Integer.toString(20),null);
		if(progressOn)
		{
			pd = ProgressDialog.show(this, "", getString(R.string.permeactivity_refresh), true);
		}
			
		else
			importTask.setUseCache(false);
		importTask.execute();
	}
	
	/**
	 * Builds the label from "perme_last_upd", which getForMeHandler writes; "Mai" is used when the
	 * value was never set.
	 */
	private String getLastUpdateList()
	{
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String lstUpd = "Ultimo aggiornamento: "+prefs.getString("perme_last_upd", "Mai");
		return lstUpd;
	}
	
	/**
	 * Runs once the render surface exists, posted by surfaceCreated. It removes the static
	 * background drawable and sets bgCount to 1, so later loads draw thumbnails. It also draws the
	 * first entry's thumbnail straight away.
	 */
	private Handler bgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			LinearLayout main = (LinearLayout) findViewById(R.id.linearLayoutPerMe);
			main.setBackgroundResource(0);
			main.invalidate();
			
			bgCount = 1;
			
			if(newdata!=null && newdata.size()>0)
			{
				ForMeElem elem = newdata.get(0); 
				manageBgThumb(elem.getThumbnail());	
			}
		}
	};
	
	/**
	 * Handles the result of a full load. arg1 1 replaces newdata with the returned page and
	 * rebuilds the list. arg1 2 means no entries and shows the empty view. Any other code shows
	 * the returned text, or a default text when it is null, in an error dialog.
	 */
	private Handler getForMeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// The progress dialog is dismissed before the destroyed-activity check, so it never
			// outlives a load.
			if(pd!=null && pd.isShowing())
				pd.dismiss();
			if (perMeList == null)
				return;
			
			switch(message.arg1)
			{
				case 1: 
						Utils.log(">>>> get corretamente");
		                ArrayList<ForMeElem> data  = (ArrayList<ForMeElem>)message.obj;
		                
		                Utils.log("ForMeElem caricati:" + data.size());
		                
		                newdata.clear();
		                
		                for(int i = 0; i < data.size(); i++)
						{
		                	ForMeElem newsElem = data.get(i);
		                	// Each entry is tagged through insertForMeElemInfo("1", 1) before it
		                	// is stored, the same way as entries from later pages.
		                	newsElem.insertForMeElemInfo("1", 1);
		                	newdata.add(newsElem);
						}
		                
		                setListViewData(newdata);
		                
		                // The last-update time is written only when a page request is marked in
		                // flight.
		                if(inRefresh)
		                {
		                	SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		                	SharedPreferences.Editor editor = prefs.edit();
	  	        			editor.putString("perme_last_upd", Utils.getDataTimeHour());
	  	        			editor.commit(); 
		                }
					break;
				case 2: 
						Utils.log(">>>> get corretamente zero elems");
						setListViewDataVuota();
						break;
		      	default: 
		      		// The error dialog is posted with runOnUiThread, so it is built on the main
		      		// thread.
		      		final String msgTxt = (String)message.obj;
			        runOnUiThread(new Runnable() 
			        { // start actions in UI thread
	                   public void run() 
	                   { 
	                	   buildErrorMessage(msgTxt);                      
	                   }
	               });
		      		break;
			} 
			// Clearing the flag in every branch lets onScroll request pages again after this load.
			if(inRefresh)
				inRefresh = false;
		}
		
		// Any failure to build or show the dialog is printed, not thrown.
		private void buildErrorMessage(String msgTxt)
		{
			try
			{
				if(msgTxt==null)
					msgTxt = getString(R.string.permeactivity_no_file_cartelle);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
	        	builder.setTitle(R.string.permeactivity_errore_msg_tit).setMessage(msgTxt).setCancelable(true).setNegativeButton(R.string.permeactivity_errore_msg_but, new DialogInterface.OnClickListener() 
				{                  
					public void onClick(DialogInterface dialog, int id)
					{                          
						dialog.cancel();                   
					}            
				});  
				AlertDialog alert = builder.create();  
				alert.show();                         
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Handles the result of a next-page request. arg1 1 tags the entries and merges them through
	 * refreshData. arg1 2 (no entries) changes nothing. Other codes show the error dialog.
	 * inRefresh is cleared in every case, so onScroll can ask again.
	 */
	private Handler getForMeHandlerAddElem = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			if(perMeList == null)
				return;
			// A failed page request lets the same range be requested again.
			if(message.arg1 != 1 && message.arg1 != 2)
				wnCounter = wnCounter - 1;
			
			switch(message.arg1)
			{
				case 1: 
						ArrayList<ForMeElem> data  = (ArrayList<ForMeElem>)message.obj;
		                
		                for(int i = 0; i < data.size(); i++)
		                	data.get(i).insertForMeElemInfo("1", 1);
		                
		                refreshData(data);
					break;
				case 2: 
						Utils.log(">>>> get corretamente zero elems");
						break;
		      	default: 
		      		final String msgTxt = (String)message.obj;
			        runOnUiThread(new Runnable() 
			        { // start actions in UI thread
	                   public void run() 
	                   { 
	                	   buildErrorMessage(msgTxt);                      
	                   }
	               });
		      		break;
			} 
			if(inRefresh)
				inRefresh = false;
		}
		
		
		// Same as the error dialog of getForMeHandler: a null text is replaced by the default
		// message, and failures are printed.
		private void buildErrorMessage(String msgTxt)
		{
			try
			{
				if(msgTxt==null)
					msgTxt = getString(R.string.permeactivity_no_file_cartelle);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PerMeActivity.this);
	        	builder.setTitle(R.string.permeactivity_errore_msg_tit).setMessage(msgTxt).setCancelable(true).setNegativeButton(R.string.permeactivity_errore_msg_but, new DialogInterface.OnClickListener() 
				{                  
					public void onClick(DialogInterface dialog, int id)
					{                          
						dialog.cancel();                   
					}            
				});  
				AlertDialog alert = builder.create();  
				alert.show();                         
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/*******************************/
	/******** Gestione Menu ********/
	/*******************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Adds the refresh item to the action bar menu before the superclass adds its own.
	    getMenuInflater().inflate(R.menu.refresh, menu);
	    return super.onCreateOptionsMenu(menu);
	    
	}
	
	/**
	 * The refresh item forces a reload with a progress dialog, the home item navigates up to the
	 * parent activity, and every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if(item.getItemId()==R.id.menu_refresh)
			refreshPerMeListView(true);
		else if(item.getItemId()==android.R.id.home)
			NavUtils.navigateUpFromSameTask(this);
		else
		handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	/*******************************/
	/***** Gestione Background *****/
	/*******************************/
	private String currentBgUrl;
	/**
	 * Render layer that receives the background bitmap; it is created in onCreate and shut down in
	 * onDestroy.
	 */
	private GridLayer bgLayer;
	private RenderView mRenderView;
	private LinearLayout ll;
	
	/**
	 * Records url as the wanted background and registers for image updates before calling
	 * getCover, so an image that loads later reaches update. When getCover already has the
	 * drawable, the observer is removed and the bitmap is drawn at once. A null url leaves the
	 * background unchanged, and exceptions are ignored.
	 */
	private void manageBgThumb(String url)
	{
		BitmapDrawable bd=null;

		if(url != null)
		{
			try
			{
				currentBgUrl = url;
				GalleryImageSingleton imageSingleton = GalleryImageSingleton.getInstance();
				imageSingleton.addObserver(this);
	
				bd=(BitmapDrawable) imageSingleton.getCover(url);
				if(bd!=null)
				{
					imageSingleton.deleteObserver(this);
					Bitmap b = bd.getBitmap();
					
					bgLayer.setBgBitmap(b,url);
					mRenderView.requestRender();
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Draws a delivered image only if its url equals the latest requested one, so an older request
	 * cannot overwrite a newer background; on a match it stops observing. Data that is not a
	 * GalleryImageBean ends in the catch, which prints it.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		try
		{
			GalleryImageBean bean = (GalleryImageBean)data;
			
			if(currentBgUrl!=null && currentBgUrl.equals(bean.getUrl()))
			{
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable draw = (BitmapDrawable)bean.getDrawable();
				Bitmap b = draw.getBitmap();
				bgLayer.setBgBitmap(b,bean.getUrl());
				mRenderView.requestRender();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the activity from the image observers in case it is still registered, then continues
	 * normal finalization.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		Utils.log("PerMeActivity: finalize");
		try
		{
			GalleryImageSingleton.getInstance().deleteObserver(this);
		}
		catch (Exception e)
		{
		}
		super.finalize();
		Utils.log("#PerMeActivity finalize");
	}
	
	/**
	 * Posts to bgHandler rather than changing views directly, so the work runs on the thread that
	 * created the activity's handlers.
	 */
	public void surfaceCreated()
	{
		bgHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Needs adapter to exist already. This holds because pages are requested only from the scroll
	 * listener, which setListViewData attaches. The entries are added to the adapter and to
	 * newdata.
	 */
	public void refreshData(ArrayList<ForMeElem> listdata)
	{
		// Entries go into newdata as well, so a later full rebuild through refreshListView still
		// includes every loaded page.
		newdata.addAll(listdata);
		ListItemContainer<ForMeElem> listdataContainer = new ListItemContainer<ForMeElem>();
		for(int i = 0; i < listdata.size(); i++)
			listdataContainer.addData(listdata.get(i));
		
		Map<String, ArrayList<ForMeElem>> sortedContacts = listdataContainer.getSortedDataPerMe();
		// Merges the new sections into the existing adapter instead of replacing it.
		addToAdapter(sortedContacts, adapter);
		adapter.notifyDataSetChanged();
		adapter.setLoadImg(true);
		perMeList.invalidateViews();
		
		// A short page, for example 7 entries, marks the end: no further requests are made and the
		// footer is hidden, while a full page of 20 keeps both.
		if(listdata.size()<20)
		{
			listContentComplete = true;
			footer.setVisibility(View.GONE);
		}
		inRefresh = false;
	}
	
	/**
	 * Uses the same ordering as makeAdapter, but a section whose formatted label already exists is
	 * extended instead of added again, so a day split across two pages stays under one header.
	 */
	public <T extends ListItemInterface> void addToAdapter(Map<String, ArrayList<ForMeElem>> sortedObjects, PerMeSeparatedListAdapter adapter)
	{
		ArrayList<String> sectionKeys = new ArrayList<String>();
		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		
		List<String> list = new ArrayList<String>();
		while(iter.hasNext()){
			list.add(iter.next());
		}
		
		Collections.sort(list,Collections.reverseOrder());
		
		for(int i=0; i<list.size(); i++) {
			String label = list.get(i);
			ArrayList<ForMeElem> section = sortedObjects.get(label);
			
			Collections.sort(section,Collections.reverseOrder());
			
			String formattedDate = adjustDateFormat(label);
			
			// The match is on the formatted header text, so labels that format alike share one
			// section.
			if(adapter.existSection(formattedDate))
				adapter.addToExistSection(formattedDate, new ArrayAdapter<ForMeElem>(getApplicationContext(), R.layout.per_me_list_item, R.id.per_me_list_header,section));
			else
				adapter.addSection(formattedDate, new ArrayAdapter<ForMeElem>(getApplicationContext(), R.layout.per_me_list_item, R.id.per_me_list_header,section));
		}
	}
}
