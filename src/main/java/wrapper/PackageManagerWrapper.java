/*
 * Static pass-throughs: each one calls the given PackageManager with the same arguments and
 * returns its result. A NameNotFoundException from getPackageInfo reaches the caller.
 */
package wrapper;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Hands the app's package look-ups on to the PackageManager. */
public class PackageManagerWrapper {

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}

	public static int checkSignatures(PackageManager pm, String pkg1, String pkg2) {
		return pm.checkSignatures(pkg1, pkg2);
	}
}
