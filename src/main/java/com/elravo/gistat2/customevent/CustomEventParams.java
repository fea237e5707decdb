/*
 * Holds up to ten key-value parameters for an event, split into number, string and date maps that
 * share one count limit. Each put ignores a null key, and once the three maps hold ten entries
 * together it logs and drops the value. The getters hand out the maps themselves, so callers can
 * change them past the limit.
 */
package com.elravo.gistat2.customevent;

import com.elravo.gistat2.log.CustomLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>Объект для хранения параметров событий.</p>
 */
public class CustomEventParams implements Serializable {
    /**
     * TAG
     */
    private static final String TAG = CustomEventParams.class.getSimpleName();

    private static final int MAX_PARAMS_COUNT = 10;

    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    private HashMap<String, Long> dateParams;

    public CustomEventParams() {
        numberParams = new HashMap<String, Number>();
        stringParams = new HashMap<String, String>();
        dateParams = new HashMap<String, Long>();
    }

    /**
     * Добавить int к параметрам
     **/
    public void putInteger(String key, int value) {
        if (key != null) {
            // The limit is checked before the put, so at ten entries even replacing the value of
            // an existing key is refused.
            if (mayAdd())
                numberParams.put(key, value);
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Добавить String к параметрам
     **/
    public void putString(String key, String value) {
        // A null value is stored as the empty string.
        if (key != null) {
            if (mayAdd())
                stringParams.put(key, value == null ? "" : value);
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Добавить float к параметрам
     **/
    public void putFloat(String key, float value) {
        // Floats, doubles and longs share the number map with ints, boxed as Float, Double and
        // Long, so a later put under the same key replaces a number of any kind.
        if (key != null) {
            if (mayAdd())
                numberParams.put(key, value);
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }


    /**
     * Добавить Date к параметрам
     **/
    public void putDate(String key, Date value) {
        // A null date is stored as the current time; dates are kept as epoch milliseconds from
        // Date.getTime.
        if (key != null) {
            if (mayAdd())
                dateParams.put(key, value == null ? new Date().getTime() : value.getTime());
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    /**
     * Добавить double к параметрам
     **/
    public void putDouble(String key, double value) {
        if (key != null) {
            if (mayAdd())
                numberParams.put(key, value);
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    public void putLong(String key, long value) {
        if (key != null) {
            if (mayAdd())
                numberParams.put(key, value);
            else
                CustomLog.d(TAG, "You have exceeded the maximum number of arguments for the event. Maximum count is " + MAX_PARAMS_COUNT);
        }
    }

    private boolean mayAdd() {
        if (getParamsCount() < MAX_PARAMS_COUNT)
            return true;
        return false;
    }

    public int getParamsCount() {
        // Counts entries across all three maps, so the same key in two maps counts twice.
        return numberParams.size() + stringParams.size() + dateParams.size();
    }

    /**
     * Returns the field itself; CustomEventRecord.toJSON adds and removes keys through it.
     */
    public HashMap<String, Number> getNumberParams() {
        return numberParams;
    }

    public HashMap<String, String> getStringParams() {
        return stringParams;
    }

    public HashMap<String, Long> getDateParams() {
        return dateParams;
    }

}
