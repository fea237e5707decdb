/*
 * Runs the main looper, then waits 20 ms on EngineLog, over and over for up to 8 s; it returns
 * true as soon as a call with the given prefix is logged, and false when time runs out.
 */
package com.elravo.mycountry2020;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper (where SDK callbacks and runOnUiThread work land) until the engine is told a call. */
final class MainLoop {
	static boolean idleUntil(String enginePrefix) {
		long end = System.currentTimeMillis() + 8000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (EngineLog.waitFor(enginePrefix, 20))
				return true;
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
