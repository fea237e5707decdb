/*
 * Shows a web page in a full-window dialog over the SDL activity and turns the URLs the page
 * visits into game commands. The constructor sets the size and builds a loading spinner. onCreate
 * builds the WebView, whose client watches each navigation. Links to facebook.com open outside the
 * app. Other URLs are checked for command markers both when a load is intercepted and when a page
 * finishes, and mOverriddenUrl stops one URL from being handled twice. Every closing path also
 * calls the native close hook when SDLMain.mainInit is set, and the static mInstance holds the
 * open dialog until it is dismissed.
 */
package com.elravo.mycountry2020;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BlogDialog extends Dialog {
	private LinearLayout mContent;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	static final String DISPLAY_STRING = "touch";

	/**
	 * Layout params that make the WebView fill its parent LinearLayout.
	 */
	public final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	private String mUrl;
	/**
	 * Width and height in pixels that onCreate passes to addContentView.
	 */
	private int mWidth;
	private int mHeight;
	
	/**
	 * Set by the constructor and cleared by the dismiss listener, so CloseBlog only acts while a
	 * dialog exists.
	 */
	public static BlogDialog mInstance = null;
	private float mDefScale;
    private int blogNum;
    // The last URL whose commands shouldOverrideUrlLoading ran; onPageFinished does not run them again
    private String mOverriddenUrl;

	public BlogDialog(Context context, String url, int width, int height, int blogNumber, float theDefScale) {
		super(context);
		mUrl = url;
		mInstance=this;
        IntLog.d("blognew", "w: "+width+ " h: "+height+" b: "+blogNumber);
		mWidth=width;
		mHeight=height;

        int screenWidth = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

        // Match the dialog orientation to the screen orientation
        if(screenHeight>screenWidth && mWidth>mHeight) {
            int aTmp= mWidth;
            mWidth=mHeight;
            mHeight=aTmp;
        }

        mDefScale = theDefScale;

        blogNum = blogNumber;

		// The spinner is shown by onPageStarted and hidden by onPageFinished. If the user cancels
		// it, the whole dialog closes, not just the spinner.
		mSpinner = new ProgressDialog(getContext());
        mSpinner.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BlogDialog.this.dismiss();
                if(SDLMain.mainInit) {
                    SDLMain.mcNativeCloseWindow();
                }
            }
        });
		mSpinner.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BlogDialog.this.dismiss();
                if(SDLMain.mainInit) {
                    SDLMain.mcNativeCloseWindow();
                }
            }
        });

		mSpinner.setMessage("Loading news...");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lp);

        // Every dismiss path goes through here, so the static instance is cleared however the
        // dialog closes.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(SDLMain.mainInit) {
                    SDLMain.mcNativeCloseWindow();
                }

                BlogDialog.mInstance=null;
            }
        });

		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(0,0,0,0);

		mWebView = new WebView(getContext());
        mWebView.setPadding(0,0,0,0);

        // A scale other than 1.0 becomes a percentage, so 1.5 gives 150. At 1.0, pages after the
        // first are pinned to 100 percent, and the first page keeps the WebView's own default.
        if(mDefScale!=1.0f)
            mWebView.setInitialScale((int)(mDefScale*100));
        else
        if(blogNum>1)
            mWebView.setInitialScale(100);

        // Must run before addContentView at the end of this method, because window features cannot
        // be requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                SDLActivity.mSingleton.setProgress(progress * 1000);
            }
        });

		mWebView.setWebViewClient(new WebViewClient() {
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!mSpinner.isShowing()) {
					mSpinner.show();
				}				
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mSpinner!=null && mSpinner.isShowing()) {
					mSpinner.dismiss();
				}
                IntLog.d("MCres", "onPageFinished: "+ url);
                // A URL already handled by shouldOverrideUrlLoading stops here, so its commands do
                // not run twice.
                if(url.equals(mOverriddenUrl)) {
                    return;
                }

                if(url.contains("afb")){
                    SDLActivity.ParseBlogCommand(url);
                }

                // The else-if chain lets one URL trigger only one action, with transfer first,
                // then restart, then close. The mRestartAfterTransfer flag starts the update
                // thread at most once.
                if(url.contains("transfer_save_from_server")) {
                    if(!SDLActivity.mRestartAfterTransfer) {
                        SDLActivity.mRestartAfterTransfer = true;
                        IntLog.d("MCdev3", "Got transfer flag, updating from server");
                        SDLMain.runUpdateThread();
                    }
                } else
                if(url.contains("restart_game")) {
                    SDLActivity.mSingleton.RestartGame();
                } else
                if(url.contains("close=123")) {
                    BlogDialog.this.dismiss();
                    if(SDLMain.mainInit) {
                        SDLMain.mcNativeCloseWindow();
                    }
                }
			}
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Facebook links never load in the WebView; returning true hands them to the
                // system instead.
                if(url.contains("facebook.com")) {
                    // For this exact page URL the app link is tried first. If that fails, the same
                    // URL opens through the dialog's context.
                    if(url.equals("https://www.facebook.com/431136716970860#close=123")) {
                        IntLog.d("SOCNETS", "Group requests");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        try{
                            IntLog.d("SOCNETS", "Trying katana");
                            // Throws if the Facebook app is not installed
                            SDLActivity.mSingleton.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "431136716970860"));
                            SDLActivity.mSingleton.startActivity(browserIntent);
                        } catch(Exception ex) {
                            browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                            getContext().startActivity(browserIntent);
                        }
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        getContext().startActivity(browserIntent);
                    }
                    return true;
                } else {
                    IntLog.d("MCres", "override: "+ url);
                    // Recorded before the commands run, so the matching onPageFinished for this
                    // URL returns early.
                    mOverriddenUrl = url;

                    if(url.contains("afb")) {
                        SDLActivity.ParseBlogCommand(url);
                    }

                    // Unlike onPageFinished, the transfer case also closes the dialog. It returns
                    // false, so the WebView still loads the URL.
                    if(url.contains("transfer_save_from_server")) {
                        if (!SDLActivity.mRestartAfterTransfer) {
                            SDLActivity.mRestartAfterTransfer = true;
                            IntLog.d("MCdev3", "Got transfer flag, updating from server");
                            SDLMain.runUpdateThread();

                            dismiss();
                            if(SDLMain.mainInit) {
                                SDLMain.mcNativeCloseWindow();
                            }
                        }
                        return false;
                    } else
                    if(url.contains("restart_game")) {
                        SDLActivity.mSingleton.RestartGame();
                        return false;
                    } else
                    if(url.contains("close=123")) {
                        dismiss();
                        if(SDLMain.mainInit) {
                            SDLMain.mcNativeCloseWindow();
                        }
                        return true;
                    }

                    // Any other URL loads normally in the WebView.
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with an inline message centered to fill the view.
                String summary = "<html><body><table border=\"0\" width=\"100%\" height=\"100%\"><tr height=\"100%\"><td height=\"100%\" align=\"center\" valign=\"center\"><h2>Failed to load news.<br />Please check your internet connection.</h2></td></tr></table></body></html>";
                view.loadData(summary, "text/html", null);
            }
		});

		// JavaScript, database and DOM storage are enabled for the loaded pages.
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
		// The WebView fills mContent, so the visible page area is mWidth by mHeight.
		addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	}

    @Override
    public void onBackPressed() {
        // The dialog closes only when ReferralHelper.OnBack returns false. When it returns true,
        // the back press is left to it.
        if(!ReferralHelper.OnBack()) {
            if(SDLMain.mainInit) {
                SDLMain.mcNativeCloseWindow();
            }
            super.onBackPressed();
        }
    }

    /**
     * Lets code without a reference close the open dialog. It does nothing when no dialog is open.
     */
    public static void CloseBlog() {
        if(mInstance!=null) {
            mInstance.dismiss();
            if(SDLMain.mainInit) {
                SDLMain.mcNativeCloseWindow();
            }
        }
    }
}
