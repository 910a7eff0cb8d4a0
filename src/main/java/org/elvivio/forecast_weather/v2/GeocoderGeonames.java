package org.elvivio.forecast_weather.v2;

import android.location.Location;

import java.io.IOException;

/** SKELETON: to be written. */
public class GeocoderGeonames {
	public static GeocodeQuery queryLocationFromCity(String city) throws IOException { throw new UnsupportedOperationException(); }
	public static GeocodeQuery queryCityFromLocation(Location location) throws IOException { throw new UnsupportedOperationException(); }
}
