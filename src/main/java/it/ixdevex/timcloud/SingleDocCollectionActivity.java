/*
 * Shows a list of documents and lets the user open, share and manage each one. onCreate reads
 * Intent extras to choose one of three sources for the shared data list: a list already held by
 * MediaPlayerSingleton, the user's loved documents (drawn from the singleton, then refreshed by a
 * task), or a folder listing from GetItemListAlbumTask whose result arrives in feedHandler. A long
 * press stores the row in currentOperationIndex and opens a menu built by createActionItems; the
 * tapped position is dispatched to the manage* methods. Their Handlers update data, dismiss the pd
 * or progDialog field and drop cached server responses through
 * DownloadManager.invalidateCacheForUrl. Facebook and Twitter sharing keep the post details in
 * fields so the login callbacks can publish after authorization.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.lanbetec.media.DetailMode;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.DocumentAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.FbPublishMedia;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.DownloadGenericFileTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.task.GetLovedContentsTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Suppresses the lint warning raised by the new Integer(...) boxing of icon resource ids used
 * throughout the menu builders. The superclass supplies getActionBarHelper(), which sets the
 * title, icon and home button.
 */
@SuppressLint("UseValueOf")
public class SingleDocCollectionActivity extends ExtendedActivityWithBar {

	/**
	 * Main document list. Every adapter this class sets on it is a DocumentAdapter over data,
	 * which is why delete and move can cast getAdapter() to DocumentAdapter before notifying it.
	 */
	private ListView mListView;
	/**
	 * Owner of the documents shown, read from the userId extra and replaced by the signed-in id in
	 * loved mode. Comparing it with the signed-in id decides whether owner actions are offered and
	 * whether cache keys use public N or Y.
	 */
	private String userId;
	/**
	 * Header text: the name extra, LOVED in loved mode, or a label built from searchString when
	 * the list comes from a search and no name was passed.
	 */
	private String name;
	/**
	 * Shown with a message when the list has no rows, hidden when rows are present.
	 */
	private TextView emptyText;
	/**
	 * Rows behind the list adapter and the index space used by currentOperationIndex and by
	 * manageUnlove's position. In sendList and loved modes it is the list MediaPlayerSingleton
	 * returns; in folder mode it is replaced by feedHandler on each successful load.
	 */
	private ArrayList<FileElem> data;
	/**
	 * Row of the last long press. The delete and move handlers and the visibility result remove or
	 * update data at this index after the server answers, so data must still hold that row in the
	 * same place when their message arrives.
	 */
	private int currentOperationIndex;
	/**
	 * Folder taken from MediaPlayerSingleton.getDocAlbum(). Its id feeds the folder listing task
	 * and the cache keys; when it is null the like bar is hidden and cache invalidations use an
	 * empty idRaccolta.
	 */
	private DirectoryElem docDir;
	/**
	 * Signed-in user id read in onCreate; onPostCreate compares it with userId to choose between
	 * the own-profile icon and the friend's title.
	 */
	private String myId;
	/**
	 * Destination folder of the current move, set before MoveContentTask runs so moveHandler can
	 * also drop the destination folder's cached listing.
	 */
	private String moveDirId;
	/**
	 * Set once a move created a new folder first; moveHandler then reports result 10 to the caller
	 * instead of 0.
	 */
	private boolean newFolderCreated;
	/**
	 * Set to true in onCreate; createActionItems computes its own local of the same name from the
	 * fromPerMe extra.
	 */
	private boolean isWantItVisible;
	/**
	 * Progress dialog for comment, love, unlove and friendship requests. The field holds only the
	 * dialog shown last, so each handler dismisses whatever was assigned most recently.
	 */
	private ProgressDialog pd;
	/**
	 * Progress dialog for list loading, likes, delete, move and folder creation. Handlers here
	 * dismiss it when their task reports, and newCollHandler leaves it open on success so
	 * moveHandler dismisses it after the move.
	 */
	private ProgressDialog progDialog;

	/**
	 * Runs after onCreate has filled myId and userId, so the title and icon logic can compare
	 * them. NewApi is suppressed for getActionBar(), which is only reached behind the SDK check.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	
		// Makes the home button visible; onOptionsItemSelected finishes the activity when
		// android.R.id.home arrives.
		getActionBarHelper().setHomeButtonVisible(true);
		
   	  // From API 11 the platform ActionBar draws the up arrow; older versions get the back-arrow
   	  // drawable as the home icon through the helper instead.
   	  if (Build.VERSION.SDK_INT>10) {		
   		 getActionBar().setDisplayHomeAsUpEnabled(true);
   	  }
   	  else {
   		 getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn)); 
   	  }
		
		// Friend stored in Utils by the screen that opened this one; used for the title only when
		// the list is not the user's own.
		ContactElem currentUser = Utils.getCurrentFriend();
		
        // se siamo a le mie cose
		if ((myId != null) && (myId.equalsIgnoreCase(userId))) {
        	// Own documents: the title icon is the profile avatar without frame when a profile is
        	// loaded, otherwise the default per-me thumbnail.
        	MediaPlayerSingleton singleton = MediaPlayerSingleton.getInstance();
			BitmapDrawable bd;
			if (singleton.getProfileUser()!=null) {
				bd = new BitmapDrawable(getResources(), singleton.getProfileUser().getAvatar_cover_noframe());
			}
			else {
				bd = (BitmapDrawable) getResources().getDrawable(R.drawable.perme_thumb);
			}
			getActionBarHelper().setTitleIcon(bd);
        }			
		else // non e' le mie cose
		{
			// No friend stored in Utils: the contact is looked up by userId; if that also yields
			// null, the title and icon are left unchanged.
			if (currentUser==null) {
				// prendo l'utente dal suo id
				currentUser = DetailMode.getContactFromId(userId);
			}
					
			if (currentUser!=null) {
				// se sono qui da condivise mettere friend -> 
				if (getIntent().getBooleanExtra("fromPerMe", false)) {
					// Content received from this contact gets the INVIATO DA prefix before the
					// upper-cased contact name; otherwise the title is the name alone.
					getActionBarHelper().setTitle("INVIATO DA "+currentUser.getNome().toUpperCase());				
				}
				else {
					getActionBarHelper().setTitle(currentUser.getNome().toUpperCase());				
				}
				// loadImg(false) supplies the contact's bitmap used as the title icon.
				BitmapDrawable bd = new BitmapDrawable(getResources(), currentUser.loadImg(false));
				getActionBarHelper().setTitleIcon(bd);
			}		
		}

	}
	
	

	/**
	 * Reads the Intent extras, wires the tap and long-press listeners and the like bar, then
	 * starts loading rows from one of three sources. feedHandler must already exist when the
	 * folder listing task starts, which holds because field initializers run before onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On tablets the orientation is left unspecified so the device decides; on other devices
		// the orientation is not changed here.
		if (Utils.isTablet(getApplicationContext()))  { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.doc_list);
		
		getSharedPreferences("timcloud_prefs", 0);
	  	// Signed-in user id; compared with userId to decide whether owner actions and the
	  	// own-profile title apply.
	  	myId  = AuthenticationProxy.getSimpleUserId("");
		userId = getIntent().getStringExtra("userId");
		name = getIntent().getStringExtra("name");
		// Loved mode lists the signed-in user's loved documents, so it overrides the userId and
		// name extras.
		boolean loved = getIntent().getBooleanExtra("loved", false);
		if (loved){
			userId = myId;
			name = "LOVED";
		}
		
		// A search result list can arrive without a name; the header is then built from the search
		// text, e.g. searchString report gives Ricerca: 'report'.
		boolean fromSearch = getIntent().getBooleanExtra("isFromSearch", false);
		if (name == null && fromSearch){
			name = "Ricerca: \'"+getIntent().getStringExtra("searchString")+"\'";
		}
		
		// mostrare o no icona visibilita' contenuti
		isWantItVisible=true;
		
		// Main list; its adapter is set later by whichever of the three load paths runs.
		mListView = (ListView) findViewById(R.id.listView1);
		
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText(name);
		
		emptyText = (TextView) findViewById(R.id.emptyText);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		// A tap opens the document in whichever app handles its MIME type, falling back to
		// manageActivityNotFound when none does.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Positions outside data are ignored, so a tap on any row the adapter shows beyond
				// data does nothing.
				if (arg2 < data.size()){
					FileElem selectedFile = data.get(arg2);
					String url = selectedFile.getLink();
				       
					if(!url.startsWith("http://")){
				        try {
							url = Utils.getContentBaseUrl() + DownloadManager.getToken() + url;
						} catch (AuthenticationException e) {
							Utils.logError("Errore durante il reperimento del token, per modificare la url", e);
						}
				       }
			           // The MIME type is derived from the URL extension, e.g. report.pdf gives
			           // pdf and then application/pdf.
			           String ext=MimeTypeMap.getFileExtensionFromUrl(url);
			           String type =MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			           if(type==null)
			        	   type = "*/*";
			       
			           // ACTION_VIEW with the remote URI and type; NEW_TASK lets the viewer start
			           // in its own task.
			           Intent intent = new Intent(Intent.ACTION_VIEW);
			           intent.setDataAndType(Uri.parse(url),type);
			           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									
						final String mimeType = type; 
						final String filePath = url;
						final String urlExt = ext;
						
