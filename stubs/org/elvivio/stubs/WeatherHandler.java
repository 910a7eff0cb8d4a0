package org.elvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in (not part of the app) for the weather web service that WebserviceHelper asks (property
 * forecast_weather.weather_server). GET /weather?lat=..&lon=..&hl=..&oe=..&unit=US|SI&provider=..
 * answers the forecast of the city of cities.csv nearest to lat/lon as an XML reply shaped like
 * the old Google weather API: temperatures in the requested unit, days of the week in the hl
 * language, icon urls in the provider's style, encoded in oe (default ISO-8859-1). A missing or
 * malformed lat/lon or an unknown oe gets HTTP 400.
 */
class WeatherHandler implements HttpHandler {

	/** cities.csv's neutral icon keys as WU icon names (google providers use the keys as they are). */
	private static final Map<String, String> WU_ICONS = Map.of(
			"sunny", "clear", "partly_cloudy", "partlycloudy", "cloudy", "cloudy", "rain", "rain",
			"chance_of_rain", "chancerain", "snow", "snow", "storm", "tstorms", "fog", "fog");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.queryParameters(exchange);
		double lat, lon;
		Charset charset;
		try {
			lat = Double.parseDouble(query.get("lat"));
			lon = Double.parseDouble(query.get("lon"));
			charset = Charset.forName(query.getOrDefault("oe", "ISO-8859-1"));
		} catch (NullPointerException | IllegalArgumentException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		boolean us = "US".equals(query.get("unit"));
		String provider = query.getOrDefault("provider", "google");
		boolean google = provider.equals("google") || provider.equals("google2");
		Locale locale = Locale.forLanguageTag(query.getOrDefault("hl", "en"));

		Cities.City city = Cities.nearest(lat, lon);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"").append(charset.name()).append("\"?>\n");
		xml.append("<xml_api_reply version=\"1\"><weather>\n");
		xml.append("<forecast_information>").append(data("city", city.name)).append(data("unit_system", us ? "US" : "SI")).append("</forecast_information>\n");
		xml.append("<current_conditions>").append(data("condition", city.conditions))
				.append(data("temp_f", fahrenheit(city.tempC))).append(data("temp_c", city.tempC))
				.append(data("icon", iconUrl(city.icon, google))).append("</current_conditions>\n");
		LocalDate date = LocalDate.now();
		for (Cities.Day day : city.days) {
			xml.append("<forecast_conditions>").append(data("day_of_week", date.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale)))
					.append(data("low", us ? fahrenheit(day.lowC) : day.lowC)).append(data("high", us ? fahrenheit(day.highC) : day.highC))
					.append(data("icon", iconUrl(day.icon, google))).append(data("condition", day.conditions)).append("</forecast_conditions>\n");
			date = date.plusDays(1);
		}
		xml.append("</weather></xml_api_reply>\n");

		byte[] body = xml.toString().getBytes(charset);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=" + charset.name());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String data(String tag, Object value) {
		return "<" + tag + " data=\"" + value + "\"/>";
	}

	private static long fahrenheit(int celsius) {
		return Math.round(celsius * 9 / 5.0 + 32);
	}

	private static String iconUrl(String key, boolean google) {
		return google ? "/ig/images/weather/" + key + ".gif" : "/i/c/k/" + WU_ICONS.get(key) + ".gif";
	}
}
