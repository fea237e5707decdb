/*
 * Checks local notifications from end to end. The engine queues entries with jni_AddNotification,
 * jni_FlushNotifications sets an alarm for each, and firing an alarm posts the notification. It
 * also checks that the queue is reloaded and its alarms set again after a boot broadcast, and that
 * ClearNotifications cancels them. StatusBarNotifications keeps its queue in static fields, so
 * setUp empties them before each test, and fire runs the main looper after every alarm so the
 * receiver's work is done before the asserts.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** J32 local notifications: the engine's queue, its alarms, BillingReceiver posting them, and the reload after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// the queue is static, as in a process
		StatusBarNotifications.mCurrentNotifs.clear();
		StatusBarNotifications.mCurrentAlarms.clear();
		GameLauncher.create();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void engineNotificationIsPostedWhenItsAlarmFires() {
		// The third argument is the delay in seconds: 3600 must put the alarm 3600 × 1000 ms from
		// now, with 10 s allowed for the time the test takes.
		SDLMain.jni_AddNotification("Your harvest is ready", 0, 3600, 0, 1, 0);
		SDLMain.jni_FlushNotifications();

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// RTC_WAKEUP makes the alarm fire against wall-clock time even while the device sleeps.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3600 * 1000) < 10000);
		fire(alarm);

		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Your harvest is ready", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon_notif, n.getSmallIcon().getResId());
		// The sound is set on the notification channel, built from the raw resource's
		// android.resource uri.
		assertEquals(Uri.parse("android.resource://com.elravo.mycountry2020/" + R.raw.notif_sound1), notifications.getNotificationChannel(n.getChannelId()).getSound());
		// Tapping the notification opens SDLActivity.
		assertEquals(SDLActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void switchedOffNotificationIsNotPostedEvenWithTheGameClosed() {
		// A local_notif value of 0 switches notifications off.
		SDLMain.SetSetting_Int("local_notif", "", 0);
		SDLMain.jni_AddNotification("Come back", 0, 60, 0, 0, 0);
		SDLMain.jni_FlushNotifications();
		SDLActivity.mSingleton = null; // the alarm fires in a process where the game does not run

		// The alarm is still set while notifications are off; the switch takes effect when the
		// alarm fires, and nothing is posted.
		fire(alarms.peekNextScheduledAlarm());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void rebootReloadsTheQueueAndSetsItsAlarmsAgainUntilCleared() {
		SDLMain.jni_AddNotification("Daily bonus", 0, 7200, 1, 2, 9);
		SDLMain.jni_FlushNotifications();
		// a reboot: a new process with an empty queue and no alarms
		alarms.getNextScheduledAlarm();
		StatusBarNotifications.mCurrentNotifs.clear();
		StatusBarNotifications.mCurrentAlarms.clear();
		SDLActivity.mSingleton = null;

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main looper so the boot receiver finishes before the schedule is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		// Repeat kind 1, the fourth argument, gives a daily interval: 86400 s, or 86,400,000 ms.
		assertEquals(86400 * 1000, set.get(0).getIntervalMs());
		fire(set.get(0));
		// Posted under id 9, the last argument of jni_AddNotification.
		assertEquals("Daily bonus", shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TEXT));
		notifications.cancelAll();
		// With the notification cleared, the repeating alarm fires again and posts it once more.
		fire(alarms.peekNextScheduledAlarm()); // the next day
		assertEquals("Daily bonus", shadowOf(notifications).getNotification(9).extras.getString(Notification.EXTRA_TEXT));

		StatusBarNotifications.ClearNotifications(app);
		// ClearNotifications also cancels the alarms, so the notifications do not come back.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void monthlyNotificationsRepeatEveryThirtyDays() {
		// 30 × 86400 × 1000 = 2,592,000,000, which is more than the largest int, so the 30L starts
		// the product as a long.
		long month = 30L * 86400 * 1000;
		SDLMain.jni_AddNotification("Monthly report", 0, 30 * 86400, 3, 0, 0);
		// A negative delay means the notification is already due.
		SDLMain.jni_AddNotification("Overdue report", 0, -86400, 3, 0, 0); // due a day ago: moved a month on
		SDLMain.jni_FlushNotifications();

		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		for (ScheduledAlarm alarm : set) {
			assertEquals(month, alarm.getIntervalMs());
			long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
			// Set order is not fixed, so either due time passes: the first notification is due in
			// a month, and the overdue one, moved a month on from a day ago, is due in a month
			// less a day.
			assertTrue(Math.abs(in - month) < 10000 || Math.abs(in - month + 86400 * 1000) < 10000);
		}
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Runs the main looper so the receiver has posted its notification before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
