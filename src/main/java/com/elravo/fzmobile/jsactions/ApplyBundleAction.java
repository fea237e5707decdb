/*
 * Applies a resource bundle downloaded from a URL. Argument 0 is the URL, resolved against the
 * host, and argument 1 is an optional bundle name saved as "currentBundle" on success. When the
 * caller passes more than two arguments, failures go to callbackObject with index 2 as an object
 * holding url, success false, and an error with code, class and message. Success makes no
 * callback; instead the page is reloaded through WebViewSnapshot with "sdkReload", posted via
 * postRunnable.
 */
package com.elravo.fzmobile.jsactions;

import android.net.Uri;
import android.text.TextUtils;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.fzmobile.cache.ResourceCache;

import java.io.IOException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplyBundleAction extends JsCommand {

    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    public void executeCommand() {
        final String url = getString(0);
        if (TextUtils.isEmpty(url)) {
            // The error object is sent only if the caller supplied a third argument; otherwise an
            // empty URL is ignored silently. Code 1 marks bad arguments, and onError uses code 10
            // for I/O failures.
            if (getArgCount() > 2) {
                try {
                    callbackObject(
                            new JSONObject()
                                    .put("url", url)
                                    .put("success", false)
                                    .put("error", new JSONObject()
                                            .put("code", 1)
                                            .put("class", "WrongArgumentsException")
                                            .put("message", "Bundle url is empty")),
                            2
                    );
                } catch (JSONException e) {
                    logWithError(Level.SEVERE, "JSON serialization error", e);
                }
            }
        } else {
            ResourceCache.applyBundleAsync(
                    getContext(),
                    Uri.parse(getFzView().getHost().resolve(url).toString()),
                    new ResourceCache.BundleCallback() {

                        @Override
                        public void onSuccess() {
                            // Argument 1 is read when the bundle has been applied, not when the
                            // command starts. An empty name leaves the stored value unchanged.
                            final String bundleName = getString(1);

                            if (!TextUtils.isEmpty(bundleName)) {
                                StreamUtils.setStoredValue(getContext(), "currentBundle", bundleName);
                            }

                            // Block until the reload has been dispatched on the UI thread
                            final Object lock = new Object();
                            // This thread holds the monitor from before posting until wait()
                            // releases it. The posted runnable therefore cannot reach notifyAll
                            // before the wait begins, so the notification is not lost. If
                            // onSuccess ran on the thread that executes posted runnables, the wait
                            // would never end.
                            synchronized (lock) {
                                postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        new WebViewSnapshot().execute(
                                                getController(),
                                                "sdkReload",
                                                new JSONArray()
                                        );

                                        synchronized(lock) {
                                            lock.notifyAll();
                                        }
                                    }
                                });
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    logWithError(Level.SEVERE, "Can't wait UI thread", e);
                                }
                            }
                        }

                        @Override
                        public void onError(IOException e) {
                            logWithError(Level.SEVERE, "I/O error on aplying bundle " + url, e);

                            // Mirrors the empty-URL report, with code 10, class IOException and
                            // the exception's message.
                            if (getArgCount() > 2) {
                                try {
                                    callbackObject(
                                            new JSONObject()
                                                    .put("url", url)
                                                    .put("success", false)
                                                    .put("error", new JSONObject()
                                                            .put("code", 10)
                                                            .put("class", "IOException")
                                                            .put("message", e.getMessage())),
                                            2
                                    );
                                } catch (JSONException e1) {
                                    logWithError(Level.SEVERE, "JSON serialization error", e1);
                                }
                            }
                        }
                    }
            );
        }
    }
}
