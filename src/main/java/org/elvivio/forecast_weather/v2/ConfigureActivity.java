/*
 * Lets the user configure one home-screen widget and stores that configuration as a row in the
 * widget content provider. onCreate finds the widget id, either from the standard extra (a new
 * widget) or from the last segment of the data URI (a reconfiguration). On reconfiguration it
 * loads the stored row into the fields, then copies those fields into the spinners and checkboxes.
 * Spinner listeners and onClick write user changes back into the same fields, and GeocoderTask
 * resolves a location off the UI thread into mLat, mLon and the city fields. A NaN latitude or
 * longitude blocks both save buttons; saveConfiguration turns the fields into ContentValues,
 * inserts or updates the row, and returns the widget id with RESULT_OK.
 */
package org.elvivio.forecast_weather.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.elvivio.widget_utils.UtilsApplicationChecker;
import org.elvivio.widget_utils.UtilsStockCalendar;

/**
 * The configuration screen of the widgets.
 */
public class ConfigureActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
 
	/**
	 * Log tag shared by every Log call in this class and its inner classes.
	 */
	public static final String TAG = "ConfigureActivity";
	
	/**
	 * Bundle key for the latitude; onSaveInstanceState writes it and onCreate reads it back when
	 * the activity is recreated.
	 */
	public static final String LAT = "lat";
	/**
	 * Bundle key for the longitude, saved and restored together with LAT.
	 */
	public static final String LON = "lon";
	
	// Columns projection
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
    	"update_freq",
		"update_location",
		"skin",
		"lang",
		"encoding",
		
		"temp_unit",
  
		"title",
		"lat",
		"lon",
		
		"provider",
		
		"day_time_start",
		"day_time_end",
		"main_icon_widget_type",
		
		"hide_location",
		"hide_current_temp",
		"hide_day",
		"hide_forecast_temp",
		"hide_condition",
		
		"background",
		"main_text_color",
		"calendars_selection",
		"calendars_color",
		"calendars_event_24h_format",
		"calendars_event_duration_show",
		"safe_update_mode",
		"calendars_repeat_multiday_events",
		"calendars_calendar_app_to_launch",
		
		"admin_name",
		"country_code",
		"postal_code",
		
		"web_details"
	};
	
	/**
	 * Positions in PROJECTION_APPWIDGETS; each index must equal the column's place in that array,
	 * e.g. "lat" is its eighth entry and so has index 7. Adding or removing a projection column
	 * shifts every later index.
	 */
	private static final int COL_UPDATE_FREQ 					= 0;
	private static final int COL_UPDATE_LOCATION				= 1;
	private static final int COL_SKIN 							= 2;
	private static final int COL_LANG 							= 3;
	private static final int COL_ENCODING						= 4;
	private static final int COL_TEMP_UNIT 						= 5;
	private static final int COL_TITLE 							= 6;
	private static final int COL_LAT 							= 7;
	private static final int COL_LON 							= 8;  
	private static final int COL_PROVIDER 						= 9;  
	private static final int COL_DAY_TIME_START					= 10;
	private static final int COL_DAY_TIME_END					= 11;
	private static final int COL_MAIN_ICON_WIDGET_TYPE			= 12;
	
	/**
	 * Hide flags, read with getShort; a stored 1 checks the matching checkbox, and any other value
	 * leaves it unchecked.
	 */
	private static final int COL_HIDE_LOCATION					= 13;
	private static final int COL_HIDE_CURRENT_TEMP				= 14;
	private static final int COL_HIDE_DAY						= 15;
	private static final int COL_HIDE_FORECAST_TEMP				= 16;
	private static final int COL_HIDE_CONDITION					= 17;
	private static final int COL_BACKGROUND						= 18;
	private static final int COL_MAIN_TEXT_COLOR				= 19;
	/**
	 * Calendar options, read as ints or strings and mapped onto the calendar checkboxes and the
	 * calendar-app spinner.
	 */
	private static final int COL_CALENDARS_SELECTION			= 20;
	private static final int COL_CALENDARS_COLOR				= 21;	
	private static final int COL_CALENDARS_EVENT_24H_FORMAT		= 22;	 	
	private static final int COL_CALENDARS_EVENT_DURATION		= 23;
	private static final int COL_SAFE_UPDATE_MODE				= 24;	   	
	private static final int COL_CALENDARS_REPEAT_MULTIDAY_EVENTS = 25;
	private static final int COL_CALENDARS_CALENDAR_APP_TO_LAUNCH = 26;
	/**
	 * City details from the geocoder; saveConfiguration writes them back under the same column
	 * names.
	 */
	private static final int COL_CITY_ADMIN_NAME				= 27;	   	
	private static final int COL_CITY_COUNTRY_CODE				= 28;	     
	private static final int COL_CITY_POSTAL_CODE				= 29;
	private static final int COL_WEB_DETAILS					= 30;   	
	
	// elements
	private Spinner spinnerLanguage;
	/**
	 * Every spinner shows a display array, and the raw array with the same index supplies the
	 * value that is stored; getRawValueForSpinnerSelection turns a position into that raw value.
	 */
	private Spinner spinnerTempUnit;
	private Spinner spinnerEncoding;
	private Spinner spinnerUpdateFreq;
	private Spinner spinnerProvider;
	private Spinner spinnerDayStart;
	private Spinner spinnerDayEnd;
	private Spinner spinnerMainIcon;
	private Spinner spinnerTextColor;
	private Spinner spinnerCalApp;
	private Spinner spinnerWebDetails;
	
	
	/**
	 * City name shown to the user and saved as "title"; setActionEnabled disables it while
	 * geocoding runs.
	 */
	private EditText mEdTitle;
	/**
	 * Free-text language, editable only when the language spinner's raw value is "-";
	 * saveConfiguration reads the language from this field, not from the spinner.
	 */
	private EditText mEdLang;
	/**
	 * Free-text encoding, enabled under the same "-" rule as mEdLang and read by saveConfiguration
	 * in the same way.
	 */
	private EditText mEdEncoding;

	/**
	 * Warning that stays visible unless the network location provider is enabled; a click on it
	 * opens the system location settings.
	 */
	private TextView mWarningGeoLocation;
	private TextView mProviderHelp;
	/**
	 * Opens a map at mLat/mLon; it is disabled while geocoding and after a failed lookup.
	 */
	private Button mBtnMap;
	private Button mBtnSaveAndExit;
	private Button mBtnSaveAndSkin;

	/**
	 * Each checkbox is wired to onClick, which copies its checked state into the matching field as
	 * 1 or 0.
	 */
	private CheckBox mChbxHideLocation;
	private CheckBox mChbxHideCurrentTemp;
	private CheckBox mChbxHideDay;
	private CheckBox mChbxHideForecastTemp;
	private CheckBox mChbxHideCondition;
	private CheckBox mChbxShowCalendarEventsDuration;
	private CheckBox mChbxEnableCalendarEventsColor;
	private CheckBox mChbxEnableCalendarEvents24hFormat;
	private CheckBox mChbxEnableCalendarRepeatMultidayEvents;
	private CheckBox mChbxSafeUpdate;
	/**
	 * Checkbox for the backup-database option; saveConfiguration also mirrors the row into the
	 * backup URI while this option is on.
	 */
	private CheckBox mChbxHtcHeroBug;
	/**
	 * Reflects and toggles whether the InfoActivity component is disabled in the package manager.
	 */
	private CheckBox mChbxHideLauncherIcon;

	/**
	 * Default language; onCreate replaces it with the device locale's language, and then with the
	 * stored value on reconfiguration.
	 */
	private String mlang = "en";
	/**
	 * Replaced in onCreate by the first entry of R.array.provider before any stored value is read.
	 */
	private String mProvider = "google";
	private String mEncoding = "ISO-8859-1";
	/**
	 * Kept as a float, so onCreate matches it against updateFreqRaw through Float.toString; for
	 * example, 3 becomes "3.0".
	 */
	private float mUpdateFreq = 3;
	/**
	 * NaN means no location has been resolved; the save buttons refuse to save while either
	 * coordinate is NaN.
	 */
	private double mLat = Double.NaN;
	private double mLon = Double.NaN;
	
	/**
	 * Set to 1 only by the "current and refreshed" radio button; the other location choices set it
	 * to 0.
	 */
	private Integer mUpdateLocation = 0;
	/**
	 * Cleared in onCreate for the free version, so that version saves an empty skin.
	 */
	private String mSkinName = "";
	private String mBackgroundName = "";
	private String mTextColor = "";
	
	/**
	 * Package or raw value of the calendar app to launch; a null from the database becomes ""
	 * before it is matched against the spinner values.
	 */
	private String mCalApp = "";
	private int mWebDetails = 0;
	
	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent supplies an id; in that case onCreate finishes
	 * the activity at once.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private SkinManager skm = null;
	
	/**
	 * "US" when the device language is "en", otherwise "SI"; a stored value overrides it on
	 * reconfiguration.
	 */
	private String tempUnit = "US";
	private String title = "";
	/**
	 * True only when the widget id came from the intent's data URI; it selects update rather than
	 * insert in saveConfiguration and decides which radio button starts checked.
	 */
	private boolean widgetReconfiguration = false;
	
	/**
	 * -1 on reconfiguration. Only a first configuration stamps the current time, and only
	 * then does saveConfiguration write it.
	 */
	private long firstConfigDate = -1;
	
	/**
	 * True when no launch intent exists for the unlocker package, or when looking it up throws.
	 */
	private boolean isFree;
	
	/**
	 * Kept as strings because they are matched against the raw day-time arrays and saved as they
	 * are.
	 */
	private String dayStart = "7"; // default day start = 7.00 am
	private String dayEnd = "20"; // default day end = 8.00 pm
	
	/**
	 * String form of the icon type; saveConfiguration parses it back to an int.
	 */
	private String mainIconType = Integer.toString(0);
	
	/**
	 * Turned on when a backup row already exists at startup or when its checkbox is ticked;
	 * turning it off deletes the backup rows.
	 */
	private boolean mHtcHeroBug = false;
	
	private short safeUpdateMode = 0;
	
	/**
	 * 1 means the matching part of the widget is hidden, 0 means it is shown.
	 */
	private short hide_location = 0;
	private short hide_current_temp = 0;
	private short hide_day = 0;
	private short hide_forecast_temp = 0;
	private short hide_condition = 0;
	
	private int calendar_show_duration = 0;
	private int calendar_enable_color = 0;
	private int calendar_24h_format = 0;
	
	private int calendars_repeat_multiday_events = 0;
	
	/**
	 * URI string returned by CalendarsSelectorActivity; it is passed back as that activity's data
	 * when the selector is reopened, and stays null until a selection comes back.
	 */
	private String mCalendarsSelection = null;
	
	/**
	 * Filled only by a successful geocode or by the stored row, and saved unchanged.
	 */
	private String mCityAdmin;
	private String mCityCountryCode;
	private String mCityPostalCode;
	
	/**
	 * Request codes that let onActivityResult tell the selector result from the preview result.
	 */
	private final static int REQUEST_CODE_CALENDARS_SELECTOR = 122321;
	private final static int REQUEST_CODE_CALENDARS_PREVIEW = 122322;
	
	/**
	 * Class name of the widget's provider; it decides which checkboxes are disabled and whether
	 * the calendar selector is shown.
	 */
	private String widgetClassType;

	/**
	 * Zoom level placed in the geo URI that the map button opens.
	 */
	private static final int ZOOM_LEVEL = 10;

	/**
	 * Starts a reverse geocode of a fix in the background.
	 */
	private void startGeocode(Location location) {
        new GeocoderTask().execute(new GeocodeQuery(location));
	}

    /**
     * Starts a forward geocode of a place name typed in the search dialog.
     */
    private void startGeocode(String location) {
        new GeocoderTask().execute(new GeocodeQuery(location));
    }

	/**
	 * Disables the title and the map and save buttons while a lookup runs, so nothing can be saved
	 * with a half-updated location; only a successful lookup enables them again.
	 */
	protected void setActionEnabled(boolean enable) {
        mEdTitle.setEnabled(enable);
        mBtnMap.setEnabled(enable);
        mBtnSaveAndExit.setEnabled(enable);
        mBtnSaveAndSkin.setEnabled(enable);
    }
	
	/**
	 * doInBackground runs the platform Geocoder off the UI thread; onPostExecute, back on the UI
	 * thread, tries the GeocoderGeonames fallback and then updates the form.
	 */
	private class GeocoderTask extends AsyncTask<GeocodeQuery, Void, GeocodeQuery> {
		/**
		 * Each task builds its own Geocoder bound to the activity.
		 */
		private Geocoder mGeocoder = new Geocoder(ConfigureActivity.this);
		/**
		 * Kept from doInBackground so that onPostExecute can tell whether the failed request was
		 * by name or by coordinates.
		 */
		private GeocodeQuery mQuery;
		
		@Override
		protected void onPreExecute() {
			// The title-bar spinner works because onCreate requested
			// FEATURE_INDETERMINATE_PROGRESS.
			ConfigureActivity.this.setProgressBarIndeterminateVisibility(true);
			setActionEnabled(false);
		}

		@Override
		protected GeocodeQuery doInBackground(GeocodeQuery... args) {
			// Only the first query is used, since each startGeocode call passes exactly one.
			GeocodeQuery query = args[0];
			GeocodeQuery result = null;
			mQuery = query;
			try {
                // A non-empty name takes priority, so a query is treated as a reverse lookup only
                // when it has no name.
                if (!TextUtils.isEmpty(query.name)) {
					// At most one address is requested; an empty list leaves result null, which
					// sends onPostExecute to the fallback.
					List<Address> results = mGeocoder.getFromLocationName(query.name, 1);
                     if (results.size() > 0) {
                     	result = new GeocodeQuery(results.get(0));
                     }

				} else if (!Double.isNaN(query.lat) && !Double.isNaN(query.lon)) {
				     // Reverse lookup, used only when both coordinates are real numbers.
				     List<Address> results = mGeocoder.getFromLocation(query.lat, query.lon, 1);
				     if (results.size() > 0) {
				     	// The queried coordinates replace the address's own, so the saved location
				     	// is the device fix and not the point the address was resolved to.
				     	result = new GeocodeQuery (results.get(0));
						result.lat = query.lat;
						result.lon = query.lon;
				     } else {
				    	 // With no address found, the query itself is returned, so its coordinates
				    	 // are still used even without a resolved city.
				    	 result = query;
				     }
				}
			} catch (IOException e) {
				// An IOException leaves result null, which leads to the same fallback path as an
				// empty result.
				Log.e(TAG, "Problem using geocoder", e);
			}
		    // Also null when the query has neither a name nor both coordinates.
		    return result;
		}
		
		@Override
		protected void onPostExecute(GeocodeQuery result) {

			// The GeoNames fallback is tried only when the platform geocoder produced nothing.
			if (result == null) {
				// check if error can be corrected by GeoNames geocoding service 
				if (!TextUtils.isEmpty(mQuery.name)) {
				    try {
						// Looks the city up by name; on success the dialog lists name, country
						// code and admin name, and the result then goes through the normal success
						// path below.
						result = GeocoderGeonames.queryLocationFromCity(mQuery.name);
						if (result != null) {
							String message =  getResources().getString(R.string.conf_geocoder_found_by_city_name_1);
							message += "\n"+ result.name + ", " + result.countryCode + " (" + result.adminName + ")";
							message += "\n\n" + getResources().getString(R.string.conf_geocoder_found_by_city_name_2);
							new AlertDialog.Builder(ConfigureActivity.this)
					        .setTitle(getResources().getString(R.string.conf_geocoder))
					        .setMessage(message)
					        .setNeutralButton("Ok", null).show();
						}		    	
				    } catch (Exception e) {
				    	// Any exception is swallowed here, so result stays null and the failure
				    	// dialog follows.
				    	Log.d(TAG,"GeoNames geocoder problem ...");
				    }
				}
				else if (!Double.isNaN(mQuery.lat) && !Double.isNaN(mQuery.lon)) {
				    try {
						// The reverse fallback passes the activity's latest fix, mLastFix, rather
						// than the coordinates stored in mQuery.
						result = GeocoderGeonames.queryCityFromLocation(mLastFix);
				    } catch (Exception e) {
				    	Log.d(TAG,"GeoNames geocoder problem ...");
				    }
				}
			}
			
			ConfigureActivity.this.setProgressBarIndeterminateVisibility(false);
			// Failure: both coordinates go back to NaN and the actions stay disabled, so neither
			// save button accepts the configuration until a new lookup succeeds.
			if (result == null) {
				mLat = Double.NaN;
		    	mLon = Double.NaN;
		    	
				setActionEnabled(false);
				new AlertDialog.Builder(ConfigureActivity.this)
		        .setTitle(getResources().getString(R.string.conf_geocoder))
		        .setMessage(getResources().getString(R.string.conf_geocoder_pb_message))
		        .setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
					// Empty handler; the button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			} else {
				// Success: the city name goes into the title field, and the city details and
				// coordinates go into the fields that saveConfiguration writes.
				Log.d(TAG, "geocoder location = " + result.name + " / " + result.adminName + " / " + result.countryCode + " / " + result.postalCode);
			    mEdTitle.setText(result.name);
			    mCityAdmin = result.adminName;
			    mCityCountryCode = result.countryCode;
			    mCityPostalCode = result.postalCode;
				mLat = result.lat;
		    	mLon = result.lon;
		    	// Re-enables the title and buttons that onPreExecute turned off.
		    	setActionEnabled(true);
			}
		}
	} 
	  
	/**
	 * Display and raw arrays are parallel, so a spinner position is also an index into the raw
	 * array; for example, position 2 returns rawDataArray[2].
	 */
	public String getRawValueForSpinnerSelection(int rawDataRessourceId, int spinnerSelPosition) {
		String[] rawDataArray = getResources().getStringArray(rawDataRessourceId);		
		return rawDataArray[spinnerSelPosition];
	}
	
	/**
	 * Linear search for an exact string match, where the first equal entry wins and
	 * defaultSelection is used when nothing matches; dataToSelect must not be null because equals
	 * is called on it.
	 */
	public void setSpinnerSelectionFromRaw(Spinner spinner, int rawDataRessourceId, String dataToSelect, int defaultSelection) {
		boolean found = false;
		String[] rawDataArray = getResources().getStringArray(rawDataRessourceId);
		// Matching is exact, so a stored "3.0" does not match a raw "3".
		for (int i=0;i<rawDataArray.length;i++) {
			if (dataToSelect.equals(rawDataArray[i])) {
				spinner.setSelection(i);
				found = true;
				break;
			}
		}
		
		if (!found) {
			spinner.setSelection(defaultSelection);
		}
	}
	
	/**
	 * Builds the form, decides between a new configuration and a reconfiguration, loads or
	 * defaults every field, pushes the fields into the widgets, and starts location updates.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// force progress bar in activity title
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
	    // Window features must be requested before setContentView, which is why the progress
	    // feature is requested above.
	    setTheme(android.R.style.Theme_Light); 
	    setContentView(R.layout.configure);
	    
		// Creates the skin manager and renames the old skin directory before anything else reads
		// skins.
		skm = new SkinManager(this);
		skm.renameOldSkinDirectory();
		
		// check if the unlocker app is present
		Intent pppFull = null;
		isFree = false;
		try {
			// replaceAll takes a regex, so ".v2" removes any character followed by "v2"; for
			// example, "org.elvivio.forecast_weather.v2" becomes
			// "org.elvivio.forecast_weather_unlocker".
			pppFull = getApplication().getPackageManager().getLaunchIntentForPackage(getPackageName().replaceAll(".v2","")+"_unlocker");
		} catch (Exception e) {
			isFree = true;
		}
		// No launch intent for that package means the free version.
		if (pppFull == null) {
			isFree = true;
		} 
		
		 // The device language is the starting language and also picks the temperature unit: "en"
		 // gives "US", anything else gives "SI".
		 Locale locale = getApplicationContext().getResources().getConfiguration().locale;
		 mlang = locale.getLanguage();
		 if (mlang.equals("en")) {
			 tempUnit = "US";
		 } else {
			 tempUnit = "SI";
		 }
		 
		 
		 
		 widgetReconfiguration = false;
		 
		 mProvider = getResources().getStringArray(R.array.provider)[0];
		
		 mEdTitle = (EditText) findViewById(R.id.conf_title);
		 mEdLang = (EditText) findViewById(R.id.conf_lang);
		 mEdEncoding = (EditText) findViewById(R.id.conf_encoding);
		 
		 mWarningGeoLocation = (TextView) findViewById(R.id.conf_warning_geolocation);
		 
		 // All three location radio buttons go to onClick, which starts the lookup that matches
		 // the choice.
		 findViewById(R.id.conf_current_and_refreshed).setOnClickListener(this);
		 findViewById(R.id.conf_manual).setOnClickListener(this);
		 findViewById(R.id.conf_current).setOnClickListener(this);
		 
		 mBtnMap = (Button) findViewById(R.id.conf_map);
		 mBtnSaveAndExit = (Button) findViewById(R.id.conf_save_and_exit);
		 mBtnSaveAndSkin = (Button) findViewById(R.id.conf_skin_download_btn);	
		 mProviderHelp =  (TextView) findViewById(R.id.conf_provider_choice_help);
		 
		 
		 // Buttons and help texts share onClick, which dispatches on the view id.
		 mBtnMap.setOnClickListener(this);
		 mBtnSaveAndExit.setOnClickListener(this);
		 mBtnSaveAndSkin.setOnClickListener(this); 
		 mWarningGeoLocation.setOnClickListener(this);
		 mProviderHelp.setOnClickListener(this);
		 
		
		 // Language
		 spinnerLanguage = (Spinner) findViewById(R.id.conf_spinner_language);
		 // Each spinner is bound to its display array with this activity as listener;
		 // onItemSelected tells spinners apart by their view id.
		 ArrayAdapter<CharSequence> adapterLanguage = ArrayAdapter.createFromResource(this, R.array.language, android.R.layout.simple_spinner_item);
		 adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerLanguage.setAdapter(adapterLanguage);		 
		 spinnerLanguage.setOnItemSelectedListener(this);
		 
		 // Temp Units
		 spinnerTempUnit = (Spinner) findViewById(R.id.conf_spinner_temp_unit);
		 ArrayAdapter<CharSequence> adapterTempUnit = ArrayAdapter.createFromResource(this, R.array.tempUnit, android.R.layout.simple_spinner_item);
		 adapterTempUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerTempUnit.setAdapter(adapterTempUnit);
		 spinnerTempUnit.setOnItemSelectedListener(this);
		 
		 // Encoding
		 spinnerEncoding = (Spinner) findViewById(R.id.conf_spinner_encoding);
		 ArrayAdapter<CharSequence> adapterEncoding = ArrayAdapter.createFromResource(this, R.array.encoding, android.R.layout.simple_spinner_item);
		 adapterEncoding.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerEncoding.setAdapter(adapterEncoding);
		 spinnerEncoding.setOnItemSelectedListener(this);
		 
		 // Update Freq
		 spinnerUpdateFreq = (Spinner) findViewById(R.id.conf_spinner_update_freq);
		 ArrayAdapter<CharSequence> adapterUpdateFreq = ArrayAdapter.createFromResource(this, R.array.updateFreq, android.R.layout.simple_spinner_item);
		 adapterUpdateFreq .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerUpdateFreq.setAdapter(adapterUpdateFreq);
		 spinnerUpdateFreq.setOnItemSelectedListener(this);
		 
		 // Day Time Start
		 spinnerDayStart = (Spinner) findViewById(R.id.conf_spinner_day_start);
		 ArrayAdapter<CharSequence> adapterDayStart = ArrayAdapter.createFromResource(this, R.array.dayTimeStart, android.R.layout.simple_spinner_item);
		 adapterDayStart .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerDayStart.setAdapter(adapterDayStart);
		 spinnerDayStart.setOnItemSelectedListener(this);
		 
		 // Day Time End
		 spinnerDayEnd = (Spinner) findViewById(R.id.conf_spinner_day_end);
		 ArrayAdapter<CharSequence> adapterDayEnd = ArrayAdapter.createFromResource(this, R.array.dayTimeStop, android.R.layout.simple_spinner_item);
		 adapterDayEnd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerDayEnd.setAdapter(adapterDayEnd);
		 spinnerDayEnd.setOnItemSelectedListener(this);

		 // Main Icon
		 spinnerMainIcon = (Spinner) findViewById(R.id.conf_spinner_main_icon);
		 ArrayAdapter<CharSequence> adapterMainIcon = ArrayAdapter.createFromResource(this, R.array.mainIcon, android.R.layout.simple_spinner_item);
		 adapterMainIcon.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerMainIcon.setAdapter(adapterMainIcon);
		 spinnerMainIcon.setOnItemSelectedListener(this);

		 // Text color
		 spinnerTextColor = (Spinner) findViewById(R.id.conf_spinner_text_color);
		 ArrayAdapter<CharSequence> adapterTextColor = ArrayAdapter.createFromResource(this, R.array.textColor, android.R.layout.simple_spinner_item);
		 adapterTextColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerTextColor.setAdapter(adapterTextColor);
		 spinnerTextColor.setOnItemSelectedListener(this);
		 
		 // Cal App		 
		 spinnerCalApp = (Spinner) findViewById(R.id.conf_spinner_cal_app);
		 ArrayAdapter<CharSequence> adapterCalApp = ArrayAdapter.createFromResource(this, R.array.calApp, android.R.layout.simple_spinner_item);
		 adapterCalApp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerCalApp.setAdapter(adapterCalApp);
		 spinnerCalApp.setOnItemSelectedListener(this);
		 
		 // webdetails		 
		 spinnerWebDetails = (Spinner) findViewById(R.id.conf_spinner_web_details);
		 ArrayAdapter<CharSequence> adapterWebDetails = ArrayAdapter.createFromResource(this, R.array.webDetails, android.R.layout.simple_spinner_item);
		 adapterWebDetails.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerWebDetails.setAdapter(adapterWebDetails);
		 spinnerWebDetails.setOnItemSelectedListener(this);
		 
		 
		 // sub part of widget to hide
		 mChbxHideLocation = (CheckBox) findViewById(R.id.conf_hide_location);
		 mChbxHideLocation.setOnClickListener(this);
		 mChbxHideCurrentTemp = (CheckBox) findViewById(R.id.conf_hide_current_temp);
		 mChbxHideCurrentTemp.setOnClickListener(this);
		 mChbxHideDay = (CheckBox) findViewById(R.id.conf_hide_day);
		 mChbxHideDay.setOnClickListener(this);
		 mChbxHideForecastTemp = (CheckBox) findViewById(R.id.conf_hide_forecast_temp);
		 mChbxHideForecastTemp.setOnClickListener(this);
		 mChbxHideCondition = (CheckBox) findViewById(R.id.conf_hide_condition);
		 mChbxHideCondition.setOnClickListener(this);
		 mChbxShowCalendarEventsDuration =(CheckBox) findViewById(R.id.conf_calendar_events_duration);
		 mChbxShowCalendarEventsDuration.setOnClickListener(this);
		 mChbxEnableCalendarEventsColor =(CheckBox) findViewById(R.id.conf_calendar_events_color);
		 mChbxEnableCalendarEventsColor.setOnClickListener(this);
		 mChbxEnableCalendarEvents24hFormat =(CheckBox) findViewById(R.id.conf_calendar_events_24h_format);
		 mChbxEnableCalendarEvents24hFormat.setOnClickListener(this);
		 mChbxEnableCalendarRepeatMultidayEvents =(CheckBox) findViewById(R.id.conf_calendar_repeat_multiday_events);
		 mChbxEnableCalendarRepeatMultidayEvents.setOnClickListener(this);
		 mChbxSafeUpdate = (CheckBox) findViewById(R.id.conf_safe_update_mode);
		 mChbxSafeUpdate.setOnClickListener(this);
		 mChbxHtcHeroBug = (CheckBox) findViewById(R.id.conf_htc_hero_sprint_bug);
		 mChbxHtcHeroBug.setOnClickListener(this);
		 mChbxHideLauncherIcon = (CheckBox) findViewById(R.id.conf_hide_launcher_icon);
		 mChbxHideLauncherIcon.setOnClickListener(this);
		 
		 
		// Find the widget id from the intent.
		 mAppWidgetId = getIntent().getIntExtra(
				 AppWidgetManager.EXTRA_APPWIDGET_ID,
				 mAppWidgetId);
		
		 // set default answer
		 setConfigureResult(RESULT_CANCELED);
		 
		 // With no id in the extras, the last segment of the data URI is taken as the id; for
		 // example, ".../42" gives 42. Only this path counts as a reconfiguration, so RESULT_OK
		 // replaces the RESULT_CANCELED default set just above.
		 if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			 try {
				 mAppWidgetId = Integer.parseInt(getIntent().getData().getLastPathSegment());
				 widgetReconfiguration = true;
				 setConfigureResult(RESULT_OK);
			 } catch (Exception e) {
				 Log.d(TAG,"impossible to get widget previous configuration");
			 }
		 }
		
		 // With no id from either source, nothing can be configured and the activity closes with
		 // RESULT_CANCELED.
		 if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			 finish();
		 } else {
			 // if orientation changed we restore previous context data
			 if (icicle != null) {
				 // Only the coordinates are restored after recreation; the condition further down
				 // skips the automatic geocode when icicle is present.
				 mLat = icicle.getDouble(LAT);
		    	 mLon = icicle.getDouble(LON);
			 }

		     // On reconfiguration the stored row is read from the intent's data URI, or from the
		     // backup URI when a backup row exists.
		     if (widgetReconfiguration) {
		    	Uri uri = getIntent().getData();
		    	
		    	// trying to get widget configuration from backup database if needed
		    	if (AppWidgetDatabase.isBackupWidgetPresent(getApplicationContext())) {
		    		// Reading from the backup also switches the backup option on, so the next save
		    		// keeps the backup up to date.
		    		uri =  AppWidgetDatabase.AppWidgets.CONTENT_BACKUP_URI;
		    		mHtcHeroBug = true;	
		    		Log.d(TAG,">>> HTC Hero Sprint : reuse backup database for initialisation");
		    	}
		    	
		    	ContentResolver resolver = getContentResolver();
		    	Cursor cursor = null;
		    	try {
		    		// The query uses the fixed projection, so the COL_ indices line up with its
		    		// columns; only the first row is read.
		    		cursor = resolver.query(uri,PROJECTION_APPWIDGETS, null, null, null);
		    		if (cursor != null) {
		    			if (cursor.moveToFirst()) {
		    				// Each getter uses the index that matches its projection column; a
		    				// cursor with no rows leaves every default in place.
		    				mUpdateFreq = cursor.getFloat(COL_UPDATE_FREQ);
		    				mUpdateLocation = cursor.getInt(COL_UPDATE_LOCATION);   	    				
		    				mSkinName = cursor.getString(COL_SKIN);
		    				mlang = cursor.getString(COL_LANG);
		    				mEncoding = cursor.getString(COL_ENCODING);
		    				tempUnit = cursor.getString(COL_TEMP_UNIT);
		    				title = cursor.getString(COL_TITLE);
		    				mLon = cursor.getDouble(COL_LON);
		    				mLat = cursor.getDouble(COL_LAT);
		    				mProvider = cursor.getString(COL_PROVIDER);
		    				// Integer columns are turned into strings so that they can be matched
		    				// against the raw string arrays.
		    				dayStart = Integer.toString(cursor.getInt(COL_DAY_TIME_START));
		    				dayEnd= Integer.toString(cursor.getInt(COL_DAY_TIME_END));
		    				mainIconType= Integer.toString(cursor.getInt(COL_MAIN_ICON_WIDGET_TYPE));
		    				
		    				hide_location =  cursor.getShort(COL_HIDE_LOCATION);
		    				hide_current_temp =  cursor.getShort(COL_HIDE_CURRENT_TEMP);
		    				hide_day =  cursor.getShort(COL_HIDE_DAY);
		    				hide_forecast_temp =  cursor.getShort(COL_HIDE_FORECAST_TEMP);
		    				hide_condition =  cursor.getShort(COL_HIDE_CONDITION);
		    				mBackgroundName = cursor.getString(COL_BACKGROUND);
		    				mTextColor = cursor.getString(COL_MAIN_TEXT_COLOR);
		    				
		    				safeUpdateMode =  cursor.getShort(COL_SAFE_UPDATE_MODE);
		    				mCalendarsSelection = cursor.getString(COL_CALENDARS_SELECTION);
		    				calendar_show_duration = cursor.getInt(COL_CALENDARS_EVENT_DURATION);
		    				calendar_enable_color = cursor.getInt(COL_CALENDARS_COLOR);
		    				calendar_24h_format = cursor.getInt(COL_CALENDARS_EVENT_24H_FORMAT);
		    				calendars_repeat_multiday_events = cursor.getInt(COL_CALENDARS_REPEAT_MULTIDAY_EVENTS);
		    				
		    				mCalApp = cursor.getString(COL_CALENDARS_CALENDAR_APP_TO_LAUNCH);
		    				
		    				mCityAdmin = cursor.getString(COL_CITY_ADMIN_NAME);
		    				mCityCountryCode =  cursor.getString(COL_CITY_COUNTRY_CODE);
		    				mCityPostalCode =  cursor.getString(COL_CITY_POSTAL_CODE);
		    				
		    				// Web-details option, stored as an int and matched later through
		    				// Integer.toString.
		    				mWebDetails = cursor.getInt(COL_WEB_DETAILS);
		    			}
		    		}
		    	} finally {
		    		// The cursor is closed in finally, so it is released even if a getter throws.
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    	}
		     }
		     else {
				// set the first configuration date
				firstConfigDate =  System.currentTimeMillis();
		     }
		     
		     // setSpinnerSelectionFromRaw calls equals on this value, so null must not reach it.
		     if (mCalApp == null) {
		    	 mCalApp = "";
		     }
		     
		     // A reconfigured widget reopens with "current and refreshed" when mUpdateLocation is
		     // 1 and "manual" otherwise; a new widget starts with "current".
		     if (widgetReconfiguration) {
				 if (mUpdateLocation == 1)
					 ((RadioGroup)findViewById(R.id.conf_location)).check(R.id.conf_current_and_refreshed); 
				 else
					 ((RadioGroup)findViewById(R.id.conf_location)).check(R.id.conf_manual);
		     } else
				 ((RadioGroup)findViewById(R.id.conf_location)).check(R.id.conf_current);

		    
			// Only a new widget searches for an installed calendar app; a reconfiguration keeps
			// its stored choice.
			if (!widgetReconfiguration) {
				  configureDefaultCalendarApp();
			}
			 
             // to check type of widget
             AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId);
             	
             // When the manager has no info for this id, widgetClassType falls back to
             // BigCalAppWidget.
             if (appWidgetInfo != null) {
            	 widgetClassType = appWidgetInfo.provider.getClassName();

             } else {
            	// no widget info : use a default value
            	 widgetClassType = BigCalAppWidget.class.getName(); 
             }
             
             // free version : calendar widgets open the calendars preview instead
             if (isFree && (widgetClassType.equals(BigCalAppWidget.class.getName()) ||
            		 widgetClassType.equals (BigCal2AppWidget.class.getName()) || 
            		 widgetClassType.equals(BigCal3AppWidget.class.getName()))) {
            	 // The free version opens the calendars preview for the three calendar widgets and
            	 // finishes; finish() does not return, so the rest of onCreate still runs.
            	 Intent calendars_preview = new Intent(this, CalendarsPreviewActivity.class);
                 startActivityForResult(calendars_preview,REQUEST_CODE_CALENDARS_PREVIEW);
                 finish();
            }
             
            // The free version disables the refreshed-location option, shows the limitations
            // notice and drops any skin or background.
            if (isFree) {
           		findViewById(R.id.conf_current_and_refreshed).setEnabled(false);
           		findViewById(R.id.conf_free_limitations).setVisibility(View.VISIBLE);
           		mSkinName = "";
           		mBackgroundName = "";
           	 }

            // set default widget values
             mEdLang.setText(mlang);
             // Text fields are filled first; the spinner listeners may then overwrite them with
             // the selected raw values.
             mEdEncoding.setText(mEncoding);
             
             // The provider spinner uses the full provider arrays and is set up here rather than
             // with the other spinners.
             spinnerProvider = (Spinner) findViewById(R.id.conf_spinner_provider);
             ArrayAdapter<CharSequence> adapterProvider = ArrayAdapter.createFromResource(this, R.array.providerFull, android.R.layout.simple_spinner_item);
             adapterProvider.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
             spinnerProvider.setAdapter(adapterProvider);
             spinnerProvider.setOnItemSelectedListener(this);
             
             // For the update frequency the fallback is index 3; every other spinner falls back to
             // index 0.
             setSpinnerSelectionFromRaw(spinnerUpdateFreq,R.array.updateFreqRaw,Float.toString(mUpdateFreq),3);
             setSpinnerSelectionFromRaw(spinnerProvider,R.array.providerFullRaw,mProvider,0);
             setSpinnerSelectionFromRaw(spinnerLanguage,R.array.languageRaw,mlang,0);
            
             setSpinnerSelectionFromRaw(spinnerEncoding,R.array.encodingRaw,mEncoding,0);
             setSpinnerSelectionFromRaw(spinnerTempUnit,R.array.tempUnitRaw,tempUnit,0);
             setSpinnerSelectionFromRaw(spinnerDayStart,R.array.dayTimeStartRaw,dayStart,0);
             setSpinnerSelectionFromRaw(spinnerDayEnd,R.array.dayTimeStopRaw,dayEnd,0);
             setSpinnerSelectionFromRaw(spinnerMainIcon,R.array.mainIconRaw,mainIconType,0);
             setSpinnerSelectionFromRaw(spinnerTextColor,R.array.textColorRaw,mTextColor,0);
             setSpinnerSelectionFromRaw(spinnerCalApp,R.array.calAppRaw,mCalApp,0);
             setSpinnerSelectionFromRaw(spinnerWebDetails,R.array.webDetailsRaw,Integer.toString(mWebDetails),0);
             
             // Checkbox states come straight from the loaded or default fields, where 1 means
             // checked.
             mChbxHideLocation.setChecked((hide_location == 1));
             mChbxHideCurrentTemp.setChecked((hide_current_temp == 1));
             mChbxHideDay.setChecked((hide_day == 1));
             mChbxHideForecastTemp.setChecked((hide_forecast_temp == 1));
             mChbxHideCondition.setChecked((hide_condition == 1));
             mChbxShowCalendarEventsDuration.setChecked((calendar_show_duration == 1));
             mChbxEnableCalendarEventsColor.setChecked((calendar_enable_color == 1));
             mChbxEnableCalendarEvents24hFormat.setChecked((calendar_24h_format == 1));
             mChbxEnableCalendarRepeatMultidayEvents.setChecked((calendars_repeat_multiday_events == 1));
             mChbxSafeUpdate.setChecked((safeUpdateMode == 1));
             mChbxHtcHeroBug.setChecked(mHtcHeroBug);
	         
             // get location service
             LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
     	    // enable location updates
     	    boolean networkLocationProviderEnabled = false;
     	    // The network provider is looked up defensively; any exception leaves locationProvider
     	    // null and the flag false.
     	    LocationProvider locationProvider = null;
             try { 
            	 if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null ) {
     	    	    locationProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
     	    	    networkLocationProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            	 }
             } catch (Exception e) {
            	 Log.d(TAG, "network location provider not available");
             }
     	    // The geolocation warning is hidden only when the network provider is enabled.
     	    if (networkLocationProviderEnabled) {
     	    	mWarningGeoLocation.setVisibility(View.GONE);
     	    } 
     	    // Updates are requested every 600000 ms (10 × 60 × 1000) or 100 m, and onDestroy
     	    // removes them.
     	    if (locationProvider != null) {
    	    	// update every 10 min or 100 m
    	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10*60*1000, 100.0f, locationListener);
    	    	// The last known fix may be null, for example when the provider has never produced
    	    	// one.
    	    	mLastFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    	    	// The geocode starts automatically for a new widget or for a refreshed-location
    	    	// widget, and only when a fix exists and the activity was not restored from a
    	    	// saved state.
    	    	if ((!widgetReconfiguration || (mUpdateLocation  == 1)) &&  (mLastFix != null) && (icicle == null)) {
    	    		startGeocode(mLastFix);
    	    	} 
     	    }
     	    // Without a fix both location radio buttons that need one are disabled, leaving only
     	    // manual search.
     	    if (mLastFix == null) {
     	    	RadioButton btnUpdateCurrent = (RadioButton) findViewById(R.id.conf_current);
     	    	btnUpdateCurrent.setEnabled(false);
     	    	btnUpdateCurrent = (RadioButton) findViewById(R.id.conf_current_and_refreshed);
     	    	btnUpdateCurrent.setEnabled(false);
     	    }
     	    
     	    // A new widget with no fix shows the "no fix" text; otherwise the stored or empty
     	    // title is shown.
     	    if (!widgetReconfiguration && (mLastFix == null)) {
     	    	mEdTitle.setText(R.string.conf_nofix);
     	    } else {
     	    	mEdTitle.setText(title);
     	    }
		    
     	 
     	   // disable some checkboxes depending on widgets
     	   if (widgetClassType.equals(LargeAppWidget.class.getName())) {
     		   // Depending on the widget class, checkboxes for parts that class cannot hide are
     		   // disabled; TinyAppWidget disables three of them.
     		   mChbxHideCondition.setEnabled(false);
           } else if (widgetClassType.equals(SquareAppWidget.class.getName())) {
        	   mChbxHideCondition.setEnabled(false);
           } else if (widgetClassType.equals(Med2AppWidget.class.getName())) {
        	   mChbxHideDay.setEnabled(false);
           }	else if (widgetClassType.equals(MedAppWidget.class.getName())) {
        	   mChbxHideDay.setEnabled(false);
           } else if (widgetClassType.equals(TinyAppWidget.class.getName())) {
        	   mChbxHideCondition.setEnabled(false);
        	   mChbxHideDay.setEnabled(false);
        	   mChbxHideLocation.setEnabled(false);
           } else if (widgetClassType.equals(BigCalAppWidget.class.getName())) {
        	   mChbxHideDay.setEnabled(false);
           } else if (widgetClassType.equals(BigCal2AppWidget.class.getName())) {
        	   mChbxHideDay.setEnabled(false);
           } else if (widgetClassType.equals(BigCal3AppWidget.class.getName())) {
        	   mChbxHideDay.setEnabled(false);
           }
     	   
           // The calendar selector gets a click handler only for the three calendar widget
           // classes; for all others its section is hidden.
           if (widgetClassType.equals(BigCalAppWidget.class.getName()) ||
        		   widgetClassType.equals(BigCal2AppWidget.class.getName()) ||
        		   widgetClassType.equals(BigCal3AppWidget.class.getName())) {
        	   findViewById(R.id.conf_calendars_sel).setOnClickListener(this);        	   
           } else {
            	findViewById(R.id.conf_calendars_selector).setVisibility(View.GONE);
           }
           
           
           // The launcher-icon checkbox is ticked exactly when the InfoActivity component is
           // disabled.
           ComponentName cn = new ComponentName(getApplicationContext(), InfoActivity.class);
           PackageManager pm = getPackageManager();
           boolean flagDisable = pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
           mChbxHideLauncherIcon.setChecked(flagDisable);
		   }
	 }


    /**
     * A search intent delivered here, such as one from the manual radio button's search dialog,
     * starts a forward geocode of the typed query.
     */
    @Override
    public void onNewIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEARCH .equals(action)) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            startGeocode(query);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // read back by onCreate after an orientation change
        outState.putDouble(LAT, mLat);
        // These two values are what onCreate reads back under LAT and LON.
        outState.putDouble(LON, mLon);
    }

    @Override
    protected void onDestroy() {
        // Stops the location updates requested in onCreate so the listener no longer receives
        // fixes.
        super.onDestroy();
        // the location updates requested in onCreate
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

	/**
	 * Dispatches every click on the form by view id.
	 */
	@Override
	public void onClick(View v) {
    	switch(v.getId()) {
    		// One-off location: geocodes the current fix and stores 0, so the location is not
    		// refreshed later.
    		case R.id.conf_current:
    			startGeocode(mLastFix);
    			this.mUpdateLocation = 0;
    			break;
    		// Same lookup, but 1 asks for the location to be refreshed.
    		case R.id.conf_current_and_refreshed:
    			startGeocode(mLastFix);
    			this.mUpdateLocation = 1;
    			break;
    	    // Opens the search dialog; the typed text comes back through onNewIntent, and
    	    // mUpdateLocation is set to 0.
    	    case R.id.conf_manual:
    	    			onSearchRequested();
    	    			this.mUpdateLocation = 0;
    	    			break;
    		case R.id.conf_warning_geolocation:
    			// Opens the system location settings so the user can turn on network location.
    			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    			break;
    		case R.id.conf_provider_choice_help:
    			Log.d(TAG,"Launch info panel");
    	    	Intent intentHelp = new Intent(this, InfoActivity.class);
    	    	try {
    	    		startActivity(intentHelp);
    	    	} catch (ActivityNotFoundException e) {
    	    		// InfoActivity is disabled while the launcher icon is hidden
    	    		Log.d(TAG,"Info panel disabled");
    	    	}
    			break;
    		
    		 case R.id.conf_hide_location: 		 
    			 // Hide checkboxes store 1 when checked and 0 otherwise.
    			 hide_location = getHideStatus((CheckBox) v);
    			 break;
    			 
    		 case R.id.conf_hide_current_temp: 		 
    			 hide_current_temp = getHideStatus((CheckBox) v);
    			 break;
    			 
    		 case R.id.conf_hide_day: 		 
    			 hide_day =  getHideStatus((CheckBox) v);
    			 break;
    			 
    		 case R.id.conf_hide_forecast_temp: 		 
    			 hide_forecast_temp =  getHideStatus((CheckBox) v);
    			 break;
    			 
    		 case R.id.conf_hide_condition: 		 
    			 hide_condition =  getHideStatus((CheckBox) v);
    			 break;	 
    			 
    		 case R.id.conf_calendars_sel: 		 
            	    // The previous selection, if any, is passed as the intent data so the selector
            	    // can show it; the answer arrives in onActivityResult.
            	    Intent calendars_sel = new Intent(this, CalendarsSelectorActivity.class);
                    if (mCalendarsSelection != null) {
                            Uri uriCalSel = Uri.parse(mCalendarsSelection);
                            calendars_sel.setData(uriCalSel);
                    } 
                    startActivityForResult(calendars_sel,REQUEST_CODE_CALENDARS_SELECTOR);
    			 break;	
    			 
    		 case R.id.conf_calendar_events_duration: 		 
        	    // Stores 1 or 0, the same mapping as getEnableStatus.
        	    if (((CheckBox) v).isChecked()) {
        	    	calendar_show_duration = 1;
        	    } else {
        	    	calendar_show_duration = 0;
        	    }

    			 break;	 
    			 
    		 case R.id.conf_calendar_events_color: 		 
    			 // The enable checkboxes store 1 when checked and 0 otherwise.
    			 calendar_enable_color = getEnableStatus((CheckBox) v);
  			 break;	 
  			 
    		 case R.id.conf_calendar_events_24h_format: 		 
    			 calendar_24h_format = getEnableStatus((CheckBox) v);
    			 break;	 
 
    		 case R.id.conf_calendar_repeat_multiday_events: 		 
     			 calendars_repeat_multiday_events = getEnableStatus((CheckBox) v);
     			 break;	         			 
    			 
    		 case R.id.conf_safe_update_mode: 
    			 safeUpdateMode = getEnableStatus((CheckBox) v);
     			 break;	 
     			 
    		 case R.id.conf_htc_hero_sprint_bug:
    			 // Turning the backup option off deletes the backup rows; an exception from the
    			 // delete is only logged.
    			 mHtcHeroBug = (getEnableStatus((CheckBox) v) == 1);
    			 if (!mHtcHeroBug) {
    				 try {
    				 	// remove previous backup widget
    				 	getContentResolver().delete(AppWidgetDatabase.AppWidgets.CONTENT_BACKUP_URI,null,null);
    				 } catch (Exception e) {
    					 Log.d(TAG,">>> HTC Hero Sprint : no previous backup database present");
    				 }
    			 } else {
    				 Log.d(TAG,">>> HTC Hero Sprint : use bug fix");
    			 }
     			 break;	 
     			 
    		 case R.id.conf_hide_launcher_icon:
    			// Disabling InfoActivity hides its launcher entry; DONT_KILL_APP keeps the process
    			// running while the component setting changes.
    			boolean hide_flag = getEnableStatus((CheckBox) v) == 1;
    			ComponentName cn = new ComponentName(getApplicationContext(), InfoActivity.class);
    			PackageManager pm = getPackageManager();
    		    
    			if ( hide_flag) {
    				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    			} else {
    				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    			}
    			break;	
			 
    		case R.id.conf_map:
    	    	// For example latitude 48.85, longitude 2.35 gives "geo:48.850000,2.350000?z=10",
    	    	// with a decimal point whatever the device's locale.
    	    	Uri mapUri = Uri.parse(String.format(Locale.US, "geo:%f,%f?z=%d", mLat,mLon,ZOOM_LEVEL));
    	    	// The geo URI is opened with ACTION_VIEW, so any app that handles geo URIs can
    	    	// show it.
    	    	Intent mapIntent = new Intent( android.content.Intent.ACTION_VIEW, mapUri);
    	    	startActivity(mapIntent);
    			break;
    			
    		// The boxed Double.equals treats NaN as equal to NaN, unlike ==, so this check really
    		// detects a missing coordinate.
    		case R.id.conf_save_and_exit:
	
    	     	// check if defined location is valid
    	    	if (!((Double)mLat).equals(Double.NaN) && !((Double)mLon).equals(Double.NaN)) {	
    	    		
    		    	// simply save configuration (do not launch preview screen)
    	        	saveConfiguration();
    	    		
   	        		// After saving, forceUpdate runs for this widget id, and UpdateService is
   	        		// started with the configuration-end action.
   	        		Intent intent = new Intent(this, UpdateService.class);
   	        		intent.setAction("org.elvivio.forecast_weather.v2.ACTION_CONFIGURATION_END");
   	        		
   	        		UpdateService.forceUpdate(getApplicationContext(), mAppWidgetId);
   	        		
		        	// startService returns null when no matching service exists; that case is only
		        	// logged.
		        	if(startService(intent) == null) {
		        		Log.e(TAG, "Could not start location service");
		        	}
    	    		
    	    		// The result set by saveConfiguration, RESULT_OK, is returned when the
    	    		// activity finishes.
    	    		finish();
    	    	} else {
    	    		   // Without a valid location nothing is saved and the dialog explains why.
    	    		   AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	    		   		adb.setTitle(getResources().getString(R.string.conf_btn_save_exit));
    	    		   		adb.setMessage(getResources().getString(R.string.conf_error_no_location));
    	    		   		adb.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
    	    		          public void onClick(DialogInterface dialog, int whichButton) {
    	    		               // We don't care
    	    		          }
    	    		   		});
    	    		   	adb.show();	
    	    	}
    			break;
    			
    		// Uses the same location check as save-and-exit, then saves and hands the widget over
    		// to the skin manager.
    		case R.id.conf_skin_download_btn:	    	
	    	     	// check if defined location is valid
	    	    	if (!((Double)mLat).equals(Double.NaN) && !((Double)mLon).equals(Double.NaN)) {	
	    	    		
	    		    	// save configuration and open the skin manager
	    	        	saveConfiguration();
	    	        	
	    	        	Intent skma = new Intent(this, SkinManagerActivity.class);
	    	    		// The original extras are forwarded so the skin manager gets the widget id
	    	    		// extra as well.
	    	    		Bundle extrasWidgetId = getIntent().getExtras();
	    	    		if(extrasWidgetId != null) {
	    	    			skma.putExtras(extrasWidgetId);
	    	    		}   
	    	    		Uri appWidgetUri;
	    	    		// Builds the widget's content URI when the intent has none; for example,
	    	    		// id 42 gives CONTENT_URI + "/42".
	    	    		if (getIntent().getData() != null) {
	    	    			// reuse the previous URI if any
	    	    			appWidgetUri = getIntent().getData();
	    	    		} else {
	    	    			// force generation of URI
	    	    			appWidgetUri = Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + mAppWidgetId);
	    	    		}
	    	    		// add the complete uri to point the exact widget that has been configured
	    	    		skma.setData(appWidgetUri);	    
	    		    	startActivity(skma);
	    	    		
	    	    		// The configuration activity closes once the skin manager is started.
	    	    		finish();
	    	    	} else {
	    	    		   AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    	    		   		adb.setTitle(getResources().getString(R.string.conf_btn_save_skin));
	    	    		   		adb.setMessage(getResources().getString(R.string.conf_error_no_location));
	    	    		   		adb.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
	    	    		          public void onClick(DialogInterface dialog, int whichButton) {
	    	    		               // We don't care
	    	    		          }
	    	    		   		});
	    	    		   	adb.show();	
	    	    	}
		    	break; 
		    	
    	}
	}
	
	/**
	 * Checked gives 1, unchecked gives 0.
	 */
	private short getHideStatus(CheckBox chbx) {
		return  (chbx.isChecked() == true) ? (short) 1 : (short) 0;
	}
	
	/**
	 * Same mapping as getHideStatus, used for the options that turn something on.
	 */
	private short getEnableStatus(CheckBox chbx) {
		return  (chbx.isChecked() == true) ? (short) 1 : (short) 0;
	}
	

	  
