/*
 * Downloads one path, or an array of paths, into ResourceCache and reports a result for each path;
 * paths are resolved against the host view's host. Argument 0 holds the path or array. When a
 * second argument is given, it receives the results through callbackObject, and progress is pushed
 * to the page as NATIVE_FILE_DOWNLOAD_PROGRESS events. The work runs inside
 * HttpManager.getInstance().execute, and ResourceCache calls onProgress on this instance while
 * each fetch runs.
 */
package com.elravo.fzmobile.jsactions;

import android.net.Uri;

import com.elravo.fzmobile.fzview.ComponentType;
import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.cache.ResourceCache;

import java.io.IOException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreloadResourcesCommand extends JsCommand implements ResourceCache.ProgressCallback {
    /**
     * Time the last progress event was sent; starting at zero lets the first report always pass
     * the throttle.
     */
    private long lastProgressTime = 0;

    /**
     * Never throws for a download failure: an I/O error becomes error code 10, an HTTP error keeps
     * its HTTP code, and both set success to false.
     */
    private JSONObject downloadAndDescribe(String path) throws JSONException {
        try {
            // The path is resolved with URI.resolve, so relative paths and absolute URLs both
            // work.
            ResourceCache.fetchToCache(
                    getContext(),
                    Uri.parse(getFzView()
                            .getHost()
                            .resolve(path)
                            .toString()),
                    this
            );
            return new JSONObject()
                    .put("url", path)
                    .put("success", true);
        } catch (IOException e) {
            logWithError(Level.SEVERE, "I/O error on loading " + path, e);
            return new JSONObject()
                    .put("url", path)
                    .put("success", false)
                    .put("error", new JSONObject()
                            .put("code", 10)
                            .put("message", "I/O exception: " + e.getMessage()));
        } catch (HttpException e) {
            logWithError(Level.SEVERE, "Http error on loading " + path, e);
            return new JSONObject()
                    .put("url", path)
                    .put("success", false)
                    .put("error", new JSONObject()
                            .put("code", e.getCode())
                            .put("message", e.getMessage()));
        }
    }

    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    public void onProgress(int percentage) {
        long now = System.currentTimeMillis();
        // Events go out only when a callback argument exists, and at most one per 1500 ms, except
        // that 100 is always sent. Reports at 0, 1000 and 1600 ms send the first and the third; a
        // 100 at 1700 ms is sent as well.
        if (getArgCount() > 1 && (percentage == 100 || now - lastProgressTime > 1500)) {
            lastProgressTime = now;
            try {
                getController().sendScript(
                        getController().buildEventWithData(
                                ComponentType.NATIVE_FILE_DOWNLOAD_PROGRESS,
                                new JSONObject()
                                        .put("url", getString(0))
                                        .put("progress", percentage)
                        )
                );
            } catch (JSONException e) {
                logWithError(Level.SEVERE, "JSON serialization error", e);
            }
        }
    }

    @Override
    protected void executeCommand() {
        HttpManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // An array in argument 0 is handled path by path; otherwise argument 0 is read as
                // a single path.
                JSONArray array = getArray(0);
                if (array != null) {
                    JSONArray result = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        String path = array.optString(i);
                        try {
                            // A JSON failure for one path skips that entry, so the result array
                            // can be shorter than the input; the remaining entries keep their
                            // order.
                            result.put(downloadAndDescribe(path));
                        } catch (JSONException e) {
                            logWithError(Level.SEVERE, "JSON serialization error", e);
                        }
                    }
                    if (getArgCount() > 1) {
                        callbackObject(result, 1);
                    }
                } else {
                    String path = getString(0);
                    // With no path, nothing is downloaded and no callback is sent.
                    if (path != null) {
                        try {
                            JSONObject result = downloadAndDescribe(path);
                            if (getArgCount() > 1) {
                                callbackObject(result, 1);
                            }
                        } catch (JSONException e) {
                            logWithError(Level.SEVERE, "JSON serialization error", e);
                        }
                    }
                }
            }
        });
    }

}
