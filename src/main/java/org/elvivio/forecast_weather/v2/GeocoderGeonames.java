package org.elvivio.forecast_weather.v2;

import android.location.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fallback geocoder when Android's Geocoder finds nothing: a GeoNames-style JSON web service, searched
 * by place name or for the nearest place to a position. Only the best match is kept.
 */
public class GeocoderGeonames {

	/**
	 * Service address, read once when the class loads; the system property lets runs point it
	 * elsewhere.
	 */
	private static final String SERVER_ADDRESS = System.getProperty("forecast_weather.geonames_server", "http://geonames.example/geonames");

	public static GeocodeQuery queryLocationFromCity(String city) throws IOException {
		// maxRows=1 asks the service for the best match only; the name is URL-encoded as UTF-8.
		return query(SERVER_ADDRESS + "/searchJSON?q=" + URLEncoder.encode(city, "UTF-8") + "&maxRows=1");
	}

	public static GeocodeQuery queryCityFromLocation(Location location) throws IOException {
		// Doubles are appended with Double.toString, so the decimal separator is always a dot
		// whatever the locale.
		return query(SERVER_ADDRESS + "/findNearbyPlaceNameJSON?lat=" + location.getLatitude() + "&lng=" + location.getLongitude());
	}

	/**
	 * Fetches the reply and turns its first "geonames" entry into a query, or null when the list is
	 * empty.
	 */
	private static GeocodeQuery query(String url) throws IOException {
		StringBuilder reply = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, which leaves the JSON meaning unchanged.
				reply.append(line);
			}
		} finally {
			reader.close();
		}
		try {
			JSONArray geonames = new JSONObject(reply.toString()).getJSONArray("geonames");
			if (geonames.length() == 0) {
				return null;
			}
			JSONObject place = geonames.getJSONObject(0);
			GeocodeQuery result = new GeocodeQuery(place.getString("name"));
			// Missing optional fields stay null rather than becoming empty strings.
			result.adminName = place.optString("adminName1", null);
			result.countryCode = place.optString("countryCode", null);
			result.lat = place.getDouble("lat");
			result.lon = place.getDouble("lng");
			return result;
		} catch (JSONException e) {
			// JSON errors become IOException so callers catch a single exception type.
			throw new IOException("bad GeoNames reply", e);
		}
	}
}
