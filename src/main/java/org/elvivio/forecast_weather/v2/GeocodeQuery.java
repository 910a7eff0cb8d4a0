package org.elvivio.forecast_weather.v2;

import android.location.Address;
import android.location.Location;

/**
 * A place as the configure screen looks it up: a name, coordinates, or both once resolved.
 * Coordinates are NaN while unknown.
 */
public class GeocodeQuery {
	public String name;
	public String adminName;
	public String countryCode;
	public String postalCode;
	public double lat = Double.NaN;
	public double lon = Double.NaN;

	/**
	 * Coordinates only: name and the other text fields stay null.
	 */
	public GeocodeQuery(Location location) {
		lat = location.getLatitude();
		lon = location.getLongitude();
	}

	public GeocodeQuery(String name) {
		this.name = name;
	}

	public GeocodeQuery(Address address) {
		name = address.getLocality();
		adminName = address.getAdminArea();
		countryCode = address.getCountryCode();
		postalCode = address.getPostalCode();
		// A missing coordinate stays NaN; test it with Double.isNaN, since NaN never equals
		// itself.
		if (address.hasLatitude()) {
			lat = address.getLatitude();
		}
		if (address.hasLongitude()) {
			lon = address.getLongitude();
		}
	}
}
