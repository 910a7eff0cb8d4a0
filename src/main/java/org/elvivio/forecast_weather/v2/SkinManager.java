/*
 * Keeps the list of weather icon skins and background images a user can install, and manages their
 * files on external storage. Two in-memory SkinData lists are rebuilt by refreshSkinList from
 * three sources: a saved local XML list, a server XML list that is downloaded again only when the
 * cached copy is over a day old or a refresh is forced, and whatever skin folders or png files are
 * already on the card. Icon skins install by downloading a zip and extracting it into a folder.
 * Both install and remove rewrite the local list, so installed versions persist across runs. The
 * *Thread methods show a progress dialog, do the work on a background thread, then post returnRes
 * to the UI thread, which refreshes the adapter and reports the shared errorMsg (empty means
 * success).
 */
package org.elvivio.forecast_weather.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TimeFormatException;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.SkinHelper;
import org.elvivio.forecast_weather.v2.WeatherForecastProvider.WebserviceHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The thread launchers and returnRes dereference mSkinManagerActivity and mSkinListAdapter.
 * Instances that will use them must come from the three-argument constructor, or have the adapter
 * set through setSkinListAdapter. The one-argument form suits only the synchronous methods.
 */
public class SkinManager {
    private static final String TAG = "SkinManager";
    /**
     * Gates every debug log call in the class.
     */
    private static final boolean LOGD = true;

    /**
     * Read from a system property, falling back to the built-in default. Every server URL in this
     * class is built by string concatenation onto this value.
     */
    public static final String SERVER_ADDRESS = System.getProperty("forecast_weather.skins_server", "http://www.skins-host.example/");

    /**
     * Saved list of known skins with their server and installed versions, stored in the GENERAL
     * skins directory. It is written by saveListToXml and read back by the same parser used for
     * the server list.
     */
    protected static final String LOCAL_SKIL_LIST_XML = "_local_skin_list.xml";
    /**
     * Cached copy of the server list, kept in the same directory. Its modification time decides
     * whether refreshSkinList downloads it again.
     */
    private static final String SKIN_LIST_FILENAME = "_skin_list.xml";

    /**
     * Attribute names are shared by parseXmlResponse and saveListToXml, so the local file uses
     * exactly the server's format plus installed_version.
     */
    private static final String ATTR_SKIN_ZIP_NAME = "zip_name";
    private static final String ATTR_SKIN_LONG_NAME = "long_name";
    private static final String ATTR_SKIN_SERVER_VERSION = "version";
    private static final String ATTR_SKIN_INSTALLED_VERSION = "installed_version";

    /**
     * The list tag is the root written by saveListToXml. The parser puts skin entries in the icon
     * list and background entries in the background list, wherever those entries appear.
     */
    private static final String TAG_SKIN = "skin";
    private static final String TAG_BACKGROUND = "background";
    private static final String TAG_LIST = "list";

    /**
     * Chunk size for copy loops and the output buffer size. The larger input size buffers the zip
     * download stream.
     */
    private static final int IO_OUT_BUFFER_SIZE = 50000;
    private static final int IO_IN_BUFFER_SIZE = 500000;

    /**
     * Resolves to SERVER_ADDRESS followed by "/org.elvivio.forecast_weather/skins/_skin_list.xml".
     * It is fixed once, when the class loads.
     */
    private static final String WEBSERVICE_SKIN_LIST_URL = SERVER_ADDRESS + "/org.elvivio.forecast_weather" + "/skins/" + SKIN_LIST_FILENAME;
    private static final String THREAD_NAME_SKIN_LIST = "SkinListBackground";

    /**
     * ICONS are zip archives extracted into a folder per skin, BACKGROUND entries are single png
     * files, and GENERAL is only the parent folder holding the list files.
     */
    public static enum SkinType {ICONS, BACKGROUND, GENERAL}

    private Context ctx = null;
    /**
     * The getters return these same list objects, so adapters holding them see in-place changes.
     * refreshSkinList clears and refills them rather than replacing them.
     */
    private ArrayList<SkinData> mSkinIconsData = null;
    private ArrayList<SkinData> mSkinBackgroundsData = null;
    /**
     * Created by the thread launchers and dismissed by returnRes. extractSkinZipFromServer also
     * moves its progress when it is not null.
     */
    private ProgressDialog mProgressDialog = null;
    private SkinManagerActivity.SkinAdapter mSkinListAdapter = null;
    private SkinManagerActivity mSkinManagerActivity = null;
    /**
     * Empty string means the last operation succeeded. Background work sets it and returnRes reads
     * it on the UI thread after the thread finishes.
     */
    private String errorMsg = "";
    /**
     * Computed once in the constructor from the GENERAL skin path, so it always points at the
     * local list file.
     */
    private String mLocalSkinListPath = "";

    public SkinManager(Context context_p) {
        ctx = context_p;
        mSkinIconsData = new ArrayList<SkinData>();
        mSkinBackgroundsData = new ArrayList<SkinData>();
        mLocalSkinListPath =  SkinManager.getSkinPathOnSd(ctx, SkinType.GENERAL) + "/" + LOCAL_SKIL_LIST_XML;
    }

