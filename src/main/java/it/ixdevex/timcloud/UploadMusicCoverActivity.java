/*
 * Lets the user pick one image, either through a gallery chooser or from the camera into a fixed
 * temporary file. It shows the image as a thumbnail and uploads it as a cover, passing the
 * launching intent's "idRaccolta" extra to an UploadTask. The "timcloud_prefs" shared preferences
 * hold the used and maximum storage, the last upload type, the collection name and the visibility
 * flag. A background UpdateStorageQuotaTask refreshes the remaining-space label through a Handler.
 * Control runs from fotoListener to selezionaFoto or scattaFoto, then to onActivityResult, which
 * sets currentRequest, currFilePath and fileDim, and then to the upload button, whose Handler
 * reports the outcome, restores the inputs, saves preferences and sets COVER_UPLOAD_OK.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.OnSelectedTabListener;
import it.ixdevex.timcloud.view.TabSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Activity that show the layout for upload media
 */
public class UploadMusicCoverActivity extends ExtendedActivity 
{
	public static final int NEW_ALBUM_COVER_CODE = 10;

	// Variables for selection of each type of item
	protected static int thumbnailWidth, thumbnailHeight;	
	/**
	 * scattaCode and selezionaGalleriaCode are the request codes passed by scattaFoto and
	 * selezionaFoto. onActivityResult copies the returned code into currentRequest, and the upload
	 * click uses that value to choose which file to send.
	 */
	private final int scattaCode = 0;
	private final int selezionaGalleriaCode = 1;
	private final int selezionaSongCode = 2;
	private final int videoRegisterCode = 3;
	private final int selezionaVideoCode = 4;
	/**
	 * Index of the selected tab, loaded from "lastUploadType" and saved back after a successful
	 * upload. The tab list built in onCreate has the single entry "FOTO", so only index 0 can be
	 * selected from the tab bar.
	 */
	private int tipo;
	/**
	 * Read from the launching intent when an upload starts, then reused by invalidateCache to
	 * build the item-list cache parameters.
	 */
	private String idRaccolta;

	LinearLayout chooseFileLayout,whereLayout,visibilityLayout;
	TextView uploadFileName,folderName,storage;
	ImageView thumbNew;
	Button uploadButton;

	/**
	 * Loaded from "uploadVisibility" to pick the icon and text in initLayout, and written back
	 * unchanged after a successful upload.
	 */
	boolean visibility;
	boolean whereLayoutEnabled;
	/**
	 * True from the moment an upload starts until the upload Handler gets its message. While true,
	 * fotoListener ignores taps and onBackPressed asks for confirmation before cancelling the
	 * task.
	 */
	boolean isUploading;

	/**
	 * Holds the last request code seen by onActivityResult, even when that result was cancelled.
	 * Its default of 0 equals scattaCode.
	 */
	private int currentRequest;
	String currFilePath;
	/**
	 * Reset to null on every activity result and passed as is to UploadTask.
	 */
	String descrDir = null;

	TabSelector tabSelector;
	
	String lastName;

	ProgressDialog pd;
	/**
	 * Size in bytes of the chosen file, set in onActivityResult. The upload click compares it with
	 * free space and with the 10 MB mobile-network limit; it stays 0 until a file is chosen.
	 */
	private long fileDim;

	private Facebook mFacebook;
	private TwitterApp mTwitter; 
	/**
	 * Screen density factor from DisplayMetrics, used to turn dp paddings into pixels. At density
	 * 2, for example, the 35 dp button padding becomes 70 px.
	 */
	private float pixelDensity = 1;

	RelativeLayout dirLayout;
	Button newDirBtn,existingDirBtn;
	TextView progressText;
	
	/**
	 * Result code set before finishing after a successful upload, so the calling activity can tell
	 * that the cover changed.
	 */
	public static final int COVER_UPLOAD_OK = 11;
	
	/**
	 * This object make the upload task in background
	 */
	private UploadTask task;
	
