package org.elvivio.forecast_weather.v2;

import android.location.Address;
import android.location.Location;

/** SKELETON: to be written. */
public class GeocodeQuery {
	public String name;
	public String adminName;
	public String countryCode;
	public String postalCode;
	public double lat = Double.NaN;
	public double lon = Double.NaN;

	public GeocodeQuery(Location location) { }
	public GeocodeQuery(String name) { }
	public GeocodeQuery(Address address) { }
}
