/*
 * Opens a connection to the given URL, adds the User-Agent header built by MovendaUserAgent, and
 * returns the response stream for the caller to read and close.
 */
package it.ixdevex.timcloud.singring;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionUtils {
	

	public static InputStream openURL(String url, Context ctx) throws IOException{
		
		 URL callingUrl = new URL(url);
         URLConnection responseConn = callingUrl.openConnection();
         responseConn.addRequestProperty("User-Agent", MovendaUserAgent.getUserAgent(ctx));
         return responseConn.getInputStream();
	}
}
