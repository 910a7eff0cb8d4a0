/*
 * Maps weather condition text to icons in two ways for the base skin helper. Free text is
 * lowercased, has its spaces turned into underscores and is run through an ordered chain of
 * case-insensitive substring patterns, giving a skin file name such as "rain_night.png" that the
 * base class looks up in the skin folder. A URL-like string is cut to its last path segment
 * without ".gif" and matched against a second pattern set to pick a built-in drawable id. In both
 * chains the first matching pattern wins, so the order of the checks decides the result whenever
 * several patterns match.
 */
package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import java.util.regex.Pattern;

import org.elvivio.forecast_weather.v2.R;

/**
 * The sExt patterns serve getSkinIconNameFromConditions and expect underscore-separated words,
 * while the sIcon patterns serve getInternalIconForForecast and expect run-together names such as
 * chancerain.
 */
public class WUIconsSkinHelper extends SkinHelper {

	// icons pattern
	private final static Pattern sExtIconChanceOfSnow 		= Pattern.compile("chance_of_flurries|chance_of_snow|chance_of_sleet", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconChanceOfRain 		= Pattern.compile("chance_of_rain", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconChanceOfStorm 		= Pattern.compile("chance_of_storm", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconCloudy 			= Pattern.compile("cloudy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconDust 				= Pattern.compile("alert|advisory|warning|watch|dust|windy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconFog 				= Pattern.compile("fog", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconHaze 				= Pattern.compile("hazy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconMostlyCloudy 	 	= Pattern.compile("mostly_cloudy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconMostlySunny 		= Pattern.compile("mostly_sunny|partly_sunny", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconPartlyCloudy 		= Pattern.compile("partly_cloudy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconRain				= Pattern.compile("rain", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconSleet 				= Pattern.compile("sleet", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconSmoke 				= Pattern.compile("smoke", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconSnow 				= Pattern.compile("snow|frost|flurries", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconStorm 				= Pattern.compile("storm", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconSunny 				= Pattern.compile("sunny|clear", Pattern.CASE_INSENSITIVE);
	private final static Pattern sExtIconThunderStorm		= Pattern.compile("thunderstorms|chance_of_thunderstorms", Pattern.CASE_INSENSITIVE);

	// icon patterns to map with the internal drawables
	private final static Pattern sIconAlert 				= Pattern.compile("alert|advisory|warning|watch|dust|smoke|windy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconStorm 				= Pattern.compile("chancetstorms|storm|chance_of_storm|tstorms", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconSnow 					= Pattern.compile("chancesleet|chancesnow|chanceflurries|flurries|sleet|snow", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconIcy 					= Pattern.compile("icy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconShower 				= Pattern.compile("rain", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconScatter 				= Pattern.compile("chancerain|mist", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconClear 				= Pattern.compile("sunny|clear|mostlysunny", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconFewClouds				= Pattern.compile("partlycloudy|partlysunny", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconBigClouds				= Pattern.compile("cloudy|mostlycloudy", Pattern.CASE_INSENSITIVE);
	private final static Pattern sIconHazeAlert				= Pattern.compile("hazy|fog", Pattern.CASE_INSENSITIVE);

	/**
	 * Transform an icon_url to a skin icon name
	 * @param icon_url
	 * @param daytime
	 * @return
	 */
	public String getSkinIconNameFromConditions(String icon_url, boolean daytime) {
			
		// Each check uses find, so a pattern matches anywhere in the text; alert words are tested
		// first, so "chance_of_snow_warning" yields "dust", and partly_cloudy and mostly_cloudy
		// come before the plain cloudy check, which would match both.
		String iconName = null;
		
		// -------------------------
		//	Icons
		// -------------------------
		if (sExtIconDust.matcher(icon_url).find()) {
			iconName = "dust";
		} else if (sExtIconSmoke.matcher(icon_url).find()) {
			iconName = "dust";
		} else if (sExtIconFog.matcher(icon_url).find()) {
			iconName = "fog";
		} else if (sExtIconHaze.matcher(icon_url).find()) {
			iconName = "haze";
		} else if (sExtIconPartlyCloudy.matcher(icon_url).find()) {
			iconName = "partly_cloudy";
		} else if (sExtIconMostlyCloudy.matcher(icon_url).find()) {
			iconName = "mostly_cloudy";
		} else if (sExtIconCloudy.matcher(icon_url).find()) {
			iconName = "partly_cloudy";
		} else if (sExtIconThunderStorm.matcher(icon_url).find()) {
			// Tested before chance_of_storm and storm, both of which would also match
			// "thunderstorms".
			iconName = "thunderstorm";
	    } else if (sExtIconChanceOfSnow.matcher(icon_url).find()) {
			// chance_of_snow is checked before snow, which also matches "chance_of_snow".
			iconName = "chance_of_snow";
		} else if (sExtIconSnow.matcher(icon_url).find()) {
			iconName = "snow";
	    } else if (sExtIconSleet.matcher(icon_url).find()) {
			iconName = "sleet";
	    } else if (sExtIconChanceOfRain.matcher(icon_url).find()) {
			// Reached only for text without snow or sleet words; "chance_of_rain" is caught here
			// before the plain rain pattern below.
			iconName = "chance_of_rain";
	    } else if (sExtIconRain.matcher(icon_url).find()) {
			iconName = "rain";
	    } else if (sExtIconMostlySunny.matcher(icon_url).find()) {
	    	// "partly_sunny" also lands here, and both come before the sunny check, which would
	    	// match them too.
	    	iconName = "mostly_sunny";
	    } else if (sExtIconSunny.matcher(icon_url).find()) {
	    	iconName = "sunny";
	    } else if (sExtIconChanceOfStorm.matcher(icon_url).find()) {
			iconName = "chance_of_storm";
		} else if (sExtIconStorm.matcher(icon_url).find()) {
			iconName = "storm";
		} else {
			// "na" is the skin's no-data icon name, the same as DEFAULT_ICON_NAME in the base
			// class.
			iconName = "na";
		}
		
		return iconName;
	}	
	
	/**
	 * Transform an icon_url to a default skin resource (in case of no skin/on external skin)
	 * @param icon_url
	 * @param daytime
	 * @return
	 */
	@Override
	public int getInternalIconForForecast(String icon_url, boolean daytime) {
		
		int iconResId;
		
		// icon_url must not be null. Only the last "/" segment is matched, with ".gif" removed, so
		// "a/b/chancerain.gif" becomes "chancerain"; a string without a slash is used whole, and
		// an empty one falls through to the na drawable.
		String[] conditionsSplit = icon_url.split("/");
		String conditions = conditionsSplit[conditionsSplit.length - 1].replace(".gif", "");
		
		// -------------------------
		//	Icons Clear/Clouds
		// -------------------------
		if (sIconAlert.matcher(conditions).find()) {
			iconResId = R.drawable.weather_large_severe_alert;
		} else if (sIconHazeAlert.matcher(conditions).find()) {
			iconResId = R.drawable.weather_large_haze_alert;
		} else if (sIconFewClouds.matcher(conditions).find()) {
			// partlycloudy is caught here before the big-clouds pattern, whose "cloudy"
			// alternative would also match it.
			if (daytime)
				iconResId = R.drawable.weather_large_few_clouds;
			else
				iconResId = R.drawable.weather_large_few_clouds_night;
		} else if (sIconBigClouds.matcher(conditions).find()) {
			// At night big clouds use the same few-clouds night drawable.
			if (daytime)
				iconResId = R.drawable.weather_large_big_clouds;
			else
				iconResId = R.drawable.weather_large_few_clouds_night;
		} 
		
		// -------------------------
		//	Icons storm/snow
		// -------------------------
		else if (sIconIcy.matcher(conditions).find()) {
			// Tested before the storm and snow patterns, so a name containing both "icy" and
			// "snow" gets the icy drawable.
			iconResId = R.drawable.weather_large_snow_icy;
		} else if (sIconStorm.matcher(conditions).find()) {
			iconResId = R.drawable.weather_large_storm;
		} else if (sIconSnow.matcher(conditions).find()) {
			iconResId = R.drawable.weather_large_snow;
		} 
		
		// -------------------------
		//	Icons shower
		// -------------------------
		else if (sIconScatter.matcher(conditions).find()) {
			// "chancerain" passes every earlier check and is matched here before the shower check,
			// whose "rain" would also match it, so it gets the scattered drawable.
			iconResId = R.drawable.weather_large_showers_scattered;
		} else if (sIconShower.matcher(conditions).find()) {
			iconResId = R.drawable.weather_large_showers;
		} else if (sIconClear.matcher(conditions).find()) {
	    	if (daytime)
	    		iconResId = R.drawable.weather_large_clear;
	    	else
	    		iconResId = R.drawable.weather_large_clear_night;
		} else {
			iconResId = R.drawable.weather_large_na;
		}

		return iconResId;
		
	}
	
	
	/**
	 * get the icon path from the skin folder for forecast
	 * @param icon_url
	 * @param daytime
	 * @param withExtension
	 * @return
	 */
	@Override
	public String getIconBitmapForForecast(String icon_url, boolean daytime, boolean withExtension) {

		String iconName = "";
		
		// An empty result makes the base class decode the built-in "na" drawable instead of a skin
		// file.
		if ((icon_url == null) || (icon_url.equals(""))) {
			return "";
		}
		
		// Normalising fits the text to the sExt patterns, so "Chance of Rain" at night with
		// extension gives "chance_of_rain" and then "chance_of_rain_night.png".
		String conditions = icon_url.replace(" ", "_").toLowerCase();
		iconName = getSkinIconNameFromConditions(conditions, daytime);
		
		// The night suffix is added even to "na", giving "na_night"; the base class retries with
		// daytime true when the night file does not exist.
		if (!daytime) {
			iconName += "_night";
		}
		if (withExtension)
			iconName += ".png";

		return iconName;
	}
}
