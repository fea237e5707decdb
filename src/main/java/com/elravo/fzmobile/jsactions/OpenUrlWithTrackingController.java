/*
 * Opens a URL in an external viewer, then requests a tracking URL on the HttpManager executor and
 * follows its redirects by hand. All input comes from the JSON options in argument 0. Every
 * outcome goes to callback index 1, either as an empty JSON object for success or as an object
 * built by buildError. The anonymous Runnable keeps the redirect count across recursive
 * handleResponse calls. Each call opens the next hop through openConnection until a 2xx answer, a
 * stop domain, a non-HTTP target, an error or the redirect limit.
 */
package com.elravo.fzmobile.jsactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.fzview.JsCommand;

@SuppressWarnings("unused")
public final class OpenUrlWithTrackingController extends JsCommand {
    /**
     * HTTP failures are reported as this base plus the status, so a 404 becomes code 1404. Codes
     * 1001 to 1003 are connection failures, and codes 2001 to 2003 are argument or launch
     * failures.
     */
    private static final int HTTP_ERROR_BASE = 1000;
    private static final int CODE_CONNECT_FAILED = 1001;
    private static final int CODE_OPEN_FAILED = 1002;
    private static final int CODE_MAX_REDIRECTS = 1003;
    private static final int CODE_WRONG_ARGUMENTS = 2001;
    private static final int CODE_UNKNOWN_ERROR = 2002;
    private static final int CODE_ACTIVITY_NOT_FOUND = 2003;

