package org.elvivio.forecast_weather.v2;

import java.util.Calendar;

/**
 * Helpers shared by the widgets.
 */
public class ForecastUtils {

	/**
	 * True when the current local hour is within [startHour, endHour[.
	 */
	public static boolean isDaytime(int startHour, int endHour) {
		// When startHour >= endHour, e.g. 20 to 6, no hour counts as daytime.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour >= startHour && hour < endHour;
	}
}
