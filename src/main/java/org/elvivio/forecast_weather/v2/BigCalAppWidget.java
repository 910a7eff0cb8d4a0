/*
 * Renders a home-screen widget that combines the weather stored for one widget row with the
 * calendar events of up to three upcoming days. The update broadcast only queues widget ids for
 * UpdateService. buildUpdate is the static method that produces the RemoteViews, in this order: it
 * reads the widget's settings row, then the forecast valid now, then each day's events, then the
 * remaining forecast rows, and finally wires the click intents. Values read from the settings
 * cursor are kept in locals and reused by every later phase, so the settings query has to run
 * first. setWidgetStatus builds a bare view that carries only the refresh or warning indicator,
 * and deleting a widget removes its settings row.
 */
package org.elvivio.forecast_weather.v2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

import org.elvivio.Utils.Utils;
import org.elvivio.widget_utils.UtilsApplicationChecker;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.SkinHelper;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.WebserviceHelper;
import org.elvivio.pure_calendar.Events.CalendarsEvents;
import org.elvivio.widget_calendar_lister.CalType;
import org.elvivio.widget_calendar_lister.CalendarEventForADay;
import org.elvivio.widget_calendar_lister.CalendarEventsDefinition;
import org.elvivio.widget_calendar_lister.CalendarEventsListForADay;
import org.elvivio.widget_calendar_lister.CalendarsList;
import org.elvivio.widget_utils.UtilsDroidCalendar;
import org.elvivio.widget_utils.UtilsStockCalendar;

/**
 * AppWidget provider showing the weather forecast together with the calendar
 * events of the next days.
 */
public class BigCalAppWidget extends AppWidgetProvider
{
	/**
	 * Caps both the number of day slots filled and the size of the events array; slots are looked
	 * up by the names calendar_day1..3 and calendar_events_day1..3, so this count matches those
	 * names.
	 */
	private static final int NB_MAX_VISIBLE_DAYS = 3;
	private static final int NB_MAX_CHARACTERS_PER_EVENTS = 29;
	/**
	 * Used both as the vertical space budget given to WidgetSpaceManager and, with WIDGET_WIDHT,
	 * as the size of the background bitmap.
	 */
	private static final int WIDGET_HEIGHT = 200;
	private static final int WIDGET_WIDHT = 320;
	/**
	 * Passed with WIDGET_HEIGHT to WidgetSpaceManager, which buildUpdate consults before adding
	 * each day and each event line.
	 */
	private static final int WIDGET_HEADER_LINE_SIZE = 67;
	private static final int WIDGET_DAY_LINE_SIZE = 25;
	private static final int WIDGET_EVENT_LINE_SIZE = 16;
	/**
	 * Limits how many calendar days are examined, counting from today, whatever the number
	 * actually shown.
	 */
	private static final int NB_MAX_SEARCH_DAYS = 3;
	
    private static final String TAG = "BigCalAppWidget";
	/**
	 * Compile-time switch; while it is false, every Log.d call guarded by it is skipped.
	 */
	private static final boolean LOG = false;
	
	//------------------------------------
	// Define indices of columns to query
	//------------------------------------
    private static final String[] PROJECTION_APPWIDGETS = new String[] {
        "title",
        "temp_unit_str",
        "current_temp",
        "update_status",
        "skin",
        "provider",
        "day_time_start",
        "day_time_end",
        "icon_url",
        "hide_location",
        "hide_current_temp",
        "hide_forecast_temp",
        "hide_condition",
        "background",
        "main_text_color",
        "main_icon_widget_type",
        "calendars_selection",
        "calendars_color",
        "calendars_time_format",
        "calendars_event_duration_show",
        "calendars_event_24h_format",
        "conditions",
        "calendars_calendar_app_to_launch",
    };
	/**
	 * Indices into PROJECTION_APPWIDGETS, e.g. 8 is icon_url and 21 is conditions; they are valid
	 * only on a cursor built from that projection.
	 */
	private static final int COL_TITLE = 0;
	private static final int COL_TEMP_UNIT_STR = 1;
	private static final int COL_CURRENT_TEMP = 2;
	private static final int COL_UPDATE_STATUS = 3;
	private static final int COL_SKIN = 4;
	private static final int COL_PROVIDER = 5;
	private static final int COL_DAY_TIME_START = 6;
	private static final int COL_DAY_TIME_END = 7;
	private static final int COL_CURRENT_CONDITION_ICON_URL = 8;
	private static final int COL_HIDE_LOCATION = 9;
	private static final int COL_HIDE_CURRENT_TEMP = 10;
	private static final int COL_HIDE_FORECAST_TEMP = 11;
	private static final int COL_HIDE_CONDITION = 12;
	private static final int COL_BACKGROUND = 13;
	private static final int COL_MAIN_TEXT_COLOR = 14;
	private static final int COL_MAIN_ICON_WIDGET_TYPE = 15;

