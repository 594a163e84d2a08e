/*
 * Holds one feed entry's contact, status and rating fields and builds a framed avatar bitmap for
 * it. Setting the photo URL runs loadUserImage, which asks GalleryImageSingleton for a cover. If a
 * cover comes back, the avatar is composed at once. If not, the object stays registered as an
 * observer, and update composes the avatar when the matching image is announced, then pushes it
 * into the ImageView and refreshes the adapter. For that later path, setPhotoViewAndAdapter must
 * already have been called. Entries sort by nome, ignoring case.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observable;
import java.util.Observer;

/**
 * Comparable is used raw, so compareTo casts its argument and works only against other FeedsElem
 * instances.
 */
public class FeedsElem implements Observer, Comparable {
	/**
	 * The four name fields start as empty strings rather than null, because getDisplayName reads
	 * their lengths directly.
	 */
	private String nomeContatto = "";
	private String cognomeContatto = "";
	private String cognome = "";
	private String nome = "";

	private String idUtente;
	private String fotoUtente;
	
	private String stato;
	private String telContatto;
	
	
	private String giudizio;
	private String dataGiudizio;
	
	/**
	 * The composed avatar. loadUserImage sets it, either to a cover or to the default photo, and
	 * update replaces it once a late cover arrives.
	 */
	private Bitmap foto;

	private Context mContext;
	/**
	 * The view and adapter are used only by update, to show an avatar that arrives after the entry
	 * was built.
	 */
	private ImageView fotoImageView = null;
	private FeedDialogAdapter adapter;
	
	public FeedsElem(Context ctx) {
		mContext = ctx; 
	}

	/**
	 * Call this before an image notification can arrive, since update uses both values without
	 * checking them.
	 */
	public void setPhotoViewAndAdapter(ImageView view, FeedDialogAdapter adap) {
		fotoImageView = view;
		adapter = adap;
	}

	public void setNomeContatto(String value) {
		nomeContatto = value;
	}

	public String getNomeContatto() {
		return nomeContatto;
	}

	public void setCognomeContatto(String value) {
		cognomeContatto = value;
	}

	public String getCognomeContatto() {
		return cognomeContatto;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String value) {
		nome = value;
	}
	
	public String getCognome() {
		return cognome;
	}

	public void setCognome(String value) {
		cognome = value;
	}

	public String getIdUtente() {
		return idUtente;
	}

	public void setIdUtente(String value) {
		idUtente = value;
	}
	
	public String getFotoUtente() {
		return fotoUtente;
	}

	/**
	 * fotoUtente is assigned before loadUserImage runs, because both loadUserImage and update
	 * match incoming images against it.
	 */
	public void setFotoUtente(String value) {
		fotoUtente = value;
		loadUserImage();
	}
	
	public String getStato() {
		return stato;
	}

	public void setStato(String value) {
		stato = value;
	}

	public String getTelContatto() {
		return telContatto;
	}

	public void setTelContatto(String value) {
		telContatto = value;
	}

	public String getGiudizio() {
		return giudizio;
	}

	public void setGiudizio(String value) {
		giudizio = value;
	}

	public String getDataGiudizio() {
		return dataGiudizio;
	}

	public void setDataGiudizio(String value) {
		dataGiudizio = value;
	}
	
