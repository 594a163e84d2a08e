/*
 * Keeps one process-wide login session for the app: a state machine, the stored credentials, and
 * the current token with its profile fields, restored from preferences or the contacts database.
 * Callers take the singleton and call init to load persisted data. They then ask for tokens
 * through getToken or refresh. These return a TokenInfo snapshot while the token is inside its
 * validity window, and otherwise post a login task to the main looper. Each task reports back
 * through a Handler message. The handler turns the result code into success or an
 * AuthenticationException and passes it to onAuthenticationResult, which moves the state, reloads
 * fields from preferences, wakes threads blocked in regenerateToken, and notifies and then drops
 * the registered listeners. For listed failure codes during a token refresh, the handlers also
 * wipe stored credentials, post a notification, stop services and log out.
 */
package it.ixdevex.timcloud.authentication.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.IAuthenticationManager;
import it.ixdevex.timcloud.authentication.exception.AthenticationManagerNotInitializedException;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.exception.ClientNotSupportedException;
import it.ixdevex.timcloud.authentication.exception.UserNeverAuthenticatedException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.LoginDCATask;
import it.ixdevex.timcloud.task.LoginTask;
import it.ixdevex.timcloud.task.LoginTimPersonalTask;
import it.ixdevex.timcloud.task.UserFirstLoginTask;
import it.ixdevex.timcloud.task.UserIdentificationTask;
import it.ixdevex.timcloud.task.UserLoginTask;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every mutable field is guarded by this instance's monitor. regenerateToken also uses that
 * monitor with wait, and onAuthenticationResult uses it with notifyAll.
 */
public class AuthenticationDelegate implements IAuthenticationManager {

    /**
     * Decides which operations are allowed. It is written only through changeCurrentState, and the
     * constructor moves it from null to CREATED.
     */
    private AuthenticationManagerState mCurrentState;
    /**
     * Holds the last failure recorded by onAuthenticationResult. regenerateToken rethrows it to a
     * waiting caller that ends up not authenticated, and clearAuthenticationData resets it.
     */
    private AuthenticationException mCurrentError;
    /**
     * Token, login time and duration together are the inputs to isAuthenticationDataValid. Login
     * time is compared with System.currentTimeMillis, so it is epoch milliseconds.
     */
    private String mToken;
    private long mLoginTime;
    private long mDuration;
    /**
     * Comes from the "id_user" preference, or from the contacts database when that preference is
     * missing. Neither clearAuthenticationData nor clearAllManagerData resets it.
     */
    private String mUserId;
    /**
     * When username and password are both non-null, regenerateToken takes the standard login path.
     * When only mUserHash is set, it takes the mobile-number path.
     */
    private String mUserName;
    private String mPassword;
    private String mUserHash;
    private String mUserPhoto;
    private String mName;
    private String mSurname;
    private String mStatus;
    private String mLastModify;
    private String mProfile;
    /**
     * Both like counters are copied from preferences as ints. They default to 0 when the keys are
     * absent.
     */
    private int mLikeStatusCount;
    private int mLikeNotStatusCount;
    private String mBaseUrl;
    private String mFacebookUrl;

    private String mSharingUrl;

    /**
     * Parsed from the "user_state" preference string by FbUser.USER_STATE.getState. The default is
     * Utils.DEFAULT_USER_STATE.
     */
    private FbUser.USER_STATE mUserState;
    private String mInactiveMessageAfterLogin;
    private String mDaysToIncludeWithinInactiveMessage;
    private String mInactiveMessageForBlocking;

    /**
     * The safety margin subtracted from the token duration before a token counts as expired: 5 *
     * 60 * 1000 = 300,000 ms. A token is refreshed this early, before its real end.
     */
    private static long TOKEN_REGENERATION_DIFF_TIME = 5 * 60 * 1000;

    /**
     * Evaluates to 330,000 ms, which is 30 seconds more than the regeneration margin.
     */
    private static final long TEST_TOKEN_DURATION = 5*60*1000+30*1000;

    private static String LOG_TAG = "AuthenticationManager";

    /**
     * A separate tag, so log lines about token regeneration can be filtered apart from the general
     * ones.
     */
    private static String LOG_TAG_REGENERATION = "AuthenticationManagerRegeneration";

    /**
     * One-shot subscribers. notifyAllListenersAndClearList empties the list after every result, so
     * a listener must register again for each operation.
     */
    private List<AuthenticationListener> listeners;

    /**
     * Bound to the main looper, so the login tasks below are constructed and started on the main
     * thread, whichever thread asked for them. Being a field initializer, it runs before the
     * constructor body.
     */
    private Handler mainThreadHandler = new Handler(getContext().getMainLooper());

    private static AuthenticationDelegate sInstance;

    /**
     * Private, so instances come only from getInstance. Every instance starts in CREATED and stays
     * there until init is called.
     */
    private AuthenticationDelegate() {
        super();
        changeCurrentState(AuthenticationManagerState.CREATED);
        listeners = new ArrayList<AuthenticationListener>();
    }

