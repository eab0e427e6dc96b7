/*
 * Connects a Unity activity to Chartboost ads, Flurry analytics and a full-screen web overlay.
 * Static entry points either call the SDKs directly or post a Message to a static Handler created
 * in onCreate, so session starts, Chartboost setup and view building run on the thread that
 * created that Handler. The Handler is assigned only in onCreate, so that must run before any
 * posting method, and the Chartboost show and cache calls also need chartboost, which is set only
 * once the init message is handled. The overlay is a view tree added on top of the Unity content;
 * webViewOpenURL builds it, and the Close button, the back key or a new open removes it.
 */
package com.vellevel.kwgameboxunity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.chartboost.sdk.ChartBoost;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class KWGameBoxUnityActivity extends UnityPlayerActivity implements View.OnClickListener{
	
	/**
	 * The Close button gets this id so onClick can tell it apart from other views.
	 */
	private static final int WEBVIEW_BACK_BUTTON_ID = 1000;
	
	
	private RelativeLayout rootLayout;
	/**
	 * Static so the static entry points can reach it; each onCreate replaces it with a Handler
	 * bound to that activity.
	 */
	private static Handler handler;
	/**
	 * Written by webViewOpenURL just before posting and read when the message is handled; a second
	 * call made before the first is handled overwrites it for both.
	 */
	private static int screenHeight;
	
	private static final int HANDLER_FLURRY_STARTSESSION = 11; 
	private static final int HANDLER_FLURRY_ENDSESSION = 12; 
	private static final int HANDLER_WEBVIEW_OPENURL = 21; 

	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); // call UnityPlayerActivity.onCreate()
		
		this.rootLayout = new RelativeLayout(this);		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		// addContentView layers rootLayout over the content Unity already set instead of replacing
		// it, so overlays added to rootLayout appear above the game.
		this.addContentView(this.rootLayout, lp);
				
		// Created during onCreate, this Handler runs handleMessage on the UI thread, so view
		// creation happens there whichever thread posted the message.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Any code not listed here is ignored.
				switch (msg.what){
				case HANDLER_FLURRY_STARTSESSION:
					startFlurrySessionHandler((String)msg.obj);
					break;
				case HANDLER_FLURRY_ENDSESSION:				    
					endFlurrySessionHandler();
					break;
				case HANDLER_WEBVIEW_OPENURL:
					webViewOpenURLHandler(msg.obj);
				    break;
				case HANDLER_CHARTBOOST_INIT:
					chartboostInitHandler();
				    break;
				}
			}
		};
	}
	
	// Chartboost	
	private static final int HANDLER_CHARTBOOST_INIT = 31; 
	private static ChartBoost chartboost;
	private static String chartboostAppId;
	private static String chartboostAppSignature;
	/**
	 * Reads the app id and signature that chartBoostInit stored before posting, then installs the
	 * shared instance.
	 */
	void chartboostInitHandler()
	{
		chartboost = ChartBoost.getSharedChartBoost(this);			
		chartboost.setAppId(chartboostAppId);
		chartboost.setAppSignature(chartboostAppSignature);
		chartboost.install();		
	}
	
	/**
	 * The credentials go into statics before the message is sent, so the handler sees them when it
	 * runs.
	 */
	public static void chartBoostInit(String appid, String appSignature)
	{
		chartboostAppId = appid;
		chartboostAppSignature = appSignature;				
		Message msg = new Message();
		msg.what = HANDLER_CHARTBOOST_INIT;
		handler.sendMessage(msg);
	}	
	/**
	 * Runs on the caller's thread and needs chartboost to be set, which happens only after the
	 * init message is handled.
	 */
	public static void chartBooostShowInterstitial()
	{
		chartboost.showInterstitial();
	}	
	
	public static void chartBooostShowInterstitial(String location)
	{
		chartboost.showInterstitial(location);
	}
	
	public static void chartBooostCacheInterstitial()
	{
		chartboost.cacheInterstitial();
	}
	
	public static void chartBooostCacheInterstitial(String location)
	{
		chartboost.cacheInterstitial(location);
	}

	public static void chartBoostShowMoreApps()
	{
		chartboost.showMoreApps();
	}
	
	public static void chartBoostCacheMoreApps()
	{
		chartboost.cacheMoreApps();
	}	
	
	// Flurry
	public static void startFlurrySession(String apiKey)
	{
		// The API key travels in msg.obj, and the handler starts the session with this activity as
		// the context.
		Message msg = new Message();
		msg.what = HANDLER_FLURRY_STARTSESSION;
		msg.obj = apiKey;
		handler.sendMessage(msg);
	}
	
	public static void endFlurrySession()
	{
		Message msg = new Message();
		msg.what = HANDLER_FLURRY_ENDSESSION;
		handler.sendMessage(msg);
	}
	
	public static void flurryLogEvent(String eventName)
	{
		FlurryAgent.logEvent(eventName);
	}
	
	public static void flurryLogEventWithParams(String eventName, String params)
	{
		FlurryAgent.logEvent(eventName, flurryMapFromParams(params));
	}
	
	public static void flurryLogTimedEvent(String eventName)
	{
		FlurryAgent.logEvent(eventName, true);		
	}
	
	public static void flurryEndTimedEvent(String eventName)
	{
		FlurryAgent.endTimedEvent(eventName);
	}
	
	
	public static void flurryLogTimedEventWithParams(String eventName, String params)
	{
		FlurryAgent.logEvent(eventName, flurryMapFromParams(params), true);		
	}
	
	public static void flurryEndTimedEventWithParams(String eventName, String params)
	{
		FlurryAgent.endTimedEvent(eventName);
	}	
	
	private void startFlurrySessionHandler(String apiKey)
	{
		FlurryAgent.onStartSession(this, apiKey);
	}	
	
	private void endFlurrySessionHandler()
	{
		FlurryAgent.onEndSession(this);		
	}
	
	// parses "##key##value##key##value##" into a map
	private static Map <String, String> flurryMapFromParams (String params)
	{
		Map<String, String> map = new HashMap<String, String>();
		// The closing delimiter of each value is reused as the opening of the next key. Example
		// "##a##1##b##2##": key "a" lies between indexes 0 and 3, value "1" between 3 and 6, then
		// "b" and "2" the same way, and the search from 14 finds nothing, so the loop ends. Text
		// before the first "##" and a trailing key with no value are dropped, a repeated key keeps
		// its last value, and input with no "##" yields an empty map.
		int idx = params.indexOf("##");
		while (idx >= 0)
		{
			int keyEnd = params.indexOf("##", idx+2);
			if (keyEnd < 0)
				break;
			
			String key = params.substring(idx+2, keyEnd);
			
			idx = params.indexOf("##", keyEnd+2);
			if (idx < 0)
				break;
			
			String value = params.substring(keyEnd+2, idx);
			
			map.put(key, value);
		}
		return map;
	}
	
	/**
	 * Only delegates; subclasses add their own stop work on top.
	 */
	protected void onStop()
	{
		super.onStop();
	}
	
	// webView	
	private RelativeLayout webViewRootLayout;
	private WebView webView;
	private ProgressBar webViewProgressBar;
	
    /**
     * Only the Close button's id is acted on.
     */
    public void onClick(View v) {

        switch (v.getId()) {
        case WEBVIEW_BACK_BUTTON_ID:
                closeWebView();
        break;
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is consumed only while an overlay is open: it steps back through the page
	    // history first and closes the overlay when none is left; otherwise the activity handles
	    // it as usual.
	    if ((webViewRootLayout != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
	        // global back
	    	
	    	// check if webview can go back
	    	if (webView.canGoBack())
	    	{
	    		webView.goBack();
	    	}
	    	else
	    	{ 
		    	closeWebView();
	    	}
	        return true;
	    }
		
	    return super.onKeyDown(keyCode, event);
	}
	
	private class ApplicationWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the clicked link in this same view, so navigation stays inside the overlay.
			view.loadUrl(url);
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner once each page of the open overlay finishes; onPageStarted shows it again.
			if (view == webView)
				webViewProgressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The identity check stops callbacks from a WebView that was already closed from
			// toggling the current spinner.
			if (view == webView)
				webViewProgressBar.setVisibility(View.VISIBLE);
		}
	}	
	
	public static void webViewOpenURL(String url, int height)
	{
		Message msg = new Message();
		msg.what = HANDLER_WEBVIEW_OPENURL;
		msg.obj = url;
		screenHeight = height;
		handler.sendMessage(msg);
	}
	
	void webViewOpenURLHandler(Object msgObj)
	{				 
        // The toolbar height is 50 units on a 480-high reference. For example, height 960 gives a
        // scale of 2.0 and a 100 px toolbar, and height 0 gives a toolbar with no height.
        float bgScaleY = (float)screenHeight/480;
        int backButtonViewHeight = (int)(50 * bgScaleY);   
        // background for webview		
		
        String url = (String)msgObj;
        
		// Removing any previous overlay first keeps at most one open, so reopening replaces it.
		closeWebView();
		webViewRootLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams rootLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        this.rootLayout.addView(this.webViewRootLayout, rootLayoutParam);
                
		RelativeLayout toolbarLayout = new RelativeLayout(this);
		toolbarLayout.setBackgroundColor(0xffb5cee7);// background color of the tool bar - light blue
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.height = backButtonViewHeight;
		this.webViewRootLayout.addView(toolbarLayout, params);
		
		// back button
		ViewGroup.LayoutParams btnParam = new LinearLayout.LayoutParams(100, backButtonViewHeight);
		// Fixed at 100 px wide, with its height matching the toolbar.
		Button btnBack = new Button(this);
		btnBack.setTextSize(10);
		btnBack.setText("Close");
		btnBack.setId(WEBVIEW_BACK_BUTTON_ID);
		btnBack.setOnClickListener(this);
		toolbarLayout.addView(btnBack, btnParam);
		
		// webview layout
		RelativeLayout webViewLayout = new RelativeLayout(this);
		webViewLayout.setBackgroundColor(0xff888888);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// The top margin starts the web area just below the toolbar.
		lp.topMargin = backButtonViewHeight;
		this.webViewRootLayout.addView(webViewLayout, lp);
		
		// webview
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webViewLayout.addView(webView);
		
		// progress layout
		RelativeLayout progressLayout = new RelativeLayout(this);
		// This layout fills the web area and centers the spinner; it is added after the WebView,
		// so it is drawn on top.
		progressLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
		ViewGroup.LayoutParams progressLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		webViewLayout.addView(progressLayout, progressLayoutParam);
		
		// progress bar
		this.webViewProgressBar = new ProgressBar(this);
		this.webViewProgressBar.setIndeterminate(true);
		progressLayout.addView(this.webViewProgressBar);

		// The client is set before loadUrl, so the first page's start and finish events also
		// toggle the spinner.
		webView.setWebViewClient(new ApplicationWebViewClient());
		webView.loadUrl(url);		
	}
	
	void closeWebView()
	{
		// Calling this with no overlay open does nothing. Clearing the fields tells onKeyDown the
		// overlay is gone and makes later callbacks from the removed view fail the identity check.
		if (webViewRootLayout != null)
       	{
       		this.rootLayout.removeView(webViewRootLayout);
       		webViewRootLayout = null;
       		webViewProgressBar = null;
       		webView = null;
       	}		
	}
	
}
