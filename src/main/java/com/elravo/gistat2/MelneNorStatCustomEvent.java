/*
 * Keeps custom events keyed by event name and posts them as one JSON batch per send. put creates
 * or extends a CustomEvent, endCustomEvent and updateTimeEvents change the events already held,
 * and send moves everything into a copy, posts it and puts back events that still hold records
 * after deleteEvents. Every public or protected method is synchronized on the map, so logging and
 * sending do not interleave.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.customevent.CustomEvent;
import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.gistat2.customevent.CustomEventRecord;
import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelneNorStatCustomEvent extends HashMap<String, CustomEvent> implements Serializable {
	
	private static final String TAG = MelneNorStatCustomEvent.class.getSimpleName();

	/**
	 * Returns 1 when the name is new and a fresh CustomEvent is stored; otherwise the id comes
	 * from addEventWithParams on the existing event. The two-argument put call below is HashMap's
	 * own put, not this overload.
	 */
	protected synchronized int put(String pEventName, CustomEventParams pParams, boolean isTimed) {
		
		CustomEvent event = this.get(pEventName);
		int eventId = 1;
        
		if (event == null) {
			event = new CustomEvent(pEventName, pParams, isTimed); 
			this.put(pEventName, event);
        } else {        	
        	eventId = event.addEventWithParams(pParams, isTimed);
        }
		
		return eventId;
	}
	
	/**
	 * A name with no stored event is ignored, so ending an unknown or already dropped event has no
	 * effect.
	 */
	public synchronized void endCustomEvent(String pEventName, int idEvent, CustomEventParams pEventParams) {
		CustomEvent event = this.get(pEventName);
		if (event != null) {
			event.endTimedWithId(idEvent, pEventParams);
		}
	}
	
	public synchronized void updateTimeEvents(long pStartTime, long pEndTime) {
		for(Map.Entry<String, CustomEvent> entry : this.entrySet()) {
			entry.getValue().updateDurations(pStartTime, pEndTime);
		}		
	}
	
	/**
	 * True as soon as any event holds an untimed record or a timed record whose end time is not 0;
	 * break leaves only the inner loop, but canSend stays true. Example: if the only record is
	 * timed and still open, with end time 0, the result is false and send leaves everything in
	 * place.
	 */
	private boolean canSendCE() {
		boolean canSend = false;
		for (Map.Entry<String, CustomEvent> entry : this.entrySet()) {
			for (Map.Entry<Integer, CustomEventRecord> entryRecord : entry.getValue().getEvents().entrySet()) {
				if (entryRecord.getValue().isTimed()) {
					if (entryRecord.getValue().isTimed() && entryRecord.getValue().getEndTime() != 0) {
						canSend = true;
						break;
					}
				} else {
					canSend = true;
					break;
				}
			}
		}
		
		return canSend;
	}

	protected synchronized void send() throws IOException {
		if (!isEmpty() && canSendCE()) {
			// Works on a copy and clears this map; events logged meanwhile wait for the send to
			// end and join the events put back.
			ConcurrentHashMap<String, CustomEvent> data = new ConcurrentHashMap<String, CustomEvent>();
			data.putAll(this);
			this.clear();

			String requestString = MelneNorStatRequestBuilder.buildSignedRequest(MelneNorStat.METRIC_CUSTOM_EVENT, MelneNorStat.getCurrentUnixTime(), MelneNorStat.getCurrentLevel());
			MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, requestString, true, true);		
			
			JSONObject postdata = new JSONObject();
			try {
				for (Map.Entry<String, CustomEvent> entry : data.entrySet()) {
					JSONArray records = entry.getValue().toJSON();
					if(records.length() > 0) {
						postdata.put(entry.getKey(), records);
					}
				}
			} catch (Exception e) {
				CustomLog.e(TAG, e.toString());
			}
			
			request.setPostData(postdata.toString());	
			MelneNorStat.getRequestSender().sendRequest(request, null, null);
			
			// The copy is a ConcurrentHashMap, so entries can be removed while its entry set is
			// being iterated.
			for (Map.Entry<String, CustomEvent> entry : data.entrySet()) {
				entry.getValue().deleteEvents();
				
				if (entry.getValue().getEvents().size() == 0) {
					data.remove(entry.getKey());
				}
			}
			
		    //Put back sent but not deleted custom events 	    
			this.putAll(data);
		}
	}
}
