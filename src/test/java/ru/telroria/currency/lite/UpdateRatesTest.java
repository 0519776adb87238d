/*
 * Drives MainActivity's rate update under Robolectric against a BankStub that serves a temporary
 * data file, then checks what the update left behind: the "currency_pref" result and description,
 * the date_currency rows and the rows of the all-rates page. bank() writes the file and starts the
 * server, update() runs the menu-and-confirm path, rate() reads one stored row straight from the
 * database, and allRates() reads the adapter of a chosen page. Every test stops the server in a
 * finally block, and the last test relies on that: its final update runs with nothing listening
 * and must yield result 1.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rates updated from the bank's stand-in through the menu, listed, and the result shown. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRatesTest {

	/**
	 * TemporaryFolder gives each test a fresh directory, so bank() can always use the fixed name
	 * "rates.txt"; newFile throws if that file already exists, so bank() runs at most once per
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built with DateAdapter's own format, so the dates written into the data file and the dates
	 * expected back from the database are the same strings.
	 */
	static final String TODAY = DateAdapter.GetCurrentDateInFormat();
	static final String YESTERDAY = DateAdapter.GetYesterdayDateInFormat();

	/** Starts the stand-in on USD and EUR rates: {date, usd, eur} per day. */
	BankStub bank(String[]... days) throws Exception {
		// Each day adds two lines, USD then EUR, with the fields in the order
		// date;ID;NumCode;CharCode;Nominal;Name;Value; for example, {TODAY, "80,1234", "90,5000"}
		// gives a USD line ending in 80,1234 and an EUR line ending in 90,5000.
		StringBuilder sb = new StringBuilder();
		for (String[] d : days)
			sb.append(d[0]).append(";R01235;840;USD;1;Доллар США;").append(d[1]).append('\n')
				.append(d[0]).append(";R01239;978;EUR;1;Евро;").append(d[2]).append('\n');
		File f = tmp.newFile("rates.txt");
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return BankStub.start(f);
	}

	/**
	 * Takes the latest alert dialog to be the confirmation that this menu item opened, presses its
	 * positive button, and calls Device.settle before returning, so the caller's assertions come
	 * after it.
	 */
	static void update(MainActivity main) throws Exception {
		shadowOf(main).clickMenuItem(R.id.action_update_currency);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(main);
	}

	/**
	 * Returns {date, real_date, currency, daily_dynamic} of the first row for the GUID, or null
	 * when there is none. It opens its own adapter on the application context, so it needs no
	 * activity. In the last test, TODAY, YESTERDAY, "79,0000" means the row is filed under today
	 * while the bank's own date was yesterday.
	 */
	static String[] rate(String guid) {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.query("date_currency", new String[] {"date", "real_date", "currency", "daily_dynamic"},
			"GUID=?", new String[] {guid}, null, null, null);
		String[] r = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
		c.close();
		db.close();
		return r;
	}

	/** The all-rates page's rows (page 1 without favourites, page 3 with), char code -> rate. */
	static Map<String, Object> allRates(MainActivity main, int page) {
		// Without smooth scrolling the page changes at once. The adapter is then read from the
		// static MainActivity.currency_list_view, so the helper relies on the page change having
		// pointed that field at the new page's list.
		main.mViewPager.setCurrentItem(page, false);
		Device.idle();
		ListAdapter a = MainActivity.currency_list_view.getAdapter();
		Map<String, Object> rows = new HashMap<>();
		for (int i = 0; i < a.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) a.getItem(i);
			// Keyed by char code, so a duplicate code would overwrite an earlier row, and size()
			// counts distinct codes.
			rows.put((String) row.get("char_code"), row.get("currency"));
		}
		return rows;
	}

	/** Before any update the all-rates page offers one; tapping it updates, and the page lists the rates. */
	@Test
	public void updateStoresRatesForTheDateAndListsThem() throws Exception {
		MainActivity main = Device.start(FirstStartTest.launcher());
		ListView list = (ListView) main.findViewById(R.id.listView1);
		// Before any update the list holds a single placeholder row that asks for an update.
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> empty = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(main.getString(R.string.title_currency_rates_not_update), empty.get("name_shown_currency"));
		assertEquals(main.getString(R.string.action_press_to_update), empty.get("name"));

		BankStub bank = bank(new String[] {YESTERDAY, "79,0000", "91,0000"}, new String[] {TODAY, "80,1234", "90,5000"});
		try {
			// Tapping the placeholder row starts the update itself, with no menu or dialog.
			list.performItemClick(list.getChildAt(0), 0, 0);
			Device.settle(main);
		} finally {
			bank.stop();
		}
		SharedPreferences sp = main.getSharedPreferences("currency_pref", 0);
		// 4 is the code these tests treat as a full success; 5, 6 and 1 appear in the last test.
		assertEquals(4, sp.getInt("update_result", -1));
		String done = main.getString(R.string.toast_currency_rates_get_succesfull);
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		assertEquals(done, sp.getString("update_result_description", null));
		assertTrue(sp.getString("update_date", "").startsWith(TODAY + " "));
		// R01000 is filed under today at "1,0000". subList(0, 3) leaves out daily_dynamic, which
		// this test does not switch on.
		assertEquals(Arrays.asList(TODAY, TODAY, "1,0000"), Arrays.asList(rate("R01000")).subList(0, 3));

		Map<String, Object> rows = allRates(main, 0);
		// Without favourites, page 0 lists only USD, EUR and R01000's RUB row; yesterday's rates
		// do not show up.
		assertEquals(3, rows.size());
		assertEquals("80,1234", rows.get("USD"));
		assertEquals("90,5000", rows.get("EUR"));
		assertEquals("1,0000", rows.get("RUB"));

		// The stored description of the last update.
		shadowOf(main).clickMenuItem(R.id.action_update_result_description);
		// The description toast is the label, then ": ", then the stored
		// update_result_description.
		assertEquals(main.getString(R.string.toast_update_result_description) + ": " + done,
			ShadowToast.getTextOfLatestToast());
	}

	/** Daily changes from the day before, the currency basket, and a favourite's history. */
	@Test
	public void updateWithDailyDynamicBasketAndHistory() throws Exception {
		MainActivity main = Device.start(FirstStartTest.launcher());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		prefs.edit().putBoolean("daily_dynamic", true).putBoolean("currency_rates_dynamic", true).commit();
		prefs.edit().putBoolean("use_currency_basket", true).commit();
		Device.idle();
		DatabaseAdapter db = new DatabaseAdapter(main);
		db.open();
		ContentValues cv = new ContentValues();
		cv.put("GUID", "R01235");
		// A favourite makes the update keep USD's history in dynamic_currency, and it moves the
		// all-rates page to index 2.
		db.insert("favorite_currency", null, cv);
		db.close();

		BankStub bank = bank(new String[] {YESTERDAY, "79,7500", "90,5000"}, new String[] {TODAY, "80,0000", "90,0000"});
		try {
			update(main);
		} finally {
			bank.stop();
		}
		assertEquals(4, main.getSharedPreferences("currency_pref", 0).getInt("update_result", -1));
		// Each change is today's rate minus yesterday's, signed and given to four places: 80,0000
		// − 79,7500 = +0,2500 and 90,0000 − 90,5000 = −0,5000.
		assertEquals("+0,2500", rate("R01235")[3]);
		assertEquals("-0,5000", rate("R01239")[3]);
		String[] basket = rate("R00000");
		assertNotNull(basket);
		// The basket row R00000 is 0.55 × USD + 0.45 × EUR = 44 + 40.5 = 84.5; the stored value
		// uses a decimal comma, so it is converted before parsing.
		assertEquals(0.55 * 80 + 0.45 * 90, Double.parseDouble(basket[2].replace(",", ".")), 0.001);
		assertEquals(1, FirstStartTest.count("select count(*) from dynamic_currency where GUID=? and currency=?",
			"R01235", "80,0000"));
		Map<String, Object> rows = allRates(main, 2);
		// Four rows: USD, EUR, RUB and the basket under char code BCB.
		assertEquals(4, rows.size());
		assertEquals(basket[2], rows.get("BCB"));
	}

	/** The bank has only earlier rates (5), not tomorrow's (6); then it is down (1). */
	@Test
	public void earlierRatesNoTomorrowRatesThenNoReply() throws Exception {
		MainActivity main = Device.start(FirstStartTest.launcher());
		SharedPreferences sp = main.getSharedPreferences("currency_pref", 0);
		BankStub bank = bank(new String[] {YESTERDAY, "79,0000", "91,0000"});
		try {
			update(main);
			assertEquals(5, sp.getInt("update_result", -1));
			assertEquals(main.getString(R.string.toast_currency_rates_get_another_date), ShadowToast.getTextOfLatestToast());
			// With only yesterday's rates on offer, the update gives result 5 and files them under
			// today, keeping yesterday as real_date.
			assertEquals(Arrays.asList(TODAY, YESTERDAY, "79,0000"), Arrays.asList(rate("R01235")).subList(0, 3));

			// Asked for tomorrow's rates, the bank has none yet: stored under today.
			PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("tomorrow_rate", true).commit();
			update(main);
			// Result 6 means tomorrow was asked for and not found; the rows stay under today's
			// date.
			assertEquals(6, sp.getInt("update_result", -1));
			assertEquals(TODAY, rate("R01239")[0]);
		} finally {
			bank.stop();
		}
		// The server is stopped by now, so this update gets no reply.
		update(main);
		assertEquals(1, sp.getInt("update_result", -1));
		String none = main.getString(R.string.toast_no_reply_from_server);
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		assertEquals(none, sp.getString("update_result_description", null));
	}
}
