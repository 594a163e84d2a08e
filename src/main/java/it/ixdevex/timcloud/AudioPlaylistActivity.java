/*
 * Shows a list of audio tracks (one album, a random set or search results), feeds that list to a
 * separate audio player service through a bound AIDL interface, and mirrors the service's playback
 * state through broadcasts. Tracks come either from MediaPlayerSingleton (the current service
 * playlist or a temporary one) or from a server fetch whose result arrives in the getAudioFiles
 * handler. A tap sends the list to the service once, plays the tapped index and opens the full
 * player. A long press opens an action menu built by createActionItems and decoded by position in
 * the long-press listener, so the two must stay in step. Like, love, comment, move, delete,
 * visibility and share actions run as tasks that answer through Handlers keyed on arg1; on success
 * they drop cached server responses through DownloadManager so the next load fetches fresh data.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.lanbetec.media.DetailMode;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.AudioPlaylistAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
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
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.AudioPlaylistRow;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * NewApi lint warnings are suppressed for the whole class; calls such as getActionBar() are
 * reached only behind the SDK check in onPostCreate.
 */
@SuppressLint("NewApi")
public class AudioPlaylistActivity extends ExtendedActivityWithBar implements Observer {

    /**
     * Result code that a child screen can return; onActivityResult reloads the album from the
     * server when it arrives.
     */
    public static final int CHANGED_SOURCE_CODE = 11;
    /**
     * Set as this screen's result after a track moves into a freshly created folder; on receipt it
     * also triggers a reload of the album, but only for the user's own content.
     */
    public static final int NEW_FOLDER_CREATED_CODE = 10;

    private ImageView albumPhoto;
    /**
     * Dialog that lists who liked or disliked the album; kept as a field so the like button inside
     * it and the per-row listener can dismiss it after it is shown.
     */
    private AlertDialog alert;
    private String thumbUrl;
    /**
     * Tracks on screen, shared by the adapter, the service upload and the broadcast handlers,
     * which address rows by index. onCreate may set it to null when no temporary playlist exists;
     * that null is what triggers the server fetch, whose handler then replaces the reference.
     */
    private ArrayList<FileElem> data = new ArrayList<>();

    private ListView songs;
    /**
     * Progress dialog shown from onCreate until the service connects or broadcasts readiness; it
     * is later reused for comment, love and friendship requests, so a new request overwrites
     * whatever dialog it held.
     */
    private ProgressDialog pd;
    /**
     * Guards startService so a second call in this instance only logs instead of starting the
     * service again.
     */
    private boolean serviceIsRunning = false;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each call through it
     * may throw RemoteException, and calls made while it is null throw NullPointerException, which
     * the callers' catch blocks absorb.
     */
    private IAudioPlayerService remoteService;
    /**
     * Non-null exactly while this activity is bound; bindService and releaseService use it as the
     * bound flag.
     */
    private RemoteServiceConnection conn = null;
    private boolean isPlaying = false;

    /**
     * True once data has been pushed to the service, or from the start when the screen was opened
     * with the sendPlaylist extra. onItemClick skips the upload while it is true, and onPause
     * clears it so the next tap uploads again.
     */
    private boolean sendPlaylist = false;
    /**
     * Whether data holds the same tracks as the service playlist; broadcasts that carry a track
     * index only mark rows when this is true, since otherwise the index refers to a different
     * list.
     */
    private boolean isCurrentPlaylist;

    /**
     * Owner of the shown content. onCreate fills it from the userId extra, lets ownerUserId
     * override it, and falls back to the currentFriend preference. Comparing it with the signed-in
     * id chooses the public flag used in cache keys.
     */
    private String userId;
    private DirectoryElem audioDir;
    /**
     * Set in onStop and cleared in onStart and onResume; while it is true the fetch handler shows
     * no error dialog, since there is no visible window to attach one to.
     */
    private boolean onStopCalled = false;
    /**
     * Progress dialog for server fetches and most single-item operations; each result handler
     * dismisses it, so it must be shown before the matching task starts.
     */
    private ProgressDialog progDialog;

    /**
     * Keeps the refresh item in the options menu; set only when the list was fetched from the
     * server or the screen shows a random set.
     */
    private boolean canShowMenu;
    /**
     * Set once a move targets a folder created during the move, so the move result tells the
     * caller to reload with NEW_FOLDER_CREATED_CODE.
     */
    private boolean newFolderCreated;
    /**
     * Destination folder of the latest move; the move handler uses it to drop the cached item list
     * of that folder.
     */
    private String moveDirId;
    /**
     * Previous player error toast, cancelled before a new one is shown so that repeated errors
     * replace each other instead of queueing.
     */
    private Toast errorToast;

