/*
 * Shows one invited phone contact as a row view. The constructor inflates a tablet or phone layout
 * into this LinearLayout and looks up its text views and buttons. setData then fills them and, on
 * tablets only, loads the contact's photo from the device contacts. The cancel button forwards
 * clicks to the OnCancelListener set through setCancel, passing this row. Once the invite is
 * handled, disableButtonCancel hides the cancel button and enableButtonResult reveals the result
 * button, which starts hidden.
 */
package it.ixdevex.timcloud.beans;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.util.Utils;

public class InvitaElem extends LinearLayout implements ListItemInterface {

	private String nome;
	private String phoneNr;
	private String tipo;

	private TextView nomeTel, tipoTel, numTel;
	private ImageView photoContatc;
	private Button buttonCancel;
	private Button buttonResult;
	private boolean invitoResultOk;
	private Context context;

	/**
	 * Holds this row so the anonymous click listener can pass it to the cancel callback.
	 */
	private InvitaElem el = this;
	private OnCancelListener cancel;

	/**
	 * setCancel has to be called before the button can be clicked, because cancel is used here
	 * without a null check.
	 */
	private OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel.onButtonClick(el);
		}
	};

	public InvitaElem(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		if(Utils.isTablet(context)) {
			inflater.inflate(R.layout.t_invita_item, this);
		} else {
			inflater.inflate(R.layout.invita_item, this);
		}

		nomeTel = (TextView)findViewById(R.id.nome_tel);
		tipoTel = (TextView)findViewById(R.id.tipo_tel);
		numTel = (TextView)findViewById(R.id.num_tel);

		buttonCancel = (Button) findViewById(R.id.cancButton);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonCancel.setOnClickListener(cancelListener);

		buttonResult = (Button) findViewById(R.id.resultButton);
		buttonResult.setVisibility(View.GONE);

		// The photo view is looked up only for the tablet layout, so photoContatc stays null on
		// phones and is used only under the same tablet check.
		if(Utils.isTablet(context)) {
			photoContatc = (ImageView)findViewById(R.id.photoContact);
		}
	}

	public void setData(String nome, String tipo, String numTel) {
		this.nome = nome;
		this.phoneNr = numTel;
		this.tipo = tipo;

		nomeTel.setText(nome);
		tipoTel.setText(tipo);
		this.numTel.setText(numTel);
		this.buttonCancel.setClickable(true);

		// Any failure in the photo lookup is logged and swallowed, which leaves the layout's
		// default image in place.
		if(Utils.isTablet(context)) {
			try {
				Uri photo = getContactPhotoUri(numTel);
				if(photo!=null) {
					photoContatc.setImageURI(photo);
				}
			} catch (Exception e) {
				Utils.log("InvitaElem>");
				e.printStackTrace();
			}
		}
	}

	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getPhoneNr() {
		return phoneNr;
	}
	public void setPhoneNr(String numTel) {
		this.phoneNr = numTel;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	@Override
	public String toString() {
		return this.nome;
	}

	public TextView getNomeTel() {
		return nomeTel;
	}

	public void setNomeTel(TextView nomeTel) {
		this.nomeTel = nomeTel;
	}

	public TextView getTipoTel() {
		return tipoTel;
	}

	public void setTipoTel(TextView tipoTel) {
		this.tipoTel = tipoTel;
	}

	public TextView getNumTel() {
		return numTel;
	}

	public void setNumTel(TextView numTel) {
		this.numTel = numTel;
	}

	public OnCancelListener getCancel() {
		return cancel;
	}

	public void setCancel(OnCancelListener cancel) {
		this.cancel = cancel;
	}

	public interface OnCancelListener {
		void onButtonClick(InvitaElem elem);
	}

	@Override
	public String getLabel() {
		return nome;
	}

	/**
	 * Orders rows by phone number, ignoring case, and not by the name that getLabel and toString
	 * return. Both numbers must be non-null.
	 */
	@Override
	public int compareTo(Object other) {
		InvitaElem p2 = (InvitaElem) other;
		return this.phoneNr.compareToIgnoreCase(p2.getPhoneNr());
	}

	public boolean isInvitoResultOk() {
		return invitoResultOk;
	}

	public void setInvitoResultOk(boolean invitoResult) {
		this.invitoResultOk = invitoResult;
	}

	public void disableButtonCancel() {
		buttonCancel.setEnabled(false);
		buttonCancel.setVisibility(GONE);
	}

	public void enableButtonResult() {
		buttonResult.setVisibility(VISIBLE);
	}

	/**
	 * Queries the contacts PhoneLookup filter for the number and returns the PHOTO_URI of the
	 * first match, or null when nothing matches. The cursor is closed on every path.
	 */
	private Uri getContactPhotoUri(String phoneNumber) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		ContentResolver cr = context.getContentResolver();

		Cursor cur = null;
		try {
			String[] projection = new String[]{ContactsContract.PhoneLookup.PHOTO_URI};
			cur = cr.query(uri, projection, null, null, null);
			if (!cur.moveToFirst()) {
				return null;
			}
			String photoUriString = cur.getString(cur
					.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			Uri photoUri = Uri.parse(photoUriString);
			return photoUri;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
}
