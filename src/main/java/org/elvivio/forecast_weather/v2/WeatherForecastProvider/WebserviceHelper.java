package org.elvivio.forecast_weather.v2.WeatherForecastProvider;

import android.content.Context;
import android.net.Uri;

/** SKELETON: to be written. */
public class WebserviceHelper extends AbstractWebserviceHelper {

	public static class ForecastParseException extends Exception {
		public ForecastParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	public WebserviceHelper(String provider) { }

	public SkinHelper getIconsHelper() { throw new UnsupportedOperationException(); }

	public void updateForecasts(Context context, Uri appWidgetUri) throws ForecastParseException { throw new UnsupportedOperationException(); }
}