    /**
     * Ignores null listeners. contains() uses equals, so registering the same listener twice still
     * gives it a single callback.
     */
    private synchronized void addAuthenticationListener(AuthenticationListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Runs while holding the monitor, so listener callbacks execute under the manager's lock. A
     * callback that blocks here also blocks every other synchronized method.
     */
    private synchronized void notifyAllListeners(AthenticationResult authResult) {
        Iterator<AuthenticationListener> it = listeners.iterator();
        while (it.hasNext()) {
            AuthenticationListener listener = it.next();
            if (listener != null) {
                listener.onAuthenticationResult(authResult);
            }
        }
    }

    /**
     * Notifying first and clearing afterwards means every listener registered before this result
     * receives it exactly once, and none of them carries over to the next login.
     */
    private synchronized void notifyAllListenersAndClearList(AthenticationResult authResult) {
        notifyAllListeners(authResult);
        clearAllListeners();
    }

    private synchronized void clearAllListeners() {
        listeners.clear();
    }

    /**
     * Lazily creates the singleton, synchronized on the class, so concurrent first calls share one
     * instance.
     */
    public static synchronized AuthenticationDelegate getInstance() {
        if (sInstance == null)
            sInstance = new AuthenticationDelegate();

        return sInstance;
    }

    /**
     * Delegates to getToken(), which throws UserNeverAuthenticatedException when no token is held.
     * When the token is stale, getToken() starts a refresh without waiting and still returns the
     * old token string.
     */
    public static String getSimpleToken() throws AuthenticationException {
        AuthenticationDelegate manager = AuthenticationDelegate.getInstance();
        TokenInfo tokenInfo = manager.getToken();
        return tokenInfo.getToken();
    }

    /**
     * Falls back to defaultUserId when the stored id is null, empty or only whitespace. For
     * example, "  " trims to "" and so returns the default.
     */
    public static String getSimpleUserId(String defaultUserId) {
        String ret = null;
        AuthenticationDelegate manager = AuthenticationDelegate.getInstance();
        String userId = manager.getUserId();
        if (userId == null || userId.trim().equals(""))
            ret = defaultUserId;
        else
            ret = userId;
        return ret;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    /**
     * The state test and the switch to INITIALIZING happen together under the lock, so only the
     * first caller proceeds. Later calls find the state is no longer CREATED and return at once.
     */
    public void init() {
        Utils.log(LOG_TAG, "init - Start");
        synchronized (this) {
            Utils.log(LOG_TAG, "init - Monitor acquired");
            if (!mCurrentState.equals(AuthenticationManagerState.CREATED))
                return;
            changeCurrentState(AuthenticationManagerState.INITIALIZING);
        }
        Utils.log(LOG_TAG, "init - Monitor released state = " + mCurrentState);
        // Runs outside the monitor, so the preference and database reads do not block other
        // synchronized callers. Until it finishes, isNotInitialized stays true and regenerateToken
        // throws.
        loadPersistentState();
    }

    /**
     * Reads every persisted session field, then decides the starting state under the lock from
     * which identity data is present and whether the token is still valid.
     */
    private void loadPersistentState() {
        Utils.log(LOG_TAG, "loadPersistentState - Start");
        SharedPreferences timcloudPref = getContext().getSharedPreferences("timcloud_prefs", 0);
        String userId = timcloudPref.getString("id_user", null);

        // With no id in preferences, the contacts database preference table is the fallback
        // source. Any failure there is logged and leaves userId null, which leads to
        // NOT_AUTHENTICATED.
        if (userId == null) {
            ContactDbAdapter dbAdapter = new ContactDbAdapter(getContext());
            try {
                dbAdapter.open();
                userId = dbAdapter.getPreference("id_user");
            } catch (Exception e) {
                Utils.logError(LOG_TAG, "Errore nel reperimento dello userId dal db", e);
            } finally {
                try {
                    if (dbAdapter.isDbOpen())
                        dbAdapter.close();
                } catch (Exception e) {

                }
            }
        }


        // Missing keys give 0, and 0 makes the validity check fail. For example, current - 0 < 0 -
        // 300,000 is false for any positive current time.
        long loginTime = timcloudPref.getLong("loginTime", 0);
        int duration = timcloudPref.getInt("tokenDuration", 0);
        String token = timcloudPref.getString("token", null);

        String userPhoto = timcloudPref.getString("userPhotoUrl", "");
        String name = timcloudPref.getString("nome", "");
        String surname = timcloudPref.getString("cognome", "");
        String status = timcloudPref.getString("status", "");
        String lastModify = timcloudPref.getString("userLastModify", "");
        String profile = timcloudPref.getString("profile_type", "");
        int likeStatusCount = timcloudPref.getInt("like_status_count", 0);
        int notLikeStatusCount = timcloudPref.getInt("notlike_status_count", 0);
        String baseUrl = timcloudPref.getString("defaultBaseUrl", "");
        String facebookUrl = timcloudPref.getString("facebookBaseUrl", "");
        String sharingUrl = timcloudPref.getString("sharingUrl", "");

        // Credentials default to null instead of "", because null is what marks a login kind as
        // absent in the branch below.
        String username = timcloudPref.getString("username", null);
        String password = timcloudPref.getString("password", null);
        String userHash = timcloudPref.getString("user_hash", null);

        String stringUserState = timcloudPref.getString("user_state", Utils.DEFAULT_USER_STATE.toString());
        FbUser.USER_STATE userState = FbUser.USER_STATE.getState(stringUserState);
        String inactiveMessageAfterLogin = timcloudPref.getString("inactive_message_after_login", "");
        String daysToIncludeWithinInactiveMessage = timcloudPref.getString("days_to_include_within_inactive_message", "");
        String inactiveMessageForBlocking = timcloudPref.getString("inactive_message_for_blocking", "");

        // One timestamp is taken up front, so both branches judge validity at the same instant.
        long current = System.currentTimeMillis();

        // Token and password are masked as "***" when present. Every other value is logged in
        // plain text.
        Utils.log(LOG_TAG, "Dati caricati dalla memoria persistente: "
                + "loginTime = " + loginTime + "; duration = " + duration + "; token = " + (token != null ? "***" : null) + "; username = " + username + "; password = " + (password != null ? "***" : null) + "; userHash = " + userHash + "; userId = " + userId
                + "; userPhoto = " + userPhoto + "; name = " + name + "; surname = " + surname + "; status = " + status
                + "; lastModify = " + lastModify + "; profile = " + profile + "; likeStatusCount = " + likeStatusCount + "; notLikeStatusCount = " + notLikeStatusCount + "; baseUrl = " + baseUrl
                + "; facebookUrl = " + facebookUrl + "; sharingUrl = " + sharingUrl
                + "; inactiveMessageAfterLogin = " + inactiveMessageAfterLogin +
                "; daysToIncludeWithinInactiveMessage = " + daysToIncludeWithinInactiveMessage +
                "; inactiveMessageForBlocking = " + inactiveMessageForBlocking);

        // Without a userId the state is NOT_AUTHENTICATED. With username and password it is
        // STANDARD_*, with only a user hash it is MOBILE_NUM_*, and otherwise it is
        // NOT_AUTHENTICATED. Standard credentials win when both kinds are stored.
        synchronized (this) {
            Utils.log(LOG_TAG, "loadPersistentState - Monitor acquired");
            if (userId == null)
                changeCurrentState(AuthenticationManagerState.NOT_AUTHENTICATED);
            else {
                mUserId = userId;
                // Devo controllare se ho i dati di un login standard o con numero di cellulare
                if (username != null && password != null) {
                    mUserName = username;
                    mPassword = password;

                    // Token and profile fields are copied only when the token is still valid.
                    // Otherwise only the credentials are kept, and the *_NOT_AUTHENTICATED state
                    // lets a later regenerateToken log in again with them.
                    if (isAuthenticationDataValid(current, duration, loginTime, token)) {
                        changeCurrentState(AuthenticationManagerState.STANDARD_AUTHENTICATED);
                        this.mDuration = duration;
                        this.mLoginTime = loginTime;
                        this.mToken = token;
                        this.mUserPhoto = userPhoto;
                        this.mName = name;
                        this.mSurname = surname;
                        this.mStatus = status;
                        this.mLastModify = lastModify;
                        this.mProfile = profile;
                        this.mLikeStatusCount = likeStatusCount;
                        this.mLikeNotStatusCount = notLikeStatusCount;
                        this.mBaseUrl = baseUrl;
                        this.mFacebookUrl = facebookUrl;
                        this.mSharingUrl = sharingUrl;
                        this.mUserState = userState;
                        this.mInactiveMessageAfterLogin = inactiveMessageAfterLogin;
                        this.mDaysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
                        this.mInactiveMessageForBlocking = inactiveMessageForBlocking;
                    } else {
                        changeCurrentState(AuthenticationManagerState.STANDARD_NOT_AUTHENTICATED);
                    }

                } else if (userHash != null) {
                    this.mUserHash = userHash;
                    if (isAuthenticationDataValid(current, duration, loginTime, token)) {
                        changeCurrentState(AuthenticationManagerState.MOBILE_NUM_AUTHENTICATED);
                        this.mDuration = duration;
                        this.mLoginTime = loginTime;
                        this.mToken = token;
                        this.mUserPhoto = userPhoto;
                        this.mName = name;
                        this.mSurname = surname;
                        this.mStatus = status;
                        this.mLastModify = lastModify;
                        this.mProfile = profile;
                        this.mLikeStatusCount = likeStatusCount;
                        this.mLikeNotStatusCount = notLikeStatusCount;
                        this.mBaseUrl = baseUrl;
                        this.mFacebookUrl = facebookUrl;
                        this.mSharingUrl = sharingUrl;
                        this.mUserState = userState;
                        this.mInactiveMessageAfterLogin = inactiveMessageAfterLogin;
                        this.mDaysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
                        this.mInactiveMessageForBlocking = inactiveMessageForBlocking;
                    } else {
                        changeCurrentState(AuthenticationManagerState.MOBILE_NUM_NOT_AUTHENTICATED);
                    }
                } else {
                    changeCurrentState(AuthenticationManagerState.NOT_AUTHENTICATED);
                }
            }
        }
        Utils.log(LOG_TAG, "loadPersistentState - monitor released - currentState = " + toString());
    }

    /**
     * Regenerates when the caller's token equals the current one, because the caller is reporting
     * that token as spent. Otherwise it returns the current token if still valid. It returns null
     * when a regeneration starts with waitForEnding false.
     */
    public synchronized TokenInfo refresh(String pOldToken, AuthenticationListener listener, boolean waitForEnding) throws AuthenticationException {
        TokenInfo result = null;
        if (isAuthenticated()) {
            // A matching old token forces regeneration even inside the validity window. A null or
            // different old token means the caller already holds something else, so a fresh-enough
            // current token is returned instead.
            if(pOldToken != null && pOldToken.equals(mToken)) {
                // il vecchio token da aggiornare mi è stato passato e corrisponde con quello effettivamente presente
                result = regenerateToken(listener, waitForEnding);
            } else {
                // il vecchio token non è stato passato o non corrisponde:
                // allora, se non ancora scaduto, restituisco il token corrente
                long current = System.currentTimeMillis();
                if (isAuthenticationDataValid(current, mDuration, mLoginTime, mToken)) {
                    result = getTokenInfo();
                } else {
                    result = regenerateToken(listener, waitForEnding);
                }
            }
        } else {
            // Not authenticated: regenerateToken throws for uninitialized and NOT_AUTHENTICATED
            // states. For *_NOT_AUTHENTICATED or a login in progress, it starts or joins a login.
            result = regenerateToken(listener, waitForEnding);
        }
        return result;
    }

    /**
     * Returns nothing and never waits. It does nothing while a login is in progress or while an
     * authenticated token is still valid, and starts a non-waiting regeneration only when the
     * token has expired.
     */
    public synchronized void refresh() throws AuthenticationException {
        if(isAuthenticated() || isAuthenticating()) {
            if(isAuthenticated())
            {
                long currentTime = System.currentTimeMillis();

                boolean isValid = isAuthenticationDataValid(currentTime, mDuration, mLoginTime, mToken);

                if(!isValid)
                {
                    regenerateToken(null ,false);
                }
            }
        } else {
            // States that allow no refresh are rejected here with the same exceptions
            // regenerateToken would throw. That leaves only *_NOT_AUTHENTICATED for the
            // regeneration below.
            if(isNotInitialized())
                throw new AthenticationManagerNotInitializedException(getContext().getString(R.string.auth_regenerate_token_not_allowed));
            else {
                if(mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED))
                    throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));
                else
                {
                    regenerateToken(null, false);
                }
            }
        }
    }

    /**
     * Like refresh without an old token: it returns a snapshot when authenticated and valid, and
     * otherwise starts or joins a regeneration. With waitForEnding false, the result is null
     * whenever regeneration was needed.
     */
    public synchronized TokenInfo getToken(AuthenticationListener listener, boolean waitForEnding) throws AuthenticationException {
        Utils.log(LOG_TAG, "getToken - start ");
        TokenInfo result = null;
        if (isAuthenticated()) {
            Utils.log(LOG_TAG, "getToken - autenticated ");
            long current = System.currentTimeMillis();
            if (isAuthenticationDataValid(current, mDuration, mLoginTime, mToken)) {
                Utils.log(LOG_TAG, "getToken - authenticationData valid");
                result = getTokenInfo();
            } else {
                Utils.log(LOG_TAG, "getToken - authenticationData no more valid -> regenerate ");
                result = regenerateToken(listener, waitForEnding);
            }
        } else {
                // Covers the *_NOT_AUTHENTICATED and in-progress states. Uninitialized and
                // NOT_AUTHENTICATED states surface as exceptions from regenerateToken.
                Utils.log(LOG_TAG, "getToken - regeneration waiting ");
            result = regenerateToken(listener, waitForEnding);
        }
        return result;
    }

    @Override
    public synchronized TokenInfo getToken() throws AuthenticationException {
        TokenInfo result = null;

        if(mToken == null)
            throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));

        long current = System.currentTimeMillis();
        // Regeneration here never waits. The snapshot returned below therefore still holds the
        // expiring token while the login task runs.
        if (!isAuthenticationDataValid(current, mDuration, mLoginTime, mToken)) {
            Utils.log(LOG_TAG, "getToken - authenticationData no more valid -> regenerate ");
            regenerateToken(null, false);
        }
        result = getTokenInfo();

        return result;
    }

    /**
     * Allowed only from NOT_AUTHENTICATED. It clears the session, marks a first standard login in
     * progress, registers the listener and posts the login task. The outcome arrives through
     * userAuthenticationResultHandler.
     */
    public synchronized void userAuthentication(final String user, final String password, final boolean isDCA, AuthenticationListener listener) throws AuthenticationException {
        if (!mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED))
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec) + "; stato corrente " + mCurrentState);

        clearAuthenticationData();
        // The state is set before the task is posted, so isAuthenticating is already true if
        // anyone calls regenerateToken in between. A second first login is refused until this one
        // ends.
        changeCurrentState(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG);

        addAuthenticationListener(listener);

        // isDCA only chooses the task class. Both tasks get the same handler, credentials and
        // flags.
        if (isDCA) {
            mainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    LoginDCATask login = new LoginDCATask(userAuthenticationResultHandler, user, password, getContext(), false, false);
                    login.execute();
                }
            });
        } else {
            mainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    LoginTask login = new LoginTask(userAuthenticationResultHandler, user, password, getContext(), false, false);
                    login.execute();
                }
            });
        }
    }

    /**
     * Uses the same FIRST_STANDARD_LOGIN_IN_PROG state as the credential login. On success,
     * onAuthenticationResult therefore reads the user id, username and password from the contacts
     * database.
     */
    public synchronized void userAuthentication(final String url, AuthenticationListener listener) throws AuthenticationException {
        if (!mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED))
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec) + "; stato corrente " + mCurrentState);

        clearAuthenticationData();
        changeCurrentState(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG);

        addAuthenticationListener(listener);
        // Faccio partire il nuovo thread

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                LoginTimPersonalTask login = new LoginTimPersonalTask(userAuthenticationResultHandler, url, getContext(), false, false);
                login.execute();
            }
        });
    }

    /**
     * A two-step flow: UserIdentificationTask reports to userIdentHandler, which starts
     * UserFirstLoginTask, which reports to firstLoginHandler. Only that last step, or a failure in
     * the first, reaches onAuthenticationResult.
     */
    public synchronized void mobileNumberAuthentication(AuthenticationListener listener) throws AuthenticationException {
        if (!mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED))
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec));
        clearAuthenticationData();
        changeCurrentState(AuthenticationManagerState.FIRST_MOBILE_NUM_LOGIN_IN_PROG);
        addAuthenticationListener(listener);
        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                UserIdentificationTask getUserIdentification = new UserIdentificationTask(userIdentHandler, getContext(), true);
                getUserIdentification.execute();
            }

        });
    }

    /**
     * Does nothing when already NOT_AUTHENTICATED. Otherwise it clears memory, then preference
     * keys, database preferences, the crash flag and service preferences, and only then changes
     * the state.
     */
    public synchronized void logOut() {
        if (!isLoggedOut()) {
            SharedPreferences timcloudPref = getContext().getSharedPreferences("timcloud_prefs", 0);

            Utils.log(LOG_TAG, ">>>> Logout");

            // Memory is cleared before storage, so concurrent synchronized callers can never see
            // stale credentials that are already gone from disk.
            clearAllManagerData();

            // ripulisco gli shared pref
            SharedPreferences.Editor timcloudPreferences = timcloudPref.edit();
            timcloudPreferences.remove("username");
            timcloudPreferences.remove("password");
            timcloudPreferences.remove("id_user");
            timcloudPreferences.remove("contacts_imported");
            timcloudPreferences.remove("fb_status");
            timcloudPreferences.remove("fb_last_update");
            timcloudPreferences.remove("timestamp");


            timcloudPreferences.remove("defaultCollectionID");
            timcloudPreferences.remove("storage");
            timcloudPreferences.remove("maxstorage");
            timcloudPreferences.remove("oldStorage");

            timcloudPreferences.remove("nome");

            // Dati di start
            timcloudPreferences.remove("loginTime");
            timcloudPreferences.remove("tokenDuration");

            timcloudPreferences.remove("uploadCollectionID");
            timcloudPreferences.remove("uploadCollectionName");
            timcloudPreferences.remove("uploadVisibility");
            timcloudPreferences.remove("facebook_check");
            timcloudPreferences.remove("twitter_check");
            timcloudPreferences.remove("perMeAlert");
            timcloudPreferences.remove("upload_wifi_oversize_alert");

            timcloudPreferences.remove("first_start");
            timcloudPreferences.remove("wizard_complete");
            timcloudPreferences.remove("wizard_is_open");
            timcloudPreferences.remove("first_wifi_access");

            timcloudPreferences.remove("showSDCardError");

            timcloudPreferences.remove("crashHappened");
            timcloudPreferences.remove("crash_state");

            timcloudPreferences.remove("profile_type");

            timcloudPreferences.remove("user_hash");
            timcloudPreferences.remove("nonce");
            timcloudPreferences.remove("token");

            timcloudPreferences.remove("sync_music");
            timcloudPreferences.remove("sync_video");
            timcloudPreferences.remove("sync_photo");
            timcloudPreferences.remove("sync_wifi_only");
            timcloudPreferences.remove("service_is_available");
            timcloudPreferences.remove("single_bonus_s");
            timcloudPreferences.remove("max_bonus_s");
            timcloudPreferences.remove("total_bonus_s");
            timcloudPreferences.remove("single_bonus_n");
            timcloudPreferences.remove("max_bonus_n");
            timcloudPreferences.remove("total_bonus_n");
            timcloudPreferences.remove("prefs_notifiche");
            timcloudPreferences.remove("pref_gcm_reg");
            timcloudPreferences.remove("prefs_gcm_sent");

            timcloudPreferences.remove("userPhotoUrl");
            timcloudPreferences.remove("cognome");
            timcloudPreferences.remove("status");
            timcloudPreferences.remove("userLastModify");
            timcloudPreferences.remove("like_status_count");
            timcloudPreferences.remove("notlike_status_count");

            timcloudPreferences.remove("defaultBaseUrl");
            timcloudPreferences.remove("facebookBaseUrl");

            timcloudPreferences.remove("user_state");
            timcloudPreferences.remove("inactive_message_after_login");
            timcloudPreferences.remove("days_to_include_within_inactive_message");
            timcloudPreferences.remove("inactive_message_for_blocking");

            // commit writes synchronously, so the keys are gone before the database cleanup and
            // the state change that follow.
            timcloudPreferences.commit();

            // ripulisco gli shared pref del DB
            ContactDbAdapter dbAdapter = new ContactDbAdapter(getContext());
            try {
                dbAdapter.open();
                dbAdapter.removePreference("id_user");
                dbAdapter.removePreference("token");
                dbAdapter.removePreference("username");
                dbAdapter.removePreference("password");
                dbAdapter.removePreference("user_hash");
                dbAdapter.removePreference("nonce");
            } catch (Exception e) {

            } finally {
                try {
                    dbAdapter.close();
                } catch (Exception e) {

                }
            }

            SharedPrefs.getInstance().removeString("crashHappened");

            // Polling and cache flags live in a separate preference file and are cleared here too.
            SharedPreferences servicePreferences = getContext().getSharedPreferences("servicePreferences", 0);
            SharedPreferences.Editor serviceEditor = servicePreferences.edit();
            serviceEditor.remove("lastPollingTime");
            serviceEditor.remove("cacheToUpdate");
            serviceEditor.remove("update_available");

            serviceEditor.commit();

            // Set last, so every isLoggedOut caller that sees true also sees all stores cleared.
            changeCurrentState(AuthenticationManagerState.NOT_AUTHENTICATED);
        }
    }

    /**
     * Not synchronized, and not guarded by the current state. It clears memory and only the
     * credential, token, wizard and profile preference keys. The database preferences and the
     * other keys that logOut removes stay untouched.
     */
    public void lightLogOut() {

        Utils.log("AuthenticationProxy", ">>>> lightLogOut");

        clearAllManagerData();

        // ripulisco gli shared pref
        SharedPreferences timcloudPref = getContext().getSharedPreferences("timcloud_prefs", 0);
        SharedPreferences.Editor timcloudPreferences = timcloudPref.edit();

        timcloudPreferences.remove("user_hash");
        timcloudPreferences.remove("nonce");
        timcloudPreferences.remove("token");

        timcloudPreferences.remove("username");
        timcloudPreferences.remove("password");
        timcloudPreferences.remove("id_user");

        timcloudPreferences.remove("first_start");
        timcloudPreferences.remove("wizard_complete");
        timcloudPreferences.remove("wizard_is_open");
        timcloudPreferences.remove("first_wifi_access");

        timcloudPreferences.remove("userPhotoUrl");
        timcloudPreferences.remove("cognome");
        timcloudPreferences.remove("status");
        timcloudPreferences.remove("userLastModify");
        timcloudPreferences.remove("profile_type");
        timcloudPreferences.remove("like_status_count");
        timcloudPreferences.remove("notlike_status_count");

        timcloudPreferences.remove("defaultBaseUrl");
        timcloudPreferences.remove("facebookBaseUrl");

        timcloudPreferences.remove("user_state");
        timcloudPreferences.remove("inactive_message_after_login");
        timcloudPreferences.remove("days_to_include_within_inactive_message");
        timcloudPreferences.remove("inactive_message_for_blocking");

        timcloudPreferences.commit();

        // Always ends in NOT_AUTHENTICATED, so only a new userAuthentication or
        // mobileNumberAuthentication can start a session again.
        changeCurrentState(AuthenticationManagerState.NOT_AUTHENTICATED);
    }

    /**
     * Decided by the credential fields, not the state, so it stays true during a standard refresh
     * and after a failed one.
     */
    public synchronized boolean isStandardAuthentication() {
        return (mUserName != null && mPassword != null);
    }

    public synchronized boolean isMobileNumAuthentication() {
        return (mUserHash != null);
    }

    public synchronized boolean isAuthenticated() {
        return (mCurrentState.equals(AuthenticationManagerState.STANDARD_AUTHENTICATED) ||
                mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_AUTHENTICATED));
    }

    /**
     * These two states mean a stored identity exists but its token is not valid. refresh and
     * regenerateToken can still log in again from them.
     */
    public synchronized boolean isNotAuthenticatedButRefreshPossible() {
        return (mCurrentState.equals(AuthenticationManagerState.STANDARD_NOT_AUTHENTICATED) ||
                mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_NOT_AUTHENTICATED));
    }

    public synchronized boolean isLoggedOut() {
        return mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED);
    }

    /**
     * Differs from isNotAuthenticatedButRefreshPossible only by also including NOT_AUTHENTICATED,
     * where no identity is stored.
     */
    public synchronized boolean isNotAuthenticated() {
        return (mCurrentState.equals(AuthenticationManagerState.STANDARD_NOT_AUTHENTICATED) ||
                mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_NOT_AUTHENTICATED) ||
                mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED));
    }

    /**
     * All four in-progress states count, both first logins and refreshes. The wait loop in
     * regenerateToken spins on this.
     */
    public synchronized boolean isAuthenticating() {
        return (mCurrentState.equals(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG) ||
                mCurrentState.equals(AuthenticationManagerState.STANDARD_LOGIN_IN_PROG) ||
                mCurrentState.equals(AuthenticationManagerState.FIRST_MOBILE_NUM_LOGIN_IN_PROG) ||
                mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_LOGIN_IN_PROG));
    }

    public synchronized boolean isNotInitialized() {
        return (mCurrentState.equals(AuthenticationManagerState.CREATED) ||
                mCurrentState.equals(AuthenticationManagerState.INITIALIZING));
    }

    /**
     * Logs every transition with its old and new state, so the log holds the full state history.
     */
    private synchronized void changeCurrentState(AuthenticationManagerState newState) {
        AuthenticationManagerState oldState = mCurrentState;
        this.mCurrentState = newState;
        Utils.log(LOG_TAG, "AuhtenticationManager da " + oldState + " -> " + mCurrentState);
    }

    /**
     * Builds a new TokenInfo each call from the fields at that moment. Later changes to the
     * manager do not show up in a snapshot already handed out.
     */
    private synchronized TokenInfo getTokenInfo() {
        TokenInfo result = new TokenInfo();
        result.setBaseUrl(mBaseUrl);
        result.setDuration(mDuration);
        result.setFacebookUrl(mFacebookUrl);
        result.setLastModify(mLastModify);
        result.setLikeNotStatusCount(mLikeNotStatusCount);
        result.setLikeStatusCount(mLikeStatusCount);
        result.setLoginTime(mLoginTime);
        result.setName(mName);
        result.setProfile(mProfile);
        result.setStatus(mStatus);
        result.setSurname(mSurname);
        result.setToken(mToken);
        result.setUserId(mUserId);
        result.setUserPhoto(mUserPhoto);
        result.setSharingUrl(mSharingUrl);
        result.setUserState(mUserState);
        result.setInactiveMessageAfterLogin(mInactiveMessageAfterLogin);
        result.setDaysToIncludeWithinInactiveMessage(mDaysToIncludeWithinInactiveMessage);
        result.setInactiveMessageForBlocking(mInactiveMessageForBlocking);
        return result;
    }

    /**
     * Keeps the credentials, the user hash and mUserId, so a refresh can still log in again
     * afterwards.
     */
    private synchronized void clearAuthenticationData() {
        this.mCurrentError = null;
        this.mToken = null;
        this.mLoginTime = 0;
        this.mDuration = 0;

        this.mUserPhoto = null;
        this.mName = null;
        this.mSurname = null;
        this.mStatus = null;
        this.mLastModify = null;
        this.mProfile = null;
        this.mLikeStatusCount = 0;
        this.mLikeNotStatusCount = 0;
        this.mBaseUrl = null;
        this.mFacebookUrl = null;
        this.mSharingUrl = null;

        this.mUserState = null;
        this.mInactiveMessageAfterLogin = null;
        this.mDaysToIncludeWithinInactiveMessage = null;
        this.mInactiveMessageForBlocking = null;
    }

    /**
     * Also drops the credentials, so regenerateToken would take the mobile-number path with a null
     * hash. logOut and lightLogOut follow it with NOT_AUTHENTICATED.
     */
    private synchronized void clearAllManagerData() {
        clearAuthenticationData();
        this.mUserName = null;
        this.mPassword = null;
        this.mUserHash = null;
    }

    /**
     * Rejects uninitialized and never-authenticated states. It registers the listener, starts a
     * login only if none is running, and optionally blocks until the login ends. It returns a
     * snapshot only when waiting, and null otherwise.
     */
    private synchronized TokenInfo regenerateToken(AuthenticationListener listener, boolean waitForEnding) throws AuthenticationException {
        TokenInfo result = null;

        if (isNotInitialized())
            throw new AthenticationManagerNotInitializedException(getContext().getString(R.string.auth_regenerate_token_not_allowed));
        else {
            if (mCurrentState.equals(AuthenticationManagerState.NOT_AUTHENTICATED))
                throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));
        }

        // The listener is registered even when a login is already running, so it joins the pending
        // result instead of starting a second task.
        addAuthenticationListener(listener);

        // Only one login runs at a time. Concurrent callers all wait on, or listen for, the same
        // task's outcome.
        if (!isAuthenticating()) {
            // Standard credentials take precedence over a user hash. Both refresh tasks report to
            // the refresh handlers, which handle forced logout.
            if (isStandardAuthentication()) {
                Utils.log(LOG_TAG_REGENERATION, "regenerateToken(listener) - Sto per rigenerare il token tramite la userAuthentication");

                changeCurrentState(AuthenticationManagerState.STANDARD_LOGIN_IN_PROG);
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // mUserName and mPassword are read when the runnable runs on the main
                        // thread, not when it is posted.
                        LoginTask login = new LoginTask(userAuthenticationRefreshHandler, mUserName, mPassword, getContext(), true, true);
                        login.execute();
                    }
                });
            } else {
                Utils.log(LOG_TAG_REGENERATION, "regenerateToken(listener) - Sto per rigenerare il token tramite la userLogin");

                changeCurrentState(AuthenticationManagerState.MOBILE_NUM_LOGIN_IN_PROG);
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        UserLoginTask getUserLogin = new UserLoginTask(userLoginRefreshHandler, getContext(), mUserHash, true, true);
                        getUserLogin.execute();
                    }

                });
            }
        }

        // wait releases the monitor, so onAuthenticationResult can run and call notifyAll. The
        // loop rechecks the state after every wake-up, including spurious ones and interrupts,
        // which are only logged.
        if (waitForEnding) {
            while (isAuthenticating()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Utils.logError(LOG_TAG, "Errore durante l'attesa per l'operazione di autenticazione", e);
                }
            }

            // Rethrows the error stored by onAuthenticationResult. After a forced logout the state
            // is NOT_AUTHENTICATED and this error came from the refresh handler.
            if (!isAuthenticated())
                throw mCurrentError;
            result = getTokenInfo();
        }
        return result;
    }

    /**
     * The token is valid while less than duration minus the 5-minute margin has elapsed. For
     * example, with login time 1,000,000 and duration 3,600,000, the token is valid at 4,200,000
     * (3,200,000 < 3,300,000) and invalid at 4,300,000.
     */
    private boolean isAuthenticationDataValid(long current, long duration, long loginTime, String token) {
        return (current - loginTime) < (duration - TOKEN_REGENERATION_DIFF_TIME)
                && (token != null);
    }

    private Context getContext() {
        return TIMCloudApplication.getApplicationCtx();
    }

    /**
     * Finishes every login flow. A failure moves an in-progress state to its not-authenticated
     * state and records the error. A success moves to *_AUTHENTICATED and reloads all session
     * fields from preferences. Either way, waiters are woken and listeners are notified.
     */
    private synchronized void onAuthenticationResult(boolean success, AuthenticationException error) {
        Utils.log(LOG_TAG, "onAuthenticationResult() - success = " + success + "; error = " + error);

        AthenticationResult authenticationResult = new AthenticationResult();
        authenticationResult.setSuccess(success);

        if (!success) {
            // A failed first login returns to NOT_AUTHENTICATED, since no identity is stored. A
            // failed refresh keeps the identity and moves to the matching *_NOT_AUTHENTICATED
            // state, so another refresh is possible.
            if (mCurrentState.equals(AuthenticationManagerState.FIRST_MOBILE_NUM_LOGIN_IN_PROG) ||
                    mCurrentState.equals(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG)) {
                changeCurrentState(AuthenticationManagerState.NOT_AUTHENTICATED);
                this.mCurrentError = error;
            } else {
                if (mCurrentState.equals(AuthenticationManagerState.STANDARD_LOGIN_IN_PROG)) {
                    changeCurrentState(AuthenticationManagerState.STANDARD_NOT_AUTHENTICATED);
                    this.mCurrentError = error;
                } else {
                    if (mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_LOGIN_IN_PROG)) {
                        changeCurrentState(AuthenticationManagerState.MOBILE_NUM_NOT_AUTHENTICATED);
                        this.mCurrentError = error;
                    } else {
                        // Reached when the state is no longer in progress, for example when
                        // manageEmptyLogin has already called logOut. Then only the error is
                        // stored and the state stays NOT_AUTHENTICATED.
                        this.mCurrentError = error;
                    }
                }
            }
            authenticationResult.setError(error);
        } else {
            if (mCurrentState.equals(AuthenticationManagerState.STANDARD_LOGIN_IN_PROG) ||
                    mCurrentState.equals(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG)) {
                // Only a first login needs identity data read back from the database, because a
                // refresh already holds its credentials. Read errors are swallowed, and the state
                // still becomes authenticated.
                if (mCurrentState.equals(AuthenticationManagerState.FIRST_STANDARD_LOGIN_IN_PROG)) {
                    ContactDbAdapter dbAdapter = new ContactDbAdapter(getContext());
                    try {
                        dbAdapter.open();
                        mUserId = dbAdapter.getPreference("id_user");
                        mUserName = dbAdapter.getPreference("username");
                        mPassword = dbAdapter.getPreference("password");
                    } catch (Exception e) {

                    } finally {
                        try {
                            if (dbAdapter.isDbOpen())
                                dbAdapter.close();
                        } catch (Exception e) {

                        }
                    }
                }
                // Each standard case ends here, both first and refresh logins. Preference fields
                // are reloaded below.
                changeCurrentState(AuthenticationManagerState.STANDARD_AUTHENTICATED);
            } else {
                // On success in any other state, the state is left unchanged, but the fields below
                // are still reloaded.
                if (mCurrentState.equals(AuthenticationManagerState.MOBILE_NUM_LOGIN_IN_PROG) ||
                        mCurrentState.equals(AuthenticationManagerState.FIRST_MOBILE_NUM_LOGIN_IN_PROG)) {

                    if (mCurrentState.equals(AuthenticationManagerState.FIRST_MOBILE_NUM_LOGIN_IN_PROG)) {
                        ContactDbAdapter dbAdapter = new ContactDbAdapter(getContext());
                        try {
                            dbAdapter.open();
                            mUserId = dbAdapter.getPreference("id_user");
                            mUserHash = dbAdapter.getPreference("user_hash");
                        } catch (Exception e) {

                        } finally {
                            try {
                                if (dbAdapter.isDbOpen())
                                    dbAdapter.close();
                            } catch (Exception e) {

                            }
                        }
                    }

                    changeCurrentState(AuthenticationManagerState.MOBILE_NUM_AUTHENTICATED);
                }
            }

            Utils.log(LOG_TAG, "Porto il manager nello stato " + mCurrentState);

            SharedPreferences timcloudPref = getContext().getSharedPreferences("timcloud_prefs", 0);

            // The defaults here differ from loadPersistentState. A missing loginTime becomes now,
            // a missing duration becomes 3600 and a missing token becomes "". With duration 3600
            // the margin check gives 3600 - 300,000 < 0, so the next validity test fails.
            mLoginTime = timcloudPref.getLong("loginTime", System.currentTimeMillis());
            mDuration = timcloudPref.getInt("tokenDuration", 3600);

            // An empty default token is non-null, so getToken() will not treat a missing key as
            // never authenticated.
            mToken = timcloudPref.getString("token", "");

            mUserPhoto = timcloudPref.getString("userPhotoUrl", "");
            mName = timcloudPref.getString("nome", "");
            mSurname = timcloudPref.getString("cognome", "");
            mStatus = timcloudPref.getString("status", "");
            mLastModify = timcloudPref.getString("userLastModify", "");
            mProfile = timcloudPref.getString("profile_type", "");
            mLikeStatusCount = timcloudPref.getInt("like_status_count", 0);
            mLikeNotStatusCount = timcloudPref.getInt("notlike_status_count", 0);
            mBaseUrl = timcloudPref.getString("defaultBaseUrl", "");
            mFacebookUrl = timcloudPref.getString("facebookBaseUrl", "");
            mSharingUrl = timcloudPref.getString("sharingUrl", "");

            String stringUserState = timcloudPref.getString("user_state", Utils.DEFAULT_USER_STATE.toString());
            mUserState = FbUser.USER_STATE.getState(stringUserState);

            mInactiveMessageAfterLogin = timcloudPref.getString("inactive_message_after_login", "");
            mDaysToIncludeWithinInactiveMessage = timcloudPref.getString("days_to_include_within_inactive_message", "");
            mInactiveMessageForBlocking = timcloudPref.getString("inactive_message_for_blocking", "");

            Utils.log(LOG_TAG,
                    "Recuperati:     mLoginTime = " + mLoginTime + "; mDuration = " + mDuration
                            + "; mToken = " + (mToken != null ? "***" : null) + "; mUserId = " + mUserId
                            + "; mUserPhoto = " + mUserPhoto + "; mName = " + mName + "; mSurname = " + mSurname
                            + "; mStatus = " + mStatus + "; mLastModify = " + mLastModify + "; mProfile = " + mProfile
                            + "; mLikeStatusCount = " + mLikeStatusCount + "; mLikeNotStatusCount = " + mLikeNotStatusCount + "; mBaseUrl = " + mBaseUrl
                            + "; mFacebookUrl = " + mFacebookUrl + "; mSharingUrl = " + mSharingUrl
                            + "; mUserState = " + mUserState + "; mInactiveMessageAfterLogin = " + mInactiveMessageAfterLogin
                            + "; mDaysToIncludeWithinInactiveMessage = " + mDaysToIncludeWithinInactiveMessage
                            + "; mInactiveMessageForBlocking = " + mInactiveMessageForBlocking);

            // The snapshot is taken while still holding the monitor, so it matches the fields just
            // reloaded.
            TokenInfo result = getTokenInfo();

            Utils.log(LOG_TAG, "Notifico i listener con il tokenInfo = " + result);

            authenticationResult.setResult(result);
        }

        Utils.log(LOG_TAG_REGENERATION, "onAuthenticationResult() - authenticationResult = " + authenticationResult);

        // Wakes threads waiting in regenerateToken. They resume only after this method returns and
        // releases the monitor, so listeners are notified before any waiter continues.
        notifyAll();
        notifyAllListenersAndClearList(authenticationResult);
    }

    /**
     * Receives results of first standard logins. A positive arg1 means success. Otherwise arg1
     * becomes the error code and obj the message. Being built with the no-argument constructor, it
     * is bound to the looper of the thread that created the singleton.
     */
    private Handler userAuthenticationResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.log(LOG_TAG, "authenticationResultHandler - message.arg1 = " + msg.arg1 + "message.obj = " + msg.obj);
            boolean success = (msg.arg1 > 0);
            Utils.log(LOG_TAG, "authenticationResultHandler - success = " + success);
            AuthenticationException error = null;
            if (!success)
                error = new AuthenticationException(msg.arg1, (String) msg.obj);


            onAuthenticationResult(success, error);


        }
    };

    /**
     * Receives results of standard refresh logins. For the listed codes it wipes the stored
     * credentials, notifies the user and logs out before reporting. Any other failure becomes a
     * plain AuthenticationException, and the state moves to STANDARD_NOT_AUTHENTICATED.
     */
    private Handler userAuthenticationRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.log(LOG_TAG, "userLoginHandler - message.arg1 = " + msg.arg1 + " message.obj = " + msg.obj);
            boolean success = (msg.arg1 > 0);
            Utils.log(LOG_TAG, "userLoginHandler - success = " + success);
            AuthenticationException error = null;
            if (!success) {
                // codici di errore che richiedono il logout forzato
                if (msg.arg1 == -20 ||
                        msg.arg1 == -100 ||
                        msg.arg1 == -101 ||
                        msg.arg1 == -102 ||
                        msg.arg1 == -103 ||
                        msg.arg1 == -105 ||
                        msg.arg1 == -106 ||
                        msg.arg1 == -109 ||
                        msg.arg1 == -110 ||
                        msg.arg1 == -116 ||
                        msg.arg1 == -112 ||
                        msg.arg1 == -115 ||
                        msg.arg1 == -97 ||
                        msg.arg1 == -117 ||
                        msg.arg1 == -3 ||
                        msg.arg1 == -111 ||
                        msg.arg1 == -113 ||
                        msg.arg1 == -118) {

                    // Runs before onAuthenticationResult, and its logOut sets NOT_AUTHENTICATED
                    // first. onAuthenticationResult then only stores the error, and a waiting
                    // caller sees it thrown.
                    manageEmptyLogin(msg.arg1, (String) msg.obj);

                    // Code -20 becomes a ClientNotSupportedException. The other listed codes build
                    // an AuthenticationException with the extra argument 4.
                    if (msg.arg1 == -20) {
                        // Forzo l'aggiornamento
                        error = new ClientNotSupportedException(Integer.valueOf(msg.arg1), (String) msg.obj);
                    } else {
                        error = new AuthenticationException(msg.arg1, (String) msg.obj, 4);
                    }

                } else {
                    error = new AuthenticationException(msg.arg1, (String) msg.obj);
                }
            }
            onAuthenticationResult(success, error);
        }

        // Synchronized on this anonymous Handler, not on the manager. It removes username,
        // password and token from the database and from preferences, posts a notification, stops
        // services, and calls logOut in finally.
        private synchronized void manageEmptyLogin(int response, String message) {
            ContactDbAdapter dbAdapter = new ContactDbAdapter(getContext());
            try {
                dbAdapter.open();
                dbAdapter.removePreference("username");
                dbAdapter.removePreference("password");
                dbAdapter.removePreference("token");
            } catch (Exception e) {

            } finally {
                try {
                    dbAdapter.close();
                } catch (Exception e) {

                }
            }
            // Preference cleanup has its own try block, so a database failure above cannot skip
            // it.
            try {
                SharedPreferences timcloudPref = getContext().getSharedPreferences("timcloud_prefs", 0);
                SharedPreferences.Editor timcloudPreferences = timcloudPref.edit();
                timcloudPreferences.remove("username");
                timcloudPreferences.remove("password");
                timcloudPreferences.remove("token");

                timcloudPreferences.commit();
            } catch (Exception e) {

            }

            try {
                long notificationTime = System.currentTimeMillis();
                Intent notifyIntent;
                // For -20 the notification opens the store listing through a market details URI.
                // Any other code reopens AppStart as a new task.
                if (response == -20) {
                    // Apro android market x la nuova MFA
                    notifyIntent = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=it.ixdevex.timcloud"));
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } else {
                    notifyIntent = new Intent(getContext(), AppStart.class);
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Lets the opened activity tell that it was started from this notification.
                notifyIntent.putExtra("isFromNotification", true);
                // Request code 0 and flags 0. An existing pending intent with the same target is
                // reused by the platform.
                PendingIntent appIntent = PendingIntent.getActivity(
                        getContext(),
                        0,
                        notifyIntent,
                        0);

                String notificationText;

                // Uses the server message when it is non-empty. Otherwise it uses the
                // unsupported-version text for -20 and the generic logged-out text for every other
                // code.
                if (response == -20) {
                    if (!Utils.isEmptyString(message)) {
                        notificationText = message;
                    } else {
                        notificationText = getContext().getString(R.string.logintask_unsupported_version);
                    }
                } else {
                    if (!Utils.isEmptyString(message)) {
                        notificationText = message;
                    } else {
                        // per tutte le altre casistiche restituisco il generico logout
                        notificationText = getContext().getString(R.string.logintask_username_logged_out);
                    }
                }

                Notification logoutNotification = NotificationUtil.createNotification(
                        getContext(),
                        appIntent,
                        getContext().getString(R.string.app_name) + " - Attenzione!",
                        notificationText,
                        R.drawable.ic_launcher);
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(ns);
                // Id 10005 is used only by the standard path, and 10000 by the mobile-number path.
                // A repeated notify with the same id replaces the earlier notification.
                mNotificationManager.notify(10005, logoutNotification);

                // Services are stopped by explicit class names. Stopping a service that is not
                // running does nothing.
                Intent contactServiceIntent = new Intent();
                contactServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
                getContext().stopService(contactServiceIntent);
                Intent synchroServiceIntent = new Intent();
                synchroServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.synchro.SynchroService");
                getContext().stopService(synchroServiceIntent);
                Intent mediaImportServiceIntent = new Intent();
                mediaImportServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");
                getContext().stopService(mediaImportServiceIntent);
                Intent uploadService = new Intent();
                uploadService.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
                getContext().stopService(uploadService);
                Intent audioPlayerService = new Intent();
                audioPlayerService.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
                getContext().stopService(audioPlayerService);
            } catch (Exception ex) {
                Utils.logError(LOG_TAG, "Errore durante la chiusura dei servizi", ex);
            } finally {
                // logOut runs even when the notification or the service stops throw, so the
                // session is always cleared after a forced logout.
                logOut();
            }
        }
    };

    /**
     * The mobile-number counterpart of the refresh handler. Fewer codes force a logout here, and
     * every other failure leaves the state at MOBILE_NUM_NOT_AUTHENTICATED.
     */
    private Handler userLoginRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.log(LOG_TAG, "userLoginRefreshHandler - message.arg1 = " + msg.arg1 + " message.obj = " + msg.obj);

            boolean success = (msg.arg1 > 0);

            Utils.log(LOG_TAG, "userLoginRefreshHandler - success = " + success);

            AuthenticationException error = null;

            if (!success) {
                // codici di errore che richiedono il logout forzato
                if (msg.arg1 == -20 ||
                        msg.arg1 == -100 ||
                        msg.arg1 == -101 ||
                        msg.arg1 == -102 ||
                        msg.arg1 == -97) {

                    manageEmptyLogin(msg.arg1, (String) msg.obj);

                    if (msg.arg1 == -20) {
                        // Forzo l'aggiornamento
                        error = new ClientNotSupportedException(Integer.valueOf(msg.arg1), (String) msg.obj);
                    } else {
                        error = new AuthenticationException(msg.arg1, (String) msg.obj, 4);
                    }

                } else {
                    error = new AuthenticationException(msg.arg1, (String) msg.obj);
                }
            }
            onAuthenticationResult(success, error);
        }

        // Not synchronized. It removes only user_hash and token from the database and from
        // preferences, then notifies, stops four services and calls logOut in finally.
        private void manageEmptyLogin(int response, String message) {
            Context appCtx = getContext();

            ContactDbAdapter dbAdapter = new ContactDbAdapter(appCtx);
            try {
                dbAdapter.open();
                dbAdapter.removePreference("user_hash");
                dbAdapter.removePreference("token");
            } catch (Exception e) {

            } finally {
                try {
                    dbAdapter.close();
                } catch (Exception e) {

                }
            }

            try {
                SharedPreferences timcloudPref = appCtx.getSharedPreferences("timcloud_prefs", 0);
                SharedPreferences.Editor timcloudPreferences = timcloudPref.edit();
                timcloudPreferences.remove("user_hash");
                timcloudPreferences.remove("token");
                timcloudPreferences.commit();
            } catch (Exception ex) {

            }

            try {
                long notificationTime = System.currentTimeMillis();
                Intent notifyIntent = null;
                if (response == -20) {
                    // Apro android market x la nuova MFA
                    notifyIntent = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=it.ixdevex.timcloud"));
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } else {
                    // Unlike the standard path, this intent gets no FLAG_ACTIVITY_NEW_TASK.
                    notifyIntent = new Intent(appCtx, AppStart.class);
                }

                notifyIntent.putExtra("isFromNotification", true);
                PendingIntent appIntent = PendingIntent.getActivity(
                        appCtx,
                        0,
                        notifyIntent,
                        0);

                String notificationText = null;

                if (response == -20) {
                    if (!Utils.isEmptyString(message)) {
                        notificationText = message;
                    } else {
                        notificationText = getContext().getString(R.string.logintask_unsupported_version);
                    }
                } else {
                    if (!Utils.isEmptyString(message)) {
                        notificationText = message;
                    } else {
                        notificationText = getContext().getString(R.string.logintask_username_logged_out);
                    }
                }

                Notification logoutNotification = NotificationUtil.createNotification(
                        appCtx,
                        appIntent,
                        appCtx.getString(R.string.app_name) + " - Attenzione!",
                        notificationText,
                        R.drawable.ic_launcher);
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) appCtx.getSystemService(ns);
                // Uses its own notification id, so it does not replace one posted by the standard
                // path.
                mNotificationManager.notify(10000, logoutNotification);

                Intent contactServiceIntent = new Intent();
                contactServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
                appCtx.stopService(contactServiceIntent);
                Intent synchroServiceIntent = new Intent();
                synchroServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.synchro.SynchroService");
                appCtx.stopService(synchroServiceIntent);
                Intent mediaImportServiceIntent = new Intent();
                mediaImportServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");
                appCtx.stopService(mediaImportServiceIntent);
                Intent uploadService = new Intent();
                uploadService.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
                appCtx.stopService(uploadService);

            } catch (Exception e) {
                // Errors are printed to standard error here instead of going through
                // Utils.logError.
                e.printStackTrace();
            } finally {
                logOut();
            }
        }
    };

    /**
     * Step one of the mobile-number login. arg1 == 1 continues with the nonce just stored in
     * preferences. Any other value ends the flow as a failure, which returns the state to
     * NOT_AUTHENTICATED.
     */
    final Handler userIdentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    Utils.log("Appstart: UserIdentification ok");

                    SharedPreferences timcloudPreferences = getContext().getSharedPreferences("timcloud_prefs", 0);

                    // The nonce defaults to "" when missing. That value is still passed on to
                    // UserFirstLoginTask.
                    String userNonce = timcloudPreferences.getString("nonce", "");

                    UserFirstLoginTask userFirstLogin = new UserFirstLoginTask(firstLoginHandler, getContext(), userNonce, true);
                    userFirstLogin.execute();

                    break;
                default:
                    AuthenticationException error = new AuthenticationException(msg.arg1, (String) msg.obj);
                    onAuthenticationResult(false, error);
                    break;
            }
        }
    };


    /**
     * Step two of the mobile-number login. Only arg1 == 1 counts as success, unlike the > 0 test
     * in the other handlers.
     */
    final Handler firstLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utils.log(LOG_TAG, "UserFirstLogin end");
            boolean success = (msg.arg1 == 1);
            Utils.log(LOG_TAG, "UserFirstLogin  - success = " + success);
            AuthenticationException error = null;
            if (!success) {
                // A failure code comes from arg1 only when arg1 is 0, and otherwise from what. For
                // example, arg1 0 gives code 0, while arg1 -5 with what 7 gives code 7.
                int errorCode = (msg.arg1 == 0) ? msg.arg1 : msg.what;
                Utils.log(LOG_TAG, "UserFirstLogin  - errorCode = " + errorCode);

                error = new AuthenticationException(errorCode, (String) msg.obj);
            }

            onAuthenticationResult(success, error);
        }
    };

    /**
     * Masks token and password as "***" when present. loadPersistentState logs this text after
     * loading.
     */
    @Override
    public String toString() {
        return "AuthenticationDelegate [mCurrentState=" + mCurrentState + ", mCurrentError=" + mCurrentError + ", mToken=" + (mToken != null ? "***" : null) + ", mLoginTime=" + mLoginTime + ", mDuration=" + mDuration + ", mUserId=" + mUserId
                + ", mUserName=" + mUserName + ", mPassword=" + (mPassword != null ? "***" : null) + ", mUserHash=" + mUserHash + ", mUserPhoto=" + mUserPhoto + ", mName=" + mName + ", mSurname=" + mSurname + ", mStatus=" + mStatus
                + ", mLastModify=" + mLastModify + ", mProfile=" + mProfile + ", mLikeStatusCount=" + mLikeStatusCount + ", mLikeNotStatusCount=" + mLikeNotStatusCount + ", mBaseUrl=" + mBaseUrl
                + ", mFacebookUrl=" + mFacebookUrl + ", mSharingUrl=" + mSharingUrl + ", mUserState=" + mUserState
                + ", mInactiveMessageAfterLogin=" + mInactiveMessageAfterLogin
                + ", mDaysToIncludeWithinInactiveMessage=" + mDaysToIncludeWithinInactiveMessage
                + ", mInactiveMessageForBlocking=" + mInactiveMessageForBlocking + "]";
    }
}
