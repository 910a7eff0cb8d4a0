package org.elvivio.widget_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Detects the LG Exchange calendar provider: one probe query of the given URI.
 */
public class UtilsLGCalendar {

	private static UtilsLGCalendar instance;
	private static final String TAG = "UtilsLGCalendar";
	private static final boolean LOGD = true;
	private static boolean sIsPresent = true;

	/**
	 * Detection runs once; later calls ignore ctx and puri.
	 */
	public static UtilsLGCalendar getInstance(Context ctx, Uri puri) {
		if (instance == null) {
			instance = new UtilsLGCalendar(ctx, puri);
		}
		return instance;
	}

	private UtilsLGCalendar(Context ctx, Uri puri) {
		ContentResolver lCR = ctx.getContentResolver();
		Cursor lCursor = null;
		// The flag is static, so the probe below settles it again for this instance.
		sIsPresent = true;

		try {
			// A thrown exception is treated like a null cursor: the provider counts as absent.
			lCursor = lCR.query(puri, null, null, null, null);
		} catch (Exception e) {
			// nope
		}

		if (lCursor == null) {
			sIsPresent = false;
			if (LOGD) Log.d(TAG,"No LG Exchange calendar found");
		}
		else {
			// Only presence matters; the cursor is closed without reading any row.
			lCursor.close();
		}
	}

	public boolean isInstalled() {
		if (LOGD) Log.d(TAG,"isInstalled = " + sIsPresent);
		return sIsPresent;
	}
}
