/*
 * The test plays an iOS phone against MainActivity over loopback sockets on port 8605. connectIos
 * starts the app and runs the "-2" handshake through talk; receive tests run one more talk
 * exchange and check saved files, MediaStore rows, MainActivity's static lists, the history and
 * toasts. Send tests select a tab, take over port 8605 with sendToIos, and compare the bytes the
 * app sends with receive. Text goes through ISO-8859-1, one byte per char, so every length sent in
 * the framing equals a string length. The @After hook closes the server socket and stops main
 * where they were set.
 */
package com.galvator.transferdata;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galvator.transferdata.model.HistoriesModel;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.services.FileTransferService;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The test plays an iOS phone over plain sockets on this machine, in the "\r\n"-ended framing of
 * MainActivity.FileServerAsyncTask (receiving) and FileTransferService (sending).
 */
@RunWith(RobolectricTestRunner.class)
public class IosPeerTest {
    /**
     * The toast each refused feature must show while the peer is iOS.
     */
    private static final String REFUSED = "Bạn không thể thực hiện chức năng khi kết nối với thiết bị ios";
    private MainActivity main;
    /**
     * Set only by sendToIos; stop() closes it when present.
     */
    private ServerSocket ios;

    @Before
    public void phone() throws Exception {
        AppRun.phone(150);
    }

    @After
    public void stop() throws Exception {
        if (ios != null) {
            ios.close();
        }
        if (main != null) {
            AppRun.stop(main);
        }
    }

