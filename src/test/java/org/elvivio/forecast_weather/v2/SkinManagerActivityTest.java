/*
 * Drives SkinManagerActivity against the skins list served by StubServer, for a widget row
 * inserted before each test with skin glass and background plain. Setup mounts external storage
 * and opens the activity with both the row URI and the widget id extra. It then idles the main
 * looper until the skin manager's background work has reported back. Tests install and remove
 * skins through onContextItemSelected with a hand-built menu item, check the list rows and the
 * files under the skin path, and check what Done writes and starts.
 */
package org.elvivio.forecast_weather.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.elvivio.forecast_weather.v2.WeatherForecastProvider.SkinHelper;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.WebserviceHelper;
import org.elvivio.stubs.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The skin manager against the stand-in skins server, and icons from an installed skin. */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerActivityTest {
	/**
	 * Used both as the row's _id and as the EXTRA_APPWIDGET_ID extra, so the row and the intent
	 * name the same widget.
	 */
	private static final int WIDGET_ID = 12;

	private Uri mWidgetUri;
	private SkinManagerActivity mActivity;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Skin files go under the path from getSkinPathOnSd, so external storage must read as
		// mounted before the activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The row "save and skin" of the configure screen stored, with a skin and background chosen earlier
		ContentValues values = new ContentValues();
		values.put("_id", WIDGET_ID);
		values.put("title", "Paris");
		values.put("lat", 48.8566);
		values.put("lon", 2.3522);
		values.put("provider", "google");
		values.put("main_text_color", "-1");
		values.put("skin", "glass");
		values.put("background", "plain");
		RuntimeEnvironment.getApplication().getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
		mWidgetUri = Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + WIDGET_ID);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinManagerActivity.class)
				.setData(mWidgetUri).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		mActivity = Robolectric.buildActivity(SkinManagerActivity.class, intent).setup().get();
		mList = mActivity.findViewById(R.id.skm_skin_list);
		awaitSkinManager(); // the list refresh the activity starts one second after onCreate
	}

	/** Idles the main looper until the SkinManager thread has reported back (its progress dialog gone). */
	private void awaitSkinManager() throws InterruptedException {
		// Waits at most 20 seconds. The loop ends once the latest dialog exists and is not a
		// showing ProgressDialog, which covers both a dismissed progress dialog and an error
		// alert.
		long deadline = System.currentTimeMillis() + 20000;
		Dialog dialog;
		while ((dialog = ShadowDialog.getLatestDialog()) == null || (dialog instanceof ProgressDialog && dialog.isShowing())) {
			assertTrue("the skin manager did not report back", System.currentTimeMillis() < deadline);
			// The short sleep lets the worker thread progress, and idle() then runs whatever it
			// posted to the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The context menu entry on the list row, as the list view's long click gives it. */
	private void contextMenu(int itemId, int position) {
		// The target view is null and position doubles as the row id, matching what a long click
		// on that row would hand over.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// RoboMenuItem is subclassed only so getMenuInfo returns this info, which
		// onContextItemSelected needs to find the row.
		mActivity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private String rowText(int position, int viewId) {
		// Inflates the row at that position afresh, with a null convertView.
		View row = mList.getAdapter().getView(position, null, mList);
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	@Test
	public void listsInstallsAndRemovesServerSkins() throws Exception {
		// The stub server lists two skins: row 0 is glass, and row 1 carries the description
		// Pastel icons.
		assertEquals(2, mList.getAdapter().getCount());
		assertEquals("glass", rowText(0, R.id.toptext));
		assertEquals("Pastel icons", rowText(1, R.id.bottomtext));
		assertEquals(mActivity.getString(R.string.skm_install_status_not_installed), rowText(0, R.id.installed));

		contextMenu(SkinManagerActivity.CONTEXTMENU_INSTALL, 0);
		awaitSkinManager();
		// An installed icons skin is a folder named after the skin under the SD skin path;
		// sunny.png inside it shows the install reached storage.
		File skinDir = new File(SkinManager.getSkinPathOnSd(mActivity, SkinManager.SkinType.ICONS), "glass");
		assertTrue(new File(skinDir, "sunny.png").isFile());
		assertEquals(mActivity.getString(R.string.skm_install_status_installed), rowText(0, R.id.installed));
		// The installed version reads "SD : " followed by the version, 1.1 here; after removal the
		// version part becomes " - ".
		assertEquals("SD : 1.1", rowText(0, R.id.installed_version));

		// the widget's icon for a google icon url now comes from the skin's file
		Bitmap icon = new WebserviceHelper("google").getIconsHelper().getIconBitmapForForecast(mActivity,
				"/ig/images/weather/sunny.gif", true, true, "glass", SkinHelper.BitmapSize.LARGE_128);
		// Robolectric's bitmap shadow records the file the bitmap was decoded from, which proves
		// the icon came from the skin folder and not a built-in drawable.
		assertEquals(new File(skinDir, "sunny.png").getPath(), shadowOf(icon).getCreatedFromPath());

		contextMenu(SkinManagerActivity.CONTEXTMENU_REMOVE, 0);
		awaitSkinManager();
		assertFalse(skinDir.exists());
		assertEquals(mActivity.getString(R.string.skm_install_status_not_installed), rowText(0, R.id.installed));
		assertEquals("SD :  - ", rowText(0, R.id.installed_version));
	}

	@Test
	public void cardSkinMissingOnTheServerIsListedAndNoErrorPageIsKeptAsItsPreview() throws Exception {
		// A local icons skin folder named mine, which the server does not list; mkdirs must
		// succeed or the test stops here.
		File mine = new File(SkinManager.getSkinPathOnSd(mActivity, SkinManager.SkinType.ICONS), "mine");
		assertTrue(mine.mkdirs());
		mActivity.findViewById(R.id.skm_btn_update_list).performClick();
		awaitSkinManager();

		// Two server skins plus the local one, which is added as row 2.
		assertEquals(3, mList.getAdapter().getCount());
		assertEquals("mine", rowText(2, R.id.toptext));
		// No preview file may be saved beside the skin, because the server has no preview for it
		// to send.
		assertFalse(new File(mine.getParentFile(), "mine_preview.png").exists());
	}

	@Test
	public void serverDownShowsTheListDownloadError() throws Exception {
		// This system property makes StubServer act as down. It is cleared in finally so later
		// tests in the same JVM see a working server even if the wait fails.
		System.setProperty("forecast_weather.skins_server_down", "true");
		try {
			mActivity.findViewById(R.id.skm_btn_update_list).performClick();
			awaitSkinManager();
		} finally {
			System.clearProperty("forecast_weather.skins_server_down");
		}
		assertEquals(mActivity.getString(R.string.skm_pb_download_list),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void selectIsNotAvailableInFreeMode() {
		// Select is refused with an alert at once, with no background work to wait for.
		contextMenu(SkinManagerActivity.CONTEXTMENU_SELECT, 0);
		assertEquals(mActivity.getString(R.string.common_feature_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void doneSavesTheSkinsAndForcesAnUpdate() {
		mActivity.findViewById(R.id.skm_btn_done).performClick();

		// Done writes the skin and background columns back to the row; try-with-resources closes
		// the cursor even when an assertion fails.
		try (Cursor cursor = mActivity.getContentResolver().query(mWidgetUri, new String[] {"skin", "background"}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("", cursor.getString(0)); // free mode: no icon skin
			assertEquals("", cursor.getString(1)); // started with the widget id extra: nothing was chosen here
		}
		// Done also starts UpdateService so the widget redraws with the saved values, then
		// finishes the screen.
		assertEquals(UpdateService.class.getName(), shadowOf(mActivity).getNextStartedService().getComponent().getClassName());
		assertTrue(mActivity.isFinishing());
	}
}
