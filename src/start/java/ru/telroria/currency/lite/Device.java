/*
 * Simulates the device's activity handling for Robolectric tests. start resolves an intent to an
 * activity class, sets it up and calls settle. settle idles the main looper, then takes each
 * recorded startActivityForResult in turn. It builds the child, settles it recursively until it
 * finishes, passes its result code and data back to the caller and destroys it. idle is the one
 * step that runs posted main-looper work, and the other methods build on it.
 */
package ru.telroria.currency.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays the device's part for the app under Robolectric, as the start command and the tests use
 * it: resolves an intent through the manifest, runs that activity, and for each activity started
 * for a result runs it to its end and hands its result back to the caller.
 */
public final class Device {

	private Device() {
	}

	/** The activity class the manifest names for the intent (explicit or by its filters). */
	public static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
		// An explicit component takes priority. Otherwise the manifest filters decide, and no
		// match throws.
		if (intent.getComponent() != null)
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null)
			throw new IllegalStateException("no activity for " + intent);
		return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
	}

	/** Starts the activity the intent resolves to and lets it settle. */
	public static <T extends Activity> T start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) resolve(intent);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(activity);
		return activity;
	}

	/**
	 * Runs every activity the given one has started for a result, each until it finishes (its
	 * background tasks included), and hands the result back, until none is left.
	 */
	public static void settle(Activity caller) throws Exception {
		idle();
		IntentForResult started;
		while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
			if (started.requestCode < 0)
				continue; // a plain startActivity: only recorded, as getNextStartedActivity gives it
			ActivityController<? extends Activity> child =
				Robolectric.buildActivity(resolve(started.intent), new Intent(started.intent)).setup();
			Activity activity = child.get();
			// Each child gets 30 seconds of wall time. Repeating settle with a 20 ms sleep lets
			// background threads post their results.
			long end = System.currentTimeMillis() + 30000;
			while (!activity.isFinishing()) {
				// The recursion handles children that start their own activities for a result.
				settle(activity);
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException(activity + " did not finish");
				Thread.sleep(20);
			}
			shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(),
				shadowOf(activity).getResultIntent());
			// The child is torn down before the next started activity is handled.
			child.pause().stop().destroy();
			idle();
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
