/*
 * Robolectric tests of DetailsActivity, the screen opened with a widget row's content URI as its
 * intent data. Each test starts the stub server and inserts a widget row with id 7 plus two
 * forecast rows through the app's content resolver. It then builds the activity on that URI and
 * checks the header texts, the forecast list, and the activity or service each button starts. The
 * unknown-widget case opens id 99, which is never inserted.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The details screen a widget click opens (data = widget URI). */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000, used to lay the forecast validity
	 * windows end to end.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void startStubs() throws Exception {
		StubServer.start();
	}

	private DetailsActivity open(Uri uri) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).setData(uri);
		// setup() runs create, start, post-create, resume and visible, so the layout and list
		// adapter are filled in by the time the activity is returned.
		return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
	}

	private static String text(DetailsActivity activity, int id) {
		// The cast is unchecked: the id must name a TextView in the current layout, or the test
		// fails with an exception instead of an assertion.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Uri insertWidget() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues widget = new ContentValues();
		// A fixed _id of 7 lets the row URI be built as CONTENT_URI plus "/7" without reading the
		// insert result.
		widget.put("_id", 7);
		widget.put("title", "Lyon");
		widget.put("provider", "wunderground");
		widget.put("temp_unit_str", "°C");
		widget.put("current_temp", 21);
		widget.put("conditions", "Sunny");
		widget.put("icon_url", "http://icons.wxug.com/i/c/k/sunny.gif");
		widget.put("update_status", 1);
		widget.put("lastUpdated", System.currentTimeMillis());
		resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, widget);
		Uri uri = Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/7");
		long start = System.currentTimeMillis();
		// Two forecast days: day 0 spans start to start+DAY and day 1 spans start+DAY to
		// start+2·DAY, with highs 25 and 26, which is why row 0 shows 25°C.
		for (int day = 0; day < 2; day++) {
			ContentValues fc = new ContentValues();
			fc.put("conditions", "Rain");
			fc.put("tempHigh", 25 + day);
			fc.put("tempLow", 12);
			fc.put("icon_url", "http://icons.wxug.com/i/c/k/rain.gif");
			fc.put("validStart", start + day * DAY);
			fc.put("validEnd", start + (day + 1) * DAY);
			// Each forecast is inserted under the widget's URI plus the forecasts path segment,
			// which ties it to widget 7.
			resolver.insert(Uri.withAppendedPath(uri, "forecasts"), fc);
		}
		return uri;
	}

	@Test
	public void showsWidgetAndForecastRows() {
		DetailsActivity activity = open(insertWidget());

		assertEquals("Lyon", text(activity, R.id.location));
		// The value 21 and the unit string °C are expected joined with no space between them.
		assertEquals("21°C", text(activity, R.id.current_temp));
		ListAdapter adapter = activity.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		// A null convertView makes the adapter inflate a fresh row for position 0, the first
		// forecast day.
		View row = adapter.getView(0, null, activity.getListView());
		assertEquals("25°C", ((TextView) row.findViewById(R.id.high)).getText().toString());
	}

	@Test
	public void reconfigureOpensConfigureOnWidgetUri() {
		Uri uri = insertWidget();
		DetailsActivity activity = open(uri);

		activity.findViewById(R.id.details_btn_reconfigure).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfigureActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(uri, next.getData());
		// The configure screen is reached through the data URI alone; no widget id extra may be
		// attached.
		assertFalse(next.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
		// The details screen closes itself once it has launched configure.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshStartsUpdateService() {
		DetailsActivity activity = open(insertWidget());

		activity.findViewById(R.id.details_btn_refresh).performClick();
		// Only the started service's component is checked, not its extras.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void unknownWidgetShowsEmptyText() {
		// Id 99 has no row, so the location view must show the detail_empty string instead of a
		// title.
		DetailsActivity activity = open(Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/99"));

		assertEquals(activity.getString(R.string.detail_empty), text(activity, R.id.location));
	}
}
