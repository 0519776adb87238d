/*
 * Draws a home-screen widget showing one configured currency's rate, and fetches daily rates from
 * the feed at URL into the local database. onReceive starts UpdateCurrencyTask for the manual or
 * automatic update action. The task flags the four widget classes as busy and redraws them, then
 * parses the feed off the main thread into the database inside a transaction, optionally fetches
 * the previous day to compute changes, saves a result code in currency_pref and redraws again.
 * updateWidget combines per-widget settings from widget_pref, global switches from the default
 * preferences and the stored rate rows, and the static fields pass state from onReceive into the
 * task.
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

public class CurrencyWidget extends AppWidgetProvider {
	
	/**
	 * Base query address; the task appends a date from DateAdapter, so each request asks for one
	 * day's rates.
	 */
	static String URL = "http://www.cbr.ru/scripts/XML_daily.asp?date_req=";
	/**
	 * Set by onReceive before the task starts; the task's callbacks use it for preferences, toasts
	 * and redraws, so a task must not run before an onReceive has set it.
	 */
	static Context cont;
	/**
	 * Created lazily in onReceive and used only by UpdateCurrencyTask, which opens and closes it
	 * around each transaction.
	 */
	static DatabaseAdapter dbHelper;
	/**
	 * Default preferences holding global switches; reassigned on each redraw and receive, and read
	 * by the task on its background thread.
	 */
	static SharedPreferences sp_default;
	/**
	 * True while a task runs; updateWidget then draws the busy state instead of a rate.
	 */
	static Boolean update = false;
	/**
	 * Tells onPostExecute whether the run came from the automatic action, which alone may raise a
	 * notification.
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
      
      // Per-widget settings live in widget_pref under keys suffixed with the widget ID, e.g.
      // GUID17 for widget 17.
      SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
      
      for (int id : appWidgetIds) {
    	  // обновляем виджеты
    	  updateWidget(context, appWidgetManager, sp, id);
      }
    }
    
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		// Removes the same ID-suffixed keys for each deleted widget; commit writes them
		// synchronously before the method returns.
		SharedPreferences.Editor ed = sp.edit();
		for (int widgetID : appWidgetIds) {
			ed.remove("GUID" + widgetID);
			ed.remove("nominal" + widgetID);
			ed.remove("char_code" + widgetID);
			ed.remove("name" + widgetID);
			ed.remove("alpha" + widgetID);
			ed.remove("position" + widgetID);
			ed.remove("show_border" + widgetID);
			ed.remove("show_dynamic" + widgetID);
			ed.remove("tomorrow_rate" + widgetID);
			ed.remove("today_rate" + widgetID);
		}
		ed.commit();
	}

	@Override
    public void onDisabled(Context context) {
      super.onDisabled(context);
    }

	/**
	 * Converts density-independent pixels to whole pixels for this screen, truncating the float:
	 * 294 dp at density 1.5 gives 441 px, and 10 dp at 1.33 gives 13 px (13.3 truncated).
	 */
	static int dip2px(int dip, Context cont) {
	    return (int) TypedValue.applyDimension (
	      TypedValue.COMPLEX_UNIT_DIP, dip,
	      cont.getResources().getDisplayMetrics());
	}
	
	/**
	 * Builds a complete RemoteViews for one widget and pushes it, so every label and click target
	 * is set again on each call. date_currency keeps one row per GUID holding only the most
	 * recently stored date. A lookup by GUID and date therefore misses whenever that row is for
	 * another day, and the fallbacks below then apply.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
	      
		// Its own adapter: the update task may be using the shared one on another thread.
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
		// A null GUID means the widget has no currency setting; the whole body is then skipped and
		// the widget keeps its previous look.
		String GUID = sp.getString("GUID" + widgetID, null);	
		String nominal = sp.getString("nominal" + widgetID, null);	
		String name = sp.getString("name" + widgetID, null);			
		String char_code = sp.getString("char_code" + widgetID, null);
		// Background opacity from 0 to 255; the default 0 gives a fully transparent fill.
		int alpha = sp.getInt("alpha" + widgetID, 0);
		Boolean show_border = sp.getBoolean("show_border" + widgetID, false);
		Boolean show_dynamic = false;
		Boolean show_tomorrow_rate = false, show_today_rate = false;
		String sel_date, yesterday_date;
		
		sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Per-widget choices only take effect when the matching global switch is on; otherwise
		// they stay false.
		if (sp_default.getBoolean("daily_dynamic", false)) {
			show_dynamic = sp.getBoolean("show_dynamic" + widgetID, false);				
		}
		
		// In tomorrow mode the pair shifts by a day: sel_date is tomorrow and yesterday_date is
		// today. Otherwise sel_date is today and yesterday_date is yesterday. onReceive and the
		// task make the same choice, so the dates of stored rows line up with these lookups.
		if (sp_default.getBoolean("tomorrow_rate", false)) {
			show_tomorrow_rate = sp.getBoolean("tomorrow_rate" + widgetID, false);
			// show_today_rate can only become true here, so outside tomorrow mode the fallback
			// lookup below never triggers through it.
			show_today_rate = sp.getBoolean("today_rate" + widgetID, false);
			sel_date = DateAdapter.GetTomorrowDateInFormat();
			yesterday_date = DateAdapter.GetCurrentDateInFormat();
		} else {
			sel_date = DateAdapter.GetCurrentDateInFormat();
			yesterday_date = DateAdapter.GetYesterdayDateInFormat();					
		}

		
		if (GUID!=null) {
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),
		        R.layout.widget_layout);
					
			// устанавливаем кнопки
			widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", 0);
			widgetView.setTextViewText(R.id.textView1, char_code);
			
			widgetView.setTextViewText(R.id.textView4, context.getResources().getString(R.string.widget_caption) + " " + nominal + " " + name + ":");
			widgetView.setTextViewText(R.id.textView3, sel_date);
			// In tomorrow mode, a widget that hides the tomorrow rate labels itself with today's
			// date.
			if (sp_default.getBoolean("tomorrow_rate", false)) {
				if (!show_tomorrow_rate) {
					widgetView.setTextViewText(R.id.textView3, yesterday_date);
				}
			}

			// Tapping the flag opens the main activity.
			widgetView.setImageViewResource(R.id.imageView1, MainActivity.GetFlag(char_code,context));
						
			Bitmap.Config conf;
			// Older API levels get a 16-bit format, which takes half the memory of ARGB_8888 for
			// the same 294 dp square.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	        	conf = Bitmap.Config.ARGB_4444;
	        } else {
	        	conf = Bitmap.Config.ARGB_8888;
	        }
			
			// The background is painted into a bitmap at runtime, so the per-widget opacity and
			// the optional border can be applied and shipped through RemoteViews.
			Bitmap bmp = Bitmap.createBitmap(dip2px(294, context),dip2px(294, context), conf);

			Canvas canvas = new Canvas(bmp);

			// заливка цветом
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			// Black fill at the widget's alpha, so 128 gives a half-transparent panel. It is inset
			// 2 dp from each edge, with corner radii of 10 dp horizontally and 20 dp vertically.
			paint.setColor(Color.argb(alpha, 0, 0, 0)); 
			canvas.drawRoundRect(new RectF(dip2px(2, context), dip2px(2, context), dip2px(292, context), dip2px(292, context)), dip2px(10, context), dip2px(20, context), paint);
		 
			//показывать рамку?
			if (show_border) {
				// рамка
				Paint paint3 = new Paint();
				paint3.setStyle(Paint.Style.STROKE);
				// The border uses the same alpha as the fill, so with alpha 0 it is invisible too;
				// stroke width 4 is in raw pixels, not dp.
				paint3.setColor(Color.argb(alpha, 0xff, 0xff, 0xff)); 
				paint3.setStrokeWidth(4);
				canvas.drawRoundRect(new RectF(dip2px(2, context), dip2px(2, context), dip2px(292, context), dip2px(292, context)), dip2px(10, context), dip2px(20, context), paint3);
			}
   	               		                		                   		               
			widgetView.setImageViewBitmap(R.id.imageView2, bmp);

			
			Intent mainIntent = new Intent(context, MainActivity.class);
			mainIntent.setAction("ru.telroria.currency.lite.MAIN");
			// Request code widgetID keeps each widget's PendingIntent separate. Extras do not
			// count when the system matches PendingIntents, so a shared code would let one
			// widget's ID reach another widget's click.
			mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetID);
			PendingIntent pIntent_main = PendingIntent.getActivity(context, widgetID, mainIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.imageView1, pIntent_main);
			
			PendingIntent pIntent;
			
			// update_result is written by onPostExecute. Codes 1 (no usable reply) and 2 (error
			// while parsing or storing) show the error icon. Its click sends the
			// show_update_description broadcast, which onReceive turns into a toast.
			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);			
			// если результат последнего обновления курсов - сбой или непредвиденная ошибка
			if ((sp_currency.getInt("update_result", 0)==1) || (sp_currency.getInt("update_result", 0)==2)) {
				// выводим пиктограмму об ошибке
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", R.drawable.ic_exit);				
				// вывод информации об ошибке после клика на пиктограмму
				Intent update_descriptionIntent = new Intent(context, CurrencyWidget.class);
				update_descriptionIntent.setAction("ru.telroria.currency.lite.show_update_description");
				update_descriptionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				pIntent = PendingIntent.getBroadcast(context, widgetID, update_descriptionIntent, 0);				
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent);
			} else {
				// не выводим ничего
				widgetView.setInt(R.id.FrameLayout3, "setBackgroundResource", 0);
				// главная страница приложения
				widgetView.setOnClickPendingIntent(R.id.FrameLayout3, pIntent_main);
			}
			
			
			// Both the currency code and the corner frame open the configuration activity for this
			// widget ID.
			Intent configIntent = new Intent(context, WidgetSettingsActivity.class);
			configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);			
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			pIntent = PendingIntent.getActivity(context, widgetID, configIntent, 0);			
			widgetView.setOnClickPendingIntent(R.id.textView1, pIntent);			
			widgetView.setOnClickPendingIntent(R.id.FrameLayout2, pIntent);
			
			
			Intent updateIntent = new Intent(context, CurrencyWidget.class);
						
			// обработка нажатия на ссылку обновления
			if (update) {
				// While updating, the rate tap is pointed at an action onReceive does not handle,
				// so repeated taps cannot start a second task.
				updateIntent.setAction("ru.telroria.currency.lite.no_update");
				// выводим картинку обновления и прочую информацию
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_blank);
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.VISIBLE);
				widgetView.setTextViewText(R.id.textView3, context.getResources().getString(R.string.widget_update));
				widgetView.setInt(R.id.textView2, "setTextColor", Color.WHITE);
				widgetView.setTextViewText(R.id.textView2,"------");					
			} else {
				updateIntent.setAction("ru.telroria.currency.lite.update");
				// убираем картинку обновления
				widgetView.setInt(R.id.FrameLayout1, "setVisibility", View.INVISIBLE);
				widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_settings);
				// Rate rows are read only when no task is flagged as running.
				dbHelper.open();
				Cursor c = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID, sel_date },
						null, null, null);
				
				// A row exists only if the stored date equals sel_date; see the method comment.
				if (c.moveToFirst()) {
					int currencyColIndex = c.getColumnIndex("currency");
					int daily_dynamicColIndex = c.getColumnIndex("daily_dynamic");

					// There are three cases. With tomorrow mode off, the stored rate is shown. In
					// tomorrow mode with the tomorrow rate hidden, today's rate is derived. In
					// tomorrow mode with it shown, tomorrow's rate is shown.
					if (!(sp_default.getBoolean("tomorrow_rate", false))) {
						widgetView.setTextViewText(R.id.textView2, c.getString(currencyColIndex).toString());

						if (show_dynamic) {
							try {
								// Stored values use a comma as the decimal separator, so it is
								// swapped for a dot before parsing. A parse failure leaves the
								// plain rate and date already set.
								float daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								// A change of exactly zero keeps the settings arrow set earlier.
								if (daily_dynamic<0) {
									//уменьшился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								} else if (daily_dynamic>0) {
									// увеличился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
								widgetView.setTextViewText(R.id.textView3, sel_date+" ("+c.getString(daily_dynamicColIndex).toString()+")");
							} catch (Exception excep) {
								
							}
						}
					} else if (!show_tomorrow_rate) {
						try {
							float currency = Float.parseFloat(c.getString(currencyColIndex).toString().replace(",", "."));
							float daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
							// Zero is also what rows hold after their change was reset, so no
							// previous rate is derived from it and dashes are shown.
							if (daily_dynamic==0) {
								widgetView.setTextViewText(R.id.textView2, "------");
							} else {
							
							// Today's rate is tomorrow's rate minus tomorrow's change: 75,5000
							// with +0,2500 gives 75.25, shown as 75,2500.
							float result = currency - daily_dynamic;

							BigDecimal bd_result = new BigDecimal(result);

							// Rounded half up at four places, which strips the float's binary
							// error: 75.2499999 becomes 75.2500 and 75.2500001 stays 75.2500.
							widgetView.setTextViewText(R.id.textView2,
									bd_result.setScale(4, BigDecimal.ROUND_HALF_UP).toString().replace(".", ","));
							}
						} catch (Exception e) {
							widgetView.setTextViewText(R.id.textView2, "------");    						
						}
					} else {
						widgetView.setTextViewText(R.id.textView2, c.getString(currencyColIndex).toString());

						if (show_dynamic) {
							try {
								float daily_dynamic = Float.parseFloat(c.getString(daily_dynamicColIndex).toString().replace(",", "."));
								if (daily_dynamic<0) {
									//уменьшился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								} else if (daily_dynamic>0) {
									// увеличился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
								widgetView.setTextViewText(R.id.textView3, sel_date+" ("+c.getString(daily_dynamicColIndex).toString()+")");
							} catch (Exception excep) {
								
							}														
						}
					}
				} else if (((sp_default.getBoolean("tomorrow_rate", false))&&(!show_tomorrow_rate))||(show_today_rate)) {												
					// Reached when the row for sel_date is missing and either tomorrow mode hides
					// the tomorrow rate or the widget asked for today's rate. The row under
					// yesterday_date, which in tomorrow mode is today, is shown instead; the task
					// stores rows there when the feed is not yet for tomorrow.
					Cursor c1 = dbHelper.query("date_currency", null, "GUID=? and date=?", new String[] { GUID, yesterday_date },
							null, null, null);
					if (c1.moveToFirst()) {
						int currencyColIndex = c1.getColumnIndex("currency");
						int daily_dynamicColIndex = c1.getColumnIndex("daily_dynamic");
						
						widgetView.setTextViewText(R.id.textView2, c1.getString(currencyColIndex).toString());

						if (show_dynamic) {
							try {
								float daily_dynamic = Float.parseFloat(c1.getString(daily_dynamicColIndex).toString().replace(",", "."));
								if (daily_dynamic<0) {
									//уменьшился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_red);
								} else if (daily_dynamic>0) {
									// увеличился
									widgetView.setInt(R.id.FrameLayout2, "setBackgroundResource", R.drawable.arrow_green);
								}
								widgetView.setTextViewText(R.id.textView3, yesterday_date+" ("+c1.getString(daily_dynamicColIndex).toString()+")");
							} catch (Exception excep) {
								
							}
						} else {
							widgetView.setTextViewText(R.id.textView3, yesterday_date);
						}						
					} else {
						// Neither date has a row, e.g. before the first stored update.
						widgetView.setTextViewText(R.id.textView2, "------");
					}
					
					c1.close();
				} else {
					// Outside those cases a missing row just shows dashes.
					widgetView.setTextViewText(R.id.textView2, "------");
				}
				c.close();
				dbHelper.close();
			}
			
			
			// Attached after the branch, so the tap target carries whichever action was chosen
			// above.
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			PendingIntent pIntent_update = PendingIntent.getBroadcast(context, widgetID, updateIntent, 0);
			widgetView.setOnClickPendingIntent(R.id.textView2, pIntent_update);					

			// Replaces the widget's whole remote view with this one.
			appWidgetManager.updateAppWidget(widgetID, widgetView);
		}
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
	  super.onReceive(context, intent);	  
	  
	  sp_default = PreferenceManager.getDefaultSharedPreferences(context);
	  
	  cont = context;
	  
	  // Both the tap action set by updateWidget and the automatic action start the same task; the
	  // action is compared case-insensitively.
	  if ((intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.update"))||(intent.getAction().equalsIgnoreCase("auto_update_currency_rates"))) {
		  // The shared adapter is created once and reused by later tasks.
		  if (dbHelper==null) { dbHelper = new DatabaseAdapter(context); }
		  
		  if (intent.getAction().equalsIgnoreCase("auto_update_currency_rates")) {
			  auto_update=true;
		  } else {
			  auto_update=false;
		  }
		  
		  String sel_date, yesterday_date;
		  if (sp_default.getBoolean("tomorrow_rate", false)) {
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat();					
			} else {
				sel_date = DateAdapter.GetCurrentDateInFormat();
				yesterday_date = DateAdapter.GetYesterdayDateInFormat();					
			}
		  
		  UpdateCurrencyTask update_currency_task = new UpdateCurrencyTask();		  
		  // With daily dynamics enabled, the second URL asks for the previous day. A null second
		  // argument tells doInBackground not to compute changes.
		  if (sp_default.getBoolean("daily_dynamic", false)) {
			  update_currency_task.execute(URL + sel_date, URL + yesterday_date);
		  } else {
			  update_currency_task.execute(URL + sel_date, null);
		  }
	  }  
	  // Sent by the error icon's click; shows the stored description of the last failure.
	  if (intent.getAction().equalsIgnoreCase("ru.telroria.currency.lite.show_update_description")) {
			SharedPreferences sp_currency = context.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			Toast.makeText(context, context.getResources().getString(R.string.toast_update_result_description)+": "+sp_currency.getString("update_result_description", ""), Toast.LENGTH_LONG).show();
	  }
	}
		
	/**
	 * Redraws every placed instance of this provider from the current preferences and database.
	 * The task calls it, together with the other widget classes' versions, before and after each
	 * update.
	 */
	public static void RefreshWidgets(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		ComponentName cn = new ComponentName(context.getPackageName(), CurrencyWidget.class.getName());
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] ids = appWidgetManager.getAppWidgetIds(cn);
	    
	    for (int appWidgetID : ids) {
	    	updateWidget(context, appWidgetManager, sp, appWidgetID);
	    }    
	}
		
	/**
	 * Runs one rate update. onPreExecute and onPostExecute run on the main thread and redraw
	 * widgets, while doInBackground parses and stores off it. The Integer result is saved as
	 * update_result: 1 means no usable reply, 2 an error while parsing or storing, 4 a feed for
	 * sel_date, 5 a feed for another date in normal mode, and 6 a feed not yet for tomorrow in
	 * tomorrow mode.
	 */
	class UpdateCurrencyTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Flags are set on all four widget classes before redrawing, so every widget shows its
			// busy state during the fetch.
			update=true;
			CurrencyWidget1x1.update=true;
			CurrencyWidget2x1.update=true;
			CurrencyWidgetFavList.update=true;
			
			RefreshWidgets(cont);
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);
			// The favourites list widget is refreshed only on HONEYCOMB or later.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) CurrencyWidgetFavList.RefreshWidgets(cont);
		}

		@Override
		protected Integer doInBackground(String... urlsite) {
			XmlPullParser xpp = null;
			
			Boolean request_dynamic=false, need_request_dynamic=false;
			int result = 0;			
			// urlsite[1] is only tested for null; the second fetch below builds its own URL from
			// the feed's date.
			if (urlsite[1]==null) {request_dynamic=false;} else {request_dynamic=true;}
			Boolean tomorrow_rate = sp_default.getBoolean("tomorrow_rate", false);
			
			String sel_date, yesterday_date;
			
			if (tomorrow_rate) {
				sel_date = DateAdapter.GetTomorrowDateInFormat();
				yesterday_date = DateAdapter.GetCurrentDateInFormat();					
			} else {
				sel_date = DateAdapter.GetCurrentDateInFormat();
				yesterday_date = DateAdapter.GetYesterdayDateInFormat();					
			}

			// Default previous date, replaced below by the day before the feed's own date when
			// that parses.
			String ValutaDailyDynamicDate = yesterday_date;
			
			// A null reply sets result 1 and skips the parsing block.
			String XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);

			if (XML_string != null) {				
				try {
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				} catch (Exception e) { result = 1;
					xpp = null;					
				}
			} else {result = 1;}

			if (xpp != null) {
				String TagName="", ValutaDate="";
				String GUID = "";
				String ValutaName = "";
				String ValutaNumCode = "";
				String ValutaCharCode = "";
				// Per-currency fields are collected from child elements and reset after each
				// Valute end tag. A currency missing an element therefore gets the default, not
				// the previous currency's value.
				Integer ValutaNominal = 0;
				String ValutaCurrency = "0";
							
				// All writes of this pass share one transaction. SetTransactionSuccessful is
				// reached only after the whole document and the follow-up records succeed, and the
				// finally block ends the transaction and closes the adapter on every path.
				dbHelper.open();
				dbHelper.BeginTransaction();
				try {
					while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
						switch (xpp.getEventType()) {
						// начало тэга
						case XmlPullParser.START_TAG:
							TagName = xpp.getName();
							if (xpp.getName().equals("ValCurs")) {
								for (int i = 0; i < xpp.getAttributeCount(); i++) {
									if (xpp.getAttributeName(i).equals("Date")) {
										// Slashes become dots so the date compares directly with
										// sel_date and can be stored next to it.
										ValutaDate = xpp.getAttributeValue(i).replace("/", ".");
										try {
											// ValutaDailyDynamicDate becomes the day before the
											// feed's date; if that conversion throws,
											// yesterday_date is used.
											ValutaDailyDynamicDate = DateAdapter.GetDateInFormat(DateAdapter.GetDate(DateAdapter.ParsDateFromFormat(ValutaDate),-1)); 
										} catch (Exception e) {ValutaDailyDynamicDate = yesterday_date;}										
									}
								}
							}
							if (xpp.getName().equals("Valute")) {
								for (int i = 0; i < xpp.getAttributeCount(); i++) {
									if (xpp.getAttributeName(i).equals("ID")) {
										GUID = xpp.getAttributeValue(i);
									}
								}
							}
							break;
						// конец тэга
						case XmlPullParser.END_TAG:
							// Each Valute end tag upserts the reference row: update if a row with
							// this GUID exists, insert otherwise.
							if (xpp.getName().equals("Valute")) {
								ContentValues cv_ref_currency = new ContentValues();
								cv_ref_currency.put("GUID", GUID);
								cv_ref_currency.put("name", ValutaName);
								cv_ref_currency.put("num_code", ValutaNumCode);
								cv_ref_currency.put("char_code", ValutaCharCode);
								cv_ref_currency.put("nominal", ValutaNominal);
								
								Cursor c_ref_currency = dbHelper.query("ref_currency", null, "GUID=?", new String[] { GUID },
									       null, null, null);
								 
								if (c_ref_currency.moveToFirst())
								{
									dbHelper.update("ref_currency", cv_ref_currency, "GUID=?", new String[] { GUID });
								}
								else
								{
									dbHelper.insert("ref_currency", null, cv_ref_currency);
								}																
								
								c_ref_currency.close();
								
								ContentValues cv_date_currency = new ContentValues();
								cv_date_currency.put("GUID", GUID);
								// In tomorrow mode, a feed not yet dated tomorrow is stored under
								// today's date (yesterday_date in this mode), so updateWidget's
								// fallback lookup finds it.
								if (tomorrow_rate) {
									if (!ValutaDate.equals(sel_date)) {
										cv_date_currency.put("date", yesterday_date);
									} else {
										cv_date_currency.put("date", sel_date);
									}
								} else {
									cv_date_currency.put("date", sel_date);
								}								
								cv_date_currency.put("real_date", ValutaDate);
								cv_date_currency.put("currency", ValutaCurrency);

								// date_currency has one row per GUID. Its old values are read from
								// this cursor before the update below overwrites date and
								// currency.
								Cursor c_date_currency = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID },
									       null, null, null);
								 
								if (c_date_currency.moveToFirst())
								{									
									int dateColIndex = 0;
									int currencyColIndex = 0;
									int daily_dynamic_dateColIndex = 0;
									String date, currency, daily_dynamic_date="";
									
									// Without a second URL no change is computed, and the stored
									// change is reset to zero.
									if (request_dynamic) {
										dateColIndex = c_date_currency.getColumnIndex("date");
										currencyColIndex = c_date_currency.getColumnIndex("currency");
										daily_dynamic_dateColIndex = c_date_currency.getColumnIndex("daily_dynamic_date");
										
										try {										
											date = c_date_currency.getString(dateColIndex).toString();
											currency = c_date_currency.getString(currencyColIndex).toString();
											daily_dynamic_date = c_date_currency.getString(daily_dynamic_dateColIndex).toString();																										
											
											// A change already computed for this previous day is
											// left alone: cv_date_currency then lacks
											// daily_dynamic, and the update keeps the old value.
											if (!(daily_dynamic_date.equals(ValutaDailyDynamicDate))) {
												// If the stored row is for the previous day, its
												// rate is the previous rate and the change is
												// computed from it directly. Otherwise the previous
												// day's feed must be fetched after this pass.
												if (date.equals(yesterday_date)) {
													float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(currency, ValutaCurrency);
													if (result_dynamic>0) {
														// Positive changes get an explicit plus; negatives
														// already carry a minus and zero gets neither. For
														// example, 0.25f becomes +0,2500 after rounding half
														// up to four places and switching to a comma.
														cv_date_currency.put("daily_dynamic", "+"+String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
													} else {
														cv_date_currency.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));														
													}
													cv_date_currency.put("daily_dynamic_date", yesterday_date);
												} else { need_request_dynamic = true; }
											}												    						
										} catch (Exception e) {
											// A missing column or unreadable value resets the
											// change and forces the second fetch.
											cv_date_currency.put("daily_dynamic", "0,0000");
											cv_date_currency.put("daily_dynamic_date", "01.01.1900");
											need_request_dynamic = true;
										}										
									} else { 
										cv_date_currency.put("daily_dynamic", "0,0000");
										cv_date_currency.put("daily_dynamic_date", "01.01.1900");								
										need_request_dynamic = false;
									}
									
									dbHelper.update("date_currency", cv_date_currency, "GUID=?", new String[] { GUID });
								}
								else
								{
									dbHelper.insert("date_currency", null, cv_date_currency);
								}
								c_date_currency.close();

								// Rate history is kept only for favourite currencies, and only
								// when that preference is on.
								if (sp_default.getBoolean("currency_rates_dynamic", false)) {
									Cursor c_view_currency = dbHelper.query("favorite_currency", null, "GUID=?", new String[] { GUID },
										       null, null, null);

									if (c_view_currency.moveToFirst())
									{
										long DynamicDate;
										
										// The history time is one day ahead when the feed is
										// already for tomorrow, so tomorrow's rate is not filed
										// under today.
										if (tomorrow_rate) {
											if (ValutaDate.equals(sel_date)) {
												DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);
											} else {
												DynamicDate = System.currentTimeMillis();
											}
										} else {
											DynamicDate = System.currentTimeMillis();
										}
										
										// Looks up the latest history entry at or before that
										// time, newest first. A new entry is written only when its
										// rate string differs or none exists, so unchanged days
										// add nothing.
										Cursor c_dynamic_currency = dbHelper.query("dynamic_currency", null, "GUID = ? and date <= ?", new String[] { GUID, String.valueOf(DynamicDate) },
											       null, null, "date desc");
		
										if (c_dynamic_currency.moveToFirst())
										{
											try {
												int currencyColIndex = c_dynamic_currency.getColumnIndex("currency");
												String dynamic_currency = c_dynamic_currency.getString(currencyColIndex).toString();	
												 
												if (!dynamic_currency.equals(ValutaCurrency)) {
													UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
												}
											} catch (Exception e) {}
										}
										else
										{
											// insert
											try {
												UpdateCurrencyTaskAdapter.RecordRateDynamic(GUID, ValutaCurrency, DynamicDate, dbHelper);
											} catch (Exception e) {}
										}
										
										c_dynamic_currency.close();
									}
									
									c_view_currency.close();
								}
								 
								// сброс параметров 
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
							// Text of Valute's child elements sits at depth 3 (ValCurs 1, Valute
							// 2), while whitespace between those children is at depth 2 and cannot
							// overwrite a value. TagName is the last started element.
							if (xpp.getDepth()==3) {
								if (TagName.equals("Name")) {ValutaName = xpp.getText();}
								if (TagName.equals("NumCode")) {ValutaNumCode = xpp.getText();}
								if (TagName.equals("CharCode")) {ValutaCharCode = xpp.getText();}
								// A non-numeric nominal throws out of the loop, giving result 2
								// without marking the transaction successful.
								if (TagName.equals("Nominal")) {ValutaNominal = Integer.parseInt(xpp.getText());}
								if (TagName.equals("Value")) {ValutaCurrency = xpp.getText();}
							}
							break;
						default:
							break;
						}
						// next() advances one event; the loop ends at END_DOCUMENT.
						xpp.next();
					}
					
					// The ruble row uses the same date choice as the currencies above.
					if (tomorrow_rate) {
						if (ValutaDate.equals(sel_date)) {
							UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date, ValutaDate, dbHelper);
						} else {
							UpdateCurrencyTaskAdapter.RecordRubleRate(yesterday_date, ValutaDate, dbHelper);
						}
					} else {
						UpdateCurrencyTaskAdapter.RecordRubleRate(sel_date, ValutaDate, dbHelper);
					}
					
					UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);

					// Basket figures are stored only when the basket preference is on, with the
					// same date choice.
					if (sp_default.getBoolean("use_currency_basket", false)) {
						if (tomorrow_rate) {
							if (ValutaDate.equals(sel_date)) {
								UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(sel_date, ValutaDate, ValutaDailyDynamicDate, request_dynamic, dbHelper, sp_default);
							} else {
								UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(yesterday_date, ValutaDate, ValutaDailyDynamicDate, request_dynamic, dbHelper, sp_default);
							}
						} else {
							UpdateCurrencyTaskAdapter.RecordCurrencyBasketRate(sel_date, ValutaDate, ValutaDailyDynamicDate, request_dynamic, dbHelper, sp_default);
						}
					
						UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);
					}

					dbHelper.SetTransactionSuccessful();
					// The code compares the feed's date with the requested one: equal gives 4,
					// otherwise 6 in tomorrow mode and 5 in normal mode.
					if (!ValutaDate.equals(sel_date)) { 
						if (tomorrow_rate) {
							result = 6; 
						} else {
							result = 5; 
						}
					} else { result = 4; }
				} catch (Exception e) { result = 2; } finally {
					dbHelper.EndTransaction();

					dbHelper.close();
				}
			}
			
			// The second pass runs only if some currency needed the previous day's rate and
			// changes were requested; it fetches the day before the feed's date.
			if ((need_request_dynamic)&&(urlsite[1]!=null)) {
				XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(URL + ValutaDailyDynamicDate);

				// A null reply makes the StringReader constructor throw, so the second pass is
				// skipped and the first pass's result stands.
				try {
					XmlPullParserFactory factory = XmlPullParserFactory
							.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();
					xpp.setInput(new StringReader(XML_string));
				} catch (Exception e) {
					xpp = null;					
				}
				if (xpp!= null) {
					String TagName = "";
					String GUID = "";
					String ValutaCurrency = "0";
					
					dbHelper.open();
					dbHelper.BeginTransaction();
					try {						
						while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
							switch (xpp.getEventType()) {
							// начало тэга
							case XmlPullParser.START_TAG:
								TagName = xpp.getName();
								if (xpp.getName().equals("Valute")) {
									for (int i = 0; i < xpp.getAttributeCount(); i++) {
										if (xpp.getAttributeName(i).equals("ID")) {
											GUID = xpp.getAttributeValue(i);
										}
									}
								}
								break;
							// конец тэга
							case XmlPullParser.END_TAG:
								if (xpp.getName().equals("Valute")) {
									// Only the change and its date are written; the current rate
									// stored by the first pass is kept.
									ContentValues cv_daily_dynamic = new ContentValues();
									cv_daily_dynamic.put("daily_dynamic_date", ValutaDailyDynamicDate);
									
									Cursor c_date_currency = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID },
										       null, null, null);
									 
									if (c_date_currency.moveToFirst())
									{
										int currencyColIndex = c_date_currency.getColumnIndex("currency");
										try {											
											String currency = c_date_currency.getString(currencyColIndex).toString();										
											// Here the fetched previous-day rate is the first
											// argument and the stored current rate the second, the
											// same order as in the first pass.
											float result_dynamic = UpdateCurrencyTaskAdapter.CalcDailyDynamic(ValutaCurrency, currency);
											
											if (result_dynamic>0) {
												cv_daily_dynamic.put("daily_dynamic", "+"+String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));
											} else {
												cv_daily_dynamic.put("daily_dynamic", String.valueOf(new BigDecimal(result_dynamic).setScale(4, BigDecimal.ROUND_HALF_UP)).replace(".", ","));														
											}
										} catch (Exception e) {											
											// A failure resets this currency's change and date, so
											// the next update's date check does not treat the
											// change as done.
											cv_daily_dynamic.put("daily_dynamic", "0,0000");
											cv_daily_dynamic.put("daily_dynamic_date", "01.01.1900");										}
										dbHelper.update("date_currency", cv_daily_dynamic, "GUID=?", new String[] { GUID });										
									}									
									c_date_currency.close();

									// сброс параметров 
									TagName = "";
									GUID = "";									
									ValutaCurrency = "0";																
								}
								break;
							// содержимое тэга
							case XmlPullParser.TEXT:
								if (xpp.getDepth()==3) {
									if (TagName.equals("Value")) {ValutaCurrency = xpp.getText();}
									if (TagName.equals("Nominal")) {}
								}
								break;
							}
							xpp.next();
						}												

						// обновляем дату обновления для нулевого курса рубля
						ContentValues cv_update_date = new ContentValues();
						// The row under the fixed GUID R01000 only has its previous date advanced,
						// and only if it exists; no change value is written to it.
						cv_update_date.put("daily_dynamic_date", ValutaDailyDynamicDate);
						Cursor c_date_currency = dbHelper.query("date_currency", null, "GUID=?", new String[] { "R01000" },
							       null, null, null);
						if (c_date_currency.moveToFirst())
						{
							dbHelper.update("date_currency", cv_update_date, "GUID=?", new String[] { "R01000" });
						}											
						c_date_currency.close();
												
						UpdateCurrencyTaskAdapter.RecordRubleDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic);

						if (sp_default.getBoolean("use_currency_basket", false)) {
							UpdateCurrencyTaskAdapter.RecordCurrencyBasketDailyDynamic(ValutaDailyDynamicDate, dbHelper, request_dynamic, sp_default);
						}

						dbHelper.SetTransactionSuccessful();
					} catch (Exception e) { result = 2; } finally {
						dbHelper.EndTransaction();

						dbHelper.close();
					}
	  			}
			}					
						
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Timestamp format for update_date, which is written only for codes 4, 5 and 6.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.getDefault());
			
			SharedPreferences sp_currency = cont.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp_currency.edit();
			// Saved first, so the redraws at the end see the new code and show or clear the error
			// icon.
			ed.putInt("update_result", result);
			ed.commit();

			// Each listed code gets a toast and a stored description; any other value only gets
			// the saved result and the redraw.
			switch (result) {
			case 1:			
				Toast.makeText(cont, cont.getResources()
						.getString(R.string.toast_no_reply_from_server),
						Toast.LENGTH_SHORT).show();
				// Notifications go to the CurrencyAutoUpdateNotify service only for automatic runs
				// with the notify preference on; failures also pass a problem icon.
				if (auto_update) {
					if (sp_default.getBoolean("notify_autoupdate_result", false)) {
						Intent notificationIntent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						notificationIntent.putExtra("notify_text", cont.getResources().getString(R.string.toast_no_reply_from_server));
						notificationIntent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
						cont.startService(notificationIntent);
					}
				}
				ed = sp_currency.edit();
				ed.putString("update_result_description", cont.getResources().getString(R.string.toast_no_reply_from_server));
				ed.commit();
				break;
			case 2:	Toast.makeText(
					cont,
					cont.getResources().getString(
							R.string.toast_parsing_error_response),
					Toast.LENGTH_SHORT).show();
				if (auto_update) {
					if (sp_default.getBoolean("notify_autoupdate_result", false)) {
						Intent notificationIntent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						notificationIntent.putExtra("notify_text", cont.getResources().getString(R.string.toast_parsing_error_response));
						notificationIntent.putExtra("notify_icon", R.drawable.ic_notify_update_problem);
						cont.startService(notificationIntent);
					}
				}
				ed = sp_currency.edit();
				ed.putString("update_result_description", cont.getResources().getString(R.string.toast_parsing_error_response));
				ed.commit();
				break;
			case 4:	Toast.makeText(
					cont,
					cont.getResources().getString(
							R.string.toast_currency_rates_get_succesfull),
					Toast.LENGTH_SHORT).show();
				if (auto_update) {
					if (sp_default.getBoolean("notify_autoupdate_result", false)) {
						Intent notificationIntent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						notificationIntent.putExtra("notify_text", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));						
						cont.startService(notificationIntent);
					}
				}
				// Only the codes where a feed was stored record the update time.
				String update_date = sdf.format(System.currentTimeMillis());
				ed = sp_currency.edit();
				ed.putString("update_date", update_date);
				ed.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_succesfull));
				ed.commit();
				break;
			case 5: Toast.makeText(
					cont,
					cont.getResources().getString(
							R.string.toast_currency_rates_get_another_date),
					Toast.LENGTH_SHORT).show();
				if (auto_update) {
					if (sp_default.getBoolean("notify_autoupdate_result", false)) {
						Intent notificationIntent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						notificationIntent.putExtra("notify_text", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));						
						cont.startService(notificationIntent);
					}
				}
				update_date = sdf.format(System.currentTimeMillis());
				ed = sp_currency.edit();
				ed.putString("update_date", update_date);
				ed.putString("update_result_description", cont.getResources().getString(R.string.toast_currency_rates_get_another_date));
				ed.commit();
				break;
			case 6: Toast.makeText(
					cont,
					cont.getResources().getString(
							R.string.toast_tomorrow_currency_rates_not_yet_available),
					Toast.LENGTH_SHORT).show();
				if (auto_update) {
					if (sp_default.getBoolean("notify_autoupdate_result", false)) {
						Intent notificationIntent = new Intent(cont, CurrencyAutoUpdateNotify.class);
						notificationIntent.putExtra("notify_text", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));						
						cont.startService(notificationIntent);
					}
				}
				update_date = sdf.format(System.currentTimeMillis());
				ed = sp_currency.edit();
				ed.putString("update_date", update_date);
				ed.putString("update_result_description", cont.getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
				ed.commit();
				break;
			}
			
			// Flags are cleared on all four classes before redrawing, so the widgets show rates
			// again.
			update = false;
			CurrencyWidget1x1.update=false;
			CurrencyWidget2x1.update=false;	
			CurrencyWidgetFavList.update=false;
			
			RefreshWidgets(cont);
			CurrencyWidget1x1.RefreshWidgets(cont);
			CurrencyWidget2x1.RefreshWidgets(cont);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) CurrencyWidgetFavList.RefreshWidgets(cont);
		}

	}
}
