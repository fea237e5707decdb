/*
 * Shows a web page in a dialog over the game activity and drives the game through SDLMain calls,
 * based on the URLs that page navigates to. The constructor forces sensor landscape, picks a big
 * or small window size (tagging the URL with a matching fragment) and pauses the game. onCreate
 * builds the WebView with the computed scale, then loads either the local friends.html with its
 * scale placeholder filled in or the remote URL. The WebViewClient reads markers from each URL: a
 * friend count, a token that triggers a signed redirect, share, visit-friend and close. Every
 * closing path resumes the game, clears lastFriendFocus, closes the native window if the game is
 * initialised and resets orientation.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;

public class CouponGetDialog extends Dialog
{
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private LinearLayout mContent;
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	
	/**
	 * The token branch runs only while this still holds the initial empty literal; once a token is
	 * stored, later token URLs fall through to the share, visit and close handling.
	 */
	private String mToken = "";
	private String mUrl;
	private int mTab = 0;
	private int mWidth;
	private int mHeight;
	/**
	 * Counts onPageFinished calls; the spinner dismiss thresholds below compare against it per
	 * tab.
	 */
	private int mPageFinished = 0;
	/**
	 * Set after a load error and cleared by the next onPageStarted.
	 */
	private boolean skipSpinner = false;
	/**
	 * The floored percentage scale as a fraction; it replaces the scale placeholder in
	 * friends.html.
	 */
	private float mInitialScale = 1.0f;
	/**
	 * Set once a share or close URL has dismissed the dialog; it suppresses later error toasts and
	 * friend visits.
	 */
	private boolean mClosed = false;
	/**
	 * Last URL handed to shouldOverrideUrlLoading, so onPageStarted does not process the same URL
	 * twice.
	 */
	private String mOverriddenUrl;
	
	/**
	 * Fit factor for the small window; onCreate turns it into the WebView's initial scale.
	 */
	private float wndDefScale = 1.0f;
	
	public CouponGetDialog(Context context, String url, int initTab,
		int resizeX, int resizeY, int theme) {
		super(context, theme);
		
		// Both landscape and portrait request sensor landscape, so the dialog always runs in
		// landscape until ResetOrientation is called on close.
		int currentOrientation = SDLActivity.mSingleton.getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			SDLActivity.mSingleton.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			SDLActivity.mSingleton.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		mUrl = url;
		
		int sx = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
		int sy = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
		
		// The fragment tells the page which layout to use; it uses the same threshold as the
		// sizing below.
		if ((sx > 880) && (sy > 590))
			mUrl += "#big";
		else
			mUrl += "#small";
		
		if (((sx > 880) && (sy > 590)))
		{
			mWidth = 880;
			mHeight = 590;
			
			wndDefScale = 1.0f;
		} else
		{
			mWidth = 470;
			mHeight = 325;
			wndDefScale = 1;
			
			// Example: on an 800x480 screen, scale = min(800/470 ≈ 1.70, 440/325 ≈ 1.354) = 1.354,
			// giving a window of about 637x440. If the height is 325 or less, the window stays
			// 470x325 at scale 1.
			if (sy > 325)
			{
				// Fit the small window into the screen, leaving 40px of vertical margin
				float scale = Math.min((sx / wndDefScale) / mWidth,
					((sy - 40) / wndDefScale) / mHeight);
				
				mWidth = (int)Math.ceil(mWidth * scale);
				mHeight = (int)Math.ceil(mHeight * scale);

				wndDefScale = scale;
			}
		}
		
		mTab = initTab;
		mPageFinished = 0;
		
		String TAG = "MCdev3";
		IntLog.d(TAG, "GetCoupong: constr");
		
		IntLog.d("snd", "mcPauseEvent6 1");
		// Pauses the game while the dialog is up and marks the dialog as focused; each close path
		// undoes both.
		SDLMain.mcPauseEvent(1);
		SDLMain.lastFriendFocus = true;
	}
	
	@Override
	public void onBackPressed()
	{
		// The native window is closed only once the main game has initialised; afterwards the game
		// resumes, the update thread restarts and orientation is released.
		if (SDLMain.mainInit)
		{
			SDLMain.mcNativeCloseWindow();
		}
		
		IntLog.d("snd", "mcPauseEvent2 0");
		SDLMain.mcPauseEvent(0);
		
		super.onBackPressed();
		SDLMain.runUpdateThread();
		SDLActivity.ResetOrientation();
		
		SDLMain.lastFriendFocus = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		mContent.setPadding(0, 0, 0, 0);
		mWebView = new WebView(getContext());
		mWebView.setPadding(0, 0, 0, 0);
		
		// Example: a scale of 1.354 becomes an initial scale of 135 percent, and mInitialScale
		// becomes 1.35.
		int scalePercent = (int)Math.floor(wndDefScale * 100.0f);
		mWebView.setInitialScale(scalePercent);
		mInitialScale = scalePercent / 100.0f;
		
		WebSettings sets = mWebView.getSettings();
		sets.setBuiltInZoomControls(false);
		sets.setSupportZoom(true);
		sets.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String TAG = "MCdev3";
		IntLog.d(TAG, "GetCoupong: onCreate");
		
		final Activity activity = SDLActivity.mSingleton;
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Scales the WebView's 0–100 progress to the activity's 0–10000 progress range.
				activity.setProgress((progress * 1000));
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				mPageFinished++;
				
				// The first finish always dismisses the spinner; the tab-specific checks only
				// repeat that dismiss on later finishes.
				if (mPageFinished == 1)
				{
					mSpinner.dismiss();
				}
				
				if ((mTab == 0) && (mPageFinished >= 1))
				{
					mSpinner.dismiss();
				}
				
				if ((mTab == 1) && (mPageFinished >= 2))
				{
					mSpinner.dismiss();
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if ((!mSpinner.isShowing()) && (!skipSpinner))
				{
				}
				if (skipSpinner)
					skipSpinner = false;
				// A URL that shouldOverrideUrlLoading let through has been handled already
				if (!url.equals(mOverriddenUrl))
					shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (!mClosed)
				{
					// Errors get a toast only while the dialog has not been closed by a share or
					// close URL.
					Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
				}
				mSpinner.dismiss();
				skipSpinner = true;
				
				String TAG = "MCdev3";
				IntLog.d(TAG, "GetCoupong: onReceivedError: " + description);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String TAG = "MCdev3";
				IntLog.d(TAG, "GetCoupong: shouldOverrideUrlLoading: " + url);
				mOverriddenUrl = url;
				boolean override = false;
				
				if (url.contains("friendcount="))
				{
					// The count is the text between "friendcount=" and "&friendend="; for example,
					// "friendcount=12&friendend=" gives 12. If parsing fails, -1 is passed on.
					int posFriendCount = url.indexOf("friendcount=");
					int posFriendEnd = url.indexOf("&friendend=");
					String friendCountStr = url.substring(posFriendCount + "friendcount=".length(), posFriendEnd);
					IntLog.d("MCdev3", "Set friend count from frame: " + friendCountStr);
					
					int friendCount = -1;
					
					try
					{
						friendCount = Integer.parseInt(friendCountStr);
					} catch (Exception e)
					{
						IntLog.d("MCdev3", "Can't parse friend count: " + friendCount + " due to: " + e.toString());
					}
					
					Log.d("fr_count", "mcSetFriendCount: " + friendCount);
					SDLMain.mcSetFriendCount(friendCount);
				}
				
				// The token is everything after "token=" up to the end of the URL; "get_token="
				// URLs are excluded.
				if (url.contains("token=") && !url.contains("get_token=") && (mToken == ""))
				{
					int tpos = url.indexOf("token=");
					String token = url.substring(tpos + "token=".length(), url.length());
					
					IntLog.d(TAG, "Token got");
					mToken = token;
					
					String guid = "";
					try
					{
						SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
						guid = SDLActivity.mSingleton.getGUID();
					} catch (Exception e)
					{
					}
					String sid = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), 
			                Settings.Secure.ANDROID_ID); 
					
					// The signature is the labelled guid, device id and token, encrypted,
					// Base64-encoded and URL-encoded. The redirect sends the signature, not the
					// raw token.
					String toCryptRaw = "guid" + guid + "sid" + sid + token;
					byte[] toCrypt = SDLMain.encrypt(toCryptRaw, "YOUR_ENCRYPTION_KEY");
					String signature = URLEncoder.encode(SDLMain.encode64(toCrypt));
					
					String newUrl = "http://game-server.example/friends_dialog.php?sid=" + sid
						+ "&guid=" + guid + "&open_tab=" + SDLActivity.couponTabToOpen + "&sig=" + signature;
					
					IntLog.d(TAG, "Redirecting to URL: " + newUrl);
					
					view.loadUrl(newUrl);
					override = true;
				} else
				{
					if (url.contains("share.php?sn=fb"))
					{
						long t = System.currentTimeMillis();
						// Repeats within 1000 ms return true without doing anything. The timestamp
						// lives on SDLActivity, so the throttle also covers later dialog
						// instances.
						if ((t - SDLActivity.mLastShareFB) > 1000)
							SDLActivity.mLastShareFB = t;
						else
							return true;
						
						// Coupon 0 is requested for this share and coupon 1 for the other share
						// below.
						SDLActivity.getCouponCode(0);
						
						IntLog.d("snd", "mcPauseEvent5 0");
						SDLMain.mcPauseEvent(0);
						
						SDLMain.lastFriendFocus = false;
						
						dismiss();
						
						if (SDLMain.mainInit)
						{
							SDLMain.mcNativeCloseWindow();
						}
						mClosed = true;
						SDLMain.updateFromServer(false, 0);
						SDLActivity.ResetOrientation();
					}
					else if (url.contains("share.php?sn=tw"))
					{						
						long t = System.currentTimeMillis();
						if ((t - SDLActivity.mLastShareTW) > 1000)
							SDLActivity.mLastShareTW = t;
						else
							return true;
						
						SDLActivity.getCouponCode(1);
						
						IntLog.d("snd", "mcPauseEvent4 0");
						SDLMain.mcPauseEvent(0);
						
						SDLMain.lastFriendFocus = false;
						
						dismiss();
						
						if (SDLMain.mainInit)
						{
							SDLMain.mcNativeCloseWindow();
						}
						mClosed = true;
						SDLMain.updateFromServer(false, 0);
						SDLActivity.ResetOrientation();
					}
					else if (url.contains("visitfriend="))
					{
						// The user id is the text between "visitfriend=" and "&other="; "top=123"
						// selects top mode 1. A user id that cannot be parsed stays -1, and the
						// game does not move.
						if (!mClosed)
						{
							int vpos = url.indexOf("visitfriend=");
							int vspos = url.indexOf("&other=");
							String uid = url.substring(vpos + "visitfriend=".length(), vspos);
							
							int top = 0;
							if (url.indexOf("top=123") != -1)
							{
								top = 1;
							}
							
							IntLog.d(TAG, "Frame said to go to friend number: " + uid);
							
							{
								long uidn = -1;
								
								try
								{
									uidn = Long.parseLong(uid);
								} catch (Exception e)
								{
									IntLog.d(TAG, "Can't parse userID: " + uid + " due to: " + e.toString());
								}
								
								if (uidn != -1)
								{
									SDLMain.mcGotoFriend(uidn, top);
								}
							}
						}
						// Orientation is reset here even though this branch leaves the dialog
						// open.
						SDLActivity.ResetOrientation();
					}
					else
					{
						// Any URL that matches none of the markers above triggers a server update.
						SDLMain.updateFromServer(false, 0);
					}
					
					// The close check runs after the branches above, so a share URL that also
					// carries "close=123" runs the close sequence as well.
					if (url.contains("close.php") || url.contains("close=123"))
					{
						IntLog.d(TAG, "Asked to close window");
						IntLog.d("snd", "mcPauseEvent3 0");
						SDLMain.mcPauseEvent(0);
						
						SDLMain.lastFriendFocus = false;
						
						dismiss();
						
						if (SDLMain.mainInit)
						{
							SDLMain.mcNativeCloseWindow();
						}
						mClosed = true;
						SDLMain.updateFromServer(false, 0);
						SDLActivity.ResetOrientation();
						// Only close URLs and the token redirect return true. Other URLs return
						// false and load normally, unless the share throttle returned early.
						override = true;
					} else
					{
						IntLog.d(TAG, "Not overriding url");
					}
					
				}
				return override;
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (mUrl.contains("file://"))
		{
			File file = SDLActivity.mSingleton.getFileStreamPath("friends.html");
			
			StringBuilder text = new StringBuilder();
			String toscale = String.valueOf(mInitialScale);
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;

				String sbTmp = null;
				while ((line = br.readLine()) != null) 
				{
					// Each line is copied with the scale placeholder replaced. On an IOException,
					// whatever was read so far is still loaded.
					sbTmp = line.replaceAll("___WEBSCALE___", toscale);
					text.append(sbTmp);
					text.append('\n');
				}
				if (br != null) {
					br.close();
				}
			}catch (IOException e) {
								
			}
			IntLog.d("FRIEND_UPD", "Friends.html length - " + text.length());
			// Using mUrl as the base URL makes relative links in the local page resolve against
			// it.
			mWebView.loadDataWithBaseURL(mUrl, text.toString(), "text/html", null, null);
		}else
		{
			mWebView.loadUrl(mUrl);
		}
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
		// The content is sized to the window computed in the constructor.
		addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	}
	
	static final String DISPLAY_STRING = "touch";
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		IntLog.d("fr_count", "onWindowFocusChanged: " + hasFocus);
		// Losing focus pauses the game; regaining it resumes the game.
		SDLMain.lastFriendFocus = hasFocus;
		if (!hasFocus)
		{
			IntLog.d("snd", "mcPauseEvent10 1");
			SDLMain.mcPauseEvent(1);
		} else
		{
			IntLog.d("snd", "mcPauseEvent10 0");
			SDLMain.mcPauseEvent(0);
		}
	}
	
}
