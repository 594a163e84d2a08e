/*
 * Builds one list row per conflict by comparing the phone copy and the server copy of a contact,
 * stored in each map under conflictClientContact and conflictServerContact. The row title comes
 * from the phone copy's name. Then seven text fields and the photo hash are compared one by one,
 * and a line becomes visible only when the two copies differ. Each such line shows the kept phone
 * value above the discarded server value, and a missing value is shown as "vuoto".
 */
package it.ixdevex.timphonebook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timphonebook.contact.objects.Contact;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter della lista che mostra i contatti in conflitto.
 */
public class SyncSummaryAdapter extends
		ArrayAdapter<Map<String, Contact>> {

	/**
	 * Cast to Activity in getView to obtain a layout inflater, so it must be an Activity.
	 */
	private Context context;
	private int layoutResourceId;
	/**
	 * The same list passed to the ArrayAdapter superclass; getView reads rows from it directly by
	 * position.
	 */
	private ArrayList<Map<String, Contact>> data = null;
    /**
     * Labels placed before each value in the difference lines; the prefix line pads "scartato"
     * with an extra space, the others do not.
     */
    private static final String PREFIX = "PREFISSO";
    private static final String FIRSTNAME = "NOME";
    private static final String MIDDLENAME = "SECONDO NOME";
    private static final String LASTNAME = "COGNOME";
    private static final String NICKNAME = "SOPRANNOME";
    private static final String NOTE = "NOTA";
    private static final String BIRTHDAY = "COMPLEANNO";

	/**
	 * Istanzia un nuovo adapter per la lista
	 * 
	 * @param context
	 *            context della vista
	 * @param layoutResourceId
	 *            id della vista da utilizzare come layout del singolo elemento
	 *            della lista
	 * @param data
	 *            lista dei dati della rubrica
	 */
	public SyncSummaryAdapter(Context context,
			int layoutResourceId, ArrayList<Map<String, Contact>> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each entry must hold both keys with non-null contacts, since both are dereferenced below
		// without checks.
		Map<String, Contact> contact = data.get(position);

		Contact contactClient = contact.get("conflictClientContact");
		Contact contactServer = contact.get("conflictServerContact");

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// A new row is inflated on every call and convertView is not reused, so each row starts
		// from the layout's initial state and only the differing lines are changed.
		View row = inflater.inflate(layoutResourceId, parent, false);

		TextView txtListItem = (TextView) row
				.findViewById(R.id.txtListConflictItem);

		TextView txtListItemPrefix = (TextView) row
				.findViewById(R.id.txtListConflictItemPrefix);
		TextView txtListItemFirstName = (TextView) row
				.findViewById(R.id.txtListConflictItemFirstName);
		TextView txtListItemMiddleName = (TextView) row
				.findViewById(R.id.txtListConflictItemMiddleName);
		TextView txtListItemLastName = (TextView) row
				.findViewById(R.id.txtListConflictItemLastName);
		TextView txtListItemNickName = (TextView) row
				.findViewById(R.id.txtListConflictItemNickName);
		TextView txtListItemNote = (TextView) row
				.findViewById(R.id.txtListConflictItemNote);
		TextView txtListItemBirthday = (TextView) row
				.findViewById(R.id.txtListConflictItemBirthday);

		//rileviamo solo se esiste una differenza tra le 2 versioni, non mostriamo i valori a video
		TextView txtListItemPhotoHash = (TextView) row.findViewById(R.id.txtListConflictItemPhotoHash);

		
		// The title tests the first name of both copies but takes its text only from the phone
		// copy. Example: phone "Anna", server null gives "Anna"; phone null, server "Anna" gives
		// the phone's last name alone; both set gives the phone's first and last name.
		if(contactClient.getFirstName() != null && contactServer.getFirstName() != null){
			txtListItem.setText(contactClient.getFirstName() + " " + contactClient.getLastName());
		}
		else if(contactClient.getFirstName() == null && contactServer.getFirstName() != null){
			txtListItem.setText(contactClient.getLastName());
		}
		else if(contactClient.getFirstName() != null && contactServer.getFirstName() == null){
			txtListItem.setText(contactClient.getFirstName());
		}
		else if(contactClient.getFirstName() == null && contactServer.getFirstName() == null){
			//scenario improbabile
			txtListItem.setText("Contatto senza nome e cognome");
		}

		//anche qui devo controllare la differenza dei due contatti
		String prefixClient = contactClient.getPrefix();
		String prefixServer = contactServer.getPrefix();
		// True exactly when the two values differ, with null against non-null counted as a
		// difference; two nulls or equal strings leave the line untouched. Example: phone "Dr",
		// server null shows "mantenuto PREFISSO: Dr" above "scartato  PREFISSO: vuoto".
		if ((prefixClient == null && prefixServer != null)
				|| (prefixClient != null && prefixServer == null)
				|| (prefixClient != null && prefixServer != null && !prefixClient.equals(prefixServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(prefixServer == null){
				// Substituted only after the comparison, so that a missing value prints as "vuoto"
				// rather than "null".
				prefixServer = "vuoto";
			}
			if(prefixClient == null){
				prefixClient = "vuoto";
			}
			txtListItemPrefix.setVisibility(TextView.VISIBLE);
			txtListItemPrefix.setText("mantenuto " + PREFIX + ": " + prefixClient+"\n"+"scartato  " + PREFIX + ": " + prefixServer);
		}
		
		String firstNameClient = contactClient.getFirstName();
		String firstNameServer = contactServer.getFirstName();
		// The same difference test as for the prefix, applied to the first names of the two
		// copies.
		if ((firstNameClient == null && firstNameServer != null)
				|| (firstNameClient != null && firstNameServer == null)
				|| (firstNameClient != null && firstNameServer != null && !firstNameClient.equals(firstNameServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(firstNameServer == null){
				firstNameServer = "vuoto";
			}
			if(firstNameClient == null){
				firstNameClient = "vuoto";
			}
			txtListItemFirstName.setVisibility(TextView.VISIBLE);
			txtListItemFirstName.setText("mantenuto " + FIRSTNAME + ": " + firstNameClient+"\n"+"scartato " + FIRSTNAME + ": " + firstNameServer);
		}
		
		String middleNameClient = contactClient.getMiddleName();
		String middleNameServer = contactServer.getMiddleName();
		// The same test for the middle name; equal strings, or both null, leave this line as
		// inflated.
		if ((middleNameClient == null && middleNameServer != null)
				|| (middleNameClient != null && middleNameServer == null)
				|| (middleNameClient != null && middleNameServer != null && !middleNameClient.equals(middleNameServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(middleNameServer == null){
				middleNameServer = "vuoto";
			}
			if(middleNameClient == null){
				middleNameClient = "vuoto";
			}
			txtListItemMiddleName.setVisibility(TextView.VISIBLE);
			txtListItemMiddleName.setText("mantenuto " + MIDDLENAME + ": " + middleNameClient+"\n"+"scartato " + MIDDLENAME + ": " + middleNameServer);
		}
		
		String lastNameClient = contactClient.getLastName();
		String lastNameServer = contactServer.getLastName();
		// The same test for the last name, which can show a difference even when the title already
		// uses the phone's last name.
		if ((lastNameClient == null && lastNameServer != null)
				|| (lastNameClient != null && lastNameServer == null)
				|| (lastNameClient != null && lastNameServer != null && !lastNameClient.equals(lastNameServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(lastNameServer == null){
				lastNameServer = "vuoto";
			}
			if(lastNameClient == null){
				lastNameClient = "vuoto";
			}
			txtListItemLastName.setVisibility(TextView.VISIBLE);
			txtListItemLastName.setText("mantenuto " + LASTNAME + ": " + lastNameClient+"\n"+"scartato " + LASTNAME + ": " + lastNameServer);
		}
		
		String nickNameClient = contactClient.getNickName();
		String nickNameServer = contactServer.getNickName();
		// The same test for the nickname.
		if ((nickNameClient == null && nickNameServer != null)
				|| (nickNameClient != null && nickNameServer == null)
				|| (nickNameClient != null && nickNameServer != null && !nickNameClient.equals(nickNameServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(nickNameServer == null){
				nickNameServer = "vuoto";
			}
			if(nickNameClient == null){
				nickNameClient = "vuoto";
			}
			txtListItemNickName.setVisibility(TextView.VISIBLE);
			txtListItemNickName.setText("mantenuto " + NICKNAME + ": " + nickNameClient+"\n"+"scartato " + NICKNAME + ": " + nickNameServer);
		}
		
		String noteClient = contactClient.getNote();
		String noteServer = contactServer.getNote();
		// The same test for the note; the comparison is an exact, case-sensitive string match, so
		// notes differing only in spacing or case still count as different.
		if ((noteClient == null && noteServer != null)
				|| (noteClient != null && noteServer == null)
				|| (noteClient != null && noteServer != null && !noteClient.equals(noteServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(noteServer == null){
				noteServer = "vuoto";
			}
			if(noteClient == null){
				noteClient = "vuoto";
			}
			txtListItemNote.setVisibility(TextView.VISIBLE);
			txtListItemNote.setText("mantenuto " + NOTE + ": " + noteClient+"\n"+"scartato " + NOTE + ": " + noteServer);
		}
		
		String birthdayClient = contactClient.getBirthday();
		String birthdayServer = contactServer.getBirthday();
		// The same test for the birthday, compared as plain strings, so two dates written in
		// different formats count as different.
		if ((birthdayClient == null && birthdayServer != null)
				|| (birthdayClient != null && birthdayServer == null)
				|| (birthdayClient != null && birthdayServer != null && !birthdayClient.equals(birthdayServer))) {
			//devo visualizzare le differenze in quanto i contatti sono diversi
			if(birthdayServer == null){
				birthdayServer = "vuoto";
			}
			if(birthdayClient == null){
				birthdayClient = "vuoto";
			}
			txtListItemBirthday.setVisibility(TextView.VISIBLE);
			txtListItemBirthday.setText("mantenuto " + BIRTHDAY + ": " + birthdayClient+"\n"+"scartato " + BIRTHDAY + ": " + birthdayServer);
		}
		
		String photoHashClient = contactClient.getPhotoHash();
		String photoHashServer = contactServer.getPhotoHash();
		// Only whether the two hashes differ matters here; the text is fixed and credits the
		// phone's photo as kept, whichever side is missing.
		if ((photoHashClient == null && photoHashServer != null)
				|| (photoHashClient != null && photoHashServer == null)
				|| (photoHashClient != null && photoHashServer != null && !photoHashClient.equals(photoHashServer))) {
			txtListItemPhotoHash.setVisibility(TextView.VISIBLE);
			txtListItemPhotoHash.setText("mantenuta la foto del contatto presente sul telefono");
		}

		// In the returned row, every field whose two values match is left in its inflated state.
		return row;
	}

}
