/*
 * Runs UpdateService end to end for each widget type. A widget is created on the shadow
 * AppWidgetManager, and its row is inserted with coordinates the stub weather server matches to a
 * city. The service the widget started is then run until it stops itself. Tests read the texts and
 * images in the views the host built from the widget's RemoteViews, and the row's lastUpdated and
 * update_status columns. Setup first runs the service once on its own so that ids queued by
 * earlier tests are drained before each test.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget update through UpdateService against the stub weather server (stubs/cities.csv). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private Application context;
	/**
	 * The shadow host: createWidget, putWidgetInfo and getViewFor all go through it.
	 */
	private ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		context = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(context));
		// The queue is static and the sandbox shared: ids other tests queued are dropped here (no rows)
		runService(new Intent(context, UpdateService.class));
	}

	/** The host adds a widget (its onUpdate queues the id and starts the service), then "save" inserts its row. */
	private Uri addWidget(Class<? extends AppWidgetProvider> widget, int layout, double lat, double lon, String tempUnit, long lastUpdated) {
		// The row inserted below reuses this host-assigned id as its _id.
		int appWidgetId = host.createWidget(widget, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, widget);
		// Attaches provider info naming the widget class to this id on the shadow host.
		host.putWidgetInfo(appWidgetId, info);

		ContentValues values = new ContentValues();
		values.put("_id", appWidgetId);
		values.put("title", "Home");
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("lang", "en");
		values.put("encoding", "ISO-8859-1");
		values.put("update_freq", 3f);
		values.put("update_location", 0);
		values.put("skin", "");
		values.put("temp_unit", tempUnit);
		values.put("day_time_start", "7");
		values.put("day_time_end", "20");
		values.put("main_text_color", "-1");
		// Tests pass -1 for a row the first run must fetch, or a time an hour ago, inside the
		// 3-hour update_freq, for a row the first run leaves alone.
		values.put("lastUpdated", lastUpdated);
		values.put("main_icon_widget_type", 0);
		values.put("provider", "google");
		values.put("configured", 1);
		values.put("background", "");
		values.put("calendars_calendar_app_to_launch", "stock_calendar");
		context.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
		return ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
	}

	/** Runs the service the app last started until it stops itself, idling the main looper for its pushes. */
	private void runStartedService() throws InterruptedException {
		Intent intent = shadowOf(context).getNextStartedService();
		// Fails unless the service the app last started is UpdateService.
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		runService(intent);
	}

	private void runService(Intent intent) throws InterruptedException {
		// Calls onCreate, then onStartCommand with flags 0 and startId 1; the work continues off
		// the main thread, so the loop below waits for stopSelf.
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// A 20-second budget; past it the assertion fails the test.
		long timeout = System.currentTimeMillis() + 20000;
		while (!shadowOf(service).isStoppedBySelf()) {
			assertTrue("update service still running", System.currentTimeMillis() < timeout);
			Thread.sleep(10);
			// Runs what the worker posted to the main thread, such as the widget view pushes the
			// assertions read.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** As the configure screen's "save and exit" and the skin manager's "Done" do. */
	private void forceUpdate(Uri appWidgetUri) throws InterruptedException {
		// Marks this id for a forced fetch; the plain start that follows then runs the queue.
		UpdateService.forceUpdate(context, (int) ContentUris.parseId(appWidgetUri));
		context.startService(new Intent(context, UpdateService.class));
		runStartedService();
	}

	private long column(Uri appWidgetUri, String column) {
		// Reads one column of the row as a long; the row must exist or moveToFirst fails the test.
		Cursor cursor = context.getContentResolver().query(appWidgetUri, new String[] { column }, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	private String text(Uri appWidgetUri, int viewId) {
		// Reads a text from the view the host built from the widget's last RemoteViews.
		return ((TextView) host.getViewFor((int) ContentUris.parseId(appWidgetUri)).findViewById(viewId)).getText().toString();
	}

	@Test
	public void addedWidgetShowsTheNearestCityWeather() throws Exception {
		// 48.86, 2.35 matches Paris on the stub server; SI units give °C, and -1 means never
		// updated, so the first run fetches.
		Uri paris = addWidget(BigCalAppWidget.class, R.layout.widget_big_cal, 48.86, 2.35, "SI", -1);
		runStartedService();

		assertEquals("8\u00b0C", text(paris, R.id.current_temp));
		assertEquals("Partly Cloudy", text(paris, R.id.conditions));
		assertEquals("10/4\u00b0C", text(paris, R.id.calendar_forecast_temp_day1));
		assertEquals("12/6\u00b0C", text(paris, R.id.calendar_forecast_temp_day2));

		// a click on the widget opens its details
		host.getViewFor((int) ContentUris.parseId(paris)).findViewById(R.id.widget).performClick();
		Intent details = shadowOf(context).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(paris, details.getData());
	}

	@Test
	public void bigCal2AndBigCal3ShowTheWeatherToo() throws Exception {
		Uri sydney = addWidget(BigCal2AppWidget.class, R.layout.widget_big_cal2, -33.9, 151.2, "SI", -1);
		runStartedService();
		assertEquals("27\u00b0C", text(sydney, R.id.current_temp));
		assertEquals("31/21\u00b0C", text(sydney, R.id.calendar_forecast_temp_day2));

		Uri london = addWidget(BigCal3AppWidget.class, R.layout.widget_big_cal3, 51.5, -0.1, "SI", -1);
		runStartedService();
		assertEquals("6\u00b0C", text(london, R.id.current_temp));
		assertEquals("8/4\u00b0C", text(london, R.id.calendar_forecast_temp_day2));
	}

	@Test
	public void freshRowIsFetchedOnlyWhenForcedAndAFailedFetchShowsTheWarning() throws Exception {
		long anHourAgo = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
		// US units give °F; updated an hour ago, the row is fresh under update_freq 3, so the run
		// started by onUpdate skips it.
		Uri newYork = addWidget(BigCalAppWidget.class, R.layout.widget_big_cal, 40.7, -74.0, "US", anHourAgo);
		runStartedService();
		// An unchanged lastUpdated shows that no fetch happened.
		assertEquals(anHourAgo, column(newYork, "lastUpdated"));

		forceUpdate(newYork);
		// A successful forced fetch sets update_status to 1 and moves lastUpdated forward.
		assertEquals(1, column(newYork, "update_status"));
		assertTrue(column(newYork, "lastUpdated") > anHourAgo);
		assertEquals("28\u00b0F", text(newYork, R.id.current_temp));
		assertEquals("32/23\u00b0F", text(newYork, R.id.calendar_forecast_temp_day1));

		// the stub server refuses an unknown reply encoding (HTTP 400)
		ContentValues values = new ContentValues();
		values.put("encoding", "no-such-encoding");
		context.getContentResolver().update(newYork, values, null, null);
		forceUpdate(newYork);

		// The failed fetch sets update_status to 0, and the widget shows the mini warning drawable
		// in its status view.
		assertEquals(0, column(newYork, "update_status"));
		ImageView status = host.getViewFor((int) ContentUris.parseId(newYork)).findViewById(R.id.update_status);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(R.drawable.ic_mini_warning, shadowOf(status.getDrawable()).getCreatedFromResId());
	}
}
