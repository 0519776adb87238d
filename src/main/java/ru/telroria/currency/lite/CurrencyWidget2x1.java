/*
 * Home-screen widget provider that shows two chosen currencies' rates from the local database. On
 * a tap or an auto-update broadcast it downloads the daily rates XML, stores it and redraws.
 * onReceive saves the context and default preferences in static fields and starts
 * UpdateCurrencyTask. The task raises the update flags of this and three other widget providers
 * and refreshes them to show placeholders. It then parses the XML into the ref_currency and
 * date_currency tables inside a transaction, with an optional second download for the previous
 * day, and finally stores and reports a result code before clearing the flags and refreshing
 * again. updateWidget builds one widget's RemoteViews from per-widget keys in widget_pref and
 * global switches in the default preferences; onUpdate and RefreshWidgets both feed it.
 */
package ru.telroria.currency.lite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CurrencyWidget2x1 extends AppWidgetProvider {
	
	
	/**
	 * Adapter shared with the update task: onReceive creates it the first time an update action
	 * arrives, and doInBackground opens, uses and closes it on the worker thread.
	 */
	static DatabaseAdapter dbHelper;
	/**
	 * Default preferences, reassigned by updateWidget and onReceive; the task reads the global
	 * switches tomorrow_rate, daily_dynamic, currency_rates_dynamic, use_currency_basket and
	 * notify_autoupdate_result through it.
	 */
	static SharedPreferences sp_default;
	/**
	 * Context saved by onReceive for the task's onPreExecute and onPostExecute, which need it for
	 * preferences, resources, toasts, services and widget refreshes.
	 */
	static Context cont;
	//адрес для запроса курсов валют
	static String URL = "http://www.cbr.ru/scripts/XML_daily.asp?date_req=";
	//признак процесса обновления курсов валют
	static Boolean update = false;
	//признак процесса автоматического обновления курсов валют
	static Boolean auto_update = false;
	

	@Override
	public void onEnabled(Context context) {
		//выполняется при добавлении самого первого виджета на рабочий экран
		//реализация метода не обязательна, в данной программе просто вызывается родительский метод
		super.onEnabled(context);
	}

	/**
	 * Loads the per-widget settings store once and redraws every id the system passes; each
	 * widget's settings live under keys suffixed with its id.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {		
		//выполняется при первом добавлении виджета и при каждом последующем апдейте
		//делегируем обновление всех виджетов в отдельный метод
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, sp, widgetID);
		}
		
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		//выполняется при удалении виджета с рабочего стола
		super.onDeleted(context, appWidgetIds);
		
		//удаляем все параметры удаляемых виджетов
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// For each deleted id removes the fifteen keys a widget can have, e.g. widget 42 loses
		// GUID42, GUID_two42, alpha42, today_rate42 and the rest, so no settings of deleted
		// widgets stay in widget_pref.
		for (int widgetID : appWidgetIds) {
			editor.remove("GUID" + widgetID);
			editor.remove("nominal" + widgetID);
			editor.remove("char_code" + widgetID);
			editor.remove("name" + widgetID);
			editor.remove("position" + widgetID);
			
			editor.remove("GUID_two" + widgetID);
			editor.remove("nominal_two" + widgetID);
			editor.remove("char_code_two" + widgetID);
			editor.remove("name_two" + widgetID);
			editor.remove("position_two" + widgetID);
			
			editor.remove("alpha" + widgetID);
			editor.remove("show_border" + widgetID);
			editor.remove("show_dynamic" + widgetID);
			
			editor.remove("tomorrow_rate" + widgetID);
			editor.remove("today_rate" + widgetID);
		}
		// All removals for all ids are written in one synchronous commit after the loop.
		editor.commit();				
	}

	@Override
	public void onDisabled(Context context) {
		//выполняется при удалении последнего виджета с рабочего стола
		//реализация метода не обязательна, в данной программе просто вызывается родительский метод
		super.onDisabled(context);
	}
	
	/**
	 * Converts density-independent pixels to physical pixels with the screen's metrics, truncating
	 * the fraction: 294 dip at density 1.5 gives 441 px, and 2 dip at density 0.75 gives 1.5,
	 * truncated to 1.
	 */
	static int dip2px( int dip, Context cont )
	{
	    // for supporting different screen
	    DisplayMetrics metrics = cont.getResources().getDisplayMetrics();
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}

	/**
	 * Builds and pushes the RemoteViews for one widget: two currencies named by GUID and GUID_two,
	 * read from date_currency for the display date, with an optional daily-change arrow and a
	 * drawn translucent background. A widget with no GUID key is left untouched. While the static
	 * update flag is set it draws placeholders and does not touch the database.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
		//метод, который непосредственно обновляет вид виджета
		float result_dynamic;
				
		// Its own adapter: the update task may be using the shared one on another thread.
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
						
		// Only the first GUID gates drawing below; the second is used only for the second
		// currency's lookup.
		String GUID = sp.getString("GUID" + widgetID, null);
		String GUID_two = sp.getString("GUID_two" + widgetID, null);
		String char_code = sp.getString("char_code" + widgetID, null);
		String char_code_two = sp.getString("char_code_two" + widgetID, null);
		// Alpha defaults to 0, so a widget without the key gets a fully transparent background and
		// border.
		int alpha = sp.getInt("alpha" + widgetID, 0);
		Boolean show_border = sp.getBoolean("show_border" + widgetID, false);
		Boolean show_dynamic = false;
		
		// The per-widget dynamic switch counts only when the global daily_dynamic preference is
		// on; otherwise show_dynamic stays false.
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp_default.getBoolean("daily_dynamic", false))
			show_dynamic = sp.getBoolean("show_dynamic" + widgetID, false);
		
		String sel_date = "";
		String yesterday_date = "";
		
		Boolean show_tomorrow_rate = false;
		Boolean show_today_rate = false;
		// In tomorrow mode the display date is tomorrow and the fallback date is today; otherwise
		// they are today and yesterday. The two per-widget rate flags are read only in this mode,
		// so show_today_rate is false whenever the global switch is off.
		if(sp_default.getBoolean("tomorrow_rate", false))
		{
			show_tomorrow_rate = sp.getBoolean("tomorrow_rate" + widgetID, false);
			show_today_rate = sp.getBoolean("today_rate" + widgetID, false);
			sel_date = DateAdapter.GetTomorrowDateInFormat();
			yesterday_date = DateAdapter.GetCurrentDateInFormat();
		}
		else
		{
			sel_date = DateAdapter.GetCurrentDateInFormat();
			yesterday_date = DateAdapter.GetYesterdayDateInFormat();
		}

		
		Cursor c;	
		
		if (GUID != null) {
			// создаем, проинициализируем RemoteViews
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget2x1_layout);

			//убираем фон плашки FrameLayout2, если он был установлен ранее
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
			
			//выводим дату, на которую действителен курс валют
			widgetView.setTextViewText(R.id.textView3, sel_date);	
			// In tomorrow mode, a widget that does not want tomorrow's rate labels itself with
			// yesterday_date, which in this mode is today.
			if(sp_default.getBoolean("tomorrow_rate", false))
			{
				if(!show_tomorrow_rate)
				{
					widgetView.setTextViewText(R.id.textView3, yesterday_date);
				}
			}
			
			//изменяем флажки
			widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));
			widgetView.setImageViewResource(R.id.imageView3, MainActivity.GetFlag(char_code_two, context));

			//кроме того, рисуем полупрозрачный задник для виджета и рамку
			Bitmap.Config conf;
			// API levels up to HONEYCOMB (11) get ARGB_4444, which takes two bytes per pixel
			// instead of the four of ARGB_8888 used on later levels.
			if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB)
				conf =  Bitmap.Config.ARGB_4444;
			else
				conf =  Bitmap.Config.ARGB_8888;

			// A 294 dip square canvas; the rounded rectangle spans 2 to 292 dip, leaving a 2 dip
			// margin on each side for the border, half of whose stroke width lies outside the
			// rectangle.
			Bitmap bitmap = Bitmap.createBitmap(dip2px( 294, context), dip2px( 294, context), conf); 
			Canvas canvas = new Canvas(bitmap);
			Paint paint= new Paint(); 
			paint.setStyle(Style.FILL);
			paint.setColor(Color.argb(alpha, 0, 0, 0));
			
			// Corner radii are 10 dip horizontally and 20 dip vertically, so the corners are
			// elliptical.
			canvas.drawRoundRect (new RectF(dip2px( 2, context), dip2px( 2, context), dip2px( 292, context), dip2px( 292, context)), dip2px( 10, context), dip2px( 20, context), paint);

			//border
			if (show_border)
			{
				Paint paint1= new Paint(); 
				paint1.setStyle(Style.STROKE);
				// The border is white but uses the same alpha as the fill, so alpha 0 hides the
				// border even when show_border is on.
				paint1.setColor(Color.argb(alpha, 255, 255, 255));
				
				paint1.setStrokeWidth(4.0f);
				canvas.drawRoundRect (new RectF(dip2px( 2, context), dip2px( 2, context), dip2px( 292, context), dip2px( 292, context)), dip2px( 10, context), dip2px( 20, context), paint1);				
			}

			widgetView.setImageViewBitmap(R.id.imageView2, bitmap);
			
			// Регистрируем для него обработчик нажатий – запускаем главный Activity 
			// 1. создаем Intent
			Intent mainIntent = new Intent(context, MainActivity.class);
			// Taps on either flag open MainActivity with this action and the widget id; using the
			// widget id as request code gives each widget its own pending intent.
			mainIntent.setAction("ru.telroria.currency.lite.MAIN");
			mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
			// 2. создаем обработчик нажатия. К сожалению, он может быть только один на один ресурс.
			PendingIntent pIntent = PendingIntent.getActivity(context, widgetID, mainIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent);
			
			widgetView.setOnClickPendingIntent(R.id.imageView3, pIntent);
			
			//отображаем пользователю значок ошибки обновления курсов валют
			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			// update_result is the code onPostExecute stores after each update. Codes 1 (no reply)
			// and 2 (parse error) show the error icon on FrameLayout3, and its tap broadcasts
			// show_update_description back to this provider so onReceive toasts the saved
			// description.
			if (sp_currency.getInt("update_result", 0) == 1 || sp_currency.getInt("update_result", 0) == 2)
			{
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_exit);
				// Регистрируем для него обработчик нажатий - выводим описание результата обновления курса валют
				// 1. создаем Intent
				Intent update_descriptionIntent = new Intent(context, CurrencyWidget2x1.class);
				update_descriptionIntent.setAction("ru.telroria.currency.lite.show_update_description");
				update_descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				// 2. создаем обработчик нажатия. К сожалению, он может быть только один на один ресурс.
				pIntent = PendingIntent.getBroadcast(context, widgetID, update_descriptionIntent, 0);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			}
			else
			{
				// Any other result clears the icon and reuses the MainActivity pending intent, so
				// tapping that area acts like tapping a flag.
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
				// Регистрируем для него обработчик нажатий - запускаем главный Activity
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			}
			
			
			
			// Регистрируем для него обработчик нажатий – запускаем настройки виджета 
			// 1. создаем Intent
			Intent configIntent = new Intent(context, Widget2x1SettingsActivity.class);
			// The title text and FrameLayout2, the arrow area, both open the settings activity for
			// this widget id.
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// 2. создаем обработчик нажатия. К сожалению, он может быть только один на один ресурс.
			pIntent = PendingIntent.getActivity(context, widgetID, configIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView1, pIntent);
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
						
			//callback for update currency
			Intent updateIntent = new Intent(context, CurrencyWidget2x1.class);
			
			// While an update runs, the rate texts broadcast no_update, an action onReceive has no
			// branch for, so their taps do nothing; the progress frame shows and both rates become
			// dashes.
			if (update)
			{
				updateIntent.setAction("ru.telroria.currency.lite.no_update");
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
				//progressbar visible
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
				//заглушки на время обновления
				widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));	
			
				widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
				widgetView.setTextViewText(R.id.textView2, "------");				
				widgetView.setInt(R.id.textView4, "setTextColor", Color.WHITE);
				widgetView.setTextViewText(R.id.textView4, "------");
				
			}
			else
			{
				// Normal path: rate taps broadcast update, the arrow area shows the settings arrow
				// until a daily change replaces it, and both rates are read from the database.
				updateIntent.setAction("ru.telroria.currency.lite.update");
				//progressbar invisible
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
				//widget settings icon visible
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_settings);
				
				//ищем в базе данные про текущий курс и курс, на который произошло изменение
				dbHelper.open();
				//курс для первой измняемой валюты
				c = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID, sel_date }, null, null, null);
				// Looks only for the row on the display date; on a miss the code may fall back to
				// the other date further down.
				if(c.moveToFirst())
				{
					int currencyColIndex = c.getColumnIndex("currency");
					int daily_dynamicColIndex = c.getColumnIndex("daily_dynamic");
					
					if(sp_default.getBoolean("tomorrow_rate", false))
					{	
						if(!show_tomorrow_rate)
						{	
							//считаем курс на текущую дату как разность курса на завтра и дневной динамики курса на завтра
							try
							{
								// Stored rates use a comma decimal separator, which is swapped for
								// a dot before parsing; a null column makes toString throw, and
								// the catch turns that into dashes.
								float tomorrow_rate = Float.parseFloat(c.getString(currencyColIndex).toString().replace(",", "."));
								float tomorrow_daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								// A zero change is shown as dashes: the update task writes 0,0000
								// when it has no change, so today's rate cannot be derived from
								// it.
								if(tomorrow_daily_dynamic == 0)
								{
									widgetView.setTextViewText(R.id.textView2, "------");
								}
								else
								{
									// Today's rate is tomorrow's rate minus tomorrow's change,
									// e.g. 92,5000 with +0,3000 gives 92.2f. BigDecimal rounds it
									// half-up to four places as 92.2000, and the dot becomes a
									// comma again: 92,2000.
									float today_rate = tomorrow_rate - tomorrow_daily_dynamic;
									widgetView.setTextViewText(R.id.textView2, new BigDecimal(today_rate).setScale(4, BigDecimal.ROUND_HALF_UP).toString().replace(".", ","));
								}
							}
							catch(Exception e)
							{
								widgetView.setTextViewText(R.id.textView2, "------");	
							}
							
						}
						else
						{
							// Tomorrow mode with tomorrow's rate wanted: the stored text is shown
							// unchanged.
							widgetView.setTextViewText(R.id.textView2, c.getString(currencyColIndex).toString());	
							if (show_dynamic)
							{
								try
								{
									
									result_dynamic =  Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
									// A negative change paints a red arrow and a positive one a
									// green arrow; exactly zero keeps the settings arrow. A parse
									// failure is ignored and leaves the arrow and date label as
									// they were.
									if(result_dynamic < 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
									else
									{
										if(result_dynamic > 0)
											widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
									}
									widgetView.setTextViewText(R.id.textView3, sel_date);
								}
								catch (Exception e)
								{
									
								}
							}
						}
					}
					else
					{
						// Normal mode: the same display as above, from today's row.
						widgetView.setTextViewText(R.id.textView2, c.getString(currencyColIndex).toString());	
						if (show_dynamic)
						{
							try
							{
								
								result_dynamic =  Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								if(result_dynamic < 0)
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								else
								{
									if(result_dynamic > 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
								widgetView.setTextViewText(R.id.textView3, sel_date);
							}
							catch (Exception e)
							{
								
							}
						}
					}
				}
				else
				{
					// No row for the display date. The fallback applies in tomorrow mode when
					// tomorrow's rate is not wanted, or when the widget asked for today's rate;
					// otherwise the rate shows dashes.
					if((sp_default.getBoolean("tomorrow_rate", false) && !show_tomorrow_rate) || show_today_rate)
					{
						//если не удалось получить курс на дату, то делаем то же самое на вчерашний день
						Cursor c1;
						c1 = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID, yesterday_date }, null, null, null);
						if(c1.moveToFirst())
						{
							int currencyColIndex1 = c1.getColumnIndex("currency");
							int daily_dynamicColIndex1 = c1.getColumnIndex("daily_dynamic");
							widgetView.setTextViewText(R.id.textView2,  c1.getString(currencyColIndex1).toString());
							if (show_dynamic)
							{
								//получение дневной динамики
								try
								{
									result_dynamic =  Float.parseFloat(c1.getString(daily_dynamicColIndex1).toString().replace(",", "."));
									if(result_dynamic < 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
									else
									{
										if(result_dynamic > 0)
											widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
									}
									
									// On fallback the date label names the fallback date and
									// appends the raw stored change text in parentheses, such as
									// (+0,3000).
									widgetView.setTextViewText(R.id.textView3, yesterday_date + " (" +  c1.getString(daily_dynamicColIndex1).toString() + ")");
								}
								catch (Exception e)
								{
									
								}
							}
							else
							{
								//время курса в заголовок
								widgetView.setTextViewText(R.id.textView3, yesterday_date);
							}							
						}
						else
						{
							widgetView.setTextViewText(R.id.textView2, "------");	
						}
						c1.close();											
					}
					else
					{
						widgetView.setTextViewText(R.id.textView2, "------");
					}
				}
				// Both cursors and the adapter are closed before the adapter is reopened for the
				// second currency.
				c.close();
				
				dbHelper.close();
				//конец курса для первой изменяемой валюты
				
				//курс для второй изменяемой валюты
				dbHelper.open();
				// The second currency repeats the same lookup into textView4. Because it runs
				// after the first, its nonzero change overwrites the first currency's arrow on the
				// shared FrameLayout2, and its date writes override textView3.
				c = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID_two, sel_date }, null, null, null);
				if(c.moveToFirst())
				{	
					int currencyColIndex = c.getColumnIndex("currency");
					int daily_dynamicColIndex = c.getColumnIndex("daily_dynamic");
					
					if(sp_default.getBoolean("tomorrow_rate", false))
					{
						if(!show_tomorrow_rate)
						{	
							//считаем курс на текущую дату как разность курса на завтра и дневной динамики курса на завтра
							try
							{
								float tomorrow_rate = Float.parseFloat(c.getString(currencyColIndex).toString().replace(",", "."));
								float tomorrow_daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								if(tomorrow_daily_dynamic == 0)
								{
									widgetView.setTextViewText(R.id.textView4, "------");
								}
								else
								{
									float today_rate = tomorrow_rate - tomorrow_daily_dynamic;
									widgetView.setTextViewText(R.id.textView4, new BigDecimal(today_rate).setScale(4, BigDecimal.ROUND_HALF_UP).toString().replace(".", ","));
								}
							}
							catch(Exception e)
							{
								widgetView.setTextViewText(R.id.textView4, "------");
							}			
						}
						else
						{	
							widgetView.setTextViewText(R.id.textView4, c.getString(currencyColIndex).toString());
							if (show_dynamic)
							{
								try
								{	
									result_dynamic =  Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
									if(result_dynamic < 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
									else
									{
										if(result_dynamic > 0)
											widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
									}
									widgetView.setTextViewText(R.id.textView3, sel_date);
								}
								catch (Exception e)
								{
									
								}
							}		
						}
					}
					else
					{
						widgetView.setTextViewText(R.id.textView4, c.getString(currencyColIndex).toString());
						if (show_dynamic)
						{
							try
							{	
								result_dynamic =  Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								if(result_dynamic < 0)
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								else
								{
									if(result_dynamic > 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
								widgetView.setTextViewText(R.id.textView3, sel_date);
							}
							catch (Exception e)
							{
								
							}
						}		
					}
				}
				else
				{
					if((sp_default.getBoolean("tomorrow_rate", false) && !show_tomorrow_rate) || show_today_rate)
					{
						//дата не нашлась, сделаем для предыдущей
						Cursor c1;
						c1 = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID_two, yesterday_date }, null, null, null);
						if(c1.moveToFirst())
						{
							int currencyColIndex1 = c1.getColumnIndex("currency");
							int daily_dynamicColIndex1 = c1.getColumnIndex("daily_dynamic");
							widgetView.setTextViewText(R.id.textView4,  c1.getString(currencyColIndex1).toString());
							if (show_dynamic)
							{
								//получение дневной динамики
								try
								{
									result_dynamic =  Float.parseFloat(c1.getString(daily_dynamicColIndex1).toString().replace(",", "."));
									if(result_dynamic < 0)
										widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
									else
									{
										if(result_dynamic > 0)
											widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
									}
									
									widgetView.setTextViewText(R.id.textView3, yesterday_date + " (" +  c1.getString(daily_dynamicColIndex1).toString() + ")");
								}
								catch (Exception e)
								{
									
								}
							}
							else
							{
								//время курса в заголовок
								widgetView.setTextViewText(R.id.textView3, yesterday_date);
							}	
						}
						else
							widgetView.setTextViewText(R.id.textView4, "------");
						c1.close();
					}
					else
					{
						widgetView.setTextViewText(R.id.textView4, "------");		
					}
					
				}
				c.close();
				dbHelper.close();
				//конец курса для второй измняемой валюты
				
			}
			//set callback
			// Регистрируем для него обработчик нажатий – запускаем обновление курсов валют
			//1.создаем Intent
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			pIntent = PendingIntent.getBroadcast(context, widgetID, updateIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);
			widgetView.setOnClickPendingIntent(R.id.textView4, pIntent);
			
			
			// Сообщаем о необходимости обновления виджета
			appWidgetManager.updateAppWidget(widgetID, widgetView);		
			
		}	
	}
	
	/**
	 * Lets the base class dispatch the standard widget broadcasts to onUpdate, onDeleted and the
	 * others, then handles three custom actions. It stores the context and default preferences
	 * statically because the task's callbacks read them.
	 */
	@Override
	  public void onReceive(Context context, Intent intent) {
		  super.onReceive(context, intent);
		  
		  sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		  cont = context;
		  
		  //affected on call update currency
		  if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.update") || intent.getAction().equalsIgnoreCase("auto_update_currency_rates"))
		  {
			  // The shared adapter is created once and reused by later tasks in the same process.
			  if(dbHelper == null)
				  dbHelper = new DatabaseAdapter(context);
			  
			  String sel_date;
			  String yesterday_date;
			  
			  // Records whether this run came from the auto-update broadcast; onPostExecute posts
			  // notifications only in that case.
			  if (intent.getAction().equalsIgnoreCase("auto_update_currency_rates"))
				  auto_update = true;
			  else
				  auto_update = false;
			  
			  // Chooses dates the same way as updateWidget and doInBackground: tomorrow and today
			  // in tomorrow mode, today and yesterday otherwise.
			  if(sp_default.getBoolean("tomorrow_rate", false))
			  {
				  sel_date = DateAdapter.GetTomorrowDateInFormat();
				  yesterday_date = DateAdapter.GetCurrentDateInFormat();
			  }
			  else
			  {
				  sel_date = DateAdapter.GetCurrentDateInFormat();
				  yesterday_date = DateAdapter.GetYesterdayDateInFormat();
			  }
			  // A new task is created per broadcast, since an AsyncTask instance can be executed
			  // only once.
			  UpdateCurrencyTask update_currency_task = new UpdateCurrencyTask();
			  // The second URL serves only as a flag. doInBackground tests it for null to decide
			  // whether to compute daily changes, and takes the earlier day's date from the
			  // response itself.
			  if(sp_default.getBoolean("daily_dynamic", false))
				  update_currency_task.execute(URL + sel_date, URL + yesterday_date);
			  else
				  update_currency_task.execute(URL + sel_date, null);
		  }
		  
		//показываем описание результата обновления курсов валют
		if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.show_update_description"))
		{
			// Shows the description saved by onPostExecute, or an empty suffix if none has been
			// saved yet.
			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			Toast.makeText(context, context.getResources().getString(R.string.toast_update_result_description) + ": " + sp_currency.getString("update_result_description", ""), Toast.LENGTH_LONG).show();
		}

				  
	}
	  
	/**
	 * Runs one update: flags and refreshes widgets on the main thread, downloads and stores rates
	 * on a worker thread, then records and reports the outcome. The result is 1 when no data
	 * arrives or the parser cannot be set up, and 2 on any exception while storing. Otherwise it
	 * is 4 when the response's date is the requested one, and 6 or 5 when it differs in tomorrow
	 * or normal mode.
	 */
	class UpdateCurrencyTask extends AsyncTask<String, String, Integer> {

/*
 Результат getEventType() может быть одним из следующих:
END_DOCUMENT - это событие означает, что парсер дошел до конца XML-документа.
START_DOCUMENT - обнаружено начало документа. Это первое событие, возвращаемое парсером.
START_TAG - начало тега. getName() возвращает имя тега, getAttribute(String) возвращает значение атрибута.
END_TAG - конец тега.
TEXT - текст.
Результаты CDSECT, ENTITY_REF или IGNORABLE_WHITESPACE здесь не ожидаются.
При возникновении исключительной ситуации при разборе XML-документа, генерируется исключение XmlPullParserException.
 */

		@Override
		protected void onPreExecute() {
		  	super.onPreExecute();
			// All four providers' update flags are raised before the refresh, so every widget
			// redraws with placeholders and inert rate taps while the task runs.
			update = true;
			CurrencyWidget.update = true;
			CurrencyWidget1x1.update = true;
			CurrencyWidgetFavList.update =true;
		  	RefreshWidgets(cont);
			CurrencyWidget.RefreshWidgets(cont);
			CurrencyWidget1x1.RefreshWidgets(cont);
			// The list widget is refreshed only on HONEYCOMB (API 11) and later, here and in
			// onPostExecute.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				CurrencyWidgetFavList.RefreshWidgets(cont);
		}
		
		/**
		 * Receives the rates URL for the display date and, when daily changes are on, a second URL
		 * that is only tested for null.
		 */
		@Override
		protected Integer doInBackground(String... urlsite) {
			
			String XML_string;
			String TagName = "";
			XmlPullParser xpp = null;
			
			String ValutaDate = "";
			String ValutaDailyDynamicDate = "";
			String ValutaName = "";
			String ValutaCurrency = "0";
			String ValutaNumCode = "";
			String ValutaCharCode = "";
			Integer ValutaNominal = 0;
			String GUID = "";
			Boolean request_dynamic = false;
			Boolean need_request_dynamic = false;
			int result = 0;
			
			
			// A null second URL turns off daily-change calculation for the whole run.
			if(urlsite[1] == null)
				request_dynamic = false;
			else
				request_dynamic = true;
			
			// Recomputes the same date pair as onReceive; stored rows are keyed by these date
			// strings.
			Boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
			String sel_date = "";
			String yesterday_date = "";
			if(tomorrow_rate)
			{
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat();
			}
			else
			{
				sel_date = DateAdapter.GetCurrentDateInFormat();
				yesterday_date = DateAdapter.GetYesterdayDateInFormat();
			}
			// The date a daily change is computed for; once the ValCurs tag is read, it becomes
			// the day before the response's own date.
			ValutaDailyDynamicDate = yesterday_date;			
			// If GetDatafromURL returns null or parser setup throws, the result is 1 and all
			// database work is skipped.
			XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);
			if(XML_string != null)
			{
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				} catch (Exception e)
				{
					xpp = null;
					result = 1;
				}
			}
			else
				result = 1;
		   
			if(xpp != null)
			{
				// All writes for this response go into one transaction. Any exception inside jumps
				// to the catch with result 2 and skips SetTransactionSuccessful, and the finally
				// still ends the transaction and closes the adapter.
				dbHelper.open();
				dbHelper.BeginTransaction();
	
			    try {
			      // Pull loop: TagName remembers the latest start tag, TEXT events fill the Valuta
			      // fields, and the end of each Valute writes them out and resets them, so each
			      // currency starts from default values.
			      while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT) {
			        switch (xpp.getEventType()) {
			        // начало документа
			        case XmlPullParser.START_DOCUMENT:
			          break;
			        // начало тэга
			        case XmlPullParser.START_TAG:
			          TagName = xpp.getName();

			          // The currency's identifier comes from the ID attribute of Valute, not from
			          // a child element.
			          if(xpp.getName().equals("Valute"))
			          {
			        	  for (int i = 0; i < xpp.getAttributeCount(); i++){
				        	  if(xpp.getAttributeName(i).equals("ID"))
				        		  GUID = xpp.getAttributeValue(i);
				          }			        	  
			          }
			          break;
			        // конец тэга
			        case XmlPullParser.END_TAG:
			          // Upserts the reference data first: update ref_currency when a row with this
			          // GUID exists, insert otherwise.
			          if(xpp.getName().equals("Valute"))
			          {
			        	  //проверка существования кода валюты, если такая валюта существует -
			        	  //то запись в таблице уже есть, нужно обновить, а если такого кода не существует –
			        	  //то запись добавляется в таблицу
			        	  ContentValues cv = new ContentValues();
				        	  
			        	  cv.put("GUID", GUID);
			        	  cv.put("name", ValutaName);
			        	  cv.put("num_code", ValutaNumCode);
			        	  cv.put("char_code", ValutaCharCode);
			        	  cv.put("nominal", ValutaNominal);
			        	  
			        	  Cursor c;
			        	  c = dbHelper.query("ref_currency", null, "GUID=?", new String[] { GUID}, null, null, null);

		        	      // если нашли запись с таким GUID, то обновляем
		        	      if (c.moveToFirst()) {
		        	        dbHelper.update("ref_currency", cv, "GUID=?", new String[] { GUID});
		        	      } else {
		        	        // добавляем запись
		        	    	  dbHelper.insert("ref_currency", null, cv);
		        	      }
		        	      c.close();
			        	  
			        	  // дата
			        	  cv = new ContentValues();
			        	  
			        	  cv.put("GUID", GUID);
			        	  
			        	  // In tomorrow mode, a response whose date is not tomorrow is stored
			        	  // under today's date instead; real_date keeps the response's own date
			        	  // either way.
			        	  if(tomorrow_rate)
			        	  {
			        		  if(!ValutaDate.equals(sel_date))
			        		  {
			        			  cv.put("date", yesterday_date);
			        		  }
			        		  else
			        			  cv.put("date", sel_date);
			        	  }
			        	  else
			        		  cv.put("date", sel_date);
			        	  // currency holds the Value text as published, unparsed; widgets parse it
			        	  // only for arithmetic and arrows.
			        	  cv.put("real_date", ValutaDate);
			        	  // сохраняем сам курс
			        	  cv.put("currency", ValutaCurrency);

		        	      // ищем запись по валюте в таблице date_currency: если она есть - обновляем ее с вычислением дневной динамики,
		        	      // если записи нет - добавляем новую
		        	      c = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID}, null, null, null);
		        	      
			        	  // date_currency is looked up by GUID alone, so the existing row is
			        	  // overwritten with the new date and rate. The daily_dynamic fields are
			        	  // set only on this update path; a newly inserted row gets none.
			        	  if (c.moveToFirst()) {
		        	    	  //если не нужно вычислять дневную динамику, то ставим 0 и выставляем дату 01.01.1900
		        	    	  if(!request_dynamic){
		        	    		  // Without a daily-change request, the pair 0,0000 and 01.01.1900
		        	    		  // marks the change as unavailable.
		        	    		  cv.put("daily_dynamic", "0,0000");
			        			  cv.put("daily_dynamic_date", "01.01.1900");
			        			  need_request_dynamic = false;
		        	    	  }
		        	    	  else
		        	    	  {
		        	    		  // получение данных из базы о курсе за предыдущую дату
		        	    		  int dateColIndex = c.getColumnIndex("date");
		        	    		  int currencyColIndex = c.getColumnIndex("currency");
		        	    		  int daily_dynamic_dateColIndex = c.getColumnIndex("daily_dynamic_date");
		        	    		  try
		        	    		  {
		        	    			  // If the stored change is already dated to the target
		        	    			  // previous day, it is left untouched. Otherwise it is
		        	    			  // computed from the stored rate and the new one, passed to
		        	    			  // CalcDailyDynamic in that order, but only when the stored
		        	    			  // row is for yesterday_date. A row for any other date sets
		        	    			  // need_request_dynamic so the second download fetches the
		        	    			  // previous day.
		        	    			  String date = c.getString(dateColIndex).toString();
		        	    			  String currency = c.getString(currencyColIndex).toString();
		        	    			  String daily_dynamic_date = c.getString(daily_dynamic_dateColIndex).toString();

				        			
		        	    			  // проверить, нет ли в таблице дневной динамики на вчера
		        	    			  if(!daily_dynamic_date.equals(ValutaDailyDynamicDate))
		        	    			  {

		        	    				  // проверить, можно рассчитывать дневную динамику по вчерашнему дню, или же нет
		        	    				  if( date.equals(yesterday_date))
		        	    				  {
		        	    					  // вычисление дневной динамики
		        	    					  float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(currency, ValutaCurrency);
		        	    					  // запись дневной динамики и даты, на которую она рассчитана
		        	    					  if (result_dynamic > 0)
		        	    							cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
		        	    					  else
		        	    						  cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
		        	    					  // A positive change gets an explicit plus sign, e.g.
		        	    					  // 0.3f rounds half-up to 0.3000 and is stored as
		        	    					  // +0,3000. Negative and zero values keep
		        	    					  // BigDecimal's own form, so zero is stored as
		        	    					  // 0,0000, the same text as the unavailable marker.
		        	    					  cv.put("daily_dynamic_date", yesterday_date);					        		  
					        			  
		        	    				  }
		        	    				  else
		        	    					  need_request_dynamic = true;
					        				  
		        	    			  }
		        	    		  }
							      catch (Exception e)
							      {
							    	  // почему-то не получается вычислить дневную динамику
								      cv.put("daily_dynamic", "0,0000");
								      cv.put("daily_dynamic_date", "01.01.1900");
								      // Any failure reading the stored row, such as a null column,
								      // writes the unavailable marker and asks for the second
								      // download.
								      need_request_dynamic = true;
							      }
		        	    	  }
		        	    	  // обновляем запись выбранной валюты
		        	    	  dbHelper.update("date_currency", cv, "GUID=?", new String[] { GUID });
			        	  } else {
			        	        // добавляем запись
			        		  dbHelper.insert("date_currency", null, cv);
			        	  }
			        	  // закрываем курсор данных для изменения курса выбранной валюты на выбранную дату
			        	  c.close();			        		  	

		        	      // если построили список изменения курса выбранной валюты к рублю (настройка включена), то
		        	      // смотрим самую последнюю запись о курсе выбранной валюты в таблице dynamic_currency
		        	      if(sp_default.getBoolean("currency_rates_dynamic", false))
		        	      {
		        	    	  // Rate history in dynamic_currency is kept only when
		        	    	  // currency_rates_dynamic is on, and only for GUIDs listed in
		        	    	  // favorite_currency.
		        	    	  long DynamicDate;
		        	    	  
		        	    	  c = dbHelper.query("favorite_currency", null, "GUID=?", new String[] { GUID}, null, null, null);
		        	    	  	//если GUID относится к любимым валютам, то...
				        	  if (c.moveToFirst())
				        	  {
				        		  //если дата на завтра доступна 
					        	  if(tomorrow_rate)
					        		if(ValutaDate.equals(sel_date))
					        			DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);
					        		else
					        			DynamicDate = System.currentTimeMillis();
					        	  else
					        		  DynamicDate = System.currentTimeMillis();
							      
					        	  // The history timestamp is now, shifted by GetDate with offset 1
					        	  // when tomorrow mode received tomorrow's rates. A point is
					        	  // recorded when none exists at or before that time, or when the
					        	  // latest point's rate text differs from the new one. Errors from
					        	  // reading or recording are swallowed.
					        	  Cursor c1 = dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?", new String [] {GUID, String.valueOf(DynamicDate)}, null, null, "date desc");
					        	  //получаем самое последнее значение курса, сравниваем новый полученный курс с ним
					        	  if(c1.moveToFirst())
					        	  {
					        		  try
					        		  {
					        			  int currencyColIndex1 = c1.getColumnIndex("currency");	        				
					        			  String currency1 = c1.getString(currencyColIndex1).toString();
					        			  //если изменился курс относительно предыдущего значения, записываем в базу
					        			  if(!currency1.equals(ValutaCurrency))
					        				  UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
					        		  }
					        		  catch(Exception e)
					        		  {}
					        	  }
					        	  else
					        	  {
					        		  try
					        		  {
					        			  //это первая запись, записываем в базу в любом случае
					        			  UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
					        		  }
					        		  catch(Exception e)
					        		  {}
					        	  }
					        	  c1.close();
				        	  }
			  		          c.close();
		        	      }
			        	  //обнуляем переменные
			        	  TagName = "";
			        	  // Resetting to these defaults means a Valute without a Value element is
			        	  // stored with currency 0.
			        	  GUID = "";
			        	  ValutaName = "";
			        	  ValutaNumCode = "";
			        	  ValutaCharCode = "";
			        	  ValutaNominal = 0;
			        	  ValutaCurrency = "0";
			          }
			          break;
			        // содержимое тэга
			        case XmlPullParser.TEXT:
			          // Depth 3 is text directly inside a child of Valute (ValCurs, Valute,
			          // child). Whitespace between Valute's children sits at depth 2 and is
			          // ignored, so it cannot overwrite the field whose tag is still held in
			          // TagName.
			          if(xpp.getDepth() == 3)
			          {
				          if(TagName.equals("Name"))
				          {
				        	  ValutaName = xpp.getText();
				          }
				          if(TagName.equals("NumCode"))
				          {
				        	  ValutaNumCode = xpp.getText();
				          }
				          if(TagName.equals("CharCode"))
				          {
				        	  ValutaCharCode = xpp.getText();
				          }
				          if(TagName.equals("Nominal"))
				          {
				        	  // A non-numeric Nominal throws, which aborts the whole parse with
				        	  // result 2.
				        	  ValutaNominal = Integer.parseInt(xpp.getText());
				          }
				          if(TagName.equals("Value"))
				          {
				        	  ValutaCurrency = xpp.getText();
				          }			        	  
			          }
			          break;
			        default:
			          break;
			        }
			        //сохраняем дату, для которой записаны данные о сегодняшнем курсе
			        if(xpp.getEventType() == XmlPullParser.START_TAG)
			        {
			        	// The Valute rows depend on ValutaDate, so it is read when ValCurs opens,
			        	// ahead of the Valute elements it encloses. Slashes become dots, and
			        	// ValutaDailyDynamicDate becomes the day before via GetDate with offset
			        	// -1, falling back to yesterday_date if the date cannot be parsed.
			        	if(xpp.getName().equals("ValCurs"))
				        {
				        	for (int i = 0; i < xpp.getAttributeCount(); i++){
				        		if(xpp.getAttributeName(i).equals("Date"))
				        		{
				        			ValutaDate = xpp.getAttributeValue(i).replace("/", ".");
				        			try
				        			{
				        				long CurrentDate = DateAdapter.ParsDateFromFormat(ValutaDate);
				        				long YesterdayDate = DateAdapter.GetDate(CurrentDate, -1);
				        				ValutaDailyDynamicDate = DateAdapter.GetDateInFormat(YesterdayDate);
				        			}
				        			catch(Exception e)
				        			{
				        				ValutaDailyDynamicDate = yesterday_date;
				        			}
				        		}
				        	}
				        }
			        }
			        // next() moves to the following event; a malformed document throws here into
			        // the catch.
			        xpp.next();
			      }

			      //запись курса рубля и бивалютной корзины (настройка) на дату полученных курсов
			      String rate_date;
			      // Ruble and basket rows use the same date rule as the per-currency rows.
			      if(tomorrow_rate && !ValutaDate.equals(sel_date))
			    	  rate_date = yesterday_date;
			      else
			    	  rate_date = sel_date;
			      // The ruble and basket writes run inside the same transaction as the currency
			      // rows.
			      UpdateCurrencyTaskAdapter.RecordRubleRate(rate_date, ValutaDate, dbHelper);
			      if(sp_default.getBoolean("use_currency_basket", false))
			    	  UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(rate_date, ValutaDate, ValutaDailyDynamicDate, request_dynamic, dbHelper, sp_default);

			      //запись дневной динамики рубля и бивалютной корзины (настройка)
			      UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);
			      if(sp_default.getBoolean("use_currency_basket", false))
			    	  UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);

			      // Reached only when the whole document and the ruble and basket writes
			      // succeeded.
			      dbHelper.SetTransactionSuccessful();

			      // Compares the response's own date with the requested one: equal gives 4;
			      // otherwise 6 in tomorrow mode (tomorrow's rates not yet published) or 5
			      // (today's not yet published).
			      if(ValutaDate.equals(sel_date))
			    	  result = 4;
			      else
			    	  if(tomorrow_rate)
			    		  result = 6; //завтрашние курсы еще не опубликованы
			    	  else
			    		  result = 5; //курс на текущий день еще не опубликован

			    } catch (Exception e2) {
			    	result = 2;
			    } finally {
			    	dbHelper.EndTransaction();
					  // завершаем соединение с БД
				    dbHelper.close();
			    }
			    
			}
			
			//если для части валют не удалось вычислить дневную динамику,
			//догружаем еще и курс на дату дневной динамики
			if(need_request_dynamic && urlsite[1] != null)
			{
				// Second pass, run only when changes were requested and some stored row was for
				// neither target date. It fetches the rates for ValutaDailyDynamicDate and derives
				// each change from that older rate and the rate just stored. A null download makes
				// the StringReader constructor throw, which skips the pass without changing
				// result.
				XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(URL + ValutaDailyDynamicDate);
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				} catch (Exception e)
				{
					xpp = null;
				}
				if(xpp != null)
				{
					// Resets the parse state left over from the first pass before reusing it.
					TagName = "";
					GUID = "";
					ValutaCurrency = "0";
					dbHelper.open();
					dbHelper.BeginTransaction();
		
				    try {
				      while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT) {
				        switch (xpp.getEventType()) {
				        // начало документа
				        case XmlPullParser.START_DOCUMENT:
				          break;
				        // начало тэга
				        case XmlPullParser.START_TAG:
				          TagName = xpp.getName();

				          if(xpp.getName().equals("Valute"))
				          {
				        	  for (int i = 0; i < xpp.getAttributeCount(); i++){
					        	  if(xpp.getAttributeName(i).equals("ID"))
					        		  GUID = xpp.getAttributeValue(i);
					          }			        	  
				          }
				          break;
				        // конец тэга
				        case XmlPullParser.END_TAG:
				          // Only existing date_currency rows are updated; GUIDs without a row are
				          // skipped. The change date is set up front and replaced by the
				          // unavailable marker, together with the change, if the calculation
				          // fails.
				          if(xpp.getName().equals("Valute"))
				          {
				        	  ContentValues cv = new ContentValues();
				        	  cv.put("daily_dynamic_date", ValutaDailyDynamicDate);      	          
			        	      Cursor c = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID }, null, null, null);
			        	      if (c.moveToFirst()) {			        	    	  
			        	    	  int currencyColIndex = c.getColumnIndex("currency");
			        	    	  try
			        	    	  {
			        	    		  String currency = c.getString(currencyColIndex).toString();
			        	    		  
			        	    		  // вычисление дневной динамики
			        	    		  float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(ValutaCurrency, currency);
			        	    		  // запись дневной динамики и даты, на которую она рассчитана
			        	    		  if (result_dynamic > 0)
			        	    				cv.put("daily_dynamic", "+" + String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
			        	    			else
			        	    				cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
			        	    	  }
			        	    	  catch (Exception e1)
			        	    	  {
			        	    		  cv.put("daily_dynamic", "0,0000");
					        		  cv.put("daily_dynamic_date", "01.01.1900");
			        	    	  }				        			  
			        	    	  dbHelper.update("date_currency", cv, "GUID=?", new String[] { GUID });
			        	      }
			        	      c.close();
				        	  //обнуляем переменные
				        	  TagName = "";
				        	  GUID = "";
				        	  ValutaCurrency = "0";
				          }
				          break;
				        // содержимое тэга
				        case XmlPullParser.TEXT:
				          if(xpp.getDepth() == 3)
				          {
					          // Only the Value text is captured in this pass.
					          if(TagName.equals("Value"))
					          {
					        	  ValutaCurrency = xpp.getText();
					          }
					          if(TagName.equals("Nominal"))
					          {
					        	  
					          }
				          }
				          break;
				        default:
				          break;
				        }
				        xpp.next();
				      }

				      //обновляем дату дневной динамики для записи R01000
				      Cursor c1 = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01000" }, null, null, null);
				      ContentValues cv1 = new ContentValues();
				      cv1.put("daily_dynamic_date", ValutaDailyDynamicDate);
				      if(c1.moveToFirst())
				    	  dbHelper.update("date_currency", cv1, "GUID=?", new String[] { "R01000" });
				      c1.close();

				      //запись дневной динамики рубля и бивалютной корзины (настройка)
				      UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);
				      if(sp_default.getBoolean("use_currency_basket", false))
				    	  UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);

				      dbHelper.SetTransactionSuccessful();
		
				    } catch (Exception e2) {
				    	// A failure in this pass turns an otherwise successful run into result 2;
				    	// the first pass's transaction has already ended by then.
				    	result = 2;
				    } finally {
				    	dbHelper.EndTransaction();
						  // завершаем соединение с БД
					    dbHelper.close();
				    }
				}
			}
					
	
			// result reflects the last failing step, so a second-pass error overrides 4, 5 or 6
			// with 2.
			return result;
			
		}
		// onPostExecute - вызывается по завершении фоновой задачи (doInBackground)
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			SimpleDateFormat sdf;
			
			// Timestamp format for update_date, which is written only for results 4, 5 and 6.
			sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			
	    	// The result code is saved first, so the refresh at the end lets updateWidget show or
	    	// clear the error icon.
	    	SharedPreferences sp_currency = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
    		SharedPreferences.Editor edit = sp_currency.edit();
    		edit.putInt("update_result", result);
    		edit.commit();
	        
		    switch(result)
		    {
		    // Each case toasts a message and saves it as update_result_description. For
		    // auto-updates with notify_autoupdate_result on, it also starts
		    // CurrencyAutoUpdateNotify with the same text; only error cases 1 and 2 pass a problem
		    // icon.
		    case 1:
				Toast.makeText(cont, cont.getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_SHORT).show();
				//notify user for error if set in settings
				if(auto_update)
					if(sp_default.getBoolean("notify_autoupdate_result", false))
					{
						Intent intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						intent.putExtra("notify_text", cont.getResources().getString(R.string.toast_no_reply_from_server));
						intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
						cont.startService(intent);
					}
				
				edit = sp_currency.edit();
	    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_no_reply_from_server));
	    		edit.commit();
				
				break;
		    case 2:
				Toast.makeText(cont, cont.getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_SHORT).show();
			    //notify user for error if set in settings
				if(auto_update)
					if(sp_default.getBoolean("notify_autoupdate_result", false))
					{
						Intent intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						intent.putExtra("notify_text", cont.getResources().getString(R.string.toast_parsing_error_response));
						intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
						cont.startService(intent);
					}
	    		edit = sp_currency.edit();
	    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_parsing_error_response));
	    		edit.commit();
	    		
		    	break;
		    // Cases 4 to 6 also record the update time, so rates received for another date still
		    // count as an update.
		    case 4:
				Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_SHORT).show();
				//notify user for success update if set in settings
				if(auto_update)
					if(sp_default.getBoolean("notify_autoupdate_result", false))
					{
						Intent intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						intent.putExtra("notify_text", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
						cont.startService(intent);
					}
				String update_date = sdf.format(System.currentTimeMillis());
				edit = sp_currency.edit();
	    		edit.putString("update_date", update_date);
	    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
	    		edit.commit();
				
		    	break;
		    case 5:
				Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_another_date), Toast.LENGTH_SHORT).show();
				//notify user for currency rates not ready if set in settings
				if(auto_update)
					if(sp_default.getBoolean("notify_autoupdate_result", false))
					{
						Intent intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						intent.putExtra("notify_text", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
						cont.startService(intent);
					}
				update_date = sdf.format(System.currentTimeMillis());
				edit = sp_currency.edit();
	    		edit.putString("update_date", update_date);
	    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
	    		edit.commit();
		    	break;
		    case 6:
				Toast.makeText(cont, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), Toast.LENGTH_SHORT).show();
				//notify user for currency rates not ready if set in settings
				if(auto_update)
					if(sp_default.getBoolean("notify_autoupdate_result", false))
					{
						Intent intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						intent.putExtra("notify_text", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
						cont.startService(intent);
					}
				update_date = sdf.format(System.currentTimeMillis());
				edit = sp_currency.edit();
	    		edit.putString("update_date", update_date);
	    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
	    		edit.commit();
		    	break;
		    }
			
			     
		  	// The flags are cleared before the refresh for every result, errors included, so every
		  	// widget redraws from the database.
		  	update = false;
		  	CurrencyWidget.update = false;
		  	CurrencyWidget1x1.update = false;
		  	CurrencyWidgetFavList.update = false;
		  	RefreshWidgets(cont);
		  	CurrencyWidget.RefreshWidgets(cont);
		  	CurrencyWidget1x1.RefreshWidgets(cont);
		  	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		  		CurrencyWidgetFavList.RefreshWidgets(cont);
			 
			
		}
		
	}
	
	/**
	 * Redraws all instances of this provider outside onUpdate, as the task callbacks need, by
	 * asking the widget manager for this component's ids.
	 */
	public static void RefreshWidgets(Context context) {
		//получаем все виджеты данного типа и обновляем их
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CurrencyWidget2x1.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
		// Each id is redrawn from the same widget_pref store; an empty id array does nothing.
		for (int appWidgetID: ids) {
			updateWidget(context, appWidgetManager, sp, appWidgetID);
		}
	}

}
