/*
 * Supplies the rows of a home-screen collection widget that lists the favorite currencies. The
 * host calls onCreate, then onDataSetChanged to fill data from the database, then getCount and
 * getViewAt for each row. data is replaced wholesale on each refresh, so getViewAt reads whatever
 * the last refresh built. Each row shows the flag, the nominal and code, the name, the rate and
 * the rate date, plus an optional daily change with a colored arrow. A tap on the flag sends the
 * row position to the widget's click template.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Feeds the favorite-currency rows to a collection widget. The list is rebuilt in
 * onDataSetChanged.
 */
@SuppressLint("NewApi")
public class RemoteViewFactory  implements RemoteViewsService.RemoteViewsFactory
{
	/**
	 * Row maps from MainActivity.GetArrayForAdapter. Each must hold char_code, nominal, name,
	 * currency, real_date and daily_dynamic, or getViewAt throws.
	 */
	ArrayList<Map<String, Object>> data;
	Context context;
	int widgetID;
	/**
	 * Default preferences. getViewAt reads daily_dynamic from them each time it builds a row, so a
	 * change shows on the next build.
	 */
	SharedPreferences sp_default;
	/**
	 * Each factory has its own helper, so one refresh never swaps another's.
	 */
	DatabaseAdapter dbHelper;
	
	final SimpleDateFormat sdf;
	
	@SuppressLint("SimpleDateFormat")
	RemoteViewFactory (Context ctx, Intent intent)
	{
	    context = ctx;
	    
	    dbHelper = new DatabaseAdapter(ctx);
	    
	    sp_default = PreferenceManager.getDefaultSharedPreferences(ctx);
	    
	    sdf = new SimpleDateFormat("HH:mm:ss");
	       
	    // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id.
	    widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	// сработает при добавлении виджета
	@Override
	public void onCreate()
	{
	    // Starts empty so getCount returns 0 until the first refresh.
	    data = new ArrayList<Map<String, Object>>();
	}
	
	//данные изменились
	@Override
	public void onDataSetChanged()
	{
		// The locale is read on every refresh so the query follows the current system language.
		Configuration sysConfig = context.getResources().getConfiguration();
		Locale cur_locale = sysConfig.locale;
		
		// The join is appended directly, so the prefix must end in whitespace and define the alias
		// DC.
		String sqlQuery = MainActivity.sqlQuery(cur_locale) + "inner join favorite_currency as FC on FC.GUID=DC.GUID order by name";
		
		// Recreates the helper if it was cleared, so a refresh never runs on null.
		if (dbHelper == null)
		{
			dbHelper = new DatabaseAdapter(context);
		}
				
		// The cursor is read fully into data before it is closed and the helper released.
		dbHelper.open();
		dbHelper.BeginTransaction();

		Cursor c = dbHelper.RawQuery(sqlQuery, null);
				
		// A new list is assigned instead of the old one being edited.
		data = MainActivity.GetArrayForAdapter(c, context);
		
		c.close();
		
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();
		dbHelper.close();
	}
	
	//удалили последний виджет
	@Override
	public void onDestroy()
	{
	
	}
	
	//возвратит число элементов в коллекции
	@Override
	public int getCount ()
	{
	    return data.size();
	}
	
	@Override
	public RemoteViews getViewAt (int position)
	{
	    RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.list_item_general_activity_dd);
	    
	    // These widget rows never show LinearLayout1. LinearLayout3 is shown only when
	    // "daily_dynamic" is on.
	    rView.setInt(R.id.LinearLayout1, "setVisibility", View.GONE);
		
		rView.setInt(R.id.LinearLayout3, "setVisibility", View.GONE); //изменение курса
		
		// position lies in 0..getCount()-1 as the host asks. A null value for any key used here
		// makes toString throw.
		rView.setImageViewResource(R.id.Image1, MainActivity.GetFlag(data.get(position).get ("char_code").toString(), context)); //изображение флага
		
		// For example, nominal 10 and char_code JPY give the text "10 JPY".
		rView.setTextViewText(R.id.textView1,  data.get(position).get("nominal").toString() + " " + data.get(position).get("char_code").toString()); //количество и трехбуквенный код валюты
	
		rView.setTextViewText(R.id.textView2, data.get(position).get ("name").toString()); 
		
		rView.setTextViewText(R.id.textListView1,  data.get(position).get("currency").toString()); //курс
		
		rView.setTextViewText(R.id.textView3, data.get(position).get ("real_date").toString()); //дата курса
	    
		if (sp_default.getBoolean("daily_dynamic", false) == true)
		{
			rView.setInt(R.id.LinearLayout3, "setVisibility", View.VISIBLE);
			
			// The blank arrow is set first as a default, and the checks below then replace it.
			rView.setImageViewResource(R.id.imageView1, R.drawable.arrow_blank);
						
			rView.setTextViewText(R.id.textView4, data.get(position).get ("daily_dynamic").toString());
			
			// Exact text match: only "0,0000" counts as no change. Any minus sign means a fall.
			if (data.get(position).get ("daily_dynamic").toString().equals("0,0000"))
			{							
				rView.setImageViewResource(R.id.imageView1, R.drawable.arrow_blank);
			}
			else if (data.get(position).get ("daily_dynamic").toString().contains("-"))
			{							
				// For example, "-0,1234" gets the red arrow and "0,1234" the green one.
				rView.setImageViewResource(R.id.imageView1, R.drawable.arrow_red);
			}
			else
			{							
				rView.setImageViewResource(R.id.imageView1, R.drawable.arrow_green);
			}
		}
	    
	    // Fill-in intent carrying the row position; it is merged into the widget's pending intent
	    // template.
	    Intent clickIntent = new Intent();
	    
	    clickIntent.putExtra("item_position", position);
	    
	    // Only the flag image reacts to a tap.
	    rView.setOnClickFillInIntent(R.id.Image1, clickIntent);
	    
	    return rView;
	}
	
	// вид на время загрузки; null - стандартный
	@Override
	public RemoteViews getLoadingView()
	{
		return null;
	}
	
	//число типов представлений
	@Override
	public int getViewTypeCount()
	{
		// One layout, list_item_general_activity_dd, is used for every row.
		return 1;
	}
	
	//id для позиции item'a
	@Override
	public long getItemId(int position)
	{
	    // The position doubles as the row id.
	    return position;
	}
	
	//вернет true если для определенного item'a id всегда один и тот же
	@Override
	public boolean hasStableIds()
	{
	    return true;
	}
}
