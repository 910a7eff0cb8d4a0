/*
 * Runs a home-screen widget that shows weather and calendar data together. On update, the widget
 * ids are queued with UpdateService and the service is started. When a widget is deleted, its row
 * is removed from the AppWidgets content provider. buildUpdate renders one widget: it reads the
 * widget's settings row, then the forecast entry for the current time to draw the main icon and
 * current conditions, then up to eight days of calendar events sized by a WidgetSpaceManager, then
 * up to four forecast days taken row by row. It finishes by attaching click handlers for the
 * calendar app and DetailsActivity; setWidgetStatus instead builds a view set that touches only
 * the status icon.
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

/**
 * Holds no instance state: the broadcast callbacks work only on their arguments, and both builders
 * are static, needing just a Context plus flags or a widget Uri.
 */
public class BigCal3AppWidget extends AppWidgetProvider
{
	private static final String TAG = "BigCal3AppWidget";

    // Debug logging switch
    private static final boolean LOG        = false;

    // Columns projection to get the 
    // AppWidget informations in the provider/db
    private static final String[] PROJECTION_APPWIDGETS =
    	new String[] {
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
			"calendars_calendar_app_to_launch"
    };
    /**
     * Each COL_ value is the position of its column in PROJECTION_APPWIDGETS, and the cursor is
     * read by position, so inserting or reordering a projection entry means renumbering every
     * index after it.
     */
    private static final int COL_TITLE               = 0;
    private static final int COL_TEMP_UNIT_STR       = 1;
    private static final int COL_CURRENT_TEMP        = 2;
    private static final int COL_UPDATE_STATUS       = 3;
    private static final int COL_SKIN        		 = 4;
    private static final int COL_PROVIDER        	 = 5;
    private static final int COL_DAY_TIME_START      = 6;
    private static final int COL_DAY_TIME_END        = 7;
    private static final int COL_CURRENT_CONDITION_ICON_URL        = 8;
    private static final int COL_HIDE_LOCATION        	= 9;
    private static final int COL_HIDE_CURRENT_TEMP      = 10;
    private static final int COL_HIDE_FORECAST_TEMP     = 11;
    private static final int COL_HIDE_CONDITION         = 12;
    private static final int COL_BACKGROUND        		= 13;
    private static final int COL_MAIN_TEXT_COLOR        = 14;
    private static final int COL_MAIN_ICON_WIDGET_TYPE        = 15;
    private static final int COL_CALENDARS_SELECTION        = 16;
    private static final int COL_CALENDARS_COLOR        		= 17;
    private static final int COL_CALENDARS_TIME_FORMAT        = 18;
    private static final int COL_CALENDARS_EVENT_DURATION        = 19;
    private static final int COL_CALENDARS_EVENT_24H_FORMAT        = 20;
    private static final int COL_CURRENT_CONDITIONS        			= 21;
    private static final int COL_CALENDARS_CALENDAR_APP_TO_LAUNCH = 22;
	

    // Columns projection to get the next
    // forecasts days in the widget
    private static final String[] PROJECTION_FORECASTS =
    	new String[] {
    		"conditions",
	    	"tempHigh",
	    	"tempLow",
			"icon_url"
    };
    /**
     * Positions within PROJECTION_FORECASTS; the forecast_at and forecasts queries both use that
     * projection, so these indexes serve both cursors.
     */
    private static final int COL_CONDITIONS = 0;
    private static final int COL_TEMP_HIGH  = 1;
    private static final int COL_TEMP_LOW   = 2;
    private static final int COL_ICON_URL   = 3;
    
    /**
     * Nominal widget size: the height is the total budget handed to WidgetSpaceManager, and both
     * sizes, less 80 and 100, give the 240 by 300 background bitmap.
     */
    private static final int WIDGET_HEIGHT = 400;
	private static final int WIDGET_WIDHT = 320;
	/**
	 * Header, day-title and event line heights passed to WidgetSpaceManager together with
	 * WIDGET_HEIGHT; it uses them to answer whether another day or event still fits.
	 */
	private static final int WIDGET_HEADER_LINE_SIZE = 67;
	private static final int WIDGET_DAY_LINE_SIZE = 25;
	private static final int WIDGET_EVENT_LINE_SIZE = 16;
	
	// Maximum number of days and events showed by the widget
	private static final int NB_MAX_VISIBLE_DAYS = 8;
	/**
	 * The search window equals the visible cap, so at most eight consecutive calendar days
	 * starting today are examined, even if some of them were skipped.
	 */
	private static final int NB_MAX_SEARCH_DAYS = NB_MAX_VISIBLE_DAYS;
	private static final int NB_MAX_CHARACTERS_PER_EVENTS = 29;
    
