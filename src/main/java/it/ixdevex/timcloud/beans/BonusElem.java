/*
 * Holds one contact shown in the bonus feed and builds its framed thumbnail. Setting the photo URL
 * starts loadUserImage, which asks GalleryImageSingleton for the image. If the image is ready, the
 * thumbnail is composed at once. Otherwise the element keeps a default photo and stays registered
 * as an observer; update later composes the thumbnail, shows it in the bound ImageView and
 * refreshes the adapter. getDisplayName picks the label from the profile names, the contact names
 * or the phone number.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.FeedBonusAdapter;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observable;
import java.util.Observer;

public class BonusElem implements Observer,Comparable {

	private String idUtente;
	/**
	 * The name fields start as empty strings, which getDisplayName treats differently from null.
	 */
	private String nomeContatto = "";
	private String telContatto;
	private String cognomeContatto = "";
	private String fotoUtente;
	private String statoInvito = "";
	private String cognome = "";
	private String nome = "";
	/**
	 * Holds the composed thumbnail; it stays null until a load finishes or falls back to the
	 * default photo.
	 */
	private Bitmap foto;
	private FeedBonusAdapter adapter;
	/**
	 * The view and adapter that update refreshes when an observed image arrives; both are set by
	 * setPhotoViewAndAdapter.
	 */
	private ImageView fotoImageView;
	private Context mContext;
	
	public BonusElem(Context context)
	{
		mContext=context;

	}
	
	/**
	 * Must be called before the observed image arrives, because update writes into both.
	 */
	public void setPhotoViewAndAdapter(ImageView iv,FeedBonusAdapter adap)
	{
		fotoImageView=iv;
		adapter=adap;
	}
	public void setNomeContatto(String nom)
	{
		nomeContatto= nom;
	}
	public String getNomeContatto()
	{
		return nomeContatto;
	}
	public void setCognomeContatto(String cog)
	{
		cognomeContatto= cog;
	}
	public String getCognomeContatto()
	{
		return cognomeContatto;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getCognome() {
		return cognome;
	}
	public void setCognome(String cognome) {
		this.cognome = cognome;
	}
	public String getIdUtente() {
		return idUtente;
	}
	public void setIdUtente(String idUtente) {
		this.idUtente = idUtente;
	}
	public String getFotoUtente() {
		return fotoUtente;
	}
	public void setFotoUtente(String fotoUtente) {
		this.fotoUtente = fotoUtente;
		// Each call starts a new lookup, so setting the URL is what begins image loading.
		loadUserImage();
	}
	public String getTelContatto() {
		return telContatto;
	}
	public void setTelContatto(String telContatto) {
		this.telContatto = telContatto;
	}
	public String getStatoInvito() {
		return statoInvito;
	}
	public void setStatoInvito(String statoInvito) {
		this.statoInvito = statoInvito;
	}


	@Override
	public void update(Observable observable, Object data) {
		try
		{
			// Any exception in here, including a failed cast or a null URL, is printed and
			// swallowed, and the element keeps its current photo.
			GalleryImageBean bean=(GalleryImageBean)data;
			//se l'immagine caricata e' l'avatar oppure la cover metto l'immagine e notifico l'update
			if (bean.getUrl().equals(fotoUtente))
			{
				// Deregistering before the drawable check means a matching bean with no drawable
				// ends observation with no retry.
				GalleryImageSingleton.getInstance().deleteObserver(this);

				BitmapDrawable bdrawable= (BitmapDrawable)bean.getDrawable();
				if(bdrawable!=null){
					
					Bitmap avatar_cover=bdrawable.getBitmap();
					int avatarW=avatar_cover.getWidth();
					int avatarH=avatar_cover.getHeight();
					int imgWH=0;
					int resize2WH=0;
					int avatarXY=0;
					Bitmap bitmapFront=null;
					Paint paint=new Paint();
					Bitmap finalBitmap=null;
					
					// Sizes the image by screen density. The frame is 108, 81 or 54 pixels square
					// and the avatar is inset 8 pixels on each side, so the avatar is 108 - 2*8 =
					// 92 pixels at density 2 or more, 65 at 1.5 and 38 below that.
					if(Utils.density>=2f){
						Utils.log("setAvatar_cover(xhdpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
						imgWH=108;
						avatarXY=8;
						resize2WH=imgWH-(2*avatarXY);
						bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
						bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
						finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
						Canvas kanvasi= new Canvas(finalBitmap);
						paint.setFilterBitmap(true);
						// The background is drawn first, with no paint, so the avatar lands on top
						// of it and an 8-pixel border of thumbnail_bg shows around it.
						kanvasi.drawBitmap(bitmapFront, 0, 0, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
					}
					else if(Utils.density>=1.5){
						Utils.log("setAvatar_cover(hdpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
						imgWH=81;
						avatarXY=8;
						resize2WH=imgWH-(2*avatarXY);
						bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
						bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
						finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
						Canvas kanvasi= new Canvas(finalBitmap);
						paint.setFilterBitmap(true);
						kanvasi.drawBitmap(bitmapFront, 0, 0, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
					}
					else{
						Utils.log("setAvatar_cover(mdpi-ldpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
						imgWH=54;
						avatarXY=8;
						resize2WH=imgWH-(2*avatarXY);
						bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
						bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
						finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
						Canvas kanvasi= new Canvas(finalBitmap);
						paint.setFilterBitmap(true);
						kanvasi.drawBitmap(bitmapFront, 0, 0, null);
						kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
					}

					foto=finalBitmap;
					fotoImageView.setImageBitmap(foto);
					// Refreshing the adapter lets the list redraw with the new thumbnail.
					adapter.notifyDataSetChanged();
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getFoto()
	{
		
		// Falls back to the default contact photo without storing it, so a later load can still
		// fill foto.
		if (foto==null)
					return Utils.loadDefaultContactPhoto(mContext);
		else
			return foto;
	}
	
	/**
	 * Clips the bitmap to a rounded rectangle whose corner radius is pixels, then outlines it with
	 * a 10-pixel stroke in statusColor. The result has the same size as the input.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels, int statusColor) 
	{
        int mW=bitmap.getWidth();
        int mH=bitmap.getHeight();
        int spessore=10;
 
        Bitmap output = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rectBig = new Rect(0, 0, mW, mH);
        RectF rectFBig = new RectF(rectBig);
        float roundPx = pixels;
        paint.setAntiAlias(true);
        // Starts fully transparent, so the area outside the rounded shape stays clear after
        // clipping.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectFBig, roundPx, roundPx, paint);
 
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, which trims
        // the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rectBig, rectBig, paint);
        
        Paint paintStroke=new Paint();
        paintStroke.setStrokeWidth(spessore);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(statusColor);
        paintStroke.setAntiAlias(true);
        // A stroke is centred on its path, so insetting the path by half the stroke width, 5
        // pixels, keeps the whole 10-pixel outline inside the bitmap.
        Rect rectSmall = new Rect(spessore/2, spessore/2, mW-spessore/2, mH-spessore/2);
        RectF rectFSmall = new RectF(rectSmall);
        canvas.drawRoundRect(rectFSmall, roundPx, roundPx, paintStroke);
 
        return output;
    }  

	
	private void loadUserImage()
	{
		if(fotoUtente!=null){
			GalleryImageSingleton imgProvider=GalleryImageSingleton.getInstance();
			// Registered before getCover so that an image delivered later still reaches update.
			imgProvider.addObserver(this);
			
			try{
		        Drawable drawable=imgProvider.getCover(fotoUtente);
		    	if (drawable!=null){
		    		// The image is already available, so no notification is needed.
		    		imgProvider.deleteObserver(this);
					try{
						Bitmap avatar_cover=((BitmapDrawable)drawable).getBitmap();
						int avatarW=avatar_cover.getWidth();
						int avatarH=avatar_cover.getHeight();
						int imgWH=0;
						int resize2WH=0;
						int avatarXY=0;
						Bitmap bitmapFront=null;
						Paint paint=new Paint();
						Bitmap finalBitmap=null;
						
						if(Utils.density>=2f){
							Utils.log("setAvatar_cover(xhdpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
							imgWH=108;
							avatarXY=8;
							resize2WH=imgWH-(2*avatarXY);
							bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
							bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
							finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
							Canvas kanvasi= new Canvas(finalBitmap);
							paint.setFilterBitmap(true);
							kanvasi.drawBitmap(bitmapFront, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
						}
						else if(Utils.density>=1.5){
							Utils.log("setAvatar_cover(hdpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
							imgWH=81;
							avatarXY=8;
							resize2WH=imgWH-(2*avatarXY);
							bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
							bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
							finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
							Canvas kanvasi= new Canvas(finalBitmap);
							paint.setFilterBitmap(true);
							kanvasi.drawBitmap(bitmapFront, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
						}
						else{
							Utils.log("setAvatar_cover(mdpi-ldpi): density="+Utils.density+" avatarW="+avatarW+" avatarH="+avatarH);
							imgWH=54;
							avatarXY=8;
							resize2WH=imgWH-(2*avatarXY);
							bitmapFront= TimCloudBitmapFactory.decodeResource(mContext.getResources(), R.drawable.thumbnail_bg);
							bitmapFront= Bitmap.createScaledBitmap(bitmapFront, imgWH, imgWH, false);
							finalBitmap= Bitmap.createBitmap(imgWH, imgWH, Bitmap.Config.ARGB_8888);
							Canvas kanvasi= new Canvas(finalBitmap);
							paint.setFilterBitmap(true);
							kanvasi.drawBitmap(bitmapFront, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH,resize2WH), avatarXY, avatarXY, paint);
						}

						foto=finalBitmap;
						// Returning here skips the default-photo fallback below.
						return;
					}
					catch(Exception exc){
						exc.printStackTrace();
						Utils.log("Error: Avatar_Feeds_cover set to null");
					}
		    	}
			}
			catch (Exception e) {
			}
			
		}
		
		// Reached when fotoUtente is null, getCover gives no drawable, or composing fails. When
		// the drawable was missing, the observer stays registered and update may replace this
		// photo later.
		foto=Utils.loadDefaultContactPhoto(mContext);

	
	}
	

	/**
	 * Uses nome and cognome when either is non-null. Otherwise it uses the contact names, skipping
	 * any that hold the literal text "null". It falls back to telContatto when the result is null
	 * or empty after trimming. With the default empty nome and cognome, the first branch gives "",
	 * so the contact names are skipped and the phone number is returned; nome "Mario" with cognome
	 * null gives "Mario".
	 */
	public String getDisplayName() 
	{
		String res=null;
		if(nome!=null)
			res=nome+" ";
		if(cognome!=null)
			res=(res==null?"":res)+cognome;
		if(res!=null){
			res=res.trim();
		}else{
			if(nomeContatto!=null&&!nomeContatto.equalsIgnoreCase("null"))
				res=nomeContatto+" ";
			if(cognomeContatto!=null&&!cognomeContatto.equalsIgnoreCase("null"))
				res=(res==null?"":res)+cognomeContatto;
			if(res!=null){
				res=res.trim();
			}
		}
		
		if (res==null||res.length() < 1) {
			res = telContatto;
		}
		return res;
	}

	@Override
	public int compareTo(Object another) {
		BonusElem p2 = (BonusElem)another;
		// Orders by nome only, ignoring case; cognome and the contact names play no part.
		return nome.compareToIgnoreCase(p2.getNome());
	}
	
}
