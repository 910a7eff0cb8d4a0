/*
 * Lets the user choose an icon skin and a background skin for one home-screen widget, install or
 * remove skins through SkinManager, and save the choice to that widget's content-provider row.
 * onCreate finds the widget id and any earlier skin names, builds the list from SkinManager's icon
 * data, and schedules one refresh of the list. The context menu and the buttons change
 * mSelectionType and the two selected names, and SkinAdapter reads both to mark which row is
 * applied. Done writes both names to the widget's data uri, updates the backup copy if present,
 * reloads the widget, starts UpdateService and closes the screen.
 */
package org.elvivio.forecast_weather.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity publish the skin management tools 
 * Can download skins from server
 */
public class SkinManagerActivity extends Activity implements View.OnClickListener {
	/* CONTEXTUAL MENU */
	protected static final int CONTEXTMENU_INSTALL = 0;
	/**
	 * These values and CONTEXTMENU_INSTALL above are the menu item ids added in the list's context
	 * menu and matched by onContextItemSelected.
	 */
	protected static final int CONTEXTMENU_REMOVE = 1;
	protected static final int CONTEXTMENU_REFRESH = 2;
	protected static final int CONTEXTMENU_SELECT = 3;
	protected static final int CONTEXTMENU_UNSELECT = 4;
	
    private static final String TAG = "SkinManagerActivity";

	/** For appWidgetManager querying . */
    private final static String[] PROJECTION_APPWIDGETS = new String[] {
        "skin", "background"
    };
    /** Column indexes for {@link #PROJECTION_APPWIDGETS}. */
    private static final int COL_SKIN = 0;
    /**
     * These indexes follow the order of PROJECTION_APPWIDGETS, so reordering that array means
     * changing both constants.
     */
    private static final int COL_BACKGROUND = 1;
	
	/** Skin manager object */
	private SkinManager mSkm;
	
	/** Internal ress on the skin list */
    private ArrayList<SkinManager.SkinData> mSkinData = null;
    
    /** Define the skin list adapter */
    private SkinAdapter mSkinListAdapter;
    /**
     * The list view keeps one adapter at a time; onClick gives it a new one each time the
     * icons/backgrounds mode is switched.
     */
    private ListView mSkinListView;
    
    /** the widget id which is configuring actually */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    /** Free version flag (unlocker not installed) */
    private boolean isFree = false;
    
    /** Switch skin or background */
    private SkinManager.SkinType mSelectionType = SkinManager.SkinType.ICONS;
    
    /**
     * Its label names the mode the next press will switch to, not the mode shown now.
     */
    private Button mBtnSwitchIconsBackgrounds; 
    
