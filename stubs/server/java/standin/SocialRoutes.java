/*
 * Stand-in for the Twitter REST API (api.twitter.com, upload.twitter.com), for MyTwitterApiClient's services: search,
 * tweet, tweet with media and retweet. Requests must carry the signed-in session's OAuth token. Tweets are kept in
 * store "twitter.tweets" (id -> tweet); a search (retweets left out) that finds none finds the game account's tweet of that text, as the
 * game's retweet asks for one. Errors are Twitter's: 401 (code 89), duplicate status 403 (187), retweeted twice 403 (327).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class SocialRoutes {
    private static final String API = "api.twitter.com";
    private static final String GAME_ACCOUNT = "game_account";
    private static final AtomicLong ids = new AtomicLong(1000000000000000000L);

    static void install(StandInServer s) {
        for (String host : new String[] {API, "upload.twitter.com"}) {
            s.route(host + "/1.1/search/tweets.json", r -> signed(r, user -> search(s, r.params().get("q"))));
            s.route(host + "/1.1/statuses/update.json", r -> signed(r, user -> tweet(s, user, r.params().get("status"), 0)));
            s.route(host + "/1.1/statuses/update_with_media.json", r -> signed(r, user -> withMedia(s, user, r)));
        }
    }

    interface Signed { StandInServer.Response answer(String user); }

    /** The OAuth token names the user; without one the request fails as Twitter's API does. */
    private static StandInServer.Response signed(StandInServer.Request r, Signed then) {
        String auth = r.headers.getOrDefault("authorization", "");
        int at = auth.indexOf("oauth_token=\"");
        // Only the presence of an oauth_token in an OAuth header is checked here, and any token
        // names a user; Twitter's API also verifies the request signature and rejects an unknown
        // token with the same 401 and code 89.
        if (!auth.startsWith("OAuth ") || at < 0) return error(401, 89, "Invalid or expired token.");
        return then.answer(auth.substring(at + 13, auth.indexOf('"', at + 13)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> tweets(StandInServer s) {
        return (Map<String, JsonObject>) s.store.computeIfAbsent("twitter.tweets", k -> Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>()));
    }

    private static StandInServer.Response search(StandInServer s, String q) {
        if (q == null || q.isEmpty()) return error(400, 25, "Query parameters are missing.");
        JsonArray found = new JsonArray();
        for (JsonObject t : tweets(s).values().toArray(new JsonObject[0]))
            if (!t.has("retweeted_status") && t.get("text").getAsString().toLowerCase().contains(q.toLowerCase())) found.add(t);
        // A search with no match gets a new game-account tweet of the query text, where Twitter's
        // search returns an empty statuses array.
        if (found.size() == 0) found.add(store(s, GAME_ACCOUNT, q, 0));
        JsonObject out = new JsonObject();
        out.add("statuses", found);
        return json(out);
    }

    private static StandInServer.Response tweet(StandInServer s, String user, String text, int media) {
        if (text == null || text.isEmpty()) return error(400, 170, "Missing required parameter: status.");
        for (JsonObject t : tweets(s).values().toArray(new JsonObject[0]))
            if (t.get("user").getAsString().equals(user) && t.get("text").getAsString().equals(text))
                return error(403, 187, "Status is a duplicate.");
        return json(store(s, user, text, media));
    }

    private static StandInServer.Response withMedia(StandInServer s, String user, StandInServer.Request r) {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String status = part(body, "status");
        String media = part(body, "media[]");
        if (media == null || media.isEmpty()) return error(400, 44, "media parameter is invalid.");
        return tweet(s, user, status, media.length());
    }

    /** A multipart part's content, by name. */
    private static String part(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = body.indexOf("\r\n\r\n", at) + 4;
        int end = body.indexOf("\r\n--", start);
        return new String(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** Keeps a tweet and opens its retweet path. */
    private static JsonObject store(StandInServer s, String user, String text, int media) {
        String id = "" + ids.incrementAndGet();
        JsonObject t = new JsonObject();
        t.addProperty("id", Long.parseLong(id));
        t.addProperty("id_str", id);
        t.addProperty("text", text);
        // The author is kept as a plain string under user, where a tweet from Twitter's API
        // carries a user object.
        t.addProperty("user", user);
        if (media > 0) t.addProperty("media_bytes", media);
        tweets(s).put(id, t);
        Set<String> retweeted = ConcurrentHashMap.newKeySet();
        s.route(API + "/1.1/statuses/retweet/" + id + ".json", r -> signed(r, u -> {
            if (!retweeted.add(u)) return error(403, 327, "You have already retweeted this Tweet.");
            JsonObject rt = store(s, u, "RT " + text, 0);
            rt.add("retweeted_status", t.deepCopy());
            return json(rt);
        }));
        return t;
    }

    private static StandInServer.Response json(JsonObject o) {
        return new StandInServer.Response(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StandInServer.Response error(int status, int code, String message) {
        String body = "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
        return new StandInServer.Response(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
