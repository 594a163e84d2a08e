/*
 * Holds one contact's profile data as plain fields with getters and setters: phone number, user
 * id, names, nickname, status strings, photo URL, circle list and like counters. The only behavior
 * beyond storage is that setStato logs each value it receives.
 */
package it.ixdevex.timcloud.beans;

import it.ixdevex.timcloud.util.Utils;

import java.util.List;

public class MinContactElem {
	private String phoneNr;
	private String idUser;
	private String stato;
	private String userStatus;
	private String nome;
	private String cognome;
	private String nickname;
	private boolean isNewNotif;
	private String photoUrl;
	private String nomeContatto;
	private String cognomeContatto;
	private List<CircleElem> circleList;
	private int likeCount, notLikeCount;
	
	/**
	 * Starts both counters at 0; every other field stays null or false until it is set.
	 */
	public MinContactElem() {
		this.likeCount=0;
		this.notLikeCount=0;
	}

	public String getPhoneNr() {
		return phoneNr;
	}

	public void setPhoneNr(String phoneNr) {
		this.phoneNr = phoneNr;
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
		Utils.logz(">>>set stato:"+stato);
	}

	/**
	 * Stores into photoUrl, even though the getter and setter names differ from the field name.
	 */
	public void setFotoUtenteUrl(String val) {
		this.photoUrl = val;
	}

	public String getFotoUtenteUrl() {
		return this.photoUrl;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	public String getUserStatus() {
		return this.userStatus;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public boolean getIsNewNotif() {
		return isNewNotif;
	}

	public void setIsNewNotif(boolean isNewNotif) {
		this.isNewNotif = isNewNotif;
	}

	public String getNomeContatto() {
		return nomeContatto;
	}

	public void setNomeContatto(String nomeContatto) {
		this.nomeContatto = nomeContatto;
	}

	public String getCognomeContatto() {
		return cognomeContatto;
	}

	public void setCognomeContatto(String cognomeContatto) {
		this.cognomeContatto = cognomeContatto;
	}

	public List<CircleElem> getCircleList() {
		return circleList;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes made by the caller are
	 * visible through getCircleList.
	 */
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
