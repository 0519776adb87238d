package ru.telroria.currency.lite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date helpers working in epoch milliseconds, in the default time zone, with the dd.MM.yyyy
 * format.
 */
public class DateAdapter {

	/**
	 * Возвращет начало дня в часовом поясе по умолчанию
	 * 
	 * @param date текущая дата
	 * @return возвращает начало дня в часовом поясе по умолчанию
	 */
    public static long GetBeginningOfTheDate(long date) {

    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(date);
    	
    	int current_day = calendar.get(Calendar.DAY_OF_MONTH);
    	int current_month = calendar.get(Calendar.MONTH);
    	int current_year = calendar.get(Calendar.YEAR);
    	
        // set() leaves the millisecond field untouched, so it is cleared below. For example,
        // 14:30:15.250 becomes 00:00:00.000 of the same day.
        calendar.set(current_year, current_month, current_day, 0, 0, 0);
        calendar.clear(Calendar.MILLISECOND);
        
        return calendar.getTimeInMillis();
    }

    /**
	 * Возвращет конец дня в часовом поясе по умолчанию
	 * 
	 * @param date текущая дата
	 * @return возвращает конец дня в часовом поясе по умолчанию
	 */
    public static long GetEndingOfTheDate(long date) {

    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(date);
    	
    	int current_day = calendar.get(Calendar.DAY_OF_MONTH);
    	int current_month = calendar.get(Calendar.MONTH);
    	int current_year = calendar.get(Calendar.YEAR);
    	
        // Any time of a day maps to 23:59:59.999 of that day.
        calendar.set(current_year, current_month, current_day, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        
        return calendar.getTimeInMillis();
    }

    /**
	 * Возвращет дату в миллисекундах
	 * 
	 * @param start_date текущая дата
	 * @param day_count количество дней относительно текущей даты, которые надо вычесть или прибавить
	 * @return новая дата со смещением на day_count
	 */
    public static long GetDate(long start_date, long day_count) {
    	
    	// Adds fixed 24-hour days, not calendar days. Across a daylight-saving change the
    	// wall-clock time moves by an hour. For example, -1 subtracts 86,400,000 ms. day_count is
    	// a long, so the product is computed in long.
    	long day_count_in_mls = day_count*24 * 60 * 60 * 1000;
    	
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(start_date + day_count_in_mls);
    	
        return calendar.getTimeInMillis();

    }
    
    /**
	 * Возвращет текущую дату в заданном формате
	 * 
	 * @return текущая дата в заданном формате
	 */
    public static String GetCurrentDateInFormat() {

        // A new SimpleDateFormat is made per call because instances must not be shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = sdf.format(System.currentTimeMillis());
		return date;
    }

    /**
	 * Возвращет вчерашнюю дату в заданном формате
	 * 
	 * @return вчерашняя дата в заданном формате
	 */
    public static String GetYesterdayDateInFormat() {
    	
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = sdf.format(GetDate(System.currentTimeMillis(), -1));
		return date;
    }
    
    /**
	 * Возвращет завтрашнюю дату в заданном формате
	 * 
	 * @return завтрашняя дата в заданном формате
	 */
    public static String GetTomorrowDateInFormat() {

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date = sdf.format(GetDate(System.currentTimeMillis(), 1));
		return date;
    }

    /**
	 * Преобразует дату в миллисекундах в заданный формат
	 * 
	 * @param date текущая дата
	 * @return date дата в заданном формате
	 */
    public static String GetDateInFormat(long date) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String date_in_format = sdf.format(date);
		return date_in_format;
    }
    
    /**
	 * Возвращет дата в мс из формата
	 * 
	 * @return дата в мс из формата
	 */
	public static long ParsDateFromFormat(String date) throws ParseException {
    	
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // The result is midnight of that day in the default zone. Text that doesn't start with
        // dd.MM.yyyy throws ParseException. Parsing is lenient, so 32.01.2020 rolls over to
        // 01.02.2020.
        long date_in_long = sdf.parse(date).getTime();
		return date_in_long;
    }
}
