/*
 * Holds one calendar event as it is shown on one day of the list, renders it as a text line and a
 * coloured span, and orders events for sorting. The constructor copies the event data and derives
 * eventDuration from startDate and endDate. Callers then set the per-day state, namely the
 * multi-day flag, the first/last-day flags, the shown start and end, and the occurrence number,
 * before calling toString and getSpanned, because both read that state. The shown start and end
 * drive the past and in-progress checks, while startDate drives ordering.
 */
package org.elvivio.widget_calendar_lister;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.DecimalFormat;
import java.util.Date;

import org.elvivio.widget_utils.Utils;

public class CalendarEventForADay implements Comparable
{
	

	/**
	 * Provider event id; equals compares it together with the title and the shown start and end.
	 */
	public long id;
	private String title="";
	private String location="";
	private String description="";

	/**
	 * Only read and written through their getter and setter; no other logic in this class uses
	 * them.
	 */
	private long startDay;
	private long endDay;

	public Date startDate = null;
	public Date endDate = null;
	/**
	 * The part of the event shown on the current day. It starts equal to startDate/endDate and can
	 * be replaced with setCurrentEventStartEnd; the time strings, equals and the past/in-progress
	 * checks read it.
	 */
	public Date currentEventStartDate = null;
	public Date currentEventEndDate = null;
	public Date originalStartDate = null;
	public Date originalEndDate = null;
	public int color;
	public boolean isAllDay = false;
	boolean isMultiDay = false;
	/**
	 * Both default to true, so a single-day event shows its start time and end time unless a
	 * caller says otherwise.
	 */
	boolean isCurrentDayFirstDay = true;
	boolean isCurrentDayLastDay = true;
	/**
	 * Milliseconds. It starts as endDate minus startDate and can be overridden with setDuration.
	 */
	long eventDuration = 0;
	public CalType calType; 
	private boolean visible = true;
	/**
	 * -1 means no occurrence number is known; toString prints one only when it is 0 or more.
	 */
	private int occurence = -1;

	/**
	 * startDate and endDate must be non-null, because getDuration dereferences both during
	 * construction.
	 */
	public CalendarEventForADay(long eventId_p, int calId, String title_p, String location_p, String description_p, Date startDate_p ,Date endDate_p, Date originalStartDate_p, Date originalEndDate_p, boolean isAllDay_p, int color_p, CalType calType_p )
	{
		this.id = eventId_p;
		this.title = title_p;
		this.location = location_p;
		this.startDate = startDate_p;
		this.endDate = endDate_p;
		this.isAllDay = isAllDay_p;
		this.description = description_p;
		isMultiDay = false;
		this.color = color_p;
		this.currentEventStartDate = startDate_p;
		this.currentEventEndDate = endDate_p;
		this.originalStartDate = originalStartDate_p;
		this.originalEndDate = originalEndDate_p;
		this.eventDuration = getDuration();
		this.calType = calType_p;


		// Only the title gets an empty-string replacement; location and description can stay null,
		// and toString checks them separately.
		if (this.title == null)
		{
			this.title = "";
		}
	}
	
	private long getDuration()
	{
		return endDate.getTime() - startDate.getTime();
	}

	
	public void setDuration(long eventDurationInMills)
	{
		this.eventDuration = eventDurationInMills;
	}
	
	public void setMultiDay(boolean isMultiDay_p)
	{
		this.isMultiDay = isMultiDay_p;
	}

	public void setCurrentEventStartEnd(Date currentEventStart_p, Date currentEventEnd_p)
	{
		this.currentEventStartDate = currentEventStart_p;
		this.currentEventEndDate = currentEventEnd_p;
	}


	public void setCurrentDayFirstDay(boolean isCurrentDayFirstDay_p)
	{
		this.isCurrentDayFirstDay = isCurrentDayFirstDay_p;
	}

