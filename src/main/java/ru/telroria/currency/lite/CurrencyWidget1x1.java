/*
 * Drives a 1x1 home-screen widget that shows one currency's rate from the local database and, on
 * request, downloads the daily rates XML and stores it. onReceive handles the tap and alarm
 * actions: it builds the request URLs from the selected and previous dates and starts
 * UpdateCurrencyTask. The task flags every widget kind as updating, parses the response on a
 * background thread into the ref_currency, date_currency and dynamic_currency tables, and
 * optionally fetches the previous day to compute daily changes. It then records a result code in
 * currency_pref, clears the flags and redraws all widgets. updateWidget renders one instance from
 * per-widget settings in widget_pref and from the global default preferences, and onReceive must
 * set the shared statics cont and sp_default before the task runs.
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
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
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

public class CurrencyWidget1x1 extends AppWidgetProvider {
	
	/**
	 * Base address; a date string from DateAdapter is appended to request the rates for that day.
	 */
	static String URL="http://www.cbr.ru/scripts/XML_daily.asp?date_req=";
	/**
	 * Shared adapter used only by the update task; created lazily in onReceive and opened and
	 * closed around each transaction in doInBackground.
	 */
	static DatabaseAdapter dbHelper;
	/**
	 * Context from the latest onReceive; the task's onPreExecute and onPostExecute use it for
	 * preferences, toasts, services and widget refreshes.
	 */
	static Context cont;
	/**
	 * Default preferences, reassigned by updateWidget and onReceive and read by the background
	 * task for the tomorrow_rate, currency_rates_dynamic and use_currency_basket switches.
	 */
	static SharedPreferences sp_default;
	/**
	 * True while an update task runs: set in onPreExecute, cleared in onPostExecute, and read by
	 * updateWidget to draw the busy state instead of a rate.
	 */
	static Boolean update=false;
	/**
	 * Tells onPostExecute whether the run came from the auto_update_currency_rates broadcast,
	 * which is the only case that may start the notification service.
	 */
	static Boolean auto_update=false;
	

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Per-widget settings live in widget_pref under keys suffixed with the widget ID.
		SharedPreferences sp=context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
		for(int widgetID: appWidgetIds) {
			updateWidget(context, appWidgetManager,sp,widgetID);	
		}
		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Drops every per-widget key for the removed IDs so their settings do not linger in
		// widget_pref.
		SharedPreferences sp=context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		for(int widgetID: appWidgetIds) {
			editor.remove("GUID"+widgetID);
			editor.remove("nominal"+widgetID);
			editor.remove("char_code"+widgetID);
			editor.remove("name"+widgetID);
			editor.remove("alpha"+widgetID);
			editor.remove("position"+widgetID);
			editor.remove("show_border"+widgetID);
			editor.remove("show_dynamic"+widgetID);
			editor.remove("tomorrow_rate"+widgetID);
			editor.remove("today_rate"+widgetID);
		}
		// commit writes synchronously, before the callback returns.
		editor.commit();
		
	
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
	}
	
	/**
	 * Converts density-independent pixels to pixels with the display metrics; the cast truncates,
	 * so at density 1.5 the 2dp inset becomes 3 px and 294dp becomes 441 px.
	 */
	static int dip2px (int dip, Context context)
	{
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Builds the RemoteViews for one widget instance and pushes them to the manager; an ID with no
	 * stored GUID gets no update at all.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,SharedPreferences sp,int widgetID)
	{
		
		// Its own adapter: the update task may be using the shared one on another thread.
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
				
		String GUID=sp.getString("GUID"+widgetID, null);
		String char_code=sp.getString("char_code"+widgetID, null);
		Boolean show_dynamic=false;
		Boolean show_tomorrow_rate=false;
		Boolean show_today_rate=false;
		// Background alpha from 0 to 255; the default 0 makes the drawn rectangle fully
		// transparent.
		int alpha=sp.getInt("alpha"+widgetID, 0);
		Boolean show_border=sp.getBoolean("show_border"+widgetID,false);
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		
		// The per-widget dynamic and tomorrow/today switches take effect only when the matching
		// global preference is on.
		if(sp_default.getBoolean("daily_dynamic", false)==true)
		{				
			show_dynamic=sp.getBoolean("show_dynamic"+widgetID,false);
		}
		
		// sel_date is the day whose row is wanted and yesterday_date is the fallback: tomorrow and
		// today in tomorrow mode, today and yesterday otherwise. doInBackground uses the same
		// rule, so the dates stored by an update are the ones queried here.
		String sel_date,yesterday_date;
		
		
		// если выбрана настройка получения курса валют за завтрашний день
		if(sp_default.getBoolean("tomorrow_rate", false)==true)
		{
			show_tomorrow_rate=sp.getBoolean("tomorrow_rate"+widgetID, false);
			show_today_rate=sp.getBoolean("today_rate"+widgetID, false);
			sel_date=DateAdapter.GetTomorrowDateInFormat();
			yesterday_date=DateAdapter.GetCurrentDateInFormat();
		}
		else
		{
			sel_date=DateAdapter.GetCurrentDateInFormat();
			yesterday_date=DateAdapter.GetYesterdayDateInFormat();
		}
		
		
	
		
		if(GUID!=null)
		{
			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget1x1_layout);
			// Clears FrameLayout2's background before a state-specific arrow is set further down.
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource",  0);
			widgetView.setTextViewText(R.id.textView3, sel_date);
			
			//если выбрана настройка получения курса валют за завтрашний день
			if(sp_default.getBoolean("tomorrow_rate", false)==true && show_tomorrow_rate==false)
			{
				// In tomorrow mode without the tomorrow rate, the header shows yesterday_date,
				// which in this mode is today's date.
				widgetView.setTextViewText(R.id.textView3, yesterday_date);
			} 
			
			widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code, context));
			
			Bitmap bitmap=null;
			Bitmap.Config conf;
			
			
			// Older devices get the 16-bit config, which uses half the memory of ARGB_8888.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB)
			{				
				conf=Bitmap.Config.ARGB_4444; 
			}
			else
			{				
				conf=Bitmap.Config.ARGB_8888; 
			}
			
			// A square 294dp canvas, with a rounded rectangle inset by 2dp on each side and a 20dp
			// corner radius, serves as the widget's background image.
			bitmap=Bitmap.createBitmap(dip2px(294, context), dip2px(294, context), conf);
			
			
			Canvas canvas=new Canvas(bitmap);
			Paint p1=new Paint();
			p1.setStyle(Paint.Style.FILL);
			p1.setColor(Color.argb(alpha, 0, 0, 0));
			
			canvas.drawRoundRect(new RectF(dip2px(2, context),dip2px(2, context),dip2px(292, context),dip2px(292, context)),dip2px(20, context),dip2px(20, context),p1);
			
			if(show_border==true)
			{
				Paint borderPaint=new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(Color.argb(alpha, 255, 255, 255));
				// The 4 px stroke is centred on the rectangle edge, so the 2dp inset keeps its
				// outer half inside the bitmap.
				borderPaint.setStrokeWidth(4.0f);
				canvas.drawRoundRect(new RectF(dip2px(2, context),dip2px(2, context),dip2px(292, context),dip2px(292, context)),dip2px(20, context),dip2px(20, context),borderPaint);
				
			}
			
			
			widgetView.setImageViewBitmap(R.id.imageView2, bitmap);
			
			
						
			// по клику на Флаг переходим на главное окно приложения передавая appWidgetID
			Intent mainIntent=new Intent(context,MainActivity.class); 
			mainIntent.setAction("ru.telroria.currency.lite.MAIN");
			// Request code widgetID keeps each instance's PendingIntent separate; the ID travels
			// under EXTRA_APPWIDGET_IDS as a single int.
			mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
			PendingIntent pIntent=PendingIntent.getActivity(context, widgetID, mainIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent);

			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			// update_result 1 or 2 is written by onPostExecute after a server or parsing failure.
			// The icon then becomes a button that broadcasts show_update_description, and
			// onReceive toasts the stored description.
			if(sp_currency.getInt("update_result", 0)==1 || sp_currency.getInt("update_result", 0)==2)
			{
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource",  R.drawable.ic_exit);
				Intent update_descriptionIntent=new Intent(context,CurrencyWidget1x1.class); 
				update_descriptionIntent.setAction("ru.telroria.currency.lite.show_update_description");
				update_descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				pIntent=PendingIntent.getBroadcast(context, widgetID, update_descriptionIntent, 0);
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);				
			}
			else
			{
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource",  0);
				// Without an error, FrameLayout3 reuses the main-activity PendingIntent, so
				// tapping it opens the app just as the flag does.
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			}
			
			// по клику на кнопку Настройки переходим на окно настроечной активити, передавая appWidgetID
			Intent configIntent=new Intent(context,Widget1x1SettingsActivity.class);
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// Same request code as the other intents, but a different component and action, so the
			// system keeps them as distinct PendingIntents.
			pIntent=PendingIntent.getActivity(context, widgetID, configIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
			
			// по клику на текст, обновляем курс валют
			Intent updateIntent=new Intent(context,CurrencyWidget1x1.class);
			
			// While a download runs, the rate text is wired to no_update, an action onReceive
			// ignores, so taps on it start no further task. The rate reads ------ and the header
			// shows the updating string.
			if(update==true)
			{
				updateIntent.setAction("ru.telroria.currency.lite.no_update");
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
				widgetView.setInt(R.id.FrameLayout1, "setVisibility",View.VISIBLE);
				widgetView.setTextViewText(R.id.textView3,context.getResources().getString(R.string.widget_update));
				widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
				widgetView.setTextViewText(R.id.textView2, "------");

			}
			else
			{
				updateIntent.setAction("ru.telroria.currency.lite.update");
				widgetView.setInt(R.id.FrameLayout1, "setVisibility",View.INVISIBLE);
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_settings);
				
				// The per-call adapter is opened only on this branch and closed at the end of it.
				dbHelper.open();
				// doInBackground inserts into date_currency only when no row for the GUID exists
				// and otherwise overwrites by GUID, so the row found here is dated either sel_date
				// or yesterday_date.
				Cursor c=dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] {GUID,sel_date}, null, null, null);
				
				if(c.moveToFirst()==true)
				{
					int currencyColIndex=c.getColumnIndex("currency");
					int daily_dynamicColIndex=c.getColumnIndex("daily_dynamic");

					// если загружены курсы за сегодня и выбрана 
					// настройка получения курса валют за завтрашний день,
					// то вычисляем курс по динамике
					if(sp_default.getBoolean("tomorrow_rate", false)==true && show_tomorrow_rate==false)
					{
						// The stored row is tomorrow's, but the widget wants today's rate, so it
						// is rebuilt by subtracting the stored change. For example, currency
						// 75,5000 and daily_dynamic 0,2500 give 75.25, shown as 75,2500.
						try 
						{
							// The stored comma decimal is turned into a dot for Float.parseFloat;
							// a null or malformed column makes this throw, and the catch shows
							// dashes.
							float currency=Float.parseFloat(c.getString(currencyColIndex).toString().replace(",", "."));
							float daily_dynamic=Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));

							// A zero change is also the value written when no change was computed,
							// so no rate can be derived and dashes are shown.
							if(daily_dynamic==0.0f)
							{
								widgetView.setTextViewText(R.id.textView2, "------");
							}
							else
							{
								float result=currency-daily_dynamic;
								// setScale(4) trims the float's binary expansion to four places,
								// and the comma replaces the dot to match the stored format.
								widgetView.setTextViewText(R.id.textView2, (new BigDecimal(result)).setScale(4, BigDecimal.ROUND_HALF_UP).toString().replace(".", ","));
								
							}
						} catch (Exception e)
						{
							widgetView.setTextViewText(R.id.textView2, "------");
						}
						


					}
					else
					{
						// The stored string is shown as is, keeping the comma decimal format of
						// the source.
						widgetView.setTextViewText(R.id.textView2, c.getString(currencyColIndex).toString());
						
						if(show_dynamic==true)
						{
							try 
							{
								float daily_dynamic=Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));

								// A zero change leaves the neutral arrow_settings background set
								// above.
								if (daily_dynamic<0.0f )
								{
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								}
								else if(daily_dynamic>0.0f)
								{
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
							
								widgetView.setTextViewText(R.id.textView3, sel_date);
							}catch (Exception e) {}

						}
					
					}
					
				}
				// если выбрана настройка получения курса валют за завтрашний день
				else if((sp_default.getBoolean("tomorrow_rate", false)==true && show_tomorrow_rate==false) || show_today_rate==true)
				{
					// No row for sel_date: in tomorrow mode, or when the widget asks for today's
					// rate, the row dated yesterday_date is shown instead; otherwise dashes are
					// shown.
					Cursor c1=dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] {GUID,yesterday_date}, null, null, null);
					
					if(c1.moveToFirst())
					{
						int currencyColIndex=c1.getColumnIndex("currency");
						int daily_dynamicColIndex=c1.getColumnIndex("daily_dynamic");
						widgetView.setTextViewText(R.id.textView2, c1.getString(currencyColIndex).toString());
						
						if(show_dynamic==true)
						{
							try 
							{
								float daily_dynamic=Float.parseFloat(c1.getString(daily_dynamicColIndex).toString().replace(",", "."));

								if (daily_dynamic<0.0f )
								{
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								}
								else if(daily_dynamic>0.0f)
								{
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
							
								widgetView.setTextViewText(R.id.textView3, yesterday_date);
							}catch (Exception e) {}

						}
						else 
						{
							// The header shows the date of the row actually displayed.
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
				// Both cursors and the adapter are closed here, before the views are pushed.
				c.close();
				dbHelper.close();
			}
			
			// Attached after both branches, so the rate text always carries either the update or
			// the no_update broadcast for this widget.
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			pIntent=PendingIntent.getBroadcast(context, widgetID, updateIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);			

						
						
			
			appWidgetManager.updateAppWidget(widgetID, widgetView);
		
		}
		
		
		
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		// Refreshes the shared statics on every broadcast, so the task started below sees this
		// context and the current preferences.
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
	
		cont=context;
		
		// Manual taps and the auto-update broadcast both start a download; other actions fall
		// through to the check below.
		if(intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.update") || 
				intent.getAction().equalsIgnoreCase("auto_update_currency_rates"))
		{
			if(dbHelper==null)
			{
				dbHelper = new DatabaseAdapter(context);
			}
			
			
			// auto_update is static, so onPostExecute sees whichever trigger came last.
			if(intent.getAction().equalsIgnoreCase("auto_update_currency_rates"))
			{
				auto_update=true;
			}
			else
			{
				auto_update=false;
			}

					
			String sel_date,yesterday_date;
			
			// если выбрана настройка получения курса валют за завтрашний день
			if(sp_default.getBoolean("tomorrow_rate", false)==true)
			{
				sel_date=DateAdapter.GetTomorrowDateInFormat();
				yesterday_date=DateAdapter.GetCurrentDateInFormat();
			}
			else
			{
				sel_date=DateAdapter.GetCurrentDateInFormat();
				yesterday_date=DateAdapter.GetYesterdayDateInFormat();
			}
			
			// A new task per broadcast, because an AsyncTask instance can be executed only once.
			UpdateCurrencyTask update_currency_task=new UpdateCurrencyTask();
			
			// если установлен флаг получения данных по динамике
			if(sp_default.getBoolean("daily_dynamic", false)==true)
			{
				// The second URL only signals that changes are wanted: doInBackground tests it for
				// null and builds the previous-day request from ValutaDailyDynamicDate, not from
				// this string.
				update_currency_task.execute(URL+sel_date,URL+yesterday_date);				
			}
			else
			{
				// A null second argument makes doInBackground skip the previous-day request and
				// reset stored changes to zero.
				update_currency_task.execute(URL+sel_date,null);
			}
				

			
		}
		
		// Sent by the error icon; shows the description that onPostExecute saved.
		if(intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.show_update_description"))
		{
			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			Toast.makeText(context, context.getResources().getString(R.string.toast_update_result_description)+": "+sp_currency.getString("update_result_description", ""), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Redraws every placed 1x1 instance from the current state; the update task calls it before
	 * and after a download.
	 */
	public static void RefreshWidgets(Context context)
	{
		SharedPreferences sp=context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CurrencyWidget1x1.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
	    
	    for(int appWidgetID: ids) {
	    	CurrencyWidget1x1.updateWidget(context, appWidgetManager,sp,appWidgetID);	
		}
		
	}
	
	

	/**
	 * Download-and-store task whose Integer result is a code: 1 for no or unreadable response, 2
	 * for an exception while parsing or writing, 4 for rates dated sel_date, 5 for another date,
	 * and 6 for another date in tomorrow mode.
	 */
	class UpdateCurrencyTask extends AsyncTask <String, String, Integer>
	{

		@Override
		protected void onPreExecute() 
		{	
			super.onPreExecute();
			// Runs on the main thread before doInBackground: all four widget kinds are flagged
			// busy and redrawn, so they show the updating state during the download.
			update=true;
			CurrencyWidget.update=true;
			CurrencyWidget2x1.update=true;
			CurrencyWidgetFavList.update=true;
			
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);
			// CurrencyWidgetFavList is refreshed only from HONEYCOMB on, here and in
			// onPostExecute.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				CurrencyWidgetFavList.RefreshWidgets(cont);
			}
		}
		
		
		@Override
		protected Integer doInBackground(String... urlsite)
		{
			XmlPullParser xpp=null;
			// Every path of the first request assigns 1, 2, 4, 5 or 6; the second request can
			// later overwrite a success with 2.
			int result=0;
			Boolean need_request_dynamic=false;
			Boolean request_dynamic=false;
			if(urlsite[1]==null)
			{
				request_dynamic=false;
			}
			else
			{
				request_dynamic=true;
			}
			// Recomputed with the same rule as onReceive, so rows are stored under the dates the
			// widgets query.
			Boolean tomorrow_rate=sp_default.getBoolean("tomorrow_rate", false);
			String sel_date;
			String ValutaDailyDynamicDate;
			String yesterday_date;
			
			// если установлена настройка принудительного получения курсов валют на завтра
			if(tomorrow_rate==true)
			{
				sel_date=DateAdapter.GetTomorrowDateInFormat();
				yesterday_date=DateAdapter.GetCurrentDateInFormat();
				
			}
			else
			{
				sel_date=DateAdapter.GetCurrentDateInFormat();
				yesterday_date=DateAdapter.GetYesterdayDateInFormat();
			}
			// Fallback for the day before the received rates; it is replaced once the ValCurs Date
			// attribute is parsed.
			ValutaDailyDynamicDate=yesterday_date;
			
			// A null response means no data was obtained and becomes result 1.
			String XML_string=UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);
			
			
			if(XML_string!=null)
			{
				
				try 
				{
					XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp=factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				}
				catch (Exception e)
				{
					xpp=null;
					result=1;
				
				}
			}
			else
			{
				result=1;
			}
			
			if(xpp!=null)
			{
				// Fields of the Valute being read; they are reset after each one is written, so
				// values never carry over to the next currency.
				String TagName="",ValutaDate="",GUID="",ValutaName="",ValutaNumCode="",ValutaCharCode="";
				Integer ValutaNominal=0;
				String ValutaCurrency="0";
				
				// One transaction covers every row of this response; if anything throws, result
				// becomes 2 and EndTransaction without SetTransactionSuccessful rolls it all back.
				dbHelper.open();
				dbHelper.BeginTransaction();
				
				try 
				{
					// Pull loop: each event is handled and then next() advances. START_TAG
					// remembers the element name, TEXT fills the fields, and the END_TAG of Valute
					// writes the collected currency.
					while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
					{
										
						switch (xpp.getEventType()) 
						{
						//начало тега документа
							case (XmlPullParser.START_DOCUMENT):
							
							break;
						// начало тега
							case (XmlPullParser.START_TAG):
								TagName=xpp.getName();
							
								if(xpp.getName().equals("ValCurs"))
								{
									for (int i=0;i<xpp.getAttributeCount();i++)
									{
										if(xpp.getAttributeName(i).equals("Date"))
										{
											
											// Slashes become dots so the date compares with
											// sel_date and can be parsed by DateAdapter.
											ValutaDate=xpp.getAttributeValue(i).replace("/", ".");
											try
											{
												
												// The day before the response date; a parse failure
												// keeps yesterday_date.
												ValutaDailyDynamicDate=DateAdapter.GetDateInFormat(
														DateAdapter.GetDate( 	DateAdapter.ParsDateFromFormat(ValutaDate), -1));	
											}
											catch (Exception e)
											{
												ValutaDailyDynamicDate=yesterday_date;
											}
										}
									}
								}
								
								if(xpp.getName().equals("Valute"))
								{
									for (int i=0;i<xpp.getAttributeCount();i++)
									{
										if(xpp.getAttributeName(i).equals("ID"))
										{
											
											GUID=xpp.getAttributeValue(i);
										}
									}
								}
							
							break;
						// конец тега
							case (XmlPullParser.END_TAG):
							
								// Writing waits for the end of Valute because only then have all
								// its child values been read.
								if(xpp.getName().equals("Valute"))
								{
									ContentValues cv=new ContentValues();
									
									cv.put("GUID", GUID);
									cv.put("name", ValutaName);
									cv.put("num_code", ValutaNumCode);
									cv.put("char_code", ValutaCharCode);
									cv.put("nominal", ValutaNominal);
									// ref_currency is upserted by GUID: inserted when absent,
									// otherwise the name, codes and nominal are overwritten.
									Cursor c1=dbHelper.query("ref_currency", null, "GUID=?", new String[] {GUID}, null, null, null);				
									if (c1.moveToFirst()!=true)
									{				
										dbHelper.insert("ref_currency", null, cv);
									}
									else
									{
										dbHelper.update("ref_currency", cv, "GUID=?", new String[] {GUID});
									}
									c1.close();

									
									cv=new ContentValues();
									cv.put("GUID", GUID);
									// In tomorrow mode, a response that is not for tomorrow is
									// stored under today's date, so the widgets find it through
									// their yesterday_date fallback.
									if(tomorrow_rate==true)
									{
										if(ValutaDate.equals(sel_date))
										{
											cv.put("date", sel_date);
										}
										else
										{
											cv.put("date", yesterday_date);
										}
									}
									else
									{
										cv.put("date", sel_date);
									}
									
									
									// real_date keeps the date the server reported, even when date
									// is remapped above.
									cv.put("real_date", ValutaDate);
									cv.put("currency", ValutaCurrency);
									
									c1=dbHelper.query("date_currency", null, "GUID=?", new String[] {GUID}, null, null, null);
									
									// A first-seen currency is inserted without any daily change
									// columns.
									if (c1.moveToFirst()!=true)
									{
										dbHelper.insert("date_currency", null, cv);
									}
									else
									{
										
										// No second URL, so the change is reset to zero along with
										// a fixed date.
										if(request_dynamic==false)
										{
											cv.put("daily_dynamic", "0,0000");								
											cv.put("daily_dynamic_date",	"01.01.1900");
											need_request_dynamic=false;
										}
										else
										{
											
											
											
											try 
											{
												int dateColIndex=c1.getColumnIndex("date");
												int currencyColIndex=c1.getColumnIndex("currency");
												int daily_dynamic_dateColIndex=c1.getColumnIndex("daily_dynamic_date");
												
												String date=c1.getString(dateColIndex).toString();
												String currency=c1.getString(currencyColIndex).toString();
												String daily_dynamic_date=c1.getString(daily_dynamic_dateColIndex).toString();						
												
												// A change already computed for
												// ValutaDailyDynamicDate is left untouched, since cv
												// then carries no change columns.
												if(!daily_dynamic_date.equals(ValutaDailyDynamicDate))
												{
													// If the stored row is dated yesterday_date, its
													// rate is the previous value and the change is
													// computed at once, older rate first. For example,
													// 0.25 is stored as +0,2500, and -0.1f becomes
													// -0,1000 after rounding to four places. Otherwise
													// the previous day must be downloaded.
													if(date.equals(yesterday_date))
													{
														float result_dynamic=UpdateCurrencyTaskAdapter.CalcDailyDynamic(currency,ValutaCurrency);
														if(result_dynamic>0)
														{
															cv.put("daily_dynamic", "+"+(String.valueOf((new BigDecimal(result_dynamic)).setScale(4, BigDecimal.ROUND_HALF_UP))).replace(".", ","));
														}
														else
														{
															cv.put("daily_dynamic", (String.valueOf((new BigDecimal(result_dynamic)).setScale(4, BigDecimal.ROUND_HALF_UP))).replace(".", ","));
														}
														cv.put("daily_dynamic_date",	yesterday_date);
													}
													else
													{
														need_request_dynamic=true;
													}
												}
												
											} catch (Exception e) 
											{
												// Missing columns or values reset the change and
												// flag the second request, so it can fill the change
												// in.
												cv.put("daily_dynamic", "0,0000");								
												cv.put("daily_dynamic_date",	"01.01.1900");
												need_request_dynamic=true;
											}
										}
										// The update by GUID replaces the old row's date and rate,
										// so each currency keeps a single date_currency row.
										dbHelper.update("date_currency", cv, "GUID=?", new String[] {GUID});
									}
									c1.close();
									
									// если установлено получение данных для графика
									// курса валюты
									if(sp_default.getBoolean("currency_rates_dynamic", false)==true)
									{
										
										// History points are written only for currencies present
										// in favorite_currency.
										c1=dbHelper.query("favorite_currency", null, "GUID=?", new String[] {GUID}, null, null, null);
										
										if (c1.moveToFirst()==true)
										{
											// Timestamp of the point: one day ahead when
											// tomorrow's rates arrived in tomorrow mode, otherwise
											// now.
											long DynamicDate;
											if(tomorrow_rate==true)
											{
												if(ValutaDate.equals(sel_date))
												{
													DynamicDate=DateAdapter.GetDate(System.currentTimeMillis(), 1);
												}
												else
												{
													DynamicDate=System.currentTimeMillis();
												}
											}
											else
											{
												DynamicDate=System.currentTimeMillis();
											}
											
											// Latest stored point at or before that time. A new
											// point is written only when none exists or its rate
											// differs, so unchanged rates add no duplicate points.
											Cursor c2=dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[] {GUID,String.valueOf(DynamicDate)}, null, null, "date desc");
										
											if(c2.moveToFirst()==true)
											{
												try 
												{
													int currencyColIndex=c2.getColumnIndex("currency");
													String currency=c2.getString(currencyColIndex).toString();						
													if(!currency.equals(ValutaCurrency))
													{
														UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency,DynamicDate,dbHelper);
													}
												} 
												catch (Exception e) 
												{												
												
												}
											}
											else
											{
												try
												{
													UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency,DynamicDate,dbHelper);
												}
												catch (Exception e)
												{
													
												}
												
											}
											c2.close();
										}
										c1.close();

									}
									
									

									TagName="";
									GUID="";ValutaName="";ValutaNumCode="";ValutaCharCode="";
									ValutaNominal=0;
									ValutaCurrency="0";
								
								}														
							
							break;
						//между тегом
							case (XmlPullParser.TEXT):
								// Text inside Name, Value and the other children of Valute is at
								// depth 3 (ValCurs, Valute, child). Whitespace between the
								// children is at depth 2 and is skipped, so it cannot overwrite a
								// field after the child closes.
								if(xpp.getDepth()==3)
								{									
									if(TagName.equals("Name"))
									{
										ValutaName=xpp.getText();
									}
									if(TagName.equals("NumCode"))
									{
										ValutaNumCode=xpp.getText();
									}
									if(TagName.equals("CharCode"))
									{
										ValutaCharCode=xpp.getText();
									}
									if(TagName.equals("Nominal"))
									{
										// A non-numeric Nominal throws, which aborts the whole
										// transaction with result 2.
										ValutaNominal=Integer.parseInt(xpp.getText());
									}
									if(TagName.equals("Value"))
									{
										ValutaCurrency=xpp.getText();									
									}
									
								}							
								
							break;
				        
						default:
				            
						break;
						
						}
						
						// переходим к следующему событию
						xpp.next();
					}
				
					// записываем курс рубля и, при необходимости, корзины валют
					if(tomorrow_rate==true)
					{
						// Ruble and basket rows use the same date mapping as the currency rows.
						if(ValutaDate.equals(sel_date))
						{
							UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date,ValutaDate,dbHelper);
							if(sp_default.getBoolean("use_currency_basket", false)==true)
							{
								UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(sel_date,ValutaDate,ValutaDailyDynamicDate,request_dynamic,dbHelper,sp_default);
							}
						}
						else
						{
							UpdateCurrencyTaskAdapter.RecordRubleRate(yesterday_date,ValutaDate,dbHelper);
							if(sp_default.getBoolean("use_currency_basket", false)==true)
							{
								UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(yesterday_date,ValutaDate,ValutaDailyDynamicDate,request_dynamic,dbHelper,sp_default);
							}
						}
					}
					else
					{
						UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date,ValutaDate,dbHelper);
						if(sp_default.getBoolean("use_currency_basket", false)==true)
						{
							UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(sel_date,ValutaDate,ValutaDailyDynamicDate,request_dynamic,dbHelper,sp_default);
						}
					}
				
					// Runs after all currencies are stored; request_dynamic tells it whether
					// changes are wanted.
					UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate,dbHelper,request_dynamic);
					
					if(sp_default.getBoolean("use_currency_basket", false)==true)
					{
						UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate,dbHelper,request_dynamic,sp_default);									
					}
					
					// Marks the transaction for commit; it is applied in finally by
					// EndTransaction.
					dbHelper.SetTransactionSuccessful();
					// The result is 4 when the server returned sel_date's rates, otherwise 6 in
					// tomorrow mode and 5 for another date.
					if(!ValutaDate.equals(sel_date))
					{
						if(tomorrow_rate==true)
						{
							result=6;
						}
						else
						{
							result=5;
						}							
					}
					else
					{
						result=4;
					}	
					
				}
				catch (Exception e) 
				{
					result=2;
				}
				finally
				{
					// finally always ends the transaction and closes the adapter, on the failure
					// path too.
					dbHelper.EndTransaction();
					dbHelper.close();
				}
			}

			// need_request_dynamic is set when some stored row was not dated yesterday_date or
			// could not be read, and a previous-day URL was requested.
			if(need_request_dynamic==true && urlsite[1]!=null)
			{
				// Fetches the rates for the day before the received date. A null response makes
				// the StringReader constructor throw, so xpp becomes null and this pass is skipped
				// without changing result.
				XML_string=UpdateCurrencyTaskAdapter.GetDatafromURL(URL+ValutaDailyDynamicDate);
				
				
				try 
				{
					XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp=factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				}
				catch (Exception e)
				{
					xpp=null;
				}
				
				if(xpp!=null)
				{
					String TagName="",GUID="";
					String ValutaCurrency="0";
					
					dbHelper.open();
					dbHelper.BeginTransaction();
					
					try 
					{
						while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
						{
											
							switch (xpp.getEventType()) 
							{
							//начало тега документа
								case (XmlPullParser.START_DOCUMENT):
								
								break;
							// начало тега
								case (XmlPullParser.START_TAG):
									TagName=xpp.getName();
								
									
									if(xpp.getName().equals("Valute"))
									{
										for (int i=0;i<xpp.getAttributeCount();i++)
										{
											if(xpp.getAttributeName(i).equals("ID"))
											{
												
												GUID=xpp.getAttributeValue(i);
											}
										}
									}
								
								break;
							// конец тега
								case (XmlPullParser.END_TAG):
								
									if(xpp.getName().equals("Valute"))
									{
										
										ContentValues cv=new ContentValues();
										// Every existing row gets the new change date, even when
										// its computation fails.
										cv.put("daily_dynamic_date",	ValutaDailyDynamicDate);

										Cursor c1=dbHelper.query("date_currency", null, "GUID=?", new String[] {GUID}, null, null, null);
										if (c1.moveToFirst()==true)
										{
											try 
											{
												int currencyColIndex=c1.getColumnIndex("currency");
												String currency=c1.getString(currencyColIndex).toString();												
												// The previous day's rate goes first and the
												// just-stored rate second, the same older-then-newer
												// order as in the first pass.
												float result_dynamic=UpdateCurrencyTaskAdapter.CalcDailyDynamic(ValutaCurrency,currency);
												
												if(result_dynamic>0)
												{
													cv.put("daily_dynamic", "+"+(String.valueOf((new BigDecimal(result_dynamic)).setScale(4, BigDecimal.ROUND_HALF_UP))).replace(".", ","));
												}
												else
												{
													cv.put("daily_dynamic", (String.valueOf((new BigDecimal(result_dynamic)).setScale(4, BigDecimal.ROUND_HALF_UP))).replace(".", ","));
												}
												
												
											} catch (Exception e) 
											{
												cv.put("daily_dynamic", "0,0000");								
												cv.put("daily_dynamic_date",	"01.01.1900");
												
											}
											// Only currencies that already have a date_currency
											// row are updated; currencies absent locally are
											// ignored.
											dbHelper.update("date_currency", cv, "GUID=?", new String[] {GUID});	
										}	
										c1.close();

										
										TagName="";
										GUID="";
										ValutaCurrency="0";
									
									}														
								
								break;
							//между тегом
								case (XmlPullParser.TEXT):
									if(xpp.getDepth()==3)
									{									
										if(TagName.equals("Value"))
										{
											ValutaCurrency=xpp.getText();									
										}										
										if(TagName.equals("Nominal"))
										{
											
										}
									}													
									
								break;
					        
							default:
					            
							break;
							
							}
							
							// переходим к следующему событию
							xpp.next();
						}
					
						// обновляем дату динамики для рубля
						Cursor c1=dbHelper.query("date_currency", null, "GUID=?", new String[] {"R01000"}, null, null, null);
						// The R01000 row gets the same change date, if it exists.
						ContentValues cv1=new ContentValues();
						cv1.put("daily_dynamic_date",	ValutaDailyDynamicDate);
						if (c1.moveToFirst()==true)
						{
							dbHelper.update("date_currency", cv1, "GUID=?", new String[] {"R01000"});
						}
						c1.close();
						
						UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate,dbHelper,request_dynamic);
						
						if(sp_default.getBoolean("use_currency_basket", false)==true)
						{
							UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate,dbHelper,request_dynamic,sp_default);									
						}
					
						
						dbHelper.SetTransactionSuccessful();
						
						
					}
					catch (Exception e) 
					{
						// A failure here sets result 2 even when the first pass succeeded, and
						// rolls back only this second transaction.
						result=2;
					}
					finally
					{
						dbHelper.EndTransaction();
						dbHelper.close();
					}
				}

				
			}

			return result;
		}
     	
		
	   
	    @Override
	    protected void onPostExecute(Integer result) 
	    {
	    	// Runs on the main thread after doInBackground.
	    	super.onPostExecute(result);
	    	
	    	SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault());
	    	
	    	SharedPreferences sp_currency = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor edit = sp_currency.edit();
	    	// Stored before the switch so the redraw at the end sees it; updateWidget shows the
	    	// error icon for 1 and 2, and codes without a case only record update_result.
	    	edit.putInt("update_result", result);
	    	edit.commit();
	    	
	    	switch (result)
	    	{
	    	// ошибка получения данных от сервера
	    		case 1:
	    			
	    			Toast.makeText(cont, cont.getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_SHORT).show();
	    			
	    			// The notification is sent only for auto-update runs with
	    			// notify_autoupdate_result on; the error cases also pass a problem icon.
	    			if(auto_update==true && sp_default.getBoolean("notify_autoupdate_result", false)==true)
	    			{
	    				Intent intent=new Intent(cont,CurrencyAutoUpdateNotify.class);
	    				intent.putExtra("notify_text",cont.getResources().getString(R.string.toast_no_reply_from_server));
	    				intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
	    				cont.startService(intent);
	    			}
	    			
	    			
	    			edit=sp_currency.edit();
		    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_no_reply_from_server));
	    			edit.commit();
	    			
	    		break;
	    	// ошибка парсинга ответа 
	    		case 2:
	    			
	    			Toast.makeText(cont, cont.getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_SHORT).show();
	    			if(auto_update==true && sp_default.getBoolean("notify_autoupdate_result", false)==true)
	    			{
	    				Intent intent=new Intent(cont,CurrencyAutoUpdateNotify.class);
	    				intent.putExtra("notify_text",cont.getResources().getString(R.string.toast_parsing_error_response));
	    				intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
	    				cont.startService(intent);
	    			}
	    			
	    			edit=sp_currency.edit();
		    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_parsing_error_response));
	    			edit.commit();
	    			
	    		break;		    		
	    		case 4:
	    			
	    			Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_SHORT).show();
	    			
	    			if(auto_update==true && sp_default.getBoolean("notify_autoupdate_result", false)==true)
	    			{
	    				Intent intent=new Intent(cont,CurrencyAutoUpdateNotify.class);
	    				intent.putExtra("notify_text",cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
	    				cont.startService(intent);
	    			}
	    			
	    			
	    			// update_date is recorded only for codes 4, 5 and 6, so failures keep the
	    			// previous one.
	    			String update_date=sdf.format(System.currentTimeMillis());
	    			edit=sp_currency.edit();
	    			edit.putString("update_date", update_date);
		    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
	    			edit.commit();
	    			
	    		break;   
	    		case 5:
	    			
	    			Toast.makeText(cont, cont.getResources().getString(R.string.toast_currency_rates_get_another_date), Toast.LENGTH_SHORT).show();
	    			
	    			if(auto_update==true && sp_default.getBoolean("notify_autoupdate_result", false)==true)
	    			{
	    				Intent intent=new Intent(cont,CurrencyAutoUpdateNotify.class);
	    				intent.putExtra("notify_text",cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
	    				cont.startService(intent);
	    			}
	    			
	    			
	    			String update_date1=sdf.format(System.currentTimeMillis());
	    			edit=sp_currency.edit();
	    			edit.putString("update_date", update_date1);
		    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
	    			edit.commit();
	    			
	    		break;
	    		case 6:
	    			
	    			Toast.makeText(cont, cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), Toast.LENGTH_SHORT).show();
	    			
	    			if(auto_update==true && sp_default.getBoolean("notify_autoupdate_result", false)==true)
	    			{
	    				Intent intent=new Intent(cont,CurrencyAutoUpdateNotify.class);
	    				intent.putExtra("notify_text",cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
	    				cont.startService(intent);
	    			}
	    			
	    			
	    			String update_date2=sdf.format(System.currentTimeMillis());
	    			edit=sp_currency.edit();
	    			edit.putString("update_date", update_date2);
		    		edit.putString("update_result_description", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
	    			edit.commit();
	    			
	    		break;	    		
	    	
	    	}
	    	
			// Clearing the busy flags before the refresh lets every widget kind read its rate from
			// the database again.
			update=false;
			CurrencyWidget.update=false;
			CurrencyWidget2x1.update=false;
			CurrencyWidgetFavList.update=false;
			
			
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			{
				CurrencyWidgetFavList.RefreshWidgets(cont);
			}
	    }
	}

		
}
