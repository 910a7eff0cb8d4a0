package org.elvivio.forecast_weather.v2;

import android.appwidget.AppWidgetProvider;

/**
 * The Tiny weather widget: the configure screen tells it apart by its class name.
 */
public class TinyAppWidget extends AppWidgetProvider {
}
