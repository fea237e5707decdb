/*
 * Records one social network post: the network name, the given reason and the time the object was
 * built. toJSON writes these three values as JSON.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialPostMetric extends Metric {
	/**
	 * Kept apart from the parameters so that getNetworkName can return it.
	 */
	private String networkName; 

	public SocialPostMetric(final SocialNetwork _socialNetwork, final String _postReason) {
		super("Social post", "sp");
		networkName = _socialNetwork.getNetworkName();
		addParameter("socialNetwork", _socialNetwork.getNetworkName());
		addParameter("postReason", _postReason);
		addParameter("timestamp", DeviceUtils.getCurrentUnixTime());
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("socialNetwork", getParameter("socialNetwork"));
			json.put("postReason", getParameter("postReason"));
			json.put("timestamp", getParameter("timestamp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public String getNetworkName() {
		return networkName;
	}

}
