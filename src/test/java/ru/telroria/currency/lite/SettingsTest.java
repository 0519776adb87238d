/*
 * Opens SettingsActivity from MainActivity's menu and drives preferences as a user would, by
 * tapping their rows in the ListView that shows them. Nested PreferenceScreens show their own list
 * in a dialog. Effects are checked where they land: summaries, shared preferences, the theme of a
 * new launch, AlarmManager, and the ref_currency and dynamic_currency tables. The last test covers
 * the help, about and exit menu items.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.currency.lite.FirstStartTest.count;
import static ru.telroria.currency.lite.FirstStartTest.launcher;
import static ru.telroria.currency.lite.FirstStartTest.yes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and how MainActivity reacts to them; help, about and exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Keys that the settings must declare; findPreference also searches nested screens, so a key
	 * on a sub-screen counts.
	 */
	static final String[] KEYS = {"app_theme", "tomorrow_rate", "show_today_rate", "daily_dynamic",
		"currency_rates_dynamic", "gradient_fill_diagram", "use_currency_basket", "notify_autoupdate_result",
		"auto_update", "delete_rate_dynamic_on_delete_favotite", "diagram_default_period", "usd_basket_count",
		"eur_basket_count", "auto_update_time", "delete_rate_dynamic"};

	static Intent lastStarted(Activity a) {
		// Takes the next intent started by the activity, removing it from the shadow's queue.
		return shadowOf(a).getNextStartedActivity();
	}

	static SettingsActivity openSettings(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return Device.start(lastStarted(main));
	}

	/** Taps the preference in the list showing it, as the user does. */
	static void tap(ListView list, Preference p) {
		// Matches the Preference object by identity and fails if it is not in this list, as
		// happens on a sub-screen that is not open.
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p) {
				list.performItemClick(null, i, a.getItemId(i));
				Device.idle();
				return;
			}
		fail("not listed: " + p.getKey());
	}

	static ListView nested(SettingsActivity s, int title) {
		// Finds the sub-screen by its title, opens it with a tap, and returns the list from the
		// dialog the PreferenceScreen shows.
		for (int i = 0; i < s.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			Object p = s.getPreferenceScreen().getRootAdapter().getItem(i);
			if (p instanceof PreferenceScreen && s.getString(title).equals(((PreferenceScreen) p).getTitle())) {
				tap(s.getListView(), (Preference) p);
				return ((PreferenceScreen) p).getDialog().findViewById(android.R.id.list);
			}
		}
		throw new AssertionError("no screen " + s.getString(title));
	}

	@Test
	public void summariesThemeAndBasketCount() throws Exception {
		MainActivity main = Device.start(launcher());
		SettingsActivity s = openSettings(main);
		for (String key : KEYS)
			assertNotNull(key, s.findPreference(key));
		assertEquals("Black", s.findPreference("app_theme").getSummary());
		assertEquals("Month", s.findPreference("diagram_default_period").getSummary());

		tap(s.getListView(), s.findPreference("app_theme"));
		// Position 1 in the theme list is White. The change only applies after a restart, so a
		// fresh launch is checked for AppThemeLight.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Device.idle();
		assertEquals("White", s.findPreference("app_theme").getSummary());
		assertEquals(main.getString(R.string.toast_changes_take_effect_after_restart), ShadowToast.getTextOfLatestToast());
		assertEquals(R.style.AppThemeLight, Device.start(launcher()).getThemeResId());

		EditTextPreference usd = (EditTextPreference) s.findPreference("usd_basket_count");
		assertEquals("0,55", usd.getSummary());
		// usd_basket_count sits on the basket sub-screen, so that screen must be open before its
		// row can be tapped.
		tap(nested(s, R.string.pref_currency_basket), usd);
		usd.getEditText().setText("0,6");
		yes();
		assertEquals("0,6", usd.getSummary());
		assertEquals("0,6", PreferenceManager.getDefaultSharedPreferences(s).getString("usd_basket_count", ""));
	}

	@Test
	public void autoUpdateAlarmBasketAndDeleteHistory() throws Exception {
		MainActivity main = Device.start(launcher());
		SettingsActivity s = openSettings(main);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

		// auto_update is ticked first, so that the time chosen next schedules an alarm.
		tap(s.getListView(), s.findPreference("auto_update"));
		tap(s.getListView(), s.findPreference("auto_update_time"));
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("07:30", s.findPreference("auto_update_time").getSummary());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getLong("auto_update_time", 0) != 0);
		// The alarm repeats daily at 07:30 local time and fires the auto_update_currency_rates
		// action at CurrencyWidget.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CurrencyWidget.class.getName(), fired.getComponent().getClassName());
		assertEquals("auto_update_currency_rates", fired.getAction());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals("07:30", new SimpleDateFormat("HH:mm", Locale.US).format(alarm.triggerAtTime));
		// Unticking cancels the alarm. Ticking again reschedules it, and the two times are
		// compared in whole minutes because the milliseconds may differ.
		tap(s.getListView(), s.findPreference("auto_update"));
		assertNull(alarms.getNextScheduledAlarm());
		tap(s.getListView(), s.findPreference("auto_update"));
		assertEquals(alarm.triggerAtTime / 60000, alarms.getNextScheduledAlarm().triggerAtTime / 60000);

		ListView basket = nested(s, R.string.pref_currency_basket);
		// Turning the basket on adds the R00000 row to ref_currency, and turning it off removes it
		// again.
		tap(basket, s.findPreference("use_currency_basket"));
		assertEquals(1, count("select count(*) from ref_currency where GUID=?", "R00000"));
		tap(basket, s.findPreference("use_currency_basket"));
		assertEquals(0, count("select count(*) from ref_currency where GUID=?", "R00000"));

		DatabaseAdapter db = new DatabaseAdapter(s);
		db.open();
		// History for two currencies, so the deletion must clear every row, not just one
		// currency's.
		for (String guid : new String[] {"R01235", "R01239"}) {
			ContentValues cv = new ContentValues();
			cv.put("GUID", guid);
			cv.put("date", System.currentTimeMillis());
			cv.put("currency", "90,0000");
			db.insert("dynamic_currency", null, cv);
		}
		db.close();
		tap(nested(s, R.string.pref_rate_dynamic), s.findPreference("delete_rate_dynamic"));
		yes();
		assertEquals(0, count("select count(*) from dynamic_currency"));
	}

	@Test
	public void helpAboutAndExit() throws Exception {
		MainActivity main = Device.start(launcher());
		shadowOf(main).clickMenuItem(R.id.action_help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.action_help), shadowOf(help).getTitle().toString());
		// Answering yes on help opens the store page for this package.
		yes();
		assertEquals("market://details?id=ru.telroria.currency.lite",
			lastStarted(main).getDataString());

		shadowOf(main).clickMenuItem(R.id.action_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.text_about), shadowOf(about).getMessage().toString());

		shadowOf(main).clickMenuItem(R.id.action_exit);
		assertEquals(main.getString(R.string.question_exit_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming exit finishes MainActivity.
		yes();
		assertTrue(main.isFinishing());
	}
}