	/**
	 * Builds the display line piece by piece: continuation marker, optional date, start time, end
	 * time, duration in parentheses, a separator dash, title, location, description and occurrence
	 * number. It then trims the text and hands it to Utils.cutText to fit within nbMaxLines at
	 * textViewWidth. The flags choose which pieces appear, and the multi-day and first/last-day
	 * state choose which times are shown.
	 */
	public String toString(Context ctx, Date dateDay, String calendarsDateFormat,  String timeFormatString , boolean calendarsEventsDurationShow, boolean calendarsEventsShowLocation, boolean calendarsEventsShowDescription, boolean calendarsEventsShowEndTime, boolean calendarsEventsDurationLeftOnMultiDays,  int nbMaxLines, int textSize, int textViewWidth, int typeface, boolean forceLineBreaking, boolean showDateOnSameLine, boolean showOccurence, boolean removeOriginalCariageReturn)
	{
		String newEventStr = "";

		Date dateDayRezoned = new Date();
		if (this.isAllDay)
		{
			// getTimezoneOffset is in minutes, so an offset of -60 moves the time forward by
			// 3,600,000 ms.
			dateDayRezoned.setTime(dateDay.getTime() - (dateDay.getTimezoneOffset() * DateUtils.MINUTE_IN_MILLIS));// service local time zone
		}
		else
		{
			dateDayRezoned.setTime(dateDay.getTime());
		}

		// Days after the first day of a multi-day event begin with "> " to mark a continuation.
		if (!isCurrentDayFirstDay && isMultiDay)
		{
			newEventStr +=  "> ";	
		}
		if (showDateOnSameLine)
		{
			newEventStr +=  Utils.getDateString(calendarsDateFormat,dateDay, false) + " ";	
		}

		// The start time appears only on the event's first day; later days of a multi-day event
		// leave it out.
		if (this.isAllDay == false && isCurrentDayFirstDay)
		{
			newEventStr +=  Utils.getTimeString(timeFormatString, this.currentEventStartDate) + " ";	
		}
		// A single-day event shows "- end"; a multi-day event shows "> end" only on its last day.
		if (calendarsEventsShowEndTime && this.isAllDay == false)
		{
			if (isMultiDay)
			{
				if (isCurrentDayLastDay)
				{
					newEventStr +=  "> " + Utils.getTimeString(timeFormatString, this.currentEventEndDate) + " ";	
				}
			}
			else
			{
				newEventStr +=  "- " + Utils.getTimeString(timeFormatString, this.currentEventEndDate) + " ";	
			}
		}

		if (calendarsEventsDurationShow)
		{
			newEventStr +=  "(";	
			String durationStr;
			// In remaining-duration mode, a multi-day event shows the time from the given day to
			// endDate, so 36 hours left renders as 1.5 of the day unit.
			if (calendarsEventsDurationLeftOnMultiDays && isMultiDay)
			{
				if (isAllDay)
				{
					durationStr = durationInMillisToString(ctx,this.endDate.getTime() - dateDay.getTime());	
				}
				else
				{
					durationStr = durationInMillisToString(ctx,this.endDate.getTime() - dateDayRezoned.getTime());	
				}
				newEventStr += durationStr;	
			}
			else if (eventDuration > 0)
			{
				durationStr = durationInMillisToString(ctx,this.eventDuration);	
				newEventStr += durationStr;	
			}
			newEventStr +=  ") ";	
		}

		// Adds a dash between a non-empty prefix and the title, except when the prefix is only the
		// continuation marker, when duration display is on, or when the prefix already ends with
		// ")".
		if (newEventStr.trim().equals("") == false && newEventStr.trim().equals(">") == false && calendarsEventsDurationShow == false && newEventStr.trim().endsWith(")") == false)
		{
			newEventStr +=  "- ";		
		}

		// The replacement is assigned back to the field, so the stored title keeps the " / " form
		// on later calls; location and description below behave the same way.
		if (removeOriginalCariageReturn)
		{
			title = title.replaceAll("\n", " / ");
		}
		newEventStr += title + " ";
		if (calendarsEventsShowLocation && this.location != null)
		{
			if (removeOriginalCariageReturn)
			{
				location = location.replaceAll("\n", " / ");
			}
			if (location.trim().equals("") == false)
			{
				// With line breaking on, the location goes on its own line after "@ "; otherwise
				// it stays inline and is followed by a space.
				if (forceLineBreaking)
				{
					newEventStr += "\n@ " + location;
				}
				else
				{
					newEventStr += "@ " + location + " ";
				}
			}
		}

		if (calendarsEventsShowDescription && this.description != null)
		{
			if (removeOriginalCariageReturn)
			{
				description = description.replaceAll("\n", " / ");
			}
			if (description.trim().equals("") == false)
			{
				if (forceLineBreaking)
				{
					newEventStr += "\n" + description;
				}
				else
				{
					newEventStr += "- " + description;
				}
			}
		}

		if (showOccurence && occurence >=0)
		{
			String occurenceStr = "(#" + occurence + ")";
			if (forceLineBreaking)
			{
				newEventStr += "\n" + occurenceStr;
			}
			else
			{
				newEventStr +=  occurenceStr;
			}
		}

		newEventStr = newEventStr.trim();
		// Trimming first removes the trailing space left by the last piece before cutText measures
		// the text.
		String allText=Utils.cutText(newEventStr, nbMaxLines, textSize - 1, typeface, textViewWidth, true);

		return allText;
	}



