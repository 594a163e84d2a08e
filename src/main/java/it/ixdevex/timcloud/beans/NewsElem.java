package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageMultiUpdatableViewInterface;

import java.util.Observable;
import java.util.Observer;

/**
 * A news feed entry that loads its cover, two extra thumbnails and the contact photo through
 * GalleryImageSingleton. It observes the singleton for images that are not cached yet and pushes
 * them to the attached view when they arrive.
 */
public class NewsElem implements Observer {

	private Context context;
	private String nomeContatto;
	private String cognomeContatto;
	private String nomeCognome;
	private String photoContattoUrl;
	private Bitmap photoContatto;
	private Bitmap photoContattoOrg;
	private String contatto;
	private String idAlbum;
	private String idUtenteMitt;
	private String nomealbum;
	private String numeroContenuti;
	private String thumbnailUrl;
	private String ldThumbUrl;
	private String contentThumbnailUrl;
	private String contentThumbnailUrl1;
	private String contentThumbnailUrl2;
	private String tipoEvento;
	private String timestamp;
	private String tipoOggetto;
	/**
	 * Starts as "" so the equals checks in the image methods do not throw before any type is set.
	 */
	private String tipoContenuto = "";
	private String titolo;
	private String descrizioneContenuto;
	private String descrizioneRaccolta;
	private String idContenuto;
	
	private String fotoUtente;
	private String idProprietario;
	
	/**
	 * These start as "" because getNomeCognomeNotLike calls length() on them without a null check.
	 */
	private String nomeContattoDontLike = "";
    private String cognomeContattoDontLike = "";
    private String nomeDontLike = "";
    private String cognomeDontLike = "";
    private String idContattoDontLike = "";
    private int notLikeCount;
    private int likeCount;
    
    private String status;
	
	private Bitmap coverAlbum = null;
	private Bitmap coverAlbum1 = null;
	private Bitmap coverAlbum2 = null;
	private String coverUrlAsync;
	
	private ImageMultiUpdatableViewInterface view = null;
	
	private boolean contentThumbnailUrlResponseObserver = false;
	private boolean contentThumbnailUrl1ResponseObserver = false;
	private boolean contentThumbnailUrl2ResponseObserver = false;
	private boolean photoContattoResponseObserver = false;
	
	private boolean fotoContattoChangeEvent = false;
	
	public NewsElem(Context context) {
		super();
		this.context = context;
		// Every element starts with the default contact photo, so getPhotoContatto never returns
		// null before a photo is set.
		this.photoContatto = Utils.loadDefaultContactPhoto(context);
	}

	/**
	 * Return the contact name
	 * @return Contact name
	 */
	public String getContatto() {
		return contatto;
	}

	/**
	 * Set the contact name
	 * 
	 * @param contatto The contact name
	 */
	public void setContatto(String contatto) {
		this.contatto = contatto;
	}

	/**
	 * Get the object name (Image, album etc..) title
	 * 
	 * @return The object name title
	 */
	public String getTitolo() {
		return titolo;
	}

	/**
	 * Set the object name (Image, album etc..) title
	 * 
	 * @param titolo The object name title
	 */
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	/**
	 * Return the description nameof the content 
	 * @return Content nameof the object (Image, album etc..)
	 */
	public String getDescrizioneContenuto() {
		return descrizioneContenuto;
	}

	/**
	 * Set the content name of the object (Image, album etc..)
	 * 
	 * @param descrizione Content nameof the object (Image, album etc..)
	 */
	public void setDescrizioneContenuto(String descrizione) {
		this.descrizioneContenuto = descrizione;
	}
	
	/**
	 * Return the album id
	 * 
	 * @return The album id
	 */
	public String getIdAlbum() {
		return idAlbum;
	}

	/**
	 * Set the id of the album
	 * @param idAlbum ID of the album
	 */
	public void setIdAlbum(String idAlbum) {
		this.idAlbum = idAlbum;
	}

	/**
	 * Return the ID of the sender/owner /template note
	 * 
	 * @return ID of the sender/owner/template
	 */
	public String getIdUtenteMitt() {
		return idUtenteMitt;
	}

	/**
	 * Set the id sender/owner/template
	 * @param idUtenteMitt Id of the sender/owner/template
	 */
	public void setIdUtenteMitt(String idUtenteMitt) {
		this.idUtenteMitt = idUtenteMitt;
	}

	/**
	 * Return the name of the album
	 * 
	 * @return Name of the album
	 */
	public String getNomealbum() {
		return nomealbum;
	}

	/**
	 * Set the name of the album
	 * @param nomealbum The name of the album
	 */
	public void setNomealbum(String nomealbum) {
		this.nomealbum = nomealbum;
		
	}

	/**
	 * Return the number of the content(images, video....) in the album
	 * @return Number of content inside the album
	 */
	public String getNumeroContenuti() {
		return numeroContenuti;
	}

	/**
	 * Set the number of content inside the album
	 * 
	 * @param numeroContenuti Number of content inside the album
	 */
	public void setNumeroContenuti(String numeroContenuti) {
		this.numeroContenuti = numeroContenuti;
	}

	/**
	 * Return the url of the album/object (image, note...)
	 * 
	 * @return Url of the album/image thumbnail
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * Set the url of the album/object (image, note...)
	 * 
	 * @param thumbnailUrl Url of the album/image thumbnail
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * Return the event type associated to the event
	 * 
	 * @return Event type of the event
	 */
	public String getTipoEvento() {
		return tipoEvento;
	}

