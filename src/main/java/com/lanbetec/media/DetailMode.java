package com.lanbetec.media;

import android.content.Context;

import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;

import java.util.ArrayList;

/**
 * Ricerca di un amico per id utente nella lista che tiene ContactSingleton (null se non e' un amico).
 */
public class DetailMode {

	public static ContactElem getContactFromId(String id) {
		ArrayList<ContactElem> data = ContactSingleton.getInstance().getData();
		if (id != null) {
			synchronized (data) {
				for (ContactElem c : data)
					if (id.equals(c.getIdUser()))
						return c;
			}
		}
		return null;
	}

	public static String getPhotoUrlFromId(String id) {
		ContactElem c = getContactFromId(id);
		return c == null ? null : c.getPhotoUrl();
	}

	public static String getContactNameFromId(Context context, String id) {
		ContactElem c = getContactFromId(id);
		return c == null ? null : c.getNome();
	}
}
