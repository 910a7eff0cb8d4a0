/*
 * Maps calendar sources to the content-provider URIs and column lists used to read calendars,
 * events, instances and reminders. Each getGoogleCalendar*Uri method asks UtilsSdkVersion for the
 * API level. It picks a legacy URI below 8 and another legacy authority from 8 to 13. From 14 on
 * it delegates to CalendarEventsDefinitionSdkLvl14, which returns CalendarContract URIs.
 * getCalendarUri turns a CalType into the URI to query, and the two projection builders change
 * only the color column name. The nested column types hold the names, sort orders and integer
 * codes these queries share.
 */
package org.elvivio.widget_calendar_lister;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.elvivio.widget_utils.UtilsSdkVersion;

public class CalendarEventsDefinition {

  // beware to modify the URI path of the google calendar by regarding the SDK version

  public static String GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_BEGIN_TIME = "beginTime";
  public static String GOOGLE_CALENDAR_INTENT_EXTRA_EVENT_END_TIME = "endTime";
  
  // ------------------------------------------------------------------
  // Main uri path to get the list of installed calendars on the device
  // ------------------------------------------------------------------
  private static final Uri CONTENT_GOOGLE_CALENDARS_API_LVL_1_TO_7_URI = Uri.parse("content://calendar/calendars");
  /**
   * Calendar list URI for API levels 8 to 13, served under the com.android.calendar authority
   * instead of the plain calendar authority used below level 8.
   */
  private static final Uri CONTENT_GOOGLE_CALENDARS_API_LVL_8_TO_13_URI = Uri.parse("content://com.android.calendar/calendars");
  
  public static final Uri CONTENT_MOTO_EXCHANGE_CALENDARS_URI = Uri.parse("content://calendarEx/calendars");
  /**
   * Calendar list queried by getCalendarUri for CalType.TOUCHDOWN_EXCHANGE to find the URL of the
   * selected calendar; it is also that method's result when no row matches.
   */
  public static final Uri CONTENT_TOUCHDOWN_EXCHANGE_CALENDARS_URI = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/calendars");
  public static final Uri CONTENT_LGE_EXCHANGE_CALENDARS_URI = Uri.parse("content://com.lge.calendar/calendars");

  /**
   * Gets the proper Google Calendar main Uri according to SDK version.
   * @return the Google Calendar main Uri
   */
  public static Uri getGoogleCalendarMainUri(){
    Uri calUri;
    // A device reporting level 7 takes this branch, 10 takes the next one, and 14 or higher gets
    // the CalendarContract-based URI. The events, instances and reminders getters repeat the same
    // three-way split, so a change to the limits must be made in all four.
    if (UtilsSdkVersion.getInstance().getVersion() < 8) {
      calUri = CONTENT_GOOGLE_CALENDARS_API_LVL_1_TO_7_URI;
    }else if (UtilsSdkVersion.getInstance().getVersion() < 14) {
      calUri = CONTENT_GOOGLE_CALENDARS_API_LVL_8_TO_13_URI;
    }else{
      // CalendarContract was added in API level 14, so the SdkLvl14 wrapper is only called once
      // the level is at least 14.
      calUri = CalendarEventsDefinitionSdkLvl14.getInstance().getMainUri();
    }
    return calUri;
  }
  
  // ------------------------------------------------------------------
  // Events uri path to get the list of events on the device
  // ------------------------------------------------------------------

  /**
   * Gets the proper Google Calendar Events Uri according to SDK version.
   * @return the Google Calendar Events Uri
   */
  public static Uri getGoogleCalendarEventsUri(){
    Uri calUri;
    if ( UtilsSdkVersion.getInstance().getVersion() < 8 ){
      calUri = EventsColumns.CONTENT_GOOGLE_API_LVL_1_TO_7_URI;
    }else if ( UtilsSdkVersion.getInstance().getVersion() < 14){
      calUri = EventsColumns.CONTENT_GOOGLE_API_LVL_8_TO_13_URI;
    }else{
      calUri = CalendarEventsDefinitionSdkLvl14.getInstance().getEventsUri();
    }
    return calUri;
  }

