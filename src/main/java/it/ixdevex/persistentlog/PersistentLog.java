/*
 * Static front end over log4j that writes tagged messages to a size-limited log file on external
 * storage. init must run first: it stores the context, snapshots the running processes into a
 * pid-to-name map, then configures the file appender with the current process name fixed into
 * every line's pattern. Every logging method fetches the log4j logger named by a tag and logs at
 * DEBUG, WARN or ERROR, with fixed tags for general, phonebook and "LOG" messages.
 */
package it.ixdevex.persistentlog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PersistentLog {

    /**
     * Held only so initProcessMap can reach the ActivityManager.
     */
    private static Context ctx;
    private static final String LOGZ_TAG = "LOG";
    private static final String LOG_TAG = "ixdevex";
    public static final String LOG_AUTH_MANAGER = "AuthenticationProxy";
    
    public static final String LOG_TAG_DOWNLOADREQUEST = "DownloadRequest";
    public static final String LOG_TAG_LOGIN = "login";
    public static final String LOG_TAG_USERSIM = "UserSIMTask";
    
    public static final String LOG_TAG_CACHED_REQUEST = "CachedRequest";
    public static final String LOG_TAG_CACHED_REQUESTPRIVATE = "CachedRequestPrivate";
    public static final String LOG_TAG_UPLOADER = "Uploader";
    public static final String LOG_TAG_GALLERY_UPLOADER = "GalleryUploader";
    public static final String LOG_TAG_USER_STATE = "UserState";
    public static final String LOG_TAG_MODIFYPROFILE = "ModifyProfile";
    public static final String LOG_TAG_LISTOFFERTEATTIVABILI = "ListOfferteAttivabili";
    
    private static final String LOG_TAG_PB = "timphonebook";

    /**
     * Snapshot of running process names by pid, taken once during init.
     */
    private static HashMap<Integer ,String> processMap;

    public PersistentLog(){
        super();
    }

    /**
     * The file rolls over at 5 MB (1024 * 1024 * 5 = 5,242,880 bytes) keeping a single backup; the
     * root level is DEBUG while org.apache loggers report ERROR and above only, and nothing is
     * mirrored to logcat.
     */
    private static void configureLog()
    {
        final LogConfigurator logConfigurator = new LogConfigurator();

        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + "timcloud_log" + File.separator + "timcloud_log.txt");
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(1);
        logConfigurator.setRootLevel(Level.DEBUG);
        int currentPid = android.os.Process.myPid();
        // The process name is fixed into the pattern once; if the current pid is missing from the
        // map, string concatenation prints "[null]".
        logConfigurator.setFilePattern("%d %-5p [" + getProcessName(currentPid) + "] {%t} ---%c--- - %m%n");
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.setUseLogCatAppender(false);
        logConfigurator.configure();
    }

    private static void initProcessMap()
    {
        processMap = new HashMap<Integer, String>();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processList) {
            processMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
        }
    }

    /**
     * Order matters: initProcessMap reads ctx, and configureLog needs the map to resolve the
     * current process name.
     */
    public static void init(Context ctx){
        PersistentLog.ctx = ctx;
        initProcessMap();
        configureLog();
    }

    /**
     * log4j caches loggers by name, so fetching one per call returns the same instance for a given
     * tag.
     */
    public static void logWarn(String tag, String log, Exception e){
        final Logger logger = Logger.getLogger(tag);
        logger.warn(log, e);
    }

    public static void logWarn(String tag, String log, Error e){
        final Logger logger = Logger.getLogger(tag);
        logger.warn(log, e);
    }

    public static void logWarn(String tag, String log){
        final Logger logger = Logger.getLogger(tag);
        logger.warn(log);
    }

    public static void logError(String tag, String log, Exception e){
        final Logger logger = Logger.getLogger(tag);
        logger.error(log, e);
    }

    public static void logError(String tag, String log, Error e){
        final Logger logger = Logger.getLogger(tag);
        logger.error(log, e);
    }
    
    /**
     * Overload resolution picks the Exception or Error variants when the static type matches, so
     * this one is reached only for other Throwable types.
     */
    public static void logError(String tag, String log, Throwable e){
        final Logger logger = Logger.getLogger(tag);
        logger.error(log, e);
    }
    

    public static void log(String tag, String message){
        final Logger logger = Logger.getLogger(tag);
        logger.debug(message);
    }

    /**
     * Logs at DEBUG under the general application tag.
     */
    public static void log(String log){
        final Logger logger = Logger.getLogger(LOG_TAG);
        logger.debug(log);
    }
    
    /**
     * The PB methods share their own tag, so their lines can be picked out of the common file.
     */
    public static void logPB(String log){
        final Logger logger = Logger.getLogger(LOG_TAG_PB);
        logger.debug(log);
    }
    
    public static void errorPB(String log){
        final Logger logger = Logger.getLogger(LOG_TAG_PB);
        logger.error(log);
    }
    
    public static void errorPB(String log, Exception e){
        final Logger logger = Logger.getLogger(LOG_TAG_PB);
        logger.error(log, e);
    }
    
    public static void errorPB(String log, Error e){
        final Logger logger = Logger.getLogger(LOG_TAG_PB);
        logger.error(log, e);
    }

    public static void logz(String log) {
        final Logger logger = Logger.getLogger(LOGZ_TAG);
        logger.debug(log);
    }

    /**
     * Returns null for a pid absent from the snapshot.
     */
    private static String getProcessName(int pid) {
        return processMap.get(pid);
    }
}
