/*
 * Builds InfoActivity from a launcher MAIN intent, checks that the credits view holds some text,
 * then clicks Done and expects the activity to be finishing.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the info screen, Done closes it. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Test
	public void launcherShowsInfoAndDoneFinishes() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, InfoActivity.class);
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, launch).setup().get();

		// Only a non-empty credits text is required, not any particular wording.
		assertTrue(((TextView) activity.findViewById(R.id.info_credits)).getText().length() > 0);
		activity.findViewById(R.id.info_done).performClick();
		assertTrue(activity.isFinishing());
	}
}
