/*
 * Reports whether a package is installed by asking PackageManager for its info. A null name or any
 * failure, such as an unknown package, counts as not installed, and each result is logged.
 */
package org.elvivio.widget_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class UtilsApplicationChecker {


	private static final String TAG = "UtilsApplicationChecker";
	private static final boolean LOGD = true;
	
	public static boolean isInstalled (Context ctx, String pName) {
		
		boolean lIsInstalled;
		
		try {
			lIsInstalled = false;
			
			if (pName != null) {
				PackageInfo lInfo = ctx.getPackageManager().getPackageInfo(pName, 0);
				if (lInfo != null) {
					lIsInstalled = true;
				}
				else {
					lIsInstalled = false;
				}
			}
		} catch (Exception e) {
			lIsInstalled = false;
		}
		
		if (LOGD) Log.d (TAG,"isInstalled = " + pName + " = " + lIsInstalled);
				
		return lIsInstalled;
	}
	
}
