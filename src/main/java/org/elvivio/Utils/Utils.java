package org.elvivio.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Date;
import java.util.List;

public class Utils
{
	/**
	 * Debugging tag
	 */
    private static final String TAG = "Utils";
    
    /** Set to false to disable logging */
    private static final boolean LOGD = false;
    
	/**
	 * Return a cut text that fill all textView screen space, and add "..." to the end
	 * Handle \n in main text
	 * 
	 * @param text
	 * @param nbMaxLines
	 * @param textSize
	 * @param typeface
	 * @param textViewWidth
	 * @param suspPoints
	 * 
	 * @return a sized text, with "..." at the end if suspPoints is set and text was cut
	 */
	public static String cutText(String text, int nbMaxLines, int textSize, int typeface, int textViewWidth, boolean suspPoints)
	{
		// remaining text to fulfill
		String remainingText = text;
		
		// line number
		int iLine = 1;
		
		// Lines are joined with "\n" only after the first, so the result never starts with a
		// newline.
		String allText = "";
		
		// Text paint object
		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typeface));
		
		// iterate
		do
		{
			// get each letter size in specific typeface, size
			float[] widths = new float[remainingText.length()];
			// One width per char, so widths[i] lines up with remainingText index i for the fitting
			// loop below.
			mPaint.getTextWidths(remainingText, widths);	
		
			float totalWidth = 0f;
			int nbOfValidLetters = 0;
	
			// A break at index 0 is ignored by the check below, so a leading "\n" does not make an
			// empty line; at most nbOfValidLetters letters are kept either way.
			int userBreakText = remainingText.indexOf("\n");
	
			// calculate number of letters that can be placed in this line 
			for (float f : widths)
			{			
				// Strict comparison: a letter that would land exactly on textViewWidth goes to the
				// next line. If even the first letter is too wide, no letters fit and the line is
				// empty.
				if (totalWidth + f < textViewWidth)
				{
					totalWidth += f;
					nbOfValidLetters++;
				}
				else
					break;
			}
			
			// handle user break (\n)
			if (userBreakText > 0 && userBreakText < nbOfValidLetters)
				nbOfValidLetters = userBreakText;
	
			// String that will contain what will be displayed in this one line 
			String rawLineText = remainingText.subSequence(0, nbOfValidLetters).toString();
			
			// -------------------------------------------------------
			// crop the text to go back to the last space if necessary 
			// -------------------------------------------------------
			
			// line will be cropped if it is not the last line and the same word is across 2 lines
			// (a line that ends at a user break ends between words)
			if (iLine<nbMaxLines && rawLineText.contains(" ") && rawLineText.length() < remainingText.length() && remainingText.charAt(nbOfValidLetters)!=' ' && remainingText.charAt(nbOfValidLetters)!='\n')
			{
				// Only reached when rawLineText contains a space, so the scan stops at that space
				// instead of running below index 0 and cutting mid-word.
				while (remainingText.charAt(nbOfValidLetters-1)!=' ')
					nbOfValidLetters--;
			}
			
			// String that crop what will be displayed in this one line
			String lineText = remainingText.subSequence(0, nbOfValidLetters).toString();
			
			// String that will contain what lefts to be displayed at the next line
			remainingText = remainingText.subSequence(nbOfValidLetters, remainingText.length()).toString().trim();
		
			// add a tab only if we have to prepare next line 
			if ( (remainingText.length()>0) )
				remainingText = "\t"+remainingText;
	
			// add new line to other lines
			if (!allText.equals(""))
				allText += "\n";
			
			// add line to final object that will be displayed
			allText += lineText;
			
			// if we have finished all line and the last line is full we put 3 points at the end 
			if (iLine == nbMaxLines && suspPoints)
			{
				// Dots are added only when text was actually left over, so a text that fits
				// exactly in nbMaxLines lines gets no "...".
				if (remainingText.length()>0)
					allText+="...";
			}
			
			// get to next line
			iLine++;
			
		}while(iLine <= nbMaxLines && remainingText.length()>0);
		
		return allText;
	}
	
	/**
	 * Get height in pixel for a font, size, and screen density.
	 * @param textSize
	 * @param typeface
	 * @param density
	 * @return
	 */
	public static int getTextHeigh(float textSize, int typeface, float density)
	{
		// Text paint object
		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typeface));
		
		Paint.FontMetrics fm = mPaint.getFontMetrics();

		// add ascent and descent heights of our font
		int finalHeight = Math.round((fm.descent - fm.ascent)*density);

		return finalHeight;
	}
	
	/**
	 * Get ClassName of the first activity of an external application.
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getExternalApplicationFirstActivity(Context context, String packageName )
	{
        PackageManager pm = context.getPackageManager();        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        String appName = null;
		// No break: if several launcher activities match, the last one listed wins. Returns null
		// when none match.
		for( int i=0; i<appList.size(); i++ )
        {
        	if (appList.get(i).activityInfo.packageName.equals(packageName))
        	{
        		appName = appList.get(i).activityInfo.name;
        	}
        }
        
        return appName;
	}
	
	/**
	 * Get formatted time for date
	 * @param calendarsTimeFormat
	 * @param dateDay
	 * @return
	 */
	public static CharSequence getTimeString(String calendarsTimeFormat, Date dateDay)
	{
        CharSequence timeString = "";
        // A null format gives an empty string rather than an exception.
        if (calendarsTimeFormat!=null)
        {
        	timeString = DateFormat.format(calendarsTimeFormat, dateDay);
        	// Shortens the marker only when the pattern has an AM/PM field, e.g. "10:30 pm"
        	// becomes "10:30 p". Only the first of "am" or "pm" found is replaced.
        	if (calendarsTimeFormat.toString().contains("a"))
        	{
	        	if (timeString.toString().contains("am"))
	        		timeString = timeString.toString().replace("am", "a");
	        	else
	        		if (timeString.toString().contains("pm"))
	        			timeString = timeString.toString().replace("pm", "p");
        	}
        }
        
        return timeString;
	}
	
	/**
	 * Get formatted date for date
	 * @param calendarsDateFormat
	 * @param dateDay
	 * @return
	 */
	public static CharSequence getDateString(String calendarsDateFormat, Date dateDay, boolean calendarsShowWeekNumberInTitleBar)
	{
        String dayString = "";
        
        // A null format gives an empty string; dateDay is only read when the format is set.
        if (calendarsDateFormat!=null)
        {
	        Time tm = new Time();
	        tm.set(dateDay.getTime());
	        
	        // Time.weekDay is 0 for Sunday while DateUtils expects Calendar values starting at 1,
	        // hence the + 1.
	        String dayOfWeekStr = DateUtils.getDayOfWeekString(tm.weekDay + 1, DateUtils.LENGTH_MEDIUM);
	        String dayOfWeekFullStr = DateUtils.getDayOfWeekString(tm.weekDay + 1, DateUtils.LENGTH_LONG);
	        String monthStr = DateUtils.getMonthString(tm.month, DateUtils.LENGTH_MEDIUM);
	        String monthFullStr = DateUtils.getMonthString(tm.month, DateUtils.LENGTH_LONG);
	        String yearStr = Integer.toString(tm.year);
	        
	        // remove dots from shortened day name
	        dayOfWeekStr = dayOfWeekStr.replace(".", "");
	                        
	        dayString = calendarsDateFormat;
        	// Replacement order matters: longer tokens come before their prefixes ("%EEEE" before
        	// "%EEE", "%MMMM" before "%MMM"), so "%EEEE" is not half-replaced as "%EEE" plus "E".
        	dayString = dayString.replace("%d", Integer.toString(tm.monthDay));
        	dayString = dayString.replace("%EEEE", dayOfWeekFullStr);
        	dayString = dayString.replace("%EEE", dayOfWeekStr);
        	dayString = dayString.replace("%MMMM", monthFullStr);
        	dayString = dayString.replace("%MMM", monthStr);
        	dayString = dayString.replace("%yyyy", yearStr);
        	// Time.month is 0-based, so March (2) is written as "3". This runs after "%MMM" and
        	// "%MMMM" are already replaced, so it cannot break those tokens.
        	dayString = dayString.replace("%m", Integer.toString(tm.month+1));
        	
        	if (calendarsShowWeekNumberInTitleBar)
        		dayString += " ("+getWeekNumberString(dateDay)+")";
        }
              	
        return dayString;
	}
	
	/**
	 * Get a string that describe the week number for date
	 * @param dateDay
	 * @return
	 */
	public static CharSequence getWeekNumberString(Date dateDay)
	{
        Time tm = new Time();
        tm.set(dateDay.getTime());
        
		return Integer.toString(tm.getWeekNumber());
	}
	
	
	/**
	 * Return className of an external app
	 * @param packageName
	 * @return ClassName or NULL if package does not exists
	 */
	public static String getExternalAppClassName(Context context, String packageName)
	{
		String className = null;
		
		try
		{
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// Null when no launch intent exists; any exception is swallowed and also yields null.
			if (intent!=null)
				className = intent.getComponent().getClassName();
		}
		catch (Exception e)
		{		
		}
		
		return className;
	}
	
	/**
	 * Return application icon for package name
	 * @param context
	 * @param packageName
	 * @return application icon, or null
	 */
	public static Drawable getApplicationIcon(Context context, String packageName)
	{
		Drawable icon = null;
		
		try
		{
			// An unknown package is logged and null is returned.
			icon = context.getPackageManager().getApplicationIcon(packageName);
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return icon;
	}
}
