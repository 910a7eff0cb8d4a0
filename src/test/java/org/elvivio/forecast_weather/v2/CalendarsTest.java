package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.elvivio.stubs.CalendarProviderStub;
import org.elvivio.stubs.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 6: the calendar selector and the widget's events, against the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {

	private static final String WORK_ONLY = "1!Work!255!GOOGLE";
	private static final String HOME_ONLY = "2!Home!0!GOOGLE";

	private final TimeZone defaultZone = TimeZone.getDefault();
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// a zone where it is now between 12:00 and 13:00, so today's events are still to come
		int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (utcHour < 12 ? "-" + (12 - utcHour) : "+" + (utcHour - 12))));
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		context = RuntimeEnvironment.getApplication();
		addCalendar("Work", 255);
		addCalendar("Home", 0);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	private void addCalendar(String name, int color) {
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", name);
		calendar.put("calendar_color", color);
		context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
	}

	private void addEvent(int calendarId, String title, long begin, long end, int allDay) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", title);
		event.put("dtstart", begin);
		event.put("dtend", end);
		event.put("allDay", allDay);
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
	}

	/** The selector as ConfigureActivity starts it, with the saved selection as data. */
	private Activity startSelector(String selection) {
		Intent intent = new Intent(context, CalendarsSelectorActivity.class).setData(Uri.parse(selection));
		Activity selector = Robolectric.buildActivity(CalendarsSelectorActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return selector;
	}

	private static CheckBox check(Activity selector, int row) {
		return (CheckBox) ((ListView) selector.findViewById(android.R.id.list)).getChildAt(row);
	}

	@Test
	public void selectionRoundTrip() {
		Activity selector = startSelector(WORK_ONLY);
		assertTrue(check(selector, 0).isChecked());
		assertFalse(check(selector, 1).isChecked());

		check(selector, 0).performClick();
		check(selector, 1).performClick();
		selector.findViewById(R.id.calendars_sel_ok).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		String selection = shadowOf(selector).getResultIntent().getDataString();
		assertEquals(HOME_ONLY, selection);

		Activity again = startSelector(selection);
		assertFalse(check(again, 0).isChecked());
		assertTrue(check(again, 1).isChecked());
	}

	@Test
	public void widgetShowsEventsOfSelectedCalendars() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 14);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		addEvent(1, "Meeting", today.getTimeInMillis(), today.getTimeInMillis() + 3600000L, 0);
		addEvent(2, "Dentist", today.getTimeInMillis(), today.getTimeInMillis() + 3600000L, 0);
		// all-day events are kept from UTC midnight to UTC midnight
		Calendar utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcDay.clear();
		utcDay.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		addEvent(1, "Holiday", utcDay.getTimeInMillis(), utcDay.getTimeInMillis() + 86400000L, 1);

		ContentValues values = new ContentValues();
		values.put("_id", 7);
		values.put("title", "Home");
		values.put("provider", "google");
		values.put("main_text_color", "-1");
		values.put("skin", "");
		values.put("background", "");
		values.put("calendars_selection", WORK_ONLY);
		values.put("calendars_event_24h_format", 1);
		values.put("calendars_event_duration_show", 0);
		values.put("calendars_calendar_app_to_launch", "stock_calendar");
		values.put("hide_location", 0);
		values.put("hide_current_temp", 0);
		values.put("hide_forecast_temp", 0);
		values.put("hide_condition", 0);
		values.put("day_time_start", 7);
		values.put("day_time_end", 20);
		values.put("main_icon_widget_type", 0);
		context.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
		Uri widgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 7);

		View widget = BigCalAppWidget.buildUpdate(context, widgetUri).apply(context, new FrameLayout(context));
		assertEquals("Holiday\n14:00 - Meeting", ((TextView) widget.findViewById(R.id.calendar_events_day1)).getText().toString());
		assertEquals("-", ((TextView) widget.findViewById(R.id.calendar_events_day2)).getText().toString());
	}
}
