/*
 * Stand-in for the game server's part behind the windows the game opens: the coupon that a share from the
 * friends window earns (rcv.php, action=get_coupon). Requests and answers use the protocol's own XOR + Base64
 * (SDLMain.encrypt / encode64) with the key as the code has it.
 */
package standin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class WindowsRoutes {
    static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    /** Coins a shared coupon is worth. */
    static final int COUPON_COINS = 10;

    static void install(StandInServer s) {
        s.route("/rcv.php", req -> {
            String a = req.params().get("a");
            if (a == null) return null;
            String plain;
            try {
                plain = new String((byte[]) call("encrypt", new Class<?>[] {byte[].class, String.class}, Base64.getMimeDecoder().decode(a), KEY), StandardCharsets.ISO_8859_1);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (!plain.contains("action=get_coupon") || !plain.contains("sanity=1")) return null;
            String guid = "";
            for (String pair : plain.split("&"))
                if (pair.startsWith("guid=")) guid = pair.substring(5);
            // each share of a player gets the next coupon id
            @SuppressWarnings("unchecked")
            Map<String, Integer> given = (Map<String, Integer>) s.store.computeIfAbsent("coupons", k -> new ConcurrentHashMap<String, Integer>());
            int id = given.merge(guid, 1, Integer::sum);
            byte[] answer = (byte[]) call("encrypt", new Class<?>[] {String.class, String.class}, COUPON_COINS + "|" + id, KEY);
            return StandInServer.Response.text((String) call("encode64", new Class<?>[] {byte[].class}, (Object) answer));
        });
    }

    /** SDLMain (package-private) holds the protocol: its static encrypt / encode64 are called as they are. */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = Class.forName("com.elravo.mycountry2020.SDLMain").getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
