/*
 * Plays a playlist of remote songs in a background Android service that is driven by a binder
 * stub, home-widget broadcasts and the phone's call state. A song is either prepared straight from
 * a URL that carries a token, or, when caching is allowed and the song has a duration and a
 * bitrate, handed to an AudioStreamer thread. That thread streams the song into a cache file,
 * gives it to the shared static MediaPlayer once enough bytes have arrived, and prefetches the
 * next song. The binder, the handler, the streamer threads and the player callbacks all share the
 * playlist and flags such as idPlaying, playerReady and isLoading; playerPlayNr and setDataSource
 * lock the service instance. Progress, duration, errors and play state go out as broadcasts, and
 * onStartCommand sets up the player, handler, notification manager and receivers that later calls
 * use.
 */
package it.ixdevex.timcloud.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.DownloaderListenerInterface;
import it.ixdevex.downloader.RequestInterface;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.homewidget.TimCloudWidgetProvider;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Bound service whose playback state lives in instance fields plus the static player, so a
 * recreated service instance still sees and releases the same MediaPlayer.
 */
public class AudioPlayerService extends Service {

	final private String GALAXY_S2_MODEL = "GT-I9100";
	/**
	 * Broadcast actions sent to the screens and the widget. Several of them carry their main value
	 * in the intent flags instead of an extra: the position for PROGRESS_INTENT, and the song
	 * index for the current-song, waiting and restart actions.
	 */
	public static final String PROGRESS_INTENT = "progress_mp3_player";
	public static final String PROGRESS_CACHE_INTENT = "progress_cache_mp3_player";
	public static final String PROGRESS_CURR_NR_INTENT = "current_song_nr";
	public static final String PROGRESS_CURR_WAITING = "current_song_waiting";
	public static final String PROGRESS_CURR_RESTART = "current_song_restart";
	public static final String PROGRESS_CURR_DURATION_INTENT = "current_total_length";
	public static final String PROGRESS_IS_PLAYING_INTENT = "service_is_playing";
	public static final String PROGRESS_READY_FOR_PLAYLIST = "service_is_ready_for_playlist"; // called
																								// when
																								// I
																								// can
																								// accept
																								// playable
																								// file
	public static final String PLAYER_ERROR = "player_error"; // something wrong
																// happened

	private static MediaPlayer player = null;
	/**
	 * Length of the current song in milliseconds, taken from the playlist entry or, when that is
	 * 0, from the prepared player; it stays 0 until a song has been started.
	 */
	private int currDuration = 0;
	/**
	 * Millisecond position where playback resumes after the player is reloaded; playerPlayNr sets
	 * it to 0, onCompletion sets it when the cached data ran out, and setDataSource seeks to it.
	 */
	private int currStopPosition = 0;
	/**
	 * Position of the last reload in onCompletion, used to tell whether playback advanced since
	 * the previous reload.
	 */
	private int lastPosition;
	/**
	 * Consecutive reloads in onCompletion that did not get past lastPosition; at 3 the service
	 * moves to the next song.
	 */
	private int numRetry;
	/**
	 * Time of the last scheduled progress tick, used to keep a single one-second tick chain alive.
	 */
	private long lastSeekUpdaterTime;
	private Handler handler;

	private MyPhoneStateListener phoneListener;
	private String contentBaseUrl;
	private ArrayList<FileElem> data = new ArrayList<FileElem>();
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Index into data of the current song; -1 until a song is chosen or set through the binder.
	 */
	private int idPlaying = -1;
	private boolean myIntentReceiverRegistered;
	private String currentSongUrl;
	/**
	 * Set by playerPlayNr and cleared by the first progress tick or by a player error; while it is
	 * set, play and pause requests are ignored.
	 */
	private boolean isLoading;
	/**
	 * Limits error broadcasts to one per song; playerPlayNr resets it to 0.
	 */
	private int toastCount = 0;
	/**
	 * Failed prepares and player errors for the current song; once it exceeds 3, setDataSource
	 * skips to the next song instead of preparing.
	 */
	private int errorCount = 0;
	/**
	 * True only after setDataSource has started a song; bytesArrived starts the first playback
	 * only while it is false.
	 */
	private boolean playerReady = false;
	Toast errorToast;
	/**
	 * Whether the whole current song is available locally or fully buffered; it decides in
	 * onCompletion between reloading the file and waiting for more bytes.
	 */
	private boolean downloadCacheComplete = false;
	/**
	 * Last data source passed to setDataSource, reused to reload the same file after an early
	 * completion.
	 */
	private String fileName;
	/**
	 * Set through the binder; the next playerPlayNr then refuses to promote an in-flight prefetch
	 * and starts a fresh streamer.
	 */
	private boolean isPlaylistChanged;
	private AudioStreamer threadStream = null;
	/**
	 * True when the song must be played directly from its URL instead of through the cache;
	 * recomputed from preferences on every playerPlayNr.
	 */
	private boolean disableStreamAndCache = false;
	/**
	 * Hides the notification unless the player is playing; it is posted with a three-minute delay
	 * after a pause, at the end of the playlist and after errors.
	 */
	private Runnable cancelNotification;

