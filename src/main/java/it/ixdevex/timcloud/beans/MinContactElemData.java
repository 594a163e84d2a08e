/*
 * Holds one contact's profile as a plain mutable object: name, description, phone number, picture
 * as a bitmap or URL, user id, two status strings, a circle list and like and not-like counts.
 * setData fills the core fields in one call, and the circle list and both counts are set on their
 * own.
 */
package it.ixdevex.timcloud.beans;

import android.graphics.Bitmap;

import java.util.List;

public class MinContactElemData {

	private String nome;
	private String desc;
	private String nrTel;
	private Bitmap photoBitmap;
	private String idUser;
	private String stato;
	private String photoUrl;
	private List<CircleElem> circleList;
	private int likeCount;
	private int notLikeCount;
	private String userStatus;
	
	/**
	 * Leaves circleList, likeCount and notLikeCount untouched, so they keep earlier values or
	 * their defaults of null and 0. Both stato and userStatus are Strings, so passing them in
	 * swapped order still compiles.
	 */
	public void setData(String nome, String desc, String phoneNr, Bitmap img, String idUser, String stato, String userStatus,String photoUrl){
		this.nome = nome;
		this.desc = desc;
		this.nrTel = phoneNr;
		this.photoBitmap = img;
		this.idUser = idUser;
		this.stato = stato;
		this.userStatus = userStatus;
		setPhotoUrl(photoUrl);
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getNrTel() {
		return nrTel;
	}

	public void setNrTel(String nrTel) {
		this.nrTel = nrTel;
	}

	public Bitmap getPhotoBitmap() {
		return photoBitmap;
	}

	public void setPhotoBitmap(Bitmap photoBitmap) {
		this.photoBitmap = photoBitmap;
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	public String getStato() {
		return stato;
	}

	public void setStato(String stato) {
		this.stato = stato;
	}

	public String getUserStatus() {
		return userStatus;
	}

	/**
	 * The parameter is named stato but it writes userStatus; the stato field is changed only
	 * through setStato or setData.
	 */
	public void setUserStatus(String stato) {
		this.userStatus = stato;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * Returns the stored list reference itself, so changes the caller makes to the list show up in
	 * this object.
	 */
	public List<CircleElem> getCircleList() {
		return circleList;
	}

	public void setCircleList(List<CircleElem> circleList) {
		this.circleList = circleList;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getNotLikeCount() {
		return notLikeCount;
	}

	public void setNotLikeCount(int notLikeCount) {
		this.notLikeCount = notLikeCount;
	}
	
}
