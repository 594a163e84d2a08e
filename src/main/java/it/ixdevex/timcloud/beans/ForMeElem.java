/*
 * Holds one list entry's data as string and count fields, works out a display name for its sender,
 * and builds framed thumbnail bitmaps for its content and contact photo in three sizing styles.
 * Images come from GalleryImageSingleton.getCover. A drawable that is already cached is framed,
 * scaled for the screen and kept in contentThumb or senderPhoto. A missing one leaves this object
 * registered as an Observer, so update() can frame it later and push it to the updatable view. The
 * imgViewType field links the two paths by choosing which resize style update() applies, and the
 * Context given at construction supplies resources, display metrics, strings and the contact
 * lookup.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageUpdatableViewInterface;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements ListItemInterface through getLabel and compareTo, so items group by the first ten
 * characters of dataModifica and sort by that string; implementing Observer lets the image
 * provider call update().
 */
public class ForMeElem implements ListItemInterface, Observer{

	/**
	 * section and position are filled only by insertForMeElemInfo; position stays -1 until that
	 * runs.
	 */
	private String section;
	private int position;

	private String cognome;
	private String contatto;
	private String dataModifica;
	private String fotoUtente;
	private String idContatto;
	private String idContenuto;
	private String idRaccolta;
	private String idNotifica;
	/**
	 * Both sizes start at -1, which marks a size that was never set.
	 */
	private int dimContenuto;
	private int dimRaccolta;
	private String nickname;
	private String nome;
	private String thumbnail;
	private String tipoContenuto;
	private String tipoEvento;
	private String titolo;
	private String nomeRaccolta;
	private String uri;
	/**
	 * Upper-cased results of getSender, cached by insertForMeElemInfo (both) and insertContentInfo
	 * (sender only); they stay empty until one of those runs.
	 */
	private String sender;
	private String sender2;
	/**
	 * Contact name parts that getSender prefers over any lookup; a literal "null" string in either
	 * is rewritten to empty there.
	 */
	private String nomeContatto;
	private String cognomeContatto;
	/**
	 * This group feeds getSenderDontLike the same way the contact fields above feed getSender.
	 */
	private String nomeContattoDontLike;
	private String cognomeContattoDontLike;
	private String nomeDontLike;
	private String cognomeDontLike;
	private String idContattoDontLike;
	/**
	 * Both counts start at 0 and change only through their setters.
	 */
	private int likeCount;
	private int notLikeCount;
	/**
	 * Cached framed contact photo; it is set only when the provider already held the photo, never
	 * for the default image.
	 */
	private Bitmap senderPhoto;
	/**
	 * Cached content cover shared by loadCoverImg(String), getCoverRegali and getCoverNotifiche,
	 * so whichever style is built first is the one all three return afterwards.
	 */
	private Bitmap contentThumb;
	/**
	 * Used only by updateImage; update() goes through updatableView instead.
	 */
	private ImageView imgView;
	/**
	 * Chooses the resize style in update(): -1 gives resizeCover, 0 gives resizeCoverRegali, any
	 * other value gives resizeCoverNotifiche; it starts at 0 and loadCoverImgNotifiche sets it to
	 * 2.
	 */
	private int imgViewType;
	/**
	 * Receives a cover that arrives later through update(); it is cleared after one delivery.
	 */
	private ImageUpdatableViewInterface updatableView;
	/**
	 * Source of resources, display metrics, localized strings and the contact lookup for every
	 * image and name method.
	 */
	private Context context;

