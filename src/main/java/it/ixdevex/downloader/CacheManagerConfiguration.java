package it.ixdevex.downloader;

public class CacheManagerConfiguration {
	public static final int CACHEMANAGER_PERIOD = 60;

	public static final String DEFAULT_USER_AGENT = "Default_User_Agent";

	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Timeouts are in milliseconds: 5 s to connect and to read, 120 s for the long read timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 5 * 1000;
	
	public static final int SOCKET_TIMEOUT = 5 * 1000;

	public static final int LONG_SOCKET_TIMEOUT = 120 * 1000;

	public static final int MAX_TOTAL_CONNECTIONS = 30;

	public static final int MAX_TOTAL_CONNECTIONS_PER_HOST = 30;

	public static final Long POOLED_CONNECTION_TIMEOUT_WAIT = Long.MAX_VALUE;

	/**
	 * Not final. 500*1024*1024 = 524,288,000 fits in int before it widens to long.
	 */
	public static  long MAXIMUM_CACHE_SIZE = 500*1024*1024;

	/**
	 * 	Default initial thread pool size.
	 */
	public static final int CORE_POOL_SIZE = 8;

	/**
	 * 	Default maximum number of threads allowed in the pool.
	 */
	public static final int MAXIMUM_POOL_SIZE = 8;

	/**
	 * 	Default time interval, in second, at which extra threads are terminated.
	 */
	public static final int KEEP_ALIVE = 10;

	/**
	 * 	Message constant to post progress update.
	 */
	public static final int MESSAGE_POST_PROGRESS = 0x2;

	/**
	 * 	Message constant to post result to UI thread.
	 */
	public static final int MESSAGE_POST_RESULT = 0x1;

	/**
	 * 	Message constant to post cancel action to UIthread.
	 */
	public static final int MESSAGE_POST_CANCEL = 0x3;

	/**
	 * 	Input stream buffer size
	 */
	public static final int INPUTSTREAM_BUFFER_SIZE = 1024;

	//Socket buffer size
	public static final int SOCKET_BUFFER_SIZE = 8192;

	//Log tag definition
	public static final String LOG_TAG = "HttpManager";	

	public static final String GZIP_CONTENT_ENCODING = "gzip";
	
	public static String noSDCacheDirectory;
	
	/**
	 * 209,715,200 bytes. Below this much free space, CacheManager lowers its target to 70% of the
	 * cache size.
	 */
	public static final long MIN_AVAILABLE_SPACE = 200 * 1024 * 1024 ;//200MB
}
