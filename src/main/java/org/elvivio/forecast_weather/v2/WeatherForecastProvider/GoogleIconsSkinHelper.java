/*
 * Maps a forecast icon URL to the app's icons. The last URL path segment is reduced to a bare
 * condition keyword, looked up by exact match in a static table, and turned into either a drawable
 * resource id or a skin icon file name. Both public lookups share the parsing in getCondition and
 * the same day/night rule: the night variant is chosen only when daytime is false and the row has
 * a positive night id. Unknown or empty input yields the not-available drawable or an empty name,
 * and the class keeps no per-instance state.
 */
package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import org.elvivio.forecast_weather.v2.R;
import org.elvivio.forecast_weather.v2.SkinIconsFilenames;

public class GoogleIconsSkinHelper extends SkinHelper {
	
	/**
	 * Table from condition keyword to day drawable, night drawable and skin icon name. A -1 in the
	 * night column means there is no night variant, so both lookups fall back to the day result.
	 * Spelling variants such as mostlycloudy and mostly_cloudy each need their own row because
	 * matching is exact.
	 */
	public static final MatchingTriplet []
			
 			//              url 			                   day night 			internal skin desc.
		convertTable = {
						new MatchingTriplet("chance_of_rain", 		R.drawable.weather_large_showers, 		      -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("chance_of_snow", 		R.drawable.weather_large_snow, 		          -1, 	 	SkinIconsFilenames.SNOW),
						new MatchingTriplet("chance_of_storm", 		R.drawable.weather_large_storm, 		      -1, 		SkinIconsFilenames.STORM),
						
						new MatchingTriplet("cloudy", 		        R.drawable.weather_large_big_clouds, 		  R.drawable.weather_large_few_clouds_night, 		SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("cloudysometimesrainy", R.drawable.weather_large_big_clouds, 		  R.drawable.weather_large_few_clouds_night, 		SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("cloudysometimessunny", R.drawable.weather_large_big_clouds, 		  -1, 		SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("cloudythensunny", 		R.drawable.weather_large_big_clouds, 		  -1, 		SkinIconsFilenames.MOSTLY_CLOUDY),

						new MatchingTriplet("drizzle", 		R.drawable.weather_large_showers_scattered,                       -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("dust", 		R.drawable.weather_large_severe_alert,                            -1, 		SkinIconsFilenames.DUST_SMOKE),
						new MatchingTriplet("flurries", 	R.drawable.weather_large_snow,                                           -1, 	SkinIconsFilenames.SNOW),
						new MatchingTriplet("fog", 		    R.drawable.weather_large_haze_alert,                             -1, 		SkinIconsFilenames.FOG),
						new MatchingTriplet("foggy", 		R.drawable.weather_large_haze_alert,                              -1, 		SkinIconsFilenames.FOG),
						new MatchingTriplet("heavyrain", 	R.drawable.weather_large_showers,            -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("heavysnow", 	R.drawable.weather_large_snow,                                   -1, 		SkinIconsFilenames.SNOW),
						new MatchingTriplet("haze", 		R.drawable.weather_large_haze_alert,                             -1, 		SkinIconsFilenames.HAZE),
						new MatchingTriplet("hazy", 		R.drawable.weather_large_haze_alert,                             -1, 		SkinIconsFilenames.HAZE),
						new MatchingTriplet("icy", 		    R.drawable.weather_large_snow_icy,                               -1, 		SkinIconsFilenames.ICY),
						new MatchingTriplet("mist", 		R.drawable.weather_large_haze_alert,                             -1, 		SkinIconsFilenames.FOG),

                        new MatchingTriplet("mostlycloudy", 		R.drawable.weather_large_big_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("mostly_cloudy", 		R.drawable.weather_large_big_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("mostly_sunny", 		R.drawable.weather_large_few_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.MOSTLY_SUNNY),
						new MatchingTriplet("overcast", 	        R.drawable.weather_large_big_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.MOSTLY_CLOUDY),
						new MatchingTriplet("partlycloudy", 	    R.drawable.weather_large_few_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.PARTLY_CLOUDY),
                        new MatchingTriplet("partly_cloudy", 		R.drawable.weather_large_few_clouds,                      R.drawable.weather_large_few_clouds_night,	SkinIconsFilenames.PARTLY_CLOUDY),


						new MatchingTriplet("rain", 		R.drawable.weather_large_showers,                                -1, 		SkinIconsFilenames.RAIN),
                        new MatchingTriplet("rainy", 		R.drawable.weather_large_showers,                                -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("rainysometimescloudy",  R.drawable.weather_large_showers,                       -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("rainythencloudy",   	 R.drawable.weather_large_showers,                       -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("rain_snow",    R.drawable.weather_large_showers,                                -1, 		SkinIconsFilenames.SNOW),

						new MatchingTriplet("scatteredthunderstorms", 		R.drawable.weather_large_storm,                   -1, 		SkinIconsFilenames.STORM),
						new MatchingTriplet("scatteredshowers", 			R.drawable.weather_large_showers_scattered,             -1, 		SkinIconsFilenames.CHANCE_OF_RAIN),
						new MatchingTriplet("showers", 			            R.drawable.weather_large_showers,                           -1, 		SkinIconsFilenames.RAIN),
						new MatchingTriplet("snowflurries", 				R.drawable.weather_large_snow,                              -1, 		SkinIconsFilenames.SNOW),
						new MatchingTriplet("smoke", 				        R.drawable.weather_large_severe_alert,                      -1, 		SkinIconsFilenames.DUST_SMOKE),
						new MatchingTriplet("snow", 				        R.drawable.weather_large_snow,                              -1, 		SkinIconsFilenames.SNOW),
                        new MatchingTriplet("sleet", 				        R.drawable.weather_large_snow,                              -1, 		SkinIconsFilenames.SNOW),
                        new MatchingTriplet("storm", 				        R.drawable.weather_large_storm,                             -1, 		SkinIconsFilenames.STORM),
						new MatchingTriplet("sunny", 						R.drawable.weather_large_clear,                             R.drawable.weather_large_clear_night, 		SkinIconsFilenames.SUNNY),
						new MatchingTriplet("sunnysometimescloudy", 		R.drawable.weather_large_few_clouds,                        R.drawable.weather_large_few_clouds_night, 		SkinIconsFilenames.MOSTLY_SUNNY),
						new MatchingTriplet("sunnysometimesrainy", 			R.drawable.weather_large_few_clouds,                        R.drawable.weather_large_few_clouds_night, 		SkinIconsFilenames.MOSTLY_SUNNY),
						new MatchingTriplet("sunnythencloudy", 				R.drawable.weather_large_few_clouds,                        R.drawable.weather_large_few_clouds_night, 		SkinIconsFilenames.MOSTLY_SUNNY),


                        new MatchingTriplet("thunderstorms", 		R.drawable.weather_large_storm,                                  -1, 		SkinIconsFilenames.STORM),
						new MatchingTriplet("thunderstorm", 		R.drawable.weather_large_storm,                                  -1, 		SkinIconsFilenames.STORM),
						new MatchingTriplet("windy", 		        R.drawable.weather_large_severe_alert,                           -1, 		SkinIconsFilenames.STORM)
		};

	/**
	 * Returns the drawable for the parsed condition. For example, weather_sunny-40.gif at night
	 * becomes sunny, whose night id is positive, so the result is weather_large_clear_night. The
	 * keyword rain at night has -1 and falls back to weather_large_showers.
	 */
	@Override
	public int getInternalIconForForecast(String icon_url, boolean daytime) {
		// Guards against null before getCondition calls split on it; empty input would match no
		// table row anyway.
		if (icon_url == null || icon_url.equals("")) 
			return R.drawable.weather_large_na;
		
		String conditions = getCondition(icon_url);
	    for (MatchingTriplet trip : convertTable) {
	        // The comparison is exact and case-sensitive, so Sunny, or a keyword with leftover
	        // suffixes, matches nothing and falls through to the not-available icon.
	        if (trip.url.equals(conditions))
	        	return daytime || trip.resIdNight <= 0 ? trip.resIdDay : trip.resIdNight;
	    }
	    
	    return R.drawable.weather_large_na;
	}
	
	/**
	 * Builds a skin icon file name from the matched row's skinIconName. It adds _night only under
	 * the same rule as the drawable lookup, and adds .png when withExtension is set. For example,
	 * sunny at night with an extension gives the SUNNY name followed by _night.png.
	 */
	@Override
	public String getIconBitmapForForecast(String icon_url, boolean daytime, boolean withExtension) {
		// conditions holds first the parsed keyword and then the result; its empty initial value
		// is what null or empty input returns.
		String conditions = "";
		if (icon_url == null || icon_url.equals("")) 
			return conditions;
		
		conditions = getCondition(icon_url);
	    for (MatchingTriplet trip : convertTable) {
	        // entries without a skin icon name are skipped
	        if (trip.url.equals(conditions) && trip.skinIconName != null) {
	            // The night suffix depends on the row's drawable night id, not on which skin files
	            // exist, so a row with -1 at night yields the day file name.
	            if (daytime || trip.resIdNight <= 0)
	            	conditions = trip.skinIconName + (withExtension ? ".png" : "");
	            else
	            	conditions = trip.skinIconName  + "_night" + (withExtension ? ".png" : ""); 
	            
	        	return conditions;
	        }
	    }
	    
	    // Either no row matched or the matching row had no skin name; the caller gets an empty
	    // name, not null.
	    return "";
	}

	/**
	 * Reduces a URL to the keyword used in the table. It takes the text after the last slash and
	 * deletes every occurrence of .gif, -40, weather_, jp_ and cn_. For example,
	 * /images/weather/cn_rainy.gif becomes rainy.
	 */
	private String getCondition(String iconUrl) {
	    // split drops trailing empty strings, so a URL ending in a slash yields the segment before
	    // it, e.g. a/b/ gives b.
	    String[] conditionsSplit = iconUrl.split("/");
	    String iconName = conditionsSplit[conditionsSplit.length - 1];
	    iconName = iconName.replace(".gif", "");
	    // replace deletes matches anywhere in the name, not only as a prefix or suffix, so a
	    // keyword that contains one of these tokens would be altered as well.
	    iconName = iconName.replace("-40", "");
	    iconName = iconName.replace("weather_", ""); 
	    iconName = iconName.replace("jp_", "");
	    iconName = iconName.replace("cn_", "");
	    
	    return iconName;
	}
}
