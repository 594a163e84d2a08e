/*
 * Lets the user pick photos, videos, songs or documents on a four-page pager, choose a destination
 * collection and visibility, and queue them with a background upload service. onCreate wires views
 * and listeners, then initLayout restores the last type, collection and visibility from shared
 * preferences. Page taps start picker or capture activities, and onActivityResult turns each reply
 * into UploadElem entries in uploadElems plus a thumbnail. The upload button checks quota and a 10
 * MiB threshold, then startDownloadManager starts and binds the service, whose connection sends
 * the list once under sendDataLock. Single files left outside uploadElems go through UploadTask
 * instead, tracked by isUploading.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.PrivacyDialogAdapter;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Main Activity della TabApp per la selezione e l'upload 
 * di contenuti dal proprio dispositivo Android
 * 
 */
@SuppressLint("NewApi")
public class UploadActivity extends ExtendedActivityWithBar {

	private static final String LOG_TAG = "UploadActivity";

	/**
	 * id standard della raccolta musicale in timcloud.
	 */
	public static final String DEFAULT_MUSIC_ALBUM_ID = "-1";

	/**
	 * Nome standard della raccolta musicale su timcloud.
	 */
	public static final String DEFAULT_MUSIC_ALBUM = "Crea raccolte automaticamente";

	/**
	 * Request code for the camera capture started by scattaFoto. Because currentRequest starts at
	 * 0, the single-file upload branch treats the state as a camera result until onActivityResult
	 * or the share path stores another code.
	 */
	private final int scattaCode = 0; 

	/**
	 * Request code for the gallery chooser of selezionaFoto. The share path in onCreate also
	 * stores it in currentRequest for non-video streams, so galleryRunnable builds an image
	 * element.
	 */
	private final int selezionaGalleriaCode = 1;

	/**
	 * Scelta di un brano musicale dalla conf dispositivo.
	 */
	private final int selezionaSongCode = 2;

	/**
	 * Ripresa del proprio video con il dispositivo.
	 */
	private final int videoRegisterCode = 3;

	/**
	 * Scelta di un video dal dispositivo.
	 */
	@SuppressWarnings("unused")
	private final int selezionaVideoCode = 4;

	/**
	 * Selezione multipla di file immagini o video da upload.
	 */
	private final int MULTIPLE_SELECT = 5;

	/**
	 * Selezione multipla di file musicali da upload.
	 */
	private final int MULTIPLE_MUSIC_SELECT = 6;

	/**
	 * Recupero audio dal proprio dispositivo.
	 */
	private final int AUDIOREGISTERCODE = 7;

	/**
	 * Selezione multipla di documenti da upload.
	 */
	private final int MULTIPLE_DOCUMENTS_SELECT = 8;

	/**
	 * Its text, when not blank after trimming, becomes the description of every queued element in
	 * startDownloadManager. Each new selection clears it.
	 */
	EditText commentText;

	/**
	 * Remaining-quota label. It is first filled from the stored byte counts and later replaced by
	 * the string the quota task returns.
	 */
	TextView storage;

	/**
	 * Byte length of the last single file, read with File.length(); a missing file gives 0. The
	 * single-file upload path compares it with the remaining storage and with the 10 MiB
	 * threshold.
	 */
	private long fileDim;

	ImageView facebookLogo;

	ImageView twitterLogo;

	/**
	 * True for public, optionally narrowed to amici and gruppi, and false for private. Loaded from
	 * "uploadVisibility", changed by the privacy screen's result and turned into "A", "F" or "P"
	 * for UploadTask.
	 */
	boolean visibility;

	private TwitterApp mTwitter;

	/**
	 * Restored from the stored session in onCreate. Its isSessionValid result decides whether the
	 * Facebook box may stay checked.
	 */
	private Facebook mFacebook;

	/**
	 * Kept in step with the "twitter_check" preference, but only while mTwitter has an access
	 * token. Without one, its listener forces the box back off.
	 */
	CheckBox twitterCheck;

	CheckBox facebookCheck;

	LinearLayout visibilityLayout;

	Button uploadButton;

	/**
	 * Tapping it loads the user's collections of the current type and opens a chooser that sets
	 * lastId and lastName.
	 */
	LinearLayout whereLayout;
	/**
	 * Permette di monitorare l'abilitazione del {@link LinearLayout} whereLayout.
	 */
	boolean whereLayoutEnabled;
	/**
	 * viene impostato a true quando l'upload è attivo.
	 */
	boolean isUploading;

	/**
	 * dipende da {@link #pager}.
	 */
	UploadPagerAdapter uploadPagerAdapter;

	/**
	 * Shown only while the single-file UploadTask runs. The view is handed to the task, and the
	 * upload handler hides it again.
	 */
	TextView progressText;

	Button newDirBtn;

	Button existingDirBtn;

	/**
	 * Destination collection id sent with every upload. The value "-1" (DEFAULT_MUSIC_ALBUM_ID)
	 * means automatic music collections. Persisted as "uploadCollectionID".
	 */
	String lastId;

	/**
	 * Display name matching lastId. It is persisted as "uploadCollectionName" and shown in
	 * folderName.
	 */
	String lastName;

	RelativeLayout dirLayout;
	TextView folderName;
	/**
	 * Path of the single file from selezionaGalleriaCode, selezionaSongCode, videoRegisterCode or
	 * selezionaVideoCode results. The single-file upload path sends it, except for camera results,
	 * which send getTempImgFile's path.
	 */
	String currFilePath;
	/**
	 * Request code of the last picker result, or the code forced by a share intent. It selects
	 * both the galleryRunnable branch and the UploadTask branch of the upload button.
	 */
	private int currentRequest;

	/**
	 * setSocialLayouts shows one of the four social rows at a time. This one is for a public
	 * single photo, socialLayout2 for a private photo, socialLayout3 for the other types and
	 * socialLayout4 for several public photos.
	 */
	LinearLayout socialLayout;

	LinearLayout socialLayout2;

	TextView socialText;

	TextView socialTextMessage;
	ImageView imageView6;

	/**
	 * Progress dialog for the collection-list and new-collection requests. It must be shown before
	 * each task starts, because each handler dismisses it first.
	 */
	ProgressDialog pd;
	/**
	 * Description passed to NewCollectionTask and UploadTask. It is reset to null before each
	 * selection or list request and set to "" once a new collection name is accepted.
	 */
	String descrDir = null;

	/**
	 * The running single-file UploadTask, kept so onBackPressed can cancel it.
	 */
	private UploadTask task;

	/**
	 * foto=0, video=1, musica=2, documenti=3
	 */
	private int tipo = 0;
	/**
	 * Account profile from "profile_type", default "FREE". "PREMIUM" only changes which dialog
	 * appears when a selection exceeds the remaining storage.
	 */
	private String profile;

	/**
	 * Estrae l'informazione sulla densità dei pixel del nostro device.
	 */
	private float pixelDensity = 1.0f;
	TextView multiSelectText;
	/**
	 * Selected elements as UploadElem objects. They are typed as Parcelable so the list can come
	 * straight from getParcelableArrayListExtra and go back into an intent. Null or empty means
	 * nothing is queued; the service connection clears the list after sending.
	 */
	private ArrayList<Parcelable> uploadElems;
	private List<CircleElem> circlesByContent;
	private PrivacyDialogAdapter privacyCircleAdapter;
	private PrivacyDialogAdapter privacyFriendAdapter;
	/**
	 * Friend ids returned by the privacy screen. When both this and gruppi are non-null, the mixed
	 * visibility icon is shown and both lists are copied onto each element before queueing.
	 */
	private ArrayList<String> amici;
	private ArrayList<String> gruppi;
	private List<FeedsElem> friendsByContent;
	/**
	 * Set after the selection is handed to the upload queue. The next onResume then resets the
	 * page to its empty state once and clears the flag.
	 */
	private boolean fromUploadService = false;

	/**
	 * Thumbnail target width in pixels, set by the UploadPagerAdapter constructor to five
	 * sixteenths of the display height; a height of 1280 gives 400. Because the field is static,
	 * the last adapter built sets it.
	 */
	protected static int thumbnailWidth;

	/**
	 * Thumbnail target height, a quarter of the display height; a height of 1280 gives 320.
	 */
	protected static int thumbnailHeight;

	/**
	 * memorizzazione del totale della memoria che interessa ai singoli upload.
	 */
	private long totMultiSelectedSize;
	LinearLayout socialLayout3;
	/**
	 * Explains why the current type is not posted to social networks. initLayout and
	 * onPageSelected set its text for video, music and documents.
	 */
	TextView noPostingText;
	private Uri cameraVideoURI;
	LinearLayout socialLayout4;

	/**
	 * viene impostato a <code>vero</code> nel caso in cui occorra 
	 * inviare al remote service le informazioni.
	 */
	boolean sendDataToService = false;

	/**
	 * lock utilizzato per sincronizzare l'invio dei dati al servizio.
	 */
	Object sendDataLock = new Object();

	/**
	 * Restores the type labels, destination and visibility from preferences. With updateType true,
	 * tipo is first reloaded from "lastUploadType" (default 0); with false, the caller's tipo is
	 * kept, as after a page change or a share intent. The destination falls back from
	 * "uploadCollectionID" to "defaultCollectionID" to "0", and the name falls back to the
	 * per-type default. It needs the views found in onCreate, so it must run after them.
	 */
	private void initLayout(boolean updateType){

		// Earlier friend and group choices are dropped, so setSocialLayouts below shows plain
		// public or private icons.
		amici = null;
		gruppi= null;
		pager.invalidate();

		//imposto il messaggio di benvenuto a seconda del tipo
		TextView message = (TextView)findViewById(R.id.welcome_message);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

		if(updateType)
			this.tipo = prefs.getInt("lastUploadType", 0);

		// Page titles map tipo 0 to 3 onto photo, video, music and documents. Photos leave
		// noPostingText unchanged because their own social rows are shown instead.
		if( tipo == 0 ) {
			message.setText("FOTO");
		}
		else if (tipo == 1) {

			message.setText("VIDEO");
			noPostingText.setText(getString(R.string.uploadactivity_public_video));
		}
		else if(tipo == 2){

			message.setText("MUSICA");
			noPostingText.setText(getString(R.string.uploadactivity_public_music));

		}else if(tipo == 3){

			message.setText("DOCUMENTI");
			noPostingText.setText(getString(R.string.uploadactivity_public_documents));

		}
		
		//Estraggo profile type dalle SharedPreferences
		this.profile = prefs.getString("profile_type", "FREE");

		//Estraggo informazioni sull'ultimo upload nelle SharedPreferences
		lastId = prefs.getString("uploadCollectionID", null);
		if (lastId == null)
			this.lastId = prefs.getString("defaultCollectionID", "0");
		// A stored name is used for any type. Only when none is stored does the per-type default
		// apply; for example, tipo 2 gives default_music_name.
		lastName = prefs.getString("uploadCollectionName", null);
		if (lastName == null)
			if(tipo == 0)
				lastName = getString(R.string.default_foto_name);
			else if(tipo == 1)
				lastName = getString(R.string.default_video_name);
			else if(tipo == 2)
				lastName = getString(R.string.default_music_name);
			else if(tipo==3)
				lastName =  getString(R.string.default_doc_name);

		//Estraggo informazioni sulla visibilità del contenuto dalle SharedPreferences
		this.visibility = prefs.getBoolean("uploadVisibility", true);

		//Imposto l'insieme corretto di check box per i post su social network
		setSocialLayouts();

		folderName.setText(lastName);
		// The create icon replaces the folder icon only when the label equals the automatic music
		// collection name.
		if(folderName.getText().equals(DEFAULT_MUSIC_ALBUM))
			imageView6.setImageDrawable(getResources().getDrawable(R.drawable.upload_crea_icn));
		// While this is false and no elements are selected, the upload button only shows a "no
		// content" or "uploading" message.
		whereLayoutEnabled = false;
	}



