package org.elvivio.Utils;

/**
 * Debug class.
 * Put here debug stuff
 *
 */
public class Test
{
	/** Use fake data **/
	public static final boolean FAKE_EVENTS = false;
	
	/**
	 * Show background while rendering bullets list 
	 */
	public static final boolean SHOW_BULLETS_BACKGROUND = false;
}
