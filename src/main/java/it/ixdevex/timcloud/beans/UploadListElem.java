/*
 * A gallery element for an upload list entry, which identifies its image by an integer id and
 * carries a free-form type string.
 */
package it.ixdevex.timcloud.beans;

import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ItemType;

public class UploadListElem extends GenericGalleryElement {
	
	private Integer mImageId;
	private String mType;
	
	public Integer getImageId() {
		return this.mImageId;
	}
	public void setImageId(Integer imageId) {
		this.mImageId = imageId;
	}
	@Override
	public String getImageUrl(ItemType itemType) {
		return String.valueOf(mImageId);		
	}
	@Override
	public String getUserId() {
		// Entries have no owning user, so this always returns null.
		return null;		
	}
	public void setType(String type) {
		this.mType = type;		
	}
	@Override
	public String getType() {
		return this.mType;
	}
}
