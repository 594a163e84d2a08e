/*
 * Holds the signed-in user's names, status message, like counters, profile type and account state
 * with its inactive-account texts, plus the avatar in three bitmap forms. One constructor takes
 * the cloud avatar URL and the other reads Facebook "me" and "me/feed" answers. The avatar goes
 * from avatar_url through loadCoverImg into setAvatar_cover, which derives the framed and
 * frameless versions. setAvatar_url only stores the URL, and loadAvatar then drops the old bitmaps
 * and reloads. isUserInInactiveState is a static check that falls back to saved preferences when
 * no profile user is set.
 */
package it.ixdevex.timcloud.beans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profilo dell'utente collegato: nome, stato, avatar, contatori dei like, tipo di profilo e stato
 * dell'account con i messaggi per l'account inattivo. L'istanza corrente sta in
 * MediaPlayerSingleton (profileUser); quella costruita dal profilo Facebook in user.
 */
public class FbUser {

	/**
	 * Stato dell'account. toString() is what the preferences ("user_state") and the parcels keep;
	 * getState reads it back.
	 */
	public enum USER_STATE {
		ACTIVE, INACTIVE;

		/**
		 * A null or unknown value gives ACTIVE, the default state (Utils.DEFAULT_USER_STATE).
		 */
		public static USER_STATE getState(String state) {
			// Matching ignores case, so "inactive" and "INACTIVE" both give INACTIVE, and
			// equalsIgnoreCase with a null argument is false, which is how null reaches the
			// fallback.
			for (USER_STATE s : values()) {
				if (s.toString().equalsIgnoreCase(state)) {
					return s;
				}
			}
			return ACTIVE;
		}
	}

	/**
	 * Used only for resources in setAvatar_cover, so both constructors must receive a context
	 * before an avatar is set.
	 */
	private Context context;

	private String id;
	private String name;
	private String first_name;
	private String last_name;
	private String message;
	private String updateTime;
	private String profileType;
	private int likeCount;
	private int notLikeCount;

	private String avatar_url;
	private Bitmap avatar;
	private Bitmap avatar_cover;
	private Bitmap avatar_cover_noframe;

	/**
	 * Starts as ACTIVE, so a user whose state was never set counts as active in
	 * isUserInInactiveState.
	 */
	private USER_STATE userState = USER_STATE.ACTIVE;
	private String inactiveMessageAfterLogin;
	private String daysToIncludeWithinInactiveMessage;
	private String inactiveMessageForBlocking;

	/**
	 * Utente del cloud; l'avatar si carica con loadCoverImg/loadAvatar.
	 */
	public FbUser(Context context, String avatarUrl) {
		this.context = context;
		this.avatar_url = avatarUrl;
	}

	/**
	 * Utente Facebook dalle risposte Graph "me" e "me/feed": the status message is the newest
	 * post of the feed that has one. Unreadable JSON leaves the fields null.
	 */
	public FbUser(Activity activity, String me, String feed) {
		this.context = activity;
		try {
			JSONObject json = new JSONObject(me);
			// A null fallback makes a missing key come back as null rather than as an empty
			// string.
			id = json.optString("id", null);
			name = json.optString("name", null);
			first_name = json.optString("first_name", null);
			last_name = json.optString("last_name", null);
			// The fields from "me" are set before the feed is parsed, so an unreadable feed still
			// leaves id and names filled and only message null.
			JSONArray posts = new JSONObject(feed).optJSONArray("data");
			// Stops at the first post that has a message: with no text in posts 0 and 1 and text
			// in post 2, the message is post 2's. A missing "data" array leaves message null.
			for (int i = 0; posts != null && i < posts.length() && message == null; i++) {
				message = posts.getJSONObject(i).optString("message", null);
			}
		} catch (JSONException e) {
			Utils.logError("FbUser", "Risposta Facebook non leggibile", e);
		}
	}

