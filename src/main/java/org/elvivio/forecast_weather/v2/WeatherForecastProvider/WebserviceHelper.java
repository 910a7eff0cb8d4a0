package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Weather web service client of one provider: fetches a widget's forecast and stores it on the
 * widget's row and forecast rows, and gives the icon helper that maps the provider's icon urls.
 */
public class WebserviceHelper extends AbstractWebserviceHelper {

	/**
	 * Wraps the network, XML and number errors; thrown only after update_status has been set to 0.
	 */
	public static class ForecastParseException extends Exception {
		public ForecastParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	/**
	 * Service address, read once when the class loads; the system property lets runs point it
	 * elsewhere.
	 */
	private static final String SERVER_ADDRESS = System.getProperty("forecast_weather.weather_server", "http://weather.example/weather");

	private static final String[] PROJECTION_APPWIDGET = new String[] {
		"lat",
		"lon",
		"lang",
		"encoding",
		"temp_unit",
	};
	/**
	 * These indexes must follow the order of PROJECTION_APPWIDGET.
	 */
	private static final int COL_LAT = 0;
	private static final int COL_LON = 1;
	private static final int COL_LANG = 2;
	private static final int COL_ENCODING = 3;
	private static final int COL_TEMP_UNIT = 4;

	private final String mProvider;

	public WebserviceHelper(String provider) {
		mProvider = provider;
	}

	public SkinHelper getIconsHelper() {
		// "google" and "google2" share the Google icons; every other provider name gets the WU
		// icons.
		if (mProvider.equals("google") || mProvider.equals("google2"))
			return new GoogleIconsSkinHelper();
		return new WUIconsSkinHelper();
	}

	/**
	 * Requests the forecast at the widget's lat/lon in its language, encoding and temperature unit,
	 * then writes the current conditions on the widget row and replaces its forecast rows, one a
	 * day from today, each valid from local midnight to the next. On any failure the row gets
	 * update_status 0 (the rest is kept) and ForecastParseException is thrown.
	 */
	public void updateForecasts(Context context, Uri appWidgetUri) throws ForecastParseException {
		ContentResolver cr = context.getContentResolver();
		try {
			String url;
			String encoding;
			boolean us;
			Cursor cursor = cr.query(appWidgetUri, PROJECTION_APPWIDGET, null, null, null);
			try {
				cursor.moveToFirst();
				encoding = cursor.getString(COL_ENCODING);
				// Only the exact value "US" selects Fahrenheit; anything else requests SI.
				us = "US".equals(cursor.getString(COL_TEMP_UNIT));
				url = SERVER_ADDRESS + "?lat=" + cursor.getDouble(COL_LAT) + "&lon=" + cursor.getDouble(COL_LON)
						+ "&hl=" + URLEncoder.encode(cursor.getString(COL_LANG), "UTF-8")
						+ "&oe=" + URLEncoder.encode(encoding, "UTF-8")
						+ "&unit=" + (us ? "US" : "SI") + "&provider=" + URLEncoder.encode(mProvider, "UTF-8");
			} finally {
				cursor.close();
			}

			ContentValues current = new ContentValues();
			List<ContentValues> forecasts = new ArrayList<ContentValues>();
			// Decoded with the widget's encoding, the same one requested through oe.
			Reader reply = new InputStreamReader(new URL(url).openStream(), encoding);
			try {
				parseReply(reply, us, current, forecasts);
			} finally {
				reply.close();
			}

			current.put("temp_unit_str", us ? "\u00b0F" : "\u00b0C");
			current.put("update_status", 1);
			current.put("lastUpdated", System.currentTimeMillis());
			cr.update(appWidgetUri, current, null, null);

			Uri forecastsUri = Uri.withAppendedPath(appWidgetUri, "forecasts");
			// Old forecast rows go only after a reply parsed without error, so a failed fetch
			// keeps the previous days.
			cr.delete(forecastsUri, null, null);
			// Four forecasts in the reply give four rows from today's local midnight; adding
			// calendar days keeps midnights across a clock change, so a span can last 23 or 25
			// hours.
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			for (ContentValues forecast : forecasts) {
				forecast.put("validStart", day.getTimeInMillis());
				day.add(Calendar.DAY_OF_MONTH, 1);
				forecast.put("validEnd", day.getTimeInMillis());
				cr.insert(forecastsUri, forecast);
			}
		} catch (IOException | XmlPullParserException | NumberFormatException e) {
			// the widget shows its warning icon until a fetch succeeds
			ContentValues failed = new ContentValues();
			failed.put("update_status", 0);
			cr.update(appWidgetUri, failed, null, null);
			throw new ForecastParseException("Problem getting the forecast", e);
		}
	}

	/**
	 * Reads a reply shaped like the old Google weather API: the data attributes of
	 * current_conditions go into current, each forecast_conditions becomes one forecast row.
	 */
	private static void parseReply(Reader reply, boolean us, ContentValues current, List<ContentValues> forecasts) throws XmlPullParserException, IOException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(reply);
		// Stays 999 (unknown) when the reply has no temperature tag for the chosen unit.
		current.put("current_temp", 999);
		ContentValues forecast = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				String data = xpp.getAttributeValue(null, "data");
				if (tag.equals("forecast_conditions")) {
					forecast = new ContentValues();
					// MIN_VALUE stays when a day has no high or low; DetailsActivity shows it
					// empty.
					forecast.put("tempHigh", Integer.MIN_VALUE);
					forecast.put("tempLow", Integer.MIN_VALUE);
					forecasts.add(forecast);
				} else if (data == null) {
					// a container or a tag with no value
				} else if (forecast != null) {
					// inside the forecast_conditions, which come after the current_conditions
					if (tag.equals("high"))
						forecast.put("tempHigh", Integer.parseInt(data));
					else if (tag.equals("low"))
						forecast.put("tempLow", Integer.parseInt(data));
					else if (tag.equals("condition"))
						forecast.put("conditions", data);
					else if (tag.equals("icon"))
						forecast.put("icon_url", data);
				} else if (tag.equals(us ? "temp_f" : "temp_c")) {
					current.put("current_temp", Integer.parseInt(data));
				} else if (tag.equals("condition")) {
					current.put("conditions", data);
				} else if (tag.equals("icon")) {
					current.put("icon_url", data);
				}
			}
			eventType = xpp.next();
		}
	}
}
