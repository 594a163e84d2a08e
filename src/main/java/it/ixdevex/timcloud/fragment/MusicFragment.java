/*
 * Shows a compact now-playing bar for the audio player service and keeps its title, elapsed time
 * and album cover current. Broadcasts from the player drive the text and cover updates between
 * onStart and onStop. A bound AIDL connection to AudioPlayerService supplies the cover on connect
 * and on each later resume. The bar is shown or hidden from a shared preference flag, and tapping
 * it opens the full player screen.
 */
package it.ixdevex.timcloud.fragment;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.audioplayer.AudioPlayerService;
import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

public class MusicFragment extends Fragment {

	/**
	 * AIDL proxy to the player; set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	IAudioPlayerService playerService;
	/**
	 * Stays null until a running player service is found and bound. It decides whether onResume
	 * searches and binds or only refreshes the cover, and whether onDestroy unbinds.
	 */
	MusicPlayerConnection conn;
	View mView;
	/**
	 * Passed to registerReceiver so that onReceive runs on the main thread, where the views may be
	 * changed.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Registered in onStart and unregistered in onStop, so player updates reach this fragment
		// only while it is started.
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
			
		getActivity().registerReceiver(progressIntentReceiver, intentToReceiveFilter, null, mHandler);
			
		// The preference defaults to false, so the bar stays hidden unless the "playing" flag has
		// been stored as true.
		SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		boolean play = prefs.getBoolean("playing", false);
		if (!play) {
			mView.setVisibility(View.GONE);
		} else {
			mView.setVisibility(View.VISIBLE);
		}
		
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The extra marks the launch so FullPlayerActivity can treat it like an open from
				// the player notification.
				Intent notificationIntent = new Intent(getActivity(), FullPlayerActivity.class);
				notificationIntent.putExtra("isFromNotification", true);
				getActivity().startActivity(notificationIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first resume binds only if AudioPlayerService is already in the running-services
		// list. Without a running service no connection is made, and the next resume searches
		// again.
		if(conn == null){
			boolean trovato = false;
			String serviceName = AudioPlayerService.class.getName();
			ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(service.service.getClassName())) {
					Utils.log("---//--- TROVATO "+serviceName);
					trovato = true;
					break;
				}
			}
			if(trovato){
				conn = new MusicPlayerConnection();
				// Explicit intent built from the package and the service class name, bound with
				// BIND_AUTO_CREATE.
				Intent i = new Intent();
				i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
				getActivity().bindService(i, conn, Context.BIND_AUTO_CREATE);
			}
		}else{
			// Already connected: refresh the cover, because the track may have changed while the
			// fragment was paused. Any exception, including a remote call failure, is printed and
			// otherwise ignored.
			try{
				String url = playerService.getAlbumThumbnail();
				
				ImageView cover = (ImageView) mView.findViewById(R.id.imageView1);

				// A null URL falls back to the default thumbnail. A URL with no cached cover
				// leaves the current image as it is.
				if (url == null) {
					cover.setImageResource(R.drawable.album_thumb_small);
				} else {
					Drawable d = GalleryImageSingleton.getInstance().getCover(url);
					if (d != null) {
						cover.setImageBitmap(resizeCover(((BitmapDrawable) d).getBitmap()));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbind only when onResume made a binding.
		if(conn != null){
			getActivity().unbindService(conn);	
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(progressIntentReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.music_fragment_info, container, false);
		return mView;
	}
	
	/**
	 * Builds a 53x46 thumbnail: the default frame image is drawn first, then the cover resized to
	 * 41x40 is drawn at offset (7,2). The result is rescaled to 45x39 on screens of normal size or
	 * smaller with density at most 1, and to 64x55 otherwise. For example, a large screen or
	 * density 1.5 gives 64x55. Any exception returns the plain default thumbnail instead.
	 */
	private Bitmap resizeCover(Bitmap bitmap){
		Bitmap resizedBitmap = null;
		int height = 0;
		int width = 0;
		float scale = getResources().getDisplayMetrics().density;
		try {
			Bitmap background = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.album_thumb_small);
			Bitmap resizedIcon = Utils.resizeBitmap(bitmap, 41, 40);
			resizedBitmap = Bitmap.createBitmap(53, 46, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resizedBitmap);
			canvas.drawBitmap(background, 0, 0, null);
			canvas.drawBitmap(resizedIcon, 7, 2, null);
			int screenLayout = getResources().getConfiguration().screenLayout;
			screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
			if (screenLayout <= Configuration.SCREENLAYOUT_SIZE_NORMAL && scale <= 1) {
				width = (45);
			    height = (39);
			    resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, width, height, true);
			} else {//Logica dpi
				width = (64);
			    height = (55);
			    resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, width, height, true);
			}
		} catch (Exception e) {
			resizedBitmap = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.album_thumb_small);
		}
		return resizedBitmap;
	}
	
	/**
	 * Only the progress and song-change actions update the views; the other registered actions are
	 * received without effect.
	 */
	private final BroadcastReceiver progressIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("progress_mp3_player")){
				TextView elapsedTime = (TextView) mView.findViewById(R.id.songDuration);
				if(elapsedTime != null){
					// The elapsed time in milliseconds travels in the intent flags, not in an
					// extra.
					CharSequence mm_ss = Utils.milisecToSting(intent.getFlags());
					elapsedTime.setText(mm_ss);
					
					TextView playingTxt1 = (TextView) mView.findViewById(R.id.musicTitle1);
					
					CharSequence title = intent.getCharSequenceExtra("titolo");
					CharSequence author = intent.getCharSequenceExtra("artista");
					if(author == null){
						author = "";
					}
					// Titles longer than 35 characters keep their first 34 and gain "...". A
					// 40-character title therefore shows as 37 characters. A null author becomes
					// an empty string before the "author-title" text is built.
					if (title != null && title.length() > 35) {
						title = title.subSequence(0, 34) + "...";
					}
					playingTxt1.setText(author + "-" + title);
				}
			}else if (intent.getAction().equals("current_song_nr")) {
				TextView playingTxt1 = (TextView) mView.findViewById(R.id.musicTitle1);
				if (playingTxt1 != null) {
					CharSequence title = intent.getCharSequenceExtra("titolo");
					CharSequence author = intent.getCharSequenceExtra("artista");
					if (author == null) {
						author = "";
					}
					if (title != null && title.length() > 35) {
						title = title.subSequence(0, 34) + "...";
					}

					playingTxt1.setText(author + "-" + title);
					
					// Song change: the cover comes from the broadcast extra and is handled the
					// same way as in onResume.
					String url = intent.getStringExtra("albumCoverUrl");
					ImageView cover = (ImageView) mView.findViewById(R.id.imageView1);
					if (url == null) {
						cover.setImageResource(R.drawable.album_thumb_small);
					} else {
						Drawable d = GalleryImageSingleton.getInstance().getCover(url);
						if (d != null) {
							cover.setImageBitmap(resizeCover(((BitmapDrawable) d).getBitmap()));
						}
					}
				}
			} else if (intent.getAction().equals("service_is_playing")) {

			} else if (intent.getAction().equals("service_is_ready_for_playlist")) {

			} else if (intent.getAction().equals("current_song_waiting")) {

			} else if (intent.getAction().equals("current_song_restart")) {

			} else if (intent.getAction().equals("player_error")) {

			}
		}
	};

	/**
	 * On connect it stores the proxy and loads the current cover at once, so the bar does not wait
	 * for the next song-change broadcast.
	 */
	private class MusicPlayerConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy; calls through it can throw a remote exception,
			// which is caught below.
			playerService = IAudioPlayerService.Stub.asInterface(service);
			try{
				String url = playerService.getAlbumThumbnail();
				ImageView cover = (ImageView) mView.findViewById(R.id.imageView1);
				if (url == null) {
					cover.setImageResource(R.drawable.album_thumb_small);
				} else {
					Drawable d = GalleryImageSingleton.getInstance().getCover(url);
					if (d != null) {
						cover.setImageBitmap(resizeCover(((BitmapDrawable) d).getBitmap()));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// conn is left non-null, so later resumes take the cover-refresh path and do not bind
			// again.
			playerService = null;
		}
	};

}
