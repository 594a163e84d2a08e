/*
 * Holds the news list shown by a what's-new fragment and fills it from a paged background task
 * whose results come back as messages on three handlers. initData asks for page one into handler,
 * refreshPullData asks for page one without cache into handlerRefreshPull, and addDataList asks
 * for a later page into handlerOtherWhatsNew. Each received entry gets a contact name and photo
 * before it goes into the shared data list. The fragment is then told whether more pages exist and
 * asked to redraw. setContext must be called before any of this, because every path calls into the
 * fragment.
 */
package it.ixdevex.timcloud.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.fragment.WhatsNewFragment;
import it.ixdevex.timcloud.task.GetNotifyContentPublicationTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

public final class NewsSingleton {
	// singleton
	private volatile static NewsSingleton instance = null;
	private WhatsNewFragment fragment; 
	/**
	 * Maps a phone number to a contact id; createData takes it from the fragment when setContext
	 * passed null.
	 */
	private IContactService remoteService; 
	
	/**
	 * Page number of the last addDataList request; addToNews uses it to compute each item's
	 * overall position.
	 */
	private int numScrollPage; 
	
	private ArrayList<NewsElem> data = new ArrayList<NewsElem>();
	/**
	 * Set false when initData starts a load and true once createData runs; the first-page handler
	 * uses it to choose between refreshing in place and rebuilding.
	 */
	private boolean adapterAlreadyCreated = false;
	
	/**
	 * call this method in order to clear the array list
	 */
	public void clearData() {
		// Swaps in a new list instead of clearing, so a reference obtained earlier from getData
		// still holds the old entries.
		synchronized (data) {
			data = new ArrayList<NewsElem>();	
        }	
	}
	
	
	/**
	 * Returns the live list, not a copy; addToArrayData and addToNews change it in place.
	 */
	public ArrayList<NewsElem> getData() {
		return data;
	}


	public static NewsSingleton getInstance() {
		if (instance == null) {
			synchronized (NewsSingleton.class) {
			instance = new NewsSingleton();
			}
		}
		return instance;
	}
	
	private NewsSingleton() {
		
	}
	
    /**
     * Must run before any load, since task callbacks and contact lookups go through the fragment's
     * activity.
     */
    public void setContext(WhatsNewFragment context, IContactService remoteService) {
		this.fragment = context;
		this.remoteService = remoteService;
	}
	
