/*
 * Implements a home-screen widget that shows a scrolling rate list and fetches the daily
 * exchange-rate XML sheet when asked. updateWidget draws each widget instance: a header with the
 * date, a translucent rounded background bitmap, an error badge, and a list filled by
 * RemoteViewService. Tapping the header broadcasts an update action back to this provider, and
 * onReceive then starts UpdateCurrencyTask. The task downloads and pull-parses the sheet and
 * writes reference, rate, daily-change and favourite-history rows in one transaction, with an
 * optional second download for the previous day. The static fields are shared state: onReceive
 * sets cont, dbHelper, sp_default and auto_update before the task reads them, and the task sets
 * the update flags on every widget class before it runs and clears them afterwards, redrawing all
 * widgets each time.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("deprecation")
public class CurrencyWidgetFavList extends AppWidgetProvider {

	/**
	 * Shared by updateWidget, onReceive and the background task, and created on first use by
	 * whichever runs first.
	 */
	static DatabaseAdapter dbHelper;
	/**
	 * Context of the latest broadcast; the task's UI-thread callbacks use it for preferences,
	 * toasts, services and widget refreshes, so onReceive must set it before starting a task.
	 */
	static Context cont;
	/**
	 * Request prefix; the task appends a DateAdapter-formatted date to it to build each download
	 * address.
	 */
	static String URL = "http://www.cbr.ru/scripts/XML_daily.asp?date_req=";
	/**
	 * True while a task is running; updateWidget then shows the updating text and the progress
	 * frame instead of the list, and the header tap sends an action that onReceive does not act
	 * on.
	 */
	static Boolean update = false;
	static SharedPreferences sp_default;
	/**
	 * Set by onReceive when the broadcast was the automatic-update action; only then may
	 * onPostExecute start the notification service.
	 */
	static Boolean auto_update = false;
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Widgets are drawn only on API 11 and above, where collection views backed by a remote
		// adapter exist; on older versions nothing is drawn here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

		
			// Per-widget appearance is stored in this file under keys suffixed with the widget id,
			// such as "alpha" followed by the id.
			SharedPreferences sp = context.getSharedPreferences("widget_pref",
					Context.MODE_PRIVATE);
			for (int widgetID : appWidgetIds) {
				updateWidget(context, appWidgetManager, sp, widgetID);
			}
		}

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Removes both per-widget keys for each deleted id, so no orphaned entries remain; commit
		// writes synchronously.
		Editor edit_sp = context.getSharedPreferences("widget_pref",
				Context.MODE_PRIVATE).edit();
		for (int widgetID : appWidgetIds) {
			edit_sp.remove("alpha" + widgetID);
			edit_sp.remove("show_border" + widgetID);

		}
		edit_sp.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Multiplies by the screen density and truncates toward zero, e.g. 294 dip at density 1.5
	 * gives 441 px and 5 dip at 1.5 gives 7 px.
	 */
	static int dip2px(int dip, Context context) {
		int originalValue = dip;
		float factor;
		factor = context.getResources().getDisplayMetrics().density;
		int scaledValue = (int) (originalValue * factor);
		return scaledValue;
	}

	
	/**
	 * Sets the list item template to a broadcast back to this provider with the MAIN action;
	 * updateWidget installs its own activity template for the same list.
	 */
	void setListClick(RemoteViews rv, Context context, int appWidgetId) {
		Intent listClickIntent = new Intent(context,
				CurrencyWidgetFavList.class);
		
		listClickIntent.setAction("ru.telroria.currency.MAIN");
		   
		 PendingIntent listClickPIntent =
		 PendingIntent.getBroadcast(context, 0, listClickIntent,0);
		 
		rv.setPendingIntentTemplate(R.id.listView1, listClickPIntent);
	}
	
	
	// Обновление информации о виджете
	@SuppressLint("NewApi")
	static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
		
		// Guards the whole body, so calls from RefreshWidgets on older versions do nothing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		// Created once: a running update task may be using it on another thread.
		if (dbHelper == null) dbHelper = new DatabaseAdapter(context);
		
		
		// Refreshed on every redraw because the task also reads it from its worker thread.
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		// Получаем данные по виду виджета для данного id
		int alpha = sp.getInt("alpha" + widgetID, 0);
		// With no stored settings, alpha is 0 (a fully transparent background) and the border is
		// off.
		Boolean show_border = sp.getBoolean("show_border" + widgetID, false);
		
		
		String sel_date;
		// The tomorrow_rate preference decides whether the header shows tomorrow's or today's
		// date, using the same choice the task makes.
		if (sp_default.getBoolean("tomorrow_rate", false))
			sel_date = DateAdapter.GetTomorrowDateInFormat();
		else
			sel_date = DateAdapter.GetCurrentDateInFormat();
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.widget_favlist_layout);

		// From Gingerbread on, the header also gets the weekday name; the calendar is moved one
		// day ahead in tomorrow mode so that the weekday matches the shown date.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			Calendar calendar = Calendar.getInstance();

			if (sp_default.getBoolean("tomorrow_rate", false)) {
				calendar.setTimeInMillis(DateAdapter.GetDate(
						System.currentTimeMillis(), 1));
				// In tomorrow mode, textView3 gets the tomorrow title unless an update is running;
				// textView2 is set again just below in either case.
				if (update)
					widgetView.setTextViewText(R.id.textView2, context
							.getResources().getString(R.string.widget_update));
				else
					widgetView.setTextViewText(R.id.textView3, context
							.getResources()
							.getString(R.string.title_tomorrow));
			} else {
				calendar.setTimeInMillis(System.currentTimeMillis());
			}
			if (update)
				widgetView.setTextViewText(R.id.textView2, context
						.getResources().getString(R.string.widget_update));
			else
				widgetView.setTextViewText(R.id.textView2, sel_date + ", "
						+ calendar.getDisplayName(Calendar.DAY_OF_WEEK,
								Calendar.LONG, Locale.getDefault()));

		} else {
			if (update)
				widgetView.setTextViewText(R.id.textView2, context
						.getResources().getString(R.string.widget_update));
			else
				widgetView.setTextViewText(R.id.textView2, sel_date);

		}
		// Clears the badge background first; the result check further down either sets the icon or
		// keeps it cleared.
		widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
		
		// Black with the user's alpha, e.g. alpha 128 gives half-transparent black, and alpha 255
		// gives opaque black.
		int color = Color.argb(alpha, 0, 0, 0);
		// Определяем атрибуты для рисования
				Bitmap b;
				// Up to Honeycomb the bitmap uses ARGB_4444 at 2 bytes per pixel instead of 4,
				// halving memory for the 294 dip square.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
				 b = Bitmap.createBitmap(
						dip2px(294, context), dip2px(294,
								context),
						Bitmap.Config.ARGB_4444);
				} else {
				 b = Bitmap.createBitmap(
							dip2px(294, context), dip2px(294,
									context),
							Bitmap.Config.ARGB_8888);					
				}
		
		// The background is painted into this bitmap, which is then sent to the widget as an
		// image, inset 2 dip from each edge with elliptical corners (5 dip by 10 dip radii).
		Canvas cnvs = new Canvas(b);

		Paint paint_fill = new Paint();
		paint_fill.setStyle(Paint.Style.FILL);
		paint_fill.setColor(color);

		// Рисуем фон
		cnvs.drawRoundRect(new RectF(dip2px(2, context),
				dip2px(2, context),
				dip2px(292, context), dip2px(292,
						context)), dip2px(5,
						context), dip2px(10,
						context), paint_fill);

		// Рисуем границу
		if (show_border) {
			// The border reuses the same rectangle and alpha, but in white with a 4 px stroke, so
			// it fades together with the background.
			color = Color.argb(alpha, 255, 255, 255);
			paint_fill = new Paint();
			paint_fill.setStyle(Paint.Style.STROKE);
			paint_fill.setColor(color);
			paint_fill.setStrokeWidth(4.0f);

			cnvs.drawRoundRect(new RectF(dip2px(2, context), dip2px(2,
					context), dip2px(292, context), dip2px(292,
					context)), dip2px(5, context), dip2px(10,
					context), paint_fill);
		}

		widgetView.setImageViewBitmap(R.id.imageView2, b);

		// Определяем действие при нажатии на область
		Intent updateIntent = new Intent(context, CurrencyWidgetFavList.class);
		// While updating, the header tap gets a no-op action, and the progress frame replaces the
		// list; otherwise the list is shown and told its data changed, so the remote adapter
		// reloads it from the database.
		if (update) {
			updateIntent.setAction("ru.telroria.currency.no_update");
			widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
			widgetView.setInt(R.id.listView1, "setVisibility", View.INVISIBLE);
		} else {
			updateIntent.setAction("ru.telroria.currency.update");
			widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
			widgetView.setInt(R.id.listView1, "setVisibility", View.VISIBLE);
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetID,R.id.listView1);
		}

		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Using the widget id as the request code keeps each widget's PendingIntent distinct,
		// because extras are not part of PendingIntent matching and flags 0 reuse an existing
		// match.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID,
				updateIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.textView2, pIntent);
		
		SharedPreferences sp_currency = context.getSharedPreferences("currency_pref",
				Context.MODE_PRIVATE);
		
		// Codes 1 and 2 are the failure results; only they show the badge, whose tap broadcasts
		// the show-description action so onReceive can toast the stored description.
		if (sp_currency.getInt("update_result", 0)==UpdateCurrencyTask.UPDATER_UNKNOWN_RATES_NO_REPLY_FROM_SERVER
		||
		sp_currency.getInt("update_result", 0)==UpdateCurrencyTask.UPDATER_UNKNOWN_RATES_PARSING_ERROR
		)
		{
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.ic_exit);
			
			Intent update_descriptionIntent = new Intent(context, CurrencyWidgetFavList.class);
			update_descriptionIntent.setAction("ru.telroria.currency.show_update_description");
			update_descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			
			// Same request code as the header intent but a different action, so the system treats
			// it as a separate PendingIntent.
			pIntent = PendingIntent.getBroadcast(context, widgetID,
					update_descriptionIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
			widgetView.setInt(R.id.FrameLayout2, "setVisibility", View.VISIBLE);
		}
		else
		{
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);	
			// When hidden, the badge keeps the header's update intent as its click target.
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
			widgetView.setInt(R.id.FrameLayout2, "setVisibility", View.GONE);
		}

				
		
		// Определяем действие при нажатии на настройки
		Intent configIntent = new Intent(context,
				 WidgetFavListSettingsActivity.class);

		// The settings icon opens the configuration activity for this widget id.
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		pIntent = PendingIntent.getActivity(context, widgetID, configIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.imageView3, pIntent);

		// Создаем инстанс класcа обслуживающее коллекцию
		Intent adapter = new Intent(context, RemoteViewService.class);
		// The widget id extra lets the list service know which widget it is filling.
		adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		widgetView.setRemoteAdapter(R.id.listView1, adapter);
		
		// Нажатие на элемент списка открывает главное окно
		Intent listClickIntent = new Intent(context, MainActivity.class);
		// Each list item's fill-in intent is merged into this template, so tapping any row opens
		// MainActivity.
		listClickIntent.setAction("ru.telroria.currency.MAIN");
		PendingIntent listClickPIntent = PendingIntent.getActivity(context,
				widgetID, listClickIntent, 0);
		widgetView.setPendingIntentTemplate(R.id.listView1, listClickPIntent);

		// Обновляем виджет до конечного результата
		appWidgetManager.updateAppWidget(widgetID, widgetView);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass handles the standard widget broadcasts, calling onUpdate and onDeleted,
		// before the custom actions below are checked.
		super.onReceive(context, intent);
		
		
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Kept for UpdateCurrencyTask, whose onPreExecute and onPostExecute run later on the UI
		// thread.
		cont = context;
		// Если получили команду на обновления то обновляем курсы валют
		if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.update")||
				intent.getAction().equalsIgnoreCase("auto_update_currency_rates_donate")) {

			if (dbHelper == null)
				dbHelper = new DatabaseAdapter(context);

		

			// Remembers whether this run was automatic, so onPostExecute knows whether it may post
			// a notification.
			if (intent.getAction().equalsIgnoreCase("auto_update_currency_rates_donate"))
				auto_update = true;
			else
				auto_update = false;
			
			
			String sel_date;
			String yesterday_date;
			
			// Tomorrow mode requests tomorrow's sheet and treats today as the previous day;
			// otherwise it uses today and yesterday.
			if (sp_default.getBoolean("tomorrow_rate", false))
			{
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat();
			}
			else
			{
			sel_date = DateAdapter.GetCurrentDateInFormat();			
			yesterday_date = DateAdapter.GetYesterdayDateInFormat();
			}
			
			UpdateCurrencyTask update_currency_task = new UpdateCurrencyTask();
			
			// Passing a second URL only signals that daily dynamics are wanted; doInBackground
			// tests it against null and builds its own previous-day request.
			if (sp_default.getBoolean("daily_dynamic", false))
				update_currency_task.execute(URL+sel_date, URL+yesterday_date);
			else
				update_currency_task.execute(URL+sel_date, null);

		}
		
		// Shows the description that onPostExecute stored for the last update.
		if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.show_update_description")) {
			SharedPreferences sp_currency = context.getSharedPreferences(
					"currency_pref", Context.MODE_PRIVATE);
			Toast show_update_description = Toast
					.makeText(context, context.getResources()
							.getString(R.string.toast_update_result_description)+ ": "
							+
							sp_currency.getString("update_result_description",
									""),
							Toast.LENGTH_LONG);
			
				show_update_description.show();
		}
	};

	/**
	 * Redraws every placed instance of this widget with the shared appearance preferences; the
	 * task calls it before and after each update.
	 */
	public static void RefreshWidgets(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("widget_pref",
				Context.MODE_PRIVATE);

		ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(),
				CurrencyWidgetFavList.class.getName());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetID : ids) {

			CurrencyWidgetFavList.updateWidget(ctx, appWidgetManager, sp,
					appWidgetID);
		}
	}

	/**
	 * Runs the download on a worker thread and returns one of the result codes below, which
	 * onPostExecute stores and reports.
	 */
	class UpdateCurrencyTask extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the download: it raises the update flag on all four
			// widget classes and redraws them, so each shows the updating state.
			update = true;
			CurrencyWidget.update = true;
			CurrencyWidget1x1.update = true;
			CurrencyWidget2x1.update = true;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			CurrencyWidgetFavList.RefreshWidgets(cont);
			}
			CurrencyWidget.RefreshWidgets(cont);
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);
		}
		
		/**
		 * Stored under "update_result"; updateWidget shows the error badge only for codes 1 and 2,
		 * while codes 4 to 6 mean a sheet was parsed and written.
		 */
		static final int UPDATER_UNKNOWN_RATES = 0;
		static final int UPDATER_UNKNOWN_RATES_NO_REPLY_FROM_SERVER = 1;
		static final int UPDATER_UNKNOWN_RATES_PARSING_ERROR = 2;		
		static final int UPDATER_TODAY_RATES_GET_SUCCESFULL = 4;
		static final int UPDATER_ANOTHER_RATES_FROM_REQUESTED_DATE = 5;
		static final int UPDATER_TOMORROW_RATES_NOT_YET_AVAILABLE = 6;

		@Override
		protected Integer doInBackground(String... urlsite) {

			int update_result = UPDATER_UNKNOWN_RATES;
			
			Boolean request_dynamic;

			// The second parameter is only tested against null; it switches daily-change
			// computation on.
			if (urlsite[1]==null)
				request_dynamic = false;
			else
				request_dynamic = true;			
			
			// Set during the first pass when a currency's stored rate is not the previous day's
			// rate, or cannot be read; it triggers the second download.
			Boolean need_request_dynamic = false;

			XmlPullParser xpp = null;
			
			// The dates are recomputed here with the same rule as in onReceive, rather than taken
			// from the URLs.
			Boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
			
			String sel_date;
			String yesterday_date;
			
			if (tomorrow_rate)
			{
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat();
			}
			else
			{
			sel_date = DateAdapter.GetCurrentDateInFormat();			
			yesterday_date = DateAdapter.GetYesterdayDateInFormat();
			}

			// Target date for daily changes; the first pass replaces it with the day before the
			// sheet's own date.
			String ValutaDailyDynamicDate = yesterday_date;
			
			// Per-currency accumulators, filled from child text and written at each Valute end
			// tag, then reset.
			String ValutaDate = "";
			String ValutaName = "";
			String ValutaNumCode = "";
            String ValutaCharCode = "";
  	        Integer ValutaNominal = 0;
	        String ValutaCurrency = "0";
	        String GUID = "";
			String TagName = "";
			
			String XML_string = null;
						
		// A null download is reported as no reply from the server; a parser setup failure gets the
		// same code.
		XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);
		
		if (XML_string!=null)
		{
		// Парсинг
		try {
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(new StringReader(XML_string));
		} catch (Exception e) {
			xpp = null;
			update_result = UPDATER_UNKNOWN_RATES_NO_REPLY_FROM_SERVER;	
		}
		}else
		{
			xpp = null;
			update_result = UPDATER_UNKNOWN_RATES_NO_REPLY_FROM_SERVER;	
		}

		// Если парсинг прошел
		if (xpp != null) {
			// All writes of the first pass share one transaction; any exception skips
			// SetTransactionSuccessful and yields the parsing-error code, and finally always ends
			// the transaction and closes the database.
			dbHelper.open();
			dbHelper.BeginTransaction();
			try {

				// A standard pull loop: handle the current event, then advance with next() until
				// END_DOCUMENT.
				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (xpp.getEventType()) {
					// начало документа
					case XmlPullParser.START_DOCUMENT:
						break;
					// начало тэга
					case XmlPullParser.START_TAG:
						// The latest start tag is remembered so that the TEXT event that follows
						// can be assigned to the right field.
						TagName = xpp.getName();
						if (xpp.getName().equals("ValCurs"))							
							for (int i = 0; i < xpp.getAttributeCount(); i++)
								if (xpp.getAttributeName(i).equals("Date"))
								{
									// Slashes become dots so the sheet date can be compared with
									// the DateAdapter-formatted sel_date.
									ValutaDate = xpp.getAttributeValue(i).replace(
										"/", ".");
									
									try {
										// One day before the sheet's date becomes the daily-change
										// target; if parsing that date fails, it falls back to
										// yesterday_date.
										ValutaDailyDynamicDate = DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(ValutaDate), -1));
										} catch (Exception e) {
										ValutaDailyDynamicDate = yesterday_date;
										}
								}
																
						if (xpp.getName().equals("Valute"))
							for (int i = 0; i < xpp.getAttributeCount(); i++)
								if (xpp.getAttributeName(i).equals("ID")) 
									GUID = xpp.getAttributeValue(i);
						break;
					// конец тэга
					case XmlPullParser.END_TAG:

						// At the end of each Valute, the reference row is upserted by GUID: query
						// first, then update if found or insert if not.
						if (xpp.getName().equals("Valute")) {

							ContentValues cv = new ContentValues();
							cv.put("GUID", GUID);
							cv.put("name", ValutaName);
							cv.put("num_code", ValutaNumCode);
							cv.put("char_code", ValutaCharCode);
							cv.put("nominal", ValutaNominal);

							Cursor c = dbHelper.query("ref_currency", null,
									"GUID=?", new String[] { GUID }, null,
									null, null);

							if (c.moveToFirst()) {
								dbHelper.update("ref_currency", cv, "GUID=?",
										new String[] { GUID });
							} else
								dbHelper.insert("ref_currency", null, cv);				

							c.close();

							// Курс валюты на дату
							cv = new ContentValues();
							cv.put("GUID", GUID);
							// In tomorrow mode, if the server returned an earlier sheet, the rate
							// is keyed under today instead of tomorrow; real_date always keeps the
							// sheet's own date.
							if (tomorrow_rate && !ValutaDate.equals(sel_date))
								cv.put("date", yesterday_date);
							else
								cv.put("date", sel_date);
							cv.put("real_date", ValutaDate);
							cv.put("currency", ValutaCurrency);

							// For an existing row, the daily change is worked out from the stored
							// rate before the update overwrites it; a new row is inserted without
							// daily-change fields.
							c = dbHelper.query("date_currency", null,
									"GUID=?", new String[] { GUID }, null,
									null, null);

							if (c.moveToFirst()) {
								if (request_dynamic) {
									int dateColIndex = c.getColumnIndex("date");
									int currencyColIndex = c.getColumnIndex("currency");
									int daily_dynamic_dateColIndex = c.getColumnIndex("daily_dynamic_date");

									try {
										String date = c.getString(dateColIndex).toString();
										String currency = c.getString(currencyColIndex).toString();
										String daily_dynamic_date = c.getString(daily_dynamic_dateColIndex).toString();

										// Skips rows whose change was already computed for this
										// target date; otherwise, a change is computed only if the
										// stored rate is the previous day's, and in all other
										// cases the second download is requested.
										if (!daily_dynamic_date.equals(ValutaDailyDynamicDate)) {
											// Дневная динамика считается только если сохранен курс за предыдущий день
											if (date.equals(yesterday_date)) {
												float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(currency, ValutaCurrency);

												// Rounded half up to 4 places with a decimal comma,
												// and a plus sign for positive values. For example
												// 0.5 gives "+0,5000" and -1.23456 gives "-1,2346".
												if (result_dynamic>0) cv.put("daily_dynamic", "+"+String.valueOf(new BigDecimal(result_dynamic).setScale(4,BigDecimal.ROUND_HALF_UP)).replace(".", ","));
													else {
														cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4,BigDecimal.ROUND_HALF_UP)).replace(".", ","));								}
												// Marks the change as done for yesterday_date, so
												// later runs on the same sheet leave it alone.
												cv.put("daily_dynamic_date", yesterday_date);
											} else
												need_request_dynamic = true;
										}
									}
									catch(Exception e) {
										// A stored null makes toString throw; the row is then
										// reset to a zero change with a far-past date, so the next
										// date comparison treats it as not yet computed.
										cv.put("daily_dynamic", "0,0000");
										cv.put("daily_dynamic_date", "01.01.1900");
										need_request_dynamic = true;
									}
								} else {
									// With dynamics off, the change is reset to zero and the
									// far-past date.
									cv.put("daily_dynamic", "0,0000");
									cv.put("daily_dynamic_date", "01.01.1900");
									need_request_dynamic = false;
								}

								dbHelper.update("date_currency", cv, "GUID=?",
										new String[] { GUID });
							} else
								dbHelper.insert("date_currency", null, cv);

							c.close();

							// Динамика курсов избранных валют
							if (sp_default.getBoolean("currency_rates_dynamic", false)) {
								c = dbHelper.query("favorite_currency", null,
										"GUID=?", new String[] { GUID }, null,
										null, null);

								if (c.moveToFirst()) {
									long DynamicDate;
									// History is stamped one day ahead only when tomorrow mode
									// actually got tomorrow's sheet; otherwise the current time is
									// used.
									if (tomorrow_rate && ValutaDate.equals(sel_date))
										DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);
									else
										DynamicDate = System.currentTimeMillis();

									Cursor c1 = dbHelper.query("dynamic_currency", null,
											"GUID = ? and date <= ?",
											new String[] { GUID, String.valueOf(DynamicDate) },
											null, null, "date desc");

									// Ошибки записи динамики не прерывают обновление
									if (c1.moveToFirst()) {
										try {
											int currencyColIndex = c1.getColumnIndex("currency");
											String currency = c1.getString(currencyColIndex).toString();
											if (!currency.equals(ValutaCurrency))
												UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
										} catch (Exception e) {
										}
									} else {
										try {
											UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
										} catch (Exception e) {
										}
									}

									c1.close();
								}

								c.close();
							}

							// The reset ensures that a Valute missing a child tag gets the
							// defaults, e.g. rate "0", rather than the previous currency's values.
							TagName = "";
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
						// Depth 3 is the children of Valute inside the root ValCurs, so whitespace
						// and text at other levels are ignored.
						if (xpp.getDepth()==3)
						{
						if (TagName.equals("Name")) 
							ValutaName = xpp.getText();
						if (TagName.equals("NumCode"))
							ValutaNumCode = xpp.getText();
						if (TagName.equals("CharCode"))
							ValutaCharCode = xpp.getText();
						if (TagName.equals("Nominal"))
							ValutaNominal = Integer.parseInt(xpp.getText());
						if (TagName.equals("Value"))
							ValutaCurrency = xpp.getText();						
						}
							
						break;
					default:
						break;
					}
					// следующий элемент
					xpp.next();


				}
				
				// The ruble and basket rows use the same date-key rule as each currency row, so
				// all rows from one sheet share a date.
				UpdateCurrencyTaskAdapter.RecordRubleRate(tomorrow_rate && !ValutaDate.equals(sel_date) ? yesterday_date : sel_date, ValutaDate, dbHelper);
				
				UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);

					if (sp_default.getBoolean("use_currency_basket", false))
					{
						UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(tomorrow_rate && !ValutaDate.equals(sel_date) ? yesterday_date : sel_date, ValutaDate, ValutaDailyDynamicDate, request_dynamic, dbHelper, sp_default);

						UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);
					}
	
				dbHelper.SetTransactionSuccessful();
				
				// Example: tomorrow mode with sheet date equal to today gives code 6; normal mode
				// with an older sheet gives 5; a sheet matching the requested date gives 4.
				if (ValutaDate.equals(sel_date))
					update_result = UPDATER_TODAY_RATES_GET_SUCCESFULL; 
				else
					if (tomorrow_rate)
						update_result = UPDATER_TOMORROW_RATES_NOT_YET_AVAILABLE;
					else
						update_result = UPDATER_ANOTHER_RATES_FROM_REQUESTED_DATE;

			} catch (Exception ex) {

				update_result = UPDATER_UNKNOWN_RATES_PARSING_ERROR;
			} finally {
				dbHelper.EndTransaction();
				dbHelper.close();
			}
		}
		
		// Парсинг для дневной динамики
		
			
		// Если курсы за предыдущий день не найдены в базе и запрошены данные по динамике,
		// то запрашиваем курсы за предыдущий день
		if (need_request_dynamic&&urlsite[1]!=null) {
			
			// Downloads the sheet for the day before the first sheet's date; a null result makes
			// the StringReader constructor throw, so xpp becomes null and this pass is skipped
			// without changing the result code.
			XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(URL+ValutaDailyDynamicDate);

			// Парсинг
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
				xpp.setInput(new StringReader(XML_string));
			} catch (Exception e) {
				xpp = null;
			}

			String ValutaDailyCurrency = "0";
			
			
			// Если парсинг прошел
			if (xpp != null) {
				// Starts the second pass in its own transaction; the first pass has already been
				// committed.
				GUID = "";
				TagName = "";
				dbHelper.open();
				dbHelper.BeginTransaction();
				try {

					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (xpp.getEventType()) {
						// начало документа
						case XmlPullParser.START_DOCUMENT:
							break;
						// начало тэга
						case XmlPullParser.START_TAG:
							TagName = xpp.getName();
							if (xpp.getName().equals("Valute"))
																
								for (int i = 0; i < xpp.getAttributeCount(); i++)
									if (xpp.getAttributeName(i).equals("ID"))
										GUID = xpp.getAttributeValue(i);
							
							break;
						// конец тэга
						case XmlPullParser.END_TAG:

							// The stored rate is now the new one from the first pass, so the
							// change runs from the previous day's value to it; every currency in
							// the sheet with a stored row is updated, and others are skipped.
							if (xpp.getName().equals("Valute")) {

								ContentValues cv = new ContentValues();
								cv.put("daily_dynamic_date", ValutaDailyDynamicDate);

								Cursor c = dbHelper.query("date_currency", null,
										"GUID=?", new String[] { GUID }, null,
										null, null);
								if (c.moveToFirst()) {
								
								int currencyColIndex = c.getColumnIndex("currency");

								try {

								String currency = c.getString(currencyColIndex).toString(); 
						    		
								float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(ValutaDailyCurrency, currency);

								if (result_dynamic>0) cv.put("daily_dynamic", "+"+String.valueOf(new BigDecimal(result_dynamic).setScale(4,BigDecimal.ROUND_HALF_UP)).replace(".", ","));
									else {
										cv.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4,BigDecimal.ROUND_HALF_UP)).replace(".", ","));								}								
								
								}
								catch(Exception e) {
									// Unreadable stored rates get the zero change and the far-past
									// date, as in the first pass.
									cv.put("daily_dynamic", "0,0000");
									cv.put("daily_dynamic_date", "01.01.1900");
								}
									
								
								dbHelper.update("date_currency", cv, "GUID=?",
										new String[] { GUID });
								}
								
								c.close();

								TagName = "";
								GUID = "";
								// Resetting to "0" keeps a missing Value from carrying over the
								// previous currency's rate.
								ValutaDailyCurrency = "0";
							}

							break;
						// содержимое тэга
						case XmlPullParser.TEXT:
							if (xpp.getDepth()==3)
							{
							if (TagName.equals("Value"))
								ValutaDailyCurrency = xpp.getText();
							if (TagName.equals("Nominal"))
								;
							}
							break;
						default:
							break;
						}
						// следующий элемент
						xpp.next();
					}

					 // The row with GUID "R01000", if present, gets only the new daily-change date
					 // stamped.
					 Cursor c = dbHelper.query("date_currency", null, "GUID=?",
							new String[] { "R01000" }, null, null, null);

		            ContentValues cv = new ContentValues();
					cv.put("daily_dynamic_date", ValutaDailyDynamicDate);
					
					if (c.moveToFirst()) { 
		                dbHelper.update("date_currency", cv, "GUID=?",
		                        new String[] {"R01000" });

					}
					c.close();
					
				// Ruble and, when enabled, basket daily changes are recomputed for the same target
				// date inside this transaction.
				UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);
								if (sp_default.getBoolean("use_currency_basket", false))
						UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);
					
					dbHelper.SetTransactionSuccessful();
				} catch (Exception ex) {

					// A failure here replaces any earlier success code with the parsing error,
					// even though the first pass's data stays committed.
					update_result = UPDATER_UNKNOWN_RATES_PARSING_ERROR;
				} finally {
					dbHelper.EndTransaction();
					dbHelper.close();
				}
			}  
		}
		
		
		return update_result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Local-format timestamp used for "update_date", written only on the success codes.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
					Locale.getDefault());
			
			SharedPreferences sp_currency = cont.getSharedPreferences("currency_pref",
					Context.MODE_PRIVATE);
			
			Editor edit_sp_currency = sp_currency.edit();

			// The code is stored before anything else so that the redraw at the end shows or hides
			// the error badge to match it.
			edit_sp_currency.putInt("update_result", result);
			edit_sp_currency.commit();
					
			switch (result) {
			// Code 0 shows nothing and leaves the stored description and date unchanged.
			case UPDATER_UNKNOWN_RATES:
				break;
			case UPDATER_UNKNOWN_RATES_PARSING_ERROR:
				Toast
				.makeText(
						cont,
						cont.getResources()
								.getString(R.string.toast_parsing_error_response),
						Toast.LENGTH_SHORT).show();
				
				// A notification is posted only for automatic runs with notify_autoupdate_result
				// on; failure notifications add a problem icon, and success ones pass no icon.
				if (auto_update&&sp_default.getBoolean("notify_autoupdate_result", false))
				{
					Intent notify_intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
					notify_intent.putExtra("notify_text", cont.getResources()
					.getString(R.string.toast_parsing_error_response));
					notify_intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem); 
			    	cont.startService(notify_intent);
				}
				
				
				// The description shown by the badge's toast is stored per result; failures leave
				// "update_date" unchanged.
				edit_sp_currency = sp_currency.edit();
				edit_sp_currency.putString("update_result_description", cont
						.getResources().getString(
								R.string.toast_parsing_error_response));
				edit_sp_currency.commit();
				break;
			case UPDATER_UNKNOWN_RATES_NO_REPLY_FROM_SERVER:
				Toast
						.makeText(
								cont,
								cont.getResources()
										.getString(R.string.toast_no_reply_from_server),
								Toast.LENGTH_SHORT).show();
				
				if (auto_update&&sp_default.getBoolean("notify_autoupdate_result", false))
				{
					Intent notify_intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
					notify_intent.putExtra("notify_text", cont.getResources()
					.getString(R.string.toast_no_reply_from_server));
					notify_intent.putExtra("notify_icon", R.drawable.ic_notify_update_problem); 
			    	cont.startService(notify_intent);
				}
				
				edit_sp_currency = sp_currency.edit();
				edit_sp_currency.putString("update_result_description", cont
						.getResources().getString(
								R.string.toast_no_reply_from_server));
				edit_sp_currency.commit();
				break;
			case UPDATER_TODAY_RATES_GET_SUCCESFULL:
				Toast
						.makeText(
										cont,
										cont.getResources()
												.getString(
														R.string.toast_currency_rates_get_succesfull),
										Toast.LENGTH_SHORT).show();
				
				if (auto_update&&sp_default.getBoolean("notify_autoupdate_result", false))
				{
					Intent notify_intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
					notify_intent.putExtra("notify_text", cont.getResources()
					.getString(R.string.toast_currency_rates_get_succesfull));
			    	cont.startService(notify_intent);
				}
				
					// Successful results record the time of this update alongside the description.
					String update_date_result_success = sdf
							.format(System.currentTimeMillis());
					
					edit_sp_currency = sp_currency.edit();
					edit_sp_currency
							.putString("update_date", update_date_result_success);
					edit_sp_currency.putString("update_result_description", cont
							.getResources().getString(
									R.string.toast_currency_rates_get_succesfull));					
					edit_sp_currency.commit();

				break;
			case UPDATER_ANOTHER_RATES_FROM_REQUESTED_DATE:
				Toast
				.makeText(
						cont,
						cont.getResources()
								.getString(
										R.string.toast_currency_rates_get_another_date),
						Toast.LENGTH_SHORT).show();

				if (auto_update&&sp_default.getBoolean("notify_autoupdate_result", false))
				{
					Intent notify_intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
					notify_intent.putExtra("notify_text", cont.getResources()
					.getString(R.string.toast_currency_rates_get_another_date));
			    	cont.startService(notify_intent);
			    	
				}
				
					String update_date_result_parsedate_differ = sdf
							.format(System.currentTimeMillis());
					
					edit_sp_currency = sp_currency.edit();
					edit_sp_currency
							.putString("update_date", update_date_result_parsedate_differ);
					edit_sp_currency.putString("update_result_description", cont
							.getResources().getString(
									R.string.toast_currency_rates_get_another_date));					
					edit_sp_currency.commit();

				break;				
			case UPDATER_TOMORROW_RATES_NOT_YET_AVAILABLE:
				Toast
				.makeText(
						cont,
						cont.getResources()
								.getString(
										R.string.toast_tomorrow_currency_rates_not_yet_available),
						Toast.LENGTH_SHORT).show();

				if (auto_update&&sp_default.getBoolean("notify_autoupdate_result", false))
				{
					Intent notify_intent = new Intent(cont, CurrencyAutoUpdateNotify.class);
					notify_intent.putExtra("notify_text", cont.getResources()
					.getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
			    	cont.startService(notify_intent);
		
				}
				
					String update_date_result_parsedate_differ1 = sdf
							.format(System.currentTimeMillis());
					
					edit_sp_currency = sp_currency.edit();
					edit_sp_currency
							.putString("update_date", update_date_result_parsedate_differ1);
					edit_sp_currency.putString("update_result_description", cont
							.getResources().getString(
									R.string.toast_tomorrow_currency_rates_not_yet_available));					
					edit_sp_currency.commit();

				break;	
			}

			// Clearing the flags last makes the final refresh show the list and the badge state
			// for the stored result.
			update = false;
			CurrencyWidget.update = false;
			CurrencyWidget1x1.update = false;
			CurrencyWidget2x1.update = false;
			
			
			// The same API 11 guard as in onUpdate; the other three widget classes are refreshed
			// on every version.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			CurrencyWidgetFavList.RefreshWidgets(cont);
			}
			CurrencyWidget.RefreshWidgets(cont);
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);

		}
	}
}
