/*
 * Puts the stats SDK's statics back to their first state before each test, and sends its queued
 * custom events on demand.
 */
package com.elravo.gistat2;

import java.lang.reflect.Field;

/** Tests' access to the stats SDK: its statics outlive a test's application, so each test starts it afresh. */
public final class StatsSdkAccess {
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void reset() throws Exception {
		MelneNorStat.isInited = false;
		MelneNorStat.WORKER_SERVER_URL = "";
		// The shutdown state is written by reflection, taking the enum class from the field's own
		// type to look up UNKNOWN by name.
		Field state = MelneNorStat.class.getDeclaredField("SDK_SHUTDOWN_STATE");
		state.setAccessible(true);
		state.set(null, Enum.valueOf((Class) state.getType(), "UNKNOWN"));
	}

	/** What the SDK's 120 s job does: sends the queued custom events. */
	public static void sendCustomEvents() throws Exception {
		MelneNorStat.mEvents.send();
	}
}