	// This method is called when the image is loaded
	@Override
	public void update(Observable observable, Object data) {
		try {
			GalleryImageBean image = (GalleryImageBean) data;
			// The singleton notifies every observer for every image, so anything whose URL differs
			// is ignored. Once the right one arrives, the observer is removed so later images do
			// not redo the work.
			if (image.getUrl().equals(fotoUtente)) {
				GalleryImageSingleton.getInstance().deleteObserver(this);
				BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();

				if (drawable != null) {
					Bitmap bitmapImg = drawable.getBitmap();

					int avatarW = bitmapImg.getWidth();
					int avatarH = bitmapImg.getHeight();

					Bitmap newbitmapImage = null;
					
					// Canvas size depends on density: 2.0 or more gives 108 px, 1.5 or more gives
					// 81 px, anything lower gives 54 px. The photo is resized to the canvas side
					// minus 16 and drawn at (8,8), leaving an 8 px frame. For example, at density
					// 2.0 the photo is 92 px and spans 8 to 100 on a 108 px canvas.
					if (Utils.density >= 2.0f){
						Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
						Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
						background = Bitmap.createScaledBitmap(background, 72+36, 72+36, false);
						newbitmapImage = Bitmap.createBitmap(72+36, 72+36, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newbitmapImage);
						Paint paint = new Paint();
				    	paint.setFilterBitmap(true);
				    	int resize2WH = 72+36-16;
				    	int xyImg = 8;
				    	
				    	// The background is drawn first so the resized photo sits on top of it,
				    	// inside the frame.
				    	canvas.drawBitmap(background, 0, 0, null);
			    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
					}
					else if (Utils.density >= 1.5) {
						Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
						Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
						background = Bitmap.createScaledBitmap(background, 81, 81, false);
						newbitmapImage = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newbitmapImage);
						Paint paint = new Paint();
				    	paint.setFilterBitmap(true);
				    	int resize2WH = 81-16;
				    	int xyImg = 8;
				    	
				    	canvas.drawBitmap(background, 0, 0, null);
			    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
					}
					else {
						Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
						Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
				    	background = Bitmap.createScaledBitmap(background, 54, 54, false);
						newbitmapImage = Bitmap.createBitmap(54, 54, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newbitmapImage);
						Paint paint = new Paint();
				    	paint.setFilterBitmap(true);
				    	int resize2WH = 54-16;
				    	int xyImg = 8;
				    	
				    	canvas.drawBitmap(background, 0, 0, null);
			    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
					}
					
					// The result is stored before the view is updated, so getFoto returns the new
					// avatar when the adapter rebinds.
					foto = newbitmapImage;
					fotoImageView.setImageBitmap(foto);
					adapter.notifyDataSetChanged();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public Bitmap getFoto() {
		// While no avatar has been built, this returns the default contact photo instead of null.
		return foto != null ? foto : Utils.loadDefaultContactPhoto(mContext);
	}
	
	private void loadUserImage() {
		if (fotoUtente != null) {
			GalleryImageSingleton instance = GalleryImageSingleton.getInstance();
			// The observer is added before getCover. If no cover is returned yet, update receives
			// the later notification; if a cover is returned at once, the observer is removed on
			// the next line.
			instance.addObserver(this);
			try {
				Drawable drawable = instance.getCover(fotoUtente);
			
				if (drawable != null) {
					instance.deleteObserver(this);
					try {
						Bitmap bitmapImg = ((BitmapDrawable)drawable).getBitmap();
			
						int avatarW = bitmapImg.getWidth();
						int avatarH = bitmapImg.getHeight();
	
						Bitmap newbitmapImage = null;
						
						// Same density branches and 8 px framing as in update, applied to a cover
						// that was already available.
						if (Utils.density >= 2.0f){
							Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
							background = Bitmap.createScaledBitmap(background, 72+36, 72+36, false);
							newbitmapImage = Bitmap.createBitmap(72+36, 72+36, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(newbitmapImage);
							Paint paint = new Paint();
					    	paint.setFilterBitmap(true);
					    	int resize2WH = 72+36-16;
					    	int xyImg = 8;
					    	
					    	canvas.drawBitmap(background, 0, 0, null);
				    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
						}
						else if (Utils.density >= 1.5) {
							Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
							background = Bitmap.createScaledBitmap(background, 81, 81, false);
							newbitmapImage = Bitmap.createBitmap(81, 81, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(newbitmapImage);
							Paint paint = new Paint();
					    	paint.setFilterBitmap(true);
					    	int resize2WH = 81-16;
					    	int xyImg = 8;
					    	
					    	canvas.drawBitmap(background, 0, 0, null);
				    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
						}
						else {
							Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							Bitmap background = TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
					    	background = Bitmap.createScaledBitmap(background, 54, 54, false);
							newbitmapImage = Bitmap.createBitmap(54, 54, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(newbitmapImage);
							Paint paint = new Paint();
					    	paint.setFilterBitmap(true);
					    	int resize2WH = 54-16;
					    	int xyImg = 8;
					    	
					    	canvas.drawBitmap(background, 0, 0, null);
				    	    canvas.drawBitmap(Utils.resizeBitmap(bitmapImg, resize2WH, resize2WH), xyImg, xyImg, paint);
						}
						
						foto = newbitmapImage;
						// Returning here skips the default-photo assignment at the end of the
						// method.
						return;
					}
					catch (Exception ex) {
						ex.printStackTrace();
						Utils.log("Error: Avatar_Feeds_cover set to null");
					}
				}
			}
			catch(Exception ex) {}
		}
		
		// Reached when fotoUtente is null, when no cover was returned yet, or when composition
		// threw. When no cover was returned, the observer stays registered, so this default is
		// later replaced by update.
		foto = Utils.loadDefaultContactPhoto(mContext);	
	}
	
	public String getDisplayName() {
		// The telephone number is the fallback when both name pairs are empty. A non-empty pair is
		// joined with a space, so with only nome "Ada" the result is "Ada " with a trailing space.
		String name = telContatto;
		
		if (nomeContatto.length() + cognomeContatto.length() > 0)
			name = nomeContatto + " " + cognomeContatto;
		else if (nome.length() + cognome.length() > 0) 
			name = nome + " " + cognome;

		return name;
	}

	
	@Override
	public int compareTo(Object another) {
		FeedsElem p2 = (FeedsElem)another;
		// Only nome is compared; cognome and the contact names play no part in ordering.
		return nome.compareToIgnoreCase(p2.getNome());
	}
	
}
