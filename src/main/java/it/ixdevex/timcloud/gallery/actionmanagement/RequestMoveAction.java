/*
 * Lets the user pick where an item should be moved. doRemoteAction fetches the user's collections
 * with a GetCollectionByUserTask; responseHandler then gives the default collection its localized
 * name, adding it when the list lacks it, and shows the list in a dialog. Picking a row reports a
 * RequestMoveActionResult through onSuccess, either MOVE to an existing folder or NEW_FOLDER,
 * while closing the dialog without a pick reports onError. The move itself is not done here; the
 * result only carries origin folder, destination and type to the caller.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RequestMoveAction extends Action {

	private String mIdContent;
	private String mIdOriginFolder;
	private String mType;
	private WeakReference<Context> mContextRef;
	public static final String TAG = RequestMoveAction.class.getSimpleName();
	/**
	 * Set once a row is picked, so the dismiss listener can tell a pick from a cancel.
	 */
	private boolean isResponseHandled;

	public String getIdContent() {
		return mIdContent;
	}

	public RequestMoveAction(Context context, String idContent,
			String idOriginFolder, String type) {
		mContextRef = new WeakReference<Context>(context);
		mIdContent = idContent;
		mIdOriginFolder = idOriginFolder;
		mType = type;
		actionTypeCode = 12;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " idOriginFolder:" + mIdOriginFolder);
	}

	@Override
	public Result doLocalAction(Object... objects) {
		return null;
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		Context context = mContextRef.get();
		if (context != null) {
			GetCollectionByUserTask task = new GetCollectionByUserTask(responseHandler,
					context, null, mType, "d", false);
			// Set on the task before execute(), so it is in place when the task runs.
			task.raccolteVuote = true;
			task.execute();
		}
		return true;
	}

	@Override
	public void doInvalidate(Context context) {
	}

	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With the context gone the reply is dropped, with neither onSuccess nor onError.
			final Context context = mContextRef.get();
			if (context != null) {
				switch (msg.arg1) {
				case 1:
					// A type of "v" selects the video wording for the default collection name,
					// anything else the photo wording.
					final boolean isVideo = mType.equals("v");
					final ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;

						boolean defaultCollPresent = false;
						SharedPreferences settings = context
								.getSharedPreferences(
										"timcloud_prefs",
										Context.MODE_PRIVATE);
						// The default collection id is read from the app's private preferences.
						String defId = settings.getString(
								"defaultCollectionID", "");
						// Each entry whose id matches the stored one gets the localized default
						// name in place of the server's name.
						for (int i = 0; i < data.size(); i++) {
							if (defId.equals(data.get(i).getIdDir())) {
								String type = context
										.getString(R.string.default_foto_name);
								if (isVideo)
									type = context
											.getString(R.string.default_video_name);
								data.get(i).setNomeAlbum(type);
								defaultCollPresent = true;
							}
						}
						// When nothing matched, an entry with the stored id and the default name
						// is appended, so the default collection is offered in the list either
						// way.
						if (!defaultCollPresent) {
							String type = context
									.getString(R.string.default_foto_name);
							if (isVideo)
								type = context
										.getString(R.string.default_video_name);
							DirectoryElem mElem1 = new DirectoryElem(
									context);
							mElem1.setNomeAlbum(type);
							mElem1.setIdDir(defId);
							data.add(mElem1);
						}
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_friends,
							null);
					
					//inflate della listView con tutti gli album.
					ListView lv = (ListView) layout.findViewById(R.id.listView1);

					final CustomDialogAdapter adapter = new CustomDialogAdapter(
							context, 1);
					adapter.setDirData(data);

					lv.setAdapter(adapter);
					// Minimum width is four fifths of the first value from
					// Utils.getDisplayMeasure, e.g. 1080 gives 864.
					layout.setMinimumWidth((Utils.getDisplayMeasure(context)[0] * 4) / 5);
					layout.setBackgroundColor(Color.rgb(47, 47, 47));
					LinearLayout line = (LinearLayout) layout
							.findViewById(R.id.lineLayout);
					line.setVisibility(View.VISIBLE);

					TextView tv = (TextView) layout.findViewById(R.id.textView1);
					tv.setVisibility(View.VISIBLE);
					tv.setText(context.getString(R.string.move_item));

					final CustomAlertDialog.Builder mBuilder = new CustomAlertDialog.Builder(
							context, android.R.style.Theme_Panel);
					final AlertDialog alert = mBuilder.create();
					alert.setView(layout);
					
					
					// Any dismiss without a pick, such as back or a touch outside, ends the action
					// with onError.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

						@Override
						public void onDismiss(DialogInterface dialog) {
							if(!isResponseHandled) {
								onError();
							}
						}});
					
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Set before dismiss() so the dismiss listener sees the pick and does
							// not also report an error.
							isResponseHandled = true;
							String idDir = null;
							alert.dismiss();
							// Rows below data.size() are collections; the id is read through the
							// adapter, which was given this same list.
							if (position < data.size()) {
								idDir = ((DirectoryElem) adapter
										.getItem(position)).getIdDir();
								String idDestinationFolder = idDir;
								RequestMoveActionResult rmar = new RequestMoveActionResult(
										RequestMoveActionResult.STATE.MOVE, mIdOriginFolder,
										idDestinationFolder, mType);
								Utils.log("action_tag", TAG + " - Risposta: successo -> raccolte ricevute, prendo una folder gia' esistente con id: " + idDestinationFolder);
								onSuccess(context, rmar, "");
							} else {
								// the entry past the collections asks for a new folder
								RequestMoveActionResult rmar = new RequestMoveActionResult(
										RequestMoveActionResult.STATE.NEW_FOLDER, mIdOriginFolder,
										mType);
								Utils.log("action_tag", TAG + " - Risposta: successo -> raccolte ricevute, richiedo la creazione di una nuova folder");
								onSuccess(context, rmar, "");
							}
						}
					});
					alert.show();
					break;

				// Every arg1 other than 1 is an error, with msg.obj as its text.
				default:
					Utils.log("action_tag", TAG + " - Risposta: errore");
					onError((String) msg.obj);
					break;
				}
			}
		}
	};


	/**
	 * Value handed to onSuccess: the chosen state, origin folder and media type, plus the
	 * destination id for MOVE.
	 */
	public static class RequestMoveActionResult {

		public enum STATE {
			NEW_FOLDER, MOVE
		}

		/**
		 * MOVE is only a starting value; both constructors overwrite it.
		 */
		private RequestMoveActionResult.STATE state = STATE.MOVE;
		private String idOriginFolder;
		private String idDestinationFolder;
		private String type;

		public RequestMoveActionResult(RequestMoveActionResult.STATE s, String idOF,
				String idDF, String t) {
			this.state = s;
			this.idOriginFolder = idOF;
			this.idDestinationFolder = idDF;
			this.type = t;
		}

		/**
		 * Used for NEW_FOLDER, where no destination exists yet, so the destination stays null.
		 */
		public RequestMoveActionResult(RequestMoveActionResult.STATE s, String idOF,
				String t) {
			this(s, idOF, null, t);
		}

		public RequestMoveActionResult.STATE getState() {
			return state;
		}

		public String getIdOriginFolder() {
			return idOriginFolder;
		}

		public String getIdDestinationFolder() {
			return idDestinationFolder;
		}

		public String getType() {
			return type;
		}
	}
}
