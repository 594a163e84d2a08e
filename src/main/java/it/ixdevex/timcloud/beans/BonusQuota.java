/*
 * Holds three bonus amounts (total, single and maximum), each kept both as a float and as a
 * string.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;

public class BonusQuota {

	/**
	 * The numeric and text forms are set separately and never synchronised, so callers must keep
	 * each pair consistent.
	 */
	private float bonusTotaleN=0;
	private float bonusSingoloN=0;
	private float bonusMaxN=0;
	/**
	 * The text forms default to "0", matching the numeric defaults, so an unset quota reads as
	 * zero in either form.
	 */
	private String bonusTotaleS="0";
	private String bonusSingoloS="0";
	private String bonusMaxS="0";
	private Context mContext;

	public BonusQuota(Context context){
		mContext=context;
	}
	
	public float getBonusTotaleN() {
		return bonusTotaleN;
	}

	public void setBonusTotaleN(float bonusTotale) {
		this.bonusTotaleN = bonusTotale;
	}

	public float getBonusSingoloN() {
		return bonusSingoloN;
	}

	public void setBonusSingoloN(float bonusSingolo) {
		this.bonusSingoloN = bonusSingolo;
	}

	public float getBonusMaxN() {
		return bonusMaxN;
	}

	public void setBonusMaxN(float bonusMax) {
		this.bonusMaxN = bonusMax;
	}

	public String getBonusTotaleS() {
		return bonusTotaleS;
	}

	public void setBonusTotaleS(String bonusTotale) {
		this.bonusTotaleS = bonusTotale;
	}

	public String getBonusSingoloS() {
		return bonusSingoloS;
	}

	public void setBonusSingoloS(String bonusSingolo) {
		this.bonusSingoloS = bonusSingolo;
	}

	public String getBonusMaxS() {
		return bonusMaxS;
	}

	public void setBonusMaxS(String bonusMax) {
		this.bonusMaxS = bonusMax;
	}
}
