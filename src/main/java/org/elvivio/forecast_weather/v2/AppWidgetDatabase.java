/*
 * Stores widget settings, forecast rows and one backup row in SQLite, and serves them through
 * content URIs. The static matcher turns each URI into a code, and query, insert, delete and
 * update each switch on that code, throwing IllegalArgumentException for any code they do not
 * handle, so each operation accepts only some paths. The appwidgets and backup tables share one
 * column list, so the same ContentValues fit either table. The database opens lazily through the
 * helper on the first call, and the static backup helpers go through the content resolver rather
 * than the helper.
 */
package org.elvivio.forecast_weather.v2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider of the widgets' settings (one row per widget, _id = widget id), of their
 * forecasts (each valid from validStart included to validEnd excluded, in milliseconds) and of
 * the single backup row of the HTC Hero option.
 */
public class AppWidgetDatabase extends ContentProvider {
	/**
	 * Every content URI built here starts with this authority, and the matcher recognises only
	 * paths under it.
	 */
	public static final String AUTHORITY = "org.elvivio.forecast_weather.v2";

	private static final String DATABASE_NAME = "forecast_weather.db";
	/**
	 * Raising it makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_APPWIDGETS = "appwidgets";
	private static final String TABLE_FORECASTS = "forecasts";
	private static final String TABLE_BACKUP = "backup";

	public static class AppWidgets {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appwidgets");
		public static final Uri CONTENT_BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/backup");
	}

	/**
	 * Columns of the appwidgets table, also used for the backup table. current_temp 999 means
	 * unknown, update_status 0 means the last update failed or none was made yet.
	 */
	private static final String APPWIDGETS_COLUMNS = " ("
		+ "_id INTEGER PRIMARY KEY,"
		+ "title TEXT,"
		+ "admin_name TEXT,"
		+ "country_code TEXT,"
		+ "postal_code TEXT,"
		+ "lat REAL,"
		+ "lon REAL,"
		+ "lang TEXT,"
		+ "encoding TEXT,"
		+ "update_freq REAL,"
		+ "update_location INTEGER,"
		+ "skin TEXT,"
		+ "temp_unit TEXT,"
		+ "day_time_start INTEGER,"
		+ "day_time_end INTEGER,"
		+ "main_text_color TEXT,"
		+ "lastUpdated INTEGER,"
		+ "firstConfigurationDate INTEGER,"
		+ "main_icon_widget_type INTEGER,"
		+ "provider TEXT,"
		+ "configured INTEGER,"
		+ "hide_location INTEGER,"
		+ "hide_current_temp INTEGER,"
		+ "hide_day INTEGER,"
		+ "hide_forecast_temp INTEGER,"
		+ "hide_condition INTEGER,"
		+ "background TEXT,"
		+ "calendars_selection TEXT,"
		+ "calendars_event_duration_show INTEGER,"
		+ "calendars_color INTEGER,"
		+ "calendars_event_24h_format INTEGER,"
		+ "calendars_repeat_multiday_events INTEGER,"
		+ "calendars_calendar_app_to_launch TEXT,"
		+ "calendars_time_format INTEGER,"
		+ "safe_update_mode INTEGER,"
		+ "web_details INTEGER,"
		+ "temp_unit_str TEXT,"
		+ "current_temp INTEGER DEFAULT 999,"
		+ "conditions TEXT,"
		+ "icon_url TEXT,"
		+ "update_status INTEGER DEFAULT 0)";

