package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.InvitaTask;
import it.ixdevex.timcloud.task.RevokeFriendTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class NotificheActivity extends ActionBarActivity {

	
	private boolean visible;
	/**
	 * Only one progress dialog is tracked. Each new action replaces the reference, and every
	 * result handler dismisses whatever it points to.
	 */
	private ProgressDialog loading = null;
	
	private final static int PICK_CONTACT = 101;
	
	
	
	/**
	 * Invite and accept both send an AskFriendshipTask. They differ only in the handler that gets
	 * the result.
	 */
	private NotificheContactElem.OnInvitaListener invita = new NotificheContactElem.OnInvitaListener() {
			
			public void onButtonClick(NotificheContactElem el) {
				
				Utils.log(">> Todo - invita user:" + el.getIdUser());				
				loading = ProgressDialog.show(NotificheActivity.this, "", getString(R.string.notificheactivity_loading), true);
				AskFriendshipTask task = new AskFriendshipTask(invitaHandler, el, getApplicationContext());
				task.execute();
				
				
			}
		};
		
	private NotificheContactElem.OnAccettaListener accetta = new NotificheContactElem.OnAccettaListener() {
			
			public void onButtonClick(NotificheContactElem el) {
				
				Utils.log(">> Todo - accetta user:" + el.getIdUser());
				loading = ProgressDialog.show(NotificheActivity.this, "", getString(R.string.notificheactivity_accettazione), true);
				AskFriendshipTask task = new AskFriendshipTask(accettaHandler, el, getApplicationContext());
				task.execute();
				
			}
		};	
			
			
	/**
	 * Refuse sends a RevokeFriendTask. rifiutaHandler updates the state when the result arrives.
	 */
	private NotificheContactElem.OnRifiutaListener rifiuta = new NotificheContactElem.OnRifiutaListener() {
		
		public void onButtonClick(NotificheContactElem el) {
			
			
			loading = ProgressDialog.show(NotificheActivity.this, "", getString(R.string.notificheactivity_loading), true);
			RevokeFriendTask task = new RevokeFriendTask(rifiutaHandler, el, getApplicationContext());
			task.execute();
			
			
		}
	};		
				
	
	private NotificheContactElem.OnIgnoraListener ignora = new NotificheContactElem.OnIgnoraListener() {
		
		public void onButtonClick(NotificheContactElem el) {

			Utils.log(">> Todo - ignora user:" + el.getIdUser());	
			// The state is cleared as well as the ignored flag. This keeps the element out of
			// every section even if it is still in the list.
			el.setIgnored(true);
			el.setStato("");
			ContactSingleton.getInstance().setIgnored(el.getPhoneNr(), true);
			// The element is removed from the notifications and its cached contact is deleted
			// before the layout is rebuilt.
			ContactSingleton.getInstance().removeNotifica(el);
			ContactSingleton.getInstance().deleteCacheContact(el.getPhoneNr());
			setupLayout();
		}
	};	
			
	private Handler invitaHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			Utils.log("invita handler:"+message);
			if ( loading != null && loading.isShowing())
				loading.dismiss();
			
			// arg1 == 1 means success, and obj must then be the NotificheContactElem. Any other
			// value means failure, and obj must be a String message or null.
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> invitaHandler ok");
				((NotificheContactElem)message.obj).setStato("P");
				Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG).show();
				break;
			default:
				Utils.log(">>>> invitaHandler ko");
				final String msgTxt = (String)message.obj;
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	buildErrorMessage(msgTxt); 
			        }
			    });
				
				break;
			}
			
			
			// Rebuilds the sections on both success and failure, then marks the shared cache for
			// refresh.
			setupLayout();
			ContactSingleton.getInstance().setForceUpdateCache(true);
		}
		
		private void buildErrorMessage(String msgTxt ) {
			
			
			// A null message falls back to a generic invite error text.
			if ( msgTxt == null )
				msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
    		AlertDialog.Builder builder = new AlertDialog.Builder(NotificheActivity.this);
    		builder.setTitle(R.string.notificheactivity_errore1_tit)
    		       .setMessage(msgTxt)
    		       .setCancelable(true)
    		       .setNegativeButton(R.string.notificheactivity_errore1_but, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	};
	
	
	private Handler accettaHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			Utils.log("accetta handler:"+message);
			if ( loading != null && loading.isShowing())
				loading.dismiss();
			
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> accettaHandler ok");
				((NotificheContactElem)message.obj).setStato("A");
				break;
			default:
				Utils.log(">>>> accettaHandler ko");
				final String msgTxt = (String)message.obj;
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	buildErrorMessage(msgTxt); 
			        }
			    });
				
				break;
			}
			
			
			setupLayout();
			ContactSingleton.getInstance().setForceUpdateCache(true);
		}
		
		private void buildErrorMessage(String msgTxt ) {
			
			// A null message falls back to the accept error text.
			if ( msgTxt == null )
				msgTxt = getString(R.string.notificheactivity_errore2_txt);
			
    		AlertDialog.Builder builder = new AlertDialog.Builder(NotificheActivity.this);
    		builder.setTitle(R.string.notificheactivity_errore2_tit)
    		       .setMessage(msgTxt)
    		       .setCancelable(true)
    		       .setNegativeButton(R.string.notificheactivity_errore2_but, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	};
		
	
	private Handler rifiutaHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			Utils.log("rifiutaHandler handler:"+message);
			if ( loading != null && loading.isShowing())
				loading.dismiss();
			
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> rifiutaHandler ok");
				((NotificheContactElem)message.obj).setStato("R");
				break;
			default:
				Utils.log(">>>> rifiutaHandler ko");
				final String msgTxt = (String)message.obj;
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	buildErrorMessage(msgTxt); 
			        }
			    });
				
				break;
			}
			
			
			setupLayout();
			ContactSingleton.getInstance().setForceUpdateCache(true);
		}
		
		private void buildErrorMessage(String msgTxt ) {
			
			// A null message falls back to the refuse error text.
			if ( msgTxt == null )
				msgTxt = getString(R.string.notificheactivity_errore3_txt);
			
    		AlertDialog.Builder builder = new AlertDialog.Builder(NotificheActivity.this);
    		builder.setTitle(R.string.notificheactivity_errore3_tit)
    		       .setMessage(msgTxt)
    		       .setCancelable(true)
    		       .setNegativeButton(R.string.notificheactivity_errore3_but, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	};	
		
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log("NotificheActivity - onCreate");
		
		visible = true;
		setContentView(R.layout.notifiche_activity);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		// The progress dialog is dismissed here so it is not left attached to a window that is
		// going away.
		if (loading != null && loading.isShowing())
			loading.dismiss();
		Utils.log("NotificheActivity onPause");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		Utils.log("NotificheActivity onResume");
		setupLayout();
		
		// Cancels whatever notification was posted under this id, since the user is now looking at
		// the notifications.
		int notificationId = 10002;
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.log("NotificheActivity onDestroy");
		
		unbindDrawables(findViewById(R.id.linearLayout1));
		System.gc();

	}	
	
	/**
	 * Recursively clears background drawable callbacks and removes all children. Drawables then
	 * keep no reference to these views after destroy.
	 */
	private void unbindDrawables(View view) {
		
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		((ViewGroup) view).removeAllViewsInLayout();
		}
	}	
	
	
	private void setupLayout() {

		Utils.log("NotificheActivity - setupLayout");
		
		try {
			// Does nothing while paused. onResume rebuilds the layout once the activity is shown
			// again.
			if (visible) {
	
				final LinearLayout machContacts = (LinearLayout) findViewById(R.id.machContacts);
				final LinearLayout richesteContacts = (LinearLayout) findViewById(R.id.richesteContacts);
				final LinearLayout invitatiContacts = (LinearLayout) findViewById(R.id.invitatiContacts);
				
				final LinearLayout machContactsH = (LinearLayout) findViewById(R.id.machContactsH);
				final LinearLayout richesteContactsH = (LinearLayout) findViewById(R.id.richesteContactsH);
				final LinearLayout invitatiContactsH = (LinearLayout) findViewById(R.id.invitatiContactsH);
				
				
				// All three sections are emptied and their headers hidden first. A header is shown
				// again only when at least one element lands in its section.
				machContacts.removeAllViewsInLayout();
				richesteContacts.removeAllViewsInLayout();
				invitatiContacts.removeAllViewsInLayout();
				
				
				machContactsH.setVisibility(View.GONE);
				richesteContactsH.setVisibility(View.GONE);
				invitatiContactsH.setVisibility(View.GONE);
				
				loading = ProgressDialog.show(this, "", getString(R.string.friendsactivity_updating_friends), true);
				
				Thread notificheThread = new Thread(new Runnable() {
					public void run() {
						
						// The notification list is read off the main thread. Views may only be
						// touched on the main looper, so the rest is posted there.
						final ContactSingleton dataRes = ContactSingleton.getInstance();
						final ArrayList<NotificheContactElem> notifiche = dataRes.getNotichiche();
						
					    Handler h = new Handler(Looper.getMainLooper());
					    h.post(new Runnable() {
					        @Override
					        public void run() {

								if ( loading != null && loading.isShowing())
									loading.dismiss();
			        			
			        			Utils.log("nr tot notifiche:"+notifiche.size());
			        			
			        			// The list is copied before the loop so it can be walked even if
			        			// the shared list is changed while the views are rebuilt.
			        			ArrayList<NotificheContactElem> currArray = new ArrayList<NotificheContactElem>(notifiche);
			        	    	for ( NotificheContactElem el:currArray) {
			        	    		
			        	    		Utils.log("add notifica:"+el.getStato() + " parent: "+el.getParent());
			        	    		
			
			        	    		// A view can have only one parent, so each element is detached
			        	    		// from its old section before it is added again. Otherwise
			        	    		// addView would throw.
			        	    		if ( el.getParent() != null ) {
			        	    			LinearLayout v = (LinearLayout)el.getParent();
			        	    			v.removeView(el);
			        	    		}
			        	    		
			        	    		// The state picks the section, ignoring case. "R" goes to
			        	    		// machContacts unless ignored, "P" goes to invitatiContacts
			        	    		// and "Q" goes to richiesteContacts. Null, empty or any other
			        	    		// state leaves the element out of every section, but its
			        	    		// listeners are still set below.
			        	    		String stato = el.getStato();
			        	    		if ( stato != null && stato.equalsIgnoreCase("R") ) {
			        	    			
			        	    			if (!el.isIgnored() ) {
			        	    				
					        	    		if ( machContactsH.getVisibility() == View.GONE )
					        	    			machContactsH.setVisibility(View.VISIBLE);
					        	    		
					        	    		machContacts.addView(el);
					        	    		Utils.log(">> added potenziale amico:"+el.getNome());
					        	    		try {
					        	    			ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
					        	    			el.setNew(false);
					        	    		}
					        	    		catch (Exception e) {
					        	    			e.printStackTrace();	
					        	    		}
			        	    			}
			        	    			else {
			        	    				Utils.log(">> ignored:"+el.getNome());
			        	    			}
					        	    }
			        	    		else if ( stato != null && stato.equalsIgnoreCase("P") ) {
			        	    			
			        	    			if ( invitatiContactsH.getVisibility() == View.GONE )
			        	    				invitatiContactsH.setVisibility(View.VISIBLE);
			        	    			
			        	    			invitatiContacts.addView(el);
			        	    			Utils.log(">> added invitato:"+el.getNome());
			        	    			try {
			        	    				ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
			        	    				el.setNew(false);
			        	    			}
			        	    			catch (Exception e) {
			        	    				e.printStackTrace();	
			        	    			}
			        	    		}
			        	    		else if ( stato != null && stato.equalsIgnoreCase("Q") ) {
			        	    			
			        	    			if ( richesteContactsH.getVisibility() == View.GONE )
			        	    				richesteContactsH.setVisibility(View.VISIBLE);
			        	    			
			        	    			richesteContacts.addView(el);
			        	    			Utils.log(">> added richiesta amicizia:"+el.getNome());
			        	    			try {
			        	    				ContactSingleton.getInstance().updateCachedContactNewNotif(el.getIdUser(), el.getPhoneNr(), "N", el.getStato(), true);
			        	    				el.setNew(false);
			        	    			}
			        	    			catch (Exception e) {
			        	    				e.printStackTrace();	
			        	    			}
			        	    		}
			        	    		
			
			        				
			        	    		el.setAccetta(accetta);
			        	    		el.setIgnora(ignora);
			        	    		el.setInvita(invita);
			        	    		el.setRifiuta(rifiuta);
			        	    	}
			        	    	
			        			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayout1);
			        			mainLayout.postInvalidate();
			        			
			        			return;
					        }
					    });
					}
				});
				notificheThread.start();
				
			}
		}
		catch (Exception e ) {
			e.printStackTrace();
		}

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
			super.onActivityResult(requestCode, resultCode, data);
			
			// A null intent means the contact pick returned nothing, so nothing is done.
			if (requestCode == PICK_CONTACT && data != null) {
				
				Utils.log("user returned:"+data.getData());
				
				Cursor c = null;
			    try {
			            c = getContentResolver().query(data.getData(), null, null, null, null);
			            
			            
			            if (c != null && c.moveToFirst()) {
			                String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

			                String phonenum = null;
			                
			                // Phone rows are queried only when the contact reports at least one
			                // number.
			                int phoneCount = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			                if (phoneCount > 0) {
			                    // now retrieve that phone
			                    Cursor phones = null;
			                    try {
			                        phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
			                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" =?",
			                                new String[] { contactId },
			                                null);
			                        
			                        if (phones != null && phones.moveToFirst()) {
			                            do {
			                            	
			                            	String tmpNr = phones.getString(phones
			                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			                            	
			                            	int tmpVal = -1;
			                            	try {
					                            Utils.logz(">>>> converto in int:"+tmpNr.substring(7));
					                            // Only the part after the first 7 characters must
					                            // parse as a non-negative int. "+39 333 1234567"
					                            // gives " 1234567", which is accepted.
					                            // "333-123-4567" gives "-4567", which parses to
					                            // -4567 and fails the tmpVal > -1 test. Numbers of 7
					                            // characters or fewer, or with more than 10 digits
					                            // left over, throw and are skipped.
					                            tmpVal = Integer.parseInt(tmpNr.substring(7).trim());                            		
					                            Utils.logz(">>>> nr valido");
			                            	}
			                            	catch ( Exception e1) {
			                            		Utils.logz(">>>> nr non valido, skip del nr: ");
			                            	}
			                            	
			                            	
			                            	Utils.logz(">>>> tmpNr"+tmpNr);
			                            	Utils.logz(">>>> phonenum"+phonenum);
			                            	Utils.logz(">>>> tmpVal"+tmpVal);
			                            	Utils.logz(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			                            	
			                            	//il primo con un prefisso valido
			                            	if ( phonenum == null && tmpVal > -1 ) {
			                            		phonenum = tmpNr;
			                            		Utils.logz(">>>> phonenum"+phonenum);
			                            	}
			                            } while (phones.moveToNext());
			                        }
			                    }
			                    finally {
			                        if (phones != null) {
			                            phones.close();
			                        }
			                    }
			                }
			                
			                // No acceptable number was found, so a message is shown and no invite
			                // is sent.
			                if ( phonenum != null ) {
								if ( phonenum != null && phonenum.length() > 7 ) {
									loading = ProgressDialog.show(NotificheActivity.this, "", getString(R.string.friendsactivity_invio_invito), true);
									// The invite result goes to invitaHandler, so it is handled
									// the same way as an invite from the list.
									InvitaTask login = new InvitaTask(invitaHandler, phonenum, getApplicationContext());
									login.execute();
								}
								else {
									
					        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					        		builder.setTitle(R.string.friendsactivity_msg3_tit)
					        		       .setMessage(R.string.friendsactivity_msg3_txt)
					        		       .setCancelable(true)
					        		       .setNegativeButton(R.string.friendsactivity_msg3_but, new DialogInterface.OnClickListener() {
					        		           public void onClick(DialogInterface dialog, int id) {
					        		                dialog.cancel();
					        		           }
					        		       });
					        		AlertDialog alert = builder.create();
					        		alert.show();		
								}
			                }
			                else {
				        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				        		builder.setTitle(R.string.friendsactivity_msg4_tit)
				        		       .setMessage(R.string.friendsactivity_msg4_txt)
				        		       .setCancelable(true)
				        		       .setNegativeButton(R.string.friendsactivity_msg4_but, new DialogInterface.OnClickListener() {
				        		           public void onClick(DialogInterface dialog, int id) {
				        		                dialog.cancel();
				        		           }
				        		       });
				        		AlertDialog alert = builder.create();
				        		alert.show();		
			                }
			                
			            }
			    } 
			    finally {
			            // Both cursors are closed in finally blocks, so they are released even
			            // when reading a row throws.
			            if (c != null) {
			                c.close();
			            }
			    }			
				
			}
			
	}

}
