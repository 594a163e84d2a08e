/*
 * Runs the first-login screen after mobile-network sign-in and offers two ways forward. One path
 * is the login link, which runs LoginChoseTask and passes the returned auth code to LoginActivity.
 * The other is the button, which authenticates by mobile number and then calls saveDataListener.
 * saveDataListener either opens the main screen at once or sends the entered profile data through
 * UserDataUpdateTask, and responseHandler handles the reply. A photo picked from the gallery or
 * taken with the camera comes back through onActivityResult, which previews it and stores its path
 * in imagePath for saveDataListener. The fields pd, isUpdating and tokenduration are shared across
 * these callbacks.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;
import it.ixdevex.timcloud.task.LoginChoseTask;
import it.ixdevex.timcloud.task.UserDataUpdateTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;

public class FirstLogin3GActivity extends ActionBarActivity {

	private WizardPrefActivity fragmentActivity;
	/**
	 * Request code for the gallery chooser; onActivityResult compares requestCode against it and
	 * against SCATTA_FOTO.
	 */
	private static int SELEZIONA_FOTO = 0;
	private static int SCATTA_FOTO = 1;
	/**
	 * One progress dialog shared by the button handler, the auth listener, saveDataListener and
	 * responseHandler, so each checks isShowing before dismissing; saveDataListener replaces it
	 * with a cancelable one.
	 */
	private ProgressDialog pd;
	private TextView nome, cognome, stato;
	private ImageView userPhoto;
	/**
	 * imagePath stays null until a photo is chosen, and saveDataListener treats null as "no
	 * photo". nonce is read from timcloud_prefs with an empty default.
	 */
	private String imagePath, nonce;
	/**
	 * True only while UserDataUpdateTask is running; the cancel listener asks for confirmation
	 * only when it is set, and responseHandler or a confirmed cancel clears it.
	 */
	private boolean isUpdating=false;
	/**
	 * Token lifetime narrowed to int from TokenInfo.getDuration(), forwarded to the next screen as
	 * the "tokenDuration" extra.
	 */
	private int tokenduration;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Carica UI da xml
		setContentView(R.layout.wizard_userdata);

		String msisdn = getIntent().getStringExtra("msisdn");

		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("timcloud_prefs", 0);
		// An empty stored value counts as not accepted, so the disclaimer is opened with request
		// code 100. The call does not block, so the rest of onCreate still builds this screen
		// underneath.
		String discAccepted = prefs.getString("disclaimer_v3", "");
		nonce = prefs.getString("nonce", "");
		if (discAccepted.equals("") || discAccepted == null) {
			Intent intent = new Intent(this, LoginDisclaimer.class);
			startActivityForResult(intent, 100);
		}

		TextView welcome = (TextView) findViewById(R.id.welcome_message);
		welcome.setText(getResources().getString(R.string.wizard_welcome_message,msisdn));

		LinearLayout login = (LinearLayout) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Built inside a click, so it binds to the main thread's Looper. It stores
				// message.obj as "authCode", commits synchronously before starting LoginActivity,
				// then finishes so Back does not return here.
				final Handler userIdentHandlerForTypeAuth = new Handler() {
					@Override
					public void handleMessage(Message message) {
						SharedPreferences prefs = getApplicationContext()
								.getSharedPreferences("timcloud_prefs", 0);
						SharedPreferences.Editor editorCode = prefs.edit();
						editorCode.putString("authCode",(String) message.obj);
						editorCode.commit();
						startActivity(new Intent(FirstLogin3GActivity.this,LoginActivity.class));
						finish();
					}
				};

				// onClick already runs on the UI thread, so runOnUiThread runs this Runnable
				// immediately rather than posting it.
				FirstLogin3GActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						LoginChoseTask loginChoseTask = new LoginChoseTask(
								userIdentHandlerForTypeAuth,
								FirstLogin3GActivity.this.getApplicationContext(), true);
						loginChoseTask.execute();
					}
				});
			}
		});

		nome = (TextView) findViewById(R.id.nome);
		cognome = (TextView) findViewById(R.id.cognome);
		stato = (TextView) findViewById(R.id.stato);
		userPhoto = (ImageView) findViewById(R.id.imagePhoto);
		// fotoListener is a field initializer, so it is already set before onCreate runs.
		userPhoto.setOnClickListener(fotoListener);

		Button button = (Button) findViewById(R.id.button);
		 prefs.getString("nonce", "");


		 button.setOnClickListener(new OnClickListener() {
		 @Override
		 public void onClick(View v) {
		 // This four-argument ProgressDialog.show is not cancelable, so the spinner stays until
		 // one of the result paths dismisses it.
		 pd = ProgressDialog.show(FirstLogin3GActivity.this, "",
		 getString(R.string.loginactivity_richiesta_in_corso), true);
		
		
		 AuthenticationListener authListener = new AuthenticationListener() {
				
				@Override
				public void onAuthenticationResult(AthenticationResult result) {
					// dismiss progress dialog
					if (pd != null && pd.isShowing())
						pd.dismiss();
					
					// The spinner has already been dismissed, so either branch leaves the screen
					// free. On success the duration is saved in the field and saveDataListener may
					// open a new dialog.
					if (result.isSuccess()) {
						Utils.log("FirstLogin3GActivity: UserIdentification ok");
						TokenInfo tokenInfo = result.getResult();
						tokenduration = (int) tokenInfo.getDuration();
						saveDataListener(tokenduration);
								
					} else {
						AuthenticationException authException = result.getError();
						
						Utils.log("FirstLogin3GActivity: UserIdentification ok res:"+authException.getErrorCode());
						AlertDialog.Builder builder = new AlertDialog.Builder(FirstLogin3GActivity.this);
						builder.setTitle("Attenzione")
							.setMessage(authException.getMessage())
							.setPositiveButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.show();
						
					}					
				}
			};
		
		// Failures can arrive two ways: asynchronously through authListener, or synchronously as
		// this exception. Both dismiss the spinner and show the same alert built from the
		// exception message.
		try {
				AuthenticationProxy.getInstance().mobileNumberAuthentication(authListener);				
			} catch (AuthenticationException authException) {
				Utils.logError("Errore nel reperimento del token", authException);
				
				//dismiss progress dialog
				if (pd != null && pd.isShowing())
					pd.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(FirstLogin3GActivity.this);
				builder.setTitle("Attenzione")
					.setMessage(authException.getMessage())
					.setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		 }
		 });

	}

	/**
	 * L'utente ha selezionato il pulsante foto
	 */
	private OnClickListener fotoListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The order of items fixes the index: 0 opens the gallery, any other index opens the
			// camera.
			String[] items = { getString(R.string.uploadactivity_gallery_txt),
					getString(R.string.uploadactivity_scatta_txt) };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FirstLogin3GActivity.this);
			builder.setItems(items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (0 == item) {

								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(
										Intent.createChooser(
												intent,
												getString(R.string.uploadactivity_selectphoto_txt)),
										SELEZIONA_FOTO);
							} else {
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// With EXTRA_OUTPUT the camera writes the full image to the temp
								// file and may return no data; onActivityResult reads the same
								// file back through getTempImgFile.
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(getTempImgFile()));
								startActivityForResult(intent, SCATTA_FOTO);

							}
						}
					});
			builder.setTitle(getString(R.string.uploadactivity_selectphoto_txt));
			builder.show();
		}
	};

	/**
	 * Returns ".temp/image.jpg" under the external storage root, creating the directory if it is
	 * missing. The mkdir result is ignored, and the fixed name means each capture overwrites the
	 * previous one.
	 */
	private File getTempImgFile() {
		File temp = null;
		temp = new File(Environment.getExternalStorageDirectory(), ".temp");
		if (!temp.exists())
			temp.mkdir();
		temp = new File(temp, "image.jpg");
		return temp;
	}

	/**
	 * Handles the UserDataUpdateTask reply. arg1 == 1 opens TIMCloudActivity on tablets or TabApp
	 * otherwise, passing tokenduration. Any other value shows message.obj as the alert text.
	 * isUpdating is cleared first, so a late cancel of the dialog does not prompt.
	 */
	private Handler responseHandler = new Handler() {
		/** Gesto il risultato del salvataggio delle info utente */
		public void handleMessage(Message message) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			isUpdating = false;
			if (message.arg1 == 1) {
				if(Utils.isTablet(getApplicationContext())){
					// Se la richiesta è andata a buon fine passo alla galleria
					Intent intent = new Intent(FirstLogin3GActivity.this, TIMCloudActivity.class);
					intent.putExtra("tokenDuration", tokenduration);
					startActivity(intent);
				} else {
					Intent intent = new Intent(FirstLogin3GActivity.this, TabApp.class);
					intent.putExtra("tokenDuration", tokenduration);
					startActivity(intent);
				}
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FirstLogin3GActivity.this);
				builder.setTitle("Attenzione")
						.setMessage((String) message.obj)
						.setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	/** Ritorna della selezione/cattura della foto */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 100 closes this activity. Every other result, including a cancelled
		// pick, still resets the photo's layout below.
		if (resultCode == 100) {
			finish();
		} else {

			// Pins the ImageView to its current measured size with a 5-pixel left margin, so the
			// new bitmap does not resize the view.
			LayoutParams lp = new LinearLayout.LayoutParams(
					userPhoto.getWidth(), userPhoto.getHeight());
			lp.setMargins(5, 0, 0, 0);
			userPhoto.setLayoutParams(lp);
			try {
				if (resultCode == RESULT_OK && requestCode == SCATTA_FOTO) {// Cattura
					File imageFile = getTempImgFile();

					BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
					bmpOpts.outHeight = userPhoto.getHeight();
					bmpOpts.outWidth = userPhoto.getWidth();
					bmpOpts.inScaled = false;
					// inSampleSize 2 asks for half width and height: for example, 3264x2448 is
					// requested as 1632x1224. Utils.resizeBitmap then brings the result to 81x81.
					bmpOpts.inSampleSize = 2;

					Bitmap b = TimCloudBitmapFactory
							.decodeFile(imageFile.getAbsolutePath(), bmpOpts);

					// The EXIF orientation is read only for the log; the preview shows the bitmap
					// as decoded.
					ExifInterface exif = new ExifInterface(
							imageFile.getAbsolutePath());
					String exifData = exif
							.getAttribute(ExifInterface.TAG_ORIENTATION);
					Utils.log("Exif data = " + exifData);
					Bitmap img = Utils.resizeBitmap(b, 81, 81);
					userPhoto.setImageBitmap(img);
					imagePath = imageFile.getAbsolutePath();

					// Returning here keeps the gallery branch from running for a camera result.
					return;
				}

				if (resultCode == RESULT_OK && requestCode==SELEZIONA_FOTO){// Seleziona
					// The content URI is resolved to a file path through the MediaStore DATA
					// column. imagePath is set before decoding, so it keeps the path even if
					// decoding throws.
					Uri _uri = data.getData();
					if (_uri != null) {

						Cursor cursor = null;
						try {
							String[] proj = { MediaStore.Images.Media.DATA };
							cursor = getContentResolver().query(_uri, proj, null, null, null);
							cursor.moveToFirst();
							imagePath = cursor.getString(0);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

						File imageFile = new File(imagePath);

						BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
						bmpOpts.outHeight = userPhoto.getHeight();
						bmpOpts.outWidth = userPhoto.getWidth();
						bmpOpts.inScaled = false;
						bmpOpts.inSampleSize = 2;

						Bitmap b = TimCloudBitmapFactory.decodeFile(
								imageFile.getAbsolutePath(), bmpOpts);

						Bitmap img = Utils.resizeBitmap(b, 81, 81);
						userPhoto.setImageBitmap(img);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Salva i dati modificati */
	private void saveDataListener(int tokenduration) {

		// nome, cognome and stato are trimmed, so whitespace-only input counts as empty. If all
		// three are empty and there is no photo, no request is sent and the main screen opens at
		// once.
		String n = nome.getText().toString().trim();
		String c = cognome.getText().toString().trim();
		String mood = stato.getText().toString().trim();

		// Verifico che almeno un campo sia stato specificato prima di
		// contattaare il server
		if (n.length() == 0 && c.length() == 0 && mood.length() == 0
				&& imagePath == null) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			// Chooses the same destination as responseHandler: TIMCloudActivity on tablets and
			// TabApp otherwise, both with the token duration.
			if(Utils.isTablet(getApplicationContext())){
				Intent intent = new Intent(FirstLogin3GActivity.this, TIMCloudActivity.class);
				intent.putExtra("tokenDuration", tokenduration);
				startActivity(intent);
			} else {
				Intent intent = new Intent(FirstLogin3GActivity.this, TabApp.class);
				intent.putExtra("tokenDuration", tokenduration);
				startActivity(intent);
			}
			finish();
		} else {
			// Set before the dialog exists, so a cancel at any point during the update triggers
			// the confirmation.
			isUpdating = true;

			final UserDataUpdateTask task = new UserDataUpdateTask(
					responseHandler, getApplicationContext(), mood, imagePath,
					null, n, c);
			pd = ProgressDialog
					.show(this, "",
							getString(R.string.albumlistactivity_loading));
			// Back cancels the dialog and onCancel asks for confirmation. "No" shows pd again.
			// "Si" clears isUpdating, dismisses pd and calls task.cancel(true), so responseHandler
			// may never run.
			pd.setCancelable(true);
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if(isUpdating){
					AlertDialog.Builder builder = new AlertDialog.Builder(FirstLogin3GActivity.this);
					builder.setTitle("Attenzione").setMessage(getString(R.string.upload_cancel_txt))
						.setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								if (pd != null)
									pd.show();
							}
						}).setPositiveButton("Si", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								isUpdating = false;
								if (pd != null)
									pd.dismiss();
								task.cancel(true);
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
					}
				}
			});
			// Started only after the cancel listener is attached, so a cancel is handled from the
			// first moment.
			task.execute();
		}
	}
}
