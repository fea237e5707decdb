/*
 * Robolectric tests that feed messaging intents to the app and check what it posts and starts.
 * receive imitates delivery: it sends the broadcast, runs the main looper, then runs each
 * IntentService the receivers started. Tests that need the game start SDLActivity, and stopEngine
 * quits its engine afterwards. Notifications are read back from the shadow NotificationManager,
 * and their content intents are run to follow a tap.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.mycountry2020.EngineLog;
import com.elravo.mycountry2020.GameLauncher;
import com.elravo.mycountry2020.R;
import com.elravo.mycountry2020.SDLActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** J33 push: GCM registration, an overlay push posted and its click confirmed, a game push opening the game. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	private NotificationManager notifications;
	private ActivityController<SDLActivity> game;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the messaging service is the system's sender of these broadcasts
		shadowOf(app).grantPermissions(GCMRegistrar.PERMISSION_GCM_INTENTS);
	}

	@After
	public void stopEngine() {
		// Only tests that started the game stop its engine.
		if (game != null)
			SDLActivity.nativeQuit();
	}

	@Test
	public void overlayStartRegistersTheDeviceWithGcm() {
		game = GameLauncher.startGame(GameLauncher.create(), true);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, running started services each turn, until the device is
		// registered.
		while (!PushRegistrar.isRegistered(app) && System.currentTimeMillis() < end)
			runStartedServices();
		assertEquals("standin-token-com.elravo.mycountry2020-YOUR_GCM_SENDER_ID", PushRegistrar.getRegistrationId(app));
		boolean tokenChange = false;
		// Passes if any broadcast sent so far had the token-change action.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			tokenChange |= "com.elravo.fzmobile.PUSH_TOKEN_CHANGE".equals(sent.getAction());
		assertTrue(tokenChange);
	}

	@Test
	public void overlayPushIsPostedAndItsClickIsConfirmed() throws Exception {
		StandInServer server = StandInServer.start();
		server.forget();
		// _PK carries the id that the final check expects under push.opened.
		receive(message("sender", "funzay", "fzmessage", "A new event has started", "_PK", "p42"));

		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("A new event has started", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("the application's icon", R.drawable.icon, n.getSmallIcon().getResId());
		// The saved intent is what a tap on the notification would start.
		Intent click = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FzService.class.getName(), click.getComponent().getClassName());

		Robolectric.buildService(FzService.class, click).create().startCommand(0, 1);
		assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for pushesConfirm to become empty; the default "?" keeps a missing
		// preference from ending the wait.
		while (!"".equals(StreamUtils.getPreference(app, "pushesConfirm", "?")) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(List.of("p42"), server.store.get("push.opened"));
	}

	@Test
	public void pushWhoseImageAndSoundHaveNoSchemeIsPosted() {
		receive(message("sender", "funzay", "fzmessage", "Gift", "img_uri", "gift.png", "sound_uri", "gift.ogg"));
		// Exactly one notification: image and sound names without a scheme must not stop the post.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void messageFromAnotherSenderPostsNothing() {
		receive(message("sender", "othersdk", "fzmessage", "not ours"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void gamePushOpensTheGameWithItsData() {
		game = GameLauncher.startGame(GameLauncher.create(), true);
		// No sender extra; the mc_ fields carry the game data.
		receive(message("text", "Your friend sent you a gift", "mc_type", "1", "mc_extra", "12|3|fb7|0"));

		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your friend sent you a gift", n.extras.getString(Notification.EXTRA_TEXT));
		// Cleared so the check sees only lines logged while the new intent is handled.
		EngineLog.clear();
		game.newIntent(shadowOf(n.contentIntent).getSavedIntent());
		// The log lines serve as the failure message, so a mismatch shows what the engine
		// received.
		assertTrue(EngineLog.lines().toString(), EngineLog.lines().contains("mcPushGot(12, 3, fb7, )"));
	}

	private static Intent message(String... extras) {
		Intent i = new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).addCategory("com.elravo.mycountry2020");
		// Extras come in name, value pairs; for example, message("a", "1", "b", "2") puts a=1 and
		// b=2. An odd count throws on the last name.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/** A message from the messaging service, delivered as Android does: broadcast, receivers, the services they start. */
	private void receive(Intent message) {
		app.sendBroadcast(message, GCMRegistrar.PERMISSION_GCM_INTENTS);
		// Idling the main looper runs the receivers before their services are looked for.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
	}

	/** Runs the push services that were started, as Android would, and waits for their work. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			try {
				// Intents with no component, or naming a class that is not an IntentService, are
				// skipped; an unknown class fails the test.
				Class<?> type = next.getComponent() == null ? Object.class : Class.forName(next.getComponent().getClassName());
				if (!IntentService.class.isAssignableFrom(type))
					continue;
				Service s = Robolectric.buildService((Class<? extends Service>) type, next).create().startCommand(0, 1).get();
				// Waits up to 100 × 20 ms, 2 seconds, for the service to stop itself once its work
				// is done.
				for (int i = 0; i < 100 && shadowOf(s).isStoppedBySelf() == false; i++)
					Thread.sleep(20);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		// Runs what the services posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
