/*
 * Static helpers for a widget: fitting text into a set number of lines of a pixel width,
 * formatting times, dates and week numbers, looking up another package's launch class, label,
 * launcher activity and icon through PackageManager, and measuring line height. cutText and
 * getTextHeigh each build their own Paint from a text size and a Typeface style, so nothing is
 * shared between calls. getDateString uses upperFirstChar for localized names and
 * getWeekNumberString when asked.
 */
package org.elvivio.widget_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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

public class Utils {

	private static final String TAG = "Utils";
	private static final boolean LOGD = false;
	

	/**
	 * Measures each char with a Paint built from the size and style and takes as many as fit under
	 * piViewWidth. On every line but the last it backs up to a space so that a word is not split.
	 * The rest is trimmed and prefixed with four spaces, so continuation lines are indented and
	 * the indent counts toward their width. Lines are joined with newlines until piNbMaxLines is
	 * reached or the text runs out.
	 */
	public static String cutText(String poText,
			int piNbMaxLines, 
			int piTextSizePerPixel,
			int piTypeFaceToModify, 
			int piViewWidth, 
			boolean pbAddSuspPoints) {

		String lTabString = "    ";

		String lTextToWrite = "";
		String lTextToCut = poText;

		int lCharForThisLine;

		/* *
		 * compute how many chars in a line
		 * and continue on other lines if needed 
		 * */
		int iLine = 0;

		Paint lPaint = new Paint();
		lPaint.setSubpixelText(true);
		lPaint.setTextSize(piTextSizePerPixel);
		Typeface lTypeFace = Typeface.create(Typeface.DEFAULT, piTypeFaceToModify);
		lPaint.setTypeface(lTypeFace);

		do {


			iLine++;
			lCharForThisLine = 0;

			float[] mMeasuredTextWidth = new float[lTextToCut.length()];

			lPaint.getTextWidths(lTextToCut, mMeasuredTextWidth);

			float lMeasuredWidth = 0;

			for (float lF : mMeasuredTextWidth) {
				// This is a strict comparison, so for example widths 10, 10, 10 with piViewWidth
				// 30 fit only two chars.
				if (lMeasuredWidth + lF < piViewWidth) {
					lMeasuredWidth += lF;
					lCharForThisLine++;
				} else {
					break;
				}
			}

			String lTextForThisLineRaw = lTextToCut.subSequence(0,
					lCharForThisLine).toString();


			// Don't split words (only for lines that are not the last one) 
			if (iLine < piNbMaxLines && lTextForThisLineRaw.trim().contains(" ") && lTextForThisLineRaw.length() < lTextToCut.length()) {

				// check if the next char is a space
				if (lTextToCut.charAt(lCharForThisLine) != ' ') {

					// remove the last chars until we find a space
					while (lTextToCut.charAt(lCharForThisLine - 1) != ' ') {
						// The trim().contains(" ") test guarantees a space past any leading
						// indent, so this walk stops there, the line ends on a whole word, and the
						// next line starts at that word.
						lCharForThisLine--;
					}
				}
			}

			// fill the text line
			String lTextForThisLine = lTextToCut.subSequence(0, lCharForThisLine).toString();

			// remove this line from the total text 
			lTextToCut = lTextToCut.subSequence(lCharForThisLine, lTextToCut.length()).toString().trim();

			// indent the continuation lines
			if (lTextToCut.length() > 0) {
				// Skipped when nothing remains, so the loop condition sees an empty string and
				// stops.
				lTextToCut = lTabString + lTextToCut;
			}

			if (!lTextToWrite.equals("")) {
				lTextToWrite += "\n";
			}

			lTextToWrite += lTextForThisLine;

			if (iLine == piNbMaxLines && pbAddSuspPoints == true && lTextToCut.length() > 0) {
				lTextToWrite += "...";
			}



		} while (iLine < piNbMaxLines && lTextToCut.length() > 0);

		return lTextToWrite;

	}






