/*
 * A JSONObject read from an optional "ictest" file in app storage that switches the SDK into a
 * debug mode. load builds it, falling back to an empty config when the file holds malformed JSON.
 * When "enabled" is true, the constructor parses "host" into serverUri, sets cookies for that
 * host, replaces the root logging handlers with a RemoteLogHandler, marks the push token as not on
 * the server, and shows a toast. The getters read their keys from the JSON itself.
 */
package com.elravo.fzmobile.service;

import android.content.Context;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.elravo.fzmobile.logging.RemoteLogHandler;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.fzmobile.gcm.PushRegistrar;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TestConfig extends JSONObject {

    private static final Logger LOGGER = Logger.getLogger("TestConfig");

    private final static String TEST_FILE = "ictest";
    private final static String HOST_KEY = "host";
    private final static String COOKIE_KEY = "cookie";
    private final static String ENABLED_KEY = "enabled";
    private final static String LOG_ENABLED_KEY = "log_enabled";

    private URI serverUri = null;

    /**
     * An empty config: isEnabled is false and serverUri stays null.
     */
    public TestConfig() {
    }

    public TestConfig(Context context) throws JSONException {
        super(readConfigJson(context));

        if (isEnabled()) {
            // parseHost must run before applyCookies, which builds cookie URLs from serverUri.
            parseHost();
            applyCookies();
            installLogHandler(context);
            // Clearing the flag also broadcasts a token change, so the token is sent again, now to
            // the test server.
            PushRegistrar.setRegisteredOnServer(context, false);
            LOGGER.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");

            Toast.makeText(context,
                    "Warning! IC SDK works in debug mode. Server " + getServerUri(),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Never returns null; a JSONException from the file content yields an empty, disabled config.
     */
    public static TestConfig load(Context context) {
        TestConfig result = null;
        try {
            result = new TestConfig(context);
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Can't load test config due to JSON exception", e);
            result = new TestConfig();
        }

        return result;
    }

    /**
     * With storage mounted it looks in the app's external files directory, otherwise in the data
     * directory. An unusable directory is replaced by the external files directory or the app's
     * own files directory. A missing, empty or unreadable file yields "{}", which parses to a
     * disabled config.
     */
    private static String readConfigJson(Context context) throws JSONException {
        String state = Environment.getExternalStorageState();

        File rootDir = null;

        // The app's own folder on external storage, not the shared root that any app may write
        if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
            rootDir = context.getExternalFilesDir(null);
        }
        else {
            rootDir = Environment.getDataDirectory();
        }

        if (rootDir == null || !rootDir.isDirectory() || !rootDir.canRead()) {
            if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
                rootDir = context.getExternalFilesDir(null);
            }
            else {
                rootDir = context.getFilesDir();
            }
        }

        if (rootDir != null && rootDir.isDirectory()) {
            File[] fileList = null;
            try {
                // Matches only the exact name "ictest"; listFiles can return null, which is
                // checked below.
                fileList = rootDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {
                        return name.equals(TEST_FILE);
                    }
                });
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Failed to list root directory");
            }

            if (fileList != null && fileList.length > 0) {
                File file = fileList[0];
                try {
                    String configJson = StreamUtils.read(file);
                    if (configJson != null && configJson.length() != 0) {
                        return configJson;
                    }

                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "IoError occured while loading test file");
                }
            }
        }

        return "{}";
    }

    /**
     * Removes every root handler whose toString is not "JSLOGGER". It then opens the root logger
     * to all levels, so every record reaches the new RemoteLogHandler, which also gets the
     * log_enabled flag.
     */
    private void installLogHandler(Context context) {
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            if (!handler.toString().equals("JSLOGGER")) {
                rootLogger.removeHandler(handler);
            }
        }
        rootLogger.setLevel(Level.ALL);

        RemoteLogHandler handler = new RemoteLogHandler(isLogEnabled(), context);
        handler.setLevel(Level.ALL);
        rootLogger.addHandler(handler);
    }

    /**
     * A malformed host is logged and its key removed, so applyCookies, which requires the key,
     * skips cookies instead of using a null serverUri.
     */
    private void parseHost() {
        if (has(HOST_KEY)) {
            try {
                serverUri = new URI(optString(HOST_KEY));
            } catch (URISyntaxException e) {
                LOGGER.log(
                        Level.SEVERE,
                        MessageFormat.format("Host uri {0} has wrong syntax",
                                optString(HOST_KEY)), e);
                remove(HOST_KEY);
                serverUri = null;
            }
        } else {
            serverUri = null;
        }
    }

    /**
     * Needs both "cookie" and "host". Each array entry with "name" and "value" is set for the
     * server URI as "name=value"; for example, {"name":"sid","value":"x"} gives "sid=x". Entries
     * missing either key are skipped.
     */
    private void applyCookies() {
        if (has(COOKIE_KEY) && has(HOST_KEY)) {
            JSONArray cookies = optJSONArray(COOKIE_KEY);

            if (cookies != null && cookies.length() > 0) {
                for (int i = 0; i < cookies.length(); i++) {
                    JSONObject item = cookies.optJSONObject(i);
                    if (item != null && item.has("name") && item.has("value")) {
                        CookieManager.getInstance().setCookie(
                                getServerUri().toString(),
                                MessageFormat.format("{0}={1}",
                                        item.optString("name"),
                                        item.optString("value")));
                    }
                }
            }
        }
    }

    /**
     * optBoolean yields false when the key is missing or not a boolean.
     */
    public boolean isEnabled() {
        return optBoolean(ENABLED_KEY);
    }

    public URI getServerUri() {
        return serverUri;
    }

    public boolean isLogEnabled() {
        return optBoolean(LOG_ENABLED_KEY);
    }
}