	/**
	 * Shows the home control. Above API level 10 (GINGERBREAD_MR1), the platform action bar's up
	 * arrow is used; older versions get a back drawable through the bar helper.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else{
			getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
		}

		getActionBarHelper().setTitleIcon(getResources().getDrawable(R.drawable.tab1_upload_icn));
	}

	/**
	 * override del click sull'action bar view.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes the screen and returns true without calling super. Every other item reaches
		// super, whose result is returned.
		boolean retval = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else{
			// The upload menu item opens the upload queue screen and then still passes the item on
			// to super.
			if(item.getItemId() == R.id.menu_upload){
				Intent intent = new Intent(UploadActivity.this, UploadQueue.class);
				intent.putExtra("isFromNotification", true);
				startActivity(intent);
			}
			retval = super.onOptionsItemSelected(item);
		}

		return retval;

	}

	/**
	 * Builds the screen: quota label, pager, social check boxes, privacy and collection rows, and
	 * the upload button. It then restores state with initLayout and handles an ACTION_SEND share.
	 * The view lookups must come before initLayout, which touches several of these views.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only tablets release orientation to the system; on phones, any orientation set elsewhere
		// stays.
		if (Utils.isTablet(this.getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.upload_activity);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density scales the dp paddings set on thumbnails; for example, 4 dp at density 2 is 8
		// px.
		pixelDensity = dm.density;

		storage = (TextView)findViewById(R.id.storageText);
		multiSelectText = (TextView)findViewById(R.id.item_multi_selected);
		noPostingText = (TextView)findViewById(R.id.textView4);
		commentText     = (EditText)findViewById(R.id.commentText);
		// The comment box stays hidden until a selection arrives.
		LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
		commentLayout.setVisibility(View.INVISIBLE);

		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

		// Free quota is maxstorage minus storage, converted to MiB. Both stored strings must parse
		// as long, since nothing here catches a parse failure.
		String storageTxt = prefs.getString("storage", "0");
		long storageByte = Long.valueOf(storageTxt).longValue();
		String maxTxt = prefs.getString("maxstorage", "100");
		long maxByte = Long.valueOf(maxTxt).longValue();
		float storageOk = (float)(maxByte - storageByte) / 1048576.0f;
		String result1;
		// Example: a max of 1073741824 with 524288000 used leaves 524.0 MiB, shown as "524 MB". A
		// result of 0.5 MiB shows "512 KB", and 2048 MiB shows "2.00 GB".
		if(storageOk < 1f){
			result1 = Integer.toString((int)(storageOk * 1024f));
			result1 = result1 + " KB";
		}
		else if(storageOk > 1000f){
			storageOk = storageOk / 1024f;
			result1 = String.format("%.2f GB", storageOk);
		}
		else{
			result1 = Integer.toString((int)storageOk);
			result1 = result1 + " MB";
		}

		storage.setText(getString(R.string.userdataactivity_space_remaining) + " " + result1);

		// Receives the quota task's result. arg1 1 with a String in obj replaces the label as is;
		// 0 and any other code only log.
		Handler updateStorageQuotaHandler = new Handler(){
			@Override
			public void handleMessage(Message message) {

				getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				switch (message.arg1) {
				case 0:
					Utils.log(LOG_TAG, ">>>> errore storageQuotaUpdate");
					break;
				case 1: 
					Utils.log(LOG_TAG, ">>>> storageQuotaUpdate ok");
					if(message.obj != null){
						String storageLeft = (String)message.obj;
						storage.setText(getString(R.string.userdataactivity_space_remaining) + " " + storageLeft);
					}
					break;
				default:
					Utils.log(LOG_TAG, ">>>> errore storageQuotaUpdate");
					break;
				}
			}
		};

		// Runs asynchronously. Until its handler fires, the label shows the stored value computed
		// above.
		UpdateStorageQuotaTask updateStorageQuota = new UpdateStorageQuotaTask(updateStorageQuotaHandler , getApplicationContext());
		updateStorageQuota.execute();

		boolean facebookCheckPrefs = prefs.getBoolean("facebook_check", false);
		boolean twitterCheckPrefs = prefs.getBoolean("twitter_check", false);

		Utils.log(LOG_TAG, "facebookCheckPrefs = " + facebookCheckPrefs);
		Utils.log(LOG_TAG, "twitterCheckPrefs = " + twitterCheckPrefs);

		// dim[1] sets the pager height (a third of it), and dim[0] sets the fading edge and page
		// margin. With {720, 1280}, the pager is 426 px high, fades over 72 px and uses a -240 px
		// margin.
		int dim[] = Utils.getDisplayMeasure(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dim[1]/3);

		// Only at density exactly 2.0 is a 60 px (30 × 2) top margin added. resetState,
		// onPageSelected and the upload button restore it, and each new selection sets it back to
		// 0.
		if(Utils.density == 2.0f)
			lp.setMargins(0, (int)(30 * Utils.density), 0, 0);

		pager = (ViewPager) this.findViewById(R.id.myviewpager);
		
		pager.setLayoutParams(lp);
		uploadPagerAdapter = new UploadPagerAdapter();
		pager.setAdapter(uploadPagerAdapter);
		// With four pages and a limit of 3, every page stays in range of the current one. No page
		// is destroyed, so getCurrentView keeps returning a view once each page is built.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(uploadPagerAdapter);
		pager.setFadingEdgeLength(dim[0]/10);
		pager.setHorizontalFadingEdgeEnabled(true);
		// A negative margin of a third of dim[0] lets neighbouring pages overlap and peek in at
		// the sides.
		pager.setPageMargin(-dim[0]/3);
		float padding = Utils.density * 10f;
		pager.setPadding(0, (int)padding, 0, (int)padding);

		// The stored session is restored so isSessionValid reflects an earlier login before the
		// boxes are used.
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, this.getApplicationContext());

		facebookCheck = (CheckBox)findViewById(R.id.checkBox2);
		facebookCheck.setChecked(facebookCheckPrefs);
		// With a valid session, the choice goes to Utils.setFbPermission and to the
		// "facebook_check" preference. Without one, the box is forced off; this calls the listener
		// once more with false, and then it stops because the state no longer changes.
		facebookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(mFacebook.isSessionValid()){
					Utils.log(LOG_TAG,"facebookCheck onCheckedChanged "+isChecked);
					Utils.setFbPermission(isChecked);
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("facebook_check", isChecked);
					editor.commit();

				}
				else{
					facebookCheck.setChecked(false);
				}
			}
		});

		// A CompoundButton toggles before its click listener runs, so the check listener above has
		// already reset the box. This starts login with a loading indicator, and
		// SampleAuthListener checks the box on success.
		facebookCheck.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mFacebook.isSessionValid()) {
					showLoading();
					SessionEvents.addAuthListener(new SampleAuthListener());
					FbLoginAction login = new FbLoginAction();
					login.init(UploadActivity.this, mFacebook, true);
				}
			}
		});

		facebookLogo = (ImageView)findViewById(R.id.facebook_logo);
		// Same login as tapping the box, but without the loading indicator.
		facebookLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mFacebook.isSessionValid()) {
					SessionEvents.addAuthListener(new SampleAuthListener());
					FbLoginAction login = new FbLoginAction();
					login.init(UploadActivity.this, mFacebook, true);
				}
			}
		});

		mTwitter = new TwitterApp(this);
		twitterCheck = (CheckBox)findViewById(R.id.CheckBox01);
		twitterCheck.setChecked(twitterCheckPrefs);
		// Same rule as the Facebook box, based on hasAccessToken and stored under "twitter_check".
		twitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {


				if(mTwitter.hasAccessToken()){
					Utils.log(LOG_TAG,"twitterCheck onCheckedChanged "+isChecked);
					Utils.setTwitterPermission(isChecked);
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("twitter_check", isChecked);
					editor.commit();

				}
				else{
					twitterCheck.setChecked(false);
				}
			}

		});

		// Without a token, this starts authorization with a loading indicator.
		// mTwLoginDialogListener then sets the box and hides the indicator.
		twitterCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!mTwitter.hasAccessToken()) {
					showLoading();
					mTwitter.setListener(mTwLoginDialogListener);
					mTwitter.authorize();
				}
			}
		});

		twitterLogo = (ImageView)findViewById(R.id.twitter_logo);
		twitterLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mTwitter.hasAccessToken()) {
					mTwitter.setListener(mTwLoginDialogListener);
					mTwitter.authorize();
				}
			}
		});

		whereLayoutEnabled = false;
		isUploading = false;

		progressText = (TextView)findViewById(R.id.progressText);
		progressText.setText("0 %\nuploading");
		progressText.setVisibility(View.GONE);

		folderName = (TextView)findViewById(R.id.folderName);
		imageView6 = (ImageView)findViewById(R.id.imageView6);

		visibilityLayout = (LinearLayout)findViewById(R.id.visibilityLayout);
		// While the single-file upload runs, only a warning appears. Otherwise the privacy screen
		// opens with request code 1234 and the current visibility as "A" (public) or "P"
		// (private), and onActivityResult reads its reply.
		visibilityLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (isUploading) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage(getString(R.string.uploadactivity_uploading_txt));

					builder.setPositiveButton(
							"OK",
							null
							);
					builder.show();	
				} else {
					Intent i = new Intent(UploadActivity.this, PrivacyActivity.class);
					i.putExtra("isCollection", true);
					i.putExtra("fromUpload", true);
					if (visibility)
						i.putExtra("oldVisibility", "A");
					else
						i.putExtra("oldVisibility", "P");
					startActivityForResult(i,1234);
				}
			}

		});

		socialText = (TextView)findViewById(R.id.textView2);
		socialTextMessage = (TextView)findViewById(R.id.textView2);

		socialLayout = (LinearLayout)findViewById(R.id.socialLayout);
		socialLayout2 = (LinearLayout)findViewById(R.id.socialLayout2);
		socialLayout3 = (LinearLayout)findViewById(R.id.socialLayout3);
		socialLayout4 = (LinearLayout)findViewById(R.id.socialLayout4);

		whereLayout = (LinearLayout)findViewById(R.id.whereLayout);
		// Opens the collection chooser: the list request runs first with pd shown, and its handler
		// builds the dialog. While isUploading is true, only a warning appears.
		whereLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (isUploading) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage(getString(R.string.uploadactivity_uploading_txt));

					builder.setPositiveButton(
							"OK",
							null
							);
					builder.show();	
				} else {

					// arg1 1 carries an ArrayList<DirectoryElem> in obj. Any other code shows obj
					// as an error, or a generic no-folder text when obj is null.
					Handler handler = new Handler(){
						@Override
						public void handleMessage(final Message message) {
							pd.dismiss();
							// code dell'esito ricevuto
							switch (message.arg1) {
							case 1:

								Utils.log(LOG_TAG, ">>>> get corretamente");
								final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) message.obj;

								// The default collection (id from "defaultCollectionID", "" if
								// unset) is renamed to the per-type default name. If the list
								// lacks it, an entry with that id is appended. Example: with defId
								// "42" absent and tipo 1, the last entry is named
								// default_video_name with id 42.
								boolean defaultCollPresent = false;
								final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
								String defId = prefs.getString("defaultCollectionID", "");
								for (int i = 0; i < data.size(); i++) {


									if(defId.equals(data.get(i).getIdDir())){

										String type = getString(R.string.default_foto_name);

										if(tipo == 1)
											type = getString(R.string.default_video_name);
										else if(tipo == 2)
											type = getString(R.string.default_music_name);
										else if(tipo == 3)
											type = getString(R.string.default_doc_name);

										data.get(i).setNomeAlbum(type);
										defaultCollPresent = true;
									}
								}
								 
								// la raccolta di default viene aggiunta se non presente
								if(!defaultCollPresent){

									String type = getString(R.string.default_foto_name);

									if(tipo == 1)
										type = getString(R.string.default_video_name);
									else if(tipo == 2)
										type = getString(R.string.default_music_name);
									else if(tipo == 3)
										type = getString(R.string.default_doc_name);

									DirectoryElem elem = new DirectoryElem(getApplicationContext());
									elem.setNomeAlbum(type);

									elem.setIdDir(defId);
									data.add(elem);
								}

								LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(R.layout.dialog_friends, null);
								ListView lv = (ListView) layout.findViewById(R.id.listView1);
								// Mode 1 of CustomDialogAdapter receives the directory list.
								final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 1);
								adapter.setDirData(data);

								// For music, one more entry is appended: the automatic collections
								// with id "-1".
								if(tipo == 2){
									DirectoryElem elem = new DirectoryElem(getApplicationContext());
									elem.setNomeAlbum(UploadActivity.DEFAULT_MUSIC_ALBUM);
									elem.setIdDir(UploadActivity.DEFAULT_MUSIC_ALBUM_ID);
									data.add(elem);
								}

								lv.setAdapter(adapter);

								final AlertDialog dialog = new CustomAlertDialog.Builder(
										UploadActivity.this,
										android.R.style.Theme_Panel)
								.create();
								dialog.setView(layout);
								dialog.show();

								// Positions below data.size() pick an existing collection; any
								// other position opens the new-collection dialog. Either way, the
								// preferences are written at the end; for a new collection, they
								// are written again once its id is known.
								lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) {

										dialog.dismiss();
										
										if(arg2 < data.size()){
											lastId = ((DirectoryElem)adapter.getItem(arg2)).getIdDir();
											lastName = ((DirectoryElem)adapter.getItem(arg2)).getNomeAlbum();
											folderName.setText(((DirectoryElem)adapter.getItem(arg2)).getNomeAlbum());
											// Id "-1" shows the create icon instead of the folder
											// icon.
											if(lastId.equals(UploadActivity.DEFAULT_MUSIC_ALBUM_ID)){
												imageView6.setImageDrawable(getResources().getDrawable(R.drawable.upload_crea_icn));
											}
											else
												imageView6.setImageDrawable(getResources().getDrawable(R.drawable.upload_folder_icn));
										} else {
											//svuoto la variabile di appoggio qualora fosse stata valorizzata in precedenza
											descrDir = null;

											LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
											final View layout = inflater.inflate(R.layout.dialog_upload, null);

											AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
											builder.setView(layout);
											final AlertDialog alertDialog = builder.create();
											alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
											// Validates the typed name. A name that is blank after
											// trimming, longer than 50 characters after trimming,
											// or equal in upper case to the photo, video or music
											// default name shows an error and stops. For example,
											// "  Viaggi " passes with a trimmed length of 6.
											alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

												public void onClick(final DialogInterface dialog, int which) {

													EditText nome = (EditText) layout.findViewById(R.id.editText1);
													Editable val = nome.getText();

													AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
													if (val.toString().trim().length()==0) {
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_no_name_insert)
														.setPositiveButton("Ok", null);
														builder.show();
													} else if (val.toString().trim().length()>50){
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_name_too_long)
														.setPositiveButton("Ok", null);
														builder.show();
													} else if(val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name)) ||
															val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name)) ||
															val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name))){
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_foldername_pref_error)
														.setPositiveButton("Ok", null);
														builder.show();

													} else {
														if (val != null) {

															// The name is kept as typed, untrimmed, and is shown
															// before the server confirms the collection.
															lastName = nome.getText().toString();
															descrDir = "";
															folderName.setText(lastName);


															// arg1 1 brings the new collection id in obj; it
															// becomes lastId and is persisted with the name.
															// arg1 0 shows the server's text from obj, and other
															// codes show a generic folder error. pd is dismissed
															// first in every case.
															Handler newCollHandler = new Handler(){
																@Override
																public void handleMessage(Message msg) {
																	
																	pd.dismiss();
																	if (msg.arg1 == 1) {
																		lastId = (String) msg.obj;
																		dialog.dismiss();
																		SharedPreferences.Editor editor = prefs.edit();
																		editor.putString("uploadCollectionID", lastId);
																		editor.putString("uploadCollectionName", lastName);
																		editor.commit();
																	} else {
																		if (msg.arg1 == 0) {
																			AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
																			builder.setTitle("Attenzione")
																			.setMessage((String) msg.obj)
																			.setNegativeButton("Ok", null);
																			builder.show();
																		} else {
																			AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
																			builder.setTitle("Attenzione")
																			.setMessage(getString(R.string.upload_folder_error))
																			.setNegativeButton("Ok", null);
																			builder.show();

																		}
																	}
																}
															};

															// Content type code: "i" for photos, "v" for video,
															// "a" for music and "d" for documents.
															String typeCont="i";
															if(tipo == 1)
																typeCont = "v";
															else if(tipo == 2)
																typeCont = "a";
															else if(tipo==3)
																typeCont = "d";


															NewCollectionTask newTask = new NewCollectionTask(newCollHandler, getApplicationContext(), lastName, descrDir, typeCont);

															// pd is shown before the task starts, so
															// newCollHandler always has a dialog to dismiss.
															pd = ProgressDialog.show(UploadActivity.this, "", getString(R.string.upload_loading_txt));
															newTask.execute();

														}
													}

												}});
											alertDialog.show();
										}

										// Saves the current lastId and lastName after every row
										// click. For a new collection, lastId is still the
										// previous id at this point.
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("uploadCollectionID", lastId);
										editor.putString("uploadCollectionName", lastName);
										editor.commit();

									}
								});

								break;

							default:
								runOnUiThread(new Runnable() {		 
									public void run() {
										String err = (String) message.obj;

										buildErrorMessage(err);
									}
								});
								break;
							}
						}

						// Builds the error alert for a failed list request. It falls back to
						// uploadactivity_nofolder_txt when the server sent no text.
						private void buildErrorMessage(String err) {
							String errorMessage;
							
							if(err != null){
								errorMessage = err;

							} else {
								errorMessage = getString(R.string.uploadactivity_nofolder_txt);
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
							builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
							builder.setMessage(errorMessage);
							builder.setPositiveButton(
									"Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();

										}
									}
									);

							builder.show();
						}

					};


					descrDir = null;

					// Same type mapping as the new-collection code, with tipo 1 reached through
					// the final else.
					String type = "i";

					if(tipo == 0)
						type = "i";
					else if(tipo == 2)
						type = "a";
					else if(tipo==3)
						type="d";
					else 
						type = "v";


					pd = ProgressDialog.show(UploadActivity.this, "", getString(R.string.upload_loading_txt));
					// The flag is set before execute(), so the task already sees it when it runs.
					GetCollectionByUserTask task = new GetCollectionByUserTask(handler, getApplicationContext(), null, type, "d", false);
					//aggiorno il flag per le raccolte vuote.
					task.raccolteVuote = true;

					task.execute();
				}
			}

		});

		uploadButton = (Button) findViewById(R.id.upload_button);
		// Offers three routes. Elements in uploadElems go to the upload service; with none and
		// whereLayoutEnabled false, a message explains why nothing happens; otherwise a single
		// file goes through UploadTask. Inactive accounts are stopped before any route.
		uploadButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View id) {


				if (FbUser.isUserInInactiveState()) {
					Utils.log("UserState", "Upload vietato! Lo user risulta essere nello stato"+"disattivo");
					new InactiveUserStateDialogsManager(UploadActivity.this).showDialogForBlocking();
				}
				else 
					if(uploadElems!=null && uploadElems.size()>0){
						// Restores the 60 px top margin at density 2 and hides the comment box.
						// The typed text stays in the box and is read later by
						// startDownloadManager.
						if (Utils.density == 2.0f){
						LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
						lp.setMargins(0, (int)(30 * Utils.density), 0, 0);
						pager.setLayoutParams(lp);
						}
						final LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
						commentLayout.setVisibility(View.INVISIBLE);
						// A single element without a path cannot be uploaded, so the user is told
						// and nothing is queued.
						if(uploadElems.size() == 1){
							UploadElem singleElem = (UploadElem) uploadElems.get(0);
							if(singleElem.getPath()==null){
								AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
								builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
								builder.setMessage(getString(R.string.upload_file_not_present));

								builder.setPositiveButton(
										"Ok",
										null);
								builder.show();	
								return;
							}
							// Calling the permission getters also copies the check boxes into
							// Utils. For photos, the Facebook app id and base URL are stored in
							// preferences, and per-network flags are set on the element.
							singleElem.setPublishSocial(getFbPublishPermition() || getTwitterPublishPermition() ? true : false);
							if (tipo == 0) {

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("FB_APP_ID", "YOUR_FACEBOOK_APP_ID");
								editor.putString("FACEBOOKBASEURL", Utils.getFacebookBaseUrl());
								editor.commit();

								singleElem.setPublishFb(getFbPublishPermition());
								singleElem.setPublishTw(getTwitterPublishPermition());
							}
						}
						// Compares the selection with getActualStorage (max minus used). Example:
						// a max of 1073741824 with 1073000000 used leaves 741824 bytes, so a 2 MiB
						// selection is refused. PREMIUM accounts get a notice; others get an Info
						// button that opens UpgradeAccountActivity.
						if(totMultiSelectedSize > getActualStorage()){

							AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
							if(profile.equals("PREMIUM")){
								builder.setTitle("Attenzione");
								builder.setMessage(getString(R.string.tabapp_storage_threshold));
								builder.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// non fare nulla
									}
								});
								final AlertDialog alert = builder.create();
								alert.show();	

							} else {
								builder.setTitle("Attenzione");
								builder.setMessage(R.string.upload_storage_premium);
								builder.setCancelable(true);
								builder.setPositiveButton("Info",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(UploadActivity.this, UpgradeAccountActivity.class);
										startActivity(i);
									}
								});
								builder.setNegativeButton("Annulla",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// non fare nulla
									}
								});
								builder.show();

							}


						} else if(totMultiSelectedSize > 10485760L) {
							// se la dimensione eccede la soglia per la rete mobile alzo un alert
							AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
							builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
							// 10485760 is 10 MiB. For several elements, the user picks WiFi+3G
							// (queue as is), WiFi (mark each element UPLOAD_CONNTYPE_WIFI first)
							// or cancel.
							if(uploadElems.size() > 1){
								builder.setMessage(getString(R.string.uploadmulti_out_of_range_size_multi, formatSizeMB(totMultiSelectedSize)));
								builder.setPositiveButton("WiFi+3G",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										startDownloadManager();
									}
								});
								builder.setNegativeButton("Annulla",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// non fare nulla
									}
								});
								builder.setNeutralButton("WiFi",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										for (int j=0; j<uploadElems.size(); j++) {
											UploadElem elem = (UploadElem) uploadElems.get(j);
											elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_WIFI);
										}
										startDownloadManager();
									}
								});
								builder.show();
							}else{
								// A single large file asks for confirmation unless
								// "upload_wifi_oversize_alert" is false. The third button stores
								// false and queues, so later large single files are queued without
								// asking.
								boolean checkAlertOversize = prefs.getBoolean("upload_wifi_oversize_alert", true);
								if(checkAlertOversize){
									builder.setMessage(getString(R.string.uploadmulti_out_of_range_size_single));
									builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											startDownloadManager();
										}
									});
									builder.setNeutralButton("Annulla", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// non fare nulla
										}
									});
									builder.setNegativeButton(getString(R.string.dont_show_alert),
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											SharedPreferences.Editor edit = prefs.edit();
											edit.putBoolean("upload_wifi_oversize_alert", false);
											edit.commit();
											UploadActivity.this.startDownloadManager();
										}
									});
									builder.show();
								}else{
									startDownloadManager();
								}

							}
						} else {
							startDownloadManager();
						}
					} else if( !whereLayoutEnabled){
						// Nothing is selected; the message tells whether an upload is already
						// running.
						AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
						builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
						if(isUploading)
							builder.setMessage(getString(R.string.uploadactivity_uploading_txt));
						else
							builder.setMessage(getString(R.string.uploadactivity_nocontent_txt));

						builder.setPositiveButton(
								"OK",
								null
								);
						builder.show();
					} else {
						// Single-file route. It is reached when a result enabled the button
						// without filling uploadElems, such as a selezionaGalleriaCode,
						// selezionaSongCode or selezionaVideoCode result. It re-reads the quota
						// and checks the size before starting UploadTask.
						SharedPreferences prefsToCheck = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
						String storageTxtToCheck = prefsToCheck.getString("storage", "0");
						long checkStorageByte = Long.valueOf(storageTxtToCheck).longValue();
						String maxTxtToCheck = prefsToCheck.getString("maxstorage", "100");
						long maxByteToCheck = Long.valueOf(maxTxtToCheck).longValue();
						float storageToCheckOk = (float)(maxByteToCheck - checkStorageByte);
						Utils.log("UploadActivity", "UploadActivity: fileDim="+ fileDim/1024L +", storageLeft="+storageToCheckOk/1024f);
						// Compared in KiB: fileDim uses integer division, while free space is a
						// float. Example: 5000000 bytes is 4882 KiB, and 4000000 free bytes is
						// 3906.25 KiB, so the file is refused.
						if((fileDim/1024L)>(storageToCheckOk/1024f)){
							AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
							builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
							builder.setMessage(getString(R.string.upload_extra_storage_error));

							builder.setPositiveButton(
									"OK",
									null
									);
							builder.show();
						} else if ((fileDim > 10485760L) && (!new NetworkTypeConnection(getApplicationContext()).isWiFiInternetNetwork())) {
							AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
							builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
							builder.setMessage(getString(R.string.uploadactivity_change_connection_txt));
							builder.setPositiveButton("OK",null);
							builder.show();
						}else{
						// Every input that could change the request stays disabled until the
						// upload handler re-enables it.
						isUploading = true;
						whereLayoutEnabled = false;
						whereLayout.setEnabled(false);
						visibilityLayout.setEnabled(false);
						pager.setEnabled(false);
						facebookCheck.setEnabled(false);
						twitterCheck.setEnabled(false);
						facebookLogo.setEnabled(false);
						twitterLogo.setEnabled(false);
						uploadButton.setEnabled(false);


						// Runs when UploadTask ends. It refreshes the quota label with the same
						// KB/MB/GB rule as onCreate (here a bad "storage" value counts as 0) and
						// clears isUploading. For arg1 0 it shows obj and re-enables on OK; for 1
						// it saves the choices and finishes; for anything else it shows obj or a
						// generic failure in a toast. In all cases the inputs are re-enabled and
						// the cached lists invalidated.
						Handler uploadHandler = new Handler(){
							@Override
							public void handleMessage(Message message) {

								SharedPreferences prefs = UploadActivity.this.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
								long storageByte = 0;
								String storageTxt = prefs.getString("storage", "0");
								try{
									storageByte = Long.valueOf(storageTxt).longValue();
								}catch(Exception e){}
								String maxTxt = prefs.getString("maxstorage", "100");
								long maxByte = Long.valueOf(maxTxt).longValue();
								float storageOk = (float)(maxByte - storageByte) / 1048576.0f;
								String result1;
								if(storageOk < 1f){
									result1 = Integer.toString((int)(storageOk * 1024f));
									result1 = result1 + " KB";
								}
								else if(storageOk > 1000f){
									storageOk = storageOk / 1024f;
									result1 = String.format("%.2f GB", storageOk);
								}
								else{
									result1 = Integer.toString((int)storageOk);
									result1 = result1 + " MB";
								}

								storage.setText(getString(R.string.userdataactivity_space_remaining) + " " + result1);
								isUploading = false;
								progressText.setVisibility(View.INVISIBLE);
								switch (message.arg1) {
								case 0: {
									AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
									builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
									builder.setMessage((String)message.obj);
									builder.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													whereLayout.setEnabled(true);
													visibilityLayout.setEnabled(true);
													pager.setEnabled(true);
													facebookCheck.setEnabled(true);
													twitterCheck.setEnabled(true);
													facebookLogo.setEnabled(true);
													twitterLogo.setEnabled(true);
													uploadButton.setEnabled(true);
													whereLayoutEnabled = true;
												}
											}
											);
									// Showing the dialog is guarded, so a failure to show it only
									// prints the stack trace.
									try{
										builder.show();
									}catch(Exception e){
										e.printStackTrace();
									}
									break;
								}
								case 1: { 
									Utils.log(LOG_TAG, ">>>> upload ok");

									Toast.makeText(getApplicationContext(), getString(R.string.widgetuploadactivity_upload_ok), Toast.LENGTH_LONG).show();
									// A success stores visibility, destination and type, so the
									// next initLayout(true) reopens on the same page and
									// collection.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putBoolean("uploadVisibility", visibility);
									editor.putString("uploadCollectionID", lastId);
									editor.putString("uploadCollectionName", lastName);
									editor.putInt("lastUploadType", tipo);
									editor.commit();
									// With no text, the screen finishes at once. With text, the
									// dialog's OK button finishes it, and video always shows
									// upload_warning_video_txt instead of the text.
									if(message.obj == null){
										finish();
									}
									else{
										AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
										builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
										if(tipo == 1)
											builder.setMessage(getString(R.string.upload_warning_video_txt));
										else
											builder.setMessage((String)message.obj);

										builder.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														finish();
													}
												}
												);
										try{
											builder.show();
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									break;
								}
								default: {
									Utils.log(LOG_TAG, ">>>> errore upload");

									String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
									if((String)message.obj != null)
										msgTxt	= (String)message.obj;

									Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();
									break;
								}
								}
								whereLayout.setEnabled(true);
								visibilityLayout.setEnabled(true);
								pager.setEnabled(true);
								facebookCheck.setEnabled(true);
								twitterCheck.setEnabled(true);
								facebookLogo.setEnabled(true);
								twitterLogo.setEnabled(true);
								uploadButton.setEnabled(true);
								whereLayoutEnabled = true;

								invalidateCache();

							}
						};

						progressText.setVisibility(View.VISIBLE);
						// Visibility code: public with either social box checked is "F", public
						// otherwise is "A", and private is "P".
						String visibilityValue;
						if (visibility)
							if(facebookCheck.isChecked() || twitterCheck.isChecked())
								visibilityValue = "F";
							else
								visibilityValue = "A";
						else
							visibilityValue = "P";

						// Each branch starts UploadTask with the file and a content code: camera
						// and gallery send "i", songs send "a", and recorded or picked videos send
						// "v". The camera branch sends getTempImgFile's path and the others send
						// currFilePath; any other currentRequest starts no task.
						if(currentRequest == scattaCode){
							File file = getTempImgFile();
							boolean publish = false;
							if(getFbPublishPermition() || getTwitterPublishPermition() ){
								publish = true;
							}

							UploadTask uploadMe = new UploadTask(uploadHandler, UploadActivity.this, 
									getApplicationContext(), file.getPath(), null, "i",
									publish, progressText, lastId, descrDir, visibilityValue);
							uploadMe.execute();
							// Kept so onBackPressed can cancel the upload.
							task = uploadMe;
						}
						else if(currentRequest == selezionaGalleriaCode){
							boolean publish = false;
							if(getFbPublishPermition() || getTwitterPublishPermition() ){
								publish = true;
							}
							UploadTask uploadMe = new UploadTask(uploadHandler, UploadActivity.this, 
									getApplicationContext(), currFilePath, null, "i",
									publish, progressText, lastId, descrDir, visibilityValue);
							uploadMe.execute();
							task = uploadMe;
						}
						else if(currentRequest == selezionaSongCode){
							boolean publish = false;
							if(getFbPublishPermition() || getTwitterPublishPermition() ){
								publish = true;
							}
							UploadTask uploadMe = new UploadTask(uploadHandler, UploadActivity.this, 
									getApplicationContext(), currFilePath, null, "a",
									publish, progressText, lastId, descrDir, visibilityValue);
							uploadMe.execute();
							task = uploadMe;
						}
						else if(currentRequest == videoRegisterCode){
							boolean publish = false;
							if(getFbPublishPermition() || getTwitterPublishPermition() ){
								publish = true;
							}
							UploadTask uploadMe = new UploadTask(uploadHandler, UploadActivity.this, 
									getApplicationContext(), currFilePath, null, "v",
									publish, progressText, lastId, descrDir, visibilityValue);
							uploadMe.execute();
							task = uploadMe;	
						}
						else if(currentRequest == selezionaVideoCode){
							boolean publish = getFbPublishPermition() || getTwitterPublishPermition() ;
							
							UploadTask uploadMe = new UploadTask(uploadHandler, UploadActivity.this, 
									getApplicationContext(), currFilePath, null, "v",
									publish, progressText, lastId, descrDir, visibilityValue);
							uploadMe.execute();
							task = uploadMe;	
						}
						}
					}
			}

		});

		// Runs after all views are found. tipo is restored here, so the setCurrentItem below moves
		// to the saved page; onPageSelected, if reported, sees index == tipo and only clears the
		// selection.
		initLayout(true);

		pager.setCurrentItem(tipo);

		// A share from another app arrives as ACTION_SEND carrying EXTRA_STREAM. The MIME type
		// decides the page, the pager is locked, and galleryRunnable builds the element.
		Bundle extras = getIntent().getExtras();
		String action = getIntent().getAction();


		//caso di condivisione di un media
		if(Intent.ACTION_SEND.equals(action)  && extras.containsKey(Intent.EXTRA_STREAM)){

			try{
				String type = getIntent().getType();
				ArrayList<String> listTabs = new ArrayList<String>();


				// Any MIME type starting with "video" uses code 4 (selezionaVideoCode) and the
				// video page. Every other type, audio and documents included, is handled as an
				// image on page 0.
				if(type!=null && type.startsWith("video")){
					this. currentRequest=4;
					tipo=1;
					listTabs.add("VIDEO");
				}
				else{
					this. currentRequest=1;
					tipo=0;
					listTabs.add("FOTO");
				}

				pager.setCurrentItem(tipo);
				// Disabled so the shared item cannot be moved to another type page.
				pager.setEnabled(false);
				// false keeps the tipo forced above instead of the saved one.
				initLayout(false);
				
				descrDir = null;
				// The runnable reads the page through getCurrentView, whose slot stays null until
				// instantiateItem runs. It is therefore posted 500 ms later rather than called
				// here.
				galleryHandler.postDelayed(galleryRunnable, 500);
			}
			catch(Exception e){
				e.printStackTrace();
			}

		}



	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread.
	 */
	Handler galleryHandler = new Handler();
	/**
	 * Builds the selection for a shared stream. It queries the URI's MediaStore row, creates one
	 * UploadElem, decodes a thumbnail, and enables the upload button with the default collection
	 * "0". The branch follows the currentRequest value set by the share path.
	 */
	Runnable galleryRunnable = new Runnable() {
		public void run() {

			View current =  uploadPagerAdapter.getCurrentView(tipo);
			LinearLayout chooseFileLayout = (LinearLayout)current.findViewById(R.id.choseFileImage);
			ImageView thumbNew = (ImageView) chooseFileLayout.findViewById(R.id.choseFileImageSrc);
			TextView view = (TextView)chooseFileLayout.findViewById(R.id.uploadFileName);
			TextView tv = (TextView)chooseFileLayout.findViewById(R.id.textView3);
			tv.setVisibility(View.INVISIBLE);

			int padL, padT, padR, padB;
			// Padding is 4 dp on three sides and 7 dp at the bottom; at density 2 that is 8, 8, 8
			// and 14 px.
			padL = (int)(4 * pixelDensity);
			padT = (int)(4 * pixelDensity);
			padR = (int)(4 * pixelDensity);
			padB = (int)(7 * pixelDensity);
			thumbNew.setPadding(padL, padT, padR, padB);


			// nel caso in cui l'upload sia invocato da altra applicazione
			// vale la pena controllare l'intent con cui è invocato.
			Bundle extras = getIntent().getExtras();
			
			Uri _uri=(Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				TextView tv2=(TextView) findViewById(R.id.textView3);
				tv2.setVisibility(View.GONE);
				
				//immagine
				if(currentRequest==selezionaGalleriaCode){
					
					
					if(_uri!=null){
							
		                // The column positions are used below: 1 is the title, 2 the file path and
		                // 3 the size.
		                String[] filePathColumn = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.SIZE};

		                // Any earlier elements are dropped; the list is created only when absent.
		                if(uploadElems != null)
		                	uploadElems.clear();
		                else
		                	uploadElems = new ArrayList<Parcelable>();

		                String imageFilePath = "";
		                Cursor cursor = null;
		                try {
		                    cursor = UploadActivity.this.getContentResolver().query(_uri,
		                            filePathColumn, null, null, null);

		                    // A row is used only when the cursor has one, returned all four
		                    // columns, and has a path outside the app's private data directory.
		                    // Otherwise no element is added and currFilePath becomes "".
		                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= filePathColumn.length && !isInsideAppDataDir(cursor.getString(2))) {
		                        imageFilePath = cursor.getString(2);
		                        
		                        int image_column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		                        UploadElem elem = new UploadElem();
			    				elem.setId(Integer.toString(cursor.getInt(image_column_index)));
			    				elem.setTitle(cursor.getString(1));
			    				elem.setPath(cursor.getString(2));
			    				elem.setFileSize(cursor.getInt(3));
			    				elem.setPercentUpload(0);
			    				elem.setType("0");
			    				uploadElems.add(elem);
			    				currFilePath = imageFilePath;
							} else {
								currFilePath = "";
							}

		                } finally {
		                    if (cursor != null) {
		                        cursor.close();
		                    }
		                }
		                
		                // With no row, imageFilePath stays "", so File("").length() gives 0 for
		                // fileDim.
		                Bitmap finalBm = null;
		                try {
		                    File file = new File(imageFilePath);
		                    fileDim = file.length();
		                    // The size also feeds totMultiSelectedSize, which the upload button
		                    // compares with the quota and the 10 MiB limit.
		                    totMultiSelectedSize = fileDim;

		                    BitmapFactory.Options options = new BitmapFactory.Options();
		                    options.outHeight = thumbNew.getMeasuredHeight();
		                    options.outWidth = thumbNew.getMeasuredWidth();
		                    options.inScaled = false;
		                    // inSampleSize 2 decodes at half width and half height, a quarter of
		                    // the pixels, before resizing to the thumbnail size.
		                    options.inSampleSize = 2;

		                    Bitmap bitmap = TimCloudBitmapFactory.decodeFile(file.getAbsolutePath(), options);
		                    finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);

		                } catch (Exception e) {
		                    e.printStackTrace();
		                    // A failed or out-of-memory decode shows the video placeholder; an
		                    // out-of-memory error first requests garbage collection.
		                    finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
		                } catch (OutOfMemoryError e) {
		                    System.gc();
		                    finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
		                }

		                if (finalBm != null) {
		                    thumbNew.setImageBitmap(finalBm);
		                    thumbNew.setVisibility(ImageView.VISIBLE);
		                } else {
		                    finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
		                    thumbNew.setImageBitmap(finalBm);
		                    thumbNew.setVisibility(ImageView.VISIBLE);
		                }
					}	
					
					// Shared photos always go to the default photo collection with id "0",
					// whatever destination was stored.
					lastName = getString(R.string.default_foto_name);
					lastId="0";
					folderName.setText(lastName);
					uploadButton.setEnabled(true);
					whereLayoutEnabled = true;
					// For example, 3670016 bytes reads "3.5 MB" through formatSizeMB.
					multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(fileDim)));
					multiSelectText.setVisibility(View.VISIBLE);
					LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
					commentLayout.setVisibility(View.VISIBLE);
					commentText.setText("");
					// The pager's top margin is removed while the comment box is visible.
					LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					pager.setLayoutParams(lp);
					}
				
				//per un video.
				else
				if (currentRequest == selezionaVideoCode){


					// Video share (currentRequest 4): same steps as the image branch, with the
					// video columns and type "1"; the size is read as a long.
					if(_uri !=null){

						String filePath = "";
						if(uploadElems != null)
							uploadElems.clear();
						else
							uploadElems = new ArrayList<Parcelable>();

						String[] filePathColumn = { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.VideoColumns.SIZE};

		                Cursor cursor = null;
		                try {
		                    cursor = UploadActivity.this.getContentResolver().query(_uri,
		                            filePathColumn, null, null, null);

		                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= filePathColumn.length && !isInsideAppDataDir(cursor.getString(2))) {
		                        filePath = cursor.getString(2);

		                        int image_column_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
		                        UploadElem elem = new UploadElem();
		                        elem.setId(Integer.toString(cursor.getInt(image_column_index)));
		                        elem.setTitle(cursor.getString(1));
		                        elem.setPath(cursor.getString(2));
		                        elem.setFileSize(cursor.getLong(3));
		                        elem.setPercentUpload(0);
		                        elem.setType("1");
		                        uploadElems.add(elem);
		                    }

		                } finally {
		                    if (cursor != null) {
		                        cursor.close();
		                    }
		                }
		                
		                Bitmap finalBm = null;
		                try {
	                    	currFilePath = filePath;
	                    	File file = new File(filePath);
	                    	
	                    	fileDim = file.length();
	                    	totMultiSelectedSize = fileDim;
	                    	
	                    	// Exceptions, out-of-memory errors and NoClassDefFoundError all leave
	                    	// finalBm null, which shows preview_non_disp.
	                    	Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, 0);
	                        finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);

	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    } catch (OutOfMemoryError e) {
	                        System.gc();
	                    } catch (NoClassDefFoundError e) {
	                         e.printStackTrace();
	                    }

	                    if (finalBm != null) {
	                        thumbNew.setImageBitmap(finalBm);
	                    } else {
	                        thumbNew.setImageResource(R.drawable.preview_non_disp);
	                    }
	                    thumbNew.setVisibility(ImageView.VISIBLE);
		                
					}
					// Shared videos go to the default video collection, id "0".
					lastName = getString(R.string.default_video_name);
					lastId="0";
					folderName.setText(lastName);
					uploadButton.setEnabled(true);
					whereLayoutEnabled = true;
					multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(fileDim)));
					multiSelectText.setVisibility(View.VISIBLE);
					LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
					commentLayout.setVisibility(View.VISIBLE);
					commentText.setText("");
					LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
					pager.setLayoutParams(lp);
					}
				
			}
		
	};



		/**
		 * Metodo per l'acquisizione di una foto tramite la fotocamera del device.
		 * Su Honeycomb e successivi la destinazione dello scatto viene registrata nel MediaStore.
		 */
		@SuppressLint("NewApi")
		private void scattaFoto(){

			// Stores "REC" = "true" before the camera opens; onActivityResult stores "false" for
			// every non-privacy result. Database errors are ignored so the camera still starts.
			ContactDbAdapter adapter = new ContactDbAdapter(this.getApplicationContext());

			try{
				adapter.open(); 	
				adapter.putPreference("REC", "true");
			}catch(Exception e){

			}finally{
				try{
					adapter.close();
				}catch(Exception ex){}
			}
			Intent fotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			
			if(Utils.isHoneycomb()){
				 // The empty row's URI is passed as the output. After the shot, onActivityResult
				 // reads the newest image by DATE_ADDED rather than this URI.
				 ContentValues values = new ContentValues();
			        values.put(MediaStore.Images.ImageColumns.TITLE, Utils.getDataTimeHour());
			        Uri tempPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
			}

			startActivityForResult(fotoIntent, scattaCode);	
		}

		/**
		 * Metodo per la chiamata dell'Activity del sistema per
		 * la selezione di una immagine da Galleria
		 */
		private void selezionaFoto(){
			// The chooser returns under selezionaGalleriaCode with the picked image's URI in
			// getData().
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			this.startActivityForResult(Intent.createChooser(intent,getString(R.string.uploadactivity_selectphoto_txt)), selezionaGalleriaCode);			
		}

		/**
		 * Metodo per la chiamata da parte dell'Activity del sistema 
		 * per la selezione di un file audio dal device
		 */
		private void selezionaMusica(){
			Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
			i.setType("audio/mp3");
			i.setType("audio/aac");
			i.setType("audio/m4a");
			i.setType("audio/wma");
			i.setType("audio/wav");
			i.setType("audio/ac3");

			Intent c = Intent.createChooser(i, getString(R.string.uploadactivity_selectmusic_txt));
			startActivityForResult(c, selezionaSongCode);
		}

		/**
		 * Metodo per la chiamata da parte dell'Activity del sistema
		 * per la selezione di un file video dal device
		 */
		private void selezionaVideo(){
			// Returns under selezionaVideoCode; the result branch reads the file path from the
			// URI.
			Intent i = new Intent(Intent.ACTION_GET_CONTENT); 
			i.setType("video/*");

			Intent c = Intent.createChooser(i, "Seleziona video");
			startActivityForResult(c,selezionaVideoCode);
		}

		/**
		 * Mostra un messaggio informativo tramite Toast.
		 */
		private void streamVideo(){
			Toast.makeText(getApplicationContext(), getString(R.string.uploadactivity_work_txt), Toast.LENGTH_LONG).show();

		}

		/**
		 * Metodo per la registrazione di un video tramite il device
		 */
		private void registraVideo(){
			// Same "REC" flag handling as scattaFoto, so the flag is cleared again when the
			// recording returns.
			ContactDbAdapter adapter = new ContactDbAdapter(this.getApplicationContext());

			try{
				adapter.open(); 	
				adapter.putPreference("REC", "true");
			}catch(Exception e){

			}finally{
				try{
					adapter.close();
				}catch(Exception ex){}
			}
			// No output URI is given, so the recorder's URI arrives in getData() under
			// videoRegisterCode.
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			startActivityForResult(intent, videoRegisterCode);
		}



		/**
		 * Metodo per la registrazione di un audio tramite il device
		 */
		private void registraAudio(){
			// The recording's URI returns under AUDIOREGISTERCODE and becomes a single audio
			// element.
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

			startActivityForResult(intent, AUDIOREGISTERCODE);
		}



		/**
		 * Set in onCreate; the pager adapter, the result handling and the layout helpers all read
		 * it.
		 */
		ViewPager pager;


		/**
		 * Metodo per la gestione del valore ritornato dalle Activity richiamate
		 * a seguito della selezione di foto o musiche da inviare al server.<br>
		 * Il parametro data di tipo Intent permetterà di recuperare l'Uri con il path 
		 * al quale risiede l'elemento selezionato.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// 1234 is the privacy screen. Result 1236 means private, 1235 public to all, and
			// RESULT_OK (-1) public with the returned friend and group lists. Any other code keeps
			// visibility unchanged but still redraws and saves it.
			if(requestCode == 1234){
				if (resultCode == 1236) {
					//nascondo icone
					visibility = false;

					amici = null;
					gruppi = null;

				} else if (resultCode == 1235) {
					//visualizzo icone
					visibility = true;
					amici = null;
					gruppi = null;
				} else if (resultCode == -1) {

					visibility = true;

					amici = data.getStringArrayListExtra("amici");
					gruppi = data.getStringArrayListExtra("gruppi");


				}

				ImageView visibilityImage = (ImageView)findViewById(R.id.imageView5);
				TextView visibilityText = (TextView)findViewById(R.id.visibilityText);

				// When both lists are non-null, the mixed icon is shown; otherwise the public or
				// private icon. For photos, the social row depends on how many elements are
				// selected.
				if (visibility) {
					//visualizzo icone miste
					if(amici  != null && gruppi != null){
						visibilityImage.setImageResource(R.drawable.alcuni);
						visibilityText.setText(getString(R.string.public_visibility)+"\n"+getString(R.string.upload_mixed_txt));
					}
					else{
						//visualizzo icone default
						visibilityImage.setImageResource(R.drawable.tutti);
						visibilityText.setText(getString(R.string.public_visibility)+"\n"+getString(R.string.upload_public_txt));
					}


					if (tipo == 0) {

						if(uploadElems!=null){
								if(uploadElems.size()>1){
									socialLayout4.setVisibility(View.VISIBLE);
									socialLayout.setVisibility(View.INVISIBLE);
								}
									
								else{
									socialLayout4.setVisibility(View.INVISIBLE);
									socialLayout.setVisibility(View.VISIBLE);
								}
										
								}
							else{
								socialLayout4.setVisibility(View.INVISIBLE);
								socialLayout.setVisibility(View.VISIBLE);
							}	
								
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.INVISIBLE);
						
						
					} else {
						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.VISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
					}
				} else {
					//visualizzo icone lucchetto
					visibilityImage.setImageResource(R.drawable.nessuno);
					visibilityText.setText(getString(R.string.private_visibility)+"\n"+getString(R.string.upload_private_txt));

					if (tipo == 0) {
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.VISIBLE);
						socialLayout3.setVisibility(View.INVISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
					} else {
						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.VISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
					}
				}


				// Saved at once, so initLayout restores it later.
				SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("uploadVisibility", visibility);
				editor.commit();

			} else {
				// tolgo permesso a registrazione in quanto finita l'operazione
				ContactDbAdapter adapter = new ContactDbAdapter(this.getApplicationContext());

				// Every picker or capture result clears the "REC" flag set by scattaFoto and
				// registraVideo.
				try{
					adapter.open(); 	
					adapter.putPreference("REC", "false");
				}catch(Exception e){

				}finally{
					try{
						adapter.close();
					}catch(Exception ex){}
				}

				System.gc();
				// The current page's view; the pager keeps all four pages alive, so the slot is
				// filled.
				View current =  uploadPagerAdapter.getCurrentView(tipo);
				LinearLayout chooseFileLayout = (LinearLayout)current.findViewById(R.id.choseFileImage);
				ImageView thumbNew = (ImageView) chooseFileLayout.findViewById(R.id.choseFileImageSrc);
				TextView uploadFileName = (TextView)chooseFileLayout.findViewById(R.id.uploadFileName);
				TextView tv=(TextView)chooseFileLayout.findViewById(R.id.textView3);
				RelativeLayout rl=(RelativeLayout)chooseFileLayout.findViewById(R.id.choseFileCont);
				tv.setVisibility(View.INVISIBLE);

				thumbNew.setVisibility(View.INVISIBLE);
				thumbNew.setImageResource(R.drawable.preview_non_disp);
				
				
				// Example at density 1.5: 4, 5.6, 2.8 and 8.6 dp become 6, 8, 4 and 12 px after
				// truncation.
				int padL, padT, padR, padB;
				padL = (int)(4 * pixelDensity);
				padT = (int)(5.6f * pixelDensity);
				padR = (int)(2.8f * pixelDensity);
				padB = (int)(8.6f * pixelDensity);
				
				thumbNew.setPadding(padL, padT, padR, padB);

				// A cancelled or failed pick returns the page to its empty "choose" state.
				if (resultCode != Activity.RESULT_OK && uploadPagerAdapter != null) {
					uploadPagerAdapter.resetState();
					tv.setVisibility(View.VISIBLE);
				}

				if (resultCode == Activity.RESULT_OK) {
					// The old selection and label are cleared before the new result is read; the
					// MULTIPLE_* branches then set the new list.
					resetSelection();
					if (requestCode == MULTIPLE_SELECT) {
						if (data != null && data.hasExtra("returnSelectElem")) {
							uploadElems = data.getParcelableArrayListExtra("returnSelectElem");
							// totSize is read as a long here, as for documents. The sending screen
							// must use the matching type, because a mismatched type reads as the
							// default 0.
							totMultiSelectedSize = data.getLongExtra("totSize", 0);
							
							// Example: three elements totalling 15728640 bytes read as 3 items and
							// "15.0 MB".
							if(uploadElems.size() > 1){
								multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_multi, uploadElems.size(), formatSizeMB(totMultiSelectedSize)));
							}
							
							else
								multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(totMultiSelectedSize)));
							setSocialLayouts();
						}

					} else if (requestCode == MULTIPLE_MUSIC_SELECT) {
						//imposto la raccolta automatica per la musica
						if (data != null && data.hasExtra("returnSelectElem")) {
							uploadElems = data.getParcelableArrayListExtra("returnSelectElem");
							// Music always goes to automatic collections: lastId becomes "-1" and
							// the folder label shows their name.
							totMultiSelectedSize = data.getLongExtra("totSize", 0);

							multiSelectText.setText(" " + uploadElems.size() + " elementi ("+formatSizeMB(totMultiSelectedSize)+")");
							folderName.setText(DEFAULT_MUSIC_ALBUM);
							lastId = DEFAULT_MUSIC_ALBUM_ID;
							imageView6.setImageDrawable(getResources().getDrawable(R.drawable.upload_crea_icn));

						}
						setSocialLayouts();

					} else if (requestCode == MULTIPLE_DOCUMENTS_SELECT && data != null && data.hasExtra("returnSelectElem")) {
						// Documents show a single or multi icon by count, and the chooser
						// background is cleared.
						uploadElems = data.getParcelableArrayListExtra("returnSelectElem");
						totMultiSelectedSize = data.getLongExtra("totSize", 0);
						
						if(uploadElems.size() > 1){
							multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_multi, uploadElems.size(), formatSizeMB(totMultiSelectedSize)));
							thumbNew.setImageResource(R.drawable.upload_doc_multi_thumb);
						}
						else{
							multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(totMultiSelectedSize)));
							thumbNew.setImageResource(R.drawable.upload_doc_single_thumb);
						}
						
						thumbNew.setVisibility(View.VISIBLE);
						rl.setBackgroundResource(0);
						setSocialLayouts();

					}
				// Stored even for a cancelled result, so the single-file route follows the latest
				// request.
				currentRequest = requestCode;
				descrDir = null;
				// Only NullPointerException and SQLiteException are caught. They are logged, and
				// the comment box is still shown afterwards.
				try {
				// Camera result: all external images are read in DATE_ADDED order, and the last
				// row, the newest image, is taken as the photo just taken.
				if (resultCode == Activity.RESULT_OK && requestCode == scattaCode) {

						String[] projection = {
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.TITLE,
								MediaStore.Images.Media.DATA,
								MediaStore.Images.ImageColumns.SIZE
						};

						Uri uriQuery = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

						Cursor crs = null;
						int fotoId = 0;
						try {
							crs = this.getContentResolver()
									.query(uriQuery, projection, null, null, MediaStore.Images.Media.DATE_ADDED);
	
							if(uploadElems != null)
								uploadElems.clear();
							else
								uploadElems = new ArrayList<Parcelable>();
							crs.moveToLast();
							int image_column_index = crs.getColumnIndex(MediaStore.Images.Media._ID);
							fotoId = crs.getInt(image_column_index);
							File file = new File(crs.getString(2));
							fileDim = file.length();
	
							UploadElem elem = new UploadElem();
							elem.setId(Integer.toString(crs.getInt(image_column_index)));
							elem.setTitle(crs.getString(1));
							elem.setPath(crs.getString(2));
							// The element size is fileDim, while totMultiSelectedSize takes the
							// row's SIZE column.
							elem.setFileSize((int)fileDim);
							elem.setPercentUpload(0);
							elem.setType("0");
							
							uploadElems.add(elem);
							totMultiSelectedSize = (long)(crs.getInt(3));
							multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(fileDim)));
						} finally {
							if (crs != null) {
								crs.close();
							}
							
						}
						

						Bitmap finalBm = null;
						try {


							BitmapFactory.Options options = new BitmapFactory.Options();
							options.outHeight = thumbNew.getHeight();
							options.outWidth = thumbNew.getWidth();
							options.inScaled = false;

							// The thumbnail is built from the image id at the view's current size
							// and then resized to the shared thumbnail size.
							finalBm = Utils.getThumbnailForImageIdByScaling(
									this, fotoId, false,
									options,
									thumbNew.getWidth(),
									thumbNew.getHeight());
							
							 finalBm = Utils.resizeBitmapUpload(finalBm, thumbnailWidth, thumbnailHeight);

						} catch (Exception e) {
							Utils.logError(LOG_TAG, "Error while decoding thumbnail for image id "+fotoId, e);
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
						} catch (OutOfMemoryError e) {
							System.gc();
							Utils.logError(LOG_TAG, "Out of memory Error while decoding thumbnail for image id "+fotoId, e);
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
						}

						// The upload button is enabled only in this branch; the else branch shows
						// a placeholder and leaves the button as it was.
						if (finalBm != null) {
							thumbNew.setImageBitmap(finalBm);
							thumbNew.setVisibility(ImageView.VISIBLE);
							uploadButton.setEnabled(true);
							whereLayoutEnabled = true;
						} else {
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
							thumbNew.setImageBitmap(finalBm);
							thumbNew.setVisibility(ImageView.VISIBLE);
						}

					}

					else if (resultCode == Activity.RESULT_OK && requestCode == selezionaGalleriaCode) {

						// Single gallery image: the path is read from the DATA column. With no
						// row, the path stays null, new File(null) throws NullPointerException,
						// and the outer catch logs it.
						Uri selectedImageUri = data.getData();

						if (selectedImageUri != null) {

							String selectedImagePath = null;

							Cursor cursor = null;
							try {

								cursor = this.getContentResolver().query(selectedImageUri,
										new String[] { MediaStore.Images.ImageColumns.DATA },
										null, null, null);
								if (cursor.moveToFirst())
									selectedImagePath = cursor.getString(0);

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

							// uploadElems stays null here, so the upload button takes the
							// single-file route with this path.
							currFilePath = selectedImagePath;

							File file = new File(selectedImagePath);
							fileDim = file.length();

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.outHeight = thumbNew.getMeasuredHeight();
							options.outWidth = thumbNew.getMeasuredWidth();
							options.inScaled = false;
							options.inSampleSize = 2;

							Bitmap finalBm = null;
							try {
								// Decode bitmap with inSampleSize set
								Bitmap bitmap = TimCloudBitmapFactory.decodeFile(file.getAbsolutePath(), options);
								finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);
							} catch (Exception e) {
								e.printStackTrace();
								finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
							} catch (OutOfMemoryError e) {
								System.gc();
								finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
							}


							if (finalBm != null) {
								thumbNew.setImageBitmap(finalBm);
								thumbNew.setVisibility(ImageView.VISIBLE);
							} else {

								finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
								thumbNew.setImageBitmap(finalBm);
								thumbNew.setVisibility(ImageView.VISIBLE);
							}

						}
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;

					} 
					else if(resultCode == Activity.RESULT_OK && requestCode == MULTIPLE_SELECT && tipo == 0){
		                // Photo list result: the thumbnail shows the first element, decoded from
		                // its id and storage flag.
		                UploadElem elem = (UploadElem) uploadElems.get(0);

						File file = new File(elem.getPath());
						fileDim = file.length();

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.outHeight = thumbNew.getMeasuredHeight();
						options.outWidth  = thumbNew.getMeasuredWidth();
						options.inScaled   = false;
						options.inSampleSize = 2;
						Bitmap finalBm = null;
						try {
							Bitmap bitmap = Utils.getThumbnailForImageIdByScaling(
								this,
								Integer.parseInt(elem.getId()),
								elem.getIsInternalStorage(),
								null,
								thumbNew.getMeasuredWidth(),
								thumbNew.getMeasuredHeight());

							finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);
						} catch (Exception e) {
							e.printStackTrace();
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
						} catch (OutOfMemoryError e) {
							System.gc();
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
						}

						if (finalBm != null) {
							thumbNew.setImageBitmap(finalBm);
							thumbNew.setVisibility(ImageView.VISIBLE);
						} else {
							finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
							thumbNew.setImageBitmap(finalBm);
							thumbNew.setVisibility(ImageView.VISIBLE);
						}
						// More than one photo gets the stacked background and larger padding (4,
						// 11, 7 and 13 dp) so the thumbnail sits inside it.
						if(uploadElems.size() > 1){
							
							rl.setBackgroundResource(R.drawable.foto_multi_bg);
							padL = (int)(4 * pixelDensity);
							padT = (int)(11 * pixelDensity);
							padR = (int)(7 * pixelDensity);
							padB = (int)(13 * pixelDensity);
							thumbNew.setPadding(padL, padT, padR, padB);
						}
						else
							rl.setBackgroundResource(R.drawable.upload_photo_choose);
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;

					}


					else if (resultCode == Activity.RESULT_OK && requestCode == selezionaSongCode) {
						// Single song: the path comes from DATA, and the page shows the generic
						// music thumbnail and the file name.
						Uri uri = data.getData();
						if (uri != null) {
							String selectedImagePath = null;

							Cursor cursor = null;
							try {

								cursor = this.getContentResolver().query(uri,
										new String[] { MediaStore.Images.ImageColumns.DATA },
										null, null, null);
								cursor.moveToFirst();

								selectedImagePath = cursor.getString(0);

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							currFilePath = selectedImagePath;

							File file = new File(selectedImagePath);
							fileDim = file.length();
							thumbNew.setVisibility(ImageView.VISIBLE);
							thumbNew.setImageResource(R.drawable.upload_music_thumb);
							uploadFileName.setVisibility(ImageView.VISIBLE);
							uploadFileName.setText(file.getName());
						}
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;
					} 
					//file audio multiplo.
					else if(resultCode == Activity.RESULT_OK && requestCode == MULTIPLE_MUSIC_SELECT){
						
						// Several songs: the first element whose cover loads is drawn on the music
						// background. Any exception leaves the generic thumbnail.
						thumbNew.setVisibility(ImageView.VISIBLE);
						rl.setBackgroundResource(0);
						
						//uso come copertina la prima traccia che ne ha una
						if(uploadElems.size() > 0){
                            Bitmap finalCover=null;
                        	try{
                            for(int i=0; i<uploadElems.size(); i++){
                            	UploadElem elem = (UploadElem) uploadElems.get(i);
		                        Bitmap coverImage = elem.getCoverAlbum(getApplicationContext(), elem.getIsInternalStorage(), elem.getIdCover());
	                        	if (coverImage != null) {
	                        		finalCover = getAudioUploadCover(coverImage, rl.getWidth(), rl.getHeight());
	                        		thumbNew.setImageBitmap(finalCover);
	                        		break;
	                        	}
                        	}
                        	
                        	}catch(Exception img){
                        		
                        		}
                        	
                        	// Without any cover, the generic music thumbnail is used.
                        	if(finalCover == null){
                        		thumbNew.setImageResource(R.drawable.upload_music_thumb);
                        	}
	                        	
	        				thumbNew.setPadding(0,0,0,0);
							uploadFileName.setVisibility(ImageView.INVISIBLE);
						}
						else{
							// An empty list keeps the music chooser background.
							rl.setBackgroundResource(R.drawable.upload_music_choose);
						}
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;
					}
					else if(resultCode == Activity.RESULT_OK && requestCode == videoRegisterCode){

						// Recorded video: the file path and thumbnail come from the returned URI,
						// while the queued element is the newest row of the external video store
						// by DATE_ADDED.
						Uri uri = data.getData();
						if (uri != null) {
							String selectedImagePath = null;

							Cursor cursor = null;
							try {

								cursor = this.getContentResolver().query(uri,
										new String[] { MediaStore.Images.ImageColumns.DATA },
										null, null, null);
								cursor.moveToFirst();

								selectedImagePath = cursor.getString(0);

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

							currFilePath = selectedImagePath;
							File file = new File(selectedImagePath);
							fileDim = file.length();



							Bitmap finalBm = null;
							try {


								Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(selectedImagePath, 0);
								finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);

							} catch (Exception e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								System.gc();
							} catch (NoClassDefFoundError e) {
								e.printStackTrace();
							}

							if (finalBm != null) {
								thumbNew.setImageBitmap(finalBm);
								uploadFileName.setVisibility(ImageView.VISIBLE);
								uploadFileName.setText("");
							} else {
								thumbNew.setImageResource(R.drawable.preview_non_disp);
							}
							thumbNew.setVisibility(ImageView.VISIBLE);



							String[] filePathColumn  = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,  MediaStore.Video.VideoColumns.SIZE};

							Cursor crs = null;
							try {


								crs = this.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePathColumn, null, null, MediaStore.Images.Media.DATE_ADDED);



								if(uploadElems != null)
									uploadElems.clear();
								else
									uploadElems = new ArrayList<Parcelable>();

								if(crs != null){
									crs.moveToLast();
									int image_column_index = crs.getColumnIndex(MediaStore.Images.Media._ID);
									UploadElem elem = new UploadElem();
									elem.setId(Integer.toString(crs.getInt(image_column_index)));
									elem.setTitle(crs.getString(1));
									elem.setPath (crs.getString(2));
									elem.setFileSize(crs.getLong(3));
									elem.setPercentUpload(0);
									elem.setType("1");


									uploadElems.add(elem);

									// The label uses fileDim from the returned file, while
									// totMultiSelectedSize takes the row's SIZE.
									multiSelectText.setText(getString(R.string.uploadmulti_numitem_size_select_single, formatSizeMB(fileDim)));
									totMultiSelectedSize = crs.getLong(3);
								}

							} finally {
								if (crs != null) {
									crs.close();
								}
							}
						}
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;


					}
					else if(resultCode == Activity.RESULT_OK && requestCode == selezionaVideoCode){
						// Picked video: only currFilePath and the thumbnail are set, so the upload
						// button takes the single-file route.
						Uri uri = data.getData();
						if (uri != null) {
							String selectedImagePath = null;

							Cursor cursor = null;
							try {

								cursor = this.getContentResolver().query(uri,
										new String[] { MediaStore.Images.ImageColumns.DATA },
										null, null, null);
								cursor.moveToFirst();

								selectedImagePath = cursor.getString(0);

							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							currFilePath = selectedImagePath;

							File file = new File(selectedImagePath);
							fileDim = file.length();

							Bitmap finalBm = null;
							try{
								Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(selectedImagePath, 0);
								finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);

							} catch (Exception e){
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								System.gc();
							} catch (NoClassDefFoundError e) {
								e.printStackTrace();
							}

							if (finalBm != null) {
								thumbNew.setImageBitmap(finalBm);
								uploadFileName.setVisibility(ImageView.VISIBLE);
								uploadFileName.setText(file.getName());
							} else {
								thumbNew.setImageResource(R.drawable.preview_non_disp);
							}
							thumbNew.setVisibility(ImageView.VISIBLE);



						}
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;
					}
					else if(resultCode == Activity.RESULT_OK && requestCode == MULTIPLE_SELECT && tipo == 1){
						// Video list result: fileDim and the thumbnail come from the first
						// element, and several videos get the stacked background and padding.
						fileDim = new File(((UploadElem) uploadElems.get(0)).getPath()).length();

						Bitmap finalBm = null;
						try{
							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(((UploadElem) uploadElems.get(0)).getPath(), 0);
							finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);

						} catch (Exception e){
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							System.gc();
						} catch (NoClassDefFoundError e) {
							e.printStackTrace();
						}
						if (finalBm != null) {
							thumbNew.setImageBitmap(finalBm);
							uploadFileName.setVisibility(ImageView.VISIBLE);
							uploadFileName.setText("");
						} else {
							thumbNew.setImageResource(R.drawable.preview_non_disp);
						}
						thumbNew.setVisibility(ImageView.VISIBLE);
						if(uploadElems.size() > 1){
							
							rl.setBackgroundResource(R.drawable.foto_multi_bg);
							padL = (int)(4 * pixelDensity);
							padT = (int)(11 * pixelDensity);
							padR = (int)(7 * pixelDensity);
							padB = (int)(13 * pixelDensity);
							thumbNew.setPadding(padL, padT, padR, padB);
							
						}
							
						else
							rl.setBackgroundResource(R.drawable.upload_video_choose);
						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;
					}else if(resultCode == Activity.RESULT_OK && requestCode == AUDIOREGISTERCODE){
						// Recorded audio: the returned URI's row becomes a single element of type
						// "2", and its size feeds totMultiSelectedSize.
						Uri uri = data.getData();
						if(uri != null){
							String[] columns  = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,  MediaStore.Video.VideoColumns.SIZE};

							Cursor cursor = null;
							String selectedImagePath = null;

							try{
								cursor = this.getContentResolver().query(uri,columns , null, null, null);
								cursor.moveToFirst();

								if(uploadElems != null)
									uploadElems.clear();
								else
									uploadElems = new ArrayList<Parcelable>();	
								int image_column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
								UploadElem elem = new UploadElem();
								elem.setId(Integer.toString(cursor.getInt(image_column_index)));
								elem.setTitle(cursor.getString(1));
								elem.setPath (cursor.getString(2));
								elem.setFileSize(cursor.getInt(3));
								elem.setPercentUpload(0);
								elem.setType("2");

								uploadElems.add(elem);

								totMultiSelectedSize = (long)cursor.getInt(3);
								selectedImagePath   = cursor.getString(2);



							} finally{
								if(cursor!=null){
									cursor.close();
								}
							}

							currFilePath = selectedImagePath;

							File file = new File(selectedImagePath);
							fileDim = file.length();
							thumbNew.setVisibility(ImageView.VISIBLE);
							thumbNew.setImageResource(R.drawable.upload_music_thumb);
							uploadFileName.setVisibility(ImageView.VISIBLE);
							// Shows the total size, for example "TOT: 1.2 MB".
							uploadFileName.setText("TOT: "+formatSizeMB(fileDim));
						}

						uploadButton.setEnabled(true);
						whereLayoutEnabled = true;

					}

				}
				catch(NullPointerException nex){
					nex.printStackTrace();
					Utils.log(LOG_TAG, "NullPointerException: msg:"+nex.getMessage()+" cause:"+nex.getCause());
				}
				catch(SQLiteException qex){
					qex.printStackTrace();
					Utils.log(LOG_TAG, "SQLiteException: msg:"+qex.getMessage()+" cause:"+qex.getCause());
				}

				// Every picker result, cancelled ones included, shows and clears the comment box
				// and removes the pager's top margin.
				final LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
				commentLayout.setVisibility(View.VISIBLE);
				commentText.setText("");
				LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				pager.setLayoutParams(lp);
				}

			}


		}



		/**
		 * Restituisce il percorso del file associato all'Uri indicato.
		 * @param contentUri Uri assegnato al contenuto in questione.
		 * 
		 * @return il percorso del file
		 */
		public String getRealPathFromURI(Uri contentUri) {
			// Reads the DATA column of the URI's first row and returns it. getColumnIndexOrThrow
			// throws IllegalArgumentException when the column is absent, and the cursor is closed
			// in every case.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		/**
		 * Canonical paths resolve ".." and links before comparing. With base /d/app,
		 * /d/app/files/a.jpg is inside but /d/app2/a.jpg is not, because a separator must follow
		 * the base. null gives false; an IOException gives true, so the callers reject that path.
		 */
		private boolean isInsideAppDataDir(String path) {
			if (path == null) {
				return false;
			}
			try {
				String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				return target.equals(base) || target.startsWith(base + File.separator);
			} catch (IOException e) {
				return true;
			}
		}

		/**
		 * Returns temp/image.jpg on external storage, creating the directory when missing;
		 * setWritable(true, false) grants write access to everyone. Only the camera branch of the
		 * single-file route sends this path.
		 */
		private File getTempImgFile(){
			File file = new File(Environment.getExternalStorageDirectory(), "temp");
			if (!file.exists()) {
				file.mkdir();
			}
			File f = new File(file, "image.jpg");
			f.setWritable(true, false);
			return f;
		}

		private File getTempVideoFile(){
			File file = new File(Environment.getExternalStorageDirectory(), ".temp");
			if (!file.exists()) {
				file.mkdir();
			}

			return new File(file, "video.3gp");	

		}


		/**
		 * Builds a fresh client from the stored session on each call. With a valid session, it
		 * copies the check box into Utils and returns Utils.isFbPermission(); otherwise it returns
		 * false and leaves Utils untouched.
		 */
		public boolean getFbPublishPermition() {
			Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			SessionStore.restore(mFacebook, this.getApplicationContext());
			boolean permission = false;
			if (mFacebook.isSessionValid()) {
				Utils.setFbPermission(facebookCheck.isChecked());
				permission = Utils.isFbPermission();
			}
			return permission;
		}

		/**
		 * Twitter counterpart, using the shared mTwitter client and its access token.
		 */
		private boolean getTwitterPublishPermition() {
			boolean permission = false;
			if (mTwitter.hasAccessToken()) {
				Utils.setTwitterPermission(twitterCheck.isChecked());
				permission = Utils.isTwitterPermission();
			}

			return permission;
		}

		/**
		 * Registered at each login start. Success checks the box, which triggers onCheckedChanged
		 * and saves "facebook_check" now that the session is valid.
		 */
		class SampleAuthListener implements SessionEvents.AuthListener {
			public void onAuthSucceed() {
				Utils.log(LOG_TAG, "Facebook login ok:You have logged in! ");
				facebookCheck.setChecked(true);
				dismissLoading();

			}

			public void onAuthFail(String error) {
				Utils.log(LOG_TAG, "Facebook Login Failed: " + error);
				facebookCheck.setChecked(false);
				dismissLoading();
			}
		}


		/**
		 * Twitter login result, with the same effect on the Twitter box as SampleAuthListener has
		 * on the Facebook box.
		 */
		private final TwitterApp.TwDialogListener mTwLoginDialogListener =  new TwitterApp.TwDialogListener() {
			@Override
			public void onComplete(String value) {
				Utils.log(LOG_TAG, "Twitter login ok:"+"You have logged in! ");
				twitterCheck.setChecked(true);
				dismissLoading();

			}

			@Override
			public void onError(String value) {
				Utils.log(LOG_TAG, "Twitter Login Failed: "+value);
				twitterCheck.setChecked(false);
				dismissLoading();
			}
		};


		/**
		 * isUploading is set only by the single-file route, so only that upload prompts here.
		 * Answering "Si" cancels the task and closes the screen.
		 */
		@Override
		public void onBackPressed() {
			if (isUploading) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Attenzione")
				.setMessage(getString(R.string.upload_cancel_txt))
				.setCancelable(true)
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// l'upload in corso viene interrotto
						task.cancel(true);
						finish();
					}
				}); 
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				super.onBackPressed();
			}
		}


		/**
		 * invalida la cache delle liste di raccolte e contenuti interessate dall'upload.
		 */
		private void invalidateCache() {
			// Drops cached replies for the collection list of the current type and for the
			// destination's item list, so later screens fetch them again after an upload. Any
			// failure, such as a missing token, is only logged.
			try {
				SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

				AuthenticationProxy authManager = AuthenticationProxy.getInstance();
				TokenInfo tokenInfo = authManager.getToken();
				String token = tokenInfo.getToken();
				String myId = tokenInfo.getUserId();
				String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
				String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
				// A null lastId falls back to the default collection.
				String coll = lastId;
				if (coll == null)
					coll = prefs.getString("defaultCollectionID", "");
				String type = "i";
				if (tipo == 1)
					type = "v"; 
				else if (tipo == 2)
					type = "a";
				else if (tipo == 3)
					type = "d";
				
				// Two parameter sets are built: the collection list (range 0 to 100) and the
				// collection's items (0 to 200, with metadata). Both are filtered by type, sorted
				// "d" and use public "N".
				String isPublic = "N";
				Dictionary<String, String> requestParams = new Hashtable<String, String>();
				requestParams.put("idUtente", myId);
				requestParams.put("token", token);
				requestParams.put("tipoContenuto", type);
				requestParams.put("tipoOrdinamento", "d");
				requestParams.put("limitFrom", "0");
				requestParams.put("limitTo", "100");
				requestParams.put("public", isPublic);
				Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
				requestParams2.put("idRaccolta", coll);
				requestParams2.put("token", token);
				requestParams2.put("idUtente", myId);
				requestParams2.put("tipoContenuto", type);
				requestParams2.put("tipoOrdinamento", "d");
				requestParams2.put("limitFrom", "0");
				requestParams2.put("limitTo", "200");
				requestParams2.put("public", isPublic);
				requestParams2.put("metadata", "Y");

				DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
				DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);

			} catch(Exception nPointer){
				Utils.logError(LOG_TAG, "Errore durante l'invalidamento delle cache", nPointer);
			}
		}



		/**
		 * Supplies the four type pages and keeps each built view in viewList by position for
		 * getCurrentView and resetState. It also reacts to page changes.
		 */
		private class UploadPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{

			private List<View> viewList = new ArrayList<View>();
			/**
			 * Read when the adapter is created, before the constructor body uses it.
			 */
			int height = Utils.getDisplayMeasure(getApplicationContext())[1];


			/**
			 * Sets the shared thumbnail size; a height of 800 gives 200 high and 250 wide. It also
			 * fills one null slot per page so set(position) works later.
			 */
			public UploadPagerAdapter() {
				thumbnailHeight = height/4;
				thumbnailWidth = (height*5)/16;
				for (int i = 0; i < getCount(); i++)
					viewList.add(null);
			}

			/**
			 * Returns the current page to its empty state: thumbnail and file name hidden, prompt
			 * shown, chooser background and social rows restored, comment box hidden, label and
			 * elements cleared, and whereLayoutEnabled false. Unlike resetSelection, it empties
			 * the list without nulling it.
			 */
			public void resetState() { 
				View curr = viewList.get(tipo);
				ImageView thumb = (ImageView)curr.findViewById(R.id.choseFileImageSrc);
				TextView tv = (TextView)curr.findViewById(R.id.textView3);
				TextView uploadFileName = (TextView)curr.findViewById(R.id.uploadFileName);
				
				thumb.setVisibility(TextView.INVISIBLE);
				uploadFileName.setVisibility(TextView.INVISIBLE);
				tv.setVisibility(TextView.VISIBLE);
				
				
				LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
				commentLayout.setVisibility(View.INVISIBLE);
				
				if (Utils.density == 2.0f){
					LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
					lp.setMargins(0, (int)(30 * Utils.density), 0, 0);
					pager.setLayoutParams(lp);
					}
				RelativeLayout chooseFileCont = (RelativeLayout)curr.findViewById(R.id.choseFileCont);
				if(tipo == 0){
					chooseFileCont.setBackgroundResource(R.drawable.upload_photo_choose);
				}
					
				else if (tipo == 1){
					chooseFileCont.setBackgroundResource(R.drawable.upload_video_choose);
				}
					
				else if (tipo == 2){
					chooseFileCont.setBackgroundResource(R.drawable.upload_music_choose);
				}
				else if (tipo == 3){
					chooseFileCont.setBackgroundResource(R.drawable.upload_doc_choose);
				}

				socialText.setVisibility(View.VISIBLE);
				socialLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
				socialLayout2.setVisibility(!visibility ? View.VISIBLE : View.GONE);
				socialLayout3.setVisibility(View.INVISIBLE);
				socialLayout4.setVisibility(View.INVISIBLE);

				multiSelectText.setText("");

				whereLayoutEnabled = false;
				if(uploadElems!=null)
					uploadElems.clear();

			}

			@Override
			public int getCount() {
				
				// The page index equals tipo: 0 photos, 1 video, 2 music and 3 documents.
				return 4;
			}

			public View getCurrentView(int position) {
				return viewList.get(position);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the view itself, so identity decides the match.
				return (arg0 == (View) arg1);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				// The slot is nulled, so getCurrentView never returns a removed view.
				viewList.set(position, null);
				((ViewPager)container).removeView((View)object);
			}

			/**
			 * Inflates one page and sizes its chooser and thumbnail to the thumbnail dimensions.
			 * It then attaches the per-type prompt, click listener and background.
			 */
			@Override
			public Object instantiateItem(View collection, int position) {

				LayoutInflater inflater = (LayoutInflater)	UploadActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				View view = 						inflater.inflate(R.layout.upload_pager, null);
				
				TextView tv = (TextView)view.findViewById(R.id.uploadFileName);
				TextView tv2 = (TextView)view.findViewById(R.id.textView3);
				ImageView thumb = (ImageView)view.findViewById(R.id.choseFileImageSrc);
				tv.setVisibility(TextView.INVISIBLE);
				RelativeLayout rl=(RelativeLayout)view.findViewById(R.id.choseFileCont);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)rl.getLayoutParams();
				lp.height = height/4;
				lp.width = (height*5)/16;
				
				rl.setLayoutParams(lp);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumb.getLayoutParams();
				params.height = height/4;
				params.width =  (height*5)/16;
				thumb.setLayoutParams(params);
				if(position==0){
					
					tv2.setText("Scegli foto");

					view.setOnClickListener(fotoListener);
					rl.setBackgroundResource(R.drawable.upload_photo_choose);
				}
				else if (position ==1){
					tv2.setText("Scegli video");
					view.setOnClickListener(videoListener);
				rl.setBackgroundResource(R.drawable.upload_video_choose);
				} 
				else if (position ==2){
					tv2.setText("Scegli canzoni");
					view.setOnClickListener(musicListener);
				rl.setBackgroundResource(R.drawable.upload_music_choose);
				}
				else if (position ==3){
					tv2.setText("Scegli documento");
					view.setOnClickListener(documentsListener);
				rl.setBackgroundResource(R.drawable.upload_doc_choose);	
					
				}
				// Views are kept by position. addView at index 0 puts each new one
				// below those already added.
				viewList.set(position, view);
				((ViewPager)collection).addView(view,0);
				return view;
			}

			/**
			 * Clears the selection on every call. When the page really changes, the old page
			 * (still tipo) is reset, tipo becomes index, and the social rows and title follow the
			 * new type; social permissions in Utils are turned off for non-photo types. If the
			 * saved type equals the new one, initLayout(false) restores its collection; otherwise
			 * the default collection id ("0" if unset) and the type's default name are used. The
			 * result is persisted.
			 */
			@Override
			public void onPageSelected(int index) { 
				resetSelection();
				if (index != tipo && index >=0) {
					TextView message = (TextView)findViewById(R.id.welcome_message);
					View curr = viewList.get(tipo);
					ImageView thumb = (ImageView)curr.findViewById(R.id.choseFileImageSrc);
					TextView tv = (TextView)curr.findViewById(R.id.textView3);
					TextView uploadFileName = (TextView)curr.findViewById(R.id.uploadFileName);
					
					thumb.setVisibility(TextView.INVISIBLE);
					uploadFileName.setVisibility(TextView.INVISIBLE);
					tv.setVisibility(TextView.VISIBLE);
					LinearLayout commentLayout = (LinearLayout)findViewById(R.id.commentLayout);
					commentLayout.setVisibility(View.INVISIBLE);
					
					if (Utils.density == 2.0f){
						LinearLayout.LayoutParams  lp  = (LinearLayout.LayoutParams ) pager.getLayoutParams();
						lp.setMargins(0, (int)(30 * Utils.density), 0, 0);
						pager.setLayoutParams(lp);
						}
					
					RelativeLayout chooseFileCont = (RelativeLayout)curr.findViewById(R.id.choseFileCont);
					if(tipo == 0){
						chooseFileCont.setBackgroundResource(R.drawable.upload_photo_choose);
						
					}
						
					else if (tipo == 1){
						chooseFileCont.setBackgroundResource(R.drawable.upload_video_choose);
						
					}
						
					else if (tipo == 2){
						chooseFileCont.setBackgroundResource(R.drawable.upload_music_choose);
					}
					else if (tipo == 3){
						chooseFileCont.setBackgroundResource(R.drawable.upload_doc_choose);	
					}
					tipo = index;
					imageView6.setImageDrawable(getResources().getDrawable(R.drawable.upload_folder_icn));
					if (index == 0) {

						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
						socialLayout2.setVisibility(visibility ? View.GONE : View.VISIBLE);
						socialLayout3.setVisibility(View.INVISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
						message.setText("FOTO");


					} else if (index == 1) {

						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.VISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
						noPostingText.setText(getString(R.string.uploadactivity_public_video));

						Utils.setFbPermission(false);
						Utils.setTwitterPermission(false);
						message.setText("VIDEO");
					}else if(index == 2){
						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.VISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
						noPostingText.setText(getString(R.string.uploadactivity_public_music));

						Utils.setFbPermission(false);
						Utils.setTwitterPermission(false);
						message.setText("MUSICA");
					}else if(index == 3){
						socialText.setVisibility(View.VISIBLE);
						socialLayout.setVisibility(View.INVISIBLE);
						socialLayout2.setVisibility(View.INVISIBLE);
						socialLayout3.setVisibility(View.VISIBLE);
						socialLayout4.setVisibility(View.INVISIBLE);
						noPostingText.setText(getString(R.string.uploadactivity_public_documents));

						Utils.setFbPermission(false);
						Utils.setTwitterPermission(false);
						message.setText("DOCUMENTI");
					}

					SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					int savedType = prefs.getInt("lastUploadType",0);

					if(savedType == tipo){
						initLayout(false);
					}
					else{
						lastId = prefs.getString("defaultCollectionID", "0");
						if(tipo == 0)
							lastName = getString(R.string.default_foto_name);
						else if(tipo == 1)
							lastName = getString(R.string.default_video_name);	
						else if(tipo == 2)
							lastName = getString(R.string.default_music_name);
						else if(tipo == 3)
							lastName = getString(R.string.default_doc_name);
						folderName.setText(lastName);
						tv.setVisibility(TextView.VISIBLE);
						whereLayoutEnabled = false;
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("uploadCollectionID", lastId);
					editor.putString("uploadCollectionName", lastName);
					editor.putInt("lastUploadType", tipo);
					editor.commit();
				}
			}
		}



		/**
		 * Reacts only on the current photo page and only when no upload runs. Neighbouring pages
		 * peek in because of the negative margin, and their taps are ignored. Choice 0 opens the
		 * multi-select list with the type, and choice 1 opens the camera.
		 */
		private View.OnClickListener fotoListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!isUploading && tipo == 0) {
					String[] fotoItems = new String[] {getString(R.string.uploadactivity_gallery_txt), getString(R.string.uploadactivity_scatta_txt)};
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
					builder.setItems(fotoItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								Intent intent=new Intent(UploadActivity.this, UploadListActivity.class);
								intent.putExtra("type", tipo);
								startActivityForResult(intent, MULTIPLE_SELECT);
							} else if (item == 1) {
								scattaFoto();
							}
						}
					});
					builder.setTitle(getString(R.string.uploadactivity_selectphoto_txt));
					builder.show();
				}
			}
		};

		/**
		 * Video counterpart: choice 0 opens the list selection, and choice 1 starts recording.
		 */
		private View.OnClickListener videoListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!isUploading && tipo == 1) {
					String[] videoItems = new String[] {getString(R.string.uploadactivity_gallery_txt), getString(R.string.uploadactivity_rec_txt)};
					AlertDialog.Builder builder = new AlertDialog.Builder(UploadActivity.this);
					builder.setItems(videoItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								Intent intent=new Intent(UploadActivity.this, UploadListActivity.class);
								intent.putExtra("type", tipo);
								startActivityForResult(intent, MULTIPLE_SELECT);
							} else if (item == 1) {
								registraVideo();
							}
						}
					});
					builder.setTitle(getString(R.string.uploadactivity_selectvideo_txt));
					builder.show();
				}
			}
		};

		/**
		 * Music uses its own list screen and returns under MULTIPLE_MUSIC_SELECT.
		 */
		private View.OnClickListener musicListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!isUploading && tipo == 2) {
					Intent intent=new Intent(UploadActivity.this, UploadMusicListActivity.class);
					startActivityForResult(intent, MULTIPLE_MUSIC_SELECT);
				}
			}
		};

		/**
		 * Documents open their list screen and return under MULTIPLE_DOCUMENTS_SELECT.
		 */
		private View.OnClickListener documentsListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (tipo == 3) {

					Intent intent=new Intent(UploadActivity.this, UploadDocumentsListActivity.class);
					
					startActivityForResult(intent, MULTIPLE_DOCUMENTS_SELECT);
				}
			}
		};

		/**
		 * Refreshes the quota on every resume. After a handoff to the queue, it resets the page
		 * once so the sent selection no longer shows.
		 */
		@Override
		protected void onResume() {

			Handler updateStorageQuotaHandler = new Handler(){
				@Override
				public void handleMessage(Message message) {

					getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					switch (message.arg1) {
					case 0:
						Utils.log(LOG_TAG, ">>>> errore storageQuotaUpdate");
						break;
					case 1: 
						Utils.log(LOG_TAG, ">>>> storageQuotaUpdate ok");
						if(message.obj != null){
							String storageLeft = (String)message.obj;
							storage.setText(getString(R.string.userdataactivity_space_remaining) + " " + storageLeft);
						}
						break;
					default:
						Utils.log(LOG_TAG, ">>>> errore storageQuotaUpdate");
						break;
					}

				}
			};

			UpdateStorageQuotaTask updateStorageQuota = new UpdateStorageQuotaTask(updateStorageQuotaHandler , getApplicationContext());
			updateStorageQuota.execute();


			if(fromUploadService){
				uploadPagerAdapter.resetState();
				fromUploadService = false;
			}
			super.onResume();
		}

		/**
		 * Queues the selection. It copies the comment onto each element, plus friends and groups
		 * when visibility is public and both lists are set, and raises sendDataToService. It then
		 * starts and binds the upload service and opens the queue screen with the selection in
		 * extras. The flag must be set before binding, because the connection callback reads it.
		 */
		private void startDownloadManager() {

			if(commentText.getText()!=null){
				String comment = commentText.getText().toString();
				if(comment != null && comment.trim().length()>0){
					for (int j=0; j<uploadElems.size(); j++) {
						UploadElem elem = (UploadElem)uploadElems.get(j);
						elem.setDescription(comment);
					}
				}
			}
			
			if(visibility && gruppi != null && amici != null)
				for (int j=0; j<uploadElems.size(); j++) {
					UploadElem elem = (UploadElem)uploadElems.get(j);
					elem.setAmici(amici);
					elem.setGruppi(gruppi);
				}

			synchronized (sendDataLock) {
				sendDataToService = true;
			}
			
			// Starting the service as well as binding keeps it running after the connection
			// unbinds.
			startService();

			boolean bindResult = false;
			
			// bindService is retried until it reports success; each attempt creates a new
			// connection object.
			while(!bindResult){
				bindResult = bindService();
			}

			Intent intent = new Intent(UploadActivity.this, UploadQueue.class);
			intent.putExtra("tipo", tipo);
			intent.putExtra("folder", folderName.getText());
			intent.putExtra("idfolder", this.lastId);
			intent.putExtra("visibility", visibility);
			// onServiceConnected runs on the main thread after this method returns, so the extras
			// are parcelled by startActivity before the list is cleared.
			intent.putExtra("uploadElems", uploadElems);
			intent.putExtra("isFromNotification", true);
			startActivity(intent);
			
			fromUploadService = true;
		}

		/**
		 * Binds by explicit package and class name with BIND_AUTO_CREATE, and returns whether
		 * binding started.
		 */
		private boolean bindService() {
			RemoteServiceConnection conn = new RemoteServiceConnection();
			Intent i = new Intent();
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
			boolean bindResult = bindService(i, conn, Context.BIND_AUTO_CREATE);
			Utils.log(LOG_TAG, "UploadActivity - bindUploadService() - bindResult = "+bindResult);
			return bindResult;
		}

		/**
		 * Receives the AIDL binder. The flag is read and cleared under sendDataLock, so a later
		 * connection does not send the list again. Each element gets lastId and visibility, and
		 * all go in one addAllElemToUpload call; then the list is cleared and this connection
		 * unbinds. On an exception it only logs and stays bound.
		 */
		class RemoteServiceConnection implements ServiceConnection{

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder boundService) {
				IUploadService remoteService = IUploadService.Stub.asInterface(boundService);
				Utils.log(LOG_TAG, "onServiceUploadConnected() remoteService = "+remoteService);
				boolean toSend;
				synchronized(sendDataLock){
					toSend = sendDataToService;
					sendDataToService = false;
				}
				if (toSend && !uploadElems.isEmpty()) {
					try {
						ArrayList<UploadElem> elemsToUploadElems = new ArrayList<UploadElem>(uploadElems.size());
						for (int j=0; j<uploadElems.size(); j++) {
							UploadElem elem = (UploadElem)uploadElems.get(j);
							elem.setIdDestFolder(lastId);
							elem.setVisibility(visibility);
							elemsToUploadElems.add(elem);
						}
						remoteService.addAllElemToUpload(elemsToUploadElems);
						uploadElems.clear();
						unbindService(this);
					} catch (Exception re) {
						Utils.logError(LOG_TAG, "RemoteServiceConnection remote exception", re);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Utils.log(LOG_TAG, "onServiceUploadDisconnected");
			}

		}


		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
		}


		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			Utils.log(LOG_TAG, "UploadActivity: onCreateOptionsMenu");
			getMenuInflater().inflate(R.menu.upload, menu);
			return super.onCreateOptionsMenu(menu);
		}


		/**
		 * Formats bytes: under 1 MiB as whole KB, over 1000 MiB as GB with two decimals, and
		 * otherwise as MB with one decimal. For example, 524288 gives "512 KB", 3670016 gives "3.5
		 * MB" and 2147483648 gives "2.00 GB". String.format uses the default locale, so the
		 * decimal mark may be a comma.
		 */
		@SuppressLint("DefaultLocale")
		private String formatSizeMB(long size){
			float sizeMB =  ((float)(size) / (float)(1024*1024));
			String ret = "";
			if(sizeMB < 1f){
				ret = Integer.toString((int)(sizeMB*1024f));
				ret = ret + " KB";
			}
			else if(sizeMB > 1000f){
				sizeMB =  (sizeMB / (float)(1024));
				ret = String.format("%.2f", sizeMB);
				ret = ret + " GB";
			}
			else{
				ret = String.format("%.1f", sizeMB);
				ret = ret + " MB";
			}

			return ret;
		}

		/**
		 * Returns free bytes as maxstorage minus storage. A parse failure keeps the zeros read so
		 * far: a bad storage value gives 0, while a bad maxstorage with a valid storage of 5000
		 * gives -5000, so any selection then exceeds it.
		 */
		private long getActualStorage() {

			SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			long storageByte = 0;
			long maxByte = 0;
			String storageTxt = prefs.getString("storage", "0");
			String maxTxt = prefs.getString("maxstorage", "100");
			try{
				storageByte = Long.valueOf(storageTxt).longValue();
				maxByte = Long.valueOf(maxTxt).longValue();
			}catch(Exception e){}

			return maxByte - storageByte;
		}

		/**
		 * Clears and drops the list. Once it is null, the upload button treats nothing as
		 * selected.
		 */
		private void resetSelection(){
			if(uploadElems!=null){
				uploadElems.clear();
				uploadElems = null;
			}	
			multiSelectText.setText("");
		}

		/**
		 * Sets the visibility icon and text and picks the social row from the current type,
		 * visibility, friend lists and element count. For music, it also shows the automatic
		 * collection name but leaves lastId unchanged.
		 */
		private void setSocialLayouts(){

			ImageView visibilityImage = (ImageView)findViewById(R.id.imageView5);
			TextView visibilityText = (TextView)findViewById(R.id.visibilityText);
			socialLayout2.setVisibility(View.VISIBLE);

			if(tipo == 0){
				if (visibility) {
					if(amici  != null && gruppi != null){
						//visualizzo icone 
						visibilityImage.setImageResource(R.drawable.alcuni);
						visibilityText.setText(getString(R.string.public_visibility)+"\n"+getString(R.string.upload_mixed_txt));
					}
					else{
						visibilityImage.setImageResource(R.drawable.tutti);
						visibilityText.setText(getString(R.string.public_visibility)+"\n"+getString(R.string.upload_public_txt));
					}

					socialText.setVisibility(View.VISIBLE);
					if(uploadElems!=null && uploadElems.size() >1){
						socialLayout4.setVisibility(View.VISIBLE);

						socialLayout.setVisibility(View.INVISIBLE);
					}
					else{
						socialLayout4.setVisibility(View.INVISIBLE);
						socialLayout.setVisibility(View.VISIBLE);
					}
					
					socialLayout2.setVisibility(View.INVISIBLE);
					socialLayout3.setVisibility(View.INVISIBLE);
				} 
				else {
					visibilityImage.setImageResource(R.drawable.nessuno);
					visibilityText.setText(getString(R.string.private_visibility)+"\n"+getString(R.string.upload_private_txt));

					socialText.setVisibility(View.VISIBLE);
					socialLayout.setVisibility(View.INVISIBLE);
					socialLayout2.setVisibility(View.VISIBLE);
					socialLayout3.setVisibility(View.INVISIBLE);
					socialLayout4.setVisibility(View.INVISIBLE);
				}
			}
			else{
				if (visibility) {
					visibilityImage.setImageResource(R.drawable.tutti);
					visibilityText.setText(getString(R.string.public_visibility)+"\n"+getString(R.string.upload_public_txt));
				}
				else{
					visibilityImage.setImageResource(R.drawable.nessuno);
					visibilityText.setText(getString(R.string.private_visibility)+"\n"+getString(R.string.upload_private_txt));
				}
				socialText.setVisibility(View.VISIBLE);
				socialLayout.setVisibility(View.INVISIBLE);
				socialLayout2.setVisibility(View.INVISIBLE);
				socialLayout3.setVisibility(View.VISIBLE);
				socialLayout4.setVisibility(View.INVISIBLE);
				if(tipo == 2)
					folderName.setText(DEFAULT_MUSIC_ALBUM);
			}
		}

		/**
		 * Requests a 32-bit RGBA window surface once the window is attached.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			Window window = getWindow();
			window.setFormat(PixelFormat.RGBA_8888);
		}

		/**
		 * Draws the cover, resized to 164×153, at (25, 3) on the 196×158 music background, then
		 * scales the result to w×h. The cover fits: 25 + 164 = 189 ≤ 196 and 3 + 153 = 156 ≤ 158.
		 * Any exception, such as a 0 width before layout, returns null, and the caller keeps the
		 * generic thumbnail.
		 */
		public Bitmap getAudioUploadCover(Bitmap bitmap, int w, int h){
			Bitmap bitmap1 = null;
			
			final float densityMultiplier = this.getResources().getDisplayMetrics().density;        
			
			try {
				Bitmap back = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_music_thumb);
                
				// la copertina viene ridimensionata per stare dentro lo sfondo
				Bitmap pick = Utils.resizeBitmap(bitmap, 164, 153); 
				Bitmap finalBitmap = Bitmap.createBitmap(196, 158, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(finalBitmap);
				kanvasi.drawBitmap(back, 0, 0, null);
				kanvasi.drawBitmap(pick, 25f, 3f, null);
				bitmap1 = Bitmap.createScaledBitmap(finalBitmap, w, h, true);   

			}catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap1;
		}

		
		/**
		 * Starts the upload service by explicit name, so it outlives the binding made afterwards.
		 */
		private void startService(){
	    	Utils.log(LOG_TAG, "startUploadService()");  		
	    	Intent i = new Intent();
	    	i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
	  	    startService(i);
		}
		/**
		 * Stops the same service, also addressed by explicit package and class name.
		 */
		private void stopService(){
			Utils.log(LOG_TAG, "stopUploadService()");
			Intent i = new Intent();
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
			stopService(i);
		}

}