  // ------------------------------------------------------------------
  // Instances uri path to get the list of instances on the device
  // ------------------------------------------------------------------

  /**
   * Gets the proper Google Calendar Instances Uri according to SDK version.
   * @return the Google Calendar Instances Uri
   */
  public static Uri getGoogleCalendarInstanceUri(){
    Uri calUri;
    if ( UtilsSdkVersion.getInstance().getVersion() < 8 ){
      // Instance rows list each occurrence of a recurring event separately; getCalendarUri uses
      // this getter for CalType.GOOGLE.
      calUri = InstancesColumns.CONTENT_GOOGLE_API_LVL_1_TO_7_URI;
    }else if ( UtilsSdkVersion.getInstance().getVersion() < 14){
      calUri = InstancesColumns.CONTENT_GOOGLE_API_LVL_8_TO_13_URI;
    }else{
      calUri = CalendarEventsDefinitionSdkLvl14.getInstance().getInstanceUri();
    }
    return calUri;
  }
  
  // ------------------------------------------------------------------
  // Reminders uri path to get the list of reminders on the device
  // ------------------------------------------------------------------

  /**
   * Gets the proper Google Calendar Reminders Uri according to SDK version.
   * @return the Google Calendar Reminders Uri
   */
  public static Uri getGoogleCalendarRemindersUri(){
    Uri calUri;
    if ( UtilsSdkVersion.getInstance().getVersion() < 8 ){
      calUri = RemindersColumns.CONTENT_GOOGLE_API_LVL_1_TO_7_URI;
    }else if ( UtilsSdkVersion.getInstance().getVersion() < 14){
      calUri = RemindersColumns.CONTENT_GOOGLE_API_LVL_8_TO_13_URI;
    }else{
      calUri = CalendarEventsDefinitionSdkLvl14.getInstance().getRemindersUri();
    }
    return calUri;
  }

  /**
   * Gets the same day Events projection depending of calType and SDK version.
   * (As the colorColumnName on SDK >= v14 is not the same)
   */
  public static String[] getInDayEventsProj(CalType calType_p){
    // Only CalType.GOOGLE on level 14 or higher gets the "calendar_color" name, the same string
    // CalendarEventsDefinitionSdkLvl14.getColorColumnName returns. Below level 14 the &&
    // short-circuits, so a null calType_p is never touched; from 14 up it throws
    // NullPointerException.
    String[] projection = null;
    // for sdk API lvl >= 14
    if(UtilsSdkVersion.getInstance().getVersion() >= 14 && calType_p.equals(CalType.GOOGLE)){
      // Twelve columns; the two arrays match position by position and differ only at index 10, the
      // color column, so a column index is the same whichever array is returned.
      projection = new String[] {
          InstancesColumns.EVENT_ID,
          EventsColumns.DESCRIPTION,
          EventsColumns.EVENT_LOCATION, 
          EventsColumns.TITLE, 
          EventsColumns.CALENDAR_ID, 
          InstancesColumns.BEGIN, 
          InstancesColumns.END, 
          InstancesColumns.START_DAY, 
          InstancesColumns.END_DAY, 
          EventsColumns.ALL_DAY, 
          "calendar_color",
          EventsColumns.STATUS } ;

    // for sdk < 14
    }else{
      // Also taken on level 14 and higher when the type is not GOOGLE, for example
      // CalType.MOTO_EXCHANGE on level 15, which then asks for CalendarsColumns.COLOR ("color").
      projection = new String[] {
          InstancesColumns.EVENT_ID,
          EventsColumns.DESCRIPTION,
          EventsColumns.EVENT_LOCATION, 
          EventsColumns.TITLE, 
          EventsColumns.CALENDAR_ID, 
          InstancesColumns.BEGIN, 
          InstancesColumns.END, 
          InstancesColumns.START_DAY, 
          InstancesColumns.END_DAY, 
          EventsColumns.ALL_DAY, 
          CalendarsColumns.COLOR,
          EventsColumns.STATUS } ;
    }
    return projection;

  }

