package it.ixdevex.timphonebook;

/**
 * La classe PhonebookOperation definisce un'operazione sulla rubrica comprensiva
 * di eventuali parametri.
 * 
 */
public class PhonebookOperation {

	/**
	 * L'enumerato OperationType definisce i tipi di operazioni sulla rubrica
	 * attualmente sopportati.
	 */
	public enum OperationType {
		/**
		 * NOOP is an operation type of its own, separate from null.
		 */
		GET_PROFILE,
		SET_PROFILE,
		BACKUP,
		RESTORE,
		SYNC,
		NOOP;
	};

	/**
	 * Tipo di operazione sulla rubrica
	 */
	public OperationType mType;

	/**
	 * Argomenti dell'operazione
	 */
	public String mArg, mExtraArg;

	/**
	 * Crea un'istanza di PhonebookOperation
	 * 
	 * @param type
	 *            tipo di operazione sulla rubricha
	 * @param arg
	 *            primo argomento dell'operazione (dove necessario)
	 * @param extra
	 *            secondo argomento dell'operazione (dove necessario)
	 */
	public PhonebookOperation(OperationType type, String arg, String extra) {
		mType = type;
		mArg = arg;
		mExtraArg = extra;
	}

	/**
	 * Crea un'istanza di PhonebookOperation
	 * 
	 * @param type
	 *            tipo di operazione sulla rubricha
	 * @param arg
	 *            primo argomento dell'operazione (dove necessario)
	 */
	public PhonebookOperation(OperationType type, String arg) {
		// mExtraArg stays null with this constructor.
		mType = type;
		mArg = arg;
	}

	/**
	 * Crea un'istanza di PhonebookOperation
	 * 
	 * @param type
	 *            tipo di operazione sulla rubricha
	 */
	public PhonebookOperation(OperationType type) {
		// Both mArg and mExtraArg stay null here.
		mType = type;
	}
	
	@Override
	public String toString() {
		// Unset arguments print as "null".
		return "[mType=" + mType + ", mArg=" + mArg
									+ ", mExtraArg=" + mExtraArg + "]";
	}
}
