/*
 * Classifies the device's current connection by querying Android's connectivity and telephony
 * services: Wi-Fi or mobile, connected or not, roaming, Italian operator or another one, plus a
 * mobile network label and a local IP address. Every public query first calls checkCurrentConn,
 * which refreshes the shared manager and NetworkInfo fields from the context. A context must
 * therefore be supplied, through the constructor or setContext, before any query is made. Most
 * mobile checks also require the SIM state to equal SIM_STATE_INSERT.
 */
package it.ixdevex.timcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Classe per la valutazione della tipologia di connessione WiFi o di RETE MOBILE con varie caratteristiche
 *
 */
public class NetworkTypeConnection {
	
	private Context context;
	
	/**
	 * Compared only against the first three characters of the operator string in isItalianNetwork.
	 */
	private static final String MCC_ITA = "222"; 
	/**
	 * Compared against the whole operator string in isOtherOperatorNetwork.
	 */
	private static final String MCC_OPER_TIM = "22201"; 
	/**
	 * Compared with getSimState(); mobile checks report false, or null for the IP address, unless
	 * it matches.
	 */
	private static final int SIM_STATE_INSERT = 5;
	
	
	private ConnectivityManager connectivityManager;
	private NetworkInfo netInfo;
	private TelephonyManager telephonyManager;


	
	public NetworkTypeConnection() {	}

	public NetworkTypeConnection(Context activity) {
		this.context = activity;		
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
		
	/**
	 * Overwrites all three fields on each call, so they only reflect the latest query; a null
	 * context fails here.
	 */
	private void checkCurrentConn() {
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = connectivityManager.getActiveNetworkInfo();				
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public boolean isInternetConnected(){
		checkCurrentConn();
		return (netInfo != null && netInfo.isConnected());
	}
	
	public boolean isWiFiNetwork(){
		checkCurrentConn();
		if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}
	
	public boolean isWiFiInternetNetwork(){
		checkCurrentConn();
		return (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && isInternetConnected());

	}
	
	public boolean isConnected(){		
		checkCurrentConn();
		// On the Wi-Fi branch netInfo needs no null check, since isWiFiNetwork has just refreshed
		// it and found it non-null.
		return (!isWiFiNetwork())? ((netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT) && netInfo.isConnected())): netInfo.isConnected();
	}
	
	public boolean isMobileNetwork(){
		checkCurrentConn();
		return (netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT) && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}
	
	public boolean isItalianNetwork(){
		boolean result = false;
		checkCurrentConn();
		if(netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT) && netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			try {
				String operator = telephonyManager.getNetworkOperator();
				// The length guard keeps substring from throwing; for example "22210" becomes
				// "222" and matches MCC_ITA.
				if(operator!=null && operator.length() >= 3){
					operator = operator.substring(0, 3).toString();
					// controllo solo il MCC
					if(operator.equals(MCC_ITA)){
						result = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;		
	}
	
	public boolean isOtherOperatorNetwork(){
		boolean result = false;		
		checkCurrentConn();
		if(netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT) && netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
			String operator = telephonyManager.getNetworkOperator();
			// An exact match yields false; any other value is passed to isItalianNetwork, so
			// "22210" fails the equality but its "222" prefix makes the result true.
			if(operator!=null && operator.equals(MCC_OPER_TIM)){
				//rete TIM
				result = false;
			}else{
				//in questo caso controllo se si tratta di rete italiana differente da TIM
				if(isItalianNetwork())
					result = true;
			}
		}		
		return result;		
	}
	
	public boolean isRoamingNetwork(){		
		checkCurrentConn();
		return (netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT) && netInfo.getType() == ConnectivityManager.TYPE_MOBILE && telephonyManager.isNetworkRoaming());
	}
	
	public String getMobileNetworkType(){
		String type = "";
		checkCurrentConn();
		// Both checks refresh the state again; a network type not listed in the switch maps to
		// "GENERIC MOBILE".
		if(isInternetConnected() && isMobileNetwork()){
			int networkType = telephonyManager.getNetworkType();
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				type = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				type = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				type = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				type = "UNKNOWN";
				break;

			default:
				type = "GENERIC MOBILE";
			}
		}
		else
			type = "NOT CONNECT";

		return type;
	}


	public String getLocalIpAddress() {
		String ipLocal = null;
		checkCurrentConn();		
		if(netInfo != null && (telephonyManager.getSimState() == SIM_STATE_INSERT)){
			try {
				// Walks every interface and returns the first non-loopback address, which can be
				// IPv6; a SocketException is swallowed and leaves the result null.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// restituisco il primo indirizzo non di loopback
						if (!inetAddress.isLoopbackAddress()) {
							return inetAddress.getHostAddress().toString(); 
						}
					}
				}
			} catch (SocketException ex) {
			}

		}else{
			ipLocal = null;
		}
		return ipLocal;
	}
}
