/*
 * Exercises RatesDiagramActivity for one currency. The first test serves a semicolon-separated
 * rates file through BankStub and requests history for a period picked in the dialog. It then
 * checks the stored rows, the point counts per period, the table dialog, clearing up to a date and
 * clearing everything. The second test stores a row with no rate and answers the request from a
 * local HttpServer with a record the app cannot parse. The helpers read the chart's title, the
 * size of its first series, and the diagram mark in MainActivity's static reference list.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telroria.currency.lite.FirstStartTest.count;
import static ru.telroria.currency.lite.FirstStartTest.launcher;
import static ru.telroria.currency.lite.FirstStartTest.waitFor;
import static ru.telroria.currency.lite.FirstStartTest.yes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TableLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rate history chart of one currency, its periods, table, request from the bank and clearing. */
@RunWith(RobolectricTestRunner.class)
public class RateDiagramTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The moment offset days from now, as DateAdapter.GetDate computes it; negative offsets are in
	 * the past.
	 */
	static long day(int offset) {
		return DateAdapter.GetDate(System.currentTimeMillis(), offset);
	}

	/** Sets the date picker the activity just opened to the day at offset and confirms it. */
	static void pickDate(int offset) {
		// The picker is the latest dialog. Calendar months are zero-based, which matches the month
		// argument of updateDate.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day(offset));
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	static String title(RatesDiagramActivity d) {
		return d.rate_dynamics_diagram.getTitle();
	}

	static int points(RatesDiagramActivity d) {
		// An empty series set counts as zero points; otherwise only the first series is measured.
		return d.rate_dynamics_diagram.getSeriesSet().isEmpty() ? 0
			: d.rate_dynamics_diagram.getSeriesSet().iterator().next().size();
	}

	static Object diagramMark(String guid) {
		// Reads MainActivity's static list, so the result reflects the last refresh of the lists,
		// not the database.
		for (Map<String, Object> m : MainActivity.ref_currency_list)
			if (guid.equals(m.get("GUID")))
				return m.get("image_diagram");
		return null;
	}

	@Test
	public void historyIsRequestedDrawnListedAndCleared() throws Exception {
		File rates = tmp.newFile("rates.txt");
		StringBuilder sb = new StringBuilder();
		// Four rows at 20, 3, 2 and 1 days ago. Each rate is 7 followed by the day count, so the
		// row from a day ago is 71,5000 and the one from twenty days ago is 720,5000.
		for (int k : new int[] {-20, -3, -2, -1})
			sb.append(DateAdapter.GetDateInFormat(day(k))).append(";R01235;840;USD;1;Доллар США;7").append(-k)
				.append(",5000\n");
		Files.write(rates.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		BankStub bank = BankStub.start(rates);
		try {
			MainActivity main = Device.start(launcher());
			main.mViewPager.setCurrentItem(3, false);
			Device.idle();
			// Before any history is stored, the reference gives USD 0, meaning no diagram icon.
			assertEquals(0, diagramMark("R01235"));

			Intent intent = new Intent("ru.telroria.currency.lite.rate.dynamics.diagram")
				.putExtra("GUID", "R01235").putExtra("name", "US Dollar").putExtra("char_code", "USD");
			assertEquals(RatesDiagramActivity.class, Device.resolve(intent));
			ActivityController<RatesDiagramActivity> screen =
				Robolectric.buildActivity(RatesDiagramActivity.class, intent).setup();
			RatesDiagramActivity d = screen.get();
			// With no stored history, the screen toasts the no-values message followed by the name
			// extra.
			Device.settle(d);
			assertEquals(d.getString(R.string.toast_no_values_for_dynamic) + " US Dollar", ShadowToast.getTextOfLatestToast());

			// The dialog opens on today..today, a day the bank has no rate for.
			shadowOf(d).clickMenuItem(R.id.action_request_rate_dynamic);
			yes();
			// The request runs in the background, so the test polls until the empty-response toast
			// appears.
			waitFor(() -> d.getString(R.string.toast_response_from_server_empty).equals(ShadowToast.getTextOfLatestToast()));

			shadowOf(d).clickMenuItem(R.id.action_request_rate_dynamic);
			AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
			// button1 in the request dialog opens the start date picker; moving the start 25 days
			// back covers all four served rows.
			request.findViewById(R.id.button1).performClick();
			pickDate(-25);
			request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> d.getString(R.string.toast_currency_rates_get_succesfull).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(4, count("select count(*) from dynamic_currency where GUID=?", "R01235"));
			assertEquals(1, count("select count(*) from dynamic_currency where currency=? and date=?", "71,5000",
				String.valueOf(DateAdapter.GetBeginningOfTheDate(day(-1)))));
			// The default period shows all four points under the Month title. button1 narrows the
			// chart to Week, which drops the row from 20 days ago, and action_period_all restores
			// it.
			assertEquals(4, points(d));
			assertEquals("Rate dynamics (Month)", title(d));

			d.findViewById(R.id.button1).performClick();
			assertEquals(3, points(d));
			assertEquals("Rate dynamics (Week)", title(d));
			shadowOf(d).clickMenuItem(R.id.action_period_all);
			assertEquals(4, points(d));

			// Tapping the chart opens the history table, which is built in the background with one
			// table row per stored rate.
			d.rate_dynamics_diagram.performClick();
			String history = d.getString(R.string.title_rates_history) + ": USD";
			waitFor(() -> history.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			AlertDialog table = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(4, ((TableLayout) table.findViewById(R.id.tableLayout2)).getChildCount());
			table.dismiss();

			// Clearing up to two days ago removes the rows from 20, 3 and 2 days ago, leaving
			// yesterday's, and the chart redraws with that single point.
			shadowOf(d).clickMenuItem(R.id.action_clear_to_date);
			yes();
			pickDate(-2);
			assertEquals(1, count("select count(*) from dynamic_currency"));
			assertEquals(1, points(d));

			// Leaving the screen refreshes MainActivity's lists: the reference marks the history.
			screen.pause();
			assertEquals(R.drawable.ic_diagram, diagramMark("R01235"));

			screen.resume();
			// Clearing all removes every row, and the toast starts with the name extra.
			shadowOf(d).clickMenuItem(R.id.action_clear_all);
			yes();
			assertEquals(0, count("select count(*) from dynamic_currency"));
			assertEquals("US Dollar: " + d.getString(R.string.toast_all_dynamic_deleted), ShadowToast.getTextOfLatestToast());
		} finally {
			bank.stop();
		}
	}

	/** A stored rate that can't be read ends the table there; a reply record with a bad date is a parsing error. */
	@Test
	public void unreadableRowsEndTheTableOrTheRequest() throws Exception {
		Device.start(launcher());
		// One readable rate from two days ago, then a row a day later that has a date but no
		// currency value.
		MainPagesTest.history("R01235", 2, "89,9000");
		MainPagesTest.exec("insert into dynamic_currency (GUID, date) values (?, ?)", "R01235",
			DateAdapter.GetBeginningOfTheDate(day(-1)));
		RatesDiagramActivity d = Robolectric.buildActivity(RatesDiagramActivity.class,
			new Intent().putExtra("GUID", "R01235").putExtra("name", "US Dollar").putExtra("char_code", "USD")).setup().get();
		d.rate_dynamics_diagram.performClick();
		String history = d.getString(R.string.title_rates_history) + ": USD";
		waitFor(() -> history.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// The table stops at the unreadable row, so only the row before it is present.
		assertEquals(1, ((TableLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tableLayout2)).getChildCount());

		// Listens on loopback port 80 and answers every path with the same XML body; the port must
		// be free for the test to run.
		HttpServer bank = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		bank.createContext("/", ex -> {
			byte[] body = ("<ValCurs ID=\"R01235\" name=\"Foreign Currency Market Dynamic\"><Record Date=\"2026-04-01\" "
				+ "Id=\"R01235\"><Nominal>1</Nominal><Value>90,0000</Value></Record></ValCurs>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bank.start();
		try {
			shadowOf(d).clickMenuItem(R.id.action_request_rate_dynamic);
			yes();
			waitFor(() -> d.getString(R.string.toast_parsing_error_response).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			bank.stop(0);
		}
	}
}
