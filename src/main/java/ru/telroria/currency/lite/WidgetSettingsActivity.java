/*
 * Configures one home-screen currency widget: the user picks a currency, a transparency level, a
 * border and optional extra rows, and sees a live preview. onCreate first checks whether the
 * currency reference table has any rows; if it is empty it starts a loading activity and only
 * fills the screen from onActivityResult when that activity returns code 3, otherwise it calls
 * RefreshActivity directly. RefreshActivity builds the spinner from the database and restores this
 * widget's earlier choices from the widget_pref preferences, whose keys all end with the widget
 * id. SetWidget writes the choices back under the same keys, reports RESULT_OK and redraws the
 * widget.
 */
package ru.telroria.currency.lite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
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

public class WidgetSettingsActivity extends Activity {
	/**
	 * Stays INVALID_APPWIDGET_ID until RefreshActivity reads the id from the launching intent;
	 * every preference key is suffixed with it.
	 */
	int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	DatabaseAdapter dbHelper;
	Spinner my_spinner;
	TextView update_time;
	SeekBar my_SeekBar;
	FrameLayout border;
	CheckBox check_box;
	CheckBox check_box2;
	CheckBox check_box3;
	CheckBox check_box4;
	ImageView image_view;
	ImageView image_view2;
	int auto_update_hour;
	int auto_update_minute;
	/**
	 * Transparency as seek bar progress, 0 to 255; the stored preference holds the opposite value,
	 * 255 minus this.
	 */
	int alpha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		if (prefs.getString("app_theme", "black").equals("white")) setTheme(R.style.AppThemeLight);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_settings);
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB) { 
			FrameLayout my_layout=(FrameLayout) findViewById(R.id.FrameLayout2);
			my_layout.setBackgroundResource(R.drawable.background_gb);
		}
		dbHelper=new DatabaseAdapter(this);

		final TextView my_textView = (TextView) findViewById(R.id.textView3);
		my_spinner = (Spinner) findViewById(R.id.spinner1);
		image_view = (ImageView) findViewById(R.id.imageView1);
		image_view2 = (ImageView) findViewById(R.id.imageView2);
		border = (FrameLayout) findViewById(R.id.FrameLayout3);

		my_SeekBar = (SeekBar) findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {	
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Progress is transparency, so the preview background gets alpha 255 minus
					// progress: 0 gives a fully opaque black preview, 255 a fully clear one.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						float progress_in_percent;
						// The product is divided as integers before the float is assigned, for
						// example progress 128 gives 12800 / 255 = 50, shown as 50.
						progress_in_percent=progress*100/255;
						my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+(new BigDecimal (progress_in_percent)).setScale(0, BigDecimal.ROUND_CEILING));
						// Kept in the field so SetWidget can save it without reading the seek bar
						// again.
						alpha=progress;
						image_view.setBackgroundColor(Color.argb(255-progress, 0, 0, 0));
						image_view2.setBackgroundColor(Color.argb(255-progress, 0, 0, 0));
					}
				});	  

		// Only the row count is needed here, to decide whether the reference table has to be
		// loaded before the spinner can be filled.
		dbHelper.open();
		Cursor c = dbHelper.query("ref_currency", null, null, null, null, null, null);
		int records_col=c.getCount();
		c.close();
		dbHelper.close();  
		if (records_col==0){
			// The request code 1 is not checked later; onActivityResult branches on the result
			// code alone.
			Intent intent = new Intent("ru.telroria.currency.lite.task");
			intent.putExtra("sel_date", "30.04.2013");
			intent.putExtra("first_start", true);
			startActivityForResult(intent, 1);
		} else RefreshActivity();
	}

	protected void RefreshActivity(){
		Configuration conf = getResources().getConfiguration();
		Locale cur = conf.locale;   
		String col_name = "eng_name";
		// Russian locales read the name column, any other locale reads eng_name; both are aliased
		// to name so the rest of the method works either way.
		if (cur.toString().contains("ru_RU")){
			col_name = "name";
		}
		dbHelper.open();
		dbHelper.BeginTransaction();
		// The inner join keeps only currencies that have a row in date_currency, so a currency
		// without a stored rate drops out of this first query.
		String sqlQuery="select " +
				"			RC.GUID as GUID, " +
				"			RC." + col_name + " as name, " +
				"			RC.char_code as char_code, " +
				"			RC.num_code as num_code, " +
				"			RC.nominal as nominal, " +
				"			DC.currency as currency" +
				"		  from ref_currency as RC " +
				"			inner join date_currency as DC on RC.GUID=DC.GUID order by name";
		Cursor c = dbHelper.RawQuery(sqlQuery, null);
		int records_col=c.getCount();
		// Если котировок нет, загружаем валюты без котировки
		if (records_col==0) {
			c.close();
			sqlQuery="select " +
					"			RC.GUID as GUID, " +
					"			RC." + col_name + " as name, " +
					"			RC.char_code as char_code, " +
					"			RC.num_code as num_code, " +
					"			RC.nominal as nominal " +
					"		  from ref_currency as RC order by name";
			c = dbHelper.RawQuery(sqlQuery, null);
		}
		// Counted again because c may now be the fallback cursor from the second query.
		records_col=c.getCount();
		String[] GUIDs=new String [records_col];
		String[] char_codes=new String [records_col];
		String[] nominals=new String [records_col];
		String[] names=new String [records_col];

		// With no rows moveToFirst fails, the arrays stay empty and the spinner gets an empty
		// list.
		if (c.moveToFirst()) {
			int GUIDColIndex=c.getColumnIndex("GUID");
			int char_codeColIndex=c.getColumnIndex("char_code");
			int nominalColIndex=c.getColumnIndex("nominal");
			int nameColIndex=c.getColumnIndex("name");
			int i=0;
			do {
				GUIDs[i]=c.getString(GUIDColIndex).toString();
				char_codes[i]=c.getString(char_codeColIndex).toString();
				nominals[i]=c.getString(nominalColIndex).toString();
				names[i]=c.getString(nameColIndex).toString();
				i++;
			} while (c.moveToNext());
		}
		c.close();
		dbHelper.SetTransactionSuccessful();
		dbHelper.EndTransaction();
		dbHelper.close();
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(GUIDs.length);
		for (int i=0;i<GUIDs.length;i++) { 
			Map<String, Object> m;
			m = new HashMap<String, Object>();
			m.put("GUID", GUIDs[i]);
			m.put("char_code", char_codes[i]);
			m.put("nominal", nominals[i]);
			m.put("name", names[i]);
			// The label puts the nominal before the name, for example nominal 100 and name X show
			// as "100 X".
			m.put("name_shown", nominals[i] + " " + names[i]);
			m.put("image", MainActivity.GetFlag(char_codes[i],this));
			data.add(m);
		}

		String[] from = { "name_shown", "image"};
		int[] to = { R.id.textListView1, R.id.Image1};

		int ResourseLayout = R.layout.dropdown_item;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) ResourseLayout = R.layout.dropdown_item_gb;
		
		// Only name_shown and image are bound to views; GUID, char_code, nominal and name ride
		// along in each map for SetWidget to read.
		SimpleAdapter sAdapter = new SimpleAdapter(this, data,ResourseLayout, 
				from, to);

		sAdapter.setDropDownViewResource(ResourseLayout);
		my_spinner.setAdapter(sAdapter);
		my_spinner.setPrompt(getResources().getString(R.string.widget_settings_select_currency));
		my_spinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Bundle extras = getIntent().getExtras();
		// The widget host passes the id as an extra; without a valid id the activity is finished.
		if (extras!=null) widgetID=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetID==AppWidgetManager.INVALID_APPWIDGET_ID) finish();

		SharedPreferences sp=getSharedPreferences("widget_pref", MODE_PRIVATE);
		// The stored value is opacity with default 255, so a new widget starts at 0 transparency;
		// a stored 200 gives progress 55, shown as 21.
		alpha=255-sp.getInt("alpha"+widgetID, 255);
		// The saved position is an index into the list sorted by name, so it selects the same
		// currency only while the list keeps the same rows and order.
		int position=sp.getInt("position"+widgetID, 0);
		my_spinner.setSelection(position);
		// setProgress fires onProgressChanged, which updates the label and both preview
		// backgrounds to the restored value.
		my_SeekBar.setProgress(alpha);
		Boolean show_border=sp.getBoolean("show_border"+widgetID, false);
		check_box=(CheckBox) findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		// INVISIBLE rather than GONE keeps the border's space in the layout whether shown or not.
		if (show_border) border.setVisibility(View.VISIBLE);
		else border.setVisibility(View.INVISIBLE);
		check_box2=(CheckBox) findViewById(R.id.checkBox2);
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(this);
		// The per-widget dynamic option is offered only when the global daily_dynamic preference
		// is on; its saved state is read only then.
		if (!sp_default.getBoolean("daily_dynamic", false)) check_box2.setVisibility(View.GONE);
		else {
			check_box2.setVisibility(View.VISIBLE);
			check_box2.setChecked(sp.getBoolean("show_dynamic"+widgetID, false));
		}
		// The two preview images are alternatives: image_view2 is shown when dynamics are on,
		// image_view otherwise, and the listener below keeps the same rule.
		if (check_box2.isChecked()) {
			image_view.setVisibility(View.GONE);
			image_view2.setVisibility(View.VISIBLE);
		}
		else {
			image_view.setVisibility(View.VISIBLE);
			image_view2.setVisibility(View.GONE);
		}
		check_box3=(CheckBox) findViewById(R.id.checkBox3);
		// The tomorrow option follows the global tomorrow_rate preference the same way as the
		// dynamic option above.
		if (sp_default.getBoolean("tomorrow_rate", false)){
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate"+widgetID, false));
		} else check_box3.setVisibility(View.GONE);
		check_box4=(CheckBox) findViewById(R.id.checkBox4);
		
		// The today option depends on the tomorrow option and is visible only while that box is
		// checked.
		if (check_box3.isChecked()) check_box4.setVisibility(View.VISIBLE);
		else check_box4.setVisibility(View.GONE);

		if (sp_default.getBoolean("tomorrow_rate", false)){
			check_box4.setChecked(sp.getBoolean("today_rate"+widgetID, false));
		}

		resultValue=new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Canceled is set before any user action, so leaving the screen without pressing the
		// button reports a cancel for this widget. Only SetWidget switches the result to OK.
		setResult(RESULT_CANCELED, resultValue);
		Button my_button=(Button) findViewById(R.id.button1);
		my_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetWidget();

			}
		});
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) border.setVisibility(View.VISIBLE);
				else border.setVisibility(View.INVISIBLE);
			}
		});
		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked){
					image_view.setVisibility(View.GONE);
					image_view2.setVisibility(View.VISIBLE);
				} else {
					image_view.setVisibility(View.VISIBLE);
					image_view2.setVisibility(View.GONE);
				}
			}
		});
		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					check_box4.setVisibility(View.VISIBLE);
				else check_box4.setVisibility(View.GONE);
			}
		});
	}

	protected void SetWidget() {
		// The selected item is one of the HashMaps built in RefreshActivity, so all four keys are
		// present.
		String GUID=((Map<String, Object>) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code=((Map<String, Object>) my_spinner.getSelectedItem()).get("char_code").toString();
		String nominal=((Map<String, Object>) my_spinner.getSelectedItem()).get("nominal").toString();
		String name=((Map<String, Object>) my_spinner.getSelectedItem()).get("name").toString();
		SharedPreferences sp=getSharedPreferences("widget_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("GUID"+widgetID, GUID);
		editor.putString("nominal"+widgetID, nominal);
		editor.putString("char_code"+widgetID, char_code);
		editor.putString("name"+widgetID, name);
		// Saved as opacity, the inverse of the read in RefreshActivity, so opening the screen
		// again restores the same slider position.
		editor.putInt("alpha"+widgetID, 255-alpha);
		editor.putInt("position"+widgetID, my_spinner.getSelectedItemPosition());
		editor.putBoolean("show_border"+widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic"+widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate"+widgetID, check_box3.isChecked());
		editor.putBoolean("today_rate"+widgetID, check_box4.isChecked());
		// commit writes synchronously, so the values are already stored when UpdateWidget reads
		// them from the same preferences.
		editor.commit();

		// Replaces the canceled result set in RefreshActivity, telling the host the widget is
		// configured.
		setResult(RESULT_OK, resultValue);
		UpdateWidget(sp);
		finish();       	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The codes come from the loading activity started in onCreate; only code 3 goes on to
		// fill the screen, every other result finishes without configuring the widget.
		switch (resultCode){
		case RESULT_CANCELED:
			Toast.makeText(this, "Запрос отменен", Toast.LENGTH_SHORT).show();
			finish();
			break;    		
		case 1:
			Toast.makeText(this, "Нет отета от сервера", Toast.LENGTH_SHORT).show();
			finish();
			break;    		
		case 2:
			Toast.makeText(this, "Ошибка разбора ответа", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 3:
			Toast.makeText(this, "Справочник валют инициализирован", Toast.LENGTH_SHORT).show();
			// The reference table is now filled, so the spinner and saved settings can be loaded
			// the same way as when data already existed.
			RefreshActivity();
			break;    		
		case 6:
			Toast.makeText(this, "Обновление справочника валют отменено", Toast.LENGTH_SHORT).show();
			finish();
			break;

		default:
			// Covers RESULT_OK and any code not listed, which also end the activity.
			finish();
		break;
		}
	}

	public void UpdateWidget(SharedPreferences sp){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Redraws this single widget at once from the preferences just written, passing widgetID.
		CurrencyWidget.updateWidget(this, appWidgetManager, sp, widgetID);       
	}

	/**
	 * Returns true without inflating any items, so no menu entries appear.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Reports every selection as handled without acting on it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
