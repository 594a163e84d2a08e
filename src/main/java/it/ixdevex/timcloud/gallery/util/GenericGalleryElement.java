/*
 * Base type for gallery items that report a type, an image URL per ItemType and a user id. It
 * supplies a Gson deserializer that picks the concrete class from each JSON object's memberType
 * field.
 */
package it.ixdevex.timcloud.gallery.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;

import java.lang.reflect.Type;

public abstract class GenericGalleryElement {
	
	/**
	 * These two values are what the deserializer compares memberType against.
	 */
	public static final String JSON_FILE_GALLERY_ELEMENT_TYPE = "fileElem";
	public static final String JSON_DIRECTORY_GALLERY_ELEMENT_TYPE = "directoryElem";
	
	public abstract String getType();
	public abstract String getImageUrl(ItemType type);
	public abstract String getUserId();
	
	/**
	 * "fileElem" goes to FileElem's deserializer and "directoryElem" to DirectoryElem's; a missing
	 * or other memberType gives null instead of an exception. Gson's getAsJsonObject throws if the
	 * element is not a JSON object.
	 */
	public static JsonDeserializer getDeserializer(){

		JsonDeserializer<GenericGalleryElement> deserializer = new JsonDeserializer<GenericGalleryElement>() {
			@Override
			public GenericGalleryElement deserialize(JsonElement jsonElement,
					Type typeOfT,
					JsonDeserializationContext context)
							throws JsonParseException {

				GenericGalleryElement result = null;
				JsonElement e = jsonElement.getAsJsonObject().get("memberType");
				if(e != null){
					String memberType = e.getAsString();
					if(memberType.equals(JSON_FILE_GALLERY_ELEMENT_TYPE)){
						JsonDeserializer<FileElem> fileElemDes =  FileElem.getDeserializer();
						result = fileElemDes.deserialize(jsonElement, FileElem.class, context);
					}
					else if(memberType.equals(JSON_DIRECTORY_GALLERY_ELEMENT_TYPE)){
						JsonDeserializer<DirectoryElem> dirElemDes =  DirectoryElem.getDeserializer();
						result = dirElemDes.deserialize(jsonElement, DirectoryElem.class, context);
					}
				}
				else{
					result = null;
				}
				return result;
			}
		};
		return deserializer;
	}
}