	/**
	 * Match codes for the paths registered below; only their being distinct matters.
	 */
	private static final int APPWIDGETS = 1;
	private static final int APPWIDGETS_ID = 2;
	private static final int APPWIDGETS_FORECASTS = 3;
	private static final int APPWIDGETS_FORECAST_AT = 4;
	private static final int BACKUP = 5;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "appwidgets", APPWIDGETS);
		// # matches only a run of digits, so segment 1 of a matched widget URI is the numeric id;
		// * in the forecast_at path accepts any text, so the time segment is not checked here.
		sUriMatcher.addURI(AUTHORITY, "appwidgets/#", APPWIDGETS_ID);
		sUriMatcher.addURI(AUTHORITY, "appwidgets/#/forecasts", APPWIDGETS_FORECASTS);
		sUriMatcher.addURI(AUTHORITY, "appwidgets/#/forecast_at/*", APPWIDGETS_FORECAST_AT);
		sUriMatcher.addURI(AUTHORITY, "backup", BACKUP);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet; both widget tables come from
			// the same column string.
			db.execSQL("CREATE TABLE " + TABLE_APPWIDGETS + APPWIDGETS_COLUMNS);
			db.execSQL("CREATE TABLE " + TABLE_BACKUP + APPWIDGETS_COLUMNS);
			// Forecast rows refer to their widget only through appWidgetId, so deleting a widget
			// removes its forecasts explicitly in delete.
			db.execSQL("CREATE TABLE " + TABLE_FORECASTS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "appWidgetId INTEGER,"
				+ "validStart INTEGER,"
				+ "validEnd INTEGER,"
				+ "conditions TEXT,"
				+ "tempHigh INTEGER,"
				+ "tempLow INTEGER,"
				+ "icon_url TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only one version so far
		}
	}

	private DatabaseHelper mOpenHelper;

	/**
	 * True when the backup table holds its row.
	 */
	public static boolean isBackupWidgetPresent(Context context) {
		// Only _id is fetched since just the row count matters; the cursor is closed on every path
		// out.
		Cursor cursor = context.getContentResolver().query(AppWidgets.CONTENT_BACKUP_URI, new String[] { "_id" }, null, null, null);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Replaces the backup row by one holding these values.
	 */
	public static void insertBackupWidget(Context context, ContentValues values) {
		context.getContentResolver().insert(AppWidgets.CONTENT_BACKUP_URI, values);
	}

	public static void updateBackupWidget(Context context, ContentValues values) {
		// A null selection updates every backup row, which is at most one because inserting a
		// backup clears the table first.
		context.getContentResolver().update(AppWidgets.CONTENT_BACKUP_URI, values, null, null);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; no database is opened until the first query or change.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPWIDGETS:
				return db.query(TABLE_APPWIDGETS, projection, selection, selectionArgs, null, null, sortOrder);
			case APPWIDGETS_ID:
				// The id from the path replaces any caller selection, the caller's sort order is
				// ignored, and at most one row comes back since _id is the primary key.
				return db.query(TABLE_APPWIDGETS, projection, "_id=?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
			case APPWIDGETS_FORECASTS:
				// Caller selection and sort are ignored; rows come ordered by validStart, the
				// order the details list shows them in.
				return db.query(TABLE_FORECASTS, projection, "appWidgetId=?", new String[] { uri.getPathSegments().get(1) }, null, null, "validStart");
			case APPWIDGETS_FORECAST_AT:
				// the row whose span holds the time given as last path segment
				String time = uri.getLastPathSegment();
				// Example: for time 90000, a row spanning 86400 to 172800 matches and a row ending
				// at 86400 does not, since validEnd is excluded; the limit of 1 keeps the earliest
				// start if spans overlap.
				return db.query(TABLE_FORECASTS, projection, "appWidgetId=? AND validStart<=? AND validEnd>?",
						new String[] { uri.getPathSegments().get(1), time, time }, null, null, "validStart", "1");
			case BACKUP:
				return db.query(TABLE_BACKUP, projection, selection, selectionArgs, null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			// db.insert returns the new rowid, which equals the _id given in the values, or -1
			// when the insert fails, and that number is appended to the returned URI.
			case APPWIDGETS:
				// _id (the widget id) comes with the values
				return ContentUris.withAppendedId(uri, db.insert(TABLE_APPWIDGETS, null, values));
			case APPWIDGETS_FORECASTS:
				// Copies the values so the appWidgetId added next does not change the caller's
				// object; the id from the path overrides any appWidgetId the caller put.
				values = new ContentValues(values);
				values.put("appWidgetId", Long.parseLong(uri.getPathSegments().get(1)));
				return ContentUris.withAppendedId(uri, db.insert(TABLE_FORECASTS, null, values));
			// The returned URI has no row id appended, unlike the other insert cases.
			case BACKUP:
				// at most one backup row
				db.delete(TABLE_BACKUP, null, null);
				db.insert(TABLE_BACKUP, null, values);
				return uri;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPWIDGETS_ID:
				// the widget's forecasts go with it
				String[] appWidgetId = new String[] { uri.getPathSegments().get(1) };
				// Forecasts are deleted before the widget row; the returned count covers only
				// widget rows, so 1 for an existing widget and 0 otherwise.
				db.delete(TABLE_FORECASTS, "appWidgetId=?", appWidgetId);
				return db.delete(TABLE_APPWIDGETS, "_id=?", appWidgetId);
			case APPWIDGETS_FORECASTS:
				// WebserviceHelper uses this path to clear a widget's forecasts before inserting
				// the new ones.
				return db.delete(TABLE_FORECASTS, "appWidgetId=?", new String[] { uri.getPathSegments().get(1) });
			case BACKUP:
				// Here the caller's selection applies; a null selection clears the table.
				return db.delete(TABLE_BACKUP, selection, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			// Only a single widget row or the backup can be updated; the plain appwidgets and
			// forecasts paths throw.
			case APPWIDGETS_ID:
				return db.update(TABLE_APPWIDGETS, values, "_id=?", new String[] { uri.getPathSegments().get(1) });
			case BACKUP:
				return db.update(TABLE_BACKUP, values, selection, selectionArgs);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
