/*
 * Drives ConfigureActivity for a widget id registered with the shadow AppWidgetManager. A place is
 * searched by sending ACTION_SEARCH as a new intent and idling the main looper; the tests then
 * check the title, the dialogs, the save button, the row that save-and-exit writes along with the
 * UpdateService start, reloading a saved row from a data URI, keeping the place across a rebuild,
 * and dropping location listeners on destroy. The last test calls GeocoderGeonames directly.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The configure screen behind the licence check (free mode: the calendar widget's screen has
 * opened the preview and is finishing, but is still driven). Android's Geocoder finds nothing under
 * Robolectric, so place names are resolved by GeocoderGeonames against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

	private Context context;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// GeocoderTask's background part runs at once; its result is posted to the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		// The screen tests configure this id, and their queries read the row stored under it.
		widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BigCalAppWidget.class, R.layout.widget_big_cal);
	}

	/** The screen as the host starts it for the new widget. */
	private ActivityController<ConfigureActivity> configure() {
		// Action, component and the id extra are set together; setup then runs the activity up to
		// resumed.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
	}

	/** What the search dialog sends back. */
	private static void search(ActivityController<ConfigureActivity> controller, String name) {
		// newIntent reaches the running screen as the search dialog's reply would, and idling lets
		// the posted geocoder result update the views before the caller reads them.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		// Reads the most recent alert dialog, so after several dialogs only the last message
		// counts.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void searchFallsBackToGeonames() {
		ActivityController<ConfigureActivity> controller = configure();
		search(controller, "paris");
		ConfigureActivity activity = controller.get();
		assertEquals("Paris", ((TextView) activity.findViewById(R.id.conf_title)).getText().toString());
		// The dialog names the place with its country code and region, "Paris, FR
		// (Ile-de-France)"; finding it enables save, which an unknown place leaves disabled.
		assertTrue(latestDialogMessage().contains("Paris, FR (Ile-de-France)"));
		assertTrue(activity.findViewById(R.id.conf_save_and_exit).isEnabled());
	}

	@Test
	public void unknownPlaceShowsFailureDialog() {
		ActivityController<ConfigureActivity> controller = configure();
		search(controller, "Atlantis");
		assertEquals(context.getString(R.string.conf_geocoder_pb_message), latestDialogMessage());
		assertFalse(controller.get().findViewById(R.id.conf_save_and_exit).isEnabled());
	}

	@Test
	public void saveAndExitWritesRowAndStartsUpdate() {
		ActivityController<ConfigureActivity> controller = configure();
		ConfigureActivity activity = controller.get();
		activity.findViewById(R.id.conf_save_and_exit).performClick();
		// Saving before any place is found shows the no-location dialog.
		assertEquals(context.getString(R.string.conf_error_no_location), latestDialogMessage());

		search(controller, "London");
		// The unit is chosen by the index of its raw value, so the test does not depend on where
		// "SI" sits in the array; idling afterwards lets selection callbacks run.
		String[] tempUnits = context.getResources().getStringArray(R.array.tempUnitRaw);
		((Spinner) activity.findViewById(R.id.conf_spinner_temp_unit)).setSelection(Arrays.asList(tempUnits).indexOf("SI"));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.conf_save_and_exit).performClick();

		// The row is read at CONTENT_URI plus "/" plus the id; coordinates must match within 1e-6,
		// the provider is the first raw entry, update_freq is 3, configured 1 and lastUpdated -1.
		Cursor c = context.getContentResolver().query(Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + widgetId),
				new String[] { "title", "country_code", "admin_name", "lat", "lon", "provider", "temp_unit", "update_freq", "configured", "lastUpdated" },
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("London", c.getString(0));
		assertEquals("GB", c.getString(1));
		assertEquals("England", c.getString(2));
		assertEquals(51.5074, c.getDouble(3), 1e-6);
		assertEquals(-0.1278, c.getDouble(4), 1e-6);
		assertEquals(context.getResources().getStringArray(R.array.providerFullRaw)[0], c.getString(5));
		assertEquals("SI", c.getString(6));
		assertEquals(3.0, c.getDouble(7), 0);
		assertEquals(1, c.getInt(8));
		assertEquals(-1, c.getLong(9));
		c.close();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Any started service may match; at least one must have both the configuration-end action
		// and the UpdateService component.
		boolean configurationEnd = false;
		for (Intent started : shadowOf(activity).getAllStartedServices()) {
			configurationEnd |= "org.elvivio.forecast_weather.v2.ACTION_CONFIGURATION_END".equals(started.getAction())
					&& UpdateService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(configurationEnd);
	}

	@Test
	public void reconfigurationLoadsSavedRow() {
		String[] tempUnits = context.getResources().getStringArray(R.array.tempUnitRaw);
		String[] providers = context.getResources().getStringArray(R.array.providerFullRaw);
		ContentValues values = new ContentValues();
		values.put("_id", widgetId);
		values.put("title", "Sydney");
		values.put("lat", -33.8688);
		values.put("lon", 151.2093);
		values.put("lang", "en");
		values.put("encoding", "UTF-8");
		// The last entries of both arrays are stored, so spinner positions of length - 1 can only
		// come from the row.
		values.put("temp_unit", tempUnits[tempUnits.length - 1]);
		values.put("provider", providers[providers.length - 1]);
		values.put("main_text_color", "");
		values.put("update_freq", 3f);
		values.put("hide_location", 1);
		values.put("configured", 1);
		Uri widgetUri = context.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);

		// as the details screen's reconfigure button starts it: the widget URI, no extra
		Intent intent = new Intent(context, ConfigureActivity.class).setData(widgetUri);
		ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
		assertEquals("Sydney", ((TextView) activity.findViewById(R.id.conf_title)).getText().toString());
		assertEquals(tempUnits.length - 1, ((Spinner) activity.findViewById(R.id.conf_spinner_temp_unit)).getSelectedItemPosition());
		assertEquals(providers.length - 1, ((Spinner) activity.findViewById(R.id.conf_spinner_provider)).getSelectedItemPosition());
		assertTrue(((CheckBox) activity.findViewById(R.id.conf_hide_location)).isChecked());
		// hide_condition was never put, so its box reads unchecked.
		assertFalse(((CheckBox) activity.findViewById(R.id.conf_hide_condition)).isChecked());
	}

	@Test
	public void rotationKeepsThePlaceForTheMapAndTheSave() {
		Locale locale = Locale.getDefault();
		// With French defaults decimals use a comma, yet the map URI below must keep dots and six
		// places, so the geo string must not follow the default locale.
		Locale.setDefault(Locale.FRANCE);
		try {
			ActivityController<ConfigureActivity> controller = configure();
			search(controller, "London");
			// recreate destroys and rebuilds the screen; both the map intent and the saved lat and
			// lon must still hold London's 51.5074 and -0.1278.
			controller.recreate();
			ConfigureActivity activity = controller.get();

			activity.findViewById(R.id.conf_map).performClick();
			assertEquals("geo:51.507400,-0.127800?z=10", shadowOf(activity).getNextStartedActivity().getDataString());

			activity.findViewById(R.id.conf_save_and_exit).performClick();
			Cursor c = context.getContentResolver().query(Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + widgetId),
					new String[] { "lat", "lon" }, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(51.5074, c.getDouble(0), 1e-6);
			assertEquals(-0.1278, c.getDouble(1), 1e-6);
			c.close();
		} finally {
			// The default locale is put back even when an assertion fails, so later tests keep
			// their own.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void helpWithHiddenLauncherIconAndClosingStopLocationUpdates() {
		// With checkActivities on, starting an activity that nothing resolves throws, so the help
		// click must start a resolvable one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityController<ConfigureActivity> controller = configure();
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// The open screen holds exactly one location listener.
		assertEquals(1, locations.getLocationUpdateListeners().size());

		controller.get().findViewById(R.id.conf_hide_launcher_icon).performClick();
		controller.get().findViewById(R.id.conf_provider_choice_help).performClick();

		controller.pause().stop().destroy();
		// After the full shutdown the listener registered at start must be gone, so closing ends
		// location updates.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void emptyGeonamesReplyGivesNull() throws Exception {
		// Asking for a city the reply has no entry for gives null rather than an exception.
		assertNull(GeocoderGeonames.queryLocationFromCity("nowhere-city"));
	}
}
