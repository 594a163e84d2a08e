/*
 * Models a gallery directory entry (album, photo, video or other) that builds its cover thumbnail
 * from an image fetched through GalleryImageSingleton, or from a bundled placeholder chosen by the
 * type code "i", "a" or "v". loadCoverImg first asks the singleton for a ready drawable; when none
 * is returned the element stays registered as an observer, and update() later takes the downloaded
 * GalleryImageBean, checks it against imageUrl, composes the cover and hands it once to the
 * attached view. resizeImage overlays the fetched bitmap on the placeholder frame and scales it by
 * screen size class and density. The normalized album name drives sorting, list labels and
 * toString, and a static Gson serializer and deserializer pair map the fields to and from JSON.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ItemType;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageUpdatableViewInterface;

import java.lang.reflect.Type;
import java.util.Observable;
import java.util.Observer;

public class DirectoryElem extends GenericGalleryElement implements ListItemInterface, Observer{

	private String nomeAlbum;
	private String thumbnailUrl;
	private String description;
	private String dataCreazione;
	private String title;
	private String data;
	private String idDir;
	private String type;
	private String userId;
	private String visibilita;
	private int like;
	private int notLike;
	/**
	 * Set to true when a real image is obtained (cached lookup, update(), setHasCover or
	 * deserialization) and reset to false by every call to loadDefaultImg.
	 */
	private boolean hasCover = false;

	/**
	 * Filled by asyncDownloadCover and by update(); it is never written by the serializer.
	 */
	private Bitmap cover = null;
	/**
	 * URL last requested by loadCoverImg; update() compares each notified download against it so
	 * images for other URLs are ignored.
	 */
	private String imageUrl;
	/**
	 * Receives the cover once when update() runs, after which the reference is dropped.
	 */
	private ImageUpdatableViewInterface view = null;
	private final String TAG = "DirectoryElem";
	/**
	 * Used for resources, shared preferences and screen configuration; the no-argument constructor
	 * fills it with the application context.
	 */
	private Context context;

	public DirectoryElem(Context con){
		super();
		this.context = con;
		this.like = 0;
		this.notLike = 0;
		this.hasCover = false;

	}

	/**
	 * Used by the JSON deserializer, which has no Context of its own to pass.
	 */
	public DirectoryElem(){
		this(TIMCloudApplication.getApplicationCtx());
	}



	/**
	 * Runs loadCoverImg on the calling thread and stores the result; if the image is not ready yet
	 * a placeholder is stored and update() replaces it later.
	 */
	public void asyncDownloadCover(){
		Utils.log("thumbnailUrl:"+this.thumbnailUrl+" - "+"nomeAlbum:"+this.nomeAlbum+" -"+"description:"+this.description);

		cover = loadCoverImg(thumbnailUrl); 
	}
	
	/**
	 * Same lookup as asyncDownloadCover, but the result is only returned, not kept in cover;
	 * update() may still set cover later because the observer stays registered.
	 */
	public Bitmap asyncDownloadCoverMod(){
		Utils.log("thumbnailUrl:"+this.thumbnailUrl+" - "+"nomeAlbum:"+this.nomeAlbum+" -"+"description:"+this.description);

		return loadCoverImg(thumbnailUrl);
		
	}

	public void setView(ImageUpdatableViewInterface myView){
		this.view = myView;
	}

	public ImageUpdatableViewInterface getView(){
		return view;
	}

	public Bitmap getCover() {
		return cover;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	/**
	 * Picks the placeholder by type, so type must be set first. Album placeholders follow the
	 * screen: small screens get 65x57, normal screens with density up to 1.0 get 98x86, and
	 * everything else gets 130x114; a normal screen at density 1.5 fails the second test and ends
	 * up at 130x114.
	 */
	private Bitmap loadDefaultImg(){
		Bitmap defaultImg = null;
		hasCover = false;
		float densita = context.getResources().getDisplayMetrics().density;

		if (this.type.equalsIgnoreCase("i")) 
		{
			defaultImg = TimCloudBitmapFactory.decodeResource(
				     context.getResources(), R.drawable.photo_icon_placeholder);
			defaultImg = Bitmap.createScaledBitmap(defaultImg, 130, 146, true);
		} 
		else if (this.type.equalsIgnoreCase("a")) 
		{

			// Masking screenLayout yields the size class; the undefined class is 0, so it also
			// falls into this smallest branch.
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=  Configuration.SCREENLAYOUT_SIZE_SMALL){	
				defaultImg = TimCloudBitmapFactory.decodeResource(
			    		context.getResources(), R.drawable.album_thumb);		
				
				defaultImg = Bitmap.createScaledBitmap(defaultImg, 65, 57, true);
			}	
			else  if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=  Configuration.SCREENLAYOUT_SIZE_NORMAL && densita <=1.0F){
				  defaultImg = TimCloudBitmapFactory.decodeResource(
					     context.getResources(), R.drawable.album_thumb);
					  
				defaultImg = Bitmap.createScaledBitmap(defaultImg, 98, 86, true);
			}
			else{
			defaultImg = TimCloudBitmapFactory.decodeResource(
				     context.getResources(), R.drawable.album_thumb);

				defaultImg = Bitmap.createScaledBitmap(defaultImg, 130, 114, true);
			}
		} 
		else if (this.type.equalsIgnoreCase("v"))
		{
			defaultImg = TimCloudBitmapFactory.decodeResource(
				     context.getResources(), R.drawable.video_thumb_file);

			defaultImg = Bitmap.createScaledBitmap(defaultImg, 130, 99, true);

		}else
		{ 
			// Unknown types get the generic directory image at its decoded size, without scaling.
			defaultImg = TimCloudBitmapFactory.decodeResource(
		     context.getResources(), R.drawable.dir_tutto);
		}
		return defaultImg;
	}
	private Bitmap loadCoverImg(String myUrl) {
		Bitmap bitCover=null;
		this.imageUrl = myUrl;
		
		// An element whose id equals the stored default collection ID, or whose name matches
		// default_music_name ignoring case, gets the music thumbnail without any image lookup.
		String defaultColId = context.getSharedPreferences(
				"timcloud_prefs", Context.MODE_PRIVATE).getString(
				"defaultCollectionID", "");
		String defaultMusicName = context
				.getString(R.string.default_music_name);
		if (defaultColId.equals(this.getIdDir())
				|| defaultMusicName.equalsIgnoreCase(this.getNomeAlbum())) {
			Bitmap defaultImg = TimCloudBitmapFactory.decodeResource(
					context.getResources(), R.drawable.thumb_default_music);
			return resizeImage(defaultImg);
		} else {

			// A null URL skips the singleton entirely and goes straight to the placeholder.
			if (imageUrl != null) {

				
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				// Registers before the lookup so a later notification for this URL reaches
				// update(); if a drawable comes back at once the registration is removed straight
				// away.
				imgProvider.addObserver(this);
				BitmapDrawable drawable = (BitmapDrawable) imgProvider.getCover(myUrl);
				if(drawable != null)
				{
					imgProvider.deleteObserver(this);
					bitCover = drawable.getBitmap();
					this.hasCover = true;
					return resizeImage(bitCover);
				}
			}
			// Reached when no drawable was returned; hasCover stays false until update() delivers
			// the image.
			return loadDefaultImg();
		}

	}

	public String getNomeAlbum() {
		return nomeAlbum;
	}

	public String getNomeAlbumNormalized(){
		return normalizeName();
	}

	public void setNomeAlbum(String nomeAlbum) {
		this.nomeAlbum = nomeAlbum;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDataCreazione() {
		return dataCreazione;
	}

	public void setDataCreazione(String dataCreazione) {
		this.dataCreazione = dataCreazione;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getIdDir() {
		return idDir;
	}

	public void setIdDir(String idDir) {
		this.idDir = idDir;
	}

	@Override
	public String getType(){
		return type;
	}

	public void setType(String t){
		this.type = t;
	}

	/**
	 * Replaces underscores with spaces and then capitalizes, so "my_summer_album" becomes "My
	 * Summer Album"; nomeAlbum must not be null.
	 */
	private String normalizeName(){

		String name = this.nomeAlbum.replace("_", " ");
		name = capitalizeString(name);
		return name;

	}

	/**
	 * Lowercases everything, then uppercases the first letter after the start, a whitespace, a '.'
	 * or an apostrophe. "l'ALBUM di.roma" becomes "L'Album Di.Roma"; digits do not count as the
	 * first letter, so "2ND" becomes "2Nd".
	 */
	public String capitalizeString(String string) {
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { 
				found = false;
			}
		}
		return String.valueOf(chars);
	}

	@Override
	public int compareTo(Object d) {
		// Any argument that is not a DirectoryElem throws ClassCastException; ordering compares
		// normalized names ignoring case.
		DirectoryElem directoryElem = (DirectoryElem) d;
		return this.getNomeAlbumNormalized().compareToIgnoreCase(directoryElem.getNomeAlbumNormalized());
	}

	@Override
	public String getLabel() {
		// Uses the first character of the normalized name as the section label, so an empty album
		// name makes charAt(0) throw.
		String etichetta = Character.toString(this.getNomeAlbumNormalized().charAt(0)).toUpperCase(); 
		return etichetta ;
	}


	@Override
	public String toString() {
		String name = this.getNomeAlbumNormalized();
		return name;
	}

	/*
	 * viene chiamato per l'update dell'asynload, faccio posto alla nuova immagine
	 */
	@Override
	public void update(Observable observable, Object object) {
		
		// Any exception in the handler is swallowed, including a notification object that is not a
		// GalleryImageBean or a drawable that is not a BitmapDrawable.
		try{
		if(object!=null)
		{
			GalleryImageBean downImgDef = (GalleryImageBean)object;
			if(downImgDef.getUrl().equals(imageUrl)){
				// Deregisters before processing, so each element handles its own URL at most once.
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable drawable = (BitmapDrawable) downImgDef.getDrawable();
				Bitmap albumImg = drawable.getBitmap();
				cover = resizeImage(albumImg);
				this.hasCover = true;
				if(view!= null){
					try{
						view.updateImage(cover);
						view.invalidate();
					}catch(Exception e){
						//do nothing
					} finally {
						// Cleared in finally, so the view gets at most one update even when
						// updateImage throws.
						view = null;
					}
				}
			}
		}
		}catch(Exception e){
			
		}
	}
	/**
	 * Metodo che effettua il resize dell'immagine della miniatura 
	 * @param bitmap
	 * @return Bitmap
	 */

	public Bitmap resizeImage(Bitmap bitmap) {
		// Density feeds only the album branch, which uses the same size-class rules as
		// loadDefaultImg.
		float densita = context.getResources().getDisplayMetrics().density;
		try {
			Bitmap defaultImg = null;
			// Photo cover: the source is scaled to 71x71 and drawn over the placeholder on a
			// 96x108 canvas, and the result is scaled to 130x146.
			if (this.type.equalsIgnoreCase("i")) {
				defaultImg = TimCloudBitmapFactory.decodeResource(
					     context.getResources(), R.drawable.photo_icon_placeholder);
				Bitmap bitmapC = Utils.resizeBitmap(bitmap, 71, 71);
				Bitmap finalBitmap = Bitmap.createBitmap(96, 108,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(finalBitmap);
				canvas.drawBitmap(defaultImg, 0, 0, null);
				
				// Copies the 51x71 source strip from x 7 to 58 into a 58x71 window at (19,19), so
				// the image is stretched sideways to fit the frame.
				canvas.drawBitmap(bitmapC, new Rect(7, 0, 58, 71), 
					new Rect(19, 19, 77, 90), null);
				defaultImg = Bitmap.createScaledBitmap(finalBitmap, 130, 146, true);
			} else if (this.type.equalsIgnoreCase("a")) {
				defaultImg = TimCloudBitmapFactory.decodeResource(
					     context.getResources(), R.drawable.album_thumb);
			
				// Album cover: the source is scaled to 82x81 and drawn at (15,5) on a 106x93
				// canvas over the album frame.
				Bitmap bitmapC = Utils.resizeBitmap(bitmap, 82, 81);
				Bitmap finalBitmap = Bitmap.createBitmap(106, 93,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(finalBitmap);
				canvas.drawBitmap(defaultImg, 0, 0, null);
				canvas.drawBitmap(bitmapC, 15, 5, null);

				if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=  Configuration.SCREENLAYOUT_SIZE_SMALL){
				
					defaultImg = Bitmap.createScaledBitmap(finalBitmap, 65, 57, true);
				}else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=  Configuration.SCREENLAYOUT_SIZE_NORMAL && densita <=1.0F){
				
					defaultImg =  Bitmap.createScaledBitmap(finalBitmap, 98, 86, true);
				}else{
					defaultImg = Bitmap.createScaledBitmap(finalBitmap, 130, 114, true);
				}
				
			} else if (this.type.equalsIgnoreCase("v")) {
				defaultImg = TimCloudBitmapFactory.decodeResource(
					     context.getResources(), R.drawable.video_thumb_file);
			

				// Video cover: the source is scaled to 98x54 and drawn at (5,15) on a 108x82
				// canvas, and the result is scaled to 130x99.
				Bitmap bitmapC = Utils.resizeBitmap(bitmap, 98, 54);
				Bitmap finalBitmap = Bitmap.createBitmap(108, 82,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(finalBitmap);
				canvas.drawBitmap(defaultImg, 0, 0, null);
				canvas.drawBitmap(bitmapC, 5, 15, null);
				defaultImg = Bitmap.createScaledBitmap(finalBitmap, 130, 99, true);
			} else {
				
				// Other types ignore the given bitmap and return the placeholder.
				defaultImg = loadDefaultImg();
			}
			return defaultImg;
		} catch (Exception e) {
			// Any failure, such as a null bitmap, falls back to the placeholder, which also resets
			// hasCover to false.
			Bitmap dafaultImg = loadDefaultImg();
			return dafaultImg ;
		}

	}
	@Override
	protected void finalize() throws Throwable {
		// Drops the view and deregisters from the singleton when the object is finalized, ignoring
		// any failure while doing so.
		view = null;
		try{
		GalleryImageSingleton.getInstance().deleteObserver(this);
		}catch(Exception e){
			
		}
		super.finalize();
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	public void setVisibilita(String visibilita) {
		this.visibilita = visibilita;
	}

	public String getVisibilita() {
		return visibilita;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getNotLike() {
		return notLike;
	}

	public void setNotLike(int notLike) {
		this.notLike = notLike;
	}

	public boolean getHasCover(){
		return hasCover;
	}

	/**
	 * Takes no value: it can only mark a cover as present, never clear it.
	 */
	public void setHasCover(){
		this.hasCover = true;
	}

	@Override
	public String getImageUrl(ItemType imageType) {
		// Only COVER maps to a URL (thumbnailUrl); every other item type yields null.
		String image = null;
		switch (imageType) {
		case COVER:
			image = this.thumbnailUrl;
			break;
		default:
			image = null;
			break;
		}
		return image;
	}
	public static JsonSerializer getSerializer(){
		// Writes the scalar fields plus imageUrl; the cover bitmap, view and context are not
		// written.
		JsonSerializer<DirectoryElem> dirElemSerializer = new JsonSerializer<DirectoryElem>() {
			
			@Override
			public JsonElement serialize(DirectoryElem dirElem, Type arg1,
					JsonSerializationContext arg2) {
				
				JsonObject obj = new JsonObject();
				// Type tag written alongside the fields, with the fixed value "directoryElem".
				obj.addProperty("memberType", "directoryElem");
				obj.addProperty("nomeAlbum", dirElem.getNomeAlbum());
				obj.addProperty("thumbnailUrl", dirElem.getThumbnailUrl());
				obj.addProperty("description", dirElem.getDescription());
				obj.addProperty("dataCreazione", dirElem.getDataCreazione());
				obj.addProperty("title", dirElem.getTitle());
				obj.addProperty("data", dirElem.getData());
				obj.addProperty("idDir", dirElem.getIdDir());
				obj.addProperty("type", dirElem.getType());
				obj.addProperty("imageUrl", dirElem.imageUrl);
				obj.addProperty("userId", dirElem.getUserId());
				obj.addProperty("visibilita", dirElem.getVisibilita());
				obj.addProperty("like", dirElem.getLike());
				obj.addProperty("notLike", dirElem.getNotLike());
				obj.addProperty("hasCover", dirElem.getHasCover());
				
				return obj;
			}
		};
		return dirElemSerializer;
		
	}
	public static JsonDeserializer getDeserializer(){
		JsonDeserializer<DirectoryElem> deserializer = new JsonDeserializer<DirectoryElem>() {

			@Override
			public DirectoryElem deserialize(JsonElement jsonElement, Type type,
					JsonDeserializationContext jsonDeserializationContext)
					throws JsonParseException {
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				
				// Built through the no-argument constructor, so the restored element uses the
				// application context.
				DirectoryElem dirElem = new DirectoryElem();
				dirElem.setNomeAlbum(getStringFromObject(jsonObject,"nomeAlbum"));
				dirElem.setThumbnailUrl(getStringFromObject(jsonObject,"thumbnailUrl"));
				dirElem.setDescription(getStringFromObject(jsonObject,"description"));
				dirElem.setDataCreazione(getStringFromObject(jsonObject,"dataCreazione"));
				dirElem.setTitle(getStringFromObject(jsonObject,"title"));
				dirElem.setData(getStringFromObject(jsonObject,"data"));
				dirElem.setIdDir(getStringFromObject(jsonObject,"idDir"));
				dirElem.setType(getStringFromObject(jsonObject,"type"));
				// imageUrl and hasCover have no value-taking setters, so the fields are set
				// directly, which the nested class is allowed to do.
				dirElem.imageUrl = (getStringFromObject(jsonObject,"imageUrl"));
				dirElem.setUserId(getStringFromObject(jsonObject,"userId"));
				dirElem.setVisibilita(getStringFromObject(jsonObject,"visibilita"));
				dirElem.setLike(getIntFromObject(jsonObject,"like"));
				dirElem.setNotLike(getIntFromObject(jsonObject,"notLike"));
				dirElem.hasCover=(getBooleanFromObject(jsonObject,"hasCover"));
				
				return dirElem;
			}
			// A missing key yields null here; the int and boolean helpers below fall back to 0 and
			// false the same way.
			private String getStringFromObject(JsonObject jsonObject,String label){
				String result = null;
				JsonElement element = jsonObject.get(label);
				if(element != null){
					result = element.getAsString();
				}
				return result;
			}
			private int getIntFromObject(JsonObject jsonObject,String label){
				int result = 0;
				JsonElement element = jsonObject.get(label);
				if(element != null){
					result = element.getAsInt();
				}
				return result;
			}
			private boolean getBooleanFromObject(JsonObject jsonObject,String label){
				boolean result = false;
				JsonElement element = jsonObject.get(label);
				if(element != null){
					result = element.getAsBoolean();
				}
				return result;
			}
		};
		return deserializer;

	}
}