  /**
   * Gets the all day events projection depending of calType and SDK version
   * (As the colorColumnName on SDK >= v14 is not the same)
   */
  public static String[] getAllDayEventsProj(CalType calType_p){
    // Eighteen columns, including recurrence fields (RRULE, RDATE, DURATION) and the literal
    // "originalAllDay" column; as in getInDayEventsProj only the color column differs, here at
    // index 9.
    String[] projection = null;
    // for sdk API lvl >= 14
    if(UtilsSdkVersion.getInstance().getVersion() >= 14 && calType_p.equals(CalType.GOOGLE)){
      projection = new String[] {InstancesColumns.EVENT_ID,
          InstancesColumns.END_DAY,
          EventsColumns.DESCRIPTION,
          EventsColumns.STATUS,
          EventsColumns.EVENT_LOCATION, 
          InstancesColumns.START_DAY, 
          EventsColumns.RRULE,
          EventsColumns.ALL_DAY,
          EventsColumns.RDATE,
          "calendar_color", 
          EventsColumns.DTEND, 
          EventsColumns.TITLE, 
          EventsColumns.CALENDAR_ID, 
          "originalAllDay",
          InstancesColumns.BEGIN,
          EventsColumns.DTSTART,
          EventsColumns.DURATION,
          InstancesColumns.END
      } ;   

    // for sdk < 14
    }else{
      projection = new String[] {InstancesColumns.EVENT_ID,
          InstancesColumns.END_DAY,
          EventsColumns.DESCRIPTION,
          EventsColumns.STATUS,
          EventsColumns.EVENT_LOCATION, 
          InstancesColumns.START_DAY, 
          EventsColumns.RRULE,
          EventsColumns.ALL_DAY,
          EventsColumns.RDATE,
          CalendarsColumns.COLOR, 
          EventsColumns.DTEND, 
          EventsColumns.TITLE, 
          EventsColumns.CALENDAR_ID, 
          "originalAllDay",
          InstancesColumns.BEGIN,
          EventsColumns.DTSTART,
          EventsColumns.DURATION,
          InstancesColumns.END
     } ;              
    }
    return projection;
  }

  /**
   * Gets the calendar Uri depending of the calType given
   * @param ctx : the application Context
   * @param calType_p : the calendar type
   * @param activeCalendars :  the list of enabled calendars
   * @return the calType Uri
   */
  public static Uri getCalendarUri(Context ctx, CalType calType_p, Integer[] activeCalendars){
    // Stays null when calType_p matches none of the four types; a null calType_p throws
    // NullPointerException at the first equals.
    Uri calUri = null;

    // The two vendor types and GOOGLE map straight to instance URIs, while TOUCHDOWN_EXCHANGE
    // needs a query to find its URI.
    if(calType_p.equals(CalType.MOTO_EXCHANGE)){
      calUri = InstancesColumns.CONTENT_MOTO_EXCHANGE_URI;
    }else if(calType_p.equals(CalType.LG_EXCHANGE)){
      calUri = InstancesColumns.CONTENT_LGE_EXCHANGE_URI;
    }else if(calType_p.equals(CalType.GOOGLE)){
      calUri = CalendarEventsDefinition.getGoogleCalendarInstanceUri();
    }else if(calType_p.equals(CalType.TOUCHDOWN_EXCHANGE)){
      // Starts as the calendar list URI, which is both the table queried below and the value
      // returned if no row matches.
      calUri = CONTENT_TOUCHDOWN_EXCHANGE_CALENDARS_URI;
      ContentResolver contentResolver = ctx.getContentResolver();
      Cursor curs = contentResolver.query(calUri, null, null, null, null);
      // A null or empty cursor skips the loop, so calUri stays the calendar list URI.
      if(curs!=null && curs.moveToFirst()){ // avoid NPE...
        do {
          int CalendarID = curs.getInt(curs.getColumnIndex("_id"));
          // Only activeCalendars[0] is compared, unboxed to int, so once any row exists the array
          // must hold at least one non-null element. Example: with activeCalendars {3}, the row
          // whose _id is 3 supplies the URI; if several rows matched, the last would win.
          if(CalendarID == activeCalendars[0]){
            // The row's "url" column string becomes the URI returned to the caller.
            calUri = Uri.parse(curs.getString(curs.getColumnIndex("url")));            
          }
        } while (curs.moveToNext());
      }
      if (curs != null) curs.close();
    }
    return calUri;
  }
  
