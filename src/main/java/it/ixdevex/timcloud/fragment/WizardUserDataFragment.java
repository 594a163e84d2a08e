/*
 * A wizard page where the user reviews and edits first name, surname, status and profile photo,
 * then saves them before moving to the next page. The fields are filled from a profile user held
 * in MediaPlayerSingleton, which is built from stored preferences when absent. The avatar comes
 * from the user's bitmap or from GalleryImageSingleton, which can deliver it later through update.
 * A photo picked from the gallery or taken with the camera sets imagePath and fotoChanged in
 * onActivityResult. The button calls saveData, which either advances at once or runs
 * UserDataUpdateTask behind a cancelable progress dialog, and responseHandler finishes the save on
 * the task's reply.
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
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.WizardPrefActivity;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.UserDataUpdateTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that GalleryImageSingleton can hand over an avatar cover that was not
 * ready when the view was built.
 */
public class WizardUserDataFragment extends Fragment implements Observer {
	private View mView;
	private TextView nome, cognome, stato;
	private ImageView userPhoto;
	private WizardPrefActivity fragmentActivity;
	private SharedPreferences prefs;
	/**
	 * Values read from preferences in onCreateView; saveData compares the trimmed field text with
	 * them to decide whether anything changed.
	 */
	String apiName, apiSurname, apiStatus, apiPhotoUrl;
	/**
	 * isUpdating is true from the start of the task until responseHandler runs or the user aborts;
	 * fotoChanged is set only after a picked or captured photo is shown.
	 */
	private boolean isUpdating = false, fotoChanged = false;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static int SELEZIONA_FOTO
	= 0, SCATTA_FOTO = 1;
	private ProgressDialog pd;
	/**
	 * Absolute path of the chosen or captured image; it stays null until a photo is picked.
	 */
	private String imagePath;
	private String nonce;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.wizard_userdata, null);

		// The host must be a WizardPrefActivity, or this cast throws; its loginUserPsw and
		// nextPage are called later.
		this.fragmentActivity = (WizardPrefActivity) this.getActivity();

		this.prefs = this.fragmentActivity.getSharedPreferences("timcloud_prefs",Context.MODE_PRIVATE);

		// The welcome text uses the stored username when there is one, otherwise the deviceNumber
		// preference, which is an empty string if missing.
		final String msisdn = this.prefs.getString("deviceNumber", "");
		final String username = this.prefs.getString("username", null);

		nonce = this.prefs.getString("nonce", "");
		
		final TextView welcome = (TextView) mView.findViewById(R.id.welcome_message);		

		if (username!=null) {			
			welcome.setText( getResources().getString(R.string.wizard_welcome_message, username) );
		} else {
			welcome.setText( getResources().getString(R.string.wizard_welcome_message, msisdn) );				
		}

		final LinearLayout login = (LinearLayout) mView.findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				fragmentActivity.loginUserPsw();
			}
		});
		
		this.nome = (TextView) mView.findViewById(R.id.nome);
		this.cognome = (TextView) mView.findViewById(R.id.cognome);
		this.stato = (TextView) mView.findViewById(R.id.stato);

		this.userPhoto = (ImageView) mView.findViewById(R.id.imagePhoto);

		this.apiName = this.prefs.getString("nome", "");
		this.apiSurname = this.prefs.getString("cognome", "");
		this.apiStatus = this.prefs.getString("status", "");
		this.apiPhotoUrl = this.prefs.getString("userPhotoUrl", "");

		this.userPhoto = ((ImageView) mView.findViewById(R.id.imagePhoto));
		this.userPhoto.setOnClickListener(fotoListener);

		// The profile user is built from preferences only when none exists yet, so values already
		// on the shared object are reused when the view is created again.
		FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();

		if(user==null){
			user = new FbUser(fragmentActivity, apiPhotoUrl);

			MediaPlayerSingleton.getInstance().setProfileUser(user);

			user.setFirst_name(this.apiName);
			user.setLast_name(this.apiSurname);
			user.setMessage(this.apiStatus);

			MediaPlayerSingleton.getInstance().setProfileUser(user);
		}

		// Empty values leave the field as the layout defines it, rather than clearing it.
		if(user.getFirst_name()!=null && user.getFirst_name().length()>0){
			this.nome.setText(user.getFirst_name());
		}

		if(user.getLast_name()!=null && user.getLast_name().length()>0){
			this.cognome.setText(user.getLast_name());
		}

		if(user.getMessage()!=null && user.getMessage().length()>0){
			this.stato.setText(user.getMessage());
		}

		// The target size comes from the layout params, because the view has not been measured yet
		// inside onCreateView.
		ViewGroup.LayoutParams pars = this.userPhoto.getLayoutParams();

		int pars_w = pars.width;
		int pars_h = pars.height;

		// The fragment registers before asking for the cover, so it stays registered when getCover
		// returns null and update can apply the bitmap later; if a cover is already available it
		// unregisters at once.
		if(user.getAvatar()==null) {

			GalleryImageSingleton.getInstance().addObserver(this);

			Drawable draw =  GalleryImageSingleton.getInstance().getCover(user.getAvatar_url());

			if (draw==null) {
				this.userPhoto.setImageResource(R.drawable.mycloud_avatar_image);
				// With no avatar URL at all, the default photo becomes the cover, while the view
				// keeps the placeholder resource.
				if (user.getAvatar_url() == null || user.getAvatar_url().trim().length() == 0) {
					user.setAvatar_cover(Utils.loadDefaultUserPhoto(getActivity().getApplicationContext()));
				}
			}		
			else {
				GalleryImageSingleton.getInstance().deleteObserver(this);

				// Assumes that the cover drawable is a BitmapDrawable.
				Bitmap bm = ((BitmapDrawable) draw).getBitmap();
				user.setAvatar_cover(bm);
				this.userPhoto.setImageBitmap(Utils.resizeBitmap(user.getAvatar_cover(),pars_w,pars_h));
			}			
		}
		else{
			this.userPhoto.setImageBitmap(Utils.resizeBitmap(user.getAvatar_cover(),pars_w,pars_h));
		}

		final Button button = (Button) mView.findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If getting the token throws, the error is logged, the duration stays 0 and the
				// save still goes ahead.
				int tokenDuration = 0;
				try {
					TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
					tokenDuration = (int) tokenInfo.getDuration();
				} catch (AuthenticationException e) {
					Utils.logError("Errore durante il reperimento del token", e);
				}
				saveData(tokenDuration);
			}
		});

		return mView;
	}

	/**
	 * Shows a two-item dialog; item 0 opens a gallery chooser and any other item opens the camera.
	 */
	private OnClickListener fotoListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String[] items = { WizardUserDataFragment.this.getString(R.string.uploadactivity_gallery_txt),
					WizardUserDataFragment.this.getString(R.string.uploadactivity_scatta_txt) };
			final AlertDialog.Builder builder = new AlertDialog.Builder(WizardUserDataFragment.this.fragmentActivity);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int item) {
					if (item == 0) {
						final Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent,
								WizardUserDataFragment.this.getString(R.string.uploadactivity_selectphoto_txt)),
								SELEZIONA_FOTO);
					} else {
						final Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full image into the fixed temp file, so the result
						// handler reads that file instead of the returned intent.
						intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImgFile()));
						startActivityForResult(intent, SCATTA_FOTO);
					}
				}
			});
			builder.setTitle(WizardUserDataFragment.this.getString(R.string.uploadactivity_selectphoto_txt));
			builder.show();
		}
	};

	/**
	 * Returns the same path every time, image.jpg in a .temp folder at the root of external
	 * storage, so each capture or copied pick overwrites the one before; the folder is created on
	 * first use.
	 */
	private File getTempImgFile() {
		File path =new File(Environment.getExternalStorageDirectory(), ".temp");
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "image.jpg");
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Fixes the view at its current measured pixel size with a 5 px left margin, so the
		// getWidth and getHeight values used as decode targets below stay stable.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(userPhoto.getWidth(), userPhoto.getHeight());
		lp.setMargins(5, 0, 0, 0);
		userPhoto.setLayoutParams(lp);
		try
		{
			// Only RESULT_OK is handled, so a cancelled pick leaves imagePath and fotoChanged
			// unchanged; any exception below is printed and swallowed.
			if (resultCode == Activity.RESULT_OK && requestCode == SCATTA_FOTO) {
				final File file = getTempImgFile();
				this.imagePath = file.getAbsolutePath();
				userPhoto.setImageBitmap(resizeCover(getBitmap(file.getAbsolutePath(), userPhoto.getWidth(), userPhoto.getHeight()), userPhoto.getWidth(), userPhoto.getHeight() ));
				this.fotoChanged = true;
			} else if (resultCode == Activity.RESULT_OK && requestCode == SELEZIONA_FOTO) {
				final Uri uri = data.getData();
				if (uri != null) {
					String imageFilePath="";
					Cursor cursor = null;
					try {
						// Resolves the content URI to a file path through the DATA column, when the
						// provider has it. The cursor is closed in finally even if reading fails.
						cursor = this.fragmentActivity.getContentResolver().query(
								uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
								null, null, null);
						// A column of -1 means there is no cursor or the provider lacks the DATA
						// column, and that leads to the copy fallback below.
						final int column = cursor == null ? -1 : cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA);
						if (column >= 0 && cursor.moveToFirst()) {
							imageFilePath = cursor.getString(column);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					// Without a path (a document or cloud provider) the picked image is copied
					// into the temp file, as a capture is.
					if (imageFilePath == null || imageFilePath.length() == 0) {
						final File temp = getTempImgFile();
						Utils.copy(this.fragmentActivity.getContentResolver().openInputStream(uri), temp);
						imageFilePath = temp.getAbsolutePath();
					}
					this.imagePath = imageFilePath;
					File file =  new File(imageFilePath);
					userPhoto.setImageBitmap(resizeCover(getBitmap(file.getAbsolutePath(), userPhoto.getWidth(), userPhoto.getHeight()), userPhoto.getWidth(), userPhoto.getHeight() ));
					this.fotoChanged = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no photo change, the page advances with no network call when all three trimmed fields
	 * are empty or all equal the stored values; for example, a stored name "Anna" matches a field
	 * holding " Anna ".
	 */
	private void saveData(final int tokenduration) {

		final String name = nome.getText().toString().trim();
		final String surname = cognome.getText().toString().trim();
		final String status = stato.getText().toString().trim();

		if ( ((name.length()==0 && surname.length()==0 && status.length()==0) && this.fotoChanged==false) ||
				((name.equals(this.apiName) && surname.equals(this.apiSurname) && status.equals(this.apiStatus)) && this.fotoChanged==false)
		) {

			this.fragmentActivity.nextPage();

		} else {

			String imagePathParam = null;
			String statusParam = null;

			// determino i valori veri da aggiornare
			try {
				final SharedPreferences prefs = getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

				String currImagePath = null;
				String currStatus = null;

				// The current avatar URL and status come from the shared profile user when it
				// exists, otherwise from preferences.
				final FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
				if (user!=null) {
					currImagePath = user.getAvatar_url();
					currStatus = user.getMessage();
				} else {
					currImagePath = prefs.getString("userPhotoUrl", "");
					currStatus = prefs.getString("status", "");
				}

				// A null imagePath makes equalsIgnoreCase false, so imagePathParam is that null,
				// meaning no image; the same path as the stored one also gives null. If the
				// current values are null, the call throws and the catch sends both values.
				if (currImagePath.equalsIgnoreCase(this.imagePath)) {
					imagePathParam = null;
				} else {
					imagePathParam = this.imagePath;
				}

				if (currStatus.equalsIgnoreCase(status)) {
					statusParam = null;
				} else {
					statusParam = status;
				}

			} catch (final Exception ex) {
				imagePathParam = this.imagePath;
				statusParam = status;
			}

			// Set before the progress dialog exists, so the cancel listener knows a request is
			// still running.
			this.isUpdating = true;

			// Name and surname are always passed; status and image path are null when unchanged.
			final UserDataUpdateTask task = new UserDataUpdateTask(responseHandler, fragmentActivity, statusParam, imagePathParam, null,name,surname);
			pd = ProgressDialog.show(fragmentActivity, "", getString(R.string.albumlistactivity_loading));
			pd.setCancelable(true);
			// A back press first asks for confirmation. "No" shows the progress dialog again, and
			// "Si" clears the flag, dismisses the dialog and cancels the task with interruption.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface arg0) {
					if (WizardUserDataFragment.this.isUpdating) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								WizardUserDataFragment.this.fragmentActivity);
						builder.setTitle("Attenzione")
						.setMessage(
								WizardUserDataFragment.this.getString(R.string.upload_cancel_txt))
								.setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										dialog.cancel();
										if (WizardUserDataFragment.this.pd!=null) {
											WizardUserDataFragment.this.pd.show();
										}
									}
								}).setPositiveButton("Si", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										dialog.cancel();
										WizardUserDataFragment.this.isUpdating = false;
										if (WizardUserDataFragment.this.pd!=null) {
											WizardUserDataFragment.this.pd.dismiss();
										}
										task.cancel(true);
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();

					}
				}
			});
			task.execute();
		}
	}

	/**
	 * Reply from UserDataUpdateTask: arg1 equal to 1 means success, and any other value shows
	 * msg.obj, read as a String, in an alert.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if ((WizardUserDataFragment.this.pd != null) && WizardUserDataFragment.this.pd.isShowing()) {
				WizardUserDataFragment.this.pd.dismiss();
			}
			WizardUserDataFragment.this.isUpdating = false;

			if (msg.arg1 == 1) {

				// The profile user is expected to be non-null here, because onCreateView creates
				// one when it is missing.
				FbUser user=MediaPlayerSingleton.getInstance().getProfileUser();

				String nome = WizardUserDataFragment.this.nome.getText().toString();
				// Each non-empty field is copied into the shared user and also set as the hint;
				// empty fields leave the user's old values in place.
				if(nome!=null && nome.length()>0){
					user.setFirst_name(nome);
					WizardUserDataFragment.this.nome.setHint(nome);
					WizardUserDataFragment.this.nome.setText(nome);
				}
				String cognome = WizardUserDataFragment.this.cognome.getText().toString();
				if(cognome!=null && cognome.length()>0){
					user.setLast_name(cognome);
					WizardUserDataFragment.this.cognome.setHint(cognome);
					WizardUserDataFragment.this.cognome.setText(cognome);
				}
				String stato = WizardUserDataFragment.this.stato.getText().toString();
				if(stato!=null && stato.length()>0){
					user.setMessage(stato);
					WizardUserDataFragment.this.stato.setHint(stato);
					WizardUserDataFragment.this.stato.setText(stato);
				}
				// imagePath is set by a gallery pick or a camera photo, and the stored avatar cover is
				// rebuilt from it.
				if (WizardUserDataFragment.this.imagePath!=null) {
					Utils.log("WizardUserDataFragment: creo l'avatar_cover dall'img caricata");
					// setBitmap decodes the picked file into a square cover sized for the screen
					// density.
					user.setAvatar_cover(setBitmap(WizardUserDataFragment.this.imagePath));
				}

				MediaPlayerSingleton.getInstance().setProfileUser(user);

				WizardUserDataFragment.this.fragmentActivity.nextPage();

			} else {

				final AlertDialog.Builder builder = new AlertDialog.Builder(WizardUserDataFragment.this.fragmentActivity);
				builder.setTitle("Attenzione").setMessage((String) msg.obj)
				.setPositiveButton("Ok", null);
				final AlertDialog alert = builder.create();
				alert.show();

			}
		}
	};


	@Override
	public void update(Observable observable, Object data) {
		// Notifications from MediaPlayerSingleton are ignored; any other source is treated as
		// GalleryImageSingleton delivering a GalleryImageBean.
		if (observable.getClass()!=MediaPlayerSingleton.class) {
			// Unregisters on the first such notification, even when its URL turns out not to be
			// this user's avatar.
			GalleryImageSingleton.getInstance().deleteObserver(this); 

			GalleryImageBean bean = (GalleryImageBean)data;

			BitmapDrawable draw = (BitmapDrawable)bean.getDrawable();
			Bitmap b = draw.getBitmap();

			FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();

			if (user!=null && bean.getUrl().equals(user.getAvatar_url())) {
				user.setAvatar_cover(b);

				ViewGroup.LayoutParams pars = this.userPhoto.getLayoutParams();

				int pars_w = pars.width;
				int pars_h = pars.height;

				this.userPhoto.setImageBitmap(Utils.resizeBitmap(user.getAvatar_cover(),pars_w,pars_h));
				Utils.log("user.getAvatar()-8");
			}
		}
	}

	/**
	 * Decodes in two passes: first only the bounds, then the pixels with a subsample factor, and
	 * finally resizes to the display size. For example, a 3000x2000 file shown at 200x200 gives a
	 * height ratio of 10 and a width ratio of 15, so inSampleSize is 15. Subsampling applies only
	 * when both ratios exceed 1. Any failure returns null.
	 */
	private Bitmap getBitmap(String imageFilePath, int displayW, int displayH) {
		Bitmap bitmap = null;
		Utils.log("UserDataActivity: getBitmap to W="+displayW+",H="+displayH);
		try {

			// Get the dimensions of the bitmap
			final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);

			Utils.log("getBitmap Orig: W="+bmpFactoryOptions.outWidth+" H="+bmpFactoryOptions.outHeight);

			int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) displayH);
			int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) displayW);

			Utils.log("HEIGHTRATIO "+heightRatio);
			Utils.log("WIDTHRATIO "+widthRatio);

			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			bmpFactoryOptions.inJustDecodeBounds = false;

			bitmap = TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			return Utils.resizeBitmap(bitmap, displayW, displayH);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Chooses a square target of 128, 256 or 512 from the screen density and the source size, then
	 * subsamples and resizes to it. For example, at density 2.0 a 600x400 image is not at least
	 * 512 on both sides, so the target is 256; the ratios are 3 and 2, so inSampleSize is 3. A
	 * density below 1.5 always gives 128.
	 */
	private Bitmap setBitmap(String imageFilePath) {
		Bitmap bitmap = null;
		Utils.log("UserDataActivity: setBitmap");
		try {
			final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			TimCloudBitmapFactory.decodeFile(imageFilePath,bmpFactoryOptions);

			int finalW = 128;
			int finalH = 128;

			if (Utils.density >= 2.0f)
			{
				if(bmpFactoryOptions.outWidth>=512 && bmpFactoryOptions.outHeight>=512){
					Utils.log("setBitmap(xhdpi)");
					finalW = 512;
					finalH = 512;
				}else if(bmpFactoryOptions.outWidth>=256 && bmpFactoryOptions.outHeight>=256){
					Utils.log("setBitmap(hdpi)");
					finalW = 256;
					finalH = 256;
				}else{
					Utils.log("setBitmap(mdpi or ldpi)");
					finalW = 128;
					finalH = 128;
				}
			}
			else if (Utils.density >= 1.5)
			{
				if(bmpFactoryOptions.outWidth>=256 && bmpFactoryOptions.outHeight>=256){
					Utils.log("setBitmap(hdpi)");
					finalW = 256;
					finalH = 256;
				}else{
					Utils.log("setBitmap(mdpi or ldpi)");
					finalW = 128;
					finalH = 128;
				}
			}
			else
			{
				Utils.log("setBitmap(mdpi or ldpi)");
				finalW = 128;
				finalH = 128;
			}

			int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) finalW);
			int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) finalH);

			Utils.log("UserDataActivity: setBitmap finalW "+finalW);
			Utils.log("UserDataActivity: setBitmap finalH "+finalH);

			if (heightRatio > 1 && widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio;
				}
			}

			bmpFactoryOptions.inJustDecodeBounds = false;
			bitmap = TimCloudBitmapFactory.decodeFile(imageFilePath, bmpFactoryOptions);
			return Utils.resizeBitmap(bitmap, finalW, finalH);

		} catch (Exception e) {
			Utils.log("UserDataActivity: setBitmap");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws the frame bitmap at its own size at the origin, then the picture inset by 6 px. For a
	 * width of 100, the picture is resized to 89 px wide (100 - 12 + 1) and drawn at x=6, so it
	 * covers columns 6 to 94.
	 */
	public Bitmap resizeCover(Bitmap bitmap,int width, int height) {

		// Bitmap per la cornice
		Bitmap back = TimCloudBitmapFactory.decodeResource(getResources(),R.drawable.thumbnail_bg);

		// Porto la bitmap alle dimensioni della cornice meno i soliti 6 di contorno
		int FRAME = 6;
		Bitmap pick = Utils.resizeBitmap(bitmap, width-2*FRAME+1, height-2*FRAME+1);

		// preparo la bitmap che conterrà il risultato
		Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// preparo alcuni oggetti che servono a disegnare
		Canvas kanvasi = new Canvas(finalBitmap);
		kanvasi.drawBitmap(back, 0f, 0f, null); // per prima disegno la cornice
		kanvasi.drawBitmap(pick, FRAME, FRAME, null); // sopra disegno l'immagine

		// The canvas bitmap is already width by height, so this scaling keeps the same size and
		// returns a new bitmap.
		return Bitmap.createScaledBitmap(finalBitmap, width, height, true);

	}

}
