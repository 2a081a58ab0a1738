/*
 * Robolectric tests that create GestureDetector so its receiver is registered, then drive it
 * through NotificationObserver and the Off activity. The wakes helper sets whether the screen is
 * interactive and posts a notification with the given flags and progress. It then runs the main
 * looper so the broadcast is delivered, and looks for a held wake lock tagged "SmartWake:screen".
 * The lock test expects the keyguard to lock only once DevAdminRec is an active admin.
 */
package com.talvovex.smartwake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The running GestureDetector receives what NotificationObserver and Off broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GestureDetectorTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// create() runs onCreate, which registers the receiver that every test here depends on.
		Robolectric.buildService(GestureDetector.class).create();
	}

	/** Posts a notification to NotificationObserver and tells whether the screen was woken. */
	private boolean wakes(String pkg, boolean screenOn, int flags, int progress) {
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
		Notification note = new Notification();
		note.flags = flags;
		note.extras.putInt(Notification.EXTRA_PROGRESS, progress);
		// Clearing first means getLatestWakeLock can only return a lock made for this post.
		ShadowPowerManager.clearWakeLocks();
		Robolectric.buildService(NotificationObserver.class).create().get().onNotificationPosted(
				new StatusBarNotification(pkg, pkg, 1, null, 0, 0, note, Process.myUserHandle(), null, 0));
		// The broadcast is delivered on the main looper, so the wake happens only after it idles.
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The tag check ties the lock to GestureDetector's wake rather than to any other lock.
		return lock != null && lock.isHeld() && "SmartWake:screen".equals(shadowOf(lock).getTag());
	}

	@Test
	public void newNotificationWakesTheScreen() {
		assertTrue(wakes("com.example.mail", false, 0, 0));
		// only this app's receivers may read which app notified
		assertEquals(context.getPackageName(),
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getPackage());
	}

	@Test
	public void noWakeForExcludedAppsScreenOnOngoingOrProgress() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ExcludeAppsList.EXCLUDE_LIST,
				"com.example.chat/com.example.chat.Main|com.example.news/com.example.news.Main").commit();
		assertFalse(wakes("com.example.news", false, 0, 0));
		// "com.example" prefixes both excluded packages, but isExcluded looks for "|com.example/",
		// which the list lacks, so the screen wakes.
		assertTrue(wakes("com.example", false, 0, 0));
		// The next three posts expect no wake: the screen already on, an ongoing notification, and
		// a progress of 40.
		assertFalse(wakes("com.example.mail", true, 0, 0));
		assertFalse(wakes("com.example.mail", false, Notification.FLAG_ONGOING_EVENT, 0));
		assertFalse(wakes("com.example.mail", false, 0, 40));
	}

	@Test
	public void offLocksTheScreenOnlyThroughAnActiveAdmin() {
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		Robolectric.buildActivity(Off.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		// Without an active admin, lock() skips lockNow, so the keyguard stays unlocked.
		assertFalse(keyguard.isKeyguardLocked());

		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(context, DevAdminRec.class));
		Robolectric.buildActivity(Off.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(keyguard.isKeyguardLocked());
	}
}
