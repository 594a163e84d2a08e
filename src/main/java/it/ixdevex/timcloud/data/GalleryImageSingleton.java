/*
 * Caches decoded cover images keyed by URL in a small insertion-ordered map, and fetches the ones
 * it lacks. getCover checks the memory map first, then the downloader's disk cache. If neither has
 * the image, it posts a download to the main thread and returns null. The downloader later calls
 * one of the listener methods, which decode the image, add it to the map and notify observers with
 * a GalleryImageBean holding the URL and the drawable, or null on failure. Callers must observe
 * the singleton to receive images that were not ready at once.
 */
package it.ixdevex.timcloud.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.DownloaderListenerInterface;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudDrawable;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicHeader;

public class GalleryImageSingleton extends Observable implements DownloaderListenerInterface{

	private static volatile GalleryImageSingleton instance = null;
	/**
	 * LinkedHashMap keeps insertion order, so the first entry iterated is the oldest one added;
	 * addToCache evicts that entry when the map is full.
	 */
	private Map<String, Drawable> coverList = Collections.synchronizedMap(new LinkedHashMap<String, Drawable>());	
	/**
	 * Capacity counted in entries, not bytes: 8 below API 11, otherwise 10.
	 */
	private int cacheSize;

	protected GalleryImageSingleton() {
		
		if (Build.VERSION.SDK_INT < 11){
			cacheSize = 8;
		} else {
			cacheSize = 10;
		}

	}

	public static GalleryImageSingleton getInstance() {

		// Double-checked locking; the volatile field lets the unlocked first check see a fully
		// built instance.
		if (instance == null) {
			synchronized (GalleryImageSingleton.class){
				if (instance == null) {
					instance = new GalleryImageSingleton();
				}
			}
		}
		return instance;
	}

	private Drawable getExistingCover(String fileName){
		if (fileName == "" || fileName == null){
			return null;
		}
		return coverList.get(fileName);
	}

	public void clearImageCache(){
		coverList.clear();
	}
	
