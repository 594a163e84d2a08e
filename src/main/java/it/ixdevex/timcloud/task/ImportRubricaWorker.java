/*
 * Performs one contact import at a time for every caller of a single shared instance, and
 * announces start and end to java.util.Observable observers. work takes a one-permit semaphore
 * without waiting, so an overlapping call returns ALREADY_RUNNING at once. The call that holds the
 * permit erases and recopies the contacts when forced, and otherwise exports only when an update
 * is flagged. It then releases the permit and resets the ContactSingleton cache flags.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;

import it.ixdevex.timcloud.contact.ExportPhonebook;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class ImportRubricaWorker extends Observable {

	static final String ALREADY_RUNNING = "r";

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile ImportRubricaWorker instance = null;

	private Semaphore semaphore = new Semaphore(1, true);

	private boolean running = false;

	private ImportRubricaWorker() {
		super();
	}

	public static ImportRubricaWorker getInstance() {

		if (null == instance) {
			synchronized (ImportRubricaWorker.class) {
				if (null == instance) {
					instance = new ImportRubricaWorker();
				}
			}
		}
		return instance;
	}

	public String work(String userId, Context context, IContactService service,boolean forceImport,String token) {

		String ret = null;

		try {
			// A zero timeout makes this a non-blocking check. The try/finally below is entered
			// only after the permit has been taken, so each release matches an acquire.
			if (!semaphore.tryAcquire(0l, TimeUnit.SECONDS)) {
				ret = ALREADY_RUNNING;
				return ret;
			}
		} catch (InterruptedException e) {
			ret = ALREADY_RUNNING;
			return ret;
		}

		running = true;
		// notifyObservers does nothing unless setChanged was called first. Observers receive true
		// here and false at the end, on the thread that calls work.
		setChanged();
		notifyObservers(true);
		try {

			if (forceImport) {
				Utils.log("ImportRubricaTask - forceImport true");
				service.setUpdateAvailable(false);
				service.eraseTables();
				service.copyContacts();
				ret = ExportPhonebook.export(context, userId, service,token,forceImport);
			} else {
				Utils.log("ImportRubricaTask - forceImport false");
				if (service.isUpdateAvailable()) {
					if (userId!=null && userId.trim().length()>0) {
						Utils.log("---//---ImportRubricaTask isUpdateAvailable TRUE");
						service.setUpdateAvailable(false);

						ret = ExportPhonebook.export(context, userId, service,token,forceImport);
					}
				}
			}

		} catch (Exception e) {
			// Exceptions are only printed, so ret stays null, which the task reports as a generic
			// error.
			e.printStackTrace();
		} finally {
			running = false;
			Utils.log("ImportRubricaTask - force RUNNING to false");


			semaphore.release();

			setChanged();
			notifyObservers(false);

			// resetto fUpdate e fFirsAccess
			ContactSingleton.getInstance().setForceUpdateCache(true);
			ContactSingleton.getInstance().setFirstAccess(false);
		}
		return ret;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
