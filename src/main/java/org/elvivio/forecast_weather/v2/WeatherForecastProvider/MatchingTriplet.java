package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

/**
 * One row of an icon table: the condition name taken from an icon url, its day and night drawables
 * (-1 when there is none) and its skin icon file name.
 */
public class MatchingTriplet {
	public final String url;
	public final int resIdDay;
	public final int resIdNight;
	public final String skinIconName;

	/**
	 * All fields are final: a table row never changes once built.
	 */
	public MatchingTriplet(String url, int resIdDay, int resIdNight, String skinIconName) {
		this.url = url;
		this.resIdDay = resIdDay;
		this.resIdNight = resIdNight;
		this.skinIconName = skinIconName;
	}
}