/**
 * Reads the three text fields back into their fields, builds one ContentValues row from all the
 * fields, and inserts or updates it; mainIconType must hold an integer or parseInt throws.
 */
private void saveConfiguration() {
	title = mEdTitle.getText().toString();
	mlang = mEdLang.getText().toString();
	mEncoding = mEdEncoding.getText().toString();
	int intMainIconType = Integer.parseInt(mainIconType);
				
	ContentValues values = new ContentValues();
	// The widget id is the row's _id, which ties the stored configuration to the widget.
	values.put("_id", mAppWidgetId);
	values.put("title", title);
	// location
	values.put("admin_name", mCityAdmin);
	values.put("country_code", mCityCountryCode);
	values.put("postal_code", mCityPostalCode);
    
    
	values.put("title",title);
	// Coordinates are saved as they are; the save buttons have already rejected NaN.
	values.put("lat", mLat);
	values.put("lon", mLon);
    values.put("lang", mlang);
    values.put("encoding",mEncoding);
    values.put("update_freq", mUpdateFreq);
    values.put("update_location", mUpdateLocation); 
    values.put("skin", mSkinName);
    values.put("temp_unit",tempUnit);
    values.put("day_time_start",dayStart);
    values.put("day_time_end",dayEnd);
    values.put("main_text_color",mTextColor);

    // do not record this location as the last updated one
	values.put("lastUpdated",-1);
	// a reconfiguration keeps the first configuration date
	if (!widgetReconfiguration) {
		values.put("firstConfigurationDate",firstConfigDate);
	}
	// Stored as an int, while the day times are stored as strings.
	values.put("main_icon_widget_type",intMainIconType);
	values.put("provider",mProvider);
	// Marks the row as configured.
	values.put("configured", 1);
	values.put("hide_location", hide_location);  
	values.put("hide_current_temp", hide_current_temp);
	values.put("hide_day", hide_day); 
	values.put("hide_forecast_temp", hide_forecast_temp);
	values.put("hide_condition", hide_condition);
	values.put("background", mBackgroundName);
	values.put("calendars_selection", mCalendarsSelection);
	
	values.put("calendars_event_duration_show", calendar_show_duration);
	values.put("calendars_color", calendar_enable_color);
	values.put("calendars_event_24h_format", calendar_24h_format);
	values.put("calendars_repeat_multiday_events", calendars_repeat_multiday_events);
	values.put("calendars_calendar_app_to_launch", mCalApp);
	
	values.put("safe_update_mode", safeUpdateMode);
	values.put("web_details", mWebDetails);
	
    ContentResolver resolver = getContentResolver();	
    // A new widget is inserted at CONTENT_URI, while a reconfiguration updates the row addressed
    // by the intent's data URI.
    if (!widgetReconfiguration) {
        resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
    } else {
    	resolver.update(getIntent().getData(), values, null, null);
    }
    
    // HTC Hero Sprint bug fix : keep a backup of the widget configuration
    if (mHtcHeroBug) {
    	// if backup database widget is present we update it else we insert it
    	if (AppWidgetDatabase.isBackupWidgetPresent(getApplicationContext())) {
    		// An existing backup row is updated; otherwise a new backup row is inserted with the
    		// same values.
    		AppWidgetDatabase.updateBackupWidget(getApplicationContext(), values);
    		Log.d(TAG,">>> HTC Hero Sprint : insert backup widget configuration (widget id = " + mAppWidgetId + ")");
    	} else {
    		AppWidgetDatabase.insertBackupWidget(getApplicationContext(), values);
    		Log.d(TAG,">>> HTC Hero Sprint : update backup widget configuration (widget id = " + mAppWidgetId + ")");
    	}
    	
    }
    
	// RESULT_OK is set only after the row has been written.
	setConfigureResult(RESULT_OK); 
}

