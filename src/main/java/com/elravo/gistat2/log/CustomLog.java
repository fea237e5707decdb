/*
 * Routes the library's debug and error messages through one private method, which picks either the
 * listener or android.util.Log on each call.
 */
package com.elravo.gistat2.log;

import android.util.Log;

/**
 * Library log: messages go to the listener when one is set, otherwise to android.util.Log.
 * A null message is logged as an empty one.
 */
public final class CustomLog {
	private static CustomLogListener mListener = null;

	public static void setLogListener(CustomLogListener pListener) {
		mListener = pListener;
	}

	public static void d(String pTag, String pMessage) {
		log(Log.DEBUG, pTag, pMessage, null);
	}

	public static void e(String pTag, String pMessage) {
		log(Log.ERROR, pTag, pMessage, null);
	}

	public static void e(String pTag, String pMessage, Throwable pThrowable) {
		log(Log.ERROR, pTag, pMessage, pThrowable);
	}

	private static void log(int pPriority, String pTag, String pMessage, Throwable pThrowable) {
		String vMessage = pMessage == null ? "" : pMessage;
		// The listener is read once into a local, so a setLogListener(null) from another thread
		// between the check and the call cannot cause a null dereference.
		CustomLogListener vListener = mListener;
		if (vListener != null) {
			vListener.onLog(pPriority, pTag, vMessage, pThrowable);
		} else if (pThrowable != null) {
			// Without a listener, the stack trace is appended after a newline in the same println
			// call.
			Log.println(pPriority, pTag, vMessage + '\n' + Log.getStackTraceString(pThrowable));
		} else {
			Log.println(pPriority, pTag, vMessage);
		}
	}
}