	/**
	 * Stato dell'utente collegato: that of the profile user when there is one, otherwise the one
	 * saved at login ("user_state" in timcloud_prefs).
	 */
	public static boolean isUserInInactiveState() {
		FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
		USER_STATE state;
		if (user != null) {
			state = user.getUserState();
		} else {
			// A missing key uses Utils.DEFAULT_USER_STATE, turned into a string so that getState
			// can parse it back like a saved value.
			state = USER_STATE.getState(TIMCloudApplication.getApplicationCtx()
					.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE)
					.getString("user_state", Utils.DEFAULT_USER_STATE.toString()));
		}
		return state == USER_STATE.INACTIVE;
	}

	/**
	 * Takes the avatar from the image cache. If it is not there yet, GalleryImageSingleton
	 * downloads it and tells its observers, which hand the bitmap to setAvatar_cover.
	 */
	public void loadCoverImg() {
		Drawable drawable = GalleryImageSingleton.getInstance().getCover(avatar_url);
		// Any drawable that is not a BitmapDrawable, null included, leaves the current bitmaps
		// unchanged.
		if (drawable instanceof BitmapDrawable) {
			setAvatar_cover(((BitmapDrawable) drawable).getBitmap());
		}
	}

	/**
	 * After a new avatar_url: drops the old bitmaps and loads the new ones.
	 */
	public void loadAvatar() {
		// Clearing first means the getters return null rather than the previous picture while the
		// cache has nothing for the new URL.
		avatar = null;
		avatar_cover = null;
		avatar_cover_noframe = null;
		loadCoverImg();
	}

	/**
	 * Sets the avatar: the picture itself, a square of 112 dp without frame, and the framed
	 * thumbnail of the lists (as the contacts' ones).
	 */
	public void setAvatar_cover(Bitmap bitmap) {
		avatar = bitmap;
		// A null bitmap clears all three forms, so the derived bitmaps never hold a picture other
		// than avatar.
		if (bitmap == null) {
			avatar_cover = null;
			avatar_cover_noframe = null;
			return;
		}
		float density = context.getResources().getDisplayMetrics().density;
		// 112 dp is converted to pixels: density 1.5 gives 168 px and density 2.0 gives 224 px.
		int side = (int) (112 * density);
		avatar_cover_noframe = Utils.resizeBitmap(bitmap, side, side);
		// The framed thumbnail size is in pixels and steps with density: 108 from 2.0 up, 81 from
		// 1.5, and 54 below that.
		int frame = density >= 2f ? 108 : (density >= 1.5f ? 81 : 54);
		Bitmap bg = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
		avatar_cover = Bitmap.createBitmap(frame, frame, Config.ARGB_8888);
		Canvas canvas = new Canvas(avatar_cover);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		if (bg != null) {
			// The frame image is stretched over the whole square. If it cannot be decoded, the
			// thumbnail still gets the picture on a transparent background.
			canvas.drawBitmap(Bitmap.createScaledBitmap(bg, frame, frame, false), 0, 0, null);
		}
		// The picture fills the square less 8 px on each side, so for frame 108 it is drawn 92 px
		// wide at (8, 8) and the background shows as the border.
		canvas.drawBitmap(Utils.resizeBitmap(bitmap, frame - 16, frame - 16), 8, 8, paint);
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public Bitmap getAvatar_cover() {
		return avatar_cover;
	}

	public Bitmap getAvatar_cover_noframe() {
		return avatar_cover_noframe;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getNotLikeCount() {
		return notLikeCount;
	}

	public void setNotLikeCount(int notLikeCount) {
		this.notLikeCount = notLikeCount;
	}

	public USER_STATE getUserState() {
		return userState;
	}

	public void setUserState(USER_STATE userState) {
		this.userState = userState;
	}

	public String getInactiveMessageAfterLogin() {
		return inactiveMessageAfterLogin;
	}

	public void setInactiveMessageAfterLogin(String inactiveMessageAfterLogin) {
		this.inactiveMessageAfterLogin = inactiveMessageAfterLogin;
	}

	public String getDaysToIncludeWithinInactiveMessage() {
		return daysToIncludeWithinInactiveMessage;
	}

	public void setDaysToIncludeWithinInactiveMessage(String daysToIncludeWithinInactiveMessage) {
		this.daysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
	}

	public String getInactiveMessageForBlocking() {
		return inactiveMessageForBlocking;
	}

	public void setInactiveMessageForBlocking(String inactiveMessageForBlocking) {
		this.inactiveMessageForBlocking = inactiveMessageForBlocking;
	}
}
