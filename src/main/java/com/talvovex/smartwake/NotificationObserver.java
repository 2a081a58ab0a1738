/*
 * Listens to posted notifications and, while the screen is off, announces new ones to the rest of
 * the app by broadcast. onCreate prepares a partial wake lock, and each qualifying notification
 * holds it for two seconds so the CPU stays awake while the broadcast is delivered. Notifications
 * are skipped when they show progress, can't be cleared or come from com.android.systemui.
 */
package com.talvovex.smartwake;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationObserver extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener{

	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	KeyguardManager km;
	NotificationManager notificationManager;
	PowerManager powerManager;
	final Handler handler = new Handler();
	AudioManager am;
	static ActivityInfo ai;
	private PowerManager.WakeLock mWakeLockSilent;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
	// A partial lock keeps the CPU running without turning the screen on; it is created once and
	// reused for every notification.
	mWakeLockSilent = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake");
	}
	
    public void addNotification(StatusBarNotification sbn, boolean init) {
    }
	
	@Override
	public void onNotificationPosted(final StatusBarNotification sbn) {
					Notification mNote = sbn.getNotification();
					
					// A missing progress extra reads as 0 from getInt, so ordinary notifications
					// pass; any non-zero value marks a progress notification to skip.
					boolean noProgress = true;
					if (mNote != null) {
					    Bundle extras = mNote.extras;
					    if (extras != null)
					        if (extras.getInt(Notification.EXTRA_PROGRESS) != 0) // skip notifications showing progress
					            noProgress = false;
					}
					
			if(noProgress){
			if(sbn.isClearable()){
					if(!powerManager.isScreenOn()){
						if(!sbn.getPackageName().equals("com.android.systemui")){
						
						Log.i("newNotification", sbn.getPackageName());
						
						// The timed acquire releases itself after 2000 ms, so no release call is
						// needed.
						mWakeLockSilent.acquire(2000); //milliseconds
					// Receivers match the com.talvovex.smartwake action and read Action and Pkg
					// from the extras.
					Intent intent = new Intent("com.talvovex.smartwake");
					intent.putExtra("Action", "newNotification");
					intent.putExtra("Pkg", sbn.getPackageName());
					intent.setPackage(getPackageName()); // only SmartWake's receivers get it
					sendBroadcast(intent);
						}
					}
					}
			}
		}
		
	 @Override
	    public void onNotificationRemoved(StatusBarNotification sbn) {
	 }
	 
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(key.equals("prefKeyboard")){
				
			}
		}
		
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
}
