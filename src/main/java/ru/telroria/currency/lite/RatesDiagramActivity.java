/*
 * Shows the stored rate history of one currency as a plot and lets the user change the period,
 * view the values as a table, delete stored values and download a new date range. The currency's
 * GUID, name and char_code come from the launching Intent and, together with day_count, go into
 * each call to RatesDiagramAdapter.GetDynamicRateDiagram, which refills the plot before it is
 * redrawn. Downloads run in RequestRateDynamicsTask: the chosen start and end dates go into a
 * request URL, the XML reply is parsed in two passes, and each Record is written to the
 * dynamic_currency table. Deletions and successful downloads set dynamic_is_changed, which onPause
 * uses to ask MainActivity to refresh.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Also the single click listener for the four period buttons and the plot; onClick tells them
 * apart by view id.
 */
public class RatesDiagramActivity extends Activity implements android.view.View.OnClickListener{

	DatabaseAdapter dbHelper;
	SharedPreferences sp_default;
	
	String name, char_code, GUID;
	/**
	 * day_count is the period as a day offset from today: negative values such as -30 look back
	 * that many days, and in RequestRateHistory 0 drops the date filter. date_start_long and
	 * date_end_long hold the download range in milliseconds and are set by the picker callbacks.
	 */
	long day_count, date_start_long, date_end_long;
	XYPlot rate_dynamics_diagram;
	Context context;
	/**
	 * Number of parser events counted in the first pass of a download; doInBackground writes it
	 * and onProgressUpdate reads it as the progress maximum.
	 */
	int XMLlenght = 0;
	/**
	 * Set when stored values are deleted or a download succeeds; onPause reads it to decide
	 * whether MainActivity must refresh.
	 */
	boolean dynamic_is_changed = false;
	
	/**
	 * Date labels of the download dialog; RequestRateDynamic assigns them and the start and end
	 * picker callbacks update them, so that dialog has to be built before those callbacks run.
	 */
	TextView date_start, date_end;
	
	/**
	 * Base request address; RequestRateDynamic appends the start date, the end date and the
	 * currency code.
	 */
	String URL_dynamic = "http://www.cbr.ru/scripts/XML_dynamic.asp?date_req1=";
	RequestRateDynamicsTask request_rate_dynamics_task;
	/**
	 * Progress dialog shared by every download task; ShowRateHistory uses a separate local one.
	 */
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate because the theme has to be set before the
		// window content is created; the value white switches to the light style.
		sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		if(sp_default.getString("app_theme", "black").equals("white")){
			setTheme(R.style.AppThemeLight);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_diagram);
		pd = new ProgressDialog(this);
		dbHelper = new DatabaseAdapter(this);
		
		Intent intent = getIntent();
		GUID = intent.getStringExtra("GUID");
		name = intent.getStringExtra("name");
		char_code = intent.getStringExtra("char_code");
		
		context = this;
		
