/*
 * Builds the list of one day's calendar events for display by querying the Android content
 * resolver once per calendar source (the CalType values GOOGLE, MOTO_EXCHANGE, LG_EXCHANGE and
 * TOUCHDOWN_EXCHANGE) and merging the results. The public getCalendarEventsForDay drives two
 * private readers: getInDayEvents for timed events within the local day, and getAllDaysEvents for
 * all-day events, whose stored UTC times it shifts to and from local time. Each reader appends the
 * day's start and end millis to the source's URI, filters rows by calendar id and all-day flag,
 * skips cancelled or out-of-range rows, and turns any query failure into a red error entry. The
 * merged list is then sorted, de-duplicated and, for the current day, optionally stripped of past
 * events. Two further helpers scan such a list against the current clock for the next event to end
 * and the next to start.
 */
package org.elvivio.pure_calendar.Events;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

import org.elvivio.widget_calendar_lister.CalType;
import org.elvivio.widget_calendar_lister.CalendarEventDetails;
import org.elvivio.widget_calendar_lister.CalendarEventForADay;
import org.elvivio.widget_calendar_lister.CalendarEventsDefinition;
import org.elvivio.widget_calendar_lister.CalendarEventsDefinitionSdkLvl14;
import org.elvivio.widget_calendar_lister.CalendarEventsListForADay;
import org.elvivio.widget_calendar_lister.CalendarsList;
import org.elvivio.widget_utils.R;
import org.elvivio.widget_utils.UtilsDroidCalendar;
import org.elvivio.widget_utils.UtilsJulianDay;
import org.elvivio.widget_utils.UtilsLGCalendar;
import org.elvivio.widget_utils.UtilsSdkVersion;
import org.elvivio.widget_utils.UtilsTouchdownCalendar;

/**
 * Only static members; calls share no mutable state, just the constant flags below.
 */
public class CalendarsEvents {

    final static private String TAG = "CalendarsEvents";

    /**
     * Gates every Log.d call; being true, the per-row logs inside both cursor loops are emitted
     * too.
     */
    final static private boolean LOGD = true;

	final static private boolean FORCE_TIMEZONE = false;


