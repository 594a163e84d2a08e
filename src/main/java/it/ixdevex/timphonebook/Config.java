/*
 * Holds the address-book service configuration: server environment, access type, date formats and
 * the URLs of each user service. A static initializer sets sServerType from the value
 * Utils.getServer reports. getServerBaseUrl maps the environment and access type to a base URL and
 * passes it through Utils.serverUrl. The per-service getters then append the token, the servlet
 * path and the service name, while getLoginUrl picks among three forms depending on the
 * environment.
 */
package it.ixdevex.timphonebook;

import it.ixdevex.timcloud.util.Utils;

import java.text.SimpleDateFormat;

/**
 * Classe che gestisce la configurazione del progetto timPhoneBook.
 * @see Utils per configurazioni comuni del client TIMCloud.
 */
public class Config {

	public static final boolean IS_DEBUG = false;

	public static enum ServerType{SERVER_SVILUPPO, SERVER_COLLAUDO_MARKETING_TIM, SERVER_COLLAUDO_TIM, SERVER_ESERCIZIO}
	public static enum AccessType{ACCESS_INTERNET, ACCESS_INTRANET}

	public static final String[] SERVER_TYPE_STRINGS = new String[]{"Sviluppo Client", "Sviluppo", "Local Dev", "Dev (Mediagate)"};
	public static final String[] ACCESS_TYPE_STRINGS = new String[]{"Internet", "Intranet"};

	private static final String SERVER_COLLAUDO_TIM_BASE_URL = "http://collaudo.example/timAddressBook-ws/";
	private static final String SERVER_SVILUPPO_TIM_BASE_URL = "http://sviluppo.example/timAddressBook-ws/";
	private static final String SERVER_ESERCIZIO_BASE_URL = "http://esercizio.example/timAddressBook-ws/";

	/**
	 * Path segment placed after the token in service URLs, and after the base in the login URL for
	 * environments other than the two test ones.
	 */
	private static final String SERVER_SERVLET_PATH = "resources/UserSrv/";

	//SERVIZI UTENTE
	private static final String SERVICE_LOGIN = "userAuthentication";
	private static final String SERVICE_GET_PROFILE = "getProfile";
	private static final String SERVICE_SET_PROFILE = "setProfile";
	private static final String SERVICE_BACKUP_CONTACTS = "backupContacts";
	private static final String SERVICE_RESTORE_CONTACTS = "restoreContactList";
	private static final String SERVICE_GET_THUMBNAIL = "restoreThumbnail";
	private static final String SERVICE_GET_CONTACTS_CHANGES = "getContactsChanges";
	private static final String SERVICE_UPDATE_CONTACTS = "updateContacts";
	private static final String SERVICE_ABORT_SYNC= "abortSync";

	public static final SimpleDateFormat SERVER_DATE_FORMAT =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static final SimpleDateFormat CLIENT_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy' alle 'HH:mm");
	public static final SimpleDateFormat ALARM_DATE_FORMAT =  new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	public static final String BACKUP_DATE_FORMAT = "dd-MM-yyyy HH:mm";

	public static final int HTTP_TIMEOUT_MULTIPLIER = 4;

	/**
	 * Field initializers run in textual order before the static block that follows.
	 * SERVER_SVILUPPO is therefore in place when initServerTypeFromTIMCloud runs, and it survives
	 * if that method does not recognize the server string.
	 */
	public static ServerType sServerType = ServerType.SERVER_SVILUPPO;
	public static AccessType sAccessType = AccessType.ACCESS_INTERNET;

