/*
 * Turns one start request into a user notification. The start intent supplies the text and icon,
 * and a tap opens MainActivity and clears the notification. The service stops right after posting.
 */
package ru.telroria.currency.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the widgets after an automatic update: posts one notification with the result text
 * ("notify_text") and icon ("notify_icon", ic_notify_update_ok when absent), then stops itself.
 */
public class CurrencyAutoUpdateNotify extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent posts nothing, and the service still stops below.
		if (intent != null) {
			Intent mainIntent = new Intent(this, MainActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
			Notification notification = new Notification.Builder(this)
				.setSmallIcon(intent.getIntExtra("notify_icon", R.drawable.ic_notify_update_ok))
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(intent.getStringExtra("notify_text"))
				.setContentIntent(pIntent)
				.setAutoCancel(true)
				.build();
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 1 makes each new result replace the previous notification rather than
			// add another.
			nm.notify(1, notification);
		}
		// stopSelf(startId) stops only if this is the latest start request. START_NOT_STICKY keeps
		// the system from restarting the service.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
