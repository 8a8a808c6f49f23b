/*
 * Sets up and drives the app under Robolectric for the tests. phone() prepares the device state
 * and resets MainActivity's static fields, start() goes from the launcher activity to a ready main
 * screen, and stop() frees the receive server's port afterwards. waitFor idles the main looper
 * while background threads work, and runServices hands queued service intents to one
 * FileTransferService. server, listening and held read state that the app keeps private. phone
 * must run before start in every test.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.galvator.transferdata.services.FileTransferService;
import com.galvator.transferdata.standins.PhoneContentProvider;
import com.galvator.transferdata.view.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the host would under Robolectric: the phone's Wi-Fi, its providers (the
 * stand-ins of stubs/test), the launcher start, and FileTransferService for each intent the app
 * starts.
 */
public final class AppRun {
    public static final String WIFI = "TestWifi";

    /**
     * The one FileTransferService that runServices builds. phone() clears it, so each test gets a
     * new instance.
     */
    private static FileTransferService service;

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone's external storage: a lowercase path, as a phone's is.
     */
    public static final File SDCARD = new File(System.getProperty("java.io.tmpdir"), "transferdata-sdcard");

    /**
     * A phone on Wi-Fi WIFI at 127.0.0.1 (both phones are this machine), location on, all the
     * permissions granted and the phone's providers registered.
     */
    public static void phone(int linkSpeed) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // MainActivity keeps its connection state in static fields. They are reset here so one
        // test's connection, sending flag, history and peer do not carry into the next test.
        MainActivity.isConnected = false;
        MainActivity.isSending = false;
        MainActivity.histories.clear();
        service = null;
        MainActivity.mDeviceConnect = new com.galvator.transferdata.model.ConnectModel();
        PhoneContentProvider.register();
        shadowOf(app()).grantPermissions(MainActivity.permissions);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(WIFI);
        // Both phones are this machine, so the loopback address lets the app reach its own server.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The link speed decides whether the connect screen shows its slow-link warning.
        // ConnectTest sees the warning at 72 and not at 81.
        shadowOf(info).setLinkSpeed(linkSpeed);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as the active, connected network, so code that checks the active network
        // finds one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The manifest's launcher activity, then the main screen it opens after 3 s, with its data
     * loaded and its tabs set up.
     */
    public static MainActivity start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling 3 s of looper time fires the splash screen's delayed start of the main screen
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // That started intent is reused to build the main screen, so any extras it carries reach
        // MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The tabs are set up only after the data has loaded, so a set adapter shows the screen is
        // ready.
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter() != null);
        return main;
    }

    /**
     * The main screen's receive server on 8605, or null before it opened.
     */
    public static ServerSocket server(MainActivity main) {
        try {
            // serverSocket is private to MainActivity, so it is read by reflection. A missing
            // field fails the test as an AssertionError.
            Field field = MainActivity.class.getDeclaredField("serverSocket");
            field.setAccessible(true);
            return (ServerSocket) field.get(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True while the main screen's receive server listens (it is reopened after each request).
     */
    public static boolean listening(MainActivity main) {
        ServerSocket server = server(main);
        // Null covers the time before the first open, and isClosed covers the gap between closing
        // and reopening after a request.
        return server != null && server.isBound() && !server.isClosed();
    }

    /**
     * Closes the main screen's receive server once it listens again, so the next test's main screen
     * can open its own (closed before it reopened, the reopened one would keep the port).
     */
    public static void stop(MainActivity main) throws Exception {
        waitFor(() -> listening(main));
        server(main).close();
        // Leaves the server thread a short pause after the close before the next test starts.
        Thread.sleep(200);
    }

    /**
     * Idles the main looper until the condition holds; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs any posted main-thread work, so a condition set by a handler is
            // seen in the same round. waitFor(() -> true) is therefore a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 20 s");
            }
            try {
                // Only the main looper is idled here, so the 20 ms sleep gives socket and worker
                // threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts FileTransferService, as the system would, for every service intent the app started
     * since the last call: created once a test on the main thread and kept, as the system keeps it
     * while intents keep coming, each intent handled on its worker thread.
     */
    public static void runServices() {
        Intent intent;
        // Each getNextStartedService call takes one queued intent. The loop ends when no intent
        // has been started since the last call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                // The service is built with the first intent and created only once. Later intents
                // reuse it, so any state kept in the service carries over between them.
                service = Robolectric.buildIntentService(FileTransferService.class, intent).create().get();
            }
            // The flags are 0 (a normal start) and the start id is always 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * True while this process holds the file open (Linux's /proc/self/fd).
     */
    public static boolean held(File file) throws Exception {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // Each /proc/self/fd entry links to the open file's real path, so the file is
                    // made canonical before comparing. A path through a symlinked temp folder
                    // would otherwise not match.
                    if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) {
                        return true;
                    }
                } catch (IOException gone) {
                    // closed while listed
                }
            }
        }
        return false;
    }

    /**
     * The activity that the given one started last, or null.
     */
    public static Intent started(Activity activity) {
        // Robolectric consumes the intent it returns, so a second call after a single start gives
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
