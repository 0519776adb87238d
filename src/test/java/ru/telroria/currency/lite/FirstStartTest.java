/*
 * Drives the app's first launch on an empty database and checks that the bundled reference fills
 * ref_currency and date_currency and reaches the reference page. The static helpers launcher,
 * count, yes and waitFor are shared with the other test classes. count opens and closes its own
 * DatabaseAdapter on every call. waitFor polls because background tasks run on real threads, while
 * the main looper only advances when it is idled.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher start on an empty database loads the bundled reference. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/**
	 * Restricting the intent to this app's package keeps it from resolving to another launcher
	 * activity.
	 */
	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * Returns the first column of the first row, so sql must be a single-value query such as
	 * count(*); an empty result would throw at getInt.
	 */
	static int count(String sql, String... args) {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.RawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** Answers yes to the dialog shown last. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** Idles the main looper until done holds (background tasks run on real threads). */
	static void waitFor(BooleanSupplier done) throws Exception {
		// The deadline is 20 seconds. done is checked right after each idle, so a condition that
		// already holds returns without sleeping.
		long end = System.currentTimeMillis() + 20000;
		do {
			Device.idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	@Test
	public void firstStartFillsReferenceFromDailyXml() throws Exception {
		MainActivity main = Device.start(launcher());

		// The default of -1 makes a missing key fail instead of passing as some stored value.
		assertEquals(3, main.getSharedPreferences("currency_pref", 0).getInt("update_result", -1));
		assertEquals(main.getString(R.string.toast_reference_currency_initialized), ShadowToast.getTextOfLatestToast());
		int refs = count("select count(*) from ref_currency");
		assertTrue(refs > 30);
		assertEquals(1, count("select count(*) from ref_currency where GUID=? and char_code=? and eng_name is not null",
			"R01235", "USD"));
		// Every reference currency also gets a date_currency row for the bundled file's date, so
		// the two counts must match.
		assertEquals(refs, count("select count(*) from date_currency where date=?", "30.04.2013"));
		// Page 3 holds the reference list; idling lets that page create its view before listView3
		// is looked up.
		main.mViewPager.setCurrentItem(3);
		Device.idle();
		ListView reference = (ListView) main.findViewById(R.id.listView3);
		assertEquals(refs, reference.getAdapter().getCount());
	}

	/** Rows of an older reference carry no eng_name; its pages show the Russian names. */
	@Test
	@Config(qualifiers = "ru")
	public void referenceWithoutEnglishNamesIsUpdated() throws Exception {
		// The first start loads the reference, and clearing eng_name on every row afterwards
		// recreates an older reference.
		Device.start(launcher());
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		ContentValues cv = new ContentValues();
		cv.putNull("eng_name");
		db.update("ref_currency", cv, null, null);
		db.close();

		// A second launch has to notice the missing English names and start the task with
		// need_update_ref set; settling then runs the task so that no null eng_name is left.
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
		Intent task = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertTrue(task.getBooleanExtra("need_update_ref", false));
		Device.settle(main);
		assertEquals(0, count("select count(*) from ref_currency where eng_name is null"));
	}
}
