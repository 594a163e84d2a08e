/*
 * Holds the news feed for the WhatsNew fragment as one shared instance and fills it through
 * GetNotifyContentPublicationTask requests, with one handler per kind: first load (initData), pull
 * refresh (refreshPullData) and further pages (addDataList). Each handler reads the outcome from
 * arg1 (1 results, 2 empty list, anything else an error) and the elements from obj. Results are
 * enriched with a contact name and a photo URL through the contact service and the phone contacts
 * provider, then put into data, which the fragment reads. setContext must be called before any
 * load, since every path uses fragment.
 */
package it.ixdevex.timcloud.tablet.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.tablet.WhatsNew;
import it.ixdevex.timcloud.task.GetNotifyContentPublicationTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public final class NewsSingleton {
	/**
	 * Maps a phone number to a contact id; if still unset, createData fetches it from the
	 * fragment.
	 */
	private IContactService remoteService;
	private WhatsNew fragment = null;
	private static volatile NewsSingleton instance = null;
	/**
	 * Replaced wholesale by addToArrayData, appended to by addToNews, and handed out by reference
	 * through getData.
	 */
	private ArrayList<NewsElem> data = new ArrayList<NewsElem>();
	/**
	 * Page of the last addDataList request; addToNews uses it to compute each new element's
	 * overall index.
	 */
	private int numScrollPage;
	/**
	 * Set by a first-load reply with arg2 2; after that, replies with arg2 1 go through
	 * refreshPullListView instead of createData.
	 */
	private boolean adapterAlreadyCreated = false;

	private NewsSingleton() {
	}

	public static NewsSingleton getInstance() {
		if (instance == null) {
			synchronized (NewsSingleton.class) {
				instance = new NewsSingleton();
			}
		}
		return instance;
	}

	/**
	 * Locks on data, the same lock addToArrayData takes when it swaps the contents.
	 */
	public void clearData() {
		synchronized (data) {
			data.clear();
		}
	}

	public ArrayList<NewsElem> getData() {
		return data;
	}

	public void setContext(WhatsNew context, IContactService remoteService) {
		fragment = context;
		this.remoteService = remoteService;
	}

	/**
	 * Inizia avviando la get
	 */
	public void initData() {
		Utils.log("WN: initData");
		// A new list object replaces the old one, so a list obtained earlier from getData stops
		// receiving changes.
		data = new ArrayList<NewsElem>();

		fragment.getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String idUser = AuthenticationProxy.getSimpleUserId(null);

		if (idUser != null) {
			adapterAlreadyCreated = false;
			// Replies arrive on handler; a first load always asks for page 1.
			GetNotifyContentPublicationTask getNotifyContentPublication = new GetNotifyContentPublicationTask(handler, fragment.getActivity().getApplicationContext(), idUser);
			getNotifyContentPublication.setNumPag(1);
			getNotifyContentPublication.execute();
		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> get NotifyContentPublication ok");
				try {
					//elementi news presenti?
					if (message.arg2==2) {
						// arg2 picks the path: 2 marks the adapter as created and rebuilds through
						// createData; 1 after that refreshes in place; anything else, including 1
						// before any 2, rebuilds.
						adapterAlreadyCreated = true;
						createData((ArrayList<NewsElem>) message.obj);
					} else if ((message.arg2==1) && adapterAlreadyCreated) {
						refreshPullListView((ArrayList<NewsElem>) message.obj);
					} else {
						//prima get + pullToRefresh
						createData((ArrayList<NewsElem>) message.obj);
					}
				} catch (Exception e) {
					// Any failure, including obj not being a list, falls back to the empty-list
					// view.
					fragment.setListViewDataVuota();
					Utils.log(">> errore e: " + e);
					e.printStackTrace();
				}
				break;
			case 2:
				Utils.log(">>>> get NotifyContentPublication ok - lista vuota");
				//set listview data
				fragment.setListViewDataVuota();
				break;
			default:
				Utils.log(">>>> errore get NotifyContentPublication");
				Utils.log(">> " + message.obj);
				fragment.setListViewDataVuota();
				break;
			}
		}
	};

	public void createData(final List<NewsElem> newData) {
		Utils.log("WN: createData");

		// Enrichment runs on a worker thread because it calls the contact service and the content
		// provider for each element. The list-view update is posted to the main thread afterwards,
		// whether or not enrichment failed.
		Thread create = new Thread(new Runnable() {
			public void run() {
				try {
					if (remoteService == null) {
						remoteService = fragment.getRemoteService();
					}
					// A page holds 20 items, so fewer than that means no more pages and the
					// fragment is told the list is complete.
					final int size = newData.size();
					// From this worker thread, addToArrayData posts the list swap to the main
					// looper before the setListViewData post below, so the swap runs first.
					addToArrayData(newData);
					//se lista non completa
					if (size < 20) {
						//lista elementi non completa
						fragment.setListContentComplete(true);
					}
				} catch (Exception e) {
					Utils.log("errore nella lista news: " + e);
					e.printStackTrace();
				}
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						// Do something here on the main thread
						fragment.setListViewData();
					}
				});
			}
		});

		create.start();
	}

	/*
	 * Aggiunge a newsElem i dati del contatto
	 */
	private NewsElem getContactInfo(NewsElem newsElem) {
		String nrTel = newsElem.getContatto();

		Utils.log("query per:" + nrTel);

		String currName = newsElem.getNomeCognome();
		// A blank name is replaced with the phone number first, so the element keeps a label if
		// the lookup below fails.
		if (currName.trim().length() == 0 ) {
			newsElem.setNomeCognome(nrTel);
		}

		Cursor cur = null;
		try {
			// The id from the contact service is used as CONTACT_ID in the phone-data query; only
			// the first matching row's display name is taken.
			String rawContactId = remoteService.getIdContact(nrTel);

			Utils.log(">> remoteService.getIdContact(nrTel): " + rawContactId);

			cur = fragment.getActivity().getContentResolver()
					.query(CommonDataKinds.Phone.CONTENT_URI,
							new String[] { CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Contactables.PHOTO_ID },
							CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { rawContactId }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					newsElem.setNomeCognome(cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
				}
			}
			//foto contatto
			String photoUrl = DetailMode.getPhotoUrlFromId(newsElem.getIdUtenteMitt());
			// The photo URL is derived from the sender id, not from the contact match.
			newsElem.setPhotoContattoUrl(photoUrl);
			return newsElem;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// skip
		} finally {
			if (cur != null)
				cur.close();
		}
		return newsElem;
	}

	/**
	 * ricarica la prima pagina di news senza usare la cache
	 */
	public void refreshPullData() {
		fragment.getActivity().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String idUser = AuthenticationProxy.getSimpleUserId(null);

		if (idUser != null) {
			try {
				GetNotifyContentPublicationTask getNotifyContentPublication = new GetNotifyContentPublicationTask(handlerRefreshPull, fragment.getActivity().getApplicationContext(),
						idUser);
				// Bypasses the cache so the refresh shows current server data.
				getNotifyContentPublication.setUseCache(false);
				getNotifyContentPublication.setNumPag(1);
				getNotifyContentPublication.execute();
			} catch (Exception e) {
			}
		}
	}

	final Handler handlerRefreshPull = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 1:
				Utils.log(">>>>refreshPullData - get NotifyContentPublication ok");
				try {
					//serve per pulire i vecchi dati memorizzati in data prima di performare le modifiche
					refreshPullListView((ArrayList<NewsElem>) message.obj);
				} catch (Exception e) {
					fragment.setListViewData();
					Utils.log(">> errore e: " + e);
					e.printStackTrace();
				}
				break;
			case 2:
				Utils.log(">>>>refreshPullData - get NotifyContentPublication ok - lista vuota");
				//set listview data
				try {
					fragment.setListViewDataVuota();
				} catch (Exception e) {
				}
				break;
			default:
				Utils.log(">>>>refreshPullData - errore get NotifyContentPublication");
				// On error the message text from obj goes to the fragment, and the list is not
				// emptied.
				fragment.networkError((String) message.obj);
				break;
			}
		}
	};

	public void refreshPullListView(List<NewsElem> newData) {
		final int tam = newData.size();
		try {
			// When this runs on the main thread, addToArrayData swaps the list at once, so
			// refreshAdapter below already sees the new contents.
			addToArrayData(newData);
		} catch (Exception e) {
			fragment.setListViewDataVuota();
			Utils.log("refreshPullListView - errore nella lista news: " + e);
			e.printStackTrace();
		}
		boolean listContentComplete;
		// The size is read before enrichment; exactly 20 means another page may exist, and any
		// other count marks the list complete.
		if (tam != 20)
			listContentComplete = true;
		else
			listContentComplete = false;
		//se lista elementi non completa
		fragment.setListContentComplete(listContentComplete);
		fragment.refreshAdapter();
	}

	/**
	 * Synchronized on the instance, so concurrent calls enrich one batch at a time.
	 */
	private synchronized void addToArrayData(List<NewsElem> newData) {
		// Replaces the whole list with the enriched elements and starts each cover download.
		// The list itself is only changed on the main thread, where the adapter reads it.
		final ArrayList<NewsElem> enriched = new ArrayList<NewsElem>();
		for (int i = 0, tam = newData.size(); i < tam; i += 1) {
			NewsElem newsElem = getContactInfo(newData.get(i));
			if (newsElem != null) {
				enriched.add(newsElem);
				// Cover downloads start during enrichment, before the element appears in data.
				newsElem.asyncDownloadCover();
			}
		}
		Runnable replace = new Runnable() {
			@Override
			public void run() {
				synchronized (data) {
					data.clear();
					data.addAll(enriched);
				}
			}
		};
		// Runs directly on the main thread and posts from any other, so the list is only ever
		// cleared and refilled there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			replace.run();
		} else {
			new Handler(Looper.getMainLooper()).post(replace);
		}
	}

	/**
	 * fa la get della pagina di news indicata, senza usare la cache
	 */
	public void addDataList(int numScrollPage) {
		String idUser = AuthenticationProxy.getSimpleUserId(null);
		// Stored for addToNews, which runs when the reply reaches handlerOtherWhatsNew.
		this.numScrollPage = numScrollPage;

		if (idUser != null) {
			GetNotifyContentPublicationTask getNotifyContentPublication = new GetNotifyContentPublicationTask(handlerOtherWhatsNew, fragment.getActivity().getApplicationContext(), idUser);
			getNotifyContentPublication.setNumPag(numScrollPage);
			getNotifyContentPublication.setUseCache(false);
			getNotifyContentPublication.execute();
		}
	}

	/**
	 * This handler is for the aggiungi dati
	 */
	final Handler handlerOtherWhatsNew = new Handler() {
		// Holds only the latest result; each reply overwrites it.
		private boolean listContentComplete = false;

		@Override
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> addDataList - get NotifyContentPublication ok");
				try {
					// Appends to data rather than replacing it, then tells the fragment whether
					// paging should stop.
					listContentComplete = addToNews((ArrayList<NewsElem>) message.obj);
					fragment.setListContentComplete(listContentComplete);
					fragment.refreshAdapterElemAdded();
				} catch (Exception e) {
					fragment.setListViewDataVuota();
					Utils.log(">> addDataList- errore e: " + e);
					e.printStackTrace();
				}
				break;
			// An empty page marks the end of the feed.
			case 2:
				Utils.log(">>>> addDataList - get NotifyContentPublication ok - lista vuota");
				//set listview data
				fragment.setListViewEndData();
				break;
			default:
				Utils.log(">>>> addDataList - errore get NotifyContentPublication");
				Utils.log(">> " + message.obj);
				fragment.networkError((String) message.obj);
				break;
			}
		}
	};

	public boolean addToNews(List<NewsElem> newData) {
		boolean listContentComplete;
		Utils.log("WN: addToNews");
		final int size = newData.size();
		try {
			int i, tam = newData.size();
			for (i = 0; i < tam; i += 1) {
				NewsElem newsElem = getContactInfo(newData.get(i));
				if (newsElem != null) {
					// The overall index is (page − 1) × 20 + i, and any index past 100 ends the
					// loop. E.g. on page 6, i=0 gives 100 and is added, while i=1 gives 101 and
					// stops.
					if (((numScrollPage - 1) * 20) + i <= 100) {
						data.add(newsElem);
					} else
						break;
				}
			}
			// True only when the loop ended early at the cap, leaving i short of size; a full pass
			// gives false.
			listContentComplete = i != size;
		} catch (Exception e) {
			// On failure paging is left open.
			listContentComplete = false;
			Utils.log("errore nella lista news: " + e);
			e.printStackTrace();
		}
		return listContentComplete;
	}
}
