/*
 * Shows the user's calendars as a checkbox list and returns the chosen set as a URI. The launching
 * intent's data string seeds a CalendarsList, whose row models back a CheckAdapter. Ticking a
 * checkbox updates that row's model visibility and label. Pressing OK asks mCalList to encode the
 * selection as a URI, returns it with RESULT_OK and closes the screen. Rows are recycled, with a
 * ViewWrapper stored as each row's tag so the checkbox lookup is done only once.
 */
package org.elvivio.forecast_weather.v2;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

import org.elvivio.widget_calendar_lister.CalendarRowModel;
import org.elvivio.widget_calendar_lister.CalendarsList;

public class CalendarsSelectorActivity extends ListActivity implements View.OnClickListener {

	public static final String TAG = "CalendarsSelectorActivity";

    private CalendarsList mCalList;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.calendars_sel);
        
        // Falls back to an empty string when the intent has no data, so CalendarsList never
        // receives null.
        String uriCurrentSelection = "";
        if (getIntent().getData() != null)
        {
        	uriCurrentSelection = getIntent().getDataString();
        }
        
        mCalList = new CalendarsList(this, uriCurrentSelection);
        setListAdapter(new CheckAdapter(this, mCalList.getList()));

        // The OK button is the only place a result is set.
        Button button = (Button)findViewById(R.id.calendars_sel_ok); 
        button.setOnClickListener(this);
        
    }
    
    /** Returns the calendar model shown at the given list position. */
    private CalendarRowModel getModel(int position) {
        return(((CheckAdapter)getListAdapter()).getItem(position));
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    }

	@Override
	public void onClick(View v) {
		
		Intent dataCalendarsSel = new Intent();
		
		// The string built from the current selection becomes the result's data URI.
		Uri uriDcs = Uri.parse(mCalList.createUriFromSelection());
		
		dataCalendarsSel.setData(uriDcs);
		
		// The result must be set before finish() for the caller to receive it.
		setResult(RESULT_OK, dataCalendarsSel);
		
		finish();
	}
    
    
    /** Custom adapter for displaying an array of Model objects. */
    class CheckAdapter extends ArrayAdapter<CalendarRowModel> {
        
    	Activity context;

        CheckAdapter(Activity context, ArrayList<CalendarRowModel> items) {
            super(context, R.layout.calendars_sel_row, items);
            this.context = context;
        }

        /**
         * We override the getView() method to return our own View
         * component, rather than let Android build one for us.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	View row = convertView;
            // Reuse and repopulate an existing View object if possible, instead
            // of reconstructing and repopulating a new View object.
            ViewWrapper viewWrapper;
            CheckBox cb;
                  
            // A null row means there is no recycled view, so a new row is inflated and wrapped,
            // and its listener is attached once.
            if (row == null) {
            	
                LayoutInflater inflater = null;
                if (convertView == null)
                {
                	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

            	
                row = inflater.inflate(R.layout.calendars_sel_row, null);
                viewWrapper = new ViewWrapper(row);
                
                row.setTag(viewWrapper);
                
                cb = viewWrapper.getCheckBox();
                // The listener reads the position from the checkbox tag instead of capturing
                // position, because a recycled row is rebound to other items. A row built for item
                // 0 and reused for item 7 carries tag 7, so ticking it updates model 7.
                CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Integer myPosition = (Integer) buttonView.getTag();
                        CalendarRowModel model = getModel(myPosition);
                        model.setVisible(isChecked);
                        buttonView.setText(model.toString());
                    }
                };
                
                cb.setOnCheckedChangeListener(l);

            } 
            else {
                viewWrapper = (ViewWrapper) row.getTag();
                cb = viewWrapper.getCheckBox();
            }

            CalendarRowModel model = getModel(position);
            // The tag must be set before setChecked. setChecked can fire the listener, and with a
            // stale tag the previous item's model would take this item's checked state.
            cb.setTag(new Integer(position));
            cb.setText(model.toString());
            // If this changes the state, the listener writes the same value back to the model.
            cb.setChecked(model.isVisible());
            return (row);
        }
    }

    class ViewWrapper {
        View base;
        CheckBox cb = null;

        ViewWrapper(View base) {
            this.base = base;
        }

        CheckBox getCheckBox() {
            // The lookup happens on the first call only, and later calls reuse the cached
            // checkbox.
            if (cb == null) {
                cb = (CheckBox) base.findViewById(R.id.check);
            }
            return (cb);
        }
    }
}
