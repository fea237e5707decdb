/*
 * Keeps HTTP cookies in a map from URI to cookie set, mirrored into SharedPreferences. Each cookie
 * is stored under a key made of the URI, "|" and the cookie name, with the value encoded by
 * CookieCodec. The constructor reads the saved refresh stamp before load rebuilds the map. Adds
 * and lookups call refresh first, which ages positive max-ages by the seconds since the last
 * refresh. Lookups match stored keys by host suffix and path prefix and drop expired cookies.
 * Public methods are synchronized on the instance.
 */
package com.elravo.fzmobile.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persistent storage for http cookies, kept in SharedPreferences.
 */
public class PersistentCookieStore implements CookieStore {
    private final static String PREFS_NAME = "FunzayCookieStore";
    private final static String SEPARATOR = "|";
    private final static String AGE_REFRESH_KEY = "CookieAgeRefresh";
    private static final Logger logger = Logger.getLogger("PersistentCookieStore");
    private SharedPreferences prefs;
    /**
     * Seconds since the epoch of the last refresh. It stays 0 until the first refresh, which only
     * writes the stamp and ages nothing.
     */
    private long refreshTime;
    private Map<URI, Set<HttpCookie>> cookies;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        refreshTime = prefs.getLong(AGE_REFRESH_KEY, 0);
        load();
    }

    private static URI resolveUri(URI original, HttpCookie httpCookie) {
        if (httpCookie.getDomain() != null) {
            String domain = httpCookie.getDomain();
            if (domain.charAt(0) == '.')
                domain = domain.substring(1);
            try {
                return new URI(original.getScheme() == null ? "http" : original.getScheme(), domain,
                        httpCookie.getPath() == null ? "/" : httpCookie.getPath(), null);
            } catch (URISyntaxException e) {
                logger.log(Level.SEVERE, "Failed to get uri forom persistent cookie", e);
            }
        }
        return original;
    }

    // Loads cookies
    private void load() {
        cookies = new HashMap<URI, Set<HttpCookie>>();
        for (Map.Entry e : prefs.getAll().entrySet()) {
            if (AGE_REFRESH_KEY.equals(e.getKey())) continue;
            // Splitting at the first '|' only recovers the URI part, because the name is read back
            // from the decoded value. A key with no '|' is taken whole as the URI.
            String[] uriName = ((String) e.getKey()).split("\\|", 2);
            try {
                URI uri = new URI(uriName[0]);
                HttpCookie cookie = CookieCodec.decodeCookie((String) e.getValue());
                Set<HttpCookie> targetCookies = cookies.get(uri);
                if (targetCookies == null) {
                    targetCookies = new HashSet<HttpCookie>();
                    cookies.put(uri, targetCookies);
                }
                // The set is created before this null check, so a value that fails to decode still
                // leaves its URI listed by getURIs.
                if (cookie != null)
                    targetCookies.add(cookie);
            } catch (URISyntaxException e1) {
                logger.log(Level.SEVERE, "Failed to decode uri forom persistent cookie", e1);
            }
        }
        // Ages the loaded cookies by the time since the saved stamp, bringing the values written
        // at the last refresh up to now.
        refresh();
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#add(java.net.URI, java.net.HttpCookie)
    */
    @Override
    synchronized public void add(URI uri, HttpCookie cookie) {
        // Because cookies are keyed by the resolved URI, a domain cookie sent from different
        // request paths lands in the same set.
        uri = resolveUri(uri, cookie);
        Set<HttpCookie> targetCookies = cookies.get(uri);
        if (targetCookies != null) {
            for (Iterator<HttpCookie> i = targetCookies.iterator(); i.hasNext(); ) {
                HttpCookie currentCookie = i.next();
                if (!currentCookie.getName().equals(cookie.getName()))
                    continue;
                // With neither domain nor path set, only the value of the same-named stored cookie
                // is changed and its other attributes are kept. An equal non-null value returns
                // without writing anything.
                if (cookie.getDomain() == null && cookie.getPath() == null) {
                    // Only update the value of the stored cookie
                    if (cookie.getValue() != null && cookie.getValue().equals(currentCookie.getValue())) {
                        return;
                    }
                    currentCookie.setValue(cookie.getValue());
                    saveCookie(uri, currentCookie);
                    return;
                }
                // Replace a cookie with the same name
                i.remove();
            }
        } else {
            targetCookies = new HashSet<HttpCookie>();
            cookies.put(uri, targetCookies);
        }

        // Runs before the new cookie is inserted, so the new cookie is not aged by time that
        // passed before it arrived.
        refresh();
        targetCookies.add(cookie);
        saveCookie(uri, cookie);
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#get(java.net.URI)
    */
    @Override
    synchronized public List<HttpCookie> get(URI uri) {
        return getCookiesFor(uri);
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#getCookies()
    */
    @Override
    synchronized public List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (URI uri : cookies.keySet()) {
            // A domain's cookies also match the keys of its subdomains: each is listed once.
            for (HttpCookie cookie : getCookiesFor(uri))
                if (!result.contains(cookie)) result.add(cookie);
        }
        return result;
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#getURIs()
    */
    @Override
    synchronized public List<URI> getURIs() {
        return new ArrayList<URI>(cookies.keySet());
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#remove(java.net.URI, java.net.HttpCookie)
    */
    @Override
    synchronized public boolean remove(URI uri, HttpCookie cookie) {
        // The lookup uses the exact key, so the URI must be the resolved one that add stored
        // under. The preference entry is deleted only when the set actually held the cookie.
        Set<HttpCookie> targetCookies = cookies.get(uri);

        boolean result;
        if (targetCookies != null && targetCookies.remove(cookie)) {
            result = true;
        } else result = false;

        if (result)
            deleteCookie(uri, cookie);
        return result;
    }

    /* (non-Javadoc)
    * @see java.net.CookieStore#removeAll()
    */
    @Override
    synchronized public boolean removeAll() {
        cookies.clear();
        // Clearing all preferences also drops the refresh stamp, while refreshTime in memory keeps
        // its value until the next refresh writes it again.
        clearStorage();
        return true;
    }

    // Returns matching cookies, each cookie with correct maxage value
    private List<HttpCookie> getCookiesFor(URI uri) {
        // refresh ages every cookie by the seconds since the last refresh, once (max-age 3600
        // with the last refresh 600 s ago becomes 3000), and drops those that expire.
        refresh();
        List<HttpCookie> fullResult = new ArrayList<HttpCookie>();
        for (URI target : cookies.keySet()) {
            if (domainMatches(target.getHost(), uri.getHost()) && pathMatches(target.getPath(), uri.getPath())) {
                fullResult.addAll(cookies.get(target));
            }
        }
        if (!fullResult.isEmpty()) {
            List<HttpCookie> expired = new ArrayList<HttpCookie>();
            for (Iterator<HttpCookie> i = fullResult.iterator(); i.hasNext(); ) {
                HttpCookie httpCookie = i.next();
                // Left expired here: max-age 0 (refresh ages only positive ones); session cookies
                // (-1) never expire.
                if (httpCookie.hasExpired()) {
                    expired.add(httpCookie);
                    i.remove();
                }
            }
            // Expired cookies are dropped from the result, and from the store under the keys they
            // are kept under.
            if (!expired.isEmpty()) removeExpired(expired);
        }

        return fullResult;
    }

    private boolean domainMatches(String domain, String host) {
        return (host.equals(domain) || host.endsWith("." + domain));
    }

    /**
     * Matches an equal path, a prefix ending in '/', or a prefix followed by '/'. For example,
     * /docs matches /docs/a, where the rest "/a" starts with '/', but not /docs2, where the rest
     * "2" does not.
     */
    private boolean pathMatches(String path, String pathToMatchWith) {
        return (pathToMatchWith.equals(path) ||
                (pathToMatchWith.startsWith(path) && path.charAt(path.length() - 1) == '/') ||
                (pathToMatchWith.startsWith(path) && pathToMatchWith.substring(path.length()).charAt(0) == '/'));
    }

    // Clears persistent storage
    private void clearStorage() {
        prefs.edit().clear().apply();
    }

    // Refreshes persistent storage (removes expired), call before adding new cookie
    private void refresh() {
        // Whole seconds, the unit of HttpCookie max-age.
        long now = System.currentTimeMillis() / 1000;
        if (refreshTime > 0) {
            long age = now - refreshTime;
            for (URI uri : cookies.keySet()) {
                List<HttpCookie> expired = new ArrayList<HttpCookie>();
                for (HttpCookie cookie : cookies.get(uri)) {
                    // Only positive max-ages are aged, so session cookies (-1) and 0 are left as
                    // they are. A max-age of 100 aged by 150 is clamped to 0 and then counts as
                    // expired.
                    if (cookie.getMaxAge() > 0) {
                        cookie.setMaxAge(Math.max(0, cookie.getMaxAge() - age));
                        if (cookie.hasExpired()) {
                            expired.add(cookie);
                        } else {
                            // Surviving cookies are rewritten so that the stored max-age matches
                            // the aged value after a restart.
                            saveCookie(uri, cookie);
                        }
                    }
                }
                if (!expired.isEmpty()) {
                    // Removal happens after the loop over the set finishes, since removing from
                    // the set while iterating it would break the iteration.
                    for (HttpCookie cookie : expired)
                        remove(uri, cookie);
                }
            }
        }
        // The stamp is written on every refresh, so the next refresh ages only by the time since
        // this one.
        prefs.edit().putLong(AGE_REFRESH_KEY, now).apply();
        refreshTime = now;
    }

    /**
     * Every stored key is tried, because getCookiesFor merges cookies from several matching keys
     * without recording which key each came from.
     */
    private void removeExpired(List<HttpCookie> expired) {
        for (URI uri : cookies.keySet())
            for (HttpCookie httpCookie : expired)
                remove(uri, httpCookie);
    }

    // Saves cookie to persistent storage
    private void saveCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        // A cookie with the same name under the same URI overwrites the earlier entry.
        editor.putString(uri.toString() + SEPARATOR + cookie.getName(), new CookieCodec(cookie).encodeCookie());
        editor.apply();
    }

    // Deletes cookie from persistent storage
    private void deleteCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        // Uses the same key form as saveCookie, so only that cookie's entry under this URI is
        // removed.
        editor.remove(uri.toString() + SEPARATOR + cookie.getName());
        editor.apply();
    }
}
