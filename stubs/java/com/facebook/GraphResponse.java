/* Stand-in for the Facebook SDK: the answer to a Graph request, a JSON object or an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject json;
	private final FacebookRequestError error;

	GraphResponse(JSONObject json, FacebookRequestError error) {
		this.json = json;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return json;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{GraphResponse: " + (error != null ? error : json) + "}";
	}
}