/**
 * Maps the selected position to its raw value and stores it in the field for that spinner, telling
 * spinners apart by view id.
 */
@Override
public void onItemSelected(AdapterView<?> parent, View arg1,int arg2, long arg3) {
	String value;
	String testApp;
	switch(parent.getId()) {
	case R.id.conf_spinner_provider:

		// The values "google" and "google2" enable the encoding and language spinners; any other
		// provider disables both.
		value = getRawValueForSpinnerSelection(R.array.providerFullRaw,parent.getSelectedItemPosition());
        mProvider = value;
        if (mProvider.equals("google")) {
        	spinnerEncoding.setEnabled(true);
            spinnerLanguage.setEnabled(true);
        }
        else if (mProvider.equals("google2")) {
        	spinnerEncoding.setEnabled(true);
            spinnerLanguage.setEnabled(true);
        }
        else if (mProvider.equals("noaa")) {
        	spinnerEncoding.setEnabled(false);
            spinnerLanguage.setEnabled(false);
        }
        else {
        	spinnerEncoding.setEnabled(false);
            spinnerLanguage.setEnabled(false);
        }
        break;
        
	case R.id.conf_spinner_language:
		value = getRawValueForSpinnerSelection(R.array.languageRaw,parent.getSelectedItemPosition());
	     // "-" stands for a custom value; the text field becomes editable and its text is read
	     // again on save.
	     if (value.equals("-")) {
	    	 mEdLang.setEnabled(true);
	     } else {
	    	 mEdLang.setText(value);
	    	 mlang = value;
	    	 mEdLang.setEnabled(false);
	     }
		break;
		
		case R.id.conf_spinner_temp_unit:
			value = getRawValueForSpinnerSelection(R.array.tempUnitRaw,parent.getSelectedItemPosition());
			tempUnit = value;
			break;
		case R.id.conf_spinner_encoding:
			value = getRawValueForSpinnerSelection(R.array.encodingRaw,parent.getSelectedItemPosition());
			// Same "-" rule as the language spinner, applied to the encoding field.
			if (value.equals("-")) {
				mEdEncoding.setEnabled(true);
			} else {
				mEdEncoding.setText(value);
				mEncoding = value;
				mEdEncoding.setEnabled(false);
			}
			break;
			
		case R.id.conf_spinner_update_freq:
			value = getRawValueForSpinnerSelection(R.array.updateFreqRaw,parent.getSelectedItemPosition());
			try {
				// A raw value that is not a number falls back to 3.
				mUpdateFreq = Float.parseFloat(value);
			} catch (Exception e) {
				mUpdateFreq = 3f;
			}
			break;
			
		case R.id.conf_spinner_main_icon:
			value = getRawValueForSpinnerSelection(R.array.mainIconRaw,parent.getSelectedItemPosition());
			mainIconType = value;
			break;
			
		case R.id.conf_spinner_day_start:
			value = getRawValueForSpinnerSelection(R.array.dayTimeStartRaw,parent.getSelectedItemPosition());
			dayStart = value;
			break;
			
		case R.id.conf_spinner_day_end:
			value = getRawValueForSpinnerSelection(R.array.dayTimeStopRaw,parent.getSelectedItemPosition());
			dayEnd = value;
			break;
			
		case R.id.conf_spinner_text_color:
			value = getRawValueForSpinnerSelection(R.array.textColorRaw,parent.getSelectedItemPosition());
			mTextColor = value;
			break;
			
        case R.id.conf_spinner_web_details:
        	value = getRawValueForSpinnerSelection(R.array.webDetailsRaw,parent.getSelectedItemPosition());
        	// Parsed with parseInt and no fallback, so a non-numeric raw entry would throw here.
        	mWebDetails = Integer.parseInt(value);
        	break;
			
		case R.id.conf_spinner_cal_app:
			value = getRawValueForSpinnerSelection(R.array.calAppRaw,parent.getSelectedItemPosition());
			mCalApp = value;
			// "stock_calendar" is mapped to the package name that UtilsStockCalendar reports
			// before the presence check.
			if (mCalApp.equals("stock_calendar")) {
				testApp = UtilsStockCalendar.getInstance(this).getPackageName();
			}
			else {
				testApp = mCalApp;
			} 
			checkApplicationPresence(getString(R.string.conf_cal_app),testApp);
			break;
	}
}

