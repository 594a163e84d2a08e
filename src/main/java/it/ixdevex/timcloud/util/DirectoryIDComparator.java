package it.ixdevex.timcloud.util;

import it.ixdevex.timcloud.beans.DirectoryElem;

import java.util.Comparator;

/**
 * Orders elements by the natural ordering of idDir; a null idDir on the first argument throws
 * NullPointerException.
 */
public class DirectoryIDComparator implements Comparator<DirectoryElem> {

	/**
	 * Compara idDir di un elemento directory con un altro idDir di un'altra directory e restituisce un +,- o zero in base all'ordinamento.
	 */
	@Override
	public int compare(DirectoryElem t, DirectoryElem t2) {

		return t.getIdDir().compareTo(t2.getIdDir());
	}

}
