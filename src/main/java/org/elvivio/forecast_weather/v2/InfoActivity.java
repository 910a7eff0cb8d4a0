package org.elvivio.forecast_weather.v2;

import android.app.Activity;

/** SKELETON: to be written. */
public class InfoActivity extends Activity {
}
