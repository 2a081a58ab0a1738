/*
 * Runs as a service and acts on one custom broadcast action, reading its "Action" extra.
 * "newNotification" briefly lights the screen unless the sending package is on the saved exclude
 * list. "screenOff" locks the device, but only while DevAdminRec is an active admin. Any other
 * action is ignored. The receiver is registered in onCreate and unregistered in onDestroy, so
 * broadcasts reach it only while the service exists. Binding returns null.
 */
package com.talvovex.smartwake;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

/** Runs while SmartWake is on: wakes the screen on a new notification and locks it on "screenOff". */
public class GestureDetector extends Service {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("Action");
			if ("newNotification".equals(action)) {
				if (!isExcluded(intent.getStringExtra("Pkg")))
					wake();
			} else if ("screenOff".equals(action)) {
				lock();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mReceiver, new IntentFilter("com.talvovex.smartwake"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// ExcludeAppsList saves the excluded components as "pkg/cls|pkg/cls".
	private boolean isExcluded(String pkg) {
		String apps = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(ExcludeAppsList.EXCLUDE_LIST, "");
		// With apps "com.a/com.a.X|com.b/com.b.Y", pkg "com.b" finds "|com.b/" and is excluded.
		// "com" looks for "|com/" and is not, so a package-name prefix never matches.
		return ("|" + apps).contains("|" + pkg + "/");
	}

	@SuppressWarnings("deprecation")
	private void wake() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The timed acquire lets the lock go by itself after three seconds.
		pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"SmartWake:screen").acquire(3000);
	}

	private void lock() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		if (dpm.isAdminActive(new ComponentName(this, DevAdminRec.class)))
			dpm.lockNow();
	}
}
