/*
 * Builds the home screen of a tabbed activity: a profile header with avatar, status, name and
 * like/not-like counters, a two-column grid of recent uploads, and a strip showing the
 * contact-sync state. Background tasks report back through Handlers that branch on msg.arg1, and
 * the views are updated on the main thread from those messages. Cover images come through the
 * observer pattern on GalleryImageSingleton, and observeCount tracks how many are still awaited so
 * the fragment unregisters when it drops to zero. onResume starts the uploads fetch, fills the
 * header, registers the sync receiver and paints the stored sync state, and onPause unregisters
 * the receiver. The handlers read mView, gridAdapter and tabApp, so onCreateView must have run
 * before any of them fires.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanbetec.media.AdaptiveBackgroundTexture;
import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.PerMeActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.UploadActivity;
import it.ixdevex.timcloud.UserDataActivity;
import it.ixdevex.timcloud.adapter.CloudGridAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.animation.SideAnimations;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.task.GetLastUploadTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.util.stack.HistoryStack;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that it can be registered with GalleryImageSingleton for image
 * deliveries; update() ignores notifications whose source is MediaPlayerSingleton.
 */
public class MyCloudFragment extends Fragment implements Observer {

	/**
	 * Indexes of the flipper's children as used by goTo, which compares them numerically to choose
	 * the slide direction, so their order matters.
	 */
	public static final int FS_INDEX = 0;
	public static final int FS_IMAGES = 1;
	public static final int FS_MUSIC = 2;
	public static final int FS_VIDEO = 3;
	public static final int FS_PERME = 4;
	
	private String orderBy = "d";
	/**
	 * Index of the screen now shown; goTo pushes it onto history before switching, unless the
	 * switch is itself a back step.
	 */
	private int lastScreen = FS_INDEX; 
	/**
	 * Stack of earlier screen indexes, popped one at a time by backHistory until it is empty.
	 */
	private final HistoryStack history = new HistoryStack();

	private ProgressDialog loading;
	int mNum;
	/**
	 * Contact id of the first for-me element, set in getForMeHandler and removed from the
	 * distinct-sender list so that the "and others" suffix names someone else.
	 */
	protected String formMeUserId;
	/**
	 * Content numbers of the for-me items, rebuilt in recentHandler case 1 and read in
	 * getForMeHandler to count distinct senders; duplicates are kept here and removed only there.
	 */
	List<String> formMeUserIds = new ArrayList<String>();
	private ProgressDialog pd;
	private RelativeLayout mainSyncLayout;
	private ViewFlipper vf;

	private View mView;
	private CloudGridAdapter gridAdapter;
	private GridView gridView;
	private String backgroundUrl;
	/**
	 * Covers requested from GalleryImageSingleton and not yet delivered. Each request adds one,
	 * each immediate cache hit or update() delivery takes one off, and at zero the fragment
	 * deregisters. onResume resets it to 0.
	 */
	private int observeCount;
	TabApp tabApp;
	/**
	 * True from onCreate until the first onResume on tab 0; that first pass sets a random blurred
	 * background and fetches at once, while later passes wait 500 ms first.
	 */
	private boolean firstStart;


