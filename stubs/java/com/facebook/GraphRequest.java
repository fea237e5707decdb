/* Stand-in for the Facebook SDK: a Graph API request, answered by a small in-memory graph (no network):
 * "me", the app's third-party id, photo posts to me/photos, and the game requests sent through GameRequestDialog
 * (read and deleted by their id). Anything else, or a request without a token, fails. Every request is kept in SENT. */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	/** Requests executed so far, oldest first. */
	public static final List<GraphRequest> SENT = new CopyOnWriteArrayList<GraphRequest>();
	/** Graph objects by id (the game requests sent). */
	public static final Map<String, JSONObject> OBJECTS = new ConcurrentHashMap<String, JSONObject>();

	private static final String THIRD_PARTY_ID = "custom_audience_third_party_id";

	private final AccessToken token;
	private final String graphPath;
	private final Callback callback;
	private HttpMethod method = HttpMethod.GET;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, String graphPath, Callback callback) {
		this.token = token;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public static GraphRequest newCustomAudienceThirdPartyIdRequest(AccessToken accessToken, Context context, Callback callback) {
		return new GraphRequest(accessToken, "me/" + THIRD_PARTY_ID, callback);
	}

	public void setHttpMethod(HttpMethod method) {
		this.method = method;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Answers on the main thread, as the SDK does. */
	public void executeAsync() {
		// The answer is worked out here on the calling thread and only the callback is posted; the
		// SDK runs the request on a background thread.
		final GraphResponse response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	/** Answers on the calling thread. */
	public GraphResponse executeAndWait() {
		// Nothing here reaches the network, so this returns at once, even on the main thread,
		// where a real network call fails.
		GraphResponse response = answer();
		if (callback != null)
			callback.onCompleted(response);
		return response;
	}

	private GraphResponse answer() {
		SENT.add(this);
		if (token == null)
			return fail("An active access token must be used");
		try {
			if (graphPath.equals("me") && method == HttpMethod.GET)
				return ok(new JSONObject().put("id", token.getUserId()).put("name", "Stand-in User"));
			if (graphPath.equals("me/" + THIRD_PARTY_ID) && method == HttpMethod.GET)
				return ok(new JSONObject().put(THIRD_PARTY_ID, "tp-" + token.getUserId()));
			if (graphPath.equals("me/photos") && method == HttpMethod.POST) {
				if (parameters.getByteArray("picture") == null)
					return fail("(#324) Requires upload file");
				if (!token.getPermissions().contains("publish_actions"))
					return fail("(#200) Requires publish_actions permission");
				return ok(new JSONObject().put("id", "photo" + SENT.size()));
			}
			JSONObject object = OBJECTS.get(graphPath);
			if (object != null && method == HttpMethod.GET)
				return ok(object);
			if (object != null && method == HttpMethod.DELETE) {
				OBJECTS.remove(graphPath);
				return ok(new JSONObject().put("success", true));
			}
		} catch (Exception e) {
			return fail(e.toString());
		}
		return fail("Unknown path components: /" + graphPath);
	}

	private static GraphResponse ok(JSONObject json) {
		return new GraphResponse(json, null);
	}

	private static GraphResponse fail(String message) {
		return new GraphResponse(null, new FacebookRequestError(message));
	}

	@Override
	public String toString() {
		return "{GraphRequest " + method + " " + graphPath + "}";
	}
}
