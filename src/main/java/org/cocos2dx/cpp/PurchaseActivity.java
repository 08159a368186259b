/*
 * Hosts a full-screen WebView for a purchase page and ties its lifetime to PurchaseAdapter.
 * onCreate registers the activity there and onDestroy unregisters it, and both the back button and
 * the back key report Closed. The page comes from intent extras: url is loaded with GET, and
 * otherwise postUrl is posted with postData. Named JavaScript bridge objects from PurchaseAdapter
 * are attached before any page loads, and activity results are passed back to the adapter.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.advxyztech.iRichPH.R;

import java.util.Map;

public class PurchaseActivity extends Activity
{
	private Button m_backButton = null;
	private WebView m_webview = null;
	private Activity m_purchaseActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		m_purchaseActivity = this;
		setContentView(LayoutInflater.from(this).inflate(R.layout.layout_webview, null));
		// Registering early lets PurchaseAdapter call LoadUrl or PostUrl on this activity while it
		// is alive.
		PurchaseAdapter.GetInstance().SetPurchaseActivity(this);

		m_backButton = findViewById(R.id.btn_back);
		m_backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PurchaseAdapter.GetInstance().Closed();
				finish();
			}
		});
				
		m_webview = findViewById(R.id.wb_view);
        m_webview.setWebChromeClient(new WebChromeClient());
		m_webview.setVerticalScrollBarEnabled(false);
		m_webview.setHorizontalScrollBarEnabled(false);
		m_webview.getSettings().setBuiltInZoomControls(false);
        m_webview.getSettings().setSupportZoom(false);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new WebViewClient(){
	        // Loads every navigation in this same WebView instead of handing it to an outside
	        // browser.
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
	            view.loadUrl(url);
	            return true;
	        }
	 
	        @Override
	        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(m_purchaseActivity);
				builder.setMessage("[Info] Go to next step.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Never load a page whose certificate failed validation
						handler.cancel();
					}
				});
				builder.create().show();
	        }

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}
        });
        
        // Each map key becomes the JavaScript name of its object. They are added before the first
        // load, because an interface added later only appears after the next page load.
        for(Map.Entry<String, Object> entry : PurchaseAdapter.GetInstance().GetInterfaces().entrySet())
        {
        	m_webview.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        
        Bundle extras = getIntent().getExtras();
    	if(extras == null)
    	{
    		return;
    	}

    	String requestUrl = extras.getString("url");
        String postUrl = extras.getString("postUrl");
        byte[] postData = extras.getByteArray("postData");
        
    	// url takes precedence when both extras are present, and postData is null if its extra is
    	// missing.
    	if(requestUrl != null)
    	{
    		LoadUrl(requestUrl);
    	}
    	else if(postUrl != null)
    	{
    		PostUrl(postUrl,postData);
    	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing the view turns later LoadUrl or PostUrl calls into no-ops, and unsetting the
		// activity stops PurchaseAdapter from reaching a destroyed one.
		m_webview = null;
		PurchaseAdapter.GetInstance().SetPurchaseActivity(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PurchaseAdapter.GetInstance().OnActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Closed is reported once per press, on key release. The event still goes to super, whose
		// default back handling finishes the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				PurchaseAdapter.GetInstance().Closed();
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	public void LoadUrl(String url){
		if(m_webview == null)
			return;
		
		m_webview.loadUrl(url);		
	}
	
	/**
	 * Returns false when the view is gone after onDestroy. It returns true as soon as the post is
	 * handed to the WebView, not when the page has loaded.
	 */
	public boolean PostUrl(String url, byte[] data)
	{
		if(m_webview == null)
			return false;
		
		m_webview.postUrl(url, data);
		
		return true;
	}
}
