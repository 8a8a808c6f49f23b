/*
 * End-to-end tests in which the main screen sends to itself over loopback. startPaired starts
 * MainActivity and pairs it through ConnectActivity and TransfersHelper.RequireConnect on
 * 127.0.0.1. A test then selects items on a tab and presses send. send() waits until a service
 * start is queued and the receiver is listening, runs the services through AppRun.runServices,
 * then polls for the receiving side's effect: a started activity, a history entry, new provider
 * rows or a longer list. setUp wipes the emulated sdcard so files from an earlier test cannot
 * satisfy a check, and tearDown stops main. MainActivity's histories, lists and isConnected are
 * read as static fields.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
import com.galvator.transferdata.model.HistoriesModel;
import com.galvator.transferdata.services.FileTransferService;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.TransfersHelper;
import com.galvator.transferdata.view.activity.ConnectActivity;
import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6-11 and 22: the main screen's tabs send to an Android peer, this same app over loopback,
 * whose receive server saves the files and applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * The activity started by startPaired. tearDown stops it only when a test got that far.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRun.phone(150);
        // Removes everything under the sdcard, including the root itself.
        delete(AppRun.SDCARD);
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            AppRun.stop(main);
        }
    }

    @Test
    public void contactsTabSendsSelectedThenAllAndPeerOpensThemInTheViewer() throws Exception {
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "An", "data1", "0901111111", "data2", "2");
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "Binh", "data1", "0902222222", "data2", "2");
        startPaired();
        tab(1);
        // Row 0 alone is selected, and the viewed file shows it is An.
        clickRow(R.id.lvContact, 0);
        view(R.id.btn_accept).performClick();
        // A partial selection arrives as contacts_tgdd.vcf and a select-all as contacts_all.vcf,
        // both in FOLDER_TRANSFER.
        String vcf = sendUntilViewed("contacts_tgdd.vcf");
        assertTrue(vcf, vcf.contains("FN:An") && !vcf.contains("FN:Binh"));

        view(R.id.cboxSelectAllContact).performClick();
        view(R.id.btn_accept).performClick();
        vcf = sendUntilViewed("contacts_all.vcf");
        assertTrue(vcf, vcf.contains("FN:An") && vcf.contains("FN:Binh"));
    }

    @Test
    public void galleryFolderBoxSendsImagesIntoPeerGalleryAndHistory() throws Exception {
        // 5000 patterned bytes let the received copy be compared byte for byte.
        File image = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dcim/IMG_A.jpg", 5000);
        startPaired();
        tab(2);
        RecyclerView grid = (RecyclerView) view(R.id.recycler);
        // The first R.id.check inside the grid is the box of the only folder, and clicking it
        // selects that folder's images.
        grid.findViewById(R.id.check).performClick();
        view(R.id.btn_accept).performClick();
        File received = new File(Constants.FOLDER_IMAGE, "IMG_A.jpg");
        send(() -> received() != null);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(received.toPath()));
        assertTrue(hasRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, received.getPath()));
        // After the image arrives, the gallery shows two sections: dcim and the received image
        // folder at index 1.
        assertEquals(2, ((StickyHeaderGridAdapter) grid.getAdapter()).getSectionCount());
        assertEquals(received.getPath(), MainActivity.lstImageFolder.get(1).getAl_imagepath().get(0).getPath());
        // Both the sent and the received history entries record the file kind "gallery".
        assertEquals("gallery", sent().getFile());
        assertEquals("gallery", received().getFile());
    }

    @Test
    public void imageGoneBeforeSendingEndsTheTransferAndPeerCountsTheRestAsErrors() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dcim/a.jpg", 100);
        File gone = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dcim/b.jpg", 100);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dcim/c.jpg", 100);
        startPaired();
        tab(2);
        view(R.id.cboxSelectAllGravity).performClick();
        // b.jpg is deleted after selection but before sending.
        assertTrue(gone.delete());
        view(R.id.btn_accept).performClick();
        send(() -> received() != null);
        assertTrue(new File(Constants.FOLDER_IMAGE, "a.jpg").exists());
        assertFalse(new File(Constants.FOLDER_IMAGE, "c.jpg").exists());
        // Only a.jpg arrived, so the size is 1. b.jpg and c.jpg count as 2 errors, and c.jpg never
        // arrives because the transfer ends at b.jpg.
        assertEquals(1, received().getSize());
        assertEquals(2, received().getmSizeError());
    }

    @Test
    public void appsTabSendsTwoBaseApksAndPeerHistoryHasAnAppEntryForEach() throws Exception {
        // Every installed app's APK is named base.apk; each must arrive as its own file.
        File[] apks = {app("com.example.notes", 600), app("com.example.maps", 650)};
        startPaired();
        tab(3);
        // appList also holds other installed packages, so rows are chosen by the com.example.
        // prefix.
        for (int row = 0; row < MainActivity.appList.size(); row++) {
            if (MainActivity.appList.get(row).getAppInfo().packageName.startsWith("com.example.")) {
                clickRow(R.id.gvListApp, row);
            }
        }
        view(R.id.btn_accept).performClick();
        yes();
        List<File> got = new ArrayList<>();
        // The list is rebuilt on every poll. Clearing it first keeps earlier polls from adding
        // duplicates.
        send(() -> {
            got.clear();
            for (HistoriesModel entry : MainActivity.histories) {
                if (entry.getType().startsWith("Đã Nhận") && entry.getFile().equals("app")) {
                    got.add(new File(entry.getPath()));
                }
            }
            return got.size() == 2;
        });
        // The two received files have different paths, so the second base.apk did not overwrite
        // the first.
        assertFalse(got.toString(), got.get(0).equals(got.get(1)));
        // 600 + 650 = 1250 shows both arrived complete.
        assertEquals(1250, got.get(0).length() + got.get(1).length());
        for (File file : got) {
            // Received APKs are named base, digits, an underscore and one digit, which keeps the
            // two base.apk files apart.
            assertTrue(file.getPath(), file.getName().matches("base\\d+_\\d\\.apk"));
            // The two sources differ in size, so the length tells which one a received file came
            // from.
            File apk = file.length() == 600 ? apks[0] : apks[1];
            assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(file.toPath()));
        }
    }

    /** Installs an app whose APK, sized size, is at apps/packageName/base.apk. */
    private static File app(String packageName, int size) throws Exception {
        File apk = write(new File(AppRun.SDCARD, "apps/" + packageName + "/base.apk"), size);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // sourceDir points at the written file, which is the file the apps tab sends.
        shadowOf(AppRun.app().getPackageManager()).installPackage(info);
        return apk;
    }

    @Test
    public void musicTabSendsSongIntoPeerLibraryAndRefreshesTab() throws Exception {
        // Tab 4 is music and tab 5 is video. In both cases the received file lands in
        // FOLDER_MUSIC, as mediaTab checks.
        mediaTab(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "music/song.mp3", 4, R.id.lvMusicLocal);
    }

    @Test
    public void videoTabSendsClipIntoPeerLibraryAndRefreshesTab() throws Exception {
        mediaTab(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "movies/clip.mp4", 5, R.id.lvVideoLocal);
    }

    @Test
    public void featureTabSendsAllContactsCallLogAndSmsWhichPeerImports() throws Exception {
        insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name", "An", "data1", "0901111111", "data2", "2");
        insert(CallLog.Calls.CONTENT_URI, "number", "0903333333", "date", "1600000000000", "duration", "42", "type", "1");
        insert(Telephony.Sms.CONTENT_URI, "address", "0904444444", "body", "xin chao", "date", "1600000000000", "type", "1", "read", "1");
        // Another package is the default SMS app at first, so the import has to ask to become the
        // default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        startPaired();

        view(R.id.llMainSendAllContact).performClick();
        yes();
        assertTrue(sendUntilViewed("contacts_all.vcf").contains("FN:An"));

        view(R.id.llMainCallLog).performClick();
        yes();
        // The peer is this same device, so a count of 2 means the original row plus its imported
        // copy.
        send(() -> count(CallLog.Calls.CONTENT_URI, "number = ? AND duration = ?", "0903333333", "42") == 2);

        view(R.id.llMainSendSMS).performClick();
        yes();
        // The SMS import starts ACTION_CHANGE_DEFAULT naming this package.
        Intent change = sendUntilStarted(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        assertEquals(AppRun.app().getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The app becomes the default before the OK result arrives, and the import then writes the
        // second copy.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(AppRun.app().getPackageName());
        shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> count(Telephony.Sms.CONTENT_URI, "body = ?", "xin chao") == 2);
    }

    @Test
    public void receiveShowsProgressSizeAndElapsedTime() throws Exception {
        // A pipe as the first video holds the sender until the test ends it, so the receiver
        // waits for the second video with its progress shown and its timer running.
        File pipe = new File(AppRun.SDCARD, "movies/a.mp4");
        pipe.getParentFile().mkdirs();
        // Creates a FIFO with the host's mkfifo command and requires exit code 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Only the row is inserted. Writing through media() would open the FIFO for writing and
        // block with no reader.
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA, pipe.getPath());
        // 3 × 1024 × 1024 bytes shows as "3.00 MB" once received.
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "movies/b.mp4", 3 * 1024 * 1024);
        startPaired();
        tab(5);
        view(R.id.cboxSelectAllVideo).performClick();
        view(R.id.btn_accept).performClick();
        try {
            // Waits until the elapsed-time text appears while the receiver waits for more data.
            send(() -> !text(R.id.tv_time_down).isEmpty());
            assertEquals(View.VISIBLE, view(R.id.Rlprocess).getVisibility());
            assertEquals("00:01", text(R.id.tv_time_down));
        } finally {
            // Opening the FIFO for writing and closing it lets the sender's read end. This runs in
            // finally so the sender is released even if an assertion fails.
            new RandomAccessFile(pipe, "rw").close();
        }
        AppRun.waitFor(() -> received() != null);
        // Once the transfer ends, the progress panel hides and the size and elapsed time stay
        // shown.
        assertEquals(View.GONE, view(R.id.Rlprocess).getVisibility());
        assertEquals("3.00 MB", text(R.id.txt_length_file));
        assertEquals("00:01", received().getmTime());
    }

    private void mediaTab(Uri uri, String name, int tab, int list) throws Exception {
        File file = media(uri, name, 7000);
        startPaired();
        tab(tab);
        clickRow(list, 0);
        view(R.id.btn_accept).performClick();
        AdapterView<?> rows = (AdapterView<?>) view(list);
        // The tab refreshes after receiving, so its list grows from the one source row to two.
        send(() -> rows.getAdapter().getCount() == 2);
        File received = new File(Constants.FOLDER_MUSIC, file.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
        assertTrue(hasRow(uri, received.getPath()));
    }

    /** The main screen, paired with itself as ConnectActivity does after a scanned QR. */
    private void startPaired() throws Exception {
        main = AppRun.start();
        // The server from before the pairing is kept so the wait can tell when a new one exists.
        ServerSocket before = server();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TransfersHelper.RequireConnect(connect, "127.0.0.1");
        // Waits until ConnectActivity closes, the server socket has changed and the receiver is
        // listening.
        AppRun.waitFor(() -> connect.isFinishing() && server() != before && listening());
        assertTrue(MainActivity.isConnected);
    }

    private ServerSocket server() {
        return AppRun.server(main);
    }

    private boolean listening() {
        return AppRun.listening(main);
    }

    private void tab(int index) {
        ((TabLayout) view(R.id.tablayout)).getTabAt(index).select();
        // Lets the selected page build before a test looks up its views.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void clickRow(int id, int position) {
        AdapterView<?> list = (AdapterView<?>) view(id);
        // Fires the item-click listener for the position without a touch.
        shadowOf(list).performItemClick(position);
    }

    /** The confirm dialog's "Có" button. */
    private void yes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's "Có" is on the neutral button, which is checked before clicking.
        assertEquals("Có", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }

    /** Runs FileTransferService for the sends the app started, then waits for the peer's result. */
    private void send(BooleanSupplier done) throws Exception {
        // Services are run only once a start is queued and the receiver listens, so nothing is
        // sent before it can be received.
        AppRun.waitFor(() -> shadowOf(AppRun.app()).peekNextStartedService() != null && listening());
        // Runs the services the send queued, which start the transfer that done then waits on.
        AppRun.runServices();
        AppRun.waitFor(done);
    }

    /** Sends, then checks the vCard file the peer opened in the contacts viewer and reads it. */
    private String sendUntilViewed(String name) throws Exception {
        Intent viewer = sendUntilStarted(Intent.ACTION_VIEW);
        assertEquals("text/x-vcard", viewer.getType());
        File file = new File(viewer.getData().getPath());
        assertEquals(new File(Constants.FOLDER_TRANSFER, name), file);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private Intent sendUntilStarted(String action) throws Exception {
        Intent[] found = new Intent[1];
        send(() -> {
            Intent next;
            // Drains every started activity on each poll and keeps the last one whose action
            // matches. Non-matching intents are dropped.
            while ((next = shadowOf(main).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private HistoriesModel sent() {
        for (HistoriesModel entry : MainActivity.histories) {
            // Sent entries are those whose type starts with "Đã gửi". The first one in the list is
            // returned.
            if (entry.getType().startsWith("Đã gửi")) {
                return entry;
            }
        }
        return null;
    }

    private HistoriesModel received() {
        for (HistoriesModel entry : MainActivity.histories) {
            // Received entries are those whose type starts with "Đã Nhận". Null means nothing has
            // arrived yet.
            if (entry.getType().startsWith("Đã Nhận")) {
                return entry;
            }
        }
        return null;
    }

    private File media(Uri uri, String name, int size) throws Exception {
        File file = write(new File(AppRun.SDCARD, name), size);
        insert(uri, MediaStore.MediaColumns.DATA, file.getPath());
        return file;
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i × 31, truncated to a byte, so a shifted or shortened copy fails the byte
            // comparisons.
            bytes[i] = (byte) (i * 31);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        // pairs alternates column names and values, and every value is stored as a string.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        AppRun.app().getContentResolver().insert(uri, values);
    }

    private static int count(Uri uri, String where, String... args) {
        // The null projection counts rows with all columns, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = AppRun.app().getContentResolver().query(uri, null, where, args, null)) {
            return cursor.getCount();
        }
    }

    private static boolean hasRow(Uri uri, String path) {
        // Requires exactly one row, so a duplicated registration also fails.
        return count(uri, "_data = ?", path) == 1;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, and then only delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
