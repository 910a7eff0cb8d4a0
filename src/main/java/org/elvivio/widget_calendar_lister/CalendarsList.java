package org.elvivio.widget_calendar_lister;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.elvivio.widget_utils.UtilsDroidCalendar;
import org.elvivio.widget_utils.UtilsLGCalendar;
import org.elvivio.widget_utils.UtilsTouchdownCalendar;

/**
 * Contains the list of the available calendars and their selection state
 *
 */
public class CalendarsList {

	private static final boolean LOGD = false;
	private static final String TAG = "CalendarsList";
	
    /**
     * split() takes a regular expression, so the pipe must be escaped; CALENDAR_SEPARATOR is the
     * literal form used when writing.
     */
    private static final String CALENDAR_SEPARATOR_REGEXP = "\\|";
    private static final String CALENDAR_SEPARATOR = "|";
    private static final String CALENDAR_ELEM_SEPARATOR = "!";
    
	ArrayList<CalendarRowModel> calList = new ArrayList<CalendarRowModel>();

	/**
	 * Simple constructor
	 * 
	 * @param ctx application context
	 */
	public CalendarsList(Context ctx)
	{
		// No selection is applied here, so each calendar keeps the visibility CalendarRowModel
		// gives it.
		this.initList(ctx);
	}

	/**
	 * Constructor, self initialized the list from the values of the concerned urisCalendar
	 * 
	 * @param ctx application context
	 * @param uriCurrentSelection saved selected calendars (ids and name)
	 */
	public CalendarsList(Context ctx, String uriCurrentSelection)
	{
		this.initList(ctx);

		//no saved selection : all calendars visible
		if(uriCurrentSelection == null){
			this.initListSelection();
		}
		else{
			// Only calendars found in the saved selection are set visible here; none is set
			// hidden.
			this.setSelectionFromUri(ctx, uriCurrentSelection);
		}
	}

	/**
	 * Init the selection with all the calendars set to active
	 */
	private void initListSelection()
	{
		for (CalendarRowModel ci : this.calList) {
			ci.setVisible(true);
		}
	}

	/**
	 * Retrieve from the Calendar databases the calendar list
	 * 
	 * @param ctx
	 */
	private void initList(Context ctx)
	{
		//reinit the calendars list
		calList.clear();

		// Google calendars are always queried first; the other providers are added only when
		// installed.
		Uri calUri = CalendarEventsDefinition.getGoogleCalendarMainUri();
		this.buildCalendarList(ctx,CalType.GOOGLE,calUri);

		//Moto Exchange
		if(UtilsDroidCalendar.getInstance(ctx, CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI).isInstalled()){
			this.buildCalendarList(ctx,CalType.MOTO_EXCHANGE,CalendarEventsDefinition.CONTENT_MOTO_EXCHANGE_CALENDARS_URI);
		}
		//LG Exchange
		if(UtilsLGCalendar.getInstance(ctx, CalendarEventsDefinition.CONTENT_LGE_EXCHANGE_CALENDARS_URI).isInstalled()){
			this.buildCalendarList(ctx,CalType.LG_EXCHANGE,CalendarEventsDefinition.CONTENT_LGE_EXCHANGE_CALENDARS_URI);
		}
		//TouchDown Exchange
		if(UtilsTouchdownCalendar.getInstance(ctx, CalendarEventsDefinition.CONTENT_TOUCHDOWN_EXCHANGE_CALENDARS_URI).isInstalled()){
			this.buildCalendarList(ctx,CalType.TOUCHDOWN_EXCHANGE,CalendarEventsDefinition.CONTENT_TOUCHDOWN_EXCHANGE_CALENDARS_URI);
		}
	}

