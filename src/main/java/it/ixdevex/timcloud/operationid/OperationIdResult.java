/*
 * Holder for the outcome of one Operation Id load: the constructor takes the flag, list and
 * exception together, and the getters return them unchanged, with no check that they agree.
 */
package it.ixdevex.timcloud.operationid;

import java.util.List;

/**
 * Esito del caricamento di un insieme di Operation Id: la lista se riuscito, altrimenti l'errore.
 */
public class OperationIdResult {

	private final boolean mSuccess;
	private final List<String> mOpIdList;
	private final OperationIdException mError;

	public OperationIdResult(boolean success, List<String> opIdList, OperationIdException error) {
		mSuccess = success;
		mOpIdList = opIdList;
		mError = error;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public List<String> getOpIdList() {
		return mOpIdList;
	}

	public OperationIdException getError() {
		return mError;
	}
}
