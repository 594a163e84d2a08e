package it.ixdevex.timcloud;

import android.app.Application;
import android.content.Context;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;

/**
 * Application dell'app. Da' il contesto a chi non ne ha uno (singleton, DAO) e tiene in memoria,
 * per il cambio di SIM, il numero scelto e le credenziali dell'auto-login.
 */
public class TIMCloudApplication extends Application {

	private static TIMCloudApplication instance;

	/** numero scelto fra quelli delle SIM; null se nessuno */
	private String selectedPhoneNumber;

	/**
	 * prepareForAutologin only keeps the credentials; LoginActivity uses them once
	 * turnOnAutoLogin is called (TabApp, after the user picks another SIM).
	 */
	private boolean autoLogin;
	private String username;
	private String password;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// log persistente (timcloud_log.txt): va configurato prima del primo log
		it.ixdevex.persistentlog.PersistentLog.init(this);
		AuthenticationProxy.getInstance().init();
	}

	public static TIMCloudApplication getInstance() {
		return instance;
	}

	public static Context getApplicationCtx() {
		return instance.getApplicationContext();
	}

	public void setSelectedPhoneNumber(String phoneNumber) {
		selectedPhoneNumber = phoneNumber;
	}

	public void unsetSelectedPhoneNumber() {
		selectedPhoneNumber = null;
	}

	public boolean isSelectedPhoneNumber() {
		return selectedPhoneNumber != null;
	}

	public String getSelectedPhoneNumber() {
		return selectedPhoneNumber;
	}

	public void prepareForAutologin(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void turnOnAutoLogin() {
		autoLogin = true;
	}

	public void turnOffAutoLogin() {
		autoLogin = false;
	}

	public boolean isSetAutoLogin() {
		return autoLogin;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
