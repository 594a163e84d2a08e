/*
 * Static entry points that build a KeyObj describing what to load and start the grid or detail
 * activity with it. Every open from here asks the target activity to reset its session. Keys start
 * from createKey with the default ordering, then each variant adds its own fields. The invalidate
 * helpers rebuild the exact request parameters of some web service calls so the DownloadManager
 * can drop the matching cached responses after data changes. The remaining helpers read the
 * logged-in user id and the contact list or show simple UI.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Helper statici della galleria foto/video: aprono ImageGridActivity e ImageDetailActivity nelle
 * varie modalita' (costruendo la KeyObj da caricare), invalidano le risposte dei web service in
 * cache dopo una modifica e offrono piccoli servizi comuni (proprietario, video, dettagli).
 */
public class GalleryUtils {

	private static final String TAG = "GalleryUtils";

	/**
	 * Modalita' di apertura della galleria: decide DAO, barre e menu offerti.
	 */
	public enum MODALITA {
		NORMAL,
		SEARCH,
		LOVED,
		RANDOMIZE,
		PER_ME_REGALO,
		WIDGET
	}

	/** Ordinamento di ogni galleria aperta da fuori: per data. */
	private static final String ORDINAMENTO = "d";

	/** Proprietario delle gallerie random: "tutti gli amici", mai l'utente loggato. */
	private static final String ALL_FRIENDS = "0";

	/********************* Apertura della griglia *********************/

	public static void openFakePicturesGallery(String ownerId, Activity activity) {
		// A fake key carries only owner and type, so the grid lists collections instead of items.
		openGrid(activity, createFakeKey(ownerId, "i"), null);
	}

	public static void openFakeVideosGallery(String ownerId, Activity activity) {
		openGrid(activity, createFakeKey(ownerId, "v"), null);
	}

	public static void openFriendFakePicturesGallery(String friendId, Activity activity) {
		openGrid(activity, createFakeKey(friendId, "i"), null);
	}

	public static void openFriendFakeVideosGallery(String friendId, Activity activity) {
		openGrid(activity, createFakeKey(friendId, "v"), null);
	}

	public static void openGalleryRandomImages(Activity activity) {
		// Random galleries always use the ALL_FRIENDS owner instead of a caller-supplied id.
		openGrid(activity, createKey(ALL_FRIENDS, "ri", MODALITA.RANDOMIZE), null);
	}

	public static void openGalleryRandomVideos(Activity activity) {
		openGrid(activity, createKey(ALL_FRIENDS, "rv", MODALITA.RANDOMIZE), null);
	}

	/**
	 * Apre una raccolta ("i" foto, "v" video) del proprietario ownerId.
	 */
	public static void openGalleryCollection(Context context, DirectoryElem directory, String ownerId, String type) {
		openGrid(context, createKeyFromDirectory(directory, ownerId, ORDINAMENTO, type, MODALITA.NORMAL), null);
	}

	/**
	 * Apre una raccolta regalata: la proprieta' si verifica sul mittente (regaloOwnerId), il titolo
	 * e' "Inviato da senderName".
	 */
	public static void openGalleryCollectionRegaloPerMe(Context context, DirectoryElem directory, String ownerId,
			String regaloOwnerId, String senderName, boolean isIWantIt, String type) {
		KeyObj key = createKeyFromDirectory(directory, ownerId, ORDINAMENTO, type, MODALITA.PER_ME_REGALO);
		key.setRegaloOwnerId(regaloOwnerId);
		key.setIWantIt(isIWantIt);
		openGrid(context, key, senderName);
	}

	/**
	 * Apre i risultati di una ricerca di foto ("i") o video ("v").
	 */
	public static void openGalleryForSearch(Activity activity, String userId, String tipo, String searchString,
			String tipoRicerca, String tipoMetadato, boolean allFriends) {
		// Only "v" (any case) selects the video search; any other value, such as "x", falls back
		// to the image search "si". A null tipo throws.
		String tipoSearch = tipo.equalsIgnoreCase("v") ? "sv" : "si";
		openGrid(activity, createKeyFromSearch(userId, tipoSearch, searchString, tipoRicerca, tipoMetadato, allFriends), null);
	}

	/********************* Apertura del dettaglio *********************/

