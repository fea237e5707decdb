/*
 * Keeps the records of one named event in a map keyed by ids from 1 upward, capped near
 * MAX_RECORDS. Adding a record evicts the oldest one once the map is full, and a timed record is
 * ended through its id. toJSON emits only finished records, and deleteEvents then drops those same
 * records, so open timed ones stay for a later batch.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.log.CustomLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class CustomEvent implements Serializable {
    private static final String TAG = CustomEvent.class.getSimpleName();


    private String name;

    private HashMap<Integer, CustomEventRecord> events;
    private static final int MAX_RECORDS = 100;

    public CustomEvent(String _name, CustomEventParams params, boolean isTimed) {
        name = _name;
        events = new HashMap<Integer, CustomEventRecord>();
        addEventWithParams(params, isTimed);
    }

    public int addEventWithParams(CustomEventParams params, boolean isTimed) {
        // At 99 records one is evicted first: the timed record with the earliest start, or else
        // the earliest untimed one. An id of 0 means none was found, since ids start at 1, and a
        // start of 0 means no minimum yet.
        if (events.size() >= MAX_RECORDS - 1) {
            long minTimedStart = 0;
            long minUntimedStart = 0;
            int minTimedId = 0;
            int minUntimedId = 0;
            for (Map.Entry<Integer, CustomEventRecord> e : events.entrySet()) {
                if (e.getValue().isTimed() && (minTimedStart == 0 || minTimedStart > e.getValue().getStartTime())) {
                    minTimedStart = e.getValue().getStartTime();
                    minTimedId = e.getKey();
                } else {
                    if (!e.getValue().isTimed() && (minUntimedStart == 0 || minUntimedStart > e.getValue().getStartTime())) {
                        minUntimedStart = e.getValue().getStartTime();
                        minUntimedId = e.getKey();
                    }
                }
            }
            if (minTimedId != 0)
                events.remove(minTimedId);
            else
                events.remove(minUntimedId);
        }
        // If no id is free the record is not stored, and the method returns 0, the default id of a
        // record never given one.
        CustomEventRecord record = new CustomEventRecord(params, isTimed);
        int id = getFreeId();
        if (id == 0) {
            CustomLog.d(TAG, "You have exceeded the maximum number of entries per event. MAX is " + MAX_RECORDS);
        } else {
            record.setId(id);
            events.put(id, record);
        }
        return record.getId();
    }

    public void endTimedWithId(int id, CustomEventParams params) {
        for (Map.Entry<Integer, CustomEventRecord> e : events.entrySet()) {
            if (e.getValue().getId() == id) {
                e.getValue().endEvent(params);
                break;
            }
        }
    }

    public JSONArray toJSON() {
        JSONArray jsonRecords = new JSONArray();
        boolean anyEmitted = false;
        for (Map.Entry<Integer, CustomEventRecord> e : events.entrySet()) {
            // Untimed records count as complete at creation; timed ones only once endEvent has set
            // an end time.
            if (!e.getValue().isTimed() || e.getValue().getEndTime() != 0) {
                jsonRecords.put(e.getValue().toJSON());
                anyEmitted = true;
            }
        }
        if (!anyEmitted)
            return new JSONArray();
        return jsonRecords;
    }

    /**
     * Removes exactly the records toJSON emits, so open timed records survive.
     */
    public void deleteEvents() {
        for (Iterator<Map.Entry<Integer, CustomEventRecord>> iter = events.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<Integer, CustomEventRecord> e = iter.next();
            if (!e.getValue().isTimed() || (e.getValue().isTimed() && e.getValue().getEndTime() != 0))
                iter.remove();
        }
    }

    /**
     * Adds the given interval to every timed record, ended or not; each record clips it to its own
     * start.
     */
    public void updateDurations(long _startTime, long _endTime) {
        for (Map.Entry<Integer, CustomEventRecord> e : events.entrySet()) {
            if (e.getValue().isTimed())
                e.getValue().updateDuration(_startTime, _endTime);
        }
    }

    private int getFreeId() {
        // Finds the lowest unused key by scanning up from 1; the loop ends only at the break, and
        // a first gap at 100 is turned into 0, meaning no free id. For keys 1, 2 and 4 it returns
        // 3.
        int id = 1;
        boolean isFind = false;
        while (!isFind || id <= MAX_RECORDS) {
            if (events.get(id) == null) {
                break;
            } else id++;
        }
        if (id == MAX_RECORDS)
            id = 0;
        return id;
    }

    public HashMap<Integer, CustomEventRecord> getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "EventName: " + name + " Events: " + events;
    }
}
