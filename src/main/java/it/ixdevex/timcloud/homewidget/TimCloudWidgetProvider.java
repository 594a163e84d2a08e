/*
 * A home-screen widget with upload shortcuts and player controls. buildViews wires every button:
 * photo, video and audio open WidgetUploadActivity with an "op" extra of 0, 1 or 2. Play, pause,
 * next and prev send broadcasts that carry the widget id. The static playing flag, set by
 * "service_is_playing" broadcasts, decides which of the play and pause buttons is visible on each
 * update. onEnabled registers a runtime receiver and asks the service for its state, and
 * onDisabled unregisters it. Broadcast-driven refreshes always target idWid.
 */
package it.ixdevex.timcloud.homewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.WidgetUploadActivity;
import it.ixdevex.timcloud.util.Utils;

public class TimCloudWidgetProvider extends AppWidgetProvider {
	
	private static MediaPlayer player = null;

	/**
	 * These are the actions sent by the control buttons; ACTION_WIDGET_STATUS is sent by onEnabled
	 * to ask for the current play state.
	 */
	public static String ACTION_WIDGET_PLAY_PAUSE = "play_pause_widget_timcloud";
	public static String ACTION_WIDGET_PLAY = "playwidget_timcloud";
	public static String ACTION_WIDGET_PAUSE = "pausewidget_timcloud";
	public static String ACTION_WIDGET_STATUS = "get_status_timcloud";
	
	public static String ACTION_WIDGET_NEXT = "nextwidget_timcloud";
	public static String ACTION_WIDGET_PREV = "prevwidget_timcloud";

	private static AssetFileDescriptor afd;
	private int[] appWidgetIds = null;

	/**
	 * Only one widget id is kept, the last one onUpdate handled, and every state or progress
	 * refresh updates that widget.
	 */
	private static int idWid;

	/**
	 * This is static because the system may deliver each broadcast to a fresh provider instance,
	 * and the state has to outlive a single instance.
	 */
	private static boolean playing =false;
	private boolean myIntentReceiverRegistered;
	private Handler myHandler;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.appWidgetIds = appWidgetIds;

		final int N = appWidgetIds.length;

		Utils.log(">widget: onUpdate ids " + this.appWidgetIds.length);

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			

			// This is overwritten on every pass, so after the loop it holds the last id in the
			// array.
			idWid = appWidgetId;

			RemoteViews remoteViews = buildViews(context, appWidgetId);
			/**************/
			remoteViews.setViewVisibility(R.id.wid_play, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.wid_pause, View.GONE);
			
