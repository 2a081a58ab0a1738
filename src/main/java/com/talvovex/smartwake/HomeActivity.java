/*
 * Runs the app's home screen, a set of tiles whose touch handler scales a tile on press and acts
 * on release: it toggles the gesture service, opens settings or opens store pages. Turning the
 * service on from the first tile can start a permission chain run by onActivityResult. The chain
 * asks for device admin (request 100), then usage access (102), then on Android M and later the
 * overlay permission (103), after which serviceText refreshes the state. serviceText reads the
 * shared prefRunning flag and starts or stops the GestureDetector service to match it. onResume
 * also counts visits to time a rating prompt.
 */
package com.talvovex.smartwake;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import wrapper.PackageManagerWrapper;

public class HomeActivity extends Activity {

	/**
	 * Default shared preferences; the editor below writes to the same store, and each write here
	 * is followed by commit.
	 */
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	Context mContext;
	private ActionBar actionBar;
    public static final String NOTIFICATION = "packpro";
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;
	
	/**
	 * Resolves to this class's package, com.talvovex.smartwake, so AUTOSTART is
	 * com.talvovex.smartwake.pro; isAnim compares the signatures of these two packages.
	 */
	public static final String ANIMATION = HomeActivity.class.getPackage().getName();
	public static final String AUTOSTART = ANIMATION + ".pro";
	ViewPager mViewPager;
	ActivityManager am;	
	
