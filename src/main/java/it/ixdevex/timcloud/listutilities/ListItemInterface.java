package it.ixdevex.timcloud.listutilities;

/**
 * Interfaccia che definisce le funzioni necessarie per l'adattatore generico della lista.
 */
public interface ListItemInterface extends Comparable {
	/**
	 * Permette di recuperare l'etichetta dall'oggetto
	 */
	String getLabel();

	/**
	 * Permette di comparare l'oggetto rispetto ad un altro
	 */
	int compareTo(Object o);
}