    /**
     * Nests code, message and type under the key error, e.g. {"error":{"code":1404,"message":"Not
     * Found","type":"HttpException"}}. A JSONException is only printed, and the object is returned
     * anyway.
     */
    public static JSONObject buildError(int code, String message, String type) {
        JSONObject error = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            error.put("type", type);
            result.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {

        JSONObject options = getJsonObject(0);
        // A missing options object ends the command without any callback.
        if (options != null) {
            // The value is in seconds and is multiplied by 1000 in openConnection. A missing or
            // non-positive value leaves the connection's default timeouts in place.
            final int timeout = options.optInt("timeout");
            // The default of 10 applies only when the key is absent; a present but non-numeric
            // value gives 0.
            final int maxRedirects =
                    options.has("maxRedirects") ? options.optInt("maxRedirects") : 10;
            ArrayList<String> domainToStop = null;
            // When the array is absent or empty, the stop-domain check below is skipped.
            JSONArray arr = options.optJSONArray("domainToStop");
            if (arr != null) {
                domainToStop = new ArrayList<String>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    domainToStop.add(arr.optString(i));
                }
            }
            final ArrayList<String> domainToStopFinal = domainToStop;
            final String trackingUrl = options.optString("trackingUrl");
            String openUrl = options.optString("openUrl");
            // The open URL is required; without it, code 2001 is sent and no tracking takes place.
            if (!TextUtils.isEmpty(openUrl)) {
                try {
                    // The viewer starts before any tracking. If no activity handles the URI (code
                    // 2003) or starting fails otherwise (code 2002), tracking is skipped.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(openUrl));
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    callbackObject(buildError(CODE_ACTIVITY_NOT_FOUND, e.getMessage(), e.getClass().getName()), 1);
                    logWithError(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed with exception", e);
                    return;
                } catch (Exception e) {
                    callbackObject(buildError(CODE_UNKNOWN_ERROR, e.getMessage(), e.getClass().getName()), 1);
                    logWithError(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed with exception", e);
                    return;
                }
                // With no tracking URL, success is reported as soon as the viewer has started.
                if (TextUtils.isEmpty(trackingUrl)) {
                    callbackObject(new JSONObject(), 1);
                } else {
                    HttpManager.getInstance().execute(new Runnable() {
                        // Lives on the Runnable rather than in handleResponse, so each recursive
                        // hop sees the running total.
                        int redirectCount = 0;

                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(trackingUrl)) {
                                // After an open failure, openConnection has already reported code
                                // 1002 and returns null, and handleResponse then does nothing.
                                HttpURLConnection urlConnection = openConnection(trackingUrl);
                                handleResponse(urlConnection);
                            }
                        }

                        // Redirects are followed by hand so that stop domains can end the tracking
                        private void handleResponse(HttpURLConnection urlConnection) {
                            if (urlConnection != null) {
                                String location = null;
                                try {
                                    urlConnection.connect();
                                    int code = urlConnection.getResponseCode();
                                    // Any 2xx status ends the chain with success.
                                    if (code >= 200 && code < 300) {
                                        callbackObject(new JSONObject(), 1);
                                    } else if (code >= 301 && code <= 307 && urlConnection.getHeaderField("Location") != null) {
                                        // Reached only for statuses 301 to 307 with a Location
                                        // header. A 300, a 308 or a redirect without Location
                                        // falls to the error branch as 1000 plus the status, e.g.
                                        // 1302.
                                        location = urlConnection.getHeaderField("Location");

                                        if (domainToStopFinal != null && domainToStopFinal.size() > 0 && !TextUtils.isEmpty(location)) {
                                            boolean stop = false;
                                            for (String domain : domainToStopFinal) {
                                                if (location.startsWith("http://" + domain)
                                                        || location.startsWith("https://" + domain)
                                                        || location.startsWith("//" + domain)) {
                                                    stop = true;
                                                    break;
                                                }
                                            }
                                            // Clearing location ends the walk below, and success
                                            // is reported.
                                            if (stop) {
                                                location = null;
                                                callbackObject(new JSONObject(), 1);
                                            }
                                        }

                                        // A location without a scheme (protocol-relative or a path) is resolved against the current request
                                        if (!TextUtils.isEmpty(location) && Uri.parse(location).getScheme() == null) {
                                            location = new URL(urlConnection.getURL(), location).toString();
                                        }

                                        // A resolved location with any scheme other than http or
                                        // https ends the chain with success instead of being
                                        // requested.
                                        if (location != null && !location.startsWith("http://") && !location.startsWith("https://")) {
                                            location = null;
                                            callbackObject(new JSONObject(), 1);
                                        } else {
                                            // The hop is counted here, before the limit check
                                            // below.
                                            redirectCount++;
                                        }
                                    } else {
                                        callbackObject(buildError(
                                                HTTP_ERROR_BASE + urlConnection.getResponseCode(),
                                                urlConnection.getResponseMessage(),
                                                "HttpException"), 1);
                                    }
                                } catch (Exception e) {
                                    // An exception while connecting, reading the status or
                                    // resolving the location is reported as code 1001.
                                    callbackObject(buildError(
                                            CODE_CONNECT_FAILED,
                                            e.getMessage(),
                                            e.getClass().getName()),
                                            1);
                                    logWithError(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed connect", e);
                                } finally {
                                    // The connection is released on every path before the next hop
                                    // is opened.
                                    urlConnection.disconnect();
                                }
                                if (!TextUtils.isEmpty(location)) {
                                    // With the default of 10, ten hops are followed. On the
                                    // eleventh redirect redirectCount becomes 11, so code 1003 is
                                    // sent instead. With a limit of 0, the first redirect already
                                    // fails.
                                    if (redirectCount <= maxRedirects) {
                                        HttpURLConnection nextUrlConnection = openConnection(location);
                                        // Each hop recurses one level deeper, up to maxRedirects
                                        // plus one frames.
                                        handleResponse(nextUrlConnection);
                                    } else {
                                        callbackObject(buildError(
                                                CODE_MAX_REDIRECTS,
                                                MessageFormat.format("Max redirects {0} was exceeded", maxRedirects),
                                                "ConnectionException"),
                                                1);
                                    }
                                }
                            }
                        }

                        private HttpURLConnection openConnection(String url) {
                            HttpURLConnection urlConnection = null;
                            try {
                                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                                // One timeout value covers both connect and read, so 5 becomes
                                // 5000 ms for each.
                                if (timeout > 0) {
                                    urlConnection.setConnectTimeout(timeout * 1000);
                                    urlConnection.setReadTimeout(timeout * 1000);
                                }
                                // Automatic redirects are off so every hop comes back to
                                // handleResponse for the stop-domain and limit checks.
                                urlConnection.setInstanceFollowRedirects(false);
                            } catch (Exception e) {
                                // An open failure is reported as code 1002, and null is returned
                                // so the caller stops.
                                callbackObject(buildError(
                                        CODE_OPEN_FAILED,
                                        e.getMessage(),
                                        e.getClass().getName()),
                                        1);
                                logWithError(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed open connection", e);
                                urlConnection = null;
                            }
                            return urlConnection;
                        }
                    });
                }
            } else {
                callbackObject(buildError(CODE_WRONG_ARGUMENTS, "No open url", "WrongArgumentsException"), 1);
            }
        }
    }
}
