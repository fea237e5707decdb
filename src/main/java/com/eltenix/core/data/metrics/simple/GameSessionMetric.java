/*
 * Turns one finished game session into a metric that holds its start time, its active length, and
 * the reason codes for how it started and ended. toJSON writes these four values as a flat JSON
 * object.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.consts.EndSessionEvent;
import com.eltenix.core.data.consts.StartSessionEvent;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameSessionMetric extends Metric {

	public GameSessionMetric(long sessionStartTime, StartSessionEvent starSessionEvent, EndSessionEvent endSessionEvent) {
		// Ends the session at the current time and subtracts no paused time.
		this(sessionStartTime, starSessionEvent, DeviceUtils.getCurrentUnixTime(), endSessionEvent, 0);
	}
	
	public GameSessionMetric(long sessionStartTime, StartSessionEvent starSessionEvent, long sessionEndTime, EndSessionEvent endSessionEvent, long pauseSessionTime) {
		super("Game Session", "gs");
		addParameter("timestamp", sessionStartTime);
		// The length is the time between start and end minus the paused time. For example, start
		// 1000, end 1600 and pause 100 give 500.
		addParameter("length", sessionEndTime - sessionStartTime - pauseSessionTime);
		addParameter("startReason", starSessionEvent.getReasonCode());
		addParameter("endReason", endSessionEvent.getReasonCode());
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("timestamp", getParameter("timestamp"));
			json.put("length", getParameter("length"));
			json.put("startReason", getParameter("startReason"));
			json.put("endReason", getParameter("endReason"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