	/**
	 * Apre il dettaglio su una foto della raccolta, scorrendo le altre foto della stessa.
	 */
	public static void openGalleryDetailImageFromDirectory(Activity activity, DirectoryElem directory, String ownerId,
			String idContenuto) {
		KeyObj key = createKeyFromDirectory(directory, ownerId, ORDINAMENTO, "i", MODALITA.NORMAL);
		// The type is "i", not the single-item "is", so the detail can page through the whole
		// collection; the title is whatever name createKeyFromDirectory stored in the key.
		openDetail(activity, key, idContenuto, key.getNomeDirectory());
	}

	/**
	 * Apre la sola foto idContenuto della raccolta idRaccolta (chiave "is").
	 */
	public static void openGalleryDetailImage(Context context, String idRaccolta, String nomeRaccolta, String ownerId,
			String ordinamento, String idContenuto) {
		KeyObj key = createSingleImageKey(idRaccolta, nomeRaccolta, ownerId, ordinamento, idContenuto, MODALITA.NORMAL);
		openDetail(context, key, idContenuto, nomeRaccolta);
	}

	public static void openGalleryDetailImageRegaloPerMe(Context context, String idRaccolta, String ownerId,
			String regaloOwnerId, String senderName, String ordinamento, String idContenuto) {
		KeyObj key = createSingleImageKey(idRaccolta, null, ownerId, ordinamento, idContenuto, MODALITA.PER_ME_REGALO);
		key.setRegaloOwnerId(regaloOwnerId);
		key.setIWantIt(false);
		// The title is built here instead of taken from a collection name, which is passed as
		// null.
		openDetail(context, key, idContenuto, String.format("Inviato da %s", senderName));
	}

	/**
	 * Apre la foto mostrata dal widget.
	 */
	public static void openGalleryFromWidget(Activity activity, String ownerId, String nomeRaccolta, String idRaccolta,
			String idContenuto) {
		KeyObj key = createSingleImageKey(idRaccolta, nomeRaccolta, ownerId, ORDINAMENTO, idContenuto, MODALITA.WIDGET);
		// Same single-item key as openGalleryDetailImage, but with WIDGET mode and the default
		// ordering.
		openDetail(activity, key, idContenuto, nomeRaccolta);
	}

	/**
	 * Ogni apertura dall'esterno comincia una nuova sessione della galleria.
	 */
	private static void openGrid(Context context, KeyObj key, String title) {
		Intent intent = new Intent(context, ImageGridActivity.class);
		intent.putExtra(ImageGridActivity.EXTRA_KEYOBJ, key);
		intent.putExtra(ImageGridActivity.EXTRA_TITLE, title);
		// Tells ImageGridActivity to start a fresh session instead of reusing earlier state.
		intent.putExtra(ImageGridActivity.EXTRA_RESET_SESSION, true);
		start(context, intent);
	}

	private static void openDetail(Context context, KeyObj key, String idContenuto, String title) {
		Intent intent = new Intent(context, ImageDetailActivity.class);
		intent.putExtra(ImageDetailActivity.EXTRA_KEYOBJ_DETAIL, key);
		intent.putExtra(ImageDetailActivity.EXTRA_CONTENTID_DETAIL, idContenuto);
		intent.putExtra(ImageDetailActivity.GALLERY_TITLE, title);
		// Marks the detail as opened from outside the grid, so there is no grid to return state
		// to.
		intent.putExtra(ImageDetailActivity.EXTRA_ISFROMGRID, false);
		intent.putExtra(ImageDetailActivity.EXTRA_RESET_SESSION, true);
		start(context, intent);
	}

