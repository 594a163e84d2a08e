/*
 * Full-screen detail view for the audio player. It binds to a separate player service through an
 * AIDL interface, gives that service the playlist kept in MediaPlayerSingleton, and tracks its
 * progress through broadcasts. onCreate reads the intent extras, starts and binds the service,
 * loads `data` and wires up every button. onServiceConnected can then push the list and start
 * playback at currentIndex. Every action (like, share, love, edit, search, delete) reads the
 * shared `data` list and `currentIndex`, and network work runs in task objects that report back to
 * Handlers through msg.arg1. After a successful change, the code invalidates the cached server
 * list responses that the change makes stale.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.facebook.android.Facebook;
import com.lanbetec.media.DetailMode;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.AudioPlaylistAdapter;
import it.ixdevex.timcloud.adapter.CoverAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.animation.SideAnimations;
import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.CoverElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.FbPublishMedia;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionEvents.AuthListener;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetContentsByAlbumAndArtistTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.SearchTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.SeekACover;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.AudioPlaylistRow;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity view di dettaglio della musica in esecuzione.
 *
 */
@SuppressLint("NewApi")
public class FullPlayerActivity extends ExtendedActivity implements Observer {

	//variabili private
	private ArrayList<FileElem> musicList = new ArrayList<FileElem>();
	/**
	 * Shows `data` through an AudioPlaylistAdapter. Each row reflects its FileElem's playing and
	 * waiting flags, so the code calls invalidateViews after changing those flags.
	 */
	private ListView songs = null;	//lista delle canzoni
	/**
	 * Created once in bindService, so a non-null value means a bind has already been requested.
	 * onDestroy unbinds through this same object.
	 */
	private PlayerRemoteServiceConnection conn = null;
	/**
	 * Stays null until onServiceConnected runs, because binding is asynchronous. Click handlers
	 * that call it directly expect the binding to have completed already.
	 */
	private IAudioPlayerService remoteService;
	
	//widget 
	ProgressDialog pd;
	/**
	 * Its background switches between the play and pause selectors to mirror isPlaying. Both the
	 * click handler and the service broadcasts update it.
	 */
	Button playPauseDetail;
	/**
	 * The maximum is set to 100. The primary progress is the percentage of the track played and
	 * the secondary progress is the percentage cached.
	 */
	SeekBar songProgressDetail;
	/**
	 * Holds the last player-error toast so the next player_error broadcast can cancel it before
	 * showing a new one, instead of stacking toasts.
	 */
	Toast errorToast;
	/**
	 * Spinner shown while a track is being prepared. It is hidden by the first progress broadcast,
	 * by a player error, or after connection when the showProgress extra is false.
	 */
	private ProgressBar pb;
	/**
	 * Holds two panels: song detail (reached with showPrevious) and playlist (reached with
	 * showNext). songDetailVisible records which panel is on screen.
	 */
	ViewSwitcher switcher;
	
	/**
	 * Local copy of the service's play state. It is updated by play and pause clicks, progress
	 * broadcasts and service_is_playing broadcasts, and it decides what the play/pause button
	 * does.
	 */
	boolean isPlaying;
	/**
	 * True while the detail panel is shown. onBackPressed and the playlist toggle use it to choose
	 * between sliding the panels and leaving the screen.
	 */
	boolean songDetailVisible;
	/**
	 * Set from the launching intent and set to true by sendListToService. While it is false, the
	 * first track tap pushes the whole list to the service before playing.
	 */
	boolean sendPlaylist;
	/**
	 * The playlist being shown. onCreate takes it from MediaPlayerSingleton (falling back to the
	 * temporary playlist). If it is empty, onServiceConnected rebuilds it from the service.
	 */
	ArrayList<FileElem> data;
	/**
	 * currentIndex points into data at the track on screen; manageSongDetailInfo and
	 * manageSongOwnerPhoto set it whenever they get a valid index. currDuration is the track
	 * length in milliseconds and is the denominator of the progress percentage.
	 */
	int currentIndex,currDuration;
	/**
	 * count is set only in manageGenreClick. albumArtistCount is the number of per-title/artist
	 * queries still outstanding; musicHandler counts it down and merges the results at zero.
	 */
	int count,albumArtistCount;
	/**
	 * Collection the playlist belongs to. It supplies the collection id for cache invalidation and
	 * cover upload, and the fallback cover. manageUserClick sets it to null.
	 */
	DirectoryElem audioDir;
	/**
	 * Like and dislike counts passed as intent extras, or -1 when absent. A value other than -1
	 * replaces the count of the track being shown.
	 */
	private int fromPerMeLike, fromPerMeNotLike;
	/**
	 * URL of the cover this activity is waiting for as an Observer. update() ignores images that
	 * arrive for any other URL.
	 */
	private String albumCoverUrl;
	/**
	 * Target collection of the last move. It is used to invalidate the cached item list of that
	 * collection once the move succeeds.
	 */
	private String moveDirId;
	/**
	 * Set when the move goes into a newly created folder. The move handler then sets result code
	 * 10 instead of 11.
	 */
	private boolean newFolderCreated;
	
	/**
	 * Filled by manageShareFacebook and manageShareTwitter before login or a visibility change
	 * starts. Handlers and listeners read them later, once that asynchronous step finishes.
	 */
	String facebookPostingUrl, twitterPostingUrl, facebookDescription, twitterDescription, facebookContentId, twitterContentId, facebookPostingThumbUrl;
	
	/**
	 * The one popup menu on screen. Each menu button dismisses the previous popup before building
	 * a new one. A touch outside it, or the back key, also dismisses it.
	 */
	private PopupWindow window;
	/**
	 * Extra telling onCreate and the service connection to start the service, push the list and
	 * start playback, as sendPlaylist does. manageSongOwnerPhoto also reads it to hide the cover
	 * button.
	 */
	private boolean fromPerMePlay;
	/**
	 * True until the first onResume has run. That first call skips re-reading the current index,
	 * because onCreate has just filled the view.
	 */
	private boolean firstResume;
	/**
	 * Created by manageShareTwitter to hide the loading indicator after 30 seconds. It is
	 * cancelled in onDestroy.
	 */
	Timer timer;
	/**
	 * Dialog currently shown for the like lists or the cover chooser. Listeners dismiss it through
	 * this field before they start their own work.
	 */
	private AlertDialog alert;
	Facebook mFacebook;
	TwitterApp mTwitter;
	/**
	 * Registered with SessionEvents only when a Facebook login is needed. It continues the posting
	 * flow once authentication succeeds.
	 */
	AudioAuthListener facebookAudioListener;
	/**
	 * Whether the current track is in the loved playlist, as computed by manageSongOwnerPhoto.
	 * manageLoved uses it to choose between the add and remove paths.
	 */
	private boolean isLoved;
	
	//broadcast receiver
	private boolean progressIntentReceiverRegistered = false;
	
	//handlers
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	/**
	 * When the screen is opened from the notification, onServiceConnected re-reads the playing
	 * index from the service and refreshes the view.
	 */
	private boolean fromNotification;

