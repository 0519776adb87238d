/*
 * Builds a rate-history line chart on an androidplot XYPlot from the dynamic_currency table, and
 * deletes stored history rows. GetDynamicRateDiagram reads one currency's rows inside a
 * transaction on the static MainActivity.dbHelper and turns them into interleaved date and rate
 * pairs. It then styles the plot from the preferences and the requested period. The two delete
 * methods each open their own DatabaseAdapter and wrap a single delete in a transaction, reporting
 * the result with a Toast.
 */
package ru.telroria.currency.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class RatesDiagramAdapter extends MainActivity
{
	/**
	 * Returns false when a row fails to parse or the query finds no rows, leaving the plot
	 * cleared; otherwise adds one yellow series and returns true. day_count is a negative day
	 * offset, for example -30, and also picks the title's period text.
	 */
	public static boolean GetDynamicRateDiagram (final XYPlot rate_dynamics_diagram, final TextView myTextView, String GUID, String name,
			String char_code, long day_count, Context context) throws SQLException
	{
		Cursor c = null;		
		Number[] series1Numbers = null;
		
		long DynamicDate;
		
		NumberFormat nf = NumberFormat.getInstance();
		nf.setParseIntegerOnly(false);
		
		rate_dynamics_diagram.clear();
		
		// Creates the static helper and preferences from the given context if they are still null,
		// so this works even when MainActivity has not set them.
		if (MainActivity.dbHelper == null) MainActivity.dbHelper = new DatabaseAdapter (context);
		if (MainActivity.sp_default == null) MainActivity.sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		
		// With tomorrow_rate on, the upper bound comes from DateAdapter.GetDate with an offset of
		// 1 instead of the current time.
		if (MainActivity.sp_default.getBoolean("tomorrow_rate", false) == true)
		{
			DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);			
		}
		else
		{
			DynamicDate = System.currentTimeMillis();
		}
		
		MainActivity.dbHelper.open();
		MainActivity.dbHelper.BeginTransaction();
		
		String where = "GUID=?";
		
		String where_args[] = {GUID};
		
		// period of zero days means the whole history
		if (day_count != 0)
		{
			where = "GUID=? and date between ? and ?";
			// Lower bound is the start of the day returned by DateAdapter.GetDate(now, day_count);
			// upper bound is the end of DynamicDate's day, both passed as strings of longs.
			where_args = new String[] {GUID,
					String.valueOf(DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), day_count))),
					String.valueOf(DateAdapter.GetEndingOfTheDate(DynamicDate)) };
		}
		
		c = dbHelper.query("dynamic_currency", null, where, where_args, null, null, "date");
		
		// Two slots per row, date at even indexes and rate at odd ones, matching
		// XY_VALS_INTERLEAVED below; 10 rows give 20 numbers.
		series1Numbers = new Number[ c.getCount()*2 ];
		
		int i = 0;
		
		if (c.moveToFirst())
		{						
			int dateColIndex = c.getColumnIndex("date");
			int currencyColIndex = c.getColumnIndex("currency");
			
			try
			{
				do
				{
					series1Numbers[i++] = nf.parse(c.getString(dateColIndex).toString());
					
					// For a locale containing ru the text is parsed as is; otherwise commas become
					// dots first, so 72,5 is parsed as 72.5.
					if (cur_locale.toString().contains("ru"))
					{
						series1Numbers[i++] = nf.parse(c.getString(currencyColIndex).toString());
					}
					else
					{
						series1Numbers[i++] = nf.parse(c.getString(currencyColIndex).toString().replace(",", "."));
					}				
				}
				while (c.moveToNext());			
			}
			catch (Exception e)
			{
				// A parse failure ends the transaction without marking it successful, closes the
				// helper and returns false.
				c.close();
			
				MainActivity.dbHelper.EndTransaction();
				MainActivity.dbHelper.close();

				return false;
			}	
		}
		
		c.close();
		
		MainActivity.dbHelper.SetTransactionSuccessful();
		MainActivity.dbHelper.EndTransaction();
		MainActivity.dbHelper.close();
		
		// An empty result is committed and closed before returning false.
		if (series1Numbers.length == 0) {return false;}
		
		XYSeries series1 = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED,
				char_code.toString() + " (" + name.toString() + ")" );
		
		LineAndPointFormatter series1Format = new LineAndPointFormatter(Color.YELLOW, Color.YELLOW, null, null);
		
		rate_dynamics_diagram.addSeries(series1, series1Format);
			
		rate_dynamics_diagram.setDomainLabel(context.getResources().getString(R.string.title_date));
		
		rate_dynamics_diagram.setTicksPerDomainLabel(2);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
		
		rate_dynamics_diagram.setDomainValueFormat(sdf);
				
		rate_dynamics_diagram.setRangeLabel(context.getResources().getString(R.string.title_rate));
		
		rate_dynamics_diagram.setTicksPerRangeLabel(2);
		
		String period = "";
		
		// Only these presets get a label; any other day_count leaves period empty, so the title
		// ends in empty parentheses.
		switch ((int)day_count)
		{
			case -365:
				period = context.getResources().getString(R.string.action_period_year);
				break;
				
			case -180:
				period = context.getResources().getString(R.string.action_period_6month);
				break;
				
			case -90:
				period = context.getResources().getString(R.string.action_period_3month);
				break;
				
			case -30:
				period = context.getResources().getString(R.string.action_period_month);
				break;
				
			case -14:
				period = context.getResources().getString(R.string.action_period_2week);
				break;
				
			case -7:
				period = context.getResources().getString(R.string.action_period_week);
				break;
				
			case 0:
				period = context.getResources().getString(R.string.action_period_all);
				break;
		}
		
		rate_dynamics_diagram.setTitle(context.getResources().getString(R.string.title_rates_dynamic) + " (" + period + ")");
		
		if (myTextView != null)
		{
			// Each tap toggles the TextView between VISIBLE and GONE; an INVISIBLE view becomes
			// VISIBLE.
			rate_dynamics_diagram.setOnClickListener(new View.OnClickListener()
			{							
				@Override
				public void onClick(View v)
				{
					if (myTextView.getVisibility() == View.VISIBLE)
					{
						myTextView.setVisibility(View.GONE);
					}
					else
					{
						myTextView.setVisibility(View.VISIBLE);
					}
					
				}
			});
		}
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
		{
			rate_dynamics_diagram.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f, 10f);
		}
		
		if (sp_default.getBoolean("gradient_fill_diagram", false) == true)
		{			
			// Fill under the line: a vertical gradient from white at y 0 to yellow at y 250,
			// mirrored beyond, at alpha 150 of 255.
			Paint lineFill = new Paint();
			lineFill.setAlpha(150);
			lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.WHITE, Color.YELLOW, Shader.TileMode.MIRROR));
			series1Format.setFillPaint(lineFill);
		}
		
		return true;
	}
	
	/**
	 * date 0 deletes every row for the GUID; otherwise rows dated before the end of the given day
	 * go, so that day and all earlier ones are removed. The success Toast names the currency; a
	 * thrown delete shows a generic error instead.
	 */
	public static void DeleteRateDynamics (String GUID, long date, Context context, String name)
	{
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
		
		dbHelper.open();
		dbHelper.BeginTransaction();
		
		String where = "";
		
		String[] where_args = null;
		
		String toast_text = "";

		if (date == 0)
		{
			where = "GUID=?";
			
			where_args = new String[] {GUID};
			
			toast_text = name + ": " + context.getResources().getString(R.string.toast_all_dynamic_deleted);
		}
		else
		{
			where = "GUID=? and date <?";
			
			where_args = new String[] {GUID, String.valueOf(DateAdapter.GetEndingOfTheDate(date))};
			
			toast_text = name + ": " + context.getResources().getString(R.string.toast_selected_dynamic_deleted);
		}
		
		try
		{
			dbHelper.delete("dynamic_currency", where, where_args);
			
			dbHelper.SetTransactionSuccessful();

			Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			dbHelper.EndTransaction();
			dbHelper.close();	
			
			toast_text = context.getResources().getString(R.string.toast_error_deleting_dynamic);
			
			Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
			
			return;
		}
		finally
		{
			dbHelper.EndTransaction();
			dbHelper.close();	
		}
		
		
	}
	
	
	/**
	 * Empties dynamic_currency for every currency, with the same transaction and Toast pattern as
	 * DeleteRateDynamics.
	 */
	public static void DeleteAllRateDynamics (Context context)
	{
		String toast_text = "";
		
		DatabaseAdapter dbHelper = new DatabaseAdapter(context);
		
		dbHelper.open();
		dbHelper.BeginTransaction();

		try
		{
			dbHelper.delete("dynamic_currency", null, null);
			
			dbHelper.SetTransactionSuccessful();
			
			toast_text = context.getResources().getString(R.string.toast_all_dynamic_deleted);
			
			Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			dbHelper.EndTransaction();
			dbHelper.close();
			
			toast_text = context.getResources().getString(R.string.toast_error_deleting_dynamic);
			
			Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
		}		
		finally
		{
			dbHelper.EndTransaction();
			dbHelper.close();	
		}		
	}	
}
