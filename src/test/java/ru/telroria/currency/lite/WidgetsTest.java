/*
 * Places each widget provider through ShadowAppWidgetManager, runs its configure activity with the
 * widget id as a home screen would, and reads texts from the view the shadow keeps for that id.
 * Rates change only through the provider's own click, with a BankStub serving today's USD at
 * 79,8640 and EUR at 92,5674. Because that click works in the background, tests wait with
 * FirstStartTest.waitFor until "update_result" reaches 4, or 1 for a failed update. Some tests
 * first launch the main activity so the reference is loaded; the favourites-list test instead
 * relies on its settings activity to load it into an empty database. The @Before method clears the
 * providers' static dbHelper fields before each test.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.currency.lite.FirstStartTest.waitFor;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The widgets as a home screen places, configures and taps them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * A fresh folder per test; since bank() always creates "rates.txt" in it, tapToUpdate can run
	 * only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String TODAY = DateAdapter.GetCurrentDateInFormat();

	/**
	 * Each test plays a new process: the providers' shared adapters, made once a process, would
	 * still open an earlier test's database.
	 */
	@Before
	public void newProcess() {
		// Clearing all four static fields makes each provider open a new adapter on this test's
		// database.
		CurrencyWidget.dbHelper = CurrencyWidget1x1.dbHelper = CurrencyWidget2x1.dbHelper = CurrencyWidgetFavList.dbHelper = null;
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager home() {
		return shadowOf(AppWidgetManager.getInstance(ctx()));
	}

	/** The stand-in serving today's USD and EUR rates. */
	static BankStub bank(TemporaryFolder tmp) throws Exception {
		File f = tmp.newFile("rates.txt");
		// These two values are what the widgets are expected to show after an update.
		Files.write(f.toPath(), (TODAY + ";R01235;840;USD;1;Доллар США;79,8640\n"
			+ TODAY + ";R01239;978;EUR;1;Евро;92,5674\n").getBytes(StandardCharsets.UTF_8));
		return BankStub.start(f);
	}

	/** The home screen starts the provider's configure activity for the widget id. */
	static <T extends Activity> T configure(Class<T> cls, int id) throws Exception {
		// The class is set explicitly on the configure intent, so the activity under test is
		// started without resolving the intent.
		return Device.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx(), cls)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/**
	 * Selects the last item whose GUID matches. If none matches, the selection stays as it was and
	 * no error is raised, so a wrong GUID only shows up in later assertions.
	 */
	static void pick(Activity a, int spinner, String guid) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (guid.equals(((Map<?, ?>) s.getItemAtPosition(i)).get("GUID")))
				s.setSelection(i);
	}

	/**
	 * The view the shadow holds for the id; it reflects the provider's latest updateAppWidget, so
	 * texts read after an update are current.
	 */
	static View widget(int id) {
		return home().getViewFor(id);
	}

	static String text(int id, int view) {
		return ((TextView) widget(id).findViewById(view)).getText().toString();
	}

	/**
	 * Gives -1 until some update stores a result. Robolectric resets shared preferences between
	 * tests, so tapToUpdate's wait cannot be met by an earlier test's 4.
	 */
	static int result() {
		return ctx().getSharedPreferences("currency_pref", 0).getInt("update_result", -1);
	}

	/** All rates of the reference stored under today's date, as an update for today leaves them. */
	static void ratesForToday() throws Exception {
		// Launching the main activity fills the reference. The update below has no where clause,
		// so it sets the date of every date_currency row to today and leaves the rates themselves
		// as the reference holds them (for example 40,9000 for R01239).
		Device.start(FirstStartTest.launcher());
		DatabaseAdapter db = new DatabaseAdapter(ctx());
		db.open();
		ContentValues cv = new ContentValues();
		cv.put("date", TODAY);
		db.update("date_currency", cv, null, null);
		db.close();
	}

	@Test
	public void currencyWidgetConfiguredThenUpdatedByTapAndShowsTheError() throws Exception {
		int id = home().createWidget(CurrencyWidget.class, R.layout.widget_layout);
		WidgetSettingsActivity settings = configure(WidgetSettingsActivity.class, id);
		// No launcher was started in this test, so these rows come from the settings activity
		// loading the reference.
		assertTrue(FirstStartTest.count("select count(*) from ref_currency") > 30);
		pick(settings, R.id.spinner1, "R01235");
		settings.findViewById(R.id.button1).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("USD", text(id, R.id.textView1));
		// Before any update the rate shows dashes instead of a number.
		assertEquals("------", text(id, R.id.textView2));
		// Tapping the char code reopens the settings for this widget; the reopened spinner must
		// preselect the chosen currency.
		widget(id).findViewById(R.id.textView1).performClick();
		// Robolectric records every start in one list, for-result or not; taken off here so no settle runs it.
		Activity again = Device.start(shadowOf(settings).getNextStartedActivityForResult().intent);
		assertEquals("R01235", ((Map<?, ?>) ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItem()).get("GUID"));

		tapToUpdate(tmp, id, R.id.textView2);
		assertEquals("79,8640", text(id, R.id.textView2));
		assertEquals(TODAY, text(id, R.id.textView3));

		// The server is stopped now, so this tap leads to result 1. The wait ends when the result
		// changes from 4 to 1; tapping FrameLayout3 then shows the stored description.
		widget(id).findViewById(R.id.textView2).performClick();
		waitFor(() -> result() == 1);
		widget(id).findViewById(R.id.FrameLayout3).performClick();
		Device.idle();
		assertEquals(ctx().getString(R.string.toast_update_result_description) + ": "
			+ ctx().getString(R.string.toast_no_reply_from_server), ShadowToast.getTextOfLatestToast());
	}

	/** The widget's update stores the change from yesterday's rate; tomorrow's rate less its change is today's. */
	@Test
	public void currencyWidgetStoresExactChangeAndShowsTodaysRate() throws Exception {
		Device.start(FirstStartTest.launcher());
		// Yesterday's USD rate is 79,7540, so the change after the update should be 79,8640 −
		// 79,7540 = +0,1100, rounded to four places.
		MainPagesTest.exec("update date_currency set date=?, currency=? where GUID=?",
			DateAdapter.GetYesterdayDateInFormat(), "79,7540", "R01235");
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("daily_dynamic", true).commit();
		int id = home().createWidget(CurrencyWidget.class, R.layout.widget_layout);
		Activity settings = configure(WidgetSettingsActivity.class, id);
		pick(settings, R.id.spinner1, "R01235");
		settings.findViewById(R.id.button1).performClick();
		tapToUpdate(tmp, id, R.id.textView2);
		assertEquals("+0,1100", UpdateRatesTest.rate("R01235")[3]);

		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("tomorrow_rate", true).commit();
		// The row is now dated tomorrow at 92,5674 with a change of +0,1674. RefreshWidgets
		// redraws with no network call and shows 92,5674 − 0,1674 = 92,4000 as today's rate.
		MainPagesTest.exec("update date_currency set date=?, currency=?, daily_dynamic=? where GUID=?",
			DateAdapter.GetTomorrowDateInFormat(), "92,5674", "+0,1674", "R01235");
		CurrencyWidget.RefreshWidgets(ctx());
		assertEquals("92,4000", text(id, R.id.textView2));
	}

	/** Taps the rate with the stand-in up: the provider's own update task redraws the widget. */
	static void tapToUpdate(TemporaryFolder tmp, int id, int view) throws Exception {
		BankStub bank = bank(tmp);
		try {
			widget(id).findViewById(view).performClick();
			// Clicking the rate starts the update in the background, so the result is polled
			// rather than read once.
			waitFor(() -> result() == 4);
		} finally {
			bank.stop();
		}
	}

	static int flag(int id, int view) {
		// The resource id that the ImageView's drawable was created from, compared with the flag
		// drawables.
		return shadowOf(((ImageView) widget(id).findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void smallWidgetShowsTheFlagAndRate() throws Exception {
		ratesForToday();
		int id = home().createWidget(CurrencyWidget1x1.class, R.layout.widget1x1_layout);
		Activity settings = configure(Widget1x1SettingsActivity.class, id);
		pick(settings, R.id.spinner1, "R01239");
		settings.findViewById(R.id.button1).performClick();
		assertEquals(R.drawable.eur, flag(id, R.id.imageView1));
		// Before the update the widget shows the reference rate for R01239 under today's date,
		// which ratesForToday set.
		assertEquals("40,9000", text(id, R.id.textView2));
		assertEquals(TODAY, text(id, R.id.textView3));
		tapToUpdate(tmp, id, R.id.textView2);
		assertEquals("92,5674", text(id, R.id.textView2));
	}

	@Test
	public void twoCurrencyWidgetShowsBothRates() throws Exception {
		ratesForToday();
		int id = home().createWidget(CurrencyWidget2x1.class, R.layout.widget2x1_layout);
		Activity settings = configure(Widget2x1SettingsActivity.class, id);
		pick(settings, R.id.spinner1, "R01235");
		pick(settings, R.id.spinner2, "R01239");
		settings.findViewById(R.id.button1).performClick();
		assertEquals(R.drawable.usd, flag(id, R.id.imageView1));
		assertEquals(R.drawable.eur, flag(id, R.id.imageView3));
		assertEquals("31,3000", text(id, R.id.textView2));
		assertEquals("40,9000", text(id, R.id.textView4));
		// Tapping the second rate updates both currencies of the widget.
		tapToUpdate(tmp, id, R.id.textView4);
		assertEquals("79,8640", text(id, R.id.textView2));
		assertEquals("92,5674", text(id, R.id.textView4));
	}

	/** On an empty database the list widget's settings load the reference first. */
	@Test
	public void favouritesListWidgetRowsComeFromTheService() throws Exception {
		int id = home().createWidget(CurrencyWidgetFavList.class, R.layout.widget_favlist_layout);
		Activity settings = configure(WidgetFavListSettingsActivity.class, id);
		((CheckBox) settings.findViewById(R.id.checkBox1)).setChecked(true);
		settings.findViewById(R.id.button1).performClick();
		assertTrue(ctx().getSharedPreferences("widget_pref", 0).getBoolean("show_border" + id, false));
		assertTrue(text(id, R.id.textView2).startsWith(TODAY));
		DatabaseAdapter db = new DatabaseAdapter(ctx());
		db.open();
		// The favourites are added after the configure step, so only the update and the factory's
		// reload put them into the list.
		for (String guid : new String[] {"R01235", "R01239"}) {
			ContentValues cv = new ContentValues();
			cv.put("GUID", guid);
			db.insert("favorite_currency", null, cv);
		}
		db.close();
		tapToUpdate(tmp, id, R.id.textView2);

		// Builds RemoteViewService directly with this widget's id. onCreate and then
		// onDataSetChanged have to run before getCount, as the widget host would call them.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(RemoteViewService.class).create().get()
			.onGetViewFactory(new Intent(ctx(), RemoteViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		// RemoteViews.apply inflates a real view so its texts can be read; EUR is expected at row
		// 0 and USD at row 1.
		View euro = rows.getViewAt(0).apply(ctx(), null);
		assertEquals("1 EUR", ((TextView) euro.findViewById(R.id.textView1)).getText().toString());
		assertEquals("92,5674", ((TextView) euro.findViewById(R.id.textListView1)).getText().toString());
		View dollar = rows.getViewAt(1).apply(ctx(), null);
		// The name shown is "US Dollar", not the Russian name the bank served, so the list takes
		// names from the reference and not from the update.
		assertEquals("US Dollar", ((TextView) dollar.findViewById(R.id.textView2)).getText().toString());
		assertEquals("79,8640", ((TextView) dollar.findViewById(R.id.textListView1)).getText().toString());
		assertEquals(TODAY, ((TextView) dollar.findViewById(R.id.textView3)).getText().toString());
	}
}
