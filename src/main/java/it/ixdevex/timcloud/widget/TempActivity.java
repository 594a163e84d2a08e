/*
 * Opens when the widget photo is tapped and reads the element the widget last showed from
 * Utils.getWidgetFile. If authentication is uninitialized or logged out, or no element is stored,
 * it starts AppStart. Otherwise it opens the gallery at that element, using its contact, album
 * name and ids. It always finishes itself right away.
 */
package it.ixdevex.timcloud.widget;

import android.content.Intent;
import android.os.Bundle;

import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.ManagedActivity;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.util.Utils;

public class TempActivity extends ManagedActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSharedPreferences("timcloud_prefs", 0);
		FileElem curr = Utils.getWidgetFile();
		AuthenticationProxy authManager = AuthenticationProxy.getInstance();
		if(authManager.isNotInitialized() || authManager.isLoggedOut() || curr==null){
			Intent intent = new Intent(this, AppStart.class);			
			startActivity(intent);
		}else{
			// The contact id is read from the element's getContentType, matching the lookup the
			// widget does when it draws the name.
			ContactElem contact = GalleryUtils.getContactFromId(curr.getContentType());
			String idRaccolta=curr.getTipoRiga();
			String idContenuto=curr.getContentNumber();
			String nomeRaccolta = curr.getAlbumName();
			GalleryUtils.openGalleryFromWidget(this, contact.getIdUser(), nomeRaccolta, idRaccolta, idContenuto);
		}
		finish();		
	}

}
