package it.ixdevex.timcloud.uploader;

import it.ixdevex.timcloud.uploader.UploadElem;

/**
 * Coda degli upload di UploadService. Elements are identified by their position in the
 * service's lists.
 */
interface IUploadService {
	void addFileToUpload(String id, String path);
	void addElemToUpload(in UploadElem elem);
	void addAllElemToUpload(in List<UploadElem> elems);
	void addAllElemToImport(in List<UploadElem> elems, int type);
	List<UploadElem> getElemToUpload();
	List<UploadElem> getElemUploaded();
	UploadElem getUploadElem(int id);
	UploadElem getUploadedElem(int id);
	int getTotUploadElem();
	int getTotUploadImportPhotoElem();
	int getTotUploadImportVideoElem();
	int getTotUploadImportAudioElem();
	int getTotUploadedElem();
	boolean cancelTaskUpload(int id);
	void cancelQueuedUpload(int id, boolean sendIntent);
	void cancelImportUpload(int type);
	void refresh();
	void refreshElemStatus(int idList, String status);
	boolean cancelAllUpload();
	void allFailedRequeue();
	int getTotActiveUpload();
	int getTotNotActiveUpload();
	long getTotActiveUploadSize();
	int getTotErrorStateToRefreshable();
	int getTotForState(String state);
	String getUploadStatus();
	String isServiceEnded();
	/* AIDL has no overloads: the service's deleteFailedFromQueue(UploadElem) stays local. */
	void deleteFailedFromQueue(int idList);
	void deleteAllUploaded();
	void deleteAllQueuedDb();
}