	RelativeLayout r1, r2, r3, r4, r5, r6, r7, r8;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.AppTheme);
		// Requested before setContentView, since a window feature can't be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_home, null),
					new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
							ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			// Pre-Lollipop devices get a fixed solid action bar background; later versions keep
			// the one from the theme.
			if (SDK_NUMBER < Build.VERSION_CODES.LOLLIPOP){
				actionBar.setBackgroundDrawable(new ColorDrawable(0xFF282828));
			}
		}
		
		setContentView(R.layout.activity_home);
		
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();
		mContext = this;
		
		// Only these four tiles get the touch handler, and its inner switch handles exactly these
		// four ids.
		r1 = (RelativeLayout) findViewById(R.id.r1);
		r1.setOnTouchListener(myOnTouchListener);
		r2 = (RelativeLayout) findViewById(R.id.r2);
		r2.setOnTouchListener(myOnTouchListener);
		r7 = (RelativeLayout) findViewById(R.id.r7);
		r7.setOnTouchListener(myOnTouchListener);
		r8 = (RelativeLayout) findViewById(R.id.r8);
		r8.setOnTouchListener(myOnTouchListener);
		
		Eula eula = new Eula(this);
		eula.show();

		// Brings the service and the first tile's label in line with the stored prefRunning flag.
		serviceText();
	}
	
	View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
		    
		    switch (event.getAction()){

	        case MotionEvent.ACTION_DOWN:
	        	// Press feedback grows the tile by 17% and dims it slightly over 150 ms; ACTION_UP
	        	// and ACTION_CANCEL both animate it back.
	        	view.animate().scaleX(1.17f).scaleY(1.17f).alpha(0.9f).setDuration(150);
	            break;
	            
	        case MotionEvent.ACTION_UP:

	        	view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150);
	        	
	         	// Tile actions run only on release, so a cancelled gesture only restores the
	         	// animation and triggers nothing.
	         	switch (view.getId()){
	            
	            case R.id.r1:
	            	
	            	// Toggles prefRunning. Turning off removes device admin if it is active.
	            	// Turning on asks for admin only when it is missing, which starts the
	            	// permission chain; if admin is already active, no permission screen opens.
	            	if(myPreference.getBoolean("prefRunning", false)){
	            		editor.putBoolean("prefRunning", false);

	        			if(hasAdmin())
	        				adminOff();
	            		}else{
	                		editor.putBoolean("prefRunning", true);
	            			
	            			if(!hasAdmin())
	                        	adminOn();
	            	}   	
	            	// Committed before serviceText, which reads prefRunning back from the
	            	// preferences to decide whether to start or stop the service.
	            	editor.commit();
	            	serviceText();
	            	break;
	            	
	            case R.id.r2:		
	            	Intent i = new Intent(mContext, SettingsPick.class);
	    	    	startActivity(i);
	    	    	break;
	    	    	
	            case R.id.r7:
	            	// Tries the store app's market: scheme first and falls back to the web page
	            	// when no activity handles that link.
	            	try {
	           		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HomeActivity.AUTOSTART)));
	           	 } catch (ActivityNotFoundException anfe) {
	           		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + HomeActivity.AUTOSTART)));
	             }
	    	    	break;
	    	    	
	            case R.id.r8:
		            	try {
		           		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.talvovex.quickreply")));
		           	 } catch (ActivityNotFoundException anfe) {
		           		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.talvovex.quickreply")));
		             }
		    	    	break;
	    	        }
	        // ACTION_UP reaches this label after its inner switch and leaves through this break.
	        default:
	        	
            	break;
	            
	        case MotionEvent.ACTION_CANCEL:

	        	view.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(150);
	        	break;
		}
			return false;
	    }
	};
	
	/**
	 * Steps of the permission chain are picked by request code alone, ignoring resultCode, so the
	 * next screen opens even if the user declined the previous one.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 closes the home screen unless the tut_3 flag is set.
        if(requestCode==1){
            if(!myPreference.getBoolean("tut_3", false))
            	finish();

        } else if(requestCode==100) {
        	// After the device admin request, ask for usage access
        	if (SDK_NUMBER >= Build.VERSION_CODES.LOLLIPOP)
        		startAppAccess();
        	
        } else if(requestCode==102) {
        	// After the usage access screen, ask for "display over apps" access
        	startOverAccess();
        	
        } else if(requestCode==103) {
        	// After the "display over apps" screen, refresh the service state
        	serviceText();
        	
        }
	}
	
	/**
	 * Deactivates this app's DevAdminRec device admin component.
	 */
	private void adminOff(){
		ComponentName mAdminComponent = new ComponentName(this, DevAdminRec.class);
 	    DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
 	    mDPM.removeActiveAdmin(mAdminComponent);
	}
	
	/**
	 * Opens the system screen that asks the user to activate DevAdminRec; the reply arrives in
	 * onActivityResult with code 100 and leads to the usage access step.
	 */
	private void adminOn() {
		  ComponentName compName = new ComponentName(this, DevAdminRec.class);
	      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	      
	      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
	      
	      startActivityForResult(intent, 100);
	      Log.i("screenOff", "screenOff");
	}
	
	
	/**
	 * Reports whether DevAdminRec is an active device admin and logs the outcome; the first tile
	 * uses it to decide whether to add or remove admin.
	 */
	public Boolean hasAdmin(){
		
		 ComponentName compName = new ComponentName(this, DevAdminRec.class);
	        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

	        if (!dpm.isAdminActive(compName)) {
           	 Log.i("hasAdmin", "false");
	        	return false;
	        } else {
	       	 Log.i("hasAdmin", "true");
	        	return true;
	        }
	}
	
	//App usage access stuff
	@SuppressLint("NewApi")
	public boolean hasUsage(){
		// Treats a non-empty list of daily usage stats covering the past hour as proof that usage
		// access is granted, since without access the query comes back empty; a null manager also
		// counts as no access.
		UsageStatsManager usm = (UsageStatsManager) this.getSystemService(USAGE_STATS_SERVICE);
		Calendar calendar = Calendar.getInstance();
	    calendar.add(Calendar.HOUR_OF_DAY, -1);
	    Calendar cal = Calendar.getInstance();
	    if (usm != null) {
	    	 List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, calendar.getTimeInMillis(), cal.getTimeInMillis());
			  if (appList != null && appList.size() > 0)
			        return true;
			  else
			        return false;
		  } else
		        return false;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.i("", "Pause");
		System.gc();System.gc();System.gc();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The counter grows by one per resume until the user rates or it reaches 65. The dialog
		// shows when the value read is 5, 20 or 40; the first resume reads 0 and stores 1, so the
		// first prompt comes on the sixth resume. The increment after showing moves the counter
		// past the trigger value, so the next resume shows nothing.
		int count = myPreference.getInt("mCount205", 0);
		Boolean rated = myPreference.getBoolean("mRate205", false);
		
		if(count==5||count==20||count==40){
			if(!rated){
				AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
				myDialog.setCancelable(false);
				myDialog.setTitle(getString(R.string.support));
				myDialog.setMessage(getString(R.string.rating));
				// The negative button carries the yes label and leads to OkOnClickListener; the
				// positive one only dismisses, so only the first stops future prompts.
				myDialog.setNegativeButton(getString(R.string.yesok), new OkOnClickListener());
				myDialog.setPositiveButton(getString(R.string.nothanks), new CancelOnClickListener());
				AlertDialog a = myDialog.create();
				a.show();
				}
		}
		if(!rated){
			if(count<65){
			editor.putInt("mCount205", (count+1));
			editor.commit();
			}
		}
		
		// Refreshes both tiles each time the screen returns, for example after a permission screen
		// or a store visit.
		serviceText();
		proText();
	}
	/**
	 * Opens this app's own store page, falling back to the web page, then sets mRate205 so
	 * onResume neither prompts nor counts again.
	 */
	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			try {
		   		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.talvovex.smartwake")));
		   	 } catch (ActivityNotFoundException anfe) {
		   		 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.talvovex.smartwake")));
		     }
         dialog.dismiss();
         editor.putBoolean("mRate205", true);
         editor.commit();
		}
	}
	
	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Shows the thanks label and unlock image when isAnim reports that this app and the .pro
	 * package pass the signature check; otherwise it shows the pro offer.
	 */
	public void proText(){
		ImageView image = (ImageView)findViewById(R.id.image7);
		TextView text = (TextView)findViewById(R.id.text7);
		
			if(isAnim().equals(true))
			{
				
				image.setImageResource(R.drawable.x_unlock);
				text.setText(R.string.pref_thanks);
			}else
			{
				image.setImageResource(R.drawable.x_pro);
				text.setText(R.string.pref_info_pro);
			}
	}
	
	/**
	 * Returns null, after printing the stack trace, when the AUTOSTART package isn't installed.
	 */
	private PackageInfo getInfo()
	{
		PackageInfo pi = null;
		try {
			pi = PackageManagerWrapper.getPackageInfo(getPackageManager(), AUTOSTART,
				PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	/**
	 * Returns null, after printing the stack trace, when the ANIMATION package can't be found.
	 */
	private PackageInfo getPackageInfo()
	{
		PackageInfo pi = null;
		try {
			pi = PackageManagerWrapper.getPackageInfo(getPackageManager(), ANIMATION, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	/**
	 * True only when the wrapper's checkSignatures returns 0 for ANIMATION against AUTOSTART; this
	 * static form lets callers without this activity run the check with any Context.
	 */
	public static Boolean isAnim(Context context) {
		final int code =
				PackageManagerWrapper.checkSignatures(context.getPackageManager(),
						ANIMATION, AUTOSTART);
		
		return code == 0 ? true : false;
	}
	
	/**
	 * Same check as the static form, using this activity's package manager.
	 */
	public Boolean isAnim(){
		
		final int code =
				PackageManagerWrapper.checkSignatures(getPackageManager(), ANIMATION, AUTOSTART);
		
		final boolean signatureResult = code == 0 ? true : false;
		
		if(signatureResult)
			return true;
		else
			return false;
	}
	
	/**
	 * When prefRunning is on and the service isn't running, starts it; on Android M and later it
	 * starts only once overlay drawing is allowed. The label reads running even if the start was
	 * skipped. When the flag is off, it calls stopService on every refresh.
	 */
	@SuppressLint("NewApi")
	public void serviceText(){
		
		TextView text = (TextView)findViewById(R.id.text1);
		ImageView image = (ImageView)findViewById(R.id.image1);
		
		if(myPreference.getBoolean("prefRunning", false)){
			
			if(!isMyServiceRunning()){
				if(SDK_NUMBER>=Build.VERSION_CODES.M){
					if(Settings.canDrawOverlays(this)){
					start();
					}
				}else{
					start();
				}
			}
			text.setText(R.string.pref_running_on);
			image.setImageResource(R.drawable.x_stop);
			
		}else{
			stop();
			text.setText(R.string.pref_running_off);
			image.setImageResource(R.drawable.x_run);
		}
		
	}
	public void start(){
    	startService(new Intent(this, GestureDetector.class));
    }
	public void stop(){
		stopService(new Intent(this, GestureDetector.class));
	}
	
	/**
	 * Scans the running services for this package's GestureDetector class by full class name;
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (GestureDetector.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@SuppressLint("NewApi")
	public void startAppAccess() {
		// Opens usage access settings only while hasUsage finds no data, with the result coming
		// back as 102; devices without that screen go straight to the overlay step.
		if(!hasUsage())
			{
				try {
					startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 102);
				} catch (ActivityNotFoundException e) {
					startOverAccess();
				}
			}
	}
	
	@SuppressLint("NewApi")
	public void startOverAccess() {
		// The overlay permission exists only from Android M. Earlier versions, or an app already
		// allowed, end the chain without request 103, and any exception from opening the screen is
		// ignored.
		if(SDK_NUMBER >= Build.VERSION_CODES.M)
		{
		if(Settings.canDrawOverlays(this)){}else{
					try {
						startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
								103);
					} catch (Exception e) {}
				}
		}
	}
}
