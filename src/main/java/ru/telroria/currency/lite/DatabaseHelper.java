/*
 * Creates and migrates the SQLite schema, at version 5, for four tables. onCreate builds every
 * table directly in its current layout. onUpgrade instead chains the UpgradeVn steps from the
 * stored version up to the new one, and each step assumes the layout left by the step before. The
 * table rebuilds run in their own transactions, so a failure rolls the table back and the
 * exception propagates.
 */
package ru.telroria.currency.lite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

	XmlResourceParser daily_res;

	public DatabaseHelper(Context context) {
		// Version 5 makes SQLiteOpenHelper call onCreate for a new file, or onUpgrade with the
		// stored version for an older one.
		super(context, "currency.db", null, 5);
	}

	// Обновление до версии 2
	public void UpgradeV2(SQLiteDatabase db) {

		db.beginTransaction();
		try {

			// Добавим поле eng_name
			db.execSQL("alter table ref_currency add column eng_name text;");

			// The column is added first because the copy below selects eng_name. The table is then
			// recreated with the same definition onCreate uses, and rows keep their id values
			// through the temporary copy.
			String new_table = "create temporary table ref_currency_tmp "
					+ "(id integer,GUID text,num_code text,char_code text,nominal integer,"
					+ "name text,eng_name text);";

			db.execSQL(new_table);

			// Заполняем новую таблицу данными
			String inserttmp = "insert into ref_currency_tmp "
					+ "select id, GUID, num_code, char_code, nominal, name, eng_name from ref_currency;";

			db.execSQL(inserttmp);

			// Удаляем старую таблицу
			db.execSQL("drop table ref_currency;");

			// Создаем новую таблицу с новым именем
			String table = "create table ref_currency "
					+ "(id integer primary key autoincrement,GUID text,num_code text,char_code text,nominal integer,"
					+ "name text,eng_name text);";

			db.execSQL(table);

			// Заполняем таблицу созданную с новым именем данными
			String insert = "insert into ref_currency "
					+ "select id, GUID, num_code, char_code, nominal, name, eng_name from ref_currency_tmp;";

			db.execSQL(insert);

			// Удаляем временную таблицу
			db.execSQL("drop table ref_currency_tmp;");

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	// Обновление до версии 3
	public void UpgradeV3(SQLiteDatabase db) {

		// Applies the same rebuild as UpgradeV2 to date_currency. Both new columns are added
		// before the copy, so existing rows carry null in them.
		db.beginTransaction();
		try {

			// Добавим поле daily_dynamic
			db.execSQL("alter table date_currency add column daily_dynamic text;");
			// Добавим поле daily_dynamic_date
			db.execSQL("alter table date_currency add column daily_dynamic_date text;");

			String new_table = "create temporary table date_currency_tmp "
					+ "(id integer,GUID text,date text,real_date text,currency text,"
					+ "daily_dynamic text,daily_dynamic_date text);";

			db.execSQL(new_table);

			// Заполняем новую таблицу данными
			String inserttmp = "insert into date_currency_tmp "
					+ "select id, GUID, date, real_date, currency, daily_dynamic, daily_dynamic_date from date_currency;";

			db.execSQL(inserttmp);

			// Удаляем старую таблицу
			db.execSQL("drop table date_currency;");

			// Создаем новую таблицу с новым именем
			String table = "create table date_currency "
					+ "(id integer primary key autoincrement,GUID text,date text,real_date text,currency text,"
					+ "daily_dynamic text,daily_dynamic_date text);";

			db.execSQL(table);

			// Заполняем таблицу созданную с новым именем данными
			String insert = "insert into date_currency "
					+ "select id, GUID, date, real_date, currency, daily_dynamic, daily_dynamic_date from date_currency_tmp;";

			db.execSQL(insert);

			// Удаляем временную таблицу
			db.execSQL("drop table date_currency_tmp;");

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	// Обновление до версии 4 (Создать таблицу динамики курса для графиков)
	public void UpgradeV4(SQLiteDatabase db) {
		// Uses the same statement as onCreate, without a transaction because it is a single
		// statement; it throws if the table already exists.
		String table = "create table dynamic_currency "
				+ "(id integer primary key autoincrement,GUID text,date integer,currency text);";

		db.execSQL(table);
	}

	// Обновление до версии 5 (Добавить в таблицу графика время начала дня)
	public void UpgradeV5(SQLiteDatabase db) {
		
		Cursor c = db.query("dynamic_currency", null, null, null, null, null,
				null);
		
		// With an empty table no transaction is opened and only the cursor is closed.
		if (c.moveToFirst()) {
			
			db.beginTransaction();
			try{

			    do {
			      int GUIDColIndex = c.getColumnIndex("GUID");
			      int dateColIndex = c.getColumnIndex("date");
			      int currencyColIndex = c.getColumnIndex("currency");

			      // The stored date text is parsed as epoch milliseconds. A non-numeric value
			      // throws NumberFormatException, and the finally block rolls the whole step back.
			      long date = Long.parseLong(c.getString(dateColIndex)
								.toString());
			      // For example, a stored timestamp of 13:45 on some day becomes 00:00:00.000 of
			      // that day in the default time zone.
			      long new_date = DateAdapter.GetBeginningOfTheDate(date);
			      String GUID = c.getString(GUIDColIndex).toString();
			      String currency = c.getString(currencyColIndex).toString();

			      ContentValues cv = new ContentValues();
			      cv.put("GUID", GUID);
			      cv.put("date", String.valueOf(new_date));
			      cv.put("currency", currency);
			      
			      // Rows are matched on their old GUID and date. Rows sharing both values all
			      // receive the same new date.
			      db.update("dynamic_currency", cv, "GUID=? and date = ?", new String[] {GUID, String.valueOf(date)});

			    } while (c.moveToNext());
			    
			    db.setTransactionSuccessful();

			}
			finally{
        	db.endTransaction();
			}
		}
		c.close();
	}
	
	/**
	 * A fresh database gets the version-5 layout at once, so no upgrade step runs for it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Таблица справочник по валютам с "расширенным" именем валюты
		String ref_currency = "create table ref_currency "
				+ "(id integer primary key autoincrement,GUID text,num_code text,char_code text,nominal integer,"
				+ "name text,eng_name text);";

		db.execSQL(ref_currency);

		// Таблица код валюты--значение валюты--дата валюты
		String date = "create table date_currency "
				+ "(id integer primary key autoincrement,GUID text,date text,"
				+ "real_date text,currency text,daily_dynamic text,daily_dynamic_date text);";

		db.execSQL(date);

		// Таблица для хранения "любимых" валют
		String favorite = "create table favorite_currency "
				+ "(id integer primary key autoincrement,GUID text);";

		db.execSQL(favorite);

		// Таблица для "аккумулирования" данных для графика динамики
		String dynamic = "create table dynamic_currency "
				+ "(id integer primary key autoincrement,GUID text,date integer,currency text);";

		db.execSQL(dynamic);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each block handles one target version and replays the steps missing since oldVersion.
		// For example, 2 to 5 runs V3, V4, then V5, while 4 to 5 runs only V5. With the
		// constructor's version 5, only the last block is reached.
		if (newVersion == 2) {
			UpgradeV2(db);
		}

		if (newVersion == 3) {
			if (oldVersion == 1) {
				UpgradeV2(db);
			}
			UpgradeV3(db);
		}

		if (newVersion == 4) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
			} else if (oldVersion == 2) {
				UpgradeV3(db);
			}
			UpgradeV4(db);
		}

		if (newVersion == 5) {
			if (oldVersion == 1) {
				UpgradeV2(db);
				UpgradeV3(db);
				UpgradeV4(db);
			} else if (oldVersion == 2) {
				UpgradeV3(db);
				UpgradeV4(db);
			} else if (oldVersion == 3) {
				UpgradeV4(db);
			}
			UpgradeV5(db);
		}
	}
}
