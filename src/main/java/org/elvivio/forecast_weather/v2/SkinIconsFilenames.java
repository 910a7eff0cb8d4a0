/*
 * Supplies weather condition names as bare lowercase strings with no directory or extension. The
 * fields are static but not final, so any reassignment is seen by every reader.
 */
package org.elvivio.forecast_weather.v2;

public class SkinIconsFilenames
{
	// Unknow weather
	public static String UNKNOW = "na";
	
	// Non critical weather conditions
	public static String DUST_SMOKE = "dust"; 
	public static String FOG = "fog"; 
	public static String HAZE = "haze"; 
	public static String MOSTLY_CLOUDY = "mostly_cloudy"; 
	public static String PARTLY_CLOUDY = "partly_cloudy"; 
	public static String ICY = "icy";
	
	/**
	 * STORM belongs to none of the commented groups.
	 */
	public static String STORM = "storm";

	// Snow/Rain related filesnames	
	public static String SNOW = "snow";
	/**
	 * Multi-word values join their words with underscores.
	 */
	public static String CHANCE_OF_SNOW = "chance_of_snow"; 
	public static String SLEET = "sleet";
	public static String CHANCE_OF_RAIN = "chance_of_rain";
	public static String RAIN = "rain"; 
	
	// No rain filenames
	public static String MOSTLY_SUNNY = "mostly_sunny";
	public static String SUNNY = "sunny";
}
