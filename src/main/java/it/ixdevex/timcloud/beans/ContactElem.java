/*
 * Shows one contact as a list row and keeps its data: name, status, circle names, counters and an
 * avatar. The inflated layout holds two copies of the row, the contact_first block and the
 * contact_other block, and setOrderVisible decides which one shows, so setData and setCircleList
 * fill both. Avatars come from the shared GalleryImageSingleton: each loadImg variant registers
 * the row as an observer before asking for the cover, and update() redraws the avatar once the
 * matching download arrives. Rows sort by name through compareTo and are grouped by getLabel.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ContactElem extends LinearLayout implements ListItemInterface,
		Observer, Comparable {

	private TextView nomeW;
	private TextView statusW;
	private TextView groupsW;

	/**
	 * Alternative blocks of the same row; setOrderVisible makes exactly one visible and the other
	 * GONE.
	 */
	private LinearLayout contactFirst;
	private LinearLayout contactOther;

	private TextView nomeW2;
	private TextView statusW2;
	private TextView groupsW2;

	private ImageView gr_icn;
	private ImageView gr_icn_2;

	private String nome;
	private String desc;
	private String phoneNr;
	private ImageView contactImageView;
	private ImageView contactImageView2;

	private String idUser;
	private String status;
	private String photoUrl;

	private List<CircleElem> circleList;

	private int likeCount; 
	private int notLikeCount; 

	private Context context;

	private TextView orderContacts;

	public ContactElem(Context context) {
		super(context);
		this.context = context;
		// The layout is inflated into this view itself, so it must happen before the findViewById
		// calls below, which would otherwise return null.
		LayoutInflater inflater=(LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_contact, this);
		
		contactFirst=(LinearLayout)this.findViewById(R.id.contact_first);
		contactOther=(LinearLayout)this.findViewById(R.id.contact_other);
		nomeW=(TextView)this.findViewById(R.id.nome_contact);
		statusW=(TextView)this.findViewById(R.id.status_contact);
		nomeW2=(TextView)this.findViewById(R.id.nome_contact_2);
		statusW2=(TextView)this.findViewById(R.id.status_contact_2);
		orderContacts=(TextView)this.findViewById(R.id.header_title_letter);
		contactImageView=(ImageView) this.findViewById(R.id.contactImageView1);
		contactImageView2=(ImageView) this.findViewById(R.id.contactImageView2);
		groupsW=(TextView) findViewById(R.id.group_contact);
		groupsW2=(TextView) findViewById(R.id.group_contact_2);
		gr_icn=(ImageView) findViewById(R.id.gr_icn);
		gr_icn_2=(ImageView) findViewById(R.id.gr_icn_2);
	}

	/**
	 * photoUrl has to be stored before loadImg runs, because the loader reads the field and not a
	 * parameter. If the cover is still downloading, the row shows the default photo first and
	 * update() swaps in the real one later.
	 */
	public void setData(String nome, String desc, String phoneNr,
			String idUser, String status, String photoUrl) {

		this.nome = nome;
		this.desc = desc;
		this.phoneNr  = phoneNr;
		this.photoUrl = photoUrl;
		this.status = status;

		
		nomeW.setText(nome);
		nomeW2.setText(nome);
		// A null status hides both status lines with GONE, so they also take no layout space.
		if (status != null){
			statusW.setText(status);
			statusW2.setText(status);
		}
		else{
			statusW.setVisibility(View.GONE);
			statusW2.setVisibility(View.GONE);
		}
		this.idUser = idUser;
		contactImageView.setImageBitmap(loadImg(true));
		// The second variant reuses the first one's drawable, so both show the same bitmap from a
		// single load.
		contactImageView2.setImageDrawable(contactImageView.getDrawable());

	}
	
	/**
	 * true shows contact_first and false shows contact_other. The hidden variant's name and status
	 * are cleared, so setData must run again if the choice is flipped later.
	 */
	public void setOrderVisible(boolean cond){
		if(cond){
			contactFirst.setVisibility(View.VISIBLE);
			contactOther.setVisibility(View.GONE);
			nomeW2.setText(null);
			statusW2.setText(null);
		}
		else{
			contactFirst.setVisibility(View.GONE);
			contactOther.setVisibility(View.VISIBLE);
			nomeW.setText(null);
			statusW.setText(null);
		}
		
	}
	
	public void setOrderLetter(String letter){
		orderContacts.setText(letter);
	}
	
	public TextView getNomeW() {
		return nomeW;
	}

	public void setNomeW(TextView nomeW) {
		this.nomeW = nomeW;
	}

	public TextView getNomeW2() {
		return nomeW2;
	}

	public void setNomeW2(TextView nomeW2) {
		this.nomeW2 = nomeW2;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPhoneNr() {
		return phoneNr;
	}

	public void setPhoneNr(String phoneNr) {
		this.phoneNr = phoneNr;
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	/**
	 * true gives the framed square thumbnail and false gives the unframed 112dp square; both may
	 * leave the row registered as an observer.
	 */
	public Bitmap loadImg(boolean border){
		return border?loadImg_cover():loadImg_noFrame();
	}

	public Bitmap loadImgHome(){
		return loadImg_noFrameHome();
	}

	// -- setAvatar_cover set image contact with circle frame --
	private Bitmap loadImg_cover() {
		Bitmap avatar_cover;
		Bitmap bg;
		Bitmap bitmap;
		// The row registers before asking for the cover. A null result means the cover is still
		// loading, so the row stays registered until update() gets the cover or its failure, while
		// a non-null result ends the registration. A null photoUrl, a failed cast or any error gives
		// the default photo.
		if (photoUrl != null){
			GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
		    imgProvider.addObserver(this);
			//try to download cover
			try {
			    Drawable drawable;
			    // Offset of the avatar inside the frame; together with the size minus 16 below it
			    // leaves the same 8-pixel margin on every side.
			    int xyImg = 8;
				drawable = imgProvider.getCover(photoUrl);
				if (drawable != null) {
					imgProvider.deleteObserver(this);
				    // set bitmap
				    try {
						avatar_cover =  ((BitmapDrawable)drawable).getBitmap();
						int avatarW = avatar_cover.getWidth();
						int avatarH = avatar_cover.getHeight();
						// Thumbnail size steps with screen density: 108 px at 2.0 or more, 81 at
						// 1.5 or more, otherwise 54.
						if (Utils.density >= 2f) {
							Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bg = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
							bg = Bitmap.createScaledBitmap(bg, 108, 108, false);
							bitmap = Bitmap.createBitmap(108, 108, Config.ARGB_8888);
							Canvas kanvasi = new Canvas(bitmap);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							// For example, 108 - 16 = 92: the avatar is drawn 92x92 at (8,8) and
							// ends at 100, so 8 pixels of the background remain visible on each
							// side as the frame.
							int resize2WH = 108 - 16;
							// The background goes first so the avatar is painted on top of it.
							kanvasi.drawBitmap(bg, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						} else if (Utils.density >= 1.5) {
							Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bg = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
							bg = Bitmap.createScaledBitmap(bg, 81, 81, false);
							bitmap = Bitmap.createBitmap(81, 81, Config.ARGB_8888);
							Canvas kanvasi = new Canvas(bitmap);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							int resize2WH = 81 - 16;
							kanvasi.drawBitmap(bg, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover,resize2WH, resize2WH), xyImg, xyImg, paint);
						} else {
							Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" +	avatarW + " avatarH=" + avatarH);
							bg = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
							bg = Bitmap.createScaledBitmap(bg, 54, 54, false);
							bitmap = Bitmap.createBitmap(54, 54, Config.ARGB_8888);
							Canvas kanvasi = new Canvas(bitmap);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							int resize2WH = 54 - 16;
							kanvasi.drawBitmap(bg, 0, 0, null);
							kanvasi.drawBitmap(Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH), xyImg, xyImg, paint);
						}
						return (bitmap);
					} catch(Exception e) {
						e.printStackTrace();
						Utils.log("Error: Avatar_cover set to null");
					}
				} 
			}catch(Exception e){
				// fall back to the default photo
				imgProvider.deleteObserver(this);
			}
		}

		// Reached for a null photoUrl, for a cover still loading and after any error above.
		bitmap = Utils.loadDefaultUserPhoto(context);
		return(bitmap);
	}



	// -- setAvatar_cover set image contact without circle frame --
	private Bitmap loadImg_noFrameHome() {
		Bitmap avatar_cover = null;
		Bitmap bitmap;
		if(photoUrl != null){
			GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
			imgProvider.addObserver(this);
			//show cover
			try {
			    Drawable coverDrawable;
				coverDrawable=imgProvider.getCover(photoUrl);
				if (coverDrawable != null) {
					imgProvider.deleteObserver(this);
				    // set bitmap
				    try {
				    	avatar_cover =  ((BitmapDrawable)coverDrawable).getBitmap();
						int avatarW = avatar_cover.getWidth();
						int avatarH = avatar_cover.getHeight();
						// Portrait target scaled by density, for example 2.0 gives 224x292; the
						// three branches differ only in their log text.
						int avatarWTarget = (int) (112 * Utils.density);
						int avatarHTarget = (int) (146 * Utils.density);
						if (Utils.density >= 2f) {
							Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						} else if (Utils.density >= 1.5) {
							Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						} else {
							Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" +	avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						}
						return (bitmap);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} 
			}catch(Exception e){
				// fall back to the default photo
				imgProvider.deleteObserver(this);
			}
		} 
		bitmap = Utils.loadDefaultUserPhoto(context);
		return(bitmap);
	}


	// -- setAvatar_cover set image contact without circle frame --
	private Bitmap loadImg_noFrame() {
		Bitmap avatar_cover = null;
		Bitmap bitmap;
		if(photoUrl != null){
			GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
			imgProvider.addObserver(this);
			//show cover
			try {
				Drawable coverDrawable;
				coverDrawable = imgProvider.getCover(photoUrl);
				if (coverDrawable != null) {
					imgProvider.deleteObserver(this);
					// set bitmap
					try {
						avatar_cover = ((BitmapDrawable) coverDrawable).getBitmap();
						int avatarW = avatar_cover.getWidth();
						int avatarH = avatar_cover.getHeight();
						// Square target, for example density 1.5 gives 168x168.
						int avatarWTarget = (int) (112 * Utils.density);
						int avatarHTarget = (int) (112 * Utils.density);
						if (Utils.density >= 2f) {
							Utils.log("setAvatar_cover(xhdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						} else if (Utils.density >= 1.5) {
							Utils.log("setAvatar_cover(hdpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						} else {
							Utils.log("setAvatar_cover(mdpi-ldpi): density=" + Utils.density + " avatarW=" + avatarW + " avatarH=" + avatarH);
							bitmap = Utils.resizeBitmap(avatar_cover, avatarWTarget, avatarHTarget);
						}
						return (bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// fall back to the default photo
				imgProvider.deleteObserver(this);
			}
		}
		bitmap = Utils.loadDefaultUserPhoto(context);
		return (bitmap);
	}

	@Override
	public String getLabel() {
		// The uppercased first character of the name, for example "marco" gives "M"; an empty name
		// throws StringIndexOutOfBoundsException and a null name throws NullPointerException.
		return (nome.substring(0, 1).toUpperCase());

	}

	@Override
	public int compareTo(Object other) {
		// Case-insensitive order by name; a value that is not a ContactElem throws
		// ClassCastException.
		ContactElem p2 = (ContactElem) other;
		return nome.compareToIgnoreCase(p2.getNome());
	}

	@Override
	public String toString() {
		return nome;
	}

	@Override
	protected void finalize() throws Throwable {
		// Unregisters from the shared provider when the row is collected; any error is ignored so
		// super.finalize() still runs.
		try{
			GalleryImageSingleton.getInstance().deleteObserver(this);
		}catch(Exception e){
			
		}
		super.finalize();
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// data is expected to be a GalleryImageBean for whichever URL just finished; beans for
			// other URLs are skipped and a wrong type or a null URL lands in the catch below.
			GalleryImageBean obj = (GalleryImageBean) data;
			if (obj.getUrl().equals(photoUrl)){
				BitmapDrawable drawable =  (BitmapDrawable) obj.getDrawable();
				if(drawable!=null) {
					// Rather than using the delivered drawable, this reruns loadImg(true), which
					// asks the provider again for the cover and removes the registration once it
					// returns it.
					contactImageView.setImageBitmap(loadImg(true));
					contactImageView2.setImageDrawable(contactImageView.getDrawable());
				} else {
					// The download failed, so no cover will come: the registration ends here.
					observable.deleteObserver(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Bitmap getContactBitmap(){
		// Needs setData or update to have set a bitmap first; with no drawable yet this throws
		// NullPointerException.
		BitmapDrawable bd=(BitmapDrawable) contactImageView.getDrawable();
		return(bd.getBitmap());
	}
	
	public Bitmap getContactBitmapNoFrame(){
		// Builds a fresh unframed bitmap on every call; while the cover is missing it returns the
		// default photo and leaves the row registered.
		return(loadImg(false));
	}
	
	public String getStatus() {
		return status;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public List<CircleElem> getCircleList() {
		return circleList;
	}

	/**
	 * Joins the circle names with ", ", for example ["Work", "Gym"] gives "Work, Gym"; a null list
	 * throws NullPointerException.
	 */
	public void setCircleList(List<CircleElem> circleList) {
		this.circleList = circleList;
		String circuli="";
		for(int i=0;i<circleList.size();i++){
			circuli+= circleList.get(i).getNomeCerchia();
			
			if(i!=circleList.size()-1){
				circuli+= ", ";
			}
		}
		groupsW.setText(circuli);
		groupsW2.setText(circuli);
		// INVISIBLE hides the circle icons but keeps their space, so rows with and without circles
		// stay aligned.
		if(circuli.equalsIgnoreCase("")){
			gr_icn.setVisibility(View.INVISIBLE);
			gr_icn_2.setVisibility(View.INVISIBLE);
		}
		else{
			gr_icn.setVisibility(View.VISIBLE);
			gr_icn_2.setVisibility(View.VISIBLE);
		}
	}
	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getNotLikeCount() {
		return notLikeCount;
	}

	public void setNotLikeCount(int notLikeCount) {
		this.notLikeCount = notLikeCount;
	}
}
