/*
 * Shows the calendars preview screen and closes it with RESULT_OK when its OK button is tapped.
 */
package org.elvivio.forecast_weather.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CalendarsPreviewActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "CalendarsPreviewActivity";
	  
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.calendars_preview);

		Button okButton = (Button)findViewById(R.id.cal_preview_ok);
		okButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		// Any click reports success, because only the OK button is wired to this listener.
		setResult(RESULT_OK);
        finish();
	}
}
