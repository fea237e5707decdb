/*
 * Gates Android logcat output per level behind a shared static on/off table. SetLogLevel turns
 * levels on from a text list, and logTyped checks the table before it routes to the matching
 * android.util.Log call. The short d/i/w/v/e wrappers all go through logTyped. Every level starts
 * disabled, so nothing is printed until SetLogLevel enables it.
 */
package com.elravo.mycountry2020;

import android.util.Log;

// Logging class
public class IntLog {
    //true if level is enabled
    public static boolean[] logEnabled = new boolean[] {
        false, //d
        false, //v
        false, //i
        false, //w
        false //e
    };

    //types of logs
    public static final int LOG_D = 0;
    public static final int LOG_V = 1;
    public static final int LOG_I = 2;
    public static final int LOG_W = 3;
    public static final int LOG_E = 4;

    // Enable log levels from a dash-separated string, e.g. "d-w-e"
    public static void SetLogLevel(String levels) {
        // Each dash-separated token turns on one level, and unknown tokens are ignored. Levels are
        // only ever switched on here and never back off. For example, "d-w-e" sets indexes 0, 3
        // and 4.
        String[] splittedLevels = levels.split("-");
        for (int i = 0; i < splittedLevels.length; i++) {
            if (splittedLevels[i].equals("d")) {
                logEnabled[LOG_D] = true;
            }
            if (splittedLevels[i].equals("v")) {
                logEnabled[LOG_V] = true;
            }
            if (splittedLevels[i].equals("i")) {
                logEnabled[LOG_I] = true;
            }
            if (splittedLevels[i].equals("w")) {
                logEnabled[LOG_W] = true;
            }
            if (splittedLevels[i].equals("e")) {
                logEnabled[LOG_E] = true;
            }
        }
    }

    //Log on specific level
    public static void logTyped(int logType, String tags, String message, Throwable e) {
        // logType indexes logEnabled directly, so it must be one of the LOG_ constants (0..4).
        if (!logEnabled[logType]) {
            //nothing to do
            return;
        }
        switch (logType) {
        case LOG_D:
            Log.d(tags, message);
            break;
        case LOG_I:
            Log.i(tags, message);
            break;
        case LOG_W:
            Log.w(tags, message);
            break;
        case LOG_V:
            Log.v(tags, message);
            break;
        case LOG_E:
            // Only the error level forwards the throwable, and only when one is given.
            if (e != null) {
                Log.e(tags, message, e);
            } else {
                Log.e(tags, message);
            }
            break;
        }
    }

    /**
     * Each wrapper passes a null throwable, so only the three-argument e overload can attach one.
     */
    public static void d(String tags,
            String message) {
        logTyped(LOG_D, tags, message, null);
    }

    public static void i(String tags,
            String message) {
        logTyped(LOG_I, tags, message, null);
    }

    public static void w(String tags,
            String message) {
        logTyped(LOG_W, tags, message, null);
    }

    public static void v(String tags,
            String message) {
        logTyped(LOG_V, tags, message, null);
    }
    public static void e(String tags,
            String message) {
        logTyped(LOG_E, tags, message, null);
    }
    public static void e(String tags,
            String message, Throwable e) {
        logTyped(LOG_E, tags, message, e);
    }
}