    @Test
    public void receivesContactsAndOpensThemInTheViewer() throws Exception {
        connectIos();
        // 61 chars: 13 + 13 + 8 + 16 + 11 for its five "\r\n"-ended lines, so talk sends "61" as
        // the size.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Lan\r\nTEL:0901234567\r\nEND:VCARD\r\n";
        // Even steps are sent and odd ones heard: "-5", then the size, then the card, each after
        // the app's prompt.
        talk("-5", "danhan\r\n", "ok", "sizedanhba\r\n", "" + vcf.length(), "sansangnhandanhba\r\n", vcf,
                "nhanfilethanhcong\r\n");
        Intent[] viewer = new Intent[1];
        // Drains every queued started intent and keeps the ACTION_VIEW one, since other intents
        // may come before it.
        AppRun.waitFor(() -> {
            for (Intent i; (i = AppRun.started(main)) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    viewer[0] = i;
                }
            }
            return viewer[0] != null;
        });
        File saved = new File(Constants.FOLDER_TRANSFER, "contact.vcf");
        assertEquals("text/x-vcard", viewer[0].getType());
        assertEquals(saved.getPath(), viewer[0].getData().getPath());
        assertEquals(vcf, read(saved));
        assertEquals("Nhận danh bạ thành công!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivesVideoIntoLibraryAndVideoTab() throws Exception {
        connectIos();
        // The "-6" request with a count of 1 and a size of 9, the length of "VIDEO-123".
        talk("-6", "danhan\r\n", "ok", "soluongvideo\r\n", "1", "sizevideo\r\n", "9", "chapnhannhanvideo\r\n",
                "VIDEO-123", "nhanfilethanhcong\r\n");
        HistoriesModel entry = received();
        assertEquals("audio", entry.getFile());
        assertEquals(1, entry.getSize());
        File saved = new File(entry.getPath());
        assertEquals("VIDEO-123", read(saved));
        // Exactly one MediaStore row registered for the saved path.
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, saved));
        assertTrue(MainActivity.lstVideo.stream().anyMatch(v -> saved.equals(new File(v.getPath()))));
        assertEquals("Nhận video thành công!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receivesImagesIntoGallery() throws Exception {
        connectIos();
        // Each image is a size of 5 followed by its five bytes, twice over, then success.
        talk("2", "danhan\r\n", "ok", "sansangnhansize\r\n", "5", "sansangnhanhinh\r\n", "IMG-1",
                "sansangnhansize\r\n", "5", "sansangnhanhinh\r\n", "IMG-2", "nhanfilethanhcong\r\n");
        HistoriesModel entry = received();
        assertEquals("gallery", entry.getFile());
        assertEquals(2, entry.getSize());
        ImageFolderModel folder = MainActivity.lstImageFolder.stream()
                .filter(f -> f.getStr_folder().equals("transfer")).findFirst().get();
        assertEquals(2, folder.getAl_imagepath().size());
        for (int i = 0; i < 2; i++) {
            File image = new File(folder.getAl_imagepath().get(i).getPath());
            assertEquals("IMG-" + (i + 1), read(image));
            assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
        }
        assertEquals("Nhận hình ảnh thành công!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsAllContactsAsIosVcard() throws Exception {
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Lan");
        contact.put("data1", "0901234567");
        contact.put("data2", 2);
        AppRun.app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        connectIos();
        // Tab 1 holds contacts; select-all there exports every contact to contacts_all.vcf, which
        // the frame must carry.
        Socket s = sendToIos(1, R.id.cboxSelectAllContact);
        String vcf = read(new File(Constants.FOLDER_CACHE + "contacts_all.vcf"));
        assertTrue(vcf, vcf.contains("0901234567"));
        // Frame "-5", the length, the card, each "\r\n"-ended; the peer sends no reply before the
        // app closes.
        receive(s, "-5\r\n" + vcf.length() + "\r\n" + vcf + "\r\n", false);
    }

    @Test
    public void sendsImagesInIosFraming() throws Exception {
        File image = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "dcim/a.jpg", "JPEG-A");
        connectIos();
        Socket s = sendToIos(2, R.id.cboxSelectAllGravity);
        // After the peer's "ok" the app closes; AppRun.held must then report the sent file as not
        // held.
        receive(s, "guihethinh\r\nsoluonghinh\r\n1\r\nguihinh\r\n6\r\nJPEG-A\r\nxong\r\n", true);
        assertFalse(AppRun.held(image));
    }

    @Test
    public void sendsVideosInIosFraming() throws Exception {
        File video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "movies/v.mp4", "MP4-V");
        connectIos();
        Socket s = sendToIos(5, R.id.cboxSelectAllVideo);
        // Video framing: count 1, then size 5 and the bytes of "MP4-V".
        receive(s, "guisoluongvideo\r\n1\r\n5\r\nMP4-V\r\n", true);
        assertFalse(AppRun.held(video));
    }

    @Test
    public void appsMusicCallLogAndSmsToIosAreRefused() throws Exception {
        // An audio row so the music tab has something for select-all to pick.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "music/a.mp3", "ID3-A");
        connectIos();
        GridView apps = (GridView) tab(3, R.id.gvListApp);
        AppRun.waitFor(() -> apps.getChildCount() > 0);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        refused(() -> main.findViewById(R.id.btn_accept).performClick());
        tab(4, R.id.cboxSelectAllMusic).performClick();
        refused(() -> main.findViewById(R.id.btn_accept).performClick());
        // Tab 0's call-log and SMS rows open a dialog whose neutral button leads to the refusal.
        for (int row : new int[]{R.id.llMainCallLog, R.id.llMainSendSMS}) {
            tab(0, row).performClick();
            refused(() -> ((AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        }
        // None of the refused actions started a service.
        assertNull(shadowOf(AppRun.app()).peekNextStartedService());
    }

    /** Starts the app and connects to it as an iOS phone with the "-2" request. */
    private void connectIos() throws Exception {
        main = AppRun.start();
        // Sends "-2", hears "danhan\r\n", sends "iphone", hears "danhan2\r\n", then sends the
        // device name shown in txt_device2.
        talk("-2", "danhan\r\n", "iphone", "danhan2\r\n", "iPhone 8");
        AppRun.waitFor(() -> main.findViewById(R.id.rela_status_connect).getVisibility() == View.VISIBLE);
        assertEquals("iPhone 8", ((TextView) main.findViewById(R.id.txt_device2)).getText().toString());
        assertEquals("iphone", MainActivity.mDeviceConnect.getDevice());
    }

    /** One exchange with the app's receive server: says the even steps, hears the odd ones. */
    private static void talk(String... steps) throws Exception {
        Socket s = null;
        // Retries every 50 ms; the ConnectException is rethrown once i passes 200, after about ten
        // seconds of refusals.
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", 8605);
            } catch (ConnectException e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        try {
            // A missing reply fails the read after 10 seconds rather than hanging the test.
            s.setSoTimeout(10000);
            for (int i = 0; i < steps.length; i++) {
                if (i % 2 == 0) {
                    // a phone's pace; the app names received files by the millisecond
                    Thread.sleep(5);
                    s.getOutputStream().write(steps[i].getBytes(ISO_8859_1));
                } else {
                    // Reads exactly the expected number of bytes; anything extra is caught by the
                    // end-of-stream check below.
                    assertEquals(steps[i], hear(s, steps[i].length()));
                }
            }
            // The app must close its side after the last step; a stray byte fails the test.
            assertEquals(-1, s.getInputStream().read());
        } finally {
            s.close();
        }
    }

    /**
     * Taps select-all on a tab and the send bar, then, with the app's receive server closed, owns
     * port 8605 as the iOS peer (at mDeviceConnect's 127.0.0.1) and starts FileTransferService.
     * The main looper stays un-idled from here on, or the closed server's "-4" result
     * would start a new one on 8605.
     */
    private Socket sendToIos(int tab, int selectAll) throws Exception {
        tab(tab, selectAll).performClick();
        main.findViewById(R.id.btn_accept).performClick();
        AppRun.waitFor(() -> shadowOf(AppRun.app()).peekNextStartedService() != null);
        // Stopping main closes the app's receive server and frees port 8605.
        AppRun.stop(main);
        ios = new ServerSocket();
        // Reuse lets the bind succeed while the app's closed socket may still hold the port.
        ios.setReuseAddress(true);
        ios.bind(new InetSocketAddress(8605));
        ios.setSoTimeout(10000);
        // Lets the queued FileTransferService run; it connects to 8605, and accept waits up to 10
        // seconds.
        AppRun.runServices();
        Socket s = ios.accept();
        s.setSoTimeout(10000);
        return s;
    }

    /** What the iOS peer gets; it answers when asked and then the sender closes. */
    private void receive(Socket s, String expected, boolean reply) throws Exception {
        assertEquals(expected, hear(s, expected.length()));
        if (reply) {
            s.getOutputStream().write("ok".getBytes(ISO_8859_1));
        }
        // End of stream proves the sender closed after the expected frame.
        assertEquals(-1, s.getInputStream().read());
        s.close();
    }

    private void refused(Runnable tap) {
        // Cleared so the wait below counts only the toast from this tap.
        ShadowToast.reset();
        tap.run();
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    private View tab(int tab, int id) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // Waits because the tab's fragment views appear only after selection.
        AppRun.waitFor(() -> main.findViewById(id) != null);
        return main.findViewById(id);
    }

    private static HistoriesModel received() {
        // Index 0 is the first entry the app adds.
        AppRun.waitFor(() -> !MainActivity.histories.isEmpty());
        return MainActivity.histories.get(0);
    }

    private static String hear(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully blocks until n bytes arrive, throwing on end of stream or on the socket
        // timeout.
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, ISO_8859_1);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
    }

    private static int rows(Uri uri, File file) {
        // Counts rows at uri whose _data column equals the file's path.
        try (Cursor c = AppRun.app().getContentResolver().query(uri, null, "_data = ?",
                new String[]{file.getPath()}, null)) {
            return c.getCount();
        }
    }

    private static File media(Uri uri, String name, String body) throws Exception {
        // Writes the file under AppRun.SDCARD and registers its path in _data so the app's media
        // queries find it.
        File file = new File(AppRun.SDCARD, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(ISO_8859_1));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        AppRun.app().getContentResolver().insert(uri, values);
        return file;
    }
}