	/**
	 * Set the type of the event
	 * 
	 * @param tipoEvento Event type
	 */
	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	/**
	 * Return the event timestamp
	 * 
	 * @return Event timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Set whether the contact photo is reloaded when the cover is updated
	 * 
	 * @param fotoContattoChangeEvent true to reload the contact photo
	 */
	public void setFotoContattoChangeEvent(Boolean fotoContattoChangeEvent) {
		// A null Boolean throws a NullPointerException on unboxing.
		this.fotoContattoChangeEvent = fotoContattoChangeEvent;
	}
	
	
	/**
	 * Set the event timestamp
	 * 
	 * @param timestamp Event timestamp
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Return the object linked with the event
	 * 
	 * @return Object (Image tipe)
	 */
	public String getTipoOggetto() {
		return tipoOggetto;
	}

	/**
	 * Set the object linked with the event. The value "c" is stored as "i".
	 * 
	 * @param tipoOggetto Object (Image tipe) type
	 */
	public void setTipoOggetto(String tipoOggetto) {
		this.tipoOggetto = tipoOggetto;
		// A null tipoOggetto throws a NullPointerException here, after the field has already been
		// set to null.
		if(tipoOggetto.equalsIgnoreCase("c")){
			this.tipoOggetto = "i";
		}
	}

	/**
	 * Return the contact name
	 * @return The name of the contact
	 */
	public String getNomeCognome() {
		return nomeCognome;
	}

	/**
	 * Set the name and the surname of the contact
	 * 
	 * @param nomeContatto The name and surname
	 */
	public void setNomeCognome(String nomeContatto) {
		this.nomeCognome = nomeContatto;
	}

	/**
	 * Set the ID of the owner
	 * 
	 * @param isProprietario The ID of the owner
	 */
	public void setIdProprietario(String isProprietario) {
		this.idProprietario = isProprietario;
	}
	
	/**
	 * Return the ID owner of the album
	 * 
	 * @return The id of the owner album
	 */
	public String getIdProprietario() {
		return idProprietario;
	}

	/**
	 * Set the user profile foto
	 * @param fotoUtente User profile foto
	 */
	public void setFotoUtente(String fotoUtente) {
		this.fotoUtente = fotoUtente;
	}
	
	/**
	 * Return the user profile foto
	 * 
	 * @return User profile foto
	 */
	public String getFotoUtente() {
		return fotoUtente;
	}

	/**
	 * Return the contact foto
	 * @return Contact foto (Bitmap)
	 */
	public Bitmap getPhotoContatto() {
		return photoContatto;
	}

	/**
	 * Set the contact image, drawn inside the thumbnail frame
	 * 
	 * @param photoContatto The contact image
	 */
	public void setPhotoContatto(Bitmap photoContatto) {
		Utils.log("NewsElem setPhotoContatto");
		photoContattoOrg = photoContatto;
		try{
			Bitmap avatar_cover = photoContatto;
			int width = avatar_cover.getWidth();
			int height = avatar_cover.getHeight();
			int frame = 8;
			// This uses the static Utils.density, while the cover methods read the density from
			// the context resources.
			if (Utils.density >= 2.0f) {
				Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
				// XHDPI --> avatar: 108x108 / frame=8px (frame: spessore cornice interna)
				Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
				Bitmap overlay = Bitmap.createScaledBitmap(front9, 108, 108, false);
				Bitmap finalBitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(finalBitmap);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				// 108 - 16 = 92 leaves the 8 px frame on each side: 8 + 92 + 8 = 108. The other
				// sizes follow the same rule: 81 gives 65 and 54 gives 38.
				int resize2WH = 108 - 16;
				int xyImg = frame;
				kanvasi.drawBitmap(overlay, 0f, 0f, null);
				kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
				this.photoContatto = finalBitmap;
			} else if(Utils.density >= 1.5) {
				Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
				// HDPI --> avatar: 81x81 / frame=8px (frame: spessore cornice interna)
				Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
				Bitmap overlay = Bitmap.createScaledBitmap(front9, 81, 81, false);
				Bitmap finalBitmap = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(finalBitmap);
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				int resize2WH = 81 - 16;
				int xyImg = frame;
				kanvasi.drawBitmap(overlay, 0f, 0f, null);
				kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
				this.photoContatto = finalBitmap;
			} else {
				// The tablet test only runs below density 1.5, so a low-density large screen gets
				// the 108x108 avatar. The test checks width >= 800 and height >= 1200, or width >=
				// 1280 and height >= 700, which covers both orientations in pixels.
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				if ((display.getWidth() >= 800 && display.getHeight() >= 1200) || (display.getWidth() >= 1280 && display.getHeight() >= 700)) {
					// TABLET --> avatar: 108x108 / frame=8px (frame: spessore cornice interna)
					Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
					Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
					Bitmap overlay = Bitmap.createScaledBitmap(front9, 108, 108, false);
					Bitmap finalBitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
					Canvas kanvasi = new Canvas(finalBitmap);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					int resize2WH = 108 - 16;
					int xyImg = frame;
					kanvasi.drawBitmap(overlay, 0f, 0f, null);
					kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
					this.photoContatto = finalBitmap;
				} else {
					// MDPI-LDPI --> avatar: 54x54 / frame=8px (frame: spessore cornice interna)
					Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
					Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
					Bitmap overlay = Bitmap.createScaledBitmap(front9, 54, 54, false);
					Bitmap finalBitmap = Bitmap.createBitmap(54, 54, Bitmap.Config.ARGB_8888);
					Canvas kanvasi = new Canvas(finalBitmap);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					int resize2WH = 54 - 16;
					int xyImg = frame;
					kanvasi.drawBitmap(overlay, 0f, 0f, null);
					kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
					this.photoContatto = finalBitmap;
				}
			}
		}catch(Exception e){
			// Se fallisce, resta l'immagine gia' impostata
		}
	}
	