	/**
	 * Android refuses to start an activity from a non-Activity context unless
	 * FLAG_ACTIVITY_NEW_TASK is set, hence the check below.
	 */
	private static void start(Context context, Intent intent) {
		// Alcuni chiamanti passano il Context dell'applicazione
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/********************* Chiavi *********************/

	private static KeyObj createKey(String ownerId, String tipo, MODALITA modalita) {
		// Base used by every other key builder; it sets the default date ordering, which some
		// callers then override.
		KeyObj key = new KeyObj();
		key.setOwnerId(ownerId);
		key.setTipo(tipo);
		key.setOrdinamento(ORDINAMENTO);
		key.setModalita(modalita);
		return key;
	}

	/**
	 * Chiave "finta": l'elenco delle raccolte del proprietario.
	 */
	private static KeyObj createFakeKey(String ownerId, String tipo) {
		KeyObj key = createKey(ownerId, tipo, MODALITA.NORMAL);
		key.setKeyFake(true);
		return key;
	}

	private static KeyObj createSingleImageKey(String idRaccolta, String nomeRaccolta, String ownerId,
			String ordinamento, String idContenuto, MODALITA modalita) {
		// The type "is" limits the key to one item, identified by idContenuto within the folder
		// idRaccolta.
		KeyObj key = createKey(ownerId, "is", modalita);
		// Overrides the default ordering set by createKey with the caller's value.
		key.setOrdinamento(ordinamento);
		key.setFolderId(idRaccolta);
		key.setNomeDirectory(nomeRaccolta);
		key.setIdContentSingleImage(idContenuto);
		return key;
	}

	public static KeyObj createLovedPicturesKey(String ownerId) {
		return createKey(ownerId, "li", MODALITA.LOVED);
	}

	public static KeyObj createLovedVideosKey(String ownerId) {
		return createKey(ownerId, "lv", MODALITA.LOVED);
	}

	/**
	 * tipo e' "si" o "sv". La stringa cercata va anche nel nome, cosi' due ricerche diverse non
	 * risultano la stessa chiave (equals non guarda i campi di ricerca).
	 */
	public static KeyObj createKeyFromSearch(String ownerId, String tipo, String searchString, String tipoRicerca,
			String tipoMetadato, boolean allFriend) {
		KeyObj key = createKey(ownerId, tipo, MODALITA.SEARCH);
		key.setSearchString(searchString);
		// Storing the search text as the directory name is also what keeps two searches apart, per
		// the comment above.
		key.setNomeDirectory(searchString);
		key.setTipoRicerca(tipoRicerca);
		key.setTipoMetadato(tipoMetadato);
		key.setAllFriend(allFriend);
		return key;
	}

	/**
	 * Chiave di una raccolta. Se la raccolta dice di chi e' (ad esempio nei risultati di una ricerca
	 * fra tutti gli amici) vale quel proprietario.
	 */
	public static KeyObj createKeyFromDirectory(DirectoryElem directory, String ownerId, String ordinamento,
			String type, MODALITA modalita) {
		// Example: directory userId "42" and ownerId "7" give a key owned by "42"; an empty or
		// null directory userId keeps "7". The directory itself must not be null.
		if (!Utils.isEmptyString(directory.getUserId()))
			ownerId = directory.getUserId();
		KeyObj key = createKey(ownerId, type, modalita);
		key.setOrdinamento(ordinamento);
		key.setFolderId(directory.getIdDir());
		KeyObj.populateKeyFromDirElem(key, directory);
		key.setVisibility(directory.getVisibilita());
		key.setDescrizione(directory.getDescription());
		return key;
	}

	/********************* Cache *********************/

	/**
	 * Svuota la cache in memoria delle immagini; la copia su disco e' quella del DownloadManager,
	 * che resta valida perche' i percorsi dei media non cambiano.
	 */
	public static void clearCache(Context context, boolean closeDiskCache) {
		// Only memory is cleared; closeDiskCache has no effect here.
		ImageCache.getCacheInstance(context).clearCache();
	}

	/**
	 * Elenco delle mie raccolte di foto e video (parametri come GetCollectionByUserTask).
	 */
	public static void invalidateGetCollectionByUser(Context context) {
		// Parameters must equal those of the original request one for one, or the computed cache
		// key will not match and nothing is invalidated. Hashtable rejects null values, so every
		// value put here must be non-null.
		String myId = AuthenticationProxy.getSimpleUserId("");
		// Runs twice, once for photos and once for videos, since each list was cached under its
		// own parameters.
		for (String tipo : new String[] { "i", "v" }) {
			Dictionary<String, String> params = new Hashtable<String, String>();
			params.put("idUtente", myId);
			// il token non entra nella chiave di cache, ma deve esserci come nella richiesta
			params.put("token", "");
			params.put("tipoContenuto", tipo);
			params.put("tipoOrdinamento", ORDINAMENTO);
			params.put("limitFrom", "0");
			params.put("limitTo", "100");
			params.put("public", "N");
			invalidate("/resources/ContentSrv/getCollectionByUser", params);
		}
	}

	/**
	 * Contenuti della raccolta (parametri come GetItemListAlbumTask), mia e del proprietario della
	 * galleria aperta.
	 */
	public static void invalidateItemListAlbum(Context context, String idRaccolta) {
		if (idRaccolta == null)
			return;
		String myId = AuthenticationProxy.getSimpleUserId("");
		// The owner of the open gallery is read only while the provider is open; otherwise only my
		// own requests are invalidated.
		String owner = GalleryDataProvider.isClosed() ? null : GalleryDataProvider.getInstance().getOwnerId();
		String[] owners = (owner == null || owner.equals(myId)) ? new String[] { myId } : new String[] { myId, owner };
		for (String idUtente : owners) {
			for (String tipo : new String[] { "i", "v" }) {
				Dictionary<String, String> params = new Hashtable<String, String>();
				params.put("idRaccolta", idRaccolta);
				params.put("token", "");
				params.put("idUtente", idUtente);
				params.put("tipoContenuto", tipo);
				params.put("tipoOrdinamento", ORDINAMENTO);
				params.put("limitFrom", "0");
				params.put("limitTo", "200");
				// Requests for another user's collection were made as public, mine as not public,
				// so the flag must follow the owner to rebuild the same key.
				params.put("public", idUtente.equals(myId) ? "N" : "Y");
				params.put("metadata", "Y");
				invalidate("/resources/ContentSrv/getItemListByCollection", params);
			}
		}
	}

	/**
	 * Elenchi dei contenuti amati (foto, video e tutti i tipi).
	 */
	public static void invalidateLovedCache(Context context) {
		// Three passes, one per content type, including "m" for the combined list; these requests
		// carry no user id.
		for (String tipo : new String[] { "i", "v", "m" }) {
			Dictionary<String, String> params = new Hashtable<String, String>();
			params.put("token", "");
			params.put("tipoContenuto", tipo);
			params.put("tipoOrdinamento", ORDINAMENTO);
			params.put("limitFrom", "0");
			params.put("limitTo", "200");
			params.put("metadata", "Y");
			invalidate("/resources/ContentSrv/getLovedContents", params);
		}
	}

	/**
	 * La quota non passa dalla cache: si richiede subito quella aggiornata, che il task salva nelle
	 * preferenze.
	 */
	public static void invalidateGetStorageQuota(Context context) {
		// Runs asynchronously with a handler on the main looper, so this returns before the quota
		// is updated.
		new UpdateStorageQuotaTask(new Handler(Looper.getMainLooper()), context).execute();
	}

	private static void invalidate(String url, Dictionary<String, String> params) {
		try {
			// Any failure, such as the cache not being available, is logged and ignored, so
			// invalidation never interrupts the caller's flow.
			DownloadManager.invalidateCacheForUrl(url, params);
		} catch (Exception e) {
			Utils.log(TAG, "cache non disponibile: " + url);
		}
	}

	/********************* Varie *********************/

	/**
	 * Base degli indirizzi dei contenuti.
	 */
	public static String getDefaultBaseUrl() {
		return Utils.getContentBaseUrl();
	}

	public static boolean isItMyGallery(String ownerId) {
		// Comparison ignores case; a null ownerId gives false.
		return AuthenticationProxy.getSimpleUserId("").equalsIgnoreCase(ownerId);
	}

	/**
	 * L'amico con quell'id, o null se non e' fra gli amici.
	 */
	public static ContactElem getContactFromId(String id) {
		// Linear scan of the contact list, returning the first match; a null id never matches, so
		// the result is null.
		for (ContactElem contact : ContactSingleton.getInstance().getData()) {
			if (contact.getIdUser() != null && contact.getIdUser().equals(id))
				return contact;
		}
		return null;
	}

	public static boolean hasJellyBean() {
		// API level 16 is Jelly Bean.
		return Build.VERSION.SDK_INT >= 16;
	}

	/**
	 * Riproduce il video con il player del sistema, mettendo prima in pausa la musica.
	 */
	public static void playVideo(Activity activity, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			try {
				url = Utils.getContentBaseUrl() + DownloadManager.getToken() + url;
			} catch (Exception e) {
				// If the token cannot be read the URL stays relative and the player is still
				// launched with it.
				Utils.logError("Errore durante il reperimento del token, per modificare la url", e);
			}
		}
		// Binding happens before the player starts, so it is in place when the video begins.
		RemoteServiceConnection.bindService(activity);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		activity.startActivity(intent);
	}

	public static void manageShowDetails(Activity activity, FileElem elem, String albumName) {
		StringBuilder text = new StringBuilder();
		text.append("Titolo: ").append(elem.getTitle());
		text.append("\nRaccolta: ").append(albumName);
		text.append("\nData: ").append(elem.getDate());
		// Duration is shown only when present; a null title or date is still appended as the text
		// "null".
		if (elem.getDurata() != null)
			text.append("\nDurata: ").append(elem.getDurata());
		new AlertDialog.Builder(activity).setTitle(R.string.details).setMessage(text)
				.setPositiveButton("Ok", null).show();
	}

	public static void showErrorMessage(Activity activity, int messageId) {
		Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
	}
}
