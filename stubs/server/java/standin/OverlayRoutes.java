/*
 * Stand-in for the in-game overlay's host (mobile.example): the overlay page (/gic4/ and what it
 * loads), the signed init request that logs the device in (/v2/init) and the remote log of the
 * overlay's debug mode (/v2/log). It checks the signature with the overlay's own Signer and the
 * placeholder keys as the code has them. What it receives is kept in the store: "overlay.logins"
 * (the parameters of each init) and "overlay.log" (the messages logged); "overlay.initFailures"
 * (an Integer a test may put) makes that many inits fail with 503.
 */
package standin;

import com.elravo.fzmobile.fzsecurity.SignatureParam;
import com.elravo.fzmobile.fzsecurity.Signer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class OverlayRoutes {
	static final String HOST = "mobile.example";
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	static final String PAGE = "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<script src=\"/gic4/app.js\"></script></head><body><div id=\"fz\"></div></body></html>\n";

	/** The page's script: the FZ object the game side triggers, and the bridge calls it makes. */
	static final String SCRIPT = "var FZ = {Constants: {GIC_PAGES: {INDEX: 'INDEX', GAMES: 'GAMES', PROFILE: 'PROFILE', CLANS: 'CLANS',\n"
			+ "  SUPPORT: {FAQ: 'SUPPORT.FAQ', NEW: 'SUPPORT.NEW', HISTORY: 'SUPPORT.HISTORY'},\n"
			+ "  NEWS: {INDEX: 'NEWS.INDEX'}, NEWS_FEED: {INDEX: 'NEWS_FEED.INDEX'}}}};\n"
			+ "function fzCommand(method, params) { FzClient.command(JSON.stringify({method: method, params: params})); }\n"
			+ "FZ.Events = {Dispatcher: {trigger: function (name, data) {\n"
			+ "  if (name == 'NATIVE_SHOW_FUNZAY') { document.getElementById('fz').textContent = data.state; fzCommand('showUrl', []); }\n"
			+ "  else if (name == 'NATIVE_BACK') fzCommand('closeOverlay', []);\n"
			+ "  else if (name == 'NATIVE_SAVE_PAYMENT') fzCommand('trackEvent', ['rpc_payment_success']);\n"
			+ "  else if (name == 'NATIVE_UPDATE_PUSH_TOKEN') fzCommand('trackEvent', ['rpc_token_update_sucess']);\n"
			+ "}}};\n"
			+ "fzCommand('trackEvent', ['fzclient_ready']);\n"
			+ "window.addEventListener('load', function () { fzCommand('trackEvent', ['fzclient_loaded']); });\n";

	private OverlayRoutes() {
	}

	static void install(StandInServer s) {
		s.route(HOST + "/gic4/", r -> new StandInServer.Response(200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8)));
		s.route(HOST + "/gic4/app.js", r -> new StandInServer.Response(200, "application/x-javascript", SCRIPT.getBytes(StandardCharsets.UTF_8)));
		s.route(HOST + "/v2/init", r -> init(s, r));
		s.route(HOST + "/v2/log", r -> {
			log(s).add(r.params().get("level") + " " + r.params().get("logger") + ": " + r.params().get("message"));
			return StandInServer.Response.text("ok");
		});
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> logins(StandInServer s) {
		return (List<Map<String, String>>) s.store.computeIfAbsent("overlay.logins", k -> new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>());
	}

	@SuppressWarnings("unchecked")
	static List<String> log(StandInServer s) {
		return (List<String>) s.store.computeIfAbsent("overlay.log", k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
	}

	private static StandInServer.Response init(StandInServer s, StandInServer.Request r) throws java.io.IOException {
		Map<String, String> params = r.params();
		logins(s).add(params);
		Integer failures = (Integer) s.store.get("overlay.initFailures");
		if (failures != null && failures > 0) {
			s.store.put("overlay.initFailures", failures - 1);
			return new StandInServer.Response(503, "application/json", "{\"error\":\"unavailable\"}".getBytes(StandardCharsets.UTF_8));
		}
		List<SignatureParam> signed = new ArrayList<>();
		for (Map.Entry<String, String> p : params.entrySet())
			if (!p.getKey().equals("sig")) signed.add(new SignatureParam(p.getKey(), p.getValue()));
		String sig;
		try {
			sig = new Signer().sign(signed, CONSUMER_SECRET);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new java.io.IOException(e);
		}
		if (!CONSUMER_KEY.equals(params.get("consumerKey")) || !sig.equals(params.get("sig")))
			return new StandInServer.Response(403, "application/json", "{\"error\":\"bad signature\"}".getBytes(StandardCharsets.UTF_8));
		// one fzudid per device, given at its first login
		String device = params.containsKey("advertId") ? params.get("advertId") : params.get("androidId");
		String fzudid = (String) s.store.computeIfAbsent("overlay.fzudid." + device, k -> "fz" + Integer.toHexString(k.hashCode()));
		String data = "{\"supportId\":" + quote(params.get("supportId")) + ",\"playerLevel\":" + quote(params.get("playerLevel"))
				+ ",\"gameVersion\":" + quote(params.get("gameVersion")) + "}";
		return new StandInServer.Response(200, "application/json; charset=utf-8",
				("{\"fzudid\":" + quote(fzudid) + ",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String v) {
		return v == null ? "null" : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