    public SkinManager(Context context_p, SkinManagerActivity skinManagerActivity_p, SkinManagerActivity.SkinAdapter skinAdapter_p) {
        ctx = context_p;
        mSkinManagerActivity = skinManagerActivity_p;
        mSkinIconsData = new ArrayList<SkinData>();
        mSkinBackgroundsData = new ArrayList<SkinData>();
        mSkinListAdapter = skinAdapter_p;
        mLocalSkinListPath =  SkinManager.getSkinPathOnSd(ctx, SkinType.GENERAL) + "/" + LOCAL_SKIL_LIST_XML;
    }

    public void setSkinListAdapter(SkinManagerActivity.SkinAdapter skinAdapter_p) {
        mSkinListAdapter = skinAdapter_p;
    }

    public ArrayList<SkinData> getSkinIconsData() {
        return mSkinIconsData;
    }

    public ArrayList<SkinData> getSkinBackgroundsData() {
        return mSkinBackgroundsData;
    }

    /**
     * Moves an older visible data folder to its dot-prefixed hidden name under the external
     * storage root. The ".v2" is stripped first, so for example package
     * org.elvivio.forecast_weather.v2 maps ".../org.elvivio.forecast_weather" to
     * ".../.org.elvivio.forecast_weather". Nothing happens when the old folder is absent.
     */
    public void renameOldSkinDirectory() {
        // Move the old skin directory to the hidden one
        File dir = new File(Environment.getExternalStorageDirectory()+"/"+ctx.getPackageName().replace(".v2", ""));
        if (dir.exists()) {
            dir.renameTo(new File(Environment.getExternalStorageDirectory()+"/."+ctx.getPackageName().replace(".v2", "") ));
        }
    }

    /**
     * All three enum values produce a path ending in "/". With storage root /mnt/sdcard and
     * package org.elvivio.forecast_weather.v2, ICONS gives
     * /mnt/sdcard/.org.elvivio.forecast_weather/skins/icons/. Null is returned only for a null
     * type.
     */
    public static String getSkinPathOnSd(Context context, SkinType skiType_p) {
        if (skiType_p == SkinType.ICONS) {
            return (Environment.getExternalStorageDirectory()+"/."+context.getPackageName().replace(".v2", "")+"/skins/icons/");
        } else if (skiType_p == SkinType.BACKGROUND) {
            return (Environment.getExternalStorageDirectory()+"/."+context.getPackageName().replace(".v2", "")+"/skins/backgrounds/");
        } else if (skiType_p == SkinType.GENERAL) {
            return (Environment.getExternalStorageDirectory()+"/."+context.getPackageName().replace(".v2", "")+"/skins/");
        }

        return null;
    }

    /**
     * ICONS maps straight to the skins folder on the server, where icon zips and previews sit
     * beside each other; BACKGROUND maps to its backgrounds subfolder. GENERAL and null give null,
     * so callers must never pass them.
     */
    public static String getSkinPathOnServer(Context context, SkinType type) {
        if (type == SkinType.ICONS) {
            return (SERVER_ADDRESS+context.getPackageName().replace(".v2", "")+"/skins/");
        } else if (type == SkinType.BACKGROUND) {
            return (SERVER_ADDRESS+context.getPackageName().replace(".v2", "")+"/skins/backgrounds/");
        }

        return null;
    }