	/**
	 * These index PROJECTION_FORECASTS, not the settings projection, so they overlap numerically
	 * with COL_UPDATE_STATUS and its neighbours and must only be used on forecast cursors.
	 */
	private static final int COL_ICON_URL = 3;
	private static final int COL_TEMP_HIGH = 1;
	private static final int COL_TEMP_LOW = 2;

	private static final int COL_CALENDARS_SELECTION = 16;
	private static final int COL_CALENDARS_COLOR = 17;	
	private static final int COL_CALENDARS_TIME_FORMAT = 18;	
	private static final int COL_CALENDARS_EVENT_DURATION = 19;	
	private static final int COL_CALENDARS_EVENT_24H_FORMAT = 20;	
	
	private static final int COL_CURRENT_CONDITIONS = 21;	
	
	private static final int COL_CALENDARS_CALENDAR_APP_TO_LAUNCH = 22;	
	
	/**
	 * Also indexes PROJECTION_FORECASTS; the settings row's own conditions text is read with
	 * COL_CURRENT_CONDITIONS instead.
	 */
	private static final int COL_CONDITIONS = 0;
	
	/**
	 * Shared by the forecast-at-now query and the forecast-list query, so both cursors are read
	 * with COL_CONDITIONS, COL_TEMP_HIGH, COL_TEMP_LOW and COL_ICON_URL.
	 */
	private static final String[] PROJECTION_FORECASTS = new String[] {
        "conditions",
        "tempHigh",
        "tempLow",
        "icon_url"
    };