	public Drawable getCover(final String url){

		Drawable d = null;
		// A null, empty or whitespace-only URL returns null without starting any download.
		if(url==null||url.trim().length()<=0){
			return null;
		}
		d = getExistingCover(url);

		if(d==null){

			try{
				//retrieve cache archive from 'cache' folder, not from "fileDirectory"
				File fileContent = DownloadManager.getContentFromCacheNullIfAny(url);
				// A null file means no copy on disk; a decode exception is swallowed, leaving d
				// null, so a download is started instead.
				if(fileContent==null){

					d = null;

				}else{
					d = TimCloudDrawable.createFromPath(fileContent.getAbsolutePath());					

				}

			}catch(Exception e){

			}

			if(d==null){

				//download cover
				try{
					final Header[] headers=new Header[]{
							new BasicHeader("Accept", "image/*")
					};
					// getCover returns null right away; the image arrives later through
					// downloadFinished and the observers.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							try{
								DownloadManager.downloadAndCache(url, headers, null, GalleryImageSingleton.this);
							}catch(Exception e){
								e.printStackTrace();
							}

						}
					});
				}catch(Exception e){}
				
			}else{
				// A disk hit is put into the memory map but observers are not notified, since the
				// caller already has the drawable.
				addToCache(url,d);
			}
		}

		return d;

	}

	/**
	 * Always returns null.
	 */
	public Drawable getDefaultCoverBitmap(){
		return null;
	}

	//restituisce il Path del file salvato in cache, rinominato con estensione .jpg
	public String getFilePath(String url){
		try{
			File fileContent = DownloadManager.getContentFromCacheNullIfAny(url);
			if(fileContent!=null){
				String filePath = fileContent.getAbsolutePath();
	
				// Returns the path with the new extension; returns null when the URL has no cached
				// file or any exception is thrown.
				File image = new File(filePath.replaceAll(".cah", ".jpg"));
				fileContent.renameTo(image);
	
				return image.getAbsolutePath();							
			}
		}catch(Exception e){			
		}

		return null;
	}

	private void addToCache(String filePath, Drawable d){

		try{
			if(filePath!=null&&d!=null){

				// Only a BitmapDrawable can be cached; any other type throws here, is caught
				// below, and the image is simply left out of the map.
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				int size = b.getRowBytes()*b.getHeight();
				Utils.log("#GalleryImageSingleton: drawable size="+size);

				// Example: a 320x320 ARGB_8888 bitmap is 1280 row bytes x 320 = 409,600 bytes,
				// exactly 100*4096, so it is still cached; one more row would exclude it.
				if(size<=100*4096){
					// At most one entry is evicted per insert, and only when the size equals
					// capacity, even if the key being put is already present.
					if(coverList.size()==cacheSize){
						Set<?> set = coverList.entrySet();
						// Iterating a synchronizedMap view requires holding the map's own lock.
						synchronized (coverList) {
							Iterator<?> i = set.iterator();
							String key = null;
							if(i.hasNext()){
								Map.Entry<?,?> me = (Map.Entry<?, ?>)i.next();
								key = (String) me.getKey();						
							}
	
							coverList.remove(key);
						}
					}

					coverList.put(filePath, d);
					System.gc();

					Utils.logz("nr of imgs in cahche:"+coverList.size());
				
				}
			}
		}catch(Exception e){
		}

	}

	/**
	 * Same effect as clearImageCache.
	 */
	public void cleanAll(){
		coverList.clear();
	}

	@Override
	public void networkError(String url) {
		Utils.log("networkError url:"+url);
		try{
			// notifyObservers does nothing unless setChanged was called first; a null drawable
			// tells observers the download failed.
			setChanged();
			notifyObservers(new GalleryImageBean(url, null));
		}catch(Exception e){}
	}

	@Override
	public void downloadFailed(String url) {
		Utils.log("downloadFailed url:"+url);
		try{
			setChanged();
			notifyObservers(new GalleryImageBean(url, null));
		}catch(Exception e){}
	}

	@Override
	public void bytesArrived(String fileName, long total) {

	}

	@Override
	public void downloadFinished(String url, String fileName) {
		Utils.log("downloadFinished url:"+url+" - fileName:"+fileName);
		Drawable uiImg = null;
		try{
			uiImg=TimCloudDrawable.createFromPath(fileName);
			Utils.log("get drawable for fileName:"+fileName);
			// The success notification below is sent even if addToCache skipped the image, for
			// example for size.
			addToCache(url, uiImg);
		}catch(Exception e){
			try{
				setChanged();
				notifyObservers(new GalleryImageBean(url, null));
				Utils.log("notify ko");
			}catch(Exception e2){}

			return;
		}

		try{
			setChanged();
			notifyObservers(new GalleryImageBean(url, uiImg));
			Utils.log("notify ok drawable:"+uiImg);
		}catch(Exception e2){}

	}

	@Override
	public void downloadSuccess(Header[] headers) {
	}

	@Override
	public void downloadFinished(String url, HttpResponse httpResponse) {

		// A missing Content-Type, or one that does not start with "image" (case-insensitive), is
		// reported to observers as a failure.
		Header h = httpResponse.getFirstHeader("Content-Type");
		InputStream in = null;
		if(h!=null){
			String contentType=h.getValue();
			if(contentType.toLowerCase().startsWith("image")){

				Drawable uiImg = null;

				try{
					// BufferedHttpEntity reads the whole response body into memory before it is
					// decoded.
					BufferedHttpEntity httpEntity=new BufferedHttpEntity(httpResponse.getEntity());
					in = httpEntity.getContent();
					
					uiImg = TimCloudDrawable.createFromStream(in, "src Name");
					addToCache(url, uiImg);
				}catch(Exception e){
					try{
						setChanged();
						notifyObservers(new GalleryImageBean(url, null));
					}catch(Exception e2){}

					return;
				} finally {
					try {
						in.close();
					} catch(Exception e){}
				}

				try{
					setChanged();
					notifyObservers(new GalleryImageBean(url, uiImg));
				}catch(Exception e2){
					return;
				}

			}else{
				try{
					setChanged();
					notifyObservers(new GalleryImageBean(url, null));
				}catch(Exception e){}
			}
		}else{
			try{
				setChanged();
				notifyObservers(new GalleryImageBean(url, null));
			}catch(Exception e){}
		}
	}

}
