/*
 * Shows one friend's profile: name, status, photo, circles, recent uploads in a two-column grid,
 * and buttons to call, text or mail them. onCreate takes the friend from Utils.getCurrentFriend,
 * starts GetLastUploadTask, whose result comes back through recentHandler, and posts a random
 * blurred background through bgHandler. From the uploads, the cover of the first image with a
 * thumbnail is fetched from GalleryImageSingleton. If that cover is not ready, the activity
 * registers as an Observer and update() builds the textured background when it arrives. The like
 * and dislike labels load voters with GetFeedsTask and open a dialog for voting or inviting
 * unknown users, and the shared loading field holds whichever progress dialog is current.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.AdaptiveBackgroundTexture;
import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.adapter.CloudGridAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.FeedDialogAdapter;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.AskFriendshipTask;
import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.task.GetLastUploadTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class SingleFriendActivity extends ActionBarActivity implements Observer {
	/**
	 * Grid of the friend's recent uploads; onCreate sets it to two columns, each half the display
	 * width.
	 */
	GridView friendGrid;
	/**
	 * Set once in onCreate from Utils.getCurrentFriend; every later callback and menu action reads
	 * it without a null check.
	 */
	ContactElem currentFriend;
	CloudGridAdapter gridAdapter;
	/**
	 * The progress dialog most recently shown; each async result handler dismisses whatever dialog
	 * this holds when the result arrives.
	 */
	ProgressDialog loading;
	/**
	 * Filled by controlMail from the device contacts and used as the recipient of the mail
	 * button's send intent.
	 */
	String friendMail;
	/**
	 * Set to zero before each GetLastUploadTask run, both in onCreate and on refresh.
	 */
	int recentRetry;
	boolean canShowMenu;

	/**
	 * Receives the GetLastUploadTask result: arg1 0 carries an error text in obj, 1 carries an
	 * ArrayList of FileElem, and any other value means there are no recent uploads.
	 */
	private Handler recentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.log("FRIENDS: recentHandler");
			switch (msg.arg1) {
			case 0:
				try {
					// No warning dialog is shown in offline mode, so the screen then stays silent
					// on this error.
					if (!Utils.isOfflineMode()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SingleFriendActivity.this);
						builder.setTitle("Attenzione")
								.setMessage((String) msg.obj)
								.setPositiveButton("Ok", null);
						builder.show();
					}
				} catch (Exception e) {
					if (loading != null && loading.isShowing())
						loading.dismiss();
				}
				break;
			case 1:
				ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;
				Utils.log("dir caricate:" + data.size());
				// A fresh adapter replaces the placeholder set in onCreate, so each refresh
				// rebuilds the grid from scratch.
				gridAdapter = new CloudGridAdapter(SingleFriendActivity.this);
				gridAdapter.setData(data);
				friendGrid.setAdapter(gridAdapter);
				// Looks for the first image item ("i", any case) that has a thumbnail; the break
				// inside ends the scan at that item, whether or not its cover was already cached.
				for (int i = 0; i < data.size(); i++) {
					FileElem item = data.get(i);
					if (item.getType().equalsIgnoreCase("i")) {
						String url = item.getThumbnail();
						if (url != null) {
							// Registering before getCover means a cover that loads later still
							// reaches update(); when getCover returns it at once, the observer is
							// removed and the background is built inline instead.
							GalleryImageSingleton.getInstance().addObserver(
									SingleFriendActivity.this);
							BitmapDrawable d = (BitmapDrawable) GalleryImageSingleton
									.getInstance().getCover(url);
							if (d != null) {
								GalleryImageSingleton.getInstance()
										.deleteObserver(
												SingleFriendActivity.this);
								Bitmap b = d.getBitmap();
								// The texture is sized to the cover bitmap's own width and height
								// before load turns it into the background bitmap.
								AdaptiveBackgroundTexture texture = new AdaptiveBackgroundTexture(
										b, b.getWidth(), b.getHeight());
								try {
									Bitmap bit = texture.load(null);
									LinearLayout main = (LinearLayout) findViewById(R.id.ll1);
									main.setBackgroundDrawable(new BitmapDrawable(
											getResources(), bit));
								} catch (Exception e) {
									if (loading != null && loading.isShowing())
										loading.dismiss();
								} catch (OutOfMemoryError e) {
									// Out of memory while building the texture only requests a
									// collection; the current background stays.
									System.gc();
								}
							}
							break;
						}
					}
				}
				break;
			// Marks the adapter currently on the grid (the onCreate placeholder or the last loaded
			// one) as errored and re-sets it so the grid redraws in that state.
			default:
				Utils.log("Non ci sono ultimi upload");
				gridAdapter.isError = true;
				friendGrid.setAdapter(gridAdapter);
				break;
			}
		}

	};

	/**
	 * Runs after onCreate and fills the header from currentFriend, so it relies on onCreate having
	 * set that field.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Above API level 10 the native action bar shows the up arrow; on older levels the compat
		// helper shows a back-button image as its home icon instead.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBarHelper().setHomeButtonVisible(false);
		} else {
			getActionBarHelper().setHomeButtonVisible(true);
			getActionBarHelper().setHomeIcon(
					getResources().getDrawable(R.drawable.back_btn));
		}
		TextView name = (TextView) findViewById(R.id.user_name);
		// The name is shown upper-cased, as is the title built from the tab3 string.
		name.setText(currentFriend.getNome().toUpperCase());
		getActionBarHelper().setTitle(getString(R.string.tab3).toUpperCase());
		TextView friend_last_update = (TextView) findViewById(R.id.friend_last_update);
		friend_last_update.setText(currentFriend.getStatus());
		
		ImageView iv = (ImageView) findViewById(R.id.user_foto);
		iv.setImageBitmap(currentFriend.loadImgHome());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_friend);
		friendGrid = (GridView) findViewById(R.id.gridView1);
		gridAdapter = new CloudGridAdapter(this);
		friendGrid.setAdapter(gridAdapter);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// Half the display width gives two equal columns; for example a 720 px wide display yields
		// 360 px columns.
		int width = display.getWidth() / 2;
		friendGrid.setColumnWidth(width);
		friendGrid.setNumColumns(2);
		currentFriend = Utils.getCurrentFriend();
		if (currentFriend == null) {
			// Without a current friend, nothing else is set up and the activity closes.
			finish();
		} else {
			recentRetry = 0;
			// The same task is started again by the refresh menu item, which passes false as the
			// last argument instead of true.
			GetLastUploadTask notifyUploadTask = new GetLastUploadTask(
					recentHandler, getApplicationContext(),
					currentFriend.getIdUser(), "2", true);
			notifyUploadTask.execute();
			Toast.makeText(getApplicationContext(),
					getString(R.string.friendsactivity_updating_friends),
					Toast.LENGTH_SHORT).show();

			// A random blurred resource is decoded and posted to bgHandler; bgHandler is a field
			// initialised when the activity is built, so it is already set here despite being
			// declared further down.
			int res_id = Utils.getRandomBlurredBg(getResources(),
					getPackageName());
			Bitmap bit = TimCloudBitmapFactory.decodeResource(getResources(),
					res_id);

			// Sending through the handler applies the background on a later pass of the main loop,
			// after onCreate returns.
			Message mex = new Message();
			mex.obj = bit;
			bgHandler.sendMessage(mex);
			ImageButton call = (ImageButton) findViewById(R.id.button1);
			ImageButton sms = (ImageButton) findViewById(R.id.button2);
			ImageButton mail = (ImageButton) findViewById(R.id.button3);
			call.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					manageCall(currentFriend);
				}
			});
			sms.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					manageSMS(currentFriend);
				}
			});
			mail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { friendMail });
					startActivity(Intent.createChooser(emailIntent, "Mail"));
				}
			});

			// The friend's phone number is mapped to a device contact ID, which controlMail uses
			// to find an e-mail address.
			String contactID = ContactSingleton.getInstance()
					.getContactIdByPhoneNumber(currentFriend.getPhoneNr());
			// controlMail returns true when no address could be found, so the mail button is
			// removed from the layout.
			if (controlMail(contactID)) {
				mail.setVisibility(View.GONE);
			}

			TextView groupText = (TextView) findViewById(R.id.group_text);
			ImageView gr_icn = (ImageView) findViewById(R.id.gr_icn);
			// Joins the circle names with ", " and no trailing separator; for example circles
			// Family and Work give "Family, Work". A null or empty list leaves an empty string.
			String val = "";
			List<CircleElem> list = currentFriend.getCircleList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					val = val + list.get(i).getNomeCerchia();
					if (i != list.size() - 1)
						val = val + ", ";
				}
			}
			groupText.setText(val);
			// INVISIBLE hides the circle icon but keeps its space in the layout.
			if (val.equalsIgnoreCase("")) {
				gr_icn.setVisibility(View.INVISIBLE);
			} else {
				gr_icn.setVisibility(View.VISIBLE);
			}

			TextView like = (TextView) findViewById(R.id.like_text);
			TextView nolike = (TextView) findViewById(R.id.nolike_text);

			// Both labels are cleared and act only as tap targets for the voter dialogs below.
			like.setText("");
			nolike.setText("");

			// Tapping the like label shows a progress dialog, then asks GetFeedsTask for the
			// friend's "Y" feeds; handler h builds the voter dialog from the result.
			like.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Handler h = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Dismisses the progress dialog created just before the task ran.
							loading.dismiss();
							// arg1 0 means an error text in obj, 1 means a list of FeedsElem
							// voters, and any other value falls through to an empty placeholder
							// list.
							if (msg.arg1 == 0) {
								Toast.makeText(getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_LONG)
										.show();
							} else {
								LayoutInflater inflater = (LayoutInflater) getApplicationContext()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(
										R.layout.dialog_friends, null);
								// The dialog is at least four fifths of the display width; for
								// example 1080 px gives 864 px.
								int minw = Utils
										.getDisplayMeasure(getApplicationContext())[0] * 4 / 5;
								layout.setMinimumWidth(minw);
								layout.setBackgroundColor(Color.rgb(47, 47, 47));
								ListView lv = (ListView) layout
										.findViewById(R.id.listView1);
								boolean myLikeVisible = true;
								if (msg.arg1 == 1) {
									final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>) msg.obj;
									getSharedPreferences("timcloud_prefs", 0);
									// The signed-in user's ID, compared with each voter's ID
									// below.
									String myId = AuthenticationProxy
											.getSimpleUserId("");
									// If the signed-in user already appears among the voters, the
									// row for casting their own vote stays hidden.
									for (int i = 0; i < data.size(); i++) {
										FeedsElem el = data.get(i);
										if (myId.equals(el.getIdUtente())) {
											myLikeVisible = false;
											break;
										}
									}
									OnClickListener listener = new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									};
									FeedDialogAdapter adapter = new FeedDialogAdapter(
											getApplicationContext(), data,
											myId, listener);
									lv.setAdapter(adapter);
									// Tapping a voter opens that person's profile if they are a
									// known contact; otherwise, unless they are the signed-in
									// user, an invitation dialog is offered.
									lv.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											String userId = data.get(position)
													.getIdUtente();
											// This local shadows the activity's currentFriend
											// field only inside this callback; the field itself is
											// left unchanged unless the contact is found.
											ContactElem currentFriend = DetailMode
													.getContactFromId(userId);
											if (currentFriend == null) {
												getSharedPreferences("timcloud_prefs", 0);
												String myId = AuthenticationProxy
														.getSimpleUserId("");

												// A null own ID counts as a different user, so the
												// invitation is still offered.
												if (myId == null
														|| !myId.equals(userId)) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															SingleFriendActivity.this);
													builder.setTitle(getString(R.string.invita_title));
													builder.setMessage(data
															.get(position)
															.getDisplayName()
															+ " "
															+ getString(R.string.invita_message));
													builder.setPositiveButton(
															"Ok",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// The invitation carries only the voter's user ID
																	// and is sent by AskFriendshipTask; its handler
																	// shows the outcome.
																	NotificheContactElem contatto = new NotificheContactElem(
																			getApplicationContext());
																	contatto.setIdUser(userId);
																	Handler handler = new Handler() {
																		@Override
																		public void handleMessage(
																				Message message) {
																			if (loading != null)
																				loading.dismiss();

																			// arg1 1 means the request was sent; any other value
																			// shows an error dialog using obj, or a default
																			// message when obj is null.
																			switch (message.arg1) {
																			case 1:
																				Toast.makeText(
																						getApplicationContext(),
																						getString(R.string.request_send),
																						Toast.LENGTH_LONG)
																						.show();
																				// Flags ContactSingleton to update its cached
																				// contacts after a request is sent.
																				ContactSingleton
																						.getInstance()
																						.setForceUpdateCache(
																								true);
																				break;
																			default:
																				Utils.log(">>>> invitaHandler ko");
																				String msgTxt = (String) message.obj;
																				if (msgTxt == null)
																					msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
																				AlertDialog.Builder builder = new AlertDialog.Builder(
																						SingleFriendActivity.this);
																				builder.setTitle(
																						R.string.notificheactivity_errore1_tit)
																						.setMessage(
																								msgTxt)
																						.setNegativeButton(
																								R.string.notificheactivity_errore1_but,
																								null);
																				AlertDialog alert = builder
																						.create();
																				alert.show();
																				break;
																			}
																		}
																	};
																	// The progress dialog is stored in loading before
																	// the task starts, so the result handler can dismiss
																	// it.
																	loading = ProgressDialog
																			.show(SingleFriendActivity.this,
																					"",
																					getString(R.string.operation_loading));
																	AskFriendshipTask task = new AskFriendshipTask(
																			handler,
																			contatto,
																			getApplicationContext());
																	task.execute();
																}
															});
													builder.setNegativeButton(
															"Annulla", null);
													builder.show();
												}

											} else {
												// Opens another instance of this activity for the
												// tapped contact, which reads it back through
												// Utils.getCurrentFriend.
												Utils.setCurrentFriend(currentFriend);
												Intent i = new Intent(
														SingleFriendActivity.this,
														SingleFriendActivity.class);
												startActivity(i);
											}
										}
									});
								} else {
									// With no voter list, a single placeholder row with the
									// empty-likes text and a default avatar is shown.
									CustomDialogAdapter adapter = new CustomDialogAdapter(
											getApplicationContext(), 2);
									List<String> text = new ArrayList<String>();
									text.add(getString(R.string.list_like_empty));
									List<Integer> img = new ArrayList<Integer>();
									img.add(new Integer(
											R.drawable.mycloud_avatar_image));
									adapter.setDataAndResources(text, img);
									lv.setAdapter(adapter);
								}
								LinearLayout l1 = (LinearLayout) layout
										.findViewById(R.id.my_like_layout);
								final Button b = (Button) layout
										.findViewById(R.id.button1);
								// The own-vote row shows the profile user's avatar when there is
								// one, otherwise the perme_thumb image.
								if (myLikeVisible) {
									l1.setVisibility(View.VISIBLE);
									ImageView iv = (ImageView) layout
											.findViewById(R.id.imageView1);
									iv.setImageResource(R.drawable.perme_thumb);
									FbUser user = MediaPlayerSingleton
											.getInstance().getProfileUser();
									if (user != null)
										iv.setImageBitmap(user
												.getAvatar_cover());
									b.setBackgroundResource(R.drawable.btn_list_like);
								}
								LinearLayout ll = (LinearLayout) layout
										.findViewById(R.id.lineLayout);
								ll.setVisibility(View.VISIBLE);
								TextView tv = (TextView) layout
										.findViewById(R.id.textView1);
								tv.setVisibility(View.VISIBLE);

								AlertDialog.Builder builder = new AlertDialog.Builder(
										SingleFriendActivity.this);
								builder.setView(layout);
								tv.setText(getString(R.string.friend_list_like_title));

								// The dialog reference is kept so the vote button can close it
								// before the like request starts.
								final AlertDialog dialog = builder.show();
								b.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												if (loading != null)
													loading.dismiss();
												if (msg.arg1 == 0) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															SingleFriendActivity.this);
													builder.setTitle(
															"Attenzione")
															.setMessage(
																	(String) msg.obj)
															.setPositiveButton(
																	"Ok", null);
													builder.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															getString(R.string.operation_success),
															Toast.LENGTH_LONG)
															.show();
													// On success only the local like count grows by one.
													currentFriend
															.setLikeCount(currentFriend
																	.getLikeCount() + 1);
												}
											}
										};
										loading = ProgressDialog
												.show(SingleFriendActivity.this,
														null,
														getString(R.string.operation_loading));
										// true asks LikeNotLikeTask for a like; the dislike flow
										// passes false.
										LikeNotLikeTask task = new LikeNotLikeTask(
												handler,
												getApplicationContext(),
												currentFriend.getIdUser(),
												true);
										task.execute();
									}
								});
							}
						}
					};
					// The progress dialog opens before GetFeedsTask runs, so h can dismiss it.
					loading = ProgressDialog.show(SingleFriendActivity.this,
							null, getString(R.string.operation_loading));

					GetFeedsTask task = new GetFeedsTask(h,
							getApplicationContext(),
							currentFriend.getIdUser(), "Y");
					task.execute();
				}
			});
			// Same flow as the like label, but for the "N" feeds: dislike placeholder text,
			// dislike button style and label, and a dislike request on vote.
			nolike.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Handler h = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							loading.dismiss();
							if (msg.arg1 == 0) {
								Toast.makeText(getApplicationContext(),
										(String) msg.obj, Toast.LENGTH_LONG)
										.show();
							} else {
								LayoutInflater inflater = (LayoutInflater) getApplicationContext()
										.getSystemService(
												Context.LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(
										R.layout.dialog_friends, null);
								int minw = Utils
										.getDisplayMeasure(getApplicationContext())[0] * 4 / 5;
								layout.setMinimumWidth(minw);
								layout.setBackgroundColor(Color.rgb(47, 47, 47));
								ListView lv = (ListView) layout
										.findViewById(R.id.listView1);
								boolean myLikeVisible = true;
								// As in the like dialog, arg1 1 carries the list of FeedsElem
								// voters.
								if (msg.arg1 == 1) {
									final ArrayList<FeedsElem> data = (ArrayList<FeedsElem>) msg.obj;
									getSharedPreferences("timcloud_prefs", 0);
									String myId = AuthenticationProxy
											.getSimpleUserId("");
									// Hides the own-vote row when the signed-in user already voted
									// dislike.
									for (int i = 0; i < data.size(); i++) {
										FeedsElem el = data.get(i);
										if (myId.equals(el.getIdUtente())) {
											myLikeVisible = false;
											break;
										}
									}
									OnClickListener listener = new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									};
									FeedDialogAdapter adapter = new FeedDialogAdapter(
											getApplicationContext(), data,
											myId, listener);
									lv.setAdapter(adapter);
									// Same voter-tap behaviour as in the like dialog: open a known
									// contact or offer an invitation.
									lv.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											String userId = data.get(position)
													.getIdUtente();
											ContactElem currentFriend = DetailMode
													.getContactFromId(userId);
											// No contact was found for this voter; the invitation
											// is offered unless it is the signed-in user.
											if (currentFriend == null) {
												getSharedPreferences("timcloud_prefs", 0);
												String myId = AuthenticationProxy
														.getSimpleUserId("");

												if (myId == null
														|| !myId.equals(userId)) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															SingleFriendActivity.this);
													builder.setTitle(getString(R.string.invita_title));
													builder.setMessage(data
															.get(position)
															.getDisplayName()
															+ " "
															+ getString(R.string.invita_message));
													builder.setPositiveButton(
															"Ok",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	NotificheContactElem contatto = new NotificheContactElem(
																			getApplicationContext());
																	contatto.setIdUser(userId);
																	Handler handler = new Handler() {
																		@Override
																		public void handleMessage(
																				Message message) {
																			if (loading != null)
																				loading.dismiss();

																			// arg1 1 means the invitation was sent; other values
																			// show an error dialog.
																			switch (message.arg1) {
																			case 1:
																				Toast.makeText(
																						getApplicationContext(),
																						getString(R.string.request_send),
																						Toast.LENGTH_LONG)
																						.show();
																				ContactSingleton
																						.getInstance()
																						.setForceUpdateCache(
																								true);
																				break;
																			default:
																				Utils.log(">>>> invitaHandler ko");
																				String msgTxt = (String) message.obj;
																				if (msgTxt == null)
																					msgTxt = getString(R.string.notificheactivity_errore_invio_invito);
																				AlertDialog.Builder builder = new AlertDialog.Builder(
																						SingleFriendActivity.this);
																				builder.setTitle(
																						R.string.notificheactivity_errore1_tit)
																						.setMessage(
																								msgTxt)
																						.setNegativeButton(
																								R.string.notificheactivity_errore1_but,
																								null);
																				AlertDialog alert = builder
																						.create();
																				alert.show();

																				break;
																			}
																		}
																	};
																	// Stored in loading before the task starts so the
																	// result handler can close it.
																	loading = ProgressDialog
																			.show(SingleFriendActivity.this,
																					"",
																					getString(R.string.operation_loading));
																	AskFriendshipTask task = new AskFriendshipTask(
																			handler,
																			contatto,
																			getApplicationContext());
																	task.execute();
																}
															});
													builder.setNegativeButton(
															"Annulla", null);
													builder.show();
												}

											} else {
												Utils.setCurrentFriend(currentFriend);
												Intent i = new Intent(
														SingleFriendActivity.this,
														SingleFriendActivity.class);
												startActivity(i);
											}
										}
									});
								} else {
									// Placeholder row shown when the result carries no voter list.
									CustomDialogAdapter adapter = new CustomDialogAdapter(
											getApplicationContext(), 2);
									List<String> text = new ArrayList<String>();
									text.add(getString(R.string.list_dontlike_empty));
									List<Integer> img = new ArrayList<Integer>();
									img.add(new Integer(
											R.drawable.mycloud_avatar_image));
									adapter.setDataAndResources(text, img);
									lv.setAdapter(adapter);
								}
								LinearLayout l1 = (LinearLayout) layout
										.findViewById(R.id.my_like_layout);
								final Button b = (Button) layout
										.findViewById(R.id.button1);
								// Only users who have not voted yet get the dislike button styled
								// and labelled for voting.
								if (myLikeVisible) {
									l1.setVisibility(View.VISIBLE);
									ImageView iv = (ImageView) layout
											.findViewById(R.id.imageView1);
									iv.setImageResource(R.drawable.perme_thumb);
									FbUser user = MediaPlayerSingleton
											.getInstance().getProfileUser();
									if (user != null)
										iv.setImageBitmap(user
												.getAvatar_cover());
									b.setBackgroundResource(R.drawable.btn_list_dontlike);
									b.setText(getString(R.string.detail_notlike));
								}
								LinearLayout ll = (LinearLayout) layout
										.findViewById(R.id.lineLayout);
								ll.setVisibility(View.VISIBLE);
								TextView tv = (TextView) layout
										.findViewById(R.id.textView1);
								tv.setVisibility(View.VISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SingleFriendActivity.this);
								builder.setView(layout);
								tv.setText(getString(R.string.friend_list_notlike_title));
								final AlertDialog dialog = builder.show();
								b.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												if (loading != null)
													loading.dismiss();
												if (msg.arg1 == 0) {
													AlertDialog.Builder builder = new AlertDialog.Builder(
															SingleFriendActivity.this);
													builder.setTitle(
															"Attenzione")
															.setMessage(
																	(String) msg.obj)
															.setPositiveButton(
																	"Ok", null);
													builder.show();
												} else {
													Toast.makeText(
															getApplicationContext(),
															getString(R.string.operation_success),
															Toast.LENGTH_LONG)
															.show();
													// On success the local dislike count is increased by
													// one.
													currentFriend
															.setNotLikeCount(currentFriend
																	.getNotLikeCount() + 1);
												}
											}
										};
										loading = ProgressDialog
												.show(SingleFriendActivity.this,
														null,
														getString(R.string.operation_loading));
										// false asks LikeNotLikeTask for a dislike rather than a
										// like.
										LikeNotLikeTask task = new LikeNotLikeTask(
												handler,
												getApplicationContext(),
												currentFriend.getIdUser(),
												false);
										task.execute();
									}
								});
							}
						}
					};
					loading = ProgressDialog.show(SingleFriendActivity.this,
							null, getString(R.string.operation_loading));

					// Loads the friend's "N" feeds; the result goes to h above.
					GetFeedsTask task = new GetFeedsTask(h,
							getApplicationContext(),
							currentFriend.getIdUser(), "N");
					task.execute();
				}
			});
		}
	}

	/** Looks up the contact's e-mail; returns true when the mail button has to be hidden. **/
	private boolean controlMail(String contactID) {
		boolean visibility = false;
		// An empty contact ID means no device contact matched the phone number.
		if (contactID.equals("")) {
			visibility = true;
		} else {
			Cursor emails = null;
			try {
				ContentResolver cr = getContentResolver();
				emails = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID
						+ " = ?", new String[] { contactID }, null);
				// Only the first e-mail row of the contact is used.
				if (emails.moveToNext()) {
					friendMail = emails.getString(emails
							.getColumnIndex(Email.DATA));
				}
				// friendMail stays null when the contact has no e-mail row or its data is null,
				// which also hides the button.
				if (friendMail == null) {
					visibility = true;
				}
			} catch (Exception e) {
				// Any failure while querying the contacts hides the mail button instead of failing
				// onCreate.
				visibility = true;
			} finally {
				if (emails != null) {
					try {
						// The cursor is closed in every case, and errors while closing are
						// ignored.
						emails.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return visibility;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the drawables under the root layout, including the large background bitmap,
		// before the activity is torn down.
		Utils.unbindDrawables(findViewById(R.id.ll1));
		System.gc();
		super.onDestroy();
	}


	/**
	 * Opens the friend's pictures gallery through GalleryUtils using currentFriend's user ID.
	 */
	public void openImgDirs() {
		Utils.log(">>>> img click");
		String userId = currentFriend.getIdUser();
		GalleryUtils.openFriendFakePicturesGallery(userId,this);
	}

	public void openVideoDirs() {
		Utils.log(">>>> video click");
		String userId = currentFriend.getIdUser();
		GalleryUtils.openFriendFakeVideosGallery(userId,this);
	}

	/**
	 * Clears the shared directory data, then opens the album list for this friend with type 2.
	 */
	public void openAudioDirs() {
		Utils.log(">>>> audio click");
		Utils.setDirectoryData(null);
		Intent intent = new Intent(this, AlbumListActivity.class);
		intent.putExtra("userId", currentFriend.getIdUser());
		intent.putExtra("type", 2);

		startActivity(intent);
	}

	/**
	 * Same as openAudioDirs but opens DocumentActivity, and no type extra is passed.
	 */
	public void openDocDirs() {
		Intent intent = new Intent(this, DocumentActivity.class);
		Utils.setDirectoryData(null);
		intent.putExtra("userId", currentFriend.getIdUser());
		startActivity(intent);
	}

	/**
	 * Redraws the existing grid cells without replacing the adapter or its data.
	 */
	public void updateGrid() {
		friendGrid.invalidateViews();
	}

	/** Called when the cover image is loaded; builds the background from it **/
	@Override
	public void update(Observable observable, Object data) {
		// Unregisters first, so only the first cover notification builds the background.
		GalleryImageSingleton.getInstance().deleteObserver(this);
		// The notification data is expected to be a GalleryImageBean holding a BitmapDrawable; any
		// other type fails the cast.
		GalleryImageBean bean = (GalleryImageBean) data;
		BitmapDrawable draw = (BitmapDrawable) bean.getDrawable();
		Bitmap b = draw.getBitmap();
		AdaptiveBackgroundTexture texture = new AdaptiveBackgroundTexture(b,
				b.getWidth(), b.getHeight());
		try {
			Bitmap bit = texture.load(null);
			Message mex = new Message();
			mex.obj = bit;
			// The bitmap goes through bgHandler, which was created on the activity's thread, so
			// the view is changed there.
			bgHandler.sendMessage(mex);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}

	/**
	 * Applies the Bitmap carried in obj as the background of the root layout; it is used both for
	 * the random blurred image and for the cover texture.
	 */
	private Handler bgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			LinearLayout main = (LinearLayout) findViewById(R.id.ll1);
			Bitmap bm = (Bitmap) msg.obj;
			// Skips the change when the root layout cannot be found.
			if (main != null)
				main.setBackgroundDrawable(new BitmapDrawable(getResources(),
						bm));
		};
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_refresh, menu);
		// The search item is removed right after inflation, so this screen's menu offers only
		// refresh.
		menu.removeItem(R.id.menu_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow and the legacy home icon both close this screen.
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_search:
			return true;
		case R.id.menu_refresh:
			// Refresh runs the same upload fetch as onCreate, with false as the last argument, and
			// shows a longer toast.
			recentRetry = 0;
			GetLastUploadTask notifyUploadTask = new GetLastUploadTask(
					recentHandler, getApplicationContext(),
					currentFriend.getIdUser(), "2", false);
			notifyUploadTask.execute();
			Toast.makeText(getApplicationContext(),
					getString(R.string.friendsactivity_updating_friends),
					Toast.LENGTH_LONG).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void manageCall(ContactElem el) {
		// ACTION_CALL places the call directly without a dialer confirmation, which needs the
		// CALL_PHONE permission.
		Intent intentCall = new Intent(android.content.Intent.ACTION_CALL,
				Uri.parse("tel:" + el.getPhoneNr()));
		startActivity(intentCall);
	}

	private void manageSMS(ContactElem el) {
		// An sms: URI opens a messaging app addressed to the friend's phone number.
		Intent intentSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
				+ el.getPhoneNr()));
		startActivity(intentSMS);
	}
}
