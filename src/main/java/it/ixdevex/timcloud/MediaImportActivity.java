/*
 * Runs a one-screen wizard that imports the device's photos, videos or music (intent extra "type"
 * 0, 1 or 2) into a cloud collection. onCreate reads the import state from ImportDbAdapter. When
 * no import has run yet, it scans MediaStore through fetchImages and shows the file count, total
 * size and a preview; otherwise it greys out the controls and shows progress or final counts. The
 * destination collection is picked or created through GetCollectionByUserTask and
 * NewCollectionTask, whose results arrive on Handlers, and visibility comes back from
 * PrivacyActivity through onActivityResult. The start button stamps these choices onto every
 * UploadElem, starts MediaImportService if needed and binds to it; RemoteServiceConnection then
 * hands over the list and closes the activity.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.mediaimport.IMediaImportService;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MediaImportActivity  extends ActionBarActivity {

	/**
	 * Kind of media handled by this screen: 0 photos, 1 videos, 2 music, as read from the "type"
	 * extra in onCreate. It drives labels, the MediaStore table queried in fetchImages, the
	 * preference keys written and the type code sent to the collection tasks.
	 */
	int contentType;
	
	/**
	 * Recipient lists returned by PrivacyActivity when visibility is restricted. They stay null
	 * for plain public or private visibility and are copied onto each UploadElem only when
	 * non-null.
	 */
	private ArrayList<String> amici;
	private ArrayList<String> gruppi;
	
	/**
	 * Sum in bytes of the sizes of all files accepted by fetchImages. It is only added to, never
	 * reset, so it is correct only because fetchImages runs once per onCreate.
	 */
	long totalSize;
	
	/**
	 * SharedPreferences keys under which the chosen destination collection is remembered, one
	 * id/name pair per media type; the *_VISIBILITY keys are declared alongside them.
	 */
	public static final String MUSIC_IMPORT_COLLECTION_ID = "music_import_id";
	public static final String MUSIC_IMPORT_COLLECTION_NAME = "music_import_name";
	public static final String MUSIC_IMPORT_VISIBILITY = "music_import_privacy";
	
	public static final String VIDEO_IMPORT_COLLECTION_ID = "video_import_id";
	public static final String VIDEO_IMPORT_COLLECTION_NAME = "video_import_name";
	public static final String VIDEO_IMPORT_VISIBILITY = "video_import_privacy";
	
	public static final String PHOTO_IMPORT_COLLECTION_ID = "photo_import_id";
	public static final String PHOTO_IMPORT_COLLECTION_NAME = "photo_import_name";
	public static final String PHOTO_IMPORT_VISIBILITY = "photo_import_privacy";
	
	/**
	 * Destination collection id. It starts from the "defaultCollectionID" preference (or "0" when
	 * absent) and is replaced by the picker dialog or by the id returned from NewCollectionTask.
	 */
	String collectionId;
	String collectionName;
	/**
	 * false means private and true means public or restricted, following the mapping in
	 * onActivityResult; onCreate starts it as private.
	 */
	boolean visibility ;
	/**
	 * Files found by fetchImages. It is assigned only when the stored import status is 0, which is
	 * also the only case in which the start button stays enabled.
	 */
	List<UploadElem> currentList;
	String descrDir;
	/**
	 * Projection used by the last fetchImages query. Its order matters, because rows are read by
	 * position: 0 id, 1 title, 2 path, 3 size and, for music, 4 album and 5 album id.
	 */
	String[] columns;
	
	
	/**
	 * Shared progress dialog. Each async step shows a new one into this field, and the matching
	 * callback dismisses whatever the field currently holds.
	 */
	ProgressDialog pd;
	 
	/**
	 * Receives the binding to MediaImportService requested by the start button, and is the step
	 * that actually launches the import.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			remoteService = IMediaImportService.Stub.asInterface(boundService);
			Utils.log("onServiceUploadConnected()");
			// The bound service gets the list already stamped with destination, visibility and
			// connection type by the start button. A failure here is only logged, and the success
			// toast and finish still follow.
			try {				

				remoteService.startImport(currentList,contentType);
				
			} catch (Exception re) {
				Utils.log("RemoteServiceConnection remoteexception");
				re.printStackTrace();
			}
			pd.dismiss();
			
			Toast.makeText(getApplicationContext(), "L'import automatico è stato avviato con successo", Toast.LENGTH_LONG).show();;
			finish();
		}

		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
			Utils.log("onServiceUploadDisconnected");
		}
	};

	
    @SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Above API 10 the native action bar exists and also has its up arrow turned off; on older
        // versions only the compat helper is used.
        if (Build.VERSION.SDK_INT > 10) {
    	    getActionBar().setDisplayHomeAsUpEnabled(false);
    	    getActionBarHelper().setHomeButtonVisible(false);        	
        } else {        	
        	getActionBarHelper().setHomeButtonVisible(false);
        }
        getActionBarHelper().setTitle(getString(R.string.app_name));
    }
    
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.media_import);		
		
		visibility = false;
		
		String status_key = "";
		
		Intent i = getIntent();
		
		// A missing extra defaults to 0, so the screen then behaves as a photo import.
		contentType = i.getIntExtra("type", 0);
		
		CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
		// The Wi-Fi only option starts checked; the start button reads it to choose the upload
		// connection type.
		cb.setChecked(true);
    	
		TextView tv = (TextView) findViewById(R.id.welcome_message);
    	TextView folderName = (TextView) findViewById(R.id.folderName);
    	ImageView iv =(ImageView) findViewById(R.id.imagePhoto);

		if (contentType == 0 ) {
			tv.setText("IMPORTA LE TUE FOTO");	
			folderName.setText(R.string.default_foto_name);
			// status_key selects which stored import state is read from ImportDbAdapter further
			// down; it stays empty if contentType is not 0, 1 or 2.
			status_key = "foto_import_state";			
			
		} else if (contentType == 1){		
			tv.setText("IMPORTA I TUOI VIDEO");				
			folderName.setText(R.string.default_video_name);
			status_key = "video_import_state";
			iv.setImageResource(R.drawable.upload_video_placeholder);
			
		} else if (contentType == 2){	
			tv.setText("IMPORTA LA TUA MUSICA");	
			folderName.setText(R.string.default_music_name);
			status_key = "music_import_state";
			iv.setBackgroundDrawable(null);
			iv.setImageResource(R.drawable.upload_music_thumb);
		}

    	// The displayed default folder label doubles as the initial collection name until the user
    	// picks or creates another.
    	collectionName = folderName.getText().toString();    	
    	
    	final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
    	collectionId = prefs.getString("defaultCollectionID", "0");
    	
    	// On screens of density 1 or lower, the central block's top margin is reduced to 25 px.
    	if(Utils.density <= 1) {
    		//WVGA LOWDPI
    		LinearLayout centralLayout = (LinearLayout) findViewById(R.id.linearLayout5);
    		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)centralLayout.getLayoutParams();
    		lp.topMargin= 25;
    		centralLayout.setLayoutParams(lp);
    	}

    	LinearLayout whereLayout = (LinearLayout) findViewById(R.id.whereLayout);
    	whereLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Receives the result of GetCollectionByUserTask. arg1 1 carries the user's
				// collections as an ArrayList of DirectoryElem in obj; any other value is treated
				// as an error whose text, possibly null, is in obj.
				final Handler handler = new Handler(){
					public void handleMessage(Message message){
						pd.dismiss();
						switch (message.arg1){
						case 1:{							
							Utils.log(">>>> get corretamente");							
							final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) message.obj;
							boolean defaultCollPresent = false;							
							String defId = prefs.getString("defaultCollectionID", "");
							// The collection whose id equals the stored default id is relabelled
							// with the default name for the current media type, so the picker
							// shows it the same way as the folder label.
							for (int i=0; i< data.size(); i++) {
								if (defId.equals(data.get(i).getIdDir())) {
									String type = getString(R.string.default_foto_name);
									if (contentType == 1) {
										type = getString(R.string.default_video_name);
									} else if (contentType == 2) {
										type = getString(R.string.default_music_name);
									}									
									data.get(i).setNomeAlbum(type);
									defaultCollPresent = true;
								}
							}
							// If the server list lacks the default collection, a local entry with
							// the stored id and the default name is appended, so the default can
							// still be chosen.
							if (!defaultCollPresent) {
								String type = getString(R.string.default_foto_name);
								if ( contentType == 1) {
									type = getString(R.string.default_video_name);
								} else if (  contentType == 2) {
									type = getString(R.string.default_music_name);
								}								
								DirectoryElem elem = new DirectoryElem(getApplicationContext());
								elem.setNomeAlbum(type);
								elem.setIdDir(defId);
								data.add(elem);
							}
							LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = inflater.inflate(R.layout.dialog_friends,null);

							ListView lv = (ListView) layout.findViewById(R.id.listView1);
							
							final CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 1);
							
							adapter.setDirData(data);
							
							// Music imports get an extra entry with id "-1", labelled as creating
							// collections automatically. It is appended to the same list passed to
							// the adapter, so choosing it stores "-1" as collectionId.
							if(contentType == 2) {
								DirectoryElem elem = new DirectoryElem(getApplicationContext());
								elem.setNomeAlbum("Crea raccolte automaticamente");
								elem.setIdDir("-1");
								data.add(elem);
							} 
							

							lv.setAdapter(adapter);

							final AlertDialog dialog = new CustomAlertDialog.Builder(
									MediaImportActivity.this, android.R.style.Theme_Panel).create();
							dialog.setView(layout);
							dialog.show();
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,final View view,final int position, long id){
									dialog.dismiss();

									// Positions inside data select an existing entry and copy its
									// id and name; any later position opens the new-collection
									// dialog instead.
									if(position < data.size()) {
										collectionId = ((DirectoryElem) adapter.getItem(position)).getIdDir();
										collectionName = ((DirectoryElem) adapter.getItem(position)).getNomeAlbum();
										folderName.setText(((DirectoryElem) adapter.getItem(position)).getNomeAlbum());
									} else {
										descrDir = null;
										LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										final View layout = inflater.inflate(R.layout.dialog_upload,null);

										AlertDialog.Builder builder = new AlertDialog.Builder(MediaImportActivity.this);

										builder.setView(layout);

										AlertDialog alertDialog = builder.create();
										alertDialog.setTitle(getString(R.string.uploadactivity_newfolder_txt));
										alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												EditText nome = (EditText)layout.findViewById(R.id.editText1);
												Editable val = nome.getText();
												AlertDialog.Builder builder = new AlertDialog.Builder(MediaImportActivity.this);

												
												// The name is checked after trimming. Empty names
												// and names over 50 characters are rejected; for
												// example, 51 characters after trimming shows the
												// too-long warning.
												if (val.toString().trim().length() == 0) {													
														
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_no_name_insert)
														.setPositiveButton("Ok", null);
														builder.show();
														
												} else if (val.toString().trim().length() > 50) {
													
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_name_too_long)
														.setPositiveButton("Ok", null);
														builder.show();
														
												} else if (val.toString().trim().toUpperCase().equals(getString(R.string.default_foto_name))
														|| val.toString().trim().toUpperCase().equals(getString(R.string.default_video_name))
														|| val.toString().trim().toUpperCase().equals(getString(R.string.default_music_name))) {
													
														builder.setTitle("Attenzione")
														.setMessage(R.string.genereic_foldername_pref_error)
														.setPositiveButton("Ok", null);
														builder.show();
														
												} else {

													if (val != null) {
														collectionName = nome.getText().toString();
														descrDir = "";
														folderName.setText(collectionName);
														
														// Receives the NewCollectionTask result. arg1 1
														// means success with the new id in obj; 0 means a
														// server message in obj; anything else shows a
														// generic folder error.
														final Handler handler = new Handler() {
																public void handleMessage(Message msg){
																	pd.dismiss();
																	if (msg.arg1 == 1){
																		collectionId = (String) msg.obj;
																		dialog.dismiss();
																	} else if (msg.arg1 == 0){
																		AlertDialog.Builder builder = new AlertDialog.Builder(MediaImportActivity.this);

																		builder.setTitle("Attenzione")
																		.setMessage((String) msg.obj)
																		.setNegativeButton("Ok", null);
																		builder.show();																		
																			
																	} else {
																		AlertDialog.Builder builder = new AlertDialog.Builder(MediaImportActivity.this);

																		builder.setTitle("Attenzione")
																		.setMessage(getString(R.string.upload_folder_error))
																		.setNegativeButton("Ok", null);
																		builder.show();
																	}
															}
														};

														// Type code sent to the server: "i" photos, "v"
														// videos, "a" music. It matches the mapping used
														// when listing collections below.
														String typeCont = "i";
														if(contentType == 1) {
															typeCont = "v";
														} else if(contentType == 2) {
															typeCont = "a";
														}
														NewCollectionTask newTask= new NewCollectionTask(handler,getApplicationContext(),collectionName,descrDir,typeCont);

														pd = ProgressDialog.show(MediaImportActivity.this,"",getString(R.string.upload_loading_txt));

														newTask.execute();
													}
												}

											}
										});
										alertDialog.show();
									}

									// The choice is persisted under the per-type keys right after
									// the item click, so the next visit can read the chosen id and
									// name.
									SharedPreferences.Editor editor = prefs.edit();
									
									if (contentType == 0) {
										editor.putString(PHOTO_IMPORT_COLLECTION_ID, collectionId);
										editor.putString(PHOTO_IMPORT_COLLECTION_NAME, collectionName);
									} else if (contentType == 1) {
										editor.putString(VIDEO_IMPORT_COLLECTION_ID, collectionId);
										editor.putString(VIDEO_IMPORT_COLLECTION_NAME, collectionName);
									} else if (contentType == 2) {
										editor.putString(MUSIC_IMPORT_COLLECTION_ID, collectionId);
										editor.putString(MUSIC_IMPORT_COLLECTION_NAME, collectionName);
									}
									
									editor.commit();
								}
							});
							break;
						}
						default: { 
							// handleMessage already runs on the thread that created the Handler,
							// here the UI thread; posting through runOnUiThread only queues the
							// error dialog after the current message.
							runOnUiThread(new Runnable() {
								public void run(){
									String obj = (String)message.obj;
									buildErrorMessage(obj);
								}
							});					

							break;
						}
						}
					}

					// A null message falls back to the generic no-folder text, so the dialog
					// always has a body.
					private void buildErrorMessage(String message){
						if (message == null)
							message = getString(R.string.uploadactivity_nofolder_txt);
						AlertDialog.Builder builder = new AlertDialog.Builder(MediaImportActivity.this);
						builder.setTitle(getString(R.string.uploadactivity_titlealert_txt));
						builder.setMessage(message);
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.show();
					}
				};	  	
				
				String type;
				
				descrDir = null;

				// Any contentType other than 0 or 2 is requested as "v", so the listing query
				// always gets one of the three codes.
				if (contentType == 0){
					type = "i";
				} else if (contentType == 2) {
					type = "a";
				} else {
					type = "v";
				}
				
				pd = ProgressDialog.show(MediaImportActivity.this,"",getString(R.string.upload_loading_txt));			        	
				// The collection list is fetched again on every tap of the destination row; the
				// progress dialog shown just before is dismissed by the handler above.
				GetCollectionByUserTask task= new GetCollectionByUserTask(handler,getApplicationContext(),null, type, "d", false);
				task.raccolteVuote = true;
				task.execute();
			}
    	});
    	
    	LinearLayout visibilityLayout = (LinearLayout) findViewById(R.id.visibilityLayout);
    	
    	visibilityLayout.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View v) {
				// PrivacyActivity is opened in collection mode with "P" as the previous
				// visibility; its result code is read in onActivityResult under request code 1234.
				Intent i = new Intent(MediaImportActivity.this,PrivacyActivity.class);
				i.putExtra("isCollection",true);
				i.putExtra("fromUpload",true);
				i.putExtra("oldVisibility", "P");
				startActivityForResult(i, 1234);				
			}
    		
    	});
    	
    	// Opened read-only just to read stored import state and counters; it is closed at the end
    	// of onCreate.
    	ImportDbAdapter adapter = new ImportDbAdapter(getApplicationContext());
    	adapter.openReadOnly();
    	
    	// 0: no import yet, 1: import running, otherwise: import completed
    	int status = Integer.valueOf(adapter.getPreference(status_key, Integer.toString(0)));
    	
    	Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The checkbox is read at click time, so it reflects the last change the user
				// made.
				CheckBox cb = (CheckBox) findViewById(R.id.checkBox1);
				
				boolean wifiOnly = cb.isChecked();
				
				
				// Each file gets the current destination, visibility, connection type and
				// recipient lists just before hand-off; later changes on this screen do not reach
				// elements already handed over.
				for (int i=0;i<currentList.size();i++) {
					final UploadElem elem = currentList.get(i);
					elem.setIdDestFolder(collectionId);
					elem.setVisibility(visibility);
					
					if (wifiOnly) {
						elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_WIFI);
					} else {
						elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_ALL);
					}
					
					if (amici != null) {
						elem.setAmici(amici);
					}
					
					if (gruppi != null) {
						elem.setGruppi(gruppi);
					}
					
					
				}
				
				pd = ProgressDialog.show(MediaImportActivity.this,null,getString(R.string.operation_loading));
				
				Intent i = new Intent();
				i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");
				
				// The service is looked up by class name among the running services, and
				// startService is only called when no instance is found. Binding always follows,
				// so onServiceConnected fires in both cases.
				ActivityManager m = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				boolean trovato = false;
				for (ActivityManager.RunningServiceInfo service : m.getRunningServices(Integer.MAX_VALUE)) {
					if ("it.ixdevex.timcloud.mediaimport.MediaImportService".equals(service.service.getClassName())) {
						trovato = true;
						break;
					}
				}				
				
				if(!trovato)
					startService(i);
				
				
				conn = new RemoteServiceConnection();
				bindService(i, conn, 1);
				
				// Clears a per-type flag in SharedPreferences whose key depends on contentType.
				String val = "photo_versione_3.0";
				
				if (contentType == 1) {
					val = "video_versione_3.0";
				} else if (contentType == 2) {
					val = "music_versione_3.0";
				}
				
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean(val, false);
        		edit.commit();
				
			}
		});
    	
    	// Only with no import yet does the screen scan and list files and keep the controls
    	// enabled; the other two branches show status text only.
    	if (status == 0) {
    		
    		currentList = fetchImages(contentType);
    		
    		Utils.log("Import count = " + currentList.size());
    		
    		TextView count = (TextView) findViewById(R.id.textView1);
    		
    		if (contentType == 0){
    			count.setText("Trovate " + currentList.size() + " foto");	
    		} else if (contentType == 1) {
    			count.setText("Trovati " + currentList.size() + " video");
    		} else if (contentType == 2){
    			count.setText("Trovate " + currentList.size() + " canzoni");
    		}
    		
    		TextView sizeTV = (TextView) findViewById(R.id.textView2);
    		
    		// Bytes are turned into MB (1048576 = 1024 × 1024) and shown in the best unit. For
    		// example, 512000 bytes is about 0.49 MB and shows "500 KB"; 2147483648 bytes is 2048
    		// MB, above 1000, and shows "2.00 GB"; 300 MB shows "300 MB".
    		float storageOk = totalSize/1048576.0f;
    		
    		String sizeText;
    		
    		if (storageOk < 1) {
    			sizeText = Integer.toString((int)(storageOk*1024)) + " KB";
    		} else if (storageOk > 1000) {
    			storageOk/=1024f;
    			sizeText = String.format("%.2f GB", storageOk);
    		} else  {
    			sizeText = Integer.toString((int)storageOk) + " MB";
    		}    		
    		
    		sizeTV.setText(sizeText);
    		
		} else if (status == 1) {
			
			visibilityLayout.setEnabled(false);
			visibilityLayout.setBackgroundColor(Color.GRAY);
			whereLayout.setEnabled(false);
			whereLayout.setBackgroundColor(Color.GRAY);
			button.setEnabled(false);
			button.setBackgroundResource(R.drawable.btn_wizard_red);
			cb.setEnabled(false);
			
			
			// The result is discarded; the call is kept for its side effect of setting the preview
			// image from the newest file.
			fetchImages(contentType);
			
        	LinearLayout ll = (LinearLayout) findViewById(R.id.ll_separator);
        	ll.setBackgroundColor(Color.GRAY);
        	
        	TextView count = (TextView) findViewById(R.id.textView2);
        	
    		if (contentType == 0){
    			// Progress counters are read from the stored import state using keys per media
    			// type; missing values read as 0.
    			int currCount = Integer.valueOf(adapter.getPreference("foto_upload_count", "0"));				
    			count.setText("Import in corso: sono state caricate "+ currCount + " foto su " + Integer.valueOf(adapter.getPreference("foto_total_count", "0")) + " totali");	
    		} else if (contentType == 1) {
    			int currCount = Integer.valueOf(adapter.getPreference("video_upload_count", "0"));
    			count.setText("Import in corso: sono stati caricati "+ currCount + " video su " + Integer.valueOf(adapter.getPreference("video_total_count", "0"))+ " totali");
    		} else if (contentType == 2){
    			int currCount = Integer.valueOf(adapter.getPreference("music_upload_count", "0")) ;
    			count.setText("Import in corso: sono state caricate "+ currCount + " canzoni su " + Integer.valueOf(adapter.getPreference("music_total_count", "0")) + " totali");	
    		}
    		
    		// The size line is hidden. On low-density screens it is removed from layout (GONE);
    		// elsewhere it keeps its space (INVISIBLE).
    		TextView sizeTV = (TextView) findViewById(R.id.textView1);
    		if (Utils.density <= 1)
    			sizeTV.setVisibility(View.GONE);
    		else
    			sizeTV.setVisibility(View.INVISIBLE);
    		
        	
        	
		} else {
			
			visibilityLayout.setEnabled(false);
        	visibilityLayout.setBackgroundColor(Color.GRAY);
        	whereLayout.setEnabled(false);
        	whereLayout.setBackgroundColor(Color.GRAY);
        	button.setEnabled(false);
        	button.setBackgroundResource(R.drawable.btn_wizard_red);
        	cb.setEnabled(false);
        	
        	fetchImages(contentType);
        	
        	LinearLayout ll = (LinearLayout) findViewById(R.id.ll_separator);
        	ll.setBackgroundColor(Color.GRAY);
        	
        	// All three totals and failure counts are read, but only those matching contentType
        	// are shown. A failure line is added only when its count is above 0.
        	int fotoCount = Integer.valueOf(adapter.getPreference("foto_total_count", "0"));
        	int videoCount= Integer.valueOf(adapter.getPreference("video_total_count", "0"));
    		int musicCount = Integer.valueOf(adapter.getPreference("music_total_count", "0"));
        	String fotoFailed = "", videoFailed = "", musicFailed = "";
    		
        	int fotoFailedCount = Integer.valueOf(adapter.getPreference("foto_failed_count", "0"));
        	int videoFailedCount= Integer.valueOf(adapter.getPreference("video_failed_count", "0"));
        	int musicFailedCount = Integer.valueOf(adapter.getPreference("music_failed_count", "0"));
        	
        	if ( fotoFailedCount > 0)
        		fotoFailed = "\nE' fallito il caricamento di " + fotoFailedCount + " foto";
        	
        	if (videoFailedCount > 0)
        		videoFailed = "\nE' fallito il caricamento di " + videoFailedCount + " video";
        	
        	if (musicFailedCount > 0)
        		musicFailed = "\nE' fallito il caricamento di " + musicFailedCount + " canzoni";
        	
        	TextView count = (TextView) findViewById(R.id.textView2);
        	
    		if (contentType == 0){
    			count.setText("Import completato: sono state caricate "+ fotoCount + " foto." + fotoFailed);	
    		} else if (contentType == 1) {
    			count.setText("Import completato: sono stati caricati "+ videoCount + " video." + videoFailed);
    		} else if (contentType == 2){
    			count.setText("Import completato: sono state caricate "+ musicCount + " canzoni." + musicFailed);	
    		}
    		
    		TextView sizeTV = (TextView) findViewById(R.id.textView1);
    		if (Utils.density <= 1)
    			sizeTV.setVisibility(View.GONE);
    		else
    			sizeTV.setVisibility(View.INVISIBLE);
    		
    		
    		//TODO: se ho finito di importare non prendere la prima immagine, altrimenti view vuota
		}
    	
		adapter.close();	    	
	}
	
	
    /**
     * Set when the bind succeeds and cleared on disconnect; conn is non-null only after the start
     * button was pressed, which decides whether onDestroy unbinds.
     */
    IMediaImportService remoteService;
    RemoteServiceConnection conn;
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (conn != null)
			unbindService(conn);
	}
	
	/**
	 * Queries MediaStore for files of the given type, newest first, and turns each row with a
	 * positive size into an UploadElem while adding its size to totalSize. As a side effect it
	 * sets the preview image from the first row: a thumbnail for photos and videos, album art for
	 * music.
	 */
	private ArrayList<UploadElem> fetchImages(int type)
	{
		ArrayList<Cursor> imgcursor = new ArrayList<Cursor>();
		ArrayList<UploadElem> imageList = new ArrayList<UploadElem>();
		
		ImageView iv =(ImageView) findViewById(R.id.imagePhoto);

		Context context = this;

		ContentResolver cr = context.getContentResolver();

		Uri internal_uri = null;
		Uri external_uri = null;

		String orderBy = null;
		String selection = null;
		String[] selArgs = null;

		if (type == 0) {		
			String[] cols = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
			// The chosen projection is stored in the columns field, and the row reading below
			// depends on this column order.
			columns = cols;
			internal_uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			external_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
			// Matches files by extension on the data path, one LIKE placeholder per entry of the
			// selection arguments. SQLite LIKE ignores ASCII case, so "%jpg" also matches ".JPG".
			selection = MediaStore.Images.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Images.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Images.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Images.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Images.Media.DATA.toLowerCase() + " like ? ";
			String[] sel = { "%jpg", "%jpeg", "%bmp", "%png", "%gif" };			
			selArgs = sel;

		}  else if (type == 1) {		
			String[] cols = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE };	
			columns = cols;
			internal_uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
			external_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";
			selection = MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+ MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+ MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? OR "+MediaStore.Video.Media.DATA.toLowerCase() + " like ? ";		
			String[] sel = { "%avi", "%asf", "%wmv", "%divx", "%mp4", "%3gpp", "%3gp", "%m4v", "%mov", "%3gp2", "%f4v", "%mts", "%m2ts","%ts", "%trp" };
			selArgs = sel;			
		} else if (type == 2) {
			String[] cols = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,  MediaStore.Audio.Media.SIZE , MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY};
			columns = cols;
			internal_uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			external_uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			orderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";
			
			String[] sel = {"%mp3", "%aac", "%m4a", "%wma", "%ac3", "%wav"};
			selArgs = sel;
			
			selection = MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR "+
						MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR "+
						MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR "+
						MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR "+
						MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR "+
						MediaStore.Audio.Media.DATA.toLowerCase() + " like ? ";

		}

		Cursor externalCursor = null; 

		try {            	          	

			// Only external storage is queried, and only when it is mounted; otherwise the list
			// comes back empty and the preview stays unchanged.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					externalCursor = cr.query(external_uri, columns, selection, selArgs, orderBy);

					imgcursor.add(externalCursor);

				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			
			
			for (int j=0; j<imgcursor.size();j++) {
				if (imgcursor.get(j) != null) {

					// The _ID column name is the same in the image, video and audio tables, so the
					// image constant finds the id column for every type.
					int image_column_index = imgcursor.get(j).getColumnIndex(MediaStore.Images.Media._ID);
					
					for (int i=0; i < imgcursor.get(j).getCount();i++){

						imgcursor.get(j).moveToPosition(i);

						int id = imgcursor.get(j).getInt(image_column_index);
						
						// Row 0 is the most recently added file because of the DATE_ADDED DESC
						// ordering. Only photos and videos take a MediaStore mini thumbnail,
						// scaled to a third of the first display measure wide with a 4:5 height;
						// music uses album art further down.
						if(i == 0 && contentType < 2) {
							Bitmap image = null;

							if(contentType == 0) {
								image = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND ,null);
							} else {
								image = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND ,null);
							}
							
							int thumbnailWidth = (Utils.getDisplayMeasure(getApplicationContext())[0]/3);
							Bitmap finalBm = Utils.resizeBitmapUpload(image, thumbnailWidth, thumbnailWidth*4/5);
							iv.setImageBitmap(finalBm);
							
						}

						long fileSize = imgcursor.get(j).getLong(3);
						
						// Rows reporting a size of 0 or less are skipped, so they neither appear
						// in the list nor count toward totalSize.
						if (fileSize > 0) {
							UploadElem elem = new UploadElem();
							elem.setId(Integer.toString(id));
							elem.setTitle(imgcursor.get(j).getString(1));
							elem.setPath(imgcursor.get(j).getString(2));
							elem.setFileSize(imgcursor.get(j).getLong(3));
							elem.setPercentUpload(0);
							elem.setType(Integer.toString(contentType));
							// Every element is marked as external storage, so the album-art branch
							// below always builds its URI on the external albumart path.
							elem.setIsInternalStorage(false);
							elem.setUploadType(UploadElem.FROM_IMPORT_UPLOAD);
							if(contentType == 2) {				
								String album = imgcursor.get(j).getString(4);
								
								if(album == null){
									album = "Sconosciuto";
								}
																
								// A null album falls back to a fixed name, and the name is cut to
								// at most 49 characters; for example, a 60-character album keeps
								// its first 49.
								elem.setDestFolder(album.substring(0, album.length() < 49? album.length(): 49));
								elem.setIdCover(imgcursor.get(j).getString(5));
								
								if(i ==0) {
									
									Uri sArtworkUri;
									if (elem.getIsInternalStorage()) {
										sArtworkUri = Uri.parse("content://media/internal/audio/albumart");
									} else {
										sArtworkUri = Uri.parse("content://media/external/audio/albumart");
									}

									// The album id from column 5 is appended to the albumart
									// content URI. A missing file or a decode failure is
									// swallowed, leaving the previous preview in place.
									Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(elem.getIdCover()));
									ContentResolver res = getApplicationContext().getContentResolver();
									try {

										InputStream in = res.openInputStream(uri);
										Bitmap artwork = TimCloudBitmapFactory.decodeStream(in);
										iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
										iv.setImageBitmap(resizeCover(artwork));												
									} catch (FileNotFoundException fe) {
									} catch (Exception ex) {
									}
								}	
							}

							imageList.add(elem);
							Utils.log("Added elem: title="+elem.getTitle()+" path = "+elem.getPath()+" size="+elem.getFileSize());
							
							totalSize+=fileSize;
						}
					}
				}		
			}

		} finally {
			// All cursors are closed even if a query or row read throws; a failure while closing
			// one cursor does not stop the others.
			if (imgcursor!=null) {
				for (Cursor cursor : imgcursor) {
					if (cursor!=null)
						try {
							cursor.close();
						} catch (Exception e) {
							//ignore
						}
				}
			}
		}
		return imageList;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// A result code that matches none of the three branches, such as a cancel, leaves
		// visibility and recipients unchanged, but the labels are still redrawn from the current
		// state.
		if (requestCode == 1234){
			// 1236: private, 1235: public, RESULT_OK: restricted to the chosen friends and groups
			if (resultCode == 1236) {
				visibility = false;
				amici = null;
				gruppi = null;
			} else if (resultCode == 1235) {
				visibility = true;
				amici = null;
				gruppi = null;
			} else if (resultCode == RESULT_OK) {
				visibility = true;
				amici = data.getStringArrayListExtra("amici");
				gruppi = data.getStringArrayListExtra("gruppi");
			}

			ImageView visibilityImage = (ImageView) findViewById(R.id.imageView5);
			TextView visibilityText = (TextView) findViewById(R.id.visibilityText);
			
			
			if (visibility) {
				// The restricted label and icon need both lists non-null, which only the RESULT_OK
				// branch can produce; the public branch nulls both.
				if (amici != null && gruppi != null) {
					visibilityText.setText(getString(R.string.public_visibility) + "\n"+ getString(R.string.upload_mixed_txt));						
					visibilityImage.setImageResource(R.drawable.alcuni);
				} else {
					visibilityImage.setImageResource(R.drawable.tutti);
					visibilityText.setText(getString(R.string.public_visibility) + "\n"+ getString(R.string.upload_public_txt));
				}
				
			} else {
				visibilityImage.setImageResource(R.drawable.nessuno);
				visibilityText.setText(getString(R.string.private_visibility) + "\n" + getString(R.string.upload_private_txt));
			}
		}
	}
	
	/**
	 * Frames album art on a background drawable and scales the result to the screen size. It
	 * returns null when the input bitmap is null.
	 */
	public Bitmap resizeCover(Bitmap bitmap) {
		
		Bitmap finalBitmap = null;

		float density = getApplicationContext().getResources().getDisplayMetrics().density;
		

		if (bitmap != null) {

			Bitmap back = TimCloudBitmapFactory.decodeResource(getResources(),
					R.drawable.album_thumb_big2);
			// The art is scaled to 164×162 and drawn at (30,10) on a 212×186 canvas over the
			// background.
			Bitmap pick = Utils.resizeBitmap(bitmap, 164, 162);

			finalBitmap = Bitmap.createBitmap(212, 186, Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);
			kanvasi.drawBitmap(back, 0, 0, null);
			kanvasi.drawBitmap(pick, 30, 10, null);

			try {
				// Small screens, and normal screens with density 1 or lower, get 130×105; others
				// get 260×210. If scaling throws, the error is printed and the unscaled 212×186
				// bitmap is returned.
				if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL )				
					finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 130, 105, true);
				else if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && (density <= 1))
					finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 130, 105, true);
				else	
					finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 260, 210, true);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}		}
		return finalBitmap;
	}
}