	static { initServerTypeFromTIMCloud(); }

	
	/**
	 * Imposta il tipo di ambiente da utilizzare, in base al valore attivo
	 * per TIMCloud.
	 */
	public static void initServerTypeFromTIMCloud() {
		String serverType = Utils.getServer();
		// Only the four exact strings change sServerType. Any other value keeps the current
		// setting.
		if (serverType.equals("Sviluppo"))
			sServerType = ServerType.SERVER_SVILUPPO;
		else if(serverType.equals("Collaudo_Marketing"))
			sServerType = ServerType.SERVER_COLLAUDO_MARKETING_TIM;
		else if(serverType.equals("Collaudo"))
			sServerType = ServerType.SERVER_COLLAUDO_TIM;
		else if(serverType.equals("Esercizio"))
			sServerType = ServerType.SERVER_ESERCIZIO;
	}
	
	
	/**
	 * Restituisce l'url base da concatenare agli url dei servizi dell'applicazione.
	 */
	public static String getServerBaseUrl()
	{
		String baseUrl = null;

		// Both access types map each server type to the same base URL. An access value outside the
		// two branches leaves baseUrl null when it reaches Utils.serverUrl.
		if(sAccessType==AccessType.ACCESS_INTERNET){
			switch (sServerType) {

			case SERVER_SVILUPPO:
				baseUrl = SERVER_SVILUPPO_TIM_BASE_URL;
				break;

			case SERVER_COLLAUDO_MARKETING_TIM:
				baseUrl = SERVER_ESERCIZIO_BASE_URL;
				break;

			case SERVER_COLLAUDO_TIM:
				baseUrl = SERVER_COLLAUDO_TIM_BASE_URL;
				break;

			case SERVER_ESERCIZIO:
				baseUrl = SERVER_ESERCIZIO_BASE_URL;
				break;

			default:
				break;
			}
		}else if(sAccessType==AccessType.ACCESS_INTRANET){
			switch (sServerType) {

			case SERVER_SVILUPPO:
				baseUrl = SERVER_SVILUPPO_TIM_BASE_URL;
				break;

			case SERVER_COLLAUDO_MARKETING_TIM:
				baseUrl = SERVER_ESERCIZIO_BASE_URL;
				break;

			case SERVER_COLLAUDO_TIM:
				baseUrl = SERVER_COLLAUDO_TIM_BASE_URL;
				break;

			case SERVER_ESERCIZIO:
				baseUrl = SERVER_ESERCIZIO_BASE_URL;
				break;

			default:
				break;
			}
		}

		return Utils.serverUrl(baseUrl);
	}

	public static String getLoginUrl(){
		// The development and test environments use their raw base plus the service name, for
		// example the development base followed by "userAuthentication", with no servlet path and
		// no Utils.serverUrl. Every other environment uses
		// getServerBaseUrl()+"resources/UserSrv/userAuthentication".
		return isServerTypeTest() ? SERVER_SVILUPPO_TIM_BASE_URL+SERVICE_LOGIN: ( isServerTypeCollaudo()? SERVER_COLLAUDO_TIM_BASE_URL+SERVICE_LOGIN : getServerBaseUrl()+SERVER_SERVLET_PATH+SERVICE_LOGIN);
	}

	public static String getGetProfileUrl(String token){
		return getServiceUrl(token,SERVICE_GET_PROFILE);	
	} 

	public static String getSetProfileUrl(String token){
		return getServiceUrl(token,SERVICE_SET_PROFILE);	
	} 

	public static String getBackupContactsUrl(String token){
		return getServiceUrl(token,SERVICE_BACKUP_CONTACTS);	
	} 

	public static String getRestoreContactsUrl(String token){
		return getServiceUrl(token,SERVICE_RESTORE_CONTACTS);	
	}

	public static String getGetThumbnailUrl(String token){
		return getServiceUrl(token,SERVICE_GET_THUMBNAIL);	
	}

	public static String getGetContactsChangesUrl(String token){
		return getServiceUrl(token,SERVICE_GET_CONTACTS_CHANGES);	
	}

	public static String getUpdateContactsUrl(String token){
		return getServiceUrl(token,SERVICE_UPDATE_CONTACTS);	
	}
	
	public static String getAbortSyncUrl(String token){
		return getServiceUrl(token,SERVICE_ABORT_SYNC);	
	}

	
	/*********************************************************************************/
	/* Metodi utilita  ***************************************************************/
	/*********************************************************************************/

	/**
	 * Indica se l'ambiente attivo e quello di sviluppo.
	 */
	public static boolean isServerTypeTest(){ return sServerType == ServerType.SERVER_SVILUPPO; }
	
	/**
	 * Indica se l'ambiente attivo e quello di collaudo.
	 */
	public static boolean isServerTypeCollaudo(){ return sServerType == ServerType.SERVER_COLLAUDO_TIM; }

	
	/**
	 * Costruisce l'url di un servizio partendo dalla base e da un nome di servizio.
	 * 
	 * @param token token da utilizzare.
	 * @param serviceName nome del servizio invocato. Puo essere ad es. "restoreThumbnail".
	 * @return url nel formato: base/token/SERVER_SERVLET_PATH/serviceName
	 */
	private static String getServiceUrl(String token, String serviceName){
		// For token "abc" and "getProfile", the result is
		// getServerBaseUrl()+"abc/resources/UserSrv/getProfile". The base must end with a slash
		// for the token to form its own segment.
		return getServerBaseUrl()+token+"/"+SERVER_SERVLET_PATH+serviceName;
	}
	
}
