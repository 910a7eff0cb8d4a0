/*
 * Lazily creates one shared instance whose constructor parses the API level from Build.VERSION.SDK
 * and logs it with the device model and name. getVersion returns that stored level.
 */
package org.elvivio.widget_utils;

import android.os.Build;
import android.util.Log;

public class UtilsSdkVersion {
	
	
	private static final boolean LOGD = true;
	private static final String TAG = "UtilsSdkVersion";
	
	private static int sApiLevel;
	
	private static UtilsSdkVersion instance; 
	
	
	
	
	public static UtilsSdkVersion getInstance() {
		
		if (instance == null) {
			instance = new UtilsSdkVersion();
		}
		
		return instance;
		
	}
	

	
	
	private UtilsSdkVersion() {
		
		
		// This value is kept when the SDK string fails to parse.
		sApiLevel = 2; // defaultApiLevel;

		try {
			sApiLevel = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (LOGD) Log.d(TAG, "apiLevel = " + sApiLevel);
		
		if (LOGD) Log.d(TAG, "MODEL = " + Build.MODEL);
		if (LOGD) Log.d(TAG, "DEVICE = " + Build.DEVICE);

		
	}

	

	
	
	
	
	public int getVersion() {
		return sApiLevel;
	}



	

	
	
	
	
	
	
}
