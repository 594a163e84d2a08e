/*
 * Shows one user's status, with its text, photo, time and like and not-like counts taken from the
 * launching Intent, and refreshes both counts in the background through GetFeedsTask. Tapping
 * either count fetches that side's voter list and opens a dialog listing the voters, where the
 * current user can cast a vote through LikeNotLikeTask. Tapping a voter opens SingleFriendActivity
 * for a known contact, or offers to send a friendship request through AskFriendshipTask. Every
 * task replies through a Handler created on the main thread, and all these handlers share the
 * likeCount, nolikeCount, loading and alert fields.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewUserStatusActivity extends ActionBarActivity {
	
	private ImageView imageUserPhoto;
	
	private TextView textContacName, textTimeAgo, textDescStatus, textLikeNum, textNolikeNum;
		
	/**
	 * Holds only the most recently shown progress dialog, because each new request overwrites it;
	 * a handler dismisses whichever dialog is current when its reply arrives.
	 */
	private ProgressDialog loading;
	
	/**
	 * Id of the user whose status is shown; it goes to every GetFeedsTask and LikeNotLikeTask in
	 * this class, while voter taps use their own local id.
	 */
	private String userId;
	
	/**
	 * Conta dei like
	 */
	private int likeCount;
	
	/**
	 * Conta dei not like
	 */
	private int nolikeCount;
	
	/**
	 * The voter-list dialog currently on screen; the vote listeners read it so they can close the
	 * list before sending a vote.
	 */
	private AlertDialog alert;
	
	
	/**
	 * Binds the views, fills them from the Intent extras, starts both count refreshes and installs
	 * the two tap flows, which differ only in the feed flag, vote flag, strings and button style.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_news_user_status);
		
		imageUserPhoto = (ImageView)findViewById(R.id.contact_photo);
		textContacName = (TextView)findViewById(R.id.contact_name);
		textTimeAgo = (TextView)findViewById(R.id.time_ago);
		textDescStatus = (TextView)findViewById(R.id.status_description);
		textLikeNum = (TextView)findViewById(R.id.like_text);
		textNolikeNum = (TextView)findViewById(R.id.nolike_text);
		// A missing count extra defaults to 0, so the labels show 0 until a refresh reply arrives.
		userId = getIntent().getStringExtra("userId");
		likeCount = getIntent().getIntExtra("likeCount", 0);
		nolikeCount = getIntent().getIntExtra("nolikeCount", 0);
		
		// The photo arrives parcelled inside the Intent; a missing extra gives a null bitmap and
		// an empty image view.
		Bitmap userPhoto = (Bitmap)getIntent().getParcelableExtra("userPhoto");
		String contactName = getIntent().getStringExtra("contactName");
		String timeAgo = getIntent().getStringExtra("timeAgo");
		String descStatus = getIntent().getStringExtra("descStatus");
		
		imageUserPhoto.setImageBitmap(userPhoto);
		textContacName.setText(contactName);
		textTimeAgo.setText(timeAgo);
		textDescStatus.setText(descStatus);
		textLikeNum.setText(Integer.toString(likeCount));
		textNolikeNum.setText(Integer.toString(nolikeCount));
		
		// The background is replaced only when the extra is present and non-null; otherwise the
		// layout keeps its own background.
		Bitmap backgroungImage = null;
		if(getIntent().hasExtra("backgroudImage"))
			backgroungImage = (Bitmap) getIntent().getParcelableExtra("backgroudImage");
		
		if(backgroungImage!=null){
			LinearLayout ll_main = (LinearLayout) findViewById(R.id.ll_main);
			ll_main.setBackgroundDrawable(new BitmapDrawable(backgroungImage));
		}
		
		// Both calls start asynchronous tasks, and their replies may arrive in either order; each
		// reply overwrites only its own count.
		getNotLikeCount();
		getLikeCount();
			
		// Tapping the like count fetches the like voters (flag "Y") and builds the dialog only
		// once the reply arrives.
		textLikeNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hndler Manager
	    		Handler hLike = new Handler(){
	    			// Created inside onClick on the main thread, so replies run on the UI thread;
	    			// arg1 0 means failure with a String in obj, 1 means a voter list in obj, and
	    			// any other value shows the empty-list placeholder.
	    			public void handleMessage (Message msg){
	    				loading.dismiss();
	    				if(msg.arg1 == 0){
	    					Toast toast = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    				else{
	    					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							    	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.dialog_friends, null);
							// The dialog is at least four fifths of the first value from
							// getDisplayMeasure; for example, 1080 gives 1080*4/5 = 864.
							layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0]*4/5);
							layout.setBackgroundColor(Color.rgb(47, 47, 47));
							
							ListView lv = (ListView)layout.findViewById(R.id.listView1);
							
							// Stays true unless the current user's id is among the voters; when
							// the reply has no voter list it stays true too, so the vote row is
							// offered.
							boolean myLikeVisible = true;
							if(msg.arg1 == 1){
								final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
								getSharedPreferences("timcloud_prefs", 0);
					        	// myId is compared against every voter's id; the first match stops
					        	// the scan.
					        	String myId = AuthenticationProxy.getSimpleUserId("");
					        	for(int i=0; i<data.size(); i++){
									FeedsElem el = data.get(i);
									if(myId.equals(el.getIdUtente())){
										myLikeVisible = false;
										break;
									}
								}
								
								// Handed to FeedDialogAdapter; when triggered it closes the list,
								// shows a progress dialog and sends a like vote (flag true) for
								// the status owner.
								View.OnClickListener listener = new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
											if(alert!=null)
												alert.dismiss();
											// Handler Manager
								    		Handler hLike = new Handler(){
								    			public void handleMessage (Message msg){
								    				if(loading!=null)
								    					loading.dismiss();
								    				
								    				if(msg.arg1 == 0){
								    					AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
								    		            builder.setTitle("Attenzione").setMessage((String)msg.obj)
								    		            .setPositiveButton("Ok", null);
								    		            builder.show();
								    				}
								    				else{
								    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG);
								    					toast.show();
								    					
								    					// arg1 1 adds a like, 2 removes one, and any other
								    					// nonzero value moves a vote from not-like to like;
								    					// for example, likeCount 4 and nolikeCount 2 with
								    					// arg1 3 become 5 and 1.
								    					if(msg.arg1==1){
								    						textLikeNum.setText(Integer.toString(likeCount+1));
								    						likeCount=likeCount+1;
								    					}
								    					else if(msg.arg1==2){
								    						textLikeNum.setText(Integer.toString(likeCount-1));
								    						likeCount=likeCount-1;
								    					}
								    					else{
								    						textLikeNum.setText(Integer.toString(likeCount+1));
								    						textNolikeNum.setText(Integer.toString(nolikeCount-1));
								    						likeCount=likeCount+1;
								    						nolikeCount=nolikeCount-1;
								    					}
								    				}
								    			}
								    		};
								    		// Shown before the task starts, so that the reply
								    		// handler has a dialog to dismiss.
								    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
								    		LikeNotLikeTask task = new LikeNotLikeTask(hLike, getApplicationContext(), userId, true);
								    		task.execute();
									}
								};
								
								FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);
								lv.setAdapter(adapter);
								
							    // Each row maps by position to the FeedsElem list given to the
							    // adapter.
							    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										// This local userId is the tapped voter's id and shadows
										// the field that holds the status owner's id.
										final String userId = data.get(position).getIdUtente();
										// A null result means the voter is not among the user's
										// contacts, so an invitation is offered instead of the
										// friend page.
										ContactElem currentFriend = DetailMode.getContactFromId(userId);
										if(currentFriend == null){
											getSharedPreferences("timcloud_prefs", 0);
								        	String myId = AuthenticationProxy.getSimpleUserId("");
								        	// Tapping your own row does nothing; the invitation is
								        	// offered only for someone else or when no own id is
								        	// available.
								        	if(myId==null || !myId.equals(userId)){
												AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
												builder.setTitle(getString(R.string.invita_title));
												builder.setMessage(data.get(position).getDisplayName() + " " +getString(R.string.invita_message));
												
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The friendship request carries only the voter's
														// id, set on a new NotificheContactElem.
														NotificheContactElem contatto = new NotificheContactElem(getApplicationContext());
														contatto.setIdUser(userId);
														Handler handler = new Handler(){
															public void handleMessage (Message message){
																if(loading!=null)
																	loading.dismiss();
										
																// arg1 1 means the request was sent; any other value
																// is treated as a failure.
																switch (message.arg1) {
																	case 1:
																		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG);
																		toast.show();
																		// Marks the contact cache for a forced refresh so
																		// that the new request is reflected the next time
																		// contacts load.
																		ContactSingleton.getInstance().setForceUpdateCache(true);
																		break;
																	default:
																		Utils.log(">>>> invitaHandler ko");
																		String msgTxt = (String)message.obj;
																		// Falls back to a generic error text when the task
																		// gave no message.
																		if (msgTxt == null) {
																			msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
																		}
																		AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
																		builder.setTitle(R.string.notificheactivity_errore1_tit)
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																		AlertDialog alert1 = builder.create();
																		alert1.show();
																		break;
																}
															}
										  				 };
										  				 
										  				// Replaces loading with this request's progress
										  				// dialog; the handler above dismisses it.
										  				loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, "", getString(R.string.operation_loading));
									    	
										  				AskFriendshipTask task = new AskFriendshipTask(handler, contatto, getApplicationContext());
										  				task.execute();
					
													}
												});
												
												builder.setNegativeButton("Annulla", null);
												
												builder.show();
								        	}
										}
										else{
											// Stores the contact where SingleFriendActivity reads
											// it before that activity is started.
											Utils.setCurrentFriend(currentFriend);
											Intent i = new Intent(WhatsNewUserStatusActivity.this, SingleFriendActivity.class);
											startActivity(i);
										}
							        }
							    });
							}
							else{
							
								// ADAPTER
								CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
		    					// The placeholder adapter gets one text and one image at matching
		    					// positions: the empty-list message and the default avatar.
		    					List<String> text = new ArrayList<String>();
		    					text.add(getString(R.string.list_like_empty));
		    					List<Integer> img = new ArrayList<Integer>();
		    					img.add(new Integer(R.drawable.mycloud_avatar_image));
		    					adapter.setDataAndResources(text, img);
		    					
		    					lv.setAdapter(adapter);
							}
			    			
			    			// The my-vote row and its button come from the same inflated layout as
			    			// the list.
			    			LinearLayout l1 = (LinearLayout)layout.findViewById(R.id.my_like_layout);
			    			Button b = (Button)layout.findViewById(R.id.button1);
							
							// LIKE
							if(myLikeVisible){
								// Shows the row inviting the current user to vote; it starts with
								// a stock thumbnail that is replaced by the profile avatar when a
								// profile user exists.
								l1.setVisibility(LinearLayout.VISIBLE);
								ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
								iv.setImageResource(R.drawable.perme_thumb);
								
								FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
								if (user != null) {
				    				iv.setImageBitmap(user.getAvatar_cover());
				    			} 
								
								// The like path restyles the button but keeps the text defined in
								// the layout.
								b.setBackgroundResource(R.drawable.btn_list_like);
							}
							
							// The separator line and title are hidden by default in dialog_friends
							// and are switched on for this dialog.
							LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
							ll.setVisibility(LinearLayout.VISIBLE);
							
							TextView tv = (TextView)layout.findViewById(R.id.textView1);
							tv.setVisibility(TextView.VISIBLE);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
						    builder.setView(layout);
				            tv.setText(getString(R.string.friend_list_like_title));
						    
							// Stored in the field so that the row listener above and the button
							// below can close this dialog.
							alert = builder.show();
							
							// The button listener is attached whether or not the my-vote row was
							// made visible.
							b.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            	
					            	// The list is closed before the vote request so that the
					            	// progress dialog is the only dialog showing.
					            	alert.dismiss();
									// Handler Manager
						    		Handler hLike = new Handler(){
						    			public void handleMessage (Message msg){
						    				if(loading!=null)
						    					loading.dismiss();
						    				
						    				if(msg.arg1 == 0){
						    					AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
						    		            builder.setTitle("Attenzione").setMessage((String)msg.obj)
						    		            .setPositiveButton("Ok", null);
						    		            builder.show();
						    				}
						    				else{
						    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG);
						    					toast.show();
						    					
						    					// Same count rules as the row listener: 1 adds a
						    					// like, 2 removes one, and any other nonzero value
						    					// shifts a vote from not-like to like.
						    					if(msg.arg1==1){
						    						textLikeNum.setText(Integer.toString(likeCount+1));
						    						likeCount=likeCount+1;
						    					}
						    					else if(msg.arg1==2){
						    						textLikeNum.setText(Integer.toString(likeCount-1));
						    						likeCount=likeCount-1;
						    					}
						    					else{
						    						textLikeNum.setText(Integer.toString(likeCount+1));
						    						textNolikeNum.setText(Integer.toString(nolikeCount-1));
						    						likeCount=likeCount+1;
						    						nolikeCount=nolikeCount-1;
						    					}
						    				}
						    			}
						    		};
						    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
						    		// The true flag makes this a like vote on the status owner's
						    		// id.
						    		LikeNotLikeTask task = new LikeNotLikeTask(hLike, getApplicationContext(), userId, true);
						    		task.execute();
					            }
							});
	    				}
	    			}
	    		};
	    		// The progress dialog stays up until hLike dismisses it when the voter list
	    		// arrives.
	    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
	    		// The "Y" flag asks for the like voters; the not-like flow below passes "N".
	    		GetFeedsTask task = new GetFeedsTask(hLike, getApplicationContext(), userId, "Y");
	    		task.execute();	
			}
		});
		
		
		
		// Mirrors the like flow for not-like votes: the feed flag is "N", the vote flag is false,
		// and the strings and button style differ.
		textNolikeNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hndler Manager
	    		Handler hNoLike = new Handler(){
	    			// Same arg1 meanings as the like flow: 0 shows the error text, 1 builds the
	    			// voter list, and other values show the empty placeholder.
	    			public void handleMessage (Message msg){
	    				loading.dismiss();
	    				if(msg.arg1 == 0){
	    					Toast toast = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG);
	    					toast.show();
	    				}
	    				else{
	    					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							    	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.dialog_friends, null);
							// Same width rule as the like dialog, four fifths of the first display
							// measure.
							layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0]*4/5);
							layout.setBackgroundColor(Color.rgb(47, 47, 47));
							
							ListView lv = (ListView)layout.findViewById(R.id.listView1);

							// False when the current user already appears among the not-like
							// voters.
							boolean myLikeVisible = true;
							if(msg.arg1 == 1){
								final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
								getSharedPreferences("timcloud_prefs", 0);
					        	String myId = AuthenticationProxy.getSimpleUserId("");
					        	for(int i=0; i<data.size(); i++){
									FeedsElem el = data.get(i);
									if(myId.equals(el.getIdUtente())){
										myLikeVisible = false;
										break;
									}
								}
								
								// Row-level vote trigger for this dialog; it closes the list and
								// sends a not-like vote (flag false).
								View.OnClickListener listener = new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										if(alert!=null)
											alert.dismiss();
										// Handler Manager
							    		Handler hNoLike = new Handler(){
							    			public void handleMessage (Message msg){
							    				if(loading!=null)
							    					loading.dismiss();
							    				
							    				if(msg.arg1 == 0){
							    					AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
							    		            builder.setTitle("Attenzione").setMessage((String)msg.obj)
							    		            .setPositiveButton("Ok", null);
							    		            builder.show();
							    				}
							    				else{
							    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG);
							    					toast.show();
							    					
							    					// arg1 1 adds a not-like, 2 removes one, and any
							    					// other nonzero value moves a vote from like to
							    					// not-like; for example, likeCount 4 and nolikeCount
							    					// 2 with arg1 3 become 3 and 3.
							    					if(msg.arg1==1){
							    						textNolikeNum.setText(Integer.toString(nolikeCount+1));
							    						nolikeCount=nolikeCount+1;
							    					}
							    					else if(msg.arg1==2){
							    						textNolikeNum.setText(Integer.toString(nolikeCount-1));
							    						nolikeCount=nolikeCount-1;
							    					}
							    					else{
							    						textLikeNum.setText(Integer.toString(likeCount-1));
							    						textNolikeNum.setText(Integer.toString(nolikeCount+1));
							    						nolikeCount=nolikeCount+1;
							    						likeCount=likeCount-1;
							    					}
							    				}
							    			}
							    		};
							    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
							    		// The false flag makes this a not-like vote on the status
							    		// owner's id.
							    		LikeNotLikeTask task = new LikeNotLikeTask(hNoLike, getApplicationContext(), userId, false);
							    		task.execute();
									}
								};
								
								FeedDialogAdapter adapter = new FeedDialogAdapter(getApplicationContext(), data, myId, listener);
								lv.setAdapter(adapter);
								
							    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							        @Override
							        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							        	
							        	// Shadows the field: this is the tapped voter's id, used
							        	// for the lookup and the invitation.
							        	final String userId = data.get(position).getIdUtente();
							        	ContactElem currentFriend = DetailMode.getContactFromId(userId);
							        	if(currentFriend == null){
							        		
							        		getSharedPreferences("timcloud_prefs", 0);
								        	String myId = AuthenticationProxy.getSimpleUserId("");
								        	// As in the like dialog, your own row opens nothing.
								        	if(myId==null || !myId.equals(userId)){
								        	
									        	AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
												builder.setTitle(getString(R.string.invita_title));
												builder.setMessage(data.get(position).getDisplayName() + " " +getString(R.string.invita_message));
												
												builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
													@Override
													public void onClick(DialogInterface dialog, int which) {
														NotificheContactElem contatto = new NotificheContactElem(getApplicationContext());
														contatto.setIdUser(userId);
														Handler handler = new Handler(){
															public void handleMessage (Message message){
																if(loading!=null)
																	loading.dismiss();
										
																switch (message.arg1) {
																	case 1:
																		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.request_send), Toast.LENGTH_LONG);
																		toast.show();
																		// Forces a contact cache refresh after a request has
																		// been sent.
																		ContactSingleton.getInstance().setForceUpdateCache(true);
																		break;
																	default:
																		Utils.log(">>>> invitaHandler ko");
																		String msgTxt = (String)message.obj;
																		if (msgTxt == null) {
																			msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
																		}
																		AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
																		builder.setTitle(R.string.notificheactivity_errore1_tit)
																			.setMessage(msgTxt)
																			.setNegativeButton(R.string.notificheactivity_errore1_but, null);
																		AlertDialog alert1 = builder.create();
																		alert1.show();
																		break;
																}
															}
										  				 };
										  				 
										  				loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, "", getString(R.string.operation_loading));
									    	
										  				AskFriendshipTask task = new AskFriendshipTask(handler, contatto, getApplicationContext());
										  				task.execute();
					
													}
												});
												
												builder.setNegativeButton("Annulla", null);
												
												builder.show();
								        	}
							        	}
							        	else{
							        		Utils.setCurrentFriend(currentFriend);
											Intent i = new Intent(WhatsNewUserStatusActivity.this, SingleFriendActivity.class);
											startActivity(i);
							        	}
								        	
							        }
							    });
							}
							else{
								// ADAPTER
								CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
		    					// The placeholder uses the not-like empty message with the same
		    					// default avatar.
		    					List<String> text = new ArrayList<String>();
		    					text.add(getString(R.string.list_dontlike_empty));
		    					List<Integer> img = new ArrayList<Integer>();
		    					img.add(new Integer(R.drawable.mycloud_avatar_image));
		    					adapter.setDataAndResources(text, img);
		    					lv.setAdapter(adapter);
							}
				    		
							LinearLayout l1 = (LinearLayout)layout.findViewById(R.id.my_like_layout);
			    			Button b = (Button)layout.findViewById(R.id.button1);
							
							// DONT LIKE
							if(myLikeVisible){
								// Offered only when the current user is not already a not-like
								// voter.
								l1.setVisibility(LinearLayout.VISIBLE);
								ImageView iv = (ImageView)layout.findViewById(R.id.imageView1);
								iv.setImageResource(R.drawable.perme_thumb);
								
								FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
								if (user != null) {
				    				iv.setImageBitmap(user.getAvatar_cover());
				    			} 
								
								// Unlike the like path, this button is also relabelled, but only
								// when the my-vote row is shown.
								b.setBackgroundResource(R.drawable.btn_list_dontlike);
								b.setText(getString(R.string.detail_notlike));
							}
			    			
							LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
							ll.setVisibility(LinearLayout.VISIBLE);
							
							TextView tv = (TextView)layout.findViewById(R.id.textView1);
							tv.setVisibility(TextView.VISIBLE);
							
						    AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
						    builder.setView(layout);
				            // The title is set after the builder takes the layout; this still
				            // works because the builder keeps a reference to the same view.
				            tv.setText(getString(R.string.friend_list_notlike_title));
						    
							// Kept in the field so that the vote listeners can dismiss it.
							alert = builder.show();
							
							b.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					            	
					            	// The list is closed before the vote request is sent.
					            	alert.dismiss();

					            	// Handler Manager
						    		Handler hNoLike = new Handler(){
						    			public void handleMessage (Message msg){
						    				if(loading!=null)
						    					loading.dismiss();
						    				
						    				if(msg.arg1 == 0){
						    					AlertDialog.Builder builder = new AlertDialog.Builder(WhatsNewUserStatusActivity.this);
						    		            builder.setTitle("Attenzione").setMessage((String)msg.obj)
						    		            .setPositiveButton("Ok", null);
						    		            builder.show();
						    				}
						    				else{
						    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG);
						    					toast.show();
						    					
						    					// Same rules as the not-like row listener: 1 adds a
						    					// not-like, 2 removes one, and other nonzero values
						    					// move a like to not-like.
						    					if(msg.arg1==1){
						    						textNolikeNum.setText(Integer.toString(nolikeCount+1));
						    						nolikeCount=nolikeCount+1;
						    					}
						    					else if(msg.arg1==2){
						    						textNolikeNum.setText(Integer.toString(nolikeCount-1));
						    						nolikeCount=nolikeCount-1;
						    					}
						    					else{
						    						textLikeNum.setText(Integer.toString(likeCount-1));
						    						textNolikeNum.setText(Integer.toString(nolikeCount+1));
						    						nolikeCount=nolikeCount+1;
						    						likeCount=likeCount-1;
						    					}
						    				}
						    			}
						    		};
						    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
						    		LikeNotLikeTask task = new LikeNotLikeTask(hNoLike, getApplicationContext(), userId, false);
						    		task.execute();
					            }
							});
	    					
	    				}
	    			}
	    		};
	    		// The progress dialog covers the voter-list fetch and is dismissed by hNoLike.
	    		loading = ProgressDialog.show(WhatsNewUserStatusActivity.this, null, getString(R.string.operation_loading));
	    		// The "N" flag fetches the not-like voters for the status owner.
	    		GetFeedsTask task = new GetFeedsTask(hNoLike, getApplicationContext(), userId, "N");
	    		task.execute();
				
			}
		});
	}
	
	
	/**
	 * Replaces the like count from the Intent with the size of the fetched like-voter list; no
	 * progress dialog is shown.
	 */
	private void getLikeCount(){
		
		// Hndler Manager
		Handler h = new Handler(){
			public void handleMessage (Message msg){
				// A failed reply (0) or any value other than 1 leaves the current count and label
				// untouched.
				if(msg.arg1 == 0){

				}
				else{
					if(msg.arg1 == 1){
						final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
						// The label and likeCount both take the fetched size, and later vote
						// results count from that field.
						likeCount = data.size();
						textLikeNum.setText(Integer.toString(likeCount));
					}
				}
			}
		};
		GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), userId, "Y");
		task.execute();
	}
	
	
	/**
	 * Same refresh as getLikeCount but for not-like voters, using the "N" flag.
	 */
	private void getNotLikeCount(){
		// Hndler Manager
		Handler h = new Handler(){
			public void handleMessage (Message msg){
				// Failure and other codes are ignored, so the previous not-like count stays on
				// screen.
				if(msg.arg1 == 0){

				}
				else{
					if(msg.arg1 == 1){
						final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>)msg.obj;
						// The label and nolikeCount both take the fetched size, and later vote
						// results count from that field.
						nolikeCount = data.size();
						textNolikeNum.setText(Integer.toString(nolikeCount));
					}
				}
			}
		};
		GetFeedsTask task = new GetFeedsTask(h, getApplicationContext(), userId, "N");
		task.execute();	
	}
	
	/**
	 * Runs after onCreate, which is when the action bar helper can show the home button.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Only logs when the activity object is finalized before passing on to the superclass.
	 */
	@Override
    protected void finalize() throws Throwable {
		Utils.log("WhatsNewUserStatusActivity finalize()");
		super.finalize();
	}
	
	/**
	 * Sets the action bar title to the app name each time the options menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBarHelper().setTitle(getResources().getString(R.string.app_name));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	/**
	 * Always returns false, so no menu item is handled here, including the home button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	/**
	 * Asks for a 32-bit RGBA window surface once the window is attached.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
}