  /**
   * Calendars column definition
   */
  public interface CalendarsColumns {

    /**
     * Access levels rise in steps of 100 from NO_ACCESS (0) to ROOT_ACCESS (800).
     */
    public static final int    NO_ACCESS = 0;
    public static final int    FREEBUSY_ACCESS = 100;
    public static final int    READ_ACCESS = 200;
    public static final int    RESPOND_ACCESS = 300;
    public static final int    OVERRIDE_ACCESS = 400;
    public static final int    CONTRIBUTOR_ACCESS = 500;
    public static final int    EDITOR_ACCESS = 600;
    public static final int    OWNER_ACCESS = 700;
    public static final int    ROOT_ACCESS = 800;

    public static final String SELECTED      = "selected";

    public static final String ACCESS_LEVEL  = "access_level";

    /**
     * Color column name used by both projection builders, except for CalType.GOOGLE on level 14
     * and up.
     */
    public static final String COLOR         = "color";

    public static final String TIMEZONE      = "timezone";
    public static final String SYNC_EVENTS   = "sync_events";

  }
  
  /**
   * Events column definition
   */
  public interface EventsColumns {

    public static final Uri    CONTENT_GOOGLE_API_LVL_1_TO_7_URI  = Uri.parse("content://calendar/events");
    public static final Uri    CONTENT_GOOGLE_API_LVL_8_TO_13_URI = Uri.parse("content://com.android.calendar/events");
    public static final Uri    CONTENT_MOTO_EXCHANGE_URI    = Uri.parse("content://calendarEx/events");
    public static final Uri    CONTENT_TOUCHDOWN_EXCHANGE_URI    = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents");
    public static final Uri    CONTENT_LGE_EXCHANGE_URI     = Uri.parse("content://com.lge.calendar/events");


    public static final String _ID           = "_id";
    public static final String _SYNC_ID      = "_sync_id";

    public static final String DESCRIPTION   = "description";

    public static final String EVENT_LOCATION = "eventLocation";

    /**
     * Column name eventStatus, holding one of the three codes below; it sits at index 11 of the
     * in-day projection and index 3 of the all-day one.
     */
    public static final String STATUS         = "eventStatus";
    public static final int    STATUS_TENTATIVE = 0;
    public static final int    STATUS_CONFIRMED = 1;
    public static final int    STATUS_CANCELED  = 2;

    public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";

    public static final String COMMENTS_URI   = "commentsUri";

    public static final String TITLE          = "title";

    public static final String CALENDAR_ID    = "calendar_id";

    public static final String ORIGINAL_EVENT = "originalEvent";
    public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";

    public static final String EVENT_TIMEZONE = "eventTimezone";

    public static final String DTSTART        = "dtstart";
    public static final String DTEND          = "dtend";
    public static final String DURATION       = "duration";

    public static final String ALL_DAY        = "allDay";

    public static final String VISIBILITY     = "visibility";
    public static final int    VISIBILITY_DEFAULT = 0;
    public static final int    VISIBILITY_CONFIDENTIAL = 1;
    public static final int    VISIBILITY_PRIVATE = 2;
    public static final int    VISIBILITY_PUBLIC  = 3;

    public static final String TRANSPARENCY   = "transparency";
    public static final int    TRANSPARENCY_OPAQUE = 0;
    public static final int    TRANSPARENCY_TRANSPARENT = 1;

    public static final String HAS_ALARM      = "hasAlarm";

    public static final String HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";

    public static final String RRULE          = "rrule";
    public static final String RDATE          = "rdate";
    public static final String EXRULE         = "exrule";
    public static final String EXDATE         = "exdate";
    public static final String LAST_DATE      = "lastDate";

    public static final String HTML_URI       = "htmlUri";
  }


