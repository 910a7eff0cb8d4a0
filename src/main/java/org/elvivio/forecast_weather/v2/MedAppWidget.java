package org.elvivio.forecast_weather.v2;

import android.appwidget.AppWidgetProvider;

/**
 * The Med weather widget: the configure screen tells it apart by its class name.
 */
public class MedAppWidget extends AppWidgetProvider {
}
