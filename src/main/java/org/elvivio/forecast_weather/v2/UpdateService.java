package org.elvivio.forecast_weather.v2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written. */
public class UpdateService extends Service {
	public static void requestUpdate(int[] appWidgetIds) { throw new UnsupportedOperationException(); }
	public static void forceUpdate(Context context, int appWidgetId) { throw new UnsupportedOperationException(); }
	@Override public IBinder onBind(Intent intent) { return null; }
}
