/*
 * Wraps one SQLiteDatabase from DatabaseHelper so callers can query, write and manage transactions
 * through a single object. open must be called first, because until then database is null and
 * every other method throws. The transaction methods return this for chaining. EndTransaction
 * commits only if SetTransactionSuccessful ran after BeginTransaction; otherwise it rolls back.
 */
package ru.telroria.currency.lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseAdapter {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context = null;

	public DatabaseAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new helper and replaces both stored references, so close acts only on the
	 * latest one.
	 */
	public DatabaseAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * Closing the helper closes the database it handed out, so later calls on this adapter fail
	 * until open runs again.
	 */
	public DatabaseAdapter close() throws SQLException {
		dbHelper.close();
		return this;
	}

	public long insert(String table, String nullColumnHack, ContentValues cv) throws SQLException {
		return database.insert(table, nullColumnHack, cv);
	}

	public long update(String table, ContentValues cv, String whereClause, String[] whereArgs) throws SQLException {
		return database.update(table, cv, whereClause, whereArgs);
	}

	public DatabaseAdapter BeginTransaction() throws SQLException {
		database.beginTransaction();
		return this;
	}

	public DatabaseAdapter EndTransaction() throws SQLException {
		database.endTransaction();
		return this;
	}

	public DatabaseAdapter SetTransactionSuccessful() throws SQLException {
		database.setTransactionSuccessful();
		return this;
	}

	public Cursor RawQuery(String text, String[] whereArgs) {
		return database.rawQuery(text, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public DatabaseAdapter execSQL(String text) throws SQLException {
		database.execSQL(text);
		return this;
	}

	public boolean isOpen() throws SQLException {
		return database.isOpen();
	}
}
