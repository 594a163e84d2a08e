/*
 * Keeps one authentication state machine for the whole process, in front of a bound Android
 * AuthenticationService. A lazily created instance holds the current token, its login time and
 * duration, the user's profile data and a state from AuthenticationProxyState. init binds to the
 * service and restores the session from SharedPreferences. After that, getToken, refresh and the
 * user authentication methods either return a snapshot of the cached data or ask the service for a
 * new token. Results arrive either synchronously or later through the public
 * onAuthenticationResult; they update the fields, move the state, push URLs and an FbUser into
 * Utils and MediaPlayerSingleton, wake waiting threads and notify each registered listener. Every
 * stateful method synchronizes on the instance, and wait/notifyAll on that same monitor is how
 * callers block both for the service binding and for a pending regeneration.
 */
package it.ixdevex.timcloud.authentication.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.IAuthenticationManager;
import it.ixdevex.timcloud.authentication.exception.AthenticationManagerNotInitializedException;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.exception.UserNeverAuthenticatedException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.logoutmanager.ActivityListener;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Obtained through getInstance, and init must run once before tokens can be regenerated; until
 * then regenerateToken throws AthenticationManagerNotInitializedException.
 */
public class AuthenticationProxy implements IAuthenticationManager {

    private static final long TEST_TOKEN_DURATION = 330000L;

    /**
     * Rappresenta il tempo massimo prima della scadenza del traoken oltre il quale non riutilizzarlo.
     * Utile per evitare di recuperare un token scaduto che ormai sta per esserlo
     */
    private static final long TOKEN_REGENERATION_DIFF_TIME = 1000 * 60 * 5;

    /**
     * Upper bound on bindService attempts in executeBinding; attempts stop at the first one that
     * returns true.
     */
    private static final long MAX_BIND_RETRY = 3;
    private static final String LOG_TAG = "AuthenticationProxy";

    private static final String LOG_TAG_REGENERATION = "AuthenticationProxyRegeneration";
    /**
     * Created by getInstance under the class lock and never reassigned afterwards, so the state
     * machine lives as long as the process.
     */
    private static AuthenticationProxy sInstance = null;
    /**
     * Binder proxy to the service; null until onServiceConnected runs and again after
     * onServiceDisconnected, in which case getAuthenticationService binds again and waits.
     */
    private IAuthenticationService authService;
    /**
     * Current step of the state machine; only changeCurrentState writes it, and the constructor
     * sets CREATED so it is never null afterwards.
     */
    private AuthenticationProxyState mCurrentState;
    /**
     * Error of the last failed authentication result, rethrown by regenerateToken to callers that
     * waited; clearAuthenticationData resets it to null.
     */
    private AuthenticationException mCurrentError;

    /**
     * Each authentication method calls this before contacting the service, so the listener is
     * registered even when the result arrives synchronously; null listeners are ignored, while
     * duplicates are kept and notified once per copy.
     */
    private synchronized void addAuthenticationListener(AuthenticationListener pListener) {
        if (pListener != null) {
            this.listeners.add(pListener);
        }
    }

    /**
     * Callbacks run while the instance monitor is held, so listeners run one after another on the
     * calling thread and any call they make back into the proxy reenters the lock.
     */
    private synchronized void notifyAllListeners(AthenticationResult authenticationResult) {

        for (AuthenticationListener tmp : listeners) {
            if (tmp != null) {
                tmp.onAuthenticationResult(authenticationResult);
            }
        }

    }

    /**
     * Each registered listener hears exactly one outcome; to hear the next one a caller has to
     * register again through a new request.
     */
    private synchronized void notifyAllListenersAndClearList(AthenticationResult authenticationResult) {
        notifyAllListeners(authenticationResult);
        clearAllListeners();
    }

    private synchronized void clearAllListeners() {
        listeners.clear();
    }


    //authentication data
    private String mToken;
    /**
     * mLoginTime and mDuration are compared with System.currentTimeMillis and the five-minute
     * margin in isAuthenticationDataValid, so both are read as milliseconds.
     */
    private long mLoginTime;
    private long mDuration;
    private String mUserId;
    private String mUserPhoto;
    private String mName;
    private String mSurname;
    private String mStatus;
    private String mLastModify;
    private String mProfile;
    private int mLikeStatusCount;
    private int mLikeNotStatusCount;
    private String mBaseUrl;
    private String mFacebookUrl;
    private String mSharingUrl;
    private FbUser.USER_STATE mUserState;
    private String mInactiveMessageAfterLogin;
    private String mDaysToIncludeWithinInactiveMessage;
    private String mInactiveMessageForBlocking;


    /**
     * Both callbacks lock the proxy, so authService changes are visible to the synchronized
     * methods, and the notifyAll in onServiceConnected releases the thread blocked in bindAndWait.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AuthenticationProxy.this) {
                Utils.log(LOG_TAG, "AuthenticationProxy() - onServiceDisconnected()");
                authService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (AuthenticationProxy.this) {
                Utils.log(LOG_TAG, "AuthenticationProxy() - onServiceConnected()");
                authService = IAuthenticationService.Stub.asInterface(service);
                // Wakes every thread waiting on this instance; the single wait in bindAndWait ends
                // here once the binder is set.
                AuthenticationProxy.this.notifyAll();
                Utils.log(LOG_TAG, "AuthenticationProxy() - onServiceConnected() - Sblocco chi sta in attesa della connessione");
            }
        }
    };

    /**
     * Lista dei listener in attesa di intercettare il risultato asincrono della macchina a stati per l'autenticazione
     */
    private List<AuthenticationListener> listeners;

