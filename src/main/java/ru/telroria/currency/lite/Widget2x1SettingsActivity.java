/*
 * Configures a two-currency home-screen widget. onCreate applies the theme, wires the transparency
 * slider and counts ref_currency rows. If there are none it starts the task activity and waits for
 * onActivityResult; otherwise it calls RefreshActivity directly. RefreshActivity fills both
 * spinners from one adapter and restores this widget's saved choices from the widget_pref
 * preferences, where every key is a name with the widget ID appended. SetWidget writes the choices
 * back under the same keys, returns RESULT_OK, asks CurrencyWidget2x1 to redraw and closes, and
 * the slider listener and SetWidget share the alpha field.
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

public class Widget2x1SettingsActivity extends Activity{
	
	/**
	 * Stays invalid until RefreshActivity reads it from the launching intent, and every per-widget
	 * preference key appends it, so it must be set before any read or write.
	 */
	int widgetID=AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	DatabaseAdapter dbHelper;
	FrameLayout border;
	SeekBar my_SeekBar;
	Spinner my_spinner;
	Spinner my_spinner2;
	TextView update_time;
	CheckBox check_box;
	CheckBox check_box2;
	CheckBox check_box3;
	CheckBox check_box4;
	ImageView image_view;
	ImageView image_view2;
	/**
	 * Holds the slider progress, which is the inverse of the opacity kept in preferences (stored
	 * value = 255 - alpha).
	 */
	int alpha;
	int auto_update_hour;
	int auto_update_minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be applied before super.onCreate and setContentView, otherwise the layout
		// inflates with the default theme.
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
		String theme_pref=sp.getString("app_theme", "black");		
        if (theme_pref.equals("white")){
        	setTheme(R.style.AppThemeLight);
        }
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget2x1_settings);
		
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){
			FrameLayout frame_layout = (FrameLayout) findViewById(R.id.FrameLayout2);
			frame_layout.setBackgroundResource(R.drawable.background_gb);			
		}
		
		dbHelper=new DatabaseAdapter(this);	
		final TextView my_textView=(TextView)findViewById(R.id.textView3);
		my_spinner=(Spinner)findViewById(R.id.spinner1);
		my_spinner2=(Spinner)findViewById(R.id.spinner2);
					
		image_view=(ImageView)findViewById(R.id.imageView1);
		image_view2=(ImageView)findViewById(R.id.imageView2);
		border=(FrameLayout)findViewById(R.id.FrameLayout3);
		
		my_SeekBar=(SeekBar)findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The product is computed in integers before it becomes a float, e.g. progress 128
				// gives 12800/255 = 50, shown as 50.
				float progress_in_percent=progress*100/255;
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+new BigDecimal(progress_in_percent).setScale(0,BigDecimal.ROUND_CEILING));
				alpha=progress;
				// Preview opacity runs opposite to the slider: progress 0 paints opaque black
				// (alpha 255), progress 255 paints fully transparent.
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
		
		// Only the row count is needed here, to tell whether the currency reference has been
		// loaded.
		dbHelper.open();
		String tableName="ref_currency";
		Cursor c=dbHelper.query(tableName, null, null, null, null, null, null);
		int records_col=c.getCount();
		c.close();
		dbHelper.close();
		// With an empty reference the screen is not built yet; the flow resumes in
		// onActivityResult, which calls RefreshActivity only on result code 3.
		if (records_col==0){
			final Intent intent = new Intent("ru.telroria.currency.lite.task");
			intent.putExtra("sel_date","30.04.2013");
		    intent.putExtra("first_start",true);
			startActivityForResult(intent,1);
		} else {
			RefreshActivity();
		}
		
	}
	
	protected void RefreshActivity(){
		
		Configuration sysConfig = getResources().getConfiguration();
    	Locale curLocale=sysConfig.locale;
		String col_name="eng_name";
		// Any locale string containing ru_RU picks the name column, others get eng_name; the
		// chosen name is put directly into both queries below.
		if (curLocale.toString().contains("ru_RU")){
    		col_name="name";
    	}
		
		dbHelper.open();
		dbHelper.BeginTransaction();
		// The inner join keeps only currencies that have a date_currency row, and ordering by name
		// fixes the positions that saved spinner indices refer to.
		String sqlQuery="select " +	
			" RC.GUID as GUID, " +
			" RC."+col_name+" as name, " +
			" RC.char_code as char_code, " +
			" RC.num_code as num_code, " +
			" RC.nominal as nominal, " +	
			" DC.currency as currency" +		
		  " from ref_currency as RC " + 			 
			" inner join date_currency as DC on RC.GUID=DC.GUID" +
			" order by name";
		Cursor c=dbHelper.RawQuery(sqlQuery, null);
		int records_col=c.getCount();
		// When the join yields nothing the query is rebuilt without date_currency, so the spinners
		// still list the whole reference.
		if (records_col==0){
			sqlQuery="select " + //Если курсов не оказалось, берём только справочник валют
			" RC.GUID as GUID, " +
			" RC."+col_name+" as name, " +
			" RC.char_code as char_code, " +
			" RC.num_code as num_code, " +
			" RC.nominal as nominal " +			
		  " from ref_currency as RC " + 			 
			" order by name";
			c.close();
			c=dbHelper.RawQuery(sqlQuery, null);					
		}
		// Counted again because c may now be the fallback cursor with a different row count.
		records_col=c.getCount();
		String[] GUIDs=new String[records_col];
		String[] char_codes=new String[records_col];
		String[] nominals=new String[records_col];
		String[] names=new String[records_col];
		
		// On an empty cursor moveToFirst is false, the arrays stay zero-length and both spinners
		// end up empty.
		if (c.moveToFirst()){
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
		
		// Only name_shown and image are bound to views; GUID, char_code, nominal and name ride
		// along in each map so SetWidget can read them from the selected item.
		ArrayList<Map<String,Object>> data=new ArrayList<Map<String,Object>>(GUIDs.length);
		Map<String,Object> m;
		for (int i=0;i<GUIDs.length;i++){
			m=new HashMap<String,Object>();
			m.put("GUID",GUIDs[i]);
			m.put("char_code",char_codes[i]);
			m.put("nominal", nominals[i]);
			m.put("name",names[i]);
			// The label puts the nominal before the name, e.g. nominal 100 with name N shows as
			// 100 N.
			m.put("name_shown", nominals[i]+" "+names[i]);
			m.put("image", MainActivity.GetFlag(char_codes[i], this));
			data.add(m);
		}
		
		String[] from={"name_shown","image"};
		int[] to={R.id.textListView1,R.id.Image1};
		
		// The same layout serves the closed spinner and its dropdown, with a separate variant
		// below Honeycomb.
		int ResourseLayout=R.layout.dropdown_item;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			ResourseLayout=R.layout.dropdown_item_gb;			
		}
		SimpleAdapter sAdapter=new SimpleAdapter(this,data,ResourseLayout,from,to);
		
		sAdapter.setDropDownViewResource(ResourseLayout);
		my_spinner.setAdapter(sAdapter);
		my_spinner.setPrompt(getResources().getString(R.string.widget_settings_select_currency));
		my_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		// Both spinners share one adapter, so a position means the same currency in either
		// spinner.
		my_spinner2.setAdapter(sAdapter);
		my_spinner2.setPrompt(getResources().getString(R.string.widget_settings_select_currency));
		my_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		Bundle extras=getIntent().getExtras();
		if (extras!=null){
			widgetID=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish only schedules closing; the rest of this method still runs with the invalid ID.
		if (widgetID==AppWidgetManager.INVALID_APPWIDGET_ID){
			finish();
		}
		SharedPreferences sp=getSharedPreferences("widget_pref",MODE_PRIVATE);
		// A widget with no saved value reads 255 (opaque), which maps to slider progress 0.
		alpha=255-sp.getInt("alpha"+widgetID, 255);
		// Positions are indices into the name-ordered list. The GUID is saved separately by
		// SetWidget.
		int position=sp.getInt("position"+widgetID, 0);
		my_spinner.setSelection(position);		
		
		int position_two=sp.getInt("position_two"+widgetID, 0);
		my_spinner2.setSelection(position_two);		
		
		// Setting progress goes through the slider listener, which also refreshes the percentage
		// label and both previews.
		my_SeekBar.setProgress(alpha);
		
		Boolean show_border=sp.getBoolean("show_border"+widgetID, false);
		check_box=(CheckBox)findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if (show_border){
			border.setVisibility(View.VISIBLE);			
		} else {
			border.setVisibility(View.INVISIBLE);
		}
		
		
		check_box2=(CheckBox)findViewById(R.id.checkBox2);
		SharedPreferences sp_default=PreferenceManager.getDefaultSharedPreferences(this);
		// checkBox2 is hidden and its state is not restored from preferences, so which preview
		// image shows below follows the layout's initial checked state.
		check_box2.setVisibility(View.GONE);
		if (check_box2.isChecked()){
			image_view.setVisibility(View.GONE);			
			image_view2.setVisibility(View.VISIBLE);
		} else {
			image_view.setVisibility(View.VISIBLE);
			image_view2.setVisibility(View.GONE);
		}		
		
		check_box3=(CheckBox)findViewById(R.id.checkBox3);
		// The app-wide tomorrow_rate preference decides whether checkBox3 is offered at all; the
		// per-widget value is restored only when it is shown.
		if (sp_default.getBoolean("tomorrow_rate",false)){
			check_box3.setVisibility(View.VISIBLE);
			check_box3.setChecked(sp.getBoolean("tomorrow_rate"+widgetID, false));
		} else {
			check_box3.setVisibility(View.GONE);
		}
		
		check_box4=(CheckBox)findViewById(R.id.checkBox4);
		// checkBox4 is shown only while checkBox3 is checked; the checkBox3 listener below keeps
		// this in step after startup.
		if (check_box3.isChecked()){
			check_box4.setVisibility(View.VISIBLE);
		} else {
			check_box4.setVisibility(View.GONE);
		}		
		
		if (sp_default.getBoolean("tomorrow_rate",false)){
			check_box4.setChecked(sp.getBoolean("today_rate"+widgetID, false));
		}
		
		// resultValue carries the widget ID back to the widget host and is reused by SetWidget for
		// the OK result.
		resultValue=new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The result stays CANCELED until SetWidget runs, so leaving the screen any other way
		// tells the widget host the setup was cancelled.
		setResult(RESULT_CANCELED,resultValue);			
		
		Button my_button=(Button)findViewById(R.id.button1);
		my_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWidget();
			}			
		});
		
		// Listeners are attached after the restored values are set, so the initial states above
		// are applied by direct visibility calls rather than through these handlers.
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked){
					border.setVisibility(View.VISIBLE);
				} else {
					border.setVisibility(View.INVISIBLE);
				}
			}			
		});
		
		check_box2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked){
					image_view.setVisibility(View.GONE);
					image_view2.setVisibility(View.VISIBLE);
				} else {
					image_view.setVisibility(View.VISIBLE);
					image_view2.setVisibility(View.GONE);
				}
			}			
		});
		
		check_box3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked){
					check_box4.setVisibility(View.VISIBLE);
				} else {
					check_box4.setVisibility(View.GONE);
				}
			}			
		});
		
	}
	
	
	protected void SetWidget(){
		
		// Each selected item is the HashMap built in RefreshActivity, so both spinners must hold a
		// selection before this runs.
		String GUID=((Map<String,Object>) my_spinner.getSelectedItem()).get("GUID").toString();
		String char_code=((Map<String,Object>) my_spinner.getSelectedItem()).get("char_code").toString();
		String nominal=((Map<String,Object>) my_spinner.getSelectedItem()).get("nominal").toString();
		String name=((Map<String,Object>) my_spinner.getSelectedItem()).get("name").toString();
		
		String GUID_two=((Map<String,Object>) my_spinner2.getSelectedItem()).get("GUID").toString();
		String char_code_two=((Map<String,Object>) my_spinner2.getSelectedItem()).get("char_code").toString();
		String nominal_two=((Map<String,Object>) my_spinner2.getSelectedItem()).get("nominal").toString();
		String name_two=((Map<String,Object>) my_spinner2.getSelectedItem()).get("name").toString();		
		
		SharedPreferences sp=getSharedPreferences("widget_pref",MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		editor.putString("GUID"+widgetID, GUID);
		editor.putString("nominal"+widgetID, nominal);
		editor.putString("char_code"+widgetID, char_code);
		editor.putString("name"+widgetID, name);
		// The index is saved next to the GUID so RefreshActivity can reselect the same row, which
		// holds only while the name-ordered list is unchanged.
		editor.putInt("position"+widgetID, my_spinner.getSelectedItemPosition());

		editor.putString("GUID_two"+widgetID, GUID_two);
		editor.putString("nominal_two"+widgetID, nominal_two);
		editor.putString("char_code_two"+widgetID, char_code_two);
		editor.putString("name_two"+widgetID, name_two);
		editor.putInt("position_two"+widgetID, my_spinner2.getSelectedItemPosition());
		
		// Converted back to opacity, e.g. slider progress 64 is stored as 191.
		editor.putInt("alpha"+widgetID, 255-alpha);
		editor.putBoolean("show_border"+widgetID, check_box.isChecked());
		editor.putBoolean("show_dynamic"+widgetID, check_box2.isChecked());
		editor.putBoolean("tomorrow_rate"+widgetID, check_box3.isChecked());		
		editor.putBoolean("today_rate"+widgetID, check_box4.isChecked());
		// commit writes synchronously, so UpdateWidget below reads the values just saved.
		editor.commit();
		// Replaces the CANCELED result set in RefreshActivity before finish so the host keeps the
		// widget.
		setResult(RESULT_OK,resultValue);
		UpdateWidget(sp);
		finish();		
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only resultCode is examined; requestCode is ignored.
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
    		// Code 3 is the only result that continues to RefreshActivity; every other listed code
    		// shows a toast and closes the screen.
    		case 3:
    			Toast.makeText(this, "Справочник валют инициализирован", Toast.LENGTH_SHORT).show();
    			RefreshActivity();
        		break;
    		case 6:
    			Toast.makeText(this, "Обновление справочника валют отменено", Toast.LENGTH_SHORT).show();
    			finish();
        		break; 	
	        // Any code not listed, including RESULT_OK, closes the screen without a message.
	        default: 
	        	finish();
	        	break;
    	}
    }	

	
	public void UpdateWidget(SharedPreferences sp){
		AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(this);
		// Redraws only this widget, using the preferences SetWidget has just committed.
		CurrencyWidget2x1.updateWidget(this, appWidgetManager, sp, widgetID);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

}