	/**
	 * Restores the chooser area, tab, collection name and visibility text from preferences, then
	 * hides the file name and shows the choose prompt. onCreate calls it last, and the tab
	 * listener calls it when the newly selected tab matches the saved type.
	 */
	private void initLayout() {
		chooseFileLayout.setBackgroundResource(R.drawable.upload_scegli_selector);
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		tipo = prefs.getInt("lastUploadType", 0);
		tabSelector.setCurrentTab(tipo);
		if (tipo == 0)
			chooseFileLayout.setOnClickListener(fotoListener);

		lastName = prefs.getString("uploadCollectionName", null);
		// Only photo uploads get a default name; for any other saved type with no stored name,
		// lastName stays null.
		if (lastName == null && tipo == 0)
			lastName = getString(R.string.default_foto_name);

		ImageView visibilityImage = (ImageView) findViewById(R.id.imageView5);
		TextView visibilityText = (TextView) findViewById(R.id.visibilityText);
		// The visibility flag defaults to true (public) when no value was ever saved.
		visibility = prefs.getBoolean("uploadVisibility", true);

		if (tipo != 1)
		{
			if (visibility) 
			{
				visibilityImage.setImageResource(R.drawable.upload_public_icn);
				visibilityText.setText(getString(R.string.public_visibility)
						+ "\n" + getString(R.string.upload_public_txt));                            
			} 
			else 
			{
				visibilityImage.setImageResource(R.drawable.upload_private_icn);
				visibilityText.setText(getString(R.string.private_visibility)
						+ "\n" + getString(R.string.upload_private_txt));
			}
		} 
		else 
		{
			if (visibility) 
			{
				visibilityImage.setImageResource(R.drawable.upload_public_icn);
				visibilityText.setText(getString(R.string.public_visibility) + "\n" + getString(R.string.upload_public_txt));
			} 
			else
			{
				visibilityImage.setImageResource(R.drawable.upload_private_icn);
				visibilityText.setText(getString(R.string.private_visibility) + "\n" + getString(R.string.upload_private_txt));
			}
		}

		uploadFileName.setVisibility(View.GONE);
		folderName.setText(lastName);
		TextView tv = (TextView) findViewById(R.id.textView3);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.upload_scegli));
		// Cleared here and set true again once onActivityResult has loaded a preview.
		whereLayoutEnabled = false;
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		Utils.log("UploadActivity: onCreate");

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_activity);

		RelativeLayout socialBar = (RelativeLayout) findViewById(R.id.relativeLayout5);
		socialBar.setVisibility(View.INVISIBLE);

		visibilityLayout = (LinearLayout) findViewById(R.id.visibilityLayout);
		visibilityLayout.setVisibility(View.INVISIBLE);

		whereLayout = (LinearLayout) findViewById(R.id.whereLayout);
		whereLayout.setVisibility(View.INVISIBLE);

		/* Set density pixel for layout modify */
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pixelDensity = dm.density;

		storage = (TextView) findViewById(R.id.storageText);
		uploadFileName = (TextView) findViewById(R.id.uploadFileName);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"timcloud_prefs", Context.MODE_PRIVATE);
		// Free space is maximum minus used, both stored as byte strings. Long.valueOf throws
		// NumberFormatException on a non-numeric value.
		String storageTxt = prefs.getString("storage","0");
		long storageByte = Long.valueOf(storageTxt);
		String maxTxt = prefs.getString("maxstorage","100");
		long maxByte = Long.valueOf(maxTxt);
		float storageOk = ((float)(maxByte-storageByte))/(1024f*1024f);
		String storageLabel;
		// The unit depends on the free megabytes: below 1 MB the label is in KB (0.5 MB gives "512
		// KB"), above 1000 MB it is in GB (2048 MB gives "2.00 GB"), otherwise whole MB.
		// String.format uses the default locale, so the decimal separator can be a comma.
		if (storageOk<1) {
			storageLabel = Integer.toString((int)(storageOk*1024))+" KB";
		} else if (storageOk>1000){
			storageOk = storageOk / 1024;
			storageLabel = String.format("%.2f GB", storageOk);
		} else {
			storageLabel = Integer.toString((int)storageOk)+" MB";
		}
		storage.setText(getString(R.string.userdataactivity_space_remaining)+" "+storageLabel);		
		            	
		// Created on the main thread, so handleMessage runs there and can touch views. arg1 equal
		// to 1 means success, and a non-null obj then carries a ready-made remaining-space label.
		Handler updateStorageQuotaHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
            	
            	SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            	
                switch (message.arg1) {
                case 0:
                    Utils.log(">>>> errore storageQuotaUpdate");
                    break;
                case 1:
                    Utils.log(">>>> storageQuotaUpdate ok");
                    if(message.obj != null)
                    {
                        
                        String storageLeft = (String) message.obj;
                        storage.setText(getString(R.string.userdataactivity_space_remaining)+" "+storageLeft);
                    }
                    break;
                default:
                    Utils.log(">>>> errore storageQuotaUpdate");

                }
            }
        };
        // Runs in the background; until its message arrives, the label shows the value computed
        // above from cached preferences.
        UpdateStorageQuotaTask updateStorageQuota = new UpdateStorageQuotaTask(updateStorageQuotaHandler, getApplicationContext());
        updateStorageQuota.execute();

		LinearLayout ll1 = (LinearLayout) findViewById(R.id.linearLayout1);
		tabSelector = new TabSelector(getApplicationContext(), 35);
		ArrayList<String> listTabs = new ArrayList<String>();
		listTabs.add("FOTO");
		tabSelector.setTabList(listTabs);
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tabParams.setMargins(0, 10, 0, 0);
		tabSelector.setLayoutParams(tabParams);

		// Reacts only when the index differs from tipo. If the new index equals the saved type,
		// initLayout restores the saved state; otherwise the chooser is reset to defaults without
		// reading stored names.
		tabSelector.setTabListener(new OnSelectedTabListener() {
			public void onTabSelected(View selectedView, int index) {
				if (index != tipo) {
					tipo = index;

					if (tipo == 0) {
						chooseFileLayout.setOnClickListener(fotoListener);
						thumbNew.setVisibility(View.INVISIBLE);
					}
					
					SharedPreferences prefs = getApplicationContext().getSharedPreferences(
							"timcloud_prefs", Context.MODE_PRIVATE);
					int savedType = prefs.getInt("lastUploadType", 0);
					if (savedType == tipo)
						initLayout();
					else 
					{
						chooseFileLayout.setBackgroundResource(R.drawable.upload_scegli_selector);
						if (tipo == 0)
							lastName = getString(R.string.default_foto_name);

						uploadFileName.setVisibility(View.GONE);
						folderName.setText(lastName);
						TextView tv = (TextView) findViewById(R.id.textView3);
						tv.setVisibility(View.VISIBLE);
						tv.setText(getString(R.string.upload_scegli));
					}

				}
			}
		});

		// Index 1 places the tab bar right after the first child of linearLayout1.
		ll1.addView(tabSelector, 1);

		// Assigned after the tab listener is created; the listener reads the field only when a tab
		// is tapped, by which time it is set.
		chooseFileLayout = (LinearLayout) findViewById(R.id.choseFileImage);
		thumbNew = (ImageView) chooseFileLayout.findViewById(R.id.choseFileImageSrc);

		// The pre-draw listener stays registered, so the static thumbnail sizes are refreshed
		// before every draw. onActivityResult resizes previews to these sizes; returning true lets
		// the draw go ahead.
		final ViewTreeObserver vto = thumbNew.getViewTreeObserver();
		vto.addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						thumbnailWidth = thumbNew.getMeasuredWidth();
						thumbnailHeight = thumbNew.getMeasuredHeight();
						return true;
					}
				});

		chooseFileLayout.setOnClickListener(fotoListener);

		isUploading = false;

		final ProgressBar prog = (ProgressBar) findViewById(R.id.uploadProgress);
		prog.setVisibility(View.GONE);

		progressText = (TextView) findViewById(R.id.progressText);
		// Hidden until an upload starts; the TextView is handed to UploadTask and hidden again
		// when the Handler gets its result.
		progressText.setText("0 %\nuploading");
		progressText.setVisibility(View.INVISIBLE);

		folderName = (TextView) findViewById(R.id.folderName);
		uploadButton = (Button) findViewById(R.id.upload_button);

		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// controlla quanto storage e rimasto
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				String storageTxt = prefs.getString("storage", "0");
				long storageByte = Long.valueOf(storageTxt);
				String maxTxt = prefs.getString("maxstorage", "100");
				long maxByte = Long.valueOf(maxTxt);

				float storageToCheckOk = ((float) (maxByte - storageByte));
				Utils.log("UploadActivity: fileDim=" + fileDim / 1024
						+ ", storageLeft=" + storageToCheckOk / 1024f);
				// Both sides are in KB, but fileDim/1024 is integer division. For example, fileDim
				// 3,000,000 gives 2929, and 2,000,000 free bytes give 1953.1, so the error dialog
				// appears and no upload starts.
				if (fileDim / 1024 > storageToCheckOk / 1024f) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							UploadMusicCoverActivity.this);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage(getString(R.string.upload_extra_storage_error));
					builder.setPositiveButton("OK", null);
					builder.show();
					return;
				}
				
				// 10*1024*1024 is 10,485,760 bytes; a larger file is refused unless
				// NetworkTypeConnection reports a Wi-Fi connection.
				if (fileDim > (10*1024*1024) && !new NetworkTypeConnection(getApplicationContext()).isWiFiInternetNetwork()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(UploadMusicCoverActivity.this);
					builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
					builder.setMessage(getString(R.string.uploadactivity_change_connection_txt));
					builder.setPositiveButton("OK", null);
					builder.show();
					return;
				}

				// Inputs are disabled before the task starts so a second upload cannot begin.
				// Every branch of the upload Handler enables them again.
				isUploading = true;

				// disable tutti gli input ed esegui l'upload
				thumbNew.setEnabled(false);
				thumbNew.setClickable(false);
				tabSelector.setEnabled(false);
				uploadButton.setEnabled(false);

				// Recomputes the remaining-space label from preferences and clears isUploading,
				// then handles arg1. A value of 0 shows obj as an error dialog, 1 reports success,
				// and any other value shows a toast with obj or a default text. The inputs are
				// re-enabled and the cache invalidated after every outcome.
				Handler uploadHandler = new Handler() {
					@Override
					public void handleMessage(final Message message) {

						// update storage variable
						SharedPreferences prefs = getApplicationContext()
								.getSharedPreferences("timcloud_prefs",
										Context.MODE_PRIVATE);
						String storageTxt = prefs.getString("storage", "0");
						long storageByte = 0;
						// A non-numeric "storage" value leaves storageByte at 0, so the label then
						// shows the full maximum.
						try {
							storageByte = Long.valueOf(storageTxt);
						} catch (Exception e) {

						}
						String maxTxt = prefs.getString("maxstorage", "100");

						long maxByte = Long.valueOf(maxTxt);
						float storageOk = ((float) (maxByte - storageByte))
								/ (1024f * 1024f);

						String storageLabel;
						if (storageOk < 1) {
							storageLabel = Integer
									.toString((int) (storageOk * 1024)) + " KB";
						} else if (storageOk > 1000) {
							storageOk = storageOk / 1024;
							storageLabel = String.format("%.2f GB", storageOk);
						} else {
							storageLabel = Integer.toString((int) storageOk)
									+ " MB";
						}
						storage.setText(getString(R.string.userdataactivity_space_remaining)
								+ " " + storageLabel);
						isUploading = false;
						progressText.setVisibility(View.INVISIBLE);
						switch (message.arg1) {
						case 0:
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UploadMusicCoverActivity.this);
							builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
							builder.setMessage((String) message.obj);
							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// enable di tutti gli input
											thumbNew.setEnabled(true);
											thumbNew.setClickable(true);
											tabSelector.setEnabled(true);
											uploadButton.setEnabled(true);
										}
									});

							builder.show();
							break;
						case 1:
							Utils.log(">>>> upload ok");
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.widgetuploadactivity_upload_ok),
									Toast.LENGTH_LONG).show();

							// Saves the current visibility, name and type so initLayout restores
							// them next time.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("uploadVisibility", visibility);
							editor.putString("uploadCollectionName", lastName);
							editor.putInt("lastUploadType", tipo);
							editor.commit();
							
							// Set before finish() on both the immediate and the dialog path, so
							// the caller always receives COVER_UPLOAD_OK after a success.
							setResult(COVER_UPLOAD_OK);
							
							// A null obj finishes at once; otherwise a dialog shows obj, or the
							// video warning when tipo is 1, and finishes when OK is pressed.
							if (message.obj == null)
								finish();
							else 
							{
								AlertDialog.Builder builder2 = new AlertDialog.Builder(
										UploadMusicCoverActivity.this);
								builder2.setTitle(getString(R.string.uploadactivity_titlealert_txt));

								if (tipo == 1)
									builder2.setMessage(getString(R.string.upload_warning_video_txt));
								else
									builder2.setMessage((String) message.obj);

								builder2.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										});

								builder2.show();
							}
							break;
						default:
							Utils.log(">>>> errore upload");
							String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
							if ((String) message.obj != null)
								msgTxt = (String) message.obj;
							Toast.makeText(getApplicationContext(), msgTxt,
									Toast.LENGTH_LONG).show();
							break;
						}
						// enable di tutti gli input
						thumbNew.setEnabled(true);
						thumbNew.setClickable(true);
						tabSelector.setEnabled(true);
						uploadButton.setEnabled(true);
						invalidateCache();
					}
				};

				progressText.setVisibility(View.VISIBLE);

				// Fixed to "A" whatever the stored visibility flag holds.
				String visibilityValue = "A";

				// Read at click time; it is null if the launching intent had no such extra.
				idRaccolta = getIntent().getStringExtra(
						"idRaccolta");

				// The camera path uploads the temporary image file, and the gallery path uploads
				// currFilePath. For any other currentRequest no task is created, and isUploading
				// stays true.
				if (currentRequest == scattaCode) {
					File file = getTempImgFile();
					boolean publish = false;
					boolean isCopertina = true;
					// Arguments are the content type "i", publish false and isCopertina true. The
					// task is kept in the task field so onBackPressed can cancel it.
					UploadTask uploadMe = new UploadTask(uploadHandler,
							UploadMusicCoverActivity.this,
							getApplicationContext(), file.getPath(), null, "i",
							publish, progressText, idRaccolta, descrDir,
							visibilityValue,isCopertina);
					uploadMe.execute();
					task = uploadMe;
				} else if (currentRequest == selezionaGalleriaCode) {
					boolean publish = false;
					boolean isCopertina = true;
					UploadTask uploadMe = new UploadTask(uploadHandler,
							UploadMusicCoverActivity.this,
							getApplicationContext(), currFilePath, null, "i",
							publish, progressText, idRaccolta, descrDir,
							visibilityValue,isCopertina);
					uploadMe.execute();
					task = uploadMe;
				}
			}
		});

		initLayout();
		uploadButton.setPadding(0, 0, 0, (int)(35f * pixelDensity));

	}

	/*
	 * listener che fa partire la procedura di scatta/scegli foto
	 */
	private View.OnClickListener fotoListener = new View.OnClickListener() {

		// Taps during an upload are ignored. Item 0 opens the gallery chooser and item 1 opens the
		// camera, matching the order of the items array.
		public void onClick(View v) {
			if (!isUploading) {
				final String[] items = { getString(R.string.uploadactivity_gallery_txt),
						getString(R.string.uploadactivity_scatta_txt) };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UploadMusicCoverActivity.this);

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) { // galleria
							selezionaFoto();
						} else { // scatta
							scattaFoto();
						}
					}
				});
				builder.setTitle(getString(R.string.uploadactivity_selectphoto_txt));
				builder.show();
			}

		}
	};

	/*
	 * metodi di invocazione camera e galleria
	 */
	private void scattaFoto() {
		// EXTRA_OUTPUT makes the camera write the full image to the temporary file.
		// onActivityResult and the upload click read that same path instead of the returned
		// intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(getTempImgFile()));
		startActivityForResult(intent, scattaCode);
	}

	private void selezionaFoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.uploadactivity_selectphoto_txt)), selezionaGalleriaCode);

	}

	/*
	 * gestione dell'ActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.gc();

		// Recorded even for a cancelled result, and a non-OK result also disables the upload
		// button.
		currentRequest = requestCode;
		if (resultCode != RESULT_OK)
			uploadButton.setEnabled(false);
		descrDir = null;
	
		// Fixes the chooser layout to its current pixel size so that swapping the thumbnail image
		// does not resize it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(chooseFileLayout.getWidth(), chooseFileLayout.getHeight());
			chooseFileLayout.setLayoutParams(lp);
			thumbNew.setVisibility(View.INVISIBLE);

	
			thumbNew.setImageResource(R.drawable.preview_non_disp);
			// Paddings of 4, 4, 4 and 7 dp; at density 1.5 these become 6, 6, 6 and 10 px.
			int padL = (int) (4f * pixelDensity);
			int padT = (int) (4f * pixelDensity);
			int padR = (int) (4f * pixelDensity);
			int padB = (int) (7f * pixelDensity);
			thumbNew.setPadding(padL, padT, padR, padB);
		

		try {
			if (resultCode == RESULT_OK && requestCode == scattaCode) {
				// Portiamo le informazioni sull'immagine scattata
				// visualizzare l'ingrandimento del dettaglio immagine
				File file = getTempImgFile();
				fileDim = file.length();
				final TextView tv = (TextView) findViewById(R.id.textView3);
				tv.setVisibility(View.GONE);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.outHeight = thumbNew.getHeight();
				options.outWidth = thumbNew.getWidth();
				options.inScaled = false;
				// inSampleSize 2 decodes at half width and height, a quarter of the pixels, before
				// the bitmap is resized to the measured thumbnail size.
				options.inSampleSize = 2;

				Bitmap finalBm;
				try {
					Bitmap bitmap = TimCloudBitmapFactory.decodeFile(file.getAbsolutePath(), options);
					finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);
				} catch (Exception e) {
					e.printStackTrace();
					finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
					tv.setText(getString(R.string.upload_no_preview));
					tv.setVisibility(View.VISIBLE);
				} catch (OutOfMemoryError e) {
					System.gc();
					finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.preview_non_disp);
					tv.setText(getString(R.string.upload_no_preview));
					tv.setVisibility(View.VISIBLE);
				}

				// Only a non-null preview enables the upload button on the camera path, and the
				// text then shows the file size.
				if (finalBm != null) {
					thumbNew.setImageBitmap(finalBm);
					thumbNew.setVisibility(View.VISIBLE);
					uploadButton.setEnabled(true);
					whereLayoutEnabled = true;
					tv.setText(Utils.readableFileSize(file.length()));
					tv.setVisibility(View.VISIBLE);
				} else {
					Bitmap finalBm1 = TimCloudBitmapFactory.decodeResource(
							getResources(), R.drawable.preview_non_disp);
					thumbNew.setImageBitmap(finalBm1);
					thumbNew.setVisibility(View.VISIBLE);
					tv.setText(getString(R.string.upload_no_preview));
					tv.setVisibility(View.VISIBLE);
				}

			} else if (resultCode == RESULT_OK
					&& requestCode == selezionaGalleriaCode) {
				final TextView tv = (TextView) findViewById(R.id.textView3);
				tv.setVisibility(View.GONE);
				// recupera uri del file

				Uri uri = data.getData();
				// A null URI skips the lookup and preview, but the upload button is still enabled
				// further down.
				if (uri != null) {
					Cursor cursor = null;
					String imageFilePath = null;
					try {
						// Resolves the URI to a file path through the DATA column. If the cursor
						// is empty, imageFilePath stays null, so new File(null) throws
						// NullPointerException, which is caught below and shown as a toast.
						cursor = getContentResolver().query(uri,
								new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
								null,
								null,
								null);

						if (cursor.moveToFirst())
							imageFilePath = cursor.getString(0);
					} finally {
						if (cursor != null)
							cursor.close();
					}

					// The upload click sends this path when currentRequest is
					// selezionaGalleriaCode.
					currFilePath = imageFilePath;

					// Recuperare il file da mettere in upload
					File file = new File(imageFilePath);
					fileDim = file.length();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.outHeight = thumbNew.getMeasuredHeight();
					options.outWidth = thumbNew.getMeasuredWidth();
					options.inScaled = false;
					options.inSampleSize = 2;

					Bitmap finalBm = null;
					try {
						Bitmap bitmap = TimCloudBitmapFactory.decodeFile(file.getAbsolutePath(), options);
						finalBm = Utils.resizeBitmapUpload(bitmap, thumbnailWidth, thumbnailHeight);
					} catch (Exception e) {
						e.printStackTrace();
						// The gallery path falls back to a different placeholder drawable than the
						// camera path.
						finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
					} catch (OutOfMemoryError e) {
						System.gc();
						finalBm = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.upload_video_placeholder);
					}
					if (finalBm != null) {
						thumbNew.setImageBitmap(finalBm);
						thumbNew.setVisibility(View.VISIBLE);
						tv.setText(Utils.readableFileSize(file.length()));
						tv.setVisibility(View.VISIBLE);
					} else {
						finalBm = TimCloudBitmapFactory.decodeResource(
								getResources(), R.drawable.preview_non_disp);
						thumbNew.setImageBitmap(finalBm);
						thumbNew.setVisibility(View.VISIBLE);
						tv.setText(getString(R.string.upload_no_preview));
						tv.setVisibility(View.VISIBLE);
					}
				}
				// Enabled whenever the gallery result was OK, whether or not a preview was
				// decoded.
				uploadButton.setEnabled(true);
				whereLayoutEnabled = true;
			} 
		} catch (NullPointerException nex) {
			nex.printStackTrace();
			Utils.log("NullPointerException: msg:" + nex.getMessage()
					+ " cause:" + nex.getCause());
			Toast.makeText(getApplicationContext(), getString(R.string.uploadactivity_generror_txt), Toast.LENGTH_LONG)
					.show();
		} catch (SQLiteException qex) {
			qex.printStackTrace();
			Utils.log("SQLiteException: msg:" + qex.getMessage() + " cause:"
					+ qex.getCause());
			Toast.makeText(getApplicationContext(), getString(R.string.uploadactivity_generror_txt), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Returns the DATA column of the first row. getColumnIndexOrThrow throws
	 * IllegalArgumentException when that column is missing, and the cursor is closed in finally on
	 * every path.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		String[] proj = { android.provider.MediaStore.Images.ImageColumns.DATA };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}

	}

	/**
	 * Uses a ".temp" directory at the root of external storage, creating it when missing. The
	 * fixed name image.jpg means each capture overwrites the previous one.
	 */
	private File getTempImgFile() {
		File tempPath = new File(Environment.getExternalStorageDirectory(),
				".temp");
		if (!tempPath.exists()) {
			tempPath.mkdir();
		}
		return new File(tempPath, "image.jpg");
	}

	/**
	 * Same directory rule as getTempImgFile, with the fixed name video.3gp.
	 */
	private File getTempVideoFile() {
		File tempPath = new File(Environment.getExternalStorageDirectory(),
				".temp");
		if (!tempPath.exists()) {
			tempPath.mkdir();
		}
		return new File(tempPath, "video.3gp");
	}

	/**
	 * During an upload, asks for confirmation: "No" only dismisses, while "Si" cancels the task,
	 * allowing interruption, and finishes. Otherwise the default back behaviour applies.
	 */
	public void onBackPressed() {

		if (isUploading) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attenzione")
					.setMessage(getString(R.string.upload_cancel_txt))
					.setCancelable(true)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

									task.cancel(true);
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			super.onBackPressed();

	}

	/**
	 * Asks DownloadManager to invalidate cached entries for two listing URLs: the user's
	 * collections and the items of idRaccolta. Both are built with the current token and user id.
	 * Any exception is printed and ignored; for example, a null idRaccolta makes Hashtable.put
	 * throw NullPointerException.
	 */
	private void invalidateCache() {
		try {

			AuthenticationProxy authManager = AuthenticationProxy.getInstance();
			TokenInfo tokenInfo = authManager.getToken();
			final String token = tokenInfo.getToken();
			final String myId = tokenInfo.getUserId();

			String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
			String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
			String coll = idRaccolta;
			String type = "i";
			String isPublic = "Y";
			Dictionary<String, String> requestParams = new Hashtable<String, String>();
			requestParams.put("idUtente", myId);
			requestParams.put("token", token);
			requestParams.put("tipoContenuto", type);
			requestParams.put("tipoOrdinamento", "d");
			requestParams.put("limitFrom", "0");
			// The collection list uses limitTo 100, while the item list uses 200 and also adds
			// "metadata".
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

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged
	 */
	public void onConfigurationChanged(final Configuration newConfig) {
		// Only delegates to the superclass.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @see it.ixdevex.timcloud.ExtendedActivity#onPause()
	 */
	protected void onPause() {
		// Logs the lifecycle step, then delegates.
		Utils.log("UploadActivity: onPause");
		super.onPause();
	}
	
	/**
	 * @see it.ixdevex.timcloud.ExtendedActivity#onResume()
	 */
	protected void onResume() {
		Utils.log("UploadActivity: onResume");
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {
		// Logs the lifecycle step, then delegates; nothing here cancels a running upload task.
		Utils.log("UploadActivity: onDestroy");
		super.onDestroy();
	}


}
