/*
 * Reloads the page's web view, covering it while hidden with a recorded picture of its last frame.
 * executeCommand captures the snapshot (only if the web view is visible), hides the view,
 * registers this command as an observer and starts the reload. When the script sends
 * "fzclient_ready", onJsMessage removes the snapshot, shows the web view again, stops observing
 * and invokes the optional callback named by the first argument. A back press during the reload
 * aborts it and removes the snapshot.
 */
package com.elravo.fzmobile.jsactions;

import android.annotation.SuppressLint;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elravo.fzmobile.fzview.EventListener;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.JsCommand;

/**
 * Creates a snapshot of the page's web view.
 */
public final class WebViewSnapshot extends JsCommand implements FzView.ViewStateListener, EventListener {

    /**
     * Current snapshot view.
     */
    private ImageView snapshotView = null;

    /**
     * Creates a snapshot image view and places it in the FzView.
     */
    @SuppressLint("NewApi")
    private void captureSnapshot() {
        // Records the web view's current drawing into a Picture at its present width and height.
        Picture picture = new Picture();
        getWebViewAdapter().draw(picture.beginRecording(getWebViewAdapter().getWidth(), getWebViewAdapter().getHeight()));
        picture.endRecording();
        snapshotView = new ImageView(getContext());
        snapshotView.setImageDrawable(new PictureDrawable(picture));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A software layer is used because hardware-accelerated canvases on older platform
            // versions cannot draw Pictures.
            snapshotView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        getFzView().addView(snapshotView, params);
        // Matched by the unregisterViewState call in removeSnapshot.
        registerViewState();
    }

    /**
     * Removes snapshot view, if any.
     * @return Returns {@code true}, if snapshot was removed.
     */
    private boolean removeSnapshot() {
        // Unregisters on every call, even when no snapshot exists.
        unregisterViewState();
        // Returns true only when the snapshot was still attached; only then is the web view
        // shown again.
        if (snapshotView != null) {
            if (snapshotView.getParent() != null) {
                getFzView().removeView(snapshotView);
                snapshotView = null;
                return true;
            } else {
                snapshotView = null;
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onJsMessage(String message) {
        // Only "fzclient_ready" is handled. The observer is removed right after posting the UI
        // work, so the handler runs once per reload.
        if (message.equals("fzclient_ready")) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (removeSnapshot()) {
                        getWebViewAdapter().setVisibility(View.VISIBLE);
                        getWebViewAdapter().requestLayout();
                        getWebViewAdapter().requestFocus(View.FOCUS_DOWN);
                    }
                    // The first argument, if non-empty, names a script callback invoked once the
                    // page is ready, whether or not a snapshot was shown.
                    String javaScriptCallback = getString(0);
                    if (!TextUtils.isEmpty(javaScriptCallback)) {
                        getController().invokeCallback(javaScriptCallback);
                    }
                }
            });
            getController().getObservers().removeObserver(this);
        }
    }

    @Override
    public boolean handleBackPress() {
        if (snapshotView != null) {
            // Aborts the reload, drops the snapshot and notifies hide; with no snapshot, the press
            // is not consumed.
            getController().abortReload();
            removeSnapshot();
            getFzView().getObservable().notifyHide();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {

    }

    @Override
    protected void executeCommand() {
        // The snapshot is taken only if the web view is visible, and it covers that view
        // while it reloads hidden.
        if (getWebViewAdapter().getVisibility() == View.VISIBLE) {
            captureSnapshot();
            getWebViewAdapter().setVisibility(View.INVISIBLE);
            getWebViewAdapter().requestLayout();
        }
        // The observer is added before reload() starts, so the new page's ready message can be
        // received.
        getWebViewAdapter().stopLoading();
        getController().prepareReload();
        getController().getObservers().addObserver(this);
        getWebViewAdapter().reload();
    }

    @Override
    protected boolean isAsync() {
        return true;
    }
}