	/**
	 * Receives the home widget commands. It is registered with the service handler, so onReceive
	 * runs on the thread that created that handler.
	 */
	private final BroadcastReceiver widgetIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					TimCloudWidgetProvider.ACTION_WIDGET_PLAY)) {
				Utils.log("}}}}}} widget want me to play");
				playerPlay();
			} else if (intent.getAction().equals(
					TimCloudWidgetProvider.ACTION_WIDGET_PAUSE)) {
				Utils.log("}}}}}} widget want me to pause");
				playerPause();
			} else if (intent.getAction().equals(
					TimCloudWidgetProvider.ACTION_WIDGET_STATUS)) {
				Utils.log("}}}}}} widget want me to comunicate status");
				notifyListnersIfIsPlaying();
			} else if (intent.getAction().equals(
					TimCloudWidgetProvider.ACTION_WIDGET_NEXT)) {
				Utils.log("}}}}}} widget want me to play next");
				// off the main thread, as the screens do: playing a streamed song prepares it over
				// the network
				new Thread() {
					public void run() {
						playerNext();
					}
				}.start();
			} else if (intent.getAction().equals(
					TimCloudWidgetProvider.ACTION_WIDGET_PREV)) {
				Utils.log("}}}}}} widget want me to play prev");
				new Thread() {
					public void run() {
						playerPrev();
					}
				}.start();
			}
		}
	};

	/**
	 * Only the ringing state is handled: the song is paused and is not resumed when the call ends.
	 */
	class MyPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				playerPause();
				break;
			}

		}

	}

	public AudioPlayerService() {
	}

	/**
	 * Callbacks from DownloadManager for one song's stream-and-cache request. isCurrentPlay
	 * decides whether arriving bytes feed the player or are only recorded in tmpFileName for a
	 * later hand-off through setCurrentPlay.
	 */
	class DownloaderListener implements DownloaderListenerInterface {

		private int id;
		private int bitrate = 0;
		private int percent = 0;
		private boolean isCurrentPlay;
		private boolean inWaiting = false;
		private long totalByteArrived = 0;
		private long minSizeToPlay;

		private String currentUrl;

		private boolean tmpDownloadCacheComplete = false;
		private String tmpFileName;

		public boolean getTmpDownloadCacheComplete() {
			return tmpDownloadCacheComplete;
		}

		private String cacheFileName;

		/**
		 * Blanks the URL and the cache name so later callbacks for the aborted request no longer
		 * match them in networkError, bytesArrived or downloadFinished.
		 */
		public void stop() {
			currentUrl = " ";
			cacheFileName = " ";
		}

		public DownloaderListener(int bitrate, String url, boolean currentPlay,
				int id) {
			this.bitrate = bitrate;
			// Minimum number of bytes before playback starts or resumes. With a bitrate in kbit/s
			// this is about eight seconds of audio: at 128 it is 131072 bytes, and 128 kbit/s is
			// 16384 bytes per second.
			this.minSizeToPlay = bitrate * 1024;
			this.cacheFileName = "";
			this.currentUrl = url;
			Utils.log("---//--- link: " + this.currentUrl);
			// The cache file is named after a hash of the URL, and bytesArrived checks that suffix
			// to ignore bytes that belong to other files.
			this.cacheFileName = "cache_"
					+ DownloadManager.calculateHash(this.currentUrl, null)
					+ ".cah";
			Utils.log("---//--- cacheFileName: " + this.cacheFileName);
			this.isCurrentPlay = currentPlay;
			this.id = id;
			// The currentPlay argument is overridden: the listener is current only if its id
			// equals idPlaying at construction time.
			if (this.id == AudioPlayerService.this.idPlaying) {
				this.isCurrentPlay = true;
			} else {
				this.isCurrentPlay = false;
			}
		}

		/**
		 * Resumes a player that setDataSource prepared without starting, after a waiting period,
		 * and tells the screens which song restarted.
		 */
		private void restartPlay() {
			this.inWaiting = false;
			player.start();
			Intent restartIntent = new Intent();
			restartIntent.setAction(PROGRESS_CURR_RESTART);
			restartIntent.putExtra("id", idPlaying);
			restartIntent.setFlags(idPlaying);
			getApplicationContext().sendBroadcast(restartIntent);
		}

		/**
		 * Marks an underrun; totalByteArrived is reset to 0 so that the next bytesArrived call
		 * records a new baseline before counting more bytes.
		 */
		public void setInWaiting() {
			Utils.log("---//--- setInWaiting...");
			this.inWaiting = true;
			this.totalByteArrived = 0;
			Intent waitingIntent = new Intent();
			waitingIntent.setAction(PROGRESS_CURR_WAITING);
			waitingIntent.putExtra("id", idPlaying);
			waitingIntent.setFlags(idPlaying);
			getApplicationContext().sendBroadcast(waitingIntent);
		}

		public boolean isInWaiting() {
			return inWaiting;
		}

		public String getCurrentUrl() {
			return currentUrl;
		}

		public int getId() {
			return id;
		}

		/**
		 * Promotes a prefetch listener to the current song. playerReady is set first so that the
		 * first-start branch of bytesArrived does not prepare the file a second time, and playback
		 * starts from the partial file recorded in tmpFileName.
		 */
		public void setCurrentPlay(boolean isCurrentPlay) {
			this.isCurrentPlay = isCurrentPlay;
			downloadCacheComplete = false;
			playerReady = true;
			setDataSource(this.tmpFileName, true);
		}

		public void downloadFailed(String url) {
			Utils.log("---//--- downloadFailed " + url);
			sendPlayError();
		}

		

		/**
		 * For the current song this does three things in turn: start the first playback, resume
		 * after an underrun, and report cache progress. A non-current listener only records the
		 * file name.
		 */
		public void bytesArrived(String fileName, long total) {
			if (this.isCurrentPlay) {
				// First start: the player has not started yet, and more than minSizeToPlay bytes
				// of this listener's cache file have arrived.
				if (!playerReady
						&& (total > minSizeToPlay && fileName
								.endsWith(cacheFileName))) {

					if (player != null) {
						Utils.log("---//--- bytesArrived (is current file) - fileName: " + fileName + " - total: " + total);
						setDataSource(fileName, true);
					}
				} else if (inWaiting) {
					if (totalByteArrived > 0) {
						if (total - totalByteArrived > minSizeToPlay) {
							Utils.log("---//--- re-start play...position="+currStopPosition);
							setDataSource(fileName, false);
							restartPlay();
						}
					} else {
						totalByteArrived = total;
					}

				}

				if (currDuration > 0 && fileName.endsWith(cacheFileName)) {
					// seconds of audio downloaded so far, from the bitrate in kbit/s
					float seconds = ((8 * total / 1024) / bitrate);
					int perc = ((int) (100 * seconds / (currDuration / 1000)));

					if (perc > percent) {
						percent = perc;
						sendUpdateSecondaryProgress(percent);
					}
				}
			} else {
				// The file name is kept so that setCurrentPlay can start playback from it if this
				// song is chosen before its download ends.
				tmpFileName = fileName;
			}

		}

		/**
		 * Shows the error toast only for this listener's URL while it is the current song, and
		 * replaces any earlier toast instead of stacking them.
		 */
		public void networkError(String url) {
			Utils.log("---//--- networkError " + url);
			if (url.equals(currentUrl) && this.isCurrentPlay) {
				if (errorToast != null) {
					errorToast.cancel();
				}

				errorToast = Toast.makeText(getApplicationContext(),
						getString(R.string.audioplaylistactivity_error),
						Toast.LENGTH_LONG);
				errorToast.show();
			} 
		}

		/**
		 * A 410, 403 or 401 reply is treated as an expired token: the downloader is told, and the
		 * failure is reported as a network error.
		 */
		public void downloadFinished(String url, HttpResponse httpResponse) {
			Utils.log("---//--- downloadFinished " + url);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_GONE
					|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN
					|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

				DownloadManager.manageTokenExpired();

				networkError(url);

			}
		}

		public void downloadSuccess(Header[] headers) {
			Utils.log("---//--- downloadSuccess");
		}

		/**
		 * If the current song is complete, playback resumes if it was waiting and the streamer is
		 * replaced by one that prefetches the following song. If a prefetch is complete, its
		 * request is stopped and it is marked complete, so playerPlayNr starts a new streamer that
		 * finds the song in the cache.
		 */
		public void downloadFinished(String url, String fileName) {
			Utils.log("---//--- downloadFinished url: " + url);
			if (this.isCurrentPlay) {
				if (url.equals(currentUrl)) {
					Utils.log("---//--- downloadFinished (is current file)");
					downloadCacheComplete = true;
					if (inWaiting) {
						// Reloads the file last passed to setDataSource, which is this song's
						// cache file, then starts it at currStopPosition through restartPlay.
						setDataSource(AudioPlayerService.this.fileName, false);
						restartPlay();
					}
					sendUpdateSecondaryProgress(100);

					if (id + 1 < data.size()) {
						threadStream.quitLooper();
						threadStream = new AudioStreamer(id + 1);
						threadStream.start();
					}
				}
				tmpDownloadCacheComplete = false;

			} else {
				
				threadStream.stopCurrentStream();
				tmpDownloadCacheComplete = true;
			}

		}

	}

	@Override
	protected void finalize() throws Throwable {
		Utils.log("#service: finalized");
		super.finalize();
	}

	/**
	 * Runs one song's retrieval on its own thread, then keeps a Looper running on that thread
	 * until quitLooper is called.
	 */
	class AudioStreamer extends Thread {
		private Looper looper = null;

		/**
		 * Adopts an existing listener and request; currIndexPlaying is left at 0.
		 */
		public AudioStreamer(DownloaderListener oldNextListener,
				RequestInterface oldNextInterface) {

			this.currentDownloaderListener = oldNextListener;
			this.currRequestInterface = oldNextInterface;

		}

		private DownloaderListener currentDownloaderListener;

		private RequestInterface currRequestInterface = null;

		public AudioStreamer(int index) {

			this.currIndexPlaying = index;

		}

		private int currIndexPlaying;

		public void run() {
			// Looper.prepare must come before myLooper and loop. loop blocks, so the stop log only
			// appears after quitLooper.
			Looper.prepare();
			this.looper = Looper.myLooper();
			Utils.log("---//--- New looper: " + this.looper);

			this.retrieveFile();
			Looper.loop();
			Utils.log("---//--- stop AudioStreamer");

		}

		public void setInWaiting() {
			if (currentDownloaderListener != null) {
				currentDownloaderListener.setInWaiting();
			}
		}

		public boolean isInWaiting() {
			return (currentDownloaderListener != null ? currentDownloaderListener
					.isInWaiting() : false);
		}

		/**
		 * Plays from the cache when the song is already stored there, and otherwise starts a
		 * stream-and-cache request. Any exception becomes a player error broadcast.
		 */
		public void retrieveFile() {

			Utils.log("---//--- idPlaying: " + currIndexPlaying);

			FileElem curr = data.get(currIndexPlaying);

			try {
				File fileMp3 = DownloadManager
						.getContentFromCacheNullIfAny(curr.getLink());

				if (fileMp3 != null) {

					Utils.log("---//--- file in cache: "
							+ fileMp3.getAbsolutePath());

					downloadCacheComplete = true;
					currRequestInterface = null;

					// Playback starts only when this streamer's index is still the current song; a
					// streamer created to prefetch a song that is already cached does nothing.
					if (currIndexPlaying == idPlaying) { // first file

						synchronized (AudioPlayerService.this) {
							// checked again under the player's lock: a song chosen meanwhile stays
							if (currIndexPlaying == idPlaying)
								setDataSource(fileMp3.getAbsolutePath(), true);
						}
						sendUpdateSecondaryProgress(100);

						// prepare next file
						if (currIndexPlaying + 1 < data.size()) {
							curr = data.get(currIndexPlaying + 1);
							File nextFileMp3 = DownloadManager
									.getContentFromCacheNullIfAny(curr
											.getLink());
							if (nextFileMp3 == null) {
								// start caching the next file
								currentDownloaderListener = new DownloaderListener(
										curr.getIntBitrate(), curr.getLink(),
										true, currIndexPlaying + 1);

								String token = AuthenticationProxy
										.getSimpleToken();
								// A missing token becomes an empty string, so the request URL is
								// the base URL alone.
								if (token == null) {
									token = "";
								}

								currRequestInterface = DownloadManager
										.streamAndCache(
												currentDownloaderListener
														.getCurrentUrl(), null,
												null, currentDownloaderListener,
												contentBaseUrl + token);

							}
						}// prepare next file

					} // first file

				} else {
					Utils.log("---//--- file NON in cache");

					// Whether this listener is current is decided by its constructor from
					// idPlaying, so the same path serves both playback and prefetch streamers.
					currentDownloaderListener = new DownloaderListener(
							curr.getIntBitrate(), curr.getLink(), true,
							currIndexPlaying);

					if (idPlaying == currIndexPlaying) {
						downloadCacheComplete = false;
					}

					// stream and cache the file
					String token = AuthenticationProxy.getSimpleToken();
					if (token == null) {
						token = "";
					}

					currRequestInterface = DownloadManager.streamAndCache(
							currentDownloaderListener.getCurrentUrl(), null,
							null, currentDownloaderListener,
							contentBaseUrl + token);

				}

			} catch (Exception e) {
				e.printStackTrace();
				sendPlayError();
			}

		}

		/**
		 * Aborts the active request and blanks the listener so that late callbacks are ignored.
		 * The listener itself is kept, so playerPlayNr can still read its id; a second call does
		 * nothing because the request is cleared.
		 */
		public void stopStream() {
			if (currRequestInterface != null) {
				Utils.log("---//--- stopStream - currRequestInterface != null");
				currentDownloaderListener.stop();
				currRequestInterface.abort();
				currRequestInterface = null;
			}
		}
		
		/**
		 * Same steps as stopStream; this is the variant that the service's other methods call.
		 */
		public void stopCurrentStream() {
			if (currRequestInterface != null) {
				Utils.log("---//--- stopStream - currRequestInterface != null");
				currentDownloaderListener.stop();
				currRequestInterface.abort();
				currRequestInterface = null;
			}
			
		}

		public void stopAll() {
			if (this.currRequestInterface != null) {
				Utils.log("---//--- stopAll - currRequestInterface");

				currentDownloaderListener.stop();
				currRequestInterface.abort();
				currRequestInterface = null;
			}
			
		}

		/**
		 * Has no effect until run has prepared the looper.
		 */
		public void quitLooper() {
			if (this.looper != null) {
				this.looper.quit();
			}
		}

	}
	
	
	/**
	 * Binder entry points. Remote calls arrive on binder threads and mostly read or write the
	 * shared fields directly; only playerPlayNr takes the service lock.
	 */
	private IAudioPlayerService.Stub myRemoteServiceStub = new IAudioPlayerService.Stub() {

		@Override
		public void playNr(int nr) throws RemoteException {
			playerPlayNr(nr);
		}

		@Override
		public void prev() throws RemoteException {
			playerPrev();
		}

		@Override
		public void next() throws RemoteException {
			playerNext();
		}

		@Override
		public void play() throws RemoteException {
			playerPlay();
		}

		@Override
		public boolean pause() throws RemoteException {
			return playerPause();
		}

		// Appends a song without starting it. The userId argument is stored through setContentType
		// and comes back as the last item of getCurrentSongInfo.
		@Override
		public void addPlaylistSong(String tit, String titSong, String url,
				String durata, String bitrate, String artista, String userId, String albumSongThumbnail)
				throws RemoteException {
			Utils.log("#service: add song tit:"+tit+" - url:"+url+" - thumb:"+albumSongThumbnail);
			FileElem ele = new FileElem(getApplicationContext());
			ele.setTitle(tit);
			ele.setTitoloSong(titSong);
			ele.setLink(url);
			ele.setDurata(durata);
			ele.setBitrate(bitrate);
			ele.setArtista(artista);
			ele.setContentType(userId);
			ele.setThumbnail(albumSongThumbnail);
			
			data.add(ele);

		}

		@Override
		public void playToSec(int nr) throws RemoteException {
			playerPlayToSec(nr);
		}

		@Override
		public void emptyPlaylist() throws RemoteException {
			playerEmptyPlaylist();
		}

		@Override
		public int getIdPlaying() throws RemoteException {
			return idPlaying;
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			boolean playing = false;
			if (player != null) {
				playing = player.isPlaying();
			}
			Utils.log("#service: isPlaying=" + playing);
			return playing;
		}

		@Override
		public boolean isDownloadCacheComplete() throws RemoteException {
			return downloadCacheComplete;
		}

		@Override
		public int getCurrentDuration() throws RemoteException {
			return currDuration;
		}

		@Override
		public void sendBaseUrl(String url) throws RemoteException {
			contentBaseUrl = url;
		}
		
		@Override
		public void setCurrentIndex(int currIndex) throws RemoteException {
			idPlaying = currIndex;
		}
		
		@Override
		public int getCurrentIndex() throws RemoteException {
			return idPlaying;
		}
		
	
		@Override
		public List<String> getCurrentSongInfo(int index) throws RemoteException {
			List<String> list = null;
			if(data != null && index < data.size()) 
			{
				list = new ArrayList<String>();
				FileElem item = data.get(index);
				list.add(item.getTitleNormalized());
				list.add(item.getTitoloSong());
				list.add(item.getLink());
				list.add(item.getDurata());
				list.add(item.getBitrate());
				list.add(item.getArtista());
				list.add(item.getContentType());
			}
				
			return list;
		}

		@Override
		public int getPlaylistCount() throws RemoteException {
			return data==null?0:data.size();
		}

		@Override
		public void setPlaylistChanged() {
			isPlaylistChanged = true;
			
		}

		@Override
		public String getAlbumThumbnail() throws RemoteException {
			
		// The thumbnail is returned only while idPlaying points inside the playlist.
		if( data != null && idPlaying >=0  && idPlaying < data.size())
			return data.get(idPlaying).getThumbnail();
		else
			return null;
		}
	};

	
	@Override
	public IBinder onBind(Intent intent) {
		Utils.log("#service: onBind");
		return myRemoteServiceStub;
	}

	/**
	 * Replaces the list; playback, idPlaying and any streamer are left as they are.
	 */
	private void playerEmptyPlaylist() {
		data = new ArrayList<FileElem>();
	}

	/**
	 * Returns true only when a playing song was actually paused, and never while a song is
	 * loading. The play state is broadcast in every case except loading.
	 */
	private boolean playerPause() {
		Utils.log("#service: pause");
		boolean ret = false;
		if (isLoading) {
			return ret;
		}

		if (player != null && player.isPlaying()) {
			player.pause();
			updateNotification(getTitle(), getString(R.string.audioplayerservice_pausa));
			// remove notification after 3 minutes
			handler.postDelayed(cancelNotification, 3 * 60 * 1000);
			ret = true;
		}
		notifyListnersIfIsPlaying();
		return ret;
	}

	/**
	 * Resumes only a song that setDataSource has prepared and started before; exceptions, such as
	 * a missing player, are only logged.
	 */
	private void playerPlay() {

		Utils.log("#service: play");
		if (isLoading) {
			return;
		}
		try {
			if (playerReady) {
				if (!player.isPlaying()) {
					player.start();
					// remove delayed call back
					handler.removeCallbacks(cancelNotification);
					notifyListnersIfIsPlaying();
					updateNotification(getTitle(), getString(R.string.audioplayerservice_riproduzione));

				}
			}
			notifyListnersIfIsPlaying();
		} catch (Exception e) {
			Utils.log("#service: playerPlay error");
		}
	}

	private void playerPlayToSec(int sec) {
		Utils.log("#service: playerPlayToSec");
		if (player.isPlaying()) {
			// The argument is a percentage of the duration: currDuration 240000 and sec 50 give
			// 2400*50, which is 120000 ms. Seeking happens only while playing.
			int playPositionInMillisecconds = (currDuration / 100) * sec;
			player.seekTo(playPositionInMillisecconds);
		}
	}

	/**
	 * The playlist does not wrap around: after the last song the current song is broadcast as not
	 * playing and notification removal is scheduled.
	 */
	private void playerNext() {
		Utils.log("#service: next");
		if (idPlaying + 1 < data.size()) {
			playerPlayNr(idPlaying + 1);
		} else {
			// add delayed call back for cancel notification if necessary
			if (handler == null) {
				handler = new Handler();
			}
			handler.postDelayed(cancelNotification, 3 * 60 * 1000);
			notifyListnersIfIsPlaying(0);
			// if player is stopped notify listner
			if (player == null || (player != null && !player.isPlaying())) {
				notifyListnersIfIsPlaying();
			}
		}
	}

	/**
	 * Broadcasts the playing extra as 1 or 0; a player call that throws also reports 0.
	 */
	private void notifyListnersIfIsPlaying() {
		Intent currSongIntent = new Intent();
		currSongIntent.setAction(PROGRESS_IS_PLAYING_INTENT);

		try {
			if (player != null && player.isPlaying()) {
				currSongIntent.putExtra("playing", 1);
			} else {
				currSongIntent.putExtra("playing", 0);
			}
		} catch (Exception e) {
			currSongIntent.putExtra("playing", 0);
		}

		getApplicationContext().sendBroadcast(currSongIntent);
	}

	/**
	 * Does nothing on an empty playlist; otherwise idPlaying must be a valid index, because the
	 * title and cover are read from it.
	 */
	private void notifyListnersIfIsPlaying(int playing) {

		if (data.size() > 0) {
			Intent currSongIntent = new Intent();
			currSongIntent.setAction(PROGRESS_CURR_NR_INTENT);
			currSongIntent.putExtra("titolo", getTitle());
			currSongIntent.putExtra("id", idPlaying);
			currSongIntent.putExtra("playing", playing);
			currSongIntent.putExtra("albumCoverUrl", getCoverUrl());
			getApplicationContext().sendBroadcast(currSongIntent);
		}
	}

	/**
	 * Before the first song, a current-song broadcast is sent with flags 0 and no extras.
	 */
	private void playerPrev() {
		Utils.log("#service: prev");
		if (idPlaying - 1 > -1) {
			playerPlayNr(idPlaying - 1);
		} else { // no previous song: broadcast an empty current song

			Intent currSongIntent = new Intent();
			currSongIntent.setAction(PROGRESS_CURR_NR_INTENT);
			currSongIntent.setFlags(0);
			getApplicationContext().sendBroadcast(currSongIntent);
		}
	}

	/**
	 * Synchronized on the service, the same lock used by setDataSource and by the streamer's
	 * hand-off from the cache, so a song is never prepared twice at once.
	 */
	public synchronized void playerPlayNr(int nr) {
		Utils.log("#service: Play song nr:" + nr + " prev song: " + idPlaying);

		String songUrl = data.get(nr).getLink();

		Utils.log("#service: AudioStreamer mp3 from url:" + songUrl);
		currStopPosition = 0;

		// Asking again for the URL that is playing keeps the song going and only moves idPlaying
		// to wherever that URL now sits in the playlist.
		if (this.currentSongUrl != null
				&& this.currentSongUrl.equals(songUrl) && player != null
				&& player.isPlaying()) {
			for (int i = 0; i < data.size(); i++) {
				FileElem curr = data.get(i);
				if (this.currentSongUrl.equals(curr.getLink())) {
					idPlaying = i;
					break;
				}
			}
			isPlaylistChanged = false;
			return;
		}

		idPlaying = nr;

		toastCount = 0;
		errorCount = 0;
		lastPosition = 0;
		numRetry = 0;

		// Blocks play and pause until the first progress tick or an error clears it.
		isLoading = true;
		this.currentSongUrl = songUrl;
		Utils.log("#service: playerReady false");


		// Streaming through the cache requires both the caching flag, which defaults to true, and
		// the user's cache preference equal to its OK value.
		SharedPreferences pref = getSharedPreferences(
				"timcloud_prefs", MODE_PRIVATE);
		String cacheValue = pref.getString("prefs_cache_music",
				getString(R.string.pref_cache_music_ok));
		boolean cacheFromSrv = pref.getBoolean(
				"musicCachingEnabled", true);

		if(cacheFromSrv) {
			if (cacheValue.equals(getString(R.string.pref_cache_music_ok))) {
				disableStreamAndCache = false;
			} else {
				disableStreamAndCache = true;
			}
		} else {
			disableStreamAndCache = true;
		}
		
		
		// Aborts a download that belongs to another song, but keeps one for this index so it can
		// be promoted below.
		if(threadStream != null){
			if(threadStream.currentDownloaderListener!=null){
				if(threadStream.currentDownloaderListener.getId() != idPlaying){
					Utils.log("#service Stop download - id = "+threadStream.currentDownloaderListener.getId());
					threadStream.stopCurrentStream();
				}
			}
		}
		
		downloadCacheComplete = false;

		// Direct mode reuses the player after a reset; cache mode releases it and builds a new one
		// with fresh listeners.
		if (player == null) {
			initPlayer();
		} else {
			if (player.isPlaying()) {
				player.stop();
			}
			if (disableStreamAndCache) {
				player.reset();
			} else {
				player.release();
				initPlayer();
			}
		}
		// Cleared so that bytesArrived can prepare the new song once enough of it has arrived.
		playerReady = false;
		Utils.log("#service: disableStreamAndCache = "+disableStreamAndCache);
		// The cache path also needs an SD card and a positive duration and bitrate, since
		// bytesArrived divides by the bitrate and sizes its thresholds from it.
		if (!disableStreamAndCache && it.ixdevex.downloader.util.Utils.isSdPresent(false)
				&& data.get(nr).getDurataInMillis() > 0
				&& data.get(nr).getIntBitrate() > 0) {

			Utils.log("---//--- stream and cache...");

			if(threadStream != null){
				// A prefetch for this index is reused only if it is still downloading and the
				// playlist has not changed. Otherwise a new streamer starts, which also picks up a
				// prefetch that finished into the cache.
				if(threadStream.currentDownloaderListener != null && threadStream.currentDownloaderListener.getId() == idPlaying && !threadStream.currentDownloaderListener.getTmpDownloadCacheComplete() && !isPlaylistChanged){
					// the song is already being cached as the next one: play it
					threadStream.currentDownloaderListener.setCurrentPlay(true);
				}else{
					threadStream.stopCurrentStream();
					threadStream.quitLooper();
					
					threadStream = new AudioStreamer(idPlaying);
					threadStream.start();
				}
				
			} else {
				threadStream = new AudioStreamer(idPlaying);
				threadStream.start();
			}
			
		} else {

			// If getting the token fails, the method returns with isLoading still set and nothing
			// prepared.
			String token = "";
			try {
				token = AuthenticationProxy.getSimpleToken();
			} catch (AuthenticationException e) {
				Utils.logError("Errore durante il reperimento del token", e);
				return;
			}
			if(!songUrl.startsWith("http://")){
				songUrl = contentBaseUrl + token + songUrl;
			}
			Utils.log("#service: complete url ready for song nr:" + nr);

			// Prepares synchronously on the calling thread, which is why the widget's next and
			// prev commands start their own threads.
			setDataSource(songUrl, true);
		}
		
		isPlaylistChanged = false;
		notifyListnersIfIsPlaying();
	}

	private void sendCurrentDur() {
		Intent durTot = new Intent();
		durTot.setAction(PROGRESS_CURR_DURATION_INTENT);
		durTot.putExtra("currDuration", currDuration);
		getApplicationContext().sendBroadcast(durTot);
	}

	/**
	 * Removes the posted-notification flag, so the first updateNotification posts a new
	 * notification instead of rebuilding one. Multi-process mode is used above API level 10.
	 */
	@Override
	public void onCreate() {
		isPlaylistChanged = false;
		super.onCreate();
		Utils.log("#service: onCreate");

		SharedPreferences prefs = null;
		if(Build.VERSION.SDK_INT > 10)
			prefs = getApplicationContext().getSharedPreferences("servicePreferences", MODE_MULTI_PROCESS);
		else
			prefs = getApplicationContext().getSharedPreferences("servicePreferences", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("PlayerServicePostNotif");

		edit.commit();
		
		initClient();
	}

	/**
	 * Replaces the last dotted part of CLIENT_VERSION with the last part of the installed
	 * versionName, for example 1.0.5 and 2.1.37 give 1.0.37. It then sets the downloader's user
	 * agent to app name, version, manufacturer, model and SDK level joined by slashes. Failures
	 * are ignored.
	 */
	private void initClient() {
		Utils.setOfflineMode(false);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			int dotIndex = version.lastIndexOf(".");
			String num = version.substring(dotIndex + 1);
			String versionSent = Utils.CLIENT_VERSION;
			dotIndex = versionSent.lastIndexOf(".");
			String newVers = versionSent.substring(0, dotIndex+1) + num;
			Utils.CLIENT_VERSION = newVers;
		} catch (Exception e) {
		}
		
		try {
			Context context = getApplicationContext();
			Utils.appContext = context;
			DownloadManager.setContext(context);
			String appName = null;

			StringBuffer userAgent = new StringBuffer();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			String sep = "/";
			appName = context.getString(R.string.app_name).replaceAll(" ", "");
			userAgent.append(appName);
			userAgent.append(sep);
			userAgent.append(info.versionName);
			userAgent.append(sep);
			userAgent.append(android.os.Build.MANUFACTURER);
			userAgent.append(sep);
			userAgent.append(android.os.Build.MODEL);
			userAgent.append(sep);
			userAgent.append(android.os.Build.VERSION.SDK_INT);

			HttpParams params = DownloadManager.getDefaultHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent.toString());
			DownloadManager.setDefaultHttpParams(params);
			
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Released under the service lock so that it cannot run in the middle of a prepare in
		// setDataSource or a replacement in onError.
		synchronized (this) {
			if (player != null) {
				try {
					player.reset();
					player.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			player = null;
		}

		if (notificationManager != null) {
			notificationManager.cancel(10001);
		}
		handler = null;
		if (threadStream != null) {
			threadStream.stopCurrentStream();
			threadStream.quitLooper();
			threadStream = null;
		}

		if (myIntentReceiverRegistered) {
			unregisterReceiver(widgetIntentReceiver);
			myIntentReceiverRegistered = false;
		}
		Utils.log("#service: onDestroy");
	}

	/**
	 * The first start, when there is no player, creates the notification manager, handler, widget
	 * receiver, player and call listener. Later starts only broadcast the current state. Every
	 * start announces that the service is ready for a playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log("#service: service onStart");
		super.onStart(intent, startId);

		// Rebuilt on every start; the notification is kept only while the player exists and is
		// playing.
		cancelNotification = new Runnable() {

			public void run() {
				Utils.log("#service: cancel notification");
				boolean doCancel = true;
				try {
					if (player != null && player.isPlaying()) {
						doCancel = false;
					}

					if (player == null) {
						doCancel = true;
					}
				} catch (Exception e) {

				}

				if (doCancel) {
					notificationManager.cancel(10001);

				}
			}

		};

		if (player == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (handler == null) {
				handler = new Handler();
			}
			handler.postDelayed(cancelNotification, 3 * 60 * 1000);

			// listen for the home widget commands
			if (!myIntentReceiverRegistered) {
				IntentFilter intentToReceiveFilter = new IntentFilter();
				intentToReceiveFilter
						.addAction(TimCloudWidgetProvider.ACTION_WIDGET_PAUSE);
				intentToReceiveFilter
						.addAction(TimCloudWidgetProvider.ACTION_WIDGET_PLAY);
				intentToReceiveFilter
						.addAction(TimCloudWidgetProvider.ACTION_WIDGET_STATUS);
				intentToReceiveFilter
						.addAction(TimCloudWidgetProvider.ACTION_WIDGET_NEXT);
				intentToReceiveFilter
						.addAction(TimCloudWidgetProvider.ACTION_WIDGET_PREV);

				Utils.log("#service: Widget intent receiver registered!");
				// The handler passed here makes widget commands run on the thread that created it.
				registerReceiver(widgetIntentReceiver, intentToReceiveFilter,
						null, handler);
				myIntentReceiverRegistered = true;
			}

			Utils.log("#service: Notifiche aperte");

			

			initPlayer();

			Utils.log("#service: Player creato");


			phoneListener = new MyPhoneStateListener();
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

			telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);

		} else {
			// Sends the is-playing action with flags 0 and no playing extra, followed by the
			// current duration.
			Intent currSongIntent = new Intent();
			currSongIntent.setAction(PROGRESS_IS_PLAYING_INTENT);
			currSongIntent.setFlags(0);
			getApplicationContext().sendBroadcast(currSongIntent);
			sendCurrentDur();
		}

		// notify that the service can accept the playlist
		Intent currSongIntent = new Intent();
		currSongIntent.setAction(PROGRESS_READY_FOR_PLAYLIST);
		getApplicationContext().sendBroadcast(currSongIntent);

		Utils.log("#service: onStart finito");

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A self-rescheduling progress tick, started by setDataSource, that broadcasts the position
	 * once per second while playing. It keeps ticking while paused, and stops once playerReady is
	 * false or the player is gone. Its first run also clears isLoading and refreshes the
	 * notification.
	 */
	private void primarySeekBarProgressUpdater(boolean firstRun) {

		isLoading = false;

		try {
			if (playerReady) {
				if (player != null && player.isPlaying()) {
					int val = player.getCurrentPosition();

					Utils.log("#service: primarySeekBarProgressUpdater send intent to progress update with val:"
							+ val);
					String title = "";
					String artist = "";
					try {
						if (data != null) {
							title = getTitle();
							artist = getArtist();
						}
						if (firstRun) {
							updateNotification(title, getString(R.string.audioplayerservice_riproduzione));
						}

						Intent progressIntent = new Intent();
						progressIntent.setAction(PROGRESS_INTENT);
						progressIntent.setFlags(val);
						progressIntent.putExtra("titolo", title);
						progressIntent.putExtra("artista", artist);
						progressIntent.putExtra("index", idPlaying);
						getApplicationContext().sendBroadcast(progressIntent);

					} catch (Exception e) {
						e.printStackTrace();
						Utils.log("#service: errore invio progress");
					}

				}

				long time = System.currentTimeMillis();
				// Each tick posts one follow-up 1000 ms later, so a call within 950 ms of the last
				// scheduled tick does not start a second chain.
				if (player != null && playerReady
						&& time - lastSeekUpdaterTime > 950) {

					Runnable notification = new Runnable() {

						public void run() {
							primarySeekBarProgressUpdater(false);
						}

					};

					if (handler == null) {
						handler = new Handler();
					}
					lastSeekUpdaterTime = time;
					handler.postDelayed(notification, 1 * 1000);

				} else {
					Utils.log("#service: primarySeekBarProgressUpdater skip isPlaying");
				}

			} else {
				Utils.log("#service: primarySeekBarProgressUpdater skip all");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prefers the song title, then the normalized title, and otherwise returns an empty string;
	 * idPlaying must be a valid index.
	 */
	private String getTitle() {
		String title = "";

		FileElem file = data.get(idPlaying);

		if (file.getTitoloSong() != null) {
			title = file.getTitoloSong();
		} else if (file.getTitle() != null) {

			title = file.getTitleNormalized();
		}

		return title;
	}// getTitle


	private String getCoverUrl() {
		FileElem file = data.get(idPlaying);
		String coverUrl = file.getThumbnail();


		return coverUrl;
	}// getCoverUrl

	private String getArtist() {
		String ret = "";

		FileElem file = data.get(idPlaying);

		if (file.getArtista() != null) {
			ret = file.getArtista();
		}

		return ret;
	}

	/**
	 * Replaces the static player with a new one and attaches the completion, buffering and error
	 * listeners; callers reset or release the old player first.
	 */
	private void initPlayer() {
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				if (player != null) {
					int currpos = player.getCurrentPosition();
					Utils.log("#service: onCompletion - currPos = " + currpos
							+ " duration="+currDuration);
					// stopped before the end: the cached data ran out
					if (!disableStreamAndCache && currpos != 0
							&& currpos < (currDuration - 1000)) {
						if (threadStream != null && !threadStream.isInWaiting()) {

							Utils.log("#service: onCompletion: getCurrentPosition: "
									+ player.getCurrentPosition()
									+ " "
									+ Build.MODEL
									+ " downloadComplete = "
									+ downloadCacheComplete);

							player.reset();
							currStopPosition = currpos;
							// With the file complete, it is reloaded and seeked back to the stop
							// position. If the position has not advanced since the last reload, at
							// most two more tries are made, and only past 105 ms, before moving to
							// the next song.
							if (downloadCacheComplete) {
								if (currpos > lastPosition) {
									setDataSource(fileName, true);
									player.seekTo(currpos);
									numRetry = 0;
									lastPosition = currpos;
								} else {
									numRetry++;
									if (numRetry < 3 && currpos > 105) {
										setDataSource(fileName, true);
										player.seekTo(currpos);
									} else {
										playerNext();
									}
								}
							} else {
								// Without the whole file, playback waits, and bytesArrived or
								// downloadFinished restarts it once more data arrives.
								threadStream.setInWaiting();
							}
						} else {
							// A streamer that is already waiting is left alone; with no streamer
							// at all the service moves on.
							if (threadStream == null) {
								playerNext();
							}

						}

					} else {
						// off the main thread, as for the widget: the next song may be streamed
						new Thread() {
							public void run() {
								playerNext();
							}
						}.start();
					}

				}
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			public void onBufferingUpdate(MediaPlayer mp, int percent) {

				// Forwards the player's own buffering percentage only until it reaches 100 or the
				// cache has been marked complete.
				if (!downloadCacheComplete) {

					sendUpdateSecondaryProgress(percent);
					if (percent == 100) {
						downloadCacheComplete = true;
					}
				}
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			// Broadcasts at most one error per song, then replaces the player under the service
			// lock, so playback stays stopped until a new song is chosen.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Utils.log("#service: !!!!! onError what: " + what + " extra: "
						+ extra);

				errorCount++;
				if (toastCount == 0) {
					sendPlayError();
					toastCount++;
				}
				synchronized (AudioPlayerService.this) {
					player.reset();
					player.release();
					playerReady = false;
					isLoading = false;

					initPlayer();
				}
				return false;
			}
		});
	}

	

	/**
	 * Posts the first notification, which opens FullPlayerActivity with the isFromNotification
	 * extra, and records in preferences that it was posted, so later updates rebuild it instead.
	 */
	private void postNotification(String title, String status) {
		CharSequence contentTitle = "TIM Cloud Music Player";
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(this, FullPlayerActivity.class);
		notificationIntent.putExtra("isFromNotification",
				true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification = NotificationUtil.createNotification(
					getApplicationContext(), contentIntent,
					contentTitle.toString(), title, R.drawable.icon_beta);

		notificationManager.notify(10001, notification);

		SharedPreferences prefs;
		if (Build.VERSION.SDK_INT > 10)
			prefs = getApplicationContext().getSharedPreferences(
					"servicePreferences", MODE_MULTI_PROCESS);
		else
			prefs = getApplicationContext().getSharedPreferences(
					"servicePreferences", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();


		edit.putBoolean("PlayerServicePostNotif", true);

		edit.commit();
	}

	/**
	 * Posts the notification the first time; afterwards it rebuilds it under the same id, reusing
	 * the stored content intent.
	 */
	private void updateNotification(String title, String status) {
		SharedPreferences prefs;

		if (Build.VERSION.SDK_INT > 10)
			prefs = getApplicationContext().getSharedPreferences(
					"servicePreferences", MODE_MULTI_PROCESS);
		else
			prefs = getApplicationContext().getSharedPreferences(
					"servicePreferences", MODE_PRIVATE);
		boolean playerServicePostNotif = prefs.getBoolean(
				"PlayerServicePostNotif", false);

		if (!playerServicePostNotif) {
			postNotification(status, title);
		} else {
			notification = NotificationUtil.createNotification(
						getApplicationContext(), notification.contentIntent,
						status, title, R.drawable.icon_beta);
			notificationManager.notify(10001, notification);
		}
	}

	/**
	 * Tells the screens which song failed, reports the play state and schedules the notification
	 * removal.
	 */
	private void sendPlayError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYER_ERROR);
		errorIntent.putExtra("id", idPlaying);
		getApplicationContext().sendBroadcast(errorIntent);
		notifyListnersIfIsPlaying();
		
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(cancelNotification, 3 * 60 * 1000);
	}

	/**
	 * Percentages are between 0 and 100 and come from the cache download or the player's own
	 * buffering.
	 */
	private void sendUpdateSecondaryProgress(int perc) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(PROGRESS_CACHE_INTENT);
		progressIntent.putExtra("perc", perc);
		getApplicationContext().sendBroadcast(progressIntent);
	}
	

	/**
	 * Synchronized and blocking, because prepare runs on the caller's thread. With toStart the
	 * song starts, its duration and index are broadcast, and the progress tick begins; without it
	 * the player is only prepared and seeked, and restartPlay starts it.
	 */
	private synchronized void setDataSource(String fileName, boolean toStart) {
		try {

			// After more than 3 errors the source is not prepared: the player is rebuilt, the
			// download stopped and playback moves to the next song.
			if (errorCount > 3) {
				player.reset();
				initPlayer();
				isLoading = false;
				if(threadStream != null) {
					threadStream.stopCurrentStream();
				}
				sendPlayError();
				playerNext();
				return;
			}

			this.fileName = fileName;
			// remote urls carry the auth token and are not logged
			Utils.log("#service: filename = "
					+ (fileName != null && fileName.startsWith("http") ? "<remote url>" : fileName));
			player.setDataSource(fileName);
			Utils.log("#service: prepare");
			player.prepare();
			Utils.log("#service: prepare complete - currPosition="+currStopPosition);

			if (toStart) {
				currDuration = data.get(idPlaying).getDurataInMillis();
				// Entries with an unknown duration fall back to the length reported by the
				// prepared player.
				if (currDuration == 0) {
					currDuration = player.getDuration();
				}
				Utils.log("#service: after prepare, duration = " + currDuration);

				sendCurrentDur();
				Intent currSongIntent = new Intent();
				currSongIntent.setAction(PROGRESS_CURR_NR_INTENT);

				currSongIntent.putExtra("id", idPlaying);
				currSongIntent.setFlags(idPlaying);
				getApplicationContext().sendBroadcast(currSongIntent);

				player.start();
				notifyListnersIfIsPlaying();

				playerReady = true;

				Utils.log("#service: playerReady true");
				// Seeks after starting so that a reload resumes at currStopPosition; for a new
				// song that position is 0.
				player.seekTo(currStopPosition);

				lastSeekUpdaterTime = 0;
				primarySeekBarProgressUpdater(true);
				notifyListnersIfIsPlaying(1);
			} else {
				player.seekTo(currStopPosition);
			}

		} catch (Exception e) {
			e.printStackTrace();
			player.reset();
			playerReady = false;

			// IllegalStateException is only counted. Other failures broadcast one error per song,
			// after a 2-second sleep on the calling thread.
			if (!e.getClass().equals(IllegalStateException.class)) {
				if (toastCount == 0) {
					toastCount++;

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					sendPlayError();
				}
			}

			errorCount++;
		}
	}
	

}
