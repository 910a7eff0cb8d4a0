/*
 * Abstract base with no state or behaviour beyond a public no-argument constructor.
 */
package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

public abstract class AbstractWebserviceHelper {

	
	public AbstractWebserviceHelper() {
	}
}
