/*
 * Tests the calendar lister's event queries, occurrence count, view intent and sort order against
 * CalendarProviderStub, which is registered before each test with one calendar named Work. Setup
 * also sets the default time zone to a fixed offset where the current moment falls between 12:00
 * and 13:00 local time. The original zone is restored after each test. Events are inserted through
 * the content resolver and read back through CalendarsEvents, CalendarEventDetails and
 * CalendarEventIntents.
 */
package org.elvivio.widget_calendar_lister;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.elvivio.pure_calendar.Events.CalendarsEvents;
import org.elvivio.stubs.CalendarProviderStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarLibraryTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	private final TimeZone defaultZone = TimeZone.getDefault();
	/**
	 * Captured once per test; the zone choice and every event time are measured from it.
	 */
	private final long now = System.currentTimeMillis();
	private Context context;

	@Before
	public void setUp() {
		// a zone where it is now between 12:00 and 13:00, so events around now stay within today
		int utcHour = (int) (now / HOUR % 24);
		// utcHour is the current UTC hour. At 09:xx UTC the zone is Etc/GMT-3, which in POSIX sign
		// convention means UTC+3 and so 12:xx local. At 15:xx UTC it is Etc/GMT+3, or UTC−3, and
		// at 12:xx UTC it is Etc/GMT+0.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (utcHour < 12 ? "-" + (12 - utcHour) : "+" + (utcHour - 12))));
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_displayName", "Work");
		calendar.put("calendar_color", 0xff0000ff);
		// The events below use calendar_id 1, meant to be this row.
		context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	private long addEvent(String title, long begin, Long end, String rrule) {
		ContentValues event = new ContentValues();
		event.put("calendar_id", 1);
		event.put("title", title);
		event.put("dtstart", begin);
		// end may be null, which stores a null dtend.
		event.put("dtend", end);
		event.put("rrule", rrule);
		Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
		// The new event's id is the last path segment of the returned URI.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** From today's list: the earliest end among events not ended, the first start still to come. */
	@Test
	public void firstEventsToFinishAndToStart() {
		// running spans −1h to +2h, next +1h to +3h, and short +1h30 to +1h45, all within local
		// 12:00 to about 16:00. The earliest end not yet reached is short's, and the nearest start
		// still ahead is next's.
		addEvent("running", now - HOUR, now + 2 * HOUR, null);
		addEvent("next", now + HOUR, now + 3 * HOUR, null);
		addEvent("short", now + HOUR + HOUR / 2, now + HOUR + HOUR * 3 / 4, null);
		// Local midnight today, in the zone set in setUp.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		CalendarEventsListForADay day = CalendarsEvents.getCalendarEventsForDay(context, new CalendarsList(context, null), today.getTime(),
				true, false, true, false, false, 1, 0, 0, 0, false);

		assertEquals(3, day.getEventsList().size());
		assertEquals("short", CalendarsEvents.getFirstEventToFinish(day).getTitle());
		assertEquals("next", CalendarsEvents.getFirstEventToStart(day).getTitle());
	}

	/** A yearly event read back by id: its occurrence number and the view intent's times and rule. */
	@Test
	public void yearlyEventDetailsAndIntent() {
		// The first occurrence is 15 June 2010 at midnight UTC.
		Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		first.clear();
		first.set(2010, Calendar.JUNE, 15);
		long id = addEvent("Birthday", first.getTimeInMillis(), null, "FREQ=YEARLY");

		// The expected occurrence number is the count of years from 2010 to the current year.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2010, new CalendarEventDetails(context, id).getOccurence());

		Intent view = CalendarEventIntents.getAndroidEventEditOrViewIntent(context, false, id, 0, 0, false);
		// The intent points at the calendar app's events URI with the id appended.
		assertEquals(Uri.parse("content://com.android.calendar/events/" + id), view.getData());
		assertEquals(first.getTimeInMillis(), view.getLongExtra("beginTime", 0));
		// no dtend: the end given is the begin
		assertEquals(first.getTimeInMillis(), view.getLongExtra("endTime", 0));
		assertEquals("FREQ=YEARLY", view.getStringExtra("rrule"));
	}

	/** Two events starting together: the all-day one first, whichever is compared with which. */
	@Test
	public void allDayEventSortsBeforeATimedOneOfTheSameStart() {
		Date start = new Date(now);
		// Both events share start and end times; only the all-day flag differs, and the titles
		// would sort the opposite way alphabetically.
		CalendarEventForADay timed = new CalendarEventForADay(1, 1, "A meeting", null, null, start, start, start, start, false, 0, CalType.GOOGLE);
		CalendarEventForADay allDay = new CalendarEventForADay(2, 1, "Z holiday", null, null, start, start, start, start, true, 0, CalType.GOOGLE);
		// compareTo must return exactly 1 and -1, so the all-day flag decides the order rather
		// than the title.
		assertEquals(1, timed.compareTo(allDay));
		assertEquals(-1, allDay.compareTo(timed));
	}
}