    /**
     * Registration flag checked before registering and unregistering the receiver; unregistering
     * an unregistered receiver throws IllegalArgumentException, and onPause and onDestroy may both
     * try.
     */
    private boolean progressIntentReceiverRegistered = false;
    /**
     * Main-thread handler; worker threads post list refreshes through it, and the broadcast
     * receiver is registered to run on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted to by onItemClick's worker thread on both success and failure; it re-enables the list
     * that onItemClick disabled and redraws the rows with their new flags.
     */
    private Handler startSongHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            songs.setEnabled(true);
            songs.invalidateViews();
        }
    };

    /**
     * Duration reported by the service, cached in the songDuration preference so a new instance
     * can restore it; zero means not yet known.
     */
    private int currDuration = 0;
    /**
     * Index of the tapped or service-reported track; it also picks whose artist name the header
     * shows, and is reset to 0 when a new list is shorter.
     */
    private int currentIndex = 0;
    /**
     * Row chosen by the last long press; the delete, move and visibility results act on this index
     * after their task ends, so the list must not change order in between.
     */
    private int currentOperationIndex;
    /**
     * Album id from the idAlbum extra, passed on to the singleton when the list is sent to the
     * service; null leaves the stored album id unchanged.
     */
    private String idAlbum = "";

    /**
     * Receives the player service's broadcasts; it is registered with mHandler in onResume, so
     * onReceive runs on the main thread and may touch views directly.
     */
    private final BroadcastReceiver progressIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // On a progress tick a known duration is saved to preferences; while the duration is
            // still zero it is restored from preferences, with the intent's flags as fallback.
            // Example: 180000 is saved, and after a restart with currDuration at 0 the 180000
            // comes back.
            if (intent.getAction().equals("progress_mp3_player")) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
                if (currDuration > 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("songDuration", currDuration);
                    edit.commit();
                } else {
                    currDuration = prefs.getInt("songDuration", intent.getFlags());
                    isPlaying = true;
                }
                // The reported index is taken only when this screen shows the service playlist,
                // otherwise it would point at a different track here.
                if (isCurrentPlaylist) {
                    currentIndex = intent.getIntExtra("index", 0);
                }
            } else if (intent.getAction().equals("progress_cache_mp3_player")) {
                // cache progress is not shown here
            } else if (intent.getAction().equals("current_total_length")) {
                currDuration = intent.getIntExtra("currDuration", 0);
            } else if (intent.getAction().equals("current_song_nr")) {
                // Marks the now-playing row; updateDataList clears the flags of every other row.
                if (isCurrentPlaylist) {
                    int idSel = intent.getIntExtra("id", -1);
                    updateDataList(idSel);
                }
            } else if (intent.getAction().equals("service_is_playing")) {
                Utils.log("---//--- is service playing :" + intent.getFlags());
                // Any nonzero playing extra counts as playing; the state is also written to the
                // shared playing preference.
                if (intent.getIntExtra("playing", 0) == 0) {
                    isPlaying = false;
                } else {
                    isPlaying = true;
                }
                SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("playing", isPlaying);
                Utils.log("#player -> playing = " + isPlaying);
                editor.commit();

            } else if (intent.getAction().equals("service_is_ready_for_playlist")) {
                // The service is ready to accept a playlist, so the startup progress dialog can
                // go.
                getReady();
            } else if (intent.getAction().equals("current_song_waiting")) {
                int idSel = intent.getIntExtra("id", -1);
                // The id must be a valid index into data when this screen shows the service
                // playlist; -1 means no track and is skipped, while a larger index makes data.get
                // throw IndexOutOfBoundsException.
                if ((isCurrentPlaylist) && (idSel > -1)) {
                    if (data != null) {
                        FileElem el = data.get(idSel);
                        el.setPlaying(false);
                        el.setWaiting(true);
                    }
                }
                // Redraws even when nothing was marked, which is harmless since the flags did not
                // change.
                songs.invalidateViews();
            } else if (intent.getAction().equals("current_song_restart")) {
                int idSel = intent.getIntExtra("id", -1);
                if ((isCurrentPlaylist) && (idSel > -1)) {
                    if (data != null) {
                        FileElem el = data.get(idSel);
                        el.setPlaying(true);
                        el.setWaiting(false);
                    }
                }
                songs.invalidateViews();
            } else if (intent.getAction().equals("player_error")) {
                // Cancels the last error toast first, so a burst of errors shows one message at a
                // time.
                if (errorToast != null) {
                    errorToast.cancel();
                }
                errorToast = Toast.makeText(getApplicationContext(), getString(R.string.audioplaylistactivity_error), Toast.LENGTH_LONG);
                errorToast.show();
            }
        }
    };

    /**
     * Receives list results from GetItemListAlbumTask and GetItemsByFriendTask: arg1 1 carries the
     * track list in obj, 2 means zero items, and any other value is an error with its text in obj.
     * progDialog is dismissed first, so every caller must show it before starting the task.
     */
    private Handler getAudioFiles = new Handler() {
        public synchronized void handleMessage(Message message) {

            ListView dirsList;
            progDialog.dismiss();
            dirsList = (ListView) findViewById(R.id.audioAlbumList);
            switch (message.arg1) {
                case 1: {
                    Utils.log(">>>> get corretamente");
                    data = (ArrayList<FileElem>) message.obj;
                    // se provengo da what's new allora aggiorno i like/no-like
                    if (getIntent().getBooleanExtra("fromWhatsNew", false) || getIntent().getBooleanExtra("fromPerMePlay", false)) {
                        String likeCnt = message.getData().getString("likeCnt");
                        String likeNotCnt = message.getData().getString("likeNotCnt");
                        if (audioDir != null) {
                            if (likeCnt == null) {
                                likeCnt = "0";
                            }
                            if (likeNotCnt == null) {
                                likeNotCnt = "0";
                            }
                            audioDir.setLike(Integer.valueOf(likeCnt));
                            audioDir.setNotLike(Integer.valueOf(likeNotCnt));
                            TextView like = (TextView) findViewById(R.id.like_text);
                            like.setText(likeCnt);
                            TextView nolike = (TextView) findViewById(R.id.nolike_text);
                            nolike.setText(likeNotCnt);
                        }
                    }
                    Utils.log("dir caricate:" + data.size());

                    // posso avere due casi diversi
                    String id = getIntent().getStringExtra("idContenuto");
                    // Becomes true as soon as two tracks carry different non-null artists; the
                    // header then shows a generic label instead of one name.
                    boolean multipleArtists = false;
                    // se ho un id passato, devo filtrare per quelli con quel numero
                    if (id != null) {
                        // With a content id in the intent the list is cut down to the first track
                        // whose content number matches; when none matches the full list stays.
                        FileElem ok = null;
                        for (int i = 0; i < data.size(); i++) {
                            FileElem curr = data.get(i);
                            if (id.equals(curr.getContentNumber())) {
                                ok = curr;
                                break;
                            }
                        }
                        if (ok != null) {
                            data.clear();
                            data.add(ok);
                        }
                    }
                    // altrimenti se riesco a confrontare artista uso quello come nome album
                    else {
                        // Tracks without an artist are skipped in the comparison. Example: artists
                        // A, A, null, B set the flag at B; A, null, A leave it false.
                        if (data.size() > 1) {
                            String artists = data.get(0).getArtista();
                            for (int i = 1; i < data.size(); i++) {
                                FileElem curr = data.get(i);
                                if (artists != null && curr.getArtista() != null) {
                                    if (!artists.equals(curr.getArtista())) {
                                        multipleArtists = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Stored as the temporary playlist so a later screen opened without
                    // sendPlaylist starts from this list instead of refetching.
                    MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
                    medias.setTmpAudioPlaylist(data);
                    // Carica la lista
                    AudioPlaylistAdapter myAdapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, false);
                    songs.setAdapter(myAdapter);
                    TextView album_artista = (TextView) findViewById(R.id.album_artista);
                    if (album_artista != null) {
                        // Clamps a stale index to the new list. Example: currentIndex 5 with 3
                        // tracks becomes 0, and that track's artist is shown.
                        if (currentIndex >= data.size()) {
                            currentIndex = 0;
                        }
                        if (data.get(currentIndex).getArtista() != null) {
                            if (multipleArtists) {
                                album_artista.setText(getString(R.string.audioplaylistactivity_artists));
                            } else {
                                album_artista.setText(data.get(currentIndex).getArtista());
                            }
                        } else {
                            album_artista.setText("");
                        }

                    }
                    break;
                }
                case 2: {
                    Utils.log(">>>> get corretamente zero elems");
                    // An empty result from a per-me advice or what's new link gets a dialog whose
                    // button closes the screen; an empty album opened elsewhere only gets a toast.
                    boolean fromPerMeAdvise = getIntent().getBooleanExtra("fromPerMeAdvise", false);
                    boolean fromWhatsNew = getIntent().getBooleanExtra("fromWhatsNew", false);
                    if (fromPerMeAdvise || fromWhatsNew) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                        builder.setTitle(R.string.albumlistactivity_errore_msg_tit2).setMessage(R.string.albumlistactivity_no_content_avalaible).setCancelable(true)
                                .setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        // show() can throw when the activity is finishing just as the result
                        // arrives; the exception is swallowed.
                        try {
                            alert.show();
                        } catch (Exception e) {
                            // serve per evitare una exception dovuta alla possibile chiusura dell'activity quando
                            // sta per segnalare l'errore
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_no_file), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                default: {
                    Utils.log(">>>> Errore get albums");
                    // Errors stay silent after onStop, and also in offline mode when a list is
                    // already on screen; otherwise the task's message is shown.
                    if (!onStopCalled) {
                        if (data == null || data.size() <= 0 || !Utils.isOfflineMode()) {
                            String msgTxt = (String) message.obj;
                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                            builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(msgTxt).setCancelable(true)
                                    .setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            try {
                                alert.show();
                            } catch (Exception e) {
                            }
                            // When currentIndex is 2 the album list view, if this layout has one,
                            // is emptied by giving it an adapter over an empty list.
                            if (currentIndex == 2) {
                                AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, new ArrayList<FileElem>(), false);
                                if (dirsList != null) {
                                    dirsList.setAdapter(adapter);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Facebook session built in manageShareFacebook and reused by the posting and login callbacks.
     */
    Facebook mFacebook;
    /**
     * Twitter client created just before posting; galleryListenerTw and the posting threads use
     * it.
     */
    TwitterApp mTwitter;

    /**
     * Share parameters are stored in fields because the posting step runs later, in a handler,
     * dialog or login callback, after the visibility change or login has finished.
     */
    String facebookContentId;
    String facebookPostingUrl;
    String facebookPostingThumbUrl;
    String facebookDescription;
    String twitterContentId;
    String twitterPostingUrl;
    String twitterDescription;

    /**
     * Kept so the Facebook login listener stays reachable after registration with SessionEvents.
     */
    AudioAuthListener facebookAudioListener;

    /**
     * Result of SetVisibilityTask in the Facebook share flow: arg1 1 means the content is now
     * friends-visible and posting continues; anything else hides the loading indicator and shows
     * the error text or a generic failure.
     */
    Handler postContentFacebookHandler = new Handler() {

        public void handleMessage(Message message) {
            switch (message.arg1) {
                case 1: {
                    performPostingFacebook();
                    break;
                }
                default: {
                    Utils.log(">>>> errore postContent");
                    String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
                    if ((String) message.obj != null) {
                        msgTxt = (String) message.obj;
                    }
                    dismissLoading();
                    Toast toast = Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
            }
        }
    };

    /**
     * Reports the outcome of a Twitter posting thread by msg.what: 0 success, 1 error, 2
     * duplicate, which performPostingTwitter derives from a 403 in the exception message. Any
     * other value shows no toast but still hides the loading indicator.
     */
    private Handler twitterPostingHandler = new Handler() {
        public void handleMessage(Message msg) {
            String text = "";
            if (msg.what == 0) {
                text = getString(R.string.twitter_pubblication_success);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                text = getString(R.string.twitter_pubblication_error);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                text = getString(R.string.twitter_pubblication_duplicate);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
            dismissLoading();
            Utils.log(text);
        }
    };

    /**
     * Twitter counterpart of postContentFacebookHandler; on success it creates the Twitter client
     * first because performPostingTwitter reads mTwitter at once.
     */
    Handler postContentTwitterHandler = new Handler() {

        public void handleMessage(Message message) {
            switch (message.arg1) {
                case 1: {
                    mTwitter = new TwitterApp(AudioPlaylistActivity.this);
                    performPostingTwitter();
                    break;
                }
                default: {
                    Utils.log(">>>> errore postContent");
                    String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
                    if ((String) message.obj != null) {
                        msgTxt = (String) message.obj;
                    }
                    dismissLoading();
                    Toast toast = Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
            }
        }
    };

    /**
     * Called once Twitter authorization ends. On success the user confirms and a background thread
     * posts; this path reports only what 0 or 1, with no duplicate check.
     */
    private final TwitterApp.TwDialogListener galleryListenerTw = new TwitterApp.TwDialogListener() {
        @Override
        public void onComplete(String value) {
            Utils.log("Twitter login ok:You have logged in! ");
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
            builder.setTitle("Connesso a Twitter");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new Thread() {
                        public void run() {
                            int what = 0;
                            try {
                                mTwitter.updateStatus(twitterContentId, "a", twitterPostingUrl, twitterDescription);
                            } catch (Exception ex) {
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

    /**
     * Registers the receiver for every player broadcast the screen reacts to, then, when the
     * service is already bound, asks it on a worker thread for the playing id and duration, since
     * AIDL calls must stay off the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onStopCalled = false;

        if (!progressIntentReceiverRegistered) {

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
            // Passing mHandler makes onReceive run on the main looper; the null permission accepts
            // these broadcasts from any sender.
            registerReceiver(progressIntentReceiver, intentToReceiveFilter, null, mHandler);
            progressIntentReceiverRegistered = true;
        }
        if (remoteService != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (sendPlaylist) {
                        int idSel = -1;
                        try {
                            idSel = remoteService.getIdPlaying();
                        } catch (RemoteException e) {
                        }
                        // -1 means nothing is playing, so the rows keep their flags; a real id is
                        // applied on the main thread through updateDataList.
                        if (idSel != -1) {
                            final int sel = idSel;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    updateDataList(sel);
                                }
                            });
                        }

                    }
                    try {
                        int dur = remoteService.getCurrentDuration();
                        // A zero duration keeps the cached value instead of wiping it.
                        if (dur != 0) {
                            currDuration = dur;
                        }

                    } catch (RemoteException re) {
                        re.printStackTrace();
                    }

                }
            });
            t.start();
        }
    }

    /**
     * Clears sendPlaylist so the next tap in onItemClick uploads data to the service again, and
     * stops listening for player broadcasts while the screen is hidden.
     */
    public void onPause() {
        super.onPause();
        sendPlaylist = false;
        if (progressIntentReceiverRegistered) {
            unregisterReceiver(progressIntentReceiver);
            progressIntentReceiverRegistered = false;
        }

    }

    /**
     * Unregisters, stores the service's playing state in preferences, unbinds and frees the views'
     * drawables. If the service is not bound, remoteService is null and the catch skips the
     * preference write.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressIntentReceiverRegistered) {
            unregisterReceiver(progressIntentReceiver);
            progressIntentReceiverRegistered = false;
        }
        try {
            boolean playing = remoteService.isPlaying();
            SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("playing", playing);
            Utils.log("#player -> playing = " + playing);
            editor.commit();
        } catch (Exception ex) {
        }

        Utils.log("AudioPlaylistActivity: onDestroy");

        releaseService();
        Utils.unbindDrawables(findViewById(R.id.layoutSwitcher));
        System.gc();
    }

    /**
     * Flags the stop so late fetch errors do not try to open dialogs.
     */
    @Override
    protected void onStop() {
        onStopCalled = true;
        super.onStop();
    }

    /**
     * Sets the title and icon by whose content is shown: the user's own gets the my-music title
     * and the profile avatar, userId "0" gets the random or friend-music title, and any other id
     * gets the friend's name, prefixed with a sent-from label when ownerUserId is present. The
     * long-press menu later compares this title with the my-music string to choose its items, so
     * changing the titles changes which actions are offered.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBarHelper().setHomeButtonVisible(true);
        // API levels above 10 use the native action bar's up arrow; older ones get a back icon
        // from the helper.
        if (Build.VERSION.SDK_INT > 10) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
        }
        ContactElem currentUser = Utils.getCurrentFriend();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
        String myId = AuthenticationProxy.getSimpleUserId("");
        // Ids are compared without case; userId is already filled in onCreate, which runs before
        // onPostCreate.
        if (myId != null && myId.equalsIgnoreCase(userId)) {

            MediaPlayerSingleton singleton = MediaPlayerSingleton.getInstance();
            BitmapDrawable bd;
            if (singleton.getProfileUser() != null) {
                bd = new BitmapDrawable(getResources(), singleton.getProfileUser().getAvatar_cover_noframe());
            } else {
                bd = (BitmapDrawable) getResources().getDrawable(R.drawable.perme_thumb);
            }

            getActionBarHelper().setTitleIcon(bd);
            getActionBarHelper().setTitle(getString(R.string.albumlistactivity_la_mia_musica));
        } else {
            boolean isFromSearch = getIntent().getBooleanExtra("isFromSearch", false);

            if (userId != null && userId.equals("0")) {
                if (isFromSearch) {
                    getActionBarHelper().setTitle(getString(R.string.albumlistactivity_friend_music));
                } else {
                    getActionBarHelper().setTitle(getString(R.string.audioplaylistactivity_random));
                    getActionBarHelper().setTitleIcon(getResources().getDrawable(R.drawable.random_list_icn));
                }

            } else {
                // Falls back to looking the contact up by id when no current friend was stored.
                if (currentUser == null) {
                    currentUser = DetailMode.getContactFromId(userId);
                }
                if (currentUser != null) {
                    if (getIntent().getStringExtra("ownerUserId") == null) {
                        getActionBarHelper().setTitle(currentUser.getNome().toUpperCase());
                    } else {
                        getActionBarHelper().setTitle(getString(R.string.perme_send_from) + " " + currentUser.getNome().toUpperCase());
                    }
                    BitmapDrawable bd = new BitmapDrawable(getResources(), currentUser.loadImg(false));
                    getActionBarHelper().setTitleIcon(bd);
                } else {
                    getActionBarHelper().setTitle(getString(R.string.home_music_title));
                }
            }
        }
    }

    /**
     * Builds the screen: picks the track source, wires the like and dislike counters, starts and
     * binds the player service, installs the tap and long-press listeners, resolves userId and
     * either shows the list at once or fetches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tablets may rotate freely; on phones the manifest orientation stays in force.
        if (Utils.isTablet(getApplicationContext())) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_list);

        LinearLayout layout = (LinearLayout) findViewById(R.id.desc_header_images);
        layout.setVisibility(View.GONE);

        // Shown until the service connects or broadcasts readiness; getReady and
        // onServiceConnected dismiss it.
        pd = ProgressDialog.show(this, "", getString(R.string.audioplaylistactivity_errore_msg_but), true);
        newFolderCreated = false;
        canShowMenu = false;

        MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
        ArrayList<FileElem> dataFiles;

        sendPlaylist = getIntent().getBooleanExtra("sendPlaylist", false);
        idAlbum = getIntent().getStringExtra("idAlbum");

        // With sendPlaylist the list is already the service's playlist, so the current playlist
        // and album are used. Otherwise the temporary ones are, and a missing temporary list
        // leaves data null so the server fetch below runs.
        if (sendPlaylist) {
            sendPlaylist = true;
            dataFiles = medias.getAudioPlaylist();
            data.addAll(dataFiles);
            audioDir = medias.getAudioAlbum();
        } else {
            if (medias.getTmpAudioPlaylist() == null) {
                data = null;
            } else {
                data.addAll(medias.getTmpAudioPlaylist());
            }

            audioDir = medias.getTmpAudioAlbum();
        }

        // Without an album there is nothing to like, so the like row is hidden.
        if (audioDir == null) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.likeLayout);
            ll.setVisibility(View.GONE);
        } else {
            TextView like = (TextView) findViewById(R.id.like_text);
            TextView nolike = (TextView) findViewById(R.id.nolike_text);
            // questa versione ha i like/ no-like da what's new o da per me/ascolta
            if (getIntent().getBooleanExtra("fromWhatsNew", false) || getIntent().getBooleanExtra("fromPerMePlay", false)) {
                like.setText("");
                nolike.setText("");
            } else {
                like.setText(Integer.toString(audioDir.getLike()));
                nolike.setText(Integer.toString(audioDir.getNotLike()));
            }
            // A tap on the like counter fetches who liked the album ("Y"), then shows them in a
            // dialog with an option to like it too.
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Handler h = new Handler() {
                        public void handleMessage(Message msg) {
                            progDialog.dismiss();
                            // arg1 0 is an error with its text in obj; 1 carries the list of
                            // likers; any other value is treated as an empty result and gets a
                            // placeholder row.
                            if (msg.arg1 == 0) {
                                Toast toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                View layout = inflater.inflate(R.layout.dialog_friends, null);
                                layout.setMinimumWidth((Utils.getDisplayMeasure(getApplicationContext())[0]) * 4 / 5);
                                layout.setBackgroundColor(Color.rgb(47, 47, 47));
                                
								ListView lv = (ListView) layout.findViewById(R.id.listView1);
								
								// The dialog's own like button is shown only when the user is not
								// already among the likers and the album id is not "0".
								boolean myLikeVisible = true;
								
								if(msg.arg1 == 1) {
									final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>) msg.obj;

									// get profile, to check if I'm in the list
									SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
									String myId = AuthenticationProxy.getSimpleUserId("");
									for(int i = 0; i < data.size(); i++) {
										FeedsElem el = data.get(i);
										// myId comes from getSimpleUserId(""), so a signed-out
										// user still yields a non-null id to compare.
										if(myId.equals(el.getIdUtente())) {
											myLikeVisible = false;
											break;
										}
									}
								
									// Given to FeedDialogAdapter for a clickable control in its
									// rows; a click closes the dialog and sends a like for the
									// album.
									final View.OnClickListener listener = new View.OnClickListener() {

										@Override
										public void onClick(View v) {
                                            if (alert != null) {
                                                alert.dismiss();
                                            }
                                            Handler handler = new Handler() {

                                                public void handleMessage(Message msg) {
                                                    if (progDialog != null) {
                                                        progDialog.dismiss();
                                                    }
                                                    if (msg.arg1 == 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                        builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                                                        builder.show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                                                        // invalido la cache delle raccolte di questo utente
                                                        try {
                                                            AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                                            TokenInfo tokenInfo = authManager.getToken();
                                                            String token = tokenInfo.getToken();
                                                            String myId = tokenInfo.getUserId();
                                                            String tipo = "a";
                                                            String isPublic = "Y";
                                                            // Viewing one's own content uses public "N", any
                                                            // other user "Y"; the cache key must carry the same
                                                            // value as the request that filled the cache.
                                                            if (userId.compareTo(myId) == 0) {
                                                                isPublic = "N";
                                                            }

                                                            ////// inizio da invalidare
                                                            String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
                                                            // Drops the cached collection list of this user,
                                                            // built with exactly the parameters of the original
                                                            // request, so the next list load fetches updated
                                                            // counts.
                                                            Dictionary<String, String> requestParams2 = new Hashtable<String, String>();

                                                            requestParams2.put("token", token);
                                                            requestParams2.put("idUtente", userId);
                                                            requestParams2.put("tipoContenuto", tipo);
                                                            requestParams2.put("tipoOrdinamento", "d");
                                                            requestParams2.put("limitFrom", "0");
                                                            requestParams2.put("limitTo", "100");
                                                            requestParams2.put("public", isPublic);
                                                            DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
                                                            ////// fine da invalidare

                                                        } catch (Exception ex) {
                                                            // errore io authentication manager cmq provo
                                                        }

                                                        // The result code tells how the like changed: 1
                                                        // added, 2 removed, anything else switched from a
                                                        // dislike. Example: 3 likes and 2 dislikes become 4
                                                        // and 1 for a switch.
                                                        if (msg.arg1 == 1) {
                                                            audioDir.setLike(audioDir.getLike() + 1);
                                                        } else if (msg.arg1 == 2) {
                                                            audioDir.setLike(audioDir.getLike() - 1);
                                                        } else {
                                                            audioDir.setLike(audioDir.getLike() + 1);
                                                            audioDir.setNotLike(audioDir.getNotLike() - 1);
                                                        }

                                                        like.setText(Integer.toString(audioDir.getLike()));
                                                        nolike.setText(Integer.toString(audioDir.getNotLike()));
                                                    }
                                                }
                                            };
                                            progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                                            LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), audioDir.getIdDir(), true, true);
                                            task.execute();
                                        }
                                    };
                                   
									FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);

                                    lv.setAdapter(adapter);
									
                                    // A row for a user who is not a known contact offers a
                                    // friendship request, unless it is the user's own row; a known
                                    // contact opens the friend's screen.
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                            String userId = data.get(position).getIdUtente();
                                            ContactElem currentFriend = DetailMode.getContactFromId(userId);
                                            if (currentFriend == null) {
                                                SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                                                String myId = AuthenticationProxy.getSimpleUserId("");

                                                // only if it's not me
                                                if (myId == null || myId.equals(userId) == false) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                    builder.setTitle(getString(R.string.invita_title));
                                                    builder.setMessage(data.get(position).getDisplayName() + " " + getString(R.string.invita_message));

                                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            NotificheContactElem contatto = new NotificheContactElem(AudioPlaylistActivity.this.getApplicationContext());
                                                            contatto.setIdUser(userId);

                                                            Handler handler = new Handler() {
                                                                public void handleMessage(Message message) {
                                                                    if (pd != null) {
                                                                        pd.dismiss();
                                                                    }
                                                                    switch (message.arg1) {
                                                                        case 1:
                                                                            Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
                                                                            ContactSingleton.getInstance().setForceUpdateCache(true);
                                                                            break;
                                                                        default:
                                                                            Utils.log(">>>> invitaHandler ko");
                                                                            String msgTxt = (String) message.obj;
                                                                            if (msgTxt == null) {
                                                                                msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
                                                                            }
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                                            builder.setTitle(R.string.notificheactivity_errore1_tit)
                                                                                    .setMessage(msgTxt)
                                                                                    .setNegativeButton(R.string.notificheactivity_errore1_but,
                                                                                            null);
                                                                            AlertDialog alert = builder.create();
                                                                            alert.show();
                                                                            break;
                                                                    }
                                                                }
                                                            };

                                                            // Reuses pd for the friendship request; the request
                                                            // handler dismisses it.
                                                            pd = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
                                                            AskFriendshipTask task = new AskFriendshipTask(handler, contatto, AudioPlaylistActivity.this.getApplicationContext());
                                                            task.execute();
                                                        }
                                                    });
                                                    builder.setNegativeButton("Annulla", null);
                                                    builder.show();
                                                }
                                            } else {
                                                Utils.setCurrentFriend(currentFriend);
                                                Intent i = new Intent(AudioPlaylistActivity.this, SingleFriendActivity.class);
                                                startActivity(i);
                                            }
                                        }
                                    });
								} else {
									// Placeholder adapter with a single empty-list message and
									// icon, used when no list came back.
									CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(),2);
									List<String> text = new ArrayList<String>();
									text.add(getString(R.string.list_like_empty));
									List<Integer> img = new ArrayList<Integer>();
									img.add(new Integer(R.drawable.mycloud_avatar_image));
									adapter.setDataAndResources(text, img);
									lv.setAdapter(adapter);
								}
								LinearLayout l1 = (LinearLayout) layout.findViewById(R.id.my_like_layout);
								Button b = (Button) layout.findViewById(R.id.button1);
								
								// Album id "0" also hides the like button, since there is no real
								// album to like.
								if("0".equals(audioDir.getIdDir())) {
									myLikeVisible = false;
								}
								
								if(myLikeVisible) {
									l1.setVisibility(View.VISIBLE);
									ImageView iv = (ImageView) layout.findViewById(R.id.imageView1);
									iv.setImageResource(R.drawable.perme_thumb);
									FbUser user = MediaPlayerSingleton.getInstance().getProfileUser(); 
									if(user != null) {
			                                iv.setImageBitmap(user.getAvatar_cover());
									}
									b.setBackgroundResource(R.drawable.btn_list_like);
								}

								LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
								ll.setVisibility(View.VISIBLE);
								TextView tv = (TextView) layout.findViewById(R.id.textView1);
                                tv.setVisibility(View.VISIBLE);

								AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                builder.setView(layout);

								tv.setText(getString(R.string.friend_list_like_title));
                                // Stored in alert so the row listener and the button can close it.
                                alert = builder.show();
                                
                                // The dialog's like button closes the dialog and sends the same
                                // album like as the row listener, with the same count update on
                                // success.
                                b.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                        Handler handler = new Handler() {

                                            public void handleMessage(Message msg) {
                                                if (progDialog != null) {
                                                    progDialog.dismiss();
                                                }
                                                if (msg.arg1 == 0) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                    builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                                                    builder.show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                                                    // invalido la cache delle raccolte di questo utente
                                                    try {
                                                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                                        TokenInfo tokenInfo = authManager.getToken();
                                                        String token = tokenInfo.getToken();
                                                        String myId = tokenInfo.getUserId();
                                                        String tipo = "a";
                                                        String isPublic = "Y";
                                                        if (userId.compareTo(myId) == 0) {
                                                            isPublic = "N";
                                                        }

                                                        ////// inizio da invalidare
                                                        String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
                                                        Dictionary<String, String> requestParams2 = new Hashtable<String, String>();

                                                        requestParams2.put("token", token);
                                                        requestParams2.put("idUtente", userId);
                                                        requestParams2.put("tipoContenuto", tipo);
                                                        requestParams2.put("tipoOrdinamento", "d");
                                                        requestParams2.put("limitFrom", "0");
                                                        requestParams2.put("limitTo", "100");
                                                        requestParams2.put("public", isPublic);
                                                        DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
                                                        ////// fine da invalidare

                                                    } catch (Exception ex) {
                                                        // errore io authentication manager cmq provo
                                                    }

                                                    if (msg.arg1 == 1) {
                                                        audioDir.setLike(audioDir.getLike() + 1);
                                                    } else if (msg.arg1 == 2) {
                                                        audioDir.setLike(audioDir.getLike() - 1);
                                                    } else {
                                                        audioDir.setLike(audioDir.getLike() + 1);
                                                        audioDir.setNotLike(audioDir.getNotLike() - 1);
                                                    }

                                                    like.setText(Integer.toString(audioDir.getLike()));
                                                    nolike.setText(Integer.toString(audioDir.getNotLike()));
                                                }
                                            }
                                        };
                                        progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                                        LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), audioDir.getIdDir(), true, true);
                                        task.execute();
                                    }
                                });
                            }
                        }
                    };
                    progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                    GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), audioDir.getIdDir(), "Y", true);
                    task.execute();
                }
            });

            // Mirror of the like counter for dislikes: feeds are fetched with "N", and the task is
            // sent with like set to false.
            nolike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Handler h = new Handler() {
                        public void handleMessage(Message msg) {
                            progDialog.dismiss();
                            if (msg.arg1 == 0) {
                                Toast toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(R.layout.dialog_friends, null);
								layout.setMinimumWidth((Utils.getDisplayMeasure(getApplicationContext())[0]) * 4 / 5);
								layout.setBackgroundColor(Color.rgb(47, 47, 47));
								
								ListView lv = (ListView) layout.findViewById(R.id.listView1);
								
								boolean myLikeVisible = true;
								
								if(msg.arg1 == 1) {
									final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>) msg.obj;
									
									// get profile, to check if I'm in the list
									SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
									String myId = AuthenticationProxy.getSimpleUserId("");
									for(int i = 0; i < data.size(); i++) {
										FeedsElem el = data.get(i);
										if(myId.equals(el.getIdUtente())) {
											myLikeVisible = false;
											break;
										}
									}
								
									final View.OnClickListener listener = new View.OnClickListener() {

										@Override
										public void onClick(View v) {
                                            if (alert != null) {
                                                alert.dismiss();
                                            }
                                            Handler handler = new Handler() {

                                                public void handleMessage(Message msg) {
                                                    if (progDialog != null) {
                                                        progDialog.dismiss();
                                                    }
                                                    if (msg.arg1 == 0) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                        builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                                                        builder.show();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                                                        // invalido la cache delle raccolte di questo utente
                                                        try {
                                                            AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                                            TokenInfo tokenInfo = authManager.getToken();
                                                            String token = tokenInfo.getToken();
                                                            String myId = tokenInfo.getUserId();
                                                            String tipo = "a";
                                                            String isPublic = "Y";
                                                            if (userId.compareTo(myId) == 0) {
                                                                isPublic = "N";
                                                            }

                                                            ////// inizio da invalidare
                                                            String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
                                                            Dictionary<String, String> requestParams2 = new Hashtable<String, String>();

                                                            requestParams2.put("token", token);
                                                            requestParams2.put("idUtente", userId);
                                                            requestParams2.put("tipoContenuto", tipo);
                                                            requestParams2.put("tipoOrdinamento", "d");
                                                            requestParams2.put("limitFrom", "0");
                                                            requestParams2.put("limitTo", "100");
                                                            requestParams2.put("public", isPublic);
                                                            DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
                                                            ////// fine da invalidare

                                                        } catch (Exception ex) {
                                                            // errore io authentication manager cmq provo
                                                        }

                                                        // For dislikes, 1 adds one, 2 removes one, and any
                                                        // other code moves a like to a dislike. Example: 4
                                                        // likes and 1 dislike become 3 and 2.
                                                        if (msg.arg1 == 1) {
                                                            audioDir.setNotLike(audioDir.getNotLike() + 1);
                                                        } else if (msg.arg1 == 2) {
                                                            audioDir.setNotLike(audioDir.getNotLike() - 1);
                                                        } else {
                                                            audioDir.setLike(audioDir.getLike() - 1);
                                                            audioDir.setNotLike(audioDir.getNotLike() + 1);
                                                        }

                                                        like.setText(Integer.toString(audioDir.getLike()));
                                                        nolike.setText(Integer.toString(audioDir.getNotLike()));
                                                    }
                                                }
                                            };
                                            progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                                            LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), audioDir.getIdDir(), false, true);
                                            task.execute();
                                        }
                                    };
                                   
									FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);

									lv.setAdapter(adapter);
                                    
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                            String userId = data.get(position).getIdUtente();
                                            ContactElem currentFriend = DetailMode.getContactFromId(userId);
                                            if (currentFriend == null) {
                                                SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                                                String myId = AuthenticationProxy.getSimpleUserId("");

                                                // only if it's not me
                                                if (myId == null || myId.equals(userId) == false) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                    builder.setTitle(getString(R.string.invita_title));
                                                    builder.setMessage(data.get(position).getDisplayName() + " " + getString(R.string.invita_message));

                                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            NotificheContactElem contatto = new NotificheContactElem(AudioPlaylistActivity.this.getApplicationContext());
                                                            contatto.setIdUser(userId);

                                                            Handler handler = new Handler() {
                                                                public void handleMessage(Message message) {
                                                                    if (pd != null) {
                                                                        pd.dismiss();
                                                                    }
                                                                    switch (message.arg1) {
                                                                        case 1:
                                                                            Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
                                                                            ContactSingleton.getInstance().setForceUpdateCache(true);
                                                                            break;
                                                                        default:
                                                                            // errore
                                                                            Utils.log(">>>> invitaHandler ko");
                                                                            // comunica errore tramite popup
                                                                            String msgTxt = (String) message.obj;
                                                                            if (msgTxt == null) {
                                                                                msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
                                                                            }
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                                            builder.setTitle(R.string.notificheactivity_errore1_tit)
                                                                                    .setMessage(msgTxt)
                                                                                    .setNegativeButton(R.string.notificheactivity_errore1_but,
                                                                                            null);
                                                                            AlertDialog alert = builder.create();
                                                                            alert.show();
                                                                            break;
                                                                    }
                                                                }
                                                            };

                                                            pd = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
                                                            AskFriendshipTask task = new AskFriendshipTask(handler, contatto, AudioPlaylistActivity.this.getApplicationContext());
                                                            task.execute();
                                                        }
                                                    });
                                                    builder.setNegativeButton("Annulla", null);
                                                    builder.show();
                                                }
                                            } else {
                                                Utils.setCurrentFriend(currentFriend);
                                                Intent i = new Intent(AudioPlaylistActivity.this, SingleFriendActivity.class);
                                                startActivity(i);
                                            }
                                        }
                                    });
								} else {
									CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(),2);
									List<String> text = new ArrayList<String>();
									text.add(getString(R.string.list_dontlike_empty));
									List<Integer> img = new ArrayList<Integer>();
									img.add(new Integer(R.drawable.mycloud_avatar_image));
									adapter.setDataAndResources(text, img);
									lv.setAdapter(adapter);
								}
								LinearLayout l1 = (LinearLayout) layout.findViewById(R.id.my_like_layout);
								Button b = (Button) layout.findViewById(R.id.button1);
									
								// Same rule as for likes: album id "0" hides the dislike button.
								if("0".equals(audioDir.getIdDir())) {
									myLikeVisible = false;
								}
								
								if(myLikeVisible) {
									l1.setVisibility(View.VISIBLE);
									ImageView iv = (ImageView) layout.findViewById(R.id.imageView1);
									iv.setImageResource(R.drawable.perme_thumb);
									FbUser user = MediaPlayerSingleton.getInstance().getProfileUser(); 
									if(user != null) {
			                                iv.setImageBitmap(user.getAvatar_cover());
									}
									// The shared dialog layout defaults to the like look; here the
									// button is switched to the dislike icon and text.
									b.setBackgroundResource(R.drawable.btn_list_dontlike);
									b.setText(getString(R.string.detail_notlike));
								}

								LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
								ll.setVisibility(View.VISIBLE);
								TextView tv = (TextView) layout.findViewById(R.id.textView1);
                                tv.setVisibility(View.VISIBLE);

								AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                builder.setView(layout);

								tv.setText(getString(R.string.friend_list_notlike_title));
                                alert = builder.show();
                                
                                b.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        alert.dismiss();
                                        Handler handler = new Handler() {

                                            public void handleMessage(Message msg) {
                                                if (progDialog != null) {
                                                    progDialog.dismiss();
                                                }
                                                if (msg.arg1 == 0) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                    builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                                                    builder.show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                                                    // invalido la cache delle raccolte di questo utente
                                                    try {
                                                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                                        TokenInfo tokenInfo = authManager.getToken();
                                                        String token = tokenInfo.getToken();
                                                        String myId = tokenInfo.getUserId();
                                                        String tipo = "a";
                                                        String isPublic = "Y";
                                                        if (userId.compareTo(myId) == 0) {
                                                            isPublic = "N";
                                                        }

                                                        ////// inizio da invalidare
                                                        String invalidUrl2 = "/resources/ContentSrv/getCollectionByUser";
                                                        Dictionary<String, String> requestParams2 = new Hashtable<String, String>();

                                                        requestParams2.put("token", token);
                                                        requestParams2.put("idUtente", userId);
                                                        requestParams2.put("tipoContenuto", tipo);
                                                        requestParams2.put("tipoOrdinamento", "d");
                                                        requestParams2.put("limitFrom", "0");
                                                        requestParams2.put("limitTo", "100");
                                                        requestParams2.put("public", isPublic);
                                                        DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
                                                        ////// fine da invalidare

                                                    } catch (Exception ex) {
                                                        // errore io authentication manager cmq provo
                                                    }

                                                    if (msg.arg1 == 1) {
                                                        audioDir.setNotLike(audioDir.getNotLike() + 1);
                                                    } else if (msg.arg1 == 2) {
                                                        audioDir.setNotLike(audioDir.getNotLike() - 1);
                                                    } else {
                                                        audioDir.setLike(audioDir.getLike() - 1);
                                                        audioDir.setNotLike(audioDir.getNotLike() + 1);
                                                    }

                                                    like.setText(Integer.toString(audioDir.getLike()));
                                                    nolike.setText(Integer.toString(audioDir.getNotLike()));
                                                }
                                            }
                                        };
                                        progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                                        LikeNotLikeTask task = new LikeNotLikeTask(handler, getApplicationContext(), audioDir.getIdDir(), false, true);
                                        task.execute();
                                    }
                                });
                            }
                        }
                    };
                    progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                    GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), audioDir.getIdDir(), "N", true);
                    task.execute();
                }
            });
            // serve eventuale commento
            TextView commentTV = (TextView) findViewById(R.id.textView1);
            // The album comment is quoted and trimmed to fit: 90 characters on displays narrower
            // than 500 pixels, 100 otherwise. Example: a 120-character comment on a wide screen
            // keeps its first 98 characters plus an ellipsis.
            if (audioDir.getDescription() != null && audioDir.getDescription().length() > 0) {
                commentTV.setVisibility(View.VISIBLE);
                String descr = audioDir.getDescription();
                int lenght = 100;
                if (Utils.getDisplayMeasure(getApplicationContext())[0] < 500) {
                    lenght = 90;
                }
                if (descr.length() > lenght) {
                    descr = "\"" + descr.substring(0, lenght - 2) + "...\"";
                } else {
                    descr = "\"" + descr + "\"";
                }
                commentTV.setText(descr);
            }
        }
        // Starts the service first so it outlives this binding, then binds to get remoteService;
        // onServiceConnected fills it in later.
        startService();
        bindService();

        songs = (ListView) findViewById(R.id.audioFileList);
        // A tap remembers the index, shows the row's spinner, starts playback through onItemClick
        // and opens the full player right away, without waiting for the service.
        songs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FileElem el = (FileElem) parent.getAdapter().getItem(position);
                currentIndex = position;
                // The row view is expected to be an AudioPlaylistRow holding a progress bar.
                ProgressBar pb = (ProgressBar) ((AudioPlaylistRow) v).findViewById(R.id.progressBar1);
                pb.setVisibility(View.VISIBLE);
                AudioPlaylistActivity.this.onItemClick(position, el);
                showSongDetail(currentIndex, true);
            }
        });

        // se arrivo da "Per me" non ho il comando "lo voglio"
        final boolean isWantItVisible = !(getIntent().getBooleanExtra("fromPerMe", false));

        // A long press builds a per-track action menu and runs the chosen action; the
        // position-to-action mapping below must match the order createActionItems adds items.
        songs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, final int position, long arg3) {

                // Remembered for handlers that finish later, such as delete, move and visibility,
                // which act on this row.
                currentOperationIndex = position;
                final FileElem el = (FileElem) parent.getAdapter().getItem(position);

                // The title set in onPostCreate decides between the own-music menu and the friend
                // menu, exactly as in createActionItems.
                String currTit = getActionBarHelper().getTitle();
                boolean trovato = false;
                ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();

                // verifica se amato o no
                for (int i = 0; i < love_list.size(); i++) {
                    FileElem element = love_list.get(i);
                    String currentSongId = element.getContentNumber();
                    if (currentSongId.equals(el.getContentNumber())) {
                        trovato = true;
                        break;
                    }
                }

                // get profile
                SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                String myId = AuthenticationProxy.getSimpleUserId("");

                // only if it's not me
                if (myId != null && myId.equals(userId) == false) {
                    // non lo metto tra i preferiti neanche se ci sono
                    trovato = true;
                }

                // inizializza le variabili per il dialog

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_friends, null);
                layout.setMinimumWidth((Utils.getDisplayMeasure(getApplicationContext())[0]) * 4 / 5);
                layout.setBackgroundColor(Color.rgb(47, 47, 47));

                final CustomDialogAdapter adapter = createActionItems(el, trovato);

                ListView list = (ListView) layout.findViewById(R.id.listView1);
                list.setAdapter(adapter);

                LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
                ll.setVisibility(View.VISIBLE);
                TextView tv = (TextView) layout.findViewById(R.id.textView1);
                tv.setVisibility(View.VISIBLE);

                tv.setText(getString(R.string.operation_dialog_title));
                final AlertDialog dialog = new CustomAlertDialog.Builder(AudioPlaylistActivity.this, android.R.style.Theme_Panel).create();
                dialog.setView(layout);
                dialog.show();

                // Shared result handler for like, dislike and want-it requests: arg1 0 is an
                // error; otherwise it toasts the returned text, or a generic success when obj is
                // "0", except for arg1 2. It then drops the album's cached item list and adjusts
                // the track's counters.
                final Handler responseHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (progDialog != null) {
                            progDialog.dismiss();
                        }

                        if (msg.arg1 == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                            builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                            builder.show();
                        } else {

                            if (msg.arg1 != 2) {
                                if ( !((String) msg.obj).equals("0")) {
                                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                                }
                            }

                            try {
                                AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                TokenInfo tokenInfo = authManager.getToken();
                                String token = tokenInfo.getToken();
                                String myId = tokenInfo.getUserId();
                                String tipo = "a";
                                String idDir = "";
                                String isPublic = "Y";
                                if (audioDir != null) {
                                    idDir = audioDir.getIdDir();
                                }
                                if (userId.compareTo(myId) == 0) {
                                    isPublic = "N";
                                }

                                ////// inizio da invalidare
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
                                ////// fine da invalidare

                            } catch (Exception ex) {
                                // errore io authentication manager cmq provo
                            }

                            // arg2 -1 marks a like result and -2 a dislike result. A removal (arg1
                            // 2) lowers the counter and immediately sends another request of the
                            // same kind back to this handler.
                            if (msg.arg2 == -1) {
                                if (msg.arg1 == 1) {
                                    el.setLike(el.getLike() + 1);
                                } else if (msg.arg1 == 2) {
                                    el.setLike(el.getLike() - 1);
                                    LikeNotLikeTask task = new LikeNotLikeTask(this, getApplicationContext(), el.getContentNumber(), true, false);
                                    task.execute();
                                } else {
                                    el.setLike(el.getLike() + 1);
                                    el.setNotLike(el.getNotLike() - 1);
                                }
                            } else if (msg.arg2 == -2) {
                                if (msg.arg1 == 1) {
                                    el.setNotLike(el.getNotLike() + 1);
                                } else if (msg.arg1 == 2) {
                                    el.setNotLike(el.getNotLike() - 1);
                                    LikeNotLikeTask task = new LikeNotLikeTask(this, getApplicationContext(), el.getContentNumber(), false, false);
                                    task.execute();
                                } else {
                                    el.setLike(el.getLike() - 1);
                                    el.setNotLike(el.getNotLike() + 1);
                                }
                            }

                        }
                    }
                };

                // Snapshot of the loved state, needed because the mapping below depends on whether
                // the love item was added to the menu.
                final boolean loveit = trovato;

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        dialog.dismiss();
                        // Manage my music
                        if (currTit.equals(getString(R.string.audioplaylistactivity_la_mia_musica))) {
                            if (pos == 0) {
                                // like
                                LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, getApplicationContext(), el.getContentNumber(), true, false);
                                task.execute();
                            } else if (pos == 1) {
                                // not like
                                LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, getApplicationContext(), el.getContentNumber(), false, false);
                                task.execute();
                            } else if (pos == 2) {
                                //  lo consiglio
                                String vis = el.getVisibility();
                                // Suggesting is refused for private tracks, including those with
                                // no visibility set.
                                if (vis == null || vis.equals("P")) {
                                    String mex = getString(R.string.suggest_private_content_error);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                    builder.setTitle("Attenzione");
                                    builder.setMessage(mex);
                                    builder.setPositiveButton("Ok", null);
                                    builder.show();
                                } else {
                                    manageGiveItem(el.getContentNumber(), 1);
                                }
                            } else if (pos == 3) {
                                // regalo
                                manageGiveItem(el.getContentNumber(), 0);
                            } else {

                                // Se IO non ho lo non ho tra i Love metto love/change visibility/facebook/twitter/email/sposta/cancella/id/comment
                                if (loveit == false) {
                                    // Unloved own track: 4 love, 5 visibility, 6 Facebook, 7
                                    // Twitter, 8 email, 9 move, 10 delete, 11 show id, 12 add
                                    // comment, 13 view comment, 14 remove comment.
                                    if (pos == 4) {
                                        // love
                                        manageLoved(el);
                                    } else if (pos == 5) {
                                        // change visibility
                                        manageVisibility(el.getContentNumber(), el.getVisibility());
                                    } else if (pos == 6) {
                                        // facebook
                                        manageShareFacebook(el);
                                    } else if (pos == 7) {
                                        manageShareTwitter(el);
                                    } else if (pos == 8) {
                                        manageShareEmail(el);
                                    } else if (pos == 9) {
                                        // sposta
                                        manageMoveItem(el.getContentNumber());
                                    } else if (pos == 10) {
                                        // cancella
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                        builder.setTitle(R.string.content_delete_tit);
                                        builder.setMessage(R.string.content_delete_txt);
                                        builder.setNegativeButton(R.string.content_delete_cancel, null);
                                        builder.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                manageDeleteItem(el.getContentNumber());
                                            }
                                        });
                                        builder.show();
                                    } else if (pos == 11) {
                                        // mostra id
                                        manageShowID(el.getContentNumber());
                                    } else if (pos == 12) {
                                        // aggiungo commento
                                        manageCommentItem(el);
                                    } else if (pos == 13) {
                                        // vedi commento
                                        if (el.getDescription() != null) {
                                            Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (pos == 14) {
                                        manageRemoveComment(el);
                                    }
                                } else {
                                    // Loved own track: the same actions as above, each one
                                    // position earlier because there is no love item.
                                    if (pos == 4) {
                                        // change visibility
                                        manageVisibility(el.getContentNumber(), el.getVisibility());
                                    } else if (pos == 5) {
                                        // facebook
                                        manageShareFacebook(el);
                                    } else if (pos == 6) {
                                        manageShareTwitter(el);
                                    } else if (pos == 7) {
                                        manageShareEmail(el);
                                    } else if (pos == 8) {
                                        // sposta
                                        manageMoveItem(el.getContentNumber());
                                    } else if (pos == 9) {
                                        // cancella
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                        builder.setTitle(R.string.content_delete_tit);
                                        builder.setMessage(R.string.content_delete_txt);
                                        builder.setNegativeButton(R.string.content_delete_cancel, null);
                                        builder.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                manageDeleteItem(el.getContentNumber());
                                            }
                                        });
                                        builder.show();
                                    } else if (pos == 10) {
                                        // mostra id
                                        manageShowID(el.getContentNumber());
                                    } else if (pos == 11) {
                                        // aggiungo commento
                                        manageCommentItem(el);
                                    } else if (pos == 12) {
                                        //vedi commento
                                        if (el.getDescription() != null) {
                                            Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
                                        }
                                    } else if (pos == 13) {
                                        manageRemoveComment(el);
                                    }
                                }
                            }
                            currentOperationIndex = position;

                        } else if (getIntent().getStringExtra("ownerUserId") != null) {
                            // show id only
                            manageShowID(el.getContentNumber());
                        } else {

                            // elimino una posizione se non ho voglio
                            if ((isWantItVisible == false) && (pos > 1)) {
                                pos++;
                            }

                            // Friend positions: 0 like, 1 dislike, 2 want it, then 3 love when not
                            // loved, followed by show id and view comment.
                            if (pos == 0) {
                                // like
                                LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, getApplicationContext(), el.getContentNumber(), true, false);
                                task.execute();
                            } else if (pos == 1) {
                                // not like
                                LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, getApplicationContext(), el.getContentNumber(), false, false);
                                task.execute();
                            } else if (pos == 2) {
                                // lo voglio
                                RequestItemTask task = new RequestItemTask(responseHandler, getApplicationContext(), el.getContentNumber(), false, "A");
                                task.execute();
                            } else {
                                // no love
                                if (loveit == false) {
                                    if (pos == 3) {
                                        // love
                                        manageLoved(el);
                                    } else if (pos == 4) {
                                        // id
                                        manageShowID(el.getContentNumber());
                                    } else if (pos == 5) {
                                        // comment
                                        if (el.getDescription() != null) {
                                            Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    if (pos == 3) {
                                        // id
                                        manageShowID(el.getContentNumber());
                                    } else if (pos == 4) {
                                        // comment
                                        if (el.getDescription() != null) {
                                            Toast.makeText(getApplicationContext(), el.getDescription(), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }

                            // Positions 0 to 2 start a request answered by responseHandler, which
                            // dismisses this dialog; later positions need no progress dialog.
                            if (pos < 3) {
                                progDialog = ProgressDialog.show(AudioPlaylistActivity.this, null, getString(R.string.operation_loading));
                            }
                        }


                    }
                });
                // Returning true consumes the long press.
                return true;
            }
        });

        // userId is filled only here, after the listeners above were created; they read the field
        // when clicked, so they see this value.
        userId = getIntent().getStringExtra("userId");
        String currentId = userId;
        String tempId = getIntent().getStringExtra("ownerUserId");

        // Content sent by another user is attributed to that user, and the like counters are
        // hidden.
        if (tempId != null) {
            userId = tempId;

            TextView like = (TextView) findViewById(R.id.like_text);
            TextView nolike = (TextView) findViewById(R.id.nolike_text);

            like.setVisibility(View.GONE);
            nolike.setVisibility(View.GONE);
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
        String myId = AuthenticationProxy.getSimpleUserId(null);

        // Without an id in the intent, the last friend whose list was sent to the service is used,
        // or the signed-in user's id when none was stored.
        if (userId == null) {
            userId = prefs.getString("currentFriend", myId);
        }

        TextView album_name = (TextView) findViewById(R.id.album_name);
        TextView album_artista = (TextView) findViewById(R.id.album_artista);
        ImageView album_cover = (ImageView) findViewById(R.id.album_cover);
        String search = getIntent().getStringExtra("searchString");
        // Random sets (userId "0") and lists without an album show no cover; a search shows its
        // query, and a random set hides the name and info row.
        if ((audioDir == null) || (userId.compareTo("0") == 0)) {
            album_cover.setVisibility(View.GONE);

            if (search != null) {
                // ricerca o random
                album_name.setText("Ricerca: '" + search + "'");
            } else {
                // Random (userId == 0)
                album_name.setVisibility(View.GONE);
                    LinearLayout info = (LinearLayout) findViewById(R.id.infoMusicLayout);
                    info.setVisibility(View.GONE);
            }
        } else {
            if (audioDir.getNomeAlbumNormalized() != null) {
                album_name.setText(audioDir.getNomeAlbumNormalized());
            } else {
                album_name.setText("");
            }
            if (audioDir.getCover() != null) {
                album_cover.setImageBitmap(audioDir.getCover());
            } else {
                album_cover.setBackgroundResource(R.drawable.album_thumb);
            }

        }

        // No local list means a server fetch for this album; audioDir must be set whenever data is
        // null, since its id is read here.
        if (data == null) {
            progDialog = ProgressDialog.show(this, "", getString(R.string.albumlistactivity_loading), true);

            GetItemListAlbumTask importTask = new GetItemListAlbumTask(getAudioFiles,
                    getApplicationContext(), currentId, "a", "d", audioDir.getIdDir());
            importTask.execute();
            canShowMenu = true;
        } else {
            if (getIntent().getBooleanExtra("random", false)) {
                canShowMenu = true;
            }
            AudioPlaylistAdapter myAdapter = new AudioPlaylistAdapter(getApplicationContext(), R.string.app_name, data, false);
            songs.setAdapter(myAdapter);
            // recupera l'ultimo artista impostato
            if ((currentIndex < data.size()) && (data.get(currentIndex).getArtista() != null) && (search == null)) {
                album_artista.setText(data.get(currentIndex).getArtista());
            } else {
                album_artista.setText("");
            }
        }
        Utils.logz(">>> myId:" + myId + " - current user id:" + userId);
        if (myId != null) {
            if (userId.equalsIgnoreCase(myId)) {

            }
        }
    }


    /**
     * Builds the long-press menu as two parallel lists of labels and icons that must stay the same
     * length and order. Own music gets 12 to 15 items: like, dislike, suggest, give, love when not
     * loved, eight fixed actions, then view and remove comment when a description exists. Friend
     * music gets like, dislike, want it when allowed, love when not loved, show id and view
     * comment; content from ownerUserId gets show id and possibly view comment.
     */
    private CustomDialogAdapter createActionItems(FileElem currentItem, boolean trovato) {

        // se arrivo da "Per me" non ho il comando "lo voglio"
        final boolean isWantItVisible = !(getIntent().getBooleanExtra("fromPerMe", false));
        CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(),2);

        // Same title test as the long-press listener; both must use the same string to agree on
        // the menu.
        String currTit = getActionBarHelper().getTitle();
        // Manages my music
        if (currTit.equals(getString(R.string.audioplaylistactivity_la_mia_musica))) {
            List<String> list1 = new ArrayList<String>();
            list1.add(getString(R.string.detail_ilike));
            list1.add(getString(R.string.detail_notlike));
            list1.add(getString(R.string.suggest_item));
            list1.add(getString(R.string.give_item));
            List<Integer> list2 = new ArrayList<Integer>();
            list2.add(R.drawable.like);
            list2.add(R.drawable.dont_like);
            list2.add(R.drawable.consiglia);
            list2.add(R.drawable.regala);

            // se non c'e' nei love
            if (trovato == false) {
                list1.add(getString(R.string.love_item));
                list2.add(R.drawable.love);
            }
            list1.add(getString(R.string.change_visibility));
            list1.add(getString(R.string.facebook));
            list1.add(getString(R.string.twitter));
            list1.add("Email");
            list1.add(getString(R.string.move_item));
            list1.add(getString(R.string.delete));
            list1.add(getString(R.string.view_item_id));
            list1.add(getString(R.string.comment_item));
            list2.add(R.drawable.pubblico);
            list2.add(R.drawable.fb);
            list2.add(R.drawable.tw);
            list2.add(R.drawable.icn_email);
            list2.add(R.drawable.sposta);
            list2.add(R.drawable.elimina);
            list2.add(R.drawable.mostra_id);
            list2.add(R.drawable.scrivi_commento_icn);
            if (currentItem.getDescription() != null) {
                list1.add(getString(R.string.view_comment));
                list2.add(R.drawable.vedi_commento_icn);

                list1.add(getString(R.string.remove_comment));
                list2.add(R.drawable.elimina_commento_icn);
            }
            adapter.setDataAndResources(list1, list2);

            // In my friend music
        } else {

            List<String> list1 = new ArrayList<String>();
            List<Integer> list2 = new ArrayList<Integer>();

            if (getIntent().getStringExtra("ownerUserId") == null) {
                list1.add(getString(R.string.detail_ilike));
                list1.add(getString(R.string.detail_notlike));
                list2.add(R.drawable.like);
                list2.add(R.drawable.dont_like);
                if (isWantItVisible == true) {
                    list1.add(getString(R.string.detail_iwantit));
                    list2.add(R.drawable.lo_voglio);
                }
                if (trovato == false) {
                    list1.add(getString(R.string.love_item));
                    list2.add(R.drawable.love);
                }
            }
            list1.add(getString(R.string.view_item_id));
            list2.add(R.drawable.mostra_id);
            // View comment is offered only when want-it is also allowed, so screens opened from
            // per-me never show it.
            if (isWantItVisible && currentItem.getDescription() != null) {
                list1.add(getString(R.string.view_comment));
                list2.add(R.drawable.vedi_commento_icn);
            }
            adapter.setDataAndResources(list1, list2);
        }

        return adapter;
    }

    /**
     * Marks the row as waiting and disables the list, then, on a worker thread, uploads the list
     * if needed, clears the other rows' flags and asks the service to play the position. Whether
     * the call succeeds or fails, startSongHandler re-enables the list; a null remoteService ends
     * up in the failure path.
     */
    private void onItemClick(final int position, FileElem el) {

        el.setWaiting(true);
        songs.setEnabled(false);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (!sendPlaylist) {
                        sendListToService();
                    }
                    int i = 0;
                    for (FileElem ob : data) {
                        if (i != position) {
                            ob.setPlaying(false);
                            ob.setWaiting(false);
                        }
                        i++;
                    }
                    remoteService.playNr(position);
                    isPlaying = true;

                    startSongHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Utils.log("AudioPlaylistActivity:  Errore play track nr:" + position + " - error:" + e);
                    startSongHandler.sendEmptyMessage(1);
                }
            }
        });
        t.start();

    }

    /**
     * Picks a random blurred background on each start, so the screen can change backgrounds when
     * coming back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onStopCalled = false;

        // carica la immagine random dallo sfondo
        int res_id = Utils.getRandomBlurredMusicBg(getResources(), getPackageName());
        LinearLayout main = (LinearLayout) findViewById(R.id.music_detail_layout);
        main.setBackgroundResource(res_id);
    }

    /**
     * On return, checks whether this list is still the service playlist; ArrayList.equals compares
     * element by element with FileElem.equals. If it is, the service's index marks the playing
     * row; if not, every row is cleared so no stale marker remains.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        ArrayList<FileElem> currentPlaylist = MediaPlayerSingleton.getInstance().getAudioPlaylist();

        if (data != null && data.equals(currentPlaylist)) {
            isCurrentPlaylist = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A failed or unbound service leaves currentIndex at its last value, and
                        // that row is marked instead.
                        currentIndex = remoteService.getCurrentIndex();
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < data.size(); i++) {
                        FileElem item = data.get(i);
                        if (i == currentIndex) {
                            item.setPlaying(true);
                            item.setWaiting(false);
                        } else {
                            item.setPlaying(false);
                            item.setWaiting(false);
                        }
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            songs.invalidateViews();
                        }
                    });

                }
            });

            t.start();

        } else {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    isCurrentPlaylist = false;
                    if (data != null) {
                        for (int i = 0; i < data.size(); i++) {
                            FileElem elem = data.get(i);
                            elem.setPlaying(false);
                            elem.setWaiting(false);
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                songs.invalidateViews();
                            }
                        });
                    }

                }
            });
            t.start();
        }

        // Refreshes isPlaying from the service on a worker thread and applies it on the main
        // thread; errors, including an unbound service, leave the flag unchanged.
        Thread t2 = new Thread(new Runnable() {
            public void run() {
                try {
                    boolean play = remoteService.isPlaying();
                    if (play) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                isPlaying = true;

                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            public void run() {
                                isPlaying = false;

                            }
                        });
                    }
                    final int currSongIndex = remoteService.getCurrentIndex();
                    mHandler.post(new Runnable() {
                        public void run() {

                            try {

                                ArrayList<FileElem> currentPlaylist = MediaPlayerSingleton.getInstance().getAudioPlaylist();
                                if (currentPlaylist.size() != 0) {
                                    FileElem currEl = currentPlaylist.get(currSongIndex);
                                    String artist = currEl.getArtista();
                                    String title = currEl.getTitoloSong();
                                    if (title == null) {
                                        title = currEl.getTitoloSong();
                                    }
                                }
                            } catch (Exception ex) {
                                // ignorato
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        t2.start();
    }

    /**
     * Refresh stays only when the list can be reloaded here and the screen was not opened from
     * what's new or per-me play; search is removed for search results and random sets.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_refresh, menu);

        if (canShowMenu == false || getIntent().getBooleanExtra("fromWhatsNew", false) || getIntent().getBooleanExtra("fromPerMePlay", false)) {
            menu.removeItem(R.id.menu_refresh);
        }
        if (getIntent().getBooleanExtra("isFromSearch", false) || (userId != null && userId.equals("0"))) {
            menu.removeItem(R.id.menu_search);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Refresh reloads through getAudioFiles: random sets ask GetItemsByFriendTask for "A" with
        // "20"; albums reload by userId and the album id with an extra false argument.
        if (item.getItemId() == R.id.menu_refresh) {
            progDialog = ProgressDialog.show(this, "", getString(R.string.mycloudactivity_loading_dirs), true);
            if (getIntent().getBooleanExtra("random", false)) {
                GetItemsByFriendTask task = new GetItemsByFriendTask(getAudioFiles, getApplicationContext(), null, "A", "20");
                task.execute();
            } else {
                GetItemListAlbumTask importTask =
                        new GetItemListAlbumTask(getAudioFiles, getApplicationContext(), userId, "a", "d", audioDir.getIdDir(), false);
                importTask.execute();
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_search) {
            // Opens the search screen for this user's audio.
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("type", "A");
            startActivity(intent);
            handled = true;

        } else if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Dismisses the startup dialog if it is still showing; a broadcast and the connection callback
     * can both call this.
     */
    private void getReady() {
        if (pd.isShowing())
            pd.dismiss();
    }

    /**
     * Replaces the service playlist with this list: empties it, stores a copy of data as the
     * current playlist, stores the album and user, sends every track, then signals the change. A
     * failing track is skipped; a failure elsewhere stops the upload, yet sendPlaylist is still
     * set.
     */
    private void sendListToService() {
        try {
            remoteService.emptyPlaylist();
            isCurrentPlaylist = true;
            MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
            // A copy is stored so later edits to data, such as a deleted row, do not silently
            // change the stored playlist.
            medias.setAudioPlaylist(new ArrayList<FileElem>(data));
            medias.setAudioAlbum(medias.getTmpAudioAlbum());
            if (idAlbum != null) {
                medias.setIdAudioAlbum(idAlbum);
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("currentFriend", userId);
            edit.commit();
            for (FileElem fileMusic : data) {
                try {
                    String thumb = fileMusic.getThumbnail();
                    // Tracks without their own thumbnail use the album's.
                    if ((thumb == null) && (audioDir != null)) {
                        thumb = audioDir.getThumbnailUrl();
                    }
                    remoteService.addPlaylistSong(fileMusic.getTitle(), fileMusic.getTitoloSong(), fileMusic.getLink(), fileMusic.getDurata(),
                            fileMusic.getBitrate(), fileMusic.getArtista(), fileMusic.getContentType(), thumb);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            remoteService.setPlaylistChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        sendPlaylist = true;
    }

    /**
     * Opens the full player at the given index; tracks from per-me also carry the owner id there.
     * The request code 0 result comes back to onActivityResult.
     */
    private void showSongDetail(int index, boolean showProgress) {

        Intent intent = new Intent(this, FullPlayerActivity.class);

        intent.putExtra("index", index);
        intent.putExtra("showProgress", showProgress);
        if (getIntent().getBooleanExtra("fromPerMe", false)) {
            intent.putExtra("fromPerMe", true);
            intent.putExtra("ownerUserId", userId);
        }

        startActivityForResult(intent, 0);
    }

    /**
     * Starts the player service by explicit class name, once per instance.
     */
    private void startService() {
        if (serviceIsRunning) {
            Utils.log("AudioPlaylistActivity: startService: Audio service is running");
        } else {
            Intent i = new Intent();
            i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
            startService(i);
            serviceIsRunning = true;
            updateServiceStatus();
            Utils.log("AudioPlaylistActivity: startService");
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, which also creates the service if it is not running; a second
     * call while bound only logs.
     */
    private void bindService() {
        if (conn == null) {

            conn = new RemoteServiceConnection();
            Intent i = new Intent();
            i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
            bindService(i, conn, Context.BIND_AUTO_CREATE);
            updateServiceStatus();
            Utils.log("AudioPlaylistActivity: bindService: conn:" + conn);
        } else {
            Utils.log("AudioPlaylistActivity: bindService: Already bound");
        }
    }

    /**
     * Unbinds and clears conn so a later bindService can bind again; without a binding it only
     * logs.
     */
    private void releaseService() {
        if (conn != null) {
            unbindService(conn);
            conn = null;
            updateServiceStatus();
            Utils.log("AudioPlaylistActivity: releaseService");
        } else {
            Utils.log("AudioPlaylistActivity: releaseService: Cant unbind");
        }
    }

    /**
     * Logs the binding and start flags; it changes no state.
     */
    private void updateServiceStatus() {
        String bindStatus;
        if (conn == null)
            bindStatus = "unbound";
        else
            bindStatus = "bound";
        final String statusText = "AudioPlaylistActivity: Service status: " + bindStatus + "," + (serviceIsRunning ? "started" : "not started");
        Utils.log(statusText);
    }

    /**
     * Receives the player service's binder and turns it into the IAudioPlayerService proxy used
     * across the screen.
     */
    class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder boundService) {

            remoteService = IAudioPlayerService.Stub.asInterface(boundService);
            Utils.log("AudioPlaylistActivity: onServiceConnected: remoteService:" + String.valueOf(remoteService));
            // Connecting counts as ready, so the startup dialog is dismissed here as well as in
            // getReady.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        try {
                            // Sends the content base URL before anything else, since the service
                            // needs it for later track links; a failure here is ignored.
                            remoteService.sendBaseUrl(Utils.getContentBaseUrl());
                        } catch (RemoteException e) {
                        }
                        ArrayList<FileElem> currentPlaylist = MediaPlayerSingleton.getInstance().getAudioPlaylist();
                        if (data == null) {
                            isCurrentPlaylist = false;
                        } else {
                            // Recomputes whether this list is the service playlist before any
                            // index broadcasts are applied.
                            if (data.equals(currentPlaylist)) {
                                isCurrentPlaylist = true;
                            } else {
                                isCurrentPlaylist = false;
                            }
                        }

                        remoteService.getCurrentIndex();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (sendPlaylist) {
                        int idSel = -1;
                        try {
                            idSel = remoteService.getIdPlaying();
                        } catch (RemoteException e) {
                        }

                        if (idSel != -1) {
                            final int sel = idSel;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    updateDataList(sel);
                                }
                            });
                        }
                    }

                }
            });
            t.start();

        }

        /**
         * Drops the proxy when the service process goes away; later calls hit the callers' catch
         * blocks until it reconnects.
         */
        public void onServiceDisconnected(ComponentName className) {
            remoteService = null;
            updateServiceStatus();
            Utils.log("AudioPlaylistActivity: onServiceDisconnected: remoteService==null :)");
        }
    }

    /**
     * On a worker thread, marks the row at idSel as playing and clears playing and waiting on all
     * others, then redraws on the main thread. An id of -1 or past the end clears every row; a
     * null list does nothing.
     */
    private void updateDataList(final int idSel) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                int i = 0;
                if (data != null) {
                    for (FileElem ob : data) {
                        if (i != idSel) {
                            ob.setPlaying(false);
                            ob.setWaiting(false);
                        } else {
                            ob.setPlaying(true);
                            ob.setWaiting(false);
                        }
                        i++;
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            songs.invalidateViews();
                        }
                    });
                }

            }
        });

        t.start();

    }

    /**
     * Opens the privacy screen for one track; onActivityResult handles request 1234, where result
     * 1236 becomes "P" and 1235 becomes "A".
     */
    private void manageVisibility(String contentId, String oldVisibility) {

        Intent i = new Intent(this, PrivacyActivity.class);
        i.putExtra("isCollection", false);
        i.putExtra("contentId", contentId);
        i.putExtra("oldVisibility", oldVisibility);
        i.putExtra("type", "A");
        startActivityForResult(i, 1234);
    }

    /**
     * Edits a track's comment in a dialog. OK needs non-blank text and sends CommentItemTask; on
     * success the track's description is updated and the album's cached item list is dropped so a
     * reload shows it.
     */
    private void manageCommentItem(final FileElem curr) {

        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_upload, null);
        final EditText nome = (EditText) layout.findViewById(R.id.editText1);
        nome.setHint("Inserisci descrizione");

        if (curr.getDescription() != null) {
            nome.setText(curr.getDescription());
        }

        TextView tv = (TextView) layout.findViewById(R.id.TextView01);
        tv.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(getString(R.string.comment_item));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Editable val = nome.getText();
                // Text of spaces only is refused with a message, even though the watcher below
                // enables OK for any non-empty text.
                if (val != null && val.toString().trim().length() > 0) {
                    final String newName = nome.getText().toString();

                    Handler responseHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            if (pd != null) {
                                pd.dismiss();
                            }

                            if (msg.arg1 == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                                builder.show();
                            } else {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
                                curr.setDescription(newName);

                                try {
                                    AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                                    TokenInfo tokenInfo = authManager.getToken();
                                    String token = tokenInfo.getToken();
                                    String myId = tokenInfo.getUserId();
                                    String tipo = "a";
                                    String idDir = "";
                                    String isPublic = "Y";
                                    if (audioDir != null) {
                                        idDir = audioDir.getIdDir();
                                    }
                                    if (userId.compareTo(myId) == 0) {
                                        isPublic = "N";
                                    }

                                    ////// inizio da invalidare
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
                                    ////// fine da invalidare

                                } catch (Exception ex) {
                                    // errore io authentication manager cmq provo
                                }

                            }
                        }
                    };

                    pd = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
                    CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(), curr.getContentNumber(), false, newName);
                    task.execute();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                    builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
                    builder.show();
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        nome.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only while the field has text.
                if (nome.getText().length() > 0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 2 is the value of InputMethodManager.SHOW_FORCED, so the keyboard opens with the dialog.
        inputMethodManager.toggleSoftInput(2, 0);
        alertDialog.show();

        // getButton returns a button only after show(), so an empty comment's OK is disabled here,
        // after the dialog appears.
        if (curr.getDescription() == null) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Clears a track's comment by sending CommentItemTask with null text; success clears the local
     * description and drops the album's cached item list.
     */
    private void manageRemoveComment(FileElem curr) {

        Handler responseHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (pd != null) {
                    pd.dismiss();
                }

                if (msg.arg1 == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                    builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                    builder.show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                    curr.setDescription(null);

                    try {
                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                        TokenInfo tokenInfo = authManager.getToken();
                        String token = tokenInfo.getToken();
                        String myId = tokenInfo.getUserId();
                        String tipo = "a";
                        String isPublic = "Y";
                        String idDir = "";
                        if (audioDir != null) {
                            idDir = audioDir.getIdDir();
                        }
                        if (userId.compareTo(myId) == 0) {
                            isPublic = "N";
                        }

                        ////// inizio da invalidare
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
                        ////// fine da invalidare

                    } catch (Exception ex) {
                        // errore io authentication manager cmq provo
                    }
                }
            }
        };

        pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
        CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(), curr.getContentNumber(), false, null);
        task.execute();

    }

    /**
     * Opens the send screen for a track; type 1 comes from suggest and 0 from give. Without any
     * loaded contact a no-friends dialog is shown instead.
     */
    private void manageGiveItem(String contentId, int type) {

        boolean isCollection = false;

        ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
        if ((list == null) || (list.size() <= 0)) {
            manageNoFriends();
        } else {
            Intent i = new Intent(this, SendContentActivity.class);
            i.putExtra("isCollection", isCollection);
            i.putExtra("contentId", contentId);
            i.putExtra("type", "A");
            i.putExtra("requestType", type);
            startActivity(i);
        }
    }

    public void manageNoFriends() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
        builder.setTitle("Attenzione").setMessage(getString(R.string.albumlistactivity_empty_list)).setPositiveButton("Ok", null);
        builder.show();
    }

    /**
     * Deletes a track on the server; on success removes the row at currentOperationIndex,
     * refreshes the adapter and drops the album's cached item list.
     */
    private void manageDeleteItem(String contentNumber) {

        Handler deleteHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                if (msg.arg1 == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                    builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                    builder.show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                    // Relies on the long-pressed index still pointing at the same track when the
                    // result arrives.
                    data.remove(currentOperationIndex);
                    ((AudioPlaylistAdapter) songs.getAdapter()).notifyDataSetChanged();

                    try {
                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                        TokenInfo tokenInfo = authManager.getToken();
                        String token = tokenInfo.getToken();
                        String myId = tokenInfo.getUserId();
                        String tipo = "a";
                        String isPublic = "Y";
                        String idDir = "";
                        if (audioDir != null) {
                            idDir = audioDir.getIdDir();
                        }
                        if (userId.compareTo(myId) == 0) {
                            isPublic = "N";
                        }

                        ////// inizio da invalidare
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
                        ////// fine da invalidare

                    } catch (Exception ex) {
                        // errore io authentication manager cmq provo
                    }

                }
            }
        };

        progDialog = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
        DeleteItemTask task = new DeleteItemTask(deleteHandler, getApplicationContext(), contentNumber, false);
        task.execute();
    }

    /**
     * Moves a track in two steps: fetch the user's collections, let the user pick one or create a
     * folder, then run MoveContentTask. On success the row is removed, the cached lists of the
     * source album, the user's collections and the destination folder are dropped, and the result
     * tells the caller whether a folder was created.
     */
    private void manageMoveItem(String contentNumber) {

        final String contentId = contentNumber;

        final Handler moveHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                if (msg.arg1 == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                    builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
                    builder.show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
                    data.remove(currentOperationIndex);
                    ((AudioPlaylistAdapter) songs.getAdapter()).notifyDataSetChanged();

                    try {
                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                        TokenInfo tokenInfo = authManager.getToken();
                        String token = tokenInfo.getToken();
                        String myId = tokenInfo.getUserId();
                        String tipo = "a";
                        String isPublic = "Y";
                        String idDir = "";
                        if (audioDir != null) {
                            idDir = audioDir.getIdDir();
                        }
                        if (userId.compareTo(myId) == 0) {
                            isPublic = "N";
                        }

                        ////// inizio da invalidare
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
                        ////// fine da invalidare

                        ////// inizio da invalidare
                        String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
                        Dictionary<String, String> requestParams = new Hashtable<String, String>();

                        requestParams.put("idUtente", userId);
                        requestParams.put("token", token);
                        requestParams.put("tipoContenuto", tipo);
                        requestParams.put("tipoOrdinamento", "d");
                        requestParams.put("limitFrom", "0");
                        requestParams.put("limitTo", "100");
                        requestParams.put("public", isPublic);
                        ////// fine da invalidare

                        DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
                        DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);

                    } catch (Exception ex) {
                        // errore io authentication manager cmq provo
                    }

                    // invalida la cache per l'id della directory di destinazione
                    try {
                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                        TokenInfo tokenInfo = authManager.getToken();
                        String token = tokenInfo.getToken();
                        String myId = tokenInfo.getUserId();
                        String tipo = "a";
                        String idDir = "";
                        String isPublic = "Y";
                        if (audioDir != null) {
                            idDir = audioDir.getIdDir();
                        }
                        if (userId.compareTo(myId) == 0) {
                            isPublic = "N";
                        }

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
                        ////// fine da invalidare

                    } catch (Exception ex) {
                        // errore io authentication manager cmq provo
                    }

                    // The caller learns through the result whether a new folder appeared, so it
                    // can refresh its folder list.
                    if (newFolderCreated) {
                        setResult(NEW_FOLDER_CREATED_CODE);
                    } else {
                        setResult(0);
                    }
                }
            }
        };

        // Receives the collection list: arg1 1 builds the picker, any other value shows the error
        // text in a dialog.
        final Handler collectionHandler = new Handler() {

            public void handleMessage(Message msg) {
                progDialog.dismiss();
                switch (msg.arg1) {
                    case 1:
                        ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;

                        // The collection whose id matches the defaultCollectionID preference is
                        // shown with the default music name; if none matches, an entry with that
                        // id is appended, with an empty id when the preference is missing.
                        boolean defaultCollPresent = false;

                        SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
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

                        // Crea il dialog con la lista di collezioni filtrate
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_friends, null);
                        ListView lv = (ListView) layout.findViewById(R.id.listView1);

                        final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 1);
                        adapter.setDirData(data);
                        lv.setAdapter(adapter);

                        final AlertDialog dialog = new CustomAlertDialog.Builder(AudioPlaylistActivity.this, android.R.style.Theme_Panel).create();
                        dialog.setView(layout);

                        layout.setMinimumWidth((Utils.getDisplayMeasure(getApplicationContext())[0]) * 4 / 5);
                        layout.setBackgroundColor(Color.rgb(47, 47, 47));

                        LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
                        ll.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) layout.findViewById(R.id.textView1);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(getString(R.string.move_item));

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                                dialog.dismiss();

                                // A position inside the collection list moves the track there; any
                                // position past it is taken as the choice to create a new folder.
                                if (arg2 < data.size()) {
                                    String idDir = ((DirectoryElem) adapter.getItem(arg2)).getIdDir();
                                    moveDirId = idDir;
                                    progDialog = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
                                    MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(), contentId, idDir);
                                    task.execute();
                                } else {
                                    // crea nuova cartella
                                    View layout = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_upload, null);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                    builder.setView(layout);
                                    final AlertDialog alertDialog = builder.create();

                                    alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));

                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            EditText nome = (EditText) layout.findViewById(R.id.editText1);
                                            Editable val = nome.getText();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);

                                            // A folder name is refused when blank, longer than 50
                                            // characters after trimming, or equal in upper case to
                                            // one of the reserved default names. Example: a
                                            // 51-character name gets the too-long message.
                                            if (val.toString().trim().length() == 0) {
                                                builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
                                                builder.show();
                                            } else if (val.toString().trim().length() > 50) {
                                                builder.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long).setPositiveButton("Ok", null);
                                                builder.show();
                                            } else if (val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name)) || val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name)) || val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name))) {
                                                builder.setTitle("Attenzione").setMessage(R.string.genereic_foldername_pref_error).setPositiveButton("Ok", null);
                                                builder.show();
                                            } else if (val != null && val.toString().trim().length() > 0) {
                                                final String folderName = nome.getText().toString();

                                                Handler newCollHandler = new Handler() {

                                                    public void handleMessage(Message msg) {
                                                        if (msg.arg1 == 1) {
                                                            String lastId = (String) msg.obj;
                                                            // dialog here is the name dialog passed to the
                                                            // surrounding onClick; progDialog stays up until
                                                            // moveHandler dismisses it after the move.
                                                            dialog.dismiss();
                                                            moveDirId = lastId;
                                                            newFolderCreated = true;
                                                            MoveContentTask task = new MoveContentTask(moveHandler, getApplicationContext(), contentId, lastId);
                                                            task.execute();
                                                        } else if (msg.arg1 == 0) {
                                                            progDialog.dismiss();
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                            builder.setTitle("Attenzione").setMessage((String) msg.obj).setNegativeButton("OK", null);
                                                            builder.show();
                                                        } else {
                                                            progDialog.dismiss();
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                                                            builder.setTitle("Attenzione").setMessage(getString(R.string.new_folder_error_txt)).setNegativeButton("Ok", null);
                                                            builder.show();
                                                        }
                                                    }
                                                };

                                                progDialog = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
                                                NewCollectionTask newTask = new NewCollectionTask(newCollHandler, getApplicationContext(), folderName, "", "a");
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
                        AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                        builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
                        builder.setMessage((String) msg.obj);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                        break;
                }
            }
        };

        progDialog = ProgressDialog.show(AudioPlaylistActivity.this, "", getString(R.string.operation_loading));
        // A null user id with "a" and "d" asks for the signed-in user's audio collections;
        // raccolteVuote is set before execute so the task sees it.
        GetCollectionByUserTask task = new GetCollectionByUserTask(collectionHandler, getApplicationContext(), null, "a", "d", false);
        task.raccolteVuote = true;
        task.execute();

    }

    /**
     * Shows the content id in a long toast after a fixed label.
     */
    private void manageShowID(String id) {
        Toast.makeText(getApplicationContext(), getString(R.string.audioplaylistactivity_folder_id) + id, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds a track to the loved list on the server. On success the local loved list gains it, so
     * the next long press leaves out the love item, and the cached loved-content list is dropped.
     */
    private void manageLoved(final FileElem item) {
        Handler h = new Handler() {

            public void handleMessage(Message msg) {
                if (pd != null) {
                    pd.dismiss();
                }
                if (msg.arg1 == 1) {
                    // UPDATE LOCAL PLAYLIST
                    ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
                    love_list.add(item);
                    MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(love_list);

                    try {
                        AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                        TokenInfo tokenInfo = authManager.getToken();
                        String token = tokenInfo.getToken();
                        String tipo = "a";

                        ////// inizio da invalidare
                        String invalidUrl2 = "/resources/ContentSrv/getLovedContents";
                        Dictionary<String, String> requestParams2 = new Hashtable<String, String>();

                        requestParams2.put("token", token);
                        requestParams2.put("tipoContenuto", tipo);
                        requestParams2.put("tipoOrdinamento", "d");
                        requestParams2.put("limitFrom", "0");
                        requestParams2.put("limitTo", "200");
                        requestParams2.put("metadata", "Y");
                        DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
                        ////// fine da invalidare

                    } catch (Exception ex) {
                        // errore io authentication manager cmq provo
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
                    builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage((String) msg.obj).setCancelable(true)
                            .setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };

        pd = ProgressDialog.show(this, null, getString(R.string.operation_loading));
        LoveContentTask task = new LoveContentTask(h, getApplicationContext(), item.getContentNumber());
        task.execute();
    }

    /**
     * Shares a track on Facebook. Unconverted or private tracks are refused with a dialog;
     * friends-visible ("F") ones post directly, while all-visible ("A") ones are first changed to
     * "F" by SetVisibilityTask and continue in postContentFacebookHandler.
     */
    @SuppressWarnings("deprecation")
    public void manageShareFacebook(final FileElem item) {

        if (item != null) {
            showLoading();
            String contentId = item.getContentNumber();
            String contentUrl = item.getLink();
            String contentThumbUrl = item.getThumbnail();
            String converted = item.getConvertedState();
            // A null converted state passes; only a value other than "Y" is refused.
            if ((converted != null) && (!converted.equals("Y"))) {
                String mex = getString(R.string.facebook_notconverted_content_error);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Attenzione");
                builder.setMessage(mex);
                builder.setPositiveButton("Ok", null);
                dismissLoading();
                builder.show();
            } else {
                // Tracks without a thumbnail use the album's thumbnail in the post.
                if (contentThumbUrl == null) {
                    contentThumbUrl = item.getAlbumThumb();
                }

                String visibility = item.getVisibility();
                facebookContentId = contentId;
                facebookDescription = item.getDescription();

                Utils.log("****manageShareFacebook AUDIO***** contentId = " + contentId);
                Utils.log("****manageShareFacebook AUDIO***** contentUrl = " + contentUrl);
                Utils.log("****manageShareFacebook AUDIO***** contentThumbUrl = " + contentThumbUrl);
                Utils.log("****manageShareFacebook AUDIO***** visibility = " + visibility);

                if ((visibility != null) && (!visibility.equals("P"))) {
                    facebookPostingUrl = Utils.getSharingUrl() + contentId;
                    facebookPostingThumbUrl = Utils.getFacebookBaseUrl() + contentThumbUrl;

                    Utils.log("****manageShareFacebook AUDIO***** facebookPostingUrl = " + facebookPostingUrl);
                    Utils.log("****manageShareFacebook AUDIO***** facebookPostingThumbUrl = " + facebookPostingThumbUrl);

                    mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
                    // Loads any stored Facebook session before performPostingFacebook checks
                    // whether it is valid.
                    SessionStore.restore(mFacebook, this);
                    if (visibility.equals("F")) {
                        performPostingFacebook();
                    } else if (visibility.equals("A")) {
                        SetVisibilityTask postContentFacebook = new SetVisibilityTask(postContentFacebookHandler, getApplicationContext(), contentId, "F", false, "a");
                        postContentFacebook.execute();
                    }
                } else {
                    String mex = getString(R.string.facebook_private_content_error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * With a valid session the user confirms and FbPublishMedia posts the stored fields; without
     * one an auth listener is registered and login starts, and onAuthSucceed shows the same
     * confirmation.
     */
    @SuppressWarnings("deprecation")
    private void performPostingFacebook() {
        if (mFacebook.isSessionValid()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Connesso a Facebook");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FbPublishMedia fbPub = new FbPublishMedia();
                    fbPub.init(AudioPlaylistActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "a", facebookDescription,
                            false);
                }
            });
            dismissLoading();
            builder.show();

        } else {
            facebookAudioListener = new AudioAuthListener();
            SessionEvents.addAuthListener(facebookAudioListener);

            FbLoginAction login = new FbLoginAction();
            login.init(this, mFacebook, true);
        }
    }

    /**
     * Twitter counterpart of manageShareFacebook, with the same converted, private, "F" and "A"
     * rules; the "A" path continues in postContentTwitterHandler.
     */
    public void manageShareTwitter(FileElem item) {

        if (item != null) {
            showLoading();
            String contentId = item.getContentNumber();
            String contentUrl = item.getLink();
            String visibility = item.getVisibility();
            String converted = item.getConvertedState();
            if ((converted != null) && (!converted.equals("Y"))) {
                String mex = getString(R.string.twitter_notconverted_content_error);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Attenzione");
                builder.setMessage(mex);
                builder.setPositiveButton("Ok", null);
                dismissLoading();
                builder.show();
            } else {
                twitterContentId = contentId;
                twitterDescription = item.getDescription();

                Utils.log("****manageShareTwitter AUDIO***** contentId = " + contentId);
                Utils.log("****manageShareTwitter AUDIO***** contentUrl = " + contentUrl);
                Utils.log("****manageShareTwitter AUDIO***** visibility = " + visibility);

                if ((visibility != null) && (!visibility.equals("P"))) {
                    twitterPostingUrl = Utils.getSharingUrl() + contentId;

                    Utils.log("****manageShareTwitter AUDIO***** twitterPostingUrl = " + twitterPostingUrl);

                    if (visibility.equals("F")) {
                        mTwitter = new TwitterApp(AudioPlaylistActivity.this);
                        performPostingTwitter();
                    } else if (visibility.equals("A")) {
                        SetVisibilityTask postContentTwitter = new SetVisibilityTask(postContentTwitterHandler, getApplicationContext(), contentId, "F", false, "a");
                        postContentTwitter.execute();
                    }

                } else {
                    String mex = getString(R.string.twitter_private_content_error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
     * With a stored access token the user confirms and a thread posts; without one
     * galleryListenerTw is set and authorization starts, and that listener posts after login.
     */
    private void performPostingTwitter() {
        if (mTwitter.hasAccessToken() == true) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Connesso a Twitter");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new Thread() {
                        public void run() {
                            int what = 0;
                            try {
                                mTwitter.updateStatus(twitterContentId, "a", twitterPostingUrl, twitterDescription);
                            } catch (Exception ex) {
                                what = 1;
                                Utils.log("Exception = " + ex.getMessage());
                                // A 403 in the exception message is reported as a duplicate (what
                                // 2) instead of a general error.
                                if (ex.getMessage() != null && ex.getMessage().contains("403")) {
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
        } else {
            mTwitter.setListener(galleryListenerTw);
            mTwitter.authorize();
        }
    }

    /**
     * Handles results from the full player, privacy and child screens; nothing is done when the
     * screen was opened from what's new or per-me play.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        if (getIntent().getBooleanExtra("fromWhatsNew", false) == false && getIntent().getBooleanExtra("fromPerMePlay", false) == false) {
            // A changed source reloads the album using the signed-in user's id, not userId.
            if (resultCode == CHANGED_SOURCE_CODE) {
                if (audioDir != null) {
                    String idDir = audioDir.getIdDir();
                    if (idDir != null) {
                        progDialog = ProgressDialog.show(this, "", getString(R.string.albumlistactivity_loading), true);

                        SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                        String myId = AuthenticationProxy.getSimpleUserId("");
                        GetItemListAlbumTask importTask = new GetItemListAlbumTask(getAudioFiles, getApplicationContext(), myId, "a", "d",
                                audioDir.getIdDir());
                        importTask.execute();
                    }
                }
            } else if (resultCode == NEW_FOLDER_CREATED_CODE) {
                if (audioDir != null) {
                    String idDir = audioDir.getIdDir();
                    if (idDir != null) {
                        SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
                        String myId = AuthenticationProxy.getSimpleUserId("");
                        // After a new folder the album is reloaded only for the user's own
                        // content; the cover is refreshed, and the code is passed back to this
                        // screen's caller.
                        if (myId.equals(userId)) {
                            progDialog = ProgressDialog.show(this, "", getString(R.string.albumlistactivity_loading), true);
                            GetItemListAlbumTask importTask = new GetItemListAlbumTask(getAudioFiles, getApplicationContext(), myId, "a", "d",
                                    audioDir.getIdDir());
                            importTask.execute();
                        }
                        ImageView album_cover = (ImageView) findViewById(R.id.album_cover);
                        if (audioDir.getCover() != null) {
                            album_cover.setImageBitmap(audioDir.getCover());
                        }
                    }
                }
                setResult(NEW_FOLDER_CREATED_CODE);
            } else if (requestCode == 1234 && resultCode != 0) {
                String visibility = "";

                if (resultCode == 1236) {
                    visibility = "P";
                } else if (resultCode == 1235) {
                    visibility = "A";
                }

                try {
                    AuthenticationProxy authManager = AuthenticationProxy.getInstance();
                    TokenInfo tokenInfo = authManager.getToken();
                    String token = tokenInfo.getToken();
                    String myId = tokenInfo.getUserId();
                    String tipo = "a";
                    String idDir = "";
                    String isPublic = "Y";
                    if (audioDir != null) {
                        idDir = audioDir.getIdDir();
                    }
                    if (userId.compareTo(myId) == 0) {
                        isPublic = "N";
                    }

                    ////// inizio da invalidare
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
                    ////// fine da invalidare

                } catch (Exception ex) {
                    // errore io authentication manager cmq provo
                }

                FileElem el = data.get(currentOperationIndex);
                el.setVisibility(visibility);
                songs.invalidateViews();
            }
        }
    }

    /**
     * Shares a track by e-mail with an HTML body. Private tracks are refused; friends-visible ones
     * open the mail chooser at once, and all-visible ones are first switched to "F", with the mail
     * built in the handler once that succeeds.
     */
    public void manageShareEmail(FileElem item) {

        String visibility = item.getVisibility();
        String contentId = item.getContentNumber();
        String descr = item.getDescription();

        String url = Utils.getSharingUrl() + contentId;

        SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
        // The bonus quota texts come from preferences, with "512 MB" and "10 GB" as defaults, and
        // are inserted into the invitation part of the message.
        String minBonusQuotaS = prefs.getString("single_bonus_s", "512 MB");
        String maxBonusQuotaS = prefs.getString("max_bonus_s", "10 GB");

        if ((visibility == null) || (visibility.equals("P"))) {
            String mex = getString(R.string.email_private_content_error);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attenzione");
            builder.setMessage(mex);
            builder.setPositiveButton("Ok", null);
            dismissLoading();
            builder.show();
        } else {

            String nomeUser = "";
            FbUser fbUser = MediaPlayerSingleton.getInstance().getProfileUser();
            if (fbUser != null) {
                nomeUser = fbUser.getFirst_name() + " " + fbUser.getLast_name();
            }

            if (visibility.equals("F")) {
                String message = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_descr1, nomeUser);
                String subject = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_subject, nomeUser);

                String descrUrl = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_url, url);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                StringBuffer extraText = new StringBuffer();
                extraText.append("<html><body>");

                extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
                extraText.append(message);
                extraText.append(" <a href=\"" + url + "\"><b>" + descrUrl + "</b></a><br/>");
                extraText.append("</font>");

                extraText.append("<font color=\"red\"> <b>" + getString(R.string.invitaactivity_msg_invito_email_1_02_13) + "</b></font>");

                extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
                extraText.append(" " + getString(R.string.albumlistactivity_share_video_email_descr2));
                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_3_13) + "</b> ");

                extraText.append(getString(R.string.invitaactivity_msg_invito_email_4_13));
                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_5_13) + "</b> ");

                extraText.append(getString(R.string.invitaactivity_msg_invito_email_6_13));
                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_7_13) + "</b> ");

                extraText.append(getString(R.string.invitaactivity_msg_invito_email_8_13));
                extraText.append(" " + getString(R.string.invitaactivity_msg_invito_email_9_13));

                extraText.append("<br/><br/><b>" + getString(R.string.invitaactivity_msg_invito_email_10_13, maxBonusQuotaS) + "</b> ");
                extraText.append(getString(R.string.invitaactivity_msg_invito_email_11_13));
                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_12_13, minBonusQuotaS) + "</b> ");
                extraText.append(getString(R.string.invitaactivity_msg_invito_email_13_13));
                extraText.append("</font>");
                extraText.append("</body></html>");

                // Html.fromHtml turns the markup into styled text, so mail apps that read
                // EXTRA_TEXT get formatted text.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(extraText.toString()));

                this.startActivity(Intent.createChooser(emailIntent, "Mail"));

            } else if (visibility.equals("A")) {
                Handler sendMailHandler = new Handler() {

                    public void handleMessage(Message mex) {

                        dismissLoading();
                        switch (mex.arg1) {
                            case 1:

                                String nomeUser = "";
                                FbUser fbUser = MediaPlayerSingleton.getInstance().getProfileUser();
                                if (fbUser != null) {
                                    nomeUser = fbUser.getFirst_name() + " " + fbUser.getLast_name();
                                }

                                String message = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_descr1, nomeUser);
                                String subject = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_subject, nomeUser);

                                String descrUrl = AudioPlaylistActivity.this.getString(R.string.albumlistactivity_share_music_email_url, url);

                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("message/rfc822");

                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                                StringBuffer extraText = new StringBuffer();
                                extraText.append("<html><body>");

                                extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
                                extraText.append(message);
                                extraText.append(" <a href=\"" + url + "\"><b>" + descrUrl + "</b></a><br/>");
                                extraText.append("</font>");

                                extraText.append("<font color=\"red\"> <b>" + getString(R.string.invitaactivity_msg_invito_email_1_02_13) + "</b></font>");

                                extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
                                extraText.append(" " + getString(R.string.albumlistactivity_share_video_email_descr2));
                                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_3_13) + "</b> ");

                                extraText.append(getString(R.string.invitaactivity_msg_invito_email_4_13));
                                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_5_13) + "</b> ");

                                extraText.append(getString(R.string.invitaactivity_msg_invito_email_6_13));
                                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_7_13) + "</b> ");

                                extraText.append(getString(R.string.invitaactivity_msg_invito_email_8_13));
                                extraText.append(" " + getString(R.string.invitaactivity_msg_invito_email_9_13));

                                extraText.append("<br/><br/><b>" + getString(R.string.invitaactivity_msg_invito_email_10_13, maxBonusQuotaS) + "</b> ");
                                extraText.append(getString(R.string.invitaactivity_msg_invito_email_11_13));
                                extraText.append(" <b>" + getString(R.string.invitaactivity_msg_invito_email_12_13, minBonusQuotaS) + "</b> ");
                                extraText.append(getString(R.string.invitaactivity_msg_invito_email_13_13));
                                extraText.append("</font>");
                                extraText.append("</body></html>");

                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(extraText.toString()));

                                AudioPlaylistActivity.this.startActivity(Intent.createChooser(emailIntent, "Mail"));

                                break;
                            default:
                                Utils.log(">>>> errore postContent");
                                String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
                                if ((String) mex.obj != null) {
                                    msgTxt = (String) mex.obj;
                                }

                                Toast toast = Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG);
                                toast.show();
                                break;
                        }
                    }
                };
                showLoading();
                // Visibility is changed to "F" first; the mail is composed only when
                // sendMailHandler gets arg1 1, otherwise a toast shows the error.
                SetVisibilityTask postContentTwitter = new SetVisibilityTask(sendMailHandler, getApplicationContext(), contentId, "F", false, "a");
                postContentTwitter.execute();
            }
        }
    }

    /**
     * Observer callback from GalleryImageSingleton. With no thumbUrl the screen stops observing;
     * when a bean for thumbUrl arrives the observer is removed first, so the image is applied
     * once, resized for music, into albumPhoto if that view exists.
     */
    @Override
    public void update(Observable observable, Object data) {

        if (thumbUrl == null) {
            GalleryImageSingleton.getInstance().deleteObserver(this);
        } else {
            try {
                GalleryImageBean bean = (GalleryImageBean) data;

                if (bean != null && thumbUrl.equals(bean.getUrl())) {
                    GalleryImageSingleton.getInstance().deleteObserver(this);
                    Drawable ok = Utils.resizeDrawableMusic(getApplicationContext(), bean.getDrawable());
                    if (albumPhoto != null) {
                        albumPhoto.setImageDrawable(ok);
                    }
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Removes this activity from the gallery observers when it is collected, so the singleton does
     * not keep calling a dead screen.
     */
    @Override
    protected void finalize() throws Throwable {

        try {
            GalleryImageSingleton.getInstance().deleteObserver(this);
        } catch (Exception ex) {
            // errore io esco
        }

        super.finalize();
        Utils.log("#AudioPlaylist finalize");
    }

    /**
     * Facebook login listener used by performPostingFacebook; after a successful login it asks to
     * publish with the fields stored by manageShareFacebook.
     */
    class AudioAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            Utils.log("Facebook login ok:You have logged in! ");
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlaylistActivity.this);
            builder.setTitle("Connesso a Facebook");
            builder.setMessage("Vuoi pubblicare il tuo contenuto?");

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FbPublishMedia fbPub = new FbPublishMedia();
                    fbPub.init(AudioPlaylistActivity.this, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, "a", facebookDescription,
                            false);
                }
            });

            // show() may throw if the screen closed during login; the exception is swallowed.
            try {
                builder.show();
            } catch (Exception ex) {
                // attivita' gia' chiusa e non lo so
            }

        }

        /**
         * A failed Facebook login is only logged; the loading indicator is left as it is.
         */
        public void onAuthFail(String error) {
            Utils.log("Facebook Login Failed: " + error);
        }
    }
}
