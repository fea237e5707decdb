/*
 * Stores currency accruals as reason, then currency name, then a list of timestamped amounts, and
 * posts them all at once. put creates the inner map and list on first use and appends one record
 * stamped with MelneNorStat.getCurrentUnixTime; send moves the whole map into a copy, clears it
 * and posts a JSON object shaped like {reason: {currency: [{Amount, Timestamp}]}}.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class to collect events related to the game currency.
 */
public final class MelneNorStatPremiumAccrual extends HashMap<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>> implements Serializable {

	private static final String TAG = MelneNorStatPremiumAccrual.class.getSimpleName();

	/**
	 * Each call also logs the whole map through CustomLog.e, so the logged text grows with the
	 * number of stored accruals.
	 */
	protected void put(float pAmount, String pReason, String pCurrencyName) {

		if (!this.containsKey(pReason)) {
			this.put(pReason, new HashMap<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>());
		}

		if (!this.get(pReason).containsKey(pCurrencyName)) {
			this.get(pReason).put(pCurrencyName, new CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>());
		}

		this.get(pReason).get(pCurrencyName).add(new MelneNorStatPremiumAccrualData(MelneNorStat.getCurrentUnixTime(), pAmount));
		CustomLog.e(MelneNorStat.TAG, this.toString());
	}

	/**
	 * Unlike purchases there is no interval: any non-empty map is sent on every call. putAll
	 * copies references to the inner maps, so clearing this map leaves the copy's records intact.
	 */
	protected void send() throws IOException {
		if (!this.isEmpty()) {
			Map<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>> data = new HashMap<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>>();
			data.putAll(this);
			this.clear();

			String requestString = MelneNorStatRequestBuilder.buildSignedRequest(MelneNorStat.METRIC_CURRENCY_ACCRUAL, MelneNorStat.getCurrentUnixTime(), MelneNorStat.getCurrentLevel());
			MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, requestString, true, true);

			JSONObject postdata = new JSONObject();
			try {
				for (Entry<String, Map<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>>> reasonEntry : data.entrySet()) {
					JSONObject dataReason = new JSONObject();
					for (Entry<String, CopyOnWriteArrayList<MelneNorStatPremiumAccrualData>> currencyEntry : reasonEntry.getValue().entrySet()) {
						JSONArray accruals = new JSONArray();
						for (MelneNorStatPremiumAccrualData accrual : currencyEntry.getValue()) {
							JSONObject element = new JSONObject();
							element.put("Amount", accrual.Amount);
							element.put("Timestamp", accrual.Timestamp);
							accruals.put(element);
						}
						dataReason.put(currencyEntry.getKey(), accruals);
					}
					postdata.put(reasonEntry.getKey(), dataReason);
				}
			} catch (Exception e) {
				CustomLog.e(TAG, e.toString());
			}
			request.setPostData(postdata.toString());
			MelneNorStat.getRequestSender().sendRequest(request, null, null);
		}
	}
}
