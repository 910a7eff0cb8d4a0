package org.elvivio.forecast_weather.v2;

import android.appwidget.AppWidgetProvider;

/**
 * The Med2 weather widget: the configure screen tells it apart by its class name.
 */
public class Med2AppWidget extends AppWidgetProvider {
}
