/*
 * Robolectric tests of the exclude list. Three launcher activities are registered beside the app's
 * own two. The screen opens with EXCLUDE_LIST as its title extra, rows are tapped, and checks are
 * read back as a string of 'x' and '-'. The tests cover sorted labels and icons, the package-name
 * toast, the per-package uncheck, saving on pause and restoring on open, the "All" menu item and
 * Up.
 */
package com.talvovex.smartwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExcludeAppsListTest {
	private Context context;
	private SharedPreferences prefs;
	private ActivityController<ExcludeAppsList> controller;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Beside SmartWake's own "SmartWake" and "Screen off": "Alpha", and "Delta" and "Beta" of one package.
		install("com.one", "com.one.A", "Alpha");
		install("com.two", "com.two.D", "Delta");
		install("com.two", "com.two.B", "Beta");
	}

	private void install(String pkg, String cls, String label) throws Exception {
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		ComponentName component = new ComponentName(pkg, cls);
		ActivityInfo info = packages.addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		// The label is set on the returned info and written back, so the package manager reports
		// it.
		packages.addOrUpdateActivity(info);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter makes the activity resolve as a launcher app, and the listing
		// test counts on that.
		packages.addIntentFilterForActivity(component, launcher);
	}

	private ExcludeAppsList open() {
		Intent intent = new Intent(context, ExcludeAppsList.class).putExtra(Intent.EXTRA_TITLE, ExcludeAppsList.EXCLUDE_LIST);
		// setup() takes the activity through create, start, resume and visible, so rows can be
		// laid out.
		controller = Robolectric.buildActivity(ExcludeAppsList.class, intent).setup();
		list = controller.get().getListView();
		settle();
		return controller.get();
	}

	/** Lets the list lay its rows out again, as the screen does between two taps. */
	private static void settle() {
		// Runs main-looper tasks that are due within the next second, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void tap(int row) {
		// getChildAt counts visible rows, which equals the list position only because all five
		// rows fit.
		list.getChildAt(row).performClick();
		settle();
	}

	private String checked() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			rows.append(list.isItemChecked(i) ? 'x' : '-');
		return rows.toString();
	}

	@Test
	public void listsLauncherAppsSortedWithIconAndLabel() {
		open();
		String[] labels = {"Alpha", "Beta", "Delta", "Screen off", "SmartWake"};
		assertEquals(labels.length, list.getCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable());
		}
		list.getChildAt(2).performLongClick();
		// Row 2 is "Delta" of com.two, so the toast shows its package rather than its label.
		assertEquals("com.two", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapsCheckRowsAndUncheckAWholePackage() {
		open();
		tap(0);
		tap(1);
		tap(2);
		assertEquals("xxx--", checked());
		tap(2);
		// Rows 0 to 2 are Alpha (com.one), Beta and Delta (both com.two). Tapping the checked
		// Delta clears Beta too, leaving "x----".
		assertEquals("x----", checked());
	}

	@Test
	public void leavingSavesTheChecksAndOpeningRestoresThem() {
		open();
		tap(0);
		tap(2);
		controller.pause();
		assertTrue(controller.get().isFinishing());
		// Alpha and Delta are saved as "pkg/cls" entries in row order, joined by "|".
		assertEquals("com.one/com.one.A|com.two/com.two.D", prefs.getString(ExcludeAppsList.EXCLUDE_LIST, null));

		open();
		assertEquals("x-x--", checked());
		tap(0);
		tap(2);
		controller.pause();
		// Clearing every check saves an empty string; it does not remove the key, because the null
		// default would show through.
		assertEquals("", prefs.getString(ExcludeAppsList.EXCLUDE_LIST, null));
		open();
		assertEquals("-----", checked());
	}

	@Test
	public void allChecksEveryRowOrClearsThemOnlyWithThePreference() {
		RoboMenu menu = new RoboMenu(open());
		controller.get().onCreateOptionsMenu(menu);
		RoboMenuItem all = (RoboMenuItem) menu.findItem(0);
		assertEquals("All", all.getTitle());
		all.click();
		// With preference "100" unset, "All" checks nothing. Once it is set, each click alternates
		// between all rows checked and none.
		assertEquals("-----", checked());

		prefs.edit().putBoolean("100", true).commit();
		for (String expected : new String[] {"xxxxx", "-----", "xxxxx"}) {
			all.click();
			assertEquals(expected, checked());
		}
	}

	@Test
	public void upClosesTheList() {
		// clickMenuItem returns true only when the activity handles Up.
		assertTrue(shadowOf(open()).clickMenuItem(android.R.id.home));
		assertTrue(controller.get().isFinishing());
	}
}
