/*
 * Checks AppWidgetDatabase through the content resolver alone: a row inserted with the value types
 * the configure screen saves reads back through the widget projection, forecasts stored under a
 * widget's URI are picked by time and listed earliest span first, the widget's deleted broadcast
 * removes one widget's row and forecasts, and the backup helpers insert then update a single row.
 * Each test uses its own widget id, 12 to 16, so the rows one test writes are not the ones another
 * test queries.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetDatabaseTest {

	/** BigCalAppWidget's PROJECTION_APPWIDGETS. */
	private static final String[] PROJECTION_WIDGET = new String[] {
		"title", "temp_unit_str", "current_temp", "update_status", "skin", "provider", "day_time_start",
		"day_time_end", "icon_url", "hide_location", "hide_current_temp", "hide_forecast_temp",
		"hide_condition", "background", "main_text_color", "main_icon_widget_type", "calendars_selection",
		"calendars_color", "calendars_time_format", "calendars_event_duration_show",
		"calendars_event_24h_format", "conditions", "calendars_calendar_app_to_launch"
	};

	/**
	 * Index 0 is conditions and index 2 is tempLow, the positions the forecast test reads.
	 */
	private static final String[] PROJECTION_FORECASTS = new String[] { "conditions", "tempHigh", "tempLow", "icon_url" };

	private Application context;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}

	/** The values ConfigureActivity.saveConfiguration puts, with its value types. */
	private static ContentValues savedConfiguration(int appWidgetId) {
		// The types are mixed: day_time_start and main_text_color go in as strings, update_freq as
		// a float and the hide flags as shorts, so the read-back test shows how the provider's
		// columns convert them; current_temp and update_status are left out.
		ContentValues values = new ContentValues();
		values.put("_id", appWidgetId);
		values.put("title", "Paris");
		values.put("admin_name", "Ile-de-France");
		values.put("country_code", "FR");
		values.put("postal_code", "75001");
		values.put("lat", 48.85);
		values.put("lon", 2.35);
		values.put("lang", "en");
		values.put("encoding", "ISO-8859-1");
		values.put("update_freq", 3f);
		values.put("update_location", 0);
		values.put("skin", "");
		values.put("temp_unit", "SI");
		values.put("day_time_start", "7");
		values.put("day_time_end", "20");
		// The string is 0xff000000 as a signed int, opaque black, and the read-back test parses it
		// back to that value.
		values.put("main_text_color", "-16777216");
		values.put("lastUpdated", -1);
		values.put("firstConfigurationDate", 1000L);
		values.put("main_icon_widget_type", 1);
		values.put("provider", "google");
		values.put("configured", 1);
		values.put("hide_location", (short) 0);
		values.put("hide_current_temp", (short) 1);
		values.put("hide_day", (short) 0);
		values.put("hide_forecast_temp", (short) 0);
		values.put("hide_condition", (short) 0);
		values.put("background", "");
		values.put("calendars_selection", "1;2");
		values.put("calendars_event_duration_show", 1);
		values.put("calendars_color", 0);
		values.put("calendars_event_24h_format", 1);
		values.put("calendars_repeat_multiday_events", 0);
		values.put("calendars_calendar_app_to_launch", "");
		values.put("safe_update_mode", (short) 0);
		values.put("web_details", 0);
		return values;
	}

	/**
	 * Forecasts are inserted under the widget's URI plus "forecasts"; tempLow is Integer.MIN_VALUE
	 * so a read-back shows the extreme int survives storage.
	 */
	private void insertForecast(Uri appWidgetUri, long validStart, long validEnd, String conditions) {
		ContentValues values = new ContentValues();
		values.put("validStart", validStart);
		values.put("validEnd", validEnd);
		values.put("conditions", conditions);
		values.put("tempHigh", 20);
		values.put("tempLow", Integer.MIN_VALUE);
		values.put("icon_url", "/ig/images/weather/sunny.gif");
		resolver.insert(Uri.withAppendedPath(appWidgetUri, "forecasts"), values);
	}

	private int count(Uri uri) {
		// Closing in finally keeps the cursor from leaking when getCount throws.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void savedConfigurationReadsBackThroughWidgetProjection() {
		resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, savedConfiguration(12));

		// A widget row is addressed by appending its id to CONTENT_URI. Positions follow
		// PROJECTION_WIDGET: 2 current_temp, 3 update_status, 6 day_time_start, 10
		// hide_current_temp, 14 main_text_color, 15 main_icon_widget_type, 16 calendars_selection.
		Cursor cursor = resolver.query(ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 12), PROJECTION_WIDGET, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			assertEquals("Paris", cursor.getString(0));
			// current_temp and update_status were never put, so the 999 and 0 expected here must
			// come from the row's own defaults.
			assertEquals(999, cursor.getInt(2));
			assertEquals(0, cursor.getInt(3));
			// "7" was stored as a string and must read back as the int 7.
			assertEquals(7, cursor.getInt(6));
			assertEquals(1, cursor.getShort(10));
			assertEquals(0xff000000, Integer.parseInt(cursor.getString(14)));
			assertEquals(1, cursor.getInt(15));
			assertEquals("1;2", cursor.getString(16));
		} finally {
			cursor.close();
		}
	}

	@Test
	public void forecastAtReturnsTheRowWhoseSpanHoldsTheTime() {
		Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 13);
		// The later span is inserted first, so the listing below cannot pass by insert order.
		insertForecast(appWidgetUri, 2000, 3000, "Cloudy");
		insertForecast(appWidgetUri, 1000, 2000, "Sunny");

		// 2000 is both Sunny's end and Cloudy's start, and only Cloudy comes back: a span holds
		// its start but not its end, which the empty result for 3000 confirms.
		Cursor cursor = resolver.query(Uri.withAppendedPath(appWidgetUri, "forecast_at/2000"), PROJECTION_FORECASTS, null, null, null);
		try {
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("Cloudy", cursor.getString(0));
			assertEquals(Integer.MIN_VALUE, cursor.getInt(2));
		} finally {
			cursor.close();
		}
		assertEquals(0, count(Uri.withAppendedPath(appWidgetUri, "forecast_at/3000")));

		cursor = resolver.query(Uri.withAppendedPath(appWidgetUri, "forecasts"), PROJECTION_FORECASTS, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			assertEquals("Sunny", cursor.getString(0));
			assertTrue(cursor.moveToNext());
			assertEquals("Cloudy", cursor.getString(0));
		} finally {
			cursor.close();
		}
	}

	@Test
	public void deletedBroadcastRemovesRowAndForecasts() {
		resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, savedConfiguration(14));
		resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, savedConfiguration(15));
		Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 14);
		Uri otherUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 15);
		insertForecast(appWidgetUri, 1000, 2000, "Sunny");
		insertForecast(otherUri, 1000, 2000, "Sunny");

		// The deleted broadcast goes straight to onReceive with id 14, with no AppWidgetManager
		// involved.
		new BigCalAppWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 14));

		assertEquals(0, count(appWidgetUri));
		assertEquals(0, count(Uri.withAppendedPath(appWidgetUri, "forecasts")));
		// Widget 15 and its forecast must survive, so the delete is limited to the id in the
		// broadcast.
		assertEquals(1, count(otherUri));
		assertEquals(1, count(Uri.withAppendedPath(otherUri, "forecasts")));
	}

	@Test
	public void backupWidgetInsertedThenUpdated() {
		// No backup row exists before the first insert.
		assertFalse(AppWidgetDatabase.isBackupWidgetPresent(context));
		AppWidgetDatabase.insertBackupWidget(context, savedConfiguration(16));
		assertTrue(AppWidgetDatabase.isBackupWidgetPresent(context));

		// the values SkinManagerActivity saves
		ContentValues values = new ContentValues();
		values.put("_id", 16);
		values.put("skin", "glossy");
		values.put("background", "dark");
		// The update carries only _id, skin and background, yet the title still reads Paris below,
		// so columns left out keep their values.
		AppWidgetDatabase.updateBackupWidget(context, values);

		Cursor cursor = resolver.query(AppWidgetDatabase.AppWidgets.CONTENT_BACKUP_URI, new String[] { "title", "skin", "background" }, null, null, null);
		try {
			// The backup URI holds exactly one row after an insert and an update.
			assertEquals(1, cursor.getCount());
			assertTrue(cursor.moveToFirst());
			assertEquals("Paris", cursor.getString(0));
			assertEquals("glossy", cursor.getString(1));
			assertEquals("dark", cursor.getString(2));
		} finally {
			cursor.close();
		}
	}
}