	/**
	 * Queues the given ids, or every id bound to this provider when the array is null, and only
	 * then starts UpdateService; no views are built here.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Update each requested appWidgetId
        UpdateService.requestUpdate(appWidgetIds == null ? appWidgetManager.getAppWidgetIds(new ComponentName(context, BigCalAppWidget.class)) : appWidgetIds);

        context.startService(new Intent(context, UpdateService.class));
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        final String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            // Handles the delete broadcast directly; a missing id is treated as INVALID_APPWIDGET_ID and ignored.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }
        else
        {
            // Every other action goes to AppWidgetProvider, which dispatches update broadcasts to
            // onUpdate.
            super.onReceive(context, intent);
        }
    }
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
        // Remove the stored settings of each deleted widget.
        ContentResolver cr = context.getContentResolver();
        for (int appWidgetId : appWidgetIds)
        {
        	// Each widget's settings live at CONTENT_URI/<id>, e.g. id 42 gives .../42; deleting
        	// that row is the only cleanup done here.
        	Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
            cr.delete(appWidgetUri, null, null);
        }
    }
	
    /**
     * Returns a new RemoteViews for the big-calendar layout that sets only the status indicator.
     * Refreshing shows the refresh icon and takes precedence over isWarning. A warning alone shows
     * the warning icon. With neither, the icon is hidden as INVISIBLE, so its space is kept.
     */
    public static RemoteViews setWidgetStatus(Context context, boolean isResfreshing, boolean isWarning)
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_big_cal);

		if(isResfreshing)
		{
			updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_refresh);
			updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);
		}
		else
		{
			if(isWarning)
			{
				updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
				updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);
			}
			else
			{
				updateViews.setViewVisibility(R.id.update_status, View.INVISIBLE);
			}
		}
		
    	return updateViews;
    }
    
	/**
	 * Builds the complete widget view for the settings row at appWidgetUri; when that row is
	 * missing, the defaults below stay in force for every later phase.
	 */
	public static RemoteViews buildUpdate(Context context, Uri appWidgetUri)
	{
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_big_cal);

		//---------------
		// Default value
		//---------------
    	boolean bIsDay = true;
    	String skin = "";
    	String strBackground = "";
    	boolean useSkin = false;
		String iconURL = "";
		String conditions = "";
		short widgetHideLocation = 0;
		short widgetHideCurrentTemp = 0;
		short widgetHideForecastTemp = 0;
		short widgetHideCondition = 0;
		String title = "";
		boolean useBackground = false;
		String temp_unit_str = "";
		int current_temp = 0;
		int update_status = 0;
		SkinHelper iconsHelper = null;
		// Opaque white by default; it is replaced by the stored text color, from which the
		// half-transparent conditionColorSemi used for forecast temperatures is derived.
		int conditionColor = 0xffffffff;
		int conditionColorSemi = 0x88ffffff;
		String calendarsSelection = "";
		boolean calendarsEventsDurationShow = false;
		boolean calendarsEvents24hFormatEnabled = false;
		// Nonzero makes the large icon come from the forecast row valid now instead of the current
		// weather; for the conditions text only 0 and 1 are handled, and any other value leaves
		// that text as the layout has it.
		int showForecastIcons = 0;
		String calendarAppToLaunchPackage = "";
		
        ContentResolver cr = context.getContentResolver();
        Resources res = context.getResources();
				
		//----------------------
		// Get current settings
		//----------------------
		Cursor cursor = null;
		// The finally block closes the settings cursor even if reading a column throws; the same
		// cursor variable is reused by each later query.
		try
		{
			//-------------------------------
			// Get the settings of the widget
			//-------------------------------
			cursor = cr.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
			if (cursor != null)
			{
	            // Only the first row is read; with no row, every setting keeps its default.
	            if (cursor.moveToFirst())
	            {
            		title = cursor.getString(COL_TITLE);
            		// Set here so the title appears even when no forecast row exists below; the
            		// location block later reapplies it with its color, or hides it.
            		updateViews.setTextViewText(R.id.location, title);
            		temp_unit_str = cursor.getString(COL_TEMP_UNIT_STR);
            		current_temp = cursor.getInt(COL_CURRENT_TEMP);
	            	update_status = cursor.getInt(COL_UPDATE_STATUS);
            		skin = cursor.getString(COL_SKIN);
            		int dayTimeStart = cursor.getInt(COL_DAY_TIME_START);
            		int dayTimeEnd = cursor.getInt(COL_DAY_TIME_END);

            		showForecastIcons = cursor.getInt(COL_MAIN_ICON_WIDGET_TYPE);
            		
            		iconURL = cursor.getString(COL_CURRENT_CONDITION_ICON_URL);
					conditions = cursor.getString(COL_CURRENT_CONDITIONS);
					widgetHideLocation = cursor.getShort(COL_HIDE_LOCATION);
					widgetHideCurrentTemp = cursor.getShort(COL_HIDE_CURRENT_TEMP);
					widgetHideForecastTemp = cursor.getShort(COL_HIDE_FORECAST_TEMP);
					widgetHideCondition = cursor.getShort(COL_HIDE_CONDITION);
					strBackground = cursor.getString(COL_BACKGROUND);
					// The color is stored as a decimal string of a signed ARGB int; a non-numeric
					// value throws NumberFormatException out of buildUpdate after the finally
					// block closes the cursor.
					conditionColor = Integer.parseInt(cursor.getString(COL_MAIN_TEXT_COLOR));
					// Clearing the alpha bits outside 0x88 caps the opacity: 0xffff0000 becomes
					// 0x88ff0000, while a faint alpha of 0x40 becomes 0x00.
					conditionColorSemi = conditionColor & 0x88ffffff;
				
					calendarsSelection = cursor.getString(COL_CALENDARS_SELECTION);
					
					// Stored value may be non-boolean (null)
					if(cursor.getInt(COL_CALENDARS_EVENT_DURATION) == 1)
						calendarsEventsDurationShow = true;
					else
						calendarsEventsDurationShow = false;					
					
					// Stored value may be non-boolean (null)
					if(cursor.getInt(COL_CALENDARS_EVENT_24H_FORMAT) == 1)
						calendarsEvents24hFormatEnabled = true;
					else
						calendarsEvents24hFormatEnabled = false;
					
					calendarAppToLaunchPackage = cursor.getString(COL_CALENDARS_CALENDAR_APP_TO_LAUNCH);
					
            		// Computed from the stored day window and used only to pick day or night
            		// artwork for the large current icon; the smaller forecast icons are always
            		// requested as daytime.
            		bIsDay = ForecastUtils.isDaytime(dayTimeStart, dayTimeEnd);

            		String provider = cursor.getString(COL_PROVIDER);
            		WebserviceHelper wsHelper = new WebserviceHelper(provider);
					SkinHelper ih = wsHelper.getIconsHelper();            		
            		
					// An empty skin name means the provider's default icons; the same flag goes to
					// every icon lookup below.
					if(skin.equals(""))
						useSkin = false;
					else
						useSkin = true;

					// An empty background string turns off the custom background bitmap.
					if(strBackground.equals(""))
						useBackground = false;
					else
						useBackground = true;
            		
					// The icon helper comes from the provider column and serves the current icon
					// as well as the day 2 and day 3 forecast icons.
					String providerName =  cursor.getString(COL_PROVIDER);
					iconsHelper = new WebserviceHelper(providerName).getIconsHelper();
					
	            }
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		//---------------------------
		// Get current weather icons
		//---------------------------
		try
		{
			// Builds <widget uri>/forecast_at/<epoch millis now> and reads only the first row it
			// returns.
			Uri forecastAt = Uri.withAppendedPath(appWidgetUri, "forecast_at");
			Uri forecastAtNow = Uri.withAppendedPath(forecastAt, Long.toString(System.currentTimeMillis()));

			cursor = cr.query(forecastAtNow, PROJECTION_FORECASTS, null, null, null);
			if (cursor != null)
			{
				// Everything in this block, including the background, the location color, the
				// status icon and the current temperature, is applied only when such a row exists.
				if (cursor.moveToFirst())
				{		
    				String iconUrl = iconURL;

    				// Falls back to the current-weather icon URL from the settings row unless the
    				// widget type asks for the forecast icon.
    				if(showForecastIcons != 0)
    					iconUrl = cursor.getString(COL_ICON_URL);

    				Bitmap bmIconResourceCurrentCond = iconsHelper.getIconBitmapForForecast(context, iconUrl, bIsDay, useSkin, skin, SkinHelper.BitmapSize.LARGE_128);
					updateViews.setImageViewBitmap(R.id.icon, bmIconResourceCurrentCond);

    				Bitmap bmBackground = SkinHelper.getBackgroundBitmap(context, useBackground, strBackground, WIDGET_WIDHT, WIDGET_HEIGHT);
					updateViews.setImageViewBitmap(R.id.widget_background, bmBackground);
				
					//----------
					// Location
					//----------

					// Model: default = show location
					// Show only if not "hide"
					if(widgetHideLocation == 0)
					{
						updateViews.setTextViewText(R.id.location, title);
						updateViews.setTextColor(R.id.location, conditionColor);
						updateViews.setViewVisibility(R.id.location, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.location, View.GONE);
					}
					
					// Warning status
            		updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
            		// A stored update_status of 0 shows the warning icon; any other value hides it
            		// while keeping its space.
            		if(update_status == 0)
            		{
            			updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);	
            		}
            		else
            		{
            			updateViews.setViewVisibility(R.id.update_status, View.INVISIBLE);
            		}
					
					//-------------------------
					// Current Condition Value
					//-------------------------
				
					// Show only if not "hide"
					if(widgetHideCondition == 0)
					{
						// Model: 0 = Conditions from the Current Weather,
						//        1 = Conditions from Forecast
						if(showForecastIcons == 1)
							updateViews.setTextViewText(R.id.conditions, cursor.getString(COL_CONDITIONS));
						else if(showForecastIcons == 0)
							updateViews.setTextViewText(R.id.conditions, conditions);
						
						updateViews.setTextColor(R.id.conditions, conditionColor);
						updateViews.setViewVisibility(R.id.conditions, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.conditions, View.GONE);
					}
				
					//------------------
					// Current Temp Val
					//------------------
					
					// Model: default = show
					// Show only if not "hide" and temperature is known
					if(widgetHideCurrentTemp == 0 && current_temp != 999)
					{
						// Example: 21 with unit string °C shows 21°C; the value 999 suppresses it.
						updateViews.setTextViewText(R.id.current_temp, new StringBuilder().append(Integer.valueOf(current_temp).toString()).append(temp_unit_str).toString());
						updateViews.setTextColor(R.id.current_temp, conditionColor);
						updateViews.setViewVisibility(R.id.current_temp, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.current_temp, View.GONE);
					}
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		//-----------------
		// Get Loading UI
		//-----------------
		boolean forecastFilled = false;

		//-----------------------
		// Load Calendar infos !
		//-----------------------
		try
		{
			//-----------------------------
			//---Get Current Date + Time---
			//-----------------------------
			Date current = Calendar.getInstance().getTime();
			// Truncates to local midnight. setHours and the two calls after it leave the
			// milliseconds, so the division by 1000 drops them: 12:34:56.789 becomes 00:00:00.789
			// and then 00:00:00.000.
			current.setHours(0);
			current.setMinutes(0);
			current.setSeconds(0);
			current.setTime( (current.getTime() / 1000) * 1000);
			
			// Both counters are 1-based: nbVisibleDays is the next day slot to fill and
			// nbSearchDays is the number of the next day examined, so each exceeds its limit by
			// one when the loop stops.
			int nbVisibleDays = 1;
			int nbSearchDays = 1; 
			Date processdDay = new Date(current.getTime());

			// True only until a day has been shown; it is passed to the event lookup for the day
			// being processed.
			boolean processCurrentDay = true;
			
			int widgetEventLineSize_p = 8;
			int widgetTextViewWidth_p = 260;

			//-------------------------------
			// Format for Date and Time !!!!
			//-------------------------------
			String calDateFormat = "%EEE, %MMMM %d"; // %E = Full day week, %d = day in month (number)
			String calTimeFormat;
			
			// The pattern is chosen from the stored 24h flag and handed to each event's toString.
			if(calendarsEvents24hFormatEnabled)
				calTimeFormat = "k:mm";
			else
				calTimeFormat = "h:mma";

			int calNbMaxLines = 1;
			// Only the duration flag comes from the settings; the other display options are fixed
			// for this widget.
			boolean calEventWithDuration_p = calendarsEventsDurationShow;
			boolean calEventsDurationLeftOnMultiDays_p = true;
			boolean calEventWithLocation_p = false;
			boolean calReplaceCurrentDayTodayKeyword_p = false;
			int calNbMaxVisibleDays_p = NB_MAX_VISIBLE_DAYS;
			boolean calShowDaysWithoutEvents_p = true;
			int calTypeFace = 0;
			boolean calAddEmptyLineForEachDay = false;
			boolean showTimeForAllDayEvent = false;
			boolean calShowPastedEvents = false;
			boolean calShowMultiDaysOnlyOnFirstDay = false;
			
			// Tracks the remaining vertical space. The loop calls isSpaceLeftForNewDay before each
			// day and isSpaceLeftForNewEvent before each event, then addDay or addEvent after
			// using that space.
			WidgetSpaceManager wsp = new WidgetSpaceManager(WIDGET_HEIGHT, WIDGET_HEADER_LINE_SIZE, WIDGET_DAY_LINE_SIZE, WIDGET_EVENT_LINE_SIZE);
			CalendarsList calendarsList = new CalendarsList(context, calendarsSelection);
			
			boolean calShowEndTimeIfLaterThanDay = false;
			
			// The installation check and the per-type counts of active calendars are computed once
			// and reused for every day queried.
			boolean motoExchangeCalPresent = UtilsDroidCalendar.getInstance(context, CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI).isInstalled();
			
			int nbGoogleActivatedCal = calendarsList.getActiveCalendarsIds(CalType.GOOGLE).length;
			int nbMotoExchangeActivatedCal = calendarsList.getActiveCalendarsIds(CalType.MOTO_EXCHANGE).length;
			int nbTouchdownExchangeActivatedCal = calendarsList.getActiveCalendarsIds(CalType.TOUCHDOWN_EXCHANGE).length;
			
			//-------------------------------------------------------------------------
			// Day 1 ! we will have at maximum nbMaxVisibleDays with non null events !
			//-------------------------------------------------------------------------
			CalendarEventsListForADay[] calendarEvts = new CalendarEventsListForADay[NB_MAX_VISIBLE_DAYS];
			// Stops at whichever comes first: three days shown, three days examined, or no room
			// for another day. Because days without events are shown too, each examined day fills
			// a slot, so with enough space today and the next two days appear.
			while(nbVisibleDays <= calNbMaxVisibleDays_p && nbSearchDays <= NB_MAX_SEARCH_DAYS && wsp.isSpaceLeftForNewDay())
			{
				if(LOG) Log.d(TAG, "main: Load events for day : " + processdDay.toLocaleString());

				//---------------------------------------------------------------
				// Get Calendar.Events URI for Day nbDays to add to the screen !
				//---------------------------------------------------------------
				calendarEvts[nbVisibleDays-1] = CalendarsEvents.getCalendarEventsForDay(context, calendarsList, processdDay,
						processCurrentDay, 
						calShowPastedEvents, true, calShowMultiDaysOnlyOnFirstDay, 
						motoExchangeCalPresent, nbGoogleActivatedCal, nbMotoExchangeActivatedCal, nbTouchdownExchangeActivatedCal, 0, false);
				
				//------------------------------------------------------
				// Add the Day of the current day list, even without events
				//------------------------------------------------------
				if(calendarEvts[nbVisibleDays-1].getEventsList().size() > 0 ||
					calShowDaysWithoutEvents_p
					)
				{
					// Charged before the events, so an event line is added only if room remains
					// after the day title.
					wsp.addDay();
					
					String eventsStr = "";
					for(CalendarEventForADay evt : calendarEvts[nbVisibleDays-1].getEventsList())
					{
						// Events beyond the available space are dropped whole; none is cut into
						// the string.
						if(wsp.isSpaceLeftForNewEvent())
						{
							//--------------------------------------------------------
							// Add a line break between events besides the first one !
							//--------------------------------------------------------
							if(eventsStr.equals("") == false)
								eventsStr = eventsStr + '\n';
							
							eventsStr = eventsStr + evt.toString(context, processdDay, calDateFormat, calTimeFormat, calEventWithDuration_p, calEventWithLocation_p, showTimeForAllDayEvent, calShowEndTimeIfLaterThanDay, calEventsDurationLeftOnMultiDays_p, calNbMaxLines, widgetEventLineSize_p, widgetTextViewWidth_p, calTypeFace, calAddEmptyLineForEachDay, false, false, true);
							
							wsp.addEvent();
						}
					}

					// A day with no listed events shows a single dash, which still consumes one
					// event line of space.
					if(eventsStr.equals(""))
					{
						eventsStr = "-";
						wsp.addEvent();
					}
					
                    //------------------------------
                    // Set updateViews for the day !
                    //------------------------------
                    int calendarDayID = res.getIdentifier("calendar_day" + nbVisibleDays, "id", context.getPackageName());
                    // Slot views are resolved by name, e.g. nbVisibleDays 2 gives calendar_day2
                    // and calendar_events_day2; a name absent from the layout resolves to id 0.
                    updateViews.setTextViewText(calendarDayID, Utils.getDateString(calDateFormat, processdDay, calReplaceCurrentDayTodayKeyword_p));
                    updateViews.setTextColor(calendarDayID, conditionColor);
                    updateViews.setViewVisibility(calendarDayID, View.VISIBLE);

					//--------------------------
					// Set updateViews Events !
					//--------------------------
                    int calendarEventDayID = res.getIdentifier("calendar_events_day" + nbVisibleDays, "id", context.getPackageName());
                    updateViews.setTextViewText(calendarEventDayID, eventsStr);
                    updateViews.setTextColor(calendarEventDayID, conditionColor);
                    updateViews.setViewVisibility(calendarEventDayID, View.VISIBLE);
						
					//---------------------------------------------------
					// Increase the number of days with events/printed !
					//---------------------------------------------------
					nbVisibleDays++;
				}
				
				//------------------------------------------------------------
				// Increment processdDay for the next iteration in the loop !
				//------------------------------------------------------------
				processdDay = new Date(processdDay.getYear(), processdDay.getMonth(), processdDay.getDate() + 1); // next midnight, 23 or 25 h away on a DST change

				// No more today once a day has been shown
				if(nbVisibleDays > 1)
					processCurrentDay = false;
				
				// Counts every examined day, whether or not it was shown.
				nbSearchDays++;
			}

			// Number of days actually shown
			int nbShownDays = nbVisibleDays - 1;
			
			//--------------------------------------------------------------------
			// For each days left (day without event have not been added) we hide
			//--------------------------------------------------------------------
			if(LOG) Log.d(TAG, "main: hide view after " + nbVisibleDays + " days with events out of nbMaxVisibleDays=" + calNbMaxVisibleDays_p);
			// Hides the slots after the last one filled, e.g. two days shown leaves nbVisibleDays
			// at 3 and hides only calendar_day3 and calendar_events_day3; slot 1 is never hidden
			// here, even when no day was shown.
			for(int iDay=nbVisibleDays; iDay<=calNbMaxVisibleDays_p ; iDay++)
			{
				if(iDay > 1)
				{
                    //------------------------------
                    // Set updateViews for the day !
                    //------------------------------
                    int calendarDayID = res.getIdentifier("calendar_day" + iDay, "id", context.getPackageName());
                    updateViews.setViewVisibility(calendarDayID, View.GONE);

					//--------------------------
					// Set updateViews Events !
					//--------------------------
                    int calendarEventDayID = res.getIdentifier("calendar_events_day" + iDay, "id", context.getPackageName());
                    updateViews.setViewVisibility(calendarEventDayID, View.GONE);
				}
			}

			//-----------------
			// Get forecast 
			//-----------------
			try
			{
				// Forecast rows are paired with shown days by position, not by date: row 1 with
				// day 1, row 2 with day 2, row 3 with day 3.
				Uri forecast = Uri.withAppendedPath(appWidgetUri, "forecasts");
				cursor = cr.query(forecast, PROJECTION_FORECASTS, null, null, null);
				if (cursor != null)
				{
					// Only the first 3 entries are used
					if (cursor.moveToFirst())
					{
						if(LOG) Log.d(TAG, "onUpdate : Conditions : " + cursor.getString(COL_CONDITIONS));
						
						if(LOG) Log.d(TAG, "onUpdate : URL " + cursor.getString(COL_ICON_URL));
						if(LOG) Log.d(TAG, "onUpdate : TempHigh " + cursor.getInt(COL_TEMP_HIGH));
						if(LOG) Log.d(TAG, "onUpdate : TempLow " + cursor.getInt(COL_TEMP_LOW));
						
						// Day 1 gets temperatures only; its icon is the large current icon set
						// earlier.
						if(nbShownDays >= 1)
						{
							//--------------
							// Forecast Day 1
							//--------------
							if(widgetHideForecastTemp == 0)
							{
								int tempHigh = cursor.getInt(COL_TEMP_HIGH);
								int tempLow = cursor.getInt(COL_TEMP_LOW);
								// Integer.MIN_VALUE in either column marks an unknown temperature
								// and hides the whole pair.
								if(tempHigh == Integer.MIN_VALUE || tempLow == Integer.MIN_VALUE)
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
								}
								else
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.VISIBLE);
									// E.g. a high of 25 and a low of 14 with unit °C gives
									// 25/14°C, drawn in the semi-transparent color.
									updateViews.setTextColor(R.id.calendar_forecast_temp_day1, conditionColorSemi);
									updateViews.setTextViewText(R.id.calendar_forecast_temp_day1, new StringBuilder().append(Integer.valueOf(tempHigh).toString()).append("/").append(Integer.valueOf(tempLow).toString()).append(temp_unit_str).toString());
								}
							}
							else
							{
								updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
							}
						}
						else
						{
							updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
						}
						
						// a day with no forecast row left is shown without forecast
						if(nbShownDays >= 2 && cursor.moveToNext())
						{
							//--------------
							// Forecast Day 2
							//--------------

							iconURL = cursor.getString(COL_ICON_URL);
							// Forecast icons are always requested with the daytime flag and at
							// MEDIUM_64 size.
							Bitmap iconResource = iconsHelper.getIconBitmapForForecast(context, iconURL, true, useSkin, skin, SkinHelper.BitmapSize.MEDIUM_64);
							updateViews.setImageViewBitmap(R.id.icon_day2, iconResource);
							
							if(widgetHideForecastTemp == 0)
							{
								int tempHigh = cursor.getInt(COL_TEMP_HIGH);
								int tempLow = cursor.getInt(COL_TEMP_LOW);
								if(tempHigh == Integer.MIN_VALUE || tempLow == Integer.MIN_VALUE)
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
								}
								else
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.VISIBLE);
									updateViews.setTextColor(R.id.calendar_forecast_temp_day2, conditionColorSemi);
									updateViews.setTextViewText(R.id.calendar_forecast_temp_day2, new StringBuilder().append(Integer.valueOf(tempHigh).toString()).append("/").append(Integer.valueOf(tempLow).toString()).append(temp_unit_str).toString());
								}
							}
							else
							{
								updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
							}
						}
						else
						{
							// INVISIBLE keeps the icon's space so the row does not shift, while
							// the temperature text collapses.
							updateViews.setViewVisibility(R.id.icon_day2, View.INVISIBLE);
							updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
						}

						// This moveToNext is reached only when the day 2 test also called
						// moveToNext, because fewer than 2 shown days already fails this test; so
						// if a row is read here, it is always the third row.
						if(nbShownDays >= 3 && cursor.moveToNext())
						{
							//--------------
							// Forecast Day 3
							//--------------

							iconURL = cursor.getString(COL_ICON_URL);
							Bitmap iconResource = iconsHelper.getIconBitmapForForecast(context, iconURL, true, useSkin, skin, SkinHelper.BitmapSize.MEDIUM_64);
							updateViews.setImageViewBitmap(R.id.icon_day3, iconResource);
							
							if(widgetHideForecastTemp == 0)
							{
								int tempHigh = cursor.getInt(COL_TEMP_HIGH);
								int tempLow = cursor.getInt(COL_TEMP_LOW);
								if(tempHigh == Integer.MIN_VALUE || tempLow == Integer.MIN_VALUE)
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
								}
								else
								{
									updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.VISIBLE);
									updateViews.setTextColor(R.id.calendar_forecast_temp_day3, conditionColorSemi);
									updateViews.setTextViewText(R.id.calendar_forecast_temp_day3, new StringBuilder().append(Integer.valueOf(tempHigh).toString()).append("/").append(Integer.valueOf(tempLow).toString()).append(temp_unit_str).toString());
								}
							}
							else
							{
								updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
							}
						}
						else
						{
							updateViews.setViewVisibility(R.id.icon_day3, View.INVISIBLE);
							updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
						}
					}
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			
			forecastFilled = true;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if(forecastFilled == false)
		{
	        //-----------------
			// Get Loading UI
			//-----------------
			RemoteViews loadingViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
			loadingViews.setTextViewText(R.id.loading, res.getString(R.string.widget_error));
			updateViews = loadingViews;
		}

		//----------------
		// Set Click Pending Intent (Launcher <-> Weather Forecast)
		//----------------

    	String pn = calendarAppToLaunchPackage;
    	
    	//-----------------------------------------------------------------
    	// If the selected app is the stock one we resolve its package name
    	//-----------------------------------------------------------------
    	if(pn.equals("stock_calendar"))
    		pn = UtilsStockCalendar.getInstance(context).getPackageName();
    	
    	// pn is the stored package or, for the value stock_calendar, the package reported by
    	// UtilsStockCalendar; its first activity becomes the click target.
    	String className = Utils.getExternalApplicationFirstActivity(context, pn);

    	// Launch the selected calendar application on click
        if(UtilsApplicationChecker.isInstalled(context, pn))
        {
        	Intent intent = new Intent();
        	intent.setClassName(pn, className);
        	// Required because the activity is started from the widget, outside any existing
        	// activity task.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        // With request code 0 and no flags, an existing PendingIntent whose intent matches is
	        // returned as is, so widgets that launch the same package and class share one.
	        PendingIntent calendarPending = PendingIntent.getActivity(context, 0, intent, 0);
	        
	        //Attach an on-click listener to the calendar layout
        	updateViews.setOnClickPendingIntent(R.id.calendar_layout, calendarPending);
        }
        
		Intent detailsActivityIntent = new Intent(context, DetailsActivity.class);
		// The widget URI as data makes each widget's intent distinct, so despite the shared
		// request code 0, each widget opens details for its own row.
		detailsActivityIntent.setData(appWidgetUri);
		PendingIntent pendingWeather = PendingIntent.getActivity(context, 0, detailsActivityIntent, 0);

		//---------------------
		// Set Click on Layout
		//---------------------
		updateViews.setOnClickPendingIntent(R.id.widget, pendingWeather);
		
		return updateViews;
	}
}