    /**
     * Applicando il pattern singleton questo costruttore viene invocato al primo getInstance()
     */
    private AuthenticationProxy() {
        Utils.log(LOG_TAG, "AuthenticationProxy() - Start");
        // This first transition logs null as the previous state, since mCurrentState has no value
        // yet.
        changeCurrentState(AuthenticationProxyState.CREATED);
        listeners = new ArrayList<AuthenticationListener>();
    }

    /**
     * The class-level lock keeps two threads from creating separate instances.
     */
    public static synchronized AuthenticationProxy getInstance() {
        if (sInstance == null) {
            sInstance = new AuthenticationProxy();
        }
        return sInstance;
    }

    /**
     * Used by init to start the connection without blocking; the binder arrives later through
     * onServiceConnected.
     */
    private synchronized boolean bind() {
        Utils.log(LOG_TAG, "bind() - Start - ");
        boolean connectionInProgress = executeBinding();
        Utils.log(LOG_TAG, "AuthenticationProxy() - connectionInProgress = " + connectionInProgress);
        return connectionInProgress;
    }

    /**
     * Blocks only when bindService accepted the request, and wait() releases the monitor so
     * onServiceConnected can enter and call notifyAll. An interrupt is logged, not rethrown, and
     * the method still returns true. The result says whether binding was requested, not whether
     * authService is set.
     */
    private synchronized boolean bindAndWait() throws AuthenticationException {
        Utils.log(LOG_TAG, "bind() - Start - ");
        boolean connectionInProgress = executeBinding();
        Utils.log(LOG_TAG, "AuthenticationProxy() - connectionInProgress = " + connectionInProgress);
        if (connectionInProgress) {
            try {
                Utils.log(LOG_TAG, "AuthenticationProxy() - mi metto in attesa della connessione = "
                        + connectionInProgress);
                this.wait(); // rilascio il lock iniziale e rimango in wait as long as la connect non è oconcessa.Se libera toglie il lock e chi sta sotto lo riacquisisce
                Utils.log(LOG_TAG, "AuthenticationProxy() - connessione ottenuta = " + authService);
            } catch (InterruptedException e) {
                Utils.logError(LOG_TAG,
                        "AuthenticationProxy() - Wait interrupted = " + connectionInProgress, e);
            }
        }
        return connectionInProgress;
    }

    /**
     * With authService present it is returned at once; otherwise it binds and waits, and throws
     * when all three bindService attempts returned false.
     */
    private synchronized IAuthenticationService getAuthenticationService() throws AuthenticationException {
        if (authService == null) {
            boolean serviceBound = bindAndWait();
            if (!serviceBound) {
                throw new AuthenticationException("Impossibile collegarsi al servizio di autenticazione");
            }
            return authService;
        }
        return authService;
    }

    private synchronized boolean executeBinding() {
        Context ctx = getContext();
        Intent bindIntent = new Intent(ctx, AuthenticationService.class);
        boolean connectionInProgress = false;
        long remainedRetry = 0;
        // Example: if bindService returns false, false, true, the loop stops after the third
        // attempt and returns true; three falses end the loop and return false.
        while (remainedRetry < MAX_BIND_RETRY
                && !connectionInProgress) {
            connectionInProgress = ctx.bindService(bindIntent, connection,
                    Context.BIND_AUTO_CREATE);
            remainedRetry++;
        }
        return connectionInProgress;
    }

    /**
     * Goes through the no-argument getToken, which throws UserNeverAuthenticatedException when no
     * token is cached. The default is returned only when the snapshot's token is null, as after a
     * regeneration that failed synchronously and cleared the data.
     */
    public static String getSimpleToken(String pDefaultToken) throws AuthenticationException {
        TokenInfo tokenInfo = getInstance().getToken();
        if (tokenInfo.getToken() != null) {
            return tokenInfo.getToken();
        } else {
            return pDefaultToken;
        }
    }

    public static String getSimpleToken() throws AuthenticationException {
        return getSimpleToken("");
    }

