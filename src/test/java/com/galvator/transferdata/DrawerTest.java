/*
 * Robolectric tests of MainActivity's two drawers: the menu drawer, which shows device name and IP
 * and opens Wi-Fi settings, the guide and the about screen, and the history drawer, which lists
 * the static MainActivity.histories. open(int) clicks a drawer button and then settles the slide
 * by advancing the main looper in 16 ms steps while calling computeScroll. open(Menu, int) fires a
 * menu item, builds the activity it started, and checks that back finishes it.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.*;
import android.view.*;
import android.widget.*;

import com.galvator.transferdata.model.HistoriesModel;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        AppRun.stop(main);
    }

    /** Job 19: the menu drawer shows name and IP; its items open Wi-Fi settings, guide and about. */
    @Test
    public void menuDrawerShowsDeviceAndOpensItsScreens() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        open(R.id.btn_menu);
        // Robolectric's network reports the loopback address.
        assertEquals("127.0.0.1", text(main, R.id.txt_device_ip));
        assertEquals(CommonsFunc.getDeviceName(), text(main, R.id.txt_device_name));
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_menu)).getMenu();
        menu.performIdentifierAction(R.id.itemcaidat, 0);
        // Wi-Fi settings are checked by action only; no activity is built for them.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, AppRun.started(main).getAction());
        assertEquals("Hướng dẫn", open(menu, R.id.itemhuongdan).getSupportActionBar().getTitle());
        assertEquals("Phiên bản 1.0", text(open(menu, R.id.iteminfo), R.id.tv_about_version));
    }

    /** Job 20: the history drawer lists the entries; an app entry's click installs its APK. */
    @Test
    public void historyDrawerListsEntriesAndAppEntryInstalls() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        // No file is written: the archive info is registered with the shadow package manager for
        // this path, so the row's label comes out as "Game".
        String apk = AppRun.SDCARD + "/game.apk";
        PackageInfo p = new PackageInfo();
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(main.getPackageManager()).setPackageArchiveInfo(apk, p);
        MainActivity.histories.add(new HistoriesModel("Đã Nhận :", apk, 1, "app", "00:05", 0));
        // Static list, so entries are added before the drawer opens and its list reads them.
        MainActivity.histories.add(new HistoriesModel("Đã gửi:", "", 3, "music", "", 1));
        open(R.id.btn_history);
        ListView list = main.findViewById(R.id.lv_Histories);
        // Child views exist only once the drawer has laid out, which the settling in open ensures.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // Five fields joined by single spaces; an empty field leaves a double space, as in "3  1"
        // on the next line.
        assertEquals("Game Đã Nhận : 1 00:05 0", texts(row));
        assertEquals("File nhạc Đã gửi: 3  1", texts(list.getChildAt(1)));
        assertNotNull(((ImageView) row.findViewById(R.id.imageIcon)).getDrawable());
        // The app row's click asks first; the positive button, after the looper idles, starts an
        // ACTION_VIEW intent with the APK MIME type and the file's path.
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent install = AppRun.started(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData().getPath());
        // The app row's view, recycled for the music entry, offers no install.
        int shown = ShadowDialog.getShownDialogs().size();
        // Rebinding the app row's view for position 1 must also rebind its click, so no new dialog
        // appears.
        list.getAdapter().getView(1, row, list).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private void open(int button) {
        main.findViewById(button).performClick();
        // Robolectric draws nothing: settle the drawer's slide as each frame's draw would.
        for (int i = 0; i < 60; i++) {
            // 60 frames of 16 ms advance about 960 ms of looper time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            main.findViewById(R.id.drawerLayout).computeScroll();
        }
    }

    private AppCompatActivity open(Menu menu, int item) throws Exception {
        menu.performIdentifierAction(item, 0);
        Intent i = AppRun.started(main);
        // Loads the class named by the started intent and builds it with that intent.
        AppCompatActivity a = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        // The activity is returned after back so callers can still read its views.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        return a;
    }

    private static String texts(View row) {
        String s = "";
        for (int id : new int[]{R.id.txtApp, R.id.txt_type, R.id.txt_size, R.id.txt_time_send, R.id.txt_size_error})
            s += " " + ((TextView) row.findViewById(id)).getText();
        // Each field adds a leading space; substring(1) drops only the first.
        return s.substring(1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
