/*
 * A list row view for a contact notification that shows a name, a description and a thumbnail,
 * plus invite, accept and ignore buttons chosen from a status code. Button clicks are forwarded to
 * listener interfaces that the owner sets from outside. When a photo URL is given, the row asks
 * GalleryImageSingleton for the cover; if it is not ready yet, the row registers as an Observer
 * and waits for an update carrying the same URL. coverPending links this to the view lifecycle:
 * detaching unregisters the row and reattaching retries the load. setData must run before getLabel
 * or compareTo, since both read nome.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observable;
import java.util.Observer;

public class NotificheContactElem extends LinearLayout implements ListItemInterface, Observer {

	private Context context;
	private TextView nomeW;
	private TextView descW;
	private ImageView myContac;
	private Button buttonInvita;
	private Button buttonAccetta;
	private Button buttonIgnora;
	/**
	 * Used by the anonymous click listeners to pass the row, because inside them this refers to
	 * the listener.
	 */
	private NotificheContactElem el = this;

	private String nome;
	private String desc;
	private String phoneNr;
	private String stato;
	private boolean isIgnored=false;
	private boolean isNew = true;
	private String photoUrl;
	/**
	 * True while the cover has been requested but not yet drawn; onAttachedToWindow uses it to
	 * decide whether to ask again.
	 */
	private boolean coverPending = false;

	private String idUser;

	private OnInvitaListener invita;
	private OnAccettaListener accetta;
	private OnIgnoraListener ignora;
	private OnRifiutaListener rifiuta;

	/**
	 * Inflates the layout into this view, then binds the widgets and click handlers; the four
	 * listener fields are still null at this point.
	 */
	public NotificheContactElem(Context context) {
		super(context);
		
		this.context = context;

		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				inflater);
		li.inflate(R.layout.notification_contact, this);

		this.nomeW = (TextView) findViewById(R.id.nome_contact);
		this.descW = (TextView) findViewById(R.id.desc_contact);
		this.myContac = (ImageView) findViewById(R.id.myContacView);
		this.buttonInvita = (Button) findViewById(R.id.buttonInvita);
		this.buttonAccetta = (Button) findViewById(R.id.buttonAccetta);
		this.buttonIgnora = (Button) findViewById(R.id.buttonIgnora);

		this.buttonInvita.setOnClickListener(invitaListiner);
		this.buttonAccetta.setOnClickListener(accettaListiner);
		this.buttonIgnora.setOnClickListener(ignoraListiner);

	}

	/**
	 * The img argument is not used; the thumbnail comes from photoUrl or from the default image. A
	 * null URL clears coverPending, so a later attach does not start a load.
	 */
	public void setData(String nome, String desc, String phoneNr, Bitmap img, String idUser, String stato, boolean ignored,String photoUrl) {

		this.nome = nome;
		this.desc = desc;
		this.phoneNr = phoneNr;
		this.stato = stato;
		this.isIgnored = ignored;
		this.photoUrl = photoUrl;

		this.nomeW.setText(nome);
		this.descW.setText(desc);
		setButtonStatus();
		this.idUser = idUser;

		if (photoUrl != null) {
			loadCover();
		} else {
			coverPending = false;
			myContac.setImageBitmap(loadDefaultImg());
		}
	}

	/**
	 * Case-insensitive mapping: R shows invite and ignore, P shows only ignore, and Q, null or any
	 * other code shows accept and ignore, so ignore is visible in every case.
	 */
	private void setButtonStatus() {
		
		if (this.stato!=null && this.stato.equalsIgnoreCase("R")){
			this.buttonInvita.setVisibility(VISIBLE);
			this.buttonAccetta.setVisibility(GONE);
			this.buttonIgnora.setVisibility(VISIBLE);
		} else
		if (this.stato!=null && this.stato.equalsIgnoreCase("P")){
			this.buttonInvita.setVisibility(GONE);
			this.buttonAccetta.setVisibility(GONE);
			this.buttonIgnora.setVisibility(VISIBLE);
		} else
		if (this.stato!=null && this.stato.equalsIgnoreCase("Q")){
			this.buttonInvita.setVisibility(GONE);
			this.buttonAccetta.setVisibility(VISIBLE);
			this.buttonIgnora.setVisibility(VISIBLE);
		} else {
			this.buttonInvita.setVisibility(GONE);
			this.buttonAccetta.setVisibility(VISIBLE);
			this.buttonIgnora.setVisibility(VISIBLE);
		}
	}

	public TextView getNomeW() {
		return this.nomeW;
	}

	public void setNomeW(TextView nomeW) {
		this.nomeW = nomeW;
	}

	public TextView getDescW() {
		return this.descW;
	}

	public void setDescW(TextView descW) {
		this.descW = descW;
	}

	public ImageView getMyContac() {
		return this.myContac;
	}

	public void setMyContac(ImageView myContac) {
		this.myContac = myContac;
	}

	public String getNome() {
		return this.nome;
	}

	public void setNome(String nome) {
		// Updates only the field; the name text view is written only by setData.
		this.nome = nome;
	}

	public String getDesc() {
		return this.desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPhoneNr() {
		return this.phoneNr;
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
	 * Draws the frame at 0,0 on a 92x92 canvas and an 80x80 photo at (7,6), which leaves a 5 px
	 * margin on the right and a 6 px margin at the bottom, then scales the result to 54x54. If any
	 * step throws, it returns the plain thumbnail resource without the frame.
	 */
	private Bitmap loadDefaultImg() {

		// The default image must be resized to fit in the canvas
		try {
			Bitmap b = TimCloudBitmapFactory.decodeResource(context.getResources(),R.drawable.foto_bg_perme);
			Bitmap finalBitmap = Bitmap.createBitmap(92, 92, Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);

			Bitmap pick = TimCloudBitmapFactory.decodeResource(context.getResources(),R.drawable.perme_thumb);
			pick = Utils.resizeBitmap(pick, 80, 80);

			kanvasi.drawBitmap(b, 0, 0, null);
			kanvasi.drawBitmap(pick, 7, 6, null);
			
			
			return Bitmap.createScaledBitmap(finalBitmap, 54, 54, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return TimCloudBitmapFactory.decodeResource(context.getResources(),R.drawable.perme_thumb);
	}

	/**
	 * If the img is not 80*80 px it is resized
	 */
	public Bitmap loadCoverImg(Drawable src) {

		// The cast requires a BitmapDrawable; any other type throws, the exception is swallowed,
		// and the default image is returned, just as for a null bitmap.
		try {
			// get the bitmap if null set as default bitmap
			Bitmap bm = ((BitmapDrawable) src).getBitmap();
			
			if(bm == null){
				return loadDefaultImg();
			} else {
				Bitmap b = TimCloudBitmapFactory.decodeResource(context.getResources(),R.drawable.foto_bg_perme);

				Bitmap pick = Utils.resizeBitmap(bm, 80, 80);

				Bitmap finalBitmap = Bitmap.createBitmap(92, 92, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(finalBitmap);

				kanvasi.drawBitmap(b, 0, 0, null);
				kanvasi.drawBitmap(pick, 7, 6, null);

				return Bitmap.createScaledBitmap(finalBitmap, 54, 54, true);
			}

		} catch (Exception ex) {
		}

		return loadDefaultImg();
	}
	
	private OnClickListener invitaListiner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.log("TODO - Invita amico");
			// setInvita must have been called before this button is clicked.
			invita.onButtonClick(el);
		}
	};

	private OnClickListener accettaListiner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.log("Accetta amicizia");
			
			accetta.onButtonClick(el);
			
		}
	};

	private OnClickListener ignoraListiner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.log("Ignora amico");
			// Which listener runs depends on stato: R goes to ignora and every other code goes to
			// rifiuta, so both may need to be set.
			if (stato != null && stato.equalsIgnoreCase("R"))
				ignora.onButtonClick(el);
			else
				rifiuta.onButtonClick(el);
			
		}
	};

	@Override
	public String getLabel() {
		// Needs a non-null, non-empty nome, because it takes the first character as the section
		// letter.
		return nome.substring(0, 1).toUpperCase();
	}

	@Override
	public int compareTo(Object other) {
		// Casts the argument to this class and orders rows by name, ignoring case.
		NotificheContactElem p2 = (NotificheContactElem) other;
		return this.nome.compareToIgnoreCase(p2.getNome());
	}

	@Override
	public String toString() {
		return this.nome;
	}

	public String getStato() {
		return stato;
	}

	public void setStato(String stato) {
		this.stato = stato;
		// Unlike the other setters, this refreshes the button visibility right away.
		setButtonStatus();
	}

	public OnInvitaListener getInvita() {
		return invita;
	}

	public void setInvita(OnInvitaListener invita) {
		this.invita = invita;
	}

	public OnAccettaListener getAccetta() {
		return accetta;
	}

	public void setAccetta(OnAccettaListener accetta) {
		this.accetta = accetta;
	}

	public OnIgnoraListener getIgnora() {
		return ignora;
	}

	public void setIgnora(OnIgnoraListener ignora) {
		this.ignora = ignora;
	}
	
	public OnRifiutaListener getRifiuta() {
		return rifiuta;
	}

	public void setRifiuta(OnRifiutaListener rifiuta) {
		this.rifiuta = rifiuta;
	}
	
	

	public boolean isIgnored() {
		return isIgnored;
	}

	public void setIgnored(boolean isIgnored) {
		this.isIgnored = isIgnored;
	}

	public interface OnInvitaListener {
		public void onButtonClick(NotificheContactElem e);
	}

	public interface OnAccettaListener {
		public void onButtonClick(NotificheContactElem e);
	}

	public interface OnIgnoraListener {
		public void onButtonClick(NotificheContactElem e);
	}

	public interface OnRifiutaListener {
		public void onButtonClick(NotificheContactElem e);
	}

	/**
	 * The observer is added before the cover is requested, so an update published for this request
	 * finds the row already registered. When the cover comes back at once, the row unregisters and
	 * draws it straight away.
	 */
	private void loadCover() {
		GalleryImageSingleton imgProvider = GalleryImageSingleton.getInstance();
		imgProvider.addObserver(this);
		Drawable drawable = imgProvider.getCover(photoUrl);
		coverPending = drawable == null;
		if (drawable != null){
			imgProvider.deleteObserver(this);
			myContac.setImageBitmap(loadCoverImg(drawable));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The observer was removed on detach, so a cover that was still pending is requested again
		// here.
		if (coverPending && photoUrl != null) {
			loadCover();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the singleton from pushing images to a row that is no longer on screen.
		GalleryImageSingleton.getInstance().deleteObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			// A second unregistration at finalization; any exception is ignored so super.finalize
			// still runs.
			GalleryImageSingleton.getInstance().deleteObserver(this);
		} catch (Exception e){
		}
		super.finalize();
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			
			// Called for every image the singleton publishes, so the URL check keeps covers from
			// other rows out. The observer stays registered after a match until the row is
			// detached.
			GalleryImageBean bean = (GalleryImageBean) data;
			if(bean.getUrl().equals(photoUrl)){
				BitmapDrawable drawable = (BitmapDrawable)bean.getDrawable();
				if(drawable != null){
					coverPending = false;
					myContac.setImageBitmap(loadCoverImg(drawable));
				}
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		Utils.log("Notifiche SetNew="+isNew);
		this.isNew = isNew;
	}
	
	
}
