/*
 * Stand-in for the push server (apipush.my.ru): it takes the confirmation that a push notification was opened
 * (GET /event/open/<push id>, sent by PushConfirm) and keeps the confirmed ids in store "push.opened".
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class PushRoutes {
    private PushRoutes() {}

    @SuppressWarnings("unchecked")
    static void install(StandInServer s) {
        s.route("apipush.my.ru/event/open/*", req -> {
            String id = req.path.substring("/event/open/".length());
            if (id.isEmpty()) return new StandInServer.Response(404, "text/plain", new byte[0]);
            ((List<String>) s.store.computeIfAbsent("push.opened", k -> new CopyOnWriteArrayList<String>())).add(id);
            return StandInServer.Response.text("OK");
        });
    }
}
