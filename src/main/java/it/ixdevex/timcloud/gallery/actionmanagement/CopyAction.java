/*
 * Exports one gallery image into a public folder on the device. doLocalAction downloads the image
 * through ImageFetcher with this object as listener, imageRetrieved writes the bitmap as a JPEG
 * file, and a media-scanner broadcast makes the file visible to other apps. No remote call is
 * made, so execute() starts the download synchronously and reports a null Result to ActionManager
 * at once. The copy outcome reaches the user only as a toast or an error dialog.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.util.ImageFetcher;
import it.ixdevex.timcloud.gallery.util.ImageWorker;
import it.ixdevex.timcloud.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CopyAction extends Action implements ImageWorker.IDownloadFetcherListener {
 
	public static final String TAG = CopyAction.class.getSimpleName();
	
	private WeakReference<Context> mContextRef;
	private String mFileName;
	private FileElem mElem;
	
	public CopyAction(Context c, FileElem elem, String fileName){
		mContextRef = new WeakReference<Context>(c);
		mFileName = fileName;
		mElem = elem;
		actionTypeCode=EXPORT_ACTION_CODE;
		if(mElem!=null)
				Utils.log(ACTION_TAG,TAG+"FileElem: "+(mElem.getContentNumber()==null?"":mElem.getContentNumber())+
					  "filename: "+fileName);
	}
	
	@Override
	public boolean doRemoteAction() {
		return false;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log(ACTION_TAG, TAG + " - doLocalAction()");

		// The context is cast to Activity to read the screen size, so it must be an Activity.
		Context context=mContextRef.get();
		if(context!=null){		
			DisplayMetrics metris = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metris);
			int height = metris.heightPixels;
			int width = metris.widthPixels;
			// The download size is half the longer screen side; for example, 1080x1920 gives
			// 1920/2 = 960.
			int size = height > width ? height : width;
			size/=2;
			ImageFetcher imageFetcher= new ImageFetcher(context,size,this);
			imageFetcher.useImageCache(context);
			imageFetcher.downloadImage(mElem);
		}
		return null;
	}

	@Override
	public void imageRetrieved(Bitmap bitmap) {
		Context context=mContextRef.get();
		if(context!=null){		
			// addImageToGallery returns true on failure, and in that case it has already shown the
			// error dialog.
			boolean error = addImageToGallery(context,bitmap,mFileName);
		
			if(!error){
				Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Copia effettuata");
				Toast.makeText(context, "Copia effettuata", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	@Override
	public void errorImageDownload() {
		Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> Download dell'immagine da copiare."+
							  " FileElem: "+mElem.getContentNumber()+"filename: "+mFileName);
	
		Context context=mContextRef.get();
		if(context!=null){
			String messaggioErrore=context.getString(R.string.generic_operation_not_complete);
			ActionManager.showError(context,messaggioErrore);
		}

	}
	
	@Override
	public void doInvalidate(Context c) {
		// non ho bisogno di invalidare niente in questa action
	}
	
	
	/**
	 * Uses the app-named folder under external storage when an SD card is detected, otherwise a
	 * root-level folder of the same name. Writes the file there and asks the media scanner to
	 * index it; returns true on any failure.
	 */
	private boolean addImageToGallery(Context context,Bitmap bitmap, String name) {
		
		String dirContents=Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
								+ context.getString(R.string.app_name) + "/";
		String dirContentsNoSD="/" + context.getString(R.string.app_name) + "/";
		
		File dirFile=null;
		if(it.ixdevex.downloader.util.Utils.isSdPresent(false))
			dirFile=new File(dirContents);
		else
			dirFile=new File(dirContentsNoSD);
			
			
		boolean error=false;
			
        if(!dirFile.exists()) {
        	// mkdir creates only the last path segment, and its result is not checked; a missing
        	// folder shows up as an exception from copyFile.
        	dirFile.mkdir();
        }

        File file = null;
        try {
            file = copyFile(bitmap, name,dirFile);
            
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	    Uri contentUri = Uri.fromFile(file);
    	    mediaScanIntent.setData(contentUri);
    	    context.sendBroadcast(mediaScanIntent);
            
        } catch (Exception e) {
        	error=true;
        }
       
        if(error)
        {
            Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> Copia non effettuata");
            String messaggioErrore=context.getString(R.string.generic_operation_not_complete);
            if(context!=null)
            	ActionManager.showError(context,messaggioErrore);
         }
		
        return error;
	}
	
	/**
	 * Encodes the whole bitmap in memory at JPEG quality 100, then writes it to name plus .jpg in
	 * baseDirectory. An existing file with that name is overwritten, because FileOutputStream
	 * truncates it.
	 */
	private File copyFile(Bitmap bitmap,String name, File baseDirectory) throws IOException, FileNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File f = new File(baseDirectory.getAbsolutePath() + "/" + name + ".jpg");

        f.createNewFile();
        FileOutputStream fo = new FileOutputStream(f);
        if(fo!=null)
        {
        	fo.write(bytes.toByteArray());

        	fo.close();
        }
        return f;
        
    }
	
	private static class SDCardScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		 	private MediaScannerConnection connection;
		 	private String path;
		 	private Context context;
		 
		 	public SDCardScannerClient(String path, Context c) {
		 		this.path=path;
		 		this.context = c;
		 	}
		 
		 	public void setConnection(MediaScannerConnection connection) {
		 		this.connection=connection;
		 	}
		 
		 	public void onMediaScannerConnected() {
		 		try{
		 		connection.scanFile(path, "image/*");
		 		}catch(Exception e){
		 			Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> problema memoria sd");
		 			if(context!=null)
		 				ActionManager.showError(context,context.getString(R.string.generic_operation_not_complete));
		 		}
		 	}
		 
		 	public void onScanCompleted(String path, Uri uri) {
		 		connection.disconnect();
		 	} 
	}
	
}
