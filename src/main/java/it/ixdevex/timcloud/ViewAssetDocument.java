/*
 * Shows a document in a WebView, chosen by the "type" extra. "about" loads the bundled libraries
 * page, "privacy" the bundled privacy page, "premium" the URL passed in "disc_to_load", and any
 * other type the bundled disclaimer. Each branch sets its layout first and then finds its WebView
 * and the close button in that layout, so view lookups must follow the last setContentView call.
 * For the bundled pages a progress dialog stays up over a placeholder layout until the WebView
 * reports that the page has finished loading.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 
 * Activity per la visualizzazione di documenti 
 * che si trovano negli asset
 *
 */
public class ViewAssetDocument extends ManagedActivity
{
	/**
	 * Indeterminate dialog shown while a bundled page loads. Whichever branch runs assigns it, and
	 * that branch's page-finished callback dismisses it.
	 */
	private ProgressDialog loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		intent.getStringExtra("id_offerta");
		String disc_to_load = intent.getStringExtra("disc_to_load");
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The about, premium and privacy types share the about layout at first; privacy later
		// swaps it for its own.
		if(type.equals("about") || type.equals("premium")|| type.equals("privacy"))
			setContentView(R.layout.view_doc_asset_about);
		else
			setContentView(R.layout.view_doc_asset);
		
		WebView webview;
		if(type.equals("about")||type.equals("premium")||type.equals("privacy"))
		{
			LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.main_linearlayout);
			webview = (WebView)findViewById(R.id.wv_libraries);
			
			// A fully transparent background lets the layout's gradient show behind the page.
			webview.setBackgroundColor(0x00000000);
			// With false only the in-memory cache is cleared and disk files stay; the cache mode
			// below then prefers them over the network even when expired.
			webview.clearCache(false);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webview.setHorizontalScrollBarEnabled(false);
			if(type.equals("about"))
			{
				mainLinearLayout.setBackgroundResource(R.drawable.friends_bg_gradient);
				final LinearLayout dummyLL = (LinearLayout)findViewById(R.id.dummy_linearlayout);

				loading = ProgressDialog.show(this, "",getResources().getString(R.string.upload_loading_txt), true);
				webview.setWebViewClient(new WebViewClient() 
				{
					@Override
					public void onPageFinished(WebView view, String url)
					{
						// Hiding the placeholder and dismissing the dialog together reveals the
						// page only once it has loaded.
						dummyLL.setVisibility(View.GONE);
						loading.dismiss();
					}
				});
				
				webview.loadUrl("file:///android_asset/libraries.html");
			}
			else if(type.equals("premium"))
			{
				mainLinearLayout.setBackgroundResource(R.drawable.friends_bg_gradient);
				// Premium loads whatever URL came in the extra, with no progress dialog and no
				// page-finished callback.
				webview.loadUrl(disc_to_load);
			}
			else if(type.equals("privacy"))
			{
				// la privacy usa un layout dedicato con la propria webview
				setContentView(R.layout.view_doc_privacy);
				// Looked up after the second setContentView, so this placeholder and the WebView
				// below belong to the privacy layout.
				final LinearLayout dummyLL = (LinearLayout)findViewById(R.id.dummy_linearlayout);

				loading = ProgressDialog.show(this, "",getResources().getString(R.string.upload_loading_txt), true);
				webview = (WebView)findViewById(R.id.wv_privacy);
				webview.setBackgroundColor(0x00000000);
				webview.clearCache(false);
				webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webview.setWebViewClient(new WebViewClient() 
				{
					@Override
					public void onPageFinished(WebView view, String url)
					{
						dummyLL.setVisibility(View.GONE);
						loading.dismiss();
					}
				});
				webview.loadUrl("file:///android_asset/privacy.html");
			}
		}
		else
		{
			final LinearLayout dummyLL = (LinearLayout)findViewById(R.id.dummy_linearlayout);

			loading = ProgressDialog.show(this, "",getResources().getString(R.string.upload_loading_txt), true);
			webview = (WebView)findViewById(R.id.wv_libraries);
			webview.setBackgroundColor(0x00000000);
			webview.clearCache(false);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webview.setWebViewClient(new WebViewClient() 
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					dummyLL.setVisibility(View.GONE);
					loading.dismiss();
				}
			});
			webview.loadUrl("file:///android_asset/disclaimer.html");
		}
		// Found in whichever layout was set last, so each of the three layouts must contain a
		// close_lib view.
		Button button = (Button) findViewById(R.id.close_lib); 
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
    @Override
    public void onAttachedToWindow() 
    {
    	super.onAttachedToWindow();
    	// Requests a 32-bit RGBA surface once the window is attached.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
