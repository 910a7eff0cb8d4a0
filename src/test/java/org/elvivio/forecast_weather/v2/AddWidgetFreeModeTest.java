/*
 * Follows the host's configure flow for a new BigCalAppWidget: the configure screen finishes at
 * once as cancelled and hands over to CalendarsPreviewActivity, whose OK button then finishes it
 * with RESULT_OK.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The host adds a calendar widget with no unlocker installed. */
@RunWith(RobolectricTestRunner.class)
public class AddWidgetFreeModeTest {

	@Before
	public void startStubs() throws Exception {
		StubServer.start();
	}

	@Test
	public void configureOpensPreviewAndStaysCancelled() {
		Context context = RuntimeEnvironment.getApplication();
		// createWidget registers a widget id with the shadow AppWidgetManager, so the configure
		// intent carries an id the platform knows.
		int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BigCalAppWidget.class, R.layout.widget_big_cal);

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ConfigureActivity activity = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
		// The cancelled result still returns the widget id; the default -1 makes a missing extra
		// fail the check.
		assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The preview must be started for a result, not with a plain start, or this lookup fails.
		Intent preview = shadow.getNextStartedActivityForResult().intent;
		assertEquals(CalendarsPreviewActivity.class.getName(), preview.getComponent().getClassName());

		// The preview is built from the captured intent, so it sees whatever extras the configure
		// screen gave it.
		CalendarsPreviewActivity previewActivity = Robolectric.buildActivity(CalendarsPreviewActivity.class, preview).setup().get();
		previewActivity.findViewById(R.id.cal_preview_ok).performClick();
		assertTrue(previewActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(previewActivity).getResultCode());
	}
}
