/*
 * Drives the whole app end to end in a Robolectric test. A local rates process is started from
 * stubs/rates.txt, then the launcher activity is started and each activity it starts for a result
 * is run to completion. An optional menu action is confirmed, and then each pager page is shown in
 * turn. For each page the title and list rows are printed and a PNG of the window is written. The
 * rates process is stopped in finally, so a failure anywhere still ends it.
 */
package ru.telroria.currency.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the device for the app under Robolectric with the bank's stand-in up. Launches
 * the MAIN/LAUNCHER activity, lets what it starts run, with -Dstart.menu=ID picks that options-menu
 * item and answers its question yes, then prints each page's title and list
 * rows and saves a screenshot of each page under target/. Run by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		BankStub bank = BankStub.start(new File("stubs/rates.txt"));
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			MainActivity main = Device.start(intent);
			String menu = System.getProperty("start.menu", "");
			if (!menu.isEmpty()) {
				// The person's part: picks that item of the options menu and answers yes.
				shadowOf(main).clickMenuItem(main.getResources().getIdentifier(menu, "id", main.getPackageName()));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// A null or hidden dialog means the item opened none, so nothing is confirmed.
				if (dialog != null && dialog.isShowing())
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Settling again runs any activity that the confirmed action started for a result.
				Device.settle(main);
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			View window = main.getWindow().getDecorView();
			for (int page = 0; page < main.mSectionsPagerAdapter.getCount(); page++) {
				// false skips the page animation, so the page is already current when the looper
				// idles.
				main.mViewPager.setCurrentItem(page, false);
				Device.idle();
				System.out.println("== " + main.mSectionsPagerAdapter.getPageTitle(page));
				// This is the tag FragmentPagerAdapter gives its fragments:
				// android:switcher:<pager id>:<page>.
				ListView list = visibleList(main.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView());
				ListAdapter rows = list == null ? null : list.getAdapter();
				for (int i = 0; rows != null && i < rows.getCount(); i++)
					System.out.println("  " + row(rows.getItem(i), list.getId() == R.id.listView3));
				// Sizes are clamped to 1 because createBitmap rejects 0, which a window that has
				// not been laid out would report.
				Bitmap bmp = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(bmp));
				File png = new File("target/screen-" + page + ".png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("  screenshot: " + png);
			}
		} finally {
			bank.stop();
		}
	}

	/**
	 * Depth-first search that returns the first ListView found, root included, or null if there is
	 * none.
	 */
	private static ListView visibleList(View root) {
		if (root instanceof ListView)
			return (ListView) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = visibleList(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String row(Object item, boolean reference) {
		Map<?, ?> m = (Map<?, ?>) item;
		if (reference)
			return m.get("name_shown_ref") + " | " + m.get("info");
		return m.get("name_shown_currency") + " | " + m.get("name") + " | " + m.get("currency") + " | "
			+ m.get("real_date") + " | " + m.get("daily_dynamic");
	}
}
