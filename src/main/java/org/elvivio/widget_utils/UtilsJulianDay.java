package org.elvivio.widget_utils;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Date;
import java.util.TimeZone;

/**
 * Julian day numbers, as the calendar provider stores them in the startDay and endDay columns.
 */
public class UtilsJulianDay {

	/**
	 * The Julian day of the local date of the given time.
	 */
	public static long getFromDate(Date date) {
		long millis = date.getTime();
		// getOffset includes summer time at that instant, and getJulianDay takes the offset in
		// seconds: UTC+1 gives 3600000 / 1000 = 3600.
		long gmtoffSeconds = TimeZone.getDefault().getOffset(millis) / DateUtils.SECOND_IN_MILLIS;
		return Time.getJulianDay(millis, gmtoffSeconds);
	}
}
