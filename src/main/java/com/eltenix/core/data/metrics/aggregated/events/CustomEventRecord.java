/*
 * Records one custom event: the start time and start parameters are captured when it is built, and
 * for timed events endEvent later adds the end time, the end parameters and the time spent in the
 * current session. updateDuration adds further time slices, each counted from the later of the
 * event start and a given session start, so duration accumulates across calls. toJSONString writes
 * the record under the keys t1, t2, d and p, and first reshapes the end parameters so they have
 * the same keys as the start parameters.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomEventRecord implements Serializable {
	/**
	 * Accumulated duration, increased by each updateDuration call and by endEvent; it is left out
	 * of the JSON while it is zero.
	 */
	private int duration;
	private long startTime;
	/**
	 * Stays 0 until endEvent runs on a timed event, and toJSONString treats 0 as "no t2".
	 */
	private long endTime;
	/**
	 * Set only through setId, so it is 0 until that is called.
	 */
	private int id;
	private CustomEventParams startParams;
	private CustomEventParams endParams;
	private boolean timed;

	public CustomEventRecord(CustomEventParams startParams, boolean isTimed) {
		this.startParams = startParams;
		this.startTime = DeviceUtils.getCurrentUnixTime();
		this.timed = isTimed;
	}

	/**
	 * Adds the time from the later of startTime and currentStartTime up to lastTime. For example,
	 * startTime 100, currentStartTime 150 and lastTime 200 add 50, while startTime 170 with the
	 * same other values adds 30.
	 */
	public void updateDuration(long currentStartTime, long lastTime) {
		if (startTime > currentStartTime) {
			duration += lastTime - startTime;
		} else {
			duration += lastTime - currentStartTime;
		}
	}

	/**
	 * Does nothing for untimed events, so their endTime stays 0 and endParams stays null; the
	 * session start comes from the SDKClient singleton.
	 */
	public void endEvent(CustomEventParams params) {
		if (timed) {
			endTime = DeviceUtils.getCurrentUnixTime();
			endParams = params;
			long currentStartTime = SDKClient.getInstance().getStartTime();
			// Only the part of the event inside the current session is counted
			if (startTime < currentStartTime) {
				duration += DeviceUtils.getCurrentUnixTime() - currentStartTime;
			} else {
				duration += DeviceUtils.getCurrentUnixTime() - startTime;
			}
		}
	}

	/**
	 * Parameters are written only when start parameters exist. For timed events this call changes
	 * endParams in place so that it holds exactly the start parameters' keys.
	 */
	public JSONObject toJSONString() {
		JSONObject jsonRecord = new JSONObject();
		try {
			jsonRecord.put("t1", startTime);

			if (endTime != 0) {
				jsonRecord.put("t2", endTime);
			}

			if (duration != 0) {
				jsonRecord.put("d", duration);
			}

			JSONObject jsonParams = new JSONObject();
			if (startParams != null && startParams.getParamsCount() > 0) {

				JSONObject startParamsJSON = new JSONObject();

				startParamsJSON = paramsToJSON(startParams);
				jsonParams.put("t1", startParamsJSON);

				// Example: start numbers {a, b} and end numbers {b, c} leave end numbers {a: 0, b:
				// its end value}. Missing string keys become empty strings and missing date keys
				// become 0.
				if (timed) {

					if (endParams == null) {
						endParams = new CustomEventParams();
					}

					// End params get exactly the keys of the start params
					Iterator<String> iterStart;
					Iterator<String> iterEnd;

					// aligning of number Params
					for (iterStart = startParams.getNumberParams().keySet()
							.iterator(); iterStart.hasNext();) {
						String key = iterStart.next();
						if (!endParams.getNumberParams().containsKey(key))
							endParams.getNumberParams().put(key, 0);
					}

					// aligning of String Params
					for (iterStart = startParams.getStringParams().keySet()
							.iterator(); iterStart.hasNext();) {
						String key = iterStart.next();
						if (!endParams.getStringParams().containsKey(key))
							endParams.getStringParams().put(key, "");
					}

					// aligning of Date Params
					for (iterStart = startParams.getDateParams().keySet()
							.iterator(); iterStart.hasNext();) {
						String key = iterStart.next();
						if (!endParams.getDateParams().containsKey(key))
							endParams.getDateParams().put(key, (long) 0);
					}

					// Keys are removed through the iterator, because removing them from the map
					// inside this loop would throw ConcurrentModificationException.
					for (iterEnd = endParams.getNumberParams().keySet()
							.iterator(); iterEnd.hasNext();) {
						String key = iterEnd.next();
						if (!startParams.getNumberParams().containsKey(key))
							iterEnd.remove();
					}

					for (iterEnd = endParams.getStringParams().keySet()
							.iterator(); iterEnd.hasNext();) {
						String key = iterEnd.next();
						if (!startParams.getStringParams().containsKey(key))
							iterEnd.remove();
					}

					for (iterEnd = endParams.getDateParams().keySet()
							.iterator(); iterEnd.hasNext();) {
						String key = iterEnd.next();
						if (!startParams.getDateParams().containsKey(key))
							iterEnd.remove();
					}
				}

				// endParams is assigned only for timed events, so untimed records never get a t2
				// block.
				if (endParams != null && endParams.getParamsCount() > 0) {
					JSONObject endParamsJSON = new JSONObject();

					endParamsJSON = paramsToJSON(endParams);
					jsonParams.put("t2", endParamsJSON);
				}

				if (jsonParams.length() > 0) {
					jsonRecord.put("p", jsonParams);
				}
			}
		} catch (JSONException e) {
			// A JSON error stops filling the record, and whatever was built so far is still
			// returned.
			e.printStackTrace();
		}
		return jsonRecord;
	}

	/**
	 * Groups the parameters by type under double, string and date, and leaves out any group whose
	 * map is empty; a failed put is logged and the remaining groups are still written.
	 */
	private JSONObject paramsToJSON(CustomEventParams params) {
		JSONObject jsonParams = new JSONObject();

		// Number parameters: {"double":{"double11":11.011}...}
		{
			HashMap<String, Number> mapParams = params.getNumberParams();
			if (mapParams.size() > 0) {
				JSONObject jsonObj = new JSONObject();
				try {
					for (Map.Entry<String, Number> entry : mapParams.entrySet()) {
						jsonObj.put(entry.getKey(), entry.getValue());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					jsonParams.put("double", jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// {"string":{"string11":"L11"}...}
		{
			HashMap<String, String> mapParams = params.getStringParams();
			if (mapParams.size() > 0) {
				JSONObject jsonObj = new JSONObject();
				try {
					for (Map.Entry<String, String> entry : mapParams.entrySet()) {
						jsonObj.put(entry.getKey(), entry.getValue());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					jsonParams.put("string", jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// {"date":{"date11":1234567890}...}
		{
			HashMap<String, Long> mapParams = params.getDateParams();
			if (mapParams.size() > 0) {
				JSONObject jsonObj = new JSONObject();
				try {
					for (Map.Entry<String, Long> entry : mapParams.entrySet()) {
						jsonObj.put(entry.getKey(), entry.getValue());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					jsonParams.put("date", jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonParams;
	}

	public boolean isTimed() {
		return timed;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setId(int _id) {
		this.id = _id;
	}

	public int getId() {
		return id;
	}

	public long getEndTime() {
		return endTime;
	}
	
	@Override
	public String toString() {
		String result = "";
		result += "Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime +
				" Duration: " + duration + " IsTimed: " + timed;
		
		return result;
	}
}
