/*
 * Shows page-supplied HTML in a second web view over the host view for a limited time, and reports
 * what happens to it through the callback at argument index 3. Argument 0 is the HTML, argument 1
 * the display time in milliseconds, and argument 2 an optional placement in density-independent
 * units. executeCommand creates and positions the view, records the base URL and starts loading.
 * The command then acts as the view's listener, and its callbacks send status show, hide, dismiss
 * or user_click. Every path that ends the window removes the view from the host.
 */
package com.elravo.fzmobile.jsactions;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.fzmobile.cache.WebViewListener;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenInternalWindowCommand extends JsCommand implements WebViewListener {
    /**
     * Used when argument 1 is zero or negative.
     */
    private static final int DEFAULT_DELAY_MS = 10000;

    /**
     * Set in executeCommand before loading starts. The listener methods compare incoming URLs
     * against it, so it must be set before any of them can run.
     */
    private String baseUrl;

    @Override
    protected int getRequiredArgCount() {
        return 4;
    }

    @Override
    public void onShowRequested(WebViewAdapter view, String baseUrl) {
        // Only the page loaded by this command triggers showing; other base URLs are ignored.
        if (this.baseUrl.equals(baseUrl)) {
            view.setVisibility(View.VISIBLE);
            int delay = getInt(1);
            if (delay <= 0) {
                delay = DEFAULT_DELAY_MS;
            }

            final WebViewAdapter adapter = view;
            // After the delay, the view is hidden and "hide" is sent only if it is still visible,
            // since a click may already have dismissed it; the view is removed from the host
            // either way.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getVisibility() == View.VISIBLE)
                    {
                        adapter.setVisibility(View.INVISIBLE);
                        try {
                            callbackObject(new JSONObject().put("status", "hide"), 3);
                        } catch (JSONException e) {
                            logWithError(Level.SEVERE, "JSON serialization error", e);
                        }
                    }
                    getFzView().removeView(adapter);
                }
            }, delay);

            try {
                // Sent right away, before the timer can fire, so the page always learns of the
                // show before any hide.
                callbackObject(new JSONObject().put("status", "show"), 3);
            } catch (JSONException e) {
                logWithError(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }

    @Override
    public void onLoadError(WebViewAdapter view, String baseUrl, int errorCode) {
        // A failed load is dismissed at once, and the loader's error code is passed through to the
        // page.
        view.setVisibility(View.INVISIBLE);
        getFzView().removeView(view);

        try {
            callbackObject(new JSONObject()
                    .put("status", "dismiss")
                    .put("error", new JSONObject()
                            .put("code", errorCode)
                            .put("message", "Loading error")),
                    3);
        } catch (JSONException e) {
            logWithError(Level.SEVERE, "JSON serialization error", e);
        }
    }

    @Override
    public void onUserClick(WebViewAdapter view, String baseUrl, Bitmap b) {
        // The hash is the clicked URL with the base URL removed. An empty hash means the click was
        // on the base page itself and is ignored; for a base B/ and a click on B/offer, the hash
        // is offer.
        String hash = baseUrl.replaceFirst(this.baseUrl, "");
        if (!TextUtils.isEmpty(hash))
        {
            view.setVisibility(View.INVISIBLE);
            getFzView().removeView(view);
            try {
                callbackObject(new JSONObject()
                        .put("status", "user_click")
                        .put("hash", hash),
                3);
            } catch (JSONException e) {
                logWithError(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected void executeCommand() {
        // A null adapter means no secondary view could be created; the page then gets status busy
        // and nothing is loaded.
        final WebViewAdapter webViewAdapter = createSecondaryWebView();
        if (webViewAdapter != null) {
            // Registered before loading so no listener event is missed.
            webViewAdapter.setListener(this);
            JSONObject placement = getJsonObject(2);
            if (placement != null)
            {
                // Density converts placement units to pixels; for example, 2.0 on a screen with
                // twice the baseline density.
                float scale = getContext().getResources().getDisplayMetrics().density;

                // The cast requires the adapter's layout params to be FrameLayout.LayoutParams.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webViewAdapter.getLayoutParams();

                // Missing edges are derived from the size or taken from the host view
                try {
                    // Edges are filled in the order left, right, top, bottom, so right and bottom
                    // can use the left and top just computed. With width 100 and right 300, left
                    // becomes 200; with top 10 and height 50, bottom becomes 60.
                    if (!placement.has("left")) {
                        if (placement.has("width") && placement.has("right")) {
                            placement.put("left", placement.optInt("right") - placement.optInt("width"));
                        } else {
                            // Host edges divided by density are stored as doubles; optInt later
                            // truncates them toward zero.
                            placement.put("left", getFzView().getLeft() / scale);
                        }
                    }
                    if (!placement.has("right")) {
                        if (placement.has("width")) {
                            placement.put("right", placement.optInt("left") + placement.optInt("width"));
                        } else {
                            placement.put("right", getFzView().getRight() / scale);
                        }
                    }
                    if (!placement.has("top")) {
                        if (placement.has("height") && placement.has("bottom")) {
                            placement.put("top", placement.optInt("bottom") - placement.optInt("height"));
                        } else {
                            placement.put("top", getFzView().getTop() / scale);
                        }
                    }
                    if (!placement.has("bottom")) {
                        if (placement.has("height")) {
                            placement.put("bottom", placement.optInt("top") + placement.optInt("height"));
                        } else {
                            placement.put("bottom", getFzView().getBottom() / scale);
                        }
                    }
                } catch (JSONException e) {
                    logWithError(Level.SEVERE, "JSON serialization error", e);
                }

                // Right and bottom become margins measured from the host's far edges. With density
                // 2, right 300 and a host 1080 pixels wide, the right margin is 1080 - 600 = 480
                // pixels.
                params.setMargins(
                        (int)(placement.optInt("left") * scale),
                        (int)(placement.optInt("top") * scale),
                        getFzView().getWidth() - (int)(placement.optInt("right") * scale),
                        getFzView().getHeight() - (int)(placement.optInt("bottom") * scale));

                webViewAdapter.setLayoutParams(params);
            }

            // The host's address plus a trailing slash; onUserClick removes exactly this prefix
            // from clicked URLs.
            baseUrl = getFzView().getHost().toString() + '/';
            webViewAdapter.loadDataWithBaseURL(baseUrl, getString(0), "text/html", "UTF-8", null);
        } else {
            try {
                callbackObject(new JSONObject().put("status", "busy"), 3);
            } catch (JSONException e) {
                logWithError(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }
}
