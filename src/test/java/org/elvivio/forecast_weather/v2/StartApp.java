/*
 * Runs the app through its first screens inside Robolectric and prints each screen's visible texts
 * to standard output instead of asserting. It starts StubServer and registers the calendar
 * provider stub, then opens the info screen from a launcher intent and presses Done. Next it has
 * the shadow AppWidgetManager create a calendar widget and opens ConfigureActivity for that id.
 * The intent configure starts for a result is then replayed into CalendarsPreviewActivity, whose
 * OK button is pressed; show() walks each window's view tree depth first.
 */
package org.elvivio.forecast_weather.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.elvivio.stubs.CalendarProviderStub;
import org.elvivio.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README), not a test: starts the app in its host, Robolectric, with the
 * stand-ins of stubs/ up, does the host's part and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The value StubServer.start returns is printed as the servers' location.
		System.out.println("Stand-in servers at " + StubServer.start());
		// Registers the calendar stub under its authority, so calendar queries made by the screens
		// below are answered.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();

		// The launcher opens the info screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, InfoActivity.class);
		Activity info = Robolectric.buildActivity(InfoActivity.class, launcher).setup().get();
		show(info);
		info.findViewById(R.id.info_done).performClick();
		System.out.println("Done pressed: info screen finishing = " + info.isFinishing());

		// The host adds a calendar widget and starts its configure screen.
		int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BigCalAppWidget.class, R.layout.widget_big_cal);
		// The configure intent carries the id the shadow host just created, as a launcher would
		// send it.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		Activity conf = Robolectric.buildActivity(ConfigureActivity.class, configure).setup().get();
		show(conf);
		// Prints whether configure has already finished and which result code it set.
		System.out.println("Configure screen finishing = " + conf.isFinishing() + ", result = " + resultName(shadowOf(conf).getResultCode()));

		// Free mode: the configure screen opened the calendars preview.
		Intent preview = shadowOf(conf).getNextStartedActivityForResult().intent;
		// The preview screen is built from the exact intent the configure screen started for a
		// result, so it receives whatever extras configure attached.
		Activity previewActivity = Robolectric.buildActivity(CalendarsPreviewActivity.class, preview).setup().get();
		show(previewActivity);
		previewActivity.findViewById(R.id.cal_preview_ok).performClick();
		System.out.println("OK pressed: preview finishing = " + previewActivity.isFinishing() + ", result = " + resultName(shadowOf(previewActivity).getResultCode()));
	}

	private static String resultName(int resultCode) {
		// Names the two standard result codes; any other code prints as its number, for example 1
		// for RESULT_FIRST_USER.
		return resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : Integer.toString(resultCode);
	}

	private static void show(Activity activity) {
		System.out.println();
		System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ===");
		// Starts at the decor view, the root of the whole window, with no indent.
		show(activity.getWindow().getDecorView(), "");
	}

	/** Prints the visible texts and spinner choices of a view tree. */
	private static void show(View view, String indent) {
		// An INVISIBLE or GONE view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty TextView falls through to the other branches and, not being a ViewGroup, prints
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
			System.out.println(indent + "Spinner: " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof ViewGroup) {
			// Children get the parent's indent unchanged, so the printed output stays flat.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