    /**
     * Appends each enabled source's in-day events, then its all-day events when showAllDayEvents
     * is set, into one list. The nb...ActivatedCal counts are only compared with zero; the actual
     * ids come from calList. The source order is GOOGLE, MOTO_EXCHANGE, LG_EXCHANGE,
     * TOUCHDOWN_EXCHANGE, but the sort near the end decides the final order. A source that fails
     * to read adds one red error entry instead of throwing, so the result is never null.
     */
    public static CalendarEventsListForADay getCalendarEventsForDay(  Context ctx,
                                                                      CalendarsList calList,
                                                                      Date dateDay,
                                                                      boolean currentDay,
                                                                      boolean showPastEvents,
                                                                      boolean showAllDayEvents,
                                                                      boolean calendarsShowMultiDaysOnlyOnFirstDay,
                                                                      boolean readExchangeCalendar,
                                                                      int nbGoogleActivatedCal,
                                                                      int nbMotoExchangeActivatedCal,
                                                                      int nbTouchdownExchangeActivatedCal,
                                                                      int nbLgExchangeActivatedCal,
                                                                      boolean readOccurence
                                                                      ){


        CalendarEventsListForADay mainCalEvtsForADay = new CalendarEventsListForADay();
        if (LOGD) Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        /*
         * GOOGLE calendars
         *
         */
        if (nbGoogleActivatedCal>0){
            // GOOGLE is queried whenever it has activated calendars, with no isInstalled check,
            // unlike the three sources below.
            CalendarEventsListForADay tmpCalEvtsForADay = CalendarsEvents.getInDayEvents(ctx, CalType.GOOGLE, currentDay, calList.getActiveCalendarsIds(CalType.GOOGLE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
            for(CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()){
                mainCalEvtsForADay.getEventsList().add(evt);
            }
            if (showAllDayEvents){
                // Same ids and flags as the in-day call, but the reader keeps only allDay=1 rows
                // and shifts their UTC times to local.
                tmpCalEvtsForADay = CalendarsEvents.getAllDaysEvents(ctx, CalType.GOOGLE, currentDay, calList.getActiveCalendarsIds(CalType.GOOGLE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
                for(CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()){
                    mainCalEvtsForADay.getEventsList().add(evt);
                }
            }
        }

        /*
         * Moto-Exchange calendars
         *
         */
        UtilsDroidCalendar dC = UtilsDroidCalendar.getInstance(ctx,CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI);
        // Runs only when the helper reports its provider installed and at least one MOTO_EXCHANGE
        // calendar is activated.
        if (dC.isInstalled() && ((nbMotoExchangeActivatedCal>0) )){

            CalendarEventsListForADay tmpCalEvtsForADay = CalendarsEvents.getInDayEvents(ctx, CalType.MOTO_EXCHANGE, currentDay, calList.getActiveCalendarsIds(CalType.MOTO_EXCHANGE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
            for(CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()){
                mainCalEvtsForADay.getEventsList().add(evt);
            }
            if (showAllDayEvents){
                tmpCalEvtsForADay = CalendarsEvents.getAllDaysEvents(ctx, CalType.MOTO_EXCHANGE, currentDay, calList.getActiveCalendarsIds(CalType.MOTO_EXCHANGE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
                for(CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()){
                    mainCalEvtsForADay.getEventsList().add(evt);
                }
            }
        }

        /*
         * LG-Exchange calendars
         *
         */
        UtilsLGCalendar dLG = UtilsLGCalendar.getInstance(ctx,CalendarEventsDefinition.CONTENT_LGE_EXCHANGE_CALENDARS_URI);
        // Same pattern for LG_EXCHANGE, gated by its own helper's isInstalled and the LG count.
        if (dLG.isInstalled() && ((nbLgExchangeActivatedCal>0) )){

            CalendarEventsListForADay tmpCalEvtsForADay = CalendarsEvents.getInDayEvents(ctx, CalType.LG_EXCHANGE, currentDay, calList.getActiveCalendarsIds(CalType.LG_EXCHANGE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
            for (CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()) {
                mainCalEvtsForADay.getEventsList().add(evt);
            }
            if (showAllDayEvents) {
                tmpCalEvtsForADay = CalendarsEvents.getAllDaysEvents(ctx,   CalType.LG_EXCHANGE, currentDay, calList.getActiveCalendarsIds(CalType.LG_EXCHANGE), dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
                for (CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()) {
                    mainCalEvtsForADay.getEventsList().add(evt);
                }
            }
        }


        /*
         * Touchdown Exchange
         *
         */
        UtilsTouchdownCalendar dTd = UtilsTouchdownCalendar.getInstance(ctx,CalendarEventsDefinition.CONTENT_TOUCHDOWN_EXCHANGE_CALENDARS_URI);
        // TOUCHDOWN_EXCHANGE gets no getAllDaysEvents call: getInDayEvents adds no allDay filter
        // and rejects no all-day rows for this type, so both kinds come back from the one query.
        if (dTd.isInstalled() && ((nbTouchdownExchangeActivatedCal>0) )){

            // One query per active id, each passing a one-element array, so the where clause built
            // in getInDayEvents holds a single calendar_id term.
            for(Integer calId: calList.getActiveCalendarsIds(CalType.TOUCHDOWN_EXCHANGE)){
                if (LOGD) Log.d(TAG,"search events in cal = "+ calId);
                /*
                 * Events are read one calendar at a time
                 */
                CalendarEventsListForADay tmpCalEvtsForADay = CalendarsEvents.getInDayEvents(ctx, CalType.TOUCHDOWN_EXCHANGE, currentDay, new Integer[]{calId}, dateDay, calendarsShowMultiDaysOnlyOnFirstDay, readOccurence);
                if (LOGD) Log.d(TAG,"nb events found in cal = "+ tmpCalEvtsForADay.getEventsList().size());
                for(CalendarEventForADay evt : tmpCalEvtsForADay.getEventsList()){

                    // Reduces to !isAllDay || showAllDayEvents: a timed event is always kept, an
                    // all-day one only when showAllDayEvents is true. These all-day entries keep
                    // the begin and end the provider stored, without the UTC shift done in
                    // getAllDaysEvents.
                    if ((showAllDayEvents && evt.isAllDay) || !evt.isAllDay){
                        mainCalEvtsForADay.getEventsList().add(evt);
                    }
                }
            }
        }

        if (LOGD) Log.d(TAG,"<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");


        /*
         * Sort the events
         *
         */
        mainCalEvtsForADay.sort();

        /*
         * removeDuplicates
         *
         */
        mainCalEvtsForADay.removeDuplicates();

        /*
         * remove past events if there is any...
         *
         */
        if (!showPastEvents && currentDay){
            // Applies only when dateDay is the current day; on any other day past events stay even
            // when showPastEvents is false.
            mainCalEvtsForADay.removePastEvents();
        }

        return mainCalEvtsForADay;
    }


	
	/**
	 * Returns the event with the smallest endDate among those ending after now, or null for an
	 * empty list or when all have ended. Example at now = 10:00 with ends 11:00, 10:30, 09:00:
	 * 11:00 becomes the candidate, 10:30 replaces it, 09:00 is ignored, so the 10:30 event is
	 * returned.
	 */
	public static CalendarEventForADay getFirstEventToFinish(CalendarEventsListForADay calEvtList){

        CalendarEventForADay firstEvtToEnd = null;
        for(CalendarEventForADay evt : calEvtList.getEventsList()){
            if ((evt.endDate.getTime()>System.currentTimeMillis()) && (firstEvtToEnd == null)){
                firstEvtToEnd = evt;
            }
            // Strict < keeps the earlier list entry when two end times are equal; the clock is
            // read afresh on each test.
            if ((evt.endDate.getTime()>System.currentTimeMillis() && firstEvtToEnd != null) && (evt.endDate.getTime()<firstEvtToEnd.endDate.getTime())){
                firstEvtToEnd = evt;
            }
        }
		return firstEvtToEnd;
	}

	/**
	 * Returns the first event in list order whose currentEventStartDate is after now, or null if
	 * none; start times are not compared with each other, so list order decides which future event
	 * wins.
	 */
	public static CalendarEventForADay getFirstEventToStart(CalendarEventsListForADay calEvtList){

        CalendarEventForADay firstEvtToStart = null;
        for(CalendarEventForADay evt : calEvtList.getEventsList()){
            if ((evt.currentEventStartDate.getTime()>System.currentTimeMillis()) && (firstEvtToStart == null)){
                firstEvtToStart = evt;
            }
        }
		return firstEvtToStart;
	}


	
	/**
	 * Reads timed events overlapping the local day starting at dateDay; for TOUCHDOWN_EXCHANGE
	 * all-day rows are kept as well. Results are appended in provider order and may include
	 * multi-day events, subject to calendarsShowMultiDaysOnlyOnFirstDay and currentDay.
	 */
	private static CalendarEventsListForADay getInDayEvents(  Context ctx,
													   CalType calType,
													   boolean currentDay,
													   Integer[] activeCalendars,
													   Date dateDay,
													   boolean calendarsShowMultiDaysOnlyOnFirstDay,
													   boolean readOccurence

		){

		CalendarEventsListForADay calEvtsForDay = new CalendarEventsListForADay();
		
		long startDateInMillis = dateDay.getTime();
		// Inclusive window of one day minus one ms: dateDay at 0 gives 0 to 86399999.
		long endDateInMillis   = dateDay.getTime() + (DateUtils.DAY_IN_MILLIS) - 1;
		
		if (LOGD) Log.d(TAG,">>> IN_DAY events for dateDay = "+ dateDay);
		
		/*
		 * Get the URI
		 * 
		 */
        Uri calUri = CalendarEventsDefinition.getCalendarUri(ctx, calType, activeCalendars);

		
		ContentResolver contentResolver = ctx.getContentResolver();
		
		Cursor cursorEventsForDay = null;
		// The window bounds are appended as two path segments, base URI/start/end, which is how
		// the query is limited to the day.
		Uri uriStr = Uri.parse(calUri + "/" + startDateInMillis + "/" + endDateInMillis );
		String calendarQueryWhere = "";
		
		/*
		 * Handle active calendars
		 * 
		 */
		if (activeCalendars.length >0){
			// Ids 3 and 7 give "(calendar_id=3) OR (calendar_id=7)"; an empty array leaves the
			// clause empty.
			for(int calId:activeCalendars){
				if (calendarQueryWhere.equals("")){
					calendarQueryWhere += "(calendar_id="+calId+")";
				}else{
					calendarQueryWhere += " OR " +"(calendar_id="+calId+")";
				}
			}
		}

        /*
         * Handle all-day restrictions
         *
         */
        if (!calType.equals(CalType.TOUCHDOWN_EXCHANGE)){
            // The OR list is wrapped before adding AND because SQL binds AND tighter: without it,
            // "(allDay=0)" would restrict only the last id. Ids 3 and 7 become "((calendar_id=3)
            // OR (calendar_id=7)) AND (allDay=0)"; no ids give just "(allDay=0)".
            // TOUCHDOWN_EXCHANGE keeps only the id term.
            if (!calendarQueryWhere.equals("")) calendarQueryWhere = "(" + calendarQueryWhere + ") AND ";
            calendarQueryWhere += "(allDay=0)";
            if (LOGD) Log.d(TAG,"calendarQueryWhere = "+calendarQueryWhere);
        }


        try {
			// The ids are written into the selection text, so selectionArgs is null; no sort order
			// is requested since the caller sorts the merged list.
			cursorEventsForDay = contentResolver.query(uriStr, CalendarEventsDefinition.getInDayEventsProj(calType), calendarQueryWhere, null, null);

			if (cursorEventsForDay != null){

				if (LOGD) Log.d(TAG,"-- returned events count = "+ cursorEventsForDay.getCount());
                
				int     col_evtId ;
				int     col_begin ;
				int     col_end ;
				int     col_startDay;
				int     col_endDay;
				int     col_eventTitle;
				int     col_eventLocation;
				int     col_eventDescription;
				int     col_isAllDay;
				int     col_eventStatus;
				int     col_color;
				int     col_evtTz;


                // getColumnIndex returns -1 for a name absent from the projection, hence the
                // fallbacks for color and timezone below.
                col_evtId       = cursorEventsForDay.getColumnIndex("event_id");
                col_begin       = cursorEventsForDay.getColumnIndex("begin");
                col_end         = cursorEventsForDay.getColumnIndex("end");
                col_startDay    = cursorEventsForDay.getColumnIndex("startDay");
                col_endDay      = cursorEventsForDay.getColumnIndex("endDay");
                col_eventTitle = cursorEventsForDay.getColumnIndex("title");
                col_eventLocation       = cursorEventsForDay.getColumnIndex("eventLocation");
                col_eventDescription	= cursorEventsForDay.getColumnIndex("description");
                col_isAllDay            = cursorEventsForDay.getColumnIndex("allDay");
                col_eventStatus         = cursorEventsForDay.getColumnIndex("eventStatus");
                col_color = cursorEventsForDay.getColumnIndex("color");
                /*
                 * Fall back to the SDK 14 color column name
                 * 
                 */
                if (col_color==-1){
                	col_color =  cursorEventsForDay.getColumnIndex(CalendarEventsDefinitionSdkLvl14.getInstance().getColorColumnName());            	
                }                
                col_evtTz = cursorEventsForDay.getColumnIndex("eventTimezone");
                // The timezone fallback is tried only on SDK 14 or later; otherwise the index
                // stays -1 and evtTz is left as "".
                if ((col_evtTz == -1) && (UtilsSdkVersion.getInstance().getVersion() >= 14)){
                	col_evtTz = cursorEventsForDay.getColumnIndex(CalendarEventsDefinitionSdkLvl14.getInstance().getTimezoneColumnName());            	
                }

                while ((cursorEventsForDay != null) && cursorEventsForDay.moveToNext()){

					/*
					 * Make the job
					 * 
					 */
					long evtId = cursorEventsForDay.getLong(col_evtId);
					
					Date begin = new Date(cursorEventsForDay.getLong(col_begin));
					Date end   = new Date(cursorEventsForDay.getLong(col_end));
					// Read with getInt into long; here they only serve the multi-day test below.
					long startDay = cursorEventsForDay.getInt(col_startDay);
					long endDay   = cursorEventsForDay.getInt(col_endDay);

					String eventTitle         = cursorEventsForDay.getString(col_eventTitle);
					String eventLocation      = cursorEventsForDay.getString(col_eventLocation);
					String eventDescription   = cursorEventsForDay.getString(col_eventDescription);

					int isAllDay        = cursorEventsForDay.getInt(col_isAllDay);
					int eventStatus     = cursorEventsForDay.getInt(col_eventStatus);
					int color   = cursorEventsForDay.getInt(col_color);

                    String evtTz = "";
                    if (col_evtTz>=0)  evtTz = cursorEventsForDay.getString(col_evtTz);
                    if (LOGD) Log.d(TAG,"event to check : evtId = "+ evtId + " / title = "+ eventTitle + " / tz = " + evtTz);

					/*
					 * Check if we need to add this event
					 * 
					 * For Touchdown, we need all events (All-Day or not)
					 * For all others, all-day events are rejected here
					 * 
					 */
					if (!calType.equals(CalType.TOUCHDOWN_EXCHANGE)){
						// Repeats the allDay=0 filter of the where clause for the types that use
						// it.
						if (isAllDay==1){
							if (LOGD) Log.d(TAG,">> event all day check rejection");
							continue;
						}
					}
                    // Cancelled events are never shown, in either the in-day or the
                    // all-day path.
                    if (eventStatus==CalendarEventsDefinition.EventsColumns.STATUS_CANCELED){
                        if (LOGD) Log.d(TAG,">> event status check rejection = "+eventStatus);
                        continue;
                    }

                    /*
                     * Check if the event end time is before the day begin time
                     *
                     * If the one to check is before the beginning of the day, do not add it
                     *
                     */
                    if (end.getTime() < dateDay.getTime() ) {
                        if (LOGD) Log.d(TAG,">> event time check rejection (1) (event: evtId = "+ evtId + " / title = "+ eventTitle + ")");
                        continue;
                    }
					
					/*
					 * Reject events that begin before the day
					 * and end at or before its beginning
					 * 
					 */
					if (begin.getTime() < dateDay.getTime() && (end.getTime() <= dateDay.getTime())){
						// Check (1) already dropped rows ending before the day, so this only adds
						// rows that began earlier and end exactly at the day's start, e.g. 23:00
						// to 00:00 of the previous night.
						if (LOGD) Log.d(TAG,">> event time check rejection (2) (event: evtId = "+ evtId + " / title = "+ eventTitle + ")");
						continue;						
					}
					
					if (LOGD) Log.d(TAG,">> event OK : evtId = "+ evtId + " / title = "+ eventTitle);
					
					if (LOGD) Log.d(TAG,"event : id = "+ evtId + " / begin = " + begin +" / end = "+ end + " / startDay = "+startDay + " / endDay = " + endDay);
					
					/*
					 * Add the event to the list
					 * 
					 */

                    CalendarEventForADay evt = new CalendarEventForADay(evtId,
                            0,
                            eventTitle,
                            eventLocation,
                            eventDescription,
                            begin,
                            end,
                            begin,
                            end,
                            isAllDay==1 ? true:false,
                            color,
                            calType);

                    // Both date pairs of the event above are filled from the same begin and end,
                    // unlike getAllDaysEvents whose first pair is shifted. With readOccurence, a
                    // CalendarEventDetails is built for each accepted row and its occurrence is
                    // copied only when non-negative.
                    if (readOccurence){
                       CalendarEventDetails ced = new CalendarEventDetails(ctx,evtId);
                       if (ced.getOccurence()>=0) evt.setOccurence(ced.getOccurence());
                       if (LOGD) Log.d(TAG,"getEventRrule = " +ced.getEventRrule() + " / getOccurence = "+ ced.getOccurence());
                    }

                    // Multi-day is decided by the provider's day numbers: startDay 100 and endDay
                    // 101 mark it multi-day even if it lasts one hour across midnight.
                    evt.setMultiDay(startDay!=endDay);
					evt.setEventInFirstAndLastDay(dateDay, begin, end);
					
					// An event is kept when the option is off, when isCurrentDayFirstDay reports
					// the first day, or when dateDay is today; with the option on, a continuing
					// event on a later non-current day is dropped.
					if (calendarsShowMultiDaysOnlyOnFirstDay && ((evt.isCurrentDayFirstDay()) || currentDay)){
						calEvtsForDay.getEventsList().add(evt);
					}else{
						if (!calendarsShowMultiDaysOnlyOnFirstDay){
							calEvtsForDay.getEventsList().add(evt);
						}
					}

				}
				
			}else{
                if (LOGD) Log.d(TAG,"-- returned events NULL");
            }
		} catch (Exception e) {
			// Any failure adds a single red all-day error entry to this calendar type's result,
			// after the events already added to the list in this call.
			e.printStackTrace();
			CalendarEventForADay evt = new CalendarEventForADay(  0, 
				  							0, 
				  							ctx.getString(R.string.widget_android_database_error), 
				  							"", 
				  							"", 
				  							dateDay, 
				  							dateDay, 
				  							dateDay, 
				  							dateDay, 
				  							true, 
				  							Color.RED,
                                            calType);
			calEvtsForDay.getEventsList().add(evt);
		}finally{
		 	// Closing in finally releases the cursor on normal return and after the error entry
		 	// has been added.
		 	if (cursorEventsForDay != null) cursorEventsForDay.close();
		}
		
		return calEvtsForDay;
	}
	
	
	
	/**
	 * Reads all-day events for dateDay. Because they are stored as UTC day boundaries, the query
	 * window is shifted from local to UTC, rows are checked against both the shifted window and
	 * the day numbers, and each kept event gets local begin and end for display plus its raw UTC
	 * times.
	 */
	private static CalendarEventsListForADay getAllDaysEvents(Context ctx,
                                                              CalType calType,
                                                              boolean currentDay,
                                                              Integer[] activeCalendars,
                                                              Date dateDay,
                                                              boolean calendarsShowMultiDaysOnlyOnFirstDay,
                                                              boolean readOccurence){

		CalendarEventsListForADay calEvtsForDay = new CalendarEventsListForADay();
		
		/*
		 * All-day events are stored in UTC: shift the day start by the timezone offset
		 * 
		 */
		Date dateDayRezoned = new Date(dateDay.getTime() - (dateDay.getTimezoneOffset()*DateUtils.MINUTE_IN_MILLIS));
		
		// Date.getTimezoneOffset is minutes with the sign reversed: UTC+1 gives -60, so
		// subtracting it adds one hour. Local midnight in UTC+1 (23:00 UTC the day before) becomes
		// 00:00 UTC of the same date, and the window runs to 23:59:59.999 UTC.
		long startDateInMillis = dateDayRezoned.getTime();
		long endDateInMillis   = dateDayRezoned.getTime() + (DateUtils.DAY_IN_MILLIS) - 1;
		
		if (LOGD) Log.d(TAG,">>> ALL_DAY events for dateDay = "+ dateDayRezoned + " / from = " + startDateInMillis + " / to = "+ endDateInMillis);
		
		/*
		 * Get the URI
		 * 
		 */
        Uri calUri = CalendarEventsDefinition.getCalendarUri(ctx, calType, activeCalendars);

		ContentResolver contentResolver = ctx.getContentResolver();
		
		Cursor cursorEventsForDay = null;
		Uri uriStr = Uri.parse(calUri + "/" + startDateInMillis + "/" + endDateInMillis );
		String calendarQueryWhere = "";
		
		/*
		 * Handle active calendars
		 * 
		 */
		if (activeCalendars.length >0){
			for(int calId:activeCalendars){
				if (calendarQueryWhere.equals("")){
					calendarQueryWhere += "(calendar_id="+calId+")";
				}else{
					calendarQueryWhere += " OR " +"(calendar_id="+calId+")";
				}
			}
		}

        /*
         * Handle all-day restrictions
         *
         */
        if (!calType.equals(CalType.TOUCHDOWN_EXCHANGE)){
            if (!calendarQueryWhere.equals("")) calendarQueryWhere = "(" + calendarQueryWhere + ") AND ";
            // Same grouping as in getInDayEvents, here keeping only allDay=1 rows.
            calendarQueryWhere += "(allDay=1)";
            if (LOGD) Log.d(TAG,"calendarQueryWhere = "+calendarQueryWhere);
        }

        try {

			cursorEventsForDay = contentResolver.query(uriStr, 
					CalendarEventsDefinition.getAllDayEventsProj(calType), 
					calendarQueryWhere, 
					null, 
					null);
			
			if (cursorEventsForDay != null){
				if (LOGD) Log.d(TAG,"-- returned events count = "+ cursorEventsForDay.getCount());

				int     col_evtId ;
				int     col_begin ;
				int     col_end ;
				int     col_startDay;
				int     col_endDay;
				int     col_eventTitle;
				int     col_eventLocation;
				int     col_eventDescription;
				int     col_isAllDay;
				int     col_eventStatus;
				int     col_color;

				col_evtId				= cursorEventsForDay.getColumnIndex("event_id"); 
				col_begin				= cursorEventsForDay.getColumnIndex("begin");
				col_end					= cursorEventsForDay.getColumnIndex("end");
				col_startDay			= cursorEventsForDay.getColumnIndex("startDay"); 
				col_endDay				= cursorEventsForDay.getColumnIndex("endDay");
				col_eventTitle			= cursorEventsForDay.getColumnIndex("title");
				col_eventLocation		= cursorEventsForDay.getColumnIndex("eventLocation");
				col_eventDescription	= cursorEventsForDay.getColumnIndex("description");
				col_isAllDay			= cursorEventsForDay.getColumnIndex("allDay");
				col_eventStatus			= cursorEventsForDay.getColumnIndex("eventStatus");
				col_color = cursorEventsForDay.getColumnIndex("color");
                /*
                 * Fall back to the SDK 14 color column name
                 * 
                 */

                if (col_color==-1){
                	// No timezone column is read in this path; the shift uses the device zone's
                	// offset.
                	col_color =  cursorEventsForDay.getColumnIndex(CalendarEventsDefinitionSdkLvl14.getInstance().getColorColumnName());            	
                } 
				
				while ((cursorEventsForDay != null) && cursorEventsForDay.moveToNext()){

					/*
					 * Make the job
					 * 
					 */
					long evtId = cursorEventsForDay.getLong(col_evtId);
					
					Date begin = new Date(cursorEventsForDay.getLong(col_begin));
					Date end   = new Date(cursorEventsForDay.getLong(col_end));
					long startDay = cursorEventsForDay.getInt(col_startDay);
					long endDay   = cursorEventsForDay.getInt(col_endDay);

					String eventTitle         = cursorEventsForDay.getString(col_eventTitle);
					String eventLocation      = cursorEventsForDay.getString(col_eventLocation);
					String eventDescription   = cursorEventsForDay.getString(col_eventDescription);

					int isAllDay        = cursorEventsForDay.getInt(col_isAllDay);
					int eventStatus     = cursorEventsForDay.getInt(col_eventStatus);
					int color = cursorEventsForDay.getInt(col_color);


					if (LOGD) Log.d(TAG,"event to check : evtId = "+ evtId + " / title = "+ eventTitle);
					
					/*
					 * Reject not all-day events
					 * 
					 */
					if (isAllDay==0){
						if (LOGD) Log.d(TAG,">> all day rejection");
						continue;
					}
					
					/*
					 * Reject cancelled events
					 * 
					 */
					if (eventStatus== CalendarEventsDefinition.EventsColumns.STATUS_CANCELED){
						if (LOGD) Log.d(TAG,">> event status rejection = "+eventStatus);
						continue;
					}

					/*
					 * Check if the event end time is before the day begin time
					 * 
					 * If the one to check is before the beginning of the day, do not add it
					 * 
					 */
					if (end.getTime() < dateDay.getTime() ) {
						// This uses the unshifted local dateDay; the later range test uses the
						// shifted startDateInMillis.
						if (LOGD) Log.d(TAG,">> event border time rejection! (event: evtId = "+ evtId + " / title = "+ eventTitle + " / duration = "+ ((end.getTime()-begin.getTime())/DateUtils.HOUR_IN_MILLIS) + " hours )");
						continue;						
					}
					
					/*
					 * Check if the event is handled in the current day
					 * 
					 */
					long curDay = UtilsJulianDay.getFromDate(dateDay);
					
					/*
					 * Handle all-day time range restrictions
					 * 
					 */
					if (!calType.equals(CalType.TOUCHDOWN_EXCHANGE) && (!((startDay <= curDay) && (endDay >= curDay)))){
						// curDay is dateDay's Julian day from UtilsJulianDay; a row with startDay
						// 10 and endDay 12 passes only for curDay 10 to 12. TOUCHDOWN_EXCHANGE
						// rows skip this test.
						if (LOGD) Log.d(TAG,">> event with invalid days! (event: evtId = "+ evtId + " / title = "+ eventTitle + " / startDay = "+ startDay + " / endDay = "+ endDay + " / currentDay = " + curDay + ")" );	
						continue;
					}

					// Keeps rows ending after the shifted window start, plus zero-length rows
					// placed exactly at it. An all-day event from 00:00 UTC to the next 00:00 UTC
					// has end == startDateInMillis on the following day with begin != end, so it
					// is not shown that day.
					if ((end.getTime() > startDateInMillis) || ((end.getTime() == startDateInMillis) && begin.equals(end))){

						if (LOGD) Log.d(TAG,">> event OK : evtId = "+ evtId + " / title = "+ eventTitle);						

						if (LOGD) Log.d(TAG,"startDay = " + startDay+" / endDay = " + endDay + " / currentDay = " + curDay + " / begin = "+begin.getTime() + " / end = "+end.getTime());
						/*
						 * Add the event to the list if the time range fit current day...
						 * 
						 */
						 
						/*
						 * Convert the UTC all-day times back to local time
						 * 
						 */
						Date endRezoned   = new Date(end.getTime()   + (end.getTimezoneOffset()*DateUtils.MINUTE_IN_MILLIS));
						// Adds each date's own offset, undoing the earlier shift: in UTC+1 an end
						// of 00:00 UTC becomes 23:00 UTC, which is local midnight. Using each
						// date's own offset follows DST changes between begin and end.
						Date beginRezoned = new Date(begin.getTime() + (begin.getTimezoneOffset()*DateUtils.MINUTE_IN_MILLIS));
						if (LOGD) Log.d(TAG,">> beginRezoned = "+beginRezoned + " / endRezoned = "+endRezoned);
					
						// The first date pair is the local display time, the second the raw UTC
						// times from the row.
						CalendarEventForADay evt = new CalendarEventForADay(evtId,
                                0,
                                eventTitle,
                                eventLocation,
                                eventDescription,
                                beginRezoned,
                                endRezoned,
                                begin,
                                end,
                                isAllDay==1 ? true:false,
                                color,
                                calType);

                        if (readOccurence){
                            CalendarEventDetails ced = new CalendarEventDetails(ctx,evtId);
                            if (ced.getOccurence()>=0) evt.setOccurence(ced.getOccurence());
                            if (LOGD) Log.d(TAG,"getEventRrule = " +ced.getEventRrule());
                            if (LOGD) Log.d(TAG,"getOccurence = "+ ced.getOccurence());
                        }

						evt.setMultiDay(startDay!=endDay);
						// Passes the shifted day with raw begin and end so all three are in the
						// same UTC frame.
						evt.setEventInFirstAndLastDay(dateDayRezoned, begin, end);

						// Same keep rule as getInDayEvents: option off, first day, or today.
						if (calendarsShowMultiDaysOnlyOnFirstDay && ((evt.isCurrentDayFirstDay()) || currentDay)){
							calEvtsForDay.getEventsList().add(evt);
							if (LOGD) Log.d(TAG,">> event added (case 1)");
						}else{
							if (!calendarsShowMultiDaysOnlyOnFirstDay){
								calEvtsForDay.getEventsList().add(evt);
								if (LOGD) Log.d(TAG,">> event added (case 2)");
							}else{
								if (LOGD) Log.d(TAG,">> event not added");
							}
						}
					}else{
						// Reached when the row ends before the shifted window start.
						if (LOGD) Log.d(TAG,">> event time check rejection");						
					}
				}
			}else{
                if (LOGD) Log.d(TAG,"-- returned events NULL");
            }
		} catch (Exception e) {
			e.printStackTrace();
			// Same red all-day error entry as getInDayEvents, appended after any events already
			// accepted.
			CalendarEventForADay evt = new CalendarEventForADay(  0, 
				  							0, 
				  							ctx.getString(R.string.widget_android_database_error), 
				  							"", 
				  							"", 
				  							dateDay, 
				  							dateDay, 
				  							dateDay, 
				  							dateDay, 
				  							true, 
				  							Color.RED,
                                            calType);
			calEvtsForDay.getEventsList().add(evt);
		}finally{
		 	// The finally block closes the cursor on both the normal and the error path.
		 	if (cursorEventsForDay != null) cursorEventsForDay.close();
		}
		
		return calEvtsForDay;
	}
}
