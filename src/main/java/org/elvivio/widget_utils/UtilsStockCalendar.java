package org.elvivio.widget_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Finds the package of the platform calendar application of this device.
 */
public class UtilsStockCalendar {

	/** Package of the AOSP calendar, used when no application claims the calendar category. */
	private static final String DEFAULT_PACKAGE_NAME = "com.android.calendar";

	private static UtilsStockCalendar instance;

	private String mPackageName = DEFAULT_PACKAGE_NAME;

	/**
	 * Resolved once per process; later calls return the first answer.
	 */
	public static UtilsStockCalendar getInstance(Context ctx) {
		if (instance == null) {
			instance = new UtilsStockCalendar(ctx);
		}
		return instance;
	}

	private UtilsStockCalendar(Context ctx) {
		// A selector intent matches the launcher activity of whatever app is in the calendar
		// category, not a fixed package.
		Intent calendarIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
		ResolveInfo info = ctx.getPackageManager().resolveActivity(calendarIntent, 0);
		// With no resolved activity or no activityInfo, the default package name stays.
		if (info != null && info.activityInfo != null) {
			mPackageName = info.activityInfo.packageName;
		}
	}

	public String getPackageName() {
		return mPackageName;
	}
}
