/*
 * Holds the media state shared across the app: albums, playlists and favourites lists for audio,
 * video, images and documents, plus the logged-in user, the profile user and a selected contact.
 * The albums and lists are static fields, while the users, friend, ownership flags and album id
 * are instance fields on the single instance. Getters return the stored lists themselves, and
 * setters store the reference they are given, so every caller works on the same ArrayList objects.
 * No access is synchronized. Only setUser notifies observers.
 */
package it.ixdevex.timcloud.data;

import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Observable;

public class MediaPlayerSingleton extends Observable {

	private ContactElem friend;
	
	private static volatile MediaPlayerSingleton instance = null;
	/**
	 * Static, so setters replace the one album reference seen by every caller.
	 */
	private static DirectoryElem	tmpAudioAlbum;
	private static DirectoryElem 	audioAlbum;
	private static DirectoryElem 	videoAlbum;
	private static DirectoryElem 	imageAlbum;
	private static DirectoryElem 	docAlbum;	
	
	/**
	 * Ownership flags start true.
	 */
	private boolean audioIsMine = true;
	private boolean videoIsMine = true;
	private boolean imageIsMine = true;
	
	/**
	 * Lists start empty; they become null only if a setter is passed null, which is why clearCache
	 * checks for null.
	 */
	private static ArrayList<FileElem> imageGallery = new ArrayList<FileElem>();
	private static ArrayList<FileElem> tmpAudioPlaylist = new ArrayList<FileElem>();
	private static ArrayList<FileElem> audioPlaylist = new ArrayList<FileElem>();
	private static ArrayList<FileElem> videoPlaylist = new ArrayList<FileElem>();
	private static ArrayList<FileElem> lovedMusicPlaylist = new ArrayList<FileElem>();
	private static ArrayList<FileElem> lovedDocList = new ArrayList<FileElem>();
	private static ArrayList<FileElem> lovedPhotoList = new ArrayList<FileElem>();
	private static ArrayList<FileElem> lovedVideoList = new ArrayList<FileElem>();
	
	private static ArrayList<FileElem> docList = new ArrayList<FileElem>();

	
	private FbUser user = null;
	private FbUser profileUser = null;
	/**
	 * Empty string until set.
	 */
	private String idAudioAlbum = "";
	
	protected MediaPlayerSingleton() {}

	public static MediaPlayerSingleton getInstance() {

		if (instance == null) {
			synchronized (MediaPlayerSingleton.class){
				if (instance == null) {
					instance = new MediaPlayerSingleton();
				}
			}
		}
		return instance;
	}

	/**
	 * Empties only the image gallery, temporary audio, audio and video lists, in place, so any
	 * holder of those references sees them emptied. The loved lists, the document list, the albums
	 * and the users are kept.
	 */
	public void clearCache(){

		if (imageGallery!=null){
			imageGallery.clear();
		}
		if (tmpAudioPlaylist!=null){
			tmpAudioPlaylist.clear();
		}
		if (audioPlaylist!=null){
			audioPlaylist.clear();
		}		
		if (videoPlaylist!=null){
			videoPlaylist.clear();
		}		
	}

	/**
	 * Returns the live list; changes made by the caller affect the shared state.
	 */
	public ArrayList<FileElem> getImageGallery() {
		return imageGallery;
	}

	/**
	 * After this call, a later clearCache empties the caller's own list.
	 */
	public void setImageGallery(ArrayList<FileElem> imageGallery) {
		MediaPlayerSingleton.imageGallery = imageGallery;
	}	

	public ArrayList<FileElem> getTmpAudioPlaylist() {
		return tmpAudioPlaylist;
	}
	
	public void setTmpAudioPlaylist(ArrayList<FileElem> playlist) {
		MediaPlayerSingleton.tmpAudioPlaylist = playlist;
	}
	
	public ArrayList<FileElem> getAudioPlaylist() {
		return audioPlaylist;
	}

	public void setAudioPlaylist(ArrayList<FileElem> audioPlaylist) {
		MediaPlayerSingleton.audioPlaylist = audioPlaylist;
	}

	public ArrayList<FileElem> getVideoPlaylist() {
		return videoPlaylist;
	}

	public void setVideoPlaylist(ArrayList<FileElem> videoPlaylist) {
		MediaPlayerSingleton.videoPlaylist = videoPlaylist;
	}
	