    /**
     * Renders nothing here: the ids are queued through UpdateService.requestUpdate and then the
     * service is started with a plain Intent.
     */
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // A null id array is replaced by the ids of every instance of this provider known to the
        // manager, so all of them are queued.
        if (appWidgetIds == null) 
        {
            final ComponentName widget = new ComponentName(context, BigCal3AppWidget.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        }

        // Request updates from the UpdateService
        UpdateService.requestUpdate(appWidgetIds);

        // Start the UpdateService
        context.startService(new Intent(context, UpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Deletion broadcasts are handled by hand; every other action falls through to the base
        // class, which dispatches onUpdate and the other callbacks.
        final String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            // With INVALID_APPWIDGET_ID as the default, a missing extra comes back as that value
            // and the check below drops it, so onDeleted never sees an invalid id from this path.
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
               // The single id is wrapped in a one-element array to reuse the same cleanup that
               // the framework's own onDeleted call uses.
               this.onDeleted(context, new int[] { appWidgetId });
            }
        }
        else
        {
           super.onReceive(context, intent);
        }
   }

     @Override
     public void onDeleted(Context context, int[] appWidgetIds)
     {
    	 // Removes one settings row per deleted widget; an empty array deletes nothing.
    	 ContentResolver cr = context.getContentResolver();
    	 for (int appWidgetID : appWidgetIds)
    	 {
    		 Uri uri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetID);

    		 // Selection and its arguments are null, so the row is named only by the widget id
    		 // appended to the AppWidgets content Uri.
    		 cr.delete(uri, null, null);
    	 }
   }
     
     /**
      * set the widget status
      * @param context
      * @param refreshIconStatus : visible or not ?
      * @param warnIconStatus : show the warning icon
      * @return the widget views
      */
     public static RemoteViews setWidgetStatus(Context context, boolean refreshIconStatus, boolean warnIconStatus)
     {
    	 // Builds a fresh view set on the big calendar layout in which only update_status is
    	 // changed.
    	 RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_big_cal3);

         // Refresh takes precedence: with both flags true the refresh icon shows; with neither,
         // the icon becomes INVISIBLE, which keeps its space in the layout unlike GONE.
         if (refreshIconStatus)
         {
        	 updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_refresh);
        	 updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);
         }
         else if (warnIconStatus)
         {
        	 updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
        	 updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);
         }
         else
         {
        	 updateViews.setViewVisibility(R.id.update_status, View.INVISIBLE);
         }

         return updateViews;
     }
     
     /**
      * Build the widget update for todays' data.
      * @param context
      * @param appWidgetUri
      * @return the widget views
      */
     public static RemoteViews buildUpdate(Context context, Uri appWidgetUri)
     {
    	 // The defaults below stay in force when the settings row is missing: white text,
    	 // half-alpha white for forecast temperatures, no skin, no background and a null icon
    	 // helper.
    	 RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_big_cal3);
    	 Cursor cursor = null;

    	 ContentResolver cr = context.getContentResolver();
    	 Resources res = context.getResources();

    	 String temp_unit_str = "";
    	 String title = "";
    	 String skin = "";
    	 String background = "";
    	 String conditionIconUrl = "";
    	 String conditions = "";
    	 short hide_location = 0;
    	 short hide_current_temp = 0;
    	 short hide_forecast_temp = 0; // high/low temp
    	 short hide_condition = 0;
    	 int current_temp = 0;
    	 int update_status = 0;
    	 int main_text_color = 0xffffffff;
    	 // In ARGB, the 0x88 top byte gives white at roughly half opacity.
    	 int main_text_color_semi_trasparent = 0x88ffffff;
    	 String calendarsSelection = "";
    	 boolean calendarsEventsDurationShow = false;
    	 boolean calendarsEvents24hFormatEnabled = false;
    	 int main_icon_widget_type = 0;
    	 String calendarAppToLaunch = "";
    	 
    	 boolean isDaytime = true;
    	 boolean skinUsed = false;
    	 boolean backgroundUsed = false;
    	 SkinHelper ih = null;
    	 
    	 // ######################################################
    	 // 		CURRENT CONDITIONS / APPWIDGET CONFIG
    	 // ######################################################
		 try
		 {
			 // The widget Uri names one settings row; only the first row of the result is read.
			 cursor = cr.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
			 if (cursor != null && cursor.moveToFirst()) 
			 {
				 title = cursor.getString(COL_TITLE);
				 // The location text is set here from the settings row, before any forecast
				 // lookup; the forecast block below sets it again and may hide it.
				 updateViews.setTextViewText(R.id.location, title);
				 temp_unit_str = cursor.getString(COL_TEMP_UNIT_STR);
				 current_temp = cursor.getInt(COL_CURRENT_TEMP);
				 update_status = cursor.getInt(COL_UPDATE_STATUS);
				 skin = cursor.getString(COL_SKIN);
				 int dayTimeStart = cursor.getInt(COL_DAY_TIME_START);
				 int dayTimeEnd = cursor.getInt(COL_DAY_TIME_END);
				 main_icon_widget_type = cursor.getInt(COL_MAIN_ICON_WIDGET_TYPE);
				 conditionIconUrl = cursor.getString(COL_CURRENT_CONDITION_ICON_URL);
				 conditions = cursor.getString(COL_CURRENT_CONDITIONS);
				 hide_location = cursor.getShort(COL_HIDE_LOCATION);
				 hide_current_temp = cursor.getShort(COL_HIDE_CURRENT_TEMP);
				 hide_forecast_temp = cursor.getShort(COL_HIDE_FORECAST_TEMP);
				 hide_condition = cursor.getShort(COL_HIDE_CONDITION);
				 background = cursor.getString(COL_BACKGROUND);
				 // The color is stored as text and parsed as a signed decimal int; for example
				 // "-1" gives 0xffffffff, opaque white. A non-numeric value throws
				 // NumberFormatException out of this method.
				 main_text_color = Integer.parseInt(cursor.getString(COL_MAIN_TEXT_COLOR));
				 // The AND keeps the color's RGB bits and masks its alpha: opaque white 0xffffffff
				 // becomes 0x88ffffff, while an alpha of 0x7f becomes 0x08, because alpha bits are
				 // masked, not replaced.
				 main_text_color_semi_trasparent = main_text_color & 0x88ffffff;
				 calendarsSelection = cursor.getString(COL_CALENDARS_SELECTION);
				 // Only a stored 1 turns a flag on; 0 or any other value means off.
				 calendarsEventsDurationShow = (cursor.getInt(COL_CALENDARS_EVENT_DURATION) == 1) ? true : false;
				 calendarsEvents24hFormatEnabled = (cursor.getInt(COL_CALENDARS_EVENT_24H_FORMAT) == 1)? true : false;
				 calendarAppToLaunch = cursor.getString(COL_CALENDARS_CALENDAR_APP_TO_LAUNCH);

				 // If we are between day time and evening, select the right bitmap
				 isDaytime = ForecastUtils.isDaytime(dayTimeStart, dayTimeEnd);
				 
				 String provider = cursor.getString(COL_PROVIDER);
				 new WebserviceHelper(provider).getIconsHelper();
				 
				 // An empty skin or background name sets its flag to false; SkinHelper then
				 // receives the flag alongside the name.
				 if (skin.equals("")) skinUsed = false;
				 else skinUsed = true;
				 
				 if (background.equals("")) backgroundUsed = false;
				 else backgroundUsed = true;
				 
				 provider = cursor.getString(COL_PROVIDER);
				 // ih is the icon helper for the provider named in the row; it draws the main icon
				 // and forecast days 2 to 4, so the settings row must be read before either step.
				 ih = (new WebserviceHelper(provider)).getIconsHelper();
			 }
		 }
		 finally
		 {
			 if (cursor != null) 
			 {
				 cursor.close();
			 }
		 }
		 
		 // ######################################################
    	 // 			CURRENT CONDITION BITMAPS
    	 // ######################################################
		 
		 // Forecast entry matching the current time
		 try
		 {
			 // Appending "forecast_at" and then System.currentTimeMillis() as path segments asks
			 // the provider for the forecast entry that covers the present moment.
			 Uri forecasts = Uri.withAppendedPath(appWidgetUri, "forecast_at");
			 forecasts = Uri.withAppendedPath(forecasts, Long.toString(System.currentTimeMillis()));
		    	cursor = cr.query(forecasts, PROJECTION_FORECASTS, null, null, null);
		    	// Background, main icon, location, status icon, conditions and current temperature
		    	// are all set only inside this block, so with no entry for now none of them is set
		    	// here.
		    	if (cursor != null && cursor.moveToFirst())
		    	{
		    		String icon_url = "";	// Icon that will be shown on the widget

		    		// If the widget is configured to use the number as main icon,
		    		// display the icon associated to the current conditions...
		    		if (main_icon_widget_type == 0)
		    		{
		    			icon_url = conditionIconUrl;
		    		}
		    		// ...else it will be the icon of the forecast entry
		    		else
		    		{
		    			icon_url = cursor.getString(COL_ICON_URL);
		    		}
		    		// Day or night artwork follows isDaytime from the configured day window, and
		    		// the main icon uses the 128 size, while forecast days use 64.
		    		Bitmap iconResourceCurrentCond = ih.getIconBitmapForForecast(context, icon_url, isDaytime, skinUsed, skin, SkinHelper.BitmapSize.LARGE_128);
		    		updateViews.setImageViewBitmap(R.id.icon, iconResourceCurrentCond);
		    		
		    		// Background image
		    		Bitmap bitmapBackground = SkinHelper.getBackgroundBitmap(context, backgroundUsed, background, WIDGET_WIDHT - 80, WIDGET_HEIGHT - 100);
		    		updateViews.setImageViewBitmap(R.id.widget_background, bitmapBackground);

		    		// Location (city)
		    		if (hide_location == 0 )
		    		{
		    			updateViews.setTextViewText(R.id.location, title);
		    			updateViews.setTextColor(R.id.location, main_text_color);
		    			updateViews.setViewVisibility(R.id.location, View.VISIBLE);
		    		}
		    		else
		    		{
		    			updateViews.setViewVisibility(R.id.location, View.GONE);
		    		}
		    		
		    		// Status icon
					updateViews.setImageViewResource(R.id.update_status, R.drawable.ic_mini_warning);
					// The warning image is set first; a status of 0 shows it, and any other status
					// hides it with INVISIBLE, keeping its space.
					if (update_status == 0)
					{
						updateViews.setViewVisibility(R.id.update_status, View.VISIBLE);
					}
					else
					{
						updateViews.setViewVisibility(R.id.update_status, View.INVISIBLE);
					}
	    		
		    		// Conditions description (sunny, rainy, ...)
		    		//
		    		if (hide_condition == 0 )
		    		{
		    			// Type 1 uses the forecast entry's text and type 0 the current conditions;
		    			// any other type sets no new text, but the view is still colored and
		    			// shown.
		    			if (main_icon_widget_type == 1)
		    			{
		    				// Forecast entry conditions
		    				updateViews.setTextViewText(R.id.conditions, cursor.getString(COL_CONDITIONS));
		    			}
		    			else if (main_icon_widget_type == 0)
		    			{
		    				// Current conditions
		    				updateViews.setTextViewText(R.id.conditions, conditions);
		    			}
		    			updateViews.setTextColor(R.id.conditions, main_text_color);
		    			updateViews.setViewVisibility(R.id.conditions, View.VISIBLE);
		    		}
		    		else
		    		{
		    			updateViews.setViewVisibility(R.id.conditions, View.GONE);
		    		}
		    		
		    		// Temperature
		    		if (hide_current_temp == 0 && current_temp != 999 )
		    		{
		    			updateViews.setTextViewText(R.id.current_temp, new StringBuilder()
		    				.append(Integer.valueOf(current_temp).toString())
		    				.append(temp_unit_str)
		    				.toString());
		    			updateViews.setTextColor(R.id.current_temp, main_text_color);
		    			updateViews.setViewVisibility(R.id.current_temp, View.VISIBLE);
		    		}
		    		else
		    		{
		    			updateViews.setViewVisibility(R.id.current_temp, View.GONE);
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
		 
		// Decides at the end of the method whether the views built here are returned or are
		// replaced by the error layout.
		boolean forecastFilled = false;
	    try
	    {
	    	
	      // Both counters start at 1: iDaysWithEvents is the next slot to fill, matching the
	      // calendar_day1 to calendar_day8 view names, and nbSearchDays counts the calendar days
	      // examined.
	      int iDaysWithEvents = 1;   // Number of days with events
	      int nbSearchDays = 1;				// Day search counter
	      
	      // Calendars parameters
	      int nbMaxVisibleDays = NB_MAX_VISIBLE_DAYS;
	      // These display options are fixed in this method. Because calendarsShowDaysWithoutEvents
	      // is true, every searched day takes a slot, so the two counters move in step.
	      boolean calendarsEventsDurationLeftOnMultiDays		= true;
	      boolean calendarsShowMultiDaysOnlyOnFirstDay      	= false;
	      boolean calendarsShowPastedEvents						= false;
	      boolean isCurrentDay                                	= true;
	      boolean calendarsShowDaysWithoutEvents              	= true;
	      boolean calendarsShowEventLocation                  	= false;
	      boolean calendarsShowEndTime                        	= false;
	      boolean motoExchangeCalPresent                      	= false;
	      int nbGoogleActivatedCal                = 0;
	      int nbMotoExchangeActivatedCal          = 0;
	      int nbTouchdownExchangeActivatedCal     = 0;
	      String calendarsDateFormat = "%EEE, %MMMM %d";
	      String calendarTimeFormat = null;
	      // Time pattern handed to each event's toString: "k:mm" renders 14:05 as "14:05", and
	      // "h:mma" renders it as "2:05PM".
	      if (calendarsEvents24hFormatEnabled == true) calendarTimeFormat = "k:mm";
	      else calendarTimeFormat = "h:mma";
	      
	
	      // Midnight today, to the second, is the starting day; each next day starts at its own
	      // midnight, also across a DST change.
	      Date dateDay1 = Calendar.getInstance().getTime();
          // The deprecated Date setters work in the default time zone; after them the value still
          // carries the current milliseconds, which the next line removes.
          dateDay1.setHours(0);
          dateDay1.setMinutes(0);
          dateDay1.setSeconds(0);
          dateDay1.setTime((dateDay1.getTime() / 1000) * 1000); // Zero ms (zero the precision to a second)

	      // The loop replaces dateDay with each following day, while dateDay1 keeps the start of
	      // today.
	      Date dateDay = new Date(dateDay1.getTime());	
	      
	      // The space manager starts from the 400 budget. addDay and addEvent charge it,
	      // isSpaceLeftForNewDay can end the day loop, and isSpaceLeftForNewEvent decides whether
	      // each event is drawn.
	      WidgetSpaceManager wsp = new WidgetSpaceManager(WIDGET_HEIGHT, WIDGET_HEADER_LINE_SIZE, WIDGET_DAY_LINE_SIZE, WIDGET_EVENT_LINE_SIZE);
	      
	      // calendarsSelection from the settings row decides which calendars are treated as active
	      // for each type queried below.
	      CalendarsList calList = new CalendarsList(context, calendarsSelection);
	            
	      // These sizes and line limits are passed through to each event's toString as its
	      // wrapping parameters.
	      int widgetEventLineSize = 8;  // Event line size
	      int widgetTextViewWidth = 260; // Width of the textview
	      int calendarsMaxNbLinesPerEvent   					= 1;  // 1 = dont use more than 1 line for an event
	      boolean forceLineBreaking            					= false;
	      
	      // Test is the moto calendar app is installed
	      motoExchangeCalPresent = UtilsDroidCalendar.getInstance(context, CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI).isInstalled();
	      
	      // The active-calendar counts for each type, together with whether the moto Exchange
	      // calendar provider is installed, are passed to every per-day event query.
	      nbGoogleActivatedCal = calList.getActiveCalendarsIds(CalType.GOOGLE).length;
	      nbMotoExchangeActivatedCal = calList.getActiveCalendarsIds(CalType.MOTO_EXCHANGE).length;
	      nbTouchdownExchangeActivatedCal = calList.getActiveCalendarsIds(CalType.TOUCHDOWN_EXCHANGE).length;
	      
    	  int typeface = 0;
	 
	      
	      // One slot per visible day, indexed iDaysWithEvents-1; the loop bound keeps that index
	      // between 0 and 7.
	      CalendarEventsListForADay[] calEvtsForADay = new CalendarEventsListForADay[ NB_MAX_VISIBLE_DAYS ];
	      // Stops when eight slots are filled, eight days have been searched, or no room is left
	      // for another day. nbSearchDays rises on every pass, whether or not the day was shown.
	      for ( ;  iDaysWithEvents <= nbMaxVisibleDays 
		      		   && nbSearchDays <= NB_MAX_SEARCH_DAYS
		      		   && wsp.isSpaceLeftForNewDay() ; nbSearchDays++) 
	      {
	    	  // Events for a day
	    	  calEvtsForADay[iDaysWithEvents-1] = CalendarsEvents.getCalendarEventsForDay(context, 
	    			  										  calList, 
	    			  										  dateDay, 
	    			  										  isCurrentDay, 
	    			  										  calendarsShowPastedEvents, 
	    			  										  true,
	    			  										  calendarsShowMultiDaysOnlyOnFirstDay,
	    			  										  motoExchangeCalPresent,
	    			  										  nbGoogleActivatedCal,
	    		                                              nbMotoExchangeActivatedCal,
	    		                                              nbTouchdownExchangeActivatedCal,
	    		                                              0,
	    		                                              false); 
	    	  
	    	  // Add the events to the string if minum 1 event found OR if the user wants to show empty days
	    	  if (calEvtsForADay[iDaysWithEvents-1].getEventsList().size() > 0 || calendarsShowDaysWithoutEvents) 
	    	  {
	    		  // The day header is charged before its events, so events can only use what is
	    		  // left after it.
	    		  wsp.addDay();

                  String eventsStr = "";
                  // Every event of the day is visited, and each one is drawn only if the space
                  // manager still reports room for it at that moment.
                  for (CalendarEventForADay evt : calEvtsForADay[iDaysWithEvents-1].getEventsList()) 
                  {
                      // A new event can be added on screen ?
                      if (wsp.isSpaceLeftForNewEvent())
                      {
                          // A newline goes only between events, so two events give "A\nB", with no
                          // leading or trailing break.
                          if (!eventsStr.equals("")) eventsStr += "\n";
    
                          eventsStr += evt.toString(context, 
                                                    dateDay, 
                                                    calendarsDateFormat,
                                                    calendarTimeFormat, 
                                                    calendarsEventsDurationShow,
                                                    calendarsShowEventLocation,
                                                    false, 
                                                    calendarsShowEndTime, 
                                                    calendarsEventsDurationLeftOnMultiDays,
                                                    calendarsMaxNbLinesPerEvent,
                                                    widgetEventLineSize,
                                                    widgetTextViewWidth,
                                                    typeface,
                                                    forceLineBreaking,
                                                    false,
                                                    false,
                                                    true);
                          // We want a new line for the event
                          wsp.addEvent();
                      }
                	  
                  }
                  
                  // There is no events to show for the day but we
                  // still display the day itself. So we digest a blank
                  // event line...
                  if (eventsStr.equals(""))
                  {
                	  // To show in the widget that no event has been found
                	  eventsStr = "-";
                	  // The "-" placeholder still costs one event line, so the space budget
                	  // matches the lines actually drawn.
                	  wsp.addEvent();
                  }
    		  
    			  // Displays the day
    			  int resIdDay = res.getIdentifier("calendar_day" + iDaysWithEvents, "id", context.getPackageName());
    			  // Day views are found by name at run time, so the layout must define
    			  // calendar_day1 to calendar_day8 and calendar_events_day1 to
    			  // calendar_events_day8; getIdentifier returns 0 for a name that does not exist.
    			  updateViews.setTextViewText(resIdDay, Utils.getDateString(calendarsDateFormat, dateDay, false));
    			  updateViews.setTextColor(resIdDay, main_text_color);
		      
    			  updateViews.setViewVisibility(resIdDay, View.VISIBLE);
    			  
    			  // Displays the events of the day
    			  int resIdDayEvents = res.getIdentifier("calendar_events_day" + iDaysWithEvents, "id", context.getPackageName());
    			  updateViews.setTextViewText(resIdDayEvents, eventsStr );
    			  updateViews.setTextColor(resIdDayEvents, main_text_color);
    			  updateViews.setViewVisibility(resIdDayEvents, View.VISIBLE);
    		
    			  // Increase the number of days with events
    			  iDaysWithEvents++;
	    	  }
    	      
    	      // Next day
    	      dateDay = new Date(dateDay.getYear(), dateDay.getMonth(), dateDay.getDate() + 1);
	          
    	      // Once a day has been shown, the next ones are not the current day
    	      if (iDaysWithEvents > 1) isCurrentDay = false;
	      }
	          
          // Hide the days where there are no events to show
          final int nbVisibleDays = iDaysWithEvents-1;
          // Hides every slot from the first unused one up to eight; slot 1 is never hidden here.
          // For example, with five days shown, slots 6, 7 and 8 become GONE.
          for (int i = iDaysWithEvents ;  i <= nbMaxVisibleDays; i++) 
          {
        	  if (i>1) // Dont hide 'today'
        	  {
        		  int resIdDay = res.getIdentifier("calendar_day" + i, "id", context.getPackageName());
        		  updateViews.setViewVisibility(resIdDay, View.GONE);
        
        		  int resIdDayEvents = res.getIdentifier("calendar_events_day" + i, "id", context.getPackageName());
        		  updateViews.setViewVisibility(resIdDayEvents, View.GONE);         
        	  }
          }
	          
          // Forecast rows are consumed in order, one per shown day: the first row gives day 1's
          // temperature, and each later day moves the cursor one row forward.
          try
          {
		      	// #########################
		      	// 		FORECASTS 
		      	// #########################
	        	  
	        	  // Get the forecasts for all days
	        	  Uri forecasts = Uri.withAppendedPath(appWidgetUri, "forecasts");
	        	  
		          // Query the provider
			      cursor = cr.query(forecasts, PROJECTION_FORECASTS, null, null, null);
			      // With no forecast row at all, none of the day-forecast views below is set here;
			      // day 1 only gets a temperature, because its icon is the main icon above.
			      if (cursor != null && cursor.moveToFirst()) 
			      {
			    	  
			    	  // 1st day: text for high/low
		    		  if (nbVisibleDays >= 1)
		    		  {
		    			  // Does the user want or not to have the temp ?
		    			  if (hide_forecast_temp == 0)
		    			  {
			    			  int high = cursor.getInt(COL_TEMP_HIGH);
			    			  int low = cursor.getInt(COL_TEMP_LOW);
			    			  // If either value is Integer.MIN_VALUE the text is hidden.
			    			  // Otherwise, high 25, low 14 and the unit "°" are shown as "25/14°"
			    			  // in the semi-transparent color.
			    			  if (high != Integer.MIN_VALUE && low != Integer.MIN_VALUE)
			    			  {
					    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.VISIBLE);
					    		  updateViews.setTextColor(R.id.calendar_forecast_temp_day1, main_text_color_semi_trasparent);
					    		  updateViews.setTextViewText(R.id.calendar_forecast_temp_day1, 
					    				  										new StringBuilder()
					    				  											.append(Integer.valueOf(high).toString())
					    				  											.append("/")
					    				  											.append(Integer.valueOf(low).toString())
					    				  											.append(temp_unit_str)
					    				  											.toString());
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
		    		  }
		    		  else
		    		  {
			    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day1, View.GONE);
		    		  }
			    	
	    		  // 2nd day
	    		  if (nbVisibleDays >= 2 && cursor.moveToNext())
	    		  {
			    	  // The cursor moves forward one row per extra visible day; a day past the last
			    	  // forecast row is shown without forecast.
			    	  
			    	  String icon = cursor.getString(COL_ICON_URL);
	    			  // Forecast days always use day artwork, since isDaytime is passed as true,
	    			  // at the 64 size.
	    			  Bitmap iconResource = ih.getIconBitmapForForecast(context, icon, true, skinUsed, skin, SkinHelper.BitmapSize.MEDIUM_64);
			          updateViews.setImageViewBitmap(R.id.icon_day2, iconResource);
				      
			    	  // Does the user want or not to have the temp ?
			    	  if (hide_forecast_temp == 0)
			    	  {
		    			  int high = cursor.getInt(COL_TEMP_HIGH);
		    			  int low = cursor.getInt(COL_TEMP_LOW);
		    			  if (high != Integer.MIN_VALUE && low != Integer.MIN_VALUE)
		    			  {
				    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.VISIBLE);
				    		  updateViews.setTextColor(R.id.calendar_forecast_temp_day2, main_text_color_semi_trasparent);
				    		  updateViews.setTextViewText(R.id.calendar_forecast_temp_day2, 
				    				  										new StringBuilder()
				    				  											.append(Integer.valueOf(high).toString())
				    				  											.append("/")
				    				  											.append(Integer.valueOf(low).toString())
				    				  											.append(temp_unit_str)
				    				  											.toString());
		    			  }
		    			  else
		    			  {
			    			  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
		    			  }
			    	  }
			    	  else
			    	  {
			    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
			    	  }
	    		  }
	    		  else
	    		  {
			    	  // The icon becomes INVISIBLE and keeps its space, while the temperature is
			    	  // removed with GONE.
			    	  updateViews.setViewVisibility(R.id.icon_day2, View.INVISIBLE);
    			  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day2, View.GONE);
	    		  }

	    		  // 3rd day
	    		  if (nbVisibleDays >= 3 && cursor.moveToNext())
	    		  {
			    	  
			    	  String icon = cursor.getString(COL_ICON_URL);
	    			  Bitmap iconResource = ih.getIconBitmapForForecast(context, icon, true, skinUsed, skin, SkinHelper.BitmapSize.MEDIUM_64);
			          updateViews.setImageViewBitmap(R.id.icon_day3, iconResource);
			          
		    		  // Does the user want or not to have the temp ?
			    	  if (hide_forecast_temp == 0)
			    	  {
		    			  int high = cursor.getInt(COL_TEMP_HIGH);
		    			  int low = cursor.getInt(COL_TEMP_LOW);
		    			  if (high != Integer.MIN_VALUE && low != Integer.MIN_VALUE)
		    			  {
				    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.VISIBLE);
				    		  updateViews.setTextColor(R.id.calendar_forecast_temp_day3, main_text_color_semi_trasparent);
				    		  updateViews.setTextViewText(R.id.calendar_forecast_temp_day3, 
				    				  										new StringBuilder()
				    				  											.append(Integer.valueOf(high).toString())
				    				  											.append("/")
				    				  											.append(Integer.valueOf(low).toString())
				    				  											.append(temp_unit_str)
				    				  											.toString());
		    			  }
		    			  else
		    			  {
			    			  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
		    			  }
			    	  }
			    	  else
			    	  {
			    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
			    	  }

	    		  }
	    		  else
	    		  {
			    	  // Day 3 is hidden the same way as day 2 when there is no third visible day
			    	  // or no third row.
			    	  updateViews.setViewVisibility(R.id.icon_day3, View.INVISIBLE);
			    	  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day3, View.GONE);
	    		  }

	    		  // 4th day
	    		  if (nbVisibleDays >= 4 && cursor.moveToNext())
	    		  {
			    	  
			    	  String icon = cursor.getString(COL_ICON_URL);
	    			  Bitmap iconResource = ih.getIconBitmapForForecast(context, icon, true, skinUsed, skin, SkinHelper.BitmapSize.MEDIUM_64);
			          updateViews.setImageViewBitmap(R.id.icon_day4, iconResource);
			          
		    		  // Does the user want or not to have the temp ?
			    	  if (hide_forecast_temp == 0)
			    	  {
		    			  int high = cursor.getInt(COL_TEMP_HIGH);
		    			  int low = cursor.getInt(COL_TEMP_LOW);
		    			  if (high != Integer.MIN_VALUE && low != Integer.MIN_VALUE)
		    			  {
				    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day4, View.VISIBLE);
				    		  updateViews.setTextColor(R.id.calendar_forecast_temp_day4, main_text_color_semi_trasparent);
				    		  updateViews.setTextViewText(R.id.calendar_forecast_temp_day4, 
				    				  										new StringBuilder()
				    				  											.append(Integer.valueOf(high).toString())
				    				  											.append("/")
				    				  											.append(Integer.valueOf(low).toString())
				    				  											.append(temp_unit_str)
				    				  											.toString());
		    			  }
		    			  else
		    			  {
			    			  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
		    			  }
			    	  }
			    	  else
			    	  {
			    		  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
			    	  }

	    		  }
	    		  else
	    		  {
			    	  // Day 4 is hidden the same way when there is no fourth visible day or no
			    	  // fourth row.
			    	  updateViews.setViewVisibility(R.id.icon_day4, View.INVISIBLE);
			    	  updateViews.setViewVisibility(R.id.calendar_forecast_temp_day4, View.GONE);
	    		  }

			      }
			      
          } finally {
			    // Closes the forecasts cursor whether or not the day blocks above threw.
			    if (cursor != null) {
			    	cursor.close();
			    }
		}
		    // This flag becomes true only when the calendar and forecast block finishes without an
		    // exception; an exception also leaves the method before the error layout below is used.
		    forecastFilled = true;
		     
	    }  finally {
		    // Outer cleanup for the calendar and forecast section, closing whichever cursor was
		    // assigned last.
		    if (cursor != null) 
		    {
		    	cursor.close();
		    }
	    }

	    if (!forecastFilled)
	    {
	    	// The error layout replaces every view set so far; the click handlers below are then
	    	// attached to this new view set.
	    	updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
	    	updateViews.setTextViewText(R.id.loading, res.getString(R.string.widget_error));
	    }
	    
	    // Calendars app intent
		if (calendarAppToLaunch.equals("stock_calendar")) calendarAppToLaunch = UtilsStockCalendar.getInstance(context).getPackageName();
		
		// The stock-calendar setting has already been replaced by the stock calendar app's package
		// name. The first activity of that package is looked up, and the click handler is attached
		// only when the package is installed.
		final String appClassName = Utils.getExternalApplicationFirstActivity(context, calendarAppToLaunch);
		if (UtilsApplicationChecker.isInstalled(context, calendarAppToLaunch))
		{
			final Intent intentCalendar = new Intent();
			intentCalendar.setClassName(calendarAppToLaunch, appClassName);
			intentCalendar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code and flags are 0, and this Intent differs only by component, so all
			// widgets that launch the same calendar package share one PendingIntent.
			final PendingIntent pendingCalendar = PendingIntent.getActivity(context, 0, intentCalendar, 0);
			updateViews.setOnClickPendingIntent(R.id.calendar_layout, pendingCalendar);
		}
	     
	     // Clicks on the widget open the details
	     final Intent intent = new Intent(context, DetailsActivity.class);
	     intent.setData(appWidgetUri); // Makes the intent unique per widget
	     // PendingIntent matching compares the data Uri, so each widget gets its own PendingIntent
	     // here despite the shared request code of 0.
	     final PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
	     // The whole-widget handler is set on R.id.widget, after the handler on calendar_layout.
	     updateViews.setOnClickPendingIntent(R.id.widget, pending);
	    
	     // Returns the full widget or the error layout, both carrying the click handlers set
	     // above.
	     return updateViews;
    }	

}
