/*
 * Gives read-only access to three SQLite tables through a content provider. query maps a content
 * URI to a table with the static UriMatcher and runs the query through a DatabaseAdapter inside a
 * transaction. It then sets a notification URI on the cursor so observers of that path are told of
 * changes. The insert, delete, update and type methods return 0 or null without touching the
 * database.
 */
package ru.telroria.currency.lite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CurrencyContentProvider extends ContentProvider {
	
	DatabaseAdapter dbHelper;
	
	/**
	 * Both the content URIs and the matcher are built from this, so it must equal the authority
	 * the provider is registered under.
	 */
	static final String AUTHORITY = "ru.telroria.currency.lite.CurrencyDB";
	static final String DATE_PATH = "date";
    static final String FAVORITES_PATH = "favorites";
    static final String DYNAMICS_PATH = "dynamics";
	
	// Content URI(и)
	public static final Uri CURRENCY_DATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATE_PATH);
	public static final Uri CURRENCY_FAVORITES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + FAVORITES_PATH);
	public static final Uri CURRENCY_DYNAMICS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DYNAMICS_PATH);
	
	// Типы ресурсов
	static final int URI_DATE = 1;
	static final int URI_FAVORITES = 2;
	static final int URI_DYNAMICS = 3;
	
	// Объект для разбора URI
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, DATE_PATH, URI_DATE);
		uriMatcher.addURI(AUTHORITY, FAVORITES_PATH, URI_FAVORITES);
		uriMatcher.addURI(AUTHORITY, DYNAMICS_PATH, URI_DYNAMICS);
	}
	
	// Название таблиц
	static final String CURRENCY_DATE_TABLE = "date_currency";
	static final String FAVORITES_TABLE = "favorite_currency";
	static final String DYNAMICS_TABLE = "dynamic_currency";
		
	@Override
	public boolean onCreate() {
		// Only the adapter is built here; no database is opened until the first query.
		dbHelper = new DatabaseAdapter(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor c = null;

		// Each query calls open, which builds a new helper and writable database and replaces the
		// adapter's previous ones.
		dbHelper.open();
		dbHelper.BeginTransaction();
		
		// The transaction ends even when a caller's selection or projection makes the query throw.
		try {
			// A URI not registered in the static block matches no case, so c stays null, the empty
			// transaction still commits, and the caller gets null.
			switch (uriMatcher.match(uri)) {
		
			case URI_DATE:
				// Grouping and having are passed as null, so the caller controls only the columns,
				// the filter and the order.
				c = dbHelper.query(CURRENCY_DATE_TABLE, projection, selection,
						selectionArgs, null, null, sortOrder);
				// "Подключаем слушатель" изменений
				c.setNotificationUri(getContext().getContentResolver(),
						CURRENCY_DATE_CONTENT_URI);
				break;
			
			case URI_FAVORITES:
				c = dbHelper.query(FAVORITES_TABLE, projection, selection,
						selectionArgs, null, null, sortOrder);
				c.setNotificationUri(getContext().getContentResolver(),
						CURRENCY_FAVORITES_CONTENT_URI);
				break;
			
			case URI_DYNAMICS:
				c = dbHelper.query(DYNAMICS_TABLE, projection, selection,
						selectionArgs, null, null, sortOrder);
				c.setNotificationUri(getContext().getContentResolver(),
						CURRENCY_DYNAMICS_CONTENT_URI);
				break;
			}

			dbHelper.SetTransactionSuccessful();
		} finally {
			dbHelper.EndTransaction();
		}
		
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

}
