package it.ixdevex.timcloud.util;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class SeekACover {

	
	/**
	 * The search term is URL-encoded as UTF-8 and appended to this base.
	 */
	private static final String seekACoverURL = "http://www.seekacover.com/cd/";

    /**
     * Tied to the exact page layout. If the markup differs, the expression matches nothing and the
     * result is an empty list rather than an error.
     */
    private static final String XPathExpression = "/body/div[2]/div/div[2]/div/ul/li[*]/img";

    
    /**
     * In milliseconds; used for both the connect timeout and the socket read timeout.
     */
    private static final int timeout = 15000;


    /**
     * Ricerca le copertine di un album in base al titolo.
     * 
     * @param search titolo album
     * @return lista di URL delle cover
     */
    public static List<String> search(String search) {
    	// Every failure (encoding, URI syntax, network or parsing) is printed and yields this
    	// empty list, never null.
    	List<String> images = new ArrayList<String>();
	    try {
		String url = Utils.serverUrl(seekACoverURL) + URLEncoder.encode(search, "UTF8");
		if (ValidateURL(url)) {
		    InputStream is = HTTPGet(url, timeout);
		    if (is != null) {
				images = getUrlImgage(is);
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return images;
	}

    /**
     * Estrae l'URL delle immagini.
     * 
     * @param is HTML della pagina
     * @return lista di URL
     * @throws Exception
     */
    private static List<String> getUrlImgage(InputStream is) throws Exception {
    	List<String> images = new ArrayList<String>();

    	HtmlCleaner cleaner = new HtmlCleaner();
    	CleanerProperties props = cleaner.getProperties();
    	props.setAllowHtmlInsideAttributes(true);
    	props.setAllowMultiWordAttributes(true);
    	props.setRecognizeUnicodeChars(true);
    	props.setOmitComments(true);

    	TagNode node = cleaner.clean(is);
    	Object [] nodes = node.evaluateXPath(XPathExpression);
    	for (Object n : nodes) {
    		// img nodes without a src are skipped; values are returned exactly as they appear in
    		// the page, possibly relative.
    		String src = ((TagNode)n).getAttributeByName("src");
    		Utils.log("SeekACover: "+src);
    		if (src != null)
    			images.add(src);
    	}
    	return images;
    }


    /**
     * Esegue una richiesta HTTP GET.
     * 
     * @param url Indirizzo della richiesta
     * @param timeoutConnection Timeout connessione
     * @return Oggetto IO
     * @throws Exception
     */
    private static InputStream HTTPGet(String url, int timeoutConnection) throws Exception {
    	HttpGet httpGet = new HttpGet(url);
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	httpClient.setParams(httpParameters);
    	HttpResponse httpResponse = httpClient.execute(httpGet);

    	HttpEntity httpEntity = httpResponse.getEntity();
    	return httpEntity.getContent();
    }


    /**
     * Controlla se la stringa è un URI valido.
     * 
     * @param url URI da controllare
     * @return vero il caso sia corretto
     */
    private static boolean ValidateURL(String url) {
    	boolean valid = false;
    	try {
    		// Only URI syntax is checked; the parsed object is discarded.
    		new URI(url);
    		valid = true;
    	} catch (Exception e) {}
    	return valid;
    }


}
