package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class ForecastUtilsTest {

	/** The day starts at the start hour included and ends at the end hour excluded. */
	@Test
	public void daytimeAtAndAroundStartAndEndHours() {
		// Built around the live clock hour, so near midnight the bounds passed can fall outside 0
		// to 23.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		assertTrue(ForecastUtils.isDaytime(hour, hour + 1));
		assertTrue(ForecastUtils.isDaytime(hour - 1, hour + 1));
		assertFalse(ForecastUtils.isDaytime(hour + 1, hour + 2));
		assertFalse(ForecastUtils.isDaytime(hour - 1, hour));
	}
}
