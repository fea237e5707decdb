/*
 * Shows a web page in a plain dialog of the size the caller gives and closes the dialog on the
 * first navigation the page starts. onCreate builds the WebView and loads the URL. Both back press
 * and any link closes the dialog and, once the game has initialised, the native window too.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

public class CouponSetDialog extends Dialog
{
	private WebView mWebView;
	private LinearLayout mContent;
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	
	private String mUrl;
	private int mWidth;
	private int mHeight;
	
	/**
	 * resizeX and resizeY become the exact width and height of the content view in onCreate.
	 */
	public CouponSetDialog(Context context, String url, int resizeX, int resizeY) {
		super(context);
		mUrl = url;
		mWidth = resizeX;
		mHeight = resizeY;
	}
	
	@Override
	public void onBackPressed()
	{
		if (SDLMain.mainInit)
		{
			SDLMain.mcNativeCloseWindow();
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		mContent.setPadding(0, 0, 0, 0);
		mWebView = new WebView(getContext());
		mWebView.setPadding(0, 0, 0, 0);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Activity activity = SDLActivity.mSingleton;
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Scales the WebView's 0–100 progress to the activity's 0–10000 range.
				activity.setProgress((progress * 1000));
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Every load error shows its description as a toast.
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation closes the dialog, and returning true means the target page is
				// never loaded.
				dismiss();
				if (SDLMain.mainInit)
				{
					SDLMain.mcNativeCloseWindow();
				}
				return true;
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
		addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	}
	
	static final String DISPLAY_STRING = "touch";
	
}
