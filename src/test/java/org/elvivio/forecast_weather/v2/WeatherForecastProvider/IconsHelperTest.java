/*
 * Checks how each provider's icon helper maps icon URL paths to built-in drawables, for google,
 * google2, wunderground and noaa. The boolean argument picks the day or night drawable, for
 * example sunny gives clear by day and clear_night by night. A path the mapping does not know
 * gives weather_large_na, and the three-argument bitmap lookup gives an empty string for it.
 */
package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import static org.junit.Assert.assertEquals;

import org.elvivio.forecast_weather.v2.R;
import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The icon urls of each provider's style (as the weather server sends them) map to the built-in drawables. */
@RunWith(RobolectricTestRunner.class)
public class IconsHelperTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void providersIconUrlsMapToBuiltInDrawablesByDayAndNight() {
		SkinHelper google = new WebserviceHelper("google").getIconsHelper();
		assertEquals(R.drawable.weather_large_clear, google.getInternalIconForForecast("/ig/images/weather/sunny.gif", true));
		assertEquals(R.drawable.weather_large_clear_night, google.getInternalIconForForecast("/ig/images/weather/sunny.gif", false));
		// google2 is given the same /ig/images/weather/ path style as google; rain maps to
		// showers.
		assertEquals(R.drawable.weather_large_showers, new WebserviceHelper("google2").getIconsHelper().getInternalIconForForecast("/ig/images/weather/rain.gif", false));

		SkinHelper wu = new WebserviceHelper("wunderground").getIconsHelper();
		assertEquals(R.drawable.weather_large_few_clouds, wu.getInternalIconForForecast("/i/c/k/partlycloudy.gif", true));
		assertEquals(R.drawable.weather_large_few_clouds_night, wu.getInternalIconForForecast("/i/c/k/partlycloudy.gif", false));
		// noaa is given the /i/c/k/ paths, as wunderground is.
		assertEquals(R.drawable.weather_large_snow, new WebserviceHelper("noaa").getIconsHelper().getInternalIconForForecast("/i/c/k/snow.gif", true));

		assertEquals(R.drawable.weather_large_big_clouds, google.getInternalIconForForecast("/ig/images/weather/overcast.gif", true));

		assertEquals(R.drawable.weather_large_na, google.getInternalIconForForecast("/ig/images/weather/unknown.gif", true));
		// With no skin named, this three-argument overload returns an empty string for an unknown
		// path.
		assertEquals("", google.getIconBitmapForForecast("/ig/images/weather/unknown.gif", true, true));
		assertEquals(R.drawable.weather_large_na, wu.getInternalIconForForecast("/i/c/k/unknown.gif", true));
	}
}