	public void initData() {
		Utils.log("WN: initData");
		synchronized (data) {
			data = new ArrayList<NewsElem>();	
        }	
		
    	// With no user id no task starts, so the list stays empty and no handler callback follows.
    	String idUser = AuthenticationProxy.getSimpleUserId(null);
		if (idUser != null) {
			// Reset so the first successful reply is built through createData and not treated as a
			// refresh.
			adapterAlreadyCreated = false;
			GetNotifyContentPublicationTask getContactList = new GetNotifyContentPublicationTask(handler, fragment.getActivity().getApplicationContext(), idUser);
			getContactList.setNumPag(1);
			getContactList.execute();
		} 
    }
     
    
	/**
	 * Enriches entries on a worker thread because getContactInfo queries the contact provider and
	 * the remote service; the fragment redraw is then posted back to the main looper.
	 */
	public void createData(final List<NewsElem> newData) {
		Utils.log("WN: createData");
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
				try {
					adapterAlreadyCreated = true;
					if (remoteService == null) {
						remoteService = fragment.getRemoteService();
					}
					
					int countOrig = newData.size();
					
					addToArrayData(newData);
					
					// Fewer than 20 items marks the list complete, so a reply of 13 items stops
					// further paging while one of 20 keeps it open.
					if (countOrig < 20) {
						Utils.log("WN: setListContentComplete = true");
						fragment.setListContentComplete(true);
					} else {
						fragment.setListContentComplete(false);
					}
					
						        
				} catch (Exception e) {
					Utils.log("errore nella lista news: "+e);
					e.printStackTrace();
				}	        	
		    	// Posted even after a failure, so the fragment always redraws with whatever data
		    	// holds.
		    	Handler mainHandler = new Handler(Looper.getMainLooper());
		    	mainHandler.post(new Runnable() {
					@Override
					public void run() {
						fragment.setListViewData();
					}
		    	});
		    }
		});  
		thread.start();
	}
	
	
    /**
     * Falls back to the raw number when the name is blank, replaces it with the device contact's
     * display name when the remote service maps the number to a contact, and sets a photo URL from
     * the sender id. Returns the same object; any exception leaves the entry partly filled.
     */
    private NewsElem getContactInfo(NewsElem elem) {
        Cursor phones = null;    	
        String nrTel = elem.getContatto();
        
        Utils.log("query per:"+nrTel);
        
        String currName = elem.getNomeCognome();
        if (currName.trim().length() == 0) {
        	elem.setNomeCognome(nrTel);
        }
        

		String idContact = "";
		
    	try {
			// A RemoteException here skips the contact query and both photo steps.
			idContact = remoteService.getIdContact(nrTel);
			Utils.log(">> remoteService.getIdContact(nrTel): "+idContact);
            phones = fragment.getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.PHOTO_ID},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
                    new String[] {idContact}, null);
            
            if (phones != null && phones.moveToFirst()) {
	            elem.setNomeCognome(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
			}
    		
    		String photoUrlContact = DetailMode.getPhotoUrlFromId(elem.getIdUtenteMitt());
	    	elem.setPhotoContattoUrl(photoUrlContact);
        	
		    // For type F events, a sender photo that differs from the computed URL replaces it and
		    // is also stored in the contact cache under the sender id.
		    if (elem.getTipoEvento().toUpperCase() != null && elem.getTipoEvento().toUpperCase().equals("F")) {
		    	if (elem.getFotoUtente() != null && !photoUrlContact.equals(elem.getFotoUtente())) {
		    		elem.setPhotoContattoUrl(elem.getFotoUtente());
		    		ContactSingleton.getInstance().updateDataById(elem.getIdUtenteMitt(),elem.getFotoUtente());
		    	}
		   	}
		    
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	} catch (Exception e1) {
    		
    	} finally {
    		// Closes the cursor on success and on every caught exception.
    		if (phones != null) {
            	phones.close();
    		}
    	}
    	return elem;
    }

    /*******************************************************/
    final Handler handler = new Handler() {
        // Handles the first-page reply: arg1 1 is success, 2 is an empty list, anything else is an
        // error.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 1: // OK
            	Utils.log("WN: get NotifyContentPublication ok");
            	try {            	
            		// arg2 2 is ignored, arg2 1 after createData has run refreshes in place, and
            		// any other success rebuilds through createData.
            		if (msg.arg2 == 2) {
            			Utils.log("WN: FROM_CACHE_AND_DOWNLOAD -> Non faccio nulla");
            		} else if (msg.arg2 == 1 && adapterAlreadyCreated) {
            			Utils.log("WN: FROM_DOWNLOAD && adapterAlreadyCreated -> refreshPullListView");
        	        	refreshPullListView((ArrayList<NewsElem>)msg.obj);            			
            		} else {
            			Utils.log("WN: FROM_DOWNLOAD-> createData");
        	        	createData((ArrayList<NewsElem>)msg.obj);
            		}
				} catch (Exception e) {
					// A failure while dispatching shows the empty state.
					fragment.setListViewDataVuota();
	                Utils.log(">> errore e: "+e);
	                e.printStackTrace();
				}
                break;
                
            case 2: // list Vuota
            	Utils.log(">>>> get NotifyContentPublication ok - lista vuota"); 
            	fragment.setListViewDataVuota();
                break;            
            default: // ko
            	Utils.log(">>>> errore get NotifyContentPublication"); 
                Utils.log(">> "+msg.obj);
                fragment.setListViewDataVuota();
            }
        }
    };
    
    final Handler handlerRefreshPull = new Handler() {
        // Handles pull-to-refresh replies; an error passes the text in obj to the fragment's
        // network-error display.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 1: // OK
            	Utils.log(">>>>refreshPullData -  get NotifyContentPublication ok");
            	try {           
	            	refreshPullListView((ArrayList<NewsElem>)msg.obj);
				} catch (Exception e) {
					// On failure the fragment redraws with whatever data still holds.
					fragment.setListViewData();
                    Utils.log(">> errore e: "+e);
                    e.printStackTrace();
				}
                break;
                
            case 2: // list Vuota
            	Utils.log(">>>>refreshPullData - get NotifyContentPublication ok - lista vuota"); 
            	try {           
            		fragment.setListViewDataVuota();
            	} catch (Exception e) {
            		
            	}
                break;            
            default: // ko
            	Utils.log(">>>>refreshPullData - errore get NotifyContentPublication"); 
            	fragment.networkError((String)msg.obj);
            }
        }
    };
	
	public void refreshPullData() {
		fragment.getActivity().getSharedPreferences("timcloud_prefs",Context.MODE_PRIVATE); 
    	String idUser = AuthenticationProxy.getSimpleUserId(null);
    	
		if (idUser != null) {
			try {
				GetNotifyContentPublicationTask getContactList = new GetNotifyContentPublicationTask(handlerRefreshPull, fragment.getActivity().getApplicationContext(), idUser);
				// Disables the task's cache for this request and starts again from page one.
				getContactList.setUseCache(false); 
				getContactList.setNumPag(1);
				getContactList.execute();
			} catch (Exception e) {}
		} 
	}


	/**
	 * Replaces data on the calling thread, which is the main thread when a handler calls it. Here
	 * exactly 20 items keeps paging open; a reply of 13 marks the list complete.
	 */
	public void refreshPullListView(final List<NewsElem> newData) {
    	int countOrig = newData.size();
    	
    	try {
    		addToArrayData(newData);
		} catch (Exception e) {
			fragment.setListViewDataVuota();
			Utils.log("refreshPullListView - errore nella lista news: "+e);
			e.printStackTrace();
		}	    
    	if (countOrig == 20) {
    		fragment.setListContentComplete(false) ;
    	} else {
    		fragment.setListContentComplete(true);
    	}
    	fragment.refreshAdapter();
	}

    /**
     * Clears and refills data in order; null entries are dropped and each kept entry starts its
     * cover download.
     */
    private synchronized void addToArrayData(List<NewsElem> newData) {
    	data.clear();
    	final int size = newData.size();
    	NewsElem news;
    	for (int i = 0; i < size; i++) { 
    		news = getContactInfo(newData.get(i)); 
    		if (news != null) {
    			data.add(news);
    			news.asyncDownloadCover();
    		}
    	}
    }
    
	public void addDataList(int numScrollPage) {
		fragment.getActivity().getSharedPreferences("timcloud_prefs",Context.MODE_PRIVATE); 
    	String idUser = AuthenticationProxy.getSimpleUserId(null);
    	// Stored before the request starts so addToNews can compute offsets when the reply
    	// arrives.
    	this.numScrollPage = numScrollPage;
		
		if (idUser != null) {
			GetNotifyContentPublicationTask getContactList = new GetNotifyContentPublicationTask(handlerOtherWhatsNew, fragment.getActivity().getApplicationContext(), idUser);
			getContactList.setNumPag(numScrollPage);
			getContactList.setUseCache(false);
			getContactList.execute();
		} 
	}
	
    final Handler handlerOtherWhatsNew = new Handler() {
    	private boolean listContentComplete = false;
    	
        // Handles later-page replies: success appends through addToNews, an empty reply tells the
        // fragment the end was reached, and errors show a network error.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 1: // OK
            	Utils.log(">>>> addDataList - get NotifyContentPublication ok");
            	try {            	
            		listContentComplete = addToNews((ArrayList<NewsElem>)msg.obj);	            	
	            	fragment.setListContentComplete(listContentComplete) ;
	            	fragment.refreshAdapterElemAdded();
           		} catch (Exception e) {
           			fragment.setListViewDataVuota();
                    Utils.log(">> addDataList- errore e: "+e);
                    e.printStackTrace();
           		}
                break;
                
            case 2: // list Vuota
            	Utils.log(">>>> addDataList - get NotifyContentPublication ok - lista vuota"); 
	            fragment.setListViewEndData();
                break;            
            default: // ko
            	Utils.log(">>>> addDataList - errore get NotifyContentPublication"); 
                Utils.log(">> "+msg.obj);
                fragment.networkError((String)msg.obj);
            }
        }
    };
    
    /**
     * Appends enriched entries and returns true when the 100-item cap cut the page short. With
     * numScrollPage 6 the first item has offset 100 and is added, and the second has offset 101
     * and stops the loop.
     */
    public boolean addToNews(List<NewsElem> newData) {
    	Utils.log("WN: addToNews");
    	int offset = 0;
    	int index = 0;
    	boolean listContentComplete = false;
    	NewsElem news;
    	boolean result = false;
    	
    	int size = newData.size();
    	try {
	    	for (; index < size; index++) { 
	    		news = getContactInfo(newData.get(index)); 
	    		if (news != null) {
	    			offset = ((numScrollPage-1)*20) + index;
	    			// stop once the overall news limit is exceeded
	    			if (offset >  100) {
	    				break;
	    			}
	    			news.getTipoEvento();
	    			data.add(news);
	    			news.asyncDownloadCover();
	    		}
	    	}
	    	// index only falls short of size after the break, so true means the cap was reached;
	    	// an exception makes the method return false.
	    	if (index != size) {
	    		listContentComplete = true;
	    	} else {
	    		listContentComplete = false;
	    	}
	    	result = listContentComplete;
		} catch (Exception e) {
			Utils.log("errore nella lista news: "+e);
			e.printStackTrace();
		}	    
    	return result;
    }
    
}