	/**
	 * Orders events by startDate. On equal starts an all-day event sorts before a timed one, and
	 * two events of the same kind are ordered by title.
	 */
	@Override
	public int compareTo(Object obj)
	{
		// Starts at -1, so every path that sets nothing means this sorts first: an earlier start,
		// an all-day event against a timed one at the same start, or a smaller title.
		int i = -1;

		CalendarEventForADay tmp = (CalendarEventForADay)obj;

		if (this.startDate.getTime() >= tmp.startDate.getTime())
		{
			if (this.startDate.getTime() > tmp.startDate.getTime())
			{
				i = 1;
			}
			else
			{
				if (this.isAllDay == false && tmp.isAllDay)
				{
					i = 1;
				}
				else if (this.isAllDay == tmp.isAllDay)
				{
					if (this.title != null && tmp.title != null)
					{
						// The title comparison runs twice; the second test is reached only when
						// the first is not greater than 0, so it is true exactly when the titles
						// are equal.
						if (this.title.compareTo(tmp.title) > 0)
						{
							i = 1;
						}
						else if (this.title.compareTo(tmp.title) >= 0)
						{
							i = 0;
						}
					}
					else
					{
						i = 0;
					}
				}
			}
		}

		return i;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two entries match when id, title and the shown start and end all agree; the argument is
		// cast directly, so it must be a CalendarEventForADay.
		CalendarEventForADay tmp = (CalendarEventForADay)obj;
		return (this.currentEventStartDate.getTime() == tmp.currentEventStartDate.getTime() && 
				this.currentEventEndDate.getTime() == tmp.currentEventEndDate.getTime() &&
				this.title.equals(tmp.title) &&
				this.id == tmp.id
				);
	}




	/**
	 * Compares day of month, month and year through the Date accessors, which use the default time
	 * zone. A day matching the start sets the first-day flag and a day matching the end sets the
	 * last-day flag; for a one-day event both are true.
	 */
	public void setEventInFirstAndLastDay(Date currentDate_p,  Date currentEventStart_p, Date currentEventEnd_p)
	{
		if (currentDate_p.getDate() == currentEventStart_p.getDate() && 
				currentDate_p.getMonth() == currentEventStart_p.getMonth() && 
				currentDate_p.getYear() == currentEventStart_p.getYear())
		{
			this.isCurrentDayFirstDay =  true;
		}
		else
		{
			this.isCurrentDayFirstDay =  false;
		}

		if (currentDate_p.getDate() == currentEventEnd_p.getDate() && 
				currentDate_p.getMonth() == currentEventEnd_p.getMonth() && 
				currentDate_p.getYear() == currentEventEnd_p.getYear())
		{
			this.isCurrentDayLastDay = true;
		}
		else
		{
			this.isCurrentDayLastDay = false;
		}			
	}

	public int getColor() {
		return color;
	}