    /**
     * Null and whitespace-only ids are treated alike: either yields pDefaultUserId. Unlike
     * getSimpleToken, this never triggers a regeneration.
     */
    public static String getSimpleUserId(String pDefaultUserId) {
        String result = getInstance().getUserId();
        if (result == null || result.trim().equals(""))
            result = pDefaultUserId;

        return result;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    /**
     * Only the first call does anything: from CREATED it moves to INITIALIZING, requests the
     * binding without waiting, then restores the session, which decides the next state.
     * loadPersistentState runs under this method's lock, so any regeneration thread it starts
     * blocks until init returns; calls in any other state return at once.
     */
    public synchronized void init() {
        Utils.log(LOG_TAG, "init - Start");
        if (mCurrentState.equals(AuthenticationProxyState.CREATED)) {
            changeCurrentState(AuthenticationProxyState.INITIALIZING);
            Utils.log(LOG_TAG, "init - Monitor released state = " + mCurrentState);
            bind();
            loadPersistentState();
        }
    }

    /**
     * Metodo che ricarica lo userId e gli altri dati dalla memoria persistente
     */
    private void loadPersistentState() {
        Utils.log(LOG_TAG, "loadPersistentState - Start");
        // The preferences are the main source; the contact database is read only when no id_user
        // is stored there.
        SharedPreferences prefs = getContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("id_user", null);

        if (userId == null) {
            ContactDbAdapter db = new ContactDbAdapter(getContext());
            try {
                db.open();
                userId = db.getPreference("id_user");
            } catch (Exception e1) {
                Utils.logError(LOG_TAG, "Errore nel reperimento dello userId dal db", e1);
            } finally {
                try {
                    // Failures while closing are ignored and do not affect the userId already
                    // read.
                    if (db.isDbOpen())
                        db.close();
                } catch (Exception e) {
                }
            }
        }

        long loginTime = prefs.getLong("loginTime", 0);
        // Duration is stored as an int but kept in the long mDuration. With nothing stored,
        // loginTime and duration default to 0, which isAuthenticationDataValid rejects.
        int duration = prefs.getInt("tokenDuration", 0);

        String token = prefs.getString("token", null);
        String userPhoto = prefs.getString("userPhotoUrl", "");
        String name = prefs.getString("nome", "");
        String surname = prefs.getString("cognome", "");
        String status = prefs.getString("status", "");
        String lastModify = prefs.getString("userLastModify", "");
        String profile = prefs.getString("profile_type", "");
        int likeStatusCount = prefs.getInt("like_status_count", 0);
        int notLikeStatusCount = prefs.getInt("notlike_status_count", 0);

        String baseUrl = prefs.getString("defaultBaseUrl", "");
        String facebookUrl = prefs.getString("facebookBaseUrl", "");
        String sharingUrl = prefs.getString("sharingUrl", "");

        // username, password and userHash only decide whether the session can be regenerated; they
        // are never copied into fields.
        String username = prefs.getString("username", null);
        String password = prefs.getString("password", null);
        String userHash = prefs.getString("user_hash", null);

        // With no user_state stored, the text of Utils.DEFAULT_USER_STATE is parsed instead.
        String userStateString = prefs.getString("user_state", Utils.DEFAULT_USER_STATE.toString());
        FbUser.USER_STATE userState = FbUser.USER_STATE.getState(userStateString);
        String inactiveMessageAfterLogin = prefs.getString("inactive_message_after_login", "");
        String daysToIncludeWithinInactiveMessage = prefs.getString("days_to_include_within_inactive_message", "");
        String inactiveMessageForBlocking = prefs.getString("inactive_message_for_blocking", "");

        // Taken once so the validity check below uses a single instant.
        long current = System.currentTimeMillis();
        // token, password e userHash non vengono mai scritti in chiaro nei log
        Utils.log(LOG_TAG, "Dati caricati dalla memoria persistente: " +
                "loginTime = " + loginTime + "; " +
                "duration = " + duration + "; " +
                "token = " + (token != null ? "****" : null) +
                "; username = " + username + "; password = " + (password != null ? "****" : null)
                + "; userHash = " + (userHash != null ? "****" : null) +
                "; userId = " + userId +
                "; userPhoto = " + userPhoto +
                "; name = " + name +
                "; surname = " + surname +
                "; status = " + status +
                "; lastModify = " + lastModify +
                "; profile = " + profile +
                "; likeStatusCount = " + likeStatusCount +
                "; notLikeStatusCount = " + notLikeStatusCount +
                "; baseUrl = " + baseUrl +
                "; facebookUrl = " + facebookUrl +
                "; sharingUrl = " + sharingUrl +
                "; UserState = " + userState +
                "; inactiveMessageAfterLogin = " + inactiveMessageAfterLogin +
                "; daysToIncludeWithinInactiveMessage = " + daysToIncludeWithinInactiveMessage +
                "; inactiveMessageForBlocking = " + inactiveMessageForBlocking);
        // Reentrant when reached from init, which already holds the monitor; the fields and the
        // state are set together under it.
        synchronized (this) {
            Utils.log(LOG_TAG, "loadPersistentState - Monitor acquired");
            // There are three outcomes when an id exists. A still-valid token restores the full
            // session. Stored credentials or a user hash give NO_MORE_AUTHENTICATED, with profile
            // data but no token, plus a background regeneration. Neither gives NOT_AUTHENTICATED,
            // while mUserId keeps the stored id.
            if (userId != null) {
                mUserId = userId;
                if (isAuthenticationDataValid(current, duration, loginTime, token)) {
                    changeCurrentState(AuthenticationProxyState.AUTHENTICATED);
                    mDuration = duration;
                    mLoginTime = loginTime;
                    mToken = token;
                    mUserPhoto = userPhoto;
                    mName = name;
                    mSurname = surname;
                    mStatus = status;
                    mLastModify = lastModify;
                    mProfile = profile;
                    mLikeStatusCount = likeStatusCount;
                    mLikeNotStatusCount = notLikeStatusCount;
                    mBaseUrl = baseUrl;
                    mFacebookUrl = facebookUrl;
                    mSharingUrl = sharingUrl;
                    mUserState = userState;
                    mInactiveMessageAfterLogin = inactiveMessageAfterLogin;
                    mDaysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
                    mInactiveMessageForBlocking = inactiveMessageForBlocking;
                    setDataInTimCloudInfrastructure();
                } else if ((username != null && password != null) || userHash != null) {
                    changeCurrentState(AuthenticationProxyState.NO_MORE_AUTHENTICATED);
                    mUserPhoto = userPhoto;
                    mName = name;
                    mSurname = surname;
                    mStatus = status;
                    mLastModify = lastModify;
                    mProfile = profile;
                    mLikeStatusCount = likeStatusCount;
                    mLikeNotStatusCount = notLikeStatusCount;
                    mBaseUrl = baseUrl;
                    mFacebookUrl = facebookUrl;
                    mSharingUrl = sharingUrl;
                    mUserState = userState;
                    mInactiveMessageAfterLogin = inactiveMessageAfterLogin;
                    mDaysToIncludeWithinInactiveMessage = daysToIncludeWithinInactiveMessage;
                    mInactiveMessageForBlocking = inactiveMessageForBlocking;
                    setDataInTimCloudInfrastructure();
                    // regenerateToken is synchronized, so this thread blocks until init releases
                    // the monitor. It then finds the state set here unless another call changed it
                    // first, and the request goes out with a null mToken because this branch
                    // leaves the token unset.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Utils.log(LOG_TAG, "loadPersistentState - Credenziali persistite non piu' valide -> rigenero");
                                regenerateToken(null, false);
                            } catch (AuthenticationException e) {
                                Utils.logError(LOG_TAG, "loadPersistentState - error during automatic regeneration", e);
                            }
                        }
                    }).start();
                } else {
                    changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                }
            } else {
                // With no stored id at all, the manager stays here until an explicit
                // authentication call.
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
            }
        }
        // toString masks the token, so this log line carries no token value.
        Utils.log(LOG_TAG, "loadPersistentState - monitor released - currentState = " + this.toString());
    }

    /**
     * Ritorna il materiale relativo all'autenticazione utente{@link TokenInfo}. Può avviare una procedura di regenerate del token/dati di autenticazione.
     *
     * @param pOldToken     token che l'utente reputa scaduto per cui ne ho chiesto la regenerazione
     * @param pListener     listener chiamato al ritornare la chiamata della richiesta di autenticazione
     * @param waitForEnding true bloccante, false se in modalità asincrono
     * @return ritorna o il tokeninfo esistente se risulta valido o nel momento in cui viene terminata l'operazione con un risultato positivo altrimenti viene generata
     * una eccezione
     */
    @Override
    public synchronized TokenInfo refresh(String pOldToken, AuthenticationListener pListener, boolean waitForEnding) throws
            AuthenticationException {
        TokenInfo result;
        // A reported old token equal to the cached one forces regeneration even if the clock still
        // says it is valid. A different old token means a newer one is already cached, and it is
        // returned if still valid. Outside AUTHENTICATED, regenerateToken decides: it throws when
        // uninitialized or NOT_AUTHENTICATED, and joins any request already in flight.
        if (isAuthenticated()) {
            if (pOldToken != null && pOldToken.equals(mToken)) {
                result = regenerateToken(pListener, waitForEnding);
            } else if (isAuthenticationDataValid(System.currentTimeMillis(), mDuration, mLoginTime, mToken)) {
                result = getTokenInfo();
            } else {
                result = regenerateToken(pListener, waitForEnding);
            }
        } else {
            result = regenerateToken(pListener, waitForEnding);
        }
        return result;
    }


    /**
     * Vede lo stato attuale dell'autenticazione, se uno stato valido e c'è il token utente allora vedo se è scaduto. In caso negario o contrario procedo a far rigenerare il
     * token
     */
    @Override
    public synchronized void refresh() throws AuthenticationException {
        // Starts at most an asynchronous regeneration and never returns data. AUTHENTICATED
        // regenerates only when expired, a request already in flight is left alone,
        // NO_MORE_AUTHENTICATED always regenerates, and the remaining states throw.
        if (isAuthenticated() || isAuthenticating()) {
            if (isAuthenticated()) {
                if (!isAuthenticationDataValid(System.currentTimeMillis(), mDuration, mLoginTime, mToken)) {
                    regenerateToken(null, false);
                }
            }
        } else {
            if (isNotInitialized()) {
                throw new AthenticationManagerNotInitializedException(getContext().getString(R.string.auth_regenerate_token_not_allowed));
            } else if (mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED)) {
                throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));
            } else {
                regenerateToken(null, false);
            }
        }
    }

    /**
     * Metodo che ritorna un token recuperando il token usato negli accessi precedenti.
     *
     * @param pListener     listener chiamato al ritornare la chiamata della richiesta di autenticazione
     * @param waitForEnding true bloccante, false se in modalità asincrono
     * @return ritorna o il tokeninfo esistente se risulta valido o nel momento in cui viene terminata l'operazione con un risultato positivo altrimenti viene generata
     * una eccezione
     */
    @Override
    public synchronized TokenInfo getToken(AuthenticationListener pListener, boolean waitForEnding) throws
            AuthenticationException {
        TokenInfo result;
        Utils.log(LOG_TAG, "getToken - start ");
        // Same as refresh without a reported old token: a valid cached token is returned directly.
        // Otherwise regenerateToken either blocks for the result or, with waitForEnding false,
        // returns null after queuing pListener.
        if (isAuthenticated()) {
            Utils.log(LOG_TAG, "getToken - autenticated ");
            if (isAuthenticationDataValid(System.currentTimeMillis(), mDuration, mLoginTime, mToken)) {
                Utils.log(LOG_TAG, "getToken - authenticationData valid");
                result = getTokenInfo();
            } else {
                Utils.log(LOG_TAG, "getToken - authenticationData no more valid -> regenerate ");
                result = regenerateToken(pListener, waitForEnding);
            }
        } else {
            Utils.log(LOG_TAG, "getToken - regeneration waiting ");
            result = regenerateToken(pListener, waitForEnding);
        }
        return result;
    }

    @Override
    public synchronized TokenInfo getToken() throws AuthenticationException {
        // Throws before any regeneration when no token is cached, which covers
        // NO_MORE_AUTHENTICATED restored from prefs. An expired token triggers a non-blocking
        // regeneration, so the snapshot below holds new data after a synchronous success, cleared
        // data after a synchronous failure, and the old expired values while an asynchronous
        // answer is pending.
        if (mToken == null) {
            throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));
        }
        if (!isAuthenticationDataValid(System.currentTimeMillis(), mDuration, mLoginTime, mToken)) {
            Utils.log(LOG_TAG, "getToken - authenticationData no more valid -> regenerate ");
            regenerateToken(null, false);
        }
        return getTokenInfo();
    }

    /**
     * Metodo che si occupa di produrre il token effettuando la login da parte dell'utente
     *
     * @param username  nome utente
     * @param password  password utente
     * @param isDCA     indica se l'autenticazione è di tipo DCA
     * @param pListener listener che intercetta il risultato della macchina a stati per l'autenticazione
     */

    @Override
    public synchronized void userAuthentication(String username, String password, boolean isDCA,
                                                AuthenticationListener pListener) throws AuthenticationException {
        // Allowed only from NOT_AUTHENTICATED; any other state throws. A call that returns
        // normally has only started the login: the state stays FIRST_AUTHENTICATING until
        // onAuthenticationResult delivers the outcome to pListener.
        if (mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED)) {
            clearAuthenticationData();
            changeCurrentState(AuthenticationProxyState.FIRST_AUTHENTICATING);

            // Registered before the call so a result delivered during it still reaches the
            // listener; when a failure is thrown, the listener stays queued until the next
            // onAuthenticationResult.
            addAuthenticationListener(pListener);
            try {
                authService = getAuthenticationService();
                AthenticationResult authenticationResult = authService.userAuthentication(username, password, isDCA);
                if (!authenticationResult.isSuccess()) {
                    Utils.logError(LOG_TAG, "Errore durante la userAuthentication", authenticationResult.getError());
                    changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                    // The rethrown error is caught by the AuthenticationException handler just
                    // below, which logs it again and resets the state once more before rethrowing
                    // it unchanged.
                    throw authenticationResult.getError();
                }
            } catch (AuthenticationException e) {
                Utils.logError(LOG_TAG, "Errore durante la userAuthentication", e);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw e;
            } catch (Exception ex) {
                Utils.logError(LOG_TAG, "Errore durante la userAuthentication", ex);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw new AuthenticationException(ex);
            }
        } else {
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec));
        }
    }

    @Override
    public synchronized void userAuthentication(String accessUrl, AuthenticationListener
            pListener) throws AuthenticationException {
        // Same flow as the username and password variant, but the service authenticates from
        // accessUrl.
        if (mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED)) {
            clearAuthenticationData();
            changeCurrentState(AuthenticationProxyState.FIRST_AUTHENTICATING);

            addAuthenticationListener(pListener);
            try {
                authService = getAuthenticationService();
                AthenticationResult authenticationResult = authService.userAuthenticationTimPersonal(accessUrl);
                if (!authenticationResult.isSuccess()) {
                    Utils.logError(LOG_TAG, "Errore durante la userAuthentication", authenticationResult.getError());
                    changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                    throw authenticationResult.getError();
                }
            } catch (AuthenticationException e) {
                Utils.logError(LOG_TAG, "Errore durante la userAuthentication", e);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw e;
            } catch (Exception ex) {
                Utils.logError(LOG_TAG, "Errore durante la userAuthentication", ex);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw new AuthenticationException(ex);
            }
        } else {
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec));
        }
    }

    @Override
    public synchronized void mobileNumberAuthentication(AuthenticationListener
                                                                pListener) throws AuthenticationException {
        // Same flow again; the service is asked to authenticate by mobile number, with no data
        // from the caller.
        if (mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED)) {
            clearAuthenticationData();
            changeCurrentState(AuthenticationProxyState.FIRST_AUTHENTICATING);

            addAuthenticationListener(pListener);
            try {
                authService = getAuthenticationService();
                AthenticationResult authenticationResult = authService.mobileNumberAuthentication();
                if (!authenticationResult.isSuccess()) {
                    Utils.logError(LOG_TAG, "Errore durante la mobileNumberAuthentication", authenticationResult.getError());
                    changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                    throw authenticationResult.getError();
                }
            } catch (AuthenticationException e) {
                Utils.logError(LOG_TAG, "Errore durante la mobileNumberAuthentication", e);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw e;
            } catch (Exception ex) {
                Utils.logError(LOG_TAG, "Errore durante la mobileNumberAuthentication", ex);
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
                throw new AuthenticationException(ex);
            }
        } else {
            throw new AuthenticationException(getContext().getString(R.string.auth_operation_not_allowec));
        }
    }

    /**
     * Local-only logout that does nothing when already NOT_AUTHENTICATED; the service is not
     * contacted.
     */
    public synchronized void notifyLogout() {
        Utils.log(LOG_TAG, ">>>> notifyLogout");
        if (!isLoggedOut()) {
            localLogout();
        }
    }

    /**
     * Local data is cleared first, so the proxy is logged out even if the service call fails.
     * connectToService false skips the service, as onAuthenticationResult does before ending the
     * process. The service call may bind and block in getAuthenticationService.
     */
    public synchronized void logOut(boolean connectToService) {
        Utils.log(LOG_TAG, ">>>> Logout");
        localLogout();
        if (connectToService) {
            try {
                getAuthenticationService().logout();
            } catch (Exception e) {
                Utils.logError(LOG_TAG, "Errore durante il logout", e);
            }
        }
    }

    @Override
    public synchronized void logOut() {
        logOut(true);
    }

    /**
     * Same local reset as logOut, but always asks the service for its lightLogout; failures are
     * only logged.
     */
    @Override
    public synchronized void lightLogOut() {
        Utils.log(LOG_TAG, ">>>> lightLogOut");
        localLogout();
        try {
            getAuthenticationService().lightLogout();
        } catch (Exception e) {
            Utils.logError(LOG_TAG, "Errore durante il lightLogOut", e);
        }
    }

    /**
     * Pending listeners are not cleared here; they are notified by the next
     * onAuthenticationResult.
     */
    private synchronized void localLogout() {
        clearAllManagerData();
        changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
    }

    public synchronized boolean isAuthenticated() {
        return mCurrentState.equals(AuthenticationProxyState.AUTHENTICATED);
    }

    public synchronized boolean isLoggedOut() {
        return mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED);
    }

    /**
     * Both states hold no token: NO_MORE_AUTHENTICATED can still regenerate, while
     * NOT_AUTHENTICATED needs a new authentication.
     */
    public synchronized boolean isNotAuthenticated() {
        return mCurrentState.equals(AuthenticationProxyState.NO_MORE_AUTHENTICATED) || mCurrentState.equals(AuthenticationProxyState
                .NOT_AUTHENTICATED);
    }

    /**
     * True while a request is outstanding; regenerateToken uses it both to avoid a second request
     * and as its wait condition.
     */
    public synchronized boolean isAuthenticating() {
        return mCurrentState.equals(AuthenticationProxyState.FIRST_AUTHENTICATING) || mCurrentState.equals(AuthenticationProxyState
                .AUTHENTICATING);
    }

    /**
     * True until the loadPersistentState run started by init picks a final state.
     */
    public synchronized boolean isNotInitialized() {
        return mCurrentState.equals(AuthenticationProxyState.CREATED) || mCurrentState.equals(AuthenticationProxyState.INITIALIZING);
    }

    /**
     * Metodo che cambia lo stato della macchina a stati per l'autenticazione
     *
     * @param newState nuovo stato
     */
    private synchronized void changeCurrentState(AuthenticationProxyState newState) {
        // The transition is only recorded and logged, with no check on which state may follow
        // which, so each caller enforces its own preconditions.
        AuthenticationProxyState oldState = mCurrentState;
        mCurrentState = newState;
        Utils.log(LOG_TAG, "AuhtenticationProxy da " + oldState + " -> " + mCurrentState);
    }


    private synchronized TokenInfo getTokenInfo() {
        // A new TokenInfo is built on each call, so callers hold a snapshot that later
        // reassignments of these fields do not alter.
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
     * Metodo che si occupa di effettuare la pulizia dei dati scoped Authentication
     */
    private synchronized void clearAuthenticationData() {
        // The error is cleared together with the data, which is why onAuthenticationResult stores
        // mCurrentError only after this reset has run.
        mCurrentError = null;

        mToken = null;
        mLoginTime = 0;
        mDuration = 0;
        mUserId = null;
        mUserPhoto = null;
        mName = null;
        mSurname = null;
        mStatus = null;
        mLastModify = null;
        mProfile = null;
        mLikeStatusCount = 0;
        mLikeNotStatusCount = 0;
        mBaseUrl = null;
        mFacebookUrl = null;
        mSharingUrl = null;
        mUserState = null;
        mInactiveMessageAfterLogin = null;
        mDaysToIncludeWithinInactiveMessage = null;
        mInactiveMessageForBlocking = null;
    }

    /**
     * Metodo che va a resettare i dati di tutti i manager
     */
    private synchronized void clearAllManagerData() {
        clearAuthenticationData();
    }

    /**
     * Metodo che regenera il token
     *
     * @param pListener     listener che cattura il risultato asincrono della macchina a stati
     * @param waitForEnding true bloccante, false se in modalità asincrono
     * @return ritorna il tokeninfo in caso di comouazione sincrona altrimenti null
     * @throws AuthenticationException errore comunicato dalla sottostante operazione di autenticazione
     */
    private synchronized TokenInfo regenerateToken(AuthenticationListener pListener, boolean waitForEnding) throws AuthenticationException {
        TokenInfo result = null;
        // Refuses before init has finished, and when the user never authenticated or has logged
        // out, since there is no session to regenerate from.
        if (isNotInitialized()) {
            throw new AthenticationManagerNotInitializedException(getContext().getString(R.string.auth_regenerate_token_not_allowed));
        } else if (mCurrentState.equals(AuthenticationProxyState.NOT_AUTHENTICATED)) {
            throw new UserNeverAuthenticatedException(getContext().getString(R.string.auth_user_never_authenticated));
        } else {
            // Every caller's listener joins the list, even when a request is already running; that
            // request's single result is delivered to all of them.
            addAuthenticationListener(pListener);
            // Only the first caller starts a request; later callers share it and just wait if
            // asked.
            if (!isAuthenticating()) {
                changeCurrentState(AuthenticationProxyState.AUTHENTICATING);
                try {
                    authService = getAuthenticationService();
                    Utils.log(LOG_TAG, "Sto per rigenerare il token = " + (mToken != null ? "****" : null));
                    // The service answers in one of three shapes. Success with a TokenInfo is
                    // applied at once. A failure sends its error through the Exception overload.
                    // Success without a result means the service will call onAuthenticationResult
                    // later.
                    AthenticationResult authResult = authService.regenerateToken(mToken);
                    Utils.log(LOG_TAG, "Il risultato del regenerateToken - authResult = " + authResult);
                    if (authResult.isSuccess() && authResult.getResult() != null) {
                        Utils.log(LOG_TAG, "Ottenuta risposta in maniera sincrona");
                        onAuthenticationResult(authResult);
                    } else if (!authResult.isSuccess()) {
                        Utils.log(LOG_TAG, "Errore nell'esecuzione remota del regenerateToken()");
                        onAuthenticationResult(authResult.getError());
                    } else {
                        Utils.log(LOG_TAG, "Attendi l'invocazione asincronda dal service");
                    }
                } catch (Exception ex) {
                    Utils.logError(LOG_TAG, "Errore durante la mobileNumberAuthentication", ex);
                    // Binding or binder failures end the request the same way as a reported
                    // failure, so the state leaves AUTHENTICATING here too.
                    onAuthenticationResult(ex);
                }
            }

            if (waitForEnding) {
                // wait() releases the monitor so the service's asynchronous onAuthenticationResult
                // can run. The loop rechecks because any notifyAll on this instance wakes it;
                // interrupts are logged and the wait resumes.
                while (isAuthenticating()) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        Utils.logError(LOG_TAG, "Errore durante l'attesa per l'operazione di autenticazione", e);
                    }
                }
                // After a failure, the stored error is thrown to every waiting caller. With
                // waitForEnding false the method returns null, and the outcome only reaches
                // listeners.
                if (!isAuthenticated()) {
                    throw mCurrentError;
                } else {
                    result = getTokenInfo();
                }
            }
        }
        return result;
    }

    /**
     * Metodo che permette di validare e capire se il token di autenticazione sia ancora valido
     */
    private boolean isAuthenticationDataValid(long current, long duration, long loginTime, String token) {
        // Example with duration 3600000, one hour: 3200000 ms after login, 3200000 < 3300000, so
        // the token is valid; at 3400000 it is not. A duration of five minutes or less never
        // passes while the clock is past loginTime, and a null token always fails.
        return ((current - loginTime) < (duration - TOKEN_REGENERATION_DIFF_TIME)) && token != null;
    }

    /**
     * All preference, database and string-resource lookups go through the application context.
     */
    private Context getContext() {
        return TIMCloudApplication.getApplicationCtx();
    }

    /**
     * Turns any failure into a failed AthenticationResult so both failure sources share one path.
     * The cached data is wiped first, and the original exception is wrapped in a new
     * AuthenticationException.
     */
    private synchronized void onAuthenticationResult(Exception ex) {
        Utils.logError(LOG_TAG, "Errore nella richiesta di autenticazione", ex);
        clearAuthenticationData();
        Utils.log(LOG_TAG, "Pulisco i dati locali");

        AuthenticationException authenticationException = new AuthenticationException(ex);
        AthenticationResult sincAuthenticationResult = new AthenticationResult();
        sincAuthenticationResult.setSuccess(false);
        sincAuthenticationResult.setError(authenticationException);

        Utils.log(LOG_TAG, "Vado avanti con la macchina a stati");
        onAuthenticationResult(sincAuthenticationResult);
    }

    /**
     * Metodo che intercetta il result della macchina a stati relaivamente all'authentication manager. Alla ricezione del messaggio di onAthenticationResult il monitor si
     * blocca fino a quando non sono terminati i vari eventi legati alla procedura di autenticazione per poi andare ad effetuare il notifyAll per risvegliare tutti i
     * possibili thread in attesa di avere il monitor.
     *
     * @param authenticationResult oggetto intermediario dove l'utente salva il result erp l'eccezione della sotto operazione
     */
    public synchronized void onAuthenticationResult(AthenticationResult authenticationResult) {
        // Success replaces all cached data from the TokenInfo and publishes it, then sets
        // AUTHENTICATED whatever the previous state was, including a result that arrives after a
        // logout.
        if (authenticationResult.isSuccess()) {
            // Also resets mCurrentError, so a waiting regenerateToken sees no stale error.
            clearAuthenticationData();
            TokenInfo tokenInfo = authenticationResult.getResult();
            mUserId = tokenInfo.getUserId();
            mToken = tokenInfo.getToken();
            mLoginTime = tokenInfo.getLoginTime();
            mDuration = tokenInfo.getDuration();
            mUserPhoto = tokenInfo.getUserPhoto();
            mName = tokenInfo.getName();
            mSurname = tokenInfo.getSurname();
            mStatus = tokenInfo.getStatus();
            mLastModify = tokenInfo.getLastModify();
            mProfile = tokenInfo.getProfile();
            mLikeStatusCount = tokenInfo.getLikeStatusCount();
            mLikeNotStatusCount = tokenInfo.getLikeNotStatusCount();
            mBaseUrl = tokenInfo.getBaseUrl();
            mFacebookUrl = tokenInfo.getFacebookUrl();
            mSharingUrl = tokenInfo.getSharingUrl();
            mUserState = tokenInfo.getUserState();
            mInactiveMessageAfterLogin = tokenInfo.getInactiveMessageAfterLogin();
            mDaysToIncludeWithinInactiveMessage = tokenInfo.getDaysToIncludeWithinInactiveMessage();
            mInactiveMessageForBlocking = tokenInfo.getInactiveMessageForBlocking();
            setDataInTimCloudInfrastructure();
            changeCurrentState(AuthenticationProxyState.AUTHENTICATED);
        } else {
            AuthenticationException exception = authenticationResult.getError();
            // errori di tipo 4 e 2 sono gravi per il client e comportano lo spegnimento del processo
            if (exception != null && (exception.getmErrorType() == 4 || exception.getmErrorType() == 2)) {
                // logOut(false) clears local data without contacting the service, then every
                // activity is closed and the process is killed; the statements after killProcess
                // run only if the kill has not yet stopped this thread.
                logOut(false);
                Utils.log(LOG_TAG, "Spengo il processo a causa di un errore grave per il client");
                ActivityListener.getInstance().destroyAllActivity();
                try {
                    Utils.log(LOG_TAG, "Sto per spegnere il processo");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Utils.log(LOG_TAG, "Processo spento");
                    System.exit(0);
                    Utils.log(LOG_TAG, "Exit effettuata");
                } catch (Exception e) {
                    Utils.logError(LOG_TAG, "Errore durante lo spegnimento del processo", e);
                }

            } else if (mCurrentState.equals(AuthenticationProxyState.FIRST_AUTHENTICATING) || isNotInitialized()) {
                changeCurrentState(AuthenticationProxyState.NOT_AUTHENTICATED);
            } else if (mCurrentState.equals(AuthenticationProxyState.AUTHENTICATING)) {
                changeCurrentState(AuthenticationProxyState.NO_MORE_AUTHENTICATED);
            }
            // Stored after the state change; waiting regenerateToken callers read it once woken.
            mCurrentError = authenticationResult.getError();
        }
        Utils.log(LOG_TAG_REGENERATION, "onAuthenticationResult() - authenticationResult = " + authenticationResult);
        // Woken threads cannot reenter until this method returns, that is after the listeners
        // below have run and the list has been cleared.
        notifyAll();
        notifyAllListenersAndClearList(authenticationResult);
    }

    /**
     * Not synchronized itself; it is called only under the monitor, from loadPersistentState and
     * onAuthenticationResult. It pushes the URLs into Utils and publishes a new FbUser, built from
     * the profile fields, to MediaPlayerSingleton.
     */
    private void setDataInTimCloudInfrastructure() {
        Utils.setContentBaseUrl(mBaseUrl);
        Utils.setFacebookBaseUrl(mFacebookUrl);
        Utils.setSharingUrl(mSharingUrl);

        FbUser user = new FbUser(getContext(), mUserPhoto);
        user.setFirst_name(mName);
        user.setLast_name(mSurname);
        user.setMessage(mStatus);
        user.setUpdateTime(mLastModify);
        user.setProfileType(mProfile);
        user.setLikeCount(mLikeStatusCount);
        user.setNotLikeCount(mLikeNotStatusCount);
        user.loadCoverImg();
        user.setUserState(mUserState);
        user.setInactiveMessageAfterLogin(mInactiveMessageAfterLogin);
        user.setDaysToIncludeWithinInactiveMessage(mDaysToIncludeWithinInactiveMessage);
        user.setInactiveMessageForBlocking(mInactiveMessageForBlocking);
        MediaPlayerSingleton.getInstance().setProfileUser(user);
    }

    @Override
    public String toString() {
        // The token is masked as in the loadPersistentState log, so state dumps never show it.
        return "AuthenticationProxy [authService=" + authService
                + ", mCurrentState=" + mCurrentState + ", mCurrentError="
                + mCurrentError + ", mToken=" + (mToken != null ? "****" : null) + ", mLoginTime="
                + mLoginTime + ", mDuration=" + mDuration + ", mUserId="
                + mUserId + ", mUserState=" + mUserState
                + ", mInactiveMessageAfterLogin=" + mInactiveMessageAfterLogin
                + ", mDaysToIncludeWithinInactiveMessage="
                + mDaysToIncludeWithinInactiveMessage
                + ", mInactiveMessageForBlocking="
                + mInactiveMessageForBlocking + ", connection=" + connection
                + ", listeners=" + listeners + "]";
    }

    /**
     * The constructor sets CREATED and init sets INITIALIZING. loadPersistentState then picks
     * AUTHENTICATED, NO_MORE_AUTHENTICATED or NOT_AUTHENTICATED. The authentication methods move
     * NOT_AUTHENTICATED to FIRST_AUTHENTICATING, and regenerateToken moves the others to
     * AUTHENTICATING. Results lead to AUTHENTICATED, or on failure FIRST_AUTHENTICATING goes to
     * NOT_AUTHENTICATED and AUTHENTICATING to NO_MORE_AUTHENTICATED; logouts go to
     * NOT_AUTHENTICATED.
     */
    public enum AuthenticationProxyState {
        CREATED,
        INITIALIZING,
        FIRST_AUTHENTICATING,
        AUTHENTICATING,
        NOT_AUTHENTICATED,
        NO_MORE_AUTHENTICATED,
        AUTHENTICATED,
    }
}
