/*
 * Shows a five-row settings list: TIM password registration, the Facebook account, the Twitter
 * account, media sync, and media import. The adapter rebuilds the Facebook and Twitter clients
 * from stored sessions each time those rows are drawn. The click handler reads the same fields to
 * choose between a logout confirmation and a login flow. Login results arrive through a Facebook
 * auth listener and a Twitter dialog listener, which redraw the list and hide the loading circle
 * shown when login began. Logout clears the stored session, cookies and a preference flag, then
 * redraws. Import opens a media-type picker unless the user is inactive.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.twitter.android.TwitterApp;
import com.twitter.android.TwitterSession;

import it.ixdevex.timcloud.ExtendedActivityWithBar;
import it.ixdevex.timcloud.MediaImportActivity;
import it.ixdevex.timcloud.MediaSynchroActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RegisterActivity;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {
	
	/**
	 * Set in onCreateView, and the login callbacks and refresh find the list through it, so they
	 * depend on the view having been created.
	 */
	View mView;
	
	/**
	 * Replaced by PrefAdapter.getView whenever row 1 is drawn, with the stored session restored,
	 * so a click on that row reads a client that matches what the row shows.
	 */
	Facebook mFacebook;
	/**
	 * Replaced whenever row 2 is drawn, and set to null after a Twitter logout until the next
	 * redraw rebuilds it.
	 */
	TwitterApp mTwitter;
	/**
	 * Kept as a single instance so each Facebook login can remove it and add it again, and
	 * onDestroy can unregister it.
	 */
	private final PrefsAuthListener mFbAuthListener = new PrefsAuthListener();
	
	/**
	 * Both callbacks check getActivity for null because the fragment may have been detached by the
	 * time the Twitter flow finishes.
	 */
	private final TwitterApp.TwDialogListener mTwLoginDialogListener =
            new TwitterApp.TwDialogListener() {
                public void onComplete(String value) {
                    
                    Utils.log("Twitter login ok:You have logged in! ");
                    
                    // Redrawing makes row 2 check the access token again, so it shows the username
                    // instead of the add-account text.
                    ListView listView = (ListView) mView.findViewById(R.id.listView1);
                    listView.invalidateViews();
                    
                    ExtendedActivityWithBar act = (ExtendedActivityWithBar) getActivity();
                    if (act != null)
                        act.dismissLoading();
                }

                public void onError(String value) {
                	
                	Utils.log("Twitter Login Failed: " + value);
                	ExtendedActivityWithBar act = (ExtendedActivityWithBar) getActivity();
                	if (act != null)
                		act.dismissLoading();
                }
            };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// SessionEvents keeps its listeners at class level (its methods are called statically), so
		// without this the listener would outlive the fragment.
		SessionEvents.removeAuthListener(mFbAuthListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.group, null);
		
		LinearLayout parentLayout = (LinearLayout) mView.findViewById(R.id.groupLayout);
		parentLayout.setBackgroundResource(R.drawable.friends_bg_gradient);
		
		// The layout's empty-list text is hidden because this list always has rows.
		TextView emptyTextView = (TextView) mView.findViewById(R.id.textView1);
		emptyTextView.setVisibility(View.GONE);
		
		final ListView listView = (ListView) mView.findViewById(R.id.listView1);
		PrefAdapter adapter = new PrefAdapter();
		listView.setAdapter(adapter);
		
		// Mode 0 is a private preferences file. The logout handlers remove the facebook_check and
		// twitter_check flags from it.
		final SharedPreferences appPrefs = 
                this.getActivity().getSharedPreferences("timcloud_prefs", 0);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
                // Positions follow the row order that PrefAdapter.getView uses, 0 to 4.
                if(position == 0) {
                	Intent intent = new Intent(getActivity(), RegisterActivity.class);
                	intent.putExtra("fromSettings", true);
                    startActivity(intent);
                }
                else if(position == 1) {
                	// mFacebook was built and restored when this row was drawn, so a valid session
                	// means a stored Facebook login exists.
                	if (mFacebook.isSessionValid()) {
			        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		                builder.setTitle(R.string.prefs_facebook_logout)
		                       .setMessage(R.string.prefs_facebook_logout_confirm)
		                       .setCancelable(true)
		                       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int id) {
		                           }
		                       })
		                       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int id) {
		                               
		                        	   // The default stays "false" if logout throws, and the local
		                        	   // cleanup below runs either way.
		                        	   String logoutResult = "false";
		                        	   try {
		                        		   logoutResult = mFacebook.logout(
		                                		getActivity().getApplicationContext());
		                        		   
		                        	   } 
		                        	   catch (MalformedURLException e) {
		                        		   Utils.log("MalformedURLException on Facebook logout");
		                        		   e.printStackTrace();
		                        	   } 
		                        	   catch (IOException e) {
		                        		   Utils.log("IOException on Facebook logout");
		                        		   e.printStackTrace();
		                        	   }
		                        	   
		                        	   // Stored session, preference flag and cookies are cleared
		                        	   // even when the remote logout call failed.
		                        	   Utils.log("Facebook logoutResult = " + logoutResult);
		                        	   
		                        	   // Facebook cancellazione sessioni
		                        	   SessionStore.clear(getActivity().getApplicationContext());
		                        	   
		                        	   // gestione SharedPreferences
		                        	   SharedPreferences.Editor editor = appPrefs.edit();
		                        	   editor.remove("facebook_check");
		                        	   editor.commit(); 
		                        	   
		                        	   // refresh della listView
		                        	   listView.invalidateViews();
		                        	   
		                        	   // cancellazione cookies
		                        	   Util.clearCookies(getActivity().getApplicationContext());
		                        	   
		                           }
		                       });
		                AlertDialog alert = builder.create();
		                alert.show();
			        }
			        else {
			        	// Each login attempt builds a new client; the screen's one listener is
			        	// registered once. Success or failure hides the loading circle shown just below.
			        	mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			            // Removing before adding keeps repeated login attempts from registering
			            // the same listener twice.
			            SessionEvents.removeAuthListener(mFbAuthListener);
			            SessionEvents.addAuthListener(mFbAuthListener);
			            FbLoginAction login = new FbLoginAction();
			            login.init(getActivity(), mFacebook, true);
			            
			            // visualizza la loading-circle
			            ((ExtendedActivityWithBar)getActivity()).showLoading();
			            
			        }
                }
                else if(position == 2) {
                	// mTwitter was built when row 2 was drawn, so this reflects the token stored
                	// at that time.
                	if (mTwitter.hasAccessToken()) {
	                	
	                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                    builder.setTitle(R.string.prefs_twitter_logout)
	                           .setMessage(R.string.prefs_twitter_logout_confirm)
	                           .setCancelable(true)
	                           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int id) {
	                               }
	                           })
	                           .setPositiveButton("Si", new DialogInterface.OnClickListener() {
	                               public void onClick(DialogInterface dialog, int id) {
	                         	       
	                          		   // Resetting the stored token makes the next hasAccessToken
	                          		   // call in getView return false, so row 2 shows the
	                          		   // add-account text.
	                          		   TwitterSession twitterSession = new TwitterSession(getActivity());
	                          		   twitterSession.resetAccessToken();
	                          		   
	                          		   // cancellazione cookies
	                          		   Util.clearCookies(getActivity().getApplicationContext());
	                          		   
	                          		   // gestione SharedPreferences
	                          		   SharedPreferences.Editor editor = appPrefs.edit();
			                     	   editor.remove("twitter_check");
			                     	   editor.commit(); 
	                          		   
	                          		   // Rebuilt by getView for row 2 during the invalidateViews
	                          		   // call below.
	                          		   mTwitter = null;
	                          		   
	                          		   // refresh della listView
	                          		  listView.invalidateViews();

	                               }
	                           });
	                    AlertDialog alert = builder.create();
	                    alert.show();
	                }
	                else {
	                	mTwitter = new TwitterApp(getActivity());
	                	// The listener is attached before authorize so the result reaches
	                	// mTwLoginDialogListener, which hides the loading circle.
	                	mTwitter.setListener(mTwLoginDialogListener);
	                	mTwitter.authorize();
	                	
	                	// visualizza la loading-circle
	                	((ExtendedActivityWithBar)getActivity()).showLoading();
	                }
                }
                else if (position == 3) {
                	Intent intent = new Intent(getActivity(), MediaSynchroActivity.class);
                	startActivity(intent);
                }
                else if (position == 4) {
                	// check if the user state is inactive
                	if(FbUser.isUserInInactiveState()) {
            			// For inactive users a blocking dialog is shown and import is not started.
            			Utils.log( "UserState",
            					"SettingsFragment - non e' consentito avviare l'import, utente disattivo" );
            			InactiveUserStateDialogsManager dialogManager = 
            				new InactiveUserStateDialogsManager(getActivity());
            			dialogManager.showDialogForBlocking();
            		}
                	else {
                		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService( 
                				Context.LAYOUT_INFLATER_SERVICE);                     
	                	final View layout = mInflater.inflate(R.layout.dialog_friends, null);  
	                	// Minimum width is four fifths of the first value from getDisplayMeasure.
	                	// Because of integer math with the multiply first, 1080 gives 4320 / 5 =
	                	// 864.
	                	layout.setMinimumWidth( Utils.getDisplayMeasure(
	       					getActivity().getApplicationContext())[0] * 4/5);
	       		   		layout.setBackgroundColor(Color.rgb(47, 47, 47));
	       		   		
	                	// Names and icons are parallel lists in the same order (music, photo,
	                	// video). The click handler below maps these indexes to media types.
	                	List<String> nameList = new ArrayList<String>();
	                	nameList.add(getString(R.string.home_music_title));
	                	nameList.add(getString(R.string.home_foto_title)); 
	                	nameList.add(getString(R.string.home_video_title));
	                	
	                	List<Integer> imageList = new ArrayList<Integer>();
	                	imageList.add(R.drawable.rn_music_icn);
	                	imageList.add(R.drawable.rn_foto_icn); 
	                	imageList.add(R.drawable.rn_video_icn);
	                	      	
	                	CustomDialogAdapter cAdapter = new CustomDialogAdapter(
	                			getActivity().getApplicationContext(),
	                			2);
	                	cAdapter.setDataAndResources(nameList, imageList);
	                	ListView list = (ListView) layout.findViewById(R.id.listView1);
	                	list.setAdapter(cAdapter);
	                	
	                	// visualizza la lineLayout
	                	LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
	                	// The header line and title text are hidden in the dialog_friends layout
	                	// and turned on for this dialog only.
	                	ll.setVisibility(View.VISIBLE);
	                	
	                	// visualizza la textView
	                	TextView tv = (TextView)layout.findViewById(R.id.textView1);
	                	tv.setVisibility(View.VISIBLE);
	                	tv.setText("Importa i contenuti del telefono");
	                	
	                	// creazione alertDialog
	       				final AlertDialog dialog = new CustomAlertDialog.Builder(
	       						getActivity(), android.R.style.Theme_Panel).create();
	       				dialog.setView(layout);
	       				dialog.show();
	       				
	       				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	       					public void onItemClick(AdapterView<?> parent, View view,
	       							int which, long id) {
	       						
	       						// The picker is dismissed before the import screen starts, so it
	       						// is not left open behind it.
	       						dialog.dismiss();
	       						
	       						// tipo media: 2 musica, 0 foto, 1 video
	       						Intent i = new Intent(getActivity(), MediaImportActivity.class);
	       						// The list order differs from the type codes, so the position is
	       						// translated instead of passed directly. For example, tapping the
	       						// first row (music) sends type 2.
	       						if (which == 0) {
	       							i.putExtra("type", 2);
	       						}
	       						else if (which == 1) {
	       							i.putExtra("type", 0);
	       						}
	       						else if (which == 2) {
	       							i.putExtra("type", 1);
	       						}
	       						// A position outside 0–2 would start the import screen with no
	       						// type extra, but the adapter has exactly three rows.
	       						startActivity(i);
	       					}
	       					
	       				});
                	}
                }
            }
        });
        
		return mView;
	}

	/**
	 * Redraws every visible row, which makes the adapter reload the account states. It does
	 * nothing if called before onCreateView or if the list is not found.
	 */
	public void refresh() {
		if (mView != null) {
			ListView listView = (ListView) mView.findViewById(R.id.listView1);
	    	if (listView != null) 
	    		listView.invalidateViews();
		}
	}
	
	/**
	 * Declared as an inner class so it can reach mView and getActivity. It is registered at each
	 * Facebook login and removed in onDestroy.
	 */
	class PrefsAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
            
             Utils.log("Facebook login ok:You have logged in! ");
             
             ListView listView = (ListView) mView.findViewById(R.id.listView1);
             // Redrawing rebuilds mFacebook in getView from the now-stored session, so row 1
             // switches to the logged-in text.
             listView.invalidateViews();
                        
             ExtendedActivityWithBar act = (ExtendedActivityWithBar) getActivity();
             if (act != null)
            	 act.dismissLoading();
        }

        public void onAuthFail(String error) {
        	 Utils.log("Facebook Login Failed: " + error);
        	ExtendedActivityWithBar act = (ExtendedActivityWithBar) getActivity();
        	if (act != null)
        		act.dismissLoading();
        }
    }
	
	/**
	 * A fixed list with no backing items. getView writes the text for each position, and as a side
	 * effect rows 1 and 2 replace mFacebook and mTwitter.
	 */
	private class PrefAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Must match the positions 0–4 handled in the click listener.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every row because the click handler works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are. Every position sets both texts, so no stale
			// text from another row remains.
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService( 
                        Context.LAYOUT_INFLATER_SERVICE);

                convertView = mInflater.inflate(R.layout.single_pref_line, null);
			}
            
            TextView title = (TextView) convertView.findViewById(R.id.textView1);
            TextView subtitle = (TextView) convertView.findViewById(R.id.textView2);
            
            if (position == 0) {
            	title.setText("Password TIM");
            	subtitle.setText("Imposta o modifica la password per accedere a tutti i servizi TIM");
            }
            else if (position == 1) {
            	title.setText("FACEBOOK");
            	// A new client is built on every draw and filled from SessionStore, so after a
            	// logout clears the store the row shows the add-account text.
            	mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            	SessionStore.restore(mFacebook, getActivity().getApplicationContext());
            	if (mFacebook.isSessionValid()) {
            		
            		// The user object cached in MediaPlayerSingleton gives the name without a
            		// network call.
            		FbUser user = MediaPlayerSingleton.getInstance().getUser();
            		
            		if (user != null) {
            			subtitle.setText(user.getName());
            		}
            		else {
            			// recovery nome utente 
            			Thread t = new Thread(new Runnable() {
    						
    						// Requests for "me" and "me/feed" run off the UI thread because
    						// Android forbids network calls on the main thread. The result is
    						// cached for later draws.
    						public void run() {
    							
    							FbUser fb_user;
    							try {
									fb_user = new FbUser(getActivity(),
											mFacebook.request("me"), mFacebook.request("me/feed"));
									MediaPlayerSingleton.getInstance().setUser(fb_user);
									
    							} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}                                     			
    						}
    					});
            			t.start();
            			// Placeholder summary shown until a later redraw of row 1 finds the cached
            			// user and shows the name.
            			subtitle.setText(getString(R.string.prefs_facebook_logout_summary));
            		}
            		
            	}
            	else {
            		subtitle.setText("Aggiungi il tuo account Facebook");
            	}
            }
            else if (position == 2) {
            	title.setText("TWITTER");
            	// The application context is enough here because only the stored token and
            	// username are read.
            	mTwitter = new TwitterApp(getActivity().getApplicationContext());
            	if (mTwitter.hasAccessToken()) {
            		subtitle.setText(mTwitter.getUsername());
            	}
            	else {
            		subtitle.setText("Aggiungi il tuo account Twitter");
            	}
            }
            else if (position == 3) {
            	title.setText(getString(R.string.setting_synchro_title).toUpperCase());
            	subtitle.setText(getString(R.string.setting_synchro_subtitle));
            }
            else if (position == 4) {
            	title.setText(getString(R.string.setting_import_title).toUpperCase());
            	subtitle.setText(getString(R.string.setting_import_subtitle));
            }
            
			return convertView;
		}
		  
	}
	
}