    /** keep track of the selected icons and background skin names */
    private String mSelectedSkinIconsName;
    /**
     * After onCreate neither selected name is ever null; an empty string means nothing is selected
     * for that type.
     */
    private String mSelectedSkinBackgroundName;
    /**
     * Set only when the widget id came from the data uri; only then are the earlier skin and
     * background values read back.
     */
    private boolean widgetReconfiguration;
    
    
    /**
     * The steps run in this order: window feature and layout, unlocker check, widget id, earlier
     * values, skin list and adapter, buttons, then the delayed refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature must come before setContentView, or Android throws at runtime.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);           
        setContentView(R.layout.skin_manager);   

        setTitle(getResources().getString(R.string.skm_title));            
        
        // detection of the unlocker package existance
        isFree=false;
        Intent unlockerPresence = null;
        try {	
        	// The unlocker package name comes from this package's name with ".v2" removed and
        	// "_unlocker" appended, e.g. "org.elvivio.forecast_weather.v2" gives
        	// "org.elvivio.forecast_weather_unlocker". Any exception, or no launch intent, leaves the
        	// free mode on.
        	unlockerPresence = getApplication().
        		getPackageManager().getLaunchIntentForPackage(getPackageName().replaceAll(".v2", "")+"_unlocker");        	
        }
        catch(Exception e) {
        	isFree = true;
        }

        if (unlockerPresence == null)
        	isFree = true;
           
            
        Intent intent = getIntent();
        
        // With no extra the current value, INVALID_APPWIDGET_ID, is kept.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
        		mAppWidgetId);        
        
        // INVALID_APPWIDGET_ID here means the intent carried no widget id extra. The id
        // is then read from the last path segment of the data uri.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
        	// No widget id extra : take it from the data uri (reconfiguration)
        	try {
				// A data uri ending in "/42" gives id 42; a missing uri or a non-numeric last
				// segment throws, is caught and logged, and leaves the id invalid and
				// widgetReconfiguration false.
				mAppWidgetId = Integer.parseInt(getIntent().getData().getLastPathSegment());
				widgetReconfiguration = true;
			} catch (Exception e) {
				Log.d(TAG, "impossible to get widget previous configuration");
			}
        }
                       
        if (widgetReconfiguration) {
        	// Try to get previous values
            Cursor cursor = null;
            
        	try {
                ContentResolver resolver = getContentResolver();
                // Reads the skin and background columns of the widget row at the same uri; only
                // the first row is used.
                cursor = resolver.query(getIntent().getData(), PROJECTION_APPWIDGETS, null, null, null);        
                if (cursor != null && cursor.moveToFirst()) {
                	mSelectedSkinIconsName = cursor.getString(COL_SKIN);
                	mSelectedSkinBackgroundName = cursor.getString(COL_BACKGROUND);
                }
        	} finally {
        		// Closing in finally releases the cursor even when the query or a read throws.
        		if (cursor != null)
        			cursor.close();
        	}
        }
        
        
        // Control parameters if there not already defined (from previous widget config)
        if (mSelectedSkinIconsName==null)
        	mSelectedSkinIconsName = "";        
        // Empty strings let the equals checks in the adapter and the remove case run without a
        // null check.
        if (mSelectedSkinBackgroundName==null)
        	mSelectedSkinBackgroundName = "";
        
        
        // Get skin list
        mSkm = new SkinManager(this, this, mSkinListAdapter);        
        // mSkinListAdapter is still null when passed to the constructor above; the real adapter is
        // handed to mSkm just below, once built. The list starts on icon data to match the ICONS
        // default of mSelectionType.
        mSkinData = mSkm.getSkinIconsData();
        

        // Define skin list adapter
        mSkinListAdapter = new SkinAdapter(this,R.layout.skin_manager_item, mSkinData);   
        mSkinListView = (ListView)findViewById(R.id.skm_skin_list);        
        // This makes SkinManager hold the same adapter the list view shows.
        mSkm.setSkinListAdapter(mSkinListAdapter); // don't forget to set it again
        
        // Link the context menu with listView        
        mSkinListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
	            // All four items are added for every row whatever its state; onContextItemSelected
	            // checks install state and free mode when an item is picked.
	            menu.add(0, CONTEXTMENU_INSTALL, 0, getResources().getString(R.string.skm_ctx_menu_install));
	            menu.add(1, CONTEXTMENU_REMOVE, 0, getResources().getString(R.string.skm_ctx_menu_remove));	            
	            menu.add(3, CONTEXTMENU_SELECT, 0, getResources().getString(R.string.skm_ctx_menu_select));	            
	            menu.add(4, CONTEXTMENU_UNSELECT, 0, getResources().getString(R.string.skm_ctx_menu_unselect));	            
			}
		});
        
        // From here the list draws rows through SkinAdapter.getView.
        mSkinListView.setAdapter(mSkinListAdapter);
      
        // Setup other element
        Button btnDone = (Button) findViewById(R.id.skm_btn_done);
        btnDone.setOnClickListener(this);
        
        Button btnUpdateList = (Button)findViewById(R.id.skm_btn_update_list);
        btnUpdateList.setOnClickListener(this);
        
    	mBtnSwitchIconsBackgrounds= (Button)findViewById(R.id.skm_btn_switch_icons_backgrounds);
    	mBtnSwitchIconsBackgrounds.setOnClickListener(this);
        // Icons are shown first, so the button offers backgrounds.
        mBtnSwitchIconsBackgrounds.setText(R.string.skm_btn_backgrounds);        
                    	
    	
    	// Refresh the skin list one second after startup, on the UI thread
        Handler handler = new Handler();  
        // The Timer runs its task on its own thread, so the refresh is posted through a Handler
        // made here on the UI thread.
        Timer timer = new Timer();  
        timer.schedule (new TimerTask()   
        {             
            @Override  
            public void run()  
            {  
                handler.post(new Runnable() {  
                    @Override  
                    public void run() {  
                       Log.d(	TAG, "launch refresh");
                       // Passes false, where the update-list button passes true.
                       mSkm.refreshSkinListThread(false);
                    }  
                });  
                // one refresh only: the timer's thread ends
                timer.cancel();
            }  
        }, 1000 );    
    }
   
    /**
     * Use to catch contextual menu events
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
    	// Stays true for the four known ids; the default case sets it false.
    	boolean returnValue = true;

        // info.position is the long-pressed row in the adapter now shown, which is the list of the
        // current mSelectionType.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        
        switch(aItem.getItemId()) {
    		case(CONTEXTMENU_INSTALL): {      		    
    			// Only icon skins are downloaded here; in background mode a dialog is shown
    			// instead.
    			if (mSelectionType == SkinManager.SkinType.ICONS) {
	    			SkinManager.SkinData so = (SkinManager.SkinData)mSkinListView.getAdapter().getItem(info.position);
	    			// The row's short name and server version are passed with the current type.
	    			mSkm.downloadAndInstallSkinThread(so.getShortName(), mSelectionType, so.getServerVersion());
    			}
    			else {
    	    		// Display message
                    new AlertDialog.Builder(SkinManagerActivity.this) 
    	            .setTitle(getResources().getString(R.string.skm_title))
    	            .setMessage(getResources().getString(R.string.skm_not_for_background))
    	            .setPositiveButton(getResources().getString(R.string.common_ok),null)
    	            .show();       
    			}
	            
    			break;
    		}
    		case(CONTEXTMENU_REMOVE): {	    	            
    			SkinManager.SkinData so = (SkinManager.SkinData)mSkinListView.getAdapter().getItem(info.position);
    			// Removal uses the current mode, so the same short name is removed as an icon skin
    			// or as a background depending on mSelectionType.
    			mSkm.removeInstalledSkin(so.getShortName(), mSelectionType);
    			
                // The list is refreshed so the row shows its new install state.
                mSkm.refreshSkinListThread(false);	                
                // A removed skin or background is no longer selected.
                if (mSelectionType == SkinManager.SkinType.ICONS && so.getShortName().equals(mSelectedSkinIconsName))
                	mSelectedSkinIconsName = "";
                else if (mSelectionType == SkinManager.SkinType.BACKGROUND && so.getShortName().equals(mSelectedSkinBackgroundName))
                	mSelectedSkinBackgroundName = "";
	            
				break;
			} 	
    		case(CONTEXTMENU_SELECT): {
    			SkinManager.SkinData so = (SkinManager.SkinData)mSkinListView.getAdapter().getItem(info.position);
    			
    			// In free mode no skin or background can be selected; a dialog says the feature is
    			// not available.
    			if (!isFree) {
	    			// Rows that are not installed cannot be selected; the user is asked to install
	    			// first.
	    			if (so.isInstalled()) {
	    				if (mSelectionType ==  SkinManager.SkinType.ICONS) {
	    					// store the selected skin name to save on done
	    					mSelectedSkinIconsName = so.getShortName();
	    					
	    		            // Redrawing lets the new row show the applied status and the old one
	    		            // lose it.
	    		            mSkinListAdapter.notifyDataSetChanged();		    					
	    				}
	    				else if (mSelectionType ==  SkinManager.SkinType.BACKGROUND) {
	    					// store the selected skin name to save on done
	    					mSelectedSkinBackgroundName = so.getShortName();
	    					
	    		            mSkinListAdapter.notifyDataSetChanged();		    					
	    				}
	    			}
	    			else {
	    				new AlertDialog.Builder(SkinManagerActivity.this) 
	    				.setTitle(getResources().getString(R.string.skm_title))
	    				.setMessage(getResources().getString(R.string.skm_should_install))
	    				.setPositiveButton(getResources().getString(R.string.common_ok),null)
	    				.show();   
	    			}
    			}
    			else {
    		    	new AlertDialog.Builder(SkinManagerActivity.this) 
		            .setTitle(getResources().getString(R.string.skm_title))
		            .setMessage(getResources().getString(R.string.common_feature_not_available))
		            .setPositiveButton(getResources().getString(R.string.common_ok),null)
		            .show();                		
    			}
    			
    			break;
			}
    		// Unselect ignores the pressed row and clears the selection of the current type.
    		case(CONTEXTMENU_UNSELECT): {
    			if (mSelectionType == SkinManager.SkinType.ICONS) {
    				mSelectedSkinIconsName = "";
    			}
    			else if (mSelectionType == SkinManager.SkinType.BACKGROUND) {
    				mSelectedSkinBackgroundName = "";
    			}
    			mSkinListAdapter.notifyDataSetChanged();		    					    			

				break;
			}
    		// Returning false for an unknown id lets the menu event be handled elsewhere.
    		default: returnValue = false;
        }
        return returnValue;
	}

	/**
	 * Button management
	 */
	@Override
	public void onClick(View v) {
		 // Get the pressed card and execute the right action
        switch(v.getId()) {
                // Switching flips mSelectionType, fetches that type's data from SkinManager and
                // builds a fresh adapter on it.
                case R.id.skm_btn_switch_icons_backgrounds: {
                	if (mSelectionType == SkinManager.SkinType.ICONS) {
                		mSelectionType = SkinManager.SkinType.BACKGROUND;
                		
                		mSkinData = mSkm.getSkinBackgroundsData();                		
                		
                        mBtnSwitchIconsBackgrounds.setText(R.string.skm_btn_icons);    
                	}
                	else if (mSelectionType == SkinManager.SkinType.BACKGROUND) {
                		mSelectionType = SkinManager.SkinType.ICONS;
                		
                		mSkinData = mSkm.getSkinIconsData();
            	    	
                        mBtnSwitchIconsBackgrounds.setText(R.string.skm_btn_backgrounds);   
                	}

            		// Define skin list adapter
            		mSkinListAdapter = new SkinAdapter(this,R.layout.skin_manager_item, mSkinData);   
                    // The new adapter goes to SkinManager too, so both hold the same one after
                    // every switch.
                    mSkm.setSkinListAdapter(mSkinListAdapter); // don't forget to set it again
                    mSkinListView.setAdapter(mSkinListAdapter);
                	
                	break;
                }
                case R.id.skm_btn_update_list: {    
                	// Same refresh as at startup, but with true.
                	mSkm.refreshSkinListThread(true);
                	
                	break;
                }
                case R.id.skm_btn_done: {  
                	// Save value in DB
                	// Icon skins are not available in the free version
                	if (isFree) {
                		// In free mode the saved icon skin is always empty, even if an earlier
                		// configuration had one.
                		mSelectedSkinIconsName="";
                	}
                	
	                    ContentValues initialValues = new ContentValues();                	
	                    // The widget id goes in the values with the names; the same ContentValues
	                    // is also passed to the backup update below.
	                    initialValues.put("_id", mAppWidgetId); // Mandatory
	                    initialValues.put("skin", mSelectedSkinIconsName); 
	                    initialValues.put("background", mSelectedSkinBackgroundName);                	
		                ContentResolver resolver = getContentResolver();		            
		                
		                Uri uriWidget = getIntent().getData();
		                // The row is written at the intent's data uri, the same uri read in
		                // onCreate.
		                resolver.update(uriWidget, initialValues, null, null);
		                
		                
		                /**
		                 * Update widget configuration backup 
		                 */		        
                    	if (AppWidgetDatabase.isBackupWidgetPresent(getApplicationContext())) {
                    		// The backup copy is updated only when AppWidgetDatabase reports one
                    		// present.
                    		AppWidgetDatabase.updateBackupWidget(getApplicationContext(), initialValues);
                    		Log.d(TAG, ">>> HTC Hero Sprint : update backup widget configuration (widget id = " + mAppWidgetId + ")");
                    	}    
		                                
		                // The widget is reloaded with the saved skin and background before the
		                // service is started.
		                UpdateService.forceUpdate(getApplicationContext(), mAppWidgetId); // reload widget
		                
		                // Start the update service
		    		    ComponentName service = startService(new Intent(this, UpdateService.class));
		    			// startService returns null when the service cannot be found; that case is
		    			// only logged and the screen still closes.
		    			if (service == null) {
		    				Log.e(TAG, "Could not start location service");
		    			}		                
	
		                // finish is called without setting a result.
		                finish(); 
		                
                	break;
                }
                
        }
	}
	
	
	/**
	 * Manage skin list from server and local storage
	 */
    public class SkinAdapter extends ArrayAdapter<SkinManager.SkinData> {
    	/**
    	 * Placeholder for an empty version string; getView also compares against it to choose the
    	 * colours.
    	 */
    	private static final String UNKNOW_VERSION_STRING = " - ";
        /**
         * Same list given to super, so getView and the ArrayAdapter read the same items.
         */
        private ArrayList<SkinManager.SkinData> items;
        public SkinAdapter(Context context, int textViewResourceId, ArrayList<SkinManager.SkinData> items) {
                super(context, textViewResourceId, items);
                this.items = items;        
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused when given; a new one is inflated only if
                // convertView is null.
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent, so the view is not attached here; the ListView adds
                    // it.
                    v = vi.inflate(R.layout.skin_manager_item, null);
                }
                SkinManager.SkinData o = items.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                        
                        TextView installed = (TextView)v.findViewById(R.id.installed);
                        TextView installedVersionTE = (TextView)v.findViewById(R.id.installed_version);
                        TextView serverVersionTE = (TextView)v.findViewById(R.id.server_version);
                        
