/*
 * Builds Android Intents to create, view or edit calendar events. The create intent carries only
 * the requested time range. The view/edit intent queries the event row by id and replaces the
 * caller's begin and end extras with the stored values, adding the all-day, time-zone and
 * recurrence extras from the same row.
 */
package org.elvivio.widget_calendar_lister;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

public class CalendarEventIntents
{
	
	private static String TAG = "CalendarEventIntents";

	
	/**
	 * Uses ACTION_EDIT with the event MIME type and no data URI, so the calendar editor opens a
	 * new event prefilled with the given millisecond range.
	 */
	public static Intent getAndroidEventCreateIntent(long startTime, long endTime )
	{
		Intent oIntent = new Intent(Intent.ACTION_EDIT);
	    oIntent.setType("vnd.android.cursor.item/event");
	    oIntent.putExtra("beginTime", startTime);
	    oIntent.putExtra("endTime", endTime);
	    
	    
	   
	    Log.d(TAG, "beginTime = " + new Date(startTime) + " / endTime = " + new Date(endTime));
	    
	    return oIntent;
	}
	
	public static Intent getAndroidEventEditOrViewIntent(Context ctx, boolean isEdition, long id, long startTime, long endTime, boolean fixFullDayEventsTimezone)
	{
		Uri CALENDAR_URI = CalendarEventsDefinition.getGoogleCalendarEventsUri();
		// The same single-event URI that CalendarEventDetails builds: the events URI with the id
		// appended.
		Uri uriStr = CALENDAR_URI.buildUpon().appendEncodedPath(Long.toString(id)).build();

		Cursor cursorEventsForDay = ctx.getContentResolver().query(uriStr, null, null, null, null);
		
		Intent oIntent = new Intent();
		if (isEdition)
		{
			oIntent.setAction(Intent.ACTION_EDIT);	
		}
		else
		{
			oIntent.setAction(Intent.ACTION_VIEW);	
		}
		oIntent.setType("vnd.android.cursor.item/event");
		oIntent.setData(uriStr);
		
		// Provisional extras taken from the caller's times; if the query returns a row, the loop
		// below overwrites them.
		oIntent.putExtra(CalendarEventsDefinition.GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_BEGIN_TIME, startTime);
		oIntent.putExtra(CalendarEventsDefinition.GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_END_TIME, endTime);
		
		while (cursorEventsForDay != null && cursorEventsForDay.moveToNext()) 
		{
			long begin = cursorEventsForDay.getLong(cursorEventsForDay.getColumnIndex("dtstart"));	
			long end = cursorEventsForDay.getLong(cursorEventsForDay.getColumnIndex("dtend"));	
			int allDay = cursorEventsForDay.getInt(cursorEventsForDay.getColumnIndex("allDay"));	
			String eventRrule = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("rrule"));	
			String eventRdate = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("rdate"));
			String eventTimezone = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("eventTimezone"));
			String eventDuration = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("duration"));
			String eventExrule = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("exrule"));
			String eventExdate = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("exdate"));
			
			// When the fix is on and the event is all-day, begin and end come from the caller's
			// times shifted by the current zone offset instead of from the stored columns; an
			// offset of -120 minutes subtracts 7,200,000 ms.
			if (fixFullDayEventsTimezone && allDay == 1)
			{
				int tzOffsetInMin = (new Date(System.currentTimeMillis()).getTimezoneOffset());
				Date endRezoned = new Date(endTime +(tzOffsetInMin * DateUtils.MINUTE_IN_MILLIS));
				Date beginRezoned = new Date(startTime +(tzOffsetInMin * DateUtils.MINUTE_IN_MILLIS));
				Log.d(TAG, "begin = " + new Date(startTime) + " / beginRezoned = " + beginRezoned + " / tzOffsetInMin = " + tzOffsetInMin);

				begin = beginRezoned.getTime();
				end = endRezoned.getTime();
			}
			
			oIntent.putExtra(CalendarEventsDefinition.GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_BEGIN_TIME, begin);
			// When the end is 0 or less, the end extra is set to begin, which gives a zero-length
			// range.
			if (end > 0)
			{
				oIntent.putExtra(CalendarEventsDefinition.GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_END_TIME, end);
			}
			else
			{
				oIntent.putExtra(CalendarEventsDefinition.GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_END_TIME, begin);
			}
			// The time-zone, duration and recurrence columns are passed on unchanged, null values
			// included.
			oIntent.putExtra("allDay", allDay == 1);
			oIntent.putExtra("eventTimezone", eventTimezone);
			oIntent.putExtra("duration", eventDuration);
			oIntent.putExtra("rrule", eventRrule);
			oIntent.putExtra("rdate", eventRdate);
			oIntent.putExtra("exrule", eventExrule);
			oIntent.putExtra("exdate", eventExdate);
			
			Log.d(TAG, "beginTime = " + new Date(begin) + " / endTime = " + new Date(end));
		}

		// Closed once the values are copied; the returned intent holds only the extras, not the
		// cursor.
		if (cursorEventsForDay != null)
		{
			cursorEventsForDay.close();
		}
	    
	    return oIntent;
	}
}
