package org.elvivio.forecast_weather.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Launcher entry: shows the info texts of the application until the Done button closes it.
 */
public class InfoActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "InfoActivity";

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.info);

		Button doneButton = (Button)findViewById(R.id.info_done);
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Only the Done button has this listener, so any click closes the screen.
		finish();
	}
}
