/*
 * Tests the pages of MainActivity (rates, converter, favourites and reference) against rates
 * written straight into the database. startWithRates launches once so the first start fills the
 * reference, rewrites three date_currency rows to today, adds favourites, then launches again so
 * the pages load that state. page switches the ViewPager and finds the list inside that page's
 * fragment. menu imitates a context menu pick. row and value read the maps behind each list by
 * char_code.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.currency.lite.FirstStartTest.count;
import static ru.telroria.currency.lite.FirstStartTest.launcher;
import static ru.telroria.currency.lite.FirstStartTest.yes;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The pages of MainActivity over rates stored for today, as an update stores them. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {

	/**
	 * Computed once when the class loads, and used both to store rates and to find spinner rows,
	 * so both sides use the same day.
	 */
	static final String TODAY = DateAdapter.GetCurrentDateInFormat();

	/** Runs sql with args on the app's database. */
	static void exec(String sql, Object... args) {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Each call opens a fresh writable handle through DatabaseHelper and closes it after the
		// one statement.
		db.getWritableDatabase().execSQL(sql, args);
		db.close();
	}

	/** First start, then USD, EUR and JPY (nominal 100) rated today, and the favourites given. */
	static MainActivity startWithRates(String... favourites) throws Exception {
		Device.start(launcher());
		// Rates are stored as text with a decimal comma; the assertions later compare them as
		// 90.5, 98.25 and 60.1.
		String[][] rates = { { "R01235", "90,5000" }, { "R01239", "98,2500" }, { "R01820", "60,1000" } };
		for (String[] r : rates)
			exec("update date_currency set date=?, real_date=?, currency=? where GUID=?", TODAY, TODAY, r[1], r[0]);
		for (String guid : favourites)
			exec("insert into favorite_currency (GUID) values (?)", guid);
		// The second launch reloads the pages from the rewritten rows, and the returned activity
		// is the one the tests drive.
		return Device.start(launcher());
	}

	static ListView page(MainActivity main, int page, int listId) {
		// Passing false switches without smooth scrolling; the idle lets the fragment create its
		// view before the lookup.
		main.mViewPager.setCurrentItem(page, false);
		Device.idle();
		// The tag "android:switcher:<pager id>:<position>" is the one FragmentPagerAdapter gives
		// its fragments, so this finds the page's fragment without holding a reference to it.
		return (ListView) main.getSupportFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(listId);
	}

	/**
	 * Matches on the char_code key of each row map; a missing code fails the test with that code
	 * as the message.
	 */
	static int row(ListView list, String charCode) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (charCode.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("char_code")))
				return i;
		throw new AssertionError(charCode);
	}

	/** Picks a context menu item on a list row, as the system hands it to the activity. */
	static void menu(MainActivity main, ListView list, int itemId, int pos) {
		// The position is used as both position and id, and getMenuInfo is overridden so the
		// activity receives the row the way a real context menu supplies it.
		final ContextMenuInfo info = new AdapterContextMenuInfo(list, pos, pos);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String toast(MainActivity main, String name, int res) {
		// The expected toast text is the currency name, a spaced hyphen, then the message string.
		return name + " - " + main.getString(res);
	}

	static void history(String guid, long daysAgo, String rate) {
		// Rows are dated at the beginning of the day daysAgo days before now, so 0 gives today.
		exec("insert into dynamic_currency (GUID, date, currency) values (?, ?, ?)", guid,
			DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), -daysAgo)), rate);
	}

	@Test
	public void tappingRowsOpensDetailsWithChartWhenHistoryIsStored() throws Exception {
		MainActivity first = Device.start(launcher());
		// A fresh start has no rates for today, so the first row is a placeholder, and tapping it
		// must start the update task for today's date.
		ListView empty = page(first, 0, R.id.listView1);
		empty.performItemClick(null, 0, 0);
		Intent update = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals("ru.telroria.currency.lite.task", update.getAction());
		assertEquals(TODAY, update.getStringExtra("sel_date"));
		// That row is no currency: a long press offers no context menu.
		assertFalse(empty.getChildAt(0).performLongClick());

		MainActivity main = startWithRates();
		// Two history rows give USD a chart while EUR has none, so EUR's details show no diagram
		// and USD's do.
		history("R01235", 2, "89,9000");
		history("R01235", 0, "90,5000");
		ListView rates = page(main, 0, R.id.listView1);
		// Row 0 is now a currency, so the long press is consumed.
		assertTrue(rates.getChildAt(0).performLongClick());
		rates.performItemClick(null, row(rates, "EUR"), 0);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(details).getMessage().toString();
		// The details message must contain the GUID, the numeric code, the char code, the English
		// name and today's rate line.
		for (String part : new String[] { "R01239", "978", "EUR", "Euro", TODAY + ": 98,2500" })
			assertTrue(text, text.contains(part));
		assertNull(details.findViewById(R.id.diagramInDetail));

		rates.performItemClick(null, row(rates, "USD"), 0);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.diagramInDetail));
		assertEquals(main.getString(R.string.toast_press_on_diagram_to_expand), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesAreAddedRemovedAndCleared() throws Exception {
		MainActivity main = startWithRates();
		ListView rates = page(main, 0, R.id.listView1);
		// Item id 1 on the rates page adds the row to favourites; repeating it must be refused
		// with the already-in-favourites toast.
		menu(main, rates, 1, row(rates, "USD"));
		assertEquals(toast(main, "US Dollar", R.string.toast_added_to_favorites), ShadowToast.getTextOfLatestToast());
		menu(main, rates, 1, row(rates, "USD"));
		assertEquals(toast(main, "US Dollar", R.string.toast_currency_already_in_favorites),
			ShadowToast.getTextOfLatestToast());

		// The basket setting is switched on before the reference page is shown, and BCB is then
		// looked up there.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("use_currency_basket", true).commit();
		ListView reference = page(main, 3, R.id.listView3);
		// Item id 4 adds from the reference page; BCB gets a different toast string from EUR.
		menu(main, reference, 4, row(reference, "BCB"));
		assertEquals(toast(main, "Bi currency basket", R.string.toast_added_to_favorites_wo_curse),
			ShadowToast.getTextOfLatestToast());
		menu(main, reference, 4, row(reference, "EUR"));
		assertEquals(toast(main, "Euro", R.string.toast_added_to_favorites), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("select count(*) from favorite_currency"));

		// With favourites stored, the relaunch puts the favourites page first, so section 4's
		// title is at index 0.
		main = Device.start(launcher());
		assertEquals(main.getString(R.string.title_section4), main.mViewPager.getAdapter().getPageTitle(0));
		ListView favourites = page(main, 0, R.id.listView2);
		assertEquals(2, favourites.getAdapter().getCount());
		// A USD history row dated yesterday. Removing USD from favourites (item 2, confirmed) must
		// delete that row too.
		history("R01235", 1, "90,1000");
		menu(main, favourites, 2, row(favourites, "USD"));
		yes();
		assertEquals(toast(main, "US Dollar", R.string.toast_deleted_from_favorites), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("select count(*) from dynamic_currency"));
		assertEquals(1, favourites.getAdapter().getCount());

		// Item 3 clears all favourites after confirmation; position 0 only anchors the menu.
		menu(main, favourites, 3, 0);
		yes();
		assertEquals(0, count("select count(*) from favorite_currency"));
		assertEquals(0, favourites.getAdapter().getCount());
	}

	@Test
	public void converterCalculatesSwapsAndFillsFavouritesList() throws Exception {
		// EUR and JPY are favourites, so the converter's list shows them.
		MainActivity main = startWithRates("R01239", "R01820");
		ListView list = page(main, 1, R.id.listView4);
		View root = (View) list.getParent();
		Spinner from = (Spinner) root.findViewById(R.id.spinner2);
		Spinner to = (Spinner) root.findViewById(R.id.spinner3);
		EditText amount = (EditText) root.findViewById(R.id.editText3);
		EditText result = (EditText) root.findViewById(R.id.editText1);
		// Spinner rows are matched on both char_code and today's date, since rows for other dates
		// can share a char code.
		from.setSelection(spinnerRow(from, "USD"));
		to.setSelection(spinnerRow(to, "EUR"));
		Device.idle();

		amount.setText("100");
		root.findViewById(R.id.button1).performClick();
		// 100 USD at 90.5 into EUR at 98.25 gives 9050 / 98.25 ≈ 92.112. JPY is quoted per 100
		// units, so one yen is 0.601 and 9050 / 0.601 ≈ 15058.2.
		assertEquals(90.5 * 100 / 98.25, Double.parseDouble(result.getText().toString()), 0.001);
		assertEquals(90.5 * 100 / (60.1 / 100), value(list, "JPY"), 0.1);
		assertEquals(90.5 * 100 / 98.25, value(list, "EUR"), 0.001);
		// Adding a favourite rebuilds the list with the amount typed.
		ListView rates = page(main, 2, R.id.listView1);
		menu(main, rates, 1, row(rates, "USD"));
		assertEquals(90.5 * 100 / 98.25, value(list, "EUR"), 0.001);

		// button2 swaps the spinners, and the new from currency resets the amount to 1, so the
		// result is 98.25 / 90.5 ≈ 1.0856.
		root.findViewById(R.id.button2).performClick();
		assertEquals("EUR", ((Map<?, ?>) from.getSelectedItem()).get("char_code"));
		assertEquals("USD", ((Map<?, ?>) to.getSelectedItem()).get("char_code"));
		// picking a currency to convert from sets the amount to its nominal
		assertEquals("1", amount.getText().toString());
		assertEquals(98.25 / 90.5, Double.parseDouble(result.getText().toString()), 0.001);

		// An empty amount converts as zero, both in the result field and in the list.
		amount.setText("");
		root.findViewById(R.id.button1).performClick();
		assertEquals(0.0, Double.parseDouble(result.getText().toString()), 0);
		assertEquals(0.0, value(list, "JPY"), 0);
	}

	static int spinnerRow(Spinner s, String charCode) {
		for (int i = 0; i < s.getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) s.getItemAtPosition(i);
			if (charCode.equals(m.get("char_code")) && TODAY.equals(m.get("date")))
				return i;
		}
		throw new AssertionError(charCode);
	}

	static double value(ListView list, String charCode) {
		// The list holds each converted amount as text under "currency", which is parsed back
		// here.
		return Double.parseDouble(((Map<?, ?>) list.getAdapter().getItem(row(list, charCode))).get("currency").toString());
	}

	@Test
	public void referenceListsEveryCurrencyWithItsMarks() throws Exception {
		Device.start(launcher());
		// USD is a favourite and EUR has history, so only those rows carry the favourite and
		// diagram icons; every other row has 0 for both.
		exec("insert into favorite_currency (GUID) values (?)", "R01235");
		history("R01239", 1, "98,0000");
		ListView reference = page(Device.start(launcher()), 3, R.id.listView3);
		assertEquals(36, reference.getAdapter().getCount());
		for (int i = 0; i < reference.getAdapter().getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) reference.getAdapter().getItem(i);
			assertEquals(m.get("char_code").equals("USD") ? R.drawable.ic_favorite : 0, m.get("image_favorite"));
			assertEquals(m.get("char_code").equals("EUR") ? R.drawable.ic_diagram : 0, m.get("image_diagram"));
		}
	}
}
