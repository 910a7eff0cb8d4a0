package org.elvivio.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in data (not part of the app): the cities of stubs/cities.csv, which the stub weather and
 * GeoNames servers answer from.
 */
public final class Cities {

	/** One forecast day; temperatures in Celsius, icon a neutral key of cities.csv. */
	public static final class Day {
		public final int highC, lowC;
		public final String conditions, icon;

		Day(String field) {
			String[] p = field.split("/");
			highC = Integer.parseInt(p[0]);
			lowC = Integer.parseInt(p[1]);
			conditions = p[2];
			icon = p[3];
		}
	}

	public static final class City {
		public final String name, adminName, countryCode, postalCode, conditions, icon;
		public final double lat, lon;
		public final int tempC;
		public final List<Day> days = new ArrayList<>();

		City(String line) {
			String[] f = line.split(";");
			name = f[0];
			adminName = f[1];
			countryCode = f[2];
			postalCode = f[3];
			lat = Double.parseDouble(f[4]);
			lon = Double.parseDouble(f[5]);
			tempC = Integer.parseInt(f[6]);
			conditions = f[7];
			icon = f[8];
			for (int i = 9; i < f.length; i++) {
				days.add(new Day(f[i]));
			}
		}
	}

	private static List<City> sCities;

	public static synchronized List<City> all() {
		if (sCities == null) {
			List<City> cities = new ArrayList<>();
			try {
				for (String line : Files.readAllLines(new File(StubServer.STUBS_DIR, "cities.csv").toPath(), StandardCharsets.UTF_8)) {
					if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(" ")) {
						cities.add(new City(line));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("stubs/cities.csv unreadable", e);
			}
			sCities = cities;
		}
		return sCities;
	}

	/** The city of that name, case-insensitive, or null. */
	public static City byName(String name) {
		for (City c : all()) {
			if (c.name.equalsIgnoreCase(name.trim())) {
				return c;
			}
		}
		return null;
	}

	/** The city nearest to lat/lon (plain squared degrees: enough to tell these cities apart). */
	public static City nearest(double lat, double lon) {
		City best = null;
		double bestDistance = Double.MAX_VALUE;
		for (City c : all()) {
			double d = (c.lat - lat) * (c.lat - lat) + (c.lon - lon) * (c.lon - lon);
			if (d < bestDistance) {
				bestDistance = d;
				best = c;
			}
		}
		return best;
	}
}
