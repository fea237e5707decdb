/*
 * Represents one occurrence of an event: its start parameters and start time, and for timed
 * records an end time, end parameters and an accumulated duration. CustomEvent creates the record,
 * later passes intervals to updateDuration and calls endEvent, then serializes it with toJSON.
 * toJSON nests the parameters by type through pastParams. For timed records it first reshapes the
 * end parameters to the keys of the start parameters.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.MelneNorStat;
import com.elravo.helpers.CommonHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEventRecord implements Serializable {

    private int id;
    private boolean isTimed;

    private CustomEventParams startParams;
    private long startTime;

    private long endTime;
    private CustomEventParams endParams;

    /**
     * Sum of interval lengths from updateDuration and endEvent, in the units of
     * CommonHelper.getCurrentUnixTime; compound assignment narrows each long difference to int.
     */
    private int duration;

    public CustomEventRecord(CustomEventParams params, boolean _isTimed) {
        startParams = params;
        startTime = CommonHelper.getCurrentUnixTime();
        isTimed = _isTimed;
    }

    public void updateDuration(long _startTime, long _endTime) {
        // Adds the part of the interval after this record began: for an interval of 100 to 160, a
        // record started at 130 gains 30 and one started at 90 gains the full 60.
        if (startTime > _startTime) {
            duration += (_endTime - startTime);
        } else
            duration += (_endTime - _startTime);
    }

    public void endEvent(CustomEventParams params) {
        // Untimed records ignore the call, so their end time stays 0.
        if (isTimed) {
            endTime = CommonHelper.getCurrentUnixTime();
            endParams = params;
            long resumeTime = MelneNorStat.getLastResumeTime();
            // Counts only the time since the later of the record's start and MelneNorStat's last
            // resume time; for start 50, resume 80 and now 100 it adds 20.
            if (startTime < resumeTime)
                duration += (CommonHelper.getCurrentUnixTime() - resumeTime);
            else
                duration += (CommonHelper.getCurrentUnixTime() - startTime);

        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Written keys: t1 for the start, t2 for the end only once set, d for the duration
            // only when non-zero, and p for parameters.
            json.put("t1", startTime);
            if (endTime != 0) {
                json.put("t2", endTime);
            }
            if (duration != 0) json.put("d", duration);

            JSONObject jsonParams = new JSONObject();
            // Parameters appear only when start parameters exist and are non-empty; end parameters
            // alone are never written.
            if (startParams != null && startParams.getParamsCount() > 0) {
                jsonParams.put("t1", pastParams(startParams));
                // The end parameters are rebuilt to the keys of the start parameters: missing keys
                // get 0, an empty string or a date of 0, and extra keys are removed. For example,
                // start {a:1, s:x} with end {b:2} gives end {a:0, s:empty}. The change is made to
                // endParams itself, and a null endParams is replaced by a new object first.
                if (isTimed) {
                    if (endParams == null)
                        endParams = new CustomEventParams();

                    for (String key : startParams.getNumberParams().keySet()) {
                        if (!endParams.getNumberParams().containsKey(key)) {
                            endParams.getNumberParams().put(key, 0);
                        }
                    }
                    for (Iterator<String> iter = startParams.getStringParams().keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        if (!endParams.getStringParams().containsKey(key)) {
                            endParams.getStringParams().put(key, "");
                        }
                    }
                    for (Iterator<String> iter = startParams.getDateParams().keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        if (!endParams.getDateParams().containsKey(key)) {
                            endParams.getDateParams().put(key, 0l);
                        }
                    }
                    for (Iterator<String> iter = endParams.getNumberParams().keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        if (!startParams.getNumberParams().containsKey(key)) {
                            iter.remove();
                        }
                    }
                    for (Iterator<String> iter = endParams.getStringParams().keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        if (!startParams.getStringParams().containsKey(key)) {
                            iter.remove();
                        }
                    }
                    for (Iterator<String> iter = endParams.getDateParams().keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        if (!startParams.getDateParams().containsKey(key)) {
                            iter.remove();
                        }
                    }
                }

                // For an untimed record endParams stays null, so only the t1 parameters are
                // written.
                if (endParams != null && endParams.getParamsCount() > 0) {
                    jsonParams.put("t2", pastParams(endParams));
                }

                if (jsonParams.length() > 0) json.put("p", jsonParams);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Groups one parameter set into "double", "string" and "date" objects, each only when its map
     * is non-empty; integer, float and long values also go under "double". A JSONException, such
     * as one from a NaN or infinite number, ends that group's loop, but the partly filled group is
     * still added.
     */
    private JSONObject pastParams(CustomEventParams params) {
        JSONObject json = new JSONObject();
        HashMap<String, Number> numberParams = params.getNumberParams();
        if (numberParams.size() > 0) {
            JSONObject jsonNumberParams = new JSONObject();
            try {
                for (Map.Entry<String, Number> e : numberParams.entrySet()) {
                    jsonNumberParams.put(e.getKey(), e.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("double", jsonNumberParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HashMap<String, String> stringParams = params.getStringParams();
        if (stringParams.size() > 0) {
            JSONObject jsonStringParams = new JSONObject();
            try {
                for (Map.Entry<String, String> e : stringParams.entrySet()) {
                    jsonStringParams.put(e.getKey(), e.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("string", jsonStringParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HashMap<String, Long> dateParams = params.getDateParams();
        if (dateParams.size() > 0) {
            JSONObject jsonDateParams = new JSONObject();
            try {
                for (Map.Entry<String, Long> e : dateParams.entrySet()) {
                    jsonDateParams.put(e.getKey(), e.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json.put("date", jsonDateParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public boolean isTimed() {
        return isTimed;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "Record Id: " + id + " StartTime: " + startTime + " EndTime: " + endTime + " Duration: " + duration + " IsTimed: " + isTimed;
    }
}
