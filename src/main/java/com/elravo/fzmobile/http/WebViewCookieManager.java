package com.elravo.fzmobile.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Wrapper around java.net.CookieManager that keeps cookies in sync with the webkit cookie manager.
 */
public class WebViewCookieManager extends CookieManager {
    /**
     * Named "HttpCookieManager" rather than after this class.
     */
    private static final Logger logger = Logger.getLogger("HttpCookieManager");

    /**
     * Creates a CookieManager that uses PersistentCookieStore before Lollipop and the default store otherwise.
     *
     * @param context Application or activity context
     */
    public WebViewCookieManager(Context context) {
        // Before Lollipop cookies live in a PersistentCookieStore. From Lollipop on, null is
        // passed, so the superclass uses its own in-memory store and get/put talk to the webkit
        // cookie manager directly.
        this((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new PersistentCookieStore(context) : null,
                CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Creates a CookieManager with the specified CookieStore and CookiePolicy.
     *
     * @param store  underlying cookie store, can be null
     * @param policy CookiePolicy can be null
     */
    public WebViewCookieManager(CookieStore store, CookiePolicy policy) {
        super(store, policy);
        // Copy the webkit cookies of every known uri into the store
        if (store != null) {
            // Only URIs already present in the store are synced, so an empty store imports nothing
            // from webkit.
            for (URI uri : store.getURIs()) {
                String cookieString = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
                if (!TextUtils.isEmpty(cookieString)) {
                    try {
                        for (HttpCookie cookie : HttpCookie.parse(cookieString))
                            store.add(uri, cookie);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "failed to parse webkit cookie", e);
                    }
                }
            }
        }
    }

    /**
     * Gets all the applicable cookies from a cookie cache for the specified uri in the request header.
     *
     * @param url the request uri, cannot be null
     * @param map map of request header fields, cannot be null
     * @return a Map from header name to a List of cookies <br></br>
     * The returned map can be empty but will not be null
     * @throws IOException if an I/O error occurs
     */
    @Override
    public Map<String, List<String>> get(URI url, Map<String, List<String>> map) throws IOException {
        if (url == null || map == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        Map<String, List<String>> ret;

        // Before Lollipop the header comes from the Java store. From Lollipop on, webkit is the
        // only source, so requests carry exactly the cookies the WebView holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ret = super.get(url, map);
        } else {
            ret = new HashMap<>();
            String cookieHeader = android.webkit.CookieManager.getInstance().getCookie(url.toString());
            // No Cookie entry is added when webkit has nothing for this URL, so the returned map
            // may be empty.
            if (!TextUtils.isEmpty(cookieHeader)) {
                // The whole webkit cookie string becomes one Cookie header value.
                ret.put("Cookie", Collections.singletonList(cookieHeader));
            }
        }
        return ret;
    }

    /**
     * Set cookies.
     *
     * @param url          cookie url, nothing is done when null
     * @param responseHeader cookie header, nothing is done when null or empty
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void put(URI url, Map<String, List<String>> responseHeader) throws IOException {
        if (url == null || responseHeader == null || responseHeader.size() == 0) {
            return;
        }
        // Before Lollipop the Java store records the cookies too. In every version they are then
        // mirrored into webkit below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.put(url, responseHeader);
        }
        String urlString = url.toString();

        for (String headerKey : responseHeader.keySet()) {
            // Names are compared ignoring case. The null key, which HttpURLConnection uses for the
            // status line, and all other headers are skipped.
            if ((headerKey == null) ||
                    (!headerKey.equalsIgnoreCase("Set-Cookie2") && !headerKey.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }
            // Each Set-Cookie value is handed to webkit unchanged, keyed by the full request URL.
            for (String headerValue : responseHeader.get(headerKey))
                android.webkit.CookieManager.getInstance().setCookie(urlString, headerValue);
        }
    }
}
