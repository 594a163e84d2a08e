/*
 * Shows and edits the user's profile inside UserDataActivity's tabs: name, surname, status and
 * avatar come from the profile object held by MediaPlayerSingleton, and are rebuilt from
 * preferences when that object is absent. It also shows storage use, the bonus total and a list of
 * upgrade offers. A new photo arrives through onActivityResult into imagePath. salvaProfilo sends
 * the fields to UserDataUpdateTask, and responseHandler applies the answer to the shared profile
 * and finishes the activity. Offers load through a ListOfferteAttivabiliTask kept in
 * mListOfferteTask; a new load cancels the previous one, and so do leaving the tab and onStop.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.ixdevex.timcloud.BonusActivity;
import it.ixdevex.timcloud.InvitaActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UpgradeAccountActivity;
import it.ixdevex.timcloud.UserDataActivity;
import it.ixdevex.timcloud.beans.BonusQuota;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.ListOfferteAttivabiliTask;
import it.ixdevex.timcloud.task.ListOfferteAttivabiliTask.Offerta;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.task.UserDataUpdateTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.ResultManagement;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells a camera result (0),
	 * a gallery pick (1) and an upgrade purchase (premiumCode, 2) apart by them.
	 */
	private final int scattaCode = 0;
	private final int selezionaGalleriaCode = 1;
	public static final int premiumCode = 2;
	/**
	 * First name, last name and status fields. responseHandler reads them again when the server
	 * answers, so their text at that moment is what goes into the profile.
	 */
	private EditText et1, et2, et4;

	private View mView;
	/**
	 * True while the cancel confirmation is on screen; responseHandler finishes the activity after
	 * a successful save only when this is false.
	 */
	boolean dialogVisible;

	private ProgressDialog pd;
	/**
	 * Selects the branch in responseHandler; salvaProfilo sets it to 6 before starting the save.
	 */
	private int currentOperation;
	/**
	 * Path of the newly chosen photo file, null until a capture or pick succeeds; salvaProfilo
	 * compares it with the current avatar URL to decide whether to send it.
	 */
	private String imagePath;
	
	/**
	 * True from the start of a save until its response is handled or the user confirms cancelling;
	 * the progress dialog's cancel listener asks for confirmation only while this is true.
	 */
	boolean isUpdating = false;
	private UserDataUpdateTask mTask;

	/**
	 * True between onResume and onPause; updateBonusHandler drops bonus results that arrive while
	 * it is false.
	 */
	private boolean isVisible = false;
		
	String sommaBonus = "";
	String minBonus = "";
	String maxBonus = "";
	
	private TextView sommaBonusTxt;
	
	private Context mApplicationContext;
	
	private LinearLayout llOfferteContainer;
	/**
	 * Latest offer-list task, kept so it can be cancelled before a new load or when the fragment
	 * stops.
	 */
	private AsyncTask<Void, Void, Void> mListOfferteTask;
    /**
     * Inflater saved from onCreateView and used later by fillOfferteContainer to build offer rows.
     */
    private LayoutInflater layoutInflater;
	
	/**
	 * Host activity cast to UserDataActivity, so attaching this fragment to any other activity
	 * throws ClassCastException in onCreate; isInProfileFragment reads its current tab.
	 */
	private UserDataActivity activity;
	  
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = ((UserDataActivity) getActivity());

		// Application context handed to the bonus task and used for the offer title and
		// description lookups.
		mApplicationContext = getActivity().getApplicationContext();
		
		// aggiornamento del bonus
		UpdateBonusTask updateStorageQuota = new UpdateBonusTask(updateBonusHandler, mApplicationContext);
		// Runs once per fragment creation. onCreateView first shows the stored total, so the text
		// has a value even when updateBonusHandler drops or fails the update.
		updateStorageQuota.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read by updateBonusHandler to decide whether to apply a bonus result.
		isVisible = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
		Utils.log("ProfileFragment", "YYY ProfileFragment - onPause");
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Utils.log("ProfileFragment", "YYY ProfileFragment - onStop");

		// Cancels any pending offer load so that it is not left running while the fragment is
		// stopped.
		onTabUnchanged();
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.user_data_update, null);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		dialogVisible = false;
		
		//view per lo storage
		TextView storageTV = (TextView) mView.findViewById(R.id.textView1);
		// The storage figure is shown in storageText by updateStorage, so this other view is
		// hidden.
		storageTV.setVisibility(View.GONE);
		
		//inizializzo la view per il bonus
		sommaBonusTxt = (TextView)mView.findViewById(R.id.valBonusSomma);	
		//setto la somma dei bonus
		sommaBonus = prefs.getString("total_bonus_s", "0 MB");
		// The stored total stays on screen until updateBonusHandler replaces it with a fresh
		// value.
		sommaBonusTxt.setText(sommaBonus);
		
		//setto la foto
	
		
		ImageView userPhoto = (ImageView) mView.findViewById(R.id.imageView1);
		
		// When no profile is held yet, one is built from the saved preferences and stored back, so
		// salvaProfilo and responseHandler later work on this same object.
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


		Bitmap photo = user.getAvatar_cover();
		
		// Without a cover bitmap the default avatar drawable is shown.
		if (photo == null) {
			userPhoto.setImageResource(R.drawable.mycloud_avatar_image);
		} else {
			Utils.log("UserDataActivity OnCreate setUserPhoto with Avatar cover");
			userPhoto.setImageBitmap(photo);
		}
		
		//listener
		userPhoto.setOnClickListener(fotoListener);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		et1 = (EditText)mView.findViewById(R.id.editText1);
		et2 = (EditText)mView.findViewById(R.id.editText2);
		et4 = (EditText)mView.findViewById(R.id.editText4);
		
		// Each field is filled only when the profile value is non-empty, and is set as both hint
		// and text, so clearing a field still shows the old value as its hint.
		if (user.getFirst_name() != null && user.getFirst_name().length() > 0){
			et1.setHint(user.getFirst_name());
			et1.setText(user.getFirst_name());
		}
		if (user.getLast_name() != null && user.getLast_name().length() > 0) {
			et2.setHint(user.getLast_name());
			et2.setText(user.getLast_name());
		}
		if (user.getMessage() != null && user.getMessage().length() > 0) {
			et4.setHint(user.getMessage());
			et4.setText(user.getMessage());
		}
		// aggiornamento messaggio storage
		updateStorage();
		
		//button Invita/bonus		
		// setto il listener
		LinearLayout layout = (LinearLayout)mView.findViewById(R.id.bonusLayout1);
		ImageButton btnInvita = (ImageButton)mView.findViewById(R.id.invitaButton);
		// The invite button opens BonusActivity through showBonusHistory; openInvitiMultipli is
		// the method that opens InvitaActivity.
		btnInvita.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBonusHistory();		            	            
			}
		});
		
		
		// inizio grafico della logica del carrot singolo con quale offerta e'possibile fare upgrade
		checkSpace();
		// checkSpace runs before any offer load because fillOfferteContainer's setBackground reads
		// the flag it sets. Offers load here only when the profile tab is current; otherwise
		// onTabChanged loads them when the tab is selected.
		if(isInProfileFragment()){
			createNewOfferteTask();
		}
		// These are assigned after the task starts, but offerteHandler runs on the main looper
		// only after onCreateView has returned, so both are set by the time rows are built.
		llOfferteContainer = (LinearLayout) mView.findViewById(R.id.ll_offerte_container);
		this.layoutInflater = inflater;
		return mView;
	}
	
	
	

	/**
	 * Reads used and maximum bytes from preferences as decimal strings, with defaults of 0 and
	 * 100. It shows the percentage used on a disabled bar and prints the remaining space against
	 * the total.
	 */
	private void updateStorage() {
		SeekBar bar = (SeekBar) mView.findViewById(R.id.seekBar1);
		bar.setMax(100);
		SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String storageTxt = prefs.getString("storage", "0");
		long storageByte = Long.valueOf(storageTxt);
		String maxTxt = prefs.getString("maxstorage", "100");
		long maxByte = Long.valueOf(maxTxt);
		// Integer percentage, truncated: 52428800 bytes used of 1073741824 gives 5242880000 /
		// 1073741824 = 4.
		int res = (int) ((storageByte*100)/maxByte);
		bar.setProgress(res);
		bar.setEnabled(false);
		// Remaining space in MiB, then banded: under 1 becomes KB, over 1000 becomes GB with two
		// decimals, else whole MB. For example, 1073741824 - 52428800 = 1021313024 bytes is 974.0
		// MiB, which prints "974 MB".
		float storageOk = (maxByte - storageByte) / 1048576f;
		String result1;
		if(storageOk < 1)
			result1 = Integer.toString((int)(storageOk * 1024)) + " KB";
		else if(storageOk > 1000)
			result1 = String.format("%.2f GB", (storageOk / 1024));
		else
			result1 = Integer.toString((int)storageOk) + " MB";
		
		// The total uses the same bands, but Float.toString keeps a decimal in the KB and MB
		// cases, so 500 MiB prints "500.0 MB" and 1024 MiB prints "1.00 GB". String.format follows
		// the default locale, so the separator may be a comma.
		float maxOk = maxByte / 1048576f;
		String result2;
		if(maxOk < 1)
			result2 = Float.toString(maxOk * 1024) + " KB";
		else if(maxOk > 1000)
			result2 = String.format("%.2f GB", (maxOk / 1024));
		else
			result2 = Float.toString(maxOk) + " MB";
			
		TextView storageTV = (TextView) mView.findViewById(R.id.storageText);
		storageTV.setText(getString(R.string.userdataactivity_space_remaining)+" "+ result1 + " su " + result2);
	}
	
	//listener sul click su foto
	private View.OnClickListener fotoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The order matters: index 0 opens the gallery and any other index opens the camera.
			String[] items = { getString(R.string.uploadactivity_gallery_txt), getString(R.string.uploadactivity_scatta_txt) };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						selezionaFoto();					
					} else {
						scattaFoto();					
					}
				}
			});
			builder.setTitle(getString(R.string.uploadactivity_selectphoto_txt));
			builder.show();
		}
	};
	
	//scatta foto
	private void scattaFoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image into the fixed temp file; onActivityResult reads that
		// file back and does not use the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImgFile()));
		startActivityForResult(intent, scattaCode);
	}

	//seleziona foto
	private void selezionaFoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chosen content comes back under selezionaGalleriaCode with its Uri in the result
		// intent.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.uploadactivity_selectphoto_txt)), selezionaGalleriaCode);
	}

	/**
	 * Returns the same file on every call, so the file named for the camera is the one read
	 * afterwards.
	 */
	private File getTempImgFile() {
		File path = new File(Environment.getExternalStorageDirectory(), ".temp"); // nasconde la cartella e i file contenuti
		if (!path.exists())
			path.mkdir();

		// Every capture, and every pick without a path, overwrites this same file, and imagePath
		// points to it after one.
		return new File(path, "image.jpg");
	}
	
	/**
	 * Decodes in two passes. The first reads only the bounds; the second decodes with a sample
	 * size equal to the larger ceiling ratio, applied only when both ratios exceed 1. The result
	 * is then handed to Utils.resizeBitmap with the view's size. Any exception returns null, which
	 * clears the ImageView.
	 */
	private Bitmap getBitmap(String imageFilePath, int displayW, int displayH) {

		Utils.log("UserDataActivity: getBitmap to W="+displayW + ",H="+displayH);
		
		try {
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			Utils.log("getBitmap Orig: W="+bmpFactoryOptions.outWidth + " H="+bmpFactoryOptions.outHeight);
			int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight / (float) displayH);
			int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth / (float) displayW);
			Utils.log("HEIGHTRATIO "+heightRatio);
			Utils.log("WIDTHRATIO "+widthRatio);

			// For a 2000x500 image and a 400x400 view, the ratios are 2 (height) and 5 (width), so
			// the sample size is 5. For a 2000x300 image, the height ratio is 1, so the image is
			// decoded at full size.
			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}
			bmpFactoryOptions.inJustDecodeBounds = false;

			Bitmap ext = TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			
			ext = Utils.resizeBitmap(ext, displayW, displayH);
			
			return ext;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the square avatar cover stored on the profile after a save. The side is 512, 256 or
	 * 128, chosen from Utils.density and the source size, and the same two-pass decoding follows.
	 * For example, density 2 with a 600x800 source meets the 512 tier; the ratios are 2 and 2, so
	 * a 300x400 decode goes to resizeBitmap at 512x512.
	 */
	private Bitmap setBitmap(String imageFilePath) {

		Utils.log("UserDataActivity: setBitmap");
		
		try {
			
			int finalH = 128;
			int finalW = 128;
			
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			
			// At density 2 or more all three tiers are possible, at density 1.5 or more 256 and
			// 128 are possible, and below that only 128; a tier needs both source sides at least
			// that large.
			if(Utils.density >= 2f){
				if (bmpFactoryOptions.outWidth >= 512 && bmpFactoryOptions.outHeight >= 512) {
					Utils.log("setBitmap(xhdpi)");
					finalW = 512;
					finalH = 512;
					
				} else if (bmpFactoryOptions.outWidth >= 256 && bmpFactoryOptions.outHeight >= 256) {
					Utils.log("setBitmap(hdpi)");
					
					finalW = 256;
					finalH = 256;
					
				} else {
					Utils.log("setBitmap(mdpi or ldpi)");
					
					finalW = 128;
					finalH = 128;
				}
			} else if (Utils.density >= 1.5){
				if (bmpFactoryOptions.outWidth >= 256 && bmpFactoryOptions.outHeight >= 256) {
					Utils.log("setBitmap(hdpi)");
					
					finalW = 256;
					finalH = 256;
					
				} else {
					Utils.log("setBitmap(mdpi or ldpi)");
					
					finalW = 128;
					finalH = 128;
				}
			} else {
				Utils.log("setBitmap(mdpi or ldpi)");
				
				finalW = 128;
				finalH = 128;
			}
			
			int widthRatio = (int) Math.ceil((float) bmpFactoryOptions.outWidth / (float) finalW);
			int heightRatio = (int) Math.ceil((float) bmpFactoryOptions.outHeight / (float) finalH);
			Utils.log("UserDataActivity: setBitmap finalW "+finalW);
			Utils.log("UserDataActivity: setBitmap finalH "+finalH);
			// The sample size is set only when both ratios exceed 1, as in getBitmap.
			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			bmpFactoryOptions.inJustDecodeBounds = false;

			Bitmap ext = TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			
			ext = Utils.resizeBitmap(ext, finalW, finalH);
			return ext;
			
		} catch (Exception e) {
			Utils.log("UserDataActivity: setBitmap");
			e.printStackTrace();
			return null;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		ImageView userPhoto = (ImageView) mView.findViewById(R.id.imageView1);
		
		// Runs for every request code: it pins the photo view to its current pixel size with a
		// 5-pixel left margin before any result is handled.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(userPhoto.getWidth(), userPhoto.getHeight());
		lp.setMargins(5, 0, 0, 0);
		userPhoto.setLayoutParams(lp);
		
		Utils.log( ProfileFragment.class.getSimpleName() + " onActivityResult, requestCode:"+requestCode+", this= "+ this );
		
		try {
			// After a purchase, storage and the threshold flag are refreshed before the offers
			// reload, so the new rows get the matching button image. A cancelled purchase only
			// reloads the offers.
			if(requestCode == premiumCode){
				if(resultCode == Activity.RESULT_OK){
					updateStorage();
					checkSpace();
					cleanPreviousOffers();
					createNewOfferteTask();
				}else if(resultCode == Activity.RESULT_CANCELED){
					cleanPreviousOffers();
					createNewOfferteTask();
				}
			}
			if (resultCode == Activity.RESULT_OK && requestCode == scattaCode) {
				File file = getTempImgFile();
				// Recording the path lets salvaProfilo send the photo; the preview is scaled to
				// the view's current size.
				imagePath = file.getAbsolutePath();
				userPhoto.setImageBitmap(getBitmap(imagePath, userPhoto.getWidth(), userPhoto.getHeight()));
			} else if (resultCode == Activity.RESULT_OK && requestCode == selezionaGalleriaCode) {

				Uri uri = data.getData();
				if (uri != null) {
				
					String imageFilePath = null;
					Cursor cursor = null;
					try {
						// The DATA column, when the provider has it, holds a filesystem path. That
						// path is then decoded directly and later uploaded.
						cursor = getActivity().getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
						// The index is -1 when the query returns no cursor or lacks the column,
						// and the path then stays null.
						int column = cursor == null ? -1 : cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
						if (column >= 0 && cursor.moveToFirst())
							imageFilePath = cursor.getString(column);
					} finally {
						if (cursor != null)
							cursor.close();
					}
					// Without a path (a document or cloud provider) the picked image is copied
					// into the temp file, as a capture is.
					if (imageFilePath == null) {
						File temp = getTempImgFile();
						// If opening or copying the stream throws, the outer catch skips the rest
						// of this branch, so imagePath keeps its earlier value.
						Utils.copy(getActivity().getContentResolver().openInputStream(uri), temp);
						imageFilePath = temp.getAbsolutePath();
					}
					imagePath = imageFilePath;
					File file = new File(imageFilePath);
					userPhoto.setImageBitmap(getBitmap(file.getAbsolutePath(), userPhoto.getWidth(), userPhoto.getHeight()));
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the layout parameters set above stay in place.
			e.printStackTrace();
		}

	}

	// invio i nuovi dati al server
	public void salvaProfilo() {

		// Refuses the save with an alert when all three fields are empty and no new photo was
		// chosen. Otherwise it sends name and surname as typed, passes status and photo only when
		// they differ from the current values (null otherwise), and shows a cancelable progress
		// dialog while the task runs.
		String nome = et1.getText().toString();
		String cognome = et2.getText().toString();
		String status = et4.getText().toString();

		if ( nome.length() == 0 && cognome.length() == 0 && status.length() == 0 && imagePath == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			AlertDialog alert;
			builder.setTitle("Attenzione").setMessage(getString(R.string.userdataactivity_empty))
					.setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
		} else {

			String imagePathParam = null;
			String statusParam = null;
			try {
				SharedPreferences prefs = getActivity().getSharedPreferences(
						"timcloud_prefs", Context.MODE_PRIVATE);
				String currImagePath;
				String currStatus;
				FbUser user = MediaPlayerSingleton.getInstance()
						.getProfileUser();
				// The current values come from the shared profile, or from preferences when no
				// profile is held.
				if (user != null) {
					currImagePath = user.getAvatar_url();
					currStatus = user.getMessage();
				} else {
					currImagePath = prefs.getString("userPhotoUrl", "");
					currStatus = prefs.getString("status", "");
				}

				// The comparison ignores case. With no new photo, imagePath is null, so either
				// branch yields null. A null avatar URL throws here, and the catch below then
				// sends both values unchanged.
				if (currImagePath.equalsIgnoreCase(imagePath)) {
					imagePathParam = null;
				} else {
					imagePathParam = imagePath;
				}

				if (currStatus.equalsIgnoreCase(status)) {
					statusParam = null;
				} else {
					statusParam = status;
				}
			} catch (Exception e) {
				imagePathParam = imagePath;
				statusParam = status;
			}

			// Makes responseHandler apply all three fields and the photo from its case 6.
			currentOperation = 6;
			isUpdating = true;

			UserDataUpdateTask task = new UserDataUpdateTask(responseHandler,
					getActivity().getApplicationContext(), statusParam,
					imagePathParam, null, nome, cognome);
			mTask = task;

			pd = ProgressDialog.show(getActivity(), "",
					getString(R.string.albumlistactivity_loading));
			pd.setCancelable(true);

			// Cancelling the progress dialog asks for confirmation. "No" shows the progress dialog
			// again and keeps waiting; "Si" cancels the task and finishes the activity.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (isUpdating == true) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle("Attenzione")
								.setMessage(getString(R.string.upload_cancel_txt))
								.setCancelable(true)
								.setNegativeButton(
										"No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												if (pd != null)
													pd.show();
												dialogVisible = false;
											}
										})
								.setPositiveButton(
										"Si",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												isUpdating = false;
												if (pd != null)
													pd.dismiss();
												mTask.cancel(true);
												dialogVisible = false;
												getActivity().finish();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						// While this is true, a successful response that arrives during the
						// question does not finish the activity behind the dialog.
						dialogVisible = true;
					}
				}
			});
			// The task starts only after the cancel listener is attached, so a cancel during the
			// save is always confirmed first.
			task.execute();

		}
	

	
	}
	
	public void openInvitiMultipli() {
		Intent i = new Intent(getActivity(), InvitaActivity.class);
		startActivity(i);
	}
	
	
	public void showBonusHistory(){
		Intent i = new Intent(getActivity(), BonusActivity.class);
		startActivity(i);
	}

	// ///////// CALLBACK DEL SERVER /////////
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// On arg1 equal to 1, the save succeeded and the branch chosen by currentOperation
			// updates the profile. Any other value shows msg.obj as the error text in a dialog.
			Utils.log("UserDataActivity responseHandler");

			// Responses are handled while the fragment is attached, paused included. One that
			// arrives after it is detached is dropped.
			if (isAdded()) {
				try {
					// Dismissing is wrapped so that a failure to dismiss the progress dialog does
					// not stop the response from being handled.
					if (pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception e) {
				}
				isUpdating = false;

				if (msg.arg1 == 1) {

					FbUser current = MediaPlayerSingleton.getInstance()
							.getProfileUser();
					switch (currentOperation) {
					case 1:
						String nome = et1.getText().toString();
						current.setFirst_name(nome);
						et1.setText("");
						break;
					case 2:
						String cognome = et2.getText().toString();
						current.setLast_name(cognome);
						et2.setText("");
						break;
					case 4:
						String status = et4.getText().toString();
						current.setMessage(status);
						et4.setText("");
						break;
					case 5:
						Utils.log("UserDataActivity: caso 5 - non dovrebbe capitare");
						ImageView userPhoto = (ImageView) mView
								.findViewById(R.id.imageView1);

						BitmapDrawable bd = (BitmapDrawable) userPhoto
								.getDrawable();
						current.setAvatar_cover(bd.getBitmap());
						break;
					// Only non-empty fields overwrite the profile, and each one stays as both text
					// and hint, so an empty field keeps the previous value. A newly chosen photo
					// becomes the avatar cover through setBitmap, and tokenDuration is reset to 0
					// in preferences.
					case 6:
						Utils.log("UserDataActivity: caso 6");
						String nome1 = et1.getText().toString();
						if (nome1.length() > 0) {
							current.setFirst_name(nome1);
							et1.setHint(nome1);
							et1.setText(nome1);
						}
						String cognome1 = et2.getText().toString();
						if (cognome1.length() > 0) {
							current.setLast_name(cognome1);
							et2.setHint(cognome1);
							et2.setText(cognome1);
						}
						String status1 = et4.getText().toString();
						if (status1.length() > 0) {
							current.setMessage(status1);
							et4.setHint(status1);
							et4.setText(status1);
						}

						if (imagePath != null) {
							Utils.log("UserDataActivity: creo l'avatar_cover dall'img caricata");
							current.setAvatar_cover(setBitmap(imagePath));
						}

						SharedPreferences prefs = getActivity()
								.getSharedPreferences("timcloud_prefs",
										Context.MODE_PRIVATE);

						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("tokenDuration", 0);
						edit.commit();
						break;
					}
					// The updated profile is stored back into the singleton, and the activity
					// finishes unless the cancel confirmation is showing.
					MediaPlayerSingleton.getInstance().setProfileUser(current);
					if (dialogVisible == false) {
						getActivity().finish();
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					AlertDialog alert;
					builder.setTitle("Attenzione").setMessage((String) msg.obj)
							.setPositiveButton("Ok", null);

					alert = builder.create();
					alert.show();
				}
			}
		}
	};

	//Handler per l'aggiornamento del bonus all'inizializzazione dell'activity
	Handler updateBonusHandler = new Handler() {

        @Override
        public void handleMessage(final Message message) {
        		// Results are dropped unless the fragment is resumed. Otherwise the update is
        		// posted to the main looper: arg1 1 carries a list whose first element supplies
        		// the bonus strings, and any other value falls back to the stored total.
        		if(isVisible == true){
	            Handler h = new Handler(Looper.getMainLooper());
	
	            h.post(new Runnable() {
	                @Override
	                public void run() {
	                    SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
	
	                    switch (message.arg1) {
	                        case 1: // esito positivo
	                            Utils.log("NotifBonusFragment storageQuotaUpdate OK");
	                            ArrayList<BonusQuota> quotaBonus = (ArrayList<BonusQuota>) message.obj;
	                            minBonus = quotaBonus.get(0).getBonusSingoloS();
	                            maxBonus = quotaBonus.get(0).getBonusMaxS();
	                            sommaBonus = quotaBonus.get(0).getBonusTotaleS();
	                            sommaBonusTxt.setText(sommaBonus);
	                            break;
	                        case 0: // esito negativo, recupero il valore dalle preferences (persistenza)
	                            Utils.log("NotifBonusFragment errore storageQuotaUpdate");
	                            sommaBonus = prefs.getString("total_bonus_s", "0 MB");
	                            sommaBonusTxt.setText(sommaBonus);
	                            break;
	                        default:
	                            Utils.log("NotifBonusFragment errore storageQuotaUpdate");
	                            sommaBonus = prefs.getString("total_bonus_s", "0 MB");
	                            sommaBonusTxt.setText(sommaBonus);
	                            break;
	                    }
	                }
	            });
        	}
        }
    };
	
 // //////////////////////////////////////////
	//LOGICA LISTA OFFERTE
	private Handler offerteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			// The container is cleared on every message and refilled only on arg1 1, so a failed
			// load leaves the offer list empty.
			clearOfferteContainer();
			switch (msg.arg1) {
			case 1:
				List<Offerta> listOfferte = (List<Offerta>) msg.obj;
				fillOfferteContainer(listOfferte);
				break;
			default:
				break;
			}

		}

	};
	
	private View.OnClickListener upgradeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // The offer was attached as the button's tag in fillOfferteContainer. The purchase
            // result returns to onActivityResult under premiumCode.
            Offerta offerta = (Offerta) v.getTag();
            Intent i = new Intent (getActivity(),UpgradeAccountActivity.class );
            i.putExtra("id_offerta", offerta.getIdOfferta());
            i.putExtra("maxquota_offerta", offerta.getMaxQuota());
            Utils.log(ProfileFragment.class.getSimpleName()+"- upgradeListener, this = "+ProfileFragment.this+ "premiumCode: "+premiumCode);
            startActivityForResult(i, premiumCode);
            
		}
	};


	/**
	 * Adds one row per offer whose id passes ResultManagement.checkIdOfferta and skips the rest.
	 * Each row's button carries its offer as its tag for upgradeListener. Every row shares one
	 * layout-params object with a 10-pixel top margin.
	 */
	protected void fillOfferteContainer(List<Offerta> listOfferte) {
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
		llParams.setMargins(0, 10, 0, 0);

		int size = listOfferte.size();
        
        for (int i = 0; i < size; i++) {
        	Offerta offerta = listOfferte.get(i);
        	String idOfferta = offerta.getIdOfferta();
        	if(ResultManagement.checkIdOfferta(idOfferta)){
        		
        		View vOffertaRow = layoutInflater.inflate(
        				R.layout.offerta_row, 
        				null
        		);
        		vOffertaRow.setLayoutParams(llParams);
        		TextView tvIdOfferta = (TextView) vOffertaRow.findViewById(R.id.tv_descrizione_offerta);
        		TextView tvTitoloOfferta = (TextView) vOffertaRow.findViewById(R.id.tv_titolo_offerta);
        		ImageButton ibUpgrade = (ImageButton) vOffertaRow.findViewById(R.id.ib_upgradeButton);
        		// The button image depends on the flag set by the most recent checkSpace call.
        		setBackground(ibUpgrade);
        		ibUpgrade.setTag(offerta);
        		ibUpgrade.setOnClickListener(upgradeListener);
        		
        		Utils.log("Profile fragment", "ProfileFragment activity = "+activity);
        		tvIdOfferta.setText(ResultManagement.setDescrizioneOfferta(idOfferta, mApplicationContext));
        		tvTitoloOfferta.setText(ResultManagement.setTitoloOfferta(idOfferta, mApplicationContext));
        		llOfferteContainer.addView(vOffertaRow);
        	
        	}
		}
	}
    
    private void clearOfferteContainer() {
    	// Same effect as cleanPreviousOffers; both empty the offer container.
    	llOfferteContainer.removeAllViews();
    }
    
    private void showAlert(String message) {
        
    	Context context = getActivity();
    	
    	// Does nothing when the fragment is detached and getActivity returns null.
    	if (context != null) {
	        String titolo = context.getResources().getString(R.string.errore_titolo_dialog);
	        String ok = context.getResources().getString(R.string.errore_ok_dialog);
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        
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
  //set the correct background 
    private boolean isUnderTwentyPercentage;
    private void setBackground(ImageButton imageButton){
    	// isUnderTwentyPercentage picks the purchase button's image and is set only by checkSpace.
    	if(isUnderTwentyPercentage){	
    		imageButton.setImageResource(R.drawable.selector_button_acquista_under_20);
    	}else{
    		imageButton.setImageResource(R.drawable.premium_btn);
    	}
    }
    private void cleanPreviousOffers(){
    	llOfferteContainer.removeAllViews();
    }
    private void checkSpace(){
    	// Passes the raw used and maximum strings, with empty defaults, together with the
    	// preferences to ResultManagement.checkStorage80Threshold, and stores its answer for
    	// setBackground. The oldStorage value is only logged.
    	SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
    	String actualStorage = prefs.getString("storage", "");
		String maxStorage = prefs.getString("maxstorage", "");
		String oldStorage = prefs.getString("oldStorage", "0");
		Utils.log("CONTROLLO_STORAGE", "ProfileFragment - old : "+oldStorage+" actual: "+actualStorage+" max : "+maxStorage);
	    //Check the 80% of the full space
	    isUnderTwentyPercentage = ResultManagement.checkStorage80Threshold(actualStorage,maxStorage,prefs);
    }

	// le varie activty sono contenute dentro i tab. Le preferenze utente sono una sola nel fragmentActivity.
	// dato che la schermata dei dati dell'utente ha un menu contestuale, ogni volta che effettuo un cambio di tab
	// devo creare una nuova lista.
	// metodo speculare a onTabUnchanged()
	public void onTabChanged(){
		// Clearing first means rows from an earlier load are not shown while the new list loads.
		cleanPreviousOffers();							
		createNewOfferteTask();
	}
	
	private boolean isInProfileFragment(){
		// True only when the host's current tab is the personal-data position.
		return activity.getCurrentTab() == UserDataActivity.DATI_PERSONALI_POSITION;
		
	}
 
	public void onTabUnchanged(){
		Utils.log("ProfileFragment", "YYY ProfileFragment - onTabUnchanged");
		// The cancelled task stays referenced; the next createNewOfferteTask cancels it again,
		// which has no effect on a task that has already ended.
		if(mListOfferteTask != null){
			Utils.log("ProfileFragment", "YYY ProfileFragment - onTabUnchanged - task cancellato");
			mListOfferteTask.cancel(true);
		}
	}
	
	
	private void createNewOfferteTask(){
		
		// Cancelling the previous load keeps at most one load from this fragment pending.
		if( mListOfferteTask != null ){
			Utils.log("ProfileFragment", "YYY ProfileFragment - createNewOfferteTask - cancellato vecchio task");
			mListOfferteTask.cancel(true);
		}
		
		// execute returns the task itself, which is kept so that later calls can cancel it.
		mListOfferteTask = new ListOfferteAttivabiliTask(getActivity(), offerteHandler).execute();
		
	}
	
	
}