						try {
							startActivity(intent);
					    } catch (ActivityNotFoundException ex) {
					    	// No installed app handles this type: manageActivityNotFound opens a
					    	// cached copy or offers a download instead.
					    	manageActivityNotFound(mimeType, filePath, urlExt);
					    } catch (Exception e){
					    	e.printStackTrace();
					    }
				}
			}
		});
		// A long press opens the action menu for the pressed document; the chosen entry is
		// dispatched by its position.
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				
				// Stored before the menu appears because the delete, move and visibility results
				// act on data at this index later.
				currentOperationIndex = position;
				final FileElem el = (FileElem) parent.getAdapter().getItem(position);
				// Scans the loved list by content number; trovato tells createActionItems whether
				// to offer the love entry, which shifts every later menu position by one.
				boolean trovato = false;
				ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedDocList();
				for (int i1 = 0; i1 <love_list.size(); i1++) {
					FileElem element = love_list.get(i1);
					String currentSongId = element.getContentNumber();
					if (currentSongId.equals(el.getContentNumber()))
						{
							trovato = true;
							break;
						}
					}
				
				// The menu dialog is sized to four fifths of the screen width, e.g. 576 px on a
				// 720 px wide display, on a dark grey background.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View layout = inflater.inflate(R.layout.dialog_friends,null);
			    layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] *4/5);
			    layout.setBackgroundColor(Color.rgb(47, 47, 47));
		    	
	    	    // The entry order built by createActionItems must match the pos checks in the
	    	    // click listener below; changing one requires changing the other.
	    	    final CustomDialogAdapter adapter = createActionItems(el, trovato);
	    	    
	    	    final ListView list = (ListView) layout.findViewById(R.id.listView1);
	    	    list.setAdapter(adapter);
	    	    LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
                ll.setVisibility(View.VISIBLE);
			    TextView tv = (TextView) layout.findViewById(R.id.textView1);
			    tv.setVisibility(View.VISIBLE);
			    tv.setText(getString(R.string.operation_dialog_title));
			    // Theme_Panel gives a frameless panel, so the look comes from the inflated
			    // dialog_friends layout.
			    final AlertDialog dialog = new CustomAlertDialog.Builder(SingleDocCollectionActivity.this, android.R.style.Theme_Panel).create();
			    dialog.setView(layout);
			    dialog.show();
			    
			    
				// Result handler for a rating-style operation: arg1 0 shows obj as an error,
				// otherwise it toasts obj (or the generic success text when obj is "0"), drops the
				// cached folder listing and raises the row's like count for arg2 -1 or its dislike
				// count for arg2 -2.
				final Handler h = new Handler(){
					@Override
					public void handleMessage(Message msg){
						if (progDialog !=null)
							progDialog.dismiss();
						if (msg.arg1 == 0){
							//errore
							AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
							builder.setTitle("Attenzione")
							.setMessage((String)msg.obj)
							.setPositiveButton("Ok", null);
							builder.show();
						}else{
							if (!((String)msg.obj).equals("0")){
								Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
							}
					        try {
								AuthenticationProxy authManager = AuthenticationProxy.getInstance();
								TokenInfo tokenInfo = authManager.getToken();
								String token = tokenInfo.getToken();
								String myId = tokenInfo.getUserId();
								String tipo = "d";
								String isPublic = "Y";
								String idDir= "";
								// Cache keys use an empty idRaccolta when no folder is known.
								if (docDir!=null){
									idDir = docDir.getIdDir();
								}
								// public is N when the viewer owns the content and Y otherwise;
								// compareTo returning 0 means the two ids are equal.
								if (userId.compareTo(myId)==0){
									isPublic = "N";
								}
								// The parameters repeat those of the folder listing request (type
								// d, order d, rows 0 to 200, metadata Y) so the next load of this
								// folder is not served from the cached response.
								String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
						    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
						    	requestParams2.put("idRaccolta", idDir);
						    	requestParams2.put("token", token);
						    	requestParams2.put("idUtente", userId);
						    	requestParams2.put("tipoContenuto", tipo);
						    	requestParams2.put("tipoOrdinamento", "d");
						    	requestParams2.put("limitFrom", "0");
						    	requestParams2.put("limitTo", "200");
						    	requestParams2.put("public", isPublic);
						    	requestParams2.put("metadata", "Y");
								DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
								
				        	} catch (Exception e1) {
				            }
							
							// aggiornare il valore di like
							if (msg.arg2 == -1){
								el.setLike(el.getLike()+1);
							}else if (msg.arg2 == -2){
								el.setNotLike(el.getNotLike()+1);
							}
						}
					}
				};
				// Copied into a final local so the anonymous listener below can read it.
				final boolean loveit = trovato;
	    	    // Dispatches the tapped menu entry by position; the mapping depends on ownership,
	    	    // loved mode and whether the item is already loved.
	    	    list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int pos, long id) {
						// The menu closes before any action starts so the following progress or
						// confirmation dialog appears on its own.
						dialog.dismiss();
						getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
						String myId = AuthenticationProxy.getSimpleUserId("");
						
						// Owner actions are offered only when the list belongs to the signed-in
						// user; anyone else gets just show ID and view comment.
						if (myId!=null && myId.equals(userId)){
							// Loved-mode menu: 0 give, 1 unlove, 2 show ID.
							if (getIntent().getBooleanExtra("loved", false)){
								if (pos == 0 )
								{
									manageGiveItem(el.getContentNumber(), 0);	
								}
								else if (pos == 1 )
								{
									manageUnlove(el, position);
								}
								else if (pos == 2 )
								{
									manageShowID(el.getContentNumber());
								}					
							}	
							else{
								// Own folder with love offered: 0 give, 1 love, 2 visibility, 3
								// move, 4 delete, 5 show ID, 6 comment, then 7 view comment and 8
								// remove comment when a description exists.
								if (pos == 0){
									manageGiveItem(el.getContentNumber(), 0);	
								}else if (!loveit ){
									if (pos == 1){
										manageLoved(el);
									}
									else if (pos == 2){
										manageVisibility(el.getContentNumber(),el.getVisibility());		
									}							
									else if (pos == 3)
									{
										manageMoveItem(el.getContentNumber());
									}
									else if (pos == 4 )
									{
										// Deletion runs only after the user confirms in this
										// dialog; cancelling does nothing.
										AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
										builder.setTitle(R.string.content_delete_tit)
										.setMessage(R.string.content_delete_txt)
										.setNegativeButton(R.string.content_delete_cancel, null)
										.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   manageDeleteItem(el.getContentNumber());
								           }
								       });
										builder.show();														
									}
									else if (pos == 5 )
									{
										manageShowID(el.getContentNumber());
									}
									else if (pos == 6 )
									{
										manageCommentItem(el);
									}
									else if (pos == 7 )
									{
										// Shows the description in a long toast, or a fixed
										// no-comment text when it is null.
										if (el.getDescription()!=null)
											Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
										else
											Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
									}
									else if (pos == 8 )
									{
										manageRemoveComment(el);
									}
								}
								else{
									// Item already loved: the love entry is absent, so each later
									// action sits one position lower, e.g. delete is 3 here
									// instead of 4.
									if (pos == 1){
										manageVisibility(el.getContentNumber(),el.getVisibility());		
									}							
									else if (pos == 2)
									{
										manageMoveItem(el.getContentNumber());
									}
									else if (pos == 3 )
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
										builder.setTitle(R.string.content_delete_tit)
										.setMessage(R.string.content_delete_txt)
										.setNegativeButton(R.string.content_delete_cancel, null)
										.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								        	   manageDeleteItem(el.getContentNumber());
								           }
								       });
										builder.show();														
									}
									else if (pos == 4 )
									{
										manageShowID(el.getContentNumber());
									}
									else if (pos == 5 )
									{
										manageCommentItem(el);
									}
									else if (pos == 6 )
									{
										if (el.getDescription()!=null)
											Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
										else
											Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
									}
									else if (pos == 7 )
									{
										manageRemoveComment(el);
									}
								}
								// Set again to the pressed row so the pending result handlers act
								// on it.
								currentOperationIndex = position;
							}
						}else{
							// Other users' lists: 0 show ID, 1 view comment, which
							// createActionItems adds only when a description exists and the list
							// was not opened from per-me.
							if (pos == 0){
								manageShowID(el.getContentNumber());
							}else if (pos == 1){
								if (el.getDescription()!=null)
									Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
								else
									Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
							}
				        }
					}
	    	    	
				});
				
				// Returning true reports the long press to the ListView as consumed.
				return true;
			}
		});
		
		// The like bar needs a folder; without docDir it is hidden and no like or dislike
		// listeners are wired.
		docDir = MediaPlayerSingleton.getInstance().getDocAlbum();
		if (docDir == null){
    		LinearLayout layout = (LinearLayout) findViewById(R.id.likeLayout);
    		layout.setVisibility(View.GONE);
    	}else{ 		
    		
    		TextView like = (TextView) findViewById(R.id.like_text);
    		TextView nolike = (TextView) findViewById(R.id.nolike_text);
    		// For the what's-new and play entry points the counters start blank; feedHandler fills
    		// them from the listing response.
    		if (getIntent().getBooleanExtra("fromWhatsNew", false) || getIntent().getBooleanExtra("fromPerMePlay", false)){
    			like.setText("");
    			nolike.setText("");
    		}else{
    			// Counters are shown from the folder object when it already carries them.
    			like.setText(Integer.toString(docDir.getLike()));
    			nolike.setText(Integer.toString(docDir.getNotLike()));
    		}
    		// Tapping the like counter fetches who liked this folder (GetFeedsTask with Y) and
    		// lists them in a dialog, with a button to add the user's own like.
    		like.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Handler h = new Handler(){
						@Override
						public void handleMessage(Message msg){
							// Dismisses the dialog shown just before GetFeedsTask started.
							progDialog.dismiss();
							if (msg.arg1 == 0){
								Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();    
							}else{
								LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							    View layout = inflater.inflate(R.layout.dialog_friends,null);
							    layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] *4/5);
							    layout.setBackgroundColor(Color.rgb(47, 47, 47));
							    ListView lv = (ListView)layout.findViewById(R.id.listView1);
							    boolean myLikeVisible = true;
							    // arg1 1 carries the list of users; any other nonzero arg1 shows a
							    // single placeholder row instead.
							    if (msg.arg1 == 1){
							    	ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
							    	getSharedPreferences("timcloud_prefs", 0);
									String myId = AuthenticationProxy.getSimpleUserId("");
							    	// The own-like button stays hidden when the signed-in user
							    	// already appears among the listed users.
							    	for (int i = 0; i<data.size(); i++){
										FeedsElem el = data.get(i);
										if (myId.equals(el.getIdUtente())){
											myLikeVisible = false;
											break;
										}
									}
									// Listener handed to FeedDialogAdapter; it does nothing on
									// click.
									OnClickListener listener = new OnClickListener(){

										@Override
										public void onClick(View v) {
										}
										
									};
									
							    	FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);
							    	lv.setAdapter(adapter);
							    	// Tapping a user opens their friend page when the contact is
							    	// known; an unknown user other than oneself gets a friendship
							    	// invitation prompt; tapping oneself does nothing.
							    	lv.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											String userId = data.get(position).getIdUtente();
											ContactElem currentFriend = DetailMode.getContactFromId(userId);
											if (null==currentFriend) {
												getSharedPreferences("timcloud_prefs", 0);
												String myId = AuthenticationProxy.getSimpleUserId("");
												if (myId == null || !myId.equals(userId)){
													//Invito
													AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
													builder.setTitle(SingleDocCollectionActivity.this.getString(R.string.invita_title));
													builder.setMessage(data.get(position).getDisplayName()+" "+SingleDocCollectionActivity.this.getString(R.string.invita_message));
													builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// NotificheContactElem carries the target user id
															// for AskFriendshipTask.
															NotificheContactElem contatto = new  NotificheContactElem(getApplicationContext());
															contatto.setIdUser(userId);
															Handler handler = new Handler(){
																@Override
																public void handleMessage(Message message){
																	if (pd !=null)
																		pd.dismiss();
																	switch(message.arg1){
																		case 1:
															        		//Metto in cache che la cache e' scaduta, per ricaricarla quando si ritorna al la lista amici
															        		Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
															        		ContactSingleton.getInstance().setForceUpdateCache(true);
															        		break;
																		// Any result other than 1 shows the server text, or
																		// a default invitation error when obj is null.
																		default:
																			Utils.log(">>>> invitaHandler ko");
																			String msgTxt = (String) message.obj;
																			if (msgTxt==null)
																			{
																				msgTxt=getString(R.string.notificheactivity_errore_invio_invito);
																			}
																			AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																			AlertDialog alert = builder.create();
																			alert.show();
																			break;
																	}
																}
															};
															// pd is assigned before the task runs so its handler
															// can dismiss it.
															pd = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
															AskFriendshipTask task = new AskFriendshipTask(handler, contatto, getApplicationContext());
															task.execute();
														}
													});
													builder.setNegativeButton("Annulla", null);
													builder.show();
												}												
											}
											else {
												Utils.setCurrentFriend(currentFriend);
												Intent i = new Intent(SingleDocCollectionActivity.this, SingleFriendActivity.class);
												startActivity(i);
											}	
										}
							    		
							    	});
							    }
							    else{
							    	// Empty-state row with the default avatar, built with the same
							    	// text-and-icon adapter API as the action menu.
							    	CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
							    	List<String> text = new ArrayList<String>();
							    	text.add(getString(R.string.list_like_empty));
									List<Integer> img = new ArrayList<Integer>();
							    	img.add(new Integer(R.drawable.mycloud_avatar_image));
							    	adapter.setDataAndResources(text, img);
								    lv.setAdapter(adapter);
							    }
							    
							    LinearLayout l1 = (LinearLayout)layout.findViewById(R.id.my_like_layout);
							    Button b = (Button)layout.findViewById(R.id.button1);
							    
							    String idDir = docDir.getIdDir();
							    
							    	// Folder id 0 never offers the own-like button.
							    	if ("0".equals(idDir)){
							    		myLikeVisible = false;
							    	}
							    	// Shows the row with the user's avatar (or the default
							    	// thumbnail when no profile is loaded) and the like button.
							    	if (myLikeVisible){
							    	l1.setVisibility(View.VISIBLE);
							    	ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
							    	iv.setImageResource(R.drawable.perme_thumb);
							    	FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
								    if (user != null){
								    	iv.setImageBitmap(user.getAvatar_cover());
								    }

							    	b.setBackgroundResource(R.drawable.btn_list_like);
							    }
							    
							    LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
				                ll.setVisibility(View.VISIBLE);
							    TextView tv = (TextView) layout.findViewById(R.id.textView1);
							    tv.setVisibility(View.VISIBLE);
							    
							    AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
							    builder.setView(layout);
							    tv.setText(getString(R.string.friend_list_like_title));
							    final AlertDialog dialog = builder.show();
							    // The like button sends the user's like with LikeNotLikeTask (true
							    // for like); on success it drops the cached collection list and
							    // raises the counter locally, e.g. 4 becomes 5 without a reload.
							    b.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Handler handler = new Handler(){
											@Override
											public void handleMessage(Message msg){
												if (progDialog !=null)
													progDialog.dismiss();
												if (msg.arg1 == 0){
													//errore
													AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
													builder.setTitle("Attenzione")
													.setMessage((String)msg.obj)
													.setPositiveButton("Ok", null);
													builder.show();
												}else{
													Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
											        try {
														AuthenticationProxy authManager = AuthenticationProxy.getInstance();
														TokenInfo tokenInfo = authManager.getToken();
														String token = tokenInfo.getToken();
														String myId = tokenInfo.getUserId();
														String tipo = "d";
														String isPublic = "Y";
														
														// The collection list cache key uses type d, order
														// t, rows 0 to 100, and public N for own content.
														if (userId.compareTo(myId)==0){
															isPublic = "N";
														}
														String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
												    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
												    	requestParams2.put("token", token);
												    	requestParams2.put("idUtente", userId);
												    	requestParams2.put("tipoContenuto", tipo);
												    	requestParams2.put("tipoOrdinamento", "t");
												    	requestParams2.put("limitFrom", "0");
												    	requestParams2.put("limitTo", "100");
												    	requestParams2.put("public", isPublic);
														DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
														
								        			} catch (Exception e1) {
								            		}
													// The local count and label are updated only after
													// the server confirmed.
													docDir.setLike(docDir.getLike()+1);
													like.setText(Integer.toString(docDir.getLike()));
												}
											}
										};
										progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
										LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), docDir.getIdDir(), true, true);
										task.execute();
									}
								});
						    	}
						    }
						};
					// The progress dialog is assigned before the feed request so the handler's
					// dismiss finds it.
					progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
					GetFeedsTask task = 
						new GetFeedsTask(h, getApplicationContext(), docDir.getIdDir(), "Y", true);
					task.execute();
				}
			});
    		
    		
    		
    		// Dislike counterpart of the like flow: GetFeedsTask with N, LikeNotLikeTask with
    		// false, the dislike counter, and the dislike button background and text.
    		nolike.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Handler h = new Handler(){
						@Override
						public void handleMessage(Message msg){
							progDialog.dismiss();
							if (msg.arg1 == 0){
								Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();    
							}else {
								LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							    View layout = inflater.inflate(R.layout.dialog_friends,null);
							    layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] *4/5);
							    layout.setBackgroundColor(Color.rgb(47, 47, 47));
							    ListView lv = (ListView)layout.findViewById(R.id.listView1);
							    boolean myLikeVisible = true;
							    if (msg.arg1 == 1){
							    	ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
							    	getSharedPreferences("timcloud_prefs", 0);
									String myId = AuthenticationProxy.getSimpleUserId("");
							    	for (int i = 0; i<data.size(); i++){
										FeedsElem el = data.get(i);
										if (myId.equals(el.getIdUtente())){
											myLikeVisible = false;
											break;
										}
									}
									OnClickListener listener = new OnClickListener(){

										@Override
										public void onClick(View v) {
										}
										
									};
							    	FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);
							    	lv.setAdapter(adapter);
							    	lv.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											String userId = data.get(position).getIdUtente();
											ContactElem currentFriend = DetailMode.getContactFromId(userId);
											if (null==currentFriend) {
												getSharedPreferences("timcloud_prefs", 0);
												String myId = AuthenticationProxy.getSimpleUserId("");	
												if (myId == null || !myId.equals(userId)){
													//Invito
													AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
													builder.setTitle(SingleDocCollectionActivity.this.getString(R.string.invita_title));
													builder.setMessage(data.get(position).getDisplayName()+" "+SingleDocCollectionActivity.this.getString(R.string.invita_message));
													builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															NotificheContactElem contatto = new  NotificheContactElem(getApplicationContext());
															contatto.setIdUser(userId);
															Handler handler = new Handler(){
																@Override
																public void handleMessage(Message message){
																	if (pd !=null)
																		pd.dismiss();
																	switch(message.arg1){
																		case 1:
															        		//Metto in cache che la cache e' scaduta, per ricaricarla quando si ritorna al la lista amici
															        		Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
															        		ContactSingleton.getInstance().setForceUpdateCache(true);
															        		break;
																		default:
																			Utils.log(">>>> invitaHandler ko");
																			String msgTxt = (String) message.obj;
																			if (msgTxt==null)
																			{
																				msgTxt=getString(R.string.notificheactivity_errore_invio_invito);
																			}
																			AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																			AlertDialog alert = builder.create();
																			alert.show();
																			break;
																	}
																}
															};
															pd = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
															AskFriendshipTask task = new AskFriendshipTask(handler, contatto, getApplicationContext());
															task.execute();
														}
													});
													builder.setNegativeButton("Annulla", null);
													builder.show();
												}												
											}
											else {
												Utils.setCurrentFriend(currentFriend);
												Intent i = new Intent(SingleDocCollectionActivity.this, SingleFriendActivity.class);
												startActivity(i);
											}	
										}
							    		
							    	});
							    }
							    else{
							    	CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
							    	List<String> text = new ArrayList<String>();
							    	text.add(getString(R.string.list_dontlike_empty));
									List<Integer> img = new ArrayList<Integer>();
							    	img.add(new Integer(R.drawable.mycloud_avatar_image));
							    	adapter.setDataAndResources(text, img);
								    lv.setAdapter(adapter);
							    }
							    
							    LinearLayout l1 = (LinearLayout)layout.findViewById(R.id.my_like_layout);
							    Button b = (Button)layout.findViewById(R.id.button1);
							    
							    String idDir = docDir.getIdDir();
							    
							    	if ("0".equals(idDir)){
							    		myLikeVisible = false;
							    	}
							    	if (myLikeVisible){
							    	l1.setVisibility(View.VISIBLE);
							    	ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
							    	iv.setImageResource(R.drawable.perme_thumb);
							    	FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
								    if (user != null){
								    	iv.setImageBitmap(user.getAvatar_cover());
								    }
							    	// The same button is restyled as a dislike button when
							    	// visible.
							    	b.setBackgroundResource(R.drawable.btn_list_dontlike);
							    	b.setText(getString(R.string.detail_notlike));
							    }
							    
							    LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
				                ll.setVisibility(View.VISIBLE);
							    TextView tv = (TextView) layout.findViewById(R.id.textView1);
							    tv.setVisibility(View.VISIBLE);
							    
							    AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
							    builder.setView(layout);
							    tv.setText(getString(R.string.friend_list_notlike_title));
							    final AlertDialog dialog = builder.show();
							    b.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Handler handler = new Handler(){
											@Override
											public void handleMessage(Message msg){
												if (progDialog !=null)
													progDialog.dismiss();
												if (msg.arg1 == 0){
													//errore
													AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
													builder.setTitle("Attenzione")
													.setMessage((String)msg.obj)
													.setPositiveButton("Ok", null);
													builder.show();
												}else{
													Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
											        try {
														AuthenticationProxy authManager = AuthenticationProxy.getInstance();
														TokenInfo tokenInfo = authManager.getToken();
														String token = tokenInfo.getToken();
														String myId = tokenInfo.getUserId();
														String tipo = "d";
														String isPublic = "Y";
														
														if (userId.compareTo(myId)==0){
															isPublic = "N";
														}
														String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
												    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
												    	requestParams2.put("token", token);
												    	requestParams2.put("idUtente", userId);
												    	requestParams2.put("tipoContenuto", tipo);
												    	requestParams2.put("tipoOrdinamento", "t");
												    	requestParams2.put("limitFrom", "0");
												    	requestParams2.put("limitTo", "100");
												    	requestParams2.put("public", isPublic);
														DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
														
								        			} catch (Exception e1) {
								            		}
													docDir.setNotLike(docDir.getNotLike()+1);
													nolike.setText(Integer.toString(docDir.getNotLike()));
												}
											}
										};
										progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
										// false selects a dislike, where the like button passes
										// true.
										LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), docDir.getIdDir(), false, true);
										task.execute();
									}
								});
						    	}
						    }
						};
					progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
					GetFeedsTask task = 
						new GetFeedsTask(h, getApplicationContext(), docDir.getIdDir(), "N", true);
					task.execute();
				}
			});
    	}
		
		// sendList: shows the list MediaPlayerSingleton already holds, with no network request.
		boolean sendList = getIntent().getBooleanExtra("sendList", false);
		if (sendList){
			data = MediaPlayerSingleton.getInstance().getDocList();
			DocumentAdapter myAdapter = new DocumentAdapter(getApplicationContext(), data);
			mListView.setAdapter(myAdapter);
			if (data.size() == 0){
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.albumlistactivity_no_file);
			}else{
				emptyText.setVisibility(View.GONE);
			}
		}else if (loved){
			// Loved mode draws the cached loved list at once, then GetLovedContentsTask replaces
			// it.
			data = MediaPlayerSingleton.getInstance().getLovedDocList();
			if (data.size() > 0){
				DocumentAdapter myAdapter = new DocumentAdapter(getApplicationContext(), data);
				mListView.setAdapter(myAdapter);
				emptyText.setVisibility(View.GONE);
			}else{
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.singledocactivity_loved_empty);
			}
			// Only arg1 1 is handled; on any other result the cached loved rows stay on screen.
			final Handler loveHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					
					if (msg.arg1 == 1){
						data = (ArrayList<FileElem>)msg.obj;
						// The fresh list is stored back in the singleton so love checks on long
						// press use it.
						MediaPlayerSingleton.getInstance().setLovedDocList(data);
						if (data.size() > 0){
							DocumentAdapter myAdapter = new DocumentAdapter(getApplicationContext(), data);
							if (mListView!=null) {
								mListView.setAdapter(myAdapter);
								emptyText.setVisibility(View.GONE);
							}
						}else{
							// An empty refreshed list still gets a new adapter so stale rows
							// disappear.
							mListView.setAdapter(new DocumentAdapter(getApplicationContext(), data));
							emptyText.setVisibility(View.VISIBLE);
							emptyText.setText(R.string.singledocactivity_loved_empty);
						}
					}
				}
			};
    		
			// Tells the user a refresh is running while the cached rows are shown.
			Toast.makeText(getApplicationContext(), getString(R.string.permeactivity_refresh), Toast.LENGTH_LONG).show();
			GetLovedContentsTask task = new GetLovedContentsTask(loveHandler, getApplicationContext(), "d", "d", true);
			task.execute();
		}else{
			// Folder mode: rows come from GetItemListAlbumTask through feedHandler; docDir must be
			// non-null on this path because its id is read.
			emptyText.setVisibility(View.GONE);
			progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
			String id = userId;
			// Content reached from the per-me view is listed with the signed-in user's id rather
			// than the sender's.
			if (getIntent().getBooleanExtra("fromPerMe", false)) {
				id = myId;
			}
			GetItemListAlbumTask task = new GetItemListAlbumTask(feedHandler, getApplicationContext(), id, "d", "d", docDir.getIdDir(),true);
			task.execute();
		}
		// The like bar is hidden at the end of setup on every path, including when docDir was
		// present and its listeners were wired.
		LinearLayout likell= (LinearLayout) findViewById(R.id.likeLayout);
		likell.setVisibility(View.GONE);
	}
	
	
	/**
	 * Receives GetItemListAlbumTask results: arg1 1 with a list in obj, arg1 2 for an empty
	 * folder, anything else an error with text in obj. Both success cases can carry likeCnt and
	 * likeNotCnt in the message Bundle.
	 */
	private Handler feedHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	// Every GetItemListAlbumTask start in this class shows progDialog first, so it is
	    	// dismissed here unconditionally.
	    	progDialog.dismiss();
	    	switch (msg.arg1) {
				case 1:
				Utils.log(">>>> get corretamente");
					data = (ArrayList<FileElem>)msg.obj;
					// Counters are taken from the listing only for the what's-new and play entry
					// points; a missing value counts as 0, e.g. likeCnt null sets docDir's like
					// count and label to 0.
					if (getIntent().getBooleanExtra("fromWhatsNew", false) || getIntent().getBooleanExtra("fromPerMePlay", false)){
						String likeCnt = msg.getData().getString("likeCnt");
						String likeNotCnt = msg.getData().getString("likeNotCnt");
						if (docDir!=null) {
							if (likeCnt==null) likeCnt="0";
							if (likeNotCnt==null) likeNotCnt="0";
							docDir.setLike(Integer.valueOf(likeCnt));
							docDir.setNotLike(Integer.valueOf(likeNotCnt));

				    		TextView like = (TextView) findViewById(R.id.like_text);
				    		like.setText(likeCnt);
				    		TextView nolike = (TextView) findViewById(R.id.nolike_text);
				    		nolike.setText(likeNotCnt);
						}
					}
					Utils.log("dir caricate:"+data.size());
		        	// The idContenuto extra narrows the list to that one document; if no row
		        	// matches, the full list is kept.
		        	String id = getIntent().getStringExtra("idContenuto");
		        	if (id!=null){
		        		FileElem ok = null;
		        		for (int i = 0; i<data.size(); i++){
				        	FileElem curr = data.get(i);
				        	if (id.equals(curr.getContentNumber())){
				        		ok = curr;
				        		break;
				        	}
				        }
		        		if (ok !=null){
		        			data.clear();
		        			data.add(ok);
		        		}
		        	}
					DocumentAdapter myAdapter = new DocumentAdapter(getApplicationContext(), data);
					mListView.setAdapter(myAdapter);
					break;
				case 2:
					Utils.log(">>>> get corretamente zero elems");
					// Empty folder: counters are still applied from the Bundle with the same 0
					// default.
					if (msg.getData()!=null) {
						String likeCnt = msg.getData().getString("likeCnt");
						String likeNotCnt = msg.getData().getString("likeNotCnt");
						if (docDir!=null) {
								if (likeCnt==null) likeCnt="0";
								if (likeNotCnt==null) likeNotCnt="0";
							docDir.setLike(Integer.valueOf(likeCnt));
							docDir.setNotLike(Integer.valueOf(likeNotCnt));
					
							TextView like = (TextView) findViewById(R.id.like_text);
				    		like.setText(likeCnt);
				    		TextView nolike = (TextView) findViewById(R.id.nolike_text);
				    		nolike.setText(likeNotCnt);
						}
					}
					//Gestito il no result
					boolean fromPerMeAdvise = getIntent().getBooleanExtra("fromPerMeAdvise", false);
					boolean fromWhatsNew = getIntent().getBooleanExtra("fromWhatsNew", false);
					// Coming from per-me advice or what's new, an empty result closes the activity
					// when the alert is dismissed; otherwise a toast appears and the list gets an
					// empty adapter.
					if(fromPerMeAdvise || fromWhatsNew){
						AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
						builder.setTitle(R.string.albumlistactivity_errore_msg_tit2).setMessage(R.string.albumlistactivity_no_content_avalaible)
						.setCancelable(true)
						.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});
						AlertDialog alert = builder.create();
						try{
							alert.show();
						}catch (Exception e) {
						}
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_no_file), Toast.LENGTH_LONG).show();
						DocumentAdapter adapter = new DocumentAdapter(getApplicationContext(), new ArrayList<FileElem>());
						mListView.setAdapter(adapter);
					}
					break;				
					
				default:
					Utils.log(">>>> Errore get albums");
					// Offline with rows already shown, the error is not reported and the method
					// returns before the empty-state check below.
					if (data !=null && data.size() > 0 && Utils.isOfflineMode()){
						return;
					}
					String msgTxt = (String)msg.obj;
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	            	builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(msgTxt)
	            		.setCancelable(true)
	            		.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int id) {
	            				dialog.cancel();
	            			}
	            		});
	            	AlertDialog alert = builder.create();
	            	try{
	            		alert.show();
	            	}catch (Exception e) {
					}	            	
					break;
	    	}
	    	// Shared empty-state check for the list and empty cases and for errors that reach it.
	    	if (data == null || data.size() == 0){
	    		emptyText.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.albumlistactivity_no_file);
	    	}
		}
		
	};
	
	/**
	 * Builds the long-press menu entries for currentItem as two parallel lists, so entry i pairs
	 * text i with icon i. trovato (already loved) drops the love entry. The order defines the
	 * positions the long-click listener dispatches on.
	 */
	private CustomDialogAdapter createActionItems(FileElem currentItem, boolean trovato){
		CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);

		// questo parametro mi dice se devo visualizzare l'immagine visibilita' o no
		boolean isWantItVisible=!(getIntent().getBooleanExtra("fromPerMe", false));
		
		getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
		// Same ownership test as the click listener, so the menu and the dispatch agree.
		String myId = AuthenticationProxy.getSimpleUserId("");

        if (myId!=null && myId.equals(userId)){
        	if (getIntent().getBooleanExtra("loved", false)){
        		// Loved mode: give, unlove, show ID.
        		List<String> list1 = new ArrayList<String>();
				list1.add(getString(R.string.give_item));
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.regala));
				list1.add(getString(R.string.unlove_item));
				list2.add(new Integer(R.drawable.unlove));
				list1.add(getString(R.string.view_item_id));
				list2.add(new Integer(R.drawable.mostra_id));
				adapter.setDataAndResources(list1, list2);		
        	}else{
        		
        		List<String> list1 = new ArrayList<String>();
				list1.add(getString(R.string.give_item));
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.regala));
				// Love is offered only when the item is not already in the loved list.
				if (!trovato ){
					list1.add(getString(R.string.love_item));
					list2.add(new Integer(R.drawable.love));
				}
				// Texts for the fixed entries are added first and their icons afterwards; the
				// lists still line up because both follow the order visibility, move, delete, show
				// ID, comment.
				list1.add(getString(R.string.change_visibility));
				list1.add(getString(R.string.move_item));
				list1.add(getString(R.string.delete));
				list1.add(getString(R.string.view_item_id));
				list1.add(getString(R.string.comment_item));
				list2.add(new Integer(R.drawable.pubblico));
				
				list2.add(new Integer(R.drawable.sposta));
				list2.add(new Integer(R.drawable.elimina));
				list2.add(new Integer(R.drawable.mostra_id));
				list2.add(new Integer(R.drawable.scrivi_commento_icn));
				
				// View and remove comment come last and only when a description exists, giving 9
				// entries, or 8 when the item is already loved.
				if (currentItem.getDescription()!=null) {
					list1.add(getString(R.string.view_comment));
					list2.add(new Integer(R.drawable.vedi_commento_icn));
					list1.add(getString(R.string.remove_comment));
					list2.add(new Integer(R.drawable.elimina_commento_icn));
				}

				adapter.setDataAndResources(list1, list2);		
				
        	}
      }
      else{
    	// Se siamo nelle altre gallery	
    	  List<String> list1 = new ArrayList<String>();
    	  List<Integer> list2 = new ArrayList<Integer>();
    	  // Other users' content always offers show ID at position 0.
    	  list1.add(getString(R.string.view_item_id));
    	  list2.add(new Integer(R.drawable.mostra_id));
    	  
    		  // The comment entry at position 1 needs a description and a list not opened from
    		  // per-me.
    		  if (isWantItVisible && currentItem.getDescription()!=null) {
    				list1.add(getString(R.string.view_comment));
    				list2.add(new Integer(R.drawable.vedi_commento_icn));
    		  }
    	  adapter.setDataAndResources(list1, list2);		
      }
		return adapter;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.search_refresh, menu);
	    
	    // Refresh is removed for search results and loved mode.
	    if(getIntent().getBooleanExtra("isFromSearch", false) || getIntent().getBooleanExtra("loved", false)){
	    	menu.removeItem(R.id.menu_refresh);
	    }
	    // Search is removed for search results and when userId is 0.
	    if(getIntent().getBooleanExtra("isFromSearch", false) || (userId!=null && userId.equals("0"))){
	    	menu.removeItem(R.id.menu_search);
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true; 
	    // Refresh reruns the folder listing through feedHandler; it needs docDir, so without a
	    // folder the refresh item falls through to the superclass.
	    if (item.getItemId() == R.id.menu_refresh && docDir != null){
	        progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
	        String id = userId;
	        if (getIntent().getBooleanExtra("fromPerMe", false)) {
	        	id = myId;
	        }
			// Same request as in onCreate except for the final flag, which is false here.
			GetItemListAlbumTask task = new GetItemListAlbumTask(feedHandler, getApplicationContext(), id, "d", "d", docDir.getIdDir(), false);
			task.execute();
			
	    } else if (item.getItemId() == R.id.menu_search){
	    	// Opens SearchActivity restricted to this user's documents (type D).
	    	Intent intent = new Intent(this, SearchActivity.class);
	    	intent.putExtra("userId", userId);
	    	intent.putExtra("type", "D");
	    	startActivity(intent);
	    } 
	    else if (item.getItemId() == android.R.id.home) {
  		    // The home or up button closes this activity.
  		    finish();  		
          	 }
	    else result = super.onOptionsItemSelected(item);
	    return result;
	}
	
	/**
	 * Opens PrivacyActivity for one document with request code 1234; onActivityResult maps its
	 * result code to a visibility letter and updates data at currentOperationIndex.
	 */
	private void manageVisibility(String contentId, String oldVisibility)
	{
		Intent i = new Intent(SingleDocCollectionActivity.this, PrivacyActivity.class);
		i.putExtra("isCollection", false);
		i.putExtra("contentId", contentId);
		i.putExtra("oldVisibility", oldVisibility);
		i.putExtra("type", "D");
		startActivityForResult(i, 1234);
	}

	/**
	 * Edits the item's description in a text dialog and sends it with CommentItemTask; on success
	 * the local item gets the new text and the cached folder listing is dropped.
	 */
	private void manageCommentItem(final FileElem curr)
	{ 		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.dialog_upload,null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	    final EditText nome = (EditText) layout.findViewById(R.id.editText1);
	    nome.setHint("Inserisci descrizione");
	    // An existing description is prefilled so the user edits rather than retypes it.
	    if (curr.getDescription()!=null) {
		    nome.setText(curr.getDescription());
	    }
	    TextView tv = (TextView)layout.findViewById(R.id.TextView01);
	    tv.setVisibility(View.GONE);
	    builder.setView(layout);
	    final AlertDialog alertDialog = builder.create();
	    alertDialog.setTitle(getString(R.string.comment_item));
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

	        @Override 
	        public void onClick(DialogInterface dialog, int which) {
	        	Editable val = nome.getText();
	        	// Blank or whitespace-only text is refused with an alert instead of being sent.
	        	if (val!=null && val.toString().trim().length()>0) {
		        	String newName = nome.getText().toString();
		        	
					final Handler responseHandler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							if (pd!=null)
								pd.dismiss();
							if (msg.arg1 == 0){
								//errore
								AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
								builder.setTitle("Attenzione")
								.setMessage((String)msg.obj)
								.setPositiveButton("Ok", null);
								builder.show();
									
							}else{
					    		// The success toast shows the text the task put in obj.
					    		Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
								
								// aggiornare gli elementi
								curr.setDescription(newName);
								
								try {
									AuthenticationProxy authManager = AuthenticationProxy.getInstance();
									TokenInfo tokenInfo = authManager.getToken();
									String token = tokenInfo.getToken();
									String myId = tokenInfo.getUserId();
									String tipo = "d";
									String isPublic = "Y";
									String idDir = "";
									if (docDir!=null) {
										idDir = docDir.getIdDir();
									}
									
									if (userId.compareTo(myId)==0) isPublic="N"; 
									String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
							    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
							    	requestParams2.put("idRaccolta", idDir );
							    	requestParams2.put("token", token);
							    	requestParams2.put("idUtente", userId);
							    	requestParams2.put("tipoContenuto", tipo);
							    	requestParams2.put("tipoOrdinamento", "d");
							    	requestParams2.put("limitFrom", "0");
							    	requestParams2.put("limitTo", "200");
							    	requestParams2.put("public", isPublic);
							    	
							    	requestParams2.put("metadata", "Y");
							    	
									DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
		            			} catch (Exception e1) {
		            			}
							}
						}
					};
					pd = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
					// The same task with null text removes the comment in manageRemoveComment.
					CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(), curr.getContentNumber(), false, newName);
					task.execute();
	        	}
	        	else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
					builder.setTitle("Attenzione")
					.setMessage(R.string.genereic_no_name_insert)
					.setPositiveButton("Ok", null);
					builder.show();	
	        	}
	           
	        }
	    });
	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {

	        @Override 
	        public void onClick(DialogInterface dialog, int which) {
	        	 alertDialog.cancel(); 
	        }
	    });
	    
	    // Keeps OK disabled while the field is empty; only length is checked while typing, and
	    // trimming happens on submit.
	    nome.addTextChangedListener(new TextWatcher() {

	        @Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
	           if (nome.getText().length()>0) {
	        	  alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	           }
	           else alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	           
	            
	        }

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

	    });
	    // Forces the soft keyboard open for the text field.
	    InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    
	    alertDialog.show();
	    
	    // getButton returns a button only once the dialog has been shown, so the initial disable
	    // for an item without description comes after show().
	    if (curr.getDescription()==null) {
	    	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); 
	    }

	}
	
	// REMOVE COMMENT
	private void manageRemoveComment(final FileElem curr) {

		// Clears the description by sending CommentItemTask with null text; on success the local
		// item loses its description, so the next menu omits view and remove comment, and the
		// cached listing is dropped.
		final Handler responseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if (pd!=null)
					pd.dismiss();
				if (msg.arg1 == 0){
					//errore
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
					builder.setTitle("Attenzione")
					.setMessage((String)msg.obj)
					.setPositiveButton("Ok", null);
					builder.show();
						
				}else{
		    		Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
					
					// aggiornare gli elementi
					curr.setDescription(null);
					
					try {
						AuthenticationProxy authManager = AuthenticationProxy.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						String idDir = "";
						if (docDir!=null) {
							idDir = docDir.getIdDir();
						}

						if (userId.compareTo(myId)==0) isPublic="N"; 
						String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				    	requestParams2.put("idRaccolta", idDir );
				    	requestParams2.put("token", token);
				    	requestParams2.put("idUtente", userId);
				    	requestParams2.put("tipoContenuto", tipo);
				    	requestParams2.put("tipoOrdinamento", "d");
				    	requestParams2.put("limitFrom", "0");
				    	requestParams2.put("limitTo", "200");
				    	requestParams2.put("public", isPublic);
				    	
				    	requestParams2.put("metadata", "Y");
				    	
								DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
            			} catch (Exception e1) {
            			}
				}
			}
		};
		pd = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
		CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(), curr.getContentNumber(), false, null);
		task.execute();

	}
	
	/**
	 * Opens SendContentActivity for one document only when the cached contact list has entries; a
	 * null or empty list shows the no-friends alert. Every caller in this class passes type 0.
	 */
	private void manageGiveItem(String contentId, int type){
		boolean isCollection = false;
		ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		if (list !=null &&  list.size() > 0){
	        Intent i = new Intent(SingleDocCollectionActivity.this,
					SendContentActivity.class);
			i.putExtra("isCollection", isCollection);
			i.putExtra("contentId", contentId);
			i.putExtra("type", "D");
			i.putExtra("requestType", type);
			startActivity(i);
		}else{
			manageNoFriends();
		}
	}
	
    /**
     * Alert shown when there are no contacts to send content to.
     */
    public void manageNoFriends(){
	AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	builder.setTitle("Attenzione")
	.setMessage(this.getString(R.string.albumlistactivity_empty_list))
	.setPositiveButton("Ok", null);
	builder.show();
    }
	
	/**
	 * Deletes one document with DeleteItemTask; on success removes the row at
	 * currentOperationIndex from data, refreshes the adapter and drops the cached folder listing.
	 */
	private void manageDeleteItem(String contentNumber){
		final Handler deleteHandler = new Handler(){
			@Override
    		public void handleMessage(Message msg){
				if (progDialog !=null)
					progDialog.dismiss();
    			if (msg.arg1 == 0){
    				//errore
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
					builder.setTitle("Attenzione")
					.setMessage((String)msg.obj)
					.setPositiveButton("Ok", null);
					builder.show();
    			}else{
    				Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
    				// Removes by index, so data must still hold the long-pressed row at
    				// currentOperationIndex.
    				data.remove(currentOperationIndex);    
    				((DocumentAdapter) mListView.getAdapter()).notifyDataSetChanged();
    				//Aggiornare liste
    				try {
						AuthenticationProxy authManager = AuthenticationProxy.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						String idDir = "";
						if (docDir!=null){
							idDir = docDir.getIdDir();
						}
						if (userId.compareTo(myId)==0) isPublic = "N";
						//Aggiorno la cache di questa cartella
						String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				    	requestParams2.put("idRaccolta", idDir );
				    	requestParams2.put("token", token);
				    	requestParams2.put("idUtente", userId);
				    	requestParams2.put("tipoContenuto", tipo);
				    	requestParams2.put("tipoOrdinamento", "d");
				    	requestParams2.put("limitFrom", "0");
				    	requestParams2.put("limitTo", "200");
				    	requestParams2.put("public", isPublic);
				    	
				    	requestParams2.put("metadata", "Y");
				    	
						DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
    						
    				} catch (Exception e1) {
    					
            		}
    			}
			}
		};
		progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
		DeleteItemTask task = new DeleteItemTask(deleteHandler, getApplicationContext(), contentNumber, false);
		task.execute();
	}
	
	/**
	 * Move flow in three asynchronous steps: GetCollectionByUserTask lists the user's document
	 * folders into collectionHandler, the user picks a folder or creates a new one with
	 * NewCollectionTask, and MoveContentTask reports to moveHandler.
	 */
	private void manageMoveItem(final String contentNumber){
		// On success removes the moved row and drops three cached responses: the home collection
		// list, the source folder listing and the destination folder listing.
		final Handler moveHandler = new Handler(){
			@Override
    		public void handleMessage(Message msg){
				if (progDialog !=null)
					progDialog.dismiss();
    			if (msg.arg1 == 0){
    				//errore
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
					builder.setTitle("Attenzione")
					.setMessage((String)msg.obj)
					.setPositiveButton("Ok", null);
					builder.show();
    			}else{
    				Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
    				data.remove(currentOperationIndex);    
    				((DocumentAdapter) mListView.getAdapter()).notifyDataSetChanged();
    				//Aggiornare liste
    				AuthenticationProxy authManager = AuthenticationProxy.getInstance();
					try {
						TokenInfo tokenInfo = authManager.getToken();
						
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						String idDir = "";
						if (docDir!=null){
							idDir = docDir.getIdDir();
						}
						if (userId.compareTo(myId)==0) isPublic = "N";
						//Aggiorno la cache di questa cartella
						String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				    	requestParams2.put("idRaccolta", idDir );
				    	requestParams2.put("token", token);
				    	requestParams2.put("idUtente", userId);
				    	requestParams2.put("tipoContenuto", tipo);
				    	requestParams2.put("tipoOrdinamento", "d");
				    	requestParams2.put("limitFrom", "0");
				    	requestParams2.put("limitTo", "200");
				    	requestParams2.put("public", isPublic);
				    	requestParams2.put("metadata", "Y");
				    	
				    	//Aggiorno la cache della home
				    	String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
				    	// Home collection list key: type d, order t, rows 0 to 100, same public
				    	// flag as the folder key.
				    	Dictionary<String, String> requestParams = new Hashtable<String, String>();
				    	requestParams.put("idUtente", userId);
				    	requestParams.put("token", token);
				    	requestParams.put("tipoContenuto", tipo);
				    	requestParams.put("tipoOrdinamento", "t");
				    	requestParams.put("limitFrom", "0");
				    	requestParams.put("limitTo", "100");
				    	requestParams.put("public", isPublic);
				    	try {
							DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
				    	} catch (Exception e) {
						}
						
				    	// requestParams2 is reused for the destination by swapping idRaccolta to
				    	// moveDirId after the source entry was dropped; reversing these steps
				    	// would drop the destination twice and leave the source cached.
				    	requestParams2.put("idRaccolta", moveDirId);
				    	try {
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
				    	} catch (Exception e) {
						}
					} catch (AuthenticationException e) {
						Utils.logError("Errore durante il reperimento del token", e);
					} 
            		// Result 10 tells the caller a new folder exists; onActivityResult in this
            		// class reloads on the same code.
            		if (newFolderCreated){
            			setResult(10);
            		}else
            			setResult(0);
    			}
			}
		};
		// Receives the folder list; arg1 1 shows the picker, any other value shows obj in an
		// alert.
		final Handler collectionHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				progDialog.dismiss();
				switch (msg.arg1) {
					case 1:
						// ottengo le collection
						final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>)msg.obj;
						boolean defaultCollPresent = false;
						SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
						// The default folder id from preferences is renamed to the default
						// documents name, and appended when absent from the list, so it is offered
						// as a move target.
						String defId = prefs.getString("defaultCollectionID", "");
						for (int i = 0; i<data.size(); i++){
							if (defId.equals(data.get(i).getIdDir())){
								data.get(i).setNomeAlbum(getString(R.string.default_doc_name));
								defaultCollPresent = true;
							}
						}
						if (!defaultCollPresent){
							DirectoryElem elem = new DirectoryElem(getApplicationContext());
							elem.setNomeAlbum(getString(R.string.default_doc_name));
							elem.setIdDir(defId);
							data.add(elem);
						}
						LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					    View layout = inflater.inflate(R.layout.dialog_friends,null);
					    ListView lv = (ListView)layout.findViewById(R.id.listView1);
					    
					    // Mode 1 with setDirData lists folders, as opposed to mode 2 with
					    // setDataAndResources used for the text-and-icon menus.
					    final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 1);
					    adapter.setDirData(data);
					    lv.setAdapter(adapter);
					    
					    final AlertDialog dialog = new CustomAlertDialog.Builder(SingleDocCollectionActivity.this, android.R.style.Theme_Panel).create();
					    dialog.setView(layout);
					    
					    layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] *4/5);
					    layout.setBackgroundColor(Color.rgb(47, 47, 47));
					    
					    LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
		                ll.setVisibility(View.VISIBLE);
					    TextView tv = (TextView) layout.findViewById(R.id.textView1);
					    tv.setVisibility(View.VISIBLE);
					    tv.setText(getString(R.string.move_item));
					    
					    lv.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								dialog.dismiss();
								// Positions below data.size() are existing folders; a tap at or
								// past that index opens the new-folder dialog.
								if (arg2 < data.size()){
									String idDir = ((DirectoryElem)adapter.getItem(arg2)).getIdDir();
									moveDirId = idDir;
									progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
									MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(), contentNumber, idDir);
									task.execute();
								}else{
									LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								    View layout = inflater.inflate(R.layout.dialog_upload,null);
								    AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
								    builder.setView(layout);
								    final AlertDialog alertDialog = builder.create();
								    alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
								    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

								        @Override 
								        public void onClick(DialogInterface dialog, int which) {
								        	EditText nome = (EditText) layout.findViewById(R.id.editText1);
								        	Editable val = nome.getText();
								        	AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);								        	
								        	// The trimmed name is checked in order: empty, longer
								        	// than 50 characters (a 51-character name is refused),
								        	// or equal in upper case to one of the four default
								        	// folder names.
								        	if (val.toString().trim().length() == 0){
								        		builder.setTitle("Attenzione")
								        		.setMessage(R.string.genereic_no_name_insert)
												.setPositiveButton("Ok", null);
												builder.show();
								        	} else if (val.toString().trim().length()> 50) {
												AlertDialog.Builder builderAlbumName = new AlertDialog.Builder(SingleDocCollectionActivity.this);
												builderAlbumName.setTitle("Attenzione")
												.setMessage(R.string.genereic_name_too_long)
												.setPositiveButton("Ok", null);
												builderAlbumName.show();
											}
								        	else if (val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name)) ||
								        			val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name)) ||
								        			val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name)) ||
								        			val.toString().trim().toUpperCase().equals(getString(R.string.default_doc_name))){
								        		AlertDialog.Builder builderAlbumName = new AlertDialog.Builder(SingleDocCollectionActivity.this);
												builderAlbumName.setTitle("Attenzione")
												.setMessage(R.string.genereic_foldername_pref_error)
												.setPositiveButton("Ok", null);
												builderAlbumName.show();
								        	}
								        	else{
								        		if (val!=null && val.toString().trim().length()>0) {
										        	String folderName = nome.getText().toString();
										        	final Handler newCollHandler = new Handler(){
														@Override
														public void handleMessage(Message msg){
															// Success puts the new folder id in obj, which
															// becomes moveDirId; progDialog stays open until
															// moveHandler dismisses it after the move.
															if (msg.arg1 == 1){
																String lastId = (String)msg.obj;
																dialog.dismiss();
																
																moveDirId = lastId;
																newFolderCreated = true;
																MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(), contentNumber, lastId);
																task.execute();
																
															} else if (msg.arg1 == 0) {	
																// arg1 0 carries the server text; any other failure
																// shows a generic new-folder error.
																progDialog.dismiss();																
																AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
																builder.setTitle("Attenzione")
																.setMessage((String)msg.obj)
																.setNegativeButton("OK", null);
																builder.show();
															} else{
																progDialog.dismiss();
																AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
																builder.setTitle("Attenzione")
																.setMessage(getString(R.string.new_folder_error_txt))
																.setNegativeButton("Ok", null);
																builder.show();
															}
														}
													};
													progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
													// Creates a documents folder (type d) with the typed
													// name and an empty second argument.
													NewCollectionTask newTask = new NewCollectionTask(newCollHandler, getApplicationContext(), folderName, "", "d");
													newTask.execute();
								        		}
								        	}
								           
								        }
								    });
								    alertDialog.show();
								}
							}
					    });
					    
					    
					    
					    dialog.show();
					    break;
					default:
					AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage((String)msg.obj);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					break;
				}
				
			}
		};
		progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, "", getString(R.string.operation_loading));
		GetCollectionByUserTask task = new GetCollectionByUserTask(collectionHandler, getApplicationContext(), null, "d", "d", false);
		// Set before execute() so the task reads it when it runs.
		task.raccolteVuote = true;
		task.execute();
	}
	
	/**
	 * Toasts the content id after a fixed prefix so the user can read it.
	 */
	private void manageShowID(String id){
		Toast.makeText(getApplicationContext(), getString(R.string.audioplaylistactivity_folder_id) +id, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sends LoveContentTask; on success adds the item to the singleton loved list, drops the
	 * cached loved list and the item's folder listing, marks the item loved and redraws the rows.
	 */
	private void manageLoved(final FileElem item){
		final Handler h = new Handler(){
			@Override
    		public void handleMessage(Message msg){
				if (pd !=null)
					pd.dismiss();
    			if (msg.arg1 == 1){
    				//Aggiunto ai Love
    				ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedDocList();
    				love_list.add(item);
    				MediaPlayerSingleton.getInstance().setLovedDocList(love_list);
    				
    				AuthenticationProxy instance = AuthenticationProxy.getInstance();
	        		try {
						TokenInfo tokenInfo = instance.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						getSharedPreferences("timcloud_prefs", 0);
				    	
						String tipo = "d";
						String invalidUrl2 = "/resources/ContentSrv/getLovedContents";
				    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				    	requestParams2.put("token", token);
				    	requestParams2.put("tipoContenuto", tipo);
				    	requestParams2.put("tipoOrdinamento", "d");
				    	requestParams2.put("limitFrom", "0");
				    	requestParams2.put("limitTo", "200");
				    	requestParams2.put("metadata", "Y");
				    	try {
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
        				} catch (Exception e) {
        				}
        				
        				// Folder id comes from docDir, or from the item itself when no folder is
        				// open, as in the loved and sendList lists.
        				String idRaccolta;
        				if (docDir!=null){
        					idRaccolta = docDir.getIdDir();
        				}else{
        					idRaccolta = item.getIdRaccolta();
        				}
				    	
				    	invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				    	Dictionary<String, String> requestParams21 = new Hashtable<String, String>();
				    	requestParams21.put("idRaccolta", idRaccolta );
				    	requestParams21.put("token", token);
				    	// Owner-side folder key: the signed-in id with public N, since only owners
				    	// can love from this menu.
				    	requestParams21.put("idUtente", myId);
				    	requestParams21.put("tipoContenuto", tipo);
				    	requestParams21.put("tipoOrdinamento", "d");
				    	requestParams21.put("limitFrom", "0");
				    	requestParams21.put("limitTo", "200");
				    	requestParams21.put("public", "N");
				    	
				    	requestParams21.put("metadata", "Y");
				    	
			    		try {
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams21);
        				} catch (Exception e) {
							e.printStackTrace();
						}
				    	
        			} catch (AuthenticationException e) {
        				Utils.logError("Errore durante il reperimento del tokan", e);        				
        			}
    				// invalidateViews redraws the visible rows so the loved state shows without a
    				// new adapter.
    				item.setLoved(true);
    				mListView.invalidateViews();
    			}else{
    				AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	            	builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage((String)msg.obj)
	            		.setCancelable(true)
	            		.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int id) {
	            				dialog.cancel();
	            			}
	            		});
	            	AlertDialog alert = builder.create();
	            	alert.show();
    			}
			}
		};
		pd = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
		LoveContentTask task = new LoveContentTask(h, getApplicationContext(), item.getContentNumber());
		task.execute();
	}
	
	/**
	 * Called from the loved-mode menu with the same LoveContentTask as manageLoved; on success
	 * removes the row at position, rebuilds the adapter and writes the shortened list back to the
	 * singleton.
	 */
	private void manageUnlove(final FileElem elem, final int position){
		final Handler h = new Handler(){
			@Override
    		public void handleMessage(Message msg){
				if (pd !=null)
					pd.dismiss();
    			if (msg.arg1 == 1){
    				//Rimosso dei Love
    				data.remove(position);
    				// A new adapter is set instead of notifying the old one.
    				DocumentAdapter myAdapter = new DocumentAdapter(getApplicationContext(), data);
					mListView.setAdapter(myAdapter);
    				MediaPlayerSingleton.getInstance().setLovedDocList(data);
    				
    				// The last removal shows the empty loved message.
    				if (data.size() == 0){
						emptyText.setVisibility(View.VISIBLE);
						emptyText.setText(R.string.singledocactivity_loved_empty);
					}
    				
    				AuthenticationProxy instance = AuthenticationProxy.getInstance();
    				try {
    					TokenInfo tokenInfo = instance.getToken();
    					String token = tokenInfo.getToken();
    					String myId = tokenInfo.getUserId();

    					getSharedPreferences("timcloud_prefs", 0);
    				   
				    	String tipo = "d";
				    	String invalidUrl2 = "/resources/ContentSrv/getLovedContents";
				    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				    	requestParams2.put("token", token);
				    	requestParams2.put("tipoContenuto", tipo);
				    	requestParams2.put("tipoOrdinamento", "d");
				    	requestParams2.put("limitFrom", "0");
				    	requestParams2.put("limitTo", "200");
				    	requestParams2.put("metadata", "Y");
				    	try {
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
        				} catch (Exception e) {
        				}
        				String idRaccolta;
        				if (docDir!=null){
        					idRaccolta = docDir.getIdDir();
        				}else{
        					idRaccolta = elem.getIdRaccolta();
        				}
        				invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				    	Dictionary<String, String> requestParams21 = new Hashtable<String, String>();
				    	requestParams21.put("idRaccolta", idRaccolta);
				    	requestParams21.put("token", token);
				    	requestParams21.put("idUtente", myId);
				    	requestParams21.put("tipoContenuto", tipo);
				    	requestParams21.put("tipoOrdinamento", "d");
				    	requestParams21.put("limitFrom", "0");
				    	requestParams21.put("limitTo", "200");
				    	requestParams21.put("public", "N");
				    	requestParams21.put("metadata", "Y");
				    	try {
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams21);
        				} catch (Exception e) {
							e.printStackTrace();
						}
				    	
        			} catch (AuthenticationException e) {
        				Utils.logError("Errore durante il reperimento del token", e);
        			}
	        		elem.setLoved(false);
    					
    			}else{
    				AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	            	builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage((String)msg.obj)
	            		.setCancelable(true)
	            		.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int id) {
	            				dialog.cancel();
	            			}
	            		});
	            	AlertDialog alert = builder.create();
	            	alert.show();
    			}
			}
		};
		pd = ProgressDialog.show(SingleDocCollectionActivity.this, null, getString(R.string.operation_loading));
		LoveContentTask task = new LoveContentTask(h, getApplicationContext(), elem.getContentNumber());
		task.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
	{
		// Code 10 comes back from screens that created a folder; the owner's listing is reloaded
		// and the code is passed on to this activity's own caller.
		if (resultCode == 10){
			if (docDir !=null && docDir.getIdDir()!=null){
				getSharedPreferences("timcloud_prefs", 0);
		    	String myId = AuthenticationProxy.getSimpleUserId("");
		    	// Only the owner's listing is reloaded; other users' lists are left as they are.
		    	if (myId.equals(userId)){
					progDialog = ProgressDialog.show(SingleDocCollectionActivity.this, "",getString(R.string.albumlistactivity_loading), true);
					GetItemListAlbumTask importTask = new GetItemListAlbumTask(feedHandler, getApplicationContext(), myId, "d", "d", docDir.getIdDir());
					importTask.execute();
		    	}
			}
			setResult(10);
		}else if (requestCode == 1234){
			if (resultCode != Activity.RESULT_CANCELED){
				// 1236 becomes P, 1235 becomes A, and any other non-cancel code leaves an empty
				// visibility.
				String visibility = "";
				if (resultCode == 1236){
					visibility = "P";
				}
				else if (resultCode == 1235)
				{
					visibility = "A";
				}
			
				try {
					AuthenticationProxy authManager = AuthenticationProxy.getInstance();
					TokenInfo tokenInfo = authManager.getToken();
					String token = tokenInfo.getToken();
					String myId = tokenInfo.getUserId();
					String tipo = "d";
					
					String isPublic = "Y";
					String idDir = "";
					if (docDir!=null) {
						idDir = docDir.getIdDir();
					}
					
					if (userId.compareTo(myId)==0) isPublic="N"; 
					String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
			    	Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
			    	requestParams2.put("idRaccolta", idDir );
			    	requestParams2.put("token", token);
			    	requestParams2.put("idUtente", userId);
			    	requestParams2.put("tipoContenuto", tipo);
			    	requestParams2.put("tipoOrdinamento", "d");
			    	requestParams2.put("limitFrom", "0");
			    	requestParams2.put("limitTo", "200");
			    	requestParams2.put("public", isPublic);
			    	
			    	requestParams2.put("metadata", "Y");
			    	
					DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
		    	}catch (Exception e) {
		    		
				}
				
				// The long-pressed row is updated locally rather than reloaded, then the visible
				// rows are redrawn.
				FileElem el = data.get(currentOperationIndex);
				el.setVisibility(visibility);
				mListView.invalidateViews();
				}
		}
	}
	
	////////////////////////
	////// FACEBOOK SHARE
	///////////////////////
	Facebook mFacebook;
	/**
	 * Post details are kept in fields because AudioAuthListener may publish only after an
	 * asynchronous login.
	 */
	String facebookContentId;
	String facebookPostingUrl;
	String facebookPostingThumbUrl;
	AudioAuthListener facebookAudioListener;
	String facebookDescription;
	

	/**
	 * Shares a document on Facebook. The converted state must be null or Y and the visibility
	 * non-null and not P; F posts at once, while A is first switched to F with SetVisibilityTask
	 * and postContentFacebookHandler posts when that succeeds.
	 */
	public void manageShareFacebook(FileElem item) {
 		if (item!=null) {
     		// The loading indicator is shown first; each error branch calls dismissLoading before
     		// its alert.
     		showLoading();
     		String contentId = item.getContentNumber();
     		String contentUrl = item.getLink();
     		String contentThumbUrl = item.getThumbnail();
     		          		
     		String converted = item.getConvertedState();
     		if (converted != null && !converted.equals("Y")) {
        		String mex = getString(R.string.facebook_notconverted_content_error);
        		AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
        	    builder.setTitle("Attenzione");
        	    builder.setMessage(mex);
        	    builder.setPositiveButton("Ok", null);
        	    dismissLoading();
        	    builder.show();
 				
 			}
     		else {
     			
 				// condivideo l'icona dell'album
 				if (contentThumbUrl==null) contentThumbUrl = item.getAlbumThumb();
     			
     			// Visibility decides between posting at once, changing visibility first, or
     			// refusing with the private-content error.
     			String visibility = item.getVisibility();
     			         		    		
         		facebookContentId = contentId;
         		facebookDescription = item.getDescription();
         		Utils.log("****manageShareFacebook DOC***** contentId = "+contentId);   
         		Utils.log("****manageShareFacebook DOC***** contentUrl = "+contentUrl);   
         		Utils.log("****manageShareFacebook DOC***** contentThumbUrl = "+contentThumbUrl);
         		Utils.log("****manageShareFacebook DOC***** visibility = "+visibility);   
         		
         		if (visibility!=null && !visibility.equals("P")) {
		    		
         			// Public links are built by appending the content id to the sharing base URL
         			// and the thumbnail path to the Facebook base URL.
         			facebookPostingUrl = Utils.getSharingUrl()+contentId;
         			facebookPostingThumbUrl = Utils.getFacebookBaseUrl()+contentThumbUrl;
         			Utils.log("****manageShareFacebook DOC***** facebookPostingUrl = "+facebookPostingUrl);   
             		Utils.log("****manageShareFacebook DOC***** facebookPostingThumbUrl = "+facebookPostingThumbUrl);   

         			mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
         	        // Restores a stored session so performPostingFacebook can skip the login when
         	        // the session is still valid.
         	        SessionStore.restore(mFacebook, this);

                    if (visibility.equals("F")) {
                        performPostingFacebook();
                    }
                    else if (visibility.equals("A")) {
                    	SetVisibilityTask postContentFacebook = new SetVisibilityTask(postContentFacebookHandler, getApplicationContext(), contentId, "F", false, "d"); 
                    	postContentFacebook.execute();
                    }
         		}
         		else {
        			// genero errore
            		String mex = getString(R.string.facebook_private_content_error);
            		AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
            	    builder.setTitle("Attenzione");
            	    builder.setMessage(mex);
            	    builder.setPositiveButton("Ok", null);
            	    dismissLoading();
            	    builder.show();
         		}		
     		}       		      		
      
 		}
	}
    
	/**
	 * Registered only when no valid session exists; after login it asks for confirmation and
	 * publishes with the stored fields. A failed login is only logged.
	 */
	class AudioAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {
			Utils.log("Facebook login ok:You have logged in! ");
            // Post Content
			AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
            builder.setTitle("Connesso a Facebook");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");
            
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            	
            	}
            });
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		
            		FbPublishMedia fbPub = new FbPublishMedia();
            		fbPub.init(SingleDocCollectionActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "d", facebookDescription, false);
            		
            	}
            });
            // Any exception from show() is ignored, so a failing dialog does not end the login
            // callback with an error.
            try {
            	builder.show();
            }
            catch (Exception e) {
            	
            } 
		}

		public void onAuthFail(String error) {
			Utils.log("Facebook Login Failed: " + error);
		}
	}
	
	/**
	 * With a valid session it dismisses loading and asks for confirmation before publishing via
	 * FbPublishMedia; otherwise it registers AudioAuthListener and starts FbLoginAction, and the
	 * listener continues after login.
	 */
	private void performPostingFacebook() {
	
		if (mFacebook.isSessionValid()) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	            builder.setTitle("Connesso a Facebook");
	            builder.setMessage("Vuoi pubblicare il tuo contenuto?");
	            
	            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            	
	            	}
	            });
	            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		
	            		FbPublishMedia fbPub = new FbPublishMedia();
	            		fbPub.init(SingleDocCollectionActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "d", facebookDescription, false);
	            		
	            	}
	            });
	            dismissLoading();
	            builder.show();
				
			}
			else {
		    	facebookAudioListener = new AudioAuthListener();
				SessionEvents.addAuthListener(facebookAudioListener);
		    	FbLoginAction login = new FbLoginAction();
				login.init(SingleDocCollectionActivity.this, mFacebook,true);
			}
	   
   
	}
	
	/**
	 * Result of switching the content to F: arg1 1 continues to posting, anything else dismisses
	 * loading and toasts obj or a default error.
	 */
	Handler postContentFacebookHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			switch(message.arg1){
			case 1:
				performPostingFacebook();
				break;
			default:
				Utils.log(">>>> errore postContent");
				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				if ((String)message.obj!=null) {
					msgTxt=(String)message.obj;
				}
       	
				dismissLoading();
				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	
	////////////////////////
	////// TWITTER SHARE
	///////////////////////
	TwitterApp mTwitter;
	/**
	 * Post details kept for galleryListenerTw, which may run only after authorization.
	 */
	String twitterContentId;
	String twitterPostingUrl;
	String twitterDescription;
	
	/**
	 * Created on the main thread, so messages from the posting threads are handled there; what 0
	 * means success, 1 error and 2 duplicate. Loading is dismissed in every case.
	 */
	private Handler twitterPostingHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	
	    	String text="";
	    	if (msg.what == 0) {
	    		// Success
	    		text = getString(R.string.twitter_pubblication_success);
	    		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
    			toast.show();
	    		
	    	}
	    	else if (msg.what == 1) {
	    		// Error
	    		text = getString(R.string.twitter_pubblication_error);
	    		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
    			toast.show();
	    	}
	    	else if (msg.what == 2) {
	    		// 403 Error
	    		text = getString(R.string.twitter_pubblication_duplicate);
	    		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
    			toast.show();
	    	}
	    	dismissLoading();
	    	Utils.log(text);
	    }
	}; 
	
	/**
	 * TwitterApp is created only after the visibility change to F succeeded, then posting
	 * continues as for content already at F.
	 */
	Handler postContentTwitterHandler = new Handler(){
		@Override
		public void handleMessage(Message message){
			switch(message.arg1){
			case 1:
					mTwitter = new TwitterApp(SingleDocCollectionActivity.this);
					performPostingTwitter();
				break;
			default:
				Utils.log(">>>> errore postContent");
				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				if ((String)message.obj!=null) {
					msgTxt=(String)message.obj;
				}
       	
				dismissLoading();
				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/**
	 * Shares a document on Twitter with the same rules as Facebook: converted state null or Y,
	 * visibility non-null and not P; F posts at once, A is first switched to F with
	 * SetVisibilityTask.
	 */
	public void manageShareTwitter(FileElem item) {
		if (item!=null) {
     		showLoading();
     		
     		String contentId = item.getContentNumber();
     		String contentUrl = item.getLink();
     		
     		String visibility = item.getVisibility();
     		
     		String converted = item.getConvertedState();
     		if (converted != null && !converted.equals("Y")) {
        		String mex = getString(R.string.twitter_notconverted_content_error);
        		AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
        	    builder.setTitle("Attenzione");
        	    builder.setMessage(mex);
        	    builder.setPositiveButton("Ok", null);
        	    dismissLoading();
        	    builder.show();
 				
 			}
     		else {
     					     		    		
         		twitterContentId = contentId;
         		twitterDescription = item.getDescription();
         		Utils.log("****manageShareTwitter DOC***** contentId = "+contentId);   
         		Utils.log("****manageShareTwitter DOC***** contentUrl = "+contentUrl);   
         		Utils.log("****manageShareTwitter DOC***** visibility = "+visibility);   
         		
         		// Private content (P) or a missing visibility is refused with the private-content
         		// error.
         		if (visibility!=null && !visibility.equals("P")) {
         			         		    		
 		    		twitterPostingUrl = Utils.getSharingUrl()+contentId;
         			Utils.log("****manageShareTwitter DOC***** twitterPostingUrl = "+twitterPostingUrl); 

         			// The link posted is the sharing base URL followed by the content id.
         			if (visibility.equals("F")) {
         				mTwitter = new TwitterApp(SingleDocCollectionActivity.this);
         				performPostingTwitter();
	                }
	                else if (visibility.equals("A")) {
	                	SetVisibilityTask postContentTwitter = new SetVisibilityTask(postContentTwitterHandler, getApplicationContext(), contentId, "F", false, "d"); 
	                	postContentTwitter.execute();
	                }																
         		}
         		else {
        			// genero errore
            		String mex = getString(R.string.twitter_private_content_error);
            		AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
            	    builder.setTitle("Attenzione");
            	    builder.setMessage(mex);
            	    builder.setPositiveButton("Ok", null);
            	    dismissLoading();
            	    builder.show();
         		}		
     		}       		      		
      
 		}
	}
	
	/**
	 * With an access token it dismisses loading and asks for confirmation; otherwise it starts
	 * authorization and galleryListenerTw continues after login.
	 */
	private void performPostingTwitter() {
		if (mTwitter.hasAccessToken()) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
	            builder.setTitle("Connesso a Twitter");
	            builder.setMessage("Vuoi pubblicare il tuo contenuto?");
	            
	            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            	
	            	}
	            });
	            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		// updateStatus runs on a separate thread and reports through
	            		// twitterPostingHandler, so UI work stays on the main thread.
	            		new Thread() {
	        	            @Override
	        	            public void run() {
	        	                int what = 0;
	        	                
	        	                try {
	        	                    mTwitter.updateStatus(twitterContentId, "d", twitterPostingUrl, twitterDescription);
	        	                } catch (Exception e) {
	        	                    what = 1;
	        	                    Utils.log("Exception = " + e.getMessage());
	        	                    // 403: contenuto duplicato
	        	                    if (e.getMessage() != null && e.getMessage().contains("403")) {
	        	                        what = 2;
	        	                    }
	        	                }

	        	                // obtainMessage(what) sets only what, which is the field the
	        	                // handler switches on.
	        	                twitterPostingHandler.sendMessage(twitterPostingHandler.obtainMessage(what));
	        	            }
	        	        }.start();
	            		
	            	}
	            });
	            dismissLoading();
	            builder.show();
				
			}
			else {
				// The listener must be set before authorize() so the login result reaches it.
				mTwitter.setListener(galleryListenerTw);
				mTwitter.authorize();
			}
		
	}
	
	/**
	 * Called after authorization; it mirrors performPostingTwitter's confirmation, but its posting
	 * thread reports only 0 or 1 because it does not look for 403 in the error.
	 */
	private final TwitterApp.TwDialogListener galleryListenerTw = new TwitterApp.TwDialogListener() {
        @Override
        public void onComplete(String value) {
        	Utils.log("Twitter login ok:You have logged in! ");
            // Post Content
        	AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
            builder.setTitle("Connesso a Twitter");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");
            
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            	
            	}
            });
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		new Thread() {
        	            @Override
        	            public void run() {
        	                int what = 0;
        	                
        	                try {
        	                    mTwitter.updateStatus(twitterContentId, "d", twitterPostingUrl, twitterDescription);
        	                } catch (Exception e) {
        	                    what = 1;
        	                }

        	                twitterPostingHandler.sendMessage(twitterPostingHandler.obtainMessage(what));
        	            }
        	        }.start();
            		
            	}
            });

            dismissLoading();
            builder.show();
            
        }
        
        @Override
        public void onError(String value) {
        	dismissLoading();
	    	Utils.log("Twitter Login Failed: " + value);
	    	String text = getString(R.string.twitter_pubblication_error);
            Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_SHORT).show();
        }
    };

    public void manageActivityNotFound(final String mimeType, final String url, String extension){
	       File f = null;
	       try {
				// A lookup exception is treated like a cache miss.
				f = DownloadManager.getContentFromCacheNullIfAny(url, extension);
		   } catch (Exception e) {
				e.printStackTrace();
		   }
           // Not cached: the download runs only after the user confirms.
           if (f == null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(SingleDocCollectionActivity.this);
        	builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(getString(R.string.open_doc_text))
        		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// DownloadGenericFileTask reports arg1 1 with the local path in obj; any other
    				// value shows the open error toast.
    				Handler downloadHandler = new Handler(){
    		    		@Override
    		        	public void handleMessage(Message msg){
    		    			if (msg.arg1 == 1){
    		    				final String filePath = (String)msg.obj;

        						String uri="file://"+filePath;
        								
    					        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
    					        notificationIntent.setDataAndType(Uri.parse(uri),mimeType);
    					        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					        // The PendingIntent wraps the view intent so the notification can
    					        // open the file later.
    					        PendingIntent contentIntent = 
    					            PendingIntent.getActivity(SingleDocCollectionActivity.this, 0, notificationIntent, 0);
    								        
    					        // The notification uses fixed title and text and the generic
    					        // document icon.
    					        Notification notification = NotificationUtil.createNotification(getApplicationContext(), 
    					        		contentIntent, 
    					            "TIM Cloud - documenti",
    					            "Il file \u00e8 stato scaricato con successo.",
    					            R.drawable.generica_not_icn); 
    							
    					        NotificationManager manager = (NotificationManager)
    					            getSystemService(Context.NOTIFICATION_SERVICE);
    					        // A fixed notification id, so a later download replaces the
    					        // previous notification.
    					        manager.notify(341283366, notification);  				    			
    		    				
    						
    		    			}else{
    		    				Toast.makeText(getApplicationContext(), getString(R.string.open_doc_error), Toast.LENGTH_LONG).show();
    		    			}
    		    		}
    		        };
    		        DownloadGenericFileTask task = new DownloadGenericFileTask(downloadHandler, getApplicationContext(), url);
            		task.execute();
    			}
    		})
    		.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		});
        	AlertDialog alert = builder.create();
    		alert.show();
           }else{
    			// The cached copy is opened directly with the original MIME type.
    			String uri="file://"+f.getAbsolutePath();
    					
		        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		        notificationIntent.setDataAndType(Uri.parse(uri),mimeType);
		        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(notificationIntent);
           }
	}

}
