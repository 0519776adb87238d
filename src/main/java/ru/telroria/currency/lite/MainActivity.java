/*
 * Main screen of a currency-rate app: a four-page ViewPager showing rates for the chosen day,
 * favorite currencies, a converter and the currency reference list, all read from SQLite through
 * the static dbHelper. Static fields hold the helper, preferences, selected dates and the row
 * lists behind each ListView, so the static fragment class and static helpers share them with the
 * activity. Rows flow from SQL through GetArrayForAdapter into maps bound by SimpleAdapter.
 * Context-menu actions edit favorite_currency, then rebuild other lists and widgets. Downloads run
 * in another activity whose result code onActivityResult turns into stored status, a toast and a
 * refresh.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own settings listener, registered in onCreate, so changes made on the
 * settings screen reach onSharedPreferenceChanged.
 */
public class MainActivity extends FragmentActivity 
				implements OnSharedPreferenceChangeListener
{

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;
	
	/**
	 * Shared by the activity, the static fragment and the static helpers; each method here opens
	 * it, wraps its work in a transaction, and closes it again before returning.
	 */
	static DatabaseAdapter dbHelper;
    /**
     * Rows behind the main rates list, rebuilt by RefreshActivityListView; context-menu items 1
     * and 8 index it by the pressed position, so it must be the same list the adapter shows. It
     * stays empty while the placeholder row is displayed.
     */
    static ArrayList<Map<String, Object>> currency_list;
    /**
     * Favorite rows as last built by RefreshCalculatorListView; their currency values hold
     * converted amounts, not rates. Context-menu items 7 and 10 index it by position.
     */
    static ArrayList<Map<String, Object>> calculator_currency_list;
    /**
     * Favorite rows behind the favorites list, indexed by context-menu items 2 and 5.
     */
    static ArrayList<Map<String, Object>> favorite_currency_list;
    /**
     * Reference rows behind the reference list; context-menu items 4 and 9 index it, and item 4
     * changes its icons in place.
     */
    static ArrayList<Map<String, Object>> ref_currency_list;
    /**
     * Device locale; sqlQuery and RefreshListView choose the name column from it.
     */
    static Locale cur_locale;
    /**
     * Date whose rates are shown, in the text form stored in date_currency.date: tomorrow when the
     * tomorrow_rate setting is on, otherwise today. Reassigned in onCreate, in the page headers
     * and when that setting changes.
     */
    static String sel_date;
    /**
     * Fallback date one day before sel_date; queries use it only when sel_date has no rows and
     * both tomorrow_rate and show_today_rate are on.
     */
    static String yesterday_date;
    /**
     * True when at least one favorite has a rate for sel_date or the fallback date; it decides
     * whether page 1 shows favorites or all rates, and which titles the pager shows.
     */
    static Boolean favorite_currency_present;
    /**
     * Set when their fragment views are created and null until then, so refresh code checks them
     * before use.
     */
    static ListView currency_list_view;
    static ListView calculator_list_view;
    static ListView favorite_list_view;
    static ListView ref_currency_list_view;
    /**
     * Adapters last bound to the lists; the context menu calls notifyDataSetChanged on two of them
     * after editing their rows in place.
     */
    static SimpleAdapter sAdapterCurrency;
    static SimpleAdapter sAdapterCalculator;
    static SimpleAdapter sAdapterFavorite;
    static SimpleAdapter sAdapterRefCurrency;
    /**
     * Row map of the converter's source currency; passed to RefreshCalculatorListView when a
     * favorite is added from the rates page.
     */
    static Object valuta_from;
    /**
     * sp is the private file currency_pref with update status, last update time, converter amount
     * and spinner positions; sp_default holds the user's settings.
     */
    static SharedPreferences sp;
    static SharedPreferences sp_default;
    /**
     * True when onCreate found the reference table empty; the next app_theme change then clears it
     * instead of showing the restart toast.
     */
    Boolean isFirstStart;
    String name_currency; 
        
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	// Read before super.onCreate because the theme must be set before any view is inflated;
    	// app_theme "white" selects AppThemeLight, any other value keeps the default theme.
    	sp_default = PreferenceManager.getDefaultSharedPreferences(this);
    	sp_default.registerOnSharedPreferenceChangeListener(this);

    	if (sp_default.getString("app_theme", "black").equals("white")){
    		setTheme(R.style.AppThemeLight);}

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //получаем файл настроек
        sp = this.getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
        
        // A new helper replaces the static one each time the activity is created.
        dbHelper = new DatabaseAdapter(this);	//вызываем мою реализацию хелпера
        
		//устанавливаем дату сегодня/завтра
        if (sp_default.getBoolean("tomorrow_rate", false)){
        	// With tomorrow rates on, the fallback date becomes today; otherwise it is yesterday.
        	sel_date = DateAdapter.GetTomorrowDateInFormat();
        	yesterday_date = DateAdapter.GetCurrentDateInFormat();}
    		else {
    			sel_date = DateAdapter.GetCurrentDateInFormat();
            	yesterday_date = DateAdapter.GetYesterdayDateInFormat();}
        
        // Must run before the pager adapter is built below, since pages and titles read
        // favorite_currency_present.
        isFavoritePresent(); //узнаем есть ли избранные валюты
		
        this.isFirstStart = false;
        Boolean need_update_ref = false;
        
        // Probes the reference table: no rows means it was never loaded; a first row whose
        // eng_name is null means it lacks English names and has to be reloaded.
        dbHelper.open();
        dbHelper.BeginTransaction();
        Cursor c = dbHelper.query("ref_currency", null, null, null, null, null, null);
        
        // проверяем есть ли записи 
        if (!c.moveToFirst()) //пустой справочник, первый запуск
        	this.isFirstStart = true;
        	else {
        		//если справочник корректный то проверяем на обновление для свежей версии
        		int eng_nameColIndex = c.getColumnIndex("eng_name");
        		if(c.getString(eng_nameColIndex)==null)
        			need_update_ref=true;
        	}
        c.close();
	    dbHelper.SetTransactionSuccessful();
	    dbHelper.EndTransaction();
        dbHelper.close();

        // Create the adapter that will return a fragment for each of the four primary sections
        // of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
        // On API 11 and below the title strip above the tabs gets a fixed background color.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
        //меняем цвет фона заголовка для табов, т.к. на GB некрасиво
        {
        PagerTitleStrip mPagerTS = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        mPagerTS.setBackgroundColor(getResources().getColor(R.color.color_GB));
        }

        // On first start the download activity is asked to initialize the reference data for a
        // fixed date; its reply arrives in onActivityResult, where code 3 reports the reference as
        // initialized.
        if (this.isFirstStart){
        	Intent intent;
    	    intent = new Intent("ru.telroria.currency.lite.task");
    		intent.putExtra("sel_date", "30.04.2013");
    		intent.putExtra("first_start", true);
    		startActivityForResult(intent, 1);
    	    }
        // A reference without English names triggers a reference update through the same activity
        // and request code.
        if (need_update_ref){
    		Intent intent = new Intent("ru.telroria.currency.lite.task");
    		intent.putExtra("need_update_ref", true);
    		startActivityForResult(intent, 1);}
        
        // cur_locale is assigned last; sqlQuery and RefreshListView read it when lists are built.
        Configuration sysConfig = getResources().getConfiguration();
        cur_locale = sysConfig.locale;
     	}
    
    /**
     * Checks for favorites that have a rate on sel_date, not merely stored favorites: a favorite
     * without a rate for that date leaves the flag false. When nothing matches and both
     * tomorrow_rate and show_today_rate are on, the same query is repeated for yesterday_date.
     */
    public void isFavoritePresent()
    {
    	//узнаем выводить избранное или общий список
        favorite_currency_present = false;	//изначально избранное нет
        
  		dbHelper.open();
  		dbHelper.BeginTransaction();
        
  		String sqlQuery =
  			"select " +
  			"			FC.GUID as GUID " +
  			"		  from favorite_currency as FC " +
  			"			inner join date_currency as DC on FC.GUID=DC.GUID where date=?";
  		
  		Cursor c = dbHelper.RawQuery(sqlQuery, new String[] { sel_date });

  		if (c.getCount()==0) //курс на выбранную дату отсутствует
  			if (sp_default.getBoolean("tomorrow_rate", false) && sp_default.getBoolean("show_today_rate", false))
  				{ //отображается сегодняшний курс
    			c.close();
    			c = dbHelper.RawQuery(sqlQuery, new String[] { yesterday_date });
  				}
  		
  		// Any matching row is enough to set the flag.
  		if(c.moveToFirst())
  		{
  			this.favorite_currency_present=true;
  		}
		c.close();
  		dbHelper.SetTransactionSuccessful();
  		dbHelper.EndTransaction();
	    dbHelper.close();
  	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// From API 14 the main_ics items are inflated first, then the common main items are added
    	// to the same menu.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getMenuInflater().inflate(R.menu.main_ics, menu);
    	// добавляем пункты меню
            getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning true lets the menu show each time it is opened.
    	return true;
    }
    
    /**
     * Asks for confirmation and, on yes, starts the download activity for sel_date with
     * yesterday_date as fallback; the reply is handled in onActivityResult under request code 1.
     * The dialog cannot be cancelled, so one of the two buttons must be chosen.
     */
    public void UpdateCurrency(){
		AlertDialog.Builder my_dialog_update;
        my_dialog_update = new AlertDialog.Builder(MainActivity.this);
        my_dialog_update.setIcon(R.drawable.ic_update);
        my_dialog_update.setMessage(getResources().getString(R.string.question_update_currency) + " (" + sel_date + ")");
    	my_dialog_update.setTitle(getResources().getString(R.string.title_updating_currency));
    	my_dialog_update.setCancelable(false);
    	my_dialog_update.setPositiveButton(getResources().getString(R.string.action_yes), 
    			new DialogInterface.OnClickListener() {
    	    
    		public void onClick(DialogInterface dialog, int which) {
	    		Intent intent = new Intent("ru.telroria.currency.lite.task");
	    		intent.putExtra("sel_date", sel_date);
	    		intent.putExtra("yesterday_date", yesterday_date);
	    		startActivityForResult(intent, 1);
    	    }});
        my_dialog_update.setNegativeButton(getResources().getString(R.string.action_no), 
        		new DialogInterface.OnClickListener() {
        	    
    			// Choosing no only closes the dialog.
    			public void onClick(DialogInterface dialog, int which) {
        	    }
        	    });
      			my_dialog_update.show();
    	}
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_update_currency:
			UpdateCurrency();
			break;
			
   		case R.id.action_update_result_description:
			// Shows the last stored status text; before any update has run nothing is stored and
			// an empty string follows the colon.
			SharedPreferences sp_currency = getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
   			Toast.makeText(this, getResources().getString(R.string.toast_update_result_description) + ": " +
   					sp_currency.getString("update_result_description", ""), Toast.LENGTH_LONG).show();
			break;
			
		case R.id.action_settings:
		{
			// The settings screen is started by action name; its changes come back through
			// onSharedPreferenceChanged, not as a result.
			Intent intent = new Intent("ru.telroria.currency.lite.settings");
			startActivity(intent);
		}
			break;
			
		case R.id.action_help:
		{
		AlertDialog.Builder my_dialog_help;
		my_dialog_help = new AlertDialog.Builder(MainActivity.this);
		my_dialog_help.setIcon(R.drawable.ic_help);
		my_dialog_help.setTitle(getResources().getString(R.string.action_help));
		View help_view = getLayoutInflater().inflate(R.layout.activity_help, null);
		TextView message = (TextView)help_view.findViewById(R.id.textView1);
        // Below API 11 with the white theme, the help view is given the window's own background
        // drawable.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (sp_default.getString("app_theme", "black")).equals("white")) //для версий ниже API 11
        	help_view.setBackgroundDrawable(getWindow().getDecorView().getBackground());
        message.setLinksClickable(true);
		my_dialog_help.setView(help_view);
       	my_dialog_help.setPositiveButton(getResources().getString(R.string.action_rate_app), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// startActivity throws when no app handles the VIEW intent; the empty catch keeps
    	    	// the button from crashing the app.
    	    	try{
    	    	Intent intent = new Intent();
        		intent.setAction("android.intent.action.VIEW");
        		intent.setData(Uri.parse("market://details?id=ru.telroria.currency.lite"));
        		startActivity(intent);
    	    	}
    	    	catch(Exception e){
    	    	}
    	    }});
       	 	// Same guarded VIEW intent as the rate button, pointing at a different package id.
       	 	my_dialog_help.setNeutralButton(getResources().getString(R.string.action_donate), new DialogInterface.OnClickListener() {
       	 		public void onClick(DialogInterface dialog, int which) {
       	 			try{
       	 				Intent intent = new Intent();
       	 				intent.setAction("android.intent.action.VIEW");
       	 				intent.setData(Uri.parse("market://details?id=ru.telroria.currency"));
       	 				startActivity(intent);
       	 			}
       	 			catch(Exception e){
       	 			}
       	 		}});
       	 	my_dialog_help.show();
		}
		break;

   		// Same rate and donate buttons as the help dialog, shown under a plain text message.
   		case R.id.action_about:
   		{
   			AlertDialog.Builder my_dialog_about;
   			my_dialog_about = new AlertDialog.Builder(MainActivity.this);
   			my_dialog_about.setIcon(R.drawable.ic_information);
   			my_dialog_about.setTitle(getResources().getString(R.string.action_about));
   			my_dialog_about.setMessage(getResources().getString(R.string.text_about));
   	       	my_dialog_about.setPositiveButton(getResources().getString(R.string.action_rate_app), new DialogInterface.OnClickListener() {
   	       		public void onClick(DialogInterface dialog, int which) {
   	       			try{
   	    	    	Intent intent = new Intent();
   	        		intent.setAction("android.intent.action.VIEW");
   	        		intent.setData(Uri.parse("market://details?id=ru.telroria.currency.lite"));
   	        		startActivity(intent);
   	    	    	}
   	    	    	catch(Exception e){
   	    	    	}
   	    	    }});
   	       	 	my_dialog_about.setNeutralButton(getResources().getString(R.string.action_donate), new DialogInterface.OnClickListener() {
   	       	 		public void onClick(DialogInterface dialog, int which) {
   	       	 			try{
   	       	 				Intent intent = new Intent();
   	       	 				intent.setAction("android.intent.action.VIEW");
   	       	 				intent.setData(Uri.parse("market://details?id=ru.telroria.currency"));
   	       	 				startActivity(intent);
   	       	 			}
   	       	 			catch(Exception e){
   	       	 			}
   	       	 		}});
   			my_dialog_about.show();
		}
   			break;
		
   		// Yes finishes only this activity; widgets and a scheduled daily alarm are left as they
   		// are.
   		case R.id.action_exit:
		{
   	        AlertDialog.Builder my_dialog_exit;
   	        my_dialog_exit = new AlertDialog.Builder(MainActivity.this);
   	        my_dialog_exit.setIcon(R.drawable.ic_exit);
   	       	my_dialog_exit.setMessage(getResources().getString(R.string.question_exit_app));
   	       	my_dialog_exit.setTitle(getResources().getString(R.string.action_exit));
   	       	my_dialog_exit.setCancelable(false);
   	       	my_dialog_exit.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
   	       		public void onClick(DialogInterface dialog, int which) {
	       	    	finish();
   	       	  }});
	       	  my_dialog_exit.setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
	       	    
	       		  public void onClick(DialogInterface dialog, int which) {
	       	  }});
	       	  my_dialog_exit.show();
		}
  			break;

		default:
			break;
		}
        // Returns true for every id, unknown ones included, so the item is treated as handled.
        return true;
    }
    
    /**
     * Detail dialog for a clicked list row, static so item click listeners can call it with only
     * the AdapterView. The row map must hold GUID, name, num_code, char_code, nominal, real_date,
     * currency and image, as maps from GetArrayForAdapter do, and the parent's context must be an
     * Activity because it is cast to inflate the diagram layout.
     */
    public static void OnListViewItemClickListener(AdapterView<?> parent, View v, int position, long id)
    {
		Object GUID = ((Map<String,Object>)parent.getItemAtPosition(position)).get("GUID");
		Object name = ((Map<String,Object>)parent.getItemAtPosition(position)).get("name");
		Object char_code = ((Map<String,Object>)parent.getItemAtPosition(position)).get("char_code");
		Object num_code = ((Map<String,Object>)parent.getItemAtPosition(position)).get("num_code");
		Object nominal =((Map<String,Object>)parent.getItemAtPosition(position)).get("nominal");
		Object real_date = ((Map<String,Object>)parent.getItemAtPosition(position)).get("real_date");
		Object currency = ((Map<String,Object>)parent.getItemAtPosition(position)).get("currency");
		Object image = ((Map<String,Object>)parent.getItemAtPosition(position)).get("image");
		
		String message = parent.getContext().getResources().getString(R.string.title_cb_code) + " " + GUID.toString()
			+ "\n" + parent.getContext().getResources().getString(R.string.title_name) + " " + name.toString()
			+ "\n" + parent.getContext().getResources().getString(R.string.title_num_code) + " " + num_code.toString()
			+ "\n" + parent.getContext().getResources().getString(R.string.title_char_code) + " " + char_code.toString()
			+ "\n" + parent.getContext().getResources().getString(R.string.title_nominal) + " " + nominal.toString();
		
		// Rows built without a currency column carry "0" and therefore get no rate line.
		if (!real_date.toString().equals("0") && (!currency.toString().equals("0")))
			message += "\n" + parent.getContext().getResources().getString(R.string.title_currency) +
			" " + real_date.toString() + ": " + currency.toString();
		// daily_dynamic is read only when that setting is on; rows from GetArrayForAdapter always
		// hold it, with "0,0000" when the query had no value.
		if (sp_default.getBoolean("daily_dynamic", false)){
			Object daily_dynamic = ((Map<String,Object>)parent.getItemAtPosition(position)).get("daily_dynamic");
    		message += "\n" + parent.getContext().getResources().getString(R.string.pref_daily_dynamic) + ": " + daily_dynamic.toString();
    		}
		View dynamic_rate_diagram = ((Activity) parent.getContext()).getLayoutInflater().inflate(R.layout.in_detail_diagram, null);
		TextView textView1 = (TextView)dynamic_rate_diagram.findViewById(R.id.textView1);
    	// Below API 11 with the white theme the view gets a new drawable made from the window
    	// background's constant state, so it does not reuse the decor view's own drawable
    	// instance.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
       	{
    		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
			if (sp_default.getString("app_theme", "black").equals("white"))
				dynamic_rate_diagram.setBackgroundDrawable(((Activity) parent.getContext())
					.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
       	}
    	textView1.setText(message);
		XYPlot diagramInDetail = (XYPlot) dynamic_rate_diagram.findViewById(R.id.diagramInDetail);
    	AlertDialog.Builder my_dialog;
		my_dialog = new AlertDialog.Builder(parent.getContext());
		// The period is a string setting parsed as a long, "-30" by default; a value that is not
		// an integer makes Long.parseLong throw NumberFormatException here.
		long day_count = Long.parseLong(MainActivity.sp_default.getString("diagram_default_period", "-30"));
		// When GetDynamicRateDiagram reports success the dialog shows the inflated view with text
		// and plot plus a hint toast; otherwise it falls back to a plain message with an OK
		// button.
		if (RatesDiagramAdapter.GetDynamicRateDiagram(diagramInDetail, textView1, 
			GUID.toString(), name.toString(), char_code.toString(), day_count, parent.getContext()))
		{
      		my_dialog.setView(dynamic_rate_diagram);
      		Toast.makeText(parent.getContext(), 
      			parent.getContext().getResources().getString(R.string.toast_press_on_diagram_to_expand), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		my_dialog.setMessage(message);
    		my_dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {}});
      	}
    	// image holds a drawable id stored as an Integer by GetFlag or addEmptyItemToList.
    	my_dialog.setIcon((Integer)image);
    	my_dialog.setTitle(parent.getContext().getResources().getString(R.string.title_in_detail));
    	my_dialog.show();
    }
    
    /**
     * Converts count units of valuta_from into valuta_to through per-unit rates, rate divided by
     * nominal. A side whose row date is neither sel_date nor, with tomorrow_rate and
     * show_today_rate on, yesterday_date counts as having no rate; a missing rate or a null row
     * gives "0". Example: from rate 90,5 nominal 1, to rate 12,0 nominal 10, count 2 gives 90.5 ×
     * 2 / 1.2 = 150.83333, returned as 150.8334.
     */
    public static String Calculate(Object valuta_from, Object valuta_to, String count){
    	String s;
    	float result_value;
    	if ((valuta_from != null) && (valuta_to != null)) {

    		if(count.equals("")) count = "0"; // защита от пустой строки
    		
    		Object nominal_from = ((Map<String,Object>)valuta_from).get("nominal");
 		    Object currency_from = ((Map<String,Object>)valuta_from).get("currency");
 		    Object date_from = ((Map<String,Object>)valuta_from).get("date");

 		    // Nominals are parsed as integers; rates use a decimal comma, so "12,5" becomes 12.5
 		    // before parsing.
 		    int int_nominal_from = Integer.parseInt(nominal_from.toString());

 		    // для 2х дат по одной валюте показывать только сегодняшнюю
 		    float float_currency_from=0;	
 		    if (date_from.toString().equals(sel_date))
 		    	float_currency_from = Float.parseFloat(currency_from.toString().replace(",", ".")); //на сегодня 
 		    // The fallback is tried only while nothing was taken for sel_date, so a row for
 		    // sel_date always wins.
 		    if ((float_currency_from==0) && (sp_default.getBoolean("tomorrow_rate", false))
            		&& (sp_default.getBoolean("show_today_rate", false)))
 		    	if (date_from.toString().equals(yesterday_date)) // идём дальше и пытаемся найти на вчера
 		    		float_currency_from = Float.parseFloat(currency_from.toString().replace(",", "."));
 		    	

 		    Object nominal_to = ((Map<String,Object>)valuta_to).get("nominal"); 
 		    Object currency_to = ((Map<String,Object>)valuta_to).get("currency");
 		    Object date_to = ((Map<String,Object>)valuta_to).get("date");

 		    int int_nominal_to = Integer.parseInt(nominal_to.toString());
 		    
 		    // для 2х дат по одной валюте показывать только сегодняшнюю
 		    float float_currency_to=0;
 		    if (date_to.toString().equals(sel_date))
 		    	float_currency_to = Float.parseFloat(currency_to.toString().replace(",", "."));
 		    if ((float_currency_to==0) && (sp_default.getBoolean("tomorrow_rate", false))
            		&& (sp_default.getBoolean("show_today_rate", false)))
 		    	if (date_to.toString().equals(yesterday_date)) // идём дальше и пытаемся найти на вчера
 		    		float_currency_to = Float.parseFloat(currency_to.toString().replace(",", "."));
 		    
 		    // Zero on either side means that row has no rate for the chosen dates, and the result
 		    // is the bare string "0" rather than a four-decimal number.
 		    if((float_currency_from==0) || (float_currency_to==0)) // значит просто не было курса
 		    	s="0";
 		    else
 		    {
 		    	// An empty count was turned into "0" above and yields 0.0000; a count that is not
 		    	// a number makes Float.parseFloat throw NumberFormatException.
 		    	result_value=((float_currency_from/int_nominal_from)*Float.parseFloat(count)/(float_currency_to/int_nominal_to));
 		    	// The float's decimal form, not its exact binary value, is rounded toward
 		    	// positive infinity at 4 places, so 0.1f gives 0.1000 and not 0.1001.
 		    	BigDecimal bd_result_value = new BigDecimal(String.valueOf(result_value));
 		    	bd_result_value = bd_result_value.setScale(4, BigDecimal.ROUND_CEILING); //4 знака, округление вверх
 		    	s = String.valueOf(bd_result_value);
 		    }
    		}
		else
		{
    		s="0";
		}
    	
  		return s;
    }

    /**
     * Formats a spinner row as four strings: nominal with name, rate, nominal, and rate date. A
     * null row gives an array of four nulls.
     */
    public static String[] GetSelectedCurrency(Object SelectedItem){
    	String[] result = new String[4];
    	if (SelectedItem != null) {
    		Object name = ((Map<String,Object>)SelectedItem).get("name");
 		    Object nominal = ((Map<String,Object>)SelectedItem).get("nominal");
 		    Object currency = ((Map<String,Object>)SelectedItem).get("currency");
 		    Object real_date = ((Map<String,Object>)SelectedItem).get("real_date");
 		    String name_currency = name.toString();
 		   result[0] = nominal.toString() + " " + name_currency;
   		   result[1] = currency.toString();
   		   result[2] = nominal.toString();
   		   result[3] = real_date.toString();
    	}
    return result;
    }
    
	/**
	 * Handles the download activity's reply. The raw code is stored as update_result first; codes
	 * 0 to 6 also store a status text shown later by the status menu item. Codes 4 to 6 store the
	 * current time as update_date and code 3 a fixed initial stamp; codes 3 to 6 recheck favorites
	 * and rebuild the pages, and codes 1, 2, 4, 5 and 6 refresh widgets. Any other code, RESULT_OK
	 * included, only sets update_result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Toast toast;
		SharedPreferences sp = getSharedPreferences("currency_pref", Context.MODE_PRIVATE);
	      SharedPreferences.Editor edit = sp.edit();
	      edit.putInt("update_result", resultCode);
	      edit.commit();
		switch (resultCode) {
		case RESULT_CANCELED:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_request_cancel), Toast.LENGTH_SHORT);
			toast.show();
			edit = sp.edit();
			edit.putString("update_result_description", getResources().getString(R.string.toast_request_cancel));
			edit.commit();
			break;

		case 1:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_no_reply_from_server), Toast.LENGTH_SHORT);
			toast.show();
			edit = sp.edit();
			edit.putString("update_result_description", getResources().getString(R.string.toast_no_reply_from_server));
			edit.commit();
			RefreshWidgets(this, false);
			break;

		case 2:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_parsing_error_response), Toast.LENGTH_SHORT);
			toast.show();
			edit = sp.edit();
			edit.putString("update_result_description", getResources().getString(R.string.toast_parsing_error_response));
			edit.commit();
			RefreshWidgets(this, false);
			break;

		case 3:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_reference_currency_initialized), Toast.LENGTH_SHORT);
			toast.show();
			// Code 3 stores a fixed stamp rather than the current time and rebuilds the pages
			// without touching widgets.
			String update_date = "30.04.2013 0:00:00";
			edit = sp.edit();
			edit.putString("update_date", update_date);
			edit.putString("update_result_description", getResources().getString(R.string.toast_reference_currency_initialized));
			edit.commit();
			isFavoritePresent();
			RefreshActivity();
			break;
			
		case 4:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_currency_rates_get_succesfull), Toast.LENGTH_SHORT);
			toast.show();
			// Pattern gives two-digit day and month, four-digit year and 24-hour time with
			// seconds, the form the page headers display.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			update_date = sdf.format(System.currentTimeMillis());
			edit = sp.edit();
			edit.putString("update_date", update_date);
			edit.putString("update_result_description", getResources().getString(R.string.toast_currency_rates_get_succesfull));
			edit.commit();
			isFavoritePresent();
			RefreshActivity();
			RefreshWidgets(this, false);
			break;
			
		case 5:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_currency_rates_get_another_date), Toast.LENGTH_SHORT);
			toast.show();
			sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			update_date = sdf.format(System.currentTimeMillis());
			edit = sp.edit();
			edit.putString("update_date", update_date);
			edit.putString("update_result_description", getResources().getString(R.string.toast_currency_rates_get_another_date));
			edit.commit();
			isFavoritePresent();
			RefreshActivity();
			RefreshWidgets(this, false);
			break;
			
		case 6:
			toast = Toast.makeText(this, getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available), Toast.LENGTH_SHORT);
			toast.show();
			sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
			update_date = sdf.format(System.currentTimeMillis());
			edit = sp.edit();
			edit.putString("update_date", update_date);
			edit.putString("update_result_description", getResources().getString(R.string.toast_tomorrow_currency_rates_not_yet_available));
			edit.commit();
			isFavoritePresent();
			RefreshActivity();
			RefreshWidgets(this, false);
			break;
		
		default:
			break;
		}
	}

  /**
   * Sets a fresh SectionsPagerAdapter on the pager so pages and titles are requested again;
   * callers run isFavoritePresent first when the favorite flag may have changed.
   */
  public void RefreshActivity(){
	  mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	  // Set up the ViewPager with the sections adapter.
      mViewPager = (ViewPager) findViewById(R.id.pager);
      mViewPager.setAdapter(mSectionsPagerAdapter);
  };

  /**
   * Rebinds whichever of the rates, favorites and reference lists have been created, skipping each
   * one whose view is still null; the converter list is not included.
   */
  public static void RefreshActivitys(Context context){
      if(currency_list_view!=null)
    	  RefreshActivityListView(context, currency_list_view);
      if(favorite_list_view!=null)
    	  RefreshFavoriteListView(context, favorite_list_view);
      if(ref_currency_list_view!=null)
    	  RefreshListView(context, ref_currency_list_view);
  }
  
  
  /**
   * Turns a cursor into SimpleAdapter rows. Columns are looked up by name, so it serves both the
   * rate query from sqlQuery and plain reference queries: missing currency gives "0", missing
   * real_date and date give "", missing daily_dynamic gives "0,0000", missing favorite or dynamic
   * columns give no icon. GUID, name, num_code, char_code and nominal must be present and
   * non-null. An empty cursor gives an empty list; the cursor is left at its end and callers close
   * it.
   */
  public static ArrayList<Map<String, Object>> GetArrayForAdapter(Cursor c, Context context){
      String[] GUIDs;
      String[] names;
      String[] num_codes;
      String[] char_codes;
      String[] nominals;
      String[] currencys;
      String[] real_dates;
      String[] dates;
      String[] daily_dynamics;
      Boolean[] is_favorites;
      Boolean[] is_dynamics;
	  	// Arrays are sized from the row count, so the loop below fills exactly one slot per row.
	  	int records_col = c.getCount();
		  GUIDs = new String[records_col];
		  names = new String[records_col];
		  num_codes = new String[records_col];
		  char_codes = new String[records_col];
		  nominals = new String[records_col];
		  currencys = new String[records_col];
		  real_dates = new String[records_col];
		  dates = new String[records_col];
		  daily_dynamics = new String[records_col];
		  is_favorites = new Boolean[records_col];
		  is_dynamics = new Boolean[records_col];
		  //заполним сформированные массивы
	      if (c.moveToFirst()) {
	    	  // определяем номера столбцов по имени в выборке
	    	  int GUIDColIndex = c.getColumnIndex("GUID");
	    	  int nameColIndex = c.getColumnIndex("name");
	    	  int char_codeColIndex = c.getColumnIndex("char_code");
	    	  int num_codeColIndex = c.getColumnIndex("num_code");
	    	  int nominalColIndex = c.getColumnIndex("nominal");
	    	  int currencyColIndex = c.getColumnIndex("currency");
	    	  int real_dateColIndex = c.getColumnIndex("real_date");
	    	  int dateColIndex = c.getColumnIndex("date");
	    	  int daily_dynamicColIndex = c.getColumnIndex("daily_dynamic");
	    	  int is_favoriteColIndex = c.getColumnIndex("is_favorite");
	    	  int is_dynamicColIndex = c.getColumnIndex("is_dynamic");
	    	  int i=0;
	    	  do {
	    	        GUIDs[i] = c.getString(GUIDColIndex).toString();
	    	        names[i] = c.getString(nameColIndex).toString();
	    	        num_codes[i] = c.getString(num_codeColIndex).toString();
	    	        char_codes[i] = c.getString(char_codeColIndex).toString();
	    	        nominals[i] = c.getString(nominalColIndex).toString();
	    	        if (currencyColIndex == -1) currencys[i] = "0"; //запись из справочника
	    	        else 
	    	        	currencys[i] = c.getString(currencyColIndex).toString();
	    	        if (real_dateColIndex == -1) real_dates[i] = ""; //запись из справочника
	    	        else 
	    	        	real_dates[i] = c.getString(real_dateColIndex).toString();
	    	        if (dateColIndex == -1) dates[i] = ""; //запись из справочника
	    	        else 
	    	        	dates[i] = c.getString(dateColIndex).toString();
	    	        // The default keeps the arrow parsing below valid when the column is missing
	    	        // or null.
	    	        daily_dynamics[i] = "0,0000"; // запись из справочника
	    	        if ((daily_dynamicColIndex != -1) && (c.getString(daily_dynamicColIndex)!=null))
	    	        	daily_dynamics[i] = c.getString(daily_dynamicColIndex).toString();
	    	        // The favorite and dynamic columns hold a GUID or null from the query's
	    	        // subqueries; any non-null value counts as true.
	    	        if (is_favoriteColIndex != -1){
	    	        	if (c.getString(is_favoriteColIndex)!=null)
	    	        		is_favorites[i]=true;
	    	        	else
	    	        		is_favorites[i]=false;}
	    	        else
	    	        	is_favorites[i]=false;
	    	        
	    	        if (is_dynamicColIndex != -1){
	    	        	if (c.getString(is_dynamicColIndex)!=null)
	    	        		is_dynamics[i]=true;
	    	        	else
	    	        		is_dynamics[i]=false;}
	    	        else
	    	        	is_dynamics[i]=false;
	    	        i++;
	    	      } while (c.moveToNext());
	      }
		// готовим данные для адаптера
        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(names.length);
        Map<String, Object> m;
        for (int i = 0; i < names.length; i++) {
          m = new HashMap<String, Object>();
  	      // Both display strings are built for every row and each layout binds the one it needs:
  	      // name Euro with code EUR gives "Euro (EUR)", and nominal 1 gives "1 EUR".
  	      m.put("name_shown_ref", names[i] + " (" + char_codes[i] + ")");
          m.put("name_shown_currency", nominals[i] + " " + char_codes[i]);
          m.put("info", context.getResources().getString(R.string.title_num_code) + " " + num_codes[i] + ", " + 
          		context.getResources().getString(R.string.title_nominal) + " " + nominals[i]);
          m.put("GUID", GUIDs[i]);
          m.put("name", names[i]);
          m.put("char_code", char_codes[i]);
          m.put("num_code", num_codes[i]);
          m.put("nominal", nominals[i]);
          m.put("currency", currencys[i]);
          m.put("real_date", real_dates[i]);
          m.put("date", dates[i]);
          m.put("image", GetFlag(char_codes[i], context));
          m.put("daily_dynamic", daily_dynamics[i]);
          // Arrow chosen from the signed change: "+0,1234" becomes 0.1234 and picks the green
          // arrow, "-0,05" the red one, "0,0000" the blank one.
          float daily_dynamic = Float.parseFloat(daily_dynamics[i].replace(",", ".").replace("+", ""));
          if (daily_dynamic>0)
        	  m.put("image_dd", R.drawable.arrow_green);
          	else {
          		if (daily_dynamic<0)
          			m.put("image_dd", R.drawable.arrow_red);
          		else
          			m.put("image_dd", R.drawable.arrow_blank);
          	}
          if (is_favorites[i]==true)
        	  m.put("image_favorite", R.drawable.ic_favorite);
        	else
        		m.put("image_favorite", 0);
          if (is_dynamics[i]==true)
        	  m.put("image_diagram", R.drawable.ic_diagram);
        	else
        		m.put("image_diagram", 0);
          data.add(m);
        	  }
        return data;
  }
  
  /**
   * Fills a converter spinner with every stored rate row, not filtered by date, so a currency can
   * appear once per stored date; Calculate later uses only rows for the shown date. With no rates
   * stored, the reference table is used instead, and its rows, having no rate, convert to "0".
   */
  public static void RefreshSpinner(Context context, Spinner my_Spinner, int NumSpinner){
	    String sqlQuery;
	    Cursor c;

	  dbHelper.open();
	  dbHelper.BeginTransaction();
      
	  sqlQuery = sqlQuery(MainActivity.cur_locale) + " order by name";
      c = dbHelper.RawQuery(sqlQuery, null);
      ArrayList<Map<String, Object>> data = GetArrayForAdapter(c, context);
  	  c.close();
  	  dbHelper.SetTransactionSuccessful();
      dbHelper.EndTransaction();
      dbHelper.close();
      
      if (data.size() == 0){
    	  //если список пустой, значит не было результата запроса
    	  //тогда работаем со справочником
  		dbHelper.open();
  		dbHelper.BeginTransaction();
  		c = dbHelper.query("ref_currency", null, null, null, null, null, "name");
  		data = GetArrayForAdapter(c, context);
  		c.close();
  	    dbHelper.SetTransactionSuccessful();
  	    dbHelper.EndTransaction();
  	    dbHelper.close();}
      // массив имен атрибутов, из которых пойдут данные
      String[] from = { "char_code", "image" };
      // массив ID View-компонентов, в которые пойдут данные
      int[] to = { R.id.textListView1, R.id.Image1 };

      // Below API 11 a separate item layout is used for both the closed spinner and its dropdown.
      int ResourseLayout = R.layout.dropdown_item;
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
    	  ResourseLayout = R.layout.dropdown_item_gb;
      }
      // создаем адаптер
      SimpleAdapter sAdapter = new SimpleAdapter(context, data, ResourseLayout, from, to);
      sAdapter.setDropDownViewResource(ResourseLayout);
      
      // определяем список и присваиваем ему адаптер
      my_Spinner.setAdapter(sAdapter);
      my_Spinner.setPrompt("Выберите валюту");
  }
  
  
  /**
   * Reference page list: one row per ref_currency entry, named in the locale's language, with
   * favorite and rate-history icons taken from correlated subqueries. The rows are kept in
   * ref_currency_list for the context menu.
   */
  public static void RefreshListView(Context context, ListView list_view){
	  ArrayList<Map<String, Object>> data;
	    Cursor c;
	    String sqlQuery;
	    String col_name = "eng_name";
	    
	    dbHelper.open();
		dbHelper.BeginTransaction();
	    
		// A locale string such as "ru_RU" selects the name column; others, such as "en_US", keep
		// eng_name.
		if(MainActivity.cur_locale.toString().contains("ru"))
				col_name = "name";
		
		//вытаскиваем справочник, только необходимые поля
		  sqlQuery = 
  			"select " +
  			"			RC.GUID as GUID, " +
  			"			RC." + col_name + " as name, " + 
  			"			RC.char_code as char_code, " +
  			"			RC.num_code as num_code, " +
  			"			RC.nominal as nominal, " +
  			"			(select FC.GUID from favorite_currency as FC where GUID = RC.GUID limit 1) as is_favorite," +
  			"			(select DynC.GUID from dynamic_currency as DynC where GUID = RC.GUID limit 1) as is_dynamic " +
	    	"		   	from ref_currency as RC order by name";

		  c = dbHelper.RawQuery(sqlQuery, null);
	      data = GetArrayForAdapter(c, context);
	  	  c.close();
	  	  dbHelper.SetTransactionSuccessful();
	      dbHelper.EndTransaction();
	      dbHelper.close();
	      ref_currency_list = data;
	      // массив имен атрибутов, из которых пойдут данные
	      String[] from = { "name_shown_ref", "info", "image", "image_favorite", "image_diagram" };
	      // массив ID View-компонентов, в которые пойдут данные
	      int[] to = { R.id.textListView1, R.id.textListView2, R.id.Image1, R.id.imageView2, R.id.imageView3 };
	      // создаем адаптер
	      sAdapterRefCurrency = new SimpleAdapter(context, data, R.layout.list_item_currency_ref, from, to);

	      // определяем список и присваиваем ему адаптер
	      list_view.setAdapter(sAdapterRefCurrency);
	      
  }
  
  /**
   * Rates list for sel_date, retried for yesterday_date when sel_date has no rows and both
   * tomorrow_rate and show_today_rate are on. With no rows it shows one placeholder from
   * addEmptyItemToList while currency_list stays empty, which onCreateContextMenu checks to offer
   * no menu for it.
   */
  public static void RefreshActivityListView(Context context, ListView list_view){
    String sqlQuery, header, footer;
    Cursor c;
    header="";
    footer="";
    ArrayList<Map<String, Object>> data_empty;

	    sqlQuery = sqlQuery(MainActivity.cur_locale) +
			  "where DC.date=? order by name";

      dbHelper.open();
      dbHelper.BeginTransaction();

      c = dbHelper.RawQuery(sqlQuery, new String[] { sel_date });
      
      if (c.getCount()==0) //курс на выбранную дату отсутствует
    	  if (sp_default.getBoolean("tomorrow_rate", false) && sp_default.getBoolean("show_today_rate", false))
      				{ //отображается сегодняшний курс
        			c.close();
        			c = dbHelper.RawQuery(sqlQuery, new String[] { yesterday_date });
        				}

      currency_list = GetArrayForAdapter(c, context);
  	  c.close();
  	  dbHelper.SetTransactionSuccessful();
      dbHelper.EndTransaction();
      dbHelper.close();

      // массив имен атрибутов, из которых пойдут данные
      String[] from = { "name_shown_currency", "currency", "image", "name", "real_date", "image_dd", 
    		  "daily_dynamic", "image_favorite", "image_diagram"};
      // массив ID View-компонентов, в которые пойдут данные
      int[] to = { R.id.textView1, R.id.textListView1, R.id.Image1, R.id.textView2, R.id.textView3, R.id.imageView1, 
    		  R.id.textView4, R.id.imageView2, R.id.imageView3 };
      // создаем адаптер  
      int list_item_layout = R.layout.list_item_general_activity; 
      // The daily_dynamic setting selects the layout that also shows the day's change; the
      // placeholder below always uses the plain layout.
      if (sp_default.getBoolean("daily_dynamic", false))
    	  list_item_layout = R.layout.list_item_general_activity_dd;
      
      if(currency_list.size() == 0){
    	  list_item_layout = R.layout.list_item_general_activity;
    	  header = context.getResources().getString(R.string.title_currency_rates_not_update);
    	  footer = context.getResources().getString(R.string.action_press_to_update);
    	  data_empty = addEmptyItemToList(header, footer);
    	  sAdapterCurrency = new SimpleAdapter(context, data_empty, list_item_layout, from, to);
      }
      else
    	  sAdapterCurrency = new SimpleAdapter(context, currency_list, list_item_layout, from, to);
      
      // присваиваем ему адаптер
      list_view.setAdapter(sAdapterCurrency);
      
  }
  
  /**
   * Converter list: every favorite joined with its stored rates, each converted from valuta_from
   * for count units through Calculate. The rows are stored in calculator_currency_list and then
   * changed in place, so that list ends up holding converted values. valuta_from must be a
   * non-null row map whenever a favorite exists, since its char_code and image are read for every
   * row.
   */
  public static void RefreshCalculatorListView(Context context, Object valuta_from, ListView list_view, String count){
	    ArrayList<Map<String, Object>> data;
	    Cursor c;
	    String sqlQuery;

	    	// No date filter: a favorite with rates for several dates gives one row per date, and
	    	// rows not for the shown date convert to "0".
	    	sqlQuery = sqlQuery(MainActivity.cur_locale) +
			  "inner join favorite_currency as FC on FC.GUID=DC.GUID order by name";

	    	  dbHelper.open();
	    	  dbHelper.BeginTransaction();
	    	  
	    	  c = dbHelper.RawQuery(sqlQuery, null);
	  	      data = GetArrayForAdapter(c, context);
	  	      calculator_currency_list = data;
	  	  	  c.close();
	  	  	  dbHelper.SetTransactionSuccessful();
	  	      dbHelper.EndTransaction();
	  	      dbHelper.close();
	  	      
	  	      for (int i = 0; i < data.size(); i++) {
	  	    	String result = Calculate(valuta_from, data.get(i), count);
	  	    	    Object char_code_from = ((Map<String,Object>)valuta_from).get("char_code");
	  	    	    Object image_from = ((Map<String,Object>)valuta_from).get("image");
	  	    	 // "currency" is overwritten with the converted amount in calculator_currency_list
	  	    	 // itself.
	  	    	 Map<String, Object> m = data.get(i);
		   	     m.put("currency", result);
		   	     m.put("char_code_to", m.get("char_code").toString());
		   	     m.put("char_code_from", char_code_from.toString());
		   	     m.put("count", count);
		   	     m.put("image_from", image_from);
		   	     
	  	      }
	  	      //массив имен атрибутов, из которых пойдут данные
		      String[] from = { "char_code_from", "count", "image_from", "currency", "image", "char_code_to" };
		      // массив ID View-компонентов, в которые пойдут данные
		      int[] to = { R.id.textView4, R.id.textView1, R.id.Image1, R.id.textListView1, R.id.imageView1, R.id.textView3 };
		      // создаем адаптер
		      sAdapterCalculator = new SimpleAdapter(context, data, R.layout.list_item_calculator, from, to);

		      // определяем список и присваиваем ему адаптер
		      list_view.setAdapter(sAdapterCalculator);
		      

  }
  
  /**
   * Favorites page list: all favorites joined with their stored rates, ordered by name and not
   * filtered by date, so a favorite appears once per stored date. No placeholder is used; an empty
   * result binds an empty list.
   */
  public static void RefreshFavoriteListView(Context context, ListView list_view){
	    ArrayList<Map<String, Object>> data;
	    Cursor c;
	    String sqlQuery;

	    	sqlQuery = sqlQuery(MainActivity.cur_locale) +
			  "inner join favorite_currency as FC on FC.GUID=DC.GUID order by name";

	    	  dbHelper.open();
	    	  dbHelper.BeginTransaction();
	    	  
	    	  c = dbHelper.RawQuery(sqlQuery, null);
	  	      data = GetArrayForAdapter(c, context);
	  	      favorite_currency_list = data;
	  	  	  c.close();
	  	  	  dbHelper.SetTransactionSuccessful();
	  	      dbHelper.EndTransaction();
	  	      dbHelper.close();
	  	      
		      // массив имен атрибутов, из которых пойдут данные
		      String[] from = { "name_shown_currency", "currency", "image", "name", "real_date", "image_dd",
		    		  "daily_dynamic", "image_favorite", "image_diagram"};
		      // массив ID View-компонентов, в которые пойдут данные
		      int[] to = { R.id.textView1, R.id.textListView1, R.id.Image1, R.id.textView2, R.id.textView3, R.id.imageView1, 
		    		  R.id.textView4, R.id.imageView2, R.id.imageView3 };
		      // создаем адаптер
		      int list_item_layout = R.layout.list_item_general_activity;
		      if (sp_default.getBoolean("daily_dynamic", false))
		    	  list_item_layout = R.layout.list_item_general_activity_dd;
		      
		      sAdapterFavorite = new SimpleAdapter(context, data, list_item_layout, from, to);

		      // определяем список и присваиваем ему адаптер
		      list_view.setAdapter(sAdapterFavorite);

}

  /**
   * Single placeholder row carrying every key the list layouts bind, so SimpleAdapter finds a
   * value for each; Header fills the first text and Futer the name text, with the launcher icon
   * and a blank arrow.
   */
  public static ArrayList<Map<String, Object>> addEmptyItemToList(String Header, String Futer){
	  ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(1);
      Map<String, Object> m;
	  m = new HashMap<String, Object>();
  	  m.put("name_shown_ref", "Справочник не инициализирован!");
      m.put("name_shown_currency", Header);
      m.put("info", "");
      m.put("GUID", "");
      m.put("name", Futer);
      m.put("char_code", "");
      m.put("num_code", "");
      m.put("nominal", 1);
      m.put("currency", "");
      m.put("real_date", "");
      m.put("image", R.drawable.ic_launcher);
      m.put("daily_dynamic", "");
      m.put("image_dd", R.drawable.arrow_blank);
      m.put("image_favorite", 0);
      m.put("image_diagram", 0);
      data.add(m);
      return data;
  }
  
  /**
   * Maps a currency code to a drawable id by looking up a drawable named after the lower-cased
   * code, so USD gives the resource usd. TRY needs its own resource name because try is a Java
   * keyword and cannot name a resource field; it is matched case-sensitively, while XDR and BCB
   * match in any case and get fixed icons. A code with no drawable gives 0, which shows no image.
   */
  @SuppressLint("DefaultLocale")
  public static int GetFlag (String char_code, Context context) {
	  int flagID;
	  if(char_code.equals("TRY"))
	  { //это главный косяк
		  flagID = R.drawable.try_;
	  }
	  else
	  {
		  if(char_code.equalsIgnoreCase("XDR"))
		  { //и еще один
			  flagID = R.drawable.ic_launcher;
		  }
		  else
		  {
			  if(char_code.equalsIgnoreCase("BCB"))
			  { 
				  flagID = R.drawable.ic_basket;
			  }
			  else
			  {
				  flagID = context.getResources().getIdentifier(char_code.toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
			  }
		  }
	  }
	  return flagID;	  
  }
  
  
  /**
   * Base SELECT for rates: reference columns joined to date_currency, one row per currency and
   * stored date, plus favorite and rate-history markers from subqueries yielding a GUID or null.
   * cur_locale picks the name column, so "ru_RU" gives name and "de_DE" gives eng_name.
   */
  public static String sqlQuery (Locale cur_locale) {
	  String sqlQuery;
	  String col_name = "eng_name";
	  
	  if(cur_locale.toString().contains("ru"))
			col_name = "name";
	    // вытаскиваем справочник и курсы, только необходимые поля
  			sqlQuery = 
      			"select " +
      			"			RC.GUID as GUID, " +
      			"			DC.currency as currency, " +
      			"			RC." + col_name + " as name, " + 
      			"			RC.char_code as char_code, " +
      			"			RC.num_code as num_code, " +
      			"			RC.nominal as nominal, " +
      			"			DC.date as date, " +
      			"			DC.real_date as real_date," +
      			"			DC.daily_dynamic as daily_dynamic, " +
      			"			(select FC.GUID from favorite_currency as FC where GUID = RC.GUID limit 1) as is_favorite," +
      			"			(select DynC.GUID from dynamic_currency as DynC where GUID = RC.GUID limit 1) as is_dynamic ";
      // The query ends with a trailing space. Callers append "where ...", "inner join ..." or
      // "order by ..." straight after it. The column aliases here must match the names
      // GetArrayForAdapter looks up.
      sqlQuery = sqlQuery + "		  from ref_currency as RC " +
      			"			inner join date_currency as DC on RC.GUID=DC.GUID ";
	  	
	  	return sqlQuery;
  }

/**
   * A fragment representing a section of the app.
   */
  public static class DummySectionFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Views of the converter and the date header; which ones get assigned depends on the section
     * being built.
     */
    SimpleDateFormat sdf;
    Spinner my_Spinner2;
    Spinner my_Spinner3;
    EditText my_editText1;
    EditText my_editText3;
    Button my_button1;
    TextView my_TextView2;
    TextView my_TextView3;
    TextView my_TextView4;
    
    public DummySectionFragment() {
    }

    @Override
    public void onResume() {
      super.onResume();
    }
    
    /**
     * Builds the menu for whichever list was long-pressed, keyed by its view id. Item ids tie each
     * action to one list: 8 and 1 for rates, 5, 2 and 3 for favorites, 9 and 4 for the reference,
     * 10 and 7 for the converter; onContextItemSelected reads the matching static list at the same
     * position.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle(v.getResources().getString(R.string.context_menu_select_action));
    	menu.setHeaderIcon(R.drawable.ic_hand);
    	
    	switch (v.getId()) {
		case R.id.listView1:
			// The placeholder row shown while no rates are stored is no currency: no menu.
			if (currency_list.size() == 0) break;
			menu.add(Menu.NONE, 8, Menu.NONE, v.getResources().getString(R.string.context_menu_rates_dynamic));
  			menu.add(Menu.NONE, 1, Menu.NONE, v.getResources().getString(R.string.context_menu_add_to_favorites));
			break;

		case R.id.listView2:
			menu.add(Menu.NONE, 5, Menu.NONE, v.getResources().getString(R.string.context_menu_rates_dynamic));
  			menu.add(Menu.NONE, 2, Menu.NONE, v.getResources().getString(R.string.context_menu_delete_from_favorites));
  			menu.add(Menu.NONE, 3, Menu.NONE, v.getResources().getString(R.string.context_menu_clear_favorites_list));
			break;
			
		case R.id.listView3:
			menu.add(Menu.NONE, 9, Menu.NONE, v.getResources().getString(R.string.context_menu_rates_dynamic));
  			menu.add(Menu.NONE, 4, Menu.NONE, v.getResources().getString(R.string.context_menu_add_to_favorites));
			break;

		case R.id.listView4:
			menu.add(Menu.NONE, 10, Menu.NONE, v.getResources().getString(R.string.context_menu_rates_dynamic));
  			menu.add(Menu.NONE, 7, Menu.NONE, v.getResources().getString(R.string.context_menu_delete_from_favorites));
			break;
			
		default:
			break;
		}
    }
  
      
  /**
   * Runs the chosen context action. acmi.position indexes the static list behind the pressed
   * ListView, so that list must still match what its adapter shows. count is the saved converter
   * amount, passed as a string such as "1.0" when the converter list is rebuilt. Always returns
   * true, so the item counts as handled.
   */
  @Override
    public boolean onContextItemSelected(MenuItem item) {
          final AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();
          final float count = sp.getFloat("count_currency", 1);
          switch (item.getItemId()) {
           case 1:
        	   //добавляем в избранные
        	   String GUID = currency_list.get(acmi.position).get("GUID").toString();
        	   String name = currency_list.get(acmi.position).get("name").toString();
        	   ContentValues cv = new ContentValues();
        	   cv.put("GUID", GUID);
      	     
      		   dbHelper.open();
      		   dbHelper.BeginTransaction();
      		   
      		   Cursor c = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID }, null, null, null);
      		   if (!c.moveToFirst()){
      				Toast.makeText(acmi.targetView.getContext(), name + " - " + 
      						acmi.targetView.getContext().getResources().getString(R.string.toast_added_to_favorites_wo_curse),
      						Toast.LENGTH_SHORT).show();
      		   }
      		   else {
      			   c.close();
           		   c = dbHelper.query("favorite_currency", null, "GUID=?", new String[] { GUID }, null, null, null);
           
           		   if (c.moveToFirst()){
           			   dbHelper.update("favorite_currency", cv, "GUID=?", new String[] { GUID });
           			   Toast.makeText(acmi.targetView.getContext(), name + " - " + 
           					   acmi.targetView.getContext().getResources().getString(R.string.toast_currency_already_in_favorites),
           					   Toast.LENGTH_SHORT).show();
           		   }
           		   else {
           			   dbHelper.insert("favorite_currency", null, cv);
             		   
           			   Toast.makeText(acmi.targetView.getContext(), name + " - " + 
           					   acmi.targetView.getContext().getResources().getString(R.string.toast_added_to_favorites),
           					   Toast.LENGTH_SHORT).show();
        		   
           			   // The pressed row is updated in place and the adapter notified, instead of
           			   // rerunning the rates query.
           			   currency_list.get(acmi.position).put("image_favorite", R.drawable.ic_favorite);
           			   String sqlQuery = 
           					   "select GUID from dynamic_currency where GUID = ? limit 1";
           			   Cursor c1 = dbHelper.RawQuery(sqlQuery, new String[] { GUID });
           			   if (c1.moveToFirst()){
           				   currency_list.get(acmi.position).put("image_diagram", R.drawable.ic_diagram);
           			   }
           			   else
           				   currency_list.get(acmi.position).put("image_diagram", 0);
           			   c1.close();
           			   sAdapterCurrency.notifyDataSetChanged();
           			   // true limits the widget refresh to the favorites list widget.
           			   RefreshWidgets(acmi.targetView.getContext(), true);
           			   }
           		   c.close();
      		   }
      		   c.close();
        	   dbHelper.SetTransactionSuccessful();
      		   dbHelper.EndTransaction();
      		   dbHelper.close();
      		   // The other pages are rebuilt after the transaction is closed, since each refresh
      		   // opens the database itself.
      		   if(favorite_list_view!=null)
      			   RefreshFavoriteListView(acmi.targetView.getContext(), favorite_list_view);
      		   if(calculator_list_view!=null)
      			   RefreshCalculatorListView(acmi.targetView.getContext(), valuta_from, calculator_list_view, count+"");
      		   if(ref_currency_list_view!=null)
      			   RefreshListView(acmi.targetView.getContext(), ref_currency_list_view);
            break;
           case 2:
        	   //удаляем из избранных
        	   final String GUID1 = favorite_currency_list.get(acmi.position).get("GUID").toString();
        	   final String name1 = favorite_currency_list.get(acmi.position).get("name").toString();
	      		AlertDialog.Builder myDialog = new AlertDialog.Builder(acmi.targetView.getContext());
	      		myDialog.setTitle(getResources().getString(R.string.title_attention));
	      		myDialog.setIcon(R.drawable.ic_attention);
	      		myDialog.setMessage(getResources().getString(R.string.text_delete_from_favorites) + " " + name1 + "?");
	      		myDialog.setPositiveButton(getResources().getString(R.string.action_yes), 
	      			new DeleteFavoriteConfirmListener(GUID1, acmi, name1));
	        	   myDialog.setNegativeButton(getResources().getString(R.string.action_no), new CloseDialogListener());
	       	  myDialog.show();
	       	  break;
	       	  
           // Clearing all favorites waits for a confirmation handled by
           // ClearFavoritesConfirmListener.
           case 3:
        	   //удаляем все из избранных 
        		AlertDialog.Builder myDialog1 = new AlertDialog.Builder(acmi.targetView.getContext());
        		myDialog1.setTitle(getResources().getString(R.string.title_attention));
        		myDialog1.setIcon(R.drawable.ic_launcher);
        		myDialog1.setMessage(getResources().getString(R.string.text_clear_favorites));
        		myDialog1.setPositiveButton(getResources().getString(R.string.action_yes), 
	      			new ClearFavoritesConfirmListener(acmi));
        		myDialog1.setNegativeButton(getResources().getString(R.string.action_no), new CloseDialogListener());
	       	  myDialog1.show();
	       	  break;
	       	  
           case 4:
        	   //добавляем в избранные через справочник
        	   String GUID2 = ref_currency_list.get(acmi.position).get("GUID").toString();
        	   String name2 = ref_currency_list.get(acmi.position).get("name").toString();
        	   ContentValues cv1 = new ContentValues();
        	   cv1.put("GUID", GUID2);
      		   dbHelper.open();
      		   dbHelper.BeginTransaction();
      		   
      		   Cursor c1 = dbHelper.query("date_currency", null, "GUID=?", new String[] { GUID2 }, null, null, null);
      		   if (!c1.moveToFirst()){
      				Toast.makeText(acmi.targetView.getContext(), name2 + " - " + 
      						acmi.targetView.getContext().getResources().getString(R.string.toast_added_to_favorites_wo_curse),
      						Toast.LENGTH_SHORT).show();
      		   }
      		   else{
      			   c1.close();
      			   c1 = dbHelper.query("favorite_currency", null, "GUID=?", new String[] { GUID2 }, null, null, null);
           		   if (c1.moveToFirst()){
           			   dbHelper.update("favorite_currency", cv1, "GUID=?", new String[] { GUID2 });
           			   Toast.makeText(acmi.targetView.getContext(), name2 + " - " +
           					   acmi.targetView.getContext().getResources().getString(R.string.toast_currency_already_in_favorites),
           					   Toast.LENGTH_SHORT).show();
           		   }
           		   else {
           			dbHelper.insert("favorite_currency", null, cv1);
           			   
           			   ref_currency_list.get(acmi.position).put("image_favorite", R.drawable.ic_favorite);
           			   String sqlQuery = 
           					   "select GUID from dynamic_currency where GUID = ? limit 1";
           			   Cursor c2 = dbHelper.RawQuery(sqlQuery, new String[] { GUID2 });
           			   if (c2.moveToFirst()){
           				   ref_currency_list.get(acmi.position).put("image_diagram", R.drawable.ic_diagram);
           			   }
           			   else
           				   ref_currency_list.get(acmi.position).put("image_diagram", 0);
           			   c2.close();
           			   sAdapterRefCurrency.notifyDataSetChanged();
        		   
           			   Toast.makeText(acmi.targetView.getContext(), name2 + " - " +
           					   acmi.targetView.getContext().getResources().getString(R.string.toast_added_to_favorites),
           					   Toast.LENGTH_SHORT).show();
           			   RefreshWidgets(acmi.targetView.getContext(), true);
           		   }
           		   c1.close();
      		   }
      		   c1.close();
        	   dbHelper.SetTransactionSuccessful();
      		   dbHelper.EndTransaction();
      		   dbHelper.close();
      		   if(currency_list_view!=null)
      			   RefreshActivityListView(acmi.targetView.getContext(), currency_list_view);
      		   if(favorite_list_view!=null)
      			   RefreshFavoriteListView(acmi.targetView.getContext(), favorite_list_view);
        	   
          	   break;

           // Opens the rate-history diagram screen by action name with the pressed favorite's
           // GUID, name and char_code; items 8, 9 and 10 do the same for the other lists.
           case 5:
           {
        	   //Динамика курса - диаграмма
        	   Intent intent = new Intent("ru.telroria.currency.lite.rate.dynamics.diagram");
        	   intent.putExtra("GUID", favorite_currency_list.get(acmi.position).get("GUID").toString());
        	   intent.putExtra("name", favorite_currency_list.get(acmi.position).get("name").toString());
        	   intent.putExtra("char_code", favorite_currency_list.get(acmi.position).get("char_code").toString());
        	   startActivity(intent);
           }
	       	  break;
	       	  
           case 7:
        	   //удаляем из избранных
        	   final String GUID3 = calculator_currency_list.get(acmi.position).get("GUID").toString();
        	   String name3 = calculator_currency_list.get(acmi.position).get("name").toString();
        	   AlertDialog.Builder myDialog2 = new AlertDialog.Builder(acmi.targetView.getContext());
	      		myDialog2.setTitle(getResources().getString(R.string.title_attention));
	      		myDialog2.setIcon(R.drawable.ic_launcher);
	      		myDialog2.setMessage(getResources().getString(R.string.text_delete_from_favorites) + " " + name3 + "?");
	      		myDialog2.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
	      			public void onClick(DialogInterface dialog, int which) {						
	      				dbHelper.open();
	      				dbHelper.BeginTransaction();
          		   		dbHelper.delete("favorite_currency","GUID = ?", new String[] { GUID3 });
          		   		dbHelper.SetTransactionSuccessful();
          		   		dbHelper.EndTransaction();
          		   		dbHelper.close();
          		   		// getActivity is cast, so this fragment must be hosted by MainActivity.
          		   		MainActivity activity = (MainActivity) getActivity();
          		   		activity.isFavoritePresent(); //проверяем, остались ли избранные
          		   		activity.RefreshActivity(); //обновляем основное окно
          		   		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
          		   			CurrencyWidgetFavList.RefreshWidgets(acmi.targetView.getContext());
          		   		}
          		   		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
          		   			CurrencyWidget.RefreshWidgets(acmi.targetView.getContext());
          		   			CurrencyWidget1x1.RefreshWidgets(acmi.targetView.getContext());
          		   			CurrencyWidget2x1.RefreshWidgets(acmi.targetView.getContext());
          		   		}
            	  }});
	        	   myDialog2.setNegativeButton(getResources().getString(R.string.action_no), 
	        			   new DialogInterface.OnClickListener() {
	        		   public void onClick(DialogInterface dialog, int which) {						
	           	  }});
	       	  myDialog2.show();
	            break;

           case 8:
           {
        	   //Динамика курса - диаграмма
        	   Intent intent = new Intent("ru.telroria.currency.lite.rate.dynamics.diagram");
        	   intent.putExtra("GUID", currency_list.get(acmi.position).get("GUID").toString());
        	   intent.putExtra("name", currency_list.get(acmi.position).get("name").toString());
        	   intent.putExtra("char_code", currency_list.get(acmi.position).get("char_code").toString());
        	   startActivity(intent);
           }
           	  break;

           case 9:
           {
        	   //Динамика курса - диаграмма
        	   Intent intent = new Intent("ru.telroria.currency.lite.rate.dynamics.diagram");
        	   intent.putExtra("GUID", ref_currency_list.get(acmi.position).get("GUID").toString());
        	   intent.putExtra("name", ref_currency_list.get(acmi.position).get("name").toString());
        	   intent.putExtra("char_code", ref_currency_list.get(acmi.position).get("char_code").toString());
        	   startActivity(intent);
           }
          	  break;

           case 10:
           {
        	   //Динамика курса - диаграмма
        	   Intent intent = new Intent("ru.telroria.currency.lite.rate.dynamics.diagram");
        	   intent.putExtra("GUID", calculator_currency_list.get(acmi.position).get("GUID").toString());
        	   intent.putExtra("name", calculator_currency_list.get(acmi.position).get("name").toString());
        	   intent.putExtra("char_code", calculator_currency_list.get(acmi.position).get("char_code").toString());
        	   startActivity(intent);
           }
          	  break;
           
          default:
                  break;
          }
          return true;
    }

  
    /**
     * Builds one page by section number. Sections 1 and 3 swap on favorite_currency_present: with
     * favorites, 1 shows the favorites list and 3 the rates list; without, 1 shows rates and 3
     * favorites. Section 2 is the converter and 4 the reference list. Each list is registered for
     * the context menu and stored in its static field.
     */
    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      View rootView = null;
      int section_number = getArguments().getInt(ARG_SECTION_NUMBER);

          switch (section_number) {
          
          case 1:
              if (favorite_currency_present) {
            	  rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
            	  favorite_list_view = (ListView) rootView.findViewById(R.id.listView2);
            	  registerForContextMenu(favorite_list_view);
            	  favorite_list_view.setOnItemClickListener
            	  (new ShowDetailsItemClickListener());

            	  my_TextView2 = (TextView) rootView.findViewById(R.id.textView2);
            	  my_TextView3 = (TextView) rootView.findViewById(R.id.textView3);
            	  // The header resets sel_date, but not yesterday_date, from the tomorrow_rate
            	  // setting.
            	  if (sp_default.getBoolean("tomorrow_rate", false)){
            		  sel_date = DateAdapter.GetTomorrowDateInFormat();
            		  my_TextView3.setText(getResources().getString(R.string.title_tomorrow));}
            	  	else{
            	  		sel_date = DateAdapter.GetCurrentDateInFormat();
            	  		my_TextView3.setText(getResources().getString(R.string.title_today));
            	  	}
              	  // Weekday names come from Calendar.getDisplayName, available from API 9; older
              	  // versions show the date alone. With tomorrow_rate on, the weekday is taken from
              	  // tomorrow's time.
              	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
              		  Calendar calendar = Calendar.getInstance();
              		  if (sp_default.getBoolean("tomorrow_rate", false))
            			  calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
    	           	  	else
    	           	  		calendar.setTimeInMillis(System.currentTimeMillis());
	           	  		my_TextView2.setText(sel_date + ", " + calendar.getDisplayName(
	           	  				Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
	                  	}
	                  	else
	                  		my_TextView2.setText(sel_date);
	              my_TextView4 = (TextView) rootView.findViewById(R.id.textView4);
	              // Last update time as stored by onActivityResult; empty before the first update.
	              my_TextView4.setText(sp.getString("update_date", ""));
	              RefreshFavoriteListView(rootView.getContext(), favorite_list_view);
              }
              else {
                  rootView = inflater.inflate(R.layout.fragment_main, container, false);
                  // определяем список
                  currency_list_view = (ListView) rootView.findViewById(R.id.listView1);
                  registerForContextMenu(currency_list_view);
                  currency_list_view.setOnItemClickListener
            	  (new CurrencyListItemClickListener(this));
                  my_TextView2 = (TextView) rootView.findViewById(R.id.textView2);
                  my_TextView3 = (TextView) rootView.findViewById(R.id.textView3);
                  if (sp_default.getBoolean("tomorrow_rate", false)){
                	  sel_date = DateAdapter.GetTomorrowDateInFormat();
                	  my_TextView3.setText(getResources().getString(R.string.title_tomorrow));}
                  	else{
                  		sel_date = DateAdapter.GetCurrentDateInFormat();
                  		my_TextView3.setText(getResources().getString(R.string.title_today));
                  	}
              	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
              		  Calendar calendar = Calendar.getInstance();
              		  if (sp_default.getBoolean("tomorrow_rate", false))
            			  calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
    	           	  	else
    	           	  		calendar.setTimeInMillis(System.currentTimeMillis());
	           	  		my_TextView2.setText(sel_date + ", " + calendar.getDisplayName(
	           	  				Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
	                  	}
	                  	else
	                  		my_TextView2.setText(sel_date);
	              my_TextView4 = (TextView) rootView.findViewById(R.id.textView4);
	              my_TextView4.setText(sp.getString("update_date", ""));
                  RefreshActivityListView(rootView.getContext(), currency_list_view);

                  // A favorites layout is inflated but not returned; refreshing it fills
                  // favorite_currency_list and points favorite_list_view at this off-screen list,
                  // so later favorite refreshes have a target.
                  View rootFavoriteView = inflater.inflate(R.layout.fragment_favorite, container, false);
                  favorite_list_view = (ListView) rootFavoriteView.findViewById(R.id.listView2);
                  RefreshFavoriteListView(rootFavoriteView.getContext(), favorite_list_view);
              }
              break;

          case 2:
              rootView = inflater.inflate(R.layout.fragment_calculator, container, false);
              my_Spinner2 = (Spinner) rootView.findViewById(R.id.spinner2);
              my_Spinner3 = (Spinner) rootView.findViewById(R.id.spinner3);
              my_editText1 = (EditText) rootView.findViewById(R.id.editText1);
              my_editText3 = (EditText) rootView.findViewById(R.id.editText3);
              calculator_list_view = (ListView) rootView.findViewById(R.id.listView4);
              registerForContextMenu(calculator_list_view);
              int position;
              
		      // Listeners are attached before the spinner is filled and its saved position
		      // restored.
		      my_Spinner2.setOnItemSelectedListener(new FromCurrencySelectedListener(this));
              RefreshSpinner(rootView.getContext(), my_Spinner2, 2);
              position = sp.getInt("spinner2_selected_pos", 0);
              // A saved position is restored only while in range, since the spinner can hold fewer
              // rows than when it was saved.
              if(position < my_Spinner2.getCount()) my_Spinner2.setSelection(position);
              
		      my_Spinner3.setOnItemSelectedListener(new ToCurrencySelectedListener(this));

              RefreshSpinner(rootView.getContext(), my_Spinner3, 3);
              position = sp.getInt("spinner3_selected_pos", 0);
              if(position < my_Spinner3.getCount()) my_Spinner3.setSelection(position);

              Button my_button1 = (Button) rootView.findViewById(R.id.button1);
              my_button1.setOnClickListener(new CalculateClickListener(this));
              
              Button my_button2 = (Button) rootView.findViewById(R.id.button2);

              my_button2.setOnClickListener(new SwapCurrenciesClickListener(this));

              // Amount saved in preferences, 1 by default, shown as a float string such as "1.0".
              float currency_count = sp.getFloat("count_currency", 1);
              my_editText3.setText(String.valueOf(currency_count));
              break;

          case 3:
              if (favorite_currency_present) {
            	  rootView = inflater.inflate(R.layout.fragment_main, container, false);
                  // определяем нужный список
                  currency_list_view = (ListView) rootView.findViewById(R.id.listView1);
                  registerForContextMenu(currency_list_view);
                  currency_list_view.setOnItemClickListener
            	  (new CurrencyListItemClickListener(this));

                  my_TextView2 = (TextView) rootView.findViewById(R.id.textView2);
                  my_TextView3 = (TextView) rootView.findViewById(R.id.textView3);
                  if (sp_default.getBoolean("tomorrow_rate", false)){
                	  sel_date = DateAdapter.GetTomorrowDateInFormat();
                	  my_TextView3.setText(getResources().getString(R.string.title_tomorrow));}
                  	else{
                  		sel_date = DateAdapter.GetCurrentDateInFormat();
                  		my_TextView3.setText(getResources().getString(R.string.title_today));
                  	}
              	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
              		  Calendar calendar = Calendar.getInstance();
              		  if (sp_default.getBoolean("tomorrow_rate", false))
            			  calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
    	           	  	else
    	           	  		calendar.setTimeInMillis(System.currentTimeMillis());
	           	  		my_TextView2.setText(sel_date + ", " + calendar.getDisplayName(
	           	  				Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
	                  	}
	                  	else
	                  		my_TextView2.setText(sel_date);
	              my_TextView4 = (TextView) rootView.findViewById(R.id.textView4);
	              my_TextView4.setText(sp.getString("update_date", ""));
	              RefreshActivityListView(rootView.getContext(), currency_list_view);
              }
              else {
                  rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
                  favorite_list_view = (ListView) rootView.findViewById(R.id.listView2);
                  registerForContextMenu(favorite_list_view);
                  favorite_list_view.setOnItemClickListener
            	  (new ShowDetailsItemClickListener());

                  my_TextView2 = (TextView) rootView.findViewById(R.id.textView2);
                  my_TextView3 = (TextView) rootView.findViewById(R.id.textView3);
                  if (sp_default.getBoolean("tomorrow_rate", false)){
                	  sel_date = DateAdapter.GetTomorrowDateInFormat();
                	  my_TextView3.setText(getResources().getString(R.string.title_tomorrow));}
                  	else{
                  		sel_date = DateAdapter.GetCurrentDateInFormat();
                  		my_TextView3.setText(getResources().getString(R.string.title_today));
                  	}
              	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
              		  Calendar calendar = Calendar.getInstance();
              		  if (sp_default.getBoolean("tomorrow_rate", false))
            			  calendar.setTimeInMillis(DateAdapter.GetDate(System.currentTimeMillis(), 1));
    	           	  	else
    	           	  		calendar.setTimeInMillis(System.currentTimeMillis());
	           	  		my_TextView2.setText(sel_date + ", " + calendar.getDisplayName(
	           	  				Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
	                  	}
	                  	else
	                  		my_TextView2.setText(sel_date);
              my_TextView4 = (TextView) rootView.findViewById(R.id.textView4);
              my_TextView4.setText(sp.getString("update_date", ""));
              RefreshFavoriteListView(rootView.getContext(), favorite_list_view);
              }

              break;
          // Reference page; item clicks open the detail dialog.
          case 4:
        	  rootView = inflater.inflate(R.layout.fragment_reference, container, false);
        	  ref_currency_list_view = (ListView) rootView.findViewById(R.id.listView3);
        	  registerForContextMenu(ref_currency_list_view);
        	  ref_currency_list_view.setOnItemClickListener
        	  (new ShowDetailsItemClickListener());
              RefreshListView(rootView.getContext(), ref_currency_list_view);
              break;

          default:
              break;
          }

      return rootView;
    }
  }

/**
 * Schedules a repeating daily broadcast to CurrencyWidget with action auto_update_currency_rates.
 * Only the hour and minute of update_time are used: they are placed on today's date, and if that
 * moment has passed the first run moves a day later. Example: update_time at 09:30 with the clock
 * at 14:00 gives a first run tomorrow at 09:30. RTC alarms do not wake a sleeping device.
 */
public static void SetAlarm(long update_time, Context context)
	{
    //задаем повторяющийся будильник
		Intent intent = new Intent(context, CurrencyWidget.class);
		intent.setAction("auto_update_currency_rates");
		// Request code 0 and an intent with the same component and action let CancelAlarm build a
		// matching PendingIntent; a later SetAlarm call replaces the earlier schedule.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//интервал 1 день
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(update_time);
		int minute = calendar.get(Calendar.MINUTE);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.setTimeInMillis(System.currentTimeMillis());
		int current_day = calendar.get(Calendar.DAY_OF_MONTH);
		int current_month = calendar.get(Calendar.MONTH);
		int current_year = calendar.get(Calendar.YEAR);
		
		// set leaves seconds and milliseconds at their current values.
		calendar.set(current_year, current_month, current_day, hourOfDay, minute);
		if(calendar.getTimeInMillis() > System.currentTimeMillis())
		{
			alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pIntent);
		}
		else
		{
			alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis()+AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pIntent);
		}
	}	

	public void CancelAlarm(){
		Intent intent = new Intent(this, CurrencyWidget.class);
		intent.setAction("auto_update_currency_rates");
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pIntent);
	}
	
	/**
	 * Refreshes home-screen widgets on a new thread. only_keyguard true skips the three
	 * CurrencyWidget classes and updates only the favorites list widget, which is refreshed from
	 * API 11. The Handler is created on the calling thread, so that thread must have a Looper; the
	 * message sent at the end reaches an empty handleMessage.
	 */
	public static void RefreshWidgets (final Context context, final Boolean only_keyguard) {
		
		Handler handler = new Handler() {
		      public void handleMessage(Message msg) {
		      }
		    };
		    
		Thread thread = new Thread() {
		      @Override
		      public void run() {
		    		if(!only_keyguard)
		    		{
			    		CurrencyWidget.RefreshWidgets(context);
			    		CurrencyWidget1x1.RefreshWidgets(context);
			    		CurrencyWidget2x1.RefreshWidgets(context);		    			
		    		}
	    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
		    			CurrencyWidgetFavList.RefreshWidgets(context);
	    			}
		        
		        Message message = handler.obtainMessage(1);
		        handler.sendMessage(message);
		      }
		    };

		    thread.start();
	}
	
	/**
	 * Reacts to each settings change by key. Page rebuilds here sit in empty catches so a failed
	 * rebuild does not stop the rest of the handling.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		long auto_update_time;
		
		if(key.equals("auto_update"))
			{
	    	// Turning auto_update on schedules the alarm only when a time was saved, 0 meaning
	    	// none; turning it off cancels the alarm.
	    	if(prefs.getBoolean(key, false)){
				auto_update_time = prefs.getLong("auto_update_time", 0);
				if(auto_update_time!=0)
					SetAlarm(auto_update_time, this);
	    	}
	    	else
	    	{
	    		CancelAlarm();
	    	}
			}
		
		if(key.equals("auto_update_time"))
			{
			if(prefs.getLong("auto_update_time", 0)!=0)
				SetAlarm(prefs.getLong("auto_update_time", 0), this);}

		if(key.equals("daily_dynamic"))
		{
			try {
		    RefreshActivity();}
			catch (Exception e){}
			RefreshWidgets(this, false);
		}
		
		if(key.equals("app_theme"))
		{
			// isFirstStart is set only when onCreate found no reference data, so the next theme
			// change is taken silently and clears it.
			if(!this.isFirstStart)
				Toast.makeText(this, getResources().getString(R.string.toast_changes_take_effect_after_restart), Toast.LENGTH_SHORT).show();
			else
				this.isFirstStart = false;
		}
			
		if(key.equals("tomorrow_rate"))
		{
    		 // A hint toast appears when tomorrow rates are turned on while daily dynamics are
    		 // off.
    		 if (prefs.getBoolean("tomorrow_rate", false) && (!prefs.getBoolean("daily_dynamic", false)))
    			 Toast.makeText(this, getResources().getString(R.string.toast_set_tomorrow_rate), Toast.LENGTH_LONG).show();
			if (prefs.getBoolean("tomorrow_rate", false)){
        		sel_date = DateAdapter.GetTomorrowDateInFormat();
        		yesterday_date = DateAdapter.GetCurrentDateInFormat();}
      		else {
      			sel_date = DateAdapter.GetCurrentDateInFormat();
              	yesterday_date = DateAdapter.GetYesterdayDateInFormat();}
      		// Dates are switched before isFavoritePresent and the rebuild, so both use the new
      		// date pair.
      		isFavoritePresent();
			try{
      		   RefreshActivity();}
			catch (Exception e){}
      		RefreshWidgets(this, false);
		}
		
		if(key.equals("show_today_rate"))
		{
      		isFavoritePresent();
			try{
				RefreshActivity();}
			catch (Exception e){}
		}
		
		if(key.equals("use_currency_basket"))
		{
			// Adds or removes the reference row with GUID R00000 and code BCB to follow
			// use_currency_basket; adding is skipped when the row exists, removing when it is
			// absent. The transaction is marked successful only when no exception occurs, and the
			// finally block ends and closes it either way.
			dbHelper.open();
			dbHelper.BeginTransaction();
			Cursor c = dbHelper.query("ref_currency", null, "GUID=?", new String[] { "R00000" }, null, null, null);

			try {
				if(prefs.getBoolean("use_currency_basket", false))
				{
					if (!c.moveToFirst()) {
					ContentValues cv = new ContentValues();
					cv.put("GUID", "R00000"); 
					cv.put("num_code", "000"); 
					cv.put("char_code", "BCB");
					cv.put("nominal",1);
					cv.put("name","Бивалютная корзина");
					cv.put("eng_name","Bi currency basket");
					dbHelper.insert("ref_currency", null, cv);
					Toast.makeText(this, getResources().getString(R.string.toast_set_currency_basket), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					if (c.moveToFirst())
						dbHelper.delete("ref_currency","GUID = ?", new String[] { "R00000" });
				}
				
				dbHelper.SetTransactionSuccessful();
			} catch (Exception e) {
				// The finally below ends the transaction, rolled back here, and closes.
			} finally {
			
			dbHelper.EndTransaction();
			dbHelper.close();
			}
			c.close();
			
			try{
			RefreshActivity();}
			catch (Exception e){}
		}
	}
	
  /**
   * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
   * one of the sections/tabs/pages.
   */
  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Each page gets a new DummySectionFragment whose section number is position + 1, so sections
     * 1 to 4 in onCreateView match pages 0 to 3.
     */
    @Override
    public Fragment getItem(int position) {
      // getItem is called to instantiate the fragment for the given page.
      // Return a DummySectionFragment (defined as a static inner class
      // above) with the page number as its lone argument.
      Fragment fragment = new DummySectionFragment();
      Bundle args = new Bundle();
      args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      // Show 4 total pages.
      return 4;
    }

    /**
     * Titles follow the same swap as onCreateView: with favorites present, page 0 is titled
     * title_section4 and page 2 title_section1, otherwise the reverse. Positions outside 0 to 3
     * give null.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      String str = null;
      switch (position) {
      case 0:  
    	  if (favorite_currency_present)
    		  str = getString(R.string.title_section4);
    	  else
    		  str = getString(R.string.title_section1);
      break;
      case 1:  
    	  str = getString(R.string.title_section2);
      break;
      case 2:  
    	  if (favorite_currency_present)
    		  str = getString(R.string.title_section1);
    	  else
    		  str = getString(R.string.title_section4);
      break;
      case 3:  
    	  str = getString(R.string.title_section3);
      break;
      }
      return str;
    }
  }


}