                        tt.setText(o.getShortName());
                        bt.setText(o.getLongName());
                        
                        // Configure color and display text of the version                        
                        String installedV = o.getInstalledVersion();
                        String serverV = o.getServerVersion();
                        // An empty installed or server version is shown as " - ".
                        if (o.getInstalledVersion().equals(""))
                        	installedV = UNKNOW_VERSION_STRING;
                        
                        if (o.getServerVersion().equals(""))
                        	serverV = UNKNOW_VERSION_STRING;
                        
                        installedVersionTE.setText("SD : " + installedV);
                        serverVersionTE.setText("SRV : " + serverV);
                        
                        // Green only when both versions are known and differ: SD "1.0" with SRV
                        // "1.1" is green; SD " - " with SRV "1.1" stays white.
                        if (serverV.equals(installedV) || serverV.equals(UNKNOW_VERSION_STRING) || installedV.equals(UNKNOW_VERSION_STRING)) {
                        	installedVersionTE.setTextColor(Color.WHITE);
                        	serverVersionTE.setTextColor(Color.WHITE);                        		
                        }
                        else {
                        	installedVersionTE.setTextColor(Color.GREEN);
                        	serverVersionTE.setTextColor(Color.GREEN);                            		
                        }                        
                        
                        // The selected name is chosen by the current mode, so each list marks its
                        // own selection.
                        String selectedSkinName = "";
                        if (mSelectionType == SkinManager.SkinType.ICONS) {
                        	selectedSkinName = mSelectedSkinIconsName;
                        }
                        else if (mSelectionType == SkinManager.SkinType.BACKGROUND) {
                        	selectedSkinName = mSelectedSkinBackgroundName;
                        }
                        
                    	// The colour is reset on each call because a recycled view may still be
                    	// red from an applied row.
                    	installed.setTextColor(Color.WHITE);
                        // A row shows as applied only if it is installed and its short name equals
                        // the selected name; an empty selection matches no row whose short name is
                        // not empty.
                        if (o.isInstalled() && o.getShortName().equals(selectedSkinName)) {
                        	installed.setText(getResources().getString(R.string.skm_install_status_applied));
                        	installed.setTextColor(Color.RED);
                        }
                        else if (o.isInstalled()) {
                        	installed.setText(getResources().getString(R.string.skm_install_status_installed));
                        }
                        else {
                        	installed.setText(getResources().getString(R.string.skm_install_status_not_installed));
                        }
                        
                        /* Load the image view */
                        ImageView im_preview = (ImageView)v.findViewById(R.id.icon_preview);
                        // The preview bitmap comes straight from the skin data with no scaling
                        // here.
                        im_preview.setImageBitmap(o.getPreviewIcon());
                }
                return v;
        }
    }
}