	/**
	 * The colour chosen is: in-progress highlight (only on the current day and only if that option
	 * is on), then the past-event colour, then the normal colour.
	 */
	public Spanned getSpanned(String string, boolean allCalUsesDetailsColor, int textColor, boolean calendarsShowEventsInProgressAsImportant, int importantColor , int textPastEventsColor , boolean showImportantTextInBold, boolean isCurrentDay) 
	{
		// With allCalUsesDetailsColor set, the event's own colour replaces textColor, but only in
		// the normal case.
		int textColor_ = textColor;
		if (allCalUsesDetailsColor)
		{
			textColor_ = this.color;
		}
		SpannableString spannedStr = new  SpannableString(string);

		// Bold is applied only in the in-progress case; every branch spans the whole string.
		if (isCurrentEvent() && isCurrentDay && calendarsShowEventsInProgressAsImportant)
		{
			if (showImportantTextInBold)
			{
				spannedStr.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			spannedStr.setSpan(new ForegroundColorSpan(importantColor), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if (isPastEvent())
		{
			spannedStr.setSpan(new ForegroundColorSpan(textPastEventsColor), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			spannedStr.setSpan(new ForegroundColorSpan(textColor_), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return (spannedStr); 
	}
	
	public boolean isPastEvent() 
	{
		boolean pastEvent = false;
		long currentTimeDateInMillis = System.currentTimeMillis();


		// Past means the shown end is strictly before now, so an event ending exactly now is not
		// past.
		if (this.currentEventEndDate.getTime() < currentTimeDateInMillis)
		{
			pastEvent =  true;
		}

		return pastEvent;
	}

	public boolean isCurrentEvent() 
	{
		boolean currentEvent = false;

		long currentTimeDateInMillis = System.currentTimeMillis();

		// Both comparisons are strict, so an event that starts or ends exactly now is not in
		// progress.
		if (this.currentEventEndDate.getTime() > currentTimeDateInMillis)
		{
			if (this.currentEventStartDate.getTime() < currentTimeDateInMillis)
			{
				currentEvent = true;
			}
		}
		
		return currentEvent;
	}


	/**
	 * Picks the largest unit that fits, days, then hours, then minutes, with at most one decimal:
	 * 5,400,000 ms gives 1.5 with the hour suffix, and 90,000 ms gives 1.5 with the minute suffix.
	 */
	private static String durationInMillisToString(Context ctx, long eventDurationInMills) 
	{
		DecimalFormat dec = new DecimalFormat("###.#");
		String durationStr;
		if (eventDurationInMills >= DateUtils.DAY_IN_MILLIS)
		{
			// The float cast keeps the fraction; plain long division would turn 1.5 into 1.
			durationStr = dec.format((float)eventDurationInMills / DateUtils.DAY_IN_MILLIS) + ""+ctx.getString(R.string.cal_day_abrev);
		}
		else if (eventDurationInMills >= DateUtils.HOUR_IN_MILLIS)
		{
			durationStr = dec.format((float)eventDurationInMills / DateUtils.HOUR_IN_MILLIS) + ""+ctx.getString(R.string.cal_hour_abrev);
		}
		else
		{
			durationStr = dec.format((float)eventDurationInMills / DateUtils.MINUTE_IN_MILLIS )+ ""+ctx.getString(R.string.cal_min_abrev);
		}
		return durationStr;
	}

	public void setCurrentDayLastDay(boolean isCurrentDayLastDay_p) 
	{
		this.isCurrentDayLastDay = isCurrentDayLastDay_p;
	}

	public long getStartDay() {
		return startDay;
	}

	public void setStartDay(long startDay) {
		this.startDay = startDay;
	}

	public long getEndDay() {
		return endDay;
	}

	public void setEndDay(long endDay) {
		this.endDay = endDay;
	}	

	public boolean isFullDay()
	{
		return this.isAllDay;
	}

	public void setCurrentEventEndDate(Date currentEventEndDate) {
		this.currentEventEndDate = currentEventEndDate;
	}

	public Date getCurrentEventEndDate() {
		return currentEventEndDate;
	}

	public long getEventDuration() {
		return eventDuration;
	}

	public Date getCurrentEventStartDate() {
		return currentEventStartDate;
	}

	public void setVisible(boolean b) {
		this.visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCurrentDayFirstDay() {
		return isCurrentDayFirstDay;
	}

	public Date getStartDate() {
		return startDate;
	}

	public int getOccurence()
	{
		return occurence;
	}
	
	/**
	 * toString prints the value as "(#n)" when showOccurence is set and n is 0 or more.
	 */
	public void setOccurence(int occurence)
	{
		 this.occurence = occurence;
	}

}
