/*
 * Configures a list-style widget whose only settings are background transparency and a border.
 * onCreate warns on devices below Honeycomb, applies the theme, wires the slider and, when
 * ref_currency is empty, starts the task activity and resumes through onActivityResult; otherwise
 * it calls RefreshActivity. RefreshActivity reads the widget ID, restores the settings from
 * widget_pref keys that append that ID, and presets a CANCELED result. SetWidget saves both
 * values, returns RESULT_OK, asks CurrencyWidgetFavList to redraw and closes.
 */
package ru.telroria.currency.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

public class WidgetFavListSettingsActivity extends Activity{
	
	/**
	 * Read from the intent only in RefreshActivity, so it stays invalid until the currency
	 * reference exists and that method has run.
	 */
	int widgetID=AppWidgetManager.INVALID_APPWIDGET_ID;
	Intent resultValue;
	DatabaseAdapter dbHelper;
	FrameLayout border;
	SeekBar my_SeekBar;
	TextView update_time;
	CheckBox check_box;
	ImageView image_view;
	ImageView image_view2;
	/**
	 * Slider progress; preferences store the opacity 255 - alpha instead.
	 */
	int alpha;
	int auto_update_hour;
	int auto_update_minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The dialog is non-cancelable and its only button closes the activity, but the code below
		// keeps running while it is shown.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			AlertDialog.Builder my_dialog=new AlertDialog.Builder(this);
			my_dialog.setIcon(R.drawable.ic_attention);
			my_dialog.setMessage(getResources().getString(R.string.widget_list_not_support));
			my_dialog.setTitle(getResources().getString(R.string.title_attention));
			my_dialog.setCancelable(false);
			my_dialog.setPositiveButton(getResources().getString(R.string.action_OK), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			my_dialog.show();
		}
		
		SharedPreferences sp_default=PreferenceManager.getDefaultSharedPreferences(this);
		String theme_pref=sp_default.getString("app_theme", "black");		
        // Applied before super.onCreate and setContentView so the layout inflates with the light
        // theme.
        if (theme_pref.equals("white")){
        	setTheme(R.style.AppThemeLight);
        }	
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_favlist_settings);
		
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB){
			FrameLayout frame_layout = (FrameLayout) findViewById(R.id.FrameLayout2);
			frame_layout.setBackgroundResource(R.drawable.background_gb);			
		}
		
		dbHelper=new DatabaseAdapter(this);	
		final TextView my_textView=(TextView)findViewById(R.id.textView3);
		
					
		image_view=(ImageView)findViewById(R.id.imageView1);
		border=(FrameLayout)findViewById(R.id.FrameLayout3);
		
		my_SeekBar=(SeekBar)findViewById(R.id.seekBar1);
		my_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Integer arithmetic before the float conversion, e.g. progress 200 gives
				// 20000/255 = 78.
				float progress_in_percent=progress*100/255;
				my_textView.setText(getResources().getString(R.string.widget_settings_transparency)+": "+new BigDecimal(progress_in_percent).setScale(0,BigDecimal.ROUND_CEILING));
				alpha=progress;
				// Preview opacity is the inverse of progress, so 0 is opaque black and 255 is
				// fully transparent.
				image_view.setBackgroundColor(Color.argb(255-progress, 0, 0, 0));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		dbHelper.open();
		String tableName="ref_currency";
		// The row count alone decides whether the reference must be loaded first.
		Cursor c=dbHelper.query(tableName, null, null, null, null, null, null);
		int records_col=c.getCount();
		c.close();
		dbHelper.close();
		// Setup then continues in onActivityResult, which calls RefreshActivity only for result
		// code 3.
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
		
		Intent intent=getIntent();
		
		
		Bundle extras=intent.getExtras();
		if (extras!=null){
			widgetID=extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish does not return from this method, so the remaining setup still runs.
		if (widgetID==AppWidgetManager.INVALID_APPWIDGET_ID){
			finish();
		}
		
		SharedPreferences sp=getSharedPreferences("widget_pref",MODE_PRIVATE);
		// A missing entry defaults to opacity 255, which puts the slider at 0.
		alpha=255-sp.getInt("alpha"+widgetID, 255);
		my_SeekBar.setProgress(alpha);
		
		Boolean show_border=sp.getBoolean("show_border"+widgetID, false);
		check_box=(CheckBox)findViewById(R.id.checkBox1);
		check_box.setChecked(show_border);
		if (show_border){
			border.setVisibility(View.VISIBLE);			
		} else {
			border.setVisibility(View.INVISIBLE);
		}
		
		resultValue=new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// Until SetWidget replaces it, leaving the screen reports a cancelled setup to the widget
		// host.
		setResult(RESULT_CANCELED,resultValue);			
		
		Button my_button=(Button)findViewById(R.id.button1);
		my_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetWidget();
			}			
		});
		
		// Attached after the saved state is applied, so that state is shown through direct
		// visibility calls above.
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
		
	}
	
	
	protected void SetWidget(){
						
		SharedPreferences sp=getSharedPreferences("widget_pref",MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();

		// Stored as opacity, e.g. progress 100 is saved as 155.
		editor.putInt("alpha"+widgetID, 255-alpha);
		editor.putBoolean("show_border"+widgetID, check_box.isChecked());
		// Synchronous commit so UpdateWidget reads the new values.
		editor.commit();
		
		setResult(RESULT_OK,resultValue);
		UpdateWidget(sp);
		finish();
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only resultCode matters; code 3 refreshes the screen, and every other value, including
    	// RESULT_OK, closes it.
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
    			RefreshActivity();
        		break;
    		case 6:
    			Toast.makeText(this, "Обновление справочника валют отменено", Toast.LENGTH_SHORT).show();
    			finish();
        		break; 	
	        default: 
	        	finish();
	        	break;
    	}
    }	

	
	public void UpdateWidget(SharedPreferences sp){
		AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(this);
		// Redraws this widget from the preferences just committed.
		CurrencyWidgetFavList.updateWidget(this, appWidgetManager, sp, widgetID);	 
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
