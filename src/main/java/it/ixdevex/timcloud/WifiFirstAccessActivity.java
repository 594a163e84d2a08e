/*
 * Shown on first access over Wi-Fi. Pressing its button clears the "first_wifi_access" preference,
 * runs LoginChoseTask, saves the code the task sends back as "authCode" and then opens
 * LoginActivity. A connectivity receiver stays registered for the activity's lifetime, from
 * onCreate to onDestroy.
 */
package it.ixdevex.timcloud;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.task.LoginChoseTask;
import it.ixdevex.timcloud.util.Utils;

public class WifiFirstAccessActivity extends ActionBarActivity
{
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
	 * because unregistering a receiver that was never registered throws.
	 */
	final NetworkStausReceiver networkStatus = new NetworkStausReceiver();

	protected void onPostCreate(Bundle savedInstanceState) 
	{
		Utils.log("LoginActivity: onPostCreate");
		super.onPostCreate(savedInstanceState);

		// nascondo il pulsante home dell'action bar
		getActionBarHelper().setHomeButtonVisible(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Utils.log("LoginActivity: onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_wifi_first_access);
		
		// Receiver per il controllo della connesione
		registerReceiver(networkStatus, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		
		// Conferma servizio ok e riporto l'utente alla login
		final Button wifi = (Button) findViewById(R.id.btnWifi);
		wifi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// disabilito la prima volta per il wifi
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Committed before the task starts, so the flag is cleared even if the task never
				// reports back.
				editor.putBoolean("first_wifi_access", false);
				editor.commit();
				
				// handler per l'utility che recupera l'authorization
				final Handler userIdentHandlerForTypeAuth = new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						// salvo code
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorCode = prefs.edit();
						// The cast to String means the task must send a String or null in msg.obj.
						// The value is stored as it comes.
						editorCode.putString("authCode", (String)msg.obj);
						editorCode.commit();
						
						// passo alla schermata di login
						startActivity(new Intent(WifiFirstAccessActivity.this, LoginActivity.class));
						finish();
					}
				};

				// avvia il task dal thread dell'interfaccia utente
				WifiFirstAccessActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						// chiamo l'utility per recuperare l'authorization
						LoginChoseTask loginChoseTask = new LoginChoseTask(userIdentHandlerForTypeAuth, WifiFirstAccessActivity.this.getApplicationContext(), true);
						loginChoseTask.execute();
					}
				});
			}
		});
	}

	/**
	 * onResume and onStart only call through to the superclass.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		
		unregisterReceiver(networkStatus);
		super.onDestroy();
	}
}
