/*
 * Probes once whether a content URI can be queried and keeps the answer in static state.
 * getInstance probes only on its first call and ignores later arguments. redetect probes again and
 * replaces the shared instance, and isInstalled reports the latest result.
 */
package org.elvivio.widget_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class UtilsTouchdownCalendar {

	private static UtilsTouchdownCalendar instance; 
	private static final String TAG = "UtilsTouchdownCalendar";
	private static final boolean LOGD = true;
	private static boolean sIsPresent = true;

	public static UtilsTouchdownCalendar getInstance(Context ctx, Uri puri) {

		if (instance == null) {
			instance = new UtilsTouchdownCalendar(ctx, puri);
		}

		return instance;

	}




	private UtilsTouchdownCalendar(Context ctx, Uri puri) {

		ContentResolver lCR = ctx.getContentResolver();

		String mSelection = null;
		String[] mSelectionArgs = null;

		Cursor lCursorEventsForDay = null;
		sIsPresent = true;

		try { 
			// An exception leaves the cursor null, so the URI counts as absent.
			lCursorEventsForDay = lCR.query(puri, null, mSelection, mSelectionArgs, null);
		} catch (Exception e) {
			// nope
		}

		// test if the uri can be queried
		if (lCursorEventsForDay == null) {
			sIsPresent = false;

			if (LOGD) Log.d(TAG,"No Touchdown calendar found");


		}
		else {
			// The cursor only serves as a probe, so it is closed at once.
			lCursorEventsForDay.close();
		}
		

	}

	
	




	public boolean isInstalled() {
		if (LOGD) Log.d(TAG,"isInstalled = " + sIsPresent);
		return sIsPresent;
	}




	public static UtilsTouchdownCalendar redetect (Context ctx, Uri puri) {
		instance = new UtilsTouchdownCalendar(ctx, puri);
		return instance;
	}
	
	


}
