/*
 * Loads the timing and recurrence columns of one calendar event by its id from the calendar
 * content provider and exposes them through getters. The constructor does all the querying and
 * copies each value into a field. getOccurence then works out a yearly occurrence count from the
 * stored start time and the current year.
 */
package org.elvivio.widget_calendar_lister;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarEventDetails
{
	private static final String TAG = "CalendarEventDetails";

	private long begin;
	private int allDay;
	private String eventRrule;
	private long end;
	private String eventRdate;
	private String eventTimezone;
	private String eventDuration;
	private String eventExrule;
	private String eventExdate;


	public CalendarEventDetails(Context ctx, long id)
	{
		Uri CALENDAR_URI = CalendarEventsDefinition.getGoogleCalendarEventsUri();
		// Appends the event id to the events URI so that the query targets a single row; for
		// example, id 42 gives the events URI followed by /42.
		Uri uriStr = CALENDAR_URI.buildUpon().appendEncodedPath(Long.toString(id)).build();

		Cursor cursorEventsForDay = ctx.getContentResolver().query(uriStr, null, null, null, null);

		// If the cursor is null or empty, every field keeps its default of 0 or null; if several
		// rows came back, the values of the last row would win.
		while (cursorEventsForDay != null && cursorEventsForDay.moveToNext()) 
		{
			begin = cursorEventsForDay.getLong(cursorEventsForDay.getColumnIndex("dtstart"));	
			end = cursorEventsForDay.getLong(cursorEventsForDay.getColumnIndex("dtend"));	
			allDay = cursorEventsForDay.getInt(cursorEventsForDay.getColumnIndex("allDay"));	
			eventRrule = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("rrule"));	
			eventRdate = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("rdate"));
			eventTimezone = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("eventTimezone"));
			eventDuration = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("duration"));
			eventExrule = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("exrule"));
			eventExdate = cursorEventsForDay.getString(cursorEventsForDay.getColumnIndex("exdate"));
		}

		if (cursorEventsForDay != null)
		{
			cursorEventsForDay.close();	
		}

	}

	public String getEventExdate()
	{
		return eventExdate;
	}

	public String getEventExrule()
	{
		return eventExrule;
	}

	public String getEventDuration()
	{
		return eventDuration;
	}

	public String getEventTimezone()
	{
		return eventTimezone;
	}

	public String getEventRdate()
	{
		return eventRdate;
	}

	public String getEventRrule()
	{
		return eventRrule;
	}

	public int getAllDay()
	{
		return allDay;
	}

	public long getEnd()
	{
		return end;
	}

	public long getBegin()
	{
		return begin;
	}

	/**
	 * Returns -1 unless the rrule contains "YEARLY" and rdate, exdate and exrule are all null; in
	 * that case it returns the current year minus the start year, so a start ten years before the
	 * current year gives 10.
	 */
	public int getOccurence()
	{
		int occurence = -1;
		if (this.eventRrule != null && this.eventRrule.contains("YEARLY"))
		{
			if (this.eventRdate == null && this.eventExdate == null && this.eventExrule == null)
			{
				 // Both calendars use the default time zone, so the year boundary follows the
				 // device's zone rather than the event's stored timezone.
				 GregorianCalendar gw = new GregorianCalendar() ;
			     gw.setTime(new Date(this.begin));
			     int evtYear = gw.get(GregorianCalendar.YEAR);
			     
			     Calendar gcCur = GregorianCalendar.getInstance();
			     gcCur.setTimeInMillis(System.currentTimeMillis());
			     int curYear = gcCur.get(GregorianCalendar.YEAR);
				occurence = curYear - evtYear;
			}
			else
			{
				Log.d(TAG, "getOccurence - eventRdate/eventExdate/eventExrule not null");
			}
			
		}
		
		return occurence;
	}


}
