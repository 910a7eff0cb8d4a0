package org.elvivio.widget_utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsJulianDayTest {

	/**
	 * Read before the test changes it; restored after each test so its zone doesn't leak into
	 * later tests in this JVM.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	private static long julianDayAt(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so each time is exact to the minute.
		cal.clear();
		cal.set(2026, Calendar.DECEMBER, day, hour, minute);
		return UtilsJulianDay.getFromDate(cal.getTime());
	}

	/** The local date counts, not the UTC one, on both sides of midnight. */
	@Test
	public void localDateOnBothSidesOfMidnight() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		// 00:30 in Paris is still the 12th in UTC
		assertEquals(2461388, julianDayAt(13, 0, 30));
		assertEquals(2461388, julianDayAt(13, 23, 59));
		assertEquals(2461389, julianDayAt(14, 0, 0));

		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// 23:30 in New York is already the 14th in UTC
		assertEquals(2461388, julianDayAt(13, 23, 30));
	}
}
