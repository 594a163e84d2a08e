/*
 * Holds one queued media upload and lets it cross Android component boundaries as a Parcelable. It
 * carries the source path, metadata, destination folder, progress, status, connection policy,
 * social-publish flags and sharing lists. The no-argument constructor seeds a new queued element,
 * and CREATOR rebuilds instances through the Parcel constructor. writeToParcel and readFromParcel
 * must stay in lockstep because a Parcel carries no field names. Flag-like fields are stored as
 * ints, with boolean and raw-int accessors side by side, and setFileSize can rewrite the
 * connection type.
 */
package it.ixdevex.timcloud.uploader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadElem implements Parcelable{

	// Stati possibili
    public static final String UPLOAD_STATUS_USER_STATE_INACTIVE = "INACTIVE_USER_STATE";
	/**
	 * Values held in the status field, compared as strings; a new element starts as QUEUED.
	 */
	public static String UPLOAD_STATUS_END = "END";	
	public static String UPLOAD_STATUS_QUEUED = "QUEUED";	
	public static String UPLOAD_STATUS_WAITING = "WAITING";	
	public static String UPLOAD_STATUS_UPLOADING = "UPLOAD";
	public static String UPLOAD_STATUS_FAILED = "FAILED";
	public static String UPLOAD_STATUS_KILLED = "KILLED";
	public static String UPLOAD_STATUS_FULLSTORAGE = "FULLSTORAGE";
	public static String UPLOAD_STATUS_UNSUPPORTED = "UNSUPPORTED";
	public static String UPLOAD_STATUS_DESTFOLDER_ERROR = "DESTFOLDER_ERROR";
	public static String UPLOAD_STATUS_NETWORK_ERROR = "NETWORK_ERROR";
	
	public static String UPLOAD_STATUS_END_MAYBE = "END_MAYBE";
	
	
	// STati relativi alle connessioni
	public static String UPLOAD_CONNTYPE_ALL = "ALL";
	public static String UPLOAD_CONNTYPE_3G = "3G";
	public static String UPLOAD_CONNTYPE_WIFI = "WIFI";
	
	// Costanti per tipi di upload
	public static String UPLOAD_TYPE_PHOTO = "0";
	public static String UPLOAD_TYPE_VIDEO = "1";
	public static String UPLOAD_TYPE_MUSIC = "2";
	public static int NORMAL_UPLOAD = 0;
	public static int FROM_IMPORT_UPLOAD = 1;
		
	private String id;	
	private String title;	
	private String path;	
	private String description;	
	private String type;	
	private String destfolder;
	private String idDestFolder;	
    /**
     * Progress lives in three independent fields: kbUploaded, percentUploadString and
     * percentUpload. No setter updates the others, so callers must keep them consistent.
     */
    private String kbUploaded;	
	private String status;	
	private String idCover;	
	private String percentUploadString;	
	private String uploadConnType;	
	private String lastStatusUpdate;	
	private int percentUpload;	
	private long filesize;	
	private int visibility; // 0 privato - 1 pubblico
	private int isInternalStored; // 0 external - 1 internal	
	private int publishSocial; // 0 no - 1 si
	private int publishFb; // 0 no - 1 si
	private int publishTw; // 0 no - 1 si
	private int uploadProg; // Indice della posizione nella coda
	/**
	 * amici and gruppi stay null on an element built with the no-argument constructor until set;
	 * after unparcelling they are always non-null lists.
	 */
	private List<String> amici;
	private List<String> gruppi;
	private int uploadType; // Normal, FROM_IMPORT_UPLOAD
	
	// Costruttore
	public UploadElem(){
		// A new element is QUEUED at "0 %", on any connection, as a normal upload; every other
		// field keeps Java's null or 0.
		this.status = UPLOAD_STATUS_QUEUED;
		this.percentUploadString = "0 %";

		this.uploadConnType = UPLOAD_CONNTYPE_ALL;
		this.uploadType = NORMAL_UPLOAD;
	}
	
	/**
	 * Used by CREATOR; fills every field in the order writeToParcel wrote them.
	 */
	public UploadElem(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		// 0 declares that no file descriptors are among the written contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format and must match readFromParcel field for field. Note that
		// idDestFolder comes before destfolder, and idCover comes after the four numbers.
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.path);
		dest.writeString(this.description);
		dest.writeString(this.type);
		dest.writeString(this.idDestFolder);
		dest.writeString(this.destfolder);
		dest.writeString(this.kbUploaded);
		dest.writeString(this.status);
		dest.writeString(this.percentUploadString);
		dest.writeInt(this.percentUpload);
		dest.writeLong(this.filesize);
		dest.writeInt(this.visibility);
		dest.writeInt(this.isInternalStored);
		dest.writeString(this.idCover);
		dest.writeString(this.uploadConnType);
		dest.writeString(this.lastStatusUpdate);
		dest.writeInt(this.publishSocial);
		dest.writeInt(this.publishFb);
		dest.writeInt(this.publishTw);
		dest.writeInt(this.uploadProg);
		dest.writeStringList(this.amici);
		dest.writeStringList(this.gruppi);
		dest.writeInt(this.uploadType);
	}
	
	/**
	 * Public, so an existing instance can be refilled; it overwrites every field. The reads must
	 * follow writeToParcel's exact order and types. Swapping two readString calls, for example
	 * idDestFolder and destfolder, would silently swap the values rather than fail.
	 */
	public void readFromParcel(Parcel in){
		this.id = in.readString();
		this.title = in.readString();
		this.path = in.readString();
		this.description = in.readString();
		this.type = in.readString();
		this.idDestFolder = in.readString();
		this.destfolder = in.readString();
		this.kbUploaded = in.readString();
		this.status = in.readString();
		this.percentUploadString = in.readString();
		this.percentUpload = in.readInt();
		this.filesize = in.readLong();
		this.visibility = in.readInt();
		this.isInternalStored = in.readInt();
		this.idCover = in.readString();
		this.uploadConnType = in.readString();
		this.lastStatusUpdate = in.readString();
		this.publishSocial = in.readInt();
		this.publishFb = in.readInt();
		this.publishTw = in.readInt();
		this.uploadProg = in.readInt();
		// Fresh lists are allocated before readStringList fills them in place, so any lists the
		// instance held before are replaced, not appended to.
		this.amici = new ArrayList<String>();
		this.gruppi = new ArrayList<String>();
		in.readStringList(amici);
		in.readStringList(gruppi);
		this.uploadType = in.readInt();
	}
	
	/**
	 * Android looks up this public static field by name to unparcel UploadElem objects and arrays
	 * of them.
	 */
	public static final Parcelable.Creator<UploadElem> CREATOR = new Parcelable.Creator<UploadElem>() {
		
		@Override
		public UploadElem createFromParcel(Parcel source) {
			return new UploadElem(source);
		}

		@Override
		public UploadElem[] newArray(int size) {
			return new UploadElem[size];
		}
	};
	

	// Getters e Setters	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIdDestFolder() {
		return idDestFolder;
	}
	public void setIdDestFolder(String idfolder) {
		this.idDestFolder = idfolder;
	}
	public String getDestFolder() {
		return destfolder;
	}
	public void setDestFolder(String folder) {
		this.destfolder = folder;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public int getPercentUpload() {
		return percentUpload;
	}

	public void setPercentUpload(int percentUpload) {
		this.percentUpload = percentUpload;
	}

	public String getKbUploaded() {
		return kbUploaded;
	}

	public void setKbUploaded(String kbUploaded) {
		this.kbUploaded = kbUploaded;
	}

	public String getPercentUploadString() {		
		return percentUploadString;
	}

	public void setPercentUploadString(String percentUploadString) {
		this.percentUploadString = percentUploadString;
	}

	public long getFileSize() {

		return filesize;
	}

	/**
	 * Setting the size can also change the connection type. Only sizes strictly above 10*1024*1024
	 * = 10,485,760 force WIFI, which overrides any earlier setUploadConnType. A later
	 * setUploadConnType call can still change it back.
	 */
	public void setFileSize(long filesize) {
		this.filesize = filesize;
		
		// In caso di file voluminoso forzo il tipo di connessione a WiFi
		if (this.filesize>10*1024*1024) {
			this.setUploadConnType(UPLOAD_CONNTYPE_WIFI);
		}
	}
	
	/**
	 * Only exactly 1 reads as true. A raw value such as 2 stored through setVisibilityInteger
	 * gives getVisibility false but getVisibilityInteger 2. The same rule holds for
	 * isInternalStored and the three publish flags.
	 */
	public boolean getVisibility() {
		return visibility==1;
	}
	
	public int getVisibilityInteger()
	{
		return this.visibility;
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility?1:0;
	}
	
	public void setVisibilityInteger(int visibility) {
		this.visibility = visibility;
	}
	
	public boolean getIsInternalStorage() {
		return this.isInternalStored == 1;
	}
	
	public int getIsInternalStorageInteger()
	{
		return this.isInternalStored;
	}

	public void setIsInternalStorage(boolean internal) {
		this.isInternalStored = internal?1:0;
	}
	
	public void setIsInternalStorageInteger(int internal) {
		this.isInternalStored = internal;
	}
	
	public String getIdCover() {
		return idCover;
	}
	
	public void setIdCover(String id) {
		this.idCover = id;
	}
	
	public String getUploadConnType() {
		return uploadConnType;
	}

	public void setUploadConnType(String uploadConnType) {
		this.uploadConnType = uploadConnType;
	}
	
	public String getLastStatusUpdate() {
		return lastStatusUpdate;
	}
	
	public void setLastStatusUpdate(String lastUpdate) {
		this.lastStatusUpdate = lastUpdate;
	}
	
	public boolean getPublishSocial() {
		return this.publishSocial == 1;
	}
	
	public int getPublishSocialInteger()
	{
		return this.publishSocial;
	}

	public void setPublishSocial(boolean publish) {
		this.publishSocial = publish?1:0;
	}
	
	public void setPublishSocialInteger(int publish) {
		this.publishSocial = publish;
	}
	
	public boolean getPublishFb() {
		return this.publishFb == 1;
	}
	
	public int getPublishFbInteger()
	{
		return this.publishFb;
	}

	public void setPublishFb(boolean publish) {
		this.publishFb = publish?1:0;
	}
	
	public void setPublishFbInteger(int publish) {
		this.publishFb = publish;
	}
	
	public boolean getPublishTw() {
		return this.publishTw == 1;
	}
	
	public int getPublishTwInteger()
	{
		return this.publishTw;
	}

	public void setPublishTw(boolean publish) {
		this.publishTw = publish?1:0;
	}
	
	public void setPublishTwInteger(int publish) {
		this.publishTw = publish;
	}
	
	public void setUploadProg(int prog) {
		this.uploadProg = prog;
	}
	public int getUploadProg() {
		return this.uploadProg;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's changes alter this element and
	 * what writeToParcel later sends; the setters likewise keep the caller's list.
	 */
	public List<String> getGruppi() {
		return gruppi;
	}

	public void setGruppi(List<String> gruppi) {
		this.gruppi = gruppi;
	}

	public List<String> getAmici() {
		return amici;
	}

	public void setAmici(List<String> amici) {
		this.amici = amici;
	}
	
	public int getUploadType() {
		return uploadType;
	}
	
	public void setUploadType(int uploadType) {
		this.uploadType = uploadType;
	}
	
	// Questa funzione ritorna la cover dell'album a partire dall'id dell'album (Se c'è)
	public Bitmap getCoverAlbum(Context context, boolean externalStorage, String id) {
		Bitmap res = null;			
		try {
			Uri sArtworkUri = Uri.parse(externalStorage ? "content://media/internal/audio/albumart" : "content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(id));
			ContentResolver cr = context.getContentResolver();
			InputStream in = cr.openInputStream(uri);
			res = TimCloudBitmapFactory.decodeStream(in);
		} catch(Exception e) {
			// Do nothing
		}
		return res;
	}
	
}
