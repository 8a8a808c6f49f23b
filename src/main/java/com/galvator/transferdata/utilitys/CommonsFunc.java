package com.galvator.transferdata.utilitys;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.Toast;

import com.galvator.transferdata.model.AppModel;
import com.galvator.transferdata.model.CallLogModel;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.model.ImageModel;
import com.galvator.transferdata.model.MusicVideoModel;
import com.galvator.transferdata.model.SmsModel;
import com.galvator.transferdata.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens: logging and toasts, formatting, device and network state,
 * preferences, and the reads and writes over the phone's content (media, apps, contacts, SMS,
 * call log).
 */
public class CommonsFunc {
    public static final String TAG = CommonsFunc.class.getSimpleName();
    /**
     * The preference file MainActivity reads and writes.
     */
    private static final String PREFERENCES_NAME = "transferdata_pre";
    /**
     * Key of the fallback id that getUUID stores. It lives in the same file as MainActivity's
     * values, so no other key may reuse it.
     */
    private static final String KEY_UUID = "uuid";
    /**
     * What WifiInfo.getSSID reports when the phone is not on a network.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    /**
     * Returned by getIPAddress and getIPHotspot when no address is found.
     */
    private static final String NO_IP = "0.0.0.0";
    /**
     * Width of one grid cell in dp, for getColums.
     */
    private static final int COLUMN_WIDTH_DP = 100;
    /**
     * getColums never returns fewer columns than this, even on screens narrower than 300 dp.
     */
    private static final int MIN_COLUMNS = 3;
    /**
     * Side of the app icon made by resize, in dp.
     */
    private static final int ICON_SIZE_DP = 48;

    /**
     * Logs an error with the place it happened.
     */
    public static void AddLogError(Context context, String where, Exception ex) {
        // The context is not used. The exception is both in the message and passed as the
        // throwable, so its stack trace is logged too.
        Log.e(TAG, where + ": " + ex, ex);
    }

    /**
     * Logs an error message with the place it happened.
     */
    public static void AddLogError(Context context, String where, String message) {
        // No throwable here, so only the message text is logged.
        Log.e(TAG, where + ": " + message);
    }

