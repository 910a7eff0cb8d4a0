package org.elvivio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in (not part of the app) for the platform calendar content provider (authority
 * com.android.calendar), which Robolectric lacks. Backed by an in-memory SQLite database, it
 * answers what the app asks: calendars, events/<id> and instances/when/<begin>/<end> (with the
 * caller's selection), and takes calendars and events by insert. Each event gets one instance at
 * its own time (no recurrence expansion); its startDay/endDay are computed as the platform does:
 * Julian days of the local date for timed events, of the UTC date for all-day events.
 * Register it with Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar").
 */
public class CalendarProviderStub extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final int INSTANCES_WHEN = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		sMatcher.addURI(AUTHORITY, "events", EVENTS);
		sMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
		sMatcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER, calendar_timezone TEXT)");
		mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, "
				+ "dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1, eventTimezone TEXT, "
				+ "rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, originalAllDay INTEGER)");
		mDb.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sMatcher.match(uri)) {
		case CALENDARS:
			return mDb.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
		case EVENT_ID:
			return mDb.query("events", projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		case INSTANCES_WHEN:
			// the instances overlapping the range, as the platform gives them
			List<String> segments = uri.getPathSegments();
			String where = (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + "begin<=? AND end>=?";
			String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { segments.get(3), segments.get(2) });
			return mDb.query("instances JOIN events ON instances.event_id=events._id JOIN calendars ON events.calendar_id=calendars._id",
					projection, where, args, null, null, sortOrder);
		default:
			// An unmatched URI, plain events included, gives null here, while the platform
			// provider also answers queries on events.
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) == CALENDARS) {
			return ContentUris.withAppendedId(uri, mDb.insert("calendars", null, values));
		}
		long id = mDb.insert("events", null, values);
		boolean allDay = Integer.valueOf(1).equals(values.getAsInteger("allDay"));
		long begin = values.getAsLong("dtstart");
		Long end = values.getAsLong("dtend");
		// Duration is ignored: without dtend the instance ends at its begin, where the platform
		// derives the end from duration.
		if (end == null) {
			end = begin;
		}
		ContentValues instance = new ContentValues();
		instance.put("event_id", id);
		instance.put("begin", begin);
		instance.put("end", end);
		int startDay = julianDay(begin, allDay);
		int endDay = julianDay(end, allDay);
		// as the platform: an end at midnight closes the day before
		if (endDay > startDay && (end + offset(end, allDay)) % DateUtils.DAY_IN_MILLIS < DateUtils.MINUTE_IN_MILLIS) {
			endDay--;
		}
		instance.put("startDay", startDay);
		instance.put("endDay", endDay);
		mDb.insert("instances", null, instance);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The platform keeps all-day events in UTC and timed events in the device's zone. */
	private static long offset(long millis, boolean allDay) {
		return allDay ? 0 : TimeZone.getDefault().getOffset(millis);
	}

	private static int julianDay(long millis, boolean allDay) {
		return Time.getJulianDay(millis, offset(millis, allDay) / 1000);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Delete and update are unsupported here, unlike the platform provider.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
