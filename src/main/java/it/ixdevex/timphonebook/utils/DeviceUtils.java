/*
 * Reads device and environment facts from Android system services: SIM state and operator, a
 * device identifier, brand and model, an IP address, screen density and size for logging, battery
 * state, connection type, and a preference-based thumbnail check. A static initializer sets
 * isEmulator once when the class is first used, and getDeviceBrand and getDeviceModel then return
 * fixed placeholder names. Most methods obtain services through SharedApplication's application
 * context, so that context must be available before this class is first touched; the battery and
 * connection methods take a Context instead.
 */
package it.ixdevex.timphonebook.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils {

    public static final int MOBILE_THUMBNAIL_LOW_LIMIT = 150;

    // Above this thumbnail size in the Phonebook tooBigFor3G() returns true
    public static final int WIFI_THUMBNAIL_HIGH_LIMIT = 500;

	/**
	 * Any state other than SIM_STATE_READY, such as absent or locked, gives false.
	 */
	public static boolean isSimReady(){
		TelephonyManager telMng = (TelephonyManager)SharedApplication.INSTANCE.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMng.getSimState();
		if(simState != TelephonyManager.SIM_STATE_READY){
			return false;
		}
		return true;
	}

	private static final int TIM_MNC = 1;
	private static final int TIM_MCC = 222;
    private static final String EMULATOR_BRAND = "EmulatorBrand";
    private static final String EMULATOR_MODEL = "EmulatorModel";
    public static final String EMULATOR_IMEI = "000000000000000";
    public static boolean isEmulator = false;

    static{
        // Static initializers run in textual order, so isEmulator = false above runs first and the
        // value computed here stands.
        String deviceID = getDeviceId();
        // True only when the ID equals EMULATOR_IMEI ignoring case; a null or any other ID gives
        // false.
        isEmulator = (deviceID == null || ! deviceID.equalsIgnoreCase(EMULATOR_IMEI)) ? false : true;
    }

	/*
	 * 
	 * Restituisce true solo se l'operatore di rete della sim card è tim
	 * */
	public static boolean isSimTim(){
		TelephonyManager telMng = (TelephonyManager)SharedApplication.INSTANCE.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telMng.getSimOperator();
		// The operator string is the MCC as three digits followed by the MNC, e.g. "22201" gives
		// mcc 222 and mnc 1 and passes, while "22210" gives mnc 10 and fails; a null string or one
		// of three characters or fewer gives false.
		if(operator != null && operator.length() > 3){
			int mcc = Integer.parseInt(operator.substring(0, 3));
		    // Parsing drops leading zeros, so "01" and "1" both become 1; a non-numeric string
		    // makes parseInt throw NumberFormatException, which is not caught here.
		    int mnc = Integer.parseInt(operator.substring(3));
		    if(mcc != TIM_MCC || mnc != TIM_MNC){
		    	return false;
		    }
		}
		else{
			return false;
		}
		return true;
	}

	public static String getDeviceBrand(){
        return isEmulator ? EMULATOR_BRAND : Build.MANUFACTURER;
    }

	public static String getDeviceModel(){
        return isEmulator ? EMULATOR_MODEL : Build.MODEL;
	}

	/**
	 * Falls back from IMEI to the Wi-Fi MAC address and then to "", so the result is never null.
	 */
	public static String getDeviceId(){
		String deviceID = getIMEI();
		 Utils.logPB("getDeviceId() - IMEI = " + deviceID);
		if(deviceID == null) {
				Utils.logPB("getDeviceId() - Il device non ha un modulo 3G provo a reperire il MACAddress");
				deviceID = getWiFiMAC();
                Utils.logPB("getDeviceId() - MAC Adress = " + deviceID);
				if(deviceID == null) {
                    Utils.logPB("getDeviceId() - Non e' possibile reperire un deviceId");
                    deviceID = "";
                }
			}
		return deviceID;
	}

	private static String getIMEI(){
		TelephonyManager telephonyManager = (TelephonyManager)SharedApplication.INSTANCE.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	private static String getWiFiMAC(){

		WifiManager wifiMan = (WifiManager) SharedApplication.INSTANCE.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

    /**
     * Funzione per recuperare l'indirizzo ip del dispositivo
     * @return  ipAddress String (indirizzo IP) in formato String
     */
    public static String getDeviceIpAddress() {
        String ipAddress = null;
        try {
            // Every interface and address is visited and each non-loopback one overwrites
            // ipAddress, so the last one in enumeration order wins, IPv4 or IPv6; the result is
            // null if none exist or a SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return ipAddress;
    }

    /**
	 * Funzione per stampare su LOGCAT la densita' del Display in dpi (dots per inch) connessa al device
	 * @param act
	 * */
	public static void logScreenDensity(Activity act){
		if(act != null){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			switch(displayMetrics.densityDpi){
				case DisplayMetrics.DENSITY_LOW:
					Utils.logPB("logScreenDensity: DENSITY_LOW");
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					Utils.logPB("logScreenDensity: DENSITY_MEDIUM");
					break;
				case DisplayMetrics.DENSITY_HIGH:
					Utils.logPB("logScreenDensity: DENSITY_HIGH");
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					Utils.logPB("logScreenDensity: DENSITY_XHIGH");
					break;
				default:
					Utils.logPB("logScreenDensity: DENSITY_UNKNOWN");
					break;
			}
		}
	}

	/**
	 * Funzione per stampare su LOGCAT la classificazione della dimensione dello schermo connesso al device 
	 * @param act
	 * */
	public static void logScreenSize(Activity act){
		if(act != null){
			Configuration config = act.getResources().getConfiguration();
			// screenLayout packs several flags, and the mask keeps only the size bits for the
			// switch.
			int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			switch(size){
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					Utils.logPB("logScreenSize: SCREENLAYOUT_SIZE_SMALL");
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					Utils.logPB("logScreenSize: SCREENLAYOUT_SIZE_NORMAL");
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					Utils.logPB("logScreenSize: SCREENLAYOUT_SIZE_LARGE");
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					Utils.logPB("logScreenSize: SCREENLAYOUT_SIZE_XLARGE");
					break;
				default:
					Utils.logPB("logScreenSize: SCREENLAYOUT_SIZE_UNKNOWN");
					break;
			}
		}
	}
	
	private static final int MINIMUM_BATTERY_LEVEL = 20;

	public static int getBatteryLevel(Context context){
		// Registering a null receiver only returns the sticky ACTION_BATTERY_CHANGED intent
		// without keeping a registration; a missing level extra gives -1.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return level;
	}

	public static Boolean isDeviceCharging(Context context) {
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Only BATTERY_STATUS_CHARGING counts, so a full battery on the charger reports false.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
		return (isCharging) ? true : false;
	}

	public static boolean isBatteryLevelEnough(Context context) {
		// Charging short-circuits the level check; otherwise the level must exceed 20, so exactly
		// 20 or a missing level of -1 gives false.
		return isDeviceCharging(context) || getBatteryLevel(context) > MINIMUM_BATTERY_LEVEL;
	}

	public static final String NO_CONNECTION = "No Connection";
	public static final String MOBILE_CONNECTED = "3g Connection";
	public static final String WIFI_CONNECTED = "WiFi Connection";
	public static final String OTHER_CONNECTED = "Other Connection";

	public static String getDeviceConnection(Context context){
		NetworkTypeConnection net_conn = new NetworkTypeConnection();
		net_conn.setContext(context);
		if( ! net_conn.isConnected()){
			return NO_CONNECTION;
		}
		ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi NetworkInfo is used without a null check, while the mobile one is checked
		// because a device without a mobile radio returns null for it.
		NetworkInfo.State wifiState = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		NetworkInfo.State mobileState = NetworkInfo.State.DISCONNECTED;
		if(connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
			mobileState = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		else {
			Utils.logPB("Device senza modulo 3G");
		}

		// Mobile is tested before Wi-Fi, so if both are connected or connecting the result is
		// MOBILE_CONNECTED; CONNECTING counts as connected, and OTHER_CONNECTED covers a
		// connection of neither type.
		if(mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING){
			return MOBILE_CONNECTED;
		}
		else if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
			return WIFI_CONNECTED;
		}
		else{
			return OTHER_CONNECTED;
		}
	}

	/**
	 *
	 * Restituisce true se la dimensione delle thumbnail in rubrica supera WIFI_THUMBNAIL_HIGH_LIMIT
	 */
	public static boolean tooBigFor3G() {
		SharedPrefs prefs = SharedPrefs.getInstance();
		int thumbnailTotalSize = prefs.getInt("thumbnailInPhonebook", 0);
        // True only when the stored size exceeds 500, e.g. 501 gives true while 500, 0 (the unset
        // default) or a negative value gives false.
        return !(thumbnailTotalSize == 0 || thumbnailTotalSize <= WIFI_THUMBNAIL_HIGH_LIMIT);
    }
}