  /**
   * Instances column definition.
   */
  public static final class InstancesColumns {

    /**
     * Instance URIs per source, each ending in instances/when; getCalendarUri and
     * getGoogleCalendarInstanceUri pick among them.
     */
    public static final Uri CONTENT_GOOGLE_API_LVL_1_TO_7_URI =
      Uri.parse("content://calendar/instances/when");
    public static final Uri CONTENT_GOOGLE_API_LVL_8_TO_13_URI =
      Uri.parse("content://com.android.calendar/instances/when");
    public static final Uri    CONTENT_MOTO_EXCHANGE_URI    = Uri.parse("content://calendarEx/instances/when");
    /**
     * Same string as EventsColumns.CONTENT_TOUCHDOWN_EXCHANGE_URI; getCalendarUri does not return
     * it, and finds the TOUCHDOWN_EXCHANGE URI through a calendar lookup instead.
     */
    public static final Uri    CONTENT_TOUCHDOWN_EXCHANGE_URI    = Uri.parse("content://com.nitrodesk.dataproviders.TouchDownExt/allevents");
    public static final Uri    CONTENT_LGE_EXCHANGE_URI     = Uri.parse("content://com.lge.calendar/instances/when");

    public static final String DEFAULT_SORT_ORDER = "begin ASC";
    /**
     * Example: two instances starting at 09:00 and ending at 10:00 and 11:00 list the 11:00 one
     * first; equal begin and end fall back to title order.
     */
    public static final String SORT_CALENDAR_VIEW = "begin ASC, end DESC, title ASC";

    public static final String EVENT_ID = "event_id";

    public static final String BEGIN = "begin";

    public static final String END = "end";

    /**
     * END_DAY and START_DAY appear in both projections.
     */
    public static final String END_DAY = "endDay";

    public static final String END_MINUTE = "endMinute";

    public static final String START_DAY = "startDay";

    public static final String START_MINUTE = "startMinute";
  }

  
  /**
   * Reminders columns definition
   */
  public interface RemindersColumns {

    public static final Uri    CONTENT_GOOGLE_API_LVL_1_TO_7_URI  = Uri.parse("content://calendar/reminders");
    public static final Uri    CONTENT_GOOGLE_API_LVL_8_TO_13_URI = Uri.parse("content://com.android.calendar/reminders");
    public static final Uri    CONTENT_MOTO_EXCHANGE_URI    = Uri.parse("content://calendarEx/reminders");
    public static final Uri    CONTENT_LGE_EXCHANGE_URI     = Uri.parse("content://com.lge.calendar/reminders");

    public static final String EVENT_ID      = "event_id";

    public static final String METHOD        = "method";

    public static final String MINUTES       = "minutes";

    public static final int    METHOD_DEFAULT = 0;
    public static final int    METHOD_ALERT   = 1;
    public static final int    METHOD_EMAIL   = 2;
    public static final int    METHOD_SMS     = 3;

    public static final int    MINUTES_DEFAULT = -1;
  }

  /**
   * Intent action and extra key strings paired with CalType.TOUCHDOWN_EXCHANGE events, alongside
   * the beginTime and endTime keys at the top of the class.
   */
  public static String TOUCHDOWN_EXCHANGE_INTENT_ACTION_VIEW               = "windroid.SHOW_EVENT";
  public static String TOUCHDOWN_EXCHANGE_INTENT_ACTION_EDIT               = "windroid.EDIT_EVENT";
  public static String TOUCHDOWN_EXCHANGE_INTENT_EXTRA_EVENT_ID            = "windroid.extra.ITEM_ID";
  public static String TOUCHDOWN_EXCHANGE_INTENT_EXTRA_EVENT_BEGIN_TIME    = "windroid.extra.START_TIME";
  public static String TOUCHDOWN_EXCHANGE_INTENT_EXTRA_EVENT_END_TIME      = "windroid.extra.END_TIME";
  public static String TOUCHDOWN_EXCHANGE_INTENT_REFRESH_CALENDAR          = "com.nitrodesk.UPDATE_EXTERNAL_CALENDAR";
}
