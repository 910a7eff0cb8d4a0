package org.elvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in (not part of the app) for the GeoNames web service that GeocoderGeonames calls:
 * GET .../searchJSON?q=NAME (a city of stubs/cities.csv, case-insensitive) and
 * GET .../findNearbyPlaceNameJSON?lat=..&lng=.. (the nearest city), answered in GeoNames' JSON
 * shape. A missing or bad parameter gives HTTP 400, an unknown name an empty list.
 */
class GeonamesHandler implements HttpHandler {
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StubServer.queryParameters(exchange);
		String path = exchange.getRequestURI().getPath();
		Cities.City city;
		try {
			if (path.endsWith("/searchJSON") && params.containsKey("q")) {
				// Gives one exact-name match at most, unlike GeoNames, which returns every match
				// up to maxRows.
				city = Cities.byName(params.get("q"));
			} else if (path.endsWith("/findNearbyPlaceNameJSON")) {
				city = Cities.nearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng")));
			} else {
				throw new IllegalArgumentException(path);
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		String json;
		if (city == null) {
			json = "{\"totalResultsCount\":0,\"geonames\":[]}";
		} else {
			json = "{\"totalResultsCount\":1,\"geonames\":[{\"name\":\"" + city.name + "\",\"adminName1\":\"" + city.adminName
					+ "\",\"countryCode\":\"" + city.countryCode + "\",\"lat\":\"" + city.lat + "\",\"lng\":\"" + city.lon + "\"}]}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
