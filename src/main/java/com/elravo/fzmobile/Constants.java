/*
 * Holds app-wide constants: server addresses, identifiers, preference and key names, numeric error
 * codes, word-size markers and named page locations. The URI fields are built once during class
 * initialization through parseUri. A malformed literal therefore leaves that field null and logs
 * an error, instead of making the class fail to load. Location wraps a page name and compares by
 * that name.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {
    /**
     * Converts a literal to a URI. On URISyntaxException it logs at SEVERE and returns null, so
     * every URI constant built here may be null and users must allow for that.
     */
    private final static URI parseUri(final String uriStr) {
        try {
            return new URI(uriStr);
        } catch (URISyntaxException e) {
            Logger.getLogger("URI parser").log(Level.SEVERE, "Some error on parsing String to URI");
        }
        // Reached only when parsing failed.
        return null;
    }

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FUNZAY_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final URI HOST_URI_PRODUCTION = parseUri("https://mobile.example");
    public static final URI HOST_URI_RC = parseUri("http://rcmobile.example");
    public static final String INIT_INDEX_URL = "/gic4/";

    /**
     * These hold name-like strings, not identifiers. GCM_SENDER_ID is a different value from
     * FUNZAY_SENDER_ID above.
     */
    public static final String GCM_SENDER_ID ="gcm_sender_id";
    public static final String NEWS_NUMBER ="news_number";


    public static final int VERSION = 30308;
    public static final int ANDROID_MIN_SUPPORTED_VERSION = 14;
    public static final String SHARED_PREFERENCES_DEFAULT_NAME = "default";

    /**
     * Error codes are distinct integers from 1 to 8. A new code must not reuse one of them.
     */
    public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
    public static final int ERROR_CODE_AUTHORIZE = 2;
    public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
    public static final int ERROR_CODE_IO = 4;
    public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;
    public static final int ERROR_CODE_SIGNATURE_DECRYPT = 6;
    public static final int ERROR_CODE_JSON_WRONG = 7;
    public static final int ERROR_CODE_DATA_WRONG = 8;


    /**
     * Each value equals the bit width it names, so it can be compared directly with a numeric word
     * size.
     */
    public static final int ARCH_32_BIT = 32;
    public static final int ARCH_64_BIT = 64;
    public static final URI GCM_CLICK_CALLBACK_URI = parseUri("https://apipush.my.ru/event/open/");

    /**
     * Value object for a page name. Two instances are equal when their names are equal, so new
     * Location("GAMES") matches PAGE_GAMES in equals and in hash-based collections. A null name
     * makes equals and hashCode throw NullPointerException.
     */
    public static class Location {
        public static final Location PAGE_SUPPORT_FAQ = new Location("SUPPORT.FAQ");
        public static final Location PAGE_SUPPORT_NEW = new Location("SUPPORT.NEW");
        public static final Location PAGE_SUPPORT_HISTORY = new Location("SUPPORT.HISTORY");
        public static final Location PAGE_GAMES = new Location("GAMES");
        public static final Location PAGE_NEWS_FEED = new Location("NEWS_FEED.INDEX");
        public static final Location PAGE_PROFILE = new Location("PROFILE");
        public static final Location PAGE_CLANS = new Location("CLANS");
        public static final Location PAGE_NEWS = new Location("NEWS.INDEX");

        public static final Location PAGE_EMPTY = new Location("INDEX");

        private final String name;

        public Location(String locationName) {
            name = locationName;
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is false for null, so equals(null) returns false without touching name.
            return (o instanceof  Location) && name.equals(((Location)o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            // Returns the raw name, for example "NEWS.INDEX" for PAGE_NEWS. new
            // Location(x.toString()) is therefore equal to x.
            return name;
        }
    }
}
