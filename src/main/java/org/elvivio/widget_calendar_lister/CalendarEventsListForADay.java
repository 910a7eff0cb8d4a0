package org.elvivio.widget_calendar_lister;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * This class is in charge of holding a list of CalendarEventForADay object linked to one day.
 * It provides operation to sort, remove duplicates, remove pasted events and remove future events.
 * 
 */
public class CalendarEventsListForADay {

  private static final boolean LOGD = true;
  private static final String TAG = "CalendarEventsListForADay";
  /**
   * Returned directly by getEventsList, so changes made by callers and by the remove methods act
   * on the same list.
   */
  ArrayList<CalendarEventForADay> eventsList = new ArrayList<CalendarEventForADay>(); 
  
  
  /**
   * Get the events list for this day
   */
  public ArrayList<CalendarEventForADay> getEventsList(){
    return eventsList;
  }

  /**
   * Sort all events from this day
   */
  public void sort(){
    // Order comes from CalendarEventForADay's compareTo.
    Collections.sort(eventsList);
  }

  /**
   * Remove duplicate events that can happen when adding a whole month view.
   */
  public void removeDuplicates(){
    // Keeps the first of each group of equal events and drops the later ones. The contains check
    // stops an index from being queued twice, which would remove an unrelated element. Cost is
    // quadratic in the list size.
    try{
      ArrayList<Integer> toRemove = new ArrayList<Integer>();
      for(int i=0; i<eventsList.size(); i++){
        for(int j=i+1; j<eventsList.size(); j++){
          if(eventsList.get(i).equals(eventsList.get(j)) && !toRemove.contains(j)){
            toRemove.add(j);
          }
        }
      }      
      // indexes must be ascending so that removing from the end keeps the others valid
      Collections.sort(toRemove);
      
      for(int i= toRemove.size() - 1; i >= 0; i--){
        int location = toRemove.get(i);
        // location is a primitive int, so this is remove(int index). Removing a boxed Integer
        // would call remove(Object) and delete nothing.
        eventsList.remove(location);   
      }
    }catch (Exception e) {
      // On any exception the list stays as it was at the failure point. Nothing is thrown to the
      // caller.
      if (LOGD) Log.d(TAG, "not able to remove duplicated events ...");
      e.printStackTrace();
      return;
    }
  
  }

  
  /**
   * Remove all pasted events and keep only the ones not ended yet. 
   */
  public void removePastEvents(){
    // A single time snapshot, so every event is compared against the same instant.
    long currentTimeDateInMillis = System.currentTimeMillis();
    try{
      ArrayList<Integer> toRemove = new ArrayList<Integer>();
      for(int i=0; i<eventsList.size(); i++){
        // The comparison is strict, so an event ending exactly now is kept. Indexes are collected
        // in ascending order, so no sort is needed before removing from the end.
        if(eventsList.get(i).getCurrentEventEndDate().getTime() < currentTimeDateInMillis){
          toRemove.add(i);
        }
      }      
      
      for(int i= toRemove.size() - 1; i >= 0; i--){
        int location = toRemove.get(i);
        eventsList.remove(location);   
      }
    }catch (Exception e) {
      if (LOGD) Log.d(TAG, "not able to remove pasted events ...");
      e.printStackTrace();
      return;
    }
    
  }
  
  
  /**
   * Remove all Events of this day that are not ended yet, keeping only pasted events. 
   */
  public void removeNextEvents(){
    long currentTimeDateInMillis = System.currentTimeMillis();
    try{
      ArrayList<Integer> toRemove = new ArrayList<Integer>();
      for(int i=0; i<eventsList.size(); i++){
        // Also strict, so an event ending exactly now survives both this method and
        // removePastEvents.
        if(eventsList.get(i).currentEventEndDate.getTime() > currentTimeDateInMillis){
          toRemove.add(i);
        }
      }      
      
      for(int i= toRemove.size() - 1; i >= 0; i--){
        int location = toRemove.get(i);
        eventsList.remove(location);   
      }
    }catch (Exception e) {
      if (LOGD) Log.d(TAG, "not able to remove next events ...");
      e.printStackTrace();
      return;
    }
  }
  

}
