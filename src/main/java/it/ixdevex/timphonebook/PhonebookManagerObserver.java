package it.ixdevex.timphonebook;

/**
 * L'interfaccia PhonebookManagerObserver definisce un metodo per ricevere la
 * notifica del completamento di una operazione sulla rubrica.
 * 
 */
public interface PhonebookManagerObserver {

	/**
	 * Il metodo viene chiamato al completamento di una operazione sulla rubrica
	 * 
	 * @param operationType tipo di operazione eseguita sulla rubrica
	 * @param success indica se l'operazione e' andata a buon fine
	 */
	public void handleOperationDone(PhonebookOperation.OperationType operationType, boolean success);
}
