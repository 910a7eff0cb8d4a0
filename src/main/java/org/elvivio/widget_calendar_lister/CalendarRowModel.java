/*
 * Holds one calendar's id, name, color, type, time zone and visibility flag and renders it as
 * text. toString adds a bracketed type tag and upper-cases the name of a visible calendar, while
 * toExtendedString gives a one-line dump of every field.
 */
package org.elvivio.widget_calendar_lister;

/**
 * 
 * It manages the representation of a unique calendar to the user.
 *
 */
public class CalendarRowModel {
  private String name;
  private int id, color;
  private boolean isVisible;
  public CalType calType;
  private String tz;
  
  /**
   * Each check is independent; a type matching none of the four leaves the empty string, and a
   * null type throws NullPointerException.
   */
  private String typeToString(CalType ct){
    String strType = "";
    if(ct.equals(CalType.GOOGLE)){strType = "[Google]";};
    if(ct.equals(CalType.MOTO_EXCHANGE)){strType = "[Moto]";};
    if(ct.equals(CalType.TOUCHDOWN_EXCHANGE)){strType = "[TouchD]";};
    if(ct.equals(CalType.LG_EXCHANGE)){strType = "[LGEx]";};
    return strType;
  }
  
  public CalendarRowModel(int id_p, String name_p, int color_p, CalType calType_p, String timeZone_p){
    id = id_p;
    name = name_p;
    color = color_p;
    calType = calType_p;
    tz = timeZone_p;
    return;
  }
  
  public void setVisible(boolean visible_p){
    isVisible = visible_p;
  }

  /**
   * Sets only the name; id and color stay 0, calType null and isVisible false.
   */
  CalendarRowModel(String label) {
    this.name = label;
  }

  @Override
  public String toString() {
    // Example: a visible GOOGLE calendar named Work prints "[Google] WORK", a hidden one "[Google]
    // Work".
    if (name == null) {
      return "";
    }
    // uppercase name marks a visible calendar
    return (isVisible ?  typeToString(calType) + " " + name.toUpperCase() : typeToString(calType) + " " + name);
  }

  public String toExtendedString(){
    return "+ [ "+ (isVisible ? "ENABLED" : "DISABLED") +" ] calendar : " + calType + " / " + id + " / " + name + " / " + tz; 
  }
  
  
  
  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getColor() {
    return color;
  }

  public boolean isVisible() {
    return isVisible;
  }

  public CalType getCalType() {
    return calType;
  }

  public String getTz() {
    return tz;
  }

  public void setTz(String tz) {
    this.tz = tz;
  }
}
