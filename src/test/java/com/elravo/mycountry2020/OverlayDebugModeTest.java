/*
 * Writes an ictest file that turns on debug mode and logging, starts the overlay, and checks that
 * its log records reach the host's /v2/log. logged turns each record received there into one line
 * of level, logger and message. The test waits for the init connection message, then checks that
 * no record mentions HttpManager.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elravo.fzmobile.fzview.OverlayGame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** J34 in the overlay's debug mode (a test file "ictest" on the device): its log goes to the host's remote log. */
@RunWith(RobolectricTestRunner.class)
public class OverlayDebugModeTest {

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	@Test
	public void debugModeSendsTheOverlaysLogToTheHost() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Written before OverlayGame is built, so the overlay finds the file when it starts.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "ictest"))) {
			out.write("{\"enabled\":true,\"log_enabled\":true,\"host\":\"https://mobile.example\"}".getBytes(StandardCharsets.UTF_8));
		}
		OverlayGame o = new OverlayGame();
		assertTrue(OverlayGame.waitUntil(() -> logged(o.server).stream().anyMatch(m -> m.contains("[INIT] Connected"))));
		assertTrue(logged(o.server).toString(), logged(o.server).stream().noneMatch(m -> m.contains("HttpManager")));
	}

	private static List<String> logged(StandInServer server) {
		// Builds each line as "level logger: message" from the request's parameters.
		return server.received("/v2/log").stream().map(r -> r.params().get("level") + " " + r.params().get("logger") + ": " + r.params().get("message")).toList();
	}
}