	/**
	 * Return the url of the contact image thumbnail
	 * 
	 * @return Url of the contact image thumbnail
	 */
	public String getPhotoContattoUrl() {
		return photoContattoUrl;
	}

	/**
	 * Set the url of the contact image thumbnail and load the image asynchronously
	 * 
	 * @param photoContattoUrl Url of the contact image thumbnail
	 */
	public void setPhotoContattoUrl(String photoContattoUrl) {
		Utils.log("NewsElem setPhotoContattoUrl = "+photoContattoUrl);
		this.photoContattoUrl = photoContattoUrl;
		String photo;

		// With a null URL nothing is registered and the default photo is used. With a URL that is
		// not cached yet, the element stays registered and the framed photo is built later in
		// update.
		if (photoContattoUrl != null) {
			GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
			imgProvider.addObserver(this);
			Drawable drawable = imgProvider.getCover(photoContattoUrl);
			if(drawable != null){
				// The element deregisters only once stopObserver says every slot, including the
				// contact photo, has answered.
				photoContattoResponseObserver = true;
				if(stopObserver()){
					imgProvider.deleteObserver(this);
				}
				try{
					Bitmap avatar_cover = ((BitmapDrawable)drawable).getBitmap();
					int width = avatar_cover.getWidth();
					int height = avatar_cover.getHeight();
					int frame = 8;
					if (Utils.density >= 2.0f) {
						Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
						// XHDPI --> avatar: 108x108 / frame=8px (frame: spessore cornice interna)
						Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
						Bitmap overlay = Bitmap.createScaledBitmap(front9, 108, 108, false);
						Bitmap finalBitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
						Canvas kanvasi = new Canvas(finalBitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						int resize2WH = 108 - 16;
						int xyImg = frame;
						kanvasi.drawBitmap(overlay, 0f, 0f, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						this.photoContatto = finalBitmap;
					} else if(Utils.density >= 1.5) {
						Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
						// HDPI --> avatar: 81x81 / frame=8px (frame: spessore cornice interna)
						Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
						Bitmap overlay = Bitmap.createScaledBitmap(front9, 81, 81, false);
						Bitmap finalBitmap = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
						Canvas kanvasi = new Canvas(finalBitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						int resize2WH = 81 - 16;
						int xyImg = frame;
						kanvasi.drawBitmap(overlay, 0f, 0f, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						this.photoContatto = finalBitmap;
					} else {
						WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						if ((display.getWidth() >= 800 && display.getHeight() >= 1200) || (display.getWidth() >= 1280 && display.getHeight() >= 700)) {
							// TABLET --> avatar: 108x108 / frame=8px (frame: spessore cornice interna)
							Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
							Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
							Bitmap overlay = Bitmap.createScaledBitmap(front9, 108, 108, false);
							Bitmap finalBitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
							Canvas kanvasi = new Canvas(finalBitmap);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							int resize2WH = 108 - 16;
							int xyImg = frame;
							kanvasi.drawBitmap(overlay, 0f, 0f, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
							this.photoContatto = finalBitmap;
						} else {
							// MDPI-LDPI --> avatar: 54x54 / frame=8px (frame: spessore cornice interna)
							Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
							Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
							Bitmap overlay = Bitmap.createScaledBitmap(front9, 54, 54, false);
							Bitmap finalBitmap = Bitmap.createBitmap(54, 54, Bitmap.Config.ARGB_8888);
							Canvas kanvasi = new Canvas(finalBitmap);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							int resize2WH = 54 - 16;
							int xyImg = frame;
							kanvasi.drawBitmap(overlay, 0f, 0f, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
							this.photoContatto = finalBitmap;
						}
					}
					
					photo = photoContattoUrl;
					if (view != null && photoContatto != null) {
						try {
							try {
								// The view is updated on the main thread
								Handler h = new Handler(Looper.getMainLooper());
								final String photoFinal = photo;
								h.post(new Runnable() {
									@Override
									public void run() {
										// photoContatto is read when the Runnable runs, not when
										// it is posted, so a later assignment before then is what
										// the view receives.
										view.updateContact(photoContatto, photoFinal);
										view.invalidate();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								// If posting fails, the framed photo is replaced by the default
								// one.
								this.photoContatto = Utils.loadDefaultContactPhoto(context);
							}
						} finally {}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} else {
			// Load the default image
			photoContatto = Utils.loadDefaultContactPhoto(context);
		}
	}

	/**
	 * Return the content type of this object.
	 * @return The content type of this object
	 */
	public String getTipoContenuto() {
		return tipoContenuto;
	}
	
	/**
	 * Set the content type of this object
	 * @param tipoContenuto The type of the content
	 */
	public void setTipoContenuto(String tipoContenuto) {
		this.tipoContenuto = tipoContenuto;
	}
	
	/**
	 * Set the object ID
	 * 
	 * @param idContenuto The object ID
	 */
	public void setIdContenuto(String idContenuto) {
		this.idContenuto = idContenuto;
	}
	
	/**
	 * Return the ID object
	 * 
	 * @return The object ID
	 */
	public String getIdContenuto() {
		return idContenuto;
	}

	/**
	 * Set the first image thumbnail url (main thumbnail)
	 * 
	 * @param contentThumbnailUrl The first image thumbnail url
	 */
	public void setContentThumbnailUrl(String contentThumbnailUrl) {
		this.contentThumbnailUrl = contentThumbnailUrl;
	}

	/**
	 * Set the second image thumbnail url
	 * 
	 * @param contentThumbnailUrl1 The second image thumbnail url
	 */
	public void setContentThumbnailUrl1(String contentThumbnailUrl1) {
		this.contentThumbnailUrl1 = contentThumbnailUrl1;
	}

	/**
	 * Set the third image thumbnail url
	 * 
	 * @param contentThumbnailUrl2 The third image thumbnail url
	 */
	public void setContentThumbnailUrl2(String contentThumbnailUrl2) {
		this.contentThumbnailUrl2 = contentThumbnailUrl2;
	}

	/**
	 * Return the first image thumbnail ur
	 * @return Current image thumbnail
	 */
	public String getContentThumbnailUrl() {
		return contentThumbnailUrl;
	}

	/**
	 * Return the second image thumbnail ur
	 * @return Current image thumbnail
	 */
	public String getContentThumbnailUrl1() {
		return contentThumbnailUrl1;
	}

	/**
	 * Return the third image thumbnail ur
	 * @return Current image thumbnail
	 */
	public String getContentThumbnailUrl2() {
		return contentThumbnailUrl2;
	}

	/**
	 * Set the name of the contact
	 * 
	 * @param nomeContatto Name of the contact
	 */
	public void setNomeContatto(String nomeContatto) {
		this.nomeContatto = nomeContatto;
	}

	/**
	 * 
	 * @return The name of the contact
	 */
	public String getNomeContatto() {
		return nomeContatto;
	}

	/**
	 * Set the surname of the contact
	 * 
	 * @param cognomeContatto Surname of the contact
	 */
	public void setCognomeContatto(String cognomeContatto) {
		this.cognomeContatto = cognomeContatto;
	}

	/**
	 * 
	 * @return The surname of the contact
	 */
	public String getCognomeContatto() {
		return cognomeContatto;
	}

	public Bitmap getPhotoContattoOrg() {
		return photoContattoOrg;
	}

	public Bitmap getCoverAlbum() {
		// When coverAlbum is still null, loadCoverImg(null) resets coverUrlAsync to null, so a
		// later update for a URL given to getCoverFromUrl no longer matches the first branch. A
		// default image is never stored, so every call on an uncached cover redoes the lookup and
		// the drawing.
		return coverAlbum == null ? loadCoverImg(null) : coverAlbum;
	}

	public Bitmap getCoverAlbum1() {
		return coverAlbum1 == null ? loadCoverImg1() : coverAlbum1;
	}

	public Bitmap getCoverAlbum2() {
		return coverAlbum2 == null ? loadCoverImg2() : coverAlbum2;
	}

	public Bitmap getPhotoUser() {
		return loadPhotoUser();
	}

	public Bitmap getCoverFromUrl(String url) {
		return loadCoverImg(url);
	}

	public Bitmap getHeaderCoverAlbum(int width) {
		return loadHeaderCoverImg(width);
	}

	private Bitmap loadDefaultImg() {
		Utils.log("NewsElem loadDefaultImg");
		Bitmap res = null;
		float density = context.getResources().getDisplayMetrics().density;
		try {
			if(tipoOggetto != null){
				// This overwrites tipoContenuto with the upper-cased tipoOggetto, so a value given
				// to setTipoContenuto is lost whenever tipoOggetto is set. For example, "c" is
				// stored as "i" and becomes "I".
				tipoContenuto = tipoOggetto.toUpperCase();
			}
			if (tipoContenuto.equals("RA") || tipoContenuto.equals("A")) {
				Bitmap bitmap = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_big2);
				// Masking screenLayout with SCREENLAYOUT_SIZE_MASK and testing <= SMALL also
				// covers an undefined size, which is 0.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
					res = Bitmap.createScaledBitmap(bitmap, 65, 57, true);
				} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
					res = Bitmap.createScaledBitmap(bitmap, 90, 78, true);
				} else {
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();
					if ((display.getWidth() >= 800 && display.getHeight() >= 1200) || (display.getWidth() >= 1280 && display.getHeight() >= 700)) {
						// Tablet
						res = Bitmap.createScaledBitmap(bitmap, 182, 160, true);
					} else {
						res = Bitmap.createScaledBitmap(bitmap, 130, 114, true);
					}
				}
			} else if (!tipoContenuto.equals("RD") && !tipoContenuto.equals("D")) {
				// "RD" and "D" have no default image
				Bitmap bitmap = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg_icn);
				Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg);
				// The 184x136 picture at (12, 12) leaves a 12 px border inside 208x160: 12 + 184 +
				// 12 = 208 and 12 + 136 + 12 = 160.
				Bitmap pick = Utils.resizeBitmap(bitmap, 184, 136);
				Bitmap finalBitmap = Bitmap.createBitmap(208, 160, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(finalBitmap);
				kanvasi.drawBitmap(back, 0f, 0f, null);
				kanvasi.drawBitmap(pick, 12f, 12f, null);
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
					res = Bitmap.createScaledBitmap(finalBitmap, 90, 62, true);
				} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
					res = Bitmap.createScaledBitmap(finalBitmap, 125, 96, true);
				} else {
					res = Bitmap.createScaledBitmap(finalBitmap, 208, 160, true);
				}
			}
		} catch (Exception e) {
		}
		return res;
	}
	
	
	/**
	 * Builds the default header image. A null tipoOggetto gives a fixed 85x75 image and ignores
	 * sizeRes. Types other than A, RA, I, V, RI and RV return null.
	 */
	private Bitmap loadHeaderDefaultImg(int sizeRes) {
		Bitmap res = null;
		try {
			if(tipoOggetto == null){
				res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg_icn), 85, 75, true);
			}else{
				tipoContenuto = tipoOggetto.toUpperCase();
				if (tipoContenuto.equals("RA") || tipoContenuto.equals("A")) {
					res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_cd_cover), sizeRes, sizeRes, true);
				} else if (tipoContenuto.equals("I") || tipoContenuto.equals("V")){
						res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg_icn), sizeRes, sizeRes, true);
				} else if (tipoContenuto.equals("RI") || tipoContenuto.equals("RV")) {
					res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg_icn), sizeRes, sizeRes, true);
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

	private Bitmap loadCoverImg(String urlAddress) {
		// Stored so that update can match an asynchronous reply for an explicit URL. A null
		// argument clears any earlier value.
		this.coverUrlAsync = urlAddress;
		Bitmap bitmap;
		try {
			// The default music album is matched by its displayed name and gets a fixed thumbnail,
			// with no download and no observer registration.
			if(context.getString(R.string.default_music_name).equals(getNomealbum())){
				return resizeCover(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_default_music));
			} else if (contentThumbnailUrl != null || thumbnailUrl != null || urlAddress != null) {
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				// Registration comes before getCover so that a reply which is not cached yet is
				// delivered through update. On a cache hit, the element deregisters only once
				// stopObserver says every slot has answered.
				imgProvider.addObserver(this);
				// URL priority is urlAddress, then contentThumbnailUrl, then thumbnailUrl.
				String url = (contentThumbnailUrl != null) ? contentThumbnailUrl : thumbnailUrl;
				url = (urlAddress != null) ? urlAddress : url;
				
				Drawable drawable = imgProvider.getCover(url);
				if(drawable != null){
					if (urlAddress != null) {
						Utils.log("drawable != null");
					}
					contentThumbnailUrlResponseObserver = true;
					if(stopObserver()){
						imgProvider.deleteObserver(this);
					}
					Bitmap bitmap1 = ((BitmapDrawable)drawable).getBitmap();
					bitmap =  resizeCover(bitmap1);
					// Only the first result is kept. A later getCoverFromUrl with another URL
					// returns its own bitmap but leaves coverAlbum unchanged.
					if (coverAlbum == null) {
						coverAlbum = bitmap;
					}
					return bitmap;
				}
			}
		} catch (Exception e) {
		}
		bitmap =  loadDefaultImg();	    
		return bitmap;
	}

	private Bitmap loadCoverImg1() {
		Bitmap bitmap;
		try{
			if(contentThumbnailUrl1 != null){
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				imgProvider.addObserver(this);
				String url = contentThumbnailUrl1;
				Drawable drawable = imgProvider.getCover(url);
				if(drawable != null){
					Utils.log("drawable != null");
					contentThumbnailUrl1ResponseObserver = true;
					if(stopObserver()){
						imgProvider.deleteObserver(this);
					}
					Bitmap bitmap1 = ((BitmapDrawable)drawable).getBitmap();
					bitmap = resizeCoverOtherThumbs(bitmap1);
					if (coverAlbum1 == null) {
						coverAlbum1 = bitmap;
					}
					return bitmap;
				}
			}
		}catch(Exception e){
		}
		// With no URL or no cached image, the placeholder thumbnail is returned and is not stored
		// in coverAlbum1.
		bitmap =  resizeCoverOtherThumbs(null);
		return bitmap;
	}

	private Bitmap loadCoverImg2() {
		Bitmap bitmap;
		try{
			if(contentThumbnailUrl2 != null){
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				imgProvider.addObserver(this);
				String url = contentThumbnailUrl2;
				Drawable drawable = imgProvider.getCover(url);
				if(drawable != null){
					Utils.log("drawable != null");
					contentThumbnailUrl2ResponseObserver = true;
					if(stopObserver()){
						imgProvider.deleteObserver(this);
					}
					Bitmap bitmap1 = ((BitmapDrawable)drawable).getBitmap();
					bitmap = resizeCoverOtherThumbs(bitmap1);
					if (coverAlbum2 == null) {
						coverAlbum2 = bitmap;
					}
					return bitmap;
				}
			}
		}catch(Exception e){
		}
		bitmap =  resizeCoverOtherThumbs(null);
		return bitmap;
	}

	/**
	 * The contact photo is framed as a content cover with resizeCover, not as an avatar. The
	 * fallback is the content-type default, not the default contact photo.
	 */
	public Bitmap loadPhotoUser(){
		try{
			if(photoContattoUrl != null){
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				imgProvider.addObserver(this);
				String url = photoContattoUrl;
				Drawable drawable = imgProvider.getCover(url);
				if(drawable != null){
					Utils.log("drawable photoContattoUrl != null");
					photoContattoResponseObserver = true;
					if(stopObserver()){
						imgProvider.deleteObserver(this);
					}
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					return resizeCover(bitmap);
				}
			}
		}catch(Exception e){

		}
		return loadDefaultImg();
	}
	
	private Bitmap loadHeaderCoverImg(int sizeRes) {
		try {
			if(context.getString(R.string.default_music_name).equals(getNomealbum())){
				// The default music header is returned at its resource size, without sizeRes.
				return TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_cd_cover);
			}
			if (contentThumbnailUrl != null || thumbnailUrl != null) {
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				imgProvider.addObserver(this);
				String url = (contentThumbnailUrl != null) ? contentThumbnailUrl : thumbnailUrl;
				Drawable drawable = imgProvider.getCover(url);
				if(drawable != null){
					Utils.log("drawable != null");
					contentThumbnailUrlResponseObserver = true;
					if(stopObserver()){
						imgProvider.deleteObserver(this);
					}
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					return Utils.resizeBitmap(bitmap, sizeRes, sizeRes);
				}
			}
		} catch (Exception e) {
		}
		return loadHeaderDefaultImg(sizeRes);
	}