	/**
	 * Get a calendar list from a calendar content provider
	 * 
	 * @param ctx Application context
	 * @param calType_p Type of the calendar
	 * @param calendarUri Uri of the calendar content provider
	 */
	private void buildCalendarList(Context ctx, CalType calType_p, Uri calendarUri)
	{
		ContentResolver contentResolver = ctx.getContentResolver();

		// all calendars list
		Cursor cursor = contentResolver.query(calendarUri, null, null, null, null);

		// kept from the previous row when the column can't be read
		int color = 0;
		String tzone = "";

		// A null cursor means the provider is missing, and no calendars are added for it.
		while (cursor != null && cursor.moveToNext())
		{
			int index = -1;
			int id  = cursor.getInt(cursor.getColumnIndex("_id"));

			index = cursor.getColumnIndex("displayName");
			if(index == -1)
				index = cursor.getColumnIndex("calendar_displayName");
			// A row with neither display name column makes getString fail, and the exception
			// leaves this method.
			String name = cursor.getString(index);

			try{				
				index = cursor.getColumnIndex("color");
				if(index == -1)
					index = cursor.getColumnIndex("calendar_color");
				color = cursor.getInt(index);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			try{				
				index = cursor.getColumnIndex("timezone");
				if(index == -1)
					index = cursor.getColumnIndex("calendar_timezone");
				tzone = cursor.getString(index);
			}
			catch(Exception e){
				Log.d(TAG,"no calendar TZ");
			}

			if(name != null)
			{
				// Names must not contain the two separators, or createUriFromSelection would write
				// an entry that setSelectionFromUri splits wrongly.
				name = name.replace(CALENDAR_SEPARATOR, " ").replace(CALENDAR_ELEM_SEPARATOR, " ");

				if(LOGD) Log.d(TAG,"ADDING CALENDAR : cal id = "+id+" / calname = "+name+" / calType = "+calType_p +" / color = #"+Integer.toHexString(color) +" / tzone="+tzone);
				calList.add(new CalendarRowModel(id,name,color,calType_p,tzone));
			}
			else{
				Log.d(TAG,"REJECTED CALENDAR : cal id = "+id+" / calname = "+name+" / calType = "+calType_p);
			}
		}

		if(cursor!=null)
			cursor.close();
	}

	/**
	 * @return the list of the calendars
	 */
	public ArrayList<CalendarRowModel> getList()
	{
		// Returns the live list, so changes to visibility made by callers are seen by this object.
		return this.calList;
	}

	/**
	 * 
	 * @param calTypeList the calendar type concerned
	 * @return the list of the active calendars
	 */
	public ArrayList<CalendarRowModel> getActiveList(CalType[] calTypeList)
	{
		ArrayList<CalendarRowModel> listActive = new ArrayList<CalendarRowModel>();

		//keep the visible calendars of the requested types (all types if null)
		for (CalendarRowModel ci : this.calList) {
			// A null type array keeps visible calendars of every type.
			if(ci.isVisible() && (calTypeList==null || (calTypeList!=null && Arrays.asList(calTypeList).contains(ci.calType))))
			{
				listActive.add(ci);
				if(LOGD) Log.d(TAG,"calendar with id "+ci.getId()+" and name "+ci.getName()+" et type "+ci.calType+" is visible");
			}
		}
		return listActive;
	}

	/**
	 * Create the URI of the calendars selection
	 * 
	 * @return the concerned URI
	 */
	public String createUriFromSelection()
	{
		String uriDcs = "";
		
		for (CalendarRowModel ci : this.calList) 
		{
			if(ci.isVisible()){
				if(!uriDcs.equals("")) uriDcs+=CALENDAR_SEPARATOR;
				// Each entry is id!name!color!type, joined by "|", for example
				// "12!Work!255!GOOGLE|3!Team!0!LG_EXCHANGE". An empty string means no calendar is
				// visible.
				uriDcs += ci.getId()+CALENDAR_ELEM_SEPARATOR+ci.getName()+CALENDAR_ELEM_SEPARATOR+ci.getColor()+CALENDAR_ELEM_SEPARATOR+ci.calType.toString();
				if(LOGD) Log.d(TAG,"calendar ajouté : "+uriDcs);
			}
		}
		
		return uriDcs;
	}

	/**
	 * Apply the current selection their new selection (in the widget configuration)
	 * 
	 * @param ctx Application context
	 * @param selection_p the new calendars selection
	 */
	public void setSelectionFromUri(Context ctx, String selection_p)
	{
		String[] userCalList = selection_p.split(CALENDAR_SEPARATOR_REGEXP);

		Log.d(TAG,"selection_p = "+selection_p+" / userCalList.length = "+userCalList.length);

		try{
			// Splitting an empty string gives one empty element, which stands for an empty
			// selection and is skipped.
			if(userCalList.length != 1 || (userCalList.length==1 && !userCalList[0].equals("")))
			{
				for (String s : userCalList) {
					String calElem[] = s.split(CALENDAR_ELEM_SEPARATOR);
					// A non-numeric id or an entry without a name throws, and the catch below
					// stops the whole restore; entries matched before the failing one stay
					// visible.
					int id = Integer.parseInt(calElem[0]);
					String name = calElem[1];
					CalType calType = CalType.GOOGLE; //default
					// Entries with only id, name and color carry no type and are read as GOOGLE.
					if(calElem.length>3){
						// An unknown type name makes valueOf throw, which also ends the restore.
						calType = CalType.valueOf(calElem[3]);
					}

					boolean touchDownCalendarInTheList = false;
					if(calType.equals(CalType.TOUCHDOWN_EXCHANGE)){						
						Log.d(TAG,"force search of TouchDown calendars");
						for (CalendarRowModel ci : this.calList) {
							if(ci.calType.equals(CalType.TOUCHDOWN_EXCHANGE)){
								Log.d(TAG,"TouchDown calendar found");
								touchDownCalendarInTheList = true;
							}
						}
						if(!touchDownCalendarInTheList){
							Log.d(TAG,"TouchDown calendar found in calList -> recreate the list");
							// Reloading clears calList, so calendars already set visible by
							// earlier entries in the loop lose that state.
							this.initList(ctx);
						}
					}
					
					for (CalendarRowModel ci : this.calList) 
					{
						boolean check=false;
						//special case : TouchDown calendars are matched on name and type only
						if(ci.calType.equals(CalType.TOUCHDOWN_EXCHANGE)){
							if(ci.getName().equals(name) && ci.calType.equals(calType)){
								check = true;
							}
						}
						else{
							// Other calendars must match id, name and type, so a renamed calendar
							// drops out of the selection.
							if(ci.getId() == id && ci.getName().equals(name) && ci.calType.equals(calType)){
								check = true;
							}	
						}
						if(check){
							ci.setVisible(true);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.d(TAG,"impossible to restore calendars selection");
			e.printStackTrace();
		}	
	}
	
	/**
	 * 
	 * @param calType_p the calendar type concerned
	 * @return the list of the active calendars IDs
	 */
	public Integer[] getActiveCalendarsIds(CalType calType_p)
	{
		ArrayList<Integer> listActive = new ArrayList<Integer>();

		for (CalendarRowModel ci : this.calList) {
			if(ci.isVisible() && ci.calType.equals(calType_p)){
				listActive.add(ci.getId());
				if(LOGD) Log.d(TAG,"calendar with id "+ci.getId()+" and name "+ci.getName()+" et type "+ci.calType+" is visible");
			}
		}
		
		// Gives an empty array when no calendar of this type is visible.
		return listActive.toArray(new Integer[0]);
	}
	
	
	/**
	 * Display & log the calendar in android log 
	 */
	public void display()
	{
		for (CalendarRowModel c : this.calList) {
			Log.d(TAG,c.toExtendedString());
		}
	}
}