	/**
	 * When the pattern has an "a" (AM/PM) field, a lowercase "am" or "pm" in the result is
	 * shortened to "a" or "p", as "9:30 pm" becomes "9:30 p". Uppercase markers are left
	 * unchanged.
	 */
	static public CharSequence getTimeString (String piCalendarsTimeFormat, Date piDateDay) {
		
		CharSequence lTimeString = DateFormat.format(piCalendarsTimeFormat, piDateDay);
		
		// shorten the am/pm marker
		if (piCalendarsTimeFormat.toString().contains("a")) {
			if (lTimeString.toString().contains("am")) {
				lTimeString = lTimeString.toString().replace("am", "a");
			}
			else
				if (lTimeString.toString().contains("pm")) {
					lTimeString = lTimeString.toString().replace("pm", "p");
				}
		}
		
		return lTimeString;
		
	}
	
	
	
	
	/**
	 * A null pattern gives an empty string. Otherwise each % token is replaced with a part of
	 * piDateDay in local time.
	 */
	static public CharSequence getDateString (String piCalendarsDateFormat, Date piDateDay, boolean pbCalendarsShowWeekNumberInTitleBar) {
		
		 
		String lDateString = "";

		if (piCalendarsDateFormat != null) {

		
			Time lTm = new Time();
			lTm.set(piDateDay.getTime());
			
			// Time.weekDay starts at 0 for Sunday, while DateUtils expects Calendar constants that
			// start at 1.
			String lSWeekdayKShort = DateUtils.getDayOfWeekString(lTm.weekDay + 1, DateUtils.LENGTH_MEDIUM);
			lSWeekdayKShort = upperFirstChar(lSWeekdayKShort);
				
			String lSWeekdayKLong = DateUtils.getDayOfWeekString(lTm.weekDay + 1, DateUtils.LENGTH_LONG);
			lSWeekdayKLong = upperFirstChar(lSWeekdayKLong);
			
			// Time.month and Calendar month constants both start at 0, so no offset is needed
			// here; %m below adds 1 for display.
			String lSMonthMedium = DateUtils.getMonthString(lTm.month, DateUtils.LENGTH_MEDIUM);
			lSMonthMedium = upperFirstChar(lSMonthMedium);
			
			String lSMonthLong = DateUtils.getMonthString(lTm.month, DateUtils.LENGTH_LONG);
			lSMonthLong = upperFirstChar(lSMonthLong);
			
			String lSYear = Integer.toString(lTm.year);

			String lI2dMonthFixSize = "";
			
			// Zero-pads the day, so day 5 gives "05".
			if (lTm.monthDay < 10) {
				lI2dMonthFixSize = "0" + Integer.toString(lTm.monthDay);
			}
			else {
				lI2dMonthFixSize = Integer.toString(lTm.monthDay);
			}

			// Strips periods that some locales put in short weekday names.
			lSWeekdayKShort = lSWeekdayKShort.replace(".", "");
			
			// Longer tokens are replaced before their prefixes: %dd before %d, %EEEE before %EEE,
			// %MMMM before %MMM. Otherwise "%dd" on the 5th would become "5d".
			lDateString = piCalendarsDateFormat.replace("%%", "%");
			lDateString = lDateString.replace("%dd", lI2dMonthFixSize);
			lDateString = lDateString.replace("%d", Integer.toString(lTm.monthDay));
			lDateString = lDateString.replace("%EEEE", lSWeekdayKLong);
			lDateString = lDateString.replace("%EEE", lSWeekdayKShort);
			lDateString = lDateString.replace("%MMMM", lSMonthLong);
			lDateString = lDateString.replace("%MMM", lSMonthMedium);
			lDateString = lDateString.replace("%yyyy", lSYear);
			// Example: "%dd/%m/%yyyy" with monthDay 5 and month index 2 gives "05/3/" followed by
			// the year.
			lDateString = lDateString.replace("%m", Integer.toString(lTm.month + 1));

			if (pbCalendarsShowWeekNumberInTitleBar) {
				lDateString = lDateString + " (" + getWeekNumberString (piDateDay) + ")";
			}

		}
		
		return lDateString;

	}
	
	
	
	
	
	
	static public CharSequence getWeekNumberString (Date piDateDay) {

			
		Time lTm = new Time();
		lTm.set(piDateDay.getTime());
		
		CharSequence lWeekNumberToDisplay = Integer.toString(lTm.getWeekNumber());
				
		return lWeekNumberToDisplay;
		
	}

	
	
	
	
	
	
	
	/**
	 * A single char is uppercased whole, and an empty string comes back empty.
	 */
	static public String upperFirstChar(String poText) {
		if (poText.length() > 1) {
			poText = poText.substring(0, 1).toUpperCase() + poText.substring(1,poText.length());
		}
		else {
			poText = poText.toUpperCase();
		}

		return poText;
	}
	
	
	
	



