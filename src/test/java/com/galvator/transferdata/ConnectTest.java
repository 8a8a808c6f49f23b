/*
 * Tests pairing between two phones, both played by this machine on 127.0.0.1. ConnectActivity's QR
 * code is decoded back to JSON with ZXing. A scan is simulated by answering the scanner intent
 * with a SCAN_RESULT extra. The peer is played over raw sockets to the main screen's receive
 * server on 8605 and to port 8982. Every test that starts a main screen stores it in main so
 * tearDown can free its server port.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.ConnectActivity;
import com.galvator.transferdata.view.activity.MainActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Computed once when the class loads. The QR code and both connected-bar labels are expected
     * to show this same name.
     */
    static String NAME = CommonsFunc.getDeviceName();
    MainActivity main;

    @After
    public void tearDown() throws Exception {
        // main stays null only if no main screen was started, and then there is no server to stop.
        if (main != null) {
            AppRun.stop(main);
        }
    }

    @Test
    public void ownQrCodeWithWarningAndRedrawOnWifiChange() throws Exception {
        // A link speed of 72 shows the slow-link warning, while 81 in the next test hides it.
        AppRun.phone(72);
        ConnectActivity c = openConnect();
        assertEquals(View.VISIBLE, c.findViewById(R.id.tv_warning_slow).getVisibility());
        c.findViewById(R.id.ivBtnCreateScanQR).performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.linear_createQR).getVisibility());
        // The host line joins the IP and the SSID with " - ".
        assertEquals("127.0.0.1 - TestWifi", text(c, R.id.tv_host_ip));
        JSONObject qr = qr(c);
        assertEquals(NAME, qr.getString("name"));
        assertEquals("127.0.0.1", qr.getString("ip"));
        assertEquals("android", qr.getString("device"));
        assertEquals("TestWifi", qr.getString("wifiname"));
        // A name with Vietnamese diacritics checks that the QR code keeps the SSID exactly as
        // given, accents included.
        ssid("Quán Cà Phê Hạnh");
        AppRun.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A true condition idles the main looper once, which lets the connectivity receiver redraw
        // the code.
        AppRun.waitFor(() -> true);
        assertEquals("Quán Cà Phê Hạnh", qr(c).getString("wifiname"));
    }

    @Test
    public void fastLinkHasNoWarningAndLocationOffAsksForIt() throws Exception {
        AppRun.phone(81);
        ConnectActivity c = openConnect();
        assertEquals(View.GONE, c.findViewById(R.id.tv_warning_slow).getVisibility());
        LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off after the screen has opened, so the check happens when the QR
        // button is pressed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        c.findViewById(R.id.ivBtnCreateScanQR).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.connect_hint_location_android_9), text(d.getWindow().getDecorView(), android.R.id.message));
        // The QR panel stays hidden while the location prompt is showing.
        assertEquals(View.GONE, c.findViewById(R.id.linear_createQR).getVisibility());
        ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true);
        // The positive button opens the location settings screen.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, AppRun.started(c).getAction());
    }

    @Test
    public void scannedQrConnectsBothSides() throws Exception {
        AppRun.phone(150);
        ConnectActivity c = openConnect();
        c.findViewById(R.id.ivBtnCreateScanQR).performClick();
        // The scanned text is this phone's own code, so the scan connects to this phone's main
        // screen.
        String json = qr(c).toString();
        // The test waits for the server to listen, because a scan made earlier would have nothing
        // to connect to.
        AppRun.waitFor(() -> AppRun.listening(main));
        scan(c, json);
        assertEquals(NAME, MainActivity.mDeviceConnect.getNameDevice());
        assertEquals("127.0.0.1", MainActivity.mDeviceConnect.getIp());
        assertEquals("android", MainActivity.mDeviceConnect.getDevice());
        assertEquals("TestWifi", MainActivity.mDeviceConnect.getWifi());
        // The connect screen closes and the bar appears only after the exchange with the server
        // has finished.
        AppRun.waitFor(() -> c.isFinishing() && MainActivity.mRelaConnect.getVisibility() == View.VISIBLE);
        assertTrue(MainActivity.isConnected);
        // Both bar labels show NAME because sender and receiver are the same phone.
        assertEquals(NAME, text(main, R.id.txt_device1));
        assertEquals(NAME, text(main, R.id.txt_device2));
    }

    @Test
    public void scanMessages() throws Exception {
        AppRun.phone(150);
        ConnectActivity c = openConnect();
        c.findViewById(R.id.ivBtnConnectScanQR).performClick();
        shadowOf(c).receiveResult(AppRun.started(c), Activity.RESULT_CANCELED, null);
        // A cancelled scan gives the same toast as a code that is not the app's JSON.
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        scan(c, "{name:'P',ip:'1.2.3.4',device:'android',wifiname:'Other'}");
        // The code's Wi-Fi differs from the phone's, and the toast names that network, Other.
        assertEquals("Vui lòng kết nối wifi Other để connect", ShadowToast.getTextOfLatestToast());
        // A code that is not the app's JSON goes no further than the earlier one did.
        scan(c, "WIFI:S:Other;;");
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        ((WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // A matching Wi-Fi name with Wi-Fi switched off is refused with its own toast.
        scan(c, "{name:'P',ip:'1.2.3.4',device:'android',wifiname:'TestWifi'}");
        assertEquals("Bạn vẫn chưa kết nối wifi", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isConnected);
    }

    @Test
    public void iosConnectRequestShowsBar() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        // With iOS framing, the device field becomes the raw "iphone" the peer sent.
        peer(main, true, "iPhone Lan");
        assertEquals("iphone", MainActivity.mDeviceConnect.getDevice());
        assertEquals("iPhone Lan", text(main, R.id.txt_device2));
    }

    @Test
    public void disconnectButtonSendsMinusFourAndHidesBar() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        peer(main, false, "Peer");
        main.findViewById(R.id.btn_disconnect).performClick();
        // The bar hides as soon as the button is clicked, before any service runs.
        assertEquals(View.GONE, MainActivity.mRelaConnect.getVisibility());
        assertFalse(MainActivity.isConnected);
        // The disconnect intent waits in the queue until runServices hands it to the service. The
        // test then waits for the peer's IP to be cleared.
        AppRun.runServices();
        AppRun.waitFor(() -> MainActivity.mDeviceConnect.getIp().isEmpty());
    }

    @Test
    public void peerMinusFourHidesBarAndClearsHistory() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        peer(main, false, "Peer");
        // A single null entry is enough to see that -4 empties the history list.
        MainActivity.histories.add(null);
        try (Socket s = new Socket("127.0.0.1", 8982)) {
            // writeInt sends -4 as four big-endian bytes.
            new DataOutputStream(s.getOutputStream()).writeInt(-4);
            // The wait runs inside the try block, so the socket is still open while the app
            // handles the message.
            AppRun.waitFor(() -> MainActivity.mRelaConnect.getVisibility() == View.GONE);
        }
        assertTrue(MainActivity.histories.isEmpty());
        assertFalse(MainActivity.isConnected);
    }

    @Test
    public void backAsksFirstAndLeavingSendsMinusFour() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        peer(main, false, "Peer");
        main.onBackPressed();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The exit prompt names the connected peer.
        assertTrue(text(d.getWindow().getDecorView(), android.R.id.message).contains("Peer"));
        assertFalse(main.isFinishing());
        // The neutral button is the one that leaves, and the activity is finishing afterwards.
        d.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        AppRun.waitFor(() -> true);
        assertTrue(main.isFinishing());
        // onDestroy is called directly here, and runServices then runs the service intent it leads
        // to.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        AppRun.runServices();
        AppRun.waitFor(() -> MainActivity.mDeviceConnect.getIp().isEmpty());
    }

    static void ssid(String name) {
        // Changes the SSID on the WifiInfo that the Wi-Fi manager reports.
        shadowOf(((WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID(name);
    }

    ConnectActivity openConnect() throws Exception {
        main = AppRun.start();
        // btn_connect starts ConnectActivity, and that intent is taken and used to build the
        // activity.
        main.findViewById(R.id.btn_connect).performClick();
        return Robolectric.buildActivity(ConnectActivity.class, AppRun.started(main)).setup().get();
    }

    static void scan(ConnectActivity c, String json) {
        c.findViewById(R.id.ivBtnConnectScanQR).performClick();
        // Every scan needs a fresh button press so there is a scanner intent to answer. The code's
        // text goes in the SCAN_RESULT extra.
        shadowOf(c).receiveResult(AppRun.started(c), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", json));
    }

    static JSONObject qr(Activity c) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.ivResultCreate)).getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        // getPixels fills px row by row with stride w, the ARGB layout that RGBLuminanceSource
        // reads.
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
    }

    static String text(Object v, int id) {
        // Accepts an Activity, searched from its window's decor view, or any View.
        View root = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Plays the peer's connect request: Android (-1) or iOS (-2) framing; waits for the bar. */
    static void peer(MainActivity m, boolean ios, String name) throws Exception {
        AppRun.waitFor(() -> AppRun.listening(m));
        try (Socket s = new Socket("127.0.0.1", 8605)) {
            OutputStream o = s.getOutputStream();
            InputStream in = s.getInputStream();
            // The connect type goes as ASCII text ("-1" or "-2"), not as a binary int.
            o.write((ios ? "-2" : "-1").getBytes());
            // Each step waits for the server's token before making the next write.
            await(in, "danhan");
            if (ios) {
                o.write("iphone".getBytes());
                await(in, "danhan2");
                // iOS fields are raw bytes with no length prefix, and each is sent only after the
                // server's token.
                o.write(name.getBytes());
            } else {
                DataOutputStream d = new DataOutputStream(o);
                // writeUTF puts a two-byte length before each string, so device and name go one
                // after the other with no token between them.
                d.writeUTF("android");
                d.writeUTF(name);
            }
            // Reading to end of stream waits until the server closes its side, so the request is
            // fully handled before the bar is checked.
            while (in.read() != -1) {
            }
        }
        AppRun.waitFor(() -> MainActivity.mRelaConnect.getVisibility() == View.VISIBLE);
        assertEquals(name, MainActivity.mDevice2.getText().toString());
    }

    static void await(InputStream in, String token) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Bytes are read one at a time as chars, so the token may arrive split or after other
        // bytes. Reaching end of stream before the token fails the test.
        while (!sb.toString().contains(token)) {
            int b = in.read();
            assertNotEquals(-1, b);
            sb.append((char) b);
        }
    }

}
