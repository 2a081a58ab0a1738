/*
 * Robolectric tests of HomeActivity, started from the package's launch intent with state set in
 * default shared preferences. They cover the Eula dialog and the on/off row. Switching on asks for
 * the device admin (request code 100), then usage access, then drawing over apps, and starts
 * GestureDetector only once overlays are allowed. Switching off gives up the admin and stops the
 * service. The tests also cover the settings chain through SettingsPick to ExcludeAppsList, the
 * store rows with a web fallback, and the rating prompt on the fifth start.
 */
package com.talvovex.smartwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Starts HomeActivity from the launcher intent that the manifest declares. */
	private HomeActivity launch() {
		// Resolves the launcher activity from the manifest, so the tests also expect HomeActivity
		// to be that entry point.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	private HomeActivity launchAccepted() {
		// The key matches Eula's PREF_ACCEPTED, so no licence dialog covers the rows.
		prefs.edit().putBoolean("eula_accepted", true).commit();
		return launch();
	}

	/** Clicks a dialog's button; the dialog hands the click on through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the posted click, so the button's listener has acted before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(HomeActivity activity, int id) {
		long now = SystemClock.uptimeMillis();
		// A press and a release at the same point and time, as a finger tap would send them.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void assertRow(HomeActivity activity, int image, int text, int drawable, int string) {
		ImageView imageView = activity.findViewById(image);
		// getCreatedFromResId tells which drawable resource the image was loaded from.
		assertEquals(drawable, shadowOf(imageView.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(string), ((TextView) activity.findViewById(text)).getText().toString());
	}

	@Test
	public void firstStartShowsTheLicenceUntilAccepted() {
		launch();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.eula), shadowOf(eula).getMessage().toString());
		click(eula, AlertDialog.BUTTON_POSITIVE);
		// Reset forgets the first dialog, so the null check sees only what the second launch
		// shows.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void decliningTheLicenceClosesTheApp() {
		HomeActivity activity = launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchingOnAsksForAccessAndStartsTheService() {
		HomeActivity activity = launchAccepted();
		ShadowActivity home = shadowOf(activity);
		assertRow(activity, R.id.image1, R.id.text1, R.drawable.x_run, R.string.pref_running_off);
		tap(activity, R.id.r1);

		assertTrue(prefs.getBoolean("prefRunning", false));
		assertRow(activity, R.id.image1, R.id.text1, R.drawable.x_stop, R.string.pref_running_on);
		ShadowActivity.IntentForResult admin = home.getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
		assertEquals(new ComponentName(activity, DevAdminRec.class),
				admin.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(100, admin.requestCode);
		assertNull("no service while drawing over apps is refused", home.getNextStartedService());

		// Result code 0 is fed back at each step, and the flow still moves on: admin, then usage
		// access, then overlay.
		home.receiveResult(admin.intent, 0, null);
		ShadowActivity.IntentForResult usage = home.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
		home.receiveResult(usage.intent, 0, null);
		ShadowActivity.IntentForResult overlay = home.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

		// Only after overlays are allowed does the overlay result lead to starting
		// GestureDetector.
		ShadowSettings.setCanDrawOverlays(true);
		home.receiveResult(overlay.intent, 0, null);
		assertEquals(GestureDetector.class.getName(), home.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void switchingOffGivesUpTheAdminAndStopsTheService() {
		prefs.edit().putBoolean("prefRunning", true).commit();
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(context, DevAdminRec.class);
		// The admin is active before launch, so switching off has one to remove.
		shadowOf(dpm).setActiveAdmin(admin);
		HomeActivity activity = launchAccepted();
		tap(activity, R.id.r1);

		assertFalse(prefs.getBoolean("prefRunning", true));
		assertFalse(dpm.isAdminActive(admin));
		assertEquals(GestureDetector.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertRow(activity, R.id.image1, R.id.text1, R.drawable.x_run, R.string.pref_running_off);
	}

	@Test
	public void settingsOpenTheExcludeList() {
		HomeActivity activity = launchAccepted();
		tap(activity, R.id.r2);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsPick.class.getName(), settings.getComponent().getClassName());
		SettingsPick pick = Robolectric.buildActivity(SettingsPick.class, settings).setup().get();
		((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent exclude = shadowOf(pick).getNextStartedActivity();
		assertEquals(ExcludeAppsList.class.getName(), exclude.getComponent().getClassName());
		assertEquals(ExcludeAppsList.EXCLUDE_LIST, exclude.getStringExtra(Intent.EXTRA_TITLE));
	}

	/** Taps a store row: market:// first, the web page where no store app takes it. */
	private void assertStorePage(int row, String pkg) {
		HomeActivity activity = launchAccepted();
		tap(activity, row);
		assertEquals(Uri.parse("market://details?id=" + pkg), shadowOf(activity).getNextStartedActivity().getData());

		shadowOf(activity.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		tap(activity, row);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void proRowWithoutTheKeyOffersTheProKey() {
		HomeActivity activity = launchAccepted();
		assertRow(activity, R.id.image7, R.id.text7, R.drawable.x_pro, R.string.pref_info_pro);
		assertStorePage(R.id.r7, "com.talvovex.smartwake.pro");
	}

	@Test
	public void quickReplyRowOpensItsStorePage() {
		assertStorePage(R.id.r8, "com.talvovex.quickreply");
	}

	@Test
	public void fifthStartAsksForARatingUntilRated() {
		// A stored count of 5 brings up the rating prompt, whose negative button opens the store
		// page and saves "mRate205".
		prefs.edit().putInt("mCount205", 5).commit();
		HomeActivity activity = launchAccepted();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.rating), shadowOf(rating).getMessage().toString());
		click(rating, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Uri.parse("market://details?id=com.talvovex.smartwake"),
				shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(prefs.getBoolean("mRate205", false));

		ShadowAlertDialog.reset();
		prefs.edit().putInt("mCount205", 5).commit();
		// The count is 5 again, but "mRate205" is already true, so no prompt is expected.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