    /**
     * Shows a short toast. Calls from a background thread are posted to the main thread.
     */
    public static void showToast(final Context context, final String message) {
        // On the main thread the toast is shown at once. A Toast made on a thread without a Looper
        // would throw, so other threads post to the main Looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            // The Runnable captures context and message, which is why both parameters are final.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * A byte count as text: below 1024 in B, otherwise with two decimals in KB, MB or GB. For
     * example 500 gives "500 B" and 1572864 gives "1.50 MB".
     */
    public static String formatFileSize(long bytes) {
        // Negative counts also land here, e.g. -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        // Starts in KB and divides again while the value is at least 1024 and a larger unit
        // remains; for 1572864, 1536.0 KB becomes 1.50 MB. Past GB it stays in GB, so 2 TB reads
        // "2048.00 GB".
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the phone's language.
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * Elapsed seconds as "mm:ss", or "hh:mm:ss" from one hour on. For example 75 gives "01:15"
     * and 3725 gives "01:02:05".
     */
    public static String ConvertSecondToString(int seconds) {
        // Integer division splits the count; for 3725, 3725/3600 is 1 hour, 125/60 is 2 minutes
        // and 3725%60 is 5 seconds.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        // Below an hour the hours field is left out, so 3599 gives "59:59".
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * The phone's maker and model, for example "Samsung SM-G960F". The maker is not repeated when
     * the model already starts with it.
     */
    public static String getDeviceName() {
        // Null fields become "" so the comparison and concatenation below cannot throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name;
        // The check ignores case, so with maker "Acme" and model "acme X1" the model alone is
        // used, with no doubled maker.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }
        // Trimming removes the space left when one part is empty. An empty result is returned as
        // it is because charAt(0) would throw.
        name = name.trim();
        if (name.isEmpty()) {
            return name;
        }
        // Only the first letter is raised, e.g. "acme X1" becomes "Acme X1"; the rest keeps its
        // case.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * A stable id of this phone: Settings.Secure.ANDROID_ID, or, when the phone has none, a random
     * UUID made once and kept in the preferences.
     */
    public static String getUUID(Context context) {
        // ANDROID_ID is preferred because it stays the same when the app's data is cleared, while
        // the stored fallback would be lost with the data.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        // A new id is made only on a call that finds none stored. apply writes it in the
        // background, and later calls read the value already cached in SharedPreferences.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * The manifest's versionName. No Context is passed in, so the running application is taken
     * from ActivityThread.currentApplication (a hidden framework method, reached by reflection).
     * Returns "" when it cannot be read.
     */
    public static String getVersionAppName() {
        try {
            // Reflection is needed because ActivityThread is not in the public SDK; a missing
            // class or method, or a null application, ends in "".
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Context application = (Context) activityThread.getMethod("currentApplication").invoke(null);
            if (application == null) {
                return "";
            }
            // Flags 0 asks only for the basic package info, which already includes versionName.
            String versionName = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception ex) {
            Log.e(TAG, "getVersionAppName: " + ex);
        }
        return "";
    }

    /**
     * Opens this app's page in the system settings. MainActivity.onResume sees statusApp and checks
     * the permissions again when the user comes back.
     */
    public static void OpenSettingPermission(Activity activity) {
        // The flag is set before leaving, so onResume can tell this return from an ordinary one.
        MainActivity.statusApp = MainActivity.CODE_OPEN_SETTING_PERMISSION;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI selects this app's own details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Stores a string in the preference file that MainActivity uses.
     */
    public static void setDataString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply saves in the background; a read right after, on the same preferences, already sees
        // the new value.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Grid columns for the screen width: one per 100 dp, at least 3.
     */
    public static int getColums(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are turned into dp so the count depends on physical width. For example, 1080 px
        // at density 3 is 360 dp, giving 3 columns, and 1440 px at 2.625 is 548 dp, giving 5.
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return Math.max(MIN_COLUMNS, widthDp / COLUMN_WIDTH_DP);
    }

    /**
     * Sets the GridView's column count to getColums.
     */
    public static void setColums(Context context, GridView gridView) {
        // Computed anew on each call, so calling it again after a rotation picks up the new width.
        gridView.setNumColumns(getColums(context));
    }

    /**
     * Draws an app icon into a square bitmap of 48 dp, so icons of every kind and size come out
     * the same.
     */
    public static Drawable resize(Context context, Drawable image) {
        // 48 dp in pixels, e.g. 144 px at density 3. Drawing at this size makes every icon square
        // and stretches those that are not.
        int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the Drawable passed in, so the caller's icon keeps these bounds
        // afterwards.
        image.setBounds(0, 0, size, size);
        image.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The MIME type for the file's extension, for example "image/jpeg" for "a.JPG". Null when the
     * file has no extension or the extension is unknown.
     */
    public static String getMimeType(String path) {
        // The extension comes back lowercased, so "a.JPG" looks up "jpg"; MimeTypeMap is asked
        // only when there is an extension.
        String extension = getExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Hands the APK to the system installer.
     */
    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Creates the app's folders of Constants that do not exist yet.
     */
    public static void createFolderIfNeed() {
        // mkdirs also creates missing parent folders, so nested paths need no particular order in
        // this list.
        String[] folders = {Constants.FOLDER_CACHE, Constants.FOLDER_TRANSFER, Constants.FOLDER_IMAGE,
                Constants.FOLDER_MUSIC, Constants.FOLDER_CONVERT_BACKUP};
        for (String folder : folders) {
            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * This phone's address on Wi-Fi, for example "192.168.1.5". The address WifiManager reports is
     * an int with the first byte lowest. When it reports none, the address of the wlan interface is
     * used; "0.0.0.0" when there is none either.
     */
    public static String getIPAddress(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // 0 is what WifiManager reports when there is no Wi-Fi address, so that case goes on
            // to the interface lookup.
            if (info != null && info.getIpAddress() != 0) {
                int ip = info.getIpAddress();
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        // The fallback only looks at interfaces whose name starts with wlan.
        String ip = getIPv4OfInterface(false);
        return ip == null ? NO_IP : ip;
    }

    /**
     * This phone's address as a hotspot: the IPv4 address of its access point interface (wlan*,
     * ap*, softap*). "0.0.0.0" when there is none.
     */
    public static String getIPHotspot(Context context) {
        // WifiManager is not asked here; only interface names decide. Any wlan interface also
        // matches, so whichever matching interface comes first in the enumeration gives the
        // address.
        String ip = getIPv4OfInterface(true);
        return ip == null ? NO_IP : ip;
    }

    /**
     * True when the hotspot is on. WifiManager.isWifiApEnabled is hidden, so it is called by
     * reflection; any failure counts as off.
     */
    public static boolean isApOn(Context context) {
        try {
            WifiManager wifiManager = getWifiManager(context);
            if (wifiManager == null) {
                return false;
            }
            // getMethod finds only public methods. A missing method or a refused call lands in the
            // catch, which takes Throwable so that even errors count as off.
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Unboxing a null result would throw and so also end in false.
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable ex) {
            Log.e(TAG, "isApOn: " + ex);
        }
        return false;
    }

    /**
     * The name of the Wi-Fi this phone is on, without the quotes Android puts around it. With the
     * hotspot on it is the hotspot's name, which the other phone joins. "-1" when there is none;
     * both phones compare this value.
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return "-1";
        }
        // The client SSID is tried first, so a phone on Wi-Fi with its hotspot also on reports the
        // Wi-Fi name.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String ssid = removeQuotes(info.getSSID());
                // Android also reports "<unknown ssid>" when the name may not be read, such as
                // with location off, so that case moves on to the hotspot check too.
                if (ssid != null && !ssid.isEmpty() && !ssid.equals(UNKNOWN_SSID)) {
                    return ssid;
                }
            }
        }
        // The hotspot configuration is read only when no client network name was found, again
        // through a hidden method by reflection.
        if (isApOn(context)) {
            try {
                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);
                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);
                if (config != null) {
                    String ssid = removeQuotes(config.SSID);
                    if (ssid != null && !ssid.isEmpty()) {
                        return ssid;
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, "getWifiName: " + ex);
            }
        }
        // This "-1" is also the value carried in ConnectModel's wifi field, so both phones agree
        // on what "no Wi-Fi" looks like.
        return "-1";
    }

    /**
     * The Wi-Fi link speed in Mbps; -1 when it is unknown or the phone is not on Wi-Fi.
     */
    public static int getLinkSpeedOfWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return -1;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // Without a link, WifiInfo itself reports -1 (LINK_SPEED_UNKNOWN), which matches the null
        // case.
        return info == null ? -1 : info.getLinkSpeed();
    }

    /**
     * getLinkSpeedOfWifi with its unit, for example "72 Mbps".
     */
    public static String getLinkSpeedOfWifiString(Context context) {
        // -1 is passed through unchanged, giving "-1 Mbps" when the speed is unknown.
        return getLinkSpeedOfWifi(context) + " " + WifiInfo.LINK_SPEED_UNITS;
    }

    /**
     * True when location is on (GPS or network provider). From Android 9 the Wi-Fi name can only be
     * read with it on.
     */
    public static boolean isGpsOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Either provider counts, so a network-only location mode is reported as on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the phone is connected to a network, so a request to the server can be tried.
     */
    public static boolean isOnline(Context context) {
        // This checks only for a connected network, not that the server itself answers.
        return isNetworkAvailable(context);
    }

    /**
     * True when there is a connected network of any kind.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Shared by isOnline and isNetworkAvailable; a network that is still connecting counts as
        // not available.
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean CheckWifiOfUser(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Mobile data or Ethernet give false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The images of MediaStore grouped by the folder that holds them, in the order the folders are
     * first met. A section's name is the folder's own name ("/sdcard/DCIM/a.jpg" is in "DCIM"), as
     * frag_thuvien.resetFresh compares it.
     */
    public static ArrayList<ImageFolderModel> getAllImagePath(Context context) {
        // LinkedHashMap keeps the folders in the order they were first seen; a HashMap would
        // reshuffle the sections on each load.
        LinkedHashMap<String, ArrayList<ImageModel>> folders = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnData);
                    // Rows without a path are skipped, so no folder is ever created without an
                    // image.
                    if (path == null || path.isEmpty()) {
                        continue;
                    }
                    File parent = new File(path).getParentFile();
                    // Grouping uses the full parent path, so two folders of the same name in
                    // different places stay separate sections, even though both show that name.
                    String folder = parent == null ? "" : parent.getAbsolutePath();
                    ArrayList<ImageModel> images = folders.get(folder);
                    if (images == null) {
                        images = new ArrayList<>();
                        folders.put(folder, images);
                    }
                    images.add(new ImageModel(path));
                }
            }
        } catch (Exception ex) {
            AddLogError(context, TAG + ".getAllImagePath", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ArrayList<ImageFolderModel> result = new ArrayList<>();
        for (Map.Entry<String, ArrayList<ImageModel>> entry : folders.entrySet()) {
            // Only the last part of the path becomes the section name. If the query fails part
            // way, the folders read so far are still returned.
            result.add(new ImageFolderModel(new File(entry.getKey()).getName(), entry.getValue()));
        }
        return result;
    }

    /**
     * The songs of MediaStore, by title.
     */
    public static ArrayList<MusicVideoModel> getAllSongsLocal(Context context) {
        // The same reader as getAllVideoLocal; only the MediaStore table differs.
        return getAllMediaLocal(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The videos of MediaStore, by title.
     */
    public static ArrayList<MusicVideoModel> getAllVideoLocal(Context context) {
        return getAllMediaLocal(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Adds a received image to MediaStore so the gallery lists it.
     */
    public static void addImageToGallery(String path, Context context) {
        // getMimeType is null for an extension MimeTypeMap does not know. The fallback then builds
        // "image/" plus the extension, with "jpg" changed to "jpeg".
        String mimeType = getMimeType(path);
        if (mimeType == null || mimeType.isEmpty()) {
            String extension = getExtension(path);
            mimeType = "image/" + (extension.equals("jpg") ? "jpeg" : extension);
        }
        // insertMediaRow skips paths the table already has, so receiving the same image twice adds
        // one row.
        insertMediaRow(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, mimeType);
    }

    /**
     * Adds a received song or video to MediaStore so the music or video tab lists it. A video MIME
     * type goes to the videos, anything else to the audio. Without a known MIME type the
     * extension decides: .mp4 is a video, the rest is music.
     */
    public static void insertAudioToLibrary(Context context, String path) {
        String mimeType = getMimeType(path);
        if (mimeType == null || mimeType.isEmpty()) {
            // E.g. "clip.mp4" with no known type becomes "video/mp4" and goes to the video table,
            // while "song.xyz" becomes "audio/mpeg".
            mimeType = getExtension(path).equals("mp4") ? "video/mp4" : "audio/mpeg";
        }
        // Only the MIME prefix decides, so any type MimeTypeMap reports as "video/..." goes to the
        // videos.
        Uri uri = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        insertMediaRow(context, uri, path, mimeType);
    }

    /**
     * The selected images of every folder.
     */
    public static ArrayList<ImageModel> getImageSelected(ArrayList<ImageFolderModel> lstFolder) {
        // Folders are walked in list order and images in folder order, so the result follows the
        // same order as the sections.
        ArrayList<ImageModel> result = new ArrayList<>();
        for (ImageFolderModel folder : lstFolder) {
            for (ImageModel image : folder.getAl_imagepath()) {
                if (image.getSelected()) {
                    result.add(image);
                }
            }
        }
        return result;
    }

    /**
     * The paths of all images of every folder.
     */
    public static ArrayList<String> getPathAllImage(ArrayList<ImageFolderModel> lstFolder) {
        // Selection is ignored here; every image path is returned.
        ArrayList<String> result = new ArrayList<>();
        for (ImageFolderModel folder : lstFolder) {
            for (ImageModel image : folder.getAl_imagepath()) {
                result.add(image.getPath());
            }
        }
        return result;
    }

    /**
     * The paths of all songs or videos.
     */
    public static ArrayList<String> getPathAllMusicOrVideo(ArrayList<MusicVideoModel> lstData) {
        // Selection is ignored; every path is returned in list order.
        ArrayList<String> result = new ArrayList<>();
        for (MusicVideoModel item : lstData) {
            result.add(item.getPath());
        }
        return result;
    }

    /**
     * Bytes of all images on disk.
     */
    public static long getSizeAllImage(ArrayList<ImageFolderModel> lstFolder) {
        long size = 0;
        // Sizes are read from disk at the time of the call; a file that is gone adds 0, since
        // File.length returns 0 for it.
        for (String path : getPathAllImage(lstFolder)) {
            size += new File(path).length();
        }
        return size;
    }

    /**
     * Bytes of all songs or videos on disk.
     */
    public static long getSizeAllMusicOrVideo(ArrayList<MusicVideoModel> lstData) {
        long size = 0;
        // The size text shown in each row is not used; a missing file adds 0.
        for (String path : getPathAllMusicOrVideo(lstData)) {
            size += new File(path).length();
        }
        return size;
    }

    /**
     * True when every song or video is selected.
     */
    public static boolean checkAllMusicVideoSelected(ArrayList<MusicVideoModel> lstData) {
        // An empty list counts as all selected, since no item fails the check.
        for (MusicVideoModel item : lstData) {
            if (!item.getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no song or video is selected.
     */
    public static boolean checkAllMusicVideoNotBeSelected(ArrayList<MusicVideoModel> lstData) {
        // An empty list also counts as none selected, so for an empty list both checks are true.
        for (MusicVideoModel item : lstData) {
            if (item.getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The installed apps that can be sent: not system apps, with an APK (sourceDir) that exists and
     * can be read.
     */
    public static ArrayList<AppModel> getListAppAvailable(Context context) {
        ArrayList<AppModel> result = new ArrayList<>();
        try {
            // Apps added before an exception are kept, so a failure can return a partial list.
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo info : apps) {
                // FLAG_SYSTEM also rules out preinstalled apps that the user has updated.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || info.sourceDir == null) {
                    continue;
                }
                File apk = new File(info.sourceDir);
                // An APK that cannot be read cannot be sent, so it is left out.
                if (apk.exists() && apk.canRead()) {
                    result.add(new AppModel(info));
                }
            }
        } catch (Exception ex) {
            AddLogError(context, TAG + ".getListAppAvailable", ex);
        }
        return result;
    }

    /**
     * True when every contact is selected.
     */
    public static boolean checkAllContactSelected(ArrayList<ContactModel> lstContact) {
        // As with music, an empty list counts as all selected, and also as none selected below.
        for (ContactModel contact : lstContact) {
            if (!contact.getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no contact is selected.
     */
    public static boolean checkAllContactNotBeSelected(ArrayList<ContactModel> lstContact) {
        for (ContactModel contact : lstContact) {
            if (contact.getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets each contact's beSame to how many contacts of the list have its number, compared by
     * digits only ("090 123-4567" and "0901234567" are the same). Above 1 marks a duplicate.
     */
    public static void checkContactBeSame(ArrayList<ContactModel> lstContact) {
        HashMap<String, Integer> counts = new HashMap<>();
        for (ContactModel contact : lstContact) {
            // The first pass counts each normalized number; the second writes the totals back, so
            // all rows of one number get the same count.
            String key = phoneKey(contact.getContactPhone());
            Integer count = counts.get(key);
            counts.put(key, count == null ? 1 : count + 1);
        }
        for (ContactModel contact : lstContact) {
            // E.g. "090 123-4567", "0901234567" and "0911111111" give 2, 2 and 1. The map holds
            // every key from the first pass, so the unboxing here never meets null.
            contact.setBeSame(counts.get(phoneKey(contact.getContactPhone())));
        }
    }

    /**
     * Writes every SMS of the phone to Constants.FOLDER_CACHE + "datas.sms" as a JSON array of
     * SmsModel, oldest first. False when there are none or the file cannot be written.
     */
    public static boolean getSMS(Context context) {
        ArrayList<SmsModel> lstSms = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ},
                    null, null, Telephony.Sms.DATE + " ASC");
            // A null cursor counts as failure, the same as a query that throws.
            if (cursor == null) {
                return false;
            }
            int columnAddress = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            int columnBody = cursor.getColumnIndex(Telephony.Sms.BODY);
            int columnDate = cursor.getColumnIndex(Telephony.Sms.DATE);
            int columnType = cursor.getColumnIndex(Telephony.Sms.TYPE);
            int columnRead = cursor.getColumnIndex(Telephony.Sms.READ);
            while (cursor.moveToNext()) {
                // The column indexes are looked up once, outside the loop. A null address or body
                // stays null, and Gson leaves null fields out of the JSON.
                lstSms.add(new SmsModel(cursor.getString(columnAddress), cursor.getString(columnBody),
                        cursor.getLong(columnDate), cursor.getInt(columnType), cursor.getInt(columnRead)));
            }
        } catch (Exception ex) {
            AddLogError(context, TAG + ".getSMS", ex);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no messages no file is written, so a datas.sms from an earlier export is left as it
        // was.
        if (lstSms.isEmpty()) {
            return false;
        }
        File folder = new File(Constants.FOLDER_CACHE);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Writer writer = null;
        try {
            // Opened with append set to false, so a new export replaces the old file entirely.
            writer = new OutputStreamWriter(new FileOutputStream(Constants.FOLDER_CACHE + "datas.sms", false), "UTF-8");
            writer.write(new Gson().toJson(lstSms));
            return true;
        } catch (Exception ex) {
            AddLogError(context, TAG + ".getSMS", ex);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, "getSMS: " + ex);
            }
        }
        return false;
    }

    /**
     * Reads the text getSMS writes back into SmsModel. Empty or unreadable text gives an empty
     * list.
     */
    public static ArrayList<SmsModel> parseSms(String text) {
        ArrayList<SmsModel> result = new ArrayList<>();
        // Null, blank and unparseable input all give an empty list, so callers can iterate without
        // checks.
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        try {
            // The anonymous TypeToken subclass keeps the element type SmsModel at run time, which
            // a plain ArrayList.class would lose to erasure.
            Type listType = new TypeToken<ArrayList<SmsModel>>() {
            }.getType();
            ArrayList<SmsModel> parsed = new Gson().fromJson(text.trim(), listType);
            // fromJson returns null for the JSON text "null", in which case the empty list is
            // kept.
            if (parsed != null) {
                result = parsed;
            }
        } catch (Exception ex) {
            Log.e(TAG, "parseSms: " + ex);
        }
        return result;
    }

    /**
     * Writes one message into this phone's SMS store. It only takes effect while this app is the
     * default SMS app.
     */
    public static void insertSMSToLocal(Context context, SmsModel smsModel) {
        try {
            ContentValues values = new ContentValues();
            // Any failure below is logged and the method returns normally, so a caller looping
            // over messages goes on with the next one.
            values.put(Telephony.Sms.ADDRESS, smsModel.getAddress());
            values.put(Telephony.Sms.BODY, smsModel.getBody());
            values.put(Telephony.Sms.DATE, smsModel.getDate());
            values.put(Telephony.Sms.TYPE, smsModel.getType());
            values.put(Telephony.Sms.READ, smsModel.getRead());
            context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        } catch (Exception ex) {
            AddLogError(context, TAG + ".insertSMSToLocal", ex);
        }
    }

    /**
     * Reads the {"calllog":[{"phone","type","date","duration","name"}, ...]} text that
     * VCardHelper.getCallLog writes. A missing key reads as "". Unreadable text gives the calls read
     * so far.
     */
    public static ArrayList<CallLogModel> parseCallLog(String text) {
        ArrayList<CallLogModel> result = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        try {
            // getJSONArray throws when "calllog" is missing, which gives an empty list; a bad
            // entry part way keeps the calls read before it.
            JSONArray calls = new JSONObject(text.trim()).getJSONArray("calllog");
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                // optString gives "" for a missing key and the text of a number, so a date sent as
                // a JSON number still reads as its digits.
                result.add(new CallLogModel(call.optString("phone"), call.optString("type"),
                        call.optString("date"), call.optString("duration"), call.optString("name")));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "parseCallLog: " + ex);
        }
        return result;
    }

    /**
     * Writes one call into this phone's call log. A type, date or duration that is not a number
     * becomes an incoming call, now, of 0 seconds.
     */
    public static void insertCallLogToLocal(Context context, CallLogModel callLogModel) {
        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, callLogModel.getPhone());
            // toLong returns a long, and the type column takes an int, hence the cast; e.g. type
            // "2" stays 2, while "" becomes INCOMING_TYPE.
            values.put(CallLog.Calls.TYPE, (int) toLong(callLogModel.getType(), CallLog.Calls.INCOMING_TYPE));
            // A bad date falls back to the moment of insert, so the call shows as recent rather
            // than at the epoch.
            values.put(CallLog.Calls.DATE, toLong(callLogModel.getDate(), System.currentTimeMillis()));
            values.put(CallLog.Calls.DURATION, toLong(callLogModel.getDuration(), 0));
            values.put(CallLog.Calls.CACHED_NAME, callLogModel.getName());
            // Writing the call log needs WRITE_CALL_LOG; without it the insert throws a
            // SecurityException, which is only logged.
            context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (Exception ex) {
            AddLogError(context, TAG + ".insertCallLogToLocal", ex);
        }
    }

    private static WifiManager getWifiManager(Context context) {
        // The application context is used so that the WifiManager is not tied to an Activity
        // context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and callers treat null as
        // offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The first IPv4 address of an interface that is up: a wlan one, or with hotspot also an access
     * point one. Null when there is none.
     */
    private static String getIPv4OfInterface(boolean hotspot) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, hence the null
            // check in the loop condition.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                String name = networkInterface.getName().toLowerCase(Locale.US);
                // Hotspot mode also accepts ap* and *softap* names, and any name containing wlan
                // rather than only those starting with it; e.g. "swlan0" matches only in hotspot
                // mode.
                boolean match = hotspot
                        ? name.contains("wlan") || name.startsWith("ap") || name.contains("softap")
                        : name.startsWith("wlan");
                if (!match) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses on the same interface are skipped; the first IPv4 address
                    // ends the whole search.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getIPv4OfInterface: " + ex);
        }
        return null;
    }

    /**
     * "\"Home\"" gives "Home"; text without the quotes is returned as it is.
     */
    private static String removeQuotes(String ssid) {
        // Requiring a length of at least 2 stops a lone quote from counting as both ends, so "\""
        // is returned unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The lowercase extension of the file name, "" when it has none.
     */
    private static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the file name is searched, so a dot in a folder name such as "a.b/c" is not taken
        // as an extension.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A trailing dot counts as no extension, e.g. "a."; a leading dot as in ".nomedia" gives
        // "nomedia".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The digits of a number, so spaces, hyphens and brackets do not matter. A number without
     * digits is kept as written.
     */
    private static String phoneKey(String phone) {
        if (phone == null) {
            return "";
        }
        // E.g. "+84 90-123" gives "849012"; the + is dropped too, so "+84..." and "84..." count as
        // the same number.
        String digits = phone.replaceAll("[^0-9]", "");
        // Numbers without digits keep their trimmed text, so they match only their own exact
        // spelling rather than all sharing one key.
        return digits.isEmpty() ? phone.trim() : digits;
    }

    /**
     * A null value throws on trim and, like text that is not a number, yields the default; e.g. "
     * 45 " gives 45.
     */
    private static long toLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * The songs or videos of one MediaStore table, by title. A missing title is replaced by the file
     * name; the size is shown as text.
     */
    private static ArrayList<MusicVideoModel> getAllMediaLocal(Context context, Uri uri) {
        ArrayList<MusicVideoModel> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE},
                    null, null, MediaStore.MediaColumns.TITLE + " ASC");
            if (cursor != null) {
                int columnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int columnTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int columnSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnData);
                    if (path == null || path.isEmpty()) {
                        continue;
                    }
                    String title = cursor.getString(columnTitle);
                    if (title == null || title.isEmpty()) {
                        // A missing title falls back to the file name with its extension, e.g.
                        // "track01.mp3".
                        title = new File(path).getName();
                    }
                    // The size is formatted here, e.g. 3145728 bytes becomes "3.00 MB"; the raw
                    // count is not kept in the model.
                    result.add(new MusicVideoModel(title, path, formatFileSize(cursor.getLong(columnSize))));
                }
            }
        } catch (Exception ex) {
            AddLogError(context, TAG + ".getAllMediaLocal", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a row for the file to a MediaStore table, unless the table already has that path.
     */
    private static void insertMediaRow(Context context, Uri uri, String path, String mimeType) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Querying the path first turns a repeated receive of the same file into a no-op
            // instead of a duplicate row.
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.getCount() > 0) {
                return;
            }
            File file = new File(path);
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The extension is dropped only when the dot is not the first character, so ".hidden"
            // keeps its name, while "IMG_1.jpg" gives "IMG_1".
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // SIZE is read from the file at this moment, so the file must already be fully written
            // when this runs.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            resolver.insert(uri, values);
        } catch (Exception ex) {
            AddLogError(context, TAG + ".insertMediaRow", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
