/*
 * Renders a home-screen widget that shows the current weather, daily forecasts and a list of
 * calendar days, using per-widget settings kept in a content provider. onUpdate passes the widget
 * ids to UpdateService and starts that service, and deleting a widget removes its settings row.
 * buildUpdate does the rendering through three queries on the widget URI: the settings row, the
 * forecast for the current moment, and the list of daily forecasts. Between the second and third
 * query it fills up to six calendar day slots from CalendarsEvents while a WidgetSpaceManager
 * reports room, and at the end it binds click intents for a calendar app and DetailsActivity.
 * setWidgetStatus builds a separate view set that changes only the status icon.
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

public class BigCal2AppWidget extends AppWidgetProvider {

	@SuppressWarnings("unused")
	private static final boolean LOG = false;

	private static final String TAG = "BigCal2AppWidget";

    /**
     * Six day slots, matching the layout ids calendar_day1..calendar_day6 and
     * calendar_events_day1..calendar_events_day6 that buildUpdate looks up by name.
     */
    private static final int NB_MAX_VISIBLE_DAYS = 6,
    		                 NB_MAX_CHARACTERS_PER_EVENTS = 29;
    
    /**
     * Layout sizes passed to the background bitmap loader (width and height) and to
     * WidgetSpaceManager (height, header, day line and event line), which decides how many days
     * and events fit.
     */
    private static final int WIDGET_WIDHT = 320,
    		                 WIDGET_HEIGHT = 300,
    		                 WIDGET_HEADER_LINE_SIZE = 67,
    		                 WIDGET_DAY_LINE_SIZE = 25,
    		                 WIDGET_EVENT_LINE_SIZE = 16;
    
    /**
     * The order of this array defines the column indexes
     * COL_TITLE..COL_CALENDARS_CALENDAR_APP_TO_LAUNCH below. Adding or moving a column means
     * renumbering those constants to match.
     */
    static private final String[] PROJECTION_APPWIDGETS = new String[]{
            "title",                                // 0
            "temp_unit_str",                        // 1
            "current_temp",                         // 2
            "update_status",                        // 3
            "skin",                                 // 4
            "provider",                             // 5
            "day_time_start",                       // 6
            "day_time_end",                         // 7
            "icon_url",                             // 8
            "hide_location",                        // 9
            "hide_current_temp",                    // 10
            "hide_forecast_temp",                   // 11
            "hide_condition",                       // 12
            "background",                           // 13
            "main_text_color",                      // 14
            "main_icon_widget_type",                // 15
            "calendars_selection",                  // 16
            "calendars_color",                      // 17
            "calendars_time_format",                // 18
            "calendars_event_duration_show",        // 19
            "calendars_event_24h_format",           // 20
 		    "conditions",                           // 21
		    "calendars_calendar_app_to_launch"      // 22
    };
    
    /**
     * Shared by the forecast_at and forecasts queries. Its order defines
     * COL_CONDITIONS..COL_ICON_URL.
     */
    static private final String[] PROJECTION_FORECASTS = new String[] {
        "conditions",
        "tempHigh",
        "tempLow",
        "icon_url",
    };
    

    /**
     * Indexes into PROJECTION_APPWIDGETS, used only on the settings-row cursor.
     */
    private static final int COL_TITLE						    = 0;
    private static final int COL_TEMP_UNIT_STR			        = 1;
    private static final int COL_CURRENT_TEMP			        = 2;
    private static final int COL_UPDATE_STATUS					= 3;
    private static final int COL_SKIN               		    = 4;
    private static final int COL_PROVIDER               		= 5;
    private static final int COL_DAY_TIME_START         		= 6;
    private static final int COL_DAY_TIME_END           		= 7;
    private static final int COL_CURRENT_CONDITION_ICON_URL 	= 8;
    private static final int COL_HIDE_LOCATION					= 9;
    private static final int COL_HIDE_CURRENT_TEMP				= 10;
    private static final int COL_HIDE_FORECAST_TEMP				= 11;
    private static final int COL_HIDE_CONDITION					= 12;
    private static final int COL_BACKGROUND						= 13;
    private static final int COL_MAIN_TEXT_COLOR				= 14;
    private static final int COL_MAIN_ICON_WIDGET_TYPE			= 15;
    private static final int COL_CALENDARS_SELECTION			= 16;
    private static final int COL_CALENDARS_COLOR				= 17;
    private static final int COL_CALENDARS_TIME_FORMAT			= 18;
    private static final int COL_CALENDARS_EVENT_DURATION		= 19;
    private static final int COL_CALENDARS_EVENT_24H_FORMAT		= 20;
    private static final int COL_CURRENT_CONDITIONS				= 21;
    private static final int COL_CALENDARS_CALENDAR_APP_TO_LAUNCH 		= 22;

    /**
     * Indexes into PROJECTION_FORECASTS. They reuse small numbers, so they must only be used on
     * forecast cursors and never on the settings cursor.
     */
    private static final int COL_CONDITIONS             = 0;
    private static final int COL_TEMP_HIGH              = 1;
    private static final int COL_TEMP_LOW               = 2;
    private static final int COL_ICON_URL               = 3;

    /**
     * Caps how many calendar days are scanned from today and sizes calEvtsForADay. The
     * displayed-day index never exceeds the search index, so the array index stays below 6.
     */
    private static final int NB_MAX_SEARCH_DAYS = 6;


	public BigCal2AppWidget() {
	}
	
	
	
	@Override
	public void onUpdate(final Context context,
			             final AppWidgetManager appWidgetManager,
			             final int[] appWidgetIds) {
		
		// A null id array means the update applies to every instance of this provider, so all ids
		// registered for this class are fetched instead.
		final int[] pAppWidgetIds = appWidgetIds != null ? appWidgetIds :
			appWidgetManager.getAppWidgetIds(new ComponentName(context,
					BigCal2AppWidget.class));

		// The ids are handed to UpdateService before the service is started, so they are already
		// queued when the start request is delivered.
		UpdateService.requestUpdate(pAppWidgetIds);
		
		context.startService(new Intent(context, UpdateService.class));

	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		
		// Deletion broadcasts are handled here directly, reading the single EXTRA_APPWIDGET_ID.
		// All other actions go through the base class dispatch.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// A missing extra yields INVALID_APPWIDGET_ID, and then nothing is deleted.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
	}
	
	
	
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		final ContentResolver resolver = context.getContentResolver();
		for (int appWidgetId : appWidgetIds) {
			// Each widget's settings live at CONTENT_URI/<id>, so widget 5 deletes the row at
			// CONTENT_URI/5.
			final Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
			resolver.delete(appWidgetUri, null, null);
		}
	}
	
	
	/**
	 * Builds a fresh view set for the same layout that sets only the update_status image.
	 * Refreshing takes precedence over warning. With neither flag the icon is made INVISIBLE, so
	 * it keeps its space in the layout.
	 */
	public static RemoteViews setWidgetStatus(final Context context,
			                                  final boolean isResfreshing,
			                                  final boolean isWarning) {
		final RemoteViews views = new RemoteViews(context.getPackageName(),
				                                  R.layout.widget_big_cal2);

		if (isResfreshing) {
			views.setImageViewResource(R.id.update_status, R.drawable.ic_mini_refresh);
			views.setViewVisibility(R.id.update_status, View.VISIBLE);
		}
		else if (isWarning) {
			views.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
			views.setViewVisibility(R.id.update_status, View.VISIBLE);
		}
		else {
			views.setViewVisibility(R.id.update_status, View.INVISIBLE);
		}

		return views;
	}
	
	
	/**
	 * Builds the complete view set for one widget from its settings row at appWidgetUri. Each
	 * query reuses the single cursor variable and closes it in its own finally block before the
	 * next query starts.
	 */
	public static RemoteViews buildUpdate(final Context context,
            							  final Uri appWidgetUri
            			) {
		
		// These defaults stay in effect when the settings row is missing: daytime icons, no skin
		// or background, nothing hidden, and white text.
		boolean daytime = true,
				useSkin = false,
				useBackground = false;
		short hide_location               = 0,
			  hide_condition              = 0,
			  hide_current_temp           = 0,
			  hide_forecast_temp          = 0;
		int update_status             = 0;
		int mainIcon                  = 0;
		int main_text_color           = 0xFFFFFFFF;
		// The alpha byte 0x88 makes this a semi-transparent white. It is used only for the
		// forecast temperature labels.
		int main_semi_transparent_color = 0x88FFFFFF;
		int current_temp = 0;
		                            
		String skin = "", background = "", current_condition_icon_url = "", current_condition = "", temp_unit_str = "", title = "";
		String provider;
		String calendarsSelection = "",
        calendarsAppToLaunch = "";
		boolean calendarsEventsDurationShow = false,
		calendarsEvents24hFormatEnabled = false;
		boolean forecastFilled = false;

		// Not final so that it can be replaced by the loading layout further down.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_big_cal2);
		final ContentResolver resolver = context.getContentResolver();
		final Resources res = context.getResources();

		Cursor c = null;
		SkinHelper currentSkinHelper = null;
		
		try {
			// Reads the widget's single settings row. If the cursor is null or empty, every field
			// keeps its default from above.
			c = resolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
		        
	        if (c != null && c.moveToFirst()) {
	        	title = c.getString(COL_TITLE);
	        	// The location text is set here as well as in the weather block. This way the
	        	// title still shows when no current forecast row is found.
	        	views.setTextViewText(R.id.location, title);
	            temp_unit_str = c.getString(COL_TEMP_UNIT_STR);
	            current_temp = c.getInt(COL_CURRENT_TEMP);
	            update_status = c.getInt(COL_UPDATE_STATUS);
	            skin =  c.getString(COL_SKIN);
	            final int day_time_start = c.getInt(COL_DAY_TIME_START),
	            		  day_time_end = c.getInt(COL_DAY_TIME_END);
	            mainIcon = c.getInt(COL_MAIN_ICON_WIDGET_TYPE);
	            current_condition_icon_url = c.getString(COL_CURRENT_CONDITION_ICON_URL);
	            current_condition = c.getString(COL_CURRENT_CONDITIONS);

	            hide_location = c.getShort(COL_HIDE_LOCATION);
	            hide_current_temp = c.getShort(COL_HIDE_CURRENT_TEMP);
	            hide_forecast_temp = c.getShort(COL_HIDE_FORECAST_TEMP);
	            hide_condition = c.getShort(COL_HIDE_CONDITION);
	    		background = c.getString(COL_BACKGROUND);
	    		// The text color is stored as a decimal string of the ARGB int. A non-numeric
	    		// value throws NumberFormatException out of buildUpdate.
	    		main_text_color = Integer.parseInt(c.getString(COL_MAIN_TEXT_COLOR));
	    		// The AND keeps the RGB bits and caps alpha at 0x88. For example, 0xFF123456
	    		// becomes 0x88123456, while an alpha of 0x40 becomes 0x00.
	    		main_semi_transparent_color = (main_text_color & 0x88FFFFFF);
	        	calendarsSelection = c.getString(COL_CALENDARS_SELECTION);
	        	// Both calendar flags count as enabled only when the stored value is exactly 1.
	        	calendarsEventsDurationShow = (c.getInt(COL_CALENDARS_EVENT_DURATION) == 1);
	        	calendarsEvents24hFormatEnabled = (c.getInt(COL_CALENDARS_EVENT_24H_FORMAT) == 1);
	        	calendarsAppToLaunch = c.getString(COL_CALENDARS_CALENDAR_APP_TO_LAUNCH);
	        	
	        	
	        	// The result chooses between day and night variants of the large current-condition
	        	// icon. Future-day icons below always pass true instead.
	        	daytime = ForecastUtils.isDaytime(day_time_start, day_time_end);

	            provider = c.getString(COL_PROVIDER);
	    		WebserviceHelper weatherHelper = new WebserviceHelper(provider);
	    		weatherHelper.getIconsHelper();

	    		// An empty skin or background string means the default icon set or background is
	    		// used.
	    		useSkin = !skin.equals("");
	    		useBackground = !background.equals("");

	            provider = c.getString(COL_PROVIDER);
	    		// This icons helper draws every weather icon below, both the large current one and
	    		// the forecast-day icons.
	    		currentSkinHelper = new WebserviceHelper(provider).getIconsHelper();
	        }
		}
		finally {
			// Closing here lets the same variable be reused for the forecast_at query.
			if (c != null)
				c.close();
		}

	    
	    // Current Weather
	    try {
	    	final Uri forecastAtUri = Uri.withAppendedPath(appWidgetUri, "forecast_at");
	    	// Appends the current time in milliseconds. For widget URI .../5 this queries
	    	// .../5/forecast_at/<now>, so the row returned is chosen by timestamp.
	    	final Uri forecastAtNowUri = Uri.withAppendedPath(forecastAtUri, Long.toString(System.currentTimeMillis()));
	    	c = resolver.query(forecastAtNowUri, PROJECTION_FORECASTS, null, null, null);

	    	// If find current forecast
	    	if (c != null && c.moveToFirst()) {
            	// Get forecast icon
	    		String url = "";
	            // Main icon type 0 uses the icon URL stored in the settings row. Any other value
	            // uses the icon of the forecast row found for now.
	            if (mainIcon == 0) {
	            	url = current_condition_icon_url;
	            }
	            else {
	            	url = c.getString(COL_ICON_URL);
	            }

	            // The large 128 bitmap is used for the main icon.
	            Bitmap iconResourceCurrentCond = currentSkinHelper.getIconBitmapForForecast(context,
	            		                                                                    url,
	            		                                                                    daytime,
	            		                                                                    useSkin,
	            		                                                                    skin,
	            		                                                                    SkinHelper.BitmapSize.LARGE_128);
	            views.setImageViewBitmap(R.id.icon, iconResourceCurrentCond);
	            
	            // Load Background
	            Bitmap bitmapBackground = SkinHelper.getBackgroundBitmap(context, useBackground, background,
	            		           WIDGET_WIDHT, WIDGET_HEIGHT);
	            // The background bitmap is requested at the fixed widget size, 320 by 300.
	            views.setImageViewBitmap(R.id.widget_background, bitmapBackground);
	            
	            // Location
	            if (hide_location == 0) {
	            	views.setTextViewText(R.id.location, title);
		            views.setTextColor(R.id.location, main_text_color);
		            views.setViewVisibility(R.id.location, View.VISIBLE);
	            }
	            else
	            	views.setViewVisibility(R.id.location, View.GONE);
	            
	            // Warning
	            views.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
	            // The warning icon is visible only when the stored update_status is 0. Any other
	            // value hides it while keeping its space.
	            if (update_status == 0) {
	            	views.setViewVisibility(R.id.update_status, View.VISIBLE);
				}
				else
					views.setViewVisibility(R.id.update_status, View.INVISIBLE);
	            
	            // Weather Conditions
	            if (hide_condition == 0) {
	            	// In case the Main Icon is set to forecast, retrieve forecast conditions
	            	if (mainIcon == 0){
	            		// Type 0 shows the current condition text from the settings row, and type
	            		// 1 shows the forecast row's conditions. Any other type leaves the text
	            		// unchanged but still sets its color and makes it visible.
	            		views.setTextViewText(R.id.conditions, current_condition);
		            }
		            else if (mainIcon == 1)
		            	views.setTextViewText(R.id.conditions, c.getString(COL_CONDITIONS));
		            views.setTextColor(R.id.conditions, main_text_color);
		            views.setViewVisibility(R.id.conditions, View.VISIBLE);
	            }
	            else
	            	views.setViewVisibility(R.id.conditions, View.GONE);
	            
	            // Current Temperature
	            if (hide_current_temp == 0 &&
	            	current_temp != 999) {
	            	// Shown only when not hidden and when the stored value is not 999. For
	            	// example, 21 with unit "°C" displays "21°C".
	            	views.setTextViewText(R.id.current_temp, Integer.valueOf(current_temp).toString() + temp_unit_str);
		            views.setTextColor(R.id.current_temp, main_text_color);
		            views.setViewVisibility(R.id.current_temp, View.VISIBLE);

	            }
	            else
	            	views.setViewVisibility(R.id.current_temp, View.GONE);
	    	}
	    }
	    finally {
			if (c != null) {
				c.close();
			}
		}
	  
	  
	    // Next Days
	    boolean calendarsShowEventLocation = false;
		// These calendar display options are fixed here. Only the calendar selection, the duration
		// and 24-hour flags, and the app to launch come from the settings row.
		boolean calendarsShowEndTime = false;
		boolean calendarsEventsDurationLeftOnMultiDays = true;
		int calendarsMaxNbLinesPerEvent = 1;
		// Because this is always true, every scanned day takes a slot, and a day with no events
		// shows "-".
		final boolean calendarsShowDaysWithoutEvents = true;
		int typeface = 0;
		boolean calendarsShowPastedEvents = false,
				calendarsShowMultiDaysOnlyOnFirstDay = false;

	        final String calendarsDateFormat = "%EEE, %MMMM %d";
					// The 24-hour pattern is chosen when the stored flag is 1, otherwise the
					// 12-hour pattern with an AM/PM marker.
					final String calendarsTimeFormatStr = calendarsEvents24hFormatEnabled ? "k:mm" : "h:mma";
	        
	        int nbDisplayedDays = 0;
	        int nbSearchDay = 0;

            // Fixed text metrics used to lay out the events
            int widgetEventLineSize_p = 8;
            // Text metrics handed to each event's toString so that it can wrap or trim text to
            // this width.
            int widgetTextViewWidth_p = 260;
            
            boolean forceLineBreaking = false;
	        
			// Builds local midnight of today. Zeroing hours, minutes and seconds leaves the
			// milliseconds, so for 14:05:09.789 the division and multiplication by 1000 drop the
			// .789 to give 00:00:00.000.
			Date dateDay = Calendar.getInstance().getTime();
			dateDay.setHours(0);
			dateDay.setMinutes(0);
			dateDay.setSeconds(0);
			dateDay.setTime(dateDay.getTime() / 1000 * 1000); 
			dateDay = new Date(dateDay.getTime()); // Current Day
			// Tracks the vertical space used so far. Each addDay or addEvent consumes a line, and
			// the isSpaceLeft checks decide whether another day header or event line fits.
			final WidgetSpaceManager wsp = new WidgetSpaceManager(WIDGET_HEIGHT,
					                                              WIDGET_HEADER_LINE_SIZE,
					                                              WIDGET_DAY_LINE_SIZE,
					                                              WIDGET_EVENT_LINE_SIZE);
	    	
	    	// Resolves the stored calendar selection into the calendars to query.
	    	final CalendarsList calList = new CalendarsList(context, calendarsSelection);
	        // These flags and per-type counts of active calendars are passed unchanged to
	        // CalendarsEvents so it knows which calendar sources to read.
	        final boolean motoExchangeCalPresent = UtilsDroidCalendar.getInstance(context, CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI).isInstalled(); 
	        final int nbGoogleActivatedCal = calList.getActiveCalendarsIds(CalType.GOOGLE).length,
	    			  nbMotoExchangeActivatedCal = calList.getActiveCalendarsIds(CalType.MOTO_EXCHANGE).length,
	    			  nbTouchdownExchangeActivatedCal = calList.getActiveCalendarsIds(CalType.TOUCHDOWN_EXCHANGE).length;

	        
            CalendarEventsListForADay[] calEvtsForADay = new CalendarEventsListForADay[NB_MAX_SEARCH_DAYS];
	        
    		// Each pass handles one calendar day starting from today and then advances by one day.
    		// The loop stops after six displayed days, after six scanned days, or when no room is
    		// left for another day header.
    		while (nbDisplayedDays < NB_MAX_VISIBLE_DAYS &&
            	   nbSearchDay < NB_MAX_SEARCH_DAYS &&
        		   wsp.isSpaceLeftForNewDay()) {
            	
                
                // If space left, get starting event
            	calEvtsForADay[nbDisplayedDays] = CalendarsEvents.getCalendarEventsForDay(context,
					            	                                                    calList,
					            	                                                    dateDay,
					                                                                    nbDisplayedDays == 0,
					                                                                    calendarsShowPastedEvents,
					                                                                    true,
					                                                                    calendarsShowMultiDaysOnlyOnFirstDay,
					                                                                    motoExchangeCalPresent,
					                                                                    nbGoogleActivatedCal,
					                                                                    nbMotoExchangeActivatedCal,
					                                                                    nbTouchdownExchangeActivatedCal,
					                                                                    0,
					                                                                    false);

				// If we have an event to display, starts a new line for a day, and all this day events
				if (calEvtsForADay[nbDisplayedDays].getEventsList().size() > 0 ||
						calendarsShowDaysWithoutEvents) {
					// The day header's space is reserved before any of its events are counted.
					wsp.addDay();

		        	String eventsStr = "";
	        		
					// Events are joined with newlines while space remains. Once space runs out,
					// the remaining events of this day are left out.
					for (CalendarEventForADay evt: calEvtsForADay[nbDisplayedDays].getEventsList()) {
						if (wsp.isSpaceLeftForNewEvent()) {
							if (!eventsStr.equals(""))
								eventsStr += "\n";
							eventsStr += evt.toString(
									context,
									dateDay,
									calendarsDateFormat,
									calendarsTimeFormatStr,
									calendarsEventsDurationShow,
									calendarsShowEventLocation,
									false,
									calendarsShowEndTime,
									calendarsEventsDurationLeftOnMultiDays,
									calendarsMaxNbLinesPerEvent,
									widgetEventLineSize_p,
									widgetTextViewWidth_p,
									typeface,
									forceLineBreaking,
									false,
									false,
									true); 
	
							wsp.addEvent();
						}
					}
					
					// An empty day still gets a visible "-" line, and that line uses one event
					// line of space.
					if (eventsStr.equals("")) {
						eventsStr = "-";
						wsp.addEvent();
					}
	        		
					// The slot ids are resolved by name at runtime, so displayed day 1 fills
					// calendar_day1 and calendar_events_day1.
					final int resIdDay = res.getIdentifier("calendar_day" + (nbDisplayedDays + 1), "id", context.getPackageName());
	        		views.setTextViewText(resIdDay, Utils.getDateString(calendarsDateFormat, dateDay, false));
		            views.setTextColor(resIdDay, main_text_color);
		            views.setViewVisibility(resIdDay, View.VISIBLE);
		            final int resIdDayEvents = res.getIdentifier("calendar_events_day" + (nbDisplayedDays + 1), "id", context.getPackageName());
	        		views.setTextViewText(resIdDayEvents, eventsStr);
		            views.setTextColor(resIdDayEvents, main_text_color);
			        views.setViewVisibility(resIdDayEvents, View.VISIBLE);
		           
		            // Only displayed days advance the slot index. The search counter below
		            // advances for every scanned day.
		            nbDisplayedDays++;
            	}

                // Search for next day
        		dateDay = new Date(dateDay.getYear(), dateDay.getMonth(), dateDay.getDate() + 1); // next Day
                // The next day is built from year, month and date + 1. The Date constructor rolls
                // over month ends, so January 31 becomes February 1.
                nbSearchDay++;
        	}
	        
	        // Hide empty events and date placed at top layer of the widget
	        for (int iHideDay = nbDisplayedDays + 1; iHideDay < NB_MAX_VISIBLE_DAYS + 1; iHideDay++)
	        {
		// Hides the slots after the last displayed day. For example, with 4 days displayed, slots
		// 5 and 6 become GONE. Slot 1 is never hidden, even when no day was displayed.
		if (iHideDay > 1) {
	        		final int resIdDay = res.getIdentifier("calendar_day" + iHideDay, "id", context.getPackageName());
		            views.setViewVisibility(resIdDay, View.GONE);

		            final int resIdDayEvents = res.getIdentifier("calendar_events_day" + iHideDay, "id", context.getPackageName());
			    	views.setViewVisibility(resIdDayEvents, View.GONE);
		}
	        }
	        
	        // Current Forecast
	    try {
		    // Rows from this query line up with the displayed days. Row 0 gives today's high and
		    // low, shown next to day 1, which has no separate forecast icon here.
		    final Uri forecastUri = Uri.withAppendedPath(appWidgetUri, "forecasts");
		    c = resolver.query(forecastUri, PROJECTION_FORECASTS, null, null, null);
	    	
	    	// If find next forecasts
	    	if (c != null && c.moveToFirst()) {
		    	
	    		// Today's temperatures
	    		if (nbDisplayedDays >= 1) {
	    			if (hide_forecast_temp == 0) {
		            	int temp_high = c.getInt(COL_TEMP_HIGH);
		            	int temp_low = c.getInt(COL_TEMP_LOW);
		            	// If either temperature equals Integer.MIN_VALUE, the label is hidden.
		            	// Otherwise 25 and 14 with unit "°C" show as "25/14°C" in the
		            	// semi-transparent color.
		            	if (temp_high == Integer.MIN_VALUE || temp_low == Integer.MIN_VALUE)
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
		            	else {
			        		views.setViewVisibility(R.id.calendar_forecast_temp_day1, View.VISIBLE);
		            		views.setTextColor(R.id.calendar_forecast_temp_day1, main_semi_transparent_color);
			            	views.setTextViewText(R.id.calendar_forecast_temp_day1, Integer.valueOf(temp_high).toString() + "/" + Integer.valueOf(temp_low).toString() + temp_unit_str);
		            	}
		            }
		            else
	            		views.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
	    		}
	    		else
	    			views.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);

	    		// Forecast 1
	    		if (nbDisplayedDays >= 2 && c.moveToNext()) {
	                // Forecast rows are in day order: row 0 is today, and each extra displayed day
	                // moves to the next row. Icons and temperatures for day N therefore come from
	                // row N-1; a day past the last row is shown without forecast.
	                
	    			final String url = c.getString(COL_ICON_URL);
	                // Forecast-day icons always use the daytime variant, passed as true, at the
	                // medium 64 size.
	                final Bitmap iconResource = currentSkinHelper.getIconBitmapForForecast(context,
	                		                                                         url, true,
	                		                                                         useSkin,
	                		                                                         skin,
	                		                                                         SkinHelper.BitmapSize.MEDIUM_64);
	                views.setImageViewBitmap(R.id.icon_day2, iconResource);
	                
	                if (hide_forecast_temp == 0) {
	            		int temp_high = c.getInt(COL_TEMP_HIGH);
		            	int temp_low = c.getInt(COL_TEMP_LOW);
		            	if (temp_high == Integer.MIN_VALUE || temp_low == Integer.MIN_VALUE)
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
		            	else {
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day2, View.VISIBLE);
			            	views.setTextColor(R.id.calendar_forecast_temp_day2, main_semi_transparent_color);
			            	views.setTextViewText(R.id.calendar_forecast_temp_day2, Integer.valueOf(temp_high).toString() + "/" + Integer.valueOf(temp_low).toString() + temp_unit_str);
		            	}
		            }
		            else
	            		views.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
	    		}
	    		else {
	    			// Reached when day 2 is not displayed or no second row exists. The icon stays
	    			// INVISIBLE so that it keeps its space, while the temperature collapses.
	    			views.setViewVisibility(R.id.icon_day2, View.INVISIBLE);
	    			views.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
	    		}

	    		// Forecast 2
	    		if (nbDisplayedDays >= 3 && c.moveToNext()) {

	                // Because nbDisplayedDays is tested before moveToNext, the cursor advances
	                // only for days that are shown, so day 3 reads row 2.
	                final String url = c.getString(COL_ICON_URL);
	                final Bitmap iconResource = currentSkinHelper.getIconBitmapForForecast(context,
	                		                                                         url, true,
	                		                                                         useSkin,
	                		                                                         skin,
	                		                                                         SkinHelper.BitmapSize.MEDIUM_64);
	                views.setImageViewBitmap(R.id.icon_day3, iconResource);
	                
	                if (hide_forecast_temp == 0) {
	            		int temp_high = c.getInt(COL_TEMP_HIGH);
		            	int temp_low = c.getInt(COL_TEMP_LOW);
		            	if (temp_high == Integer.MIN_VALUE || temp_low == Integer.MIN_VALUE)
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
		            	else {
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day3, View.VISIBLE);
			            	views.setTextColor(R.id.calendar_forecast_temp_day3, main_semi_transparent_color);
			            	views.setTextViewText(R.id.calendar_forecast_temp_day3, Integer.valueOf(temp_high).toString() + "/" + Integer.valueOf(temp_low).toString() + temp_unit_str);
		            	}
		            }
		            else
	            		views.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
	    		}
	    		else {
	    			views.setViewVisibility(R.id.icon_day3, View.INVISIBLE);
	    			views.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
	    		}

	    		// Forecast 3
	    		if (nbDisplayedDays >= 4 && c.moveToNext()) {
	                
	                // Day 4 reads row 3, following the same pattern. Displayed days 5 and 6 get no
	                // forecast icon or temperature.
	                final String url = c.getString(COL_ICON_URL);
	                final Bitmap iconResource = currentSkinHelper.getIconBitmapForForecast(context,
	                		                                                         url, true,
	                		                                                         useSkin,
	                		                                                         skin,
	                		                                                         SkinHelper.BitmapSize.MEDIUM_64);
	                views.setImageViewBitmap(R.id.icon_day4, iconResource);
	                
	                if (hide_forecast_temp == 0) {
		            	int temp_high = c.getInt(COL_TEMP_HIGH);
		            	int temp_low = c.getInt(COL_TEMP_LOW);
		            	if (temp_high == Integer.MIN_VALUE || temp_low == Integer.MIN_VALUE)
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
		            	else {
		            		views.setViewVisibility(R.id.calendar_forecast_temp_day4, View.VISIBLE);
		            		views.setTextColor(R.id.calendar_forecast_temp_day4, main_semi_transparent_color);
			            	views.setTextViewText(R.id.calendar_forecast_temp_day4, Integer.valueOf(temp_high).toString() + "/" + Integer.valueOf(temp_low).toString() + temp_unit_str);
		            	}
		            }
		            else
	            		views.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
	    		}
	    		else {
	    			views.setViewVisibility(R.id.icon_day4, View.INVISIBLE);
	    			views.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
	    		}
	    	}
	    }
	    finally {
			if (c != null)
				c.close();
		}
	    forecastFilled = true;
	        
        if (forecastFilled == false)
        {
        	views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        	views.setTextViewText(R.id.loading, res.getString(R.string.widget_error));
        }
	    
	    
		// Activity to show when launching widget
		String appClassName;
		
		// The value "stock_calendar" is mapped to the stock calendar's package name. Any other
		// stored value is used directly as the package to launch.
		final String calendarAppPackage = calendarsAppToLaunch.equals("stock_calendar") ? UtilsStockCalendar.getInstance(context).getPackageName() : calendarsAppToLaunch;
	            
		// Looks up the first activity of that package, which becomes the launch target.
		appClassName = Utils.getExternalApplicationFirstActivity(context, calendarAppPackage);
	        
		// The calendar area is made clickable only if the package is installed. Otherwise no click
		// intent is set on it.
		if (UtilsApplicationChecker.isInstalled(context, calendarAppPackage)) {
	    	Intent launchIntent = new Intent();
		    launchIntent.setClassName(calendarAppPackage, appClassName);
		    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		    PendingIntent calendarPending = PendingIntent.getActivity(context, 0, launchIntent, 0);
		    views.setOnClickPendingIntent(R.id.calendar_layout, calendarPending);
	    }
		
		// Set Launch Weather Intent
		final Intent detailIntent = new Intent(context, DetailsActivity.class);
		// Setting the widget URI as data tells DetailsActivity which widget to show. It also keeps
		// the PendingIntents of different widgets apart, because intents that differ only in their
		// extras would share one PendingIntent.
		detailIntent.setData(appWidgetUri);
		final PendingIntent pendingWeather = PendingIntent.getActivity(context, 0, detailIntent, 0);
	    // The click on the whole widget opens DetailsActivity. The calendar area set above has its
	    // own handler.
	    views.setOnClickPendingIntent(R.id.widget, pendingWeather);
	    

	    return views;
	}
}
