/*
 * Static helpers fetch text from a URL and keep the date_currency and dynamic_currency tables of a
 * DatabaseAdapter current. Each writer builds ContentValues and queries for its row, by GUID or
 * for dynamic_currency by GUID and day range. It then updates that row if one is found or inserts
 * a new one, and closes the cursor afterwards. Rates and dynamics are stored as strings with a
 * comma decimal separator, and they are parsed by swapping the comma for a dot. The basket methods
 * read the GUID R01235 and R01239 rows, so their results depend on those rows having been written
 * first; a missing or unparsable value counts as 0.
 */
package ru.telroria.currency.lite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;

public class UpdateCurrencyTaskAdapter
extends MainActivity
{	
	int XMLlenght = 0;

    /**
     * Returns the whole response body decoded as windows-1251, or null if opening or reading
     * throws anything, because both catch blocks swallow the exception and leave XML_string unset.
     */
    public static String GetDatafromURL (String urlsite)
	{
	   	String XML_string = null;
	   	InputStreamReader rd = null;
	    try
	    {
			URL url = new URL(urlsite); // Открываем соединение с сайтом
	        URLConnection conn = url.openConnection();
	        rd = new InputStreamReader(conn.getInputStream(), "windows-1251");
			// The buffer only caps how many chars one read can return; the StringBuffer grows to
			// hold a response of any length.
			char[] buffer= new char[1000000]; // делаем буффер
			StringBuffer sbuf = new StringBuffer();
			do
			{
			 // read returns -1 at end of stream, which ends the loop; any count of 0 or more is
			 // appended as it is.
			 int n = rd.read(buffer);
			 if (n>-1)
			 sbuf.append(buffer, 0, n);
			 else break;
			}
			while (true);

			XML_string = sbuf.toString(); // запоняем XML строку данными с сайта
	    }
	    catch (IOException ex)
	    {
	        
	    }
	    catch (Exception ex)
	    {
	        
	    }
	    finally
	    {
	        // Closing the reader closes the connection's stream, on success and on a read error.
	        try { if (rd != null) rd.close(); } catch (IOException ex) { }
	    }
	    
	    return (XML_string);
	}
    
    /**
     * Upserts the GUID R01000 row with a fixed rate of 1,0000 for sel_date; an update changes only
     * the columns put here, so its daily_dynamic stays as it was.
     */
    public static void RecordRubleRate (String sel_date, String ValutaDate, DatabaseAdapter dbHelper) {
    	ContentValues cv = new ContentValues();
        cv.put("GUID", "R01000");
        cv.put("date", sel_date);
        cv.put("real_date", ValutaDate);
        cv.put("currency", "1,0000");
        // Checking for an existing row first keeps one row per GUID, since update rewrites every
        // row matching the GUID while insert always adds a new one.
        Cursor c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01000" }, null, null, null);
        if (c.moveToFirst()) {
        	dbHelper.update("date_currency", cv,  "GUID=?", new String[] { "R01000" });
        }
        else {
            // добавляем запись
        	dbHelper.insert("date_currency", null, cv);
        }
        c.close();
    }
    
    /**
     * Writes a zero daily change for the R01000 row; request_dynamic is unboxed, so it must not be
     * null, and when it is false the date column gets 01.01.1900 instead of YesterdayDate.
     */
    public static void RecordRubleDailyDynamic (String YesterdayDate, DatabaseAdapter dbHelper, Boolean request_dynamic) {
    	ContentValues cv = new ContentValues();
        cv.put("GUID", "R01000");
        cv.put("daily_dynamic", "0,0000");
        if (!request_dynamic) {
            cv.put("daily_dynamic_date", "01.01.1900");        	
        }
        else {
            cv.put("daily_dynamic_date", YesterdayDate);        	        	
        }
        Cursor c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01000" }, null, null, null);
        if (c.moveToFirst()) {
        	dbHelper.update("date_currency", cv,  "GUID=?", new String[] { "R01000" });
        }
        else {
            // добавляем запись
        	dbHelper.insert("date_currency", null, cv);
        }
        c.close();
    }
    
    /**
     * Upserts one point of a rate history. The stored date is the day start DateAdapter computes
     * for DynamicDate, and any row of the same GUID dated between GetBeginningOfTheDate and
     * GetEndingOfTheDate of that instant is overwritten, so repeated calls within that range keep
     * a single row.
     */
    public static void RecordRateDynamic (String GUID, String ValutaCurrency, long DynamicDate, DatabaseAdapter dbHelper) {
		ContentValues cv = new ContentValues();
        cv.put("GUID", GUID);
        cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(DynamicDate)));
        cv.put("currency", ValutaCurrency);
        Cursor c = dbHelper.query("dynamic_currency", null, "GUID=? and date between ? and ?", new String[] { GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(DynamicDate)), String.valueOf(DateAdapter.GetEndingOfTheDate(DynamicDate)) }, null, null, null);
        if (c.moveToFirst()) {
        	dbHelper.update("dynamic_currency", cv,  "GUID=? and date between ? and ?", new String[] { GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(DynamicDate)), String.valueOf(DateAdapter.GetEndingOfTheDate(DynamicDate)) });
        }
        else {
            // добавляем запись
        	dbHelper.insert("dynamic_currency", null, cv);
        }
        c.close();    	
    }
    
    /**
     * Returns today minus yesterday after turning comma decimals into dot decimals: for example
     * "90,50" and "91,25" give 0.75. A null or unparsable string throws here, since nothing is
     * caught.
     */
    public static float CalcDailyDynamic (String yesterday_currency, String today_currency) {	    	
    	float YesterdayValutaCurrency = Float.parseFloat(yesterday_currency.replace(",",".")); //Валютный курс на вчерашний день
    	float TodayValutaCurrency = Float.parseFloat(today_currency.replace(",",".")); //Валютный курс на сегодняшний день
    	float daily_dynamic = TodayValutaCurrency - YesterdayValutaCurrency;

    	return daily_dynamic;
    }
    
    /**
     * Computes the basket rate as the share-weighted sum of the R01235 and R01239 rates, stores it
     * under GUID R00000 for sel_date, and may add it to the dynamic_currency history.
     */
    public static void RecordCurrencyBasketRate (String sel_date, String ValutaDate, String DailyDynamicDate, Boolean request_dynamic, DatabaseAdapter dbHelper, SharedPreferences sp_default) {
    	Cursor c;
    	int currencyColIndex = 0;
    	
    	float usd_rate = 0; //курс доллара США
        float eur_rate = 0; //курс Евро
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01235" }, null, null, null);// получаем курс доллара США
        if (c.moveToFirst()) {
        	currencyColIndex = c.getColumnIndex("currency");
        	try {
        		// A missing column or unparsable value is swallowed and leaves this rate at 0, so
        		// the basket is computed from the other rate alone rather than failing.
        		usd_rate = Float.parseFloat(c.getString(currencyColIndex).toString().replace(",","."));
        	}
        	catch (Exception err) {
        		
        	}
        }
        c.close();
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01239" }, null, null, null);// получаем курс Евро
        if (c.moveToFirst()) {
        	currencyColIndex = c.getColumnIndex("currency");
        	try {
        		eur_rate = Float.parseFloat(c.getString(currencyColIndex).toString().replace(",","."));
        	}
        	catch (Exception err) {
        		
        	}
        }	    

        float bi_currency_basket = 0; //базовая валютная корзина

        // Shares come from preferences as comma-decimal strings; if either one fails to parse, the
        // basket stays 0.
        try {
        	//доля доллара США в базовой валютной корзине (по умолчанию 55%)
        	float usd_basket_count = Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",","."));
            //доля Евро в базовой валютной корзине (по умолчанию 45%)
        	float eur_basket_count = Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",","."));
        	bi_currency_basket = usd_basket_count*usd_rate+eur_basket_count*eur_rate;
        }
        catch (Exception err) {
        	
        }    

        // Closes the second cursor, the one opened for R01239; the first was closed before c was
        // reassigned.
        c.close();	    	    

        String result_bi_currency_basket; //курс базовой валютной корзины в формате String
        // The float's decimal form, not its exact binary value, is rounded up to 4 places, and
        // the dot becomes a comma to match the stored rate format. For example, shares of 0.55
        // and 0.45 with rates 90 and 100 give 0.55*90 + 0.45*100 = 94.5, stored as "94,5000".
        result_bi_currency_basket = (String.valueOf(new BigDecimal(String.valueOf(bi_currency_basket)).setScale(4, BigDecimal.ROUND_CEILING))).replace(".", ",");
	    
	    ContentValues cv = new ContentValues();
        cv.put("GUID", "R00000");
        cv.put("date", sel_date);
        cv.put("real_date", ValutaDate);
        cv.put("currency", result_bi_currency_basket);
        // The R00000 row gets no daily_dynamic here; RecordCurrencyBasketDailyDynamic writes that
        // column.
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);
        if (c.moveToFirst()) {
        	dbHelper.update("date_currency", cv,  "GUID=?", new String[] { "R00000" });
        }
        else {
            // добавляем запись
        	dbHelper.insert("date_currency", null, cv);
        }
        c.close();

        // History is written only when the currency_rates_dynamic preference is on and R00000 has
        // a row in favorite_currency.
        if (sp_default.getBoolean("currency_rates_dynamic", false)) {
        c = dbHelper.query("favorite_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);// проверяем наличие данного курса в списке избранного
        if (c.moveToFirst()) {            	
        		Cursor c1;
        		
        		long DynamicDate;
        		// With tomorrow_rate on and the real rate date equal to the selected date, the
        		// point is dated DateAdapter.GetDate(now, 1); in every other case it is dated now.
        		boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
                if (tomorrow_rate) {
                	if (ValutaDate.equals(sel_date)) {
                		DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);	   
                	}
                	else {
                		DynamicDate = System.currentTimeMillis();
                	}
                }
                else {
                	DynamicDate = System.currentTimeMillis();
                }                
                
	            // Sorting by date desc puts the newest history point at or before DynamicDate
	            // first.
	            c1 = dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[] { "R00000", String.valueOf(DynamicDate) }, null, null, "date desc");            	        
                
	            if (c1.moveToFirst()) {            	            		           
	            	try {
	            		currencyColIndex = c1.getColumnIndex("currency");
	            		String currency = c1.getString(currencyColIndex).toString();
	            		// A new point is written only when the stored text differs, so an
	            		// unchanged basket adds no row; comparing strings works because this
	            		// method writes both sides in the same 4-place comma format.
	            		if (!currency.equals(result_bi_currency_basket)) {
    		           RecordRateDynamic("R00000", result_bi_currency_basket, DynamicDate, dbHelper);           		
	            		}        		           		
	            	}
	            	catch (Exception err1) {
	            		
	            	}
	            }
	            else {		           		           		           		
            		// With no earlier point in the history, the first one is written
            		// unconditionally.
            		try {
            			RecordRateDynamic("R00000", result_bi_currency_basket, DynamicDate, dbHelper);
            		}
            		catch (Exception err) {
            			
            		}            		
	            }
	            c1.close();
        }
        c.close();	 
        }
    }    
    
    /**
     * Follows the same flow as RecordCurrencyBasketRate but over the daily_dynamic column: the two
     * daily changes are weighted by the same preference shares and stored on the R00000 row
     * together with its daily_dynamic_date.
     */
    public static void RecordCurrencyBasketDailyDynamic (String YesterdayDate, DatabaseAdapter dbHelper, Boolean request_dynamic, SharedPreferences sp_default) {
    	Cursor c;
    	int daily_dynamic_ColIndex = 0;
    	
    	float usd_daily_dynamic = 0; //дневная динамика курса доллара США
        float eur_daily_dynamic = 0; //дневная динамика курса Евро
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01235" }, null, null, null);// получаем динамику курса доллара США
        if (c.moveToFirst()) {
        	daily_dynamic_ColIndex = c.getColumnIndex("daily_dynamic");
        	try {
        		// As with the rates, a missing or unparsable daily change is swallowed and counts
        		// as 0 in the weighted sum.
        		usd_daily_dynamic = Float.parseFloat(c.getString(daily_dynamic_ColIndex).toString().replace(",","."));
        	}
        	catch (Exception err) {
        		
        	}
        }
        c.close();
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01239" }, null, null, null);// получаем динамику курса Евро
        if (c.moveToFirst()) {
        	daily_dynamic_ColIndex = c.getColumnIndex("daily_dynamic");
        	try {
        		eur_daily_dynamic = Float.parseFloat(c.getString(daily_dynamic_ColIndex).toString().replace(",","."));
        	}
        	catch (Exception err) {
        		
        	}
        }	    

        float bi_currency_basket_daily_dynamic = 0; //дневная динамика базовой валютной корзины

        try {
        	//доля доллара США в базовой валютной корзине (по умолчанию 55%)
        	float usd_basket_count = Float.parseFloat(sp_default.getString("usd_basket_count", "0,55").replace(",","."));
            //доля Евро в базовой валютной корзине (по умолчанию 45%)
        	float eur_basket_count = Float.parseFloat(sp_default.getString("eur_basket_count", "0,45").replace(",","."));
        	bi_currency_basket_daily_dynamic = usd_basket_count*usd_daily_dynamic+eur_basket_count*eur_daily_dynamic;
        }
        catch (Exception err) {
        	
        }    

        c.close();	    	    

        String result_bi_currency_basket; //дневная динамика базовой валютной корзины в формате String
        // The float's decimal form is rounded toward positive infinity, so a negative value loses
        // magnitude: -0.12345 becomes "-0,1234" and 0.12341 becomes "0,1235".
        result_bi_currency_basket = (String.valueOf(new BigDecimal(String.valueOf(bi_currency_basket_daily_dynamic)).setScale(4, BigDecimal.ROUND_CEILING))).replace(".", ",");
	    
	    ContentValues cv = new ContentValues();
        cv.put("GUID", "R00000");
        // Only a positive result gets a plus prefix: 0.5 is stored as "+0,5000", while 0 stays
        // "0,0000" and a negative value keeps its own minus sign.
        if (bi_currency_basket_daily_dynamic > 0) {
        	cv.put("daily_dynamic", "+"+result_bi_currency_basket);
        }
        else {
        	cv.put("daily_dynamic", result_bi_currency_basket);
        }
        // request_dynamic is unboxed here as well, so null would throw; false stores the fixed
        // date 01.01.1900.
        if (!request_dynamic) {
            cv.put("daily_dynamic_date", "01.01.1900");        	
        }
        else {
            cv.put("daily_dynamic_date", YesterdayDate);        	        	
        }
        // The R00000 row is written with the same lookup-then-update-or-insert step as the other
        // writers, so a daily change saved before any basket rate creates the row without a rate.
        c = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);
        if (c.moveToFirst()) {
        	dbHelper.update("date_currency", cv,  "GUID=?", new String[] { "R00000" });
        }
        else {
            // добавляем запись
        	dbHelper.insert("date_currency", null, cv);
        }
        c.close();	       
    }
}