		rate_dynamics_diagram = (XYPlot) findViewById(R.id.rate_dynamics_diagram);
		// The default period comes from a string preference, e.g. "-30" parses to -30, a 30-day
		// look-back; parseLong throws on a value that is not a whole number.
		day_count = Long.parseLong(sp_default.getString("diagram_default_period", "-30"));
		// GetDynamicRateDiagram fills the plot, and its boolean result picks the toast: false
		// reports that no values exist for this currency, true hints that tapping the plot shows
		// the values.
		if(!RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this)){
			Toast.makeText(context, getResources().getString(R.string.toast_no_values_for_dynamic) + " " + name, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, getResources().getString(R.string.toast_press_on_diagram_to_show_rates), Toast.LENGTH_SHORT).show();
		}
		
		Button button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(this);
		
		Button button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(this);
		
		Button button3 = (Button) findViewById(R.id.button3);
		button3.setOnClickListener(this);
		
		Button button4 = (Button) findViewById(R.id.button4);
		button4.setOnClickListener(this);
		
		rate_dynamics_diagram.setOnClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// On ICE_CREAM_SANDWICH and later an extra menu resource is inflated first; the common
		// diagram menu is then added on every version.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getMenuInflater().inflate(R.menu.diagram_ics, menu);
		}
		getMenuInflater().inflate(R.menu.diagram, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Period items store the new offset in day_count before rebuilding, so later rebuilds
		// after a deletion or download keep the chosen period; the all item uses 0.
		switch(item.getItemId()){
		case R.id.action_period_week:
			day_count = -7;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_2week:
			day_count = -14;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_month:
			day_count = -30;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_3month:
			day_count = -90;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_6month:
			day_count = -180;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_year:
			day_count = -365;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_period_all:
			day_count = 0;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, 0, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.action_request_rate_dynamic:
			RequestRateDynamic();
			break;
		case R.id.action_clear_to_date:
			// Deleting up to a date takes two steps: this confirmation, then dialog id 1, a date
			// picker whose callback performs the delete.
			final AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
			my_dialog.setIcon(R.drawable.ic_attention);
			my_dialog.setMessage(getResources().getString(R.string.question_delete_dynamic_values));
			my_dialog.setTitle(getResources().getString(R.string.title_attention));
			my_dialog.setCancelable(false);
			my_dialog.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					showDialog(1);
				}
			});
			my_dialog.setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			my_dialog.show();			
			break;
		case R.id.action_clear_all:
			final AlertDialog.Builder my_dialog2 = new AlertDialog.Builder(this);
			my_dialog2.setIcon(R.drawable.ic_attention);
			my_dialog2.setMessage(getResources().getString(R.string.question_delete_dynamic_values));
			my_dialog2.setTitle(getResources().getString(R.string.title_attention));
			my_dialog2.setCancelable(false);
			my_dialog2.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					// A limit of 0 is passed here, where the date path passes the end of the
					// picked day; the plot is then rebuilt with the current period.
					RatesDiagramAdapter.DeleteRateDynamics(GUID, 0, context, name);
					RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, context);
					rate_dynamics_diagram.redraw();
					dynamic_is_changed = true;
				}
			});
			my_dialog2.setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			my_dialog2.show();			
			break;
		}
		return true;
	}
	
	/**
	 * The time is set to 23:59:59.999, so picking e.g. the 5th passes the last millisecond of the
	 * 5th rather than its start as the delete limit.
	 */
	DatePickerDialog.OnDateSetListener delete_rate_dinamic_callback = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar tmp_calendar = Calendar.getInstance();
			tmp_calendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
			tmp_calendar.set(Calendar.MILLISECOND, 999);
			RatesDiagramAdapter.DeleteRateDynamics(GUID, tmp_calendar.getTimeInMillis(), context, name);
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, context);
			rate_dynamics_diagram.redraw();
			dynamic_is_changed = true;
		}
	};

	/**
	 * The start and end callbacks store midnight of the picked day with milliseconds cleared, so
	 * the value carries only the date, and show it as dd.MM.yyyy on the dialog label.
	 */
	DatePickerDialog.OnDateSetListener set_date_start_callback = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar tmp_calendar = Calendar.getInstance();
			tmp_calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			tmp_calendar.clear(Calendar.MILLISECOND);
			date_start_long = tmp_calendar.getTimeInMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			date_start.setText(sdf.format(date_start_long));
		}
	};
	
	DatePickerDialog.OnDateSetListener set_date_end_callback = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar tmp_calendar = Calendar.getInstance();
			tmp_calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			tmp_calendar.clear(Calendar.MILLISECOND);
			date_end_long= tmp_calendar.getTimeInMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			date_end.setText(sdf.format(date_end_long));
		}
	};
	

	/**
	 * Builds the date pickers for showDialog: id 1 starts at today for deletion, ids 2 and 3 start
	 * at the current ends of the download range. showDialog calls this only the first time an id
	 * is shown and then reuses that dialog, so the starting date is the one from its first use.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		DatePickerDialog date;
		Calendar c;
		int day, month, year;
		
		switch (id) {
		case 1:
			c = Calendar.getInstance();
			c.setTime(new java.sql.Date(System.currentTimeMillis()));
			day = c.get(Calendar.DATE);
			month = c.get(Calendar.MONTH);
			year = c.get(Calendar.YEAR);
			date = new DatePickerDialog(this, delete_rate_dinamic_callback,
					year, month, day);
			date.setTitle(getResources().getString(R.string.title_set_date_to));
			date.setIcon(R.drawable.ic_calendar);
			return date;
		case 2:
			c = Calendar.getInstance();
			c.setTime(new java.sql.Date(date_start_long));
			day = c.get(Calendar.DATE);
			month = c.get(Calendar.MONTH);
			year = c.get(Calendar.YEAR);
			date = new DatePickerDialog(this, set_date_start_callback, year,
					month, day);
			date.setIcon(R.drawable.ic_calendar);
			return date;
			
		case 3:
			c = Calendar.getInstance();
			c.setTime(new java.sql.Date(date_end_long));
			day = c.get(Calendar.DATE);
			month = c.get(Calendar.MONTH);
			year = c.get(Calendar.YEAR);
			date = new DatePickerDialog(this, set_date_end_callback, year,
					month, day);
			date.setIcon(R.drawable.ic_calendar);
			return date;
		}
		
		// Unknown ids fall through to the base class.
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rate_dynamics_diagram:
			ShowRateHistory();
			break;
			
		// The quick buttons map to -7, -30, -90 and -365 days and, like the menu items, keep the
		// offset in day_count.
		case R.id.button1:
			day_count = -7;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.button2:
			day_count = -30;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.button3:
			day_count = -90;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		case R.id.button4:
			day_count = -365;
			RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, this);
			rate_dynamics_diagram.redraw();
			break;
		}
	}
	
	/**
	 * Builds the history table off the main thread and shows it in a dialog. The handler, made on
	 * the calling thread, receives the view as msg.obj, dismisses the progress dialog and shows
	 * the table only when the view is non-null.
	 */
	@SuppressLint("HandlerLeak")
	public void ShowRateHistory(){
		final AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.title_working));
		pd.show();
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
				if(msg.obj!=null){
					my_dialog.setTitle(getResources().getString(R.string.title_rates_history)+": "+char_code);
					my_dialog.setIcon(R.drawable.ic_rate_history);
					my_dialog.setView((View) msg.obj);
					my_dialog.show();
				}
			}
		};

		// The thread runs the database query and builds the rows, then posts the view with what
		// set to 1.
		Thread thread = new Thread() {
			@Override
			public void run() {
				View list_of_rates_view = RequestRateHistory();
				Message message = handler.obtainMessage(1, list_of_rates_view);
				handler.sendMessage(message);
			}
		};
	    
	    thread.start();
	}
	
	/**
	 * Returns a view with a header table and one row for each stored value of GUID, ordered by
	 * date. The lower bound of the date range is the start of the day GetDate gives for day_count;
	 * the upper bound is the end of today, or of the day GetDate(now, 1) gives when the
	 * tomorrow_rate preference is on.
	 */
	public View RequestRateHistory() {
		Cursor c;
		String request = "";
		String[] where_array;
		long DynamicDate;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		
		// context is set in onCreate, so preferences can be reloaded here when the field is null.
		if(sp_default==null){
			sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		if(sp_default.getBoolean("tomorrow_rate", false)){
			DynamicDate = DateAdapter.GetDate(System.currentTimeMillis(), 1);
		}else{
			DynamicDate = System.currentTimeMillis();
		}
		
		request = "GUID=?";
		where_array = new String[1];
		where_array[0] = GUID;
		
		// The where array is rebuilt at length 3 because the arguments must match the three
		// placeholders: GUID, the lower bound and the upper bound, the bounds as strings of
		// milliseconds.
		if(day_count != 0){
			request += " and date between ? and ?";
			where_array = new String[3];
			where_array[0] = GUID;
			where_array[1] = String.valueOf(DateAdapter.GetBeginningOfTheDate(DateAdapter.GetDate(System.currentTimeMillis(), day_count)));
			where_array[2] = String.valueOf(DateAdapter.GetEndingOfTheDate(DynamicDate));
		}
		
		View list_of_rates = getLayoutInflater().inflate(R.layout.list_of_rates, null);
		// Before HONEYCOMB, with the white theme, the window background is copied onto the
		// inflated view.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			if(sp_default.getString("app_theme", "black").equals("white")){
				list_of_rates.setBackgroundDrawable(getWindow().getDecorView().getBackground());
			}
		}
		
		TableLayout table1, table2;
		table1 = (TableLayout) list_of_rates.findViewById(R.id.tableLayout1);
		table2 = (TableLayout) list_of_rates.findViewById(R.id.tableLayout2);
		
		// A header row of bold centred titles goes into table1; the data rows go into table2.
		TableRow row = new TableRow(this);
		TextView date = new TextView(this);
		TextView rate = new TextView(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.leftMargin = 28;
			params.rightMargin = 28;
			params.gravity = Gravity.CENTER;

		date.setText("     "+getResources().getString(R.string.title_date)+"     ");
		date.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		date.setGravity(Gravity.CENTER);
		row.addView(date, params);
		rate.setText("     "+getResources().getString(R.string.title_rate)+"     ");
		rate.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		rate.setGravity(Gravity.CENTER);
		row.addView(rate, params);
		table1.addView(row);

		// The read runs inside a transaction that is marked successful only after every row has
		// been built.
		dbHelper.open();
		dbHelper.BeginTransaction();
		
		c = dbHelper.query("dynamic_currency", null, request, where_array, null, null, "date");
		// When no rows match, only the header is returned.
		if (c.moveToFirst()) {
			// Data rows are added after the margins are narrowed from 28 to 14.
			params.leftMargin = 14;
			params.rightMargin = 14;

			int dateColIndex = c.getColumnIndex("date");
			int currencyColIndex = c.getColumnIndex("currency");

			boolean moveToNext;
			do{
				try {
					
					TableRow row1 = new TableRow(context);
					TextView date1 = new TextView(context);
					TextView rate1 = new TextView(context);
					
					// Dates are stored as milliseconds and shown as dd.MM.yyyy; rates are shown as
					// stored.
					date1.setText(sdf.format(c.getLong(dateColIndex)));
					date1.setGravity(Gravity.CENTER);
					row1.addView(date1, params);
					rate1.setText(c.getString(currencyColIndex).toString());
					rate1.setGravity(Gravity.CENTER);
					row1.addView(rate1, params);
					table2.addView(row1);
					// moveToNext returns false after the last row, which ends the loop.
					moveToNext = c.moveToNext();
				} catch (Exception e) {
					// Everything is closed here, so the rows built so far are returned at once.
					c.close();
					dbHelper.EndTransaction();
					dbHelper.close();
					return list_of_rates;

				}
			}while (moveToNext);
		}
		
		c.close();
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();
		dbHelper.close();
		
		return list_of_rates;
	}
	
	/**
	 * Shows the download dialog: both dates start at now, the labels and buttons open pickers 2
	 * and 3, and OK starts a RequestRateDynamicsTask with the built request.
	 */
	public void RequestRateDynamic() {
		View request_rate_dynamic = getLayoutInflater().inflate(
				R.layout.request_rate_dynamic, null);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			if(sp_default.getString("app_theme", "black").equals("white")){
				// getConstantState().newDrawable() gives this view its own drawable instance
				// instead of sharing the window's.
				request_rate_dynamic.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
			}
		}
	
		date_start = (TextView) request_rate_dynamic.findViewById(R.id.textView3);
		date_end = (TextView) request_rate_dynamic.findViewById(R.id.textView4);
		Button button1 = (Button) request_rate_dynamic.findViewById(R.id.button1);
		Button button2 = (Button) request_rate_dynamic.findViewById(R.id.button2);

		// Both ends of the range start at the current time, matching the labels set just below.
		date_start_long = System.currentTimeMillis();
		date_end_long = date_start_long;
		
		date_start.setText(DateAdapter.GetCurrentDateInFormat());
		date_end.setText(DateAdapter.GetCurrentDateInFormat());
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(2);
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(3);
			}
		});

		date_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(2);
			}
		});
		
		date_end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(3);
			}
		});
		
		final AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
		my_dialog.setView(request_rate_dynamic);
		my_dialog.setIcon(R.drawable.ic_request_dynamic);
		my_dialog.setTitle(getResources().getString(R.string.title_set_request_period));
		my_dialog.setPositiveButton(getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
				request_rate_dynamics_task = new RequestRateDynamicsTask();
				// The request carries both dates as dd.MM.yyyy and at most the first six
				// characters of GUID: an eight-character GUID is cut to six, a shorter one is sent
				// whole.
				request_rate_dynamics_task.execute(URL_dynamic + sdf.format(date_start_long) + "&date_req2=" + sdf.format(date_end_long) + "&val_nm_rq=" + (GUID.length()>6?GUID.substring(0, 6):GUID));
			}
		});
		my_dialog.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});		
		my_dialog.show();
	}
	
	/**
	 * Downloads and stores rate values for the range. Result codes: 0 is the initial value, 1
	 * means the parser setup or counting pass failed, 6 means the reply had four parser events or
	 * fewer, 2 means storing failed, 4 means success. onPostExecute turns each code into a toast.
	 */
	class RequestRateDynamicsTask extends AsyncTask<String, Integer, Integer> {

		int result = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// each request counts its own XML events
			XMLlenght = 0;
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The dialog is reused by every request, so the last one's progress is cleared.
			pd.setProgress(0);
			pd.setIndeterminate(true);
			pd.setMessage(getResources().getString(R.string.title_requesting_rate_dynaimc)+" ("+sdf.format(date_start_long)+ " - " + sdf.format(date_end_long)+")");
			pd.setCanceledOnTouchOutside(false);
			// Cancelling the dialog asks the task to stop without interrupting its thread.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					request_rate_dynamics_task.cancel(false);
				}
			});
			pd.show();
		}

		@Override
		protected Integer doInBackground(String... urlsite) {

			XmlPullParser xpp = null;
			// The fetch runs on the background thread; any exception from here through the
			// counting pass lands in the catch and yields result 1.
			String XML_string = UpdateCurrencyTaskAdapter.GetDatafromURL(urlsite[0]);

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();

				xpp.setInput(new StringReader(XML_string));

				int eventType2 = xpp.getEventType();

				// The first pass only counts events up to END_DOCUMENT, so the progress bar can be
				// sized.
				while (eventType2 != XmlPullParser.END_DOCUMENT) {
					XMLlenght++;
					xpp.next();
					eventType2 = xpp.getEventType();
				}

				// The first pass used up the parser, so the same string is set again to restart at
				// the beginning.
				xpp.setInput(new StringReader(XML_string));
			} catch (Exception e) {
				xpp = null;
				result = 1;
			}

			if (xpp != null) {
				// Four events or fewer counts as an empty reply: a document holding only an empty
				// root element gives START_DOCUMENT, START_TAG and END_TAG, a count of 3.
				if(XMLlenght <= 4){
					result = 6;
					return result;
				}
				
				// The first progress call switches the dialog to a bar sized by XMLlenght; each
				// event of the second pass then adds one step.
				publishProgress(1, 1);
				
				// GUID here is a local that holds each Record's Id attribute and shadows the
				// activity field; the other three collect the current Record's values, with
				// ValutaCurrency defaulting to "0".
				String TagName = "", GUID = "", ValutaDate = "", ValutaCurrency = "0";

				// All writes of one download share one transaction, marked successful only after
				// the whole reply has been parsed.
				dbHelper.open();
				dbHelper.BeginTransaction();
				
				try {

					int eventType = xpp.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						publishProgress(2, 1);
						switch (eventType) {
						case XmlPullParser.START_TAG:
							TagName = xpp.getName();
							// A Record start tag supplies the Id and Date attributes, whose names
							// are matched case-insensitively.
							if (xpp.getName().equals("Record")) {
								for (int i = 0; i < xpp.getAttributeCount(); i++) {
									if (xpp.getAttributeName(i).equalsIgnoreCase("Id")) {
										GUID = xpp.getAttributeValue(i);
									}
									if (xpp.getAttributeName(i).equalsIgnoreCase("Date")) {
										ValutaDate = xpp.getAttributeValue(i);
									}
								}
							}
							break;

						case XmlPullParser.END_TAG:
							// At the Record end tag the collected values are stored. The date is
							// parsed as dd.MM.yyyy and reduced to the start of that day; a row
							// with the same GUID inside that day's bounds is updated, otherwise a
							// new row is inserted, so downloading a day again replaces its row
							// instead of adding a duplicate.
							if (xpp.getName().equals("Record")) {
								
								try {
									SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
									java.util.Date date = sdf.parse(ValutaDate);

									ContentValues cv = new ContentValues();

									cv.put("GUID", GUID);
									cv.put("date", String.valueOf(DateAdapter.GetBeginningOfTheDate(date.getTime())));
									cv.put("currency", ValutaCurrency);

									// определяем запрос в БД
									Cursor c = dbHelper.query("dynamic_currency", null, "GUID=? and date between ? and ?", new String[]{GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(date.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(date.getTime()))}, null, null, null);

									// ставим позицию курсора на первую строку
									// выборки
									// если в выборке нет строк, вернется false
									if (c.moveToFirst()) {
										dbHelper.update("dynamic_currency", cv, "GUID=? and date between ? and ?", new String[]{GUID, String.valueOf(DateAdapter.GetBeginningOfTheDate(date.getTime())), String.valueOf(DateAdapter.GetEndingOfTheDate(date.getTime()))});
									} else {
										dbHelper.insert("dynamic_currency", null, cv);
									}
									c.close();
								} catch (ParseException e1) {
								}

								// The accumulators are reset so one Record's values cannot carry
								// into the next; a Record with no Value text is stored with "0".
								TagName = "";
								GUID = "";
								ValutaDate = "";
								ValutaCurrency = "0";
							}
							break;

						case XmlPullParser.TEXT:
							// Text is captured while the latest start tag was Value.
							if (TagName.equals("Value")) {
								ValutaCurrency = xpp.getText();
							}
							break;

						default:
							break;
						}
						xpp.next();
						eventType = xpp.getEventType();
					}
					
					// Reached only when the whole reply was walked without an exception.
					dbHelper.SetTransactionSuccessful();
					result = 4;
				} catch (Exception e2) {
					// The finally below ends the transaction, rolled back here, and closes.
					result = 2;
				} finally {
					// The database is closed on every path through the second pass.
					dbHelper.EndTransaction();
					dbHelper.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// закрываем diolog
			pd.dismiss();

			// Each result code maps to one toast; only 4 also rebuilds the plot with the current
			// period and marks the data as changed for onPause.
			switch (result) {
			case 0:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_request_cancel), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_response_from_server_empty), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				RatesDiagramAdapter.GetDynamicRateDiagram(rate_dynamics_diagram, null, GUID, name, char_code, day_count, getApplicationContext());
				rate_dynamics_diagram.redraw();
				dynamic_is_changed = true;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is 1 only on the first call, which leaves indeterminate mode and sets the
			// maximum; values[1] is always 1, one step per call.
			if (values[0] == 1) {
				pd.setIndeterminate(false);
				pd.setMax(XMLlenght);
				pd.setMessage(getResources().getString(R.string.title_updating_rate_dynaimc)+" ("+sdf.format(date_start_long)+ " - " + sdf.format(date_end_long)+")");
			}
			pd.incrementProgressBy(values[1]);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// A refresh of MainActivity is requested only when this screen deleted or downloaded
		// values.
		if(dynamic_is_changed){
			MainActivity.RefreshActivitys(context);
		}
	}
}