	public FbUser getUser() {
	
		return user;
	}

	public void setUser(FbUser user) {
		this.user = user;
		
		// clearChanged then setChanged ensures observers are notified on every call, even when the
		// same user is set again; observers receive a null argument.
		this.clearChanged();
		
		this.setChanged();
		this.notifyObservers();
			
	}
	
	public void setProfileUser(FbUser user) {
		// The user must be non-null, because the log line dereferences it.
		this.profileUser = user;
		Utils.log("UserState", "Assegnazione fb user con userState = "+ user.getUserState());
	}
	
	public FbUser getProfileUser() {
		
		return this.profileUser;
	}
	
	/**
	 * Temporary audio album, kept apart from audioAlbum; clearCache leaves it in place.
	 */
	public DirectoryElem getTmpAudioAlbum() {
		return tmpAudioAlbum;
	}
	
	public void setTmpAudioAlbum(DirectoryElem album) {
		MediaPlayerSingleton.tmpAudioAlbum = album;
	}

	public DirectoryElem getAudioAlbum() {
		return audioAlbum;
	}

	public void setAudioAlbum(DirectoryElem audioAlbum) {
		MediaPlayerSingleton.audioAlbum = audioAlbum;
	}

	public DirectoryElem getVideoAlbum() {
		return videoAlbum;
	}

	public void setVideoAlbum(DirectoryElem videoAlbum) {
		MediaPlayerSingleton.videoAlbum = videoAlbum;
	}

	public DirectoryElem getImageAlbum() {
		return imageAlbum;
	}

	public void setImageAlbum(DirectoryElem imageAlbum) {
		MediaPlayerSingleton.imageAlbum = imageAlbum;
	}

	public boolean isAudioIsMine() {
		return audioIsMine;
	}

	public void setAudioIsMine(boolean audioIsMine) {
		this.audioIsMine = audioIsMine;
	}

	public boolean isVideoIsMine() {
		return videoIsMine;
	}

	public void setVideoIsMine(boolean videoIsMine) {
		this.videoIsMine = videoIsMine;
	}

	public boolean isImageIsMine() {
		return imageIsMine;
	}

	public void setImageIsMine(boolean imageIsMine) {
		this.imageIsMine = imageIsMine;
	}

	public ContactElem getFriend() {
		return friend;
	}

	public void setFriend(ContactElem friend) {
		this.friend = friend;
	}
	
	public String getIdAudioAlbum() {
		return idAudioAlbum;
	}

	public void setIdAudioAlbum(String idAudioAlbum) {
		this.idAudioAlbum = idAudioAlbum;
	}
	
	/**
	 * The loved lists are not emptied by clearCache.
	 */
	public void setLovedMusicPlaylist(ArrayList<FileElem> lovedPlaylist) {
		MediaPlayerSingleton.lovedMusicPlaylist = lovedPlaylist;
	}
	
	public ArrayList<FileElem> getLovedMusicPlaylist() {
		return lovedMusicPlaylist;
	}

	public DirectoryElem getDocAlbum() {
		return docAlbum;
	}

	public void setDocAlbum(DirectoryElem docAlbum) {
		MediaPlayerSingleton.docAlbum = docAlbum;
	}
	
	public ArrayList<FileElem> getDocList() {
		return docList;
	}

	/**
	 * The document list is kept by clearCache; only this setter replaces it.
	 */
	public void setDocList(ArrayList<FileElem> docList) {
		MediaPlayerSingleton.docList = docList;
	}
	
	public ArrayList<FileElem> getLovedDocList() {
		return lovedDocList;
	}

	public void setLovedDocList(ArrayList<FileElem> docList) {
		MediaPlayerSingleton.lovedDocList = docList;
	}
	
	public ArrayList<FileElem> getLovedPhotoList() {
		return lovedPhotoList;
	}

	public void setLovedPhotoList(ArrayList<FileElem> photoList) {
		MediaPlayerSingleton.lovedPhotoList = photoList;
	}
	
	public ArrayList<FileElem> getLovedVideoList() {
		return lovedVideoList;
	}

	public void setLovedVideoList(ArrayList<FileElem> videoList) {
		MediaPlayerSingleton.lovedVideoList = videoList;
	}
	
}
