/*
 * Checks CalendarsSelectorActivity and the calendar part of the BigCal widgets against
 * CalendarProviderStub, which setUp registers with two calendars, Work and Home. The selector is
 * started with a saved selection string as its data and returns the new one as result data; the
 * widgets are built with buildUpdate from a row showing Work only and inflated so their day text
 * views can be read. The default time zone is changed for each test and put back afterwards.
 */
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
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.SimpleTimeZone;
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

/** The calendar selector and the widget's events, against the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {

	/**
	 * Fields are split by "!": calendar id, display name, the color given in setUp, then "GOOGLE";
	 * the ids assume Work was inserted first as 1 and Home as 2.
	 */
	private static final String WORK_ONLY = "1!Work!255!GOOGLE";
	private static final String HOME_ONLY = "2!Home!0!GOOGLE";

	/**
	 * Captured when the test object is built, before setUp or a test replaces the default zone, so
	 * restoreZone puts back the real one for later tests.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();
	private Context context;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// a zone where it is now between 12:00 and 13:00, so today's events are still to come
		int utcHour = (int) (System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS % 24);
		// Etc zones invert the sign: at 09 UTC utcHour is 9 and the zone is Etc/GMT-3, that is
		// UTC+3, so local 12; at 15 UTC it is Etc/GMT+3, UTC-3, again 12.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (utcHour < 12 ? "-" + (12 - utcHour) : "+" + (utcHour - 12))));
		// Registering under CalendarProviderStub.AUTHORITY routes resolver calls for that
		// authority to the class.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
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

	/**
	 * begin and end are epoch milliseconds; allDay is 1 for an all-day event, else 0.
	 */
	private void addEvent(int calendarId, String title, long begin, long end, int allDay) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", title);
		event.put("dtstart", begin);
		event.put("dtend", end);
		event.put("allDay", allDay);
		context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
	}

	/** The widget row as "save" writes it, showing the Work calendar. */
	private Uri insertWidget() {
		// Id 7 with WORK_ONLY selected, so events of calendar 2 must stay off the widget; 24h
		// format gives "14:00", and with duration display at 0 the expected texts show no end
		// time.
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
		return ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, 7);
	}

	/** The selector as ConfigureActivity starts it, with the saved selection as data. */
	private Activity startSelector(String selection) {
		Intent intent = new Intent(context, CalendarsSelectorActivity.class).setData(Uri.parse(selection));
		Activity selector = Robolectric.buildActivity(CalendarsSelectorActivity.class, intent).setup().get();
		// Idling the main looper runs work posted during start-up, so the list rows exist before
		// check reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return selector;
	}

	private static CheckBox check(Activity selector, int row) {
		// Row 0 is Work and row 1 Home, as the first test's checks against WORK_ONLY show.
		return (CheckBox) ((ListView) selector.findViewById(android.R.id.list)).getChildAt(row);
	}

	@Test
	public void selectionRoundTrip() {
		Activity selector = startSelector(WORK_ONLY);
		assertTrue(check(selector, 0).isChecked());
		assertFalse(check(selector, 1).isChecked());

		// Each click toggles a box: Work goes off and Home on, so the result must equal HOME_ONLY.
		check(selector, 0).performClick();
		check(selector, 1).performClick();
		selector.findViewById(R.id.calendars_sel_ok).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		String selection = shadowOf(selector).getResultIntent().getDataString();
		assertEquals(HOME_ONLY, selection);

		// Feeding the returned string back as data checks that the selector reads what it writes.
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
		// Meeting in Work and Dentist in Home share 14:00 to 15:00 local, still ahead since now is
		// between 12:00 and 13:00.
		addEvent(1, "Meeting", today.getTimeInMillis(), today.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS, 0);
		addEvent(2, "Dentist", today.getTimeInMillis(), today.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS, 0);
		// all-day events are kept from UTC midnight to UTC midnight
		Calendar utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcDay.clear();
		// The UTC calendar takes today's local date, so Holiday spans that date's UTC midnights
		// whatever the local offset.
		utcDay.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		addEvent(1, "Holiday", utcDay.getTimeInMillis(), utcDay.getTimeInMillis() + DateUtils.DAY_IN_MILLIS, 1);

		Uri widgetUri = insertWidget();

		View widget = BigCalAppWidget.buildUpdate(context, widgetUri).apply(context, new FrameLayout(context));
		// Day one lists the all-day Holiday before the timed Meeting and drops Dentist, whose
		// calendar is not selected; a day with nothing shows "-".
		assertEquals("Holiday\n14:00 - Meeting", ((TextView) widget.findViewById(R.id.calendar_events_day1)).getText().toString());
		assertEquals("-", ((TextView) widget.findViewById(R.id.calendar_events_day2)).getText().toString());
	}

	@Test
	public void widgetsKeepDaysApartAcrossADstEndAndShowDaysPastTheLastForecast() {
		// summer time ends tomorrow at 02:00, so tomorrow lasts 25 hours: the third day starts at
		// the midnight after it, and the late event of that day is its own
		LocalDate today = LocalDate.now(ZoneOffset.ofHours(1));
		LocalDate start = today.minusDays(30), end = today.plusDays(1);
		// Standard offset 0 with one hour of summer time from 30 days ago to tomorrow, both
		// switches at 02:00 (7200000 ms); a day-of-week of 0 makes the day of month exact, and
		// months are zero-based, hence the -1. Today is in summer time, UTC+1, matching the offset
		// used for today's date.
		TimeZone.setDefault(new SimpleTimeZone(0, "DstEndsTomorrow", start.getMonthValue() - 1, start.getDayOfMonth(), 0, 7200000,
				end.getMonthValue() - 1, end.getDayOfMonth(), 0, 7200000));
		// 23:30 UTC on the day after tomorrow is 23:30 local, since summer time is over by then.
		// Stepping 48 hours from today's midnight (23:00 UTC the day before) would start day three
		// at 23:00 tomorrow and push this event onto day four.
		long lateTheDayAfter = end.plusDays(1).atTime(23, 30).toInstant(ZoneOffset.UTC).toEpochMilli();
		addEvent(1, "Late", lateTheDayAfter, lateTheDayAfter + 1800000L, 0);
		Uri widgetUri = insertWidget();
		// the weather service gave today's forecast only
		ContentValues forecast = new ContentValues();
		forecast.put("tempHigh", 10);
		forecast.put("tempLow", 4);
		forecast.put("icon_url", "/ig/images/weather/sunny.gif");
		// One forecast from today's local midnight to tomorrow's, so day two has none and its
		// temperature must be hidden.
		forecast.put("validStart", today.atStartOfDay(ZoneOffset.ofHours(1)).toInstant().toEpochMilli());
		forecast.put("validEnd", end.atStartOfDay(ZoneOffset.ofHours(1)).toInstant().toEpochMilli());
		context.getContentResolver().insert(Uri.withAppendedPath(widgetUri, "forecasts"), forecast);

		// The three widget classes build from the same row and must agree on both checks.
		for (RemoteViews views : new RemoteViews[] { BigCalAppWidget.buildUpdate(context, widgetUri),
				BigCal2AppWidget.buildUpdate(context, widgetUri), BigCal3AppWidget.buildUpdate(context, widgetUri) }) {
			View widget = views.apply(context, new FrameLayout(context));
			assertEquals("23:30 - Late", ((TextView) widget.findViewById(R.id.calendar_events_day3)).getText().toString());
			assertEquals(View.GONE, widget.findViewById(R.id.calendar_forecast_temp_day2).getVisibility());
		}
	}
}
