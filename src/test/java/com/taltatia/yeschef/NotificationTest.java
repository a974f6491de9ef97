/*
 * Robolectric tests that push GCM and ADM broadcasts and local notification alarms through the
 * app's receivers and services, then check what the shadow NotificationManager recorded. The gcm
 * and adm helpers send a broadcast and idle the main looper so the receiver runs and starts a
 * service. They then build that service by hand and run it. All tests read results from the shared
 * notifications shadow, and the ADM test also reads log lines through Game.logs.
 */
package com.taltatia.yeschef;

import static com.taltatia.yeschef.Game.logs;
import static com.taltatia.yeschef.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's NotificationManager, which keeps every posted notification by id so
	 * tests can count and read them.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * String.valueOf turns an absent extra into the text "null", so assertions compare strings
	 * rather than checking for null.
	 */
	private static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** Sends a GCM broadcast to the manifest's receiver and runs the service it starts. */
	private void gcm(Intent message) {
		// The action and the package category are what the manifest's GCM receiver matches on. An
		// ordered broadcast is used rather than a plain one.
		app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
		// The broadcast reaches the receiver only when the main looper runs, so the started
		// service is not queued before this line.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		// Calling onHandleIntent directly runs the handling synchronously on the test thread, so
		// the assertions that follow see its result at once.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// Handling a message must release the wake lock the receiver took.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Sends an ADM broadcast to the manifest's receiver and runs the handler service it starts. */
	private void adm(Intent message) {
		app.sendBroadcast(message.addCategory(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		// startCommand hands the intent to the IntentService's worker, so callers poll with
		// waitFor instead of asserting at once.
		Robolectric.buildService(SampleADMMessageHandler.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void gcmMessageIsShownOpeningTheGame() {
		gcm(new Intent().putExtra("payload", "Soup's on").putExtra("p", "12"));
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Yes Chef!", text(shown, Notification.EXTRA_TITLE));
		assertEquals("Soup's on", text(shown, Notification.EXTRA_TEXT));
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MandreelChankaActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("12", opens.getStringExtra("p"));
	}

	@Test
	public void gcmErrorsAndDeletionsShowAReportOtherTypesNothing() {
		gcm(new Intent().putExtra("message_type", "send_error"));
		// Reports are posted under id 1, so each later report replaces the earlier one. The final
		// size of 1 therefore shows that type "other" posted nothing.
		assertEquals("GCM Notification", text(notifications.getNotification(1), Notification.EXTRA_TITLE));
		assertTrue(text(notifications.getNotification(1), Notification.EXTRA_TEXT).startsWith("Send error: "));
		gcm(new Intent().putExtra("message_type", "deleted_messages"));
		assertTrue(text(notifications.getNotification(1), Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
		gcm(new Intent().putExtra("message_type", "other"));
		assertEquals(1, notifications.size());
	}

	@Test
	public void notificationTextFollowsTheExtras() throws Exception {
		Set<String> texts = new HashSet<String>();
		for (Intent extras : new Intent[] { new Intent().putExtra("PayLoad", "Upper"), new Intent().putExtra("payload", ""),
				new Intent().putExtra("payload", (String) null) }) {
			GcmIntentService.displayNotification(extras, app);
			Thread.sleep(2);
		}
		for (Notification shown : notifications.getAllNotifications()) {
			texts.add(text(shown, Notification.EXTRA_TEXT));
		}
		// A set is compared, so only the three distinct texts matter and not which notification
		// produced which text.
		assertEquals(new HashSet<String>(Arrays.asList("Upper", "null", "no key=msg has been provided.")), texts);
	}

	@Test
	public void localNotificationsAlarmShowAndCancel() {
		Game.start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		LocalNotificationSender.ScheduleLocalNotification("Bake", "o", 60, 0);
		LocalNotificationSender.ScheduleLocalNotification("Daily", "o", 60, 3600);
		// A second "Daily" schedule replaces the first rather than adding an alarm, which leaves
		// two: Bake and Daily.
		LocalNotificationSender.ScheduleLocalNotification("Daily", "o", 90, 3600);
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Each schedule delays at least 60 s, so every trigger lies more than 55 s after now.
			// The 5 s gap covers the time spent by the test.
			assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 55000);
			alarms.fireAlarm(alarm);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(2, notifications.size());
		assertEquals("Daily", text(notifications.getNotification(1), Notification.EXTRA_TEXT));
		// The Daily notification shows a count of 1 after its first firing.
		assertEquals(1, notifications.getNotification(1).number);

		// The repeat interval of 3600 s becomes 3600000 ms, which picks out the Daily alarm.
		// Firing it again updates id 1 in place: the size stays 2 and the count becomes 2.
		alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> alarm.getIntervalMs() == 3600000L).findFirst().get());
		ShadowLooper.idleMainLooper();
		assertEquals(2, notifications.size());
		assertEquals(2, notifications.getNotification(1).number);

		LocalNotificationSender.CancelAllNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Cancelling resets the shared counter along with removing the alarms.
		assertEquals(0, GcmIntentService.notificationCounter);
	}

	@Test
	public void admMessageIsShownAndRegistrationHandedOn() {
		adm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("PAYLOAD", "Order up"));
		waitFor(() -> notifications.size() == 1);
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Order up", shown.tickerText.toString());
		assertEquals("Otherlevels", text(shown, Notification.EXTRA_TITLE));
		assertEquals(MandreelChankaActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		adm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("other", "x"));
		waitFor(() -> notifications.size() == 2);
		adm(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "amzn1.token"));
		adm(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		adm(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("unregistered", "amzn1.token"));
		// The unregistration broadcast is sent last, so waiting for its log line leaves time for
		// the earlier registration messages to be handled.
		waitFor(() -> logs("ADMSampleMessenger").stream().anyMatch(msg -> msg.endsWith("onUnregistered")));
		assertEquals("device token: amzn1.token", logs("MandreelChankaActivity").get(0));
		assertTrue(logs("ADMSampleMessenger").stream().anyMatch(msg -> msg.endsWith("onRegistrationError SERVICE_NOT_AVAILABLE")));
		// The message without a PAYLOAD extra still posts a notification, and its ticker reads
		// "null".
		assertTrue(notifications.getAllNotifications().stream().anyMatch(n -> "null".equals(n.tickerText.toString())));
	}
}
