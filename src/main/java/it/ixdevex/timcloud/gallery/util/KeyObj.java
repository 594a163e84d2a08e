/*
 * Serializable key describing one gallery listing: owner, folder, type, sort order and directory
 * name, plus search parameters, display mode, counters, gift owner, visibility and description.
 * equals and hashCode use only six fields (folderId, isKeyFake, ordinamento, tipo, nomeDirectory,
 * ownerId), so keys that differ only in search data, counts, mode, visibility or description
 * compare equal and hash alike. populateKeyFromDirElem fills the name and counters from a
 * directory element.
 */
package it.ixdevex.timcloud.gallery.util;

import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.gallery.util.GalleryUtils.MODALITA;

import java.io.Serializable;

public class KeyObj implements Serializable{
	/**
	 * Changing this value makes previously serialized KeyObj instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1471808269577748649L;
	
	private String ownerId;
	private String folderId;
	private String tipo;
	private String ordinamento;
	private String nomeDirectory;
	private boolean isKeyFake;
	private String idContentSingleImage;

	private String tipoRicerca;
	private String searchString;
	private String tipoMetadato;
	
	private MODALITA modalita;

	/**
	 * Both counters start at 0 and are set from a directory element by populateKeyFromDirElem.
	 */
	private int dontLikeCount; 
	private int likeCount;		

	/**
	 * Defaults to true, so the want-it action is offered to non-owners unless a caller clears it.
	 */
	private boolean isIWantIt = true;
	
	/**
	 * Read by the contextual menu in PER_ME_REGALO mode as the owner to compare with the signed-in
	 * user.
	 */
	private String regaloOwnerId;
	/**
	 * The menu treats null here, together with a file visibility of "P", as the case that hides
	 * the set-cover action.
	 */
	private String visibility;
	private boolean allFriend;
	private String descrizione;

	public KeyObj() {
		super();
	}
	
	public String getTipoRicerca() {
		return tipoRicerca;
	}

	public void setTipoRicerca(String tipoRicerca) {
		this.tipoRicerca = tipoRicerca;
	}
	
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getTipoMetadato() {
		return tipoMetadato;
	}

	public void setTipoMetadato(String tipoMetadato) {
		this.tipoMetadato = tipoMetadato;
	}
	
	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getOrdinamento() {
		return ordinamento;
	}

	public void setOrdinamento(String ordinamento) {
		this.ordinamento = ordinamento;
	}

	public boolean isKeyFake() {
		return isKeyFake;
	}

	public void setKeyFake(boolean isKeyFake) {
		this.isKeyFake = isKeyFake;
	}
	
	public void setNomeDirectory(String nomeAlbum){
		this.nomeDirectory=nomeAlbum;
	}
	
	public String getNomeDirectory(){
		return this.nomeDirectory;
	}
	
	public int getDontLikeCount() {
		return dontLikeCount;
	}

	public void setDontLikeCount(int dontLikeCount) {
		this.dontLikeCount = dontLikeCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	
	
	
	@Override
	public String toString() {
		// Prints ownerId under the label userId and nomeDirectory under titoloGalleria; search,
		// mode and counter fields are left out.
		return "KeyObj [userId=" + ownerId + ", folderId=" + folderId + ", tipo=" + tipo + ", ordinamento="
				+ ordinamento + ", isKeyFake=" + isKeyFake + ", titoloGalleria=" + nomeDirectory + "]";
	}
	
	@Override
	public int hashCode() {
		// Uses the usual multiply-by-31 combination over the same six fields that equals compares.
		// Null fields add 0, and the boolean adds 1231 for true or 1237 for false, the values
		// Boolean.hashCode uses. Keep this field set in step with equals, or equal keys could hash
		// differently.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((folderId == null) ? 0 : folderId.hashCode());
		result = prime * result + (isKeyFake ? 1231 : 1237);
		result = prime * result + ((ordinamento == null) ? 0 : ordinamento.hashCode());
		result = prime * result + ((tipo == null) ? 0 : tipo.hashCode());
		result = prime * result + ((nomeDirectory == null) ? 0 : nomeDirectory.hashCode());
		result = prime * result + ((ownerId != null) ? ownerId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass is never equal to a plain KeyObj.
		if (getClass() != obj.getClass())
			return false;
		KeyObj other = (KeyObj) obj;
		if (folderId == null) {
			if (other.folderId != null)
				return false;
		} else if (!folderId.equals(other.folderId))
			return false;
		
		if (isKeyFake != other.isKeyFake)
			return false;
		if (ordinamento == null) {
			if (other.ordinamento != null)
				return false;
		} else if (!ordinamento.equals(other.ordinamento))
			return false;
		if (tipo == null) {
			if (other.tipo != null)
				return false;
		} else if (!tipo.equals(other.tipo))

			return false;
		
		if (nomeDirectory == null) {
			if (other.nomeDirectory != null)
				return false;
		} else if (!nomeDirectory.equals(other.nomeDirectory))
			return false;
		
		if (ownerId == null) {
			if (other.ownerId != null)
				return false;
		} else if (!ownerId.equals(other.ownerId))
			return false;
		
		return true;
	}

	public String getIdContentSingleImage() {
		return idContentSingleImage;
	}

	public void setIdContentSingleImage(String idContentSingleImage) {
		this.idContentSingleImage = idContentSingleImage;
	}
	
	/**
	 * Copies only the album name and the like and not-like counts; ownerId, folderId and the other
	 * fields keep their values. Both arguments must be non-null.
	 */
	public static void populateKeyFromDirElem(KeyObj key, DirectoryElem directoryElem) {
		key.setNomeDirectory(directoryElem.getNomeAlbum());
		key.setLikeCount(directoryElem.getLike());
		key.setDontLikeCount(directoryElem.getNotLike());
	}

	public MODALITA getModalita() {
		return modalita;
	}

	public void setModalita(MODALITA modalita) {
		this.modalita = modalita;
	}

	public void setRegaloOwnerId(String regaloOwnerId) {
		this.regaloOwnerId = regaloOwnerId;
	}
	
	public String getRegaloOwnerId() {
		return regaloOwnerId;
	}

	public boolean isIWantIt() {
		return isIWantIt;
	}

	public void setIWantIt(boolean isIWantIt) {
		this.isIWantIt = isIWantIt;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public boolean isAllFriend() {
		return allFriend;
	}

	public void setAllFriend(boolean allFriend) {
		this.allFriend = allFriend;
	}

}
