/*
 * Checked exception raised when an operation id cannot be obtained. Only the message-and-code
 * constructor sets the numeric error code; every other constructor leaves it at 0.
 */
package it.ixdevex.timcloud.operationid;

/**
 * Eccezione lanciata per la mancata valorizzazione di un Operation Id
 */
@SuppressWarnings("nls")
public class OperationIdException extends Exception {

	/**
	 * Stays 0 unless the (String, int) constructor is used.
	 */
	private int mErrorCode;

	public int getErrorCode() {
		return mErrorCode;
	}

	public OperationIdException() {
		super();
	}

	public OperationIdException(String detailMessage) {
		super(detailMessage);
	}

	public OperationIdException(Throwable throwable) {
		super(throwable);
	}

	public OperationIdException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public OperationIdException(String detailMessage, int errorCode) {
		super(detailMessage);
		mErrorCode = errorCode;
	}

}
