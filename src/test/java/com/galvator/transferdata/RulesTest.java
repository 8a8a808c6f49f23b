/*
 * Robolectric tests that call the app's helpers directly and check what they return: folder
 * constants, size and duration formatting, accent removal, the Wi-Fi name, the SMS and call-log
 * export and re-import, contact sorting and duplicate counting, the selection checks, image folder
 * grouping, and activation. Each test seeds the emulated providers or the emulated sdcard through
 * put() and the shared resolver, then calls one helper or a chain of them. setUp must run first,
 * because it calls AppRun.phone and then takes the resolver from AppRun.app(), and every insert,
 * query and delete here goes through that resolver.
 */
package com.galvator.transferdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.galvator.transferdata.model.CallLogModel;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.model.Model;
import com.galvator.transferdata.model.MusicVideoModel;
import com.galvator.transferdata.model.SmsModel;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.VCardHelper;
import com.galvator.transferdata.utilitys.VNCharacterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Resolver of the test application, set again before every test. put() inserts through it, and
     * the call-log test also deletes and queries through it.
     */
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        AppRun.phone(150);
        cr = AppRun.app().getContentResolver();
    }

    @Test
    public void foldersSizesTimesAndAccents() {
        // Every app folder must sit in a folder named after the package under the external storage
        // root. Each must end with a separator, so callers can append a file name directly, as the
        // SMS test does with datas.sms.
        String app = Environment.getExternalStorageDirectory() + "/com.galvator.transferdata/";
        String[] folders = {Constants.FOLDER_CACHE, Constants.FOLDER_TRANSFER, Constants.FOLDER_IMAGE,
                Constants.FOLDER_MUSIC, Constants.FOLDER_CONVERT_BACKUP};
        for (String f : folders) {
            assertTrue(f, f.startsWith(app) && f.endsWith(File.separator));
            assertEquals(f, f.toLowerCase(), f);
        }
        assertEquals(app + "convert_backup/", Constants.FOLDER_CONVERT_BACKUP);
        // Below 1024 the byte count prints unchanged. From 1024 up, the size is scaled with two
        // decimals: 1572864 is 1.5 × 1048576, which gives "1.50 MB", and 1L << 30 is exactly one
        // GB.
        assertEquals("1023 B", CommonsFunc.formatFileSize(1023));
        assertEquals("1.00 KB", CommonsFunc.formatFileSize(1024));
        assertEquals("1.50 MB", CommonsFunc.formatFileSize(1572864));
        assertEquals("1.00 GB", CommonsFunc.formatFileSize(1L << 30));
        // Under an hour the result is mm:ss, so 3599 gives 59 min 59 s. At 3600 an hours field is
        // added in front.
        assertEquals("00:59", CommonsFunc.ConvertSecondToString(59));
        assertEquals("59:59", CommonsFunc.ConvertSecondToString(3599));
        assertEquals("01:00:00", CommonsFunc.ConvertSecondToString(3600));
        // The expected text has every diacritic stripped, and đ/Đ become d/D.
        assertEquals("Duong pho Da Nang dep", VNCharacterUtils.removeAccent("Đường phố Đà Nẵng đẹp"));
    }

    @Test
    public void wifiNameUnquotedOnWifiElseMinusOne() {
        Context c = AppRun.app();
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Only the SSID is set on a fresh WifiInfo. The connection info carries nothing else.
        shadowOf(info).setSSID(AppRun.WIFI); // getSSID() reports it quoted, as a phone does
        shadowOf(wifi).setConnectionInfo(info);
        // getWifiName must strip the quotes that getSSID() adds.
        assertEquals(AppRun.WIFI, CommonsFunc.getWifiName(c));
        // A connection info with no SSID set makes getWifiName return "-1".
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals("-1", CommonsFunc.getWifiName(c));
        shadowOf(wifi).setConnectionInfo(info);
        // Even with a named network attached, disabled Wi-Fi gives "-1". The enabled state is
        // therefore checked as well as the SSID.
        wifi.setWifiEnabled(false);
        assertEquals("-1", CommonsFunc.getWifiName(c));
    }

    @Test
    public void smsAndCallLogReadBackWhatWasWritten() throws Exception {
        Context c = AppRun.app();
        // With an empty SMS provider getSMS returns false. After the two rows below it returns
        // true and writes datas.sms into the cache folder.
        assertFalse(CommonsFunc.getSMS(c));
        // The accented body tests the UTF-8 round trip, since the file is read back and decoded as
        // UTF-8 below.
        put(Telephony.Sms.CONTENT_URI, "address", "0901", "body", "Chào bạn", "date", 1000L, "type", 1, "read", 1);
        put(Telephony.Sms.CONTENT_URI, "address", "0902", "body", "ok", "date", 2000L, "type", 2, "read", 0);
        assertTrue(CommonsFunc.getSMS(c));
        String text = new String(Files.readAllBytes(new File(Constants.FOLDER_CACHE + "datas.sms").toPath()), "UTF-8");
        // parseSms returns the messages in insertion order, so index 0 is the 0901 row.
        ArrayList<SmsModel> sms = CommonsFunc.parseSms(text);
        assertEquals(2, sms.size());
        SmsModel s = sms.get(0);
        // The date comes back as a long, and type and read come back as ints. The list equality
        // depends on these boxed types.
        assertEquals(Arrays.asList("0901", "Chào bạn", 1000L, 1, 1),
                Arrays.asList(s.getAddress(), s.getBody(), s.getDate(), s.getType(), s.getRead()));
        assertEquals("0902", sms.get(1).getAddress());

        // The app folders are created before the call-log export runs.
        CommonsFunc.createFolderIfNeed();
        put(CallLog.Calls.CONTENT_URI, "number", "0903", "date", 5000L, "duration", 42, "type", 2, "name", "An");
        // This row has no name column and a zero duration. Export and import must cope with a
        // missing name.
        put(CallLog.Calls.CONTENT_URI, "number", "0904", "date", 3000L, "duration", 0, "type", 3);
        ArrayList<CallLogModel> calls = CommonsFunc.parseCallLog(VCardHelper.getCallLog(c));
        assertEquals(2, calls.size());
        // The provider is emptied before re-inserting. The two rows queried below can then only
        // come from insertCallLogToLocal.
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        for (CallLogModel call : calls) {
            CommonsFunc.insertCallLogToLocal(c, call);
        }
        // Sorting newest first puts 0903 (date 5000) ahead of 0904 (date 3000).
        Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, new String[]{"number", "date", "duration", "type", "name"},
                null, null, "date DESC");
        assertEquals(2, cur.getCount());
        cur.moveToFirst();
        assertEquals(Arrays.asList("0903", 5000L, 42L, 2L, "An"), Arrays.asList(cur.getString(0),
                cur.getLong(1), cur.getLong(2), cur.getLong(3), cur.getString(4)));
        cur.moveToNext();
        // For the nameless row only the number and the type are checked.
        assertEquals(Arrays.asList("0904", 3L), Arrays.asList(cur.getString(0), cur.getLong(3)));
        cur.close();
    }

    @Test
    public void contactsSortedByNameWithDuplicatesCounted() {
        // The rows are inserted out of name order and in mixed case, so the result order comes
        // from the helper, not from insertion.
        put(Phone.CONTENT_URI, "display_name", "carol", "data1", "0912", "data2", 2);
        put(Phone.CONTENT_URI, "display_name", "Alice", "data1", "090 123-4567", "data2", 2);
        put(Phone.CONTENT_URI, "display_name", "bob", "data1", "0901234567", "data2", 1);
        ArrayList<ContactModel> list = VCardHelper.getAllContacts(AppRun.app());
        assertEquals(3, list.size());
        // The numbers of Alice ("090 123-4567") and bob ("0901234567") differ only by a space and
        // a dash, and both get beSame 2. carol's unique number gets 1.
        CommonsFunc.checkContactBeSame(list);
        ArrayList<String> got = new ArrayList<>();
        for (ContactModel m : list) {
            got.add(m.getContactName() + ":" + m.getBeSame());
        }
        assertEquals(Arrays.asList("Alice:2", "bob:2", "carol:1"), got);
    }

    @Test
    public void selectionChecksAllNoneMixed() {
        // New models start unselected, so "all selected" is false and "none selected" is true.
        ArrayList<ContactModel> contacts = new ArrayList<>();
        ArrayList<MusicVideoModel> media = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            contacts.add(new ContactModel());
            media.add(new MusicVideoModel("t" + i, "/p" + i, "1 B"));
        }
        assertFalse(CommonsFunc.checkAllContactSelected(contacts));
        assertTrue(CommonsFunc.checkAllContactNotBeSelected(contacts));
        assertFalse(CommonsFunc.checkAllMusicVideoSelected(media));
        assertTrue(CommonsFunc.checkAllMusicVideoNotBeSelected(media));
        // With one item selected in each list, neither the all check nor the none check holds.
        contacts.get(1).setSelected(true);
        media.get(0).setSelected(true);
        assertFalse(CommonsFunc.checkAllContactSelected(contacts));
        assertFalse(CommonsFunc.checkAllContactNotBeSelected(contacts));
        assertFalse(CommonsFunc.checkAllMusicVideoSelected(media));
        assertFalse(CommonsFunc.checkAllMusicVideoNotBeSelected(media));
        // With both items selected, only the all checks hold.
        contacts.get(0).setSelected(true);
        media.get(1).setSelected(true);
        assertTrue(CommonsFunc.checkAllContactSelected(contacts));
        assertFalse(CommonsFunc.checkAllContactNotBeSelected(contacts));
        assertTrue(CommonsFunc.checkAllMusicVideoSelected(media));
        assertFalse(CommonsFunc.checkAllMusicVideoNotBeSelected(media));
    }

    @Test
    public void imagesGroupedByTheirFolder() throws Exception {
        // Two images go in camera and one in zalo, with the zalo row inserted between the camera
        // ones.
        for (String p : new String[]{"camera/a.jpg", "zalo/b.jpg", "camera/c.jpg"}) {
            File f = new File(AppRun.SDCARD, "rules/" + p);
            f.getParentFile().mkdirs();
            // Each image is written to disk as well as registered in MediaStore.
            Files.write(f.toPath(), new byte[]{1, 2, 3});
            put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", f.getAbsolutePath());
        }
        ArrayList<String> got = new ArrayList<>();
        for (ImageFolderModel m : CommonsFunc.getAllImagePath(AppRun.app())) {
            // The folder is reported by its last path segment alone, not the full path.
            got.add(m.getStr_folder() + ":" + m.getAl_imagepath().size());
        }
        // Camera collects both of its images even though the zalo row sits between them.
        assertEquals(Arrays.asList("camera:2", "zalo:1"), got);
    }

    @Test
    public void activationIsNotAcceptedHere() {
        // In this environment activeApp returns false for the device's own UUID.
        assertFalse(new Model(AppRun.app()).activeApp(CommonsFunc.getUUID(AppRun.app())));
    }

    /**
     * kv alternates column names and values, and every value is stored as its String form. An odd
     * count throws at kv[i + 1].
     */
    private void put(Uri uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1])); // columns typed INTEGER keep numbers
        }
        cr.insert(uri, v);
    }
}
