package it.ixdevex.timcloud.operationid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.task.GetOpidListTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps a pool of operation ids fetched from the server. The state goes CREATED,
 * then LOADING, then READY, and back to LOADING for every refill. getOpId blocks while the pool is
 * empty.
 */
public class OperationIdManager {

	private static final String LOG_TAG = "OperationIdManager";

	/**
	 * Istanza TIMCloud della classe OperationIdManager
	 */
	private static OperationIdManager instance;

	/**
	 * Numero minimo di operation Id che il sistema deve mantenere per poter rispondere subito alle chiamate dei client
	 */
	private static int MIN_NUM_OPID = 10;

	/**
	 * Enumerativo che definisce le tipologie di stati in cui si potrà trovare sempre l'operation ID manager
	 */
	private enum OperationIdManagerState {
		CREATED
		, READY
		, LOADING
	}

	/**
	 * Stato attuale di utilizzo del manager degli Operation Id
	 */
	private OperationIdManagerState mCurrentState;

	/** 
	 * Context centralizzata dell'applicazione utilizzata dall'OperationIdManager in quanto esso deve essere utilizzato solo nel tempo di vita
	 * per il quale l'applicazione resterà attiva
	 */
	private static Context getContext() {
		return TIMCloudApplication.getApplicationCtx();
	}

	/**
	 * Handler del thread principale dell'applicazione utilizzato per richiedere l'esecuzione asincrona del GetOpidListTask
	 */
	private Handler mainHandler = new Handler(getContext().getMainLooper());

	/**
	 * Errore scattato sull'ultima richiesta di Operation Id al server
	 */
	private OperationIdException mError;

