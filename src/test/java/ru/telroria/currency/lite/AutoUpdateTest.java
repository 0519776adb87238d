/*
 * Checks the automatic daily update from boot to notification. With auto_update on but no time
 * set, a boot broadcast schedules nothing. Once auto_update_time is 9:30, a boot broadcast
 * schedules a daily repeating alarm at 9:30. Firing that alarm while the rates process runs must
 * lead to result 4 and start CurrencyAutoUpdateNotify, whose notification carries the success text
 * and the app name.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The daily alarm, set again at boot, updates the rates and posts the result as a notification. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void newProcess() {
		// Runs WidgetsTest's per-test setup before each test here.
		new WidgetsTest().newProcess();
	}

	@Test
	public void alarmSetAtBootUpdatesAndNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_update", true)
			.putBoolean("notify_autoupdate_result", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		assertNull(alarms.peekNextScheduledAlarm());

		Calendar at = Calendar.getInstance();
		// Only the hour and minute matter. The checks below read back just 9 and 30.
		at.set(2020, 0, 1, 9, 30);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("auto_update_time", at.getTimeInMillis()).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		BankStub bank = WidgetsTest.bank(tmp);
		try {
			alarm.operation.send();
			// Waits until WidgetsTest.result() reports 4. The rates process is stopped even if
			// that wait fails.
			FirstStartTest.waitFor(() -> WidgetsTest.result() == 4);
		} finally {
			bank.stop();
		}
		Intent notify = shadowOf(app).getNextStartedService();
		assertEquals(CurrencyAutoUpdateNotify.class.getName(), notify.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and started here by
		// hand.
		Robolectric.buildService(CurrencyAutoUpdateNotify.class, notify).create().startCommand(0, 1);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getAllNotifications().get(0);
		assertEquals(app.getString(R.string.toast_currency_rates_get_succesfull),
			n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
