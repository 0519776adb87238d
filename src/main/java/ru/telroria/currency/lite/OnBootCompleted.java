/*
 * When a broadcast arrives, re-arms the update alarm through MainActivity.SetAlarm, but only if
 * auto-update is enabled in default preferences and a nonzero update time is stored.
 */
package ru.telroria.currency.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnBootCompleted extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp_default = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp_default.getBoolean("auto_update", false)){
			long update_time = sp_default.getLong("auto_update_time", 0);
			// Zero is the default when the time was never saved, so no alarm is scheduled then.
			if(update_time != 0)
				MainActivity.SetAlarm(update_time, context);
		}
	}
}