/**
 * Every result carries the widget id extra; it is set to RESULT_CANCELED at startup, and to
 * RESULT_OK on reconfiguration and after each save.
 */
public void setConfigureResult(int result) {
	// Make sure we pass back the original appWidgetId
	   Intent resultValue = new Intent();
	   resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	   setResult(result, resultValue);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// A confirmed selection replaces mCalendarsSelection; a cancel, or a result with no data,
	// keeps the previous selection.
	if (requestCode == REQUEST_CODE_CALENDARS_SELECTOR) {
		if (resultCode == RESULT_OK && data != null) {
			  mCalendarsSelection = data.getDataString();
		  }
	}
	else if (requestCode == REQUEST_CODE_CALENDARS_PREVIEW) {
			// Whatever the preview returns, the configuration activity closes.
			finish();
	}
}


/**
 * Nothing to do when a spinner loses its selection.
 */
@Override
public void onNothingSelected(AdapterView<?> arg0) {
}

/**
 * Set by getLastKnownLocation in onCreate and by the location listener; read by the location radio
 * buttons and by the reverse GeoNames fallback.
 */
private Location mLastFix;

/**
 * Walks the raw calendar-app list in order and keeps the first installed app, storing its package
 * name in mCalApp; "stock_calendar" is resolved to a package name first. If none is installed,
 * mCalApp keeps its earlier value.
 */
