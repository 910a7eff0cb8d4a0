package org.elvivio.widget_calendar_lister;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Wrapper and simplification of Google Calendar definition for android_sdk_version >= 14
 * 
 */
public class CalendarEventsDefinitionSdkLvl14 {
  
  /**
   * The class holds no state, so every instance returns the same values.
   */
  static CalendarEventsDefinitionSdkLvl14 instance;
  
  /**
   * Get the shared instance, created on first use.
   * @return the shared instance
   */
  public static CalendarEventsDefinitionSdkLvl14 getInstance(){
    if(instance==null)
      instance = new CalendarEventsDefinitionSdkLvl14();
    return instance;
  }
    
    /**
     * Get the main calendar uri for >= 14
     * @return the Calendar main Uri
     */
    public Uri getMainUri(){
      // Call only on API 14+, the level at which CalendarContract and these URIs exist.
      return CalendarContract.Calendars.CONTENT_URI;
    }
    
    /**
     * Get the instance uri for >= 14
     * @return  the instance uri
     */
    public Uri getInstanceUri(){
      return CalendarContract.Instances.CONTENT_URI;
    }
    
    /**
     * Get the events uri for >= 14
     * @return  the events uri
     */
    public Uri getEventsUri(){
      return CalendarContract.Events.CONTENT_URI;
    }
    /**
     * Get the reminders uri for >= 14
     * @return  the reminders uri
     */
    public Uri getRemindersUri(){
      return CalendarContract.Reminders.CONTENT_URI;
    }
    
    /**
     * Get the name of the color column name for calType = GOOGLE for SDK >= 14
     * @return  String : the name of the calendar color column name for calType = GOOGLE
     */
    public String getColorColumnName(){
      // Must match the "calendar_color" literal in the SDK 14+ Google projections of
      // CalendarEventsDefinition.
      return "calendar_color";
    }
    
    /**
     * Get the name of the calendar timezone column name for calType = GOOGLE for SDK >= 14
     * @return String : the name of the calendar timezone column name for calType = GOOGLE
     */
    public String getTimezoneColumnName(){
      // Differs from CalendarsColumns.TIMEZONE ("timezone"), which is used for SDK levels below
      // 14.
      return "calendar_timezone";
    }
}
