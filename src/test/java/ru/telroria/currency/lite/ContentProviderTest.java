/*
 * Checks the content provider against the database the app writes. Rows inserted through
 * DatabaseAdapter are read back by URI through the application's ContentResolver, so both sides
 * must agree on table names and on the GUID column. Each test starts from an empty database, and
 * the second test relies on that when it expects zero rows.
 */
package ru.telroria.currency.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps read the date, favorites and dynamics tables through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	@Test
	public void eachPathReturnsItsTable() {
		DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// Each pair is a table and a GUID, and its index matches the entry of paths at the same
		// index, so row i is the one expected under path i.
		String[][] rows = {{"date_currency", "R01235"}, {"favorite_currency", "R01239"}, {"dynamic_currency", "R01035"}};
		for (String[] row : rows) {
			ContentValues cv = new ContentValues();
			cv.put("GUID", row[1]);
			db.insert(row[0], null, cv);
		}
		db.close();

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String[] paths = {"date", "favorites", "dynamics"};
		for (int i = 0; i < paths.length; i++) {
			Cursor c = resolver.query(Uri.parse("content://ru.telroria.currency.lite.CurrencyDB/" + paths[i]),
				null, null, null, null);
			// The message names the path, so a failure shows which mapping returned the wrong
			// table.
			assertEquals(paths[i], 1, c.getCount());
			c.moveToFirst();
			assertEquals(rows[i][1], c.getString(c.getColumnIndex("GUID")));
			c.close();
		}
		// ref is not one of the mapped paths, so the query returns null rather than a cursor or an
		// exception.
		assertNull(resolver.query(Uri.parse("content://ru.telroria.currency.lite.CurrencyDB/ref"), null, null, null, null));
	}

	/** A caller's selection that makes the query throw fails that query alone; the next one reads. */
	@Test
	public void failedQueryLeavesTheDatabaseUsable() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri date = Uri.parse("content://ru.telroria.currency.lite.CurrencyDB/date");
		try {
			// The unknown column in the selection makes SQLite throw, so reaching fail() means the
			// selection never got to the database.
			resolver.query(date, null, "no_such_column=1", null, null);
			fail();
		} catch (SQLiteException expected) {
		}
		// Nothing was inserted in this test, so a working query returns an empty cursor; an
		// exception here would mean the failed query left the provider unusable.
		Cursor c = resolver.query(date, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
