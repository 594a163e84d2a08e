/*
 * Launched from a widget with an "op" extra, it starts the camera for a photo or the recorder for
 * a video, then uploads the captured file through UploadTask and closes. A photo is written to a
 * fixed temporary file whose path is known before capture. A video's path is read from the media
 * store through the content URI the recorder returns. If a saved Facebook session is valid, a
 * yes/no dialog is shown before uploading, and the resulting flag sets the publish option and the
 * visibility passed to the upload. The upload reports back through a Handler that shows a toast
 * and finishes the activity.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.Facebook;

import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;

/**
 * Activity lanciata dal widget.<br>
 * Invoca l'activity della fotocamera, registratore video e recupera il file salvato in memoria.<br>
 * Chiede all'utente se pubblicare sul profilo facebook.<br>
 * Effettua l'upload del file e infine si chiude.<br>
 * 
 *
 */
public class WidgetUploadActivity extends ManagedActivity 
{
	/**
	 * Set by the Facebook dialog's buttons and read back by getFbPublishPermition.
	 */
	private boolean fbPermission;
	
	/**
	 * These codes serve both as "op" values from the widget and as request codes for
	 * startActivityForResult, so onActivityResult can match the result to the request.
	 */
	public static final int SCATTA_FOTO_CODE 	= 0;
	public static final int VIDEO_REGISTER_CODE = 1;
	public static final int AUDIO_REGISTER_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_upload);

		// -1 is the default when the extra is missing.
		final int op = getIntent().getIntExtra("op", -1);
		Utils.log("extra axtivity:"+op);
		Utils.log("extra axtivity:"+getIntent().getFlags());
		if(op == SCATTA_FOTO_CODE)
		{
			Utils.log("Dal widget - scatta foto");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to this file instead of returning it in the result
			// intent; onActivityResult reads the same path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImgFile()) );
			startActivityForResult(intent, SCATTA_FOTO_CODE);
		}
		else if(op == VIDEO_REGISTER_CODE)
		{
			Utils.log("Dal widget - registra video");
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			startActivityForResult(intent, VIDEO_REGISTER_CODE);
		}
		else if(op == AUDIO_REGISTER_CODE)
		{
			// No recorder is started for audio; the activity just closes.
			Utils.log("Dal widget - registra audio");
			finish();
		}

		if(op == -1)
		{
			Utils.log("Dal widget - non ho capito");
			finish();
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled or failed capture, or an unknown request code, falls to the final else and
		// closes the activity.
		if(resultCode == RESULT_OK && requestCode == SCATTA_FOTO_CODE)
		{
			// Ricevo internamente un evento intercettabile dal mio handler, così
			// posso effettuare poi le modifiche grafiche
			Handler uploadHandler = new Handler()
			{
				// arg1 of 1 means success. Any other value is an error, whose text is msg.obj when
				// it is a non-null String and a default otherwise. In both cases the activity then
				// finishes.
				public void handleMessage(Message msg)
				{
					switch(msg.arg1)
					{
						case 1:
							Utils.log(">>>> upload ok");
							Toast.makeText(getApplicationContext(),"Upload terminato con successo", Toast.LENGTH_LONG).show();
							break;
						default:
							Utils.log(">>>> errore upload");
							String msgTxt = "Errore upload file";
							if((String)msg.obj!=null)
								msgTxt = (String)msg.obj;
							Toast.makeText(getApplicationContext(),msgTxt, Toast.LENGTH_LONG).show();
							break;

					}
					WidgetUploadActivity.this.finish();
				}
			};
			
			// avvio l'upload del file in un thread separato
			File file = getTempImgFile();
			// vis becomes "F" when publishing was accepted and stays "A" otherwise; the video
			// branch uses the same pair.
			boolean publish = getFbPublishPermition();
			String vis = "A";
			if(publish)
				vis = "F";
			
			// "i" is passed for the photo upload. execute starts the task, which reports its
			// result to uploadHandler.
			UploadTask uploadMe = new UploadTask(uploadHandler,  this,  getApplicationContext(), file.getPath(), null, "i", publish, null, null, null, vis);
			uploadMe.execute();
		}
		else if(resultCode == RESULT_OK && requestCode == VIDEO_REGISTER_CODE)
		{
			Handler uploadHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					switch(msg.arg1)
					{
					case 1:
						Utils.log(">>>> upload ok");
						Toast.makeText(getApplicationContext(),getString(R.string.widgetuploadactivity_upload_ok), Toast.LENGTH_LONG).show();
						break;
					default:
						Utils.log(">>>> errore upload");
						String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
						if((String)msg.obj!=null)
							msgTxt = (String)msg.obj;
						Toast.makeText(getApplicationContext(),msgTxt, Toast.LENGTH_LONG).show();
						break;

					}
					WidgetUploadActivity.this.finish();
				}
			};

			/*
			 * il path è in data.getData
			 */
			Uri _uri = data.getData();
			if (_uri != null) 
			{
				Cursor cursor = null;
				String imageFilePath;

				try 
				{
					// The returned URI points into the media store, whose DATA column holds the
					// recorded video's file path.
					cursor = getContentResolver().query(_uri, new String[] { android.provider.MediaStore.Video.VideoColumns.DATA },null, null, null);
					cursor.moveToFirst();
					imageFilePath = cursor.getString(0);
				} 
				finally 
				{
				    // Closed in finally, so the cursor is released even when the lookup throws.
				    if (cursor != null)
					{
				        cursor.close();
				    }
				}


			
				File file = new File(imageFilePath);
				boolean publish = getFbPublishPermition();
				String vis = "A";
				if(publish)
					vis = "F";
				
				// Same call as for photos, but with the resolved video path and "v".
				UploadTask uploadMe = new UploadTask(uploadHandler,  this,  getApplicationContext(), imageFilePath, null, "v", publish, null, null, null, vis);
				uploadMe.execute();
			}
		}
		else
			finish();
	}

	/**
	 * Resolves a media-store content URI to a file path through the DATA column.
	 * getColumnIndexOrThrow throws if that column is missing.
	 */
	public String getRealPathFromURI(Uri contentUri) 
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		String result;
		try 
		{
			cursor = getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		return result;
	}

	private File getTempImgFile()
	{
		// A hidden ".temp" directory in external storage, created on first use. The file name is
		// fixed, so each photo overwrites the previous one.
		File path = new File(Environment.getExternalStorageDirectory(), ".temp");
		if(!path.exists())
			path.mkdir();
		return new File(path,"image.jpg");
	}
	
	private boolean getFbPublishPermition()
	{
		// controllo se vuole pubblicare il post
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Loads the stored Facebook session into the client. Without a valid session the method
		// returns false and no dialog appears.
		SessionStore.restore(mFacebook, getApplicationContext());
		if (mFacebook.isSessionValid()) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Facebook")
					.setMessage("Vuoi pubblicare questo file nel tuo profilo facebook?")
					.setCancelable(true)
					.setNegativeButton("No",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id)
						{
							dialog.cancel();
							fbPermission = false;
						}
					})
					.setPositiveButton("Si", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int id) 
						{
							dialog.cancel();
							fbPermission = true;
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			// show does not block, so this returns fbPermission as it stands when the dialog
			// appears. A button press updates the field afterwards.
			return fbPermission;
		}
		else
			return false;
	}
}