	/**
	 * Created while the activity is being constructed on the main thread, so messages sent from
	 * onItemClick's worker thread are handled on the UI thread. Success (0) and failure (1) both
	 * re-enable the list that onItemClick disabled.
	 */
	private Handler startSongHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (songs != null) {
				songs.setEnabled(true);
				songs.invalidateViews();
			}
		}
	};

	/**
	 * Receives the result of the SetVisibilityTask that makes audio visible to friends before
	 * posting. arg1 equal to 1 continues with performPostingFacebook. Any other value hides
	 * loading and shows msg.obj, or a generic upload error when obj is null.
	 */
	Handler postContentFacebookHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 1:
				performPostingFacebook();
				break;
			default:
				Utils.log(">>>> errore postContent");
				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				// Casting a null obj to String is allowed, so this check picks the server text
				// when present and the resource message otherwise.
				if ((String) message.obj != null) {
					msgTxt = (String) message.obj;
				}
				dismissLoading();
				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * what 0 means posted, 1 means failed and 2 means duplicate, each with its own toast. Any
	 * other value logs an empty text. Loading is hidden in every case.
	 */
	private Handler twitterPostingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = "";
			if (msg.what == 0) {
				text = getString(R.string.twitter_pubblication_success);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 1) {
				text = getString(R.string.twitter_pubblication_error);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == 2) {
				text = getString(R.string.twitter_pubblication_duplicate);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
			Utils.log(text);
			dismissLoading();
		}
	};

	/**
	 * Same contract as postContentFacebookHandler. On this path manageShareTwitter has not created
	 * mTwitter, so the handler creates it before calling performPostingTwitter.
	 */
	Handler postContentTwitterHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 1:
				mTwitter = new TwitterApp(FullPlayerActivity.this);
				performPostingTwitter();
				break;
			default:
				Utils.log(">>>> errore postContent");
				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				if ((String) message.obj != null) {
					msgTxt = (String) message.obj;
				}
				dismissLoading();
				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Called back after the Twitter authorization started by performPostingTwitter. On success it
	 * asks for confirmation and posts. Unlike performPostingTwitter, every exception here becomes
	 * what 1, so no duplicate case is reported.
	 */
	private final TwitterApp.TwDialogListener galleryListenerTw = new TwitterApp.TwDialogListener() {

		@Override
		public void onComplete(String value) {
			Utils.log("Twitter login ok:You have logged in! ");
			Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
			builder.setTitle("Connesso a Twitter");
			builder.setMessage("Vuoi pubblicare il tuo contenuto?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			});
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// updateStatus is a network call, so it runs on its own thread. The outcome
					// comes back to the UI through twitterPostingHandler.
					new Thread() {
						public void run() {
							int what = 0;
							try {
								mTwitter.updateStatus(twitterContentId, "a", twitterPostingUrl, twitterDescription);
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
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onPause() {
		// Unregistering a receiver that is not registered throws, so the flag makes sure it is
		// unregistered only once, and only while registered.
		super.onPause();
		if (progressIntentReceiverRegistered) {
			unregisterReceiver(progressIntentReceiver);
			progressIntentReceiverRegistered = false;
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground. Passing
        // mHandler, which is bound to the main looper, makes onReceive run on the UI thread, where
        // it can touch the views.
        if(!progressIntentReceiverRegistered) {
            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction("progress_mp3_player");
            intentToReceiveFilter.addAction("progress_cache_mp3_player");
            intentToReceiveFilter.addAction("current_total_length");
            intentToReceiveFilter.addAction("current_song_nr");
            intentToReceiveFilter.addAction("service_is_playing");
            intentToReceiveFilter.addAction("service_is_ready_for_playlist");
            intentToReceiveFilter.addAction("current_song_waiting");
            intentToReceiveFilter.addAction("current_song_restart");
            intentToReceiveFilter.addAction("player_error");
            registerReceiver(progressIntentReceiver, intentToReceiveFilter, null, mHandler);
            progressIntentReceiverRegistered = true;
        }
        // On the first resume the binding has usually not arrived yet. onServiceConnected then
        // does the same initialisation.
        if (remoteService != null) {
			if (sendPlaylist) {
				// -1 is kept as the "none" value if the remote call throws. In that case the row
				// flags are left alone.
				int idSel = -1;
				try {
					idSel = remoteService.getIdPlaying();
				} catch (RemoteException e) { }
				if (idSel != -1) updateDataList(idSel);
			}
			try {
				// If the service has already cached the whole track, the secondary bar is filled
				// straight away instead of waiting for a cache broadcast.
				if (remoteService.isDownloadCacheComplete()) {
					songProgressDetail.setSecondaryProgress(100);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				int dur = remoteService.getCurrentDuration();
				// A zero duration from the service is ignored, so the last known duration stays in
				// place for the progress percentage.
				if (dur != 0) {
					currDuration = dur;
				}
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		if (firstResume) {
			firstResume = false;
		}
		else {
			// Later resumes pick up whatever track the service moved to in the meantime. Any
			// failure, including remoteService still being null, is swallowed and the view is left
			// unchanged.
			try {
				currentIndex = remoteService.getCurrentIndex();
				manageSongOwnerPhoto(currentIndex);
			} catch (Exception e) {}
		}
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// On tablets, the orientation fixed elsewhere is released before the window is created.
		if (Utils.isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_detail);
        // Slides in from the bottom; onBackPressed plays the matching slide-out when leaving.
        overridePendingTransition(R.anim.slide_in_bottom, 0);
        songDetailVisible = true;
        firstResume = true;
        
        // The index comes from the caller and is clamped below once data is known. The other
        // extras choose whether this screen starts playback or only shows what the service is
        // already playing.
        currentIndex = getIntent().getIntExtra("index", 0);
        sendPlaylist = getIntent().getBooleanExtra("sendPlaylist", false);
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false);
        fromPerMePlay = getIntent().getBooleanExtra("fromPerMePlay", false);
        
        // Starting the service, not only binding to it, keeps playback running after this activity
        // unbinds in onDestroy.
        if (sendPlaylist || fromPerMePlay) {
        	startService();
        }
        //bindo al servizio
        bindService();
        
		switcher = (ViewSwitcher) findViewById(R.id.layoutSwitcher);
        
        // If the singleton's current playlist is empty, the temporary playlist and album are used
        // so the screen still has content.
        data = MediaPlayerSingleton.getInstance().getAudioPlaylist();
        audioDir = MediaPlayerSingleton.getInstance().getAudioAlbum();
        if (data.size() == 0 && MediaPlayerSingleton.getInstance().getTmpAudioPlaylist() != null) {
			data.addAll(MediaPlayerSingleton.getInstance().getTmpAudioPlaylist());
			audioDir = MediaPlayerSingleton.getInstance().getTmpAudioAlbum();
		}
        
        // Clamps an out-of-range index. For example, index 5 with 3 songs becomes 0, and any index
        // with an empty list also becomes 0.
        if (currentIndex < 0 || currentIndex >= data.size()) currentIndex = 0;
      
        //buttoni
        Button prevDetail = (Button) findViewById(R.id.detail_prev);
        playPauseDetail = (Button) findViewById(R.id.detail_playPause);
        Button nextDetail = (Button) findViewById(R.id.detail_next);
        
        Button randomBtn = (Button) findViewById(R.id.random);
        // Shuffle is not offered on this screen.
        randomBtn.setVisibility(View.GONE);
        
        LinearLayout playlistBtn = (LinearLayout) findViewById(R.id.playlistLayoutInner);
        // Toggles between the detail and playlist panels and swaps the button art so it points to
        // the other panel.
        playlistBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (songDetailVisible) {
					showPlaylist();
					v.setBackgroundResource(R.drawable.music_tornacd_selector);
				}
				else {
					showSongDetail(currentIndex);
					v.setBackgroundResource(R.drawable.music_playlist_selector);
				}
				
			}
		});
        
        //elenco musiche
        songs = (ListView) findViewById(R.id.audioFileList);
		// Tapping a row shows that row's spinner, slides back to the detail panel and starts the
		// tapped position. The detail shows currentIndex until the service's current_song_nr
		// broadcast arrives.
		songs.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					final FileElem el = (FileElem) parent.getAdapter().getItem(position);
					((ProgressBar)((AudioPlaylistRow)v).findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
					
					LinearLayout playlistBtn = (LinearLayout) findViewById(R.id.playlistLayoutInner);
					playlistBtn.setBackgroundResource(R.drawable.music_playlist_selector);
					
					showSongDetail(currentIndex);
					
					// Calls the private two-argument onItemClick of the activity, not the listener
					// method.
					FullPlayerActivity.this.onItemClick(position, el);
				}
		});
        
        AudioPlaylistAdapter myAdapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, true);
        songs.setAdapter(myAdapter);
        
        //seekbar
        songProgressDetail = (SeekBar) findViewById(R.id.songProgressDetail);
        // A 0–100 scale lets progress broadcasts set a percentage directly.
        songProgressDetail.setMax(100);
        // Runs on every touch event (down, move, up) and sends the bar's 0–100 progress value to
        // playToSec. This listener runs before the SeekBar handles the event, so it reads the
        // position from before this touch. Returning false lets the bar still move.
        songProgressDetail.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				try { remoteService.playToSec(songProgressDetail.getProgress()); }
				catch (RemoteException e) { Utils.log("FullPlayerActivity: Errore  playToSec:"+songProgressDetail.getProgress()); }
				return false;
			}
		});
        
        pb = (ProgressBar)findViewById(R.id.progressBar1);
        
        //listener
        prevDetail.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if (currentIndex - 1 >= 0) {
					pb.setVisibility(View.VISIBLE);
					int newindex = currentIndex - 1;
					manageSongDetailInfo(newindex);
					manageSongOwnerPhoto(newindex);
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							try { remoteService.prev(); }
							catch (Exception e) { Utils.log("FullPlayerActivity: Errore prev"); }
						}
					});
					t.start();
				}
			}
		});
        
        // Mirror of the previous button: only acts when a later track exists, updates the views
        // first, then calls next() off the UI thread.
        nextDetail.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				if (currentIndex + 1 < data.size()) {
					pb.setVisibility(View.VISIBLE);
					int newindex = currentIndex + 1;
					manageSongDetailInfo(newindex);
					manageSongOwnerPhoto(newindex);
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							try { remoteService.next(); }
							catch (Exception e) { Utils.log("FullPlayerActivity: Errore prev"); }
						}
					});
					t.start();
				}
			}
		});
        
        playPauseDetail.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				try {
					// When nothing is selected in the service (getIdPlaying is -1), the whole
					// playlist is started from row 0. onItemClick also pushes the list to the
					// service first.
					if (!isPlaying) {
						if (remoteService.getIdPlaying() == -1) {
							//avvio l'intera playlist
							final FileElem el = (FileElem) songs.getAdapter().getItem(0);
							onItemClick(0, el);
						}
						else {
							remoteService.play();
							playPauseDetail.setBackgroundResource(R.drawable.full_player_pause_selector);
						}
					}
					else {
						// Pausing updates the local state and button immediately instead of
						// waiting for the service_is_playing broadcast.
						boolean ok = remoteService.pause();
						Utils.log("---//--- pause ok: "+ok);
						playPauseDetail.setBackgroundResource(R.drawable.full_player_play_selector);
						isPlaying = false;
						if (pb != null) pb.setVisibility(View.INVISIBLE);
					}
				}
				catch (Exception e) { Utils.log("FullPlayerActivity: Errore next"); }
			}
		});
        
        songDetailVisible = true;
        
        //primo riempimento della vista
        if (data.size() > 0 && currentIndex >= 0) {
	        manageSongDetailInfo(currentIndex);
	        manageSongOwnerPhoto(currentIndex);
        }
    
        //mi piace
        Button likeBtn = (Button) findViewById(R.id.likeButton);
        //non mi piace
        final Button nolikeBtn = (Button) findViewById(R.id.nolikeButton);
        
        // Fetches the users who liked this track (GetFeedsTask with "Y"), then shows them in a
        // dialog that also lets the current user add their own like.
        likeBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				pd = ProgressDialog.show(FullPlayerActivity.this, "",
						getString(R.string.albumlistactivity_loading), true);
				// arg1 0 shows the error text in obj. arg1 1 carries an ArrayList of FeedsElem.
				// Any other value shows a single "no likes" placeholder row.
				final Handler h = new Handler() {

					public void handleMessage(Message msg) {
						if (pd != null)
							pd.dismiss();
						if (msg.arg1 == 0) {
							Toast.makeText(getApplicationContext(),
									(String) msg.obj, Toast.LENGTH_LONG)
									.show();
						} else {
							LayoutInflater inflater = (LayoutInflater) getApplicationContext()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(
									R.layout.dialog_friends, null);
							// The dialog is at least four fifths of the screen width, for example
							// 576 px on a 720 px display.
							layout.setMinimumWidth(Utils
									.getDisplayMeasure(getApplicationContext())[0] * 4 / 5);
							layout.setBackgroundColor(Color.rgb(47, 47, 47));
							final ListView lv = (ListView) layout
									.findViewById(R.id.listView1);
							// If the current user already appears among the likers, the "add my
							// like" row is not shown.
							boolean myLikeVisible = true;
							if (msg.arg1 == 1) {
								final ArrayList<FeedsElem> datas = (ArrayList<FeedsElem>) msg.obj;
								SharedPreferences prefs = getSharedPreferences(
										"timcloud_prefs", 0);
								final String myId = AuthenticationProxy.getSimpleUserId("");

								for (int i = 0; i < datas.size(); i++) {
									FeedsElem el = datas.get(i);
									String userId = el.getIdUtente();
									if (myId.equals(userId)) {
										myLikeVisible = false;
										break;
									}
								}
								// Given to FeedDialogAdapter as the action for the user's own
								// entry. It sends LikeNotLikeTask with like set to true and
								// updates the counters from the reply.
								final OnClickListener listener = new OnClickListener() {

									public void onClick(View v) {
										if (alert != null) alert.dismiss();
										final Handler handler = new Handler() {

											public void handleMessage(Message msg) {
												if (pd != null) pd.dismiss();
												if (msg.arg1 == 0) {
													AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
													builder.setTitle("Attenzione")
													.setMessage((String)msg.obj)
													.setPositiveButton("Ok", null);
													
													builder.show();
												}
												else {
													Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
													
													// Rebuilds the parameters of the collection
													// item-list request so DownloadManager drops that
													// cached response. getContentType holds the owner's
													// user id here; when it matches the current user,
													// public is "N". If the token is missing, only this
													// invalidation is skipped.
													try {
														AuthenticationProxy authManager = AuthenticationProxy.getInstance();
														TokenInfo tokenInfo = authManager.getToken();
														String token = tokenInfo.getToken();
														String myId = tokenInfo.getUserId();
															
														String tipo = "a";
														String isPublic = "Y";
														String idDir = "";
														if (audioDir != null) idDir = audioDir.getIdDir();
														String userId = data.get(currentIndex).getContentType();
														if (myId.compareTo(userId) == 0) isPublic = "N";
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
													} catch (Exception e) {}
													
													//prendo l'id del contenuto corrente e aggiorno il contatore
													FileElem curr = data.get(currentIndex);
													// arg1 1 adds a like, 2 removes one, and any other
													// success value moves a vote from dislike to like.
													// For example, 4 likes and 2 dislikes with arg1 3
													// become 5 and 1.
													if (msg.arg1 == 1) {
														curr.setLike(curr.getLike() + 1);
													}
													else if (msg.arg1 == 2) {
														curr.setLike(curr.getLike() - 1);
													}
													else {
														curr.setLike(curr.getLike() + 1);
														curr.setNotLike(curr.getNotLike()-1);
													}
													likeBtn.setText(Integer.toString(curr.getLike()));
													nolikeBtn.setText(Integer.toString(curr.getNotLike()));
												}
												
											}
										};
										pd = ProgressDialog.show(FullPlayerActivity.this, null,getString(R.string.operation_loading));
										LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), data.get(currentIndex).getContentNumber(), true,false);
										task.execute();
									}
								};
								FeedDialogAdapter adapter = new FeedDialogAdapter(
										getApplicationContext(), datas, myId, listener);
								lv.setAdapter(adapter);
								// Tapping a liker opens their page when they are a known contact.
								// Otherwise, unless it is the user themself, it offers to send a
								// friend request.
								lv.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										final String userId = datas.get(position).getIdUtente();
										// A null result means the user is not among the contacts,
										// so the code offers a friendship request instead of
										// opening a profile.
										ContactElem currentFriend = DetailMode.getContactFromId(userId);
										if (currentFriend == null) {
											SharedPreferences prefs = getSharedPreferences(
													"timcloud_prefs", 0);
											String myId = AuthenticationProxy.getSimpleUserId("");

											// A null own id still allows the invitation; only
											// tapping one's own entry is excluded.
											if (myId == null || myId.equals(userId) == false) {
												AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
												builder.setTitle(getString(R.string.invita_title));
												builder.setMessage(datas.get(position).getDisplayName() + " " + getString(R.string.invita_message));
												builder.setPositiveButton("Ok",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int which) {
																NotificheContactElem contatto = new NotificheContactElem(getApplicationContext());
																contatto.setIdUser(userId);
																final Handler handler = new Handler() {

																	@Override
																	public void handleMessage(
																			Message message) {
																		if (pd != null) pd.dismiss();
																		switch (message.arg1) {
																		case 1:
																			// On success the contact cache is marked for refresh
																			// so the new request shows up next time contacts
																			// load.
																			Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
																	          //indico alla singleton di aggiornare la cache
																	          ContactSingleton.getInstance().setForceUpdateCache(true);
																			break;
																		//in caso di errore
																		default:
																			Utils.log(">>>> invitaHandler ko");
																			String msgTxt = (String) message.obj;

							                                              	  if(msgTxt == null)
							                                              	  {
							                                              		  msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
							                                              	  }
																			AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																			AlertDialog alert = builder.create();
																			alert.show();
																			break;
																		}
																	}
																};
																pd = ProgressDialog.show(FullPlayerActivity.this, "",
																		getString(R.string.operation_loading));
																AskFriendshipTask task = new AskFriendshipTask(
																		handler,
																		contatto, getApplicationContext());
																task.execute();
															}
														});
												builder.setNegativeButton(
														"Annulla", null);
												builder.show();

											}
										} else {
											// The contact is handed to SingleFriendActivity
											// through Utils, not through the intent.
											Utils.setCurrentFriend(currentFriend);
											Intent i = new Intent(
													FullPlayerActivity.this,
													SingleFriendActivity.class);
											startActivity(i);
										}
									}
								});
							} else {
								// With no likers the list shows one fixed text with the generic
								// avatar. The adapter's two-column mode takes parallel text and
								// icon lists.
								CustomDialogAdapter adapter = new CustomDialogAdapter(
										getApplicationContext(), 2);
								List<String> text = new ArrayList<String>();
								text.add(getString(R.string.list_like_empty));
								List<Integer> img = new ArrayList<Integer>();
								img.add(new Integer(
										R.drawable.mycloud_avatar_image));
								adapter.setDataAndResources(text, img);
								lv.setAdapter(adapter);
							}
							LinearLayout l1 = (LinearLayout) layout
									.findViewById(R.id.my_like_layout);
							Button b = (Button) layout
									.findViewById(R.id.button1);
							// The own-like row shows the profile avatar when a profile is loaded,
							// otherwise the stock thumbnail.
							if (myLikeVisible) {
								l1.setVisibility(View.VISIBLE);
								ImageView iv = (ImageView) layout
										.findViewById(R.id.imageView1);
								iv.setImageResource(R.drawable.perme_thumb);
								FbUser user = MediaPlayerSingleton
										.getInstance().getProfileUser();
								if (user != null)
									iv.setImageBitmap(user.getAvatar_cover());
								b.setBackgroundResource(R.drawable.btn_list_like);
							}
							
							LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
							ll.setVisibility(View.VISIBLE);
							TextView tv = (TextView)layout.findViewById(R.id.textView1);
							tv.setVisibility(View.VISIBLE);
							AlertDialog.Builder builder;
							// Before API 11 the builder has no theme constructor, so the dark holo
							// theme is applied only on newer systems.
							if (Build.VERSION.SDK_INT < 11) {
								builder = new Builder(FullPlayerActivity.this);
							}
							else {
								builder = new Builder(FullPlayerActivity.this,AlertDialog.THEME_HOLO_DARK);
							}
							builder.setView(layout);
							tv.setText(getString(R.string.friend_list_like_title));
							// Kept in the field so the own-like listener and the row button can
							// dismiss this dialog before starting their request.
							alert = builder.show();
							// The dialog's own button triggers the same like request as the
							// adapter's listener and applies the same counter arithmetic.
							b.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									alert.dismiss();
									final Handler handler = new Handler() {

										public void handleMessage(Message msg) {
											if (pd != null) pd.dismiss();
											if (msg.arg1 == 0) {
												AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
												builder.setTitle("Attenzione")
												.setMessage((String)msg.obj)
												.setPositiveButton("Ok", null);
												
												builder.show();
											}
											else {
												Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
												
												try {
													AuthenticationProxy authManager = AuthenticationProxy.getInstance();
													TokenInfo tokenInfo = authManager.getToken();
													String token = tokenInfo.getToken();
													String myId = tokenInfo.getUserId();
														
													String tipo = "a";
													String isPublic = "Y";
													String idDir = "";
													if (audioDir != null) idDir = audioDir.getIdDir();
													String userId = data.get(currentIndex).getContentType();
													if (myId.compareTo(userId) == 0) isPublic = "N";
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
												} catch (Exception e) {}
												
												//prendo l'id del contenuto corrente e aggiorno il contatore
												FileElem curr = data.get(currentIndex);
												if (msg.arg1 == 1) {
													curr.setLike(curr.getLike() + 1);
												}
												else if (msg.arg1 == 2) {
													curr.setLike(curr.getLike() - 1);
												}
												else {
													curr.setLike(curr.getLike() + 1);
													curr.setNotLike(curr.getNotLike()-1);
												}
												likeBtn.setText(Integer.toString(curr.getLike()));
												nolikeBtn.setText(Integer.toString(curr.getNotLike()));
											}
										}
									};
									pd = ProgressDialog.show(FullPlayerActivity.this, null,getString(R.string.operation_loading));
									LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), data.get(currentIndex).getContentNumber(), true,false);
									task.execute();
									
								}
							});
						}
					}
				};
				// Reads the current track's content number when tapped, so the list is always for
				// the track on screen.
				GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), data.get(currentIndex).getContentNumber(), "Y", false);
				task.execute();
			}
		});
        
        // Same flow as the like button, but for dislikes: GetFeedsTask with "N" and
        // LikeNotLikeTask with like set to false.
        nolikeBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				pd = ProgressDialog.show(FullPlayerActivity.this, "",
						getString(R.string.albumlistactivity_loading), true);
				final Handler h = new Handler() {

					public void handleMessage(Message msg) {
						if (pd != null)
							pd.dismiss();
						if (msg.arg1 == 0) {
							Toast.makeText(getApplicationContext(),
									(String) msg.obj, Toast.LENGTH_LONG)
									.show();
						} else {
							LayoutInflater inflater = (LayoutInflater) getApplicationContext()
									.getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(
									R.layout.dialog_friends, null);
							layout.setMinimumWidth(Utils
									.getDisplayMeasure(getApplicationContext())[0] * 4 / 5);
							layout.setBackgroundColor(Color.rgb(47, 47, 47));
							final ListView lv = (ListView) layout
									.findViewById(R.id.listView1);
							// Hidden when the current user already disliked the track, judged by
							// their id appearing in the returned list.
							boolean myLikeVisible = true;
							if (msg.arg1 == 1) {
								final ArrayList<FeedsElem> datas = (ArrayList<FeedsElem>) msg.obj;
								SharedPreferences prefs = getSharedPreferences(
										"timcloud_prefs", 0);
								final String myId = AuthenticationProxy.getSimpleUserId("");
								for (int i = 0; i < datas.size(); i++) {
									FeedsElem el = datas.get(i);
									String userId = el.getIdUtente();
									if (myId.equals(userId)) {
										myLikeVisible = false;
										break;
									}
								}
								final OnClickListener listener = new OnClickListener() {

									public void onClick(View v) {
										if (alert != null) alert.dismiss();
										final Handler handler = new Handler() {

											public void handleMessage(Message msg) {
												if (pd != null) pd.dismiss();
												if (msg.arg1 == 0) {
													AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
													builder.setTitle("Attenzione")
													.setMessage((String)msg.obj)
													.setPositiveButton("Ok", null);
													
													builder.show();
												}
												else {
													Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
													
													try {
														AuthenticationProxy authManager = AuthenticationProxy.getInstance();
														TokenInfo tokenInfo = authManager.getToken();
														String token = tokenInfo.getToken();
														String myId = tokenInfo.getUserId();
															
														String tipo = "a";
														String isPublic = "Y";
														String idDir = "";
														if (audioDir != null) idDir = audioDir.getIdDir();
														String userId = data.get(currentIndex).getContentType();
														if (myId.compareTo(userId) == 0) isPublic = "N";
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
													} catch (Exception e) {}

													//prendo l'id del contenuto corrente e aggiorno il contatore
													FileElem curr = data.get(currentIndex);
													// arg1 1 adds a dislike, 2 removes one, and any
													// other success value moves a vote from like to
													// dislike. For example, 4 likes and 2 dislikes with
													// arg1 3 become 3 and 3.
													if (msg.arg1 == 1) {
														curr.setNotLike(curr.getNotLike() + 1);
													}
													else if (msg.arg1 == 2) {
														curr.setNotLike(curr.getNotLike() - 1);
													}
													else {
														curr.setLike(curr.getLike()-1);
														curr.setNotLike(curr.getNotLike() + 1);
													}
													likeBtn.setText(Integer.toString(curr.getLike()));
													nolikeBtn.setText(Integer.toString(curr.getNotLike()));
												}
												
											}
										};
										pd = ProgressDialog.show(FullPlayerActivity.this, null,getString(R.string.operation_loading));
										LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), data.get(currentIndex).getContentNumber(), false,false);
										task.execute();
									}
								};
								FeedDialogAdapter adapter = new FeedDialogAdapter(
										getApplicationContext(), datas, myId, listener);
								lv.setAdapter(adapter);
								lv.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										final String userId = datas.get(position).getIdUtente();
										ContactElem currentFriend = DetailMode.getContactFromId(userId);
										if (currentFriend == null) {
											SharedPreferences prefs = getSharedPreferences(
													"timcloud_prefs", 0);
											String myId = AuthenticationProxy.getSimpleUserId("");
											if (myId == null || myId.equals(userId) == false) {
												AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
												builder.setTitle(getString(R.string.invita_title));
												builder.setMessage(datas.get(position).getDisplayName() + " " + getString(R.string.invita_message));
												builder.setPositiveButton("Ok",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int which) {
																NotificheContactElem contatto = new NotificheContactElem(getApplicationContext());
																contatto.setIdUser(userId);
																final Handler handler = new Handler() {

																	@Override
																	public void handleMessage(
																			Message message) {
																		if (pd != null) pd.dismiss();
																		switch (message.arg1) {
																		case 1:
																			Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
																	          //indico alla singleton di aggiornare la cache
																	          ContactSingleton.getInstance().setForceUpdateCache(true);
																			break;
																		//in caso di errore
																		default:
																			Utils.log(">>>> invitaHandler ko");
																			String msgTxt = (String) message.obj;

							                                              	  if(msgTxt == null)
							                                              	  {
							                                              		  msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
							                                              	  }
																			AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
																			builder.setTitle(R.string.notificheactivity_errore1_tit)	
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																			AlertDialog alert = builder.create();
																			alert.show();
																			break;
																		}
																	}
																};
																pd = ProgressDialog.show(FullPlayerActivity.this, "",
																		getString(R.string.operation_loading));
																AskFriendshipTask task = new AskFriendshipTask(
																		handler,
																		contatto, getApplicationContext());
																task.execute();
															}
														});
												builder.setNegativeButton(
														"Annulla", null);
												builder.show();

											}
										} else {
											Utils.setCurrentFriend(currentFriend);
											Intent i = new Intent(
													FullPlayerActivity.this,
													SingleFriendActivity.class);
											startActivity(i);
										}
									}
								});
							} else {
								CustomDialogAdapter adapter = new CustomDialogAdapter(
										getApplicationContext(), 2);
								List<String> text = new ArrayList<String>();
								text.add(getString(R.string.list_dontlike_empty));
								List<Integer> img = new ArrayList<Integer>();
								img.add(new Integer(
										R.drawable.mycloud_avatar_image));
								adapter.setDataAndResources(text, img);
								lv.setAdapter(adapter);
							}
							LinearLayout l1 = (LinearLayout) layout
									.findViewById(R.id.my_like_layout);
							Button b = (Button) layout
									.findViewById(R.id.button1);
							if (myLikeVisible) {
								l1.setVisibility(View.VISIBLE);
								ImageView iv = (ImageView) layout
										.findViewById(R.id.imageView1);
								iv.setImageResource(R.drawable.perme_thumb);
								FbUser user = MediaPlayerSingleton
										.getInstance().getProfileUser();
								if (user != null)
									iv.setImageBitmap(user.getAvatar_cover());
								// The same layout is reused with dislike art and text on the
								// own-entry button.
								b.setBackgroundResource(R.drawable.btn_list_dontlike);
								b.setText(getString(R.string.detail_notlike));
							}
							LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
							ll.setVisibility(View.VISIBLE);
							TextView tv = (TextView)layout.findViewById(R.id.textView1);
							tv.setVisibility(View.VISIBLE);
							AlertDialog.Builder builder;
							if (Build.VERSION.SDK_INT < 11) {
								builder = new Builder(FullPlayerActivity.this);
							}
							else {
								builder = new Builder(FullPlayerActivity.this,AlertDialog.THEME_HOLO_DARK);
							}
							builder.setView(layout);
							tv.setText(getString(R.string.friend_list_notlike_title));
							alert = builder.show();
							b.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									alert.dismiss();
									final Handler handler = new Handler() {

										public void handleMessage(Message msg) {
											if (pd != null) pd.dismiss();
											if (msg.arg1 == 0) {
												AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
												builder.setTitle("Attenzione")
												.setMessage((String)msg.obj)
												.setPositiveButton("Ok", null);
												
												builder.show();
											}
											else {
												Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
												
												try {
													AuthenticationProxy authManager = AuthenticationProxy.getInstance();
													TokenInfo tokenInfo = authManager.getToken();
													String token = tokenInfo.getToken();
													String myId = tokenInfo.getUserId();
														
													String tipo = "a";
													String isPublic = "Y";
													String idDir = "";
													if (audioDir != null) idDir = audioDir.getIdDir();
													String userId = data.get(currentIndex).getContentType();
													if (myId.compareTo(userId) == 0) isPublic = "N";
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
												} catch (Exception e) {}
												
												//prendo l'id del contenuto corrente e aggiorno il contatore
												FileElem curr = data.get(currentIndex);
												if (msg.arg1 == 1) {
													curr.setNotLike(curr.getNotLike() + 1);
												}
												else if (msg.arg1 == 2) {
													curr.setNotLike(curr.getNotLike() - 1);
												}
												else {
													curr.setLike(curr.getLike()-1);
													curr.setNotLike(curr.getNotLike() + 1);
												}
												likeBtn.setText(Integer.toString(curr.getLike()));
												nolikeBtn.setText(Integer.toString(curr.getNotLike()));
											}
										}
									};
									pd = ProgressDialog.show(FullPlayerActivity.this, null,getString(R.string.operation_loading));
									LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), data.get(currentIndex).getContentNumber(), false,false);
									task.execute();
									
								}
							});
						}
					
					}
				};
				// "N" asks for the dislike feed of the current track.
				GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), data.get(currentIndex).getContentNumber(), "N", false);
				task.execute();
			}
		});
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Pixel density used to turn the popup sizes in dp into pixels. For example, 160 at
        // density 1.5 gives a 240 px wide popup.
        final float scale = getResources().getDisplayMetrics().density;
        //condividi
        LinearLayout share = (LinearLayout) findViewById(R.id.shareLayoutInner);
        // One adapter is shared by the share, edit and search popups. Each menu replaces its rows
        // with setDataAndResources before showing it.
        final CustomDialogAdapter adapter = new CustomDialogAdapter(
				getApplicationContext(), 2);
        share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only one popup is kept: an open one is dismissed before the new one replaces the
				// window field.
				if (window != null && window.isShowing()) {
					window.dismiss();
				}
				View popup = inflater.inflate(R.layout.popup_dialog_music, null);
				window = new PopupWindow(FullPlayerActivity.this);
				window.setContentView(popup);
				window.setWidth((int)(scale * 160.0f));
				window.setHeight((int)(scale * 220.0f));
				window.setFocusable(true);
				// A transparent background, so only the popup layout's own art is drawn.
				window.setBackgroundDrawable(new PaintDrawable(0));
					
				ImageView iv = (ImageView)popup.findViewById(R.id.imageView1);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
	            // Moves the popup's pointer image so it lines up with the button it drops from.
	            lp.bottomMargin = (int)(-3*scale);
	            lp.leftMargin = (int)(12*scale);
	            iv.setLayoutParams(lp);

				List<String> list1 = new ArrayList<String>();
				list1.add(getString(R.string.give_item));
				list1.add(getString(R.string.suggest_item));
				list1.add(getString(R.string.facebook));
				list1.add(getString(R.string.twitter));
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.regala));
				list2.add(new Integer(R.drawable.consiglia));
				list2.add(new Integer(R.drawable.fb));
				list2.add(new Integer(R.drawable.tw));
				adapter.setDataAndResources(list1, list2);
				ListView list = (ListView)popup.findViewById(R.id.listView1);
				list.setAdapter(adapter);
				// The vertical offset is divided by the density. For example, at density 2 the
				// popup moves up 10 px, at density 1 by 20 px.
				window.showAsDropDown(v, -10, (int)(-20.0f/scale));
				window.update();
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						window.dismiss();
						String contentId = data.get(currentIndex).getContentNumber();
						// Positions follow the order the rows were added: 0 give, 1 suggest, 2
						// Facebook, 3 Twitter.
						if (position == 0) {
							manageGiveItem(contentId, 0);
						}
						else if (position == 1) {
							manageGiveItem(contentId, 1);
						}
						else if (position == 2) {
							manageShareFacebook(data.get(currentIndex));
						}
						else if (position == 3) {
							manageShareTwitter(data.get(currentIndex));
						}
					}
				});
			}
		});
       
        //aggiungi ai preferiti
        LinearLayout love = (LinearLayout) findViewById(R.id.loveLayoutInner);
        love.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Love toggles on the current track, and manageLoved decides add or remove from
				// isLoved.
				manageLoved(data.get(currentIndex));
			}
		});
        
        //modifica
        LinearLayout edit = (LinearLayout) findViewById(R.id.editLayoutInner);
        // The edit menu offers move, visibility, delete and comment, plus find-cover for the
        // user's own tracks.
        edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (window != null && window.isShowing()) {
					window.dismiss();
				}
				View popup = inflater.inflate(R.layout.popup_dialog_music, null);
				window = new PopupWindow(FullPlayerActivity.this);
				window.setContentView(popup);
				window.setWidth((int)(scale * 160.0f));
				window.setHeight((int)(scale * 240.0f));
				window.setFocusable(true);
				window.setBackgroundDrawable(new PaintDrawable(0));
					
				ImageView iv = (ImageView)popup.findViewById(R.id.imageView1);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
	            lp.bottomMargin = (int)(-3*scale);
	            lp.leftMargin = (int)(12*scale);
	            iv.setLayoutParams(lp);

				List<String> list1 = new ArrayList<String>();
				list1.add(getString(R.string.move_item));
				list1.add(getString(R.string.change_visibility));
				list1.add(getString(R.string.delete_item));
				list1.add(getString(R.string.comment_item));
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.sposta));
				list2.add(new Integer(R.drawable.pubblico));
				list2.add(new Integer(R.drawable.elimina));
				list2.add(new Integer(R.drawable.scrivi_commento_icn));
				
				SharedPreferences prefs = getSharedPreferences(
						"timcloud_prefs", 0);
				String myId = AuthenticationProxy.getSimpleUserId("");
				
				String currentSongUser = data.get(currentIndex).getContentType();
				
				//se la canzone e' mia e non e' nella cartella predefinita mostro l'opzione per la copertina
				if (audioDir != null && audioDir.getIdDir().equals("0") == false && myId.equals(currentSongUser)) {
					list1.add(getString(R.string.player_find_cover));
					list2.add(new Integer(R.drawable.ic_menu_set_as));
					window.setHeight((int)(scale * 280.0f));
				}
				
				adapter.setDataAndResources(list1, list2);
				ListView list = (ListView)popup.findViewById(R.id.listView1);
				list.setAdapter(adapter);
				window.showAsDropDown(v, -10, (int)(-20.0f/scale));
				window.update();
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						window.dismiss();
						String contentId = data.get(currentIndex).getContentNumber();
						
						// Position 4 exists only when the find-cover row was added above. Delete
						// asks for confirmation before calling the server.
						if (position == 0) {
							manageMoveItem(contentId);
						}
						else if (position == 1) {
							manageVisibility(contentId, data.get(currentIndex).getVisibility());
						}
						else if (position == 2) {
							AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
							builder.setTitle(R.string.content_delete_tit);
							builder.setMessage(R.string.content_delete_txt);
							builder.setNegativeButton(R.string.content_delete_cancel,null);
							builder.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									manageDeleteItem(data.get(currentIndex).getContentNumber());
								}
							});
							builder.show();
						}
						else if (position == 3) {
							manageCommentItem(data.get(currentIndex));
						}
						else if (position == 4) {
							manageFindCover();
						}
					}
				});
			}
		});
        
        //voglio anche io
        LinearLayout want = (LinearLayout) findViewById(R.id.wantLayoutInner);
        want.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards against an index left past the end after the list changed.
				if (currentIndex < data.size()) {
					String contentId = data.get(currentIndex).getContentNumber();
					manageWantIt(contentId);
				}
			}
		});
        
        //di piu
        LinearLayout more = (LinearLayout) findViewById(R.id.moreLayoutInner);
        more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageShowID(data.get(currentIndex).getContentNumber());
			}
		});
        
        // Hides the like and dislike counters when opened from the loved list or for another
        // user's content.
        if (getIntent().getBooleanExtra("fromLoved", false) || getIntent().getStringExtra("ownerUserId") != null) {
        	LinearLayout like = (LinearLayout) findViewById(R.id.likeLayout);
        	like.setVisibility(View.INVISIBLE);
        }
        
        final int[] dim = Utils.getDisplayMeasure(getApplicationContext());
        LinearLayout search = (LinearLayout) findViewById(R.id.searchLayoutInner);
        // The search menu offers more music by the same owner and, when the preference allows, by
        // the same artist or genre.
        search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (window != null && window.isShowing()) {
					window.dismiss();
				}
				View popup = inflater.inflate(R.layout.popup_dialog_music2, null);
				window = new PopupWindow(FullPlayerActivity.this);
				window.setContentView(popup);
				window.setWidth((int)(scale * 240.0f));
				window.setFocusable(true);
				window.setBackgroundDrawable(new PaintDrawable(0));
					
				ImageView iv = (ImageView)popup.findViewById(R.id.imageView1);
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
	            lp.bottomMargin = (int)(-3*scale);
	            lp.leftMargin = (int)(130*scale);
	            iv.setLayoutParams(lp);
			
				SharedPreferences preferences = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
				String myId = AuthenticationProxy.getSimpleUserId("");
				
				String currentSongUser = data.get(currentIndex).getContentType();
				String name;
				// The first row names the owner: "di" plus the profile first name or "MIA MUSICA"
				// for the user's own tracks, otherwise the contact's name.
				if (myId.equals(currentSongUser)) {
					FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
					if (user != null && user.getFirst_name() != null) {
						name = "di "+user.getFirst_name();
					}
					else {
						name = "MIA MUSICA";
					}
				}
				else {
					name = "di "+DetailMode.getContactNameFromId(getApplicationContext(), currentSongUser);
				}
				
				ImageView userPhoto = (ImageView) findViewById(R.id.userPhoto);
				// The first row's icon id is 0; the adapter gets the owner photo on screen to draw
				// there instead.
				adapter.setUserPhoto(userPhoto.getDrawable(), scale);
				
				List<String> list1 = new ArrayList<String>();
				list1.add(name);
				
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(0));
				
				// Records whether an artist row was added, because position 1 means artist when it
				// was and genre otherwise.
				boolean as = false;
				// Artist and genre rows appear only when the multipleUserSearchEnabled preference
				// is true and the field is not empty.
				boolean enableSearch = preferences.getBoolean("multipleUserSearchEnabled", false);
				if (enableSearch) {
					String artist = data.get(currentIndex).getArtista();
					if (artist != null && artist.length() > 0) {
						list1.add("di "+artist);
						list2.add(new Integer(R.drawable.mm_altroartista_icn));
						as = true;
					}
					String genere = data.get(currentIndex).getGenere();
					if (genere != null && genere.length() > 0) {
						list1.add(genere);
						list2.add(new Integer(R.drawable.mm_altrogenere_icn));
					}
				}
				
				// Height grows with the number of rows. For example, 3 rows at density 1.5 give
				// 1.5 × (110 + 180) = 435 px.
				int h = (int)(scale * (110+60*list1.size()));
				window.setHeight(h);
				
				adapter.setDataAndResources(list1, list2);
				ListView list = (ListView)popup.findViewById(R.id.listView1);
				list.setAdapter(adapter);
				window.showAsDropDown(v, (int)(-70*scale), (int)(-20.0f/scale));
				window.update();
				final boolean as2=as;
				// Position 2 exists only when both the artist and genre rows were added, so it
				// always means genre.
				list.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						window.dismiss();
						if (position == 0) {
							manageUserClick();
						}
						else if (position == 1) {
							if (as2) manageArtistClick();
							else manageGenreClick();
						}
						else if (position == 2) {
							manageGenreClick();
						}
					}
				});
				
				
			}
		});
        
        final ImageView album = (ImageView)findViewById(R.id.album_cover_detail);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)album.getLayoutParams();
        // Narrow screens get a smaller, centered cover. 320 px gives 106 px with a 30 px top
        // margin, and 240 px gives 80 px with a 10 px margin. Wider screens use three fifths, for
        // example 432 px on 720 px.
        if (dim[0] < 330) {
        	lp.width = dim[0]/3;
			lp.height = dim[0]/3;
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Passing 0 removes CENTER_IN_PARENT from the layout params, so the horizontal
			// centring and top margin take effect.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,0); //elimino
			if (dim[0] < 300) lp.topMargin = 10;
			else lp.topMargin = 30;
        }
        else {
        	lp.width = dim[0]*3/5;
			lp.height = dim[0]*3/5;
        }
        album.setLayoutParams(lp);
        
        final Button cover = (Button)findViewById(R.id.findCover);
        cover.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageFindCover();
			}
		});
        
        // A long press reaches the cover search when the button is hidden, under the same
        // ownership and collection conditions as the edit menu row.
        album.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences prefs = getSharedPreferences(
						"timcloud_prefs", 0);
				String myId = AuthenticationProxy.getSimpleUserId("");
				String currentSongUser = data.get(currentIndex).getContentType();
				if (cover.getVisibility() == View.GONE && audioDir != null && audioDir.getIdDir().equals("0") == false && myId.equals(currentSongUser)) {
					manageFindCover();
				}
				return false;
			}
		});
    }
	
	/**
	 * Picks a search term in this order: album title, then artist, then song title, then
	 * normalised title. The blocking SeekACover.search runs on a worker thread, and the UI steps
	 * are posted through mHandler. The chosen image is uploaded to the collection and becomes the
	 * album cover.
	 */
	private void manageFindCover() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String search;
				String album = data.get(currentIndex).getAlbumTitle();
				// An empty album title falls through to the artist, but an empty artist string is
				// still used as the term.
				if (album != null && album.length() > 0) {
					search = album;
				}
				else {
					String artist = data.get(currentIndex).getArtista();
					if (artist != null) {
						search = artist;
					}
					else {
						String name;
						if (data.get(currentIndex).getTitoloSong() != null) {
							name = data.get(currentIndex).getTitoloSong();
						}
						else {
							name = data.get(currentIndex).getTitleNormalized();
						}
						search = name;
					}
				}
				
				// Dialogs must be shown from the main thread, so both showing and dismissing pd go
				// through mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.albumlistactivity_loading), true);
					}
				});
				
				List<String> covers = SeekACover.search(search);
				mHandler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						
					}
				});
		        
				// With no results, only a toast is shown and no chooser dialog is built.
				if (covers.size() == 0) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Nessuna copertina disponibile", Toast.LENGTH_LONG).show();
						}
					});
					
				}
				else {
					// The chooser's view tree is built on this worker thread; only showing it is
					// posted to the main thread.
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = layoutInflater.inflate(R.layout.cover_layout, null);
					layout.setBackgroundColor(Color.rgb(47, 47, 47));
					int[] dim = Utils.getDisplayMeasure(getApplicationContext());
					layout.setMinimumWidth(dim[0] * 4 / 5);
					// Each cell is 4/15 of the screen width, so three columns fill the 4/5-wide
					// dialog. For example, 192 px each on a 720 px screen.
					int width = dim[0] * 4 / 15;
					TextView tv = (TextView)layout.findViewById(R.id.textView1);
					tv.setText("Scegli una nuova copertina");
					GridView grid = (GridView)layout.findViewById(R.id.gridView1);
					grid.setNumColumns(3);
					CoverAdapter adapter = new CoverAdapter(covers, FullPlayerActivity.this.getApplicationContext(), width);
					grid.setAdapter(adapter);
					grid.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// The chooser dialog is closed and cleared before the upload starts.
							alert.dismiss();
							alert = null;
							CoverElem elem = (CoverElem)view;
							// The chosen cell's URL is mapped to the local file
							// GalleryImageSingleton cached for it. That file is what gets
							// uploaded.
							final String path = GalleryImageSingleton.getInstance().getFilePath(elem.getCoverUrl());
							final Handler uploadHandler = new Handler() {

								public void handleMessage(Message message) {
									if (pd != null && pd.isShowing()) {
										pd.dismiss();
									}
									// arg1 0 shows the error in a dialog. arg1 1 stores the
									// returned URL and the decoded, resized bitmap on audioDir,
									// redraws the cover and sets result 10 for the caller. Other
									// values show a toast.
									switch (message.arg1) {
									case 0:
										AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
										builder.setTitle(getString(R.string.uploadactivity_titlealert_txt))
				                		.setMessage((String)message.obj)
				                		.setPositiveButton("OK", null);
										builder.show();
										break;
									case 1:
										Utils.log(">>>> upload ok");
										try {
											String url = (String)message.obj;
											audioDir.setThumbnailUrl(url);
											audioDir.setCover(audioDir.resizeImage(TimCloudBitmapFactory.decodeFile(path)));
											audioDir.setHasCover();
											
											manageSongOwnerPhoto(currentIndex);
										}
										catch (Exception e) {
											e.printStackTrace();
										}
										setResult(10);
										break;
									default:
										Utils.log(">>>> errore upload");
					            		String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
					            		if((String)message.obj != null){
					            			msgTxt = (String)message.obj;
					            		}
					            		Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
					            		break;
									}
								}
							};
							String idRaccolta = "";
							if (audioDir != null) {
								idRaccolta = audioDir.getIdDir();
							}
							pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.albumlistactivity_loading), true);
							UploadTask task = new UploadTask(uploadHandler, null, 
									getApplicationContext(), path, null, "i", false, null, idRaccolta, "", "A", true);
				            task.execute();
						}
					});
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder;
							if (Build.VERSION.SDK_INT < 11) {
								builder = new Builder(FullPlayerActivity.this);
							}
							else {
								builder = new Builder(FullPlayerActivity.this,AlertDialog.THEME_HOLO_DARK);
							}
							builder.setView(layout);
							alert = builder.show();
						}
					});
					
				}
			}
		});
		t.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the popup's content rectangle closes it; the touch is still passed on to
		// the activity.
		if (window != null && window.isShowing()) {
			float x = event.getX();
			float y = event.getY();
			Rect r = new Rect();
			View v = window.getContentView();
			v.getHitRect(r);
	        if (!r.contains((int)x,(int)y)) {
	        	window.dismiss();
	        }  
		}
		return super.onTouchEvent(event);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending Twitter loading timeout so it cannot fire after the screen is gone.
        if (timer != null) timer.cancel();
        // Undoes any addObserver made in loadCoverImg, so the singleton stops calling update() on
        // this activity.
        GalleryImageSingleton.getInstance().deleteObserver(this);
        try {
        	// Saves whether the service is still playing into the shared preferences. Any failure,
        	// such as an unbound service, skips the save.
        	boolean playing = remoteService.isPlaying();
        	SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("playing", playing);
			Utils.log("#player -> playing = "+playing);
			editor.commit();
		} 
        catch (Exception e) {
		}
        
        // Unbinding does not stop a service that was also started with startService.
        if (conn != null) unbindService(conn);
    }
	
	@Override
    protected void onStart() {
		super.onStart();
		// Both panels get the same randomly chosen blurred background each time the activity
		// starts.
		int res_id = Utils.getRandomBlurredMusicBg(getResources(), getPackageName());
		LinearLayout main = (LinearLayout) findViewById(R.id.music_detail_layout);
		main.setBackgroundResource(res_id);
		LinearLayout main_detail = (LinearLayout) findViewById(R.id.song_detail_layout);
		main_detail.setBackgroundResource(res_id);
	}
	
	@Override
    public void onBackPressed() {
        // From the playlist panel, back slides to the detail panel instead of leaving. From the
        // detail panel, an open popup is closed first, and only the next back press leaves.
        if (songDetailVisible) {
            if (window != null && window.isShowing()) {
                window.dismiss();
            }
            else {
                super.onBackPressed();
                overridePendingTransition(0, R.anim.slide_out_top);
            }
        }
        else {
            switcher.setInAnimation(SideAnimations.inFromLeftAnimation());
            switcher.setOutAnimation(SideAnimations.outToRightAnimation());
            switcher.showPrevious();
            songDetailVisible = true;
            ((LinearLayout)findViewById(R.id.playlistLayoutInner)).setBackgroundResource(R.drawable.music_playlist_selector);
        }
    }
	
	/**
	 * Marks the tapped row as waiting and disables the list so further taps wait until
	 * startSongHandler re-enables it. A worker thread then pushes the list if needed, clears the
	 * flags of the other rows and asks the service to play the position.
	 */
	private void onItemClick(final int position, FileElem el) {
		el.setWaiting(true);
		songs.setEnabled(false);
		pb.setVisibility(View.VISIBLE);
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					// Only the first play pushes the list; sendListToService then sets
					// sendPlaylist to true.
					if (!sendPlaylist) sendListToService();
					int i = 0;
					for (FileElem ob : data) {
						if (i != position) {
							ob.setPlaying(false);
							ob.setWaiting(false);
						}
						i++;
					}
					remoteService.playNr(position);
					// isPlaying is set as soon as playNr returns; the progress broadcasts confirm
					// it later.
					isPlaying = true;
					startSongHandler.sendEmptyMessage(0);
				}
				catch (RemoteException e) {
					Utils.log("FullPlayerActivity:  Errore play track nr:"+position+" - error:"+e);
					startSongHandler.sendEmptyMessage(1);
				}
			}
		});
		t.start();
	}
	
	 /**
	  * Loads all tracks by the current artist and rebuilds the playlist: the current track first,
	  * then the fetched tracks without duplicate links and without the current one if it comes
	  * first, up to 100. The new list is pushed to the service with index 0 and the playlist panel
	  * is shown.
	  */
	 public void manageArtistClick() {
	    	FileElem currSong = data.get(currentIndex);
	    	final Handler handler = new Handler() {
	    		public void handleMessage(Message msg) {
	    			pd.dismiss();
	            	switch (msg.arg1) {
	            		case 1:
	            			Utils.log(">>>> get corretamente");
	            			ArrayList<FileElem> newdata = (ArrayList<FileElem>) msg.obj;
	            			Utils.log("dir caricate:" + newdata.size());
	            			FileElem currElem = data.get(currentIndex);
	            			// The current track keeps its playing state across the rebuild, so its
	            			// row still shows as playing at position 0.
	            			if (isPlaying) {
	            				currElem.setPlaying(true);
	            				currElem.setWaiting(false);
	            			}
	            			data.clear();
	                        data.add(currElem);
	                        
	                        //rimuovo i duplicati
	                        ArrayList<Integer> removeIndexes = new ArrayList<Integer>();
	                        if (newdata.size() > 0) {
		                        HashMap<String, String> map = new HashMap<String, String>();
		                        for (int i = 0; i < newdata.size(); i++) {
		            				String url = newdata.get(i).getLink();
		            				if (map.get(url) != null) {
		            					removeIndexes.add(i);
		            				}
		            				else map.put(url, url);
		            			}
		                        for (int j = 0; j < removeIndexes.size(); j++) {
		                        	int index = removeIndexes.get(j);
		                        	newdata.remove(index - j);
		                        }
	                        
		                        // Only the first fetched item is compared with the current track;
		                        // a match further down stays in the list.
		                        FileElem first = newdata.get(0);
		                        if (currElem.getLink().equals(first.getLink())) {
		                        	newdata.remove(0);
		                        }
	                        }
	                        
	                        // Caps the added tracks at 100, so data ends with at most 101 entries
	                        // including the current one.
	                        if (newdata.size() < 100) data.addAll(newdata);
	                        else {
	                        	for (int i = 0; i < 100; i++) {
	                        		data.add(newdata.get(i));
	                        	}
	                        }
	            			currentIndex = 0;
	            			AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, true);
	                        songs.setAdapter(adapter);
	                        // The service gets the new list and then index 0, which is where the
	                        // current track now sits.
	                        sendListToService();
	            			try { remoteService.setCurrentIndex(currentIndex); }
	            			catch (RemoteException e) {}
	            			
	            			//mostro la lista finale
	            			showPlaylist();
	            			LinearLayout playlist = (LinearLayout)findViewById(R.id.playlistLayoutInner);
	            			playlist.setBackgroundResource(R.drawable.music_tornacd_selector);
	            		break;
	            		case 2:
	            			Utils.log(">>>> get corretamente zero elems");
	            			Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_no_file), Toast.LENGTH_LONG).show();
	            			break;
	            		default:
	            			Utils.log(">>>> Errore get albums");
	            			String msgTxt = (String)msg.obj;

	              		  if(msgTxt == null)
	              		  {
	              			  msgTxt = getString(R.string.albumlistactivity_no_file_cartelle);
	              		  }
	                      AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
	                      builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
	                      .setMessage(msgTxt)
	                      .setCancelable(true)
	                      .setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                           }
	                      });
	                      builder.create().show();
	                      break;
	            	}
	    		}
	    	};
	    	// With no artist on the current track, nothing is requested and no loading dialog
	    	// appears.
	    	if (currSong != null && currSong.getArtista() != null) {
	    		pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.albumlistactivity_loading), true);
	    		GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(handler, getApplicationContext(), null, null, currSong.getArtista(), false,"X");
				task.execute();
	    	}
			
	    }
	 
	 private void manageGenreClick() {
	    	// With count set to 1, the userId passed to each per-song query below stays null.
	    	count = 1;
	        SharedPreferences prefs = getSharedPreferences("timcloud_prefs",0);
	        String myId = AuthenticationProxy.getSimpleUserId("");
	        final String id = myId;
	    	FileElem currSong = data.get(currentIndex);
	    	final Handler searchHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.arg1) {
					case 1:
						// This local list shadows the field `data`; it holds the genre search
						// results, not the playlist.
						ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;
						musicList.clear();
						HashMap<String, FileElem> map = new HashMap<String, FileElem>(); 
						for (int i = 0; i < data.size(); i++) {
							FileElem item = data.get(i);
							// Results are grouped by title and artist joined with "&&&". Tracks
							// sharing both collapse to the last one seen, so each pair gets one
							// query. For example, two copies of the same song cause one request.
							String key = item.getTitoloSong() + "&&&"+ item.getArtista();
							map.put(key, item);
						}
						// The counter is set to the number of queries before they start, so
						// musicHandler can tell when the last reply arrives.
						albumArtistCount = map.size();
						
						Iterator<String> iter = map.keySet().iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							FileElem item = map.get(key);
							String userId = null;
							if (count == 0)
								userId = id;
							GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(musicHandler, getApplicationContext(),
											userId, item.getTitoloSong(), item.getArtista(), false,"X");
							try {
								task.execute();
							} catch (Exception e) {
								// A query that fails to start still counts as finished, so the
								// counter can still reach zero.
								albumArtistCount--;
								e.printStackTrace();
								
							}
						}
						
						break;
					case 2:
						// Result 2 means the search found nothing, and the loading dialog started
						// below is closed with a message.
						if (pd != null) pd.dismiss();
						Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_no_file), Toast.LENGTH_LONG).show();
						break;
					default:
						if (pd != null) pd.dismiss();
						Builder builder2 = new AlertDialog.Builder(FullPlayerActivity.this);
						builder2.setTitle("Attenzione")
						.setMessage((String)msg.obj)
						.setPositiveButton("Ok", null);
						builder2.show();
						break;
					}
				}
	    	};
	    	if (currSong != null && currSong.getGenere() != null) {
	    		pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.albumlistactivity_loading), true);
	    		SearchTask task = new SearchTask(searchHandler, getApplicationContext(), null, "A", "A", currSong.getGenere(), "G", false,"X");
				task.execute();
	    	}
	    }
	 
	 /**
	  * Loads the owner's audio (the owner id read from getContentType) and rebuilds the playlist
	  * with the current track first. Unlike the artist path, it keeps every fetched item and sets
	  * no 100-track cap.
	  */
	 private void manageUserClick() {
	    	FileElem currSong = data.get(currentIndex);
	    	Handler handler = new Handler() {
	    		public void handleMessage(Message msg) {
	    			dismissLoading();
	            	switch (msg.arg1) {
	            		case 1:
	            			Utils.log(">>>> get corretamente");
	            			ArrayList<FileElem> newdata = (ArrayList<FileElem>) msg.obj;
	            			Utils.log("dir caricate:" + newdata.size());
	            			FileElem currElem = data.get(currentIndex);
	            			if (isPlaying) {
	            				currElem.setPlaying(true);
	            				currElem.setWaiting(false);
	            			}
	            			data.clear();
	                        data.add(currElem);
	                        
	                        // Drops the first fetched item only if it has the same link as the
	                        // current track, so the current track does not appear twice at the
	                        // top.
	                        if (newdata.size() > 0) {
		                        FileElem first = newdata.get(0);
		                        if (currElem.getLink().equals(first.getLink())) {
		                        	
		                        	newdata.remove(0);
		                        }
	                        }
	                        
	                        data.addAll(newdata);
	            			currentIndex = 0;
	            			// The new list spans collections, so audioDir is cleared. Later cache
	            			// invalidations then send an empty collection id, and covers fall back
	            			// to each track's own thumbnail.
	            			audioDir = null;
	            			AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, true);
	                        songs.setAdapter(adapter);
	                        sendListToService();
	            			try { remoteService.setCurrentIndex(currentIndex); }
	            			catch (RemoteException e) {}
	            			
	            			//mostro la lista finale
	            			showPlaylist();
	            			((LinearLayout)findViewById(R.id.playlistLayoutInner)).setBackgroundResource(R.drawable.music_tornacd_selector);
	            		break;
	            		case 2:
	            			Utils.log(">>>> get corretamente zero elems");
	            			Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_no_file), Toast.LENGTH_LONG).show();
	            			break;
	            		default:
	            			Utils.log(">>>> Errore get albums");
	            			String msgTxt = (String)msg.obj;

	              		  if(msgTxt == null)
	              		  {
	              			  msgTxt = getString(R.string.albumlistactivity_no_file_cartelle);
	              		  }
	                      AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
	                      builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
	                      .setMessage(msgTxt)
	                      .setCancelable(true)
	                      .setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                           }
	                      });
	                      AlertDialog alert = builder.create();
	                      alert.show();
	                      break;
	            	}
	    		}
	    	};
	    	// Nothing is requested when the track has no owner id.
	    	if (currSong != null && currSong.getContentType() != null) {
	    		showLoading();
	    		GetItemsByFriendTask task = new GetItemsByFriendTask(handler, getApplicationContext(), currSong.getContentType(), "A", "19");
	    		task.execute();
	    	}
	    }

	 	/**
	 	 * Merges the tracks collected by the genre queries into the playlist, in the same way as
	 	 * the artist path: current track first, duplicate links removed, the current track skipped
	 	 * if it leads, and at most 100 added. With nothing collected, it shows a "no results"
	 	 * toast.
	 	 */
	 	protected void manageMusicSearch() {
	 		if (pd != null) pd.dismiss();
	 		if (musicList.size() > 0) {
	 			FileElem currElem = data.get(currentIndex);
	 			if (isPlaying) {
    				currElem.setPlaying(true);
    				currElem.setWaiting(false);
    			}
	 			data.clear();
                data.add(currElem);
                
                ArrayList<Integer> removeIndexes = new ArrayList<Integer>();
                
                HashMap<String, String> map = new HashMap<String, String>();
                int i = 0;
                for (i = 0; i < musicList.size(); i++) {
    				String url = musicList.get(i).getLink();
    				if (map.get(url) != null) {
    					removeIndexes.add(i);
    				}
    				else map.put(url, url);
    			}
                // Removing at index - j accounts for the shift from earlier removals, as in
                // manageArtistClick.
                for (int j = 0; j < removeIndexes.size(); j++) {
                	int index = removeIndexes.get(j);
                	musicList.remove(index - j);
                }
                if (musicList.size() > 0) {
                    FileElem first = musicList.get(0);
                    if (currElem.getLink().equals(first.getLink())) {
                    	musicList.remove(0);
                    }
                }
                if (musicList.size() > 100) {
                	for (i = 0; i < 100; i++) {
                		data.add(musicList.get(i));
                	}
                }
                else { 
                	data.addAll(musicList); 
                }
                currentIndex = 0;
    			AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, true);
                songs.setAdapter(adapter);
                sendListToService();
    			try { remoteService.setCurrentIndex(currentIndex); }
    			catch (RemoteException e) {}
    			
    			//mostro la lista finale
    			showPlaylist();
    			((LinearLayout)findViewById(R.id.playlistLayoutInner)).setBackgroundResource(R.drawable.music_tornacd_selector);
	 		}
	 		else {
	 			Toast.makeText(getApplicationContext(), getString(R.string.search_no_result), Toast.LENGTH_LONG).show();
	 		}
		}

	 	/**
	 	 * Every reply, success or failure, decrements albumArtistCount, and the merge runs when it
	 	 * reaches zero. For example, three queries answering ok, fail, ok count 2, 1, 0 and then
	 	 * merge.
	 	 */
	 	private final Handler musicHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				if (msg.arg1 == 0) {
					albumArtistCount--;
					if (albumArtistCount == 0) {
						manageMusicSearch();
					}
				}
				else {
					ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;
					if (data != null) {
						// Results from several queries are appended to the same list before the
						// merge reads it.
						synchronized (musicList) {
							musicList.addAll(data);
						}
					}
					
					albumArtistCount--;
					if (albumArtistCount == 0) {
						manageMusicSearch();
					}
				}
				
			}
		};
		
	private void bindService() {
		// A second call after binding only logs, so the activity holds one binding.
		if (conn == null) {
			conn = new PlayerRemoteServiceConnection();
			Intent i = new Intent();
			// The service is addressed by explicit package and class name. BIND_AUTO_CREATE
			// creates it if it is not running.
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
			bindService(i, conn, Context.BIND_AUTO_CREATE);
			Utils.log("FullPlayerActivity: bindService: conn:" + conn);
		}
		else {
			Utils.log("FullPlayerActivity: bindService: Already bound");
		}
	}

	
	class PlayerRemoteServiceConnection implements ServiceConnection {

		
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// Wraps the binder in the generated AIDL proxy. Every later remote call goes through
			// it and may throw RemoteException.
			remoteService = IAudioPlayerService.Stub.asInterface(boundService);
			//carico i dati
			if (data.size() == 0) {
				try {
					int count = remoteService.getPlaylistCount();
					for (int i = 0; i < count; i++) {
						List<String> list = remoteService.getCurrentSongInfo(i);
						//track, titleSong, trackLinkUrl, trackDuration,trackBitRate, trackArtist, trackType
						if (list.size() == 7) {
							FileElem item = new FileElem(getApplicationContext());
							item.setTitle(list.get(0));
							item.setTitoloSong(list.get(1));
							item.setLink(list.get(2));
							item.setDurata(list.get(3));
							item.setBitrate(list.get(4));
							item.setArtista(list.get(5));
							item.setContentType(list.get(6));
							data.add(item);
						}
					}
					// The view is filled from the service's current index, not the intent's,
					// because the service owns the rebuilt list.
					currentIndex = remoteService.getCurrentIndex();
					manageSongDetailInfo(currentIndex);
					manageSongOwnerPhoto(currentIndex);
				} catch (RemoteException e) { }
			}
			
			//inizializzo alcuni dati
			try {
				if (remoteService.isDownloadCacheComplete()) {
					songProgressDetail.setSecondaryProgress(100);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//in caso di nuovi parametri invio la playlist
			if (sendPlaylist || fromPerMePlay) {
				sendListToService();
				try {
					remoteService.sendBaseUrl(Utils.getContentBaseUrl());
				} catch (RemoteException e) { }
				pb.setVisibility(View.VISIBLE);
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try { remoteService.playNr(currentIndex); }
						catch (RemoteException e) { }
					}
				});
				t.start();
			}
			
			// Opened from the notification: the display follows whatever track the service is on.
			if (fromNotification) {
				try {
					currentIndex = remoteService.getCurrentIndex();
					manageSongDetailInfo(currentIndex);
					manageSongOwnerPhoto(currentIndex);
				} catch (Exception e) {}
			}
			
			// With nothing to show even after the service, it cancels notification 10001 and
			// closes the screen.
			if (data == null || data.size() == 0) {
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(10001);
				finish();
			}
			
			// The spinner stays visible only when the caller passed showProgress; otherwise it is
			// hidden once connected.
			boolean showProgress = getIntent().getBooleanExtra("showProgress", false);
			if (!showProgress) pb.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			
		}
		
	}
	
	private void startService() {
		Intent i = new Intent();
		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
		// Uses the same explicit component as bindService so the started and bound instance is the
		// same service.
		FullPlayerActivity.this.startService(i);
	}
	
	/**
	 * Replaces the service playlist with data in order. Each song's thumbnail falls back to the
	 * album's, and a null link is set to "" on the FileElem itself. A song whose add call fails is
	 * skipped, then setPlaylistChanged is sent, and sendPlaylist becomes true even if remote calls
	 * failed.
	 */
	private void sendListToService() {
		try {
			remoteService.emptyPlaylist();
			for (FileElem fileMusic : data) { 
				try {
					String thumb = fileMusic.getThumbnail();
					if (thumb == null && audioDir != null) thumb = audioDir.getThumbnailUrl();
					
					if (fileMusic.getLink() == null) fileMusic.setLink("");
					
					remoteService.addPlaylistSong(fileMusic.getTitle(), fileMusic.getTitoloSong(), fileMusic.getLink(), 
							fileMusic.getDurata(), fileMusic.getBitrate(), fileMusic.getArtista(), fileMusic.getContentType(), thumb);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			remoteService.setPlaylistChanged();
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		sendPlaylist = true;
	}
	
	public void showPlaylist() {
		// Acts only from the detail panel, so repeated calls do not slide past the playlist.
		if (songDetailVisible) {
			songDetailVisible = false;
			switcher.setInAnimation(SideAnimations.inFromRightAnimation());
			switcher.setOutAnimation(SideAnimations.outToLeftAnimation());
			switcher.showNext();
			
			//inizializzo correttamente i valori
			for (int i = 0; i < data.size(); i++) {
				final FileElem item = data.get(i);
				if (i == currentIndex) {
					item.setPlaying(true);
	    			item.setWaiting(false);
				}
				else {
					item.setPlaying(false);
	    			item.setWaiting(false);
				}
			}
			
			songs.invalidateViews();
		}
	}
	
	/**
	 * Fills the detail view for the index, which also sets currentIndex, then slides back to the
	 * detail panel.
	 */
	private void showSongDetail(int index) {
        songDetailVisible = true;
        manageSongDetailInfo(index);
        manageSongOwnerPhoto(index);
        switcher.setInAnimation(SideAnimations.inFromLeftAnimation());
        switcher.setOutAnimation(SideAnimations.outToRightAnimation());
        switcher.showPrevious();
    }
	
	private void manageSongDetailInfo(int index) {
        // An out-of-range index changes nothing, including currentIndex.
        if (data != null && index >= 0 && index < data.size()) {
            currentIndex = index;
            TextView albumNameDetail = (TextView) findViewById(R.id.album_name_detail);
	        TextView albumArtistaDetail = (TextView) findViewById(R.id.album_artista_detail);
	        TextView playingTrackName = (TextView) findViewById(R.id.playingTrackName);
	        // The album title is shown upper-case, with "Musica" when missing. The track name
	        // falls back to the normalised title when the song title is null.
	        if (data.get(index).getAlbumTitle() != null) albumNameDetail.setText(data.get(index).getAlbumTitle().toUpperCase());
	        else albumNameDetail.setText("Musica");
	        if (data.get(currentIndex).getArtista() != null)
	        	albumArtistaDetail.setText(data.get(currentIndex).getArtista());
	        else albumArtistaDetail.setText("");
	        if (data.get(currentIndex).getTitoloSong() != null) playingTrackName.setText(data.get(currentIndex).getTitoloSong());
	        else playingTrackName.setText(data.get(currentIndex).getTitleNormalized());
        }
    }
	
	/**
	 * Marks only the row at idSel as playing and clears waiting everywhere. For example, idSel -1,
	 * or one past the end, leaves every row not playing.
	 */
	private void updateDataList(int idSel) {
		int i = 0;
		for (FileElem ob : data) {
			if (i != idSel) {
				ob.setPlaying(false);
				ob.setWaiting(false);
			}
			else {
				ob.setPlaying(true);
				ob.setWaiting(false);
			}
			i++;
		}
		songs.invalidateViews();
	}
	
	/**
	 * Called when the service broadcasts that it is ready for a playlist; it only closes a loading
	 * dialog if one is showing.
	 */
	private void getReady() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
/**
 * For a valid index, sets currentIndex and shows who owns the track. For one's own tracks it shows
 * the profile avatar and the share and edit actions; for others, their cached photo and name plus
 * "want". It then chooses the cover art and the find-cover button, applies like counts from
 * extras, and works out whether the track is loved.
 */
private void manageSongOwnerPhoto(int index) {
        
        if (data != null && index >= 0 && index < data.size()) {
            currentIndex = index;

            ImageView userPhoto = (ImageView) findViewById(R.id.userPhoto);
            TextView userNameTV = (TextView) findViewById(R.id.owner_name);
            ImageView loveImage = (ImageView)findViewById(R.id.love_imageView);
        
            boolean isAPresent = false;
            String currentSongUser = data.get(index).getContentType();
            // When opened from PerMe with an ownerUserId extra, that id replaces the track's
            // owner. isAPresent then hides the love and search actions further down.
            if (getIntent().getBooleanExtra("fromPerMe", false)) {
            	String val = getIntent().getStringExtra("ownerUserId");
            	if (val != null) {
            		currentSongUser = val;
            		isAPresent = true;
            	}
            }
            
            // ottengo il contentId della canzone che sto per settare
            String currentSongId = data.get(index).getContentNumber();
            
            //share, love, edit, want
            LinearLayout share = (LinearLayout)findViewById(R.id.shareLayout);
            LinearLayout love = (LinearLayout) findViewById(R.id.loveLayoutInner);
            LinearLayout edit = (LinearLayout)findViewById(R.id.editLayout);
            LinearLayout want = (LinearLayout) findViewById(R.id.wantLayout);
            LinearLayout search = (LinearLayout) findViewById(R.id.searchLayout);

            SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
            String myId = AuthenticationProxy.getSimpleUserId("");
            // With no owner id, the photo, name and action visibility are left as they were.
            if (currentSongUser != null) {
                if (myId.equals(currentSongUser)) {
                	FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
                	if (user != null) {
                		userPhoto.setImageBitmap(user.getAvatar_cover_noframe());
                	}
                	else userPhoto.setImageResource(R.drawable.mycloud_avatar_image);
                	share.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    want.setVisibility(View.GONE);
                    userNameTV.setText(getString(R.string.albumlistactivity_la_mia_musica));
                } else {
                	String coverUrl = DetailMode.getPhotoUrlFromId(currentSongUser);
                	BitmapDrawable bd = (BitmapDrawable) GalleryImageSingleton.getInstance().getCover(coverUrl);
                	if (bd != null) {
                		try {
	            			// A contact's cached photo is resized to 81×81, drawn onto a new ARGB
	            			// bitmap and scaled down to 70×70 for the owner slot. Any failure
	            			// leaves the previous image.
	            			Bitmap pick = Utils.resizeBitmap(bd.getBitmap(), 81, 81);
	            			Bitmap finalBitmap = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
	            			Canvas kanvasi = new Canvas(finalBitmap);
	            			kanvasi.drawBitmap(pick, 0, 0, null);
	            			Bitmap res = Bitmap.createScaledBitmap(finalBitmap, 70, 70, true);
	            			userPhoto.setImageBitmap(res);
                		}
            			catch (Exception e) { e.printStackTrace(); }
				    }
                	else {
                		userPhoto.setImageResource(R.drawable.mycloud_avatar_image);
                	}
                    
                    String name = DetailMode.getContactNameFromId(getApplicationContext(), currentSongUser);
                    userNameTV.setText(name);
                    
                    share.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);
                    if (getIntent().getBooleanExtra("fromPerMe", false)) {
                    	want.setVisibility(View.GONE);
                    }
                    else {
                    	want.setVisibility(View.VISIBLE);
                    }
                }
            }
    
            ImageView albumCoverDetail = (ImageView) findViewById(R.id.album_cover_detail);
            Button cover = (Button)findViewById(R.id.findCover);
            String thumbUrl = data.get(index).getThumbnail();
            // The track's own thumbnail comes first. Next is the album's cover, with the find
            // button shown only if the album has no cover set yet. Last is a placeholder, with the
            // button shown only when an album exists.
            if (thumbUrl != null) {
            	albumCoverDetail.setImageBitmap(loadCoverImg(thumbUrl));
            	cover.setVisibility(View.GONE);
            }
            else if (audioDir != null && audioDir.getCover() != null) {
            	albumCoverDetail.setImageBitmap(loadCoverImg(audioDir.getThumbnailUrl()));
            	
            	if (audioDir.getHasCover()) {
            		cover.setVisibility(View.GONE);
            	}
            	else {
            		cover.setVisibility(View.VISIBLE);
            	}
            }
            else {
            	albumCoverDetail.setImageResource(R.drawable.cover_placeholder);
            	if (audioDir == null) {
            		cover.setVisibility(View.GONE);
            	}
            	else cover.setVisibility(View.VISIBLE);
            }
            
            // Whatever was chosen above, the find-cover button is hidden for other people's tracks
            // and in both PerMe flows.
            if (myId.equals(currentSongUser) == false || getIntent().getBooleanExtra("fromPerMe", false) || getIntent().getBooleanExtra("fromPerMePlay", false)) {
            	cover.setVisibility(View.GONE);
            }
            
            // These extras are read on every call, so a value other than -1 is written onto
            // whichever track is being shown.
            fromPerMeLike = getIntent().getIntExtra("fromPerMeLike", -1);
            fromPerMeNotLike = getIntent().getIntExtra("fromPerMeNotLike", -1);
            
            Button likeBtn = (Button) findViewById(R.id.likeButton);
            if (fromPerMeLike == -1) likeBtn.setText(Integer.toString(data.get(currentIndex).getLike()));
            else {
            	likeBtn.setText(Integer.toString(fromPerMeLike));
            	data.get(currentIndex).setLike(fromPerMeLike);
            }
            Button nolikeBtn = (Button) findViewById(R.id.nolikeButton);
            if (fromPerMeNotLike == -1) nolikeBtn.setText(Integer.toString(data.get(currentIndex).getNotLike()));
            else {
            	nolikeBtn.setText(Integer.toString(fromPerMeNotLike));
            	data.get(currentIndex).setNotLike(fromPerMeNotLike);
            }
            
            boolean trovato = false;
            
            // The track counts as loved when its content number matches an entry in the
            // singleton's loved playlist. A null content number never matches.
            ArrayList<FileElem> list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
            
    		for (int i = 0; i < list.size(); i++) {
    			final FileElem el = list.get(i);
    			if (currentSongId != null && currentSongId.equals(el.getContentNumber())) {
    				trovato = true;
    				break;
    			}
    		}
    		
    		if (trovato) {
    			isLoved = true;
    			love.setVisibility(View.VISIBLE);
    			loveImage.setVisibility(View.VISIBLE);
    			love.setBackgroundResource(R.drawable.music_unlove_selector);
    		}
    		else {
    			isLoved = false;
    			love.setVisibility(View.VISIBLE);
    			loveImage.setVisibility(View.GONE);
    			love.setBackgroundResource(R.drawable.music_love_selector);
    		}
    		
    		if (isAPresent) {
    			love.setVisibility(View.GONE);
    			search.setVisibility(View.GONE);
    		}
    		
    		// The love action is offered only for the user's own tracks.
    		if (myId.equals(currentSongUser) == false) love.setVisibility(View.GONE); //solo per le canzoni dell'utente
    		
        }
        
    }
	
	private Bitmap loadCoverImg(String myUrl) {
        Bitmap bitmap;
        // The track's album name is used, or the collection's name when the track has none.
        String name = data.get(currentIndex).getAlbumName();
    	if (name == null && audioDir != null) name = audioDir.getNomeAlbum();
        // Tracks in the default music collection always get the built-in default thumbnail instead
        // of a downloaded cover.
        if (name != null && name.equalsIgnoreCase(getString(R.string.default_music_name))) {
        	bitmap = resizeImage(TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.thumb_default_music));
        }
        else {
	        albumCoverUrl = myUrl;
	        //registro l'activity come observer
	        GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
	        // Registered first, then removed straight away if the cover is already cached. If it
	        // is not cached, update() later swaps the placeholder for the downloaded cover.
	        imgProvider.addObserver(this);
	
	        //ottengo l'immagine recuperata in precedenza. se ancora non esiste ritorna nullo
	        Drawable drawable = imgProvider.getCover(myUrl);
	
	        if (drawable != null) 
	        {
	            //rimuovo l'activity come observer
	            imgProvider.deleteObserver(this);
	            Bitmap bitmap1  = ((BitmapDrawable)drawable).getBitmap();
	            bitmap = resizeImage(bitmap1);
	        }                
	        else
	        {
	        	bitmap = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.cover_placeholder);
	        }
        }  
        return bitmap;
    }
	
	
	/**
	 * Scales covers by screen density: 200 px square at density 2 or more, 150 at 1.5 or more, 100
	 * below that. For example, density 3 gets 200 and density 1.33 gets 100. Any exception, such
	 * as a null bitmap, gives the placeholder.
	 */
	private Bitmap resizeImage(Bitmap bitmap) {

        Bitmap finalBitmap;

        int width, height;
        try{
            height = bitmap.getHeight();
            width = bitmap.getWidth();        

            //manage thumbs for different screens
            if (Utils.density >= 2) {
                Utils.log("setMusic_cover(xhdpi): density=" + Utils.density + " coverW=" + width + " coverH=" + height);
                finalBitmap = Utils.resizeBitmap(bitmap, 200, 200);
            }
            else if (Utils.density >= 1.5) {
                Utils.log("setMusic_cover(hdpi): density=" + Utils.density + " coverW=" + width + " coverH=" + height);
                finalBitmap = Utils.resizeBitmap(bitmap, 150, 150);
            }
            else {
                Utils.log("setMusic_cover(mdpi-ldpi): density=" + Utils.density + " coverW=" + width + " coverH=" + height);
                finalBitmap = Utils.resizeBitmap(bitmap, 100, 100);
            }
        }
        catch (Exception e) { finalBitmap = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.cover_placeholder); }
        return finalBitmap;
    }

	//metodo richiamato quando l'immagine e' stata scaricata
	@Override
	public void update(Observable observable, Object value) {
		// The Observable passes a GalleryImageBean. Only the bean whose URL equals albumCoverUrl
		// is used, and the observer is removed once it arrives. A failed cast or decode shows the
		// placeholder.
		GalleryImageBean bean = (GalleryImageBean) value;
        ImageView albumCoverDetail = (ImageView) findViewById(R.id.album_cover_detail);
		//se e' la copertina attesa
		if(bean.getUrl().equals(albumCoverUrl))
		{
			try
			{
				//rimuovo da observer
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable drawable = (BitmapDrawable) bean.getDrawable();
				Bitmap bmp  = drawable.getBitmap();
				albumCoverDetail.setImageBitmap(resizeImage(bmp));
			}
			catch (Exception e) {
				albumCoverDetail.setImageResource(R.drawable.cover_placeholder);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			// Last-chance removal of the observer, in case onDestroy did not run.
			GalleryImageSingleton.getInstance().deleteObserver(this);
		}
		catch (Exception e) {}
		super.finalize();
	} 

	private void manageLoved(final FileElem item) {
		// Result code 10 is set before the request, so the caller gets it even if loving fails.
		setResult(10);
		// Both branches send the same LoveContentTask. Which local change is applied on success
		// (add to or remove from the loved list) depends on isLoved at the time of the click.
		if (isLoved == false) {
			final Handler h = new Handler() {

				public void handleMessage(Message msg) {
					if (pd != null) pd.dismiss();
					if (msg.arg1 == 1) {
						ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
						love_list.add(item);
						MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(love_list);
						LinearLayout likeLayout = (LinearLayout) findViewById(R.id.loveLayoutInner);
						likeLayout.setBackgroundResource(R.drawable.music_unlove_selector);
            			((ImageView)findViewById(R.id.love_imageView)).setVisibility(View.VISIBLE);
						isLoved = true;
						
						try {
							AuthenticationProxy authManager = AuthenticationProxy.getInstance();
							TokenInfo tokenInfo = authManager.getToken();
							String token = tokenInfo.getToken();
							String tipo = "a";
							// Drops the cached loved-contents response so the loved list is
							// fetched again next time.
							String invalidUrl2 = "/resources/ContentSrv/getLovedContents";
							Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
							requestParams2.put("token", token);
							requestParams2.put("tipoContenuto", tipo);
							requestParams2.put("tipoOrdinamento", "d");
							requestParams2.put("limitFrom", "0");
							requestParams2.put("limitTo", "200");
							requestParams2.put("metadata", "Y");
							DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
						} catch (Exception e) {}
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
    				    builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
    				    		.setMessage((String)msg.obj)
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
			pd = ProgressDialog.show(FullPlayerActivity.this, null,getString(R.string.operation_loading));
			LoveContentTask task = new LoveContentTask(h, getApplicationContext(),item.getContentNumber());
			task.execute();
		} else {
			final Handler h = new Handler() {

				public void handleMessage(Message msg) {
					
					if (pd != null) pd.dismiss();
					if (msg.arg1 == 1) {
						ArrayList<FileElem> currData = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
						// Finds the track by content number; if it is not in the loved list,
						// nothing is removed but the UI still switches to "not loved".
						int index = -1;
						for (int i = 0; i < currData.size(); i++) {
							FileElem el = currData.get(i);
							if (item.getContentNumber() != null && item.getContentNumber().equals(el.getContentNumber())) {
								index = i;
								break;
							}
						}
						if (index >= 0) currData.remove(index);
						MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(currData);

						LinearLayout likeLayout = (LinearLayout) findViewById(R.id.loveLayoutInner);
            			((ImageView)findViewById(R.id.love_imageView)).setVisibility(View.GONE);
						likeLayout.setBackgroundResource(R.drawable.music_love_selector);
						isLoved = false;
						try {
							AuthenticationProxy authManager = AuthenticationProxy.getInstance();
							TokenInfo tokenInfo = authManager.getToken();
							String token = tokenInfo.getToken();
							String tipo = "a";
							String invalidUrl2 = "/resources/ContentSrv/getLovedContents";
							Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
							requestParams2.put("token", token);
							requestParams2.put("tipoContenuto", tipo);
							requestParams2.put("tipoOrdinamento", "d");
							requestParams2.put("limitFrom", "0");
							requestParams2.put("limitTo", "200");
							requestParams2.put("metadata", "Y");
							DownloadManager.invalidateCacheForUrl(invalidUrl2,requestParams2);
						} catch (Exception e) { }
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
    				    builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
    				    		.setMessage((String)msg.obj)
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
			pd = ProgressDialog.show(FullPlayerActivity.this, null,
					getString(R.string.operation_loading));
			LoveContentTask task = new LoveContentTask(h,getApplicationContext(), item.getContentNumber());
			task.execute();
			
		}

	}
	
	/**
	 * Sends a request for someone else's track. arg1 0 shows the error in a dialog; success shows
	 * the server's message as a toast.
	 */
	private void manageWantIt(String contentId) {
		final Handler responseHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null) pd.dismiss();
				if (msg.arg1 == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
					builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
					builder.show();
				}
				else {
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
				}
			}
		};
		pd = ProgressDialog.show(FullPlayerActivity.this, "",
				getString(R.string.albumlistactivity_loading), true);
		RequestItemTask task = new RequestItemTask(responseHandler,
				getApplicationContext(), contentId, false,"A");
		task.execute();
	}
	
	private void manageVisibility(String contentId, String oldVisibility) {
		// Opens the visibility editor for this single audio item. onActivityResult handles request
		// code 1234 and applies the new visibility locally.
		Intent i = new Intent(this, PrivacyActivity.class);
		i.putExtra("isCollection", false);
		i.putExtra("contentId", contentId);
		i.putExtra("oldVisibility", oldVisibility);
		i.putExtra("type", "A");
		startActivityForResult(i, 1234);
	}
	
	/**
	 * type is the menu position: 0 for give, 1 for suggest. Both need at least one contact in
	 * ContactSingleton, otherwise the no-friends alert is shown.
	 */
	private void manageGiveItem(String contentId, int type) {
        boolean isCollection = false;
        ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
        if (list != null && list.size() > 0) {
	        Intent i = new Intent(this, SendContentActivity.class);
	        i.putExtra("isCollection", isCollection);
	        i.putExtra("contentId", contentId);
	        i.putExtra("type", "A");
	        i.putExtra("requestType", type);
	        startActivity(i);
        }
        else this.manageNoFriends();
    }
	
	public void manageNoFriends() {
        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attenzione")
                .setMessage(getString(R.string.albumlistactivity_empty_list))
                .setPositiveButton("Ok", null);
        builder.show();
    }
	
	private void manageDeleteItem(String contentNumber) {
		// On success the server listing is invalidated, the current track is removed, and the
		// service gets the shortened list. The screen closes when nothing is left. Result 11 is
		// set for the caller.
		Handler deleteHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (pd != null)
					pd.dismiss();
				if (msg.arg1 == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
					builder.setTitle("Attenzione")
							.setMessage((String) msg.obj)
							.setPositiveButton("Ok", null);
					builder.show();
				} else {
					Toast.makeText(getApplicationContext(),getString(R.string.operation_success), Toast.LENGTH_LONG).show();
					
					// The owner id is read before the track is removed from data below.
					String userId = data.get(currentIndex).getContentType();
					
					try {
						AuthenticationProxy authManager = AuthenticationProxy.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
							
						String tipo = "a";
						String isPublic = "Y";
						String idDir = "";
						if (audioDir != null) idDir = audioDir.getIdDir();
						// public is "N" when the deleted track belongs to the current user,
						// matching the request whose cache is being dropped.
						if (userId.compareTo(myId) == 0) isPublic = "N";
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
					} catch (Exception e) {}

					data.remove(currentIndex);
					if (data.size() == 0) finish();
					else {
						// Keeps the index in range after removal. For example, deleting index 2 of
						// 3 leaves 2 songs and the index moves to 1, while deleting index 0 keeps
						// 0, which now points to the next song.
						if (currentIndex >= data.size()) currentIndex = data.size() - 1;
						songs.setAdapter(new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, true));
						sendListToService();
						try { remoteService.setCurrentIndex(currentIndex); }
						catch (RemoteException e) {}
						manageSongDetailInfo(currentIndex);
						manageSongOwnerPhoto(currentIndex);
					}
					setResult(11);
				}

			}
		};
		pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.operation_loading));
		DeleteItemTask task = new DeleteItemTask(deleteHandler,getApplicationContext(), contentNumber, false);
		task.execute();
	}
	
	/**
	 * Edits the track description in a dialog. OK is enabled only while the field has text, and a
	 * blank (whitespace-only) entry is still rejected with a warning.
	 */
	private void manageCommentItem(final FileElem curr) {
    	LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.dialog_upload,null);
		final EditText nome = (EditText) layout.findViewById(R.id.editText1);
		nome.setHint("Inserisci descrizione");
		if (curr.getDescription() != null) nome.setText(curr.getDescription());
		TextView tv1 = (TextView)layout.findViewById(R.id.TextView01);
		tv1.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.comment_item));
		
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Ok",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Editable val = nome.getText();
				if (val != null && val.toString().trim().length() > 0) {
					// The check trims the text, but the untrimmed text is what gets sent and
					// stored.
					final String newName = nome.getText().toString();
					Handler responseHandler = new Handler() {
						public void handleMessage(Message msg) {
							if (pd != null)
								pd.dismiss();
							if (msg.arg1 == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
								builder.setTitle("Attenzione")
										.setMessage((String) msg.obj)
										.setPositiveButton("Ok", null);
								builder.show();
							} else {
								Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_LONG).show();
								// The description is updated locally only after the server
								// confirms, so a failure keeps the old text.
								curr.setDescription(newName);
								
								try {
									AuthenticationProxy authManager = AuthenticationProxy.getInstance();
									TokenInfo tokenInfo = authManager.getToken();
									String token = tokenInfo.getToken();
									String myId = tokenInfo.getUserId();
										
									String tipo = "a";
									String isPublic = "Y";
									String idDir = "";
									if (audioDir != null) idDir = audioDir.getIdDir();
									String userId = data.get(currentIndex).getContentType();
									if (myId.compareTo(userId) == 0) isPublic = "N";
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
								} catch (Exception e) {}
							}
						}
					};
					pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.operation_loading));
					CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(),curr.getContentNumber(), false,newName);
					task.execute();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
					builder.setTitle("Attenzione")
							.setMessage(R.string.genereic_no_name_insert)
							.setPositiveButton("Ok", null);
					builder.show();
				}
			}
		});
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
		
		nome.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (nome.getText().length() > 0) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				else alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the field can be typed into at once.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		alertDialog.show();
		
		// getButton returns a button only after show(), so disabling OK for a track with no
		// description has to come after showing the dialog.
		if (curr.getDescription() == null) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Loads the user's collections, lists them with the default music collection included, and
	 * moves the track to the one tapped. A row past the collection list opens a new-folder dialog;
	 * the new folder is created first and the track is moved into it.
	 */
	@SuppressWarnings("unchecked")
	private void manageMoveItem(final String contentNumber) {
        Handler moveHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (pd != null) {
                    pd.dismiss();
                }
                if (msg.arg1 == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
                    builder.setTitle("Attenzione")
                            .setMessage((String) msg.obj)
                            .setPositiveButton("Ok", null);
                    builder.show();
                } else {
                	Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();

    				try {
    					AuthenticationProxy authManager = AuthenticationProxy.getInstance();
    					TokenInfo tokenInfo = authManager.getToken();
    					String token = tokenInfo.getToken();
    					String myId = tokenInfo.getUserId();
    						
    					String tipo = "a";
    					String isPublic = "Y";
    					String idDir = "";
    					if (audioDir != null) idDir = audioDir.getIdDir();
    					String userId = data.get(currentIndex).getContentType();
    					if (userId.compareTo(myId) == 0) isPublic = "N";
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
    					
    					// Invalidates both the user's collection list and the item list of the
    					// source collection, since a move changes both.
    					String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
    		            Dictionary<String, String> requestParams = new Hashtable<String, String>();
    		            requestParams.put("idUtente", userId);
    		            requestParams.put("token", token);
    		            requestParams.put("tipoContenuto", tipo);
    		            requestParams.put("tipoOrdinamento", "d");
    		            requestParams.put("limitFrom", "0");
    		            requestParams.put("limitTo", "100");
    		            requestParams.put("public", isPublic);
    					
    					DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
    					DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
    				} catch (Exception e) { }
    				
    				// Invalidates the destination collection's item list (moveDirId), using the
    				// same parameters as the source but a different idRaccolta.
    				try {
    					AuthenticationProxy authManager = AuthenticationProxy.getInstance();
    					TokenInfo tokenInfo = authManager.getToken();
    					String token = tokenInfo.getToken();
    					String myId = tokenInfo.getUserId();
    						
    					String tipo = "a";
    					String isPublic = "Y";
    					String idDir = "";
    					if (audioDir != null) idDir = audioDir.getIdDir();
    					String userId = data.get(currentIndex).getContentType();
    					if (userId.compareTo(myId) == 0) isPublic = "N";
    					String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
    					Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
    					requestParams2.put("token", token);
    					requestParams2.put("idUtente", userId);
    					requestParams2.put("tipoContenuto", tipo);
    					requestParams2.put("tipoOrdinamento", "d");
    					requestParams2.put("limitFrom", "0");
    					requestParams2.put("limitTo", "200");
    					requestParams2.put("public", isPublic);
    					requestParams2.put("metadata", "Y");
    					requestParams2.put("idRaccolta", moveDirId);
    					
    					DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
    				} catch (Exception e) {}
    				
    				// A move into a new folder reports 10, a move into an existing one 11, so the
    				// caller can tell which lists to reload.
    				if (newFolderCreated) {
    					setResult(10);
    				}
    				else {
    					setResult(11);
    				}
                }
            }
        };
        
        
        Handler collectionHandler = new Handler() {
            public void handleMessage(Message msg) {
                pd.dismiss();
                switch (msg.arg1) {
                case 1:
                    ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;
                    boolean defaultCollPresent = false;
                    SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                    //verifico che ci sia dentro la cartella predefinita
                    String defId = prefs.getString("defaultCollectionID", "");
                    for (int i = 0; i < data.size(); i++) {
                        if (defId.equals(data.get(i).getIdDir())) {
                            data.get(i).setNomeAlbum(getString(R.string.default_music_name));
                            defaultCollPresent = true;
                        }
                    }
                    if (!defaultCollPresent) {
                        DirectoryElem elem = new DirectoryElem(getApplicationContext());
                        elem.setNomeAlbum(getString(R.string.default_music_name));
                        elem.setIdDir(defId);
                        data.add(elem);
                    }
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
                            LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.dialog_friends, null);
                    final ListView lv = (ListView) layout.findViewById(R.id.listView1);
                    final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 1);
                    adapter.setDirData(data);
                    lv.setAdapter(adapter);
                    
                    final AlertDialog dialog = new CustomAlertDialog.Builder(FullPlayerActivity.this, android.R.style.Theme_Panel).create();
                    dialog.setView(layout);
                    
                    layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] * 4 / 5);
                    layout.setBackgroundColor(Color.rgb(47, 47, 47));
                    LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
        			ll.setVisibility(View.VISIBLE);
        			TextView tv = (TextView)layout.findViewById(R.id.textView1);
        			tv.setVisibility(View.VISIBLE);
        			tv.setText(getString(R.string.move_item));
        			
                    lv.setOnItemClickListener(new OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            dialog.dismiss();
                            // Positions inside the directory list move the track. Positions past
                            // it are the adapter's extra row for creating a folder.
                            if (position < data.size()) {
                                String idDir = ((DirectoryElem) adapter.getItem(position)).getIdDir();
                                moveDirId = idDir;
                                pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.operation_loading));
                                MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(),contentNumber, idDir);
                                task.execute();
                            } else {
                                //creo una nuova directory
                                LayoutInflater factory = LayoutInflater.from(getApplicationContext());
                                final View layout2 = factory.inflate(R.layout.dialog_upload, null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
                                builder.setView(layout2);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                EditText nome = (EditText) layout2.findViewById(R.id.editText1);
                                                Editable val = nome.getText();
                                                
                                              // si effettuano una serie di controlli preventivi sulla creazione della cartella
                                              AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
                                              // Checks run in order: the name must not be empty,
                                              // must be at most 50 characters after trimming, and,
                                              // upper-cased, must not equal any of the three
                                              // default collection names.
                                              if(val.toString().trim().length() == 0)
                                              {
                                                  builder.setTitle("Attenzione")
                                                            .setMessage(R.string.genereic_no_name_insert)
                                                            .setPositiveButton("Ok", null);
                                                  builder.show();
                                              }
                                              else if(val.toString().trim().length() > 50)
                                              {
                                                  builder.setTitle("Attenzione")
                                                            .setMessage(R.string.genereic_name_too_long)
                                                            .setPositiveButton("Ok", null);
                                                  builder.show();
                                              }
                                              else if(val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name))||
                                                      val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name))||
                                                      val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name)))
                                              {
                                                  builder.setTitle("Attenzione")
                                                            .setMessage(R.string.genereic_foldername_pref_error)
                                                            .setPositiveButton("Ok", null);
                                                  builder.show();
                                              }
                                              
                                                else if (val != null && val.toString().trim().length() > 0) {
                                                    final String folderName = nome.getText().toString();
                                                    Handler newCollHandler = new Handler() {
                                                        public void handleMessage(Message msg) {
                                                            // arg1 1 carries the new collection id. The move
                                                            // reuses the existing progress dialog and
                                                            // moveHandler, which dismisses it.
                                                            if (msg.arg1 == 1) {
                                                                String lastId = (String) msg.obj;
                                                                dialog.dismiss();
                                                                
                                                                moveDirId = lastId;
                                                                newFolderCreated = true;
                                                                MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(), contentNumber, lastId);
                                                                task.execute();
                                                            }
                                                            
                                                            else if(msg.arg1 == 0)
                                                            {
                                                         	   pd.dismiss();
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
                                                                builder.setTitle("Attenzione")
                                                                          .setMessage((String)msg.obj)
                                                                          .setNegativeButton("Ok", null);
                                                                
                                                                builder.show();
                                                              
                                                        }
                                                            else {
                                                            	pd.dismiss();
                                                         	    AlertDialog.Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
                                                                builder.setTitle("Attenzione")
                                                                          .setMessage(getString(R.string.new_folder_error_txt))
                                                                          .setNegativeButton("Ok", null);
                                                                builder.show();
                                                                
                                                            }
                                                        }
                                                    };
                                                    pd = ProgressDialog.show(FullPlayerActivity.this, "",getString(R.string.operation_loading));
                                                    // Creates an audio ("a") collection with the name as
                                                    // typed, without trimming.
                                                    NewCollectionTask newTask = new NewCollectionTask(newCollHandler, getApplicationContext(), folderName,"", "a");
                                                    newTask.execute();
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
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(FullPlayerActivity.this);
                    builder2.setTitle(getString(R.string.uploadactivity_titlealert_txt));
                    builder2.setMessage((String)msg.obj);
                    builder2.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } });
                    builder2.show();
                    break;
                }
            }
        };
        pd = ProgressDialog.show(this, "",getString(R.string.operation_loading));
        GetCollectionByUserTask task = new GetCollectionByUserTask(
                collectionHandler, getApplicationContext(), null, "a", "d", false);
        // Set before execute so the task includes collections that have no content.
        task.raccolteVuote = true;
        task.execute();
    }
	
	private void manageShowID(String id) {
		Toast.makeText(getApplicationContext(), getString(R.string.audioplaylistactivity_folder_id)+id, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shares a track on Facebook. Tracks not yet converted ("Y") and tracks with visibility "P" or
	 * null get an error. "F" posts straight away. "A" is first switched to "F" on the server, and
	 * postContentFacebookHandler continues from there.
	 */
	public void manageShareFacebook(FileElem item) {
		if(item != null)
		{       
			String contentId = item.getContentNumber();
			String contentUrl = item.getLink();
			
				showLoading();
				String contentThumbUrl = item.getThumbnail();
			
				//se la thumb non esiste uso quella dell'album
				if (contentThumbUrl == null) {
					// Without its own thumbnail, the track uses its album's thumbnail in the post.
					contentThumbUrl = item.getAlbumThumb();
				}
				String visibility = item.getVisibility();
				String converted = item.getConvertedState();
				if(converted != null && !converted.equals("Y"))
				{
					String mex = getString(R.string.facebook_notconverted_content_error);
					Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Attenzione");
					builder.setMessage(mex);
					builder.setPositiveButton("Ok", null);
					dismissLoading();
					builder.show();
				}
				else {
					facebookContentId = contentId;
					facebookDescription = item.getDescription();
					
					Utils.log("****manageShareFacebook AUDIO***** contentId = "+contentId);
					Utils.log("****manageShareFacebook AUDIO***** contentUrl = "+contentUrl);
					Utils.log("****manageShareFacebook AUDIO***** contentThumbUrl = "+contentThumbUrl);
					Utils.log("****manageShareFacebook AUDIO***** visibility = "+visibility);
					
					if(visibility != null && !visibility.equals("P")) {
						facebookPostingUrl = Utils.getSharingUrl()+contentId;
						facebookPostingThumbUrl = Utils.getFacebookBaseUrl() + contentThumbUrl;
						
						Utils.log("****manageShareFacebook AUDIO***** facebookPostingUrl = "+facebookPostingUrl);
						Utils.log("****manageShareFacebook AUDIO***** facebookPostingThumbUrl = "+facebookPostingThumbUrl);
						
						mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						// Restores any saved session so performPostingFacebook can skip the login
						// when it is still valid.
						SessionStore.restore(mFacebook, this);
						if (visibility.equals("F")) {
							performPostingFacebook();
						}
						else if (visibility.equals("A")) {
							SetVisibilityTask postContentFacebook = new SetVisibilityTask(postContentFacebookHandler,getApplicationContext(), contentId, "F",false, "a");
							postContentFacebook.execute();
						}
					}
					else {
						String mex = getString(R.string.facebook_private_content_error);
						Builder builder = new AlertDialog.Builder(this);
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
	 * With a valid session it asks for confirmation and publishes. Otherwise it registers
	 * AudioAuthListener and starts a login, and the listener shows the same confirmation after
	 * success.
	 */
	private void performPostingFacebook() {
		if (mFacebook.isSessionValid()) {
			//Facebook ok
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connesso a Facebook");
			builder.setMessage("Vuoi pubblicare il tuo contenuto?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) { }
	           
			});
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   FbPublishMedia fbPub = new FbPublishMedia();
			    	   fbPub.init(FullPlayerActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "a", facebookDescription, false);
			       }
			});
			
			dismissLoading();
			builder.show();
		}
		else {
			facebookAudioListener = new AudioAuthListener();
			SessionEvents.addAuthListener(facebookAudioListener);
			FbLoginAction login = new FbLoginAction();
			login.init(this, mFacebook, true);
		}
	}
	
	/**
	 * Same checks as the Facebook share, for Twitter. A 30-second timer also hides the loading
	 * indicator in case no callback ever does.
	 */
	public void manageShareTwitter(FileElem item) {
		if(item != null)
		{
					showLoading();
					timer = new Timer();
					timer.schedule(new TimerTask() {
		  				   @Override
		  				   public void run() {
		  					  dismissLoading();
		  				   }
		  			 }, 30000);
					
					String contentId = item.getContentNumber();
					String contentUrl = item.getLink();
					String visibility = item.getVisibility();
					String converted = item.getConvertedState();
					if(converted != null && !converted.equals("Y"))
					{
						String mex = getString(R.string.twitter_notconverted_content_error);
						Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Attenzione");
						builder.setMessage(mex);
						builder.setPositiveButton("Ok", null);
						dismissLoading();
						builder.show();
					}
					else {
						
						twitterContentId = contentId;
						twitterDescription = item.getDescription();
						Utils.log("****manageShareTwitter AUDIO***** contentId = "+contentId);
						Utils.log("****manageShareTwitter AUDIO***** contentUrl = "+contentUrl);
						Utils.log("****manageShareTwitter AUDIO***** visibility = "+visibility);
						
						if(visibility != null && !visibility.equals("P")) {
							twitterPostingUrl = Utils.getSharingUrl()+contentId;
							
							Utils.log("****manageShareTwitter AUDIO***** twitterPostingUrl = "+twitterPostingUrl);
							// On the "F" path mTwitter is created here. On the "A" path
							// postContentTwitterHandler creates it after the visibility change
							// succeeds.
							if (visibility.equals("F")) {
								mTwitter = new TwitterApp(this);
								performPostingTwitter();
							}
							else if (visibility.equals("A")) {
								SetVisibilityTask postContentTwitter = new SetVisibilityTask(postContentTwitterHandler,getApplicationContext(), contentId, "F",false, "a");
								postContentTwitter .execute();
							}
							
						}
						else {
							String mex = getString(R.string.twitter_private_content_error);
							Builder builder = new AlertDialog.Builder(this);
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
	 * With a stored access token it asks for confirmation and posts on a worker thread. Otherwise
	 * it starts authorization, and galleryListenerTw takes over.
	 */
	private void performPostingTwitter() {
		if (mTwitter.hasAccessToken()) {
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connesso a Twitter");
			builder.setMessage("Vuoi pubblicare il tuo contenuto?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) { }
	           
			});
			builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   new Thread() {
							public void run() {
								int what = 0;
								try {
									mTwitter.updateStatus(twitterContentId, "a", twitterPostingUrl, twitterDescription);
								} catch (Exception e) {
									what = 1;
									Utils.log("Exception = " + e.getMessage());
									//403: contenuto gia' pubblicato
									if (e.getMessage() != null && e.getMessage().contains("403")) {
										what = 2;
									}
								}
								twitterPostingHandler.sendMessage(twitterPostingHandler.obtainMessage(what));
							}
						}.start();
			       }
			});
			
			dismissLoading();
			builder.show();
		}
		else {
			mTwitter.setListener(galleryListenerTw);
			mTwitter.authorize();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		// Only results from the visibility editor are handled. 1236 maps to "P", 1235 to "A", and
		// any other non-cancel result sets an empty visibility.
		if (requestCode == 1234) {
			if (resultCode != RESULT_CANCELED) {
				String visibility = "";
				if (resultCode == 1236) visibility = "P";
				else if (resultCode == 1235) visibility = "A";
				
				try {
					AuthenticationProxy authManager = AuthenticationProxy.getInstance();
					TokenInfo tokenInfo = authManager.getToken();
					String token = tokenInfo.getToken();
					String myId = tokenInfo.getUserId();
						
					String tipo = "a";
					String isPublic = "Y";
					String idDir = "";
					if (audioDir != null) idDir = audioDir.getIdDir();
					String userId = data.get(currentIndex).getContentType();
					if (userId.compareTo(myId) == 0) isPublic = "N";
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
				} catch (Exception e) {}
				
				// The visibility is written onto the current track after the cached listing is
				// invalidated, and the list is redrawn.
				int currIndex = currentIndex;
        		FileElem el = data.get(currIndex);
        		el.setVisibility(visibility);
        		
        		songs.invalidateViews();
			}
		}
	}

	class AudioAuthListener implements AuthListener {
	    /**
	     * Runs after a login started by performPostingFacebook. It asks for confirmation and
	     * publishes with the stored posting fields. Any exception from showing the dialog is
	     * ignored.
	     */
	    public void onAuthSucceed() {
	    	Utils.log("Facebook login ok:You have logged in! ");
			Builder builder = new AlertDialog.Builder(FullPlayerActivity.this);
			builder.setTitle("Connesso a Facebook");
			builder.setMessage("Vuoi pubblicare il tuo contenuto?");
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
			});
			builder.setPositiveButton("Si",new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	  FbPublishMedia fbPub = new FbPublishMedia();
				    	  fbPub.init(FullPlayerActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "a", facebookDescription, false);
				       }
			});
			try {
				builder.show();
			}
			catch (Exception e) {}
	    }
		@Override
		public void onAuthFail(String error) {
			// A failed login is only logged, so the loading indicator started by the share may
			// stay until dismissed elsewhere.
			Utils.log("Facebook Login Failed: " + error);
		}
		
	}
	
