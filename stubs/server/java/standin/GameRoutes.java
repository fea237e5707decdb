/*
 * Stand-in for the game's own servers (saves, settings, bonuses, validation, daily check, load-step and tutorial
 * reports, friends' cities and blessings, coupon shares): the routes of the game-data area. Requests are read and
 * answers written with the protocol's own XOR + Base64 (SDLMain.encrypt / encode64, with the keys as the code has
 * them). What is received is kept in the server's store, so that the answers follow from the requests: a save sent
 * is the save fetched, a city stored is the city loaded, a blessing set is a blessing in the city's answer.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public final class GameRoutes {

    /** The keys as the code has them, per request family. */
    static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER", XOR_KEY = "YOUR_XOR_KEY", SETTINGS_KEY = "<encryption-key>", DAILY_KEY = "YOUR_ENCRYPTION_KEY";

    /** The settings that update.php hands out besides what follows from the request (store "settings" replaces them). */
    static final String DEFAULT_SETTINGS = "flag4=1|sapphire_enable=1|neighbours_enabled=1|offerwall_enable=1|max_level=60";

    private static final AtomicLong nextGuid = new AtomicLong(700001);

    static void install(StandInServer s) {
        // J15: the save sent (updates.example/save.php, POST body) and fetched (server.example/get_save.php)
        s.route("updates.example/save.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "save", KEY);
            if (p == null || !String.valueOf(r.body.length).equals(p.get("size")) || !secretMatches(s, p)) return Response.text("FAIL");
            s.store.put("save:" + owner(p), r.body);
            return Response.text("OK");
        });
        s.route("server.example/get_save.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "get_save", XOR_KEY);
            byte[] save = p == null ? null : (byte[]) s.store.get("save:" + owner(p));
            if (save == null) return Response.text("FAIL");
            return Response.bytes(ByteBuffer.allocate(4 + save.length).putInt(save.length).put(save).array());
        });

        // J16: server settings; a new player gets a GUID and a secret, everyone gets the server time and the settings
        s.route("update.example/update.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "settings_update", SETTINGS_KEY);
            if (p == null) return Response.text("FAIL");
            List<String> lines = new ArrayList<>();
            String guid = "1".equals(p.get("have_guid")) ? p.get("guid") : null;
            if (guid == null) {
                guid = String.valueOf(nextGuid.getAndIncrement());
                lines.add("new_guid=" + guid);
            }
            if (!s.store.containsKey("secret:" + guid)) {
                String secret = Long.toHexString(Double.doubleToLongBits(Math.random()));
                s.store.put("secret:" + guid, secret);
                lines.add("new_secret=" + secret);
            }
            lines.add("server_ts=" + System.currentTimeMillis() / 1000);
            lines.add((String) s.store.getOrDefault("settings", DEFAULT_SETTINGS));
            lines.addAll(takeBonuses(s, guid));
            return encoded(String.join("|", lines), SETTINGS_KEY);
        });
        // J17: the bonus and present poll hands out what is pending for the player, once
        s.route("updates.example/update.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "bonus_update", KEY);
            if (p == null) return Response.text("FAIL");
            return encoded(String.join("|", takeBonuses(s, owner(p))), KEY);
        });

        // J18: a validation is granted (1) for a known player, refused (2) for one without a GUID
        s.route("api.example/validate.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "validate", KEY);
            if (p == null) return Response.text("FAIL");
            String guid = p.get("guid");
            return Response.text(guid == null || guid.isEmpty() || guid.equals("null") ? "2" : "1");
        });

        // J19: the daily bonus may be taken once a day ("1"), after that the answer is "0"
        s.route("game-server.example/dailybonus.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "daily", DAILY_KEY);
            if (p == null) return new Response(400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            String today = LocalDate.now().toString();
            return Response.text(today.equals(s.store.put("daily:" + owner(p), today)) ? "0" : "1");
        });

        // J20 load-step crash reports, J23 tutorial steps, J16 debug_params: kept as they come
        s.route("game-server.example/loading_step.php", r -> { keep(s, "loading_step", r.params()); return Response.text("OK"); });
        s.route("server.example/debug_client_settings2.php", r -> { keep(s, "debug_client_settings", r.params()); return Response.text("OK"); });
        s.route("server.example/tutorial.php", r -> Response.text(take(s, r, "tutorial", XOR_KEY) == null ? "FAIL" : "OK"));

        // J22: friends' cities (store / load), likes, invites and blessings
        s.route("api.game.example/online_friends.php", r -> {
            Response broken = broken(s, r); if (broken != null) return broken;
            Map<String, String> p = take(s, r, "online_friends", KEY);
            if (p == null) return Response.text("FAIL");
            if ("store".equals(p.get("action"))) {
                if (p.get("guid") == null || !String.valueOf(r.body.length).equals(p.get("size")) || !secretMatches(s, p)) return Response.text("FAIL");
                s.store.put("city:" + p.get("guid"), r.body);
                s.store.put("cityzip:" + p.get("guid"), "1".equals(p.get("zip")));
                return Response.text("OK");
            }
            return Response.bytes(city(s, p.get("guid"), p.get("current_guid")));
        });
        s.route("api.game.example/setbless.php", r -> {
            Map<String, String> p = take(s, r, "setbless", KEY);
            if (p == null) return Response.text("FAIL");
            keep(s, "bless:" + p.get("useridtarget"), p);
            return Response.text("OK");
        });
        s.route("api.game.example/dracula_bless.php", r -> Response.text(take(s, r, "dracula_bless", KEY) == null ? "FAIL" : "OK"));
        s.route("api.game.example/setblessleft.php", r -> Response.text(take(s, r, "setblessleft", KEY) == null ? "FAIL" : "OK"));
        for (String site : new String[] {"like", "invite"})
            s.route("server.example/friends_" + site + ".php", r -> {
                Map<String, String> p = take(s, r, "friends_" + site, XOR_KEY);
                if (p == null) return Response.text("FAIL");
                keep(s, site + ":" + p.get("useridtarget"), p);
                return Response.text("OK");
            });

        // J9: a shared coupon earns coins once a day; other rcv.php requests (payments, money log) are billing's
        s.route("game-server.example/rcv.php", r -> {
            Map<String, String> p = decode(r, KEY);
            if (p == null || !"get_coupon".equals(p.get("action"))) return null;
            String today = LocalDate.now().toString();
            int coins = today.equals(s.store.put("coupon_share:" + owner(p), today)) ? 0 : 10;
            return encoded(coins + "|" + keep(s, "get_coupon", p), KEY);
        });
    }

    /** Queues a bonus line ("cb_add=5", "gd_add=3", "present=2_3600") for the player; the next poll hands it out. */
    public static void addBonus(StandInServer s, String owner, String line) {
        bonuses(s, owner).add(line);
    }

    /** From now on the path answers this status and text whatever is asked (a failing server), until forget(). */
    public static void breakPath(StandInServer s, String path, int status, String answer) {
        s.store.put("broken:" + path, new Response(status, "text/plain", answer.getBytes(StandardCharsets.UTF_8)));
    }

    /** The decoded parameters of the requests kept under the name (the path's name, e.g. "save"), in order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> kept(StandInServer s, String name) {
        return (List<Map<String, String>>) s.store.computeIfAbsent("kept:" + name, k -> new CopyOnWriteArrayList<Map<String, String>>());
    }

    private static int keep(StandInServer s, String name, Map<String, String> p) {
        List<Map<String, String>> list = kept(s, name);
        list.add(p);
        return list.size();
    }

    private static Response broken(StandInServer s, Request r) {
        return (Response) s.store.get("broken:" + r.path);
    }

    /** A player is known by GUID, or by device id before the server gave one. */
    private static String owner(Map<String, String> p) {
        String guid = p.get("guid");
        return guid == null || guid.isEmpty() || guid.equals("null") ? "sid:" + p.get("sid") : guid;
    }

    private static boolean secretMatches(StandInServer s, Map<String, String> p) {
        Object issued = s.store.get("secret:" + p.get("guid"));
        return issued == null || issued.equals(p.get("secret"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> bonuses(StandInServer s, String owner) {
        return (List<String>) s.store.computeIfAbsent("bonus:" + owner, k -> new CopyOnWriteArrayList<String>());
    }

    private static List<String> takeBonuses(StandInServer s, String owner) {
        List<String> pending = bonuses(s, owner), out = new ArrayList<>(pending);
        pending.removeAll(out);
        return out;
    }

    /** A friend's city as Neighbours reads it: size, name, invite, like, stars and likes (little-endian), blessings, save. */
    private static byte[] city(StandInServer s, String guid, String viewer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] save = (byte[]) s.store.get("city:" + guid);
        if (save == null) {
            out.writeInt(0);
            return bytes.toByteArray();
        }
        byte[] name = ((Boolean.TRUE.equals(s.store.get("cityzip:" + guid)) ? "zip:" : "") + "City " + guid).getBytes(StandardCharsets.UTF_8);
        List<Map<String, String>> blesses = kept(s, "bless:" + guid), likes = kept(s, "like:" + guid);
        out.writeInt(save.length);
        out.writeByte(name.length);
        out.write(name);
        out.writeByte(from(kept(s, "invite:" + guid), viewer) ? 1 : 0);
        out.writeByte(from(likes, viewer) ? 1 : 0);
        out.writeInt(Integer.reverseBytes(blesses.size()));
        out.writeInt(Integer.reverseBytes(likes.size()));
        out.writeByte(blesses.size());
        for (Map<String, String> b : blesses) {
            out.writeInt(Integer.parseInt(b.get("x")));
            out.writeInt(Integer.parseInt(b.get("y")));
            out.writeInt(number(b.get("userid")));
        }
        out.write(save);
        return bytes.toByteArray();
    }

    private static boolean from(List<Map<String, String>> requests, String user) {
        for (Map<String, String> p : requests) if (p.get("userid") != null && p.get("userid").equals(user)) return true;
        return false;
    }

    private static int number(String s) {
        try { return (int) Long.parseLong(s); } catch (Exception e) { return 0; }
    }

    /** Decodes the request's parameters and keeps them under the name (see kept); null when they cannot be read. */
    private static Map<String, String> take(StandInServer s, Request r, String name, String key) {
        Map<String, String> p = decode(r, key);
        if (p != null) keep(s, name, p);
        return p;
    }

    /** The parameters of "?a=" as the code sends them (XOR with the key, then Base64); null for what is not that. */
    static Map<String, String> decode(Request r, String key) {
        String a = r.params().get("a");
        if (a == null) return null;
        byte[] raw;
        try { raw = Base64.getDecoder().decode(a); } catch (IllegalArgumentException e) { return null; }
        String plain = new String(call("encrypt", new Class<?>[] {byte[].class, String.class}, raw, key), StandardCharsets.ISO_8859_1);
        if (!plain.contains("sanity=1")) return null;
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : plain.split("&")) {
            int eq = pair.indexOf('=');
            p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return p;
    }

    /** An answer as the code reads it: XOR with the key, then Base64. */
    static Response encoded(String plain, String key) {
        byte[] xored = call("encrypt", new Class<?>[] {String.class, String.class}, plain, key);
        return Response.text(call("encode64", new Class<?>[] {byte[].class}, (Object) xored));
    }

    /** SDLMain (package-private) is the protocol's home: its static encrypt / encode64 are called as they are. */
    @SuppressWarnings("unchecked")
    private static <T> T call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = Class.forName("com.elravo.mycountry2020.SDLMain").getDeclaredMethod(name, types);
            m.setAccessible(true);
            return (T) m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
