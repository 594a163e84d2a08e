/*
 * Drives a tablet profile screen showing the user's name, surname, status and photo, used and free
 * storage, a bonus total, the contact-book sync state and a list of account upgrade offers. Values
 * are first read from the "timcloud_prefs" preferences and the shared profile user held by
 * MediaPlayerSingleton. Background tasks then refresh them through the Handler fields, and sync
 * broadcasts are received only while the fragment is resumed. onResume snapshots the text fields
 * and onPause compares against that snapshot, so edits and a newly picked photo are saved only
 * when the screen is left. Photo picking and offer upgrades go out through startActivityForResult
 * and come back in onActivityResult, which also clears the cached offers so the following onResume
 * downloads them again.
 */
package it.ixdevex.timcloud.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.ixdevex.timcloud.BonusActivity;
import it.ixdevex.timcloud.InvitaActivity;
import it.ixdevex.timcloud.PreferencesActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UpgradeAccountActivity;
import it.ixdevex.timcloud.beans.BonusQuota;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.ListOfferteAttivabiliTask;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.task.UserDataUpdateTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.ResultManagement;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also observes GalleryImageSingleton, so the profile photo can still be set after onCreateView
 * when the cover for the stored URL was not available there.
 */
@SuppressLint("NewApi")
public class Profile extends Fragment implements Observer {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: 0 for a
	 * camera capture, 1 for a gallery pick, 2 for the upgrade screen opened from an offer row.
	 */
	private final int scattaCode = 0;
	private final int selezionaGalleriaCode = 1;
	private final int premiumCode = 2;
	/**
	 * Absolute path of the photo chosen during this visit. When non-null, salvaProfilo sends it
	 * and onPause builds the avatar bitmap from it.
	 */
	private String imagePath = null;
	private UserDataUpdateTask mTask;
	/**
	 * Set to true when salvaProfilo starts the update task, and back to false by responseHandler.
	 */
	boolean isUpdating = false;
	/**
	 * Selects the branch taken in responseHandler. salvaProfilo sets it to 6.
	 */
	private int currentOperation;
	/**
	 * Raised when a photo is picked, and when onPause finds text that differs from the onResume
	 * snapshot. onPause clears it before saving.
	 */
	private boolean isDataEdited = false;
	private TextView etNome, etCognome;
	private TextView etStatus;
	private ImageView userPhoto;
	private LayoutInflater layoutInflater;
	private Context mApplicationContext;
	private Activity activity;
	private ListOfferteAttivabiliTask mListOfferteTask;
	private boolean dialogVisible;
	private LinearLayout llOfferteContainer;

	/**
	 * Offers last received from ListOfferteAttivabiliTask, kept across recreation through
	 * onSaveInstanceState. A null value makes onResume start a new download.
	 */
	private ArrayList<ListOfferteAttivabiliTask.Offerta> listOfferte;
	/**
	 * Broadcast action names for the contact-book sync states, filled in onCreate. They serve both
	 * as IntentFilter actions and as the stored values compared in onResume.
	 */
	private String SYNC_FAILED;
	private String SYNC_SUCCESSFULLY_FINISHED;
	private String SYNC_FINISHED_WITH_WARNINGS;
	private String SYNC_IN_PROGRESS;
	private String SYNC_FAILED_FIRST_NEEDED;
	private String SYNC_FAILED_LOW_BATTERY;
	private String SYNC_FAILED_3G_CONNECTION;
	private String SYNC_FAILED_FOR_INACTIVE_USER_STATE;

	/**
	 * syncType value for which onResume shows sync as disabled.
	 */
	private String SYNC_TYPE_MANUAL;

	/**
	 * Prevents registering the receiver twice. onResume sets it, and onPause unregisters the
	 * receiver and clears it.
	 */
	private boolean syncRubricaIntentReceiverRegistered = false;

	/**
	 * Set by checkSpace and read by setBackground to choose between the red and the normal upgrade
	 * button.
	 */
	private boolean isUnderTwentyPercentage;

	View mView;