			// Before any status broadcast arrives, playing is false, so the play button shows.
			if(playing) {
				remoteViews.setViewVisibility(R.id.wid_play, View.GONE);
				remoteViews.setViewVisibility(R.id.wid_pause, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.wid_play, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.wid_pause, View.GONE);
			}
						
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId,
					remoteViews);
		}
	}

	/**
	 * The widget's views with the click handlers of all its buttons. Every update sends them, so
	 * the views the widget host keeps never lose the handlers.
	 */
	private static RemoteViews buildViews(Context context, int appWidgetId) {
		/***** FOTO *******************/
		Intent uploadIntentScatta = new Intent(context,
				WidgetUploadActivity.class);
		uploadIntentScatta.putExtra("op", 0);
		PendingIntent fotoAppPendingIntent = PendingIntent.getActivity(
				context, 0, uploadIntentScatta, 0);
		/***** VIDEO *******************/
		Intent uploadIntentVideo = new Intent(context,
				WidgetUploadActivity.class);
		uploadIntentVideo.putExtra("op", 1);
		// distinct request codes keep the three upload intents apart
		PendingIntent videoAppPendingIntent = PendingIntent.getActivity(
				context, 1, uploadIntentVideo, 0);
		/***** AUDIO *******************/
		Intent uploadIntentAudio = new Intent(context,
				WidgetUploadActivity.class);
		uploadIntentAudio.putExtra("op", 2);
		PendingIntent audioAppPendingIntent = PendingIntent.getActivity(
				context, 2, uploadIntentAudio, 0);
		/******** PLAY ****/
		Intent playIntent = new Intent();
		playIntent.setAction(ACTION_WIDGET_PLAY);
		playIntent.setFlags(1);
		playIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The four broadcast intents share request code 0 but remain separate PendingIntents
		// because their actions differ.
		PendingIntent play = PendingIntent.getBroadcast(context, 0,
				playIntent, 0);
		/******** PAUSE ****/
		Intent pauseIntent = new Intent();
		pauseIntent.setAction(ACTION_WIDGET_PAUSE);
		pauseIntent.setFlags(0);
		pauseIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent pause = PendingIntent.getBroadcast(context, 0,
				pauseIntent, 0);
		/******** NEXT ****/
		Intent nextIntent = new Intent();
		nextIntent.setAction(ACTION_WIDGET_NEXT);
		nextIntent.setFlags(0);
		nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent next = PendingIntent.getBroadcast(context, 0,
				nextIntent, 0);
		/******** PREV ****/
		Intent prevIntent = new Intent();
		prevIntent.setAction(ACTION_WIDGET_PREV);
		prevIntent.setFlags(0);
		prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent prev = PendingIntent.getBroadcast(context, 0,
				prevIntent, 0);
		// Every caller applies its own visibility and text changes on top of these freshly wired
		// views before sending them to the host.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.home_widget);
		/**************/
		remoteViews.setOnClickPendingIntent(R.id.wid_play, play);
		remoteViews.setOnClickPendingIntent(R.id.wid_pause, pause);
		remoteViews.setOnClickPendingIntent(R.id.wid_next, next);
		remoteViews.setOnClickPendingIntent(R.id.wid_prev, prev);
		remoteViews.setOnClickPendingIntent(R.id.wid_foto, fotoAppPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.wid_audio, audioAppPendingIntent);
		
		remoteViews.setOnClickPendingIntent(R.id.wid_video,	videoAppPendingIntent);
		return remoteViews;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		Utils.log(">widget: new action:" + action);

		// Deletion is handled here without calling super, so onDeleted runs once, and only for a
		// valid widget id.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			// Extra "playing" 0 means paused; any other value means playing. The same broadcast is also
			// handled by widgetIntentReceiver when it is registered.
			if (action.equals("service_is_playing")) {
				Utils.log(">widget: is service playing :" + intent.getIntExtra("playing", 0));

				// The views are rebuilt with all click handlers before the visibility is toggled,
				// so a full update does not leave the buttons without handlers.
				RemoteViews remoteViews = buildViews(context, idWid);

				if (intent.getIntExtra("playing", 0) == 0) {
					// pausa
					remoteViews.setViewVisibility(R.id.wid_play,
							View.VISIBLE);
					remoteViews.setViewVisibility(R.id.wid_pause, View.GONE);
					playing = false;
				} else {
					// start
					remoteViews.setViewVisibility(R.id.wid_play, View.GONE);
					remoteViews.setViewVisibility(R.id.wid_pause, View.VISIBLE);
					playing =true;
				}
				
				AppWidgetManager.getInstance(context).updateAppWidget(idWid,
						remoteViews);
			}

			// Every action except deletion still reaches the base class, which dispatches update,
			// enable and disable callbacks.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onDisabled(Context context) {
		// The flag guards the call because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (myIntentReceiverRegistered) {
			context.getApplicationContext().unregisterReceiver(
					widgetIntentReceiver);
			myIntentReceiverRegistered = false;
		}
		super.onDisabled(context);

	}

	@Override
	public void onEnabled(Context context) {

		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("service_is_playing");
		intentToReceiveFilter.addAction("progress_mp3_player");

		// The receiver is registered on the application context so it is not tied to the
		// short-lived context of this broadcast. myHandler is never assigned in this class, so
		// callbacks run on the main thread.
		context.getApplicationContext().registerReceiver(widgetIntentReceiver,
				intentToReceiveFilter, null, myHandler);
		myIntentReceiverRegistered = true;

		// The status request asks the player to answer with "service_is_playing", which sets the
		// correct button right after the first widget is placed.
		Intent tit = new Intent();
		tit.setAction(ACTION_WIDGET_STATUS);
		context.getApplicationContext().sendBroadcast(tit);
		
		Utils.log(">widget: sending request for refreshing buttons to the service");

		super.onEnabled(context);
	}

	/**
	 * Runtime receiver for play-state changes and progress ticks. It rebuilds the widget's views,
	 * handlers included, from each broadcast.
	 */
	private final BroadcastReceiver widgetIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("service_is_playing")) {
				Utils.log(">widget: is service playing :" + intent.getIntExtra("playing", 0));

				RemoteViews remoteViews = buildViews(context, idWid);

				if (intent.getIntExtra("playing", 0) == 0) {
					// pausa
					Utils.log(">widget: is paused");
					remoteViews.setViewVisibility(R.id.wid_play,
							View.VISIBLE);
					remoteViews.setViewVisibility(R.id.wid_pause, View.GONE);
					playing = false;
				} else {
					// start
					Utils.log(">widget: is playing");
					remoteViews.setViewVisibility(R.id.wid_play, View.GONE);
					remoteViews.setViewVisibility(R.id.wid_pause, View.VISIBLE);
					playing = true;
				}

				AppWidgetManager.getInstance(context).updateAppWidget(idWid,
						remoteViews);
			}
			else if (intent.getAction().equals("progress_mp3_player")) {
				Utils.log(">widget: refresh progress");
				// Progress ticks update the widget only while playing. They show the "titolo"
				// extra as the current title and keep the pause button visible.
				if(playing) {
					RemoteViews remoteViews = buildViews(context, idWid);
				
					remoteViews.setTextViewText(R.id.win_playing_txt, intent.getCharSequenceExtra("titolo"));
					remoteViews.setViewVisibility(R.id.wid_play, View.GONE);
					remoteViews.setViewVisibility(R.id.wid_pause, View.VISIBLE);
					
					AppWidgetManager.getInstance(context).updateAppWidget(idWid, remoteViews);
				}
				
			}
		}
	};

	
}