	/**
	 * Listener utilizzato per completare il comportamento della richiesta di Operation Id al GetOpidListTask
	 */
	private Handler loadOpIdListHandler = new Handler(getContext().getMainLooper()){

		@SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
			super.handleMessage(msg);

			OperationIdResult result;
			//La variabile arg1 viene valorizzata a 1 in caso di successo del task
			if(msg.arg1 == 1){
				List<String> opIdList = (List<String>)msg.obj;
				result = new OperationIdResult(true, opIdList, null);
			} else {
				//Prelevo il messaggio di errore dall'oggetto passato tramite il messaggio
				String responsedescription = (String) msg.obj;
				OperationIdException error = new OperationIdException(responsedescription, msg.arg1);
				result = new OperationIdResult(false, null, error);
			}
			// The result is applied under the manager's lock, and that same call wakes the threads
			// waiting in load.
			OperationIdManager.this.onOperationIdResult(result);

		}
		;};

		private List<String> mOpIdList = new ArrayList<String>();

		/**
		 * Costruzione dell'Operation Id Manager, spostato nel costruttore privato 
		 */
		private OperationIdManager(){
			// mCurrentState is null until this line, so isLoading and init cannot be used before
			// construction ends.
			changeCurrentState(OperationIdManagerState.CREATED);
		}

		/**
		 * Restituisce il singleton dell'istanza dell'oggetto
		 * @return il singleton di OperationIdManager
		 */
		public static synchronized OperationIdManager getInstance() {
			if (instance == null) {
				instance = new OperationIdManager();
			}
			return instance;
		}

		/**
		 * Memorizza i cambiamento di stato che ci sono stati in questa classe
		 * @param newState enumerativo di stato da settare a quello attuale
		 */
		private synchronized void changeCurrentState(OperationIdManagerState newState) {
			final OperationIdManagerState oldState = this.mCurrentState;
			this.mCurrentState = newState;
			Utils.log(LOG_TAG, "changeCurrentState() - da " + oldState + " a " + mCurrentState);
		}


		/**
		 * Rende operativo l'OperationIdManager.
		 * Se viene trovato nello stato CREATED lancia la prima richiesta di Operation ID e poi passa nello stato LOADING
		 *  e successivamente passa in READY
		 */
		public synchronized void init() {
			// Only the first call starts a load, because the state never returns to CREATED.
			if (this.mCurrentState.equals(OperationIdManagerState.CREATED)){
				Utils.log(LOG_TAG, "init() - lancio il primo caricamento");
				load(false);
			}
		}

		/**
		 * Prende dalla lista degli operationId recuperati dal server uno degli elementi disponibili per
		 * effettuare un operazione sullo storage
		 * @return il primo operationId della lista
		 * @throws OperationIdException in caso di errore nella richiesta degli operationId al server
		 */
		public synchronized String getOpId() throws OperationIdException {
			// This loops because a wake-up may bring no usable ids, for example when another
			// caller already drained them. An error from the latest request ends the loop.
			while (this.mOpIdList.isEmpty()) {
				load(true);

				if (this.mError != null) {
					throw this.mError;
				}
			}
			// Ids are handed out in arrival order, and each id only once.
			String opId = this.mOpIdList.remove(0);

			// A refill starts as soon as fewer than MIN_NUM_OPID (10) remain. For example, taking
			// one of 10 ids leaves 9, which starts a fetch, so later callers rarely wait.
			loadIfFewOpId();

			return opId;
		}

		/**
		 * Ritorna SE la lista degli OperationId è inferiore al numero minimo
		 * @return l'ammontare della lista è inferiore al numero minimo definito
		 */
		private synchronized boolean isFewOpid() {
			return this.mOpIdList.size() < MIN_NUM_OPID;
		}

		/**
		 * Fa partire l'operazione di caricamento degli operationId solo se lo stato del manager è
		 * diverso da LOADING
		 * @param waiting flag che viene utlizzato per mettere in attesa questo thread
		 */
		private synchronized void load(boolean waiting) {
			// At most one request is in flight. A caller arriving during LOADING only waits for
			// the running request.
			if (!isLoading()) {
				Utils.log(LOG_TAG, "load() - mCurrentState = " + mCurrentState + " -> faccio partire una nuova richiesta di opId");

				changeCurrentState(OperationIdManagerState.LOADING);
				// The error is cleared here so that waiters see only the outcome of this request.
				this.mError = null;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {

						final GetOpidListTask task = new GetOpidListTask(loadOpIdListHandler, getContext());
						//Richiesta asincrona di operationId al Server
						task.execute();
					}
				});
			}

			if (waiting) {
				Utils.log(LOG_TAG, "load() - Mi fermi in attesa del nuovo insieme di opId");
				try {
					// wait releases the monitor, which lets onOperationIdResult run and call
					// notifyAll. An interrupt is only logged, so getOpId waits again if the pool
					// is still empty.
					wait();
				} catch (InterruptedException e) {
					Utils.logError(LOG_TAG, "Errore durante l'attesa per il recupero dell'operationId", e);
				}
				Utils.log(LOG_TAG, "load() - Sbloccato dalla risposta del server");
			}
		}

		/**
		 * Operazioni di controllo e di valorizzazione al termine del caricamento della lista degli OperationId
		 * @param result dell'esecuzione di caricamento della lista degli operationId ricevuto tramite messaggi interni
		 */
		private synchronized void onOperationIdResult(OperationIdResult result) {
			// READY is set before loadIfFewOpId so that a short list can start the next fetch at
			// once.
			changeCurrentState(OperationIdManagerState.READY);
			if (result.isSuccess()) {
				List<String> generatedList = result.getOpIdList();
				Utils.log(LOG_TAG, "onOperationIdResult() - success = true; generatedList = " + generatedList);
				// New ids are appended after those already pooled.
				this.mOpIdList.addAll(generatedList);
				loadIfFewOpId();
			} else {
				OperationIdException error = result.getError();
				Utils.log(LOG_TAG, "onOperationIdResult() - success = false; error = " + error);
				// The error is kept until the next load starts, and every waiting getOpId throws
				// it.
				this.mError = error;
			}

			// Wakes every waiter, and each one rechecks both the list and the error.
			notifyAll();
		}

		/**
		 * Avvia un nuovo caricamento degli Operation id se la lista interna risulta
		 * minore al numero minimo prefissato
		 */
		private synchronized void loadIfFewOpId() {
			if (isFewOpid()) {
				load(false);
			}
		}

		/** 
		 * Ritorna SE il manager si trova nello stato di caricamento
		 * @return lo stato del manager è LOADING
		 */
		public synchronized boolean isLoading() {
			return this.mCurrentState.equals(OperationIdManagerState.LOADING);
		}
}
