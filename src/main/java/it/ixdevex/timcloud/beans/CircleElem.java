/*
 * Holds one contact circle: its id, name, type, deletable flag, contact count and a list of
 * contact strings. The name is converted to title case when it is set.
 */
package it.ixdevex.timcloud.beans;

import java.util.List;

public class CircleElem {

	private String idCerchia;
	private String nomeCerchia;
	private String tipoCerchia;
	private String eliminabile;
	/**
	 * Stored separately from listaContatti, so it need not equal that list's size.
	 */
	private int numContatti;
	private List<String> listaContatti;
	
	public String getIdCerchia() {
		return idCerchia;
	}
	public void setIdCerchia(String idCerchia) {
		this.idCerchia = idCerchia;
	}
	public String getNomeCerchia() {
		return nomeCerchia;
	}
	/**
	 * Uppercases the first character and lowercases the rest, so "AMICI" becomes "Amici" and "a"
	 * becomes "A". An empty name is kept as it is, and a null name throws because equalsIgnoreCase
	 * is called on it.
	 */
	public void setNomeCerchia(String nomeCerchia) {
		String titlecaseString;
		if(nomeCerchia.equalsIgnoreCase("")==false&&nomeCerchia.length()>1)
			titlecaseString=nomeCerchia.substring(0, 1).toUpperCase() + nomeCerchia.substring(1).toLowerCase();
		else if(nomeCerchia.equalsIgnoreCase("")==false&&nomeCerchia.length()==1)
			titlecaseString=nomeCerchia.toUpperCase();
		else
			titlecaseString=nomeCerchia;

		this.nomeCerchia = titlecaseString;
	}
	public String getTipoCerchia() {
		return tipoCerchia;
	}
	public void setTipoCerchia(String tipoCerchia) {
		this.tipoCerchia = tipoCerchia;
	}
	public String getEliminabile() {
		return eliminabile;
	}
	public void setEliminabile(String elinimabile) {
		this.eliminabile = elinimabile;
	}


	public int getNumContatti() {
		return numContatti;
	}
	public void setNumContatti(int numContatti) {
		this.numContatti = numContatti;
	}
	public List<String> getListaContatti() {
		return listaContatti;
	}
	public void setListaContatti(List<String> listaContatti) {
		this.listaContatti = listaContatti;
	}
	
	
}