/**
 * Handles every action registered in onResume. Because of the handler passed at registration it
 * runs on the main thread, so it updates views directly.
 */
private final BroadcastReceiver progressIntentReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Elapsed milliseconds arrive in the intent flags. A known duration is saved to
        	// preferences. Without one, the saved duration is read back, defaulting to the elapsed
        	// time, and the UI is marked as playing.
        	if (intent.getAction().equals("progress_mp3_player")) {
        		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
        		if (currDuration > 0) {
        			SharedPreferences.Editor edit = prefs.edit();
        			edit.putInt("songDuration", currDuration);
			      	edit.commit();
        		}
        		else {
        			currDuration = prefs.getInt("songDuration",intent.getFlags());
        			isPlaying = true;
     				playPauseDetail.setBackgroundResource(R.drawable.full_player_pause_selector);
        			
        		}
        		// Percentage played. For example, 30000 ms elapsed of 200000 gives 15. When the
        		// duration defaulted to the elapsed time, it gives 100.
        		int perc = (int)((((float)intent.getFlags()/(float)currDuration) * 100));
        		songProgressDetail.setProgress(perc);
        		pb.setVisibility(View.INVISIBLE);
        		
        		TextView elapsedTimeDetail = (TextView) findViewById(R.id.elapsedTimeDetail);
    	        TextView totalTimeDetail = (TextView) findViewById(R.id.totalTimeDetail);
    	        elapsedTimeDetail.setText(Utils.milisecToSting(intent.getFlags()));
    	        totalTimeDetail.setText(Utils.milisecToSting(currDuration));
    	        
    	        // Every tick refreshes the detail text and marks the current row as playing, so
    	        // the view catches up with track changes the service made.
    	        manageSongDetailInfo(currentIndex);
    	        
    	        if (currentIndex < data.size()) {
	    			final FileElem item = data.get(currentIndex);
	    			item.setPlaying(true);
	    			item.setWaiting(false);
	    			songs.invalidateViews();
    	        }
        	}
        	
        	else if (intent.getAction().equals("progress_cache_mp3_player")) {
        		// The service reports the cached share of the track as a percentage, shown as the
        		// secondary progress.
        		songProgressDetail.setSecondaryProgress(intent.getIntExtra("perc", 0));
        	}
        	else if (intent.getAction().equals("current_total_length")) {
        		// Stores the new track length so later progress ticks compute the right
        		// percentage.
        		currDuration = intent.getIntExtra("currDuration", 0);
        	}
        	else if (intent.getAction().equals("current_song_nr")) {
        		// A track change: the rows and title follow the service's index. An index of -1
        		// clears all playing flags and shows the owner data of row 0.
        		int idSel = intent.getIntExtra("id", -1);

        		updateDataList(idSel);
        		TextView playingTrackName = (TextView) findViewById(R.id.playingTrackName);
        		playingTrackName.setText(intent.getCharSequenceExtra("titolo"));
        		if(idSel<0) idSel=0;
        		manageSongOwnerPhoto(idSel);
            }
        	else if (intent.getAction().equals("service_is_playing")) {
        		// Nonzero "playing" means playing. The state is mirrored on the button and saved
        		// in the shared preferences.
        		Utils.log("---//--- is service playing :"+intent.getIntExtra("playing", 0));
        		if (intent.getIntExtra("playing", 0) == 0) {
        			isPlaying = false;
         			playPauseDetail.setBackgroundResource(R.drawable.full_player_play_selector);
        		}
        		else {
            		isPlaying = true;
         			playPauseDetail.setBackgroundResource(R.drawable.full_player_pause_selector);
        		}
          		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
  				SharedPreferences.Editor editor = prefs.edit();
  				
  				editor.putBoolean("playing", isPlaying);
  				editor.commit();
  				Utils.log("#player -> playing = "+isPlaying);
        	}
        	else if (intent.getAction().equals("service_is_ready_for_playlist")) {
    			getReady();
        	}
        	else if (intent.getAction().equals("current_song_waiting")) {
        		// The service is buffering this index: its row shows as waiting and the spinner
        		// appears. Indexes outside data only trigger the spinner and a redraw.
        		int idSel = intent.getIntExtra("id", -1);
        		if (idSel > -1 && idSel < data.size()) {
        			final FileElem el = data.get(idSel);
        			el.setPlaying(false);
    				el.setWaiting(true);
        		}
        		
        		if (pb != null) pb.setVisibility(View.VISIBLE);
        		songs.invalidateViews();
        	}
        	else if (intent.getAction().equals("current_song_restart")) {
        		// Buffering finished for this index: the row goes back to playing.
        		int idSel = intent.getIntExtra("id", -1);
        		if (idSel > -1 && idSel < data.size()) { 
        			final FileElem el = data.get(idSel);
        			el.setPlaying(true);
    				el.setWaiting(false);
        		}
        		songs.invalidateViews();
        	}
        	else if (intent.getAction().equals("player_error")) {
        		// Replaces any previous error toast and hides the spinner, since the track will
        		// not start.
        		if (errorToast != null) errorToast.cancel();
        		errorToast = Toast.makeText(getApplicationContext(), getString(R.string.audioplaylistactivity_error), Toast.LENGTH_LONG);
        		errorToast.show();
        		
        		if (pb != null) pb.setVisibility(View.INVISIBLE);
        	}
        }
	};
}
