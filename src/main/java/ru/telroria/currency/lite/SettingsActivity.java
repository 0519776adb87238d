/*
 * Settings screen loaded from the preferences XML, with custom handling for a few keys. The
 * auto-update time is shown as HH:mm and edited in a 24-hour TimePickerDialog whose callback
 * stores the chosen time of today as epoch milliseconds under auto_update_time. The hour and
 * minute fields carry the current choice into the next dialog. The delete_rate_dynamic entry asks
 * for confirmation before wiping all rate history, and list or text entries keep their summaries
 * in step with their values through one shared change listener.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity
{
	/**
	 * Hour and minute preselected in the picker; set in onCreate and replaced by each onTimeSet.
	 */
	int auto_update_hour, auto_update_minute;
		
	/**
	 * Static reference to the running activity, used by the delete confirmation callback.
	 */
	static Context context;
	
	Preference auto_update_time, delete_rate_dynamic;
	
	TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener()
	{		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{				
			auto_update_hour = hourOfDay;					
			auto_update_minute = minute;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(System.currentTimeMillis()));
			
			int current_day = calendar.get(Calendar.DAY_OF_MONTH);			
			int current_month = calendar.get(Calendar.MONTH);			
			int current_year = calendar.get(Calendar.YEAR);			
			
			// Keeps today's date with the picked hour and minute; seconds and milliseconds stay
			// from the current time, so picking 09:30 stores today at 09:30 plus the current
			// seconds.
			calendar.set(current_year, current_month, current_day, auto_update_hour, auto_update_minute);

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			
			SettingsActivity.this.auto_update_time.setSummary(sdf.format(calendar.getTimeInMillis()));

			// Saved as a long through the preference's own editor, which onCreate reads back with
			// getLong.
			SharedPreferences.Editor edit = auto_update_time.getEditor();
			
			edit.putLong("auto_update_time", calendar.getTimeInMillis());
			
			edit.commit();						
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences (this);
		
		// The theme is set before super.onCreate, because setTheme only affects views created
		// after it.
		if (sp_default.getString("app_theme", "black").equals("white"))
		{		
			setTheme(R.style.AppThemeLight);
		}
		
		super.onCreate(savedInstanceState);
		
		context = this;
		
		addPreferencesFromResource(R.xml.preferences);
						
		auto_update_time = findPreference("auto_update_time");
		
		Calendar calendar = Calendar.getInstance();
		
		long update_time = auto_update_time.getSharedPreferences().getLong("auto_update_time", 0);
		
		// Zero means nothing saved yet, so the picker starts at the current hour and minute.
		if (update_time != 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			
			auto_update_time.setSummary(sdf.format(update_time));
			
			calendar.setTimeInMillis(update_time);
			
			auto_update_hour = calendar.get(Calendar.HOUR_OF_DAY);
			auto_update_minute = calendar.get(Calendar.MINUTE);
		}
		else
		{
			calendar.setTime(new Date(System.currentTimeMillis()));
			
			auto_update_hour = calendar.get(Calendar.HOUR_OF_DAY);
			auto_update_minute = calendar.get(Calendar.MINUTE);
		}
		
		auto_update_time.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{		
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				ShowTimePickerDialog (auto_update_hour, auto_update_minute);				
				
				// Returning false lets the default click handling continue after the dialog opens.
				return false;
			}
		});
		
		delete_rate_dynamic = findPreference("delete_rate_dynamic");
		
		delete_rate_dynamic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{		
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				ShowAlertDialog();				
				return false;
			}
		});		
		
		Preference app_theme = findPreference("app_theme");
		
		bindPreferenceSummaryToValue(app_theme);
		
		Preference diagram_default_period = findPreference("diagram_default_period");
		
		bindPreferenceSummaryToValue(diagram_default_period);
		
		Preference usd_basket_count = findPreference("usd_basket_count");
		
		bindPreferenceSummaryToValue(usd_basket_count);
		
		Preference eur_basket_count = findPreference("eur_basket_count");
		
		bindPreferenceSummaryToValue(eur_basket_count);
	}
	
	@Override
	@SuppressLint({ "NewApi", "Override" })
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, final Preference preference)
	{
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		// For a nested PreferenceScreen with an open dialog, the dialog's background is copied
		// from this window so the sub-screen matches the theme. On Ice Cream Sandwich and later
		// its action bar icon is chosen by matching the title against two string resources. The
		// method returns false whatever super returned.
		if ((preference != null) && (preference instanceof PreferenceScreen)
			&& (((PreferenceScreen) preference).getDialog() != null))
		{
			((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().
					getBackground().getConstantState().newDrawable());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				if (((PreferenceScreen) preference).getTitle().toString().equals(getResources().getString(R.string.pref_rate_dynamic)))
				{
					((PreferenceScreen) preference).getDialog().getActionBar().setIcon(R.drawable.ic_diagram);
				}
				
				if (((PreferenceScreen) preference).getTitle().toString().equals(getResources().getString(R.string.pref_currency_basket)))
				{
					((PreferenceScreen) preference).getDialog().getActionBar().setIcon(R.drawable.ic_basket);
				}
			}
		}
		
		return false;
	}
	
	public void ShowTimePickerDialog (int hour, int minute)
	{
		TimePickerDialog tpd = new TimePickerDialog(this, myCallBack, hour, minute, true);
		
		tpd.setTitle(getResources().getString(R.string.title_set_auto_update_time));
		
    	tpd.setIcon(R.drawable.ic_set_time);
    	
    	tpd.show();
	}
	
	public void ShowAlertDialog()
	{
		AlertDialog.Builder my_dialog = new AlertDialog.Builder(this);
		
		my_dialog.setIcon(R.drawable.ic_attention);
		
		my_dialog.setMessage(getResources().getString(R.string.question_delete_dynamic_values));
		
		my_dialog.setTitle(getResources().getString(R.string.title_attention));
		
		// Non-cancelable, so the dialog closes only through Yes or No; Yes deletes history for
		// every currency.
		my_dialog.setCancelable(false);
		
		my_dialog.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				RatesDiagramAdapter.DeleteAllRateDynamics(context);
			}
		});
			
		my_dialog.setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener()
		{					
			@Override
			public void onClick(DialogInterface dialog, int which){}
				
		});
		
		my_dialog.show();		
	}
	
	/**
	 * A ListPreference shows the entry label for the new value, or no summary if the value is not
	 * an entry value; an EditTextPreference shows the raw value. Returning true lets the new value
	 * be saved.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			if (preference instanceof ListPreference)
			{				
				String stringValue = value.toString();
				
				ListPreference listPreference = (ListPreference) preference;
				
				int index = listPreference.findIndexOfValue(stringValue);

				preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
				
			}
			
			if (preference instanceof EditTextPreference)
			{
				preference.setSummary(value.toString());
			}
			
			return true;
		}
	};
	
	/**
	 * Registers the listener, then calls it once with the stored string, defaulting to empty, so
	 * the summary is right before any change.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference)
	{
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}

}
