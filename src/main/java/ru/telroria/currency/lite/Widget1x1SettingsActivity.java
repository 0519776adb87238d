/*
 * Configures one 1x1 currency home-screen widget: it lists currencies from the local database in a
 * spinner, lets the user set transparency, border and rate-display options, and saves them under
 * keys suffixed with the widget id in the "widget_pref" preferences. onCreate applies the theme,
 * wires the seek bar and checks whether the currency table has rows. If it is empty, a loader
 * activity is started and onActivityResult calls RefreshActivity only after a successful load.
 * RefreshActivity fills the spinner and restores saved settings. SetWidget writes the settings and
 * refreshes the widget.
 */
package ru.telroria.currency.lite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Widget1x1SettingsActivity extends Activity {

	DatabaseAdapter dbHelper;
	Spinner my_spinner;
	SeekBar my_SeekBar;
	FrameLayout border;
	/**
	 * Starts invalid and is replaced in RefreshActivity by the id from the launching intent. Every
	 * preference key read or written here ends with this id, so each widget instance keeps
	 * separate settings.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	/**
	 * alpha holds the seek bar value, meaning transparency from 0 to 255, while the stored "alpha"
	 * preference holds opacity (255 minus this value).
	 */
	int alpha, auto_update_hour, auto_update_minute;
	CheckBox check_box, check_box2, check_box3;
	CheckBox check_box4;
	ImageView image_view, image_view2;
	TextView update_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// The theme is chosen before super.onCreate and setContentView so the inflated layout
		// already uses the light style when "app_theme" is "white".
		SharedPreferences sharedPref_theme = PreferenceManager.getDefaultSharedPreferences(this);
		String App_Theme = sharedPref_theme.getString("app_theme", "black");
		if (App_Theme.equals("white")) {
			this.setTheme(R.style.AppThemeLight);
		}
				
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget1x1_settings);
		if (android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.HONEYCOMB) {
			FrameLayout f_layout = (FrameLayout) findViewById(R.id.FrameLayout2);
			f_layout.setBackgroundResource(R.drawable.background_gb);			
		}
		dbHelper = new DatabaseAdapter(this);
		final TextView my_textView = (TextView) findViewById(R.id.textView3);
		my_spinner = (Spinner) findViewById(R.id.spinner1);
		image_view = (ImageView) findViewById(R.id.imageView1);
		image_view2 = (ImageView) findViewById(R.id.imageView2);
		border = (FrameLayout) findViewById(R.id.FrameLayout3);
		
		my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);		
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float progress_in_percent;
				// The division runs on ints before widening to float, so the percentage is already
				// whole. For example, progress 128 gives 12800/255 = 50, and CEILING leaves 50
				// unchanged.
				progress_in_percent=(progress*100)/255;
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+new BigDecimal(progress_in_percent).setScale(0, java.math.RoundingMode.CEILING));				
				alpha=progress;
				// Both preview images get opacity 255 minus progress, so progress 0 shows opaque
				// black and 255 shows fully transparent.
				image_view.setBackgroundColor(Color.argb(255-progress, 0, 0, 0));
				image_view2.setBackgroundColor(Color.argb(255-progress, 0, 0, 0));
				}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		
		int records_col;
		dbHelper.open();		
		// Only the row count is used, to tell whether the currency reference table has been filled
		// yet.
		Cursor c = dbHelper.query("ref_currency", null, null, null, null, null, null);
		records_col=c.getCount();
		c.close();
		dbHelper.close();
		
		// An empty table means no currencies exist to choose from, so the loader activity is
		// started by action name with request code 1. The spinner is built later in
		// onActivityResult rather than here.
		if (records_col==0) {
			Intent intent = new Intent("ru.telroria.currency.lite.task");
			intent.putExtra("sel_date", "30.04.2013");	
			intent.putExtra("first_start", true);
			startActivityForResult(intent, 1);
		}
		else {
			RefreshActivity();
		}
	}
	
	protected void RefreshActivity() {	
		Configuration sysConfig = this.getResources().getConfiguration();
		Locale curLocale = sysConfig.locale;
		String col_name="eng_name";
		// Russian locales read the "name" column and others read "eng_name". Both are aliased to
		// "name" in the SQL, so the code after the query does not depend on the locale.
		if (curLocale.toString().contains("ru_RU")) 
			{col_name="name";}
		
		dbHelper.open();
		dbHelper.BeginTransaction();
		
		// The inner join keeps only currencies that have a row in date_currency, i.e. those with a
		// stored rate.
		String strSQL="select " +
			"			RC.GUID as GUID, " +
			"			RC."+col_name+" as name, " +
			"			RC.char_code as char_code, " +
			"			RC.num_code as num_code, " +
			"			RC.nominal as nominal, " +
			"			DC.currency as currency" +
			"		  from ref_currency as RC " +
			"			inner join date_currency as DC on RC.GUID=DC.GUID order by name" ;
		
		Cursor c = dbHelper.RawQuery(strSQL, null);
		int records_col=c.getCount();
		// Falls back to every reference currency so the spinner is not empty before any rates
		// exist. The first cursor is closed before it is replaced.
		if (records_col==0) {
			//если курсов валют не найдено, выбираем все валюты, независимо есть ли у них уже курс
			strSQL="select " +
					"			RC.GUID as GUID, " +
					"			RC."+col_name+" as name, " +
					"			RC.char_code as char_code, " +
					"			RC.num_code as num_code, " +
					"			RC.nominal as nominal " +
					"		  from ref_currency as RC order by name" ;
			
			c.close();
			c = dbHelper.RawQuery(strSQL, null);			
		}
			
		records_col=c.getCount(); 
		// The four arrays are sized from the final cursor and filled in query order, so index i
		// refers to the same currency in each and later equals the spinner position.
		String[] GUIDs = new String[records_col];
		String[] char_codes = new String[records_col];
		String[] nominals = new String[records_col];
		String[] names = new String[records_col];
		
		if (c.moveToFirst()) {		      
			int GUIDColIndex = c.getColumnIndex("GUID");
			int char_codeColIndex = c.getColumnIndex("char_code");
			int nominalColIndex = c.getColumnIndex("nominal");
			int nameColIndex = c.getColumnIndex("name");

			int i=0;
			do {
			  // Each of these columns must be non-null, because toString is called on the returned
			  // value.
			  GUIDs[i] = c.getString(GUIDColIndex).toString();
			  char_codes[i] = c.getString(char_codeColIndex).toString();
			  nominals[i] = c.getString(nominalColIndex).toString();
			  names[i] = c.getString(nameColIndex).toString();
			  
			  i++;
			} while (c.moveToNext());
		}
		c.close();
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();
		dbHelper.close();

		// подготовка данных для адаптера		
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(GUIDs.length);
		Map<String, Object> m;
		// Each map is one spinner row. "name_shown" joins nominal and name, e.g. "100" and a name
		// N give "100 N", and the flag image is looked up by char code.
		for (int i = 0; i < GUIDs.length; i++) {
		  m = new HashMap<String, Object>();
		  m.put("GUID", GUIDs[i]);
		  m.put("char_code", char_codes[i]);
		  m.put("nominal", nominals[i]);
		  m.put("name", names[i]);
		  m.put("name_shown", nominals[i]+" "+names[i]);
		  m.put("image", MainActivity.GetFlag(char_codes[i], this));
		  data.add(m);
		}

		// массив имен атрибутов, из которых берутся данные
		String[] from = { "name_shown","image"};
		// массив ID View-компонентов, в которые будут вставлять данные
		int[] to = { R.id.textListView1, R.id.Image1};

		//обычный вид списка
		int ResourseLayout = R.layout.dropdown_item; 
		 
		// Devices below Honeycomb use the _gb item layout for both the closed spinner and its
		// drop-down.
		if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {
			ResourseLayout = R.layout.dropdown_item_gb; 
		}
		 
		// создаем адаптер
		SimpleAdapter sAdapter = new SimpleAdapter(this, data, ResourseLayout,
		  from, to);
		sAdapter.setDropDownViewResource(ResourseLayout);
		my_spinner.setAdapter(sAdapter);
		my_spinner.setPrompt(getResources().getString(R.string.widget_settings_select_currency));		
		// The listener does nothing. The selected row is read only when SetWidget runs.
		my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {			
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
				
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}		
		// finish only schedules closing, so the rest of this method still runs with the invalid
		// id.
		if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		
		SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		// The saved opacity is turned back into transparency. The default 255 gives alpha 0, which
		// is no transparency. When setProgress changes the bar, it runs the seek-bar listener,
		// which updates the label and previews.
		alpha=255-sp.getInt("alpha"+widgetID, 255);
		// The saved position is an index into the current ordered list, so it matches the same
		// currency only if the list order has not changed since saving.
		int position = sp.getInt("position"+widgetID, 0);
		my_spinner.setSelection(position);
		my_SeekBar.setProgress(alpha);	
		
		Boolean show_border = sp.getBoolean("show_border"+widgetID, false);		
		check_box = (CheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if (show_border) {
			border.setVisibility(View.VISIBLE);
		}
		else {
			border.setVisibility(View.INVISIBLE);
		}
		
		check_box2 = (CheckBox) findViewById(R.id.checkBox2);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The dynamic option appears only when the global "daily_dynamic" preference is on.
		// Otherwise its saved per-widget state is not loaded.
		if (sharedPref.getBoolean("daily_dynamic", false)==false) {
			check_box2.setVisibility(View.GONE);
		}
		else {
			check_box2.setVisibility(View.VISIBLE);
			check_box2.setChecked(sp.getBoolean("show_dynamic"+widgetID, false));
		}
		
		// The change listeners are attached only at the end of this method, so restoring checked
		// states fires none of them. The previews and check_box4 visibility are synced by hand
		// here.
		if (check_box2.isChecked()) {
			image_view.setVisibility(View.GONE);
			image_view2.setVisibility(View.VISIBLE);
		}
		else {
			image_view.setVisibility(View.VISIBLE);
			image_view2.setVisibility(View.GONE);
		}
		
		check_box3 = (CheckBox) findViewById(R.id.checkBox3);
		if (sharedPref.getBoolean("tomorrow_rate", false)==true) {
			check_box3.setVisibility(CheckBox.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate"+widgetID, false));			
		}
		else {
			check_box3.setVisibility(CheckBox.GONE);			
		}
		
		check_box4 = (CheckBox) findViewById(R.id.checkBox4);
		if (check_box3.isChecked()) {
			check_box4.setVisibility(View.VISIBLE);
		}
		else {
			check_box4.setVisibility(View.GONE);			
		}
		
		// today_rate is restored only when the global tomorrow_rate preference is on, the same
		// condition that shows check_box3.
		if (sharedPref.getBoolean("tomorrow_rate", false)==true) {
			check_box4.setChecked(sp.getBoolean("today_rate"+widgetID, false));
		}
		
		resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// A cancelled result is set first, so leaving the screen without pressing the button tells
		// the widget host the setup was not completed.
		setResult(RESULT_CANCELED, resultValue);
		
		Button my_button = (Button) findViewById(R.id.button1);
		my_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetWidget();
			}
			});
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				if (isChecked) {
					border.setVisibility(View.VISIBLE);
				}
				else {
					border.setVisibility(View.INVISIBLE);					
				}
			}
			});
		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				if (isChecked) {
					image_view.setVisibility(View.GONE);
					image_view2.setVisibility(View.VISIBLE);
				}
				else {
					image_view.setVisibility(View.VISIBLE);
					image_view2.setVisibility(View.GONE);					
				}
			}
			});
		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				// Hiding check_box4 leaves its checked state unchanged, and SetWidget still saves
				// that state.
				if (isChecked) {
					check_box4.setVisibility(View.VISIBLE);
				}
				else {
					check_box4.setVisibility(View.GONE);					
				}
			}
			});
	}
	
	protected void SetWidget() {
		
		// The selected item is the HashMap built in RefreshActivity. A selection must exist,
		// because getSelectedItem yields nothing for an empty list.
		String GUID = ((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code = ((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString();
		String nominal = ((Map<String, Object>) my_spinner.getSelectedItem()).get("nominal").toString();
		String name = ((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString();
		
		SharedPreferences sp = getSharedPreferences("widget_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("GUID"+widgetID, GUID);
		editor.putString("nominal"+widgetID, nominal);
		editor.putString("char_code"+widgetID, char_code);
		editor.putString("name"+widgetID, name);
		// Transparency is converted back to opacity. For example, alpha 64 is stored as 191, and
		// RefreshActivity reverses this on the next open.
		editor.putInt("alpha"+widgetID, 255-alpha);		
		editor.putInt("position"+widgetID, my_spinner.getSelectedItemPosition());		
		editor.putBoolean("show_border"+widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic"+widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate"+widgetID, check_box3.isChecked());
		editor.putBoolean("today_rate"+widgetID, check_box4.isChecked());
		// commit writes synchronously, so UpdateWidget below reads the new values from the same
		// preferences.
		editor.commit();
		setResult(RESULT_OK, resultValue);
		UpdateWidget(sp);		
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// The branch is chosen by resultCode, not requestCode, using codes returned by the loader
		// activity. Only code 3 continues to build the screen. Cancel (0), 1, 2, 6 and any other
		// value finish the activity, and some of those first show a short message.
		switch (resultCode) {
		case RESULT_CANCELED: {
			Toast.makeText(this, "Запрос отменен", Toast.LENGTH_SHORT).show();			
			finish();
			break;
		}
		case 1: {
			Toast.makeText(this, "Нет отета от сервера", Toast.LENGTH_SHORT).show();			
			finish();
			break;
		}
		case 2: {
			Toast.makeText(this, "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();			
			finish();
			break;
		}
		case 3: {
			Toast.makeText(this, "Справочник валют инициализирован", Toast.LENGTH_SHORT).show();
			RefreshActivity();
			break;
		}
		case 6: {
			Toast.makeText(this, "Обновление справочника валют отменено", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
		default: {
			finish();
			break;
		}
		}
	}
	
	/**
	 * Redraws only this widget id, passing the preferences just committed to
	 * CurrencyWidget1x1.updateWidget.
	 */
	public void UpdateWidget(SharedPreferences sp) {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	    CurrencyWidget1x1.updateWidget(this, appWidgetManager, sp, widgetID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated. Returning true still lets the options menu be shown, and the next
		// method consumes every item without acting.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