	/**
	 * Every String field starts as empty rather than null, which the equals, length and
	 * toUpperCase calls elsewhere rely on; only context comes from the caller.
	 */
	public ForMeElem(Context context) {
		super();
		senderPhoto = null;
		contentThumb = null;
		updatableView = null;
		section = "";
		position = -1;
		cognome = "";
		contatto = "";
		dataModifica = "";
		fotoUtente = "";
		idContatto = "";
		idContenuto = "";
		idRaccolta = "";
		idNotifica = "";
		dimContenuto = -1;
		dimRaccolta = -1;
		nickname = "";
		nome = "";
		thumbnail = "";
		tipoContenuto = "";
		tipoEvento = "";
		titolo = "";
		nomeRaccolta = "";
		uri = "";
		sender = "";
		sender2 = "";
		nomeContatto = "";
		cognomeContatto = "";
		nomeContattoDontLike = "";
		cognomeContattoDontLike = "";
		nomeDontLike = "";
		cognomeDontLike = "";
		idContattoDontLike = "";
		imgView = null;
		imgViewType = 0;
		this.context = context;
		
		likeCount = 0;
		notLikeCount = 0;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getSenderText() {
		return sender;
	}

	public String getSenderText2() {
		return sender2;
	}

	/**
	 * Builds the display name in this order: the contact name parts, then
	 * DetailMode.getContactNameFromId for idContatto, then nome, nickname, contatto, and finally
	 * the literal SCONOSCIUTO. Name parts equal to "null" in any case are cleared in the fields
	 * themselves, so the change persists. Both parts must be non-null strings, as the constructor
	 * leaves them.
	 */
	public String getSender() {
		String val;
		String result = "SCONOSCIUTO";

		if (nomeContatto.equalsIgnoreCase("null")) {
			nomeContatto = "";
		}
		if (cognomeContatto.equalsIgnoreCase("null")) {
			cognomeContatto = "";
		}

		// If either part is non-empty, both are joined with a space, so nomeContatto "A" with an
		// empty cognomeContatto gives "A " with a trailing space.
		if ((nomeContatto.length() + cognomeContatto.length()) > 0) {
			val = nomeContatto + " " + cognomeContatto;
		} else {
			// cerco i dati del mittente in base all' id
			val = DetailMode.getContactNameFromId(
					context, 
					idContatto);

			// A null or whitespace-only lookup result falls through to the element's own fields;
			// any other lookup value is returned as it is, untrimmed.
			if (val == null || 
					val.trim().length() <=0) {
				// Only the first non-empty value among nome, nickname and contatto is used;
				// cognome is never consulted here.
				if (!(getNome().equals(""))) {
					result = getNome();
				} else if (!(getNickname().equals(""))) {
					result = getNickname();
				} else if (!(getContatto().equals(""))) {
					result = getContatto();
				}

				val = result;
			}
		}

		return val;
	}

	/**
	 * Mirrors getSender for the DontLike fields and looks up idContattoDontLike. Its fallback is
	 * nomeDontLike, then cognomeDontLike on its own, then SCONOSCIUTO, and it never consults
	 * nickname or contatto.
	 */
	public String getSenderDontLike() {
		String val;
		String result = "SCONOSCIUTO";

		if (nomeContattoDontLike.equalsIgnoreCase("null")) {
			nomeContattoDontLike = "";
		}
		if (cognomeContattoDontLike.equalsIgnoreCase("null")) {
			cognomeContattoDontLike = "";
		}

		if ((nomeContattoDontLike.length() + cognomeContattoDontLike.length()) > 0) {
			val = nomeContattoDontLike + " " + cognomeContattoDontLike;
		} else {
			// cerco i dati del mittente in base all' id
			val = DetailMode.getContactNameFromId(
					context, 
					idContattoDontLike);

			if (val == null || 
					val.trim().length() <=0) {
				if (!(getNomeDontLike().equals(""))) {
					result = getNomeDontLike();
				} else if (!(getCognomeDontLike().equals(""))) {
					result = getCognomeDontLike();
				}

				val = result;
			}
		}

		return val;
	}

	/**
	 * Stores section and position and caches the upper-cased sender. getSender runs twice, so the
	 * contact lookup can run twice, and sender and sender2 each take the result of one call.
	 */
	public void insertForMeElemInfo(String section, int position) {
		this.setSection(section);
		this.setPosition(position);
		sender = getSender().toUpperCase();
		sender2 = getSender().toUpperCase();
	}


	/**
	 * Returns the cached senderPhoto when present; otherwise it asks the provider's cache for
	 * fotoUtente and frames the result through resizeContactPhoto. Only a photo found in the cache
	 * is stored, so after a default is returned, each call asks the provider again. No observer is
	 * registered here, so a photo that loads later appears only on a later call.
	 */
	public Bitmap getContactPhoto(Bitmap defaultPhoto) {
		Bitmap senderPhoto = null;
		if (this.senderPhoto != null) {
			senderPhoto = this.senderPhoto;
		} else {
			String urlFoto = this.getFotoUtente();
			if (urlFoto!=null && !urlFoto.equals("")) {
				GalleryImageSingleton imageSingleton = GalleryImageSingleton.getInstance();
				// provo a prendere la foto del contatto dalla memoria
				BitmapDrawable bd = (BitmapDrawable) imageSingleton.getCover(urlFoto);
				if(bd!=null){
					// esiste gia nella cache
					Bitmap bitmap = bd.getBitmap();
					senderPhoto = resizeContactPhoto(bitmap);
					this.senderPhoto = senderPhoto;
				}else{
					// The default photo is reframed on every call because it is not cached.
					senderPhoto = resizeContactPhoto(defaultPhoto);
				}
			}else{
				// utilizzo l'immagine di default
				senderPhoto = resizeContactPhoto(defaultPhoto);
			}
		}
		return senderPhoto;
	}
	
	
	/**
	 * Refreshes only sender and leaves sender2, section and position as they were.
	 */
	public void insertContentInfo() {
		sender = getSender().toUpperCase();
	}

	/**
	 * Returns the framed cover when the provider already holds thumbnailUrl, and defaultImage
	 * otherwise; the result is never stored in contentThumb. Any exception, including one from a
	 * null URL or from a drawable that is not a BitmapDrawable, is swallowed and also yields
	 * defaultImage.
	 */
	public Bitmap loadCoverImg(String thumbnailUrl, Bitmap defaultImage) {

		Utils.log("ForMeElem loadCoverImg thumbnailUrl = "+thumbnailUrl);
		try{
			// An empty URL skips the provider entirely and registers no observer.
			if(!thumbnailUrl.equals("")){
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				// Registers before getCover so that a cover which is not ready yet can still reach
				// update(). The observer is removed at once when the cover comes back at once;
				// otherwise it stays registered until update() receives the cover.
				imgProvider.addObserver(this);

				Drawable drawable = imgProvider.getCover(thumbnailUrl);

				if (drawable!=null) {
					Utils.log("drawable != null");
					imgProvider.deleteObserver(this);

					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					// resizeCover picks the frame and size from tipoContenuto and the screen.
					Bitmap retBitmap2 = resizeCover(bitmap);

					return retBitmap2;
				}
			}
		}catch (Exception e) {
		}
		return defaultImage;
	}

	/**
	 * Caching variant: a set contentThumb short-circuits the provider. When the cover is not
	 * ready, it returns null rather than a default, and the observer stays registered so update()
	 * can deliver the cover later.
	 */
	public Bitmap loadCoverImg(String thumbnailUrl) {
		Utils.log("ForMeElem loadCoverImg thumbnailUrl = "+thumbnailUrl);
		Bitmap retBitmap = null;

		if (contentThumb != null) {
			retBitmap = contentThumb;
		} else {
			try{
				if(!thumbnailUrl.equals(""))
				{
					GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
					imgProvider.addObserver(this);

					Drawable drawable = imgProvider.getCover(thumbnailUrl);

					if (drawable!=null) {
						Utils.log("drawable != null");
						imgProvider.deleteObserver(this);

						Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						retBitmap = resizeCover(bitmap);
						// Stored so that later calls here, to getCoverRegali or to
						// getCoverNotifiche reuse this bitmap.
						this.contentThumb = retBitmap;
					}
				}
			}catch (Exception e) {
			}
		}

		return retBitmap;
	}

	@SuppressWarnings("deprecation")
	public Bitmap resizeCover(Bitmap bitmap) {

		Bitmap content_cover = null;
		Bitmap cover = null;
		Bitmap bitmap1 = null;
		Bitmap bitmap2 =null;
		DisplayMetrics dm;

		float density;
		Canvas kanvasi; 

		// Density here comes from the Resources' DisplayMetrics, while loadDefaultImg and
		// resizeContactPhoto read Utils.density instead.
		dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

						
			if ((getTipoContenuto().equals("RA"))) {

				/**
				 * 3 - CARTELLE MUSICALI PER ME
				 */
				
				Bitmap content1 = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
														R.drawable.album_thumb_big2);
				
				// The cover is fitted to 121x125 and drawn at (29, 9) over the album frame in a
				// 150x134 canvas.
				content_cover = Utils.resizeBitmap(	bitmap,		   // immagine
													121, 125);	  // larghezza x altezza
				
				bitmap2 = Bitmap.createBitmap(	150, 134, 
												Config.ARGB_8888);
				
				kanvasi = new Canvas(bitmap2);
				
				kanvasi.drawBitmap(content1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 29, 9, null);
				
				// The screen-size bits at or below SMALL also include UNDEFINED (0), so an unknown
				// size counts as small and gets 65x57. Normal screens are then split by density:
				// up to 1 gives 85x75 and up to 1.5 gives 100x88. Denser or larger screens reach
				// the display-size test.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														65,
														57,	
														true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														85,
														75,
														true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1.5))
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														100,
														88,
														true);
				}
				else if (((display.getWidth() >= 800) && (display.getHeight() >= 1200)) || ((display.getWidth() >= 1280) && (display.getHeight() >= 700))) 
				{	 
					// Displays of at least 800x1200 or at least 1280x700 keep the unscaled 150x134
					// canvas; for example, 1280x720 keeps it, while 1024x600 gets 130x114.
					cover = bitmap2;
				}
				else
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														130,
														114,
														true);
				}
				return cover;
			} else if (getTipoContenuto().equals("I") || getTipoContenuto().equals("V")) {

				/** PER ME - FOTO e VIDEO (schermi grandi) */
				if (((display.getWidth() >= 800) && (display.getHeight() >= 1200)) || ((display.getWidth() >= 1280) && (display.getHeight() >= 700) && (density >= 1)))
				{
					// On such large displays with density of at least 1, this check runs before
					// any screen-size test. The cover is fitted to 159x118 and drawn at (10, 10)
					// over a 180x138 background, and the final scale keeps 180x138.
					Bitmap back = Bitmap.createScaledBitmap(TimCloudBitmapFactory.
												decodeResource(	context.getResources(),
																R.drawable.thumbnail_bg),
												180, 138, false);
					
					content_cover = Utils.resizeBitmap(bitmap,	// immagine
									   159, 118);   			// larghezza x altezza

					bitmap2 = Bitmap.createBitmap(180, 138, Config.ARGB_8888);
					kanvasi = new Canvas(bitmap2);
					kanvasi.drawBitmap(back, 0, 0, null);
					kanvasi.drawBitmap(content_cover, 10, 10, null);
					
					return Bitmap.createScaledBitmap (bitmap2, 180, 138, true);
				}

						/** PER ME - FOTO e VIDEO */					
						content_cover = TimCloudBitmapFactory.
											decodeResource(	context.getResources(),
															   R.drawable.photo_thumb);
							   
						// Otherwise the parameter itself is replaced by its 106x79 fit and drawn
						// at (6, 6) inside the 119x92 photo frame.
						bitmap = Utils.resizeBitmap(bitmap,	// immagine
									   106,
									   79);  // larghezza x altezza
 							   
						bitmap2 = Bitmap.createBitmap(119, 92, Config.ARGB_8888);
						kanvasi = new Canvas(bitmap2);
						kanvasi.drawBitmap(content_cover, 0, 0, null);
						kanvasi.drawBitmap(bitmap, 6, 6, null);
						
						// Same screen ladder as the album case, giving 61x47, 76x59, 95x74 or else
						// the full 119x92; this branch has no display-size test.
						if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
						{	
							cover = Bitmap.createScaledBitmap (	bitmap2,
																61,
																47,
																true);
						}
						else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
						{	
							cover = Bitmap.createScaledBitmap (	bitmap2,
																76,
																59,
																true);	
						}
						else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1.5))
						{	
							cover = Bitmap.createScaledBitmap (	bitmap2,
																95,
																74,
																true);
						}
						else
						{	
							cover = Bitmap.createScaledBitmap (	bitmap2,
																119,
																92,
																true);
						}

			} else if ((getTipoContenuto().equals("RI") || getTipoContenuto().equals("RV"))) {
				
				/** 2 - RACCOLTE PER ME */
				int resWhPhotoContent = R.drawable.raccolte_thumb;			   
				// For RI and RV, the collection frame is scaled to 169x134 and drawn into a
				// 170x130 canvas, with the cover fitted to 141x106 at (9, 8).
				bitmap1 = TimCloudBitmapFactory.
							decodeResource(	context.getResources(),
												resWhPhotoContent);
				bitmap1 = Bitmap.createScaledBitmap(bitmap1, 169, 134, true);	
				
				content_cover = Utils.resizeBitmap(bitmap,	// immagine
								   141,
								   106);  // larghezza x altezza
				
				bitmap2 = Bitmap.createBitmap(170, 130, Config.ARGB_8888);
				kanvasi = new Canvas(bitmap2);
				kanvasi.drawBitmap(bitmap1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 9, 8, null);
				
				// Ladder for collections: 64x50, 80x63 and 100x79, then unscaled 170x130 on large
				// displays, and 125x99 otherwise.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														64,
														50,
														true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														80,
														63,
														true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1.5))
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														100,
														79,
														true);
				}
				else if (((display.getWidth() >= 800) && (display.getHeight() >= 1200)) || ((display.getWidth() >= 1280) && (display.getHeight() >= 700))) 
				{	
					cover = bitmap2;
				}
				else
				{	
					cover = Bitmap.createScaledBitmap (	bitmap2,
														125,
														99,
														true);
				}	
			} else {
				// Unrecognised types take the static default image and ignore bitmap.
				cover = loadDefaultImg();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any exception while decoding, fitting or drawing returns the default image instead
			// of propagating.
			cover = loadDefaultImg();
		}
		
		return cover;
	}

	public Bitmap loadDefaultImg() {
		Utils.log("loadDefaultImg()");
		Bitmap ob = null;
		float density = Utils.density;
		
		if (getTipoContenuto().equals("RA")) {

			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
			{	
				ob = Bitmap.createScaledBitmap ( TimCloudBitmapFactory.
													decodeResource(	context.getResources(),
																			R.drawable.album_thumb),
																			65,
																			57,
																			true);
			}
			else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
			{	
				ob = Bitmap.createScaledBitmap ( TimCloudBitmapFactory.
													decodeResource(	context.getResources(),
																			R.drawable.album_thumb),
																			85,
																			75,
																			true);	
			}
			else
			{	
				ob = Bitmap.createScaledBitmap ( TimCloudBitmapFactory.
													decodeResource(	context.getResources(),
																			R.drawable.album_thumb),
																			85,
																			75,
																			true);
			}

		} else if (getTipoContenuto().equals("I") || getTipoContenuto().equals("V")) {
			ob = Bitmap.createScaledBitmap ( TimCloudBitmapFactory.
													decodeResource(	context.getResources(),
																			R.drawable.photo_thumb),
																			85,
																			75,
																			true);
		} else if (getTipoContenuto().equals("RI") || getTipoContenuto().equals("RV")) {
		 
			ob = Bitmap.createScaledBitmap ( TimCloudBitmapFactory.
													decodeResource(	context.getResources(),
																			R.drawable.raccolte_thumb),
																			85,
																			75,
																			true);
		}
		return ob;
	}
	

	
	/**
	 * Puts the photo inside a square thumbnail_bg frame with an 8-pixel margin, then hands the
	 * square to resizeAvatarNotifiche, which sets the final size. The frame size comes from
	 * Utils.density: 2 and up gives 108, and 1.5 and up gives 81; lower densities use 108 on large
	 * displays and 54 otherwise. Any exception, including one from a null bitmap, returns
	 * Utils.loadDefaultContactPhoto without that final resize.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap resizeContactPhoto(Bitmap bitmap) {
		
		Bitmap bitmap1 = null;
		Bitmap avatar_cover = null;
		Canvas kanvasi;

		try {
			
			avatar_cover = bitmap;
			
			// The width and height are read only for logging, but reading them makes a null bitmap
			// throw here and go to the catch.
			int avatarW = avatar_cover.getWidth();
			int avatarH = avatar_cover.getHeight();				
			
			if (Utils.density >= 2)
			{
				Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density +" avatarW="+ avatarW +" avatarH="+ avatarH);
				Bitmap front9 = TimCloudBitmapFactory.
									decodeResource(	context.getResources(),
														R.drawable.thumbnail_bg);
	 			
	 			Bitmap front = Bitmap.createScaledBitmap(	front9,
	 														108,
	 														108,
	 														false);
	 			
				bitmap1 = Bitmap.createBitmap(108, 108, Config.ARGB_8888);
				
		 		// istanzio il canvas
		 		kanvasi = new Canvas(bitmap1);
		 		// setto il filtro da usare per le bitmap
		 		Paint testPaintNew = new Paint();
		 		// Filtering smooths the fitted photo when it is drawn; the frame itself is drawn
		 		// with no Paint.
		 		testPaintNew.setFilterBitmap(true);
	
		 		// Example at density 2: 108 - 16 = 92, so the photo is fitted to 92x92 and drawn
		 		// at (8, 8), leaving 8 pixels of frame on every side.
		 		int resize2WH = 108 - 16;    // 8 + 8 px margine
		 		int xyImg = 8;
		 		
		 		kanvasi.drawBitmap(front, 0, 0, null);	   
				kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover,
								resize2WH, resize2WH), xyImg, xyImg, testPaintNew);
			} 
			else if (Utils.density >= 1.5)
			{
				Utils.log("setAvatar_cover(hdpi): density=" + Utils.density +" avatarW="+ avatarW +" avatarH="+ avatarH);
				Bitmap front9 = TimCloudBitmapFactory.
									decodeResource(	context.getResources(),
														R.drawable.thumbnail_bg);
	 			
	 			Bitmap front = Bitmap.createScaledBitmap(	front9,
	 														81,
	 														81,
	 														false);
	 			
				bitmap1 = Bitmap.createBitmap(81, 81, Config.ARGB_8888);
				
		 		// istanzio il canvas
		 		kanvasi = new Canvas(bitmap1);
		 		// setto il filtro da usare per le bitmap
		 		Paint testPaintNew = new Paint();
		 		testPaintNew.setFilterBitmap(true);
	
		 		// At density 1.5: 81 - 16 = 65, so the photo is fitted to 65x65 at (8, 8).
		 		int resize2WH = 81 - 16;   // 8 + 8 px margine
		 		int xyImg = 8;
		 		
		 		kanvasi.drawBitmap(front, 0, 0, null);	   
				kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover,
								resize2WH, resize2WH), xyImg, xyImg, testPaintNew);
			}
			else
			{
				// Below density 1.5 the display resolution decides, using the same large-display
				// thresholds as resizeCover.
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				
				if (((display.getWidth() >= 800) && (display.getHeight() >= 1200)) || ((display.getWidth() >= 1280) && (display.getHeight() >= 700))) 
				{	
					Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density +" avatarW="+ avatarW +" avatarH="+ avatarH);
	
					Bitmap front9 = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.thumbnail_bg);
		 			
		 			Bitmap front = Bitmap.createScaledBitmap(	front9,
		 														108,
		 														108,
		 														false);
		 			
					bitmap1 = Bitmap.createBitmap(108, 108, Config.ARGB_8888);
					
			 		// istanzio il canvas
			 		kanvasi = new Canvas(bitmap1);
			 		// setto il filtro da usare per le bitmap
			 		Paint testPaintNew = new Paint();
			 		testPaintNew.setFilterBitmap(true);
		
			 		int resize2WH = 108 - 16;    // 8 + 8 px margine
			 		int xyImg = 8;
			 		
			 		kanvasi.drawBitmap(front, 0, 0, null);	   
					kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover,
									resize2WH, resize2WH), xyImg, xyImg, testPaintNew);
				} else {
					Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density +" avatarW="+ avatarW +" avatarH="+ avatarH);
		
					Bitmap front9 = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.thumbnail_bg);
					Bitmap front = Bitmap.createScaledBitmap(	front9,
																54,
																54,
																false);
		 		
					bitmap1 = Bitmap.createBitmap(54, 54, Config.ARGB_8888);
					
					// istanzio il canvas
					kanvasi = new Canvas(bitmap1);
					// setto il filtro da usare per le bitmap
		 			Paint testPaintNew = new Paint();	
		 			testPaintNew.setFilterBitmap(true);
		 	
			 		// In the smallest frame: 54 - 16 = 38, so the photo is drawn at 38x38.
			 		int resize2WH = 54 - 16;   // 8 + 8 px margine
			 		int xyImg = 8;
	 		
					kanvasi.drawBitmap(front, 0, 0, null);
					kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover,
												resize2WH, 
												resize2WH), xyImg, xyImg, testPaintNew);
				}
			}
			
			// The framed square is rescaled again; for example, a 108x108 frame becomes 40x40 on a
			// small screen or 116x116 on a large one.
			avatar_cover = resizeAvatarNotifiche(bitmap1);
		}
			
		catch (Exception e) {
			e.printStackTrace();			
				
			avatar_cover = Utils.loadDefaultContactPhoto(context);
		}

		return avatar_cover;
	}
	
	/**
	 * Scales a square avatar to the screen: 40 on small screens, 52 on normal screens with density
	 * up to 1, 80 on normal screens with density strictly between 1 and 2, and 116 for everything
	 * else. A null argument is first replaced by a 91x91 placeholder. On exception the bitmap is
	 * returned in whatever state it reached, possibly unscaled.
	 */
	public Bitmap resizeAvatarNotifiche(Bitmap bitmap){
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
		Bitmap bitmap1 = null;

		try {
			
			if (bitmap == null) {
			
				 
				Bitmap b = TimCloudBitmapFactory.
						decodeResource(	context.getResources(),
											R.drawable.foto_bg_perme);
	
				// 92 = 7 + 81 + 4  
				bitmap1 = Bitmap.createBitmap(	92,
												92,
												Config.ARGB_8888);
	
				// istanzio il canvas
				Canvas kanvasi = new Canvas(bitmap1);
	
				// The placeholder avatar is fitted to 81x81 and drawn at (7, 6) over the
				// foto_bg_perme background.
				Bitmap content_cover = Utils.resizeBitmap(	TimCloudBitmapFactory.
															decodeResource(	context.getResources(), 
															    			R.drawable.mycloud_avatar_image),
															    			81,
															    			81);
				
				kanvasi.drawBitmap(b, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 7, 6, null);	
				
				// The 92x92 placeholder is shrunk to 91x91 before the screen scaling below.
				int to_WH = 91;
				bitmap = Bitmap.createScaledBitmap(	bitmap1,			// bitmap			
													to_WH,
													to_WH, 
													true); // larghezza x altezza	
				
			}
	
			// A normal screen with density 2 or more skips both normal branches and gets 116x116.
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
				bitmap = Bitmap.createScaledBitmap (bitmap, 40, 40, true);
			} else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (dm.density <= 1)) {
				bitmap = Bitmap.createScaledBitmap (bitmap, 52, 52, true);
			} else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (dm.density > 1 && dm.density < 2))
			{	
				bitmap = Bitmap.createScaledBitmap (bitmap, 80, 80, true);
			}		
			else {
				bitmap = Bitmap.createScaledBitmap (bitmap, 116, 116, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return bitmap;
	}
	
	/**
	 * Returns contentThumb whenever it is set, whichever method built it; the Regali framing is
	 * applied only when it is null.
	 */
	public Bitmap getCoverRegali(){
		
		Bitmap ret = null;
		if(contentThumb==null){
			ret = loadCoverImgRegali();
		}else{
			ret = contentThumb;
		}
		
		return ret;
	}
	
	/**
	 * Returns contentThumb whenever it is set, even if another style built it; the Notifiche
	 * framing is applied only when it is null.
	 */
	public Bitmap getCoverNotifiche(){
		
		Bitmap ret = null;
		if(contentThumb==null){
			ret = loadCoverImgNotifiche();
		}else{
			ret = contentThumb;
		}
		
		return ret;
	}
	
	/**
	 * Looks up thumbnail in the provider and, if the cover is present, frames it with
	 * resizeCoverRegali and caches it in contentThumb. Unlike loadCoverImg, only null skips the
	 * lookup, so an empty thumbnail still goes to getCover. When the cover is missing, the
	 * observer stays and imgViewType is left unchanged, so with its initial 0 update() also uses
	 * resizeCoverRegali.
	 */
	public Bitmap loadCoverImgRegali(){
		
		
		try{
			if(thumbnail!=null){
				GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				imgProvider.addObserver(this);
				
				String url = thumbnail;
				Drawable drawable = imgProvider.getCover(url);
				
				if (drawable!=null) {
					Utils.log("drawable != null");
					imgProvider.deleteObserver(this);
					
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					contentThumb = resizeCoverRegali(bitmap);
					return contentThumb;
				}
			}
		}catch (Exception e) {
		}
		// Reached on a missing cover, a null thumbnail or any swallowed exception; this default is
		// not cached.
		return loadDefaultImgReagali();
	}
	
	
	
	/**
	 * Builds the Regali-style fallback. tipoContenuto is upper-cased first, so "ra" and "a" also
	 * match. A null tipoContenuto throws, the exception is swallowed, and null is returned.
	 */
	private Bitmap loadDefaultImgReagali() {
		Bitmap ob = null;
		
		float density = context.getResources().getDisplayMetrics().density;;
		try {

			// RA and A: per_me_cd is scaled straight to the ladder 90x69, 125x96, 186x143 or
			// 220x169.
			if (tipoContenuto.toUpperCase().equals("RA")
					|| tipoContenuto.toUpperCase().equals("A")) {
				Bitmap bitmap = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.per_me_cd);
			
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	90,				
																	69,
																	true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	125,
																	96,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	186,
																	143,
																	true);
				}
				else
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	220,
																	169,
																	true);
				}
			} else {

				/**
				 *  RACCOLTE - DOCUMENTI
				 */
														   
				Bitmap content_cover = null;
				Bitmap bitmap = null;
				// RD and D use the document icon and every other type the generic icon; either is
				// then fitted to 184x136 and drawn at (12, 12) over wn_thumb_bg in a 208x160
				// canvas.
				if (tipoContenuto.toUpperCase().equals("RD") || tipoContenuto.toUpperCase().equals("D")){// icona x documenti
				ob = TimCloudBitmapFactory.decodeResource( context.getResources(),	R.drawable.upload_doc_choose); 					
				} else {
					//icona di default
					ob = TimCloudBitmapFactory.decodeResource( context.getResources(), R.drawable.wn_thumb_bg_icn);
				}
				
				bitmap = TimCloudBitmapFactory.decodeResource( context.getResources(), R.drawable.wn_thumb_bg);
				
				content_cover = Utils.resizeBitmap(ob,	// immagine
								   184,
								   136);   // larghezza x altezza

				ob = Bitmap.createBitmap(208, 160, Config.ARGB_8888);

				// istanzio il canvas
				Canvas kanvasi = new Canvas(ob);
				kanvasi.drawBitmap(bitmap, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 12, 12, null);
				
				// Normal screens with density 2 or more fall to the last branch, as do large and
				// xlarge ones, and get 220x169.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					ob = Bitmap.createScaledBitmap (ob, 90, 69, true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					ob = Bitmap.createScaledBitmap (ob, 125, 96, true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					ob = Bitmap.createScaledBitmap ( 	ob,
																	186,
																	143,
																	true);
				}
				else
				{	
					ob = Bitmap.createScaledBitmap ( 	ob,
																	220,
																	169,
																	true);
				}
			}

		} catch (Exception e) {
		}

		return ob;
	}
	
	/**
	 * Frames a loaded cover in the Regali style: RA and A go over per_me_cd and every other type
	 * over wn_thumb_bg, then the result is scaled to the same ladder as loadDefaultImgReagali.
	 * Type matching is case-sensitive here, unlike in loadDefaultImgReagali. On exception the
	 * Regali default is returned.
	 */
	public Bitmap resizeCoverRegali(Bitmap bitmap) {

		Bitmap content_cover = null;
		Bitmap bitmap2 = null;
		Bitmap bitmap1 = null;
		Bitmap resizedBmp = null;
		Canvas kanvasi;
		Bitmap retBmp = null;
		
		float density = context.getResources().getDisplayMetrics().density;;

		try {

			if (getTipoContenuto().equals("RA") || getTipoContenuto().equals("A")) {

				/**
				 * 3 - CARTELLE MUSICALI PER ME
				 */
				Bitmap content1 = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.per_me_cd);
				
				// The cover is fitted to 129x125 and drawn at (17, 3) in a 194x138 canvas over the
				// disc background.
				content_cover = Utils.resizeBitmap(	bitmap,		   		// immagine
													129, 125);			// larghezza x altezza

				bitmap2 = Bitmap.createBitmap(	194, 138, 
												Config.ARGB_8888);		

				kanvasi = new Canvas(bitmap2);

				kanvasi.drawBitmap(content1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 17, 3, null);
			    		   
				// Example: on a normal screen at density 1.5, the 194x138 composite becomes
				// 186x143.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	90,
																	69,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	125,
																	96,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	186,
																	143,
																	true);
				}
				else
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	220,
																	169,
																	true);
				}

				retBmp = resizedBmp;
											
			} else {

				/**
				 *  RACCOLTE - DOCUMENTI
				 */

				bitmap1 =TimCloudBitmapFactory.decodeResource( context.getResources(),
						R.drawable.wn_thumb_bg);
				// The cover is fitted to 184x136 and drawn at (12, 12) over wn_thumb_bg in a
				// 208x160 canvas.
				content_cover = Utils.resizeBitmap(	bitmap,  // immagine
													184,
													136); 	 // larghezza x altezza 

				bitmap2 = Bitmap.createBitmap(	208,
												160,
												Config.ARGB_8888);
				kanvasi = new Canvas(bitmap2);
				kanvasi.drawBitmap(bitmap1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 12, 12, null);
				
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	90,				
																	69,
																	true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	125,
																	96,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	186,
																	143,
																	true);
				}
				else
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	220,
																	169,
																	true);
				}

				retBmp = resizedBmp;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			retBmp = loadDefaultImgReagali();
		}

		return retBmp;
	}
	
	/**
	 * Same flow as loadCoverImgRegali but uses resizeCoverNotifiche. Because contentThumb is
	 * shared, a Regali cover cached earlier is what getCoverNotifiche returns.
	 */
	public Bitmap loadCoverImgNotifiche() {
			
		try{
			 if(thumbnail!=null)
			 {
				 GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
				 imgProvider.addObserver(this);
				    
				 String url = thumbnail;
				 Drawable drawable = imgProvider.getCover(url);

				 if (drawable!=null) {
					 Utils.log("drawable != null");
					 imgProvider.deleteObserver(this);

					 Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					 contentThumb = resizeCoverNotifiche(bitmap);
					 return contentThumb;
				 }
				 
				 // Set only when the cover is not loaded yet, so the pending update() frames it
				 // with resizeCoverNotifiche instead of the Regali style that 0 would select.
				 imgViewType = 2;
			 }
		}catch (Exception e) {
		}		
		return loadDefaultImgNotifiche();
	}

	/**
	 * -1 selects resizeCover in update(), 0 selects resizeCoverRegali, and any other value selects
	 * resizeCoverNotifiche.
	 */
	public void setImgViewType(int imgViewType) {
		this.imgViewType = imgViewType;
	}
		
	/**
	 * Notifiche counterpart of loadDefaultImgReagali, with the smaller ladder 68x51, 92x69, 125x96
	 * or 208x160, where the last equals the composite's own size. Exceptions are swallowed and may
	 * leave null.
	 */
	private Bitmap loadDefaultImgNotifiche() {
		Bitmap ob = null;
		
		float density = context.getResources().getDisplayMetrics().density;;
		try {	
				
			if (tipoContenuto.toUpperCase().equals("RA") || tipoContenuto.toUpperCase().equals("A"))
			{
				Bitmap bitmap = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.per_me_cd);
				
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	68,				
																	51,
																	true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	92,
																	69,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	125,
																	96,								
																	true);
				}
				else
				{	
					ob = Bitmap.createScaledBitmap ( 	bitmap,
																	208,
																	160,							
																	true);
				}
				
			} else { 
				
				/** RACCOLTE - DOCUMENTI */

				Bitmap b1 = null;
				
				if (tipoContenuto.toUpperCase().equals("RD") || tipoContenuto.toUpperCase().equals("D"))
				{
					/** icona x documenti */
					b1 = TimCloudBitmapFactory.
								decodeResource(	context.getResources(),
													R.drawable.upload_doc_choose);
				} else {	
					/** icona di default */
					b1 = TimCloudBitmapFactory.
								decodeResource(	context.getResources(),
													R.drawable.wn_thumb_bg_icn);
				}
				
				Bitmap back = TimCloudBitmapFactory.
									decodeResource(	context.getResources(),
														R.drawable.wn_thumb_bg);
				
				// The chosen icon is fitted to 184x136 and drawn at (12, 12) over wn_thumb_bg in a
				// 208x160 canvas, as in the Regali default.
				b1 = Utils.resizeBitmap(b1, 	/** immagine */
								   		184, 136); 	/** larghezza x altezza */

				ob = Bitmap.createBitmap(208, 160, Config.ARGB_8888);
				
				/** istanzio il canvas */
				Canvas kanvasi = new Canvas(ob);
				kanvasi.drawBitmap(back, 0, 0, null);
				kanvasi.drawBitmap(b1, 12, 12, null);	
				
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					ob = Bitmap.createScaledBitmap (ob,
													68,
													51, true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					ob = Bitmap.createScaledBitmap (ob, 92, 69, true);
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					ob = Bitmap.createScaledBitmap ( 	ob,
																	125,
																	96,								
																	true);
				}
				else
				{	
					ob = Bitmap.createScaledBitmap ( 	ob,
																	208,
																	160,							
																	true);
				}
			}
		} catch (Exception e) {
		}
		
		return ob;
	}

	/**
	 * Same composition as resizeCoverRegali: for RA and A, per_me_cd with a 129x125 cover at (17,
	 * 3); otherwise, wn_thumb_bg with a 184x136 cover at (12, 12). The result is scaled to the
	 * Notifiche ladder, and exceptions return loadDefaultImgNotifiche.
	 */
	public Bitmap resizeCoverNotifiche(Bitmap bitmap) {
		float density = context.getResources().getDisplayMetrics().density;
		
		Bitmap content_cover = null;
		Bitmap bitmap2 = null;
		Bitmap bitmap1 = null;
		Bitmap resizedBmp = null;
		Canvas kanvasi;
		Bitmap retBmp = null;
		
		try {
			
			if (getTipoContenuto().equals("RA") || getTipoContenuto().equals("A")) {

				Bitmap content1 = TimCloudBitmapFactory.
										decodeResource(	context.getResources(),
															R.drawable.per_me_cd);
					 
				content_cover = Utils.resizeBitmap(	bitmap,		   // immagine
													129, 125);	  // larghezza x altezza
				
				bitmap2 = Bitmap.createBitmap(	194, 138, 
												Config.ARGB_8888);
				
				kanvasi = new Canvas(bitmap2);
				
				kanvasi.drawBitmap(content1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 17, 3, null);
				
				// Example: on a small screen the 194x138 album composite becomes 68x51.
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	68,
																	51,
																	true);	

				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	92,
																	69,
																	true);	
				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	125,
																	96,
																	true);	
				}
				else
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	208,
																	160,
																	true);	
				}
				
				retBmp = resizedBmp;
											
			} else {

				bitmap1 = TimCloudBitmapFactory.decodeResource( 	context.getResources(),
																		R.drawable.wn_thumb_bg);
				
				content_cover = Utils.resizeBitmap(	bitmap,  // immagine
													184,
													136); 	 // larghezza x altezza 

				bitmap2 = Bitmap.createBitmap(	208,
												160,
												Config.ARGB_8888);
				
				kanvasi = new Canvas(bitmap2);
				kanvasi.drawBitmap(bitmap1, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 12, 12, null);
				
				if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) 	
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	68,
																	51,
																	true);	

				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density <= 1)) 
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	92,
																	69,
																	true);	

				}
				else if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) && (density > 1 && density < 2))
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	125,
																	96,
																	true);	

				}
				else
				{	
					resizedBmp = Bitmap.createScaledBitmap ( 	bitmap2,
																	208,
																	160,
																	true);	

				}
				
				retBmp = resizedBmp;
			}
			
		}

		catch (Exception e) {
			e.printStackTrace();
			retBmp = loadDefaultImgNotifiche();
		}

		return  retBmp;
	}

	/**
	 * Same as resizeAvatarNotifiche except the two upper sizes: normal screens with density
	 * between 1 and 2, and all remaining cases, both give 60x60.
	 */
	public Bitmap resizeAvatarRegali(Bitmap bitmap){
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
		Bitmap bitmap1 = null;

		try {
			
			if (bitmap == null) {
			
				 
				Bitmap b = TimCloudBitmapFactory.
						decodeResource(	context.getResources(),
											R.drawable.foto_bg_perme);
	
				// 92 = 7 + 81 + 4  
				bitmap1 = Bitmap.createBitmap(	92,
												92,
												Config.ARGB_8888);
	
				// istanzio il canvas
				Canvas kanvasi = new Canvas(bitmap1);
	
				Bitmap content_cover = Utils.resizeBitmap(	TimCloudBitmapFactory.
															decodeResource(	context.getResources(), 
																			R.drawable.mycloud_avatar_image),
																			81,
																			81);
				
				kanvasi.drawBitmap(b, 0, 0, null);
				kanvasi.drawBitmap(content_cover, 7, 6, null);	
				
				int to_WH = 91;
				bitmap = Bitmap.createScaledBitmap(	bitmap1,			// bitmap			
													to_WH,
													to_WH, 
													true); // larghezza x altezza	
				
			}
	
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= 
					Configuration.SCREENLAYOUT_SIZE_SMALL) {
				bitmap = Bitmap.createScaledBitmap (bitmap, 40, 40, true);
			} else if (((context.getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) 
					&& (dm.density <= 1)) {
				bitmap = Bitmap.createScaledBitmap (bitmap, 52, 52, true);
			} else if (((context.getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) 
					&& (dm.density > 1 && dm.density < 2))
			{	
				bitmap = Bitmap.createScaledBitmap (bitmap, 60, 60, true);
			}		
			else {
				bitmap = Bitmap.createScaledBitmap (bitmap, 60, 60, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return bitmap;
	}

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getContatto() {
		return contatto;
	}

	public void setContatto(String contatto) {
		this.contatto = contatto;
	}

	public String getDataModifica() {
		return dataModifica;
	}

	public void setDataModifica(String dataModifica) {
		this.dataModifica = dataModifica;
	}

	public String getFotoUtente() {
		return fotoUtente;
	}

	public void setFotoUtente(String fotoUtente) {
		this.fotoUtente = fotoUtente;
	}

	public String getIdContatto() {
		return idContatto;
	}

	public void setIdContatto(String idContatto) {
		this.idContatto = idContatto;
	}

	public String getIdContenuto() {
		return idContenuto;
	}

	public void setIdContenuto(String idContenuto) {
		this.idContenuto = idContenuto;
	}

	public String getIdRaccolta() {
		return idRaccolta;
	}

	public void setIdRaccolta(String idRaccolta) {
		this.idRaccolta = idRaccolta;
	}

	public String getIdNotifica() {
		return idNotifica;
	}

	public void setIdNotifica(String idNotifica) {
		this.idNotifica = idNotifica;
	}

	public int getDimContenuto() {
		return dimContenuto;
	}

	public void setDimContenuto(int dimContenuto) {
		this.dimContenuto = dimContenuto;
	}

	public int getDimRaccolta() {
		return dimRaccolta;
	}

	public void setDimRaccolta(int dimRaccolta) {
		this.dimRaccolta = dimRaccolta;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTipoContenuto() {
		return tipoContenuto;
	}

	public void setTipoContenuto(String tipoContenuto) {
		this.tipoContenuto = tipoContenuto;
	}

	public String getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	/**
	 * When nomeRaccolta equals the default_folder_name string, ignoring case, a type-specific name
	 * replaces it. The name is chosen by the first match among i, v and a in the lower-cased
	 * tipoContenuto. For example, RI gives default_foto_name, RV gives default_video_name and RA
	 * gives default_music_name, while RD matches none and returns the stored name.
	 */
	public String getNomeRaccolta() {
		if(nomeRaccolta != null && nomeRaccolta.equalsIgnoreCase(context.getString(R.string.default_folder_name))){
		
			if(tipoContenuto.toLowerCase().contains("i"))
				return context.getString(R.string.default_foto_name);
			else if(tipoContenuto.toLowerCase().contains("v"))
				return context.getString(R.string.default_video_name);
			else if(tipoContenuto.toLowerCase().contains("a"))
				return context.getString(R.string.default_music_name);
			
		}
		return nomeRaccolta;
	}

	public void setNomeRaccolta(String nomeRaccolta) {
		this.nomeRaccolta = nomeRaccolta;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setNomeContatto(String nomeContatto) {
		this.nomeContatto = nomeContatto;
	}

	public String getNomeContatto() {
		return nomeContatto;
	}

	public void setCognomeContatto(String cognomeContatto) {
		this.cognomeContatto = cognomeContatto;
	}

	public String getCognomeContatto() {
		return cognomeContatto;
	}

	public int getNotLikeCount() {
		return this.notLikeCount;
	}

	public void setNotLikeCount(int notLikeCount) {
		this.notLikeCount = notLikeCount;		
	}

	public int getLikeCount() {
		return this.likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;		
	}
	
	/**
	 * Lists only the identity and content fields; the contact name parts, counts, section and
	 * images are left out.
	 */
	@Override
	public String toString() {
		return "contatto = " + contatto + "\n" + 
			   "cognome = " + cognome + "\n" + 
			   "dataModifica = " + dataModifica + "\n" + 
			   "idContatto = " + idContatto + "\n" +
			   "idContenuto = " + idContenuto + "\n" +
			   "idRaccolta = " + idRaccolta + "\n" +
			   "idNotifica = " + idNotifica + "\n" +
			   "nickname = " + nickname + "\n" +
			   "nome = " + nome + "\n" +
			   "thumbnail = " + thumbnail + "\n" +
			   "tipoContenuto = " + tipoContenuto + "\n" +
			   "tipoEvento = " + tipoEvento + "\n" +
			   "titolo = " + titolo + "\n" +
			   "uri = " + uri;
	}

	@Override
	public String getLabel() {
		// Takes the first 10 characters of dataModifica, or the whole string when it is shorter,
		// including the empty string the constructor sets.
		return dataModifica.length() < 10 ? dataModifica : dataModifica.substring(0, 10);
	}

	/**
	 * Orders by dataModifica as text, ignoring case. arg0 must be a ForMeElem or the cast throws
	 * ClassCastException, and a null dataModifica on either side throws as well.
	 */
	@Override
	public int compareTo(Object arg0) {
		ForMeElem p2 = (ForMeElem)arg0;
		return this.dataModifica.compareToIgnoreCase(p2.getDataModifica());
	}

	/**
	 * Requires setImageViewUpdate first, since imgView starts null; it works independently of
	 * update(), which uses updatableView.
	 */
	public void updateImage(Bitmap bitmap) {
		imgView.setImageBitmap(bitmap);
    }

    @Override
	public void update(Observable paramObservable, Object paramObject) {
		try {
			// A notification argument that is not a GalleryImageBean fails this cast and is caught
			// by the outer handler.
			GalleryImageBean bean = (GalleryImageBean)paramObject;
			// java.util.Observable notifies every registered observer for every loaded image. Only
			// the one whose URL equals this item's thumbnail is used, and this object is then
			// removed from the provider.
			if (bean.getUrl().equals(getThumbnail())){
				paramObservable.deleteObserver(this);
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				Bitmap bmp = drawable.getBitmap();
				Bitmap retBitmap;
				
				if(imgViewType == -1)
					retBitmap = resizeCover(bmp);
				else if(imgViewType == 0)
					retBitmap = resizeCoverRegali(bmp);
				else
					retBitmap = resizeCoverNotifiche(bmp);
			
				// With no view registered, the resized bitmap is dropped, and since the observer
				// was already removed, this element receives no further notice for that URL.
				if(getUpdatableView() != null){
					try{
						getUpdatableView().updateImage(retBitmap);
						getUpdatableView().invalidate();
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Cleared in finally so a registered view receives at most one image, even
						// if updateImage throws. The result is never stored in contentThumb.
						updatableView = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImageUpdatableViewInterface getUpdatableView() {
		return updatableView;
	}
	
    public void setUpdatableView(ImageUpdatableViewInterface updatableView) {
    	// A null argument clears the view, as a recycled row does for the element it leaves.
    	this.updatableView = updatableView;
	}
    
    /**
     * Sets only the target of updateImage; update() does not use it.
     */
    public void setImageViewUpdate(ImageView imgView) {		
		this.imgView = imgView;
    }
    
    /**
     * Clears the view and removes this element from the provider's observers, ignoring any
     * failure, before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
    	updatableView = null;
    	try{
    		GalleryImageSingleton.getInstance().deleteObserver(this);
    	}catch(Exception e){
    	}
    	super.finalize();
    }

	/**
	 * Accessors for the fields read by getSenderDontLike; setting either name part to null makes
	 * that method throw.
	 */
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

	public String getNomeDontLike() {
		return nomeDontLike;
	}

	public void setNomeDontLike(String nomeDontLike) {
		this.nomeDontLike = nomeDontLike;
	}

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
}
