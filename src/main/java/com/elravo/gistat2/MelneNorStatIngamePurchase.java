/*
 * Collects in-game purchases grouped by level and posts them in batches. put adds a purchase to
 * its level's set; send, when isCanBeSended allows, copies the map, restarts the timer through
 * update, clears the map and posts a JSON object that maps each level, written as a string, to an
 * array of purchase objects. The timer mTimestamp is static, so every instance shares one send
 * interval, counted from class load until the first send.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelneNorStatIngamePurchase
        extends HashMap<Integer, Set<MelneNorStatIngamePurchase.MelneNorStatIngamePurchaseData>> implements Serializable {

    /* SerialVersionUID of class */
    private static final long serialVersionUID = 1L;

    private static final String TAG = MelneNorStatIngamePurchase.class.getSimpleName();

    /**
     * Last send time in milliseconds, shared by all instances; set when the class loads and reset
     * only by update.
     */
    private static long mTimestamp = System.currentTimeMillis();

    /**
     * Plain holder for one purchase; its five public fields are written into the JSON under the
     * same names.
     */
    public static final class MelneNorStatIngamePurchaseData implements Serializable {

        /* SerialVersionUID of class */
        private static final long serialVersionUID = 1L;

        /**
         * Field for get purchase id.
         */
        public String PurchaseId;

        /**
         * Field for get purchase type.
         */
        public String PurchaseType;

        /**
         * Field for get purchase amount.
         */
        public int PurchaseAmount;

        /**
         * Field for get purchase price.
         */
        public float PurchasePrice;

        /**
         * Field for get purchase price currency.
         */
        public String PurchasePriceCurrency;

        public MelneNorStatIngamePurchaseData(String pPurchaseId,
                                             String pPurchaseType,
                                             int pPurchaseAmount,
                                             float pPurchasePrice,
                                             String pPurchasePriceCurrency) {
            PurchaseId = pPurchaseId;
            PurchaseType = pPurchaseType;
            PurchaseAmount = pPurchaseAmount;
            PurchasePrice = pPurchasePrice;
            PurchasePriceCurrency = pPurchasePriceCurrency;
        }
    }

    /**
     * Purchases are grouped per level. MelneNorStatIngamePurchaseData does not override equals, so
     * the set drops only the same object added twice, not equal contents.
     */
    protected synchronized void put(int pLevel, MelneNorStatIngamePurchaseData pPurchaseData) {

        if (!this.containsKey(pLevel)) {
            this.put(pLevel, new HashSet<MelneNorStatIngamePurchaseData>());
        }

        this.get(pLevel).add(pPurchaseData);
    }

    /**
     * Does nothing unless isCanBeSended is true. Example: with mTimestamp at 0 ms and one purchase
     * stored, a call at 60000 ms returns at once and a call at 120000 ms sends. A JSON error stops
     * the build loop and is only logged; the request is still sent with the levels built so far.
     */
    protected synchronized void send() throws IOException {
        if (isCanBeSended()) {
            HashMap<Integer, Set<MelneNorStatIngamePurchaseData>> data = new HashMap<Integer, Set<MelneNorStatIngamePurchaseData>>();
            data.putAll(this);
            // The timer restarts before the request is built, so the next batch waits the full
            // interval even if this request fails.
            update();
            this.clear();

            String requestString = MelneNorStatRequestBuilder.buildSignedRequest(MelneNorStat.METRIC_INGAME_PURCHASE, MelneNorStat.getCurrentUnixTime(), MelneNorStat.getCurrentLevel());
            MelneNorStatRequest request = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, requestString, true, true);

            JSONObject postdata = new JSONObject();
            try {
                for (Entry<Integer, Set<MelneNorStatIngamePurchaseData>> entry : data.entrySet()) {
                    JSONArray dataInnerArray = new JSONArray();
                    for (MelneNorStatIngamePurchaseData dataInnerObject: entry.getValue()) {
                        JSONObject inner = new JSONObject();
                        inner.put("PurchaseId", dataInnerObject.PurchaseId);
                        inner.put("PurchaseType", dataInnerObject.PurchaseType);
                        inner.put("PurchaseAmount", dataInnerObject.PurchaseAmount);
                        inner.put("PurchasePrice", dataInnerObject.PurchasePrice);
                        inner.put("PurchasePriceCurrency", dataInnerObject.PurchasePriceCurrency);
                        dataInnerArray.put(inner);
                    }
                    postdata.put(String.valueOf(entry.getKey()), dataInnerArray);
                }
            } catch (Exception e) {
                CustomLog.e(TAG, e.toString());
            }
            request.setPostData(postdata.toString());

            // Only the copy's map is cleared; the JSON string already holds the data.
            data.clear();
            MelneNorStat.getRequestSender().sendRequest(request, null, null);
        }
    }

    protected void update() {
        mTimestamp = System.currentTimeMillis();
    }

    /**
     * True only when purchases are stored and at least 120000 ms have passed since mTimestamp.
     */
    protected boolean isCanBeSended() {
        return (!this.isEmpty() && (System.currentTimeMillis() - mTimestamp) >= 120000);
    }
}
