/*
 * Runs a home-screen photo slideshow for the app. onUpdate sets up shared app state through
 * initWidget, installs the tap action and title, and starts GetItemsByFriendTask, which reports
 * back to getItemsHandler. On success the handler stores the item list and starts a static Timer.
 * Every CHANGE_PERIOD the timer runs UpdateImageTask, which takes the next item's cover from
 * GalleryImageSingleton, either at once or later as an Observer, and redraws the widget. On
 * failure with no items loaded, the handler retries after a pause while the retry budget lasts.
 */
package it.ixdevex.timcloud.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import com.lanbetec.media.DetailMode;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FotoWidgetProvider extends AppWidgetProvider {

	private static String LOG_TAG = "FotoWidgetProvider";

	/**
	 * Interval between slideshow steps in milliseconds. The timer fires UpdateImageTask every 10
	 * seconds, and the first time with no delay.
	 */
	private static final int CHANGE_PERIOD = 10000;
	/**
	 * Static so that a later onUpdate can cancel the running slideshow before it starts another,
	 * even from a new provider instance.
	 */
	static Timer timer;
	List<FileElem> data;
	AppWidgetManager mAppWidgetManager;
	Context mContext;
	int currentItem;
	String currentUrl,currentFriendId;
	FileElem currentElement;
	/**
	 * Reload attempts left. onUpdate sets it to 3 and the handler's failure branch counts it down.
	 */
	int retry;

	@Override
	public void onEnabled(Context context) {
		Utils.log("#WIDGET: enabled");
		initWidget(context);
	}

	/**
	 * Fills the process-wide state in Utils, AuthenticationProxy and DownloadManager that the
	 * loading task and the image lookups use. onUpdate calls it before it starts the task.
	 */
	private void initWidget(Context context){

		SharedPreferences prefs;
		prefs = context.getSharedPreferences("timcloud_prefs", 0);

		// A failed refresh is only logged, and the rest of the setup still runs.
		try {
			AuthenticationProxy.getInstance().refresh();
		} catch (AuthenticationException e) {
			Utils.logError(LOG_TAG, "Errore nell'inizializzazione dell'autenthicationManager", e );
		}
		Utils.setOfflineMode(false);
		//Aggiornamento della versione client
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			// Keeps the first segments of Utils.CLIENT_VERSION and replaces its last segment with
			// the last segment of the installed versionName. For example, "1.0.3" with versionName
			// "2.1.7" becomes "1.0.7". CLIENT_VERSION is assigned last, so any exception leaves it
			// unchanged.
			int lastDot = version.lastIndexOf(".");
			String num = version.substring(lastDot+1);
			String versionSent = Utils.CLIENT_VERSION;
			lastDot = versionSent.lastIndexOf(".");
			String newVers = versionSent.substring(0,lastDot+1);
			newVers = newVers+num;
			Utils.CLIENT_VERSION = newVers;
		} catch (Exception e) {
		}

		// An exception anywhere in this block silently skips the remaining steps, so the settings
		// after it, such as the base URLs, are left as they were.
		try{

			// Inizializza i contesti
			Utils.appContext = context.getApplicationContext();
			Utils.density = context.getResources().getDisplayMetrics().density;
			DownloadManager.setContext(context.getApplicationContext());

			// Imposta l'user agent
			char separator = '/';
			// Builds app name without spaces/versionName/manufacturer/model/SDK level, for example
			// "AppName/2.1.7/Maker/Model/19".
			StringBuffer userAgent = new StringBuffer();
			PackageManager manager = context.getPackageManager();
			PackageInfo info;
			info = manager.getPackageInfo(context.getPackageName(), 0);

			userAgent.append(context.getString(R.string.app_name).replaceAll(" ", ""));
			userAgent.append(separator);
			userAgent.append(info.versionName);
			userAgent.append(separator);
			userAgent.append(Build.MANUFACTURER);
			userAgent.append(separator);
			userAgent.append(Build.MODEL);
			userAgent.append(separator);
			userAgent.append(Build.VERSION.SDK_INT);
			// The header is written into DownloadManager's default parameters, so later requests
			// that use them carry it.
			HttpParams params = DownloadManager.getDefaultHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent.toString());
			DownloadManager.setDefaultHttpParams(params);


			// Estrae dalle preferences
			Utils.setContentBaseUrl(prefs.getString("defaultBaseUrl", ""));
			Utils.setFacebookBaseUrl(prefs.getString("facebookBaseUrl", ""));
			Utils.setSharingUrl(prefs.getString("sharingUrl", ""));
		}catch (Exception e) {}

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Utils.log("#WIDGET: onUpdate");
		mAppWidgetManager = appWidgetManager;
		mContext = context;
		initWidget(context);

		// The first update only sets the tap action and the title. The photo comes later from
		// UpdateImageTask, which rebuilds the whole layout.
		ComponentName thisWidget = new ComponentName(context, FotoWidgetProvider.class);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.foto_widget);
		// Tapping the photo opens TempActivity, which reads the element last stored through
		// Utils.setWidgetFile.
		Intent intent = new Intent(context, TempActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		remoteViews.setTextViewText(R.id.textView1, context.getString(R.string.app_name).toUpperCase() );
		mAppWidgetManager.updateAppWidget(thisWidget, remoteViews);

		// Resetting the retry budget here gives every update its own set of retries.
		retry = 3;
		GetItemsByFriendTask itemsTask = new GetItemsByFriendTask(getItemsHandler, context, null, "i", "30");
		itemsTask.execute(new Void[0]);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Utils.log("#WIDGET: onReceive");
	}

	/**
	 * Created with the provider, so it uses the Looper of the thread that constructed it. The
	 * retry path posts back through the main Looper before it starts a new task.
	 */
	private Handler getItemsHandler =  new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Utils.log("#WIDGET: handleMessage");
			// An arg1 of 1 carries the item list in obj. Any other value counts as a failure.
			switch (msg.arg1) {
			case 1:
				data = (List<FileElem>) msg.obj;
				currentItem = 0;
				// Cancelling the previous timer keeps a second slideshow from running on the same
				// widget.
				if(timer!=null)
					timer.cancel();

				timer = new Timer();
				timer.schedule(new UpdateImageTask(), 0, CHANGE_PERIOD);
				break;

			default:
				// A failure after an earlier successful load keeps the current list and slideshow
				// running. Only an empty or missing list triggers a retry.
				if(data==null || data.size()<=0){

					// With retry starting at 3, retries happen while it is 3, 2 and 1, which gives
					// four load attempts in all. After that, failures only keep lowering the
					// counter.
					if(retry>0){

						// Riprova a caricare gli elementi dopo un'attesa
						Runnable runnable = new Runnable() {
							public void run() {
								try {
									// The 20-second wait runs on its own thread so that the
									// handler's thread is not blocked.
									Thread.sleep(20000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Handler getCoverHandler =  new Handler(Looper.getMainLooper());
								getCoverHandler.post(new  Runnable() {
									public void run() {
										GetItemsByFriendTask itemsTask = new GetItemsByFriendTask(getItemsHandler, mContext, null, "i", "30");
										itemsTask.execute(new Void[0]);
									}
								});


							}
						};

						Thread thread = new Thread(runnable);
						thread.start();
					}

					retry--;
				}
				break;
			}

		}
	};

	/**
	 * Runs on the Timer thread. It registers as an Observer of GalleryImageSingleton so it can
	 * draw a cover that is still loading when it asks for it.
	 */
	private class UpdateImageTask extends TimerTask implements Observer{

		@Override
		public void run() {
			Utils.log("#WIDGET: run() - TimerTask");
			// Wraps to the start. With 3 items it shows 0, 1, 2, and then the counter at 3 resets
			// to 0.
			if(currentItem>=data.size())
				currentItem = 0;

			// Guards the empty list. Nothing is drawn, the counter goes to 1, and the next run
			// resets it to 0.
			if(currentItem<data.size()){
				FileElem curr = data.get(currentItem);
				currentUrl = curr.getLink();
				currentFriendId = curr.getContentType();
				// Registering before getCover means a notification raised during the lookup is not
				// missed.
				GalleryImageSingleton.getInstance().addObserver(this);
				Drawable draw = GalleryImageSingleton.getInstance().getCover(currentUrl);
				currentElement = curr;
				// A cover that is already available is drawn at once, and the observer is removed
				// so no later callback draws it again.
				if(draw!=null){
					GalleryImageSingleton.getInstance().deleteObserver(this);
					updateImage(draw);
				}

			}
			currentItem++;
		}

		private void updateImage(Drawable drawable) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			// The (int) cast truncates density before the multiply. Density 2.0 gives 480 by
			// 480*2/3-100 = 220, and density 1.5 gives 240 by 110.
			int finalWidth = (int)Utils.density*240;
			int finalHeight = finalWidth*2/3 - (int)Utils.density*50;
			Bitmap finalB = Utils.resizeBitmapWidget(bitmap, finalWidth, finalHeight);
			String friendTitleFinal="";
			SpannableString sp = new SpannableString(friendTitleFinal);
			Bitmap photoProfile = null;
			ContactElem friend = DetailMode.getContactFromId(currentFriendId);
			if(friend!=null){
				String friendName = friend.getNome();
				// Shortens the name to its first word only when the first space comes after index
				// 2. "Anna Rossi" becomes "Anna", while "Al Bo" stays whole.
				int ind = friendName.indexOf(" ");
				if(ind>2){
					friendName = friendName.substring(0, ind);
				}
				friendTitleFinal = "Foto di "+friendName;
				sp = new SpannableString(friendTitleFinal); 
				// The bold span starts at offset 7, at the end of the fixed prefix, and runs to
				// the end of the text, so the name appears bold.
				sp.setSpan(new StyleSpan(Typeface.BOLD), 7, friendTitleFinal.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				photoProfile = friend.loadImg(true);
			}
			else{
				// With no contact found, ContactSingleton is asked to load its cached data using
				// the widget context. This frame shows an empty title and no profile photo.
				ContactSingleton.getInstance().setWidgetContext(mContext);
				ContactSingleton.getInstance().initDataFromCache();
			}
			ComponentName thisWidget = new ComponentName(mContext, FotoWidgetProvider.class);
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.foto_widget);			
			remoteViews.setImageViewBitmap(R.id.imageView1, finalB);
			remoteViews.setTextViewText(R.id.userName, sp);
			if(photoProfile!=null)
				remoteViews.setImageViewBitmap(R.id.userPhoto, photoProfile);
			// Stores the element now on screen, which TempActivity reads when the photo is tapped.
			Utils.setWidgetFile(currentElement);

			// The catch keeps an exception from escaping the TimerTask, which would otherwise end
			// the Timer thread and the slideshow with it.
			try{
				mAppWidgetManager.updateAppWidget(thisWidget, remoteViews);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}		

		@Override
		public void update(Observable observable, Object data2) {
			GalleryImageBean gib = (GalleryImageBean) data2;
			String url = gib.getUrl();
			Drawable res = gib.getDrawable();
			// The URL check ignores covers that arrive for other images, including an earlier item
			// that finished late. Only the match removes the observer and redraws.
			if(res!=null && url!=null && url.equals(currentUrl)){
				GalleryImageSingleton.getInstance().deleteObserver(this);
				updateImage(res);
			}
		}
	}
}
