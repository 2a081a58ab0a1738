/*
 * Shows the licence in a dialog that cannot be cancelled, unless default shared preferences
 * already hold "eula_accepted" as true. Accepting stores that flag, so later calls to show return
 * before building a dialog. Declining finishes the owning activity and stores nothing, so the
 * dialog returns on the next start.
 */
package com.talvovex.smartwake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Shows the licence agreement until it is accepted; declining it closes the app. */
public class Eula {
	private static final String PREF_ACCEPTED = "eula_accepted";
	private final Activity mActivity;

	public Eula(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		if (prefs.getBoolean(PREF_ACCEPTED, false))
			return;
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes at once, so an activity created straight after acceptance
						// already skips the dialog.
						prefs.edit().putBoolean(PREF_ACCEPTED, true).commit();
					}
				})
				.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				})
				.show();
	}
}