	// Load overlay
	public Bitmap getOverlay() {
		Utils.log("NewsElem getOverlay");
		Bitmap bitmap = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.playvideo_overlay);
		float density = context.getResources().getDisplayMetrics().density;
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL){
			bitmap = Bitmap.createScaledBitmap(bitmap, 90, 62, true);
		}
		else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, 125, 96, true);
		} else {
			bitmap = Bitmap.createScaledBitmap(bitmap, 208, 160, true);
		}
		return bitmap;
	}
	
	public Bitmap resizeCover(Bitmap bitmap) {
		Utils.log("NewsElem resizeCover");
		if(tipoOggetto != null){
			tipoContenuto = tipoOggetto.toUpperCase();
		}
		float density = context.getResources().getDisplayMetrics().density;
		Bitmap bitmap1;
		try{
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			if (this.getTipoContenuto().equals("RA") || this.getTipoContenuto().equals("A")) {
				Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_big2);
				Bitmap pick = Utils.resizeBitmap(bitmap, 153, 151);
				bitmap1 = Bitmap.createBitmap(182, 160, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(bitmap1);
				kanvasi.drawBitmap(back, 0f, 0f, null);
				// The 153x151 picture at (29, 9) ends exactly at the right and bottom edges of
				// 182x160 (29 + 153 = 182, 9 + 151 = 160). This leaves 29 px on the left for the
				// album frame.
				kanvasi.drawBitmap(pick, 29f, 9f, null);
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 65, 57, true);
				} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 90, 78, true);
				} else if ((display.getWidth() < 800 || display.getHeight() < 1200) && (display.getWidth() < 1280 || display.getHeight() < 700)) {
					// Not a tablet: tablets keep the full 182x160 size
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 130, 114, true);
				}
			}else{
				Bitmap back;
				if (( display.getWidth() >= 800 && display.getHeight() >= 1200 ) || ( display.getWidth() >= 1280 && display.getHeight() >= 700 )){
					back = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg), 208, 160, false);
				}else{
					back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg);
				}
				Bitmap pick = Utils.resizeBitmap(bitmap, 184, 136);
				bitmap1 = Bitmap.createBitmap(208, 160, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(bitmap1);
				kanvasi.drawBitmap(back, 0f, 0f, null);
				kanvasi.drawBitmap(pick, 12f, 12f, null);

				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
					// Small screens get 90x69 here, while loadDefaultImg and getOverlay use 90x62
					// for the same case.
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 90, 69, true);
				} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 125, 96, true);
				} else {
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, 208, 160, true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any failure in drawing falls back to the default image for the content type, which
			// may be null.
			bitmap1 =  loadDefaultImg();
		}

		return bitmap1;
	}

	/**
	 * Draws the second and third thumbnails. A null bitmap draws the placeholder icon instead. Any
	 * exception returns null, and getSystemService is called outside the try.
	 */
	public Bitmap resizeCoverOtherThumbs(Bitmap bitmap) {
		Bitmap finalBitmap = null;
		float density = context.getResources().getDisplayMetrics().density;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		try{
			Bitmap back;
			if (( display.getWidth() >= 800 && display.getHeight() >= 1200 ) || ( display.getWidth() >= 1280 && display.getHeight() >= 700 )){
				back = Utils.resizeBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg), 208, 160);
			}else{
				back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg);
			}
			Bitmap pick;
			if(bitmap != null){
				pick = Utils.resizeBitmap(bitmap, 184, 136);
			}else{
				pick = Utils.resizeBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.wn_thumb_bg_icn), 184, 136);
			}

			finalBitmap = Bitmap.createBitmap(208, 160, Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);
			kanvasi.drawBitmap(back, 0f, 0f, null);

			kanvasi.drawBitmap(pick, 12f, 12f, null);

			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
				// Final sizes: 42x33 on small screens, 59x46 on normal low-density screens, 98x72
				// on tablets and 98x76 otherwise.
				finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 42, 33, true);
			} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density <= 1f) {
				finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 59, 46, true);
			} else if ((display.getWidth() >= 800 &&  display.getHeight() >= 1200) ||  ( display.getWidth() >= 1280 && display.getHeight() >= 700 )){
				finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 98, 72, true);
			}else {
				finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 98, 76, true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return finalBitmap;
	}

	@Override
	public void update(Observable paramObservable, Object paramObject) {
		Utils.log("NewsElem update");
		try{
			// A notification whose argument is not a GalleryImageBean throws a ClassCastException
			// here, and the outer catch ignores it.
			GalleryImageBean bean = (GalleryImageBean) paramObject;
			// Branches are tried in this order: thumbnailUrl or coverUrlAsync, then
			// photoContattoUrl, then contentThumbnailUrl, 1 and 2. A URL stored in two fields is
			// handled only by the first branch that matches it, so a contact photo URL equal to
			// thumbnailUrl never reaches the avatar branch. A null URL in the bean throws, and the
			// outer catch swallows it.
			if (bean.getUrl().equals(thumbnailUrl) || (coverUrlAsync != null && bean.getUrl().equals(coverUrlAsync))) {
				contentThumbnailUrlResponseObserver = true;
				// A photo-change entry's cover is the contact photo itself, so this reply, even a
				// failed one, also answers the contact photo.
				photoContattoResponseObserver = photoContattoResponseObserver || bean.getUrl().equals(photoContattoUrl);
				if(stopObserver()){
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				if (drawable != null) {
					Bitmap bmp =  drawable.getBitmap();
					coverAlbum = resizeCover(bmp);
					if (view != null) {
						try {
							try {
								// Without an explicit URL, the view is keyed by thumbnailUrl even
								// when the reply came from contentThumbnailUrl's slot-0 flag path.
								if(coverUrlAsync == null){
									view.updateImage(coverAlbum, 0, thumbnailUrl);
								}else{
									view.updateImage(coverAlbum, 0, coverUrlAsync);
									// Reload the contact photo when requested
									if(fotoContattoChangeEvent == true){
										// Loading the contact photo again only happens after a
										// cover requested through an explicit URL. It registers
										// this element as an observer again if the avatar is not
										// cached.
										setPhotoContattoUrl(photoContattoUrl);
									}
								}
								view.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {}
					}
				}
			} else if(bean.getUrl().equals(photoContattoUrl)){
				photoContattoResponseObserver = true;
				if(stopObserver()){
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
				try{
					Bitmap avatar_cover = ((BitmapDrawable)bean.getDrawable()).getBitmap();
					int width = avatar_cover.getWidth();
					int height = avatar_cover.getHeight();
					int frame = 8;
					// Unlike setPhotoContatto and setPhotoContattoUrl, there is no tablet check
					// here: any density below 1.5 always gives the 54x54 avatar.
					if (Utils.density >= 2.0f) {
						Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
						// XHDPI --> avatar: 108x108 / frame=8px (frame: spessore cornice interna)
						Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
						Bitmap overlay = Bitmap.createScaledBitmap(front9, 108, 108, false);
						Bitmap finalBitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
						Canvas kanvasi = new Canvas(finalBitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						int resize2WH = 108 - 16;
						int xyImg = frame;
						kanvasi.drawBitmap(overlay, 0f, 0f, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						this.photoContatto = finalBitmap;
					} else if(Utils.density >= 1.5) {
						Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
						// HDPI --> avatar: 81x81 / frame=8px (frame: spessore cornice interna)
						Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
						Bitmap overlay = Bitmap.createScaledBitmap(front9, 81, 81, false);
						Bitmap finalBitmap = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
						Canvas kanvasi = new Canvas(finalBitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						int resize2WH = 81 - 16;
						int xyImg = frame;
						kanvasi.drawBitmap(overlay, 0f, 0f, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						this.photoContatto = finalBitmap;
					} else {
						// MDPI-LDPI --> avatar: 54x54 / frame=8px (frame: spessore cornice interna)
						Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + width + " avatarH=" + height);
						Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
						Bitmap overlay = Bitmap.createScaledBitmap(front9, 54, 54, false);
						Bitmap finalBitmap = Bitmap.createBitmap(54, 54, Bitmap.Config.ARGB_8888);
						Canvas kanvasi = new Canvas(finalBitmap);
						Paint paint = new Paint();
						paint.setFilterBitmap(true);
						int resize2WH = 54 - 16;
						int xyImg = frame;
						kanvasi.drawBitmap(overlay, 0f, 0f, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						this.photoContatto = finalBitmap;
					}

					String photo = photoContattoUrl;
					if (view != null) {
						try {
							try {
								// Unlike setPhotoContattoUrl, this calls the view directly on the
								// thread that notified the observer, with no Handler.
								view.updateContact(photoContatto, photo);
								view.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {}
					}
				}catch(Exception e){
					// Any failure while framing, such as a null drawable, falls back to the
					// default contact photo, and the view is not updated.
					this.photoContatto = Utils.loadDefaultContactPhoto(context);
				}

			} else if (bean.getUrl().equals(contentThumbnailUrl)) {
				contentThumbnailUrlResponseObserver = true;
				if(stopObserver()){
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				if (drawable != null) {
					Bitmap bmp =  drawable.getBitmap();
					coverAlbum = resizeCover(bmp);
					if (view != null) {
						try {
							try {
								view.updateImage(coverAlbum, 0, contentThumbnailUrl);
								view.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {}
					}
				}
			} else if (bean.getUrl().equals(contentThumbnailUrl1)) {
				contentThumbnailUrl1ResponseObserver = true;
				if(stopObserver()){
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				if (drawable != null) {
					Bitmap bmp =  drawable.getBitmap();
					coverAlbum1 = resizeCoverOtherThumbs(bmp);
					if (view != null) {
						try {
							try {
								view.updateImage(coverAlbum1, 1, contentThumbnailUrl1);
								view.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {}
					}
				}
			} else if (bean.getUrl().equals(contentThumbnailUrl2)) {
				contentThumbnailUrl2ResponseObserver = true;
				if(stopObserver()){
					GalleryImageSingleton.getInstance().deleteObserver(this);
				}
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				if (drawable != null) {
					Bitmap bmp =  drawable.getBitmap();
					coverAlbum2 = resizeCoverOtherThumbs(bmp);
					if (view != null) {
						try {
							try {
								view.updateImage(coverAlbum2, 2, contentThumbnailUrl2);
								view.invalidate();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} finally {}

					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected void finalize() throws Throwable {
		view = null;

		try{
			// Deregistration is attempted again here, and any exception is ignored.
			GalleryImageSingleton.getInstance().deleteObserver(this);
		}catch(Exception e){

		}

		super.finalize();
	}

	public void setView(ImageMultiUpdatableViewInterface view) {
		// A null view is ignored, so setView(null) cannot detach the view. Only finalize clears
		// it.
		if (view != null) {
			this.view = view;
		}

	}

	/**
	 * Cached images are stored at once; the others arrive later through update. Calling this also
	 * clears coverUrlAsync.
	 */
	public void asyncDownloadCover() {
		loadCoverImg(null);
		loadCoverImg1();
		loadCoverImg2();
	}

	public String getLdThumbUrl() {
		return ldThumbUrl;
	}

	public void setLdThumbUrl(String ldThumbUrl) {
		this.ldThumbUrl = ldThumbUrl;
	}

	public String getDescrizioneRaccolta() {
		return descrizioneRaccolta;
	}

	public void setDescrizioneRaccolta(String descrizioneRaccolta) {
		this.descrizioneRaccolta = descrizioneRaccolta;
	}
	

	public String getNomeContattoDontLike() {
		return nomeContattoDontLike;
	}

	public void setNomeContattoDontLike(String nomeContattoDontLike) {
		this.nomeContattoDontLike = nomeContattoDontLike;
	}
	
	public String getCognomeContattoDontLike() {
		return cognomeContattoDontLike;
	}
	
	public void setCognomeContattoDontLike(String cognomeContattoDontLike) {
		this.cognomeContattoDontLike = cognomeContattoDontLike;
	}

	/**
	 * 
	 * @return The name of the contact
	 */
	public String getNomeDontLike() {
		return nomeDontLike;
	}

	/**
	 * Set the name of the contact
	 * 
	 * @param nomeDontLike Name of the contact
	 */
	public void setNomeDontLike(String nomeDontLike) {
		this.nomeDontLike = nomeDontLike;
	}

	/**
	 * 
	 * @return The surname of the contact
	 */
	public String getCognomeDontLike() {
		return cognomeDontLike;
	}
	
	public void setCognomeDontLike(String cognomeDontLike) {
		this.cognomeDontLike = cognomeDontLike;
	}

	public String getIdContattoDontLike() {
		return idContattoDontLike;
	}

	public void setIdContattoDontLike(String idContattoDontLike) {
		this.idContattoDontLike = idContattoDontLike;
	}

	public int getNotLikeCount() {
		return notLikeCount;
	}

	public void setNotLikeCount(int notLikeCount) {
		this.notLikeCount = notLikeCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	/**
	 * Names from the "DontLike" contact fields take precedence over nomeDontLike/cognomeDontLike,
	 * then contatto, then "SCONOSCIUTO". When only one part is set, the result keeps the space,
	 * e.g. "" and "X" give " X". A null set through a setter throws at length().
	 */
	public String getNomeCognomeNotLike() {
		String ret = "SCONOSCIUTO"; 
		if(nomeContattoDontLike.length() > 0 || cognomeContattoDontLike.length() > 0){
			ret = nomeContattoDontLike + " " + cognomeContattoDontLike;
		}else{
			if(nomeDontLike.length() > 0 || cognomeDontLike.length() > 0){
				ret = nomeDontLike + " " + cognomeDontLike;
			}else{
				if(contatto != null && contatto.length() > 0){
					ret = contatto;
				}
			}
		}
		return ret;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Request to stop the observer if all image are downloaded or null
	 * 
	 * @return true if observer is to stop
	 */
	private boolean stopObserver() {
		// Slot 0 counts as answered when both contentThumbnailUrl and thumbnailUrl are null or its
		// flag is set, and slots 1 and 2 when their URL is null or their flag is set. The contact
		// photo counts as answered when its URL is null or its flag is set.
		if(
				((contentThumbnailUrl == null && thumbnailUrl == null) || contentThumbnailUrlResponseObserver) &&
				(contentThumbnailUrl1 == null || contentThumbnailUrl1ResponseObserver) &&
				(contentThumbnailUrl2 == null || contentThumbnailUrl2ResponseObserver) &&
				(photoContattoUrl == null || photoContattoResponseObserver)
				){
			return true;
		}
		return false;
	}
	
}
