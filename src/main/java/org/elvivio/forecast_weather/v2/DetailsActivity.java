/*
 * Loads one widget row from the URI in the launching intent, fills the header views from it, then
 * lists that widget's forecast rows through a cursor adapter. The temperature unit and icon helper
 * read from the row are kept in fields because bindView uses them for every list row, so the
 * adapter is built only after they are set. The refresh button queues a forced update and starts
 * UpdateService; the reconfigure button opens ConfigureActivity on the same URI and closes this
 * screen.
 */
package org.elvivio.forecast_weather.v2;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import org.elvivio.forecast_weather.v2.WeatherForecastProvider.SkinHelper;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.WebserviceHelper;

/**
 * Shows the current conditions and the forecast rows of the widget whose URI is the intent data,
 * with buttons to refresh it and to reconfigure it.
 */
public class DetailsActivity extends ListActivity implements View.OnClickListener
{
	private static final String TAG = "DetailsActivity";

	/**
	 * The COL_ constants below are indexes into this array, so adding or reordering a column means
	 * renumbering them.
	 */
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
		"title",
		"temp_unit_str",
		"current_temp",
		"conditions",
		"icon_url",
		"provider",
		"update_status",
		"lastUpdated",
		"day_time_start",
		"day_time_end",
	};
	private static final int COL_TITLE = 0;
	private static final int COL_TEMP_UNIT_STR = 1;
	private static final int COL_CURRENT_TEMP = 2;
	private static final int COL_CONDITIONS = 3;
	private static final int COL_ICON_URL = 4;
	private static final int COL_PROVIDER = 5;
	private static final int COL_UPDATE_STATUS = 6;
	private static final int COL_LAST_UPDATED = 7;
	private static final int COL_DAY_TIME_START = 8;
	private static final int COL_DAY_TIME_END = 9;

	/** The list adapter needs the _id column. */
	private static final String[] PROJECTION_FORECASTS = new String[] {
		"_id",
		"conditions",
		"tempHigh",
		"tempLow",
		"icon_url",
		"validStart",
	};
	/**
	 * Indexes start at 1 because _id takes index 0 for the adapter.
	 */
	private static final int COL_FC_CONDITIONS = 1;
	private static final int COL_FC_TEMP_HIGH = 2;
	private static final int COL_FC_TEMP_LOW = 3;
	private static final int COL_FC_ICON_URL = 4;
	private static final int COL_FC_VALID_START = 5;

	/**
	 * A widget row URI ending in the widget id, which onClick parses back out.
	 */
	private Uri mUri;
	private String mTempUnit;
	private SkinHelper mIconsHelper;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.details);

		findViewById(R.id.details_btn_refresh).setOnClickListener(this);
		findViewById(R.id.details_btn_reconfigure).setOnClickListener(this);

		mUri = getIntent().getData();

		Cursor cursor = getContentResolver().query(mUri, PROJECTION_APPWIDGETS, null, null, null);
		try
		{
			// With no row the method returns before the list is set up, so the adapter never runs
			// with a null mTempUnit or mIconsHelper.
			if (!cursor.moveToFirst())
			{
				((TextView)findViewById(R.id.location)).setText(R.string.detail_empty);
				return;
			}
			mTempUnit = cursor.getString(COL_TEMP_UNIT_STR);
			// Providers google and google2 get the Google icon mapping, any other provider the WU
			// one.
			mIconsHelper = new WebserviceHelper(cursor.getString(COL_PROVIDER)).getIconsHelper();

			((TextView)findViewById(R.id.location)).setText(cursor.getString(COL_TITLE));

			// 999 marks an unknown current temperature
			TextView currentTemp = (TextView)findViewById(R.id.current_temp);
			if (cursor.getInt(COL_CURRENT_TEMP) == 999)
				currentTemp.setVisibility(View.GONE);
			else
				currentTemp.setText(cursor.getInt(COL_CURRENT_TEMP) + mTempUnit);

			((TextView)findViewById(R.id.conditions)).setText(cursor.getString(COL_CONDITIONS));

			// Example: with day hours 6 to 20, at 20:30 the night icon is drawn since the end hour
			// is excluded.
			boolean bIsDay = ForecastUtils.isDaytime(cursor.getInt(COL_DAY_TIME_START), cursor.getInt(COL_DAY_TIME_END));
			((ImageView)findViewById(R.id.icon)).setImageBitmap(mIconsHelper.getIconBitmapForForecast(this, cursor.getString(COL_ICON_URL), bIsDay, false, "", SkinHelper.BitmapSize.LARGE_128));

			TextView info = (TextView)findViewById(R.id.details_info);
			long lastUpdated = cursor.getLong(COL_LAST_UPDATED);
			// -1 means never refreshed and is checked first, since such a row can also carry the
			// default update_status 0 and would otherwise read as a failed update.
			if (lastUpdated == -1)
				info.setText(R.string.detail_last_refresh_none);
			else if (cursor.getInt(COL_UPDATE_STATUS) == 0)
				info.setText(R.string.detail_txt_update_failed);
			else
				info.setText(getString(R.string.detail_txt_update, DateUtils.formatDateTime(this, lastUpdated, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
		}
		finally
		{
			cursor.close();
		}

		// The forecasts path returns rows ordered by validStart; the activity manages this
		// cursor's lifecycle, so it is not closed here.
		Cursor forecasts = getContentResolver().query(Uri.withAppendedPath(mUri, "forecasts"), PROJECTION_FORECASTS, null, null, null);
		startManagingCursor(forecasts);
		setListAdapter(new ForecastAdapter(this, forecasts));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.details_btn_refresh:
				// The id is queued before the service starts so the worker finds it; forceUpdate
				// makes the worker fetch even when the forecast is still fresh.
				UpdateService.forceUpdate(getApplicationContext(), (int)ContentUris.parseId(mUri));
				startService(new Intent(this, UpdateService.class));
				break;
			case R.id.details_btn_reconfigure:
				// The widget URI and no widget-id extra: the configure screen reloads this widget
				startActivity(new Intent(this, ConfigureActivity.class).setData(mUri));
				finish();
				break;
		}
	}

	/** One forecast row: day name, conditions, high, low and icon. */
	private class ForecastAdapter extends ResourceCursorAdapter
	{
		ForecastAdapter(Context context, Cursor c)
		{
			// Inflates details_item for each row; bindView fills it from the cursor positioned on
			// that row.
			super(context, R.layout.details_item, c);
		}

		/**
		 * EEEE gives the full weekday name of validStart; forecast icons are always drawn in their
		 * day variant, unlike the header icon, which checks the hour.
		 */
		@Override
		public void bindView(View view, Context context, Cursor c)
		{
			((TextView)view.findViewById(R.id.day)).setText(DateFormat.format("EEEE", c.getLong(COL_FC_VALID_START)));
			((TextView)view.findViewById(R.id.conditions)).setText(c.getString(COL_FC_CONDITIONS));
			((TextView)view.findViewById(R.id.high)).setText(formatTemp(c.getInt(COL_FC_TEMP_HIGH)));
			((TextView)view.findViewById(R.id.low)).setText(formatTemp(c.getInt(COL_FC_TEMP_LOW)));
			((ImageView)view.findViewById(R.id.icon)).setImageBitmap(mIconsHelper.getIconBitmapForForecast(context, c.getString(COL_FC_ICON_URL), true, false, "", SkinHelper.BitmapSize.MEDIUM_64));
		}
	}

	/** Integer.MIN_VALUE marks an unknown temperature, shown empty. */
	private String formatTemp(int temp)
	{
		// Example: 21 with unit °C gives 21°C; Integer.MIN_VALUE, stored when the reply had no
		// high or low, gives an empty string.
		return temp == Integer.MIN_VALUE ? "" : temp + mTempUnit;
	}
}