    /**
     * Must run on the UI thread because it builds dialogs. When storage is not mounted it only
     * shows an alert and starts no thread.
     */
    public void downloadAndInstallSkinThread(final String skinName, final SkinManager.SkinType type, final String version) {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getResources().getString(R.string.skm_title))
                    .setMessage(ctx.getResources().getString(R.string.skm_sdcard_pb))
                    .setNegativeButton(ctx.getResources().getString(R.string.skm_btn_cancel), null)
                    .show();
        } else {
            // Installs first, then forces a list refresh only on success so the new skin shows as
            // installed. refreshSkinList resets errorMsg itself, so it runs only when there is
            // nothing left to report.
            Runnable refreshSkinsThread = new Runnable() {
                public void run() {
                    downloadAndInstallSkin(skinName, type, version);
                    if (errorMsg.equals("")) {
                        refreshSkinList(true);
                    }
                    // returnRes is posted in every case, so the dialog is always dismissed even
                    // after a failure.
                    mSkinManagerActivity.runOnUiThread(returnRes);
                }
            };

            // Horizontal style because extraction sets the maximum to the download length and
            // advances the bar by compressed bytes written.
            mProgressDialog = new ProgressDialog(ctx);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(ctx.getString(R.string.common_please_wait));
            mProgressDialog.setMessage(ctx.getString(R.string.common_retreiving_data));
            mProgressDialog.show();

            // The install thread reuses the list thread's name.
            Thread thread = new Thread(null, refreshSkinsThread, THREAD_NAME_SKIN_LIST);
            thread.start();
        }
    }

    /**
     * Shared completion step for both background jobs. The order is: notify the adapter so new
     * list contents show, dismiss the progress dialog, then show any error on top.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            mSkinListAdapter.notifyDataSetChanged();
            mProgressDialog.dismiss();
            if (!errorMsg.equals("")) {
                new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getResources().getString(R.string.skm_title))
                        .setMessage(errorMsg)
                        .setNegativeButton(ctx.getResources().getString(R.string.common_ok), null)
                        .show();
            }
        }
    };

    /**
     * Runs synchronously on the calling thread. Only ICONS with a non-empty name do anything; the
     * empty name is the built-in skin. Any other type leaves errorMsg empty and returns.
     */
    public void downloadAndInstallSkin(String skinName_p, SkinType type, String version_p) {
        String skinZipPathOnServer = "";

        errorMsg = "";

        try {
            // don't do anything for default skin
            if (!skinName_p.equals("") && type == SkinType.ICONS) {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                    // For example, skin "clouds" gives the ICONS server path plus "clouds.zip",
                    // extracted into the ICONS card path plus "clouds/".
                    skinZipPathOnServer = getSkinPathOnServer(ctx, type) + skinName_p + ".zip";

                    // Unzip
                    String extractPathOnSd = getSkinPathOnSd(ctx, type) + skinName_p + "/";
                    // The extractor returns an empty string on success or its last error message.
                    errorMsg = extractSkinZipFromServer(skinZipPathOnServer, extractPathOnSd);

                    // Set the installed version
                    SkinData sk = getSkinFromZipName(skinName_p, type);
                    if (sk != null) {
                        sk.setInstalledVersion(version_p);
                        saveListToXml(mLocalSkinListPath);
                    }
                } else {
                    errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                }
            }
        } catch (Exception e) {
            if (LOGD) Log.d(TAG, "Error download or extracting skin ZIP file");
            errorMsg = ctx.getString(R.string.skm_pb_download);
        }
    }

    /**
     * File deletion happens only while storage is mounted, but the list update below runs either
     * way. The empty name (built-in skin) is never removed.
     */
    public void removeInstalledSkin(String skinName_p, SkinType type) {
        // don't do anything for default skin
        if (!skinName_p.equals("")) {
            if (type == SkinType.ICONS) {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                    String extractPathOnSd = getSkinPathOnSd(ctx, type) + skinName_p + "/";

                    // Remove directory
                    File directory = new File(extractPathOnSd);
                    deleteDirectory(directory);
                }
            } else if (type == SkinType.BACKGROUND) {
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  {
                    String extractPathOnSd = getSkinPathOnSd(ctx, type) + skinName_p + ".png";

                    // Remove file
                    File background = new File(extractPathOnSd);
                    background.delete();
                }
            }

            // Set the version name to empty to indicate it's not installed
            SkinData sk = getSkinFromZipName(skinName_p, type);
            // An entry with no server version exists only because of local files, so it is dropped
            // from the list. A server skin stays listed, with its installed version cleared, so it
            // can be installed again.
            if (sk != null) {
                // Remove from the list only if it's not in the server
                if (type.equals(SkinType.ICONS)) {
                    if (sk.getServerVersion().equals("")) {
                        mSkinIconsData.remove(sk);
                    } else {
                        sk.setInstalledVersion("");
                    }
                } else if (type.equals(SkinType.BACKGROUND)) {
                    if (sk.getServerVersion().equals("")) {
                        mSkinBackgroundsData.remove(sk);
                    } else {
                        sk.setInstalledVersion("");
                    }
                }
                // Persists the change so the next refreshSkinList loads the updated versions.
                saveListToXml(mLocalSkinListPath);
            }
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. When the path exists
     * it must be a directory, since the listFiles result is looped over directly. Returns the
     * result of deleting the path itself, so a missing path gives false.
     */
    public static boolean deleteDirectory(File path) {
        if(path.exists()) {
            File[] files = path.listFiles();
            for (int i =0; i<files.length; i++){
                if(files[i].isDirectory()){
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return(path.delete());
    }

    // showing the progress dialog
    public void refreshSkinListThread(final boolean forceSkinListDownload) {
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getResources().getString(R.string.skm_title))
                    .setMessage(ctx.getResources().getString(R.string.skm_sdcard_pb))
                    .setNegativeButton(ctx.getResources().getString(R.string.skm_btn_cancel), null)
                    .show();
        } else {
            Runnable refreshSkinsThread = new Runnable() {
                public void run() {
                    refreshSkinList(forceSkinListDownload);
                    mSkinManagerActivity.runOnUiThread(returnRes);
                }
            };

            mProgressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.common_please_wait), ctx.getString(R.string.common_retreiving_data), true);

            Thread thread = new Thread(null, refreshSkinsThread, THREAD_NAME_SKIN_LIST);
            thread.start();
        }
    }

    /**
     * Rebuilds both lists in this order: clear them, load the local list as new entries, download
     * the server list when needed, merge server versions into the loaded entries, compute
     * installed state and previews, add skins found only on the card, then save. When the cached
     * server list is fresh it is not parsed again; server versions then come from the saved local
     * list.
     */
    public void refreshSkinList(boolean forceSkinListDownload) {
        String xmlFileToParse = getSkinPathOnSd(ctx, SkinType.GENERAL) + "/" + SKIN_LIST_FILENAME;
        boolean isUpdatedServerSkinList = false;
        boolean updateSkinListOnly = false;

        errorMsg = "";

        mSkinIconsData.clear();
        mSkinBackgroundsData.clear();

        // First load the local already installed skin list...
        if ((new File(mLocalSkinListPath).exists())) {
            getServerSkinListFromXml(mLocalSkinListPath, false);
            updateSkinListOnly = true;
        }

        try {
            // Test if we have to download the skin list from server
            try {
                File testFile = new File(xmlFileToParse);
                boolean downloadListFromServer = false;

                if (testFile.exists()) {
                    // For example, a cache last modified 25 hours ago gives lastModified plus 24
                    // hours earlier than now, so the list is downloaded again.
                    if ((testFile.lastModified() + DateUtils.DAY_IN_MILLIS) < System.currentTimeMillis()) {
                        downloadListFromServer = true;
                    }
                } else {
                    downloadListFromServer = true;
                }

                // Update the list of skins once a day
                if (downloadListFromServer || forceSkinListDownload) {
                    downloadFileFromServer(WEBSERVICE_SKIN_LIST_URL, getSkinPathOnSd(ctx, SkinType.GENERAL) + "/" + SKIN_LIST_FILENAME, SkinType.GENERAL);
                    isUpdatedServerSkinList = true;
                }
            } catch ( Exception e) {
                if (LOGD) Log.d(TAG, "Error getting XML list");
                errorMsg = ctx.getString(R.string.skm_pb_download_list);
                // The finally block below still runs, merging card contents into the lists. This
                // return then skips the final save, so the local file is left as it was.
                return;
            }
        } finally {
            try {
                // Update server skin list
                if (isUpdatedServerSkinList) {
                    // Clearing server versions first means any skin dropped from the server ends
                    // with an empty server version. saveListToXml then omits it unless it is
                    // installed.
                    cleanServerVersions();
                    getServerSkinListFromXml(xmlFileToParse, updateSkinListOnly);
                }

                // List skins from the server
                for (int i=0; i < mSkinIconsData.size(); i++) {
                    String skinName = mSkinIconsData.get(i).getShortName();
                    if (skinName.equals("")||skinName.equals("internal")) {
                        Bitmap iconPreview;
                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                        bfo.inPreferredConfig = Bitmap.Config.RGB_565;
                        bfo.inSampleSize = 2;
                        iconPreview = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.weather_large_clear, bfo);

                        // Default build-in skin
                        mSkinIconsData.get(i).setInstalled(true);
                        mSkinIconsData.get(i).setPreviewIcon(iconPreview);

                        continue;
                    }

                    // Check if the skin directory is present
                    String skinPathOnSdcard = getSkinPathOnSd(ctx, SkinType.ICONS) + "/" + skinName;
                    File dir = new File(skinPathOnSdcard);
                    if (dir.isDirectory()) {
                        mSkinIconsData.get(i).setInstalled(true);
                    } else {
                        mSkinIconsData.get(i).setInstalled(false);
                    }

                    // Download the icon preview if not already done...
                    String iconPreviewPath = getSkinPathOnSd(ctx, SkinType.ICONS) + "/" + skinName + "_preview.png";
                    // Each preview is fetched once and cached next to the skin folders as
                    // name_preview.png. A failure is only logged, so one missing preview does not
                    // stop the rest of the list.
                    try {
                        if (!(new File(iconPreviewPath).exists())) {
                            downloadFileFromServer(SkinManager.getSkinPathOnServer(ctx, SkinType.ICONS) + "/" + skinName + "_preview.png", iconPreviewPath, SkinType.ICONS);
                        }
                        Bitmap iconPreview = SkinHelper.getIconBitmapInSize(iconPreviewPath, SkinHelper.BitmapSize.MEDIUM_64);
                        mSkinIconsData.get(i).setPreviewIcon(iconPreview);
                    } catch (Exception e) {
                        if (LOGD) Log.d(TAG, "Impossible to set server icon preview");
                    }
                }

                // List the installed skins from the SD card
                {
                    // Adds skin folders that no list entry names, such as skins installed by hand.
                    // The preview pngs in this folder are plain files, so the isDirectory check
                    // skips them.
                    String skinsPath = getSkinPathOnSd(ctx, SkinType.ICONS);
                    File folder = new File(skinsPath);
                    if (folder.exists()) {
                        File[] folderFileList = folder.listFiles();
                        for (int i = 0; i < folderFileList.length; i++) {
                            if (folderFileList[i].isDirectory()) {
                                // Check if already present in the skin list
                                boolean exist = false;
                                for (int j = 0; j < mSkinIconsData.size(); j++) {
                                    if (mSkinIconsData.get(j).getShortName().equals(folderFileList[i].getName())) {
                                        exist = true;
                                    }
                                }

                                if (!exist) {
                                    // Download the icon preview if not already done...
                                    Bitmap iconPreview = null;
                                    String iconPreviewPath = getSkinPathOnSd(ctx, SkinType.ICONS) + "/" + folderFileList[i].getName() + "_preview.png";
                                    try {
                                        if (!(new File(iconPreviewPath).exists())) {
                                            downloadFileFromServer(SkinManager.getSkinPathOnServer(ctx, SkinType.ICONS) + "/" + folderFileList[i].getName() + "_preview.png", iconPreviewPath, SkinType.ICONS);
                                        }
                                        iconPreview = SkinHelper.getIconBitmapInSize(iconPreviewPath, SkinHelper.BitmapSize.MEDIUM_64);
                                    } catch (Exception e) {
                                        if (LOGD) Log.d(TAG, "Impossible to set server icon preview");
                                    }

                                    // Add the entry to the list...
                                    mSkinIconsData.add(new SkinManager.SkinData(folderFileList[i].getName(), "", true, "?", iconPreview));
                                }
                            }
                        }
                    }
                }

                //
                // Install the backgrounds
                //

                // List skins from the server
                for (int i = 0; i < mSkinBackgroundsData.size(); i++) {
                    String skinName = mSkinBackgroundsData.get(i).getShortName();
                    if (skinName.equals("") || skinName.equals("internal")) {
                        // Default build-in skin, always set as installed
                        mSkinBackgroundsData.get(i).setInstalled(true);

                        Bitmap bitmapExpanded = SkinHelper.getBackgroundBitmap(ctx, false, "", 64, 64);
                        mSkinBackgroundsData.get(i).setPreviewIcon(bitmapExpanded);
                        continue;
                    }

                    // Path of the background image on the sdcard
                    String skinBackgroundPathOnSdcard = getSkinPathOnSd(ctx, SkinType.BACKGROUND) + "/" + skinName + ".png";

                    // If the file does not exist, download the file from the server
                    try {
                        if (!(new File(skinBackgroundPathOnSdcard).exists())) {
                            downloadFileFromServer(SkinManager.getSkinPathOnServer(ctx, SkinType.BACKGROUND) + "/" + skinName + ".png", skinBackgroundPathOnSdcard, SkinType.BACKGROUND);
                        }
                        Bitmap bitmapExpanded = SkinHelper.getBackgroundBitmap(ctx, true, skinName, 48, 48);
                        mSkinBackgroundsData.get(i).setPreviewIcon(bitmapExpanded);
                    } catch (Exception e) {
                        if (LOGD) Log.d(TAG, "Impossible to set server icon preview");
                    }

                    // Set installed version (for the update)
                    if ((new File(skinBackgroundPathOnSdcard).exists())) {
                        mSkinBackgroundsData.get(i).setInstalled(true);
                        // Backgrounds have no separate install step, so when the file is present
                        // the installed version simply follows the server version.
                        mSkinBackgroundsData.get(i).setInstalledVersion(mSkinBackgroundsData.get(i).getServerVersion());
                    } else {
                        mSkinBackgroundsData.get(i).setInstalled(false);
                        mSkinBackgroundsData.get(i).setInstalledVersion("");
                    }
                }

                // List the installed background skins from the SD card
                {
                    // Every file in the backgrounds folder counts. replace strips each ".png"
                    // occurrence, so for example "sunset.png" becomes the name "sunset" and is
                    // added if no entry has that name.
                    String skinsBackgroundPath = getSkinPathOnSd(ctx, SkinType.BACKGROUND);
                    File folder = new File(skinsBackgroundPath);
                    if (folder.exists()) {
                        File[] folderFileList = folder.listFiles();
                        for (int i = 0; i < folderFileList.length; i++) {
                            // Check if already present in the skin list
                            boolean exist = false;
                            String skinBackgroundName = folderFileList[i].getName().replace(".png", "");

                            for (int j = 0; j < mSkinBackgroundsData.size(); j++) {
                                if (mSkinBackgroundsData.get(j).getShortName().equals(skinBackgroundName)) {
                                    exist = true;
                                }
                            }

                            if (!exist) {
                                Bitmap bitmapExpanded = SkinHelper.getBackgroundBitmap(ctx, true, skinBackgroundName, 48, 48);

                                // Add the entry to the list...
                                mSkinBackgroundsData.add(new SkinManager.SkinData(skinBackgroundName, "", true, "?", bitmapExpanded));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while merging sets an error, but unlike a list-download failure the
                // save below still runs.
                if (LOGD) Log.d(TAG, "Error reading skins from sd card");
                errorMsg = ctx.getString(R.string.skm_pb_list_skins);
            }
        }

        // Save the list
        saveListToXml(mLocalSkinListPath);
    }

    /**
     * Resets only server versions; installed versions and installed flags are kept for the merge
     * that follows.
     */
    private void cleanServerVersions() {
        for (SkinData data : mSkinIconsData) {
            data.setServerVersion("");
        }

        for (SkinData data : mSkinBackgroundsData) {
            data.setServerVersion("");
        }
    }

    /**
     * Uses a new HttpClient per call. Any status other than 200 becomes an IOException carrying
     * that status, and network errors propagate the same way to the caller.
     */
    public void downloadFileFromServer (String fileUrl, String oututFile, SkinType type) throws IOException {
        String errorMsg = "";
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(fileUrl);

        if (LOGD) Log.d(TAG, "download : " + fileUrl);
        try {
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (LOGD) Log.d(TAG, "Request returned status " + status);
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Request returned status " + status);
            }

            HttpEntity entity = response.getEntity();

            // Creates the folder for the given type, not the output file's parent, so callers must
            // pass the type whose folder holds oututFile.
            File dirOutputFile = new File(getSkinPathOnSd(ctx, type) + "/");
            dirOutputFile.mkdirs();
            writeStreamToFile(entity.getContent(), new File(oututFile), errorMsg);
        }  catch (IOException e) {
            // the callers tell which download failed
            throw e;
        }
    }

    // ========================== Parse server xml skin list ===========================

    public void getServerSkinListFromXml(String xmlFilePath_p, boolean updateSkinListOnly_p) {
        Reader responseReader = null;

        try {
            responseReader = new InputStreamReader(new FileInputStream(xmlFilePath_p));
        } catch (IOException e) {
            if (LOGD) Log.d(TAG, "Problem getting skin list");
        }

        if (responseReader != null) {
            try {
                parseXmlResponse(responseReader, updateSkinListOnly_p);
            } catch (WebserviceHelper.ForecastParseException e) {
                if (LOGD) Log.d(TAG, "Problem parsing skin list");
                (new File(xmlFilePath_p)).delete(); // Delete the XML file we just did not parse...
                if (LOGD) Log.d(TAG, "delete XML file");
            } finally {
                try {
                    responseReader.close();
                } catch (IOException e) {
                    if (LOGD) Log.d(TAG, "Problem closing skin list");
                }
            }
        }
    }

    /**
     * Walks every start tag and reacts only to skin and background elements, so their nesting does
     * not matter. Missing version attributes become "". In update mode a known name gets only its
     * server version. Otherwise, or for an unknown name, a new entry is added with installed set
     * to false.
     */
    private void parseXmlResponse(Reader response, boolean updateSkinListOnly_p) throws WebserviceHelper.ForecastParseException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(response);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    String thisTag = xpp.getName();
                    String zip_name = "";
                    String long_name = "";
                    String server_version  = null;
                    String installed_version  = null;
                    SkinData sk = null;
                    if (TAG_SKIN.equals(thisTag)) {

                        // Read the attributes
                        zip_name = xpp.getAttributeValue(null, ATTR_SKIN_ZIP_NAME);
                        long_name = xpp.getAttributeValue(null, ATTR_SKIN_LONG_NAME);
                        server_version = xpp.getAttributeValue(null, ATTR_SKIN_SERVER_VERSION);
                        installed_version = xpp.getAttributeValue(null, ATTR_SKIN_INSTALLED_VERSION);

                        if (installed_version == null) installed_version = "";
                        if (server_version == null) server_version = "";

                        // Add the entry to the list...
                        if (isPlainFileName(zip_name)) {
                            sk = getSkinFromZipName(zip_name, SkinType.ICONS);
                            if ((updateSkinListOnly_p) && (sk != null)) {
                                sk.setServerVersion(server_version);
                            } else {
                                mSkinIconsData.add(new SkinManager.SkinData(zip_name, long_name, false, server_version, installed_version));
                            }
                        } else {
                            if (LOGD) Log.d(TAG, "Ignoring skin with invalid name");
                        }
                    }

                    if (TAG_BACKGROUND.equals(thisTag)) {

                        // Read the attributes
                        zip_name = xpp.getAttributeValue(null, ATTR_SKIN_ZIP_NAME);
                        long_name = xpp.getAttributeValue(null, ATTR_SKIN_LONG_NAME);
                        server_version = xpp.getAttributeValue(null, ATTR_SKIN_SERVER_VERSION);
                        installed_version = xpp.getAttributeValue(null, ATTR_SKIN_INSTALLED_VERSION);

                        if (installed_version == null) installed_version = "";
                        if (server_version == null) server_version = "";

                        // Add the entry to the list...
                        if (isPlainFileName(zip_name)) {
                            sk = getSkinFromZipName(zip_name, SkinType.BACKGROUND);
                            if ((updateSkinListOnly_p) && (sk != null)) {
                                sk.setServerVersion(server_version);
                            } else {
                                mSkinBackgroundsData.add(new SkinManager.SkinData(zip_name, long_name, false, server_version, installed_version));
                            }
                        } else {
                            if (LOGD) Log.d(TAG, "Ignoring background with invalid name");
                        }
                    }
                }
                eventType = xpp.next();
            }

       } catch (IOException e) {
            // All three parse failure kinds are wrapped in one exception type, which the caller
            // handles by deleting the file.
            throw new WebserviceHelper.ForecastParseException("Problem parsing XML forecast", e);
        } catch (XmlPullParserException e) {
            throw new WebserviceHelper.ForecastParseException("Problem parsing XML forecast", e);
        } catch (TimeFormatException e) {
            throw new WebserviceHelper.ForecastParseException("Problem parsing XML forecast", e);
        }
    }

    /**
     * Returns true only when File.getName leaves the name unchanged, meaning it has no separator,
     * and it is neither "." nor "..". For example, "a/b" gives "b" and is rejected. The empty name
     * passes, which keeps the built-in entry.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return false;
        }
        return new File(name).getName().equals(name) && !name.equals(".") && !name.equals("..");
    }

    /**
     * Returns the first entry whose short name matches, searching the list for the given type.
     * GENERAL, or no match, gives null.
     */
    private SkinData getSkinFromZipName(String zip_name, SkinType type) {
        if (type.equals(SkinType.ICONS)) {
            Iterator<SkinManager.SkinData> it = mSkinIconsData.iterator();
            SkinManager.SkinData singleSkinData = null;

            while (it.hasNext()) {
                singleSkinData = it.next();
                if (singleSkinData.getShortName().equals(zip_name)) {
                    return singleSkinData;
                }
            }
        }

        if (type.equals(SkinType.BACKGROUND)) {
            Iterator<SkinManager.SkinData> it = mSkinBackgroundsData.iterator();
            SkinManager.SkinData singleSkinData = null;

            while (it.hasNext()) {
                singleSkinData = it.next();
                if (singleSkinData.getShortName().equals(zip_name)) {
                    return singleSkinData;
                }
            }
        }

        return null;
    }

    /**
     * Appends to the caller's list without clearing it, and adds only subfolder names. For
     * BACKGROUND, where skins are png files, this adds nothing unless the folder holds subfolders.
     */
    public void getInstalledSkinListStr(ArrayList<String> skinList, SkinType type) {
        String skinsPath = getSkinPathOnSd(ctx, type);
        File folder = new File(skinsPath);
        if (folder.exists()) {
            File[] folderFileList = folder.listFiles();
            for (int i=0; i<folderFileList.length; i++) {
                if (folderFileList[i].isDirectory()) {
                    skinList.add(folderFileList[i].getName());
                }
            }
        }
    }

    // ================================================ Zip Util ==================================================

    public String extractSkinZipFromServer(String url, String outputDirectory) {
        URL downloadUrl = null;
        InputStream in = null;
        String errorMsg = "";
        int zipSize = 0;

        try {
            try {
                downloadUrl = new URL(url);
                in = new BufferedInputStream(downloadUrl.openStream(), IO_IN_BUFFER_SIZE);
                HttpURLConnection conexion = (HttpURLConnection) downloadUrl.openConnection();
                // HttpURLConnection reports -1 when the server sends no length. That value then
                // becomes the progress maximum.
                zipSize = conexion.getContentLength();
            } catch (Exception e) {
                errorMsg = ctx.getResources().getString(R.string.skm_dwnld_failure);
            }


            if (mProgressDialog != null) {
                mProgressDialog.setMax(zipSize);
            }

            ZipInputStream zipStream = new ZipInputStream(in);
            BufferedOutputStream dest = null;
            ZipEntry entry = null;
            long total_count = 0;

            while ((entry = zipStream.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[IO_OUT_BUFFER_SIZE];

                // Compute file name

                String fileName = outputDirectory + entry.getName();
                // For example, outputDirectory ".../icons/clouds/" with entry "day/sun.png" gives
                // ".../icons/clouds/day/sun.png".
                File outFile = new File(fileName);

                // Create a new directory for skin files
                (new File(outputDirectory)).mkdirs();

                // Ignore entries that would be written outside the skin directory
                String canonicalOutputDirectory = new File(outputDirectory).getCanonicalPath() + File.separator;
                if (!outFile.getCanonicalPath().startsWith(canonicalOutputDirectory)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    if (LOGD) Log.d(TAG, "Create Folder " + outFile);
                } else {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile);
                    } catch (FileNotFoundException e) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_failure);
                    }

                    dest = new BufferedOutputStream(fos, IO_OUT_BUFFER_SIZE);

                    if (dest == null) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_failure);
                    }

                    try {
                        // Reads until this entry ends; ZipInputStream returns -1 at each entry
                        // boundary, not only at the end of the archive.
                        while ((count = zipStream.read(data, 0, IO_OUT_BUFFER_SIZE)) != -1) {
                            dest.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                    }

                    // Progress counts compressed bytes so it is in the same units as the download
                    // length used as maximum.
                    total_count += entry.getCompressedSize();

                    try {
                        dest.flush();
                    } catch (IOException e) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                    }

                    try {
                        dest.close();
                    } catch (IOException e) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                    }
                    try {
                        fos.close();
                    } catch (IOException e) {
                        errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                    }

                    mProgressDialog.setProgress((int)total_count);
                }
            }

            // Fills the bar at the end, since summed entry sizes need not equal the content
            // length.
            mProgressDialog.setProgress(zipSize);
        } catch (IOException e) {
            errorMsg = ctx.getResources().getString(R.string.skm_dwnld_failure);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
            }
        }

        return errorMsg;
    }

    /**
     * Copies in fixed chunks until end of stream. A write failure is rethrown with the localized
     * storage error message, keeping the original as cause. The input stream is closed in every
     * case, and the output is closed when it was opened.
     */
    public void writeStreamToFile(InputStream is, File file, String errorMsg) throws IOException {
        // Write the file to the sdcard
        DataOutputStream out = null;
        try {
            int count;
            byte data[] = new byte[IO_OUT_BUFFER_SIZE];
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // Transfer bytes from the inputfile to the output file
            while ((count = is.read(data, 0, IO_OUT_BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
        } catch (IOException e) {
            throw new IOException(ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb), e);
        } finally {
            // Close the streams
            is.close();
            if (out != null) out.close();
        }
    }

    // ================================================= Skin Data ================================================

    public void saveListToXml(String filePath_p) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_LIST);

            for (SkinData singleSkinData : this.mSkinIconsData) {
                // Do not store skins with no version. Not necessary to retain the skin if it's not on the server
                // and not installed
                if ((!singleSkinData.getServerVersion().equals("")) || (!singleSkinData.getInstalledVersion().equals("")) || (singleSkinData.isInstalled())) {
                    serializer.startTag("", TAG_SKIN);
                    serializer.attribute("", ATTR_SKIN_ZIP_NAME, singleSkinData.getShortName());
                    serializer.attribute("", ATTR_SKIN_LONG_NAME, singleSkinData.getLongName());
                    serializer.attribute("", ATTR_SKIN_SERVER_VERSION, singleSkinData.getServerVersion());

                    if (singleSkinData.getInstalledVersion() != null) {
                        serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, singleSkinData.getInstalledVersion());
                    } else {
                        serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, "");
                    }
                    serializer.endTag("", TAG_SKIN);
                }
            }

            for (SkinData singleSkinData : this.mSkinBackgroundsData) {
                // Do not store skins with no version. Not necessary to retain the skin if it's not on the server
                // and not installed
                if ((!singleSkinData.getServerVersion().equals("")) || (!singleSkinData.getInstalledVersion().equals("")) || (singleSkinData.isInstalled())) {
                    serializer.startTag("", TAG_BACKGROUND);
                    serializer.attribute("", ATTR_SKIN_ZIP_NAME, singleSkinData.getShortName());
                    serializer.attribute("", ATTR_SKIN_LONG_NAME, singleSkinData.getLongName());
                    serializer.attribute("", ATTR_SKIN_SERVER_VERSION, singleSkinData.getServerVersion());

                    if (singleSkinData.getInstalledVersion() != null) {
                        serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, singleSkinData.getInstalledVersion());
                    } else {
                        serializer.attribute("", ATTR_SKIN_INSTALLED_VERSION, "");
                    }
                    serializer.endTag("", TAG_BACKGROUND);
                }
            }

            serializer.endTag("", TAG_LIST);
            serializer.endDocument();

            FileOutputStream fos = null;
            try {
                // Overwrites the whole file in one write of UTF-8 bytes, matching the encoding
                // declared in the document header.
                fos = new FileOutputStream(filePath_p);
                fos.write(writer.toString().getBytes("UTF-8"));
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A write failure is recorded in errorMsg rather than thrown. Any other failure
                // while building the document is rethrown as a RuntimeException.
                errorMsg = ctx.getResources().getString(R.string.skm_dwnld_sdcard_pb);
                if (fos != null) fos.close();
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }


    // ============================================== Inner classes ======================================================

    // Data structure to display the list
    public class SkinData {
        private String shortName = "";
        private String longName = "";
        private boolean isInstalled = false;
        private String serverVersion = "";
        private String installedVersion = "";
        private Bitmap previewIcon = null;

        /**
         * Used for entries parsed from XML. They start without a preview until refreshSkinList
         * sets one.
         */
        public SkinData(String shortName_p, String longName_p, boolean isInstalled_p, String version_p, String installed_version_p) {
            shortName = shortName_p;
            longName = longName_p;
            isInstalled = isInstalled_p;
            serverVersion = version_p;
            installedVersion = installed_version_p;
        }

        /**
         * Used for skins found on the card. installedVersion keeps its default of "".
         */
        public SkinData(String shortName_p, String longName_p, boolean isInstalled_p, String version_p, Bitmap bitmapPreview_p) {
            shortName = shortName_p;
            longName = longName_p;
            isInstalled = isInstalled_p;
            serverVersion = version_p;
            previewIcon = bitmapPreview_p;
        }


        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public String getLongName() {
            return longName;
        }

        public void setLongName(String longName) {
            this.longName = longName;
        }

        public boolean isInstalled() {
            return this.isInstalled;
        }

        public void setInstalled(boolean isInstalled) {
            this.isInstalled = isInstalled;
        }

        public Bitmap getPreviewIcon() {
            return previewIcon;
        }

        public void setPreviewIcon(Bitmap previewIcon) {
            this.previewIcon = previewIcon;
        }

        public String getInstalledVersion() {
            return installedVersion;
        }

        public void setInstalledVersion(String installedVersion) {
            this.installedVersion = installedVersion;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }
    }
}