	/**
	 * Field texts captured in onResume and compared in onPause to detect edits.
	 */
	private String initCognome;
	private String initNome;
	private String initStatus;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		mApplicationContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.t_profile, container, false);

		mView = view;

		Context context = this.getActivity();
		SharedPreferences prefs = context.getSharedPreferences(
				"timcloud_prefs", 0);

		// When no shared profile user exists yet, one is rebuilt from the preferences and stored
		// back in the singleton. After this, onPause and responseHandler can rely on
		// getProfileUser() returning a user.
		dialogVisible = false;
		FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
		if (user == null) {
			String name = prefs.getString("nome", "");
			String surname = prefs.getString("cognome", "");
			String status = prefs.getString("status", "");
			String userPhotoUrl = prefs.getString("userPhotoUrl", "");

			user = new FbUser(getActivity().getApplicationContext(),
					userPhotoUrl);
			user.setFirst_name(name);
			user.setLast_name(surname);
			user.setMessage(status);
			MediaPlayerSingleton.getInstance().setProfileUser(user);
		}

		userPhoto = (ImageView) mView.findViewById(R.id.imageView1);

		// imposto l'immagine profilo
		String userPhotoUrl = prefs.getString("userPhotoUrl", "");
		// The observer is registered before the lookup, so update() can still set the photo if
		// getCover returns null now and the image is delivered later. When the cover is already
		// available, the observer is removed at once.
		GalleryImageSingleton.getInstance().addObserver(this);
		Drawable photo = GalleryImageSingleton.getInstance().getCover(
				userPhotoUrl);

		if (photo != null) {
			GalleryImageSingleton.getInstance().deleteObserver(this);
			// The cast requires the cover drawable to be a BitmapDrawable.
			Bitmap bit = ((BitmapDrawable) photo).getBitmap();
			userPhoto.setImageBitmap(bit);
		}

		userPhoto.setOnClickListener(fotoListener);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// imposto i dati dell'utente
		etNome = ((TextView) mView.findViewById(R.id.editText1));
		etCognome = ((TextView) mView.findViewById(R.id.editText2));
		etStatus = ((TextView) mView.findViewById(R.id.editText4));

		// Each non-empty value becomes both the text and the hint. onPause falls back to the hint
		// when the user clears a field. Null or empty values leave the layout defaults in place.
		if (user.getFirst_name() != null && user.getFirst_name().length() > 0) {
			etNome.setHint(user.getFirst_name());
			etNome.setText(user.getFirst_name());
		}

		if (user.getLast_name() != null && user.getLast_name().length() > 0) {
			etCognome.setHint(user.getLast_name());
			etCognome.setText(user.getLast_name());
		}
		if (user.getMessage() != null && user.getMessage().length() > 0) {
			etStatus.setHint(user.getMessage());
			etStatus.setText(user.getMessage());
		}

		// Must come after mView is assigned, because updateStorage finds its views through it.
		this.updateStorage();

		final Button btnInvita = (Button) mView.findViewById(R.id.invitaButton);

		btnInvita.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), InvitaActivity.class);
				startActivity(i);
			}
		});

		final View mainSyncLayout = mView.findViewById(R.id.sync_status_all);

		TextView sommaBonusTxt = (TextView) mView
				.findViewById(R.id.valBonusSomma);
		// The last stored bonus total is shown immediately, with "0 MB" when none is stored.
		// UpdateBonusTask later replaces it through updateBonusHandler.
		String sommaBonus = prefs.getString("total_bonus_s", "0 MB");
		sommaBonusTxt.setText(sommaBonus);

		UpdateBonusTask task = new UpdateBonusTask(updateBonusHandler,
				getActivity().getApplicationContext());
		task.execute();

		llOfferteContainer = (LinearLayout) view
				.findViewById(R.id.ll_offerte_container);
		// Kept so that fillOfferteContainer can inflate offer rows later, when called from
		// offerteHandler or onResume.
		layoutInflater = inflater;

		// A restored offer list lets onResume refill the container without starting a new
		// download.
		if (savedInstanceState != null)
			listOfferte = (ArrayList<ListOfferteAttivabiliTask.Offerta>) savedInstanceState
					.get("lista_offerte");

		return view;
	}

	/**
	 * Reads the used and maximum storage strings and passes them, with the preferences, to
	 * ResultManagement.checkStorage80Threshold, whose result becomes isUnderTwentyPercentage.
	 * oldStorage is read only for the log line. Must run before fillOfferteContainer so that
	 * setBackground sees the current value.
	 */
	private void checkSpace() {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"timcloud_prefs", 0);
		String actualStorage = prefs.getString("storage", "");
		String maxStorage = prefs.getString("maxstorage", "");
		String oldStorage = prefs.getString("oldStorage", "0");

		Utils.log("CONTROLLO_STORAGE", "Profile - old : " + oldStorage
				+ " actual: " + actualStorage + " max : " + maxStorage);

		isUnderTwentyPercentage = ResultManagement.checkStorage80Threshold(
				actualStorage, maxStorage, prefs);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null list is saved as null and read back as null in onCreateView, so onResume then
		// downloads the offers again.
		outState.putSerializable("lista_offerte", listOfferte);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the host call onCreateOptionsMenu and onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);

		// The action names are the decimal digit strings "0" to "7", and "ma" is the manual sync
		// type. The values returned by SynchUtils.getInstance() are discarded. These same strings
		// are compared with the stored "sync_rubrica_status" and with incoming broadcast actions.
		SynchUtils.getInstance();
		SYNC_SUCCESSFULLY_FINISHED = 0 + "";
		SynchUtils.getInstance();
		SYNC_FINISHED_WITH_WARNINGS = 1 + "";
		SynchUtils.getInstance();
		SYNC_FAILED = 2 + "";
		SynchUtils.getInstance();
		SYNC_IN_PROGRESS = 3 + "";
		SynchUtils.getInstance();
		SYNC_FAILED_FIRST_NEEDED = 4 + "";
		SynchUtils.getInstance();
		SYNC_FAILED_LOW_BATTERY = 5 + "";
		SynchUtils.getInstance();
		SYNC_FAILED_3G_CONNECTION = 6 + "";
		SYNC_TYPE_MANUAL = "ma";
		SYNC_FAILED_FOR_INACTIVE_USER_STATE = 7 + "";

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.t_profile, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Each recognised item sets handled to true, and unknown ids go to the superclass.
		// Settings is started for a result that comes back under SETTINGS_FOR_RESULT. Logout casts
		// the host to TIMCloudActivity.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Context context = this.getActivity();

			Intent intent = new Intent(context, PreferencesActivity.class);
			startActivityForResult(intent,
					TIMCloudActivity.SETTINGS_FOR_RESULT);
			handled = true;
			break;
		case R.id.menu_logout:
			TIMCloudActivity activity = (TIMCloudActivity) getActivity();
			activity.logout();
			handled = true;
			break;
		case R.id.menu_bonus:
			Intent bonusIntent = new Intent(getActivity(), BonusActivity.class);
			startActivity(bonusIntent);
			handled = true;
			break;
		case R.id.menu_preferenze:
			Intent i = new Intent(getActivity(), Profile_Setting.class);
			startActivity(i);
			handled = true;
			break;
		case R.id.menu_rubrica:
			Intent rubricaIntent = new Intent(getActivity(),
					Profile_Rubrica.class);
			startActivity(rubricaIntent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;

		}

		return handled;
	}

	/**
	 * Shows storage use. The SeekBar shows the used share in whole percent, and the text shows
	 * free space over the maximum. Both stored values must be decimal byte counts, since
	 * Long.valueOf throws otherwise, and maxstorage must be non-zero. Example: storage 524288000
	 * and maxstorage 2147483648 give progress 100*524288000/2147483648 = 24 (truncated). Free
	 * space is 1548 MB, which is over 1000, so it becomes 1.51 GB. The maximum of 2048 MB becomes
	 * 2.00 GB, giving "1.51 GB su 2.00 GB".
	 */
	private void updateStorage() {
		SeekBar bar = (SeekBar) mView.findViewById(R.id.seekBar1);
		bar.setMax(100);

		Context context = this.getActivity();
		SharedPreferences prefs = context.getSharedPreferences(
				"timcloud_prefs", 0);

		String storageTxt = prefs.getString("storage", "0");
		long storageByte = Long.valueOf(storageTxt);

		String maxTxt = prefs.getString("maxstorage", "100");
		long maxByte = Long.valueOf(maxTxt);

		String storageResult;
		String maxResult;

		Utils.log("Profile - updateStorage= " + maxTxt);

		int res = (int) (100 * storageByte / maxByte);
		bar.setProgress(res);
		// Disabled so the user cannot drag it; the bar only displays progress.
		bar.setEnabled(false);

		// libero
		float storageOk = (float) (maxByte - storageByte) / (1024 * 1024);

		// Free bytes are converted to MB. Under 1 MB they are shown as whole KB (0.5 MB gives "512
		// KB"). Over 1000 MB they are shown as GB with two decimals in the default locale's
		// format. Otherwise they are shown as truncated whole MB.
		if (storageOk < 1) {
			storageOk *= 1024;
			storageResult = Integer.toString((int) storageOk) + " KB";
		} else if (storageOk > 1000) {
			storageOk /= 1024;
			storageResult = String.format("%.2f GB", storageOk);
		} else
			storageResult = Integer.toString((int) storageOk) + " MB";

		// max
		float maxOk = (float) maxByte / (1024 * 1024);

		// Uses the same thresholds as the free value, but with Float.toString for KB and MB, so a
		// 500 MB quota reads "500.0 MB".
		if (maxOk < 1) {
			maxOk *= 1024;
			maxResult = Float.toString(maxOk) + " KB";
		} else if (maxOk > 1000) {
			maxOk /= 1024;
			maxResult = String.format("%.2f GB", maxOk);
		} else
			maxResult = Float.toString(maxOk) + " MB";

		TextView storageTV = (TextView) mView.findViewById(R.id.storageText);

		storageTV.setText(storageResult + " su " + maxResult);
	}

	private View.OnClickListener fotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final String[] items = {
					getString(R.string.uploadactivity_gallery_txt),
					getString(R.string.uploadactivity_scatta_txt) };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setItems(items,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Item 0 is the gallery entry and item 1 the camera entry, following
							// the order of the items array.
							if (item == 0)
								selezionaFoto();
							else
								scattaFoto();
						}
					});

			builder.setTitle(getString(R.string.uploadactivity_selectphoto_txt));
			builder.show();
		}

	};

	private void scattaFoto() {
		// The camera app writes the full-size photo to the temp file named in EXTRA_OUTPUT.
		// onActivityResult reads it back from the same path, so the result intent carries nothing
		// needed here.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(getTempImgFile()));
		startActivityForResult(intent, scattaCode);
	}

	private void selezionaFoto() {
		// The result Uri arrives in onActivityResult under selezionaGalleriaCode.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent,
						getString(R.string.uploadactivity_selectphoto_txt)),
				selezionaGalleriaCode);
	}

	private File getTempImgFile() {
		// Hidden ".temp" folder on external storage. The mkdir result is not checked, and every
		// capture, and every pick without a path, reuses the same image.jpg.
		File path = new File(Environment.getExternalStorageDirectory(), ".temp");
		if (!path.exists())
			path.mkdir();
		return new File(path, "image.jpg");
	}

	/**
	 * Decodes an image file scaled for a view of displayW by displayH. A bounds-only pass reads
	 * the size; when both ceiling ratios exceed 1, the larger becomes inSampleSize; then the full
	 * decode is resized by Utils.resizeBitmap. Example: 2000x1500 for 200x200 gives a width ratio
	 * of 10 and a height ratio of 8, so inSampleSize is 10. Any exception prints its stack trace
	 * and yields null.
	 */
	private Bitmap getBitmap(String imageFilePath, int displayW, int displayH) {
		Utils.log("UserDataActivity: getBitmap to W=" + displayW + ",H="
				+ displayH);
		Bitmap bitmap = null;

		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decode only fills outWidth and outHeight and
			// allocates no pixels.
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			Utils.log("getBitmap Orig: W=" + bmpFactoryOptions.outWidth + " H="
					+ bmpFactoryOptions.outHeight);

			int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
					/ (float) displayH);
			int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth
					/ (float) displayW);

			Utils.log("HEIGHTRATIO " + heightRatio);
			Utils.log("WIDTHRATIO " + widthRatio);

			// If either side already fits, the image is decoded at full size and left to
			// resizeBitmap.
			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			bmpFactoryOptions.inJustDecodeBounds = false;
			bitmap = TimCloudBitmapFactory.decodeFile(imageFilePath,
					bmpFactoryOptions);
			bitmap = Utils.resizeBitmap(bitmap, displayW, displayH);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Builds the avatar bitmap at a square target chosen by screen density and source size. At
	 * density 2.0 or more the target is 512, 256 or 128, depending on whether both sides reach 512
	 * or 256. At 1.5 or more it is 256 or 128; otherwise it is 128. Example: density 2.0 and a
	 * 600x400 photo give 256x256, with ratios 3 and 2, so inSampleSize is 3 before the resize.
	 * Returns null when decoding throws.
	 */
	private Bitmap setBitmap(String imageFilePath) {
		Utils.log("UserDataActivity: setBitmap");
		Bitmap bitmap = null;

		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);

			// dimensioni in funzione della densità
			int finalW;
			int finalH;
			if (Utils.density >= 2.0) {// xhdpi
				if (bmpFactoryOptions.outWidth >= 512
						&& bmpFactoryOptions.outHeight >= 512) {
					Utils.log("setBitmap(xhdpi)");
					finalW = 512;
					finalH = 512;
				} else if (bmpFactoryOptions.outWidth >= 256
						&& bmpFactoryOptions.outHeight >= 256) {
					Utils.log("setBitmap(hdpi)");
					finalW = 256;
					finalH = 256;
				} else {
					Utils.log("setBitmap(mdpi or ldpi)");
					finalW = 128;
					finalH = 128;
				}
			} else if (Utils.density >= 1.5) { // hdpi
				if (bmpFactoryOptions.outWidth >= 256
						&& bmpFactoryOptions.outHeight >= 256) {
					Utils.log("setBitmap(hdpi)");
					finalW = 256;
					finalH = 256;
				} else {
					Utils.log("setBitmap(mdpi or ldpi)");
					finalW = 128;
					finalH = 128;
				}
			} else {// mdpi o ldpi
				Utils.log("setBitmap(mdpi or ldpi)");
				finalW = 128;
				finalH = 128;
			}

			int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth
					/ (float) finalW);
			int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight
					/ (float) finalH);

			Utils.log("UserDataActivity: setBitmap finalW " + finalW);
			Utils.log("UserDataActivity: setBitmap finalH " + finalH);

			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}
			bmpFactoryOptions.inJustDecodeBounds = false;
			bitmap = TimCloudBitmapFactory.decodeFile(imageFilePath,
					bmpFactoryOptions);
			return Utils.resizeBitmap(bitmap, finalW, finalH);
		} catch (Exception e) {
			Utils.log("UserDataActivity: setBitmap");
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Opens the same invite screen as the invite button set up in onCreateView.
	 */
	public void openInvitiMultipli() {
		Intent i = new Intent(getActivity(), InvitaActivity.class);
		startActivity(i);
	}

	/**
	 * Opens the bonus screen, as the menu_bonus item does.
	 */
	public void showBonusHistory() {
		Intent i = new Intent(getActivity(), BonusActivity.class);
		startActivity(i);
	}

	/**
	 * Copies the new photo into the custom view of action bar tab 0, decoded at the current size
	 * of that ImageView. Requires imagePath to be set and the host to have such a tab with an
	 * imgProfileTab view.
	 */
	private void setUserTabPhoto() {
		Utils.log("PROFILE> Update foto tab profile!");

		ImageView iv = (ImageView) getActivity().getActionBar().getTabAt(0)
				.getCustomView().findViewById(R.id.imgProfileTab);
		iv.setImageBitmap(getBitmap(imagePath, iv.getWidth(), iv.getHeight()));
	}

	/**
	 * Handles three kinds of result: upgrades (premiumCode), photos (scattaCode and
	 * selezionaGalleriaCode) and settings. Exceptions in the upgrade and photo handling are only
	 * printed, so the settings handling below still runs.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		try {
			// After an upgrade, whether accepted or cancelled, the offer rows are removed and the
			// cached list is cleared. onResume runs after this callback and then downloads the
			// offers again. A successful upgrade first refreshes the storage text and the
			// threshold flag.
			if (requestCode == premiumCode) {
				if (resultCode == Activity.RESULT_OK) { // UPGRADE ACCOUNT

					MediaPlayerSingleton.getInstance().getProfileUser();

					Utils.log("XXX Profile - onActivityResult - modifyProfile avvenuta con successo");
					updateStorage();
					checkSpace();
					cleanPreviousOffers();
					resetPreviousListOfferte();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Utils.log("XXX Profile - onActivityResult - modifyProfile non avvenuta.");
					cleanPreviousOffers();
					resetPreviousListOfferte();
				}

			} else {
				// For every other request code, including settings, the photo view is fixed at its
				// current pixel size with a 5 px left margin before any new bitmap is set.
				final ImageView userPhoto = (ImageView) mView
						.findViewById(R.id.imageView1);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						userPhoto.getWidth(), userPhoto.getHeight());
				lp.setMargins(5, 0, 0, 0);
				userPhoto.setLayoutParams(lp);
			}

			// The camera wrote to the temp file named in scattaFoto, so the data intent is not
			// read here.
			if (resultCode == Activity.RESULT_OK && requestCode == scattaCode) {
				File file = getTempImgFile();
				imagePath = file.getAbsolutePath();
				userPhoto.setImageBitmap(getBitmap(imagePath,
						userPhoto.getWidth(), userPhoto.getHeight()));
				setUserTabPhoto();
				Utils.log("PROFILE> Photo changed");
				isDataEdited = true;
			} else if (resultCode == Activity.RESULT_OK
					&& requestCode == selezionaGalleriaCode) {
				Uri uri = data.getData();
				// A null Uri skips the photo update altogether.
				if (uri != null) {
					Cursor cursor = null;

					try {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// The content URI is turned into a file path through the MediaStore DATA
						// column, when the provider has it. The cursor is closed in finally even if
						// reading fails. Any exception in the outer try is caught below and only
						// printed.
						cursor = getActivity().getContentResolver().query(uri,
								filePathColumn, null, null, null);
						// A value of -1 means there is no cursor or no DATA column. imagePath then
						// stays null and the copy below supplies a path.
						int column = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);

						String imageFilePath = null;
						if (column >= 0 && cursor.moveToFirst())
							imageFilePath = cursor.getString(column);
						imagePath = imageFilePath;
					} finally {
						if (cursor != null)
							cursor.close();
					}
					// Without a path (a document or cloud provider) the picked image is copied
					// into the temp file, as a capture is.
					if (imagePath == null) {
						File temp = getTempImgFile();
						Utils.copy(getActivity().getContentResolver().openInputStream(uri), temp);
						imagePath = temp.getAbsolutePath();
					}

					// At this point both branches point at a local file that getBitmap can decode.
					File file = new File(imagePath);
					userPhoto.setImageBitmap(getBitmap(file.getAbsolutePath(),
							userPhoto.getWidth(), userPhoto.getHeight()));
					setUserTabPhoto();
					Utils.log("PROFILE> Photo changed");
					isDataEdited = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// GESTIONE SETTINGS
		if (requestCode == TIMCloudActivity.SETTINGS_FOR_RESULT
				&& resultCode == 1) {

			// Reached only for SETTINGS_FOR_RESULT with resultCode 1. The notification preference
			// defaults to pref_notifiche_ok and is compared case-insensitively. A match calls
			// checkForGCM; any other value calls disableGCM.
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"timcloud_prefs", 0);
			String newSettingNotif = prefs.getString("prefs_notifiche",
					getString(R.string.pref_notifiche_ok));

			if (newSettingNotif.equalsIgnoreCase(getString(R.string.pref_notifiche_ok)))
				// abilita le notifiche Push
				((TIMCloudActivity) getActivity()).checkForGCM();
			else
				// disabilita
				((TIMCloudActivity) getActivity()).disableGCM();

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		// Snapshots the fields for onPause and registers the sync receiver once. It then shows the
		// last sync state, refreshes storage and fills the offers, either from the cached list or
		// from a new ListOfferteAttivabiliTask.
		super.onResume();
		// Taken on every resume, so edits already saved in an earlier onPause are not counted
		// again.
		initNome = etNome.getText().toString();
		initCognome = etCognome.getText().toString();
		initStatus = etStatus.getText().toString();

		// check for Rubrica Sync
		if (!syncRubricaIntentReceiverRegistered) {
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(SYNC_SUCCESSFULLY_FINISHED);
			intentToReceiveFilter.addAction(SYNC_FINISHED_WITH_WARNINGS);
			intentToReceiveFilter.addAction(SYNC_FAILED);
			intentToReceiveFilter.addAction(SYNC_IN_PROGRESS);
			intentToReceiveFilter.addAction(SYNC_FAILED_FIRST_NEEDED);
			intentToReceiveFilter.addAction(SYNC_FAILED_LOW_BATTERY);
			intentToReceiveFilter.addAction(SYNC_FAILED_3G_CONNECTION);
			intentToReceiveFilter
					.addAction(SYNC_FAILED_FOR_INACTIVE_USER_STATE);
			// With a null permission and a null Handler, broadcasts are delivered on the main
			// thread, so onReceive can update views directly.
			getActivity().registerReceiver(syncRubricaIntentReceiver,
					intentToReceiveFilter, null, null);
			syncRubricaIntentReceiverRegistered = true;
		}

		final ImageView sync_status = (ImageView) mView
				.findViewById(R.id.sync_status_img1);
		final TextView sync_msg = (TextView) mView
				.findViewById(R.id.sync_status_txt);
		// A stored state is shown only while "sync_rubrica_status_checked" is missing or "false".
		// Otherwise the view shows whether sync is enabled, based on syncType.
		String sync_rubrica_last = SharedPrefs.getInstance().getString(
				"sync_rubrica_status", null);
		String sync_rubrica_status_checked = SharedPrefs.getInstance()
				.getString("sync_rubrica_status_checked", "false");

		Utils.log("MYCLOUD: sync_rubrica_last.getSharedPreferences="
				+ sync_rubrica_last);

		if ((sync_rubrica_last != null)
				&& ((sync_rubrica_status_checked == null) || (sync_rubrica_status_checked
						.equalsIgnoreCase("false")))) {

			Utils.log("MYCLOUD: SET sync_rubrica_last=" + sync_rubrica_last);

			Utils.log("syncRubricaIntentReceiver");

			final View mainSyncLayout = mView.findViewById(R.id.sync_status_all);

			// This chain repeats the mapping in syncRubricaIntentReceiver. A value that matches
			// none of the eight strings leaves the icon and text as they are.
			if (sync_rubrica_last.equals(SYNC_SUCCESSFULLY_FINISHED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_success));
			} else if (sync_rubrica_last
					.equals(SYNC_FINISHED_WITH_WARNINGS)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_warning_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_warning));
			} else if (sync_rubrica_last
					.equals(SYNC_FAILED_FOR_INACTIVE_USER_STATE)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_failed_for_inactive_user_state));
			} else if (sync_rubrica_last.equals(SYNC_FAILED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_failed));
			} else if (sync_rubrica_last.equals(SYNC_IN_PROGRESS)) {
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_running));
				sync_status.setImageResource(R.drawable.sync_incorso_icn_bg);
				// While sync is in progress the icon spins from 0 to 350 degrees each second,
				// repeating forever, at a linear rate. The pivot is given in pixels: 13.5 at
				// density 1.0 or below, 17.5 above.
				RotateAnimation anim;
				if (Utils.density <= 1.0) {
					anim = new RotateAnimation(0, 350, 13.5f, 13.5f);
				} else if (Utils.density <= 1.5) {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				} else if (Utils.density <= 2.0) {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				} else {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				}
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(1000);
				sync_status.startAnimation(anim);
				sync_status.setFocusable(false);
				sync_status.setFocusableInTouchMode(false);
			} else if (sync_rubrica_last.equals(SYNC_FAILED_FIRST_NEEDED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_failed_first_needed));
			} else if (sync_rubrica_last.equals(SYNC_FAILED_LOW_BATTERY)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_failed_low_battery));
			} else if (sync_rubrica_last.equals(SYNC_FAILED_3G_CONNECTION)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.mobile_connected_but_too_big));
			}

			mainSyncLayout.invalidate();
		} else {

			// Reset
			String syncType = SharedPrefs.getInstance().getString(
					"syncType");

			// A syncType equal to SYNC_TYPE_MANUAL shows sync as disabled; any other value shows
			// it as enabled.
			Utils.log("MYCLOUD: SET sync_rubrica_last.SyncType: " + syncType);

			if (syncType.equals(SYNC_TYPE_MANUAL)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_non_attiva_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_disabled));
			} else {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
				sync_msg.setText(this.getActivity().getString(
						R.string.sync_rubrica_enabled));
			}

		}

		// Storage and the threshold flag are refreshed before the offers, because setBackground in
		// fillOfferteContainer reads isUnderTwentyPercentage.
		this.updateStorage();
		checkSpace();

		if (listOfferte != null) {
			Utils.log("XXX Profile - onResume - prendo le vecchie offerte.");
			// Existing rows are removed first, so refilling from the cached list does not add them
			// twice.
			cleanPreviousOffers();
			fillOfferteContainer(listOfferte);
		} else {
			Utils.log("XXX Profile - onResume - scarico le nuove offerte, asyntask avviato.");
			Utils.log("Profile Fragment  OnCreateView, FACCIO PARTIRE ASYNC");
			mListOfferteTask = new ListOfferteAttivabiliTask(getActivity(),
					offerteHandler);
			mListOfferteTask.execute();
		}

	}

	@Override
	public void onPause() {
		// Fields the user cleared are refilled from their hints, which hold the last saved values.
		// Clearing a field therefore restores it rather than saving an empty value.
		super.onPause();

		String nome = etNome.getText().toString();
		String cognome = etCognome.getText().toString();
		String status = etStatus.getText().toString();

		if (nome.length() == 0)
			etNome.setText(etNome.getHint());
		if (cognome.length() == 0)
			etCognome.setText(etCognome.getHint());
		if (status.length() == 0)
			etStatus.setText(etStatus.getHint());

		nome = etNome.getText().toString();
		cognome = etCognome.getText().toString();
		status = etStatus.getText().toString();

		// Each comparison is ORed into isDataEdited, so a photo change flagged earlier is kept. On
		// the third line the ternary binds after the |, which gives the same result. Example: if
		// only the status changed, the third test raises the flag.
		isDataEdited = isDataEdited | !initNome.equals(nome);
		isDataEdited = isDataEdited | !initCognome.equals(cognome);
		isDataEdited = isDataEdited | !initStatus.equals(status) ? true : false;

		if (isDataEdited) {
			// Cleared before saving, so a later onPause without new edits does not save again.
			isDataEdited = false;

			Utils.log("PROFILE> Saving profile...");

			// Only non-empty values reach the shared profile user and become the new hints.
			FbUser current = MediaPlayerSingleton.getInstance().getProfileUser();

			if (nome.length() > 0) {
				current.setFirst_name(nome);
				etNome.setHint(nome);
			}

			if (cognome.length() > 0) {
				current.setLast_name(cognome);
				etCognome.setHint(cognome);
			}

			if (status.length() > 0) {
				current.setMessage(status);
				etStatus.setHint(status);
			}

			if (imagePath != null) {
				// The avatar is built by setBitmap at a density-based size; it is null if decoding
				// fails.
				current.setAvatar_cover(setBitmap(imagePath));
			}

			Context context = this.getActivity();
			final SharedPreferences prefs = context.getSharedPreferences(
					"timcloud_prefs", 0);

			// tokenDuration is set to 0 whenever the profile changes; responseHandler does the
			// same in case 6.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("tokenDuration", 0);
			edit.commit();

			salvaProfilo();
		}

		// Unregistered here and registered again in onResume, so sync broadcasts update the view
		// only between those two callbacks.
		if (syncRubricaIntentReceiverRegistered) {
			getActivity().unregisterReceiver(syncRubricaIntentReceiver);
			syncRubricaIntentReceiverRegistered = false;
		}
	}

	/**
	 * Starts UserDataUpdateTask with the current field texts and imagePath, unless all three
	 * fields are empty and no photo was picked. The task reports to userDataUpdateHandler.
	 * currentOperation 6 selects the matching case in responseHandler.
	 */
	public void salvaProfilo() {

		String nome = etNome.getText().toString();
		String cognome = etCognome.getText().toString();
		String status = etStatus.getText().toString();

		if (nome.length() == 0 && cognome.length() == 0 && status.length() == 0
				&& imagePath == null)
			return;

		currentOperation = 6;
		isUpdating = true;
		UserDataUpdateTask task = new UserDataUpdateTask(userDataUpdateHandler,
				getActivity().getApplicationContext(), status, imagePath, null,
				nome, cognome);
		mTask = task;
		mTask.execute();

	}

	// handler aggiornamento dati utente
	private static Handler userDataUpdateHandler = new Handler() {
		// Being static, this handler holds no reference to the fragment; it only logs that the
		// save finished.
		@Override
		public void handleMessage(Message msg) {
			Utils.log("PROFILE> Saved!");
		}
	};

	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.log("UserDataActivity responseHandler");
			isUpdating = false;

			if (msg.arg1 == 1) { // OK
				FbUser current = MediaPlayerSingleton.getInstance()
						.getProfileUser();

				switch (currentOperation) {
				case 1:
					String nome = etNome.getText().toString();
					current.setFirst_name(nome);
					etNome.setText("");
					break;
				case 2:
					String cognome = etCognome.getText().toString();
					current.setLast_name(cognome);
					etCognome.setText("");
					break;
				case 3: // foto
					break;
				case 4:
					String status = etStatus.getText().toString();
					current.setMessage(status);
					etStatus.setText("");
					break;
				case 5:
					Utils.log("UserDataActivity: caso 5 - non dovrebbe capitare");
					ImageView userPhoto = (ImageView) mView
							.findViewById(R.id.imageView1);
					// Case 5 takes the avatar from the displayed drawable and requires it to be a
					// BitmapDrawable.
					BitmapDrawable bd = (BitmapDrawable) userPhoto
							.getDrawable();
					current.setAvatar_cover(bd.getBitmap());
					break;
				case 6:
					Utils.log("UserDataActivity: caso 6");
					String nomeValue = etNome.getText().toString();
					if (nomeValue.length() > 0) {
						current.setFirst_name(nomeValue);
						etNome.setHint(nomeValue);
						etNome.setText(nomeValue);
					}
					String cognomeValue = etCognome.getText().toString();
					if (cognomeValue.length() > 0) {
						current.setLast_name(cognomeValue);
						etCognome.setHint(cognomeValue);
						etCognome.setText(cognomeValue);
					}
					String statusValue = etStatus.getText().toString();
					if (statusValue.length() > 0) {
						current.setMessage(statusValue);
						etStatus.setHint(statusValue);
						etStatus.setText(statusValue);
					}
					if (imagePath != null) {
						Utils.log("UserDataActivity: creo l'avatar_cover dall'img caricata");
						current.setAvatar_cover(setBitmap(imagePath));
					}

					Context context = getActivity();
					final SharedPreferences prefs = context
							.getSharedPreferences("timcloud_prefs", 0);

					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("tokenDuration", 0);
					edit.commit();
					break;
				}

				MediaPlayerSingleton.getInstance().setProfileUser(current);

			} else { // error message

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Attenzione").setMessage((String) msg.obj)
						.setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();

				alert.show();
			}
		}
	};

	@Override
	public void update(Observable observable, Object data) {

		// The exact class is compared, so instances of subclasses are ignored.
		if (GalleryImageBean.class.equals(data.getClass())) {
			GalleryImageBean bean = (GalleryImageBean) data;

			if (bean.getUrl() != null && bean.getUrl().equals(mApplicationContext
					.getSharedPreferences("timcloud_prefs", 0).getString("userPhotoUrl", ""))) {
				GalleryImageSingleton.getInstance().deleteObserver(this);

				Drawable photo = bean.getDrawable();
				if (photo != null) {
					Bitmap bit = ((BitmapDrawable) photo).getBitmap();
					userPhoto.setImageBitmap(bit);
				}
			}
		}

	}

	private final BroadcastReceiver syncRubricaIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.log("syncRubricaIntentReceiver");

			final ImageView sync_status = (ImageView) mView
					.findViewById(R.id.sync_status_img1);
			final TextView sync_msg = (TextView) mView
					.findViewById(R.id.sync_status_txt);
			String receivedAction = intent.getAction();

			Utils.log("syncRubricaIntentReceiver" + receivedAction);

			final View mainSyncLayout = mView.findViewById(R.id.sync_status_all);

			if (receivedAction.equals(SYNC_SUCCESSFULLY_FINISHED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_attiva_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_success));
				Utils.log("syncRubricaIntentReceiver - Sync ok");
			} else if (receivedAction
					.equals(SYNC_FINISHED_WITH_WARNINGS)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_warning_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_warning));

			} else if (receivedAction
					.equals(SYNC_FAILED_FOR_INACTIVE_USER_STATE)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_failed_for_inactive_user_state));
			} else if (receivedAction.equals(SYNC_FAILED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_failed));
			} else if (receivedAction.equals(SYNC_IN_PROGRESS)) {
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_running));
				sync_status.setImageResource(R.drawable.sync_incorso_icn_bg);
				// The same spinning animation and pixel pivots as in onResume.
				RotateAnimation anim;
				if (Utils.density <= 1.0) {
					anim = new RotateAnimation(0, 350, 13.5f, 13.5f);
				} else if (Utils.density <= 1.5) {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				} else if (Utils.density <= 2.0) {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				} else {
					anim = new RotateAnimation(0, 350, 17.5f, 17.5f);
				}
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(1000);
				sync_status.startAnimation(anim);
				sync_status.setFocusable(false);
				sync_status.setFocusableInTouchMode(false);
			} else if (receivedAction.equals(SYNC_FAILED_FIRST_NEEDED)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_failed_first_needed));
			} else if (receivedAction.equals(SYNC_FAILED_LOW_BATTERY)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.sync_rubrica_failed_low_battery));
			} else if (receivedAction.equals(SYNC_FAILED_3G_CONNECTION)) {
				sync_status.setAnimation(null);
				sync_status.setImageResource(R.drawable.sync_errore_icn_bg);
				sync_msg.setText(getActivity().getString(
						R.string.mobile_connected_but_too_big));
			}
			mainSyncLayout.invalidate();
		}
	};

	Handler updateBonusHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			TextView sommaBonusTxt = (TextView) mView
					.findViewById(R.id.valBonusSomma);

			if (sommaBonusTxt != null)
				switch (message.arg1) {
				case 0:
					Utils.log("NotifBonusFragment errore storageQuotaUpdate");
					break;
				case 1:
					Utils.log("NotifBonusFragment storageQuotaUpdate OK");
					ArrayList<BonusQuota> bonusQuotaData = (ArrayList<BonusQuota>) message.obj;
					// The task's list must hold at least one BonusQuota, and only the first is
					// read.
					BonusQuota quotaBonusByte = bonusQuotaData.get(0);

					String sommaBonus = quotaBonusByte.getBonusTotaleS();
					sommaBonusTxt.setText(sommaBonus);

					break;
				default:
					Utils.log("NotifBonusFragment errore storageQuotaUpdate");
					break;
				}
		}
	};

	private Handler offerteHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			Utils.log(getClass().getSimpleName() + "-offerteHandleMessage");

			cleanPreviousOffers();

			Utils.log("XXX Profile - offerteHandler - ricevo messaggio");
			switch (msg.arg1) {
			case 0:
				// errore

				listOfferte = null;
				Utils.log("XXX Profile - offerteHandler - errore");
				break;
			case 1:
				// lista di offerte ricevuta: riempio il contenitore del Profilo
				Utils.log("XXX Profile - offerteHandler - lista offerte arrivata, riempio il contenitore");
				listOfferte = (ArrayList<ListOfferteAttivabiliTask.Offerta>) msg.obj;
				fillOfferteContainer(listOfferte);
				break;
			case 1000:
				// nessuna offerta attivabile

				listOfferte = null;
				Utils.log("XXX Profile - offerteHandler - nessuna offerta");
				break;
			}
		}
	};

	/**
	 * Adds one row for each offer whose id ResultManagement.checkIdOfferta accepts, in list order,
	 * and skips the others. Each row shows a title and a description looked up by id, and its
	 * button carries the Offerta as a tag for upgradeListener. An empty list adds no rows.
	 */
	protected void fillOfferteContainer(
			final List<ListOfferteAttivabiliTask.Offerta> listOfferte) {

		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A single LayoutParams instance with a 10 px top margin is shared by all rows.
		llParams.setMargins(0, 10, 0, 0);

		for (int i = 0, size = listOfferte.size(); i < size; ++i) {

			final ListOfferteAttivabiliTask.Offerta offerta = listOfferte
					.get(i);
			final String idOfferta = offerta.getIdOfferta();

			if (ResultManagement.checkIdOfferta(idOfferta)) {

				// img = btn upgrade
				final View vOffertaRow = layoutInflater.inflate(
						R.layout.t_offerta_row, null);
				vOffertaRow.setLayoutParams(llParams);

				final TextView tvIdOfferta = ((TextView) vOffertaRow
						.findViewById(R.id.upgradeAccount));

				final TextView tvTitoloOfferta = ((TextView) vOffertaRow
						.findViewById(R.id.tv_titolo_offerta));

				final Button ibUpgrade = ((Button) vOffertaRow
						.findViewById(R.id.upgradeButton));
				// The background depends on isUnderTwentyPercentage, so checkSpace must have run
				// first.
				setBackground(ibUpgrade);
				// rispondere all'evento click sul bottone
				// passo l'oggetto Offerta come tag
				ibUpgrade.setTag(offerta);
				ibUpgrade.setOnClickListener(upgradeListener);

				Utils.log("Profile fragment", "ProfileFragment activity = "
						+ activity);

				tvIdOfferta.setText(ResultManagement.setDescrizioneOfferta(
						idOfferta, mApplicationContext));

				tvTitoloOfferta.setText(ResultManagement
						.setTitoloOfferta(idOfferta,mApplicationContext));

				llOfferteContainer.addView(vOffertaRow);
			}
		}

	}

	private View.OnClickListener upgradeListener = new View.OnClickListener() {

		// Reads the Offerta from the button tag and opens UpgradeAccountActivity with its id and
		// maximum quota. The result comes back under premiumCode.
		@Override
		public void onClick(final View v) {
			final ListOfferteAttivabiliTask.Offerta offerta = (ListOfferteAttivabiliTask.Offerta) v.getTag();
			final Intent i = new Intent(getActivity(),
					UpgradeAccountActivity.class);
			i.putExtra("id_offerta", offerta.getIdOfferta());
			i.putExtra("maxquota_offerta", offerta.getMaxQuota());

			startActivityForResult(i, premiumCode);
		}
	};

	private void showAlert(String message) {
		// Shows a one-button error dialog. Nothing is shown when getActivity() returns null
		// because the fragment is detached.
		Context context = this.getActivity();
		if (context != null) {
			String titolo = context.getResources().getString(R.string.errore_titolo_dialog);
			String ok = context.getResources().getString(R.string.errore_ok_dialog);
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(context);
			builder.setTitle(titolo)
			.setMessage(message)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();  
				}
			}).show();
		}
	}

	/**
	 * The red button is used while isUnderTwentyPercentage is set; the normal button otherwise.
	 */
	private void setBackground(Button button) {
		if (isUnderTwentyPercentage)
			button.setBackgroundResource(R.drawable.pr_btn_red);
		else
			button.setBackgroundResource(R.drawable.pr_btn);
	}

	/**
	 * Removes every offer row. Both fill paths call this before adding rows.
	 */
	private void cleanPreviousOffers() {
		llOfferteContainer.removeAllViews();
	}

	/**
	 * True when the host action bar has navigation item 0 selected, the tab whose custom view
	 * setUserTabPhoto updates.
	 */
	private boolean isInProfileFragment() {
		return activity.getActionBar().getSelectedNavigationIndex() == 0;
	}

	public void resetPreviousListOfferte() {
		Utils.log("XXX Profile - vecchie offerte eliminate");
		listOfferte = null;
	}

	/**
	 * Does nothing before onResume has created a task. cancel(true) also asks for the running
	 * task's thread to be interrupted.
	 */
	public void cancelOfferTask() {
		if (mListOfferteTask != null) {
			Utils.log("XXX Profile - task offerte cancellato");
			mListOfferteTask.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the offer download and removes the gallery observer. deleteObserver has no effect
		// if update() already removed it.
		super.onDestroy();
		cancelOfferTask();
		GalleryImageSingleton.getInstance().deleteObserver(this);
	}
}