private void configureDefaultCalendarApp() { 
	String testApp = mCalApp;
	String[] rawDataArray = getResources().getStringArray(R.array.calAppRaw);
	boolean appFound = false;
	Log.d(TAG,"app search : " +testApp+ " >> current selection");
	for (String app: rawDataArray) {
		if (!appFound) {
			if ( app.equals("stock_calendar")) {
				testApp = UtilsStockCalendar.getInstance(this).getPackageName();
			}
			else {
				testApp = app;
			} 
			if (UtilsApplicationChecker.isInstalled(this,testApp)) {
				appFound = true;
				Log.d(TAG,"app search : " +testApp+ " >> found");
				mCalApp = testApp;
			} else {
				Log.d(TAG,"app search : " +testApp+ " >> not found");
			}
		}
	}
	Log.d(TAG,"app search : " + mCalApp + " >> new selection");
}

/**
 * Same check with canBeSearchedOnMarket set to false.
 */
private void checkApplicationPresence(final String configString, final String packageName) {
	checkApplicationPresence(configString,packageName,false);
}

/**
 * Asks for a launch intent only when packageName contains a dot; exceptions from the package
 * manager are ignored.
 */
private void checkApplicationPresence(final String configString, final String packageName, final boolean canBeSearchedOnMarket) {
		Intent pppPresence = null;
		 
		if (packageName.contains(".")) {
			try {
				pppPresence = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
			} catch (Exception e) {
			}
		}
	}


/**
 * Keeps mLastFix current while the activity runs; a new fix does not start a geocode by itself but
 * is used by the next location radio click.
 */
private final LocationListener locationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
    	mLastFix = location; 
		Log.d(TAG,">>>> Location updated (" + mLastFix.getLatitude() + " - " +  mLastFix.getLongitude() + ")");
    }

	// Enabling and disabling the provider trigger nothing here.
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
};

}
