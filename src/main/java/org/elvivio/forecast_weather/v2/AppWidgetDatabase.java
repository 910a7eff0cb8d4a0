package org.elvivio.forecast_weather.v2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** SKELETON: to be written. */
public class AppWidgetDatabase extends ContentProvider {
	public static final String AUTHORITY = "org.elvivio.forecast_weather.v2";

	public static class AppWidgets {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/appwidgets");
		public static final Uri CONTENT_BACKUP_URI = Uri.parse("content://" + AUTHORITY + "/backup");
	}

	public static boolean isBackupWidgetPresent(Context context) { throw new UnsupportedOperationException(); }
	public static void insertBackupWidget(Context context, ContentValues values) { throw new UnsupportedOperationException(); }
	public static void updateBackupWidget(Context context, ContentValues values) { throw new UnsupportedOperationException(); }

	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { throw new UnsupportedOperationException(); }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