			/**
			 * Receives the UpdateBonusTask result started in onCreate; it only logs, whatever the
			 * message holds.
			 */
			private  Handler updateBonusHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					Utils.log("MYCLOUD: updated quotaBonus");
				}
			};
			
	/**
	 * Receives GetLastUploadTask results: arg1 0 is an error with its text in obj, 1 carries an
	 * ArrayList of FileElem, and any other value puts the adapter into its error state.
	 */
	private Handler recentHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			case 0:				
				// Errore
				try {
					// Solo se non è attivo il modo offline e l'errore non è già stato mostrato
					if (!Utils.isOfflineMode() && !Utils.isOfflineErrorShown())
					{
						// Starts as the task's own message; it is replaced by the not-connected
						// text when the device has no network.
						String msgTxt =  (String)msg.obj;			

						NetworkTypeConnection ntc = new NetworkTypeConnection();
						ntc.setContext(tabApp.getApplicationContext());
						// Offline sets the shown flag, so the outer check suppresses later errors
						// until the refresh menu clears it; when connected the flag is cleared so
						// a future offline error can still appear.
						if (!ntc.isConnected())
						{
							Utils.setOfflineErrorShown(true);
							msgTxt = getString(R.string.mycloudactivity_not_connected_error);
						}else{
							Utils.setOfflineErrorShown(false);
							msgTxt = (String)msg.obj;
						}


						// At most one dialog per fragment instance until onCreate or the refresh
						// menu resets popupShown. Any exception while building it, such as the
						// fragment no longer being attached, is caught and ignored, so the error
						// is dropped without a dialog.
						if (!popupShown)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder
							.setTitle("Attenzione")
							.setMessage(msgTxt)
							.setPositiveButton("Ok",null);
					
							builder.show();
							popupShown = true;
						}
						
					}
				} catch (Exception e) {
				}
				break;
			case 1:
				// The adapter gets the new list, is notified, and is then set on the grid again so
				// the GridView rebinds every cell.
				ArrayList<FileElem> data =  (ArrayList<FileElem>)msg.obj;			
				Utils.log("dir caricate:" + data.size());
				
				//grid setting
				gridAdapter.setData(data);
				gridAdapter.notifyDataSetChanged();
				gridView.setAdapter(gridAdapter);				
				
				//background setting - prendo il primo elemento immagine con thumbnail per il background
				FileElem fileBacground;
				// Uses the first element of type "i" with a non-null thumbnail. For example, with
				// [video, image without thumbnail, image with thumbnail] the third is chosen; if
				// none matches, the background set in onResume stays.
				boolean backgroundFound = false;
				for (int i=0; i<data.size(); i++) {
					fileBacground = data.get(i);
					if (fileBacground.getType().equals("i")) {
						backgroundUrl = fileBacground.getThumbnail();
						if (backgroundUrl != null) {
							backgroundFound = true;
							break;
						}
					}
				}
				
				if (backgroundFound) {
					// Registers before asking for the cover so that an image fetched later reaches
					// update(); when the cover is already cached it is returned at once and the
					// registration is counted back out below.
					GalleryImageSingleton.getInstance().addObserver(MyCloudFragment.this);
					observeCount++;
			
					// Verifico se l'immagine di background è già disponibile
					BitmapDrawable iconDrawable = (BitmapDrawable) GalleryImageSingleton.getInstance().getCover(backgroundUrl);
					// Cache hit: the pending count is undone here because update() will not be
					// called for this image.
					if (iconDrawable!=null){
						observeCount--;
						if (observeCount == 0) {
							GalleryImageSingleton.getInstance().deleteObserver(MyCloudFragment.this);
						}
						Bitmap b = iconDrawable.getBitmap();
						int size = (tabApp.getApplicationContext().getResources().getConfiguration().screenLayout & 
								Configuration.SCREENLAYOUT_SIZE_MASK);
						
						AdaptiveBackgroundTexture iconTexture;
						if(size<=Configuration.SCREENLAYOUT_SIZE_SMALL) {
							iconTexture = new AdaptiveBackgroundTexture(b,b.getWidth(),b.getHeight());
						}
						else{
							iconTexture = new AdaptiveBackgroundTexture(b,b.getWidth(),b.getHeight());
						}
						// The texture is built off the cover and handed to bgHandler. A failure,
						// including OutOfMemoryError, leaves the current background in place; the
						// out-of-memory case also asks for a garbage collection.
						try{
							Bitmap bit = iconTexture.load(null);
							Message bgMessage = new Message();
							bgMessage.obj = bit;
							bgHandler.sendMessage(bgMessage);
						}catch (Exception e) {									
						} catch (OutOfMemoryError e) {
							System.gc();
						}						
					}			
				}
				
				// Rebuilds the for-me bookkeeping from the adapter's for-me list, which the
				// adapter derives from the data just set.
				formMeUserIds.clear();
				SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				// May be null; in that case the local ContactDbAdapter is opened directly. Both
				// paths write or remove the same "lastIdNotifica" key.
				IContactService service = tabApp.getRemoteService();

				ArrayList<FileElem> forMeList = gridAdapter.getForMeList();

				if (forMeList!=null && forMeList.size()>0){
					// Count of for-me items; getForMeHandler builds its banner only when this is
					// above 0.
					perMeNumUpdates = forMeList.size();
					for (int i = 0; i < perMeNumUpdates; i++) {
						FileElem elem = forMeList.get(i);
						formMeUserIds.add(elem.getContentNumber());
					}

										
					if (service==null){
						ContactDbAdapter contactDbAdapter =new ContactDbAdapter(tabApp.getApplicationContext());
						try{
							contactDbAdapter.open();
							// Stores the getContentType() value of the first for-me element under
							// "lastIdNotifica"; any failure is ignored.
							contactDbAdapter.putPreference("lastIdNotifica",forMeList.get(0).getContentType());						
						}catch (Exception e) {
						}finally{
							try{
								// Closes only if open, so a failed open does not lead to a second
								// exception; errors while closing are ignored too.
								if (contactDbAdapter.isDbOpen()){
									contactDbAdapter.close();
								}
							}catch(Exception e){}
						}																		
					}else{
						try {
							service.putPreference("lastIdNotifica", forMeList.get(0).getContentType());
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					// No for-me items: the counter goes to 0 and the stored key is removed so no
					// older id remains.
					perMeNumUpdates = 0;
					if (service==null){
						ContactDbAdapter contactDbAdapter =new ContactDbAdapter(tabApp.getApplicationContext());
						try{
							contactDbAdapter.open();
							contactDbAdapter.removePreference("lastIdNotifica");						
						}catch (Exception e) {
						}finally{
							try{
								if (contactDbAdapter.isDbOpen()){
									contactDbAdapter.close();
								}
							}catch(Exception e){}
						}																		
					}else{
						try {
							service.removePreference("lastIdNotifica");
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
				edit.commit();

				break;
			default:
				// Any arg1 other than 0 or 1 lands here; the adapter is flagged as in error and
				// rebound so the grid redraws in that state.
				Utils.log("Non ci sono ultimi upload");
				gridAdapter.isError = true;
				gridView.setAdapter(gridAdapter);
				
			}
		}
	};
	
	/**
	 * Number of for-me items in the latest recentHandler list; it gates the banner in
	 * getForMeHandler.
	 */
	private int perMeNumUpdates;
	/**
	 * True once an error dialog has been shown; reset in onCreate and by the refresh menu.
	 */
	boolean popupShown;

	/**
	 * Handles a ForMeElem list: arg1 1 builds the banner text, 2 only logs, other values do
	 * nothing. It dismisses pd first, which is the same field manageRandomMusic uses for its
	 * dialog.
	 */
	private Handler getForMeHandler = new Handler() {

		public synchronized void handleMessage(Message msg) {
			if (pd!=null){
				pd.dismiss();
			}

			switch (msg.arg1) {
			case 1:
				final ArrayList<ForMeElem> data = (ArrayList<ForMeElem>) msg.obj;
				GridView gridV = (GridView)mView.findViewById(R.id.gridView1);
				if(gridV!=null){
					// getResources throws IllegalStateException when the fragment is not attached;
					// leaving the switch then keeps a detached fragment from touching its views.
					try{
						getResources();
					}catch (IllegalStateException e) {
						break;
					}
					if (data.size()>0 && perMeNumUpdates>0){
						// The worker thread only posts a Runnable to the main looper, so all view
						// work still runs on the main thread.
						Thread t = new Thread(new Runnable() {
							public void run() {
								Handler h = new Handler(Looper.getMainLooper());
								final String name = data.get(0).getSender();
								h.post(new Runnable() {							
									@Override
									public void run() {
										try{
											String nome = name;
											// Names of 10 or more characters are shortened: a
											// first space at index 3 to 9 keeps the first word,
											// while a space at 10 or later, before 3, or no space
											// at all (index -1) gives the first 7 characters plus
											// "...". For example, a 15-character name with its
											// space at 5 keeps 5 characters. Shorter names stay
											// whole but have newlines turned into spaces.
											int maxLen = 10, minLen = 3;
											if(nome.length()>=maxLen){
												int index = nome.indexOf(" ", 0);
												if (index>=maxLen){
													nome = nome.substring(0, 7)+"...";
												}else if(index>=minLen){
													nome = nome.substring(0, index);
												}else{
													nome = nome.substring(0, 7)+"...";
												}
											}else{
												nome = nome.replace("\n", " ");
											}
											formMeUserId = data.get(0).getIdContatto();
											String perMeTxt;
											// On small screens the sender's name is replaced by a
											// fixed short suffix.
											if ((getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)<=Configuration.SCREENLAYOUT_SIZE_SMALL)
											{
												perMeTxt = getString(R.string.mycloudactivity_newcontents_info) + " " +  getString(R.string.mycloudactivity_newcontents_info_smallres);
											}else{
												perMeTxt = getString(R.string.mycloudactivity_newcontents_info) + " " + nome; 
											}
											// Deduplicates sender ids through the map keys;
											// HashMap gives no order, so which other sender is
											// named is not fixed. For example, ids [A, A, B, C]
											// give {A, B, C}, and after removing the first sender
											// A two remain, so the ", name e altri" form is used.
											HashMap<String, String> userMap = new HashMap<String, String>();
											for (int i=0; i<formMeUserIds.size(); i++)
											{
												String val = formMeUserIds.get(i);
												userMap.put(val, val);
											}
											List<String> users = new ArrayList<String>(userMap.values());

											// With more than one distinct sender, the first sender
											// is removed, one remaining id is taken, and its name
											// is looked up in data and shortened by the same rules
											// as above.
											if (users.size()>1){
												String currNome = "";
												users.remove(formMeUserId);
												String id = users.get(0);
												for (int i=0; i<data.size(); i++){
													ForMeElem elem = data.get(i);
													if (id.equals(elem.getIdContatto())){
														currNome = elem.getSender();
														if(currNome.length()>=maxLen){
															int index = currNome.indexOf(" ", 0);
															if (index>=maxLen){
																currNome = currNome.substring(0, 7)+"...";
															}else if(index>=minLen){
																currNome = currNome.substring(0, index);
															}else{
																currNome = currNome.substring(0, 7)+"...";
															}
														}else{
															currNome = currNome.replace("\n", " ");
														}
														break;
													}
												}
												// Exactly one other sender appends " e " and that
												// name; more than one appends ", name e altri", or
												// just " e altri" when the name was not found. Small
												// screens keep the fixed text either way.
												if (users.size()==1){
													if ((getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)<=Configuration.SCREENLAYOUT_SIZE_SMALL)
													{
														perMeTxt = getString(R.string.mycloudactivity_newcontents_info) + " " +  getString(R.string.mycloudactivity_newcontents_info_smallres);
													}else if (currNome!=null && currNome!=""){
														perMeTxt+=(" e "+currNome);
													}
												}else{
													if ((getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)<=Configuration.SCREENLAYOUT_SIZE_SMALL)
													{
														perMeTxt = getString(R.string.mycloudactivity_newcontents_info) + " " +  getString(R.string.mycloudactivity_newcontents_info_smallres);
													}else if (currNome!=null && currNome!=""){
														perMeTxt+=(", " + currNome + " e altri");
													}else{
														perMeTxt+=" e altri";
													}
												}
											}
											// Hands the first element's photo and the composed
											// text to the adapter, then sets the adapter again so
											// the grid redraws. Any exception skips the update.
											gridAdapter.setPerMePhotoText(data.get(0).getFotoUtente(),perMeTxt);
											gridView.setAdapter(gridAdapter);
										}catch (Exception e) {
										}
									}
								});
							}
						});
						t.start();
					}
				}
				break;
			case 2:
				Utils.log(">>>> get corretamente zero elems");
				break;
			default:
			}
		}
	};
	/**
	 * Sets the decoded bitmap in obj as the main layout's background. onResume also uses this
	 * handler only to post work onto the main thread.
	 */
	private Handler bgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bitmap bm = (Bitmap) msg.obj;
			RelativeLayout main = (RelativeLayout)mView.findViewById(R.id.mainLayout);
			if (main!=null)
			main.setBackgroundDrawable(new BitmapDrawable(bm));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.log("MyCloudFragment onCreateView");
		// The layout must contain mainLayout, gridView1, the user_* views, like_text/nolike_text
		// and the sync_status_* views, since later code looks them up and uses them without null
		// checks.
		mView = (View)inflater.inflate(
	            R.layout.mycloud_new, container, false);
		
		mView.findViewById(R.id.sync_status_all);
		// The host activity must be a TabApp; the cast throws otherwise.
		tabApp = (TabApp)getActivity();
		
		ImageView user_foto = (ImageView)mView.findViewById(R.id.user_foto);
		TextView user_status = (TextView)mView.findViewById(R.id.user_status);
		LinearLayout fb_info = (LinearLayout)mView.findViewById(R.id.fb_info);
		
		// grafica iniziale usato per il caricamento
		user_foto.setImageResource(R.drawable.perme_thumb);
		user_status.setText("");
		user_status.setSelected(true);
		
		fb_info.setVisibility(View.VISIBLE);
		// Opens the profile screen. The "rubrica" extra comes from the shared
		// CallFromNotificaRubrica flag, which is then removed, so the flag applies to one launch
		// only.
		fb_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getActivity().getApplicationContext(), UserDataActivity.class);
				
				if (SharedPrefs.getInstance().getBoolean("CallFromNotificaRubrica")) {
					intent.putExtra("rubrica", true);
				} else {
					intent.putExtra("rubrica", false);
				}
				
				SharedPrefs.getInstance().removeString("CallFromNotificaRubrica");
				startActivity(intent);
			}
		});
		
		DisplayMetrics dm = new DisplayMetrics();
		tabApp.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		gridView = (GridView)mView.findViewById(R.id.gridView1);
		gridAdapter = new CloudGridAdapter(this);
		gridView.setAdapter(gridAdapter);
		
		// due colonne, ciascuna larga metà dello schermo
		WindowManager manager = (WindowManager) tabApp.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth()/2;
		// With a 720-pixel-wide display, each column is set to 360 pixels.
		gridView.setColumnWidth(width);
		gridView.setNumColumns(2);
		
		// Consumes ACTION_MOVE so the grid does not scroll, while other events are passed on so
		// taps still reach the cells.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					return true;
				}
				return false;
			}
		});
		
		 SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		 // The user's id, obtained with "" as the argument; it tags the feed requests and stops
		 // the user from inviting themselves.
		 final String myId = AuthenticationProxy.getSimpleUserId("");
			 final TextView like = (TextView)mView.findViewById(R.id.like_text);
			 final TextView nolike = (TextView)mView.findViewById(R.id.nolike_text);
			 // Cached profile; counters show 0/0 when none is loaded. The like and not-like
			 // handlers below change this same captured object and then redraw both counters from
			 // it.
			 final FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
			 if (user == null) {
				 like.setText("0");
				 nolike.setText("0");
			 } else {
				 like.setText(Integer.toString(user.getLikeCount()));
				 nolike.setText(Integer.toString(user.getNotLikeCount()));
			 }
			 // Fetches the feeds with "Y" and shows them in a dialog. In the handler, arg1 0 shows
			 // a toast with the error text, 1 carries a FeedsElem list, and any other value shows
			 // a single "empty" row.
			 like.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Handler h = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								// loading is one shared field; each request assigns it before
								// starting its task, so the handler dismisses the dialog of the
								// most recent request.
								loading.dismiss();
								if (msg.arg1 == 0) {
									Toast.makeText(tabApp.getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
								} else {
									LayoutInflater inflater = (LayoutInflater)tabApp.getApplicationContext().getSystemService("layout_inflater");
									View layout = inflater.inflate(R.layout.dialog_friends, null);
									// The dialog is at least four fifths of the display width, for
									// example 864 pixels on a 1080-pixel display.
									layout.setMinimumWidth(Utils.getDisplayMeasure(tabApp.getApplicationContext())[0] * 4 / 5);
									layout.setBackgroundColor(Color.rgb(47, 47, 47));
									final ListView listView = (ListView)layout.findViewById(R.id.listView1);
									boolean myLikeVisible = false;
									if (msg.arg1 == 1) {
										final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
										final View.OnClickListener listener = new View.OnClickListener() {
											
												@Override
												public void onClick(View v) {
												}
										};
										FeedDialogAdapter adapter = new FeedDialogAdapter(tabApp.getApplicationContext(), data, myId, listener);
										listView.setAdapter(adapter);
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
												final String userId = data.get(position).getIdUtente();
												ContactElem currentFriend = DetailMode.getContactFromId(userId);
												if (currentFriend == null) {
													if (myId == null || !myId.equals(userId)) {
														AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
														builder.setTitle(MyCloudFragment.this.getString(R.string.invita_title));
														builder.setMessage(data.get(position).getDisplayName() + " " + MyCloudFragment.this.getString(R.string.invita_message));
														builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
															 public void onClick(DialogInterface dialog, int which) {
																 NotificheContactElem contatto = new NotificheContactElem(tabApp.getApplicationContext());
																 contatto.setIdUser(userId);
																 Handler handler = new Handler() {

																	@Override
																	public void handleMessage(Message message) {
																		if (loading != null)
																			loading.dismiss();
																		switch (message.arg1) {
																		case 1:
																			Toast.makeText(tabApp.getApplicationContext(), MyCloudFragment.this.getString(R.string.request_send), Toast.LENGTH_LONG).show();
																			// On success the contact cache is flagged for a
																			// forced update so the new request is picked up on
																			// the next load.
																			ContactSingleton.getInstance().setForceUpdateCache(true);
																			break;
																		default:
																			Utils.log(">>>> invitaHandler ko");																			
																			String msgTxt =  (String)message.obj;
																			// Falls back to a generic text when the task
																			// supplies no message.
																			if (msgTxt == null)
																				msgTxt = MyCloudFragment.this.getString(R.string.notificheactivity_errore_invio_invito);
																			AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)
																			     .setMessage(msgTxt)	     
																			     .setNegativeButton(R.string.notificheactivity_errore1_but, null);										
																			AlertDialog alert = builder.create();
																			alert.show();
																			
																			
																		}
																	}
																 };
																 loading = ProgressDialog.show(tabApp, "", MyCloudFragment.this.getString(R.string.operation_loading));
													             AskFriendshipTask task = new AskFriendshipTask(handler, contatto, tabApp.getApplicationContext());
													             task.execute();
																																 
															 }
														});
														builder.setNegativeButton("Annulla", null);
														builder.show();
													}
												} else {
													Utils.setCurrentFriend(currentFriend);
													Intent i = new Intent(tabApp, SingleFriendActivity.class);
													startActivity(i);
												}
												
											}
										});
									} else {
										// No feeds: the list shows one row with the empty-list
										// text and the default avatar.
										CustomDialogAdapter adapter = new CustomDialogAdapter(tabApp.getApplicationContext(), 2);
										
										List<String> text = new ArrayList<String>();
										text.add(MyCloudFragment.this.getString(R.string.list_like_empty));
										
										List<Integer> img = new ArrayList<Integer>();
										img.add(new Integer(R.drawable.mycloud_avatar_image));
										
										adapter.setDataAndResources(text, img);
										
										listView.setAdapter(adapter);
									}
									final LinearLayout myLikeLayout = (LinearLayout)layout.findViewById(R.id.my_like_layout);
									final Button button = (Button)layout.findViewById(R.id.button1);
									if (myLikeVisible) {
										myLikeLayout.setVisibility(View.VISIBLE);
										final ImageView avatarView = (ImageView)layout.findViewById(R.id.imageView1);
										avatarView.setImageResource(R.drawable.perme_thumb);
										FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
										if (user != null) {
											avatarView.setImageBitmap(user.getAvatar_cover());
										}
										button.setBackgroundResource(R.drawable.btn_list_like);
									}
									final LinearLayout lineLayout = (LinearLayout)layout.findViewById(R.id.lineLayout);
									lineLayout.setVisibility(View.VISIBLE);
									final TextView titleView = (TextView)layout.findViewById(R.id.textView1);
									titleView.setVisibility(View.VISIBLE);
									AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
									builder.setView(layout);
									titleView.setText(MyCloudFragment.this.getString(R.string.friend_list_like_title));
									// show() returns the dialog, which is kept so the button below
									// can dismiss it before the like request starts.
									final AlertDialog dialog = builder.show();
									// Sends a like (true) through LikeNotLikeTask. In its handler,
									// arg1 0 shows the error; 1 adds a like; 2 removes one; any
									// other value adds a like and removes a not-like. For example,
									// counts 5/3 with result 3 become 6/2. The new like count is
									// saved under "like_status_count".
									button.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											Handler handler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													if (loading != null)
														loading.dismiss();
													if (msg.arg1 == 0) {
														AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
														builder
														.setTitle("Attenzione")
														.setMessage((String)msg.obj)
														.setPositiveButton("Ok",null);
												
														builder.show();
													} else {
														Toast.makeText(tabApp.getApplicationContext(), MyCloudFragment.this.getString(R.string.operation_success), Toast.LENGTH_LONG).show();
														if (msg.arg1 == 1) {
															user.setLikeCount(user.getLikeCount() + 1);
														} else if (msg.arg1 == 2) {
															user.setLikeCount(user.getLikeCount() - 1);
														} else {
															user.setLikeCount(user.getLikeCount() + 1);
															user.setNotLikeCount(user.getNotLikeCount() - 1);
														}
														like.setText(Integer.toString(user.getLikeCount()));
														nolike.setText(Integer.toString(user.getNotLikeCount()));
														SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
														SharedPreferences.Editor edit = prefs.edit();
														edit.putInt("like_status_count", user.getLikeCount());
														edit.commit();
													}
												}
											};
											loading = ProgressDialog.show(tabApp, null, MyCloudFragment.this.getString(R.string.operation_loading));
											LikeNotLikeTask task = new LikeNotLikeTask(handler, tabApp.getApplicationContext(), myId, true);
								            task.execute();
											
										}
									});
								}
							}
						};
						loading = ProgressDialog.show(tabApp, null, MyCloudFragment.this.getString(R.string.operation_loading));
						GetFeedsTask task = new GetFeedsTask(h, tabApp.getApplicationContext(), myId, "Y");
			            task.execute();
					}
				});
				// Same flow as the like button, but it fetches the feeds with "N", uses the
				// not-like texts, and sends false to LikeNotLikeTask.
				nolike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final Handler h = new Handler() {

							@Override
							public void handleMessage(Message msg) {
								loading.dismiss();
								if (msg.arg1 == 0) {
									Toast.makeText(tabApp.getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
								} else {
									LayoutInflater inflater = (LayoutInflater)tabApp.getApplicationContext().getSystemService("layout_inflater");
									View layout = inflater.inflate(R.layout.dialog_friends, null);
									layout.setMinimumWidth(Utils.getDisplayMeasure(tabApp.getApplicationContext())[0] * 4 / 5);
									layout.setBackgroundColor(Color.rgb(47, 47, 47));
									final ListView listView = (ListView)layout.findViewById(R.id.listView1);
									boolean myLikeVisible = false;
									if (msg.arg1 == 1) {
										final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
										final View.OnClickListener listener = new View.OnClickListener() {
											
												@Override
												public void onClick(View v) {
												}
										};
										FeedDialogAdapter adapter = new FeedDialogAdapter(tabApp.getApplicationContext(), data, myId, listener);
										listView.setAdapter(adapter);
										listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
												final String userId = data.get(position).getIdUtente();
												ContactElem currentFriend = DetailMode.getContactFromId(userId);
												if (currentFriend == null) {
													if (myId == null || !myId.equals(userId)) {
														AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
														builder.setTitle(MyCloudFragment.this.getString(R.string.invita_title));
														builder.setMessage(data.get(position).getDisplayName() + " " + MyCloudFragment.this.getString(R.string.invita_message));
														builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
															 public void onClick(DialogInterface dialog, int which) {
																 NotificheContactElem contatto = new NotificheContactElem(tabApp.getApplicationContext());
																 contatto.setIdUser(userId);
																 Handler handler = new Handler() {

																	@Override
																	public void handleMessage(Message message) {
																		if (loading != null)
																			loading.dismiss();
																		switch (message.arg1) {
																		case 1:
																			Toast.makeText(tabApp.getApplicationContext(), MyCloudFragment.this.getString(R.string.request_send), Toast.LENGTH_LONG).show();
																			ContactSingleton.getInstance().setForceUpdateCache(true);
																			break;
																		default:
																			Utils.log(">>>> invitaHandler ko");																			
																			String msgTxt =  (String)message.obj;
																			if (msgTxt == null)
																				msgTxt = MyCloudFragment.this.getString(R.string.notificheactivity_errore_invio_invito);
																			AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)
																			     .setMessage(msgTxt)	     
																			     .setNegativeButton(R.string.notificheactivity_errore1_but, null);										
																			AlertDialog alert = builder.create();
																			alert.show();
																			
																			
																		}
																	}
																 };
																 loading = ProgressDialog.show(tabApp, "", MyCloudFragment.this.getString(R.string.operation_loading));
													             AskFriendshipTask task = new AskFriendshipTask(handler, contatto, tabApp.getApplicationContext());
													             task.execute();
																																 
															 }
														});
														builder.setNegativeButton("Annulla", null);
														builder.show();
													}
												} else {
													Utils.setCurrentFriend(currentFriend);
													Intent i = new Intent(tabApp, SingleFriendActivity.class);
													startActivity(i);
												}
												
											}
										});
									} else {
										CustomDialogAdapter adapter = new CustomDialogAdapter(tabApp.getApplicationContext(), 2);
										
										List<String> text = new ArrayList<String>();
										text.add(MyCloudFragment.this.getString(R.string.list_dontlike_empty));
										
										List<Integer> img = new ArrayList<Integer>();
										img.add(new Integer(R.drawable.mycloud_avatar_image));
										
										adapter.setDataAndResources(text, img);
										listView.setAdapter(adapter);
									}
									final LinearLayout myLikeLayout = (LinearLayout)layout.findViewById(R.id.my_like_layout);
									final Button button = (Button)layout.findViewById(R.id.button1);
									if (myLikeVisible) {
										myLikeLayout.setVisibility(View.VISIBLE);
										final ImageView avatarView = (ImageView)layout.findViewById(R.id.imageView1);
										avatarView.setImageResource(R.drawable.perme_thumb);
										FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
										if (user != null) {
											avatarView.setImageBitmap(user.getAvatar_cover());
										}
										button.setBackgroundResource(R.drawable.btn_list_dontlike);
										button.setText(MyCloudFragment.this.getString(R.string.detail_notlike));
									}
									final LinearLayout lineLayout = (LinearLayout)layout.findViewById(R.id.lineLayout);
									lineLayout.setVisibility(View.VISIBLE);
									final TextView titleView = (TextView)layout.findViewById(R.id.textView1);
									titleView.setVisibility(View.VISIBLE);
									AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
									builder.setView(layout);
									titleView.setText(MyCloudFragment.this.getString(R.string.friend_list_notlike_title));
									final AlertDialog dialog = builder.show();
									// Counter updates here: arg1 1 adds a not-like, 2 removes one,
									// and any other success value removes a like and adds a
									// not-like. For example, 5/3 with result 3 becomes 4/4. The
									// new count is saved under "notlike_status_count".
									button.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											Handler handler = new Handler() {
												@Override
												public void handleMessage(Message msg) {
													if (loading != null)
														loading.dismiss();
													if (msg.arg1 == 0) {
														AlertDialog.Builder builder = new AlertDialog.Builder(tabApp);
														builder
														.setTitle("Attenzione")
														.setMessage((String)msg.obj)
														.setPositiveButton("Ok",null);
												
														builder.show();
													} else {
														Toast.makeText(tabApp.getApplicationContext(), MyCloudFragment.this.getString(R.string.operation_success), Toast.LENGTH_LONG).show();
														if (msg.arg1 == 1) {
															user.setNotLikeCount(user.getNotLikeCount() + 1);
														} else if (msg.arg1 == 2) {
															user.setNotLikeCount(user.getNotLikeCount() - 1);
														} else {
															user.setLikeCount(user.getLikeCount() - 1);
															user.setNotLikeCount(user.getNotLikeCount() + 1);
														}
														like.setText(Integer.toString(user.getLikeCount()));
														nolike.setText(Integer.toString(user.getNotLikeCount()));
														SharedPreferences prefs = tabApp.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
														SharedPreferences.Editor edit = prefs.edit();
														edit.putInt("notlike_status_count", user.getNotLikeCount());
														edit.commit();
													}
												}
											};
											loading = ProgressDialog.show(tabApp, null, MyCloudFragment.this.getString(R.string.operation_loading));
											LikeNotLikeTask task = new LikeNotLikeTask(handler, tabApp.getApplicationContext(), myId, false);
								            task.execute();
											
										}
									});
								}
							}
						};
						loading = ProgressDialog.show(tabApp, null, MyCloudFragment.this.getString(R.string.operation_loading));
						GetFeedsTask task = new GetFeedsTask(h, tabApp.getApplicationContext(), myId, "N");
			            task.execute();
					}
				});
		
		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
	     // Reads the "num" argument, defaulting to 1 when no arguments were given.
	     mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	     firstStart = true;
	     popupShown = false;
	      Utils.log("MyCloudFragment onCreate");
	      // Init strings definitions
	      SynchUtils.getInstance();
	      // These strings serve both as broadcast actions in onResume's filter and as the values
	      // compared against the stored "sync_rubrica_status". onCreate always runs before
	      // onResume, so they are set before use.
	      SYNC_SUCCESSFULLY_FINISHED = "0";
	      SynchUtils.getInstance();
	      SYNC_FINISHED_WITH_WARNINGS = "1";
	      SynchUtils.getInstance();
	      SYNC_FAILED = "2";
	      SynchUtils.getInstance();
	      SYNC_IN_PROGRESS = "3";
	      SynchUtils.getInstance();
	      SYNC_FAILED_FIRST_NEEDED = "4";
	      SynchUtils.getInstance();
	      SYNC_FAILED_LOW_BATTERY = "5";
	      SynchUtils.getInstance();
	      SYNC_FAILED_3G_CONNECTION = "6";
	      SYNC_FAILED_FOR_INACTIVE_USER_STATE = "7";
	      SYNC_TYPE_MANUAL = "ma";
	    
	      // The thread only starts UpdateBonusTask with the attached activity; its result goes to
	      // updateBonusHandler.
	      Thread t = new Thread(new Runnable() {
				public void run() {
					UpdateBonusTask updateStorageQuota = new UpdateBonusTask(updateBonusHandler, getActivity());
					updateStorageQuota.execute();																	
				}
			});
			t.start();

	}

	/**
	 * Loads audio items with GetItemsByFriendTask (null, "A", "20") behind a progress dialog.
	 * Result 1 stores the list as a temporary playlist with no album and opens the player with
	 * userId "0" in random mode; 2 shows a no-files toast; anything else shows an error dialog.
	 */
	public void manageRandomMusic() {
		final Handler audioHandler = new Handler() {
            public void handleMessage(Message msg) {
            	// pd is shown before the task starts, so it is set by the time this handler runs.
            	pd.dismiss();
            	switch(msg.arg1){
            	case 1: 
            		Utils.log(">>>> get corretamente");
            		ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;			
					Utils.log("dir caricate:" + data.size());
				
					MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
					medias.setTmpAudioPlaylist(data);
					medias.setTmpAudioAlbum(null);
					Intent i = new Intent(MyCloudFragment.this.getActivity(), AudioPlaylistActivity.class);
					i.putExtra("userId","0");
					i.putExtra("random",true);
					startActivity(i);					
            		break;
            	case 2:
            		Utils.log(">>>> get corretamente zero elems");
            		Toast.makeText(tabApp.getApplicationContext(), MyCloudFragment.this.getString(R.string.mycloudactivity_no_file), Toast.LENGTH_LONG).show();
            		break;
            	default:
					Utils.log(">>>> Errore get albums");
					String msgTxt =  (String)msg.obj;
					if (msgTxt == null)
						msgTxt = getString(R.string.mycloudactivity_no_file_dir);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    		builder.setTitle(R.string.mycloudactivity_errore1_tit)
			     		   .setMessage(msgTxt)
			     		   .setCancelable(true)
			     		   .setNegativeButton(R.string.mycloudactivity_errore1_but, new DialogInterface.OnClickListener() {
		    			   		public void onClick(DialogInterface dialog, int id) {
		    			   			dialog.cancel();
		    			   		}
		    				   				});
		    		AlertDialog alert = builder.create();
		    		alert.show();
            	}
            }
		};
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.mycloudactivity_loading_files), true);
		
		GetItemsByFriendTask task = new GetItemsByFriendTask(audioHandler, tabApp.getApplicationContext(),null, "A", "20");
        task.execute();
	}


	public void manageRandomPhoto(){
		GalleryUtils.openGalleryRandomImages(tabApp);
	}

	public void manageRandomVideo(){
		GalleryUtils.openGalleryRandomVideos(tabApp);
	}

	
	/**
	 * Clears the for-me notification, then on a worker thread records the current time as
	 * "timestamp" (yyyy-MM-dd HH:mm:ss) and clears "PendingNotificaPerMe" when it reads as true.
	 * It uses the remote service when available and the local database otherwise. PerMeActivity
	 * opens without waiting for that thread.
	 */
	public void managePerMe(){
		final int notificationId = 20002;
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) tabApp.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				long time = System.currentTimeMillis();
				Date date = new Date(time);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String timestamp = sdf.format(date);
				IContactService service = tabApp.getRemoteService();
				if (service==null){
					ContactDbAdapter contactDbAdapter =new ContactDbAdapter(tabApp.getApplicationContext());
					try{
						contactDbAdapter.open();
						contactDbAdapter.putPreference("timestamp", timestamp);
						// Boolean.valueOf(String) is true only for "true" in any case; null or any
						// other text gives false, so the key is then left alone.
						Boolean notPerMe = Boolean.valueOf(contactDbAdapter.getPreference("PendingNotificaPerMe"));
						if(notPerMe){
							contactDbAdapter.removePreference("PendingNotificaPerMe");
						}
					}catch (Exception e) {
					}finally{
						try{
							contactDbAdapter.close();
						}catch(Exception e){}
					}																		
				}else{
					try {
						service.putPreference("timestamp", timestamp);
						Boolean notPerMe = Boolean.valueOf(service.getPreference("PendingNotificaPerMe"));
						if(notPerMe){
							service.removePreference("PendingNotificaPerMe");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}



			}
		});
		t.start();
		Intent i = new Intent(getActivity(), PerMeActivity.class);
		startActivity(i);

	}

	/**
	 * Clears the shared directory data before opening the picture gallery for the current user id
	 * (fetched with null as the argument).
	 */
	public void openImageDir(){
		Utils.log(">>>> img click");
		Utils.setDirectoryData(null);
		SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		final String userId = AuthenticationProxy.getSimpleUserId(null);
		GalleryUtils.openFakePicturesGallery(userId, tabApp);
	}


	public void openVideoDir() {
		Utils.log(">>>> video click");
		SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		final String userId = AuthenticationProxy.getSimpleUserId(null);
		GalleryUtils.openFakeVideosGallery(userId, tabApp);
	}

	/**
	 * Opens the album list for the current user with type 2, after clearing the shared directory
	 * data.
	 */
	public void openAudioDir() {
		Utils.log(">>>> audio click");
		Utils.setDirectoryData(null);
		Intent intent = new Intent(getActivity(), AlbumListActivity.class);
		SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		intent.putExtra("userId",AuthenticationProxy.getSimpleUserId(null));
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	
		/**
		 * Opens the documents screen for the current user after clearing the shared directory
		 * data.
		 */
		public void openDocDirs() {
		Intent intent = new Intent(getActivity(), DocumentActivity.class);
		Utils.setDirectoryData(null);
		SharedPreferences prefs = tabApp.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		intent.putExtra("userId",AuthenticationProxy.getSimpleUserId(null));
		startActivity(intent);
	}


	/**
	 * Time of the last accepted back press; backHistory ignores presses within 1000 ms of it.
	 */
	private long lastBackCall = 0;
	  
  public void openUpload(){
	  Intent i = new Intent(getActivity(), UploadActivity.class);
		startActivity(i);
	}

	/**
	 * A higher index slides in from the right and a lower or equal one from the left. For example,
	 * from 0, goTo(2,false) pushes 0 and shows 2; a later back pops 0 and calls goTo(0,true),
	 * which does not push 2. The flipper field must be set before this is called.
	 */
	private void goTo(int nr, boolean back) {
	      
	      Utils.logz("goTo:"+nr+" - back:"+back+" - empty:"+history.isEmpty());
	      if(nr>lastScreen){
	            vf.setInAnimation(SideAnimations.inFromRightAnimation());
	            vf.setOutAnimation(SideAnimations.outToLeftAnimation());  
	      }else{
	            vf.setInAnimation(SideAnimations.inFromLeftAnimation());
	            vf.setOutAnimation(SideAnimations.outToRightAnimation());                                 
	      }
	      vf.setDisplayedChild(nr);
	      vf.requestFocusFromTouch();
	      vf.setFocusableInTouchMode(true);
	      if(!back){
	            history.push(lastScreen);
	            Utils.logz("History +1 add:"+lastScreen+" - but go to:"+nr);
	      }
		  lastScreen = nr;
	}

	/**
	 * Returns false for a press within 1000 ms of the last accepted one and true otherwise. Only
	 * accepted presses move the timestamp, so every press in the second after an accepted one is
	 * ignored.
	 */
	public boolean backHistory(){
	      long now = System.currentTimeMillis();
	      boolean result = false;
	      if(now - lastBackCall > 1000){
	            lastBackCall = System.currentTimeMillis();
	            Utils.logz("back pressed history size:"+history.isEmpty());
	            // Empty history: the task goes to the background, notification 10001 is cancelled
	            // only when the "playing" preference is false, and the activity finishes.
	            if(history.isEmpty()){
	                  Utils.logz("History vuota, esco");
	                  this.getActivity().moveTaskToBack(true);

	                  boolean isPlaying = this.getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE).getBoolean("playing", false);
	                  if (!isPlaying) {
	                      NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	                      notificationManager.cancel(10001);
	                  }
	                  this.getActivity().finish();
	                  return true;
	            }else{
	                  Utils.logz("History -1 got to and remove: "+history.top());
	                  goTo((Integer)history.topAndPop(), true);
	                  return true;
	            }
	      }
	      return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		Utils.log("MyCloudFragment: update");
		// Any source other than MediaPlayerSingleton is treated as an image delivery: data must be
		// a GalleryImageBean holding a BitmapDrawable, or the casts throw.
		if (observable.getClass() != MediaPlayerSingleton.class) {
		
			// Every delivery counts down, including images for URLs this fragment did not request.
			observeCount--;
			if (observeCount == 0) {
				GalleryImageSingleton.getInstance().deleteObserver(MyCloudFragment.this);
			}
			GalleryImageBean bean = (GalleryImageBean)data;
			BitmapDrawable draw = (BitmapDrawable)bean.getDrawable();
			Bitmap b = draw.getBitmap();
			
			// Verifico se l'immagine è per l'utente
			FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
			// An avatar match stores the bitmap on the profile and redraws the header photo
			// resized to the ImageView's layout width and height; a background match builds the
			// texture and sends it to bgHandler. Other URLs only affect the count.
			if (user != null && bean.getUrl().equals(user.getAvatar_url())) {
				user.setAvatar_cover(b);
				 ImageView user_foto =(ImageView)mView.findViewById(R.id.user_foto);
				 ViewGroup.LayoutParams pars = user_foto.getLayoutParams();
				 int pars_w = pars.width;
				 int pars_h = pars.height;
				 
				 user_foto.setImageBitmap(Utils.resizeBitmap(user.getAvatar(), pars_w, pars_h));
				 Utils.log("user.getAvatar()-7");
			} else if (bean.getUrl().equals(backgroundUrl)) {
				AdaptiveBackgroundTexture texture;
				int size = (tabApp.getApplicationContext().getResources().getConfiguration().screenLayout & 
						Configuration.SCREENLAYOUT_SIZE_MASK);
				if(size<=Configuration.SCREENLAYOUT_SIZE_SMALL) {
					texture = new AdaptiveBackgroundTexture(b,b.getWidth(),b.getHeight());
				}
				else{
					texture = new AdaptiveBackgroundTexture(b,b.getWidth(),b.getHeight());
				}
				try{
					Bitmap bit = texture.load(null);
					Message bgMessage = new Message();
					bgMessage.obj = bit;
					bgHandler.sendMessage(bgMessage);
				} catch (Exception e) {									
				} catch (OutOfMemoryError e) {
					System.gc();
				}
			}
		} 
	}
	
	/**
	 * Fills the header from the cached profile. Without a profile, yellow italic placeholders are
	 * shown. With a profile, a missing avatar is requested from GalleryImageSingleton and used at
	 * once if cached; otherwise the placeholder stays until update() delivers it.
	 */
	private void loadCacheFbStatus() {
		 	 ImageView user_foto =(ImageView)mView.findViewById(R.id.user_foto);
			 TextView user_status = (TextView)mView.findViewById(R.id.user_status);
			 TextView user_name = (TextView)mView.findViewById(R.id.user_name);
			 ViewGroup.LayoutParams pars = user_foto.getLayoutParams();
			 int pars_w = pars.width;
			 int pars_h = pars.height; 
			 
			 FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
			 if (user == null) {
				 user_foto.setImageResource(R.drawable.mycloud_avatar_image);
				 user_status.setTextColor(Color.YELLOW);
				 user_status.setTypeface(null, Typeface.ITALIC);
				 user_status.setText(getString(R.string.mycloudactivity_no_status) + " ");
				 user_name.setTextColor(Color.YELLOW);
				 user_name.setTypeface(null, Typeface.ITALIC);
				 user_name.setText(getString(R.string.mycloudactivity_no_name).toUpperCase() + " ");
			 } else {
				 if (user.getAvatar() == null) {
					 Utils.log("user.getAvatar()-4");
					 GalleryImageSingleton.getInstance().addObserver(MyCloudFragment.this);
					 observeCount++;
					 Drawable draw = GalleryImageSingleton.getInstance().getCover(user.getAvatar_url());
					 if (draw == null) {
						 user_foto.setImageResource(R.drawable.mycloud_avatar_image); 
						 // With no avatar URL, the default photo is stored as the cover, but the
						 // placeholder image set just above stays on screen until the header is
						 // loaded again.
						 if (user.getAvatar_url()==null || user.getAvatar_url().trim().length()==0){
							 user.setAvatar_cover(Utils.loadDefaultUserPhoto(getActivity().getApplicationContext()));
						 }
					 } else {
						 observeCount--;
						 if (observeCount == 0) {
							 GalleryImageSingleton.getInstance().deleteObserver(MyCloudFragment.this);
						 }
						 Bitmap bm = ((BitmapDrawable)draw).getBitmap();
						 user.setAvatar_cover(bm);
						 user_foto.setImageBitmap(Utils.resizeBitmap(user.getAvatar(), pars_w, pars_h));
						 Utils.log("user.getAvatar()-5");
					 }
				 } else {
					 user_foto.setImageBitmap(Utils.resizeBitmap(user.getAvatar(), pars_w, pars_h));
					 Utils.log("user.getAvatar()-6");
				 }
				 user_status.setTextColor(Color.WHITE);
				 user_status.setTypeface(null, Typeface.NORMAL);
				 // A null or blank status after trimming shows the yellow italic no-status text
				 // instead.
				 if (user.getMessage() != null) {
					 String status = user.getMessage().trim();
					 
					 if (status.length()>0){
						 user_status.setText(status);
					 }else{ 
						 user_status.setTextColor(Color.YELLOW);
						 user_status.setTypeface(null, Typeface.ITALIC);
						 user_status.setText(getString(R.string.mycloudactivity_no_status) + " ");
					 }
				 } else {
					 user_status.setTextColor(Color.YELLOW);
					 user_status.setTypeface(null, Typeface.ITALIC);
					 user_status.setText(getString(R.string.mycloudactivity_no_status) + " ");
				 }
				 
				 // First and last name joined with a space and trimmed; when the result is empty,
				 // the no-name placeholder is shown in upper case.
				 String val = user.getFirst_name() + " " + user.getLast_name();
				 val = val.trim();
				 user_name.setTextColor(Color.WHITE);
				 user_name.setTypeface(null, Typeface.BOLD);
				 if (val != null && val.length()>0) {
					 Utils.log("USERNAME=" + val);
					 val = val.replace("\n", "");
					 user_name.setText(val);
				 } else {
					 user_name.setTextColor(Color.YELLOW);
					 user_name.setTypeface(null, Typeface.ITALIC);
					 user_name.setText(getString(R.string.mycloudactivity_no_name).toUpperCase() + " ");
				 }
			 }
	}
	
	@Override
	protected void finalize() throws Throwable {		
		super.finalize();
	}

	@Override
	public void onStart() {
		Utils.log("MyCloudFragment onStart");
		super.onStart();
	}

	/**
	 * Deregisters from both singletons, ignoring any failure, then clears background callbacks in
	 * the main layout tree before asking for a garbage collection.
	 */
	@Override
	public void onDestroy() {
		Utils.log("MyCloudFragment onDestroy");		
		super.onDestroy();
		try {
			MediaPlayerSingleton.getInstance().deleteObserver(MyCloudFragment.this);
			GalleryImageSingleton.getInstance().deleteObserver(MyCloudFragment.this);
		} catch (Exception ex) {
		}
		unbindDrawables(mView.findViewById(R.id.mainLayout));
		System.gc();		
	}

	@Override
	public void onResume() {
		Utils.log("MyCloudFragment onResume");
		super.onResume();
		// Data loading happens only while tab 0 is current; receiver registration and the sync
		// strip below run on every resume.
		if(tabApp!=null && tabApp.getCurrentTab()==0){
			

			observeCount = 0;

			if (firstStart) {
				Toast.makeText(tabApp.getApplicationContext(), getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_LONG).show();
					RelativeLayout main = (RelativeLayout)mView.findViewById(R.id.mainLayout);
					int res_id = Utils.getRandomBlurredBg(getActivity().getApplicationContext().getResources(), tabApp.getPackageName());
					main.setBackgroundResource(res_id);
			
				
				
				Thread t = new Thread(new Runnable() {
					public void run() {
	
						// Posting through bgHandler creates and starts the task on the main
						// thread, even though the post is issued from the worker thread.
						bgHandler.post(new Runnable() {
							public void run() {
								GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler, tabApp.getApplicationContext(), null, "3", true);
								notifyUploadTask.execute();
							}
						});
					}
				});
				t.start();
			
			firstStart = false;
			} else {
				
				
				Thread t = new Thread(new Runnable() {
					public void run() {
						// breve attesa prima di ricaricare gli ultimi upload
						try {
							// Interruption only shortens the wait; the fetch still runs.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						bgHandler.post(new Runnable() {
							public void run() {
								GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler, tabApp.getApplicationContext(), null, "3", true);
								notifyUploadTask.execute();
							}
						});
					}
				});
				t.start();
			}
		
			loadCacheFbStatus();
		}
			
			// The flag prevents a second registration and is cleared in onPause when the receiver
			// is unregistered.
			if (!syncRubricaIntentReceiverRegistered) {
				// Create a new filter for this intent
		        IntentFilter intentToReceiveFilter = new IntentFilter();
		        intentToReceiveFilter.addAction(SYNC_SUCCESSFULLY_FINISHED);
		        intentToReceiveFilter.addAction(SYNC_FINISHED_WITH_WARNINGS);
		        intentToReceiveFilter.addAction(SYNC_FAILED);
		        intentToReceiveFilter.addAction(SYNC_IN_PROGRESS);
		        intentToReceiveFilter.addAction(SYNC_FAILED_FIRST_NEEDED);
		        intentToReceiveFilter.addAction(SYNC_FAILED_LOW_BATTERY);
		        intentToReceiveFilter.addAction(SYNC_FAILED_3G_CONNECTION);
		        intentToReceiveFilter.addAction(SYNC_FAILED_FOR_INACTIVE_USER_STATE);

		        // Register the receiver with the filter
		        getActivity().registerReceiver(syncRubricaIntentReceiver,
		                intentToReceiveFilter, null, null);
		        
		        syncRubricaIntentReceiverRegistered = true;
			}
	
		
		final ImageView sync_status = (ImageView)mView.findViewById(R.id.sync_status_img1);
    	final TextView sync_msg = (TextView)mView.findViewById(R.id.sync_status_txt);
    	// The stored status is shown only when it exists and "sync_rubrica_status_checked" is
    	// missing or "false"; otherwise the strip shows the manual or enabled state from
    	// "syncType".
    	String sync_rubrica_last = SharedPrefs.getInstance().getString("sync_rubrica_status",null);
    	String sync_rubrica_status_checked = SharedPrefs.getInstance().getString("sync_rubrica_status_checked", "false");
    	
    	Utils.log("MYCLOUD: sync_rubrica_last.getSharedPreferences="+sync_rubrica_last);
    	
    	if (sync_rubrica_last!= null && (sync_rubrica_status_checked == null || sync_rubrica_status_checked.equalsIgnoreCase("false"))) {
    		
    		Utils.log("MYCLOUD: SET sync_rubrica_last="+sync_rubrica_last);
    		Utils.log("syncRubricaIntentReceiver");
			View mainSyncLayout = mView.findViewById(R.id.sync_status_all);
			// Each branch sets an icon and message for one status value, clearing any running
			// animation first; an unmatched value leaves the strip as it was apart from the
			// invalidate.
			if(sync_rubrica_last.equals(SYNC_SUCCESSFULLY_FINISHED)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_success));
			}
			else if(sync_rubrica_last.equals(SYNC_FINISHED_WITH_WARNINGS)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_warning_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_warning));
			}
			else if(sync_rubrica_last.equals(SYNC_FAILED_FOR_INACTIVE_USER_STATE)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_for_inactive_user_state));
			}
			else if(sync_rubrica_last.equals(SYNC_FAILED)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed));
			}
			else if(sync_rubrica_last.equals(SYNC_IN_PROGRESS)){
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_running));
				sync_status.setImageResource(R.drawable.sync_incorso_icn_bg);
				RotateAnimation anim = null;
				// rotazione attorno al centro dell'icona
				if (Utils.density <=1.0f) {
					anim = new RotateAnimation(0, 350, 13.5f, 13.5f);
				} else {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				}
				// Linear, repeating forever, 0 to 350 degrees per second, so the icon spins at a
				// steady speed.
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);			
				anim.setDuration(1000);
				 sync_status.startAnimation(anim);
				 sync_status.setFocusable(false);
				 sync_status.setFocusableInTouchMode(false);	
			}
			else if(sync_rubrica_last.equals(SYNC_FAILED_FIRST_NEEDED)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_first_needed));
			}
			else if(sync_rubrica_last.equals(SYNC_FAILED_LOW_BATTERY)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_low_battery));
			}
			else if(sync_rubrica_last.equals(SYNC_FAILED_3G_CONNECTION)){
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.mobile_connected_but_too_big));
			}

			mainSyncLayout.invalidate();
    	}
    	else {
    		
    		String syncType = SharedPrefs.getInstance().getString("syncType");
    		Utils.log("MYCLOUD: SET sync_rubrica_last.SyncType: "+syncType);
    		
    		// Only the manual sync type shows the disabled state; any other value shows the
    		// enabled state.
    		if (syncType.equals(SYNC_TYPE_MANUAL)) {
    			sync_status.setAnimation(null);
    			sync_status.setImageResource(R.drawable.sync_non_attiva_icn_bg);
    			sync_msg.setText(getActivity().getString(R.string.sync_rubrica_disabled));
    		}
    		
			else {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
				sync_msg.setText(getActivity().getString(R.string.sync_rubrica_enabled));
			}    		
    		
    	}
	}

	@Override
	public void onPause() {
		Utils.log("MyCloudFragment onPause");
		super.onPause();
		// Unregisters only what onResume registered, since unregistering a receiver that is not
		// registered throws.
		if (syncRubricaIntentReceiverRegistered) {
			getActivity().unregisterReceiver(syncRubricaIntentReceiver);
			syncRubricaIntentReceiverRegistered = false;	
		}
	}

	@Override
	public void onStop() {
		Utils.log("MyCloudFragment onStop");
		super.onStop();
	}

	/**
	 * Walks the view tree depth-first and detaches the callback of each view's background; image
	 * drawables set with setImageResource or setImageBitmap are not touched.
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
	
	public void manageNoFriends() {
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the refresh item, which onOptionsItemSelected handles through R.id.menu_refresh.
		menu.add(0, R.id.menu_refresh, 0, "Aggiorna")
        .setIcon(R.drawable.aggiorna);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Reloads the header and fetches the uploads again, passing false as the last argument where
	 * onResume passes true; the offline and popup flags are left as they are.
	 */
	public void refresh() {
	  		loadCacheFbStatus();
	  		Toast.makeText(tabApp.getApplicationContext(), getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_LONG).show();
	  		GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler, tabApp.getApplicationContext(), null, "3", false);
			notifyUploadTask.execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
  	  boolean result = false;
	  switch (item.getItemId()) {
	  case R.id.menu_refresh:{
			// Clears both error flags first so that the new fetch can show an error dialog again.
			Utils.setOfflineErrorShown(false);
			popupShown = false;
	  		Toast.makeText(tabApp.getApplicationContext(), getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_LONG).show();
	  		GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler, tabApp.getApplicationContext(), null, "3", false);
			notifyUploadTask.execute();	    			   
		    result = true;
			break;
		}
	    default :
	    	result = super.onOptionsItemSelected(item);
		    break;
	  }
	  return result;
	}


	// rubricalist intent receiver
	private boolean syncRubricaIntentReceiverRegistered = false;
	
	/**
	 * Null until onCreate assigns them; onResume's filter and the receiver compare against these
	 * values.
	 */
	private String SYNC_SUCCESSFULLY_FINISHED;
	private String SYNC_FINISHED_WITH_WARNINGS;
	private String SYNC_FAILED;
	private String SYNC_IN_PROGRESS;
	private String SYNC_FAILED_FIRST_NEEDED;
	private String SYNC_FAILED_LOW_BATTERY;
	private String SYNC_FAILED_3G_CONNECTION;
	private String SYNC_FAILED_FOR_INACTIVE_USER_STATE;
	private String SYNC_TYPE_MANUAL;
	
	/**
	 * Registered only between onResume and onPause, so mView and the activity are available when
	 * it runs, and onReceive runs on the main thread because no handler is passed to
	 * registerReceiver. It mirrors onResume's status branches for live broadcasts; an unknown
	 * action only invalidates the layout.
	 */
	private final BroadcastReceiver syncRubricaIntentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				Utils.log("syncRubricaIntentReceiver");
				final ImageView sync_status = (ImageView)mView.findViewById(R.id.sync_status_img1);
				final TextView sync_msg = (TextView)mView.findViewById(R.id.sync_status_txt);
				final View mainSyncLayout = mView.findViewById(R.id.sync_status_all);
				
				String receivedAction = intent.getAction();
				Utils.log("syncRubricaIntentReceiver"+receivedAction);
				if(receivedAction.equals(SYNC_SUCCESSFULLY_FINISHED)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_success));
					Utils.log("syncRubricaIntentReceiver - Sync ok");
				}
				else if(receivedAction.equals(SYNC_FINISHED_WITH_WARNINGS)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_warning_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_warning));
				}
				else if(receivedAction.equals(SYNC_FAILED_FOR_INACTIVE_USER_STATE)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_for_inactive_user_state));
				}
				else if(receivedAction.equals(SYNC_FAILED)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed));
				}
				else if(receivedAction.equals(SYNC_IN_PROGRESS)){
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_running));
					sync_status.setImageResource(R.drawable.sync_incorso_icn_bg);
					RotateAnimation anim = null;
					// rotazione attorno al centro dell'icona
					if (Utils.density <=1.0f) {
						anim = new RotateAnimation(0, 350, 13.5f, 13.5f);
					} else {
						anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
					}
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);			
					anim.setDuration(1000);
					 sync_status.startAnimation(anim);
					 sync_status.setFocusable(false);
					 sync_status.setFocusableInTouchMode(false);	
				}
				else if(receivedAction.equals(SYNC_FAILED_FIRST_NEEDED)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_first_needed));
				}
				else if(receivedAction.equals(SYNC_FAILED_LOW_BATTERY)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.sync_rubrica_failed_low_battery));
				}
				else if(receivedAction.equals(SYNC_FAILED_3G_CONNECTION)){
					sync_status.setAnimation(null);
					sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
					sync_msg.setText(getActivity().getString(R.string.mobile_connected_but_too_big));
				}
				mainSyncLayout.invalidate();
		
		}

	};

	/**
	 * Redraws every visible cell from the adapter's current data without resetting the adapter.
	 */
	public void updateGrid() {
		Utils.log("MyCloudFragment: updateGrid");
		gridView.invalidateViews();
	}
}
