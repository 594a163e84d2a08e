/*
 * Holds one media item's metadata as a gallery element, mostly as string fields written by setters
 * and read by getters. A few methods derive values from those strings: a display title, a numeric
 * bitrate, a duration in milliseconds, and the image URL chosen for each ItemType. Equality and
 * hashing rest only on contentNumber and idRaccolta, so two elements with different titles or
 * links still count as equal. The static Gson serializer and deserializer turn an element into a
 * flat JSON object and back, field by field. The thumbnail view and the Context are not carried,
 * so loadThumb has to be called again on a restored element.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ItemType;
import it.ixdevex.timcloud.view.FileThumb;

import java.lang.reflect.Type;

public class FileElem extends GenericGalleryElement {

	private String title;
	private String link;
	private String link_original;
	private String uriHD;
	private String description;
	private String type;
	private String maps;
	private String contentNumber;
	private String c;
	private String contentType;
	private String thumbnail;
	private String albumTitle;
	private String albumName;
	private String albumThumb;
	private String date;
	private String titoloSong;
	private String bitrate;
	private String durata;
	private String artista;
	private String genere;
	private String visibility;
	private String tipoRiga;
	private String convertedState;
	private String userId;
	private String idRaccolta;
	private String dateOriginal;

	private boolean isLoved = false;

	private int like, notLike;

	/**
	 * Context handed to FileThumb by loadThumb; the no-argument constructor fills it with the
	 * application-wide context.
	 */
	private Context context;

	/**
	 * Stays null until loadThumb runs, so getThumb returns null before that.
	 */
	private FileThumb thumb = null;

	/**
	 * Playback flags are only stored here and carried through JSON; nothing in this class reads
	 * them to change behavior.
	 */
	private boolean isPlaying = false;
	private boolean isWaiting = false;

	/**
	 * The deserializer uses this constructor, so restored elements always get the application
	 * context rather than a caller's one.
	 */
	public FileElem() {
		this(TIMCloudApplication.getApplicationCtx());
	}

	public FileElem(Context context) {
		super();
		this.context = context;
		setLike(0);
		setNotLike(0);
		setLoved(false);
	}
	
	/**
	 * Builds a new FileThumb from the current thumbnail and type on each call, replacing any
	 * earlier one, so set both fields before calling it.
	 */
	public void loadThumb() {
		this.thumb = new FileThumb(context,thumbnail, type);				
	}

	public String getTitle() {
		return title;
	}
	
	public String getTitleNormalized() {
		return normalizeName();
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Requires title to be non-null. Underscores become spaces before capitalization, so
	 * "my_song.mp3" gives "My Song.Mp3".
	 */
	private String normalizeName() {
		String res = title.replace("_", " ");
		return capitalizeString(res);
	}
	
	/**
	 * Lowercases the whole string, then uppercases the first letter after the start, after
	 * whitespace, after a dot or after an apostrophe. Digits and other symbols neither count as
	 * the first letter nor reset the flag, so "3rd o'neil" becomes "3Rd O'Neil".
	 */
	public String capitalizeString(String string) {
		  char[] chars = string.toLowerCase().toCharArray();
		  boolean found = false;
		  for (int i = 0; i < chars.length; i++) {
		    if (!found && Character.isLetter(chars[i])) {
		      chars[i] = Character.toUpperCase(chars[i]);
		      found = true;
		    } else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
		      found = false;
		    }
		  }
		  return String.valueOf(chars);
		}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		// Spaces are encoded as %20 when stored, so getLink and the DETAIL image URL return the
		// encoded form: "a b.jpg" becomes "a%20b.jpg". The argument must not be null. Encoding an
		// already encoded link changes nothing, so a serialize and deserialize round trip keeps
		// the same value.
		this.link = link.replace(" ", "%20");
	}
	
	public String getLink_original() {
		return link_original;
	}

	public void setLink_original(String link_original) {
		this.link_original = link_original;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMaps() {
		return maps;
	}

	public void setMaps(String maps) {
		this.maps = maps;
	}

	public String getContentNumber() {
		return contentNumber;
	}

	public String getC() {
		return c;
	}

	public void setContentNumber(String contentNumber) {
		this.contentNumber = contentNumber;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public FileThumb getThumb() {
		return thumb;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}

	public String getAlbumThumb() {
		return albumThumb;
	}

	public void setAlbumThumb(String albumThumb) {
		this.albumThumb = albumThumb;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public void setWaiting(boolean isWaiting) {
		this.isWaiting = isWaiting;
	}

	public boolean isWaiting() {
		return isWaiting;
	}

	public void setDateOriginal(String date) {
		this.dateOriginal = date;
	}

	public String getDateOriginal() {
		return dateOriginal;
	}

	public String getTitoloSong() {
		return titoloSong;
	}

	public void setTitoloSong(String titoloSong) {
		this.titoloSong = titoloSong;
	}

	public String getBitrate() {
		return bitrate;
	}
	
	/**
	 * Parses the text before the first space as an integer, so "128 kbps" gives 128. A null
	 * bitrate gives 0, and a non-numeric first word throws NumberFormatException.
	 */
	public int getIntBitrate() {
		int ret = 0;
		if(bitrate != null) {
			ret = Integer.parseInt(bitrate.split(" ")[0]);
		}
		return ret;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public String getDurata() {
		return durata;
	}

	public void setDurata(String durata) {
		this.durata = durata;
	}

	/**
	 * Reads durata as hours:minutes:seconds, so "01:02:03" gives 3600000 + 120000 + 3000 =
	 * 3723000. A null duration gives 0, while fewer than three parts or non-numeric parts throw.
	 */
	public int getDurataInMillis() {
		int tot = 0;
		if(durata != null) {
			String[] split = durata.split(":");
	
			tot = 0;
			tot += Integer.parseInt(split[0])*3600000;
			tot += Integer.parseInt(split[1])*60000;
			tot += Integer.parseInt(split[2])*1000;
		}

		return tot;
	}

	public void setArtista(String artista) {
		this.artista = artista;
	}

	public String getArtista() {
		return artista;
	}

	public void setGenere(String genere) {
		this.genere = genere;
	}

	public String getGenere() {
		return genere;
	}

	public void setVisibility(String val) {
		this.visibility = val;
	}

	public String getVisibility() {
		return this.visibility;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getLike() {
		return this.like;
	}

	public void setNotLike(int notLike) {
		this.notLike = notLike;
	}

	public int getNotLike() {
		return this.notLike;
	}

	public void setTipoRiga(String tipoRiga) {
		this.tipoRiga = tipoRiga;
	}

	public String getTipoRiga() {
		return this.tipoRiga;
	}

	public void setConvertedState(String state) {
		this.convertedState = state;
	}

	public String getConvertedState() {
		return this.convertedState;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public String getUriHD() {
		return uriHD;
	}

	public void setUriHD(String uriHD) {
		this.uriHD = uriHD;
	}

	public boolean isLoved() {
		return isLoved;
	}

	public void setLoved(boolean isLoved) {
		this.isLoved = isLoved;
	}

	public String getIdRaccolta() {
		return idRaccolta;
	}

	public void setIdRaccolta(String idRaccolta) {
		this.idRaccolta = idRaccolta;
	}

	/**
	 * Uses the same two fields as equals, so equal elements hash alike and the class behaves
	 * correctly as a key in hash-based collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((contentNumber == null) ? 0 : contentNumber.hashCode());
		result = prime * result
				+ ((idRaccolta == null) ? 0 : idRaccolta.hashCode());
		return result;
	}

	/**
	 * Two elements are equal when contentNumber and idRaccolta both match, with null matching
	 * null; every other field is ignored. The getClass test means a subclass instance never equals
	 * a plain FileElem.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileElem other = (FileElem) obj;
		if (contentNumber == null) {
			if (other.contentNumber != null)
				return false;
		} else if (!contentNumber.equals(other.contentNumber))
			return false;
		if (idRaccolta == null) {
			if (other.idRaccolta != null)
				return false;
		} else if (!idRaccolta.equals(other.idRaccolta))
			return false;
		return true;
	}
	
	/**
	 * THUMBNAIL maps to thumbnail and DETAIL to the space-encoded link; any other ItemType gives
	 * null.
	 */
	@Override
	public String getImageUrl(ItemType type) {
		String ret = null;
		switch (type) {
		case THUMBNAIL:
			ret = thumbnail;
			break;
		case DETAIL:
			ret = link;
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Writes every stored string, number and flag under its field name, plus a constant memberType
	 * entry that the deserializer below never reads. The context and thumb fields are left out.
	 */
	public static JsonSerializer getSerializer() {
		JsonSerializer<FileElem> fileElemSerializer = new JsonSerializer<FileElem>() {

			@Override
			public JsonElement serialize(FileElem src, Type typeOfSrc, JsonSerializationContext context) {
				JsonObject obj = new JsonObject();
				add(obj, "memberType", "fileElem");

				add(obj, "title", src.getTitle());
				add(obj, "link", src.getLink());
				add(obj, "link_original", src.getLink_original());
				add(obj, "uriHD", src.getUriHD());
				add(obj, "description", src.getDescription());
				add(obj, "type", src.getType());
				add(obj, "maps", src.getMaps());
				add(obj, "thumbnail", src.getThumbnail());
				add(obj, "albumTitle", src.getAlbumTitle());
				add(obj, "albumName", src.getAlbumName());
				add(obj, "albumThumb", src.getAlbumThumb());
				add(obj, "date", src.getDate());
				add(obj, "titoloSong", src.getTitoloSong());
				add(obj, "bitrate", src.getBitrate());
				add(obj, "durata", src.getDurata());
				add(obj, "artista", src.getArtista());
				add(obj, "genere", src.getGenere());
				add(obj, "visibility", src.getVisibility());
				add(obj, "tipoRiga", src.getTipoRiga());
				add(obj, "convertedState", src.getConvertedState());
				add(obj, "userId", src.getUserId());
				add(obj, "idRaccolta", src.getIdRaccolta());
				
				add(obj, "like", src.getLike());
				add(obj, "notLike", src.getNotLike());

				add(obj, "contentNumber", src.getContentNumber());
				add(obj, "c", src.getC());
				add(obj, "contentType", src.getContentType());

				add(obj, "isLoved", src.isLoved());
				add(obj, "isPlaying", src.isPlaying());
				add(obj, "isWaiting", src.isWaiting());
				
				add(obj, "dateOriginal", src.getDateOriginal());

				return obj;
			}

			// The overloads choose the JSON property kind from the Java type of each getter's
			// result.
			private void add(JsonObject obj, String label, int value) {
				obj.addProperty(label, value);
			}

			private void add(JsonObject obj, String label, boolean value) {
				obj.addProperty(label, value);
			}

			private void add(JsonObject obj, String label, String value) {
				obj.addProperty(label, value);
			}};

			return fileElemSerializer;
	}

	/**
	 * Builds each element through the no-argument constructor and the public setters, so setLink's
	 * encoding is applied again on restore. Keys absent from the object leave strings null,
	 * counters 0 and flags false.
	 */
	public static JsonDeserializer getDeserializer() {
		JsonDeserializer<FileElem> deserializer = new JsonDeserializer<FileElem>() {

			@Override
			public FileElem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				JsonObject jsonObject = json.getAsJsonObject();

				FileElem fileElem = new FileElem();
				fileElem.setTitle(getStringFromObject(jsonObject, "title"));
				fileElem.setLink(getStringFromObject(jsonObject, "link"));
				fileElem.setLink_original(getStringFromObject(jsonObject, "link_original"));
				fileElem.setUriHD(getStringFromObject(jsonObject, "uriHD"));
				fileElem.setDescription(getStringFromObject(jsonObject, "description"));
				fileElem.setType(getStringFromObject(jsonObject, "type"));
				fileElem.setMaps(getStringFromObject(jsonObject, "maps"));
				fileElem.setThumbnail(getStringFromObject(jsonObject, "thumbnail"));
				fileElem.setAlbumTitle(getStringFromObject(jsonObject, "albumTitle"));
				fileElem.setAlbumName(getStringFromObject(jsonObject, "albumName"));
				fileElem.setAlbumThumb(getStringFromObject(jsonObject, "albumThumb"));
				fileElem.setDate(getStringFromObject(jsonObject, "date"));
				fileElem.setTitoloSong(getStringFromObject(jsonObject, "titoloSong"));
				fileElem.setBitrate(getStringFromObject(jsonObject, "bitrate"));
				fileElem.setDurata(getStringFromObject(jsonObject, "durata"));
				fileElem.setArtista(getStringFromObject(jsonObject, "artista"));
				fileElem.setGenere(getStringFromObject(jsonObject, "genere"));
				fileElem.setVisibility(getStringFromObject(jsonObject, "visibility"));
				fileElem.setTipoRiga(getStringFromObject(jsonObject, "tipoRiga"));
				fileElem.setConvertedState(getStringFromObject(jsonObject, "convertedState"));
				fileElem.setUserId(getStringFromObject(jsonObject, "userId"));
				fileElem.setIdRaccolta(getStringFromObject(jsonObject, "idRaccolta"));

				fileElem.setLike(getIntFromObject(jsonObject, "like"));
				fileElem.setNotLike(getIntFromObject(jsonObject, "notLike"));

				fileElem.setContentNumber(getStringFromObject(jsonObject, "contentNumber"));
				fileElem.setC(getStringFromObject(jsonObject, "c"));
				fileElem.setContentType(getStringFromObject(jsonObject, "contentType"));

				fileElem.setLoved(getBooleanFromObject(jsonObject, "isLoved"));
				fileElem.setPlaying(getBooleanFromObject(jsonObject, "isPlaying"));
				fileElem.setWaiting(getBooleanFromObject(jsonObject, "isWaiting"));
				
				fileElem.setDateOriginal(getStringFromObject(jsonObject, "dateOriginal"));

				return fileElem;
			}

			// jsonObject.get returns null for a missing key, and that is the only case checked
			// before converting the value.
			private String getStringFromObject(JsonObject jsonObject, String label) {
				String result = null;
				JsonElement value = jsonObject.get(label);
				if (value != null) {
					result = value.getAsString();
				}
				return result;
			}

			// getAsInt throws if the stored value is not numeric.
			private int getIntFromObject(JsonObject jsonObject, String label) {
				int result = 0;
				JsonElement value = jsonObject.get(label);
				if (value != null) {
					result = value.getAsInt();
				}
				return result;
			}

			private boolean getBooleanFromObject(JsonObject jsonObject, String label) {
				boolean result = false;
				JsonElement value = jsonObject.get(label);
				if (value != null) {
					result = value.getAsBoolean();
				}
				return result;
			}};

			return deserializer;
	}
}
