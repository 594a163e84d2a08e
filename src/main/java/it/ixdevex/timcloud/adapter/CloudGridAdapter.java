/*
 * Drives a fixed grid of four media cells for either a friend's page or the user's own cloud,
 * depending on which constructor ran: images, video, audio and documents at positions 0 to 3.
 * setData splits incoming rows into per-cell lists in thumbData, which each CloudHomeView receives
 * when getView builds it, and keeps the remaining rows in forMeList. As a GalleryImageSingleton
 * observer, update receives downloaded images and matches each by URL against urlList to find its
 * view in viewList. It paints a composed thumbnail and, once all four URL slots are empty, stops
 * observing and asks the host to rebuild its grid.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.fragment.MyCloudFragment;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CloudHomeView;
import it.ixdevex.timcloud.view.UpdatableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CloudGridAdapter extends BaseAdapter implements Observer {

	/**
	 * Host when built from a friend activity, and null otherwise; the resize helpers test fragment
	 * against null to decide which host supplies resources.
	 */
	SingleFriendActivity friends;
	LayoutInflater inflater;
	private final String TAG = "CloudGridAdapter";
		
	/**
	 * Half the display width, taken once in either constructor.
	 */
	int width;
	/**
	 * True routes clicks and updateGrid calls to friends, and false routes them to fragment.
	 */
	boolean isFriendGrid;
	/**
	 * Host when built from MyCloudFragment; its activity supplies the inflater, the window size
	 * and the application context for cells.
	 */
	MyCloudFragment fragment;

	public CloudGridAdapter() {
		super();
	}

	public CloudGridAdapter(SingleFriendActivity ofActivity) {
		friends = ofActivity;
		
		inflater = friends.getLayoutInflater();

		WindowManager wm = (WindowManager) friends.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = (display.getWidth() / 2);
		isFriendGrid = true;		
	}

	public CloudGridAdapter(MyCloudFragment myCloudActivity) {
		Log.d(TAG, "CloudGridAdapter from myCloudActivity");
		fragment = myCloudActivity;
		inflater = fragment.getActivity().getLayoutInflater();

		WindowManager wm = (WindowManager) fragment.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		width = (display.getWidth() / 2);
		isFriendGrid = false;
		isError = false;
	}
	/**
	 * setData resets this to zero and adds one for each photo, audio or video row, but not for
	 * document rows.
	 */
	int observerCount;
	/**
	 * Parallel four-slot arrays indexed by cell position, holding a URL still awaited and the view
	 * to paint when it arrives; update clears a slot's URL once it is served.
	 */
	String urlList[]= new String[4];
	View viewList[]= new View[4];
	
	@Override
	public int getCount() {
		// The grid always has exactly four cells, whatever data was set.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @Override
    public int getItemViewType(int position) {     
        return 0;
    }

	/**
	 * Maps a cell position to its rows: 0 photos, 1 video, 2 audio, 3 documents. It is null before
	 * setData and after resetData.
	 */
	Map<Integer, ArrayList<FileElem>> thumbData;
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new CloudHomeView is built on each call, ignoring convertView, with the current
		// thumbData and error flag passed in.
		CloudHomeView returnView = null;	
		if (isFriendGrid) {
			returnView = new CloudHomeView(friends.getApplicationContext(),thumbData, position,true,isError);
		} else {
			returnView = new CloudHomeView(fragment.getActivity().getApplicationContext(),thumbData, position,false,isError);
		}

		RelativeLayout rl = (RelativeLayout)returnView.findViewById(R.id.relativeLayout1);

		// The position is stored as the tag so the shared click handler can tell which cell was
		// tapped.
		returnView.setTag(new Integer(position));
		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theView) {
				int theTag = (Integer) theView.getTag();
				
				Utils.log("CloudGridAdapter --> Clicked position: " + theTag);
				if(isFriendGrid){
					// Tags 0 to 3 open images, video, audio and documents respectively; no other
					// tag occurs because getCount is 4.
					switch(theTag){ 
					case 0: 
						friends.openImgDirs();
						break;
					case 1: 
						friends.openVideoDirs();
						break;
					case 2: 
						friends.openAudioDirs();
						break;
					case 3: 
						friends.openDocDirs();
						break;
					}
				}else{
					switch(theTag){ 
					case 0: 
						fragment.openImageDir();
						break;
					case 1: 
						fragment.openVideoDir();
						break;
					case 2: 
						fragment.openAudioDir();
						break;
					case 3: 
						fragment.openDocDirs();
						break;
					}		
				}
			}
				
		});

		return returnView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Observers are not kept, so change notifications from this adapter reach no view; the grid is
	 * refreshed when update calls the host's updateGrid.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Every cell reports itself disabled, so the grid does not dispatch item clicks; taps are
	 * handled by the listener set on each view in getView.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	
	/**
	 * Holds the rows whose row type is not "C". Each setData clears this list, and getForMeList
	 * hands out this same list.
	 */
	private ArrayList<FileElem> forMeList =new ArrayList<FileElem>();
	
	public void setData(ArrayList<FileElem> data) {
		// Everything from a previous call is cleared first, so update cannot match a stale URL or
		// view.
		observerCount=0;		
		for(int i=0; i<4;i++){
			urlList[i]=null;
			viewList[i]=null;
		}
		forMeList.clear();
		thumbData = new HashMap<Integer, ArrayList<FileElem>>();
		ArrayList<FileElem> dataPh = new ArrayList<FileElem>();
		ArrayList<FileElem> dataAudio= new ArrayList<FileElem>();
		ArrayList<FileElem> dataVideo= new ArrayList<FileElem>();
		ArrayList<FileElem> dataDoc= new ArrayList<FileElem>();
		
		int numVideo=0;
		int numAudio=0;
		int numDoc=0;
		// Example: rows C/a, C/v, C/d, C/x plus one non-C row give thumbData {0:[x], 1:[v], 2:[a],
		// 3:[d]}, a forMeList of one row and an observerCount of 3.
		for(int i=0;i<data.size();i++){
			FileElem fe=data.get(i);
			String riga=fe.getTipoRiga();			
			// rows of type "C" are grouped by media type, all others go to the "for me" list
			if(riga!=null && riga.equalsIgnoreCase("C")){
				String type=fe.getType();
				if(type.equals("a")){
					numAudio++;
					dataAudio.add(fe);
					// Putting the same list object again on each add still leaves one entry per
					// type; keys 1, 2 and 3 exist only if at least one such row was seen.
					thumbData.put(new Integer(2), dataAudio);
					observerCount++;
				}else if(type.equals("v")){
					numVideo++;
					dataVideo.add(fe);
					thumbData.put(new Integer(1), dataVideo);
					observerCount++; 
				}else if(type.equals("d")){
					numDoc++;
					dataDoc.add(fe);
					thumbData.put(new Integer(3), dataDoc);
				}else{
					dataPh.add(fe);
					observerCount++;
				}	
			}else{
				forMeList.add(fe);
			}		
		}
		
		// The photo cell always gets an entry, even when its list is empty.
		thumbData.put(new Integer(0), dataPh);
	}
	
	/**
	 * Metodo per azzerare la mappa che contiene i dati dai quali prendere i thumbnail.
	 */
	public void resetData()
	{
		// After this, getView passes a null thumbData to each new CloudHomeView.
		thumbData = null;
	}
	
	/**
	 * Passed into every CloudHomeView; the fragment constructor sets it to false.
	 */
	public boolean isError;

	@Override
	public void update(Observable observable, final Object data) {
		Utils.log("CloudGridAdapter: update");
	
		// Riarrangio la grid quando le immagini dei thumbnail sono tutte arrivate
		String key = ((GalleryImageBean) data).getUrl();
		Drawable d = ((GalleryImageBean) data).getDrawable();
		
		// A null drawable is ignored entirely, including the completion check below.
		if (d != null) {
			// Per trovare l'ImageView da modificare mi serve la chiave.
			UpdatableImageView iv = null;
			// The lock covers the slot lookup and its clearing, so two concurrent updates cannot
			// both claim the same slot.
			synchronized (this) {
				for ( int i=0; i<4;i++){
					if (key.equals(urlList[i])) {
						iv = (UpdatableImageView) viewList[i];
						urlList[i] = null;
						Utils.log("Updated image with url: " + key + " and iv=" + iv);
						break;
					}
				}
			}
			Bitmap finalBm= null;
			if (iv!=null) {
				// The view's tag picks the style: 2 gives the album style, while 0 and 1 give the
				// framed photo or video style. A null or other tag leaves finalBm null, which then
				// clears the image.
				Integer i = (Integer)iv.getTag();
				if(i!=null){
					if(i==2){
						finalBm = resizeDrawableMusic(d);
						iv.setBackgroundResource(0);
					}
					else {				
						int newWidth=Utils.getHomeThumbW();
						int newHeight=Utils.getHomeThumbH();
						Utils.log("CloudGridAdapter (update) - d.w="+ d.getIntrinsicWidth() + " d.h=" + d.getIntrinsicHeight());
						Utils.log("CloudGridAdapter (update) - iv.w="+ Utils.getHomeThumbW() + " iv.h=" + Utils.getHomeThumbH());
						// Resize failures are swallowed here, leaving finalBm null.
						try{
						if (i==0) finalBm=resizeDrawablePhoto(d,newWidth,newHeight);
						if (i==1) finalBm=resizeDrawableVideo(d,newWidth,newHeight);
						
						} catch (Exception e) {};
					}
				}
				iv.setImageBitmap(finalBm);
				// postInvalidate queues a redraw and may be called from a non-UI thread.
				iv.postInvalidate();
			}

			// This check runs for every non-null image, whether or not it matched a slot.
			if (urlList[0] == null && urlList[1] == null&& urlList[2] == null && urlList[3] == null) {

				Utils.log("Updated all files");
				
				GalleryImageSingleton.getInstance().deleteObserver(this);

				if (isFriendGrid) {
					friends.updateGrid();
				} else {
					fragment.updateGrid();
				}

			}
		}

	}
	
	@Override
	protected void finalize() throws Throwable {			
		// Deregisters the observer when the adapter is garbage collected; any failure is ignored
		// so that super.finalize still runs.
		try	{ GalleryImageSingleton.getInstance().deleteObserver(this);} catch(Exception e) {}
		super.finalize();
	}

	
	private Bitmap resizeDrawableVideo(Drawable d, int newWidth, int newHeight)
	{
		Utils.log("resizeDrawableVideo");
		Bitmap finalBitmap=null;
		try 
		{
			// The border width kept around the picture inside the background frame.
			int frame=Utils.getHomeThumbF();
			Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
			Bitmap front9;
			Bitmap front;
			if(fragment != null){
				front9 = TimCloudBitmapFactory.decodeResource(fragment.getResources(), R.drawable.thumbnail_bg);
				front = Bitmap.createScaledBitmap(front9, newWidth,newHeight, false);
			}else{
				front9 = TimCloudBitmapFactory.decodeResource(friends.getResources(), R.drawable.thumbnail_bg);
				front = Bitmap.createScaledBitmap(front9, newWidth,newHeight, false);
			}
			finalBitmap = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);			
			Canvas kanvasi = new Canvas(finalBitmap);			
			// The picture square is the width minus both borders: newWidth 100 and frame 5 give a
			// 90x90 picture drawn at (5,5). The width is used for both sides.
			int resize2WH=newWidth-(frame*2);
			Bitmap pick = Utils.resizeBitmap(bitmapOrg, resize2WH,resize2WH);
			
			kanvasi.drawBitmap(front, 0, 0, null);
			kanvasi.drawBitmap(pick, frame, frame, null);
			//overlay your big image to this transparent bitmap
			Bitmap bm;
			Bitmap bm1;
			if(fragment != null){
				bm1 = TimCloudBitmapFactory.decodeResource(
						fragment.getResources(), R.drawable.playvideo_overlay_home);
				// The play overlay keeps its own size if it fits the width, and otherwise is
				// stretched to the whole thumbnail.
				if(bm1.getWidth()<=newWidth) bm=bm1;
				else{
					bm = Bitmap.createScaledBitmap(bm1, newWidth,newHeight, false);
				}
			}else{
				bm1=TimCloudBitmapFactory.decodeResource(
						friends.getResources(), R.drawable.playvideo_overlay_home);
				if(bm1.getWidth()<=newWidth ) bm=bm1;
				else{
					bm = Bitmap.createScaledBitmap(bm1, newWidth,newHeight, false);
				}
			}
			// One offset, derived from the widths, is used on both axes: newWidth 100 and a
			// 40-pixel overlay place it at (30,30).
			int ovXY=(newWidth-bm.getWidth())/2;
			kanvasi.drawBitmap(bm, ovXY,ovXY, null);
		    
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return finalBitmap;
	}
	
	/**
	 * Same framed composition as the video version, without the play overlay; it returns null if
	 * casting or decoding fails before the canvas exists.
	 */
	private Bitmap resizeDrawablePhoto(Drawable d, int newWidth, int newHeight)
	{
		Utils.log("resizeDrawablePhoto");
		Bitmap finalBitmap=null;
		
		try
		{
			Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
		
			int frame=Utils.getHomeThumbF();
			Bitmap front;
			if(fragment != null){
				front = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(
						fragment.getResources(), R.drawable.thumbnail_bg), newWidth, newHeight, false);
			}else{
				front = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(
						friends.getResources(), R.drawable.thumbnail_bg), newWidth, newHeight, false);
			}
			finalBitmap = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);			
			Canvas kanvasi = new Canvas(finalBitmap);			
			int resize2WH=newWidth-(frame*2);
			Bitmap pick = Utils.resizeBitmap(bitmapOrg, resize2WH, resize2WH);
			
			
			kanvasi.drawBitmap(front, 0, 0, null);
			kanvasi.drawBitmap(pick, frame, frame, null);
		}
		catch( Exception e )
		{
			Utils.log("resizeDrawablePhoto exception");
			e.printStackTrace();
		}
		
		return finalBitmap;
	}
	
	
	private Bitmap resizeDrawableMusic(Drawable d)
	{
		Utils.log("resizeDrawableMusic");
		Bitmap bitmap;
		float density;
		if(fragment != null)
			density=fragment.getResources().getDisplayMetrics().density;
		else
			density=friends.getResources().getDisplayMetrics().density;
		
		try
		{
			Bitmap bitmapOrg = ((BitmapDrawable)d).getBitmap();
		
			Bitmap back;
			if(fragment != null){
				back = TimCloudBitmapFactory.decodeResource(fragment.getResources(), R.drawable.album_thumb_big);
			}else{
				back = TimCloudBitmapFactory.decodeResource(friends.getResources(), R.drawable.album_thumb_big);
			}
			// The cover is scaled to 102x101 and drawn at (18,6) over album_thumb_big on a 130x114
			// canvas.
			Bitmap pick = Utils.resizeBitmap(bitmapOrg, 102, 101);
			
			Bitmap finalBitmap = Bitmap.createBitmap(130, 114, Bitmap.Config.ARGB_8888);			
			Canvas kanvasi = new Canvas(finalBitmap);			
				
			kanvasi.drawBitmap(back, 0, 0, null);
			kanvasi.drawBitmap(pick, 18, 6, null );
			
			if(fragment != null){
				// The final size follows screen size: small screens get 65x57, normal screens with
				// density at most 1 keep 130x114, and all others get 156x137.
				if ((fragment.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) { 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 65, 57, true); 
				}else if((fragment.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&density<=1){ 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 130, 114, true); 
				}else{ 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 156, 137, true); 
				}
			}else{
				if ((friends.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) { 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 65, 57, true); 
				}else if((friends.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&density<=1){ 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 130, 114, true); 
				}else{ 
					bitmap=Bitmap.createScaledBitmap(finalBitmap, 156, 137, true); 
				}
			}
		}catch( Exception e ){
			// On any failure a ready-made album image is used instead, chosen by the same screen
			// rules, so bitmap is always assigned.
			if (fragment != null) {
				if ((fragment.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) { 
					bitmap= TimCloudBitmapFactory.decodeResource(fragment.getResources(), R.drawable.album_thumb_small); 
				}else if ((fragment.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&density<=1) { 
					bitmap= TimCloudBitmapFactory.decodeResource(fragment.getResources(), R.drawable.album_thumb_medium); 
				}else{ 
					bitmap= TimCloudBitmapFactory.decodeResource(fragment.getResources(), R.drawable.album_thumb); 
				}
			}else{
				if ((friends.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) { 
					bitmap= TimCloudBitmapFactory.decodeResource(friends.getResources(), R.drawable.album_thumb_small); 
				}else if ((friends.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&density<=1) { 
					bitmap= TimCloudBitmapFactory.decodeResource(friends.getResources(), R.drawable.album_thumb_medium); 
				}else{ 
					bitmap= TimCloudBitmapFactory.decodeResource(friends.getResources(), R.drawable.album_thumb); 
				}
			}
		}
		return bitmap;
	}
	public ArrayList<FileElem> getForMeList() {
		
		// Returns the live list, which the next setData clears and refills.
		return forMeList;
	}
	private String userPhotoUrl;
	private String perMeText;
	public void setPerMePhotoText( String fotoUtenteUrl, String perMeTxt){
		this.userPhotoUrl=fotoUtenteUrl;
		this.perMeText=perMeTxt;
		
		// Builds the view for position 3 with a null parent; the returned view is not kept.
		getView(3, null, null);
	}

	public Map<Integer, ArrayList<FileElem>> getThumbData() {
		
		// Returns the live map, or null before setData or after resetData.
		return thumbData;
	}

}
