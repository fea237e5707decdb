/*
 * Stand-in for the payment server's part of rcv.php: the payment reports (action money or chest, on
 * game-server.example) and the money log (action cb_purchase, on server.example). Requests come XOR-ed with the
 * code's keys and Base64-encoded in the parameter a; other rcv.php requests are left to the other routes.
 * Every report is kept; a transaction is answered OK the first time and FAIL when it was already reported or
 * reports a cancelled order.
 */
package standin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingRoutes {

    static void install(StandInServer s) {
        s.route("game-server.example/rcv.php", req -> {
            Map<String, String> p = decode(req, "ENCRYPTION_KEY_PLACEHOLDER");
            String action = p.get("action");
            if (!"money".equals(action) && !"chest".equals(action)) return null;
            List<Map<String, String>> payments = payments(s);
            boolean known = false;
            for (Map<String, String> earlier : payments) known |= earlier.get("transaction_id").equals(p.get("transaction_id"));
            payments.add(p);
            // a cancelled order is reported with test=1: nothing was paid, so the payment is not confirmed
            return StandInServer.Response.text(known || "1".equals(p.get("test")) ? "FAIL" : "OK");
        });
        s.route("server.example/rcv.php", req -> {
            Map<String, String> p = decode(req, "YOUR_XOR_KEY");
            if (!"cb_purchase".equals(p.get("action"))) return null;
            moneyLog(s).add(p.get("list"));
            return StandInServer.Response.text("OK");
        });
    }

    /** The payment reports received, in order, as decoded parameters. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> payments(StandInServer s) {
        return (List<Map<String, String>>) s.store.computeIfAbsent("payments", k -> new CopyOnWriteArrayList<Map<String, String>>());
    }

    /** The money log lists received ("action|value|cost|time|..."). */
    @SuppressWarnings("unchecked")
    public static List<String> moneyLog(StandInServer s) {
        return (List<String>) s.store.computeIfAbsent("money_log", k -> new CopyOnWriteArrayList<String>());
    }

    /** The request's parameter a, decoded with the code's own SDLMain.encrypt (XOR) and the given key. */
    private static Map<String, String> decode(StandInServer.Request req, String key) throws java.io.IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String a = req.params().get("a");
        if (a == null) return out;
        String text;
        try {
            Method encrypt = Class.forName("com.elravo.mycountry2020.SDLMain").getMethod("encrypt", byte[].class, String.class);
            encrypt.setAccessible(true);
            text = new String((byte[]) encrypt.invoke(null, Base64.getMimeDecoder().decode(a), key), StandardCharsets.ISO_8859_1);
        } catch (ReflectiveOperationException e) {
            throw new java.io.IOException(e);
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }
}
