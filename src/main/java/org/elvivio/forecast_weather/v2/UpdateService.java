/*
 * Refreshes widgets one id at a time on a single worker thread fed by a static queue. Callers add
 * ids with requestUpdate or forceUpdate and then start the service; onStart launches the worker
 * when none is running. The worker takes ids in order, reads each widget's settings, fetches a new
 * forecast only when the data is stale or the id was forced, and posts the resulting views to the
 * main thread. All static state is guarded by the UpdateService class lock, which the static
 * synchronized methods also take.
 */
package org.elvivio.forecast_weather.v2;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.elvivio.forecast_weather.v2.WeatherForecastProvider.WebserviceHelper;

/**
 * Works through the queued widget ids on a worker thread: fetches the forecast of each stale
 * widget and pushes the views its provider class builds. Stops itself when the queue is empty.
 */
public class UpdateService extends Service implements Runnable {

	private static final String TAG = "UpdateService";

	/**
	 * The COL_ indexes below follow this order.
	 */
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
		"configured",
		"lastUpdated",
		"update_freq",
		"update_location",
		"provider",
	};
	private static final int COL_CONFIGURED = 0;
	private static final int COL_LAST_UPDATED = 1;
	private static final int COL_UPDATE_FREQ = 2;
	private static final int COL_UPDATE_LOCATION = 3;
	private static final int COL_PROVIDER = 4;

	// Widget ids waiting for an update, those to fetch whatever their age, and the running worker
	private static final LinkedList<Integer> sQueue = new LinkedList<Integer>();
	/**
	 * Only ids queued through forceUpdate enter this set; an id's flag is consumed when that id
	 * leaves the queue.
	 */
	private static final Set<Integer> sForced = new HashSet<Integer>();
	/**
	 * Non-null while a worker runs; that worker is the only thread that removes ids.
	 */
	private static Thread sWorker = null;
	/**
	 * The newest start id, read when the queue empties to choose which start to stop.
	 */
	private static int sLastStartId;

	/**
	 * Queuing alone starts nothing; the caller must also start the service. An id already waiting
	 * is not added again, so a widget is fetched once per pass.
	 */
	public static synchronized void requestUpdate(int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			if (!sQueue.contains(appWidgetId))
				sQueue.add(appWidgetId);
		}
	}

	public static synchronized void forceUpdate(Context context, int appWidgetId) {
		sForced.add(appWidgetId);
		requestUpdate(new int[] { appWidgetId });
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Same lock as the static synchronized methods, so this null check cannot interleave with
		// a worker clearing sWorker as it exits.
		synchronized (UpdateService.class) {
			sLastStartId = startId;
			if (sWorker == null) {
				sWorker = new Thread(this, TAG);
				sWorker.start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void run() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		while (true) {
			int appWidgetId;
			boolean forced;
			synchronized (UpdateService.class) {
				if (sQueue.isEmpty()) {
					// Cleared under the lock, so a start arriving after this launches a new
					// worker, and any id queued before this point would have kept the queue
					// non-empty.
					sWorker = null;
					// A later start keeps the service running: only the last start id stops it
					final int startId = sLastStartId;
					mainHandler.post(new Runnable() {
						public void run() {
							stopSelf(startId);
						}
					});
					return;
				}
				appWidgetId = sQueue.removeFirst();
				// remove reports whether the flag was present, so forcing an id that was already
				// queued still makes this pass fetch it.
				forced = sForced.remove(appWidgetId);
			}
			// Runs outside the lock, so ids can be queued while a slow fetch is under way.
			updateWidget(manager, mainHandler, appWidgetId, forced);
		}
	}

	/**
	 * Fetches the forecast of one widget when it is stale, then pushes its views. Ids with no
	 * configured row, or that the host no longer has, are skipped.
	 */
	private void updateWidget(AppWidgetManager manager, Handler mainHandler, int appWidgetId, boolean forced) {
		Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
		ContentResolver cr = getContentResolver();
		long lastUpdated;
		float updateFreq;
		int updateLocation;
		String provider;
		Cursor cursor = cr.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
		try {
			// Ids with no row, or with configured other than 1, are dropped without touching the
			// widget's views.
			if (cursor == null || !cursor.moveToFirst() || cursor.getInt(COL_CONFIGURED) != 1)
				return;
			lastUpdated = cursor.getLong(COL_LAST_UPDATED);
			updateFreq = cursor.getFloat(COL_UPDATE_FREQ);
			updateLocation = cursor.getInt(COL_UPDATE_LOCATION);
			provider = cursor.getString(COL_PROVIDER);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
		if (info == null)
			return;
		// The provider class name decides which widget class builds the views.
		String className = info.provider.getClassName();

		// An update frequency of 0 hours means manual: fetched only when forced
		boolean stale = forced || lastUpdated == -1
				|| (updateFreq > 0 && System.currentTimeMillis() - lastUpdated >= (long) (updateFreq * DateUtils.HOUR_IN_MILLIS));
		// Example: update_freq 0.5 gives 1,800,000 ms, so a widget last updated 2,000,000 ms ago
		// is stale; a lastUpdated of -1 counts as stale whatever the frequency.
		if (stale) {
			// A partial update shows the refreshing state before the network call, without
			// replacing the rest of the widget's views.
			push(mainHandler, manager, appWidgetId, setWidgetStatus(className, true, false), true);

			// Coordinates are written before the fetch because updateForecasts reads lat and lon
			// from the row; with no last network fix the stored position is kept.
			if (updateLocation == 1) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location lastFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (lastFix != null) {
					ContentValues values = new ContentValues();
					values.put("lat", lastFix.getLatitude());
					values.put("lon", lastFix.getLongitude());
					cr.update(appWidgetUri, values, null, null);
				}
			}

			try {
				new WebserviceHelper(provider).updateForecasts(this, appWidgetUri);
			} catch (WebserviceHelper.ForecastParseException e) {
				// update_status is now 0: the views below show the warning icon
				Log.w(TAG, "Forecast update failed for widget " + appWidgetId, e);
			}
		}

		// A full update is pushed for every configured id still held by the host, whether fresh,
		// just fetched or after a failed fetch.
		push(mainHandler, manager, appWidgetId, buildUpdate(className, appWidgetUri), false);
	}

	private RemoteViews setWidgetStatus(String className, boolean isRefreshing, boolean isWarning) {
		// Any class name other than the two BigCal variants gets BigCalAppWidget's views.
		if (className.equals(BigCal2AppWidget.class.getName()))
			return BigCal2AppWidget.setWidgetStatus(this, isRefreshing, isWarning);
		else if (className.equals(BigCal3AppWidget.class.getName()))
			return BigCal3AppWidget.setWidgetStatus(this, isRefreshing, isWarning);
		else
			return BigCalAppWidget.setWidgetStatus(this, isRefreshing, isWarning);
	}

	private RemoteViews buildUpdate(String className, Uri appWidgetUri) {
		if (className.equals(BigCal2AppWidget.class.getName()))
			return BigCal2AppWidget.buildUpdate(this, appWidgetUri);
		else if (className.equals(BigCal3AppWidget.class.getName()))
			return BigCal3AppWidget.buildUpdate(this, appWidgetUri);
		else
			return BigCalAppWidget.buildUpdate(this, appWidgetUri);
	}

	/**
	 * Hands the views to the AppWidgetManager on the main thread.
	 */
	private static void push(Handler mainHandler, final AppWidgetManager manager, final int appWidgetId, final RemoteViews views, final boolean partially) {
		// Posts from this worker run on the main looper in the order they were posted, so the
		// refreshing status lands before the full views.
		mainHandler.post(new Runnable() {
			public void run() {
				if (partially)
					manager.partiallyUpdateAppWidget(appWidgetId, views);
				else
					manager.updateAppWidget(appWidgetId, views);
			}
		});
	}
}
