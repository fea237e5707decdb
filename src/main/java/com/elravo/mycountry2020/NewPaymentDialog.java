/*
 * Shows a web page in a dialog of a fixed pixel size and ties its navigation back to the game.
 * onCreate builds a LinearLayout holding a full-size WebView with JavaScript enabled. Its
 * WebViewClient hooks every navigation: it triggers SDLMain.updateFromServer, closes the dialog on
 * a URL containing close=123, and hands sms: links to an external app. Leaving by the back key or
 * by the close URL calls SDLMain.mcNativeCloseWindow when SDLMain.mainInit is set.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

public class NewPaymentDialog extends Dialog {

    static final String DISPLAY_STRING = "touch";

    /**
     * Makes the WebView fill its LinearLayout; the size of the content itself comes from mWidth
     * and mHeight in onCreate.
     */
    public final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

    private String mUrl;
    private LinearLayout mContent;
    private WebView mWebView;
    private int mWidth;
    private int mHeight;

    public NewPaymentDialog(Context context, String url, int width, int height) {
        super(context);
        mUrl = url;
        
        mWidth = width;
        mHeight = height;
    }
    
    @Override
    public void onBackPressed()
    {
    	if (SDLMain.mainInit)
    		SDLMain.mcNativeCloseWindow();
    	
    	super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(0, 0, 0, 0);

        mWebView = new WebView(getContext());
        mWebView.setPadding(0, 0, 0, 0);
        
        // requestWindowFeature has to be called before any content is added, which is why it comes
        // before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        final Activity activity = SDLActivity.mSingleton;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	SDLActivity.mSingleton.setProgress(progress * 1000);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// Runs for every navigation, including the close and sms: cases below.
            	SDLMain.updateFromServer(true,15);
            	
            	if(url.contains("close=123"))
            	{
            		dismiss();
            		if (SDLMain.mainInit)
                		SDLMain.mcNativeCloseWindow();
            		
            		// Returning false lets the WebView carry on loading the URL, but the dialog
            		// has already been dismissed.
            		return false;
            	}
            	
            	if (url.startsWith("sms:"))
            	{
            		Intent intent = new Intent(Intent.ACTION_VIEW);
            	    intent.setData(Uri.parse(url));
            	    activity.startActivity(intent);
            	    // Returning true stops the WebView from loading the sms: URL itself.
            	    return true;
            	}
            	return false;
            }
        });
        
        mWebView.setInitialScale(100);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);

        mContent.addView(mWebView);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(mWidth, mHeight);
        
        addContentView(mContent, contentParams);
    }
}
