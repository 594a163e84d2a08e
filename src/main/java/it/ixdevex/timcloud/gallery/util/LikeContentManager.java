/*
 * Shows, in a custom dialog, who liked or disliked a content item, and lets the logged-in user add
 * their own like or dislike. The caller passes a Message whose arg1 selects the case: 0 shows
 * msg.obj as a toast, 1 treats msg.obj as the list of users, and any other value shows a one-row
 * placeholder. Tapping a listed user either opens that friend's detail screen or offers to send a
 * friendship request. Both the own-like button and the adapter's listener close the dialog held in
 * the static field, then run a LikeAction or DontLikeAction through the ActionManager singleton.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.actionmanagement.ActionManager;
import it.ixdevex.timcloud.gallery.actionmanagement.DontLikeAction;
import it.ixdevex.timcloud.gallery.actionmanagement.LikeAction;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LikeContentManager {
	
	private static final String TAG = "LikeContentManager";
	
	/**
	 * Only one dialog is tracked at a time. Each call to showLikeUnlikeDialog overwrites this
	 * field. The click listeners read it only when clicked, dismiss it and set it back to null, so
	 * a later click finds null and skips the dismiss.
	 */
	private static AlertDialog dialog;
	
	// mostra il dialog con la lista dei Mi Piace / Non mi piace
	public static void showLikeUnlikeDialog(final Context context, Message msg, final String idContenuto, final String idContainer, final boolean isLike, final boolean isCollection) {

		// arg1 0 means msg.obj is a String message. It is shown as a long toast and no dialog is
		// built.
		if(msg.arg1 == 0){
			Toast.makeText(context.getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
		}
		else{
		       // Assigned only in the arg1 1 branch and left unassigned in the placeholder branch.
		       // It is final so the item-click listener below can capture it.
		       final ArrayList<FeedsElem> data;
			    LayoutInflater inflater = (LayoutInflater) context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflated without a parent because it becomes the dialog's view. Its minimum
		        // width is four fifths of the first value from Utils.getDisplayMeasure, multiplied
		        // before the integer division: 1080 gives 1080*4/5 = 864.
		        View layout = inflater.inflate(R.layout.dialog_friends, null);
		        
		        // setto le dimensioni del dialog custom e lo sfondo  
		        layout.setMinimumWidth((Utils.getDisplayMeasure(context)[0])*4/5);
		        layout.setBackgroundColor(Color.rgb(47, 47, 47));         
				
		        ListView listView = (ListView) layout.findViewById(R.id.listView1);
		        // Starts visible. It is cleared below when the logged-in user is already in the
		        // list or the content id is "0".
		        boolean myLikeVisible = true;
		        if (msg.arg1 == 1) {
		        	// caso lista dei like diversa da vuota
		        	
		        	data = (ArrayList<FeedsElem>) msg.obj;
		        	
		        	// id dell'utente loggato;
					String myId = AuthenticationProxy.getSimpleUserId("");
					
					myLikeVisible = true;
					// se tra gli utenti che hanno messo Like c'e' anche l'utente loggato 
					// non verra' visualizzato il bottone analogo a "questo post"
					for(int i = 0; i < data.size(); i++){
						// Linear scan that stops at the first entry whose user id equals the
						// logged-in id. With ids A, B, me, D it stops at index 2 and hides the
						// own-like button.
						FeedsElem el = data.get(i);
						if(myId.equals(el.getIdUtente())){
							myLikeVisible = false;
							break;
						}
					}
		        	
		            // Handed to FeedDialogAdapter together with the logged-in id. When invoked it
		            // closes the tracked dialog and runs the like or dislike action chosen by
		            // isLike, passing isCollection on to that action.
		            View.OnClickListener listener = new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                        if (dialog != null) {
		                            dialog.dismiss();
		                        }
		                        if (isCollection) {
		                        	if (isLike) {
		            					manageLike(context, idContenuto, idContainer, isCollection);
		            				} else {
		            					manageDontLike(context, idContenuto, idContainer, isCollection);
		            				}
		                        } else {
		                        	if (isLike) {
		            					manageLike(context, idContenuto, idContainer, isCollection);
		            				} else {
		            					manageDontLike(context, idContenuto, idContainer, isCollection);
		            				}
		                        }
		                        // Cleared after the action runs, so the static field no longer
		                        // points at the dismissed dialog.
		                        dialog = null;
		                }
		            };	
		            
		            // preparo l'adapter
		            FeedDialogAdapter adapter = new FeedDialogAdapter(context.getApplicationContext(), data, myId, listener);
			        
			        listView.setAdapter(adapter);
			        
			        // position indexes data directly, so the adapter's rows must follow data's
			        // order. The tapped user's id is looked up among contacts through
			        // DetailMode.getContactFromId.
			        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							final String userId= data.get(position).getIdUtente();
							// verifico se e' un mio amico
							ContactElem currentFriend = DetailMode.getContactFromId(userId);
							// No contact was found, so the user can be invited unless they are the
							// logged-in user. A null logged-in id still allows the invite.
							if(currentFriend == null){
								// non e' un mio amico
								// posso invitarlo se non e' me stesso
								String myId = AuthenticationProxy.getSimpleUserId("");
								if(myId==null || !myId.equals(userId)){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle(context.getString(R.string.invita_title));
									builder.setMessage(data.get(position).getDisplayName()+" "+
											context.getString(R.string.invita_message));
									// The positive button sends the friendship request in an
									// AskFriendshipTask, whose result comes back to the handler
									// below as a Message.
									builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// richiesta di amicizia
											NotificheContactElem contatto = new NotificheContactElem(context.getApplicationContext());
											contatto.setIdUser(userId);
											// handler rispota richiesta amicizia
											Handler handler = new Handler(){
												public void handleMessage(Message msg) {   
													// arg1 1 is success and every other value is an
													// error. An error is shown with msg.obj as its text,
													// or with a default string when msg.obj is null.
													switch(msg.arg1)
													{
													case 1: 
														// richiesta inviata con successo
														Toast.makeText(context.getApplicationContext(), context.getString(R.string.request_send), Toast.LENGTH_LONG).show();
														ContactSingleton.getInstance().setForceUpdateCache(true);
														break;
													default: 
														Utils.log(">>>> invitaHandler ko");
														String msgTxt = (String)msg.obj;
														if (msgTxt == null) {
															msgTxt = context.getString(R.string.notificheactivity_errore_invio_invito);
														}
														AlertDialog.Builder builder = new AlertDialog.Builder(context);
														builder.setTitle(R.string.notificheactivity_errore1_tit)
														.setMessage(msgTxt).
														setNegativeButton(R.string.notificheactivity_errore1_but, null);
														AlertDialog alert = builder.create();
														alert.show();
														break;
													}		
												}  
											};
											// The task and the contact get the application
											// context, while the AlertDialogs use the context
											// passed in.
											AskFriendshipTask task = new AskFriendshipTask(handler, contatto, context.getApplicationContext());
											task.execute();
										}
									});
									builder.setNegativeButton("Annulla", null);
									builder.show();
								}	
							}
							else{
								// vado alla schermata di dettaglio di un amico
								Utils.setCurrentFriend(currentFriend);
								// Known friend: it is stored through Utils.setCurrentFriend before
								// SingleFriendActivity starts. The Intent itself carries no
								// extras.
								Intent intent = new Intent(context, SingleFriendActivity.class);
								context.startActivity(intent);
							}
						}
					});
				} 
		        else{
		        	// caso della lista dei like vuota
		        	// preparo l'adapter
		            CustomDialogAdapter adapter = new CustomDialogAdapter(context.getApplicationContext(), 2);
		            
		            // Placeholder row, reached for any arg1 other than 0 and 1. It has one text
		            // and one image, and the two lists are kept the same length for
		            // setDataAndResources. The text says there are no likes or no dislikes,
		            // according to isLike.
		            List<String> text = new ArrayList<String>();
		            
		            if(isLike)
		            	text.add(context.getString(R.string.list_like_empty));
		            else
		            	text.add(context.getString(R.string.list_dontlike_empty));
		            
		            List<Integer> img = new ArrayList<Integer>();
		            img.add(new Integer(R.drawable.mycloud_avatar_image));
		            
		            adapter.setDataAndResources(text, img);
		            
		            listView.setAdapter(adapter);
		        }
		        // Content id "0" hides the own-like button even when the logged-in user is not in
		        // the list.
		        if ("0".equals(idContenuto)) {
		        	myLikeVisible = false;
		        }
		        LinearLayout myLikeLayout = (LinearLayout) layout.findViewById(R.id.my_like_layout);
		    	Button button = (Button) layout.findViewById(R.id.button1);	   
		    	// When hidden, my_like_layout keeps whatever visibility the layout file gives it.
		    	if(myLikeVisible){
		    		myLikeLayout.setVisibility(View.VISIBLE);

					// A default thumbnail is set first and replaced by the profile user's avatar
					// when MediaPlayerSingleton has a profile user.
					ImageView imageView = (ImageView) layout.findViewById(R.id.imageView1);
					imageView.setImageResource(R.drawable.perme_thumb);
					FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
					if(user!=null)
			         imageView.setImageBitmap(user.getAvatar_cover());
					
		    		// The button's background and label follow isLike.
		    		if(isLike){
		    			button.setBackgroundResource(R.drawable.btn_list_like);
			    		button.setText(context.getString(R.string.detail_ilike));
		    		}
		    		else{
		    			button.setBackgroundResource(R.drawable.btn_list_dontlike);
			    		button.setText(context.getString(R.string.detail_notlike));
		    		}
				}
		    	
		    	// setto la view
		    	LinearLayout lineLayout = (LinearLayout) layout.findViewById(R.id.lineLayout);
		    	lineLayout.setVisibility(View.VISIBLE);
		    	TextView titleView = (TextView) layout.findViewById(R.id.textView1);
		    	titleView.setVisibility(View.VISIBLE);
		    	
		        AlertDialog.Builder builder;
		        // The Builder constructor that takes a theme, and THEME_HOLO_DARK, exist only from
		        // Honeycomb on. Older devices get the plain builder; newer ones get the dark theme
		        // and a 14dp button text.
		        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
		            // dispositivi precedenti a Honeycomb
		            builder = new AlertDialog.Builder(context);
		        } else {
		            // da Honeycomb in poi: tema scuro
		            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		        }     

		        // create the Dialog 
		        builder.setView(layout);
		        
		        // The title follows isLike and is set on the view before the dialog is shown.
		        if (isLike) {
		        	String title = context.getString(R.string.friend_list_like_title);
					titleView.setText(title);
				} else {
					String title = context.getString(R.string.friend_list_notlike_title);
					titleView.setText(title);
				}
		        
		        // The shown dialog is stored in the static field that both click listeners
		        // dismiss.
		        dialog = builder.show();		
		        
		        // Works like the adapter's listener: it reads the static dialog at click time,
		        // dismisses it, runs the action and clears the field.
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                    if (dialog != null) {
		                        dialog.dismiss();
		                    }
		                    if (isCollection) {
		                    	if (isLike) {
		        					manageLike(context, idContenuto, idContainer, isCollection);
		        				} else {
		        					manageDontLike(context, idContenuto, idContainer, isCollection);
		        				}
		                    } else {
		                    	if (isLike) {
		        					manageLike(context, idContenuto, idContainer, isCollection);
		        				} else {
		        					manageDontLike(context, idContenuto, idContainer, isCollection);
		        				}
		                    }
		                    dialog = null;
		            }
		        });
		}
	}
	
	/**
	 * Builds a DontLikeAction for the content and container and hands it to the ActionManager
	 * singleton. If the manager throws NoTwoOrMoreActionsExceptions, the message is logged under
	 * TAG and shown through ActionManager.showError.
	 */
	private static void manageDontLike(Context context, String idContenuto, String idContainer, boolean isCollection) {
		// esegue l'azione di non mi piace
		ActionManager manager = ActionManager.getInstance();
		DontLikeAction dontLikeAction = new DontLikeAction(context, idContenuto, idContainer, isCollection);
		try {
			manager.executeAction(dontLikeAction);
		} catch (NoTwoOrMoreActionsExceptions e) {
			Utils.logError(TAG, e.getMessage(), e);
			ActionManager.showError(context, e.getMessage());
		}
	}

	/**
	 * Same flow as manageDontLike, but with a LikeAction. Only that exception type is caught; any
	 * other propagates to the click listener that called it.
	 */
	private static void manageLike(Context context, String idContenuto, String idContainer, boolean isCollection) {
		// esegue l'azione di mi piace
		ActionManager manager = ActionManager.getInstance();
		LikeAction likeAction = new LikeAction(context, idContenuto, idContainer, isCollection);
		try {
			manager.executeAction(likeAction);
		} catch (NoTwoOrMoreActionsExceptions e) {
			Utils.logError(TAG, e.getMessage(), e);
			ActionManager.showError(context, e.getMessage());
		}
	}

}