	/**
	 * Returns null when the package has no launch intent or the lookup throws.
	 */
	static public String getExternalAppClassName(Context ctx, String piPackage) {

		Intent lStartIntent;

		String lClassName = null;

		try {
			lStartIntent = ctx.getPackageManager().getLaunchIntentForPackage(piPackage);
			if (lStartIntent != null) {
				lClassName = lStartIntent.getComponent().getClassName();
			}
		} catch (Exception e) {

		}

		return lClassName;

	}

	
	
	
	
	/**
	 * Returns null when the package is not installed or the lookup throws.
	 */
	static public String getExternalAppName (Context ctx, String piPackage) {
		String lAppName = null;

		ApplicationInfo lApplicationInformation;
		try {
			PackageManager lPm = ctx.getPackageManager();
			lApplicationInformation = lPm.getApplicationInfo(piPackage,PackageManager.GET_META_DATA);
			if (lApplicationInformation != null) {
				lAppName = lApplicationInformation.loadLabel(lPm).toString(); 
			}
		} catch (Exception e) {
			/*Nop*/
		}

		return lAppName;
	}

	
	
	
	
	

	/**
	 * Look in the launcher activities and return the (last) one that belongs to the given package.
	 */
	static public String getExternalApplicationFirstActivity(Context ctx, String pcPackage) {
		
		String lCActivityName = null;
		
		final PackageManager pm = ctx.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Returns null when no launcher activity belongs to the package.
		final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

		for (int i = 0; i < pkgAppsList.size(); i++) {
			if (pkgAppsList.get(i).activityInfo.packageName.equals(pcPackage)) {
				lCActivityName = pkgAppsList.get(i).activityInfo.name;
			}

		}
		
		return lCActivityName;

	}



	
	/**
	 * Returns null when the package is not installed.
	 */
	static public Drawable getApplicationIcon(Context ctx, String piPackage) {

		Drawable lDApplicationIcon;

		try {
			lDApplicationIcon = ctx.getPackageManager().getApplicationIcon(piPackage);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			lDApplicationIcon = null;
		}

		return lDApplicationIcon;
	}
	
	
	
	

	
	
	
	
	
	/**
	 * To try to have pixel perfect text height
	 */
	public static int getTextHeigh (float piTextSize, int piTypeFaceToModify, float pfFactor) {
		
		Paint lPText = new Paint();
		
		lPText.setSubpixelText(true);
		lPText.setTextSize(piTextSize);
		
		Typeface lTypeFace = Typeface.create(Typeface.DEFAULT, piTypeFaceToModify);
		
		lPText.setTypeface(lTypeFace);
		
		Paint.FontMetrics lFontMetrics = lPText.getFontMetrics(); 
		
		// Ascent is negative, so for example ascent -11.2 and descent 2.9 with factor 1 give 14.1,
		// which rounds to 14.
		int lIFinalHeight = Math.round((lFontMetrics.descent - lFontMetrics.ascent) * pfFactor);
		
		return lIFinalHeight;

	}

	
	
	

}
