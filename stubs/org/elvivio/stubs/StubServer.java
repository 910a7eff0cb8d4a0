package org.elvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (not part of the app) for the servers the app talks to, which can't be had here: one
 * small HTTP server on the loopback address and a free port, serving the weather service
 * (WeatherHandler), the GeoNames-style search (GeonamesHandler) and the skins server (SkinsHandler).
 * start() points the app at it through the system properties that its server addresses read.
 */
public final class StubServer {

	/** The stubs/ folder of the project (tests and the start command run from the project folder). */
	public static final File STUBS_DIR = new File(System.getProperty("user.dir"), "stubs");

	private static final String PROPERTY_BASE_URL = "forecast_weather.stub_server";

	/**
	 * Starts the server once per JVM and returns its base URL, "http://127.0.0.1:PORT/". Call it
	 * before the app's classes that read a server address are loaded.
	 */
	public static synchronized String start() throws IOException {
		String baseUrl = System.getProperty(PROPERTY_BASE_URL);
		if (baseUrl == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/weather", new WeatherHandler());
			server.createContext("/geonames", new GeonamesHandler());
			server.createContext("/", new SkinsHandler());
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			System.setProperty(PROPERTY_BASE_URL, baseUrl);
			System.setProperty("forecast_weather.weather_server", baseUrl + "weather");
			System.setProperty("forecast_weather.geonames_server", baseUrl + "geonames");
			System.setProperty("forecast_weather.skins_server", baseUrl);
		}
		return baseUrl;
	}

	/** The decoded parameters of the request's query string. */
	static Map<String, String> queryParameters(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}
}
