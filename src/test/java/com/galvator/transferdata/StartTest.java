/*
 * Robolectric tests of the app's start path: the splash timing and loading dialog, the
 * runtime-permission refusal and settings round trip, the write-settings request, failed
 * activation, how tabs and swipes drive the send bar, and pull-to-refresh reloading. Robolectric
 * neither draws nor produces input, so the helpers do it. drag feeds a synthetic touch stream,
 * frames steps the main looper in 16 ms slices while calling computeScroll, pull ends the refresh
 * spinner's animation by reflection, and click finds the showing AlertDialog, presses a button and
 * returns its message. The main field holds whatever activity a test started so tearDown can stop
 * it.
 */
package com.galvator.transferdata;

import android.app.*;
import android.content.*;
import android.os.SystemClock;
import android.provider.*;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvator.transferdata.view.activity.*;
import com.galvator.transferdata.view.fragments.frag_danhba;
import com.galvator.transferdata.view.fragments.frag_thuvien;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import static android.Manifest.permission.READ_SMS;
import static android.app.AppOpsManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // main stays null when a test fails before it starts an activity.
        if (main != null) AppRun.stop(main);
    }

    /** Jobs 1, 2: splash animates, opens the main screen at 3 s: loaded 1/5..5/5, six tabs, log line. */
    @Test
    public void splashOpensLoadedMainScreen() throws Exception {
        AppRun.phone(150);
        // One contact and one image, so the log line below reads "Contact: 1 | Image: 1".
        add("An", "a.jpg");
        // t0 is taken before the splash is built, so the idle below is measured from splash
        // creation.
        long t0 = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SpalshScreen.class).setup().get();
        assertNotNull(splash.findViewById(R.id.title).getAnimation());
        assertNotNull(splash.findViewById(R.id.icon_logo).getAnimation());
        // Advancing to 2.9 s after t0 has started nothing yet. The next 200 ms passes 3 s, and the
        // splash starts the main screen.
        idle(t0 + 2900 - SystemClock.uptimeMillis());
        assertNull(AppRun.started(splash));
        idle(200);
        // MainActivity is built from the very intent the splash started.
        main = Robolectric.buildActivity(MainActivity.class, AppRun.started(splash)).setup().get();
        assertTrue(splash.isFinishing());
        // The latest dialog is the loading ProgressDialog, and its last message starts with "5/5 "
        // once it closes.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppRun.waitFor(() -> !loading.isShowing());
        assertTrue(shadowOf(loading).getMessage().toString().startsWith("5/5 "));
        TabLayout tabs = main.findViewById(R.id.tablayout);
        String titles = "";
        for (int i = 0; i < tabs.getTabCount(); i++) titles += tabs.getTabAt(i).getText() + ",";
        assertEquals("Tính năng,Danh bạ,Thư Viện,Ứng dụng,Nhạc,Video,", titles);
        assertEquals("Ver: 1.0 | IP: 127.0.0.1 | Contact: 1 | Image: 1", text(R.id.log_version));
    }

    /** Job 2: a refusal offers settings, coming back asks again, a refusal then exits. */
    @Test
    public void refusedPermissionOpensSettingsRechecksOrExits() throws Exception {
        AppRun.phone(150);
        // With READ_SMS denied, the start requests it and a refusal can be simulated.
        shadowOf(AppRun.app()).denyPermissions(READ_SMS);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        // Kept so the check after the restart can prove that a new request was made.
        Object asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(AppRun.started(main));
        refuse(AlertDialog.BUTTON_NEGATIVE);
        Intent settings = AppRun.started(main);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        // Leaving and returning through the lifecycle makes the activity ask for READ_SMS again.
        c.pause().stop().restart().start().resume();
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertArrayEquals(new String[]{READ_SMS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // After the second refusal, the positive button finishes the activity.
        refuse(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /** Job 2: the write-settings request opens the system page; its answer is reported. */
    @Test
    public void writeSettingsRequestOpensSystemPageAndReportsAnswer() throws Exception {
        AppRun.phone(150);
        // Setting OPSTR_WRITE_SETTINGS to MODE_IGNORED for this uid makes the start show the
        // write-settings request dialog.
        writeSettings(MODE_IGNORED);
        main = AppRun.start();
        assertEquals(main.getString(R.string.request_permission_hotspot), click(AlertDialog.BUTTON_POSITIVE));
        Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // Result code 0 is RESULT_CANCELED, which brings a second dialog with the not-allowed
        // message.
        shadowOf(main).receiveResult(page, 0, null);
        assertEquals(main.getString(R.string.not_allow_perssion_setting), click(AlertDialog.BUTTON_POSITIVE));
        writeSettings(MODE_ALLOWED);
        // With the op now allowed and result -1 (RESULT_OK), the success toast is shown.
        shadowOf(main).receiveResult(page, -1, null);
        assertTrue(ShadowToast.showedToast("Allow permission setting success"));
    }

    /** Job 23: the first online start fails activation: regis_failed, "activeapp" unset. */
    @Test
    public void firstOnlineStartFailsActivation() throws Exception {
        AppRun.phone(150);
        main = AppRun.start();
        // The failure toast can come after start returns, so the test polls for it.
        AppRun.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.regis_failed)));
        assertFalse(main.getSharedPreferences("transferdata_pre", 0).contains("activeapp"));
    }

    /** Tapping or swiping a tab changes the page and the send bar. */
    @Test
    public void tabsChangePageAndSendBar() throws Exception {
        AppRun.phone(150);
        add("An", "a.jpg");
        // frag_danhba.count is static. It is reset so counts from earlier tests cannot change the
        // "GỬI(1)" label below.
        frag_danhba.count = 0;
        main = AppRun.start();
        ViewPager pager = main.findViewById(R.id.viewpager);
        View bar = main.findViewById(R.id.linear_Send);
        // Tapping the tab view moves the pager to page 1, and with nothing selected the bar stays
        // hidden.
        tab(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, bar.getVisibility());
        main.findViewById(R.id.cboxSelectAllContact).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A leftward swipe from x 310 to x 10 moves to page 2. That page has no selection, so the
        // bar hides.
        drag(pager, 310, 100, 10, 100);
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition());
        assertEquals(View.GONE, bar.getVisibility());
        // The contact selection survives the page change, so returning shows the bar with a count
        // of 1.
        tab(1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("GỬI(1)", text(R.id.btn_accept));
    }

    /** Job 21: pulling the contacts and gallery tabs reloads what the providers now hold. */
    @Test
    public void pullReloadsContactsAndGallery() throws Exception {
        AppRun.phone(150);
        add("An", "a.jpg");
        main = AppRun.start();
        // These are added after start, so only a reload can show them.
        add("Binh", "b.jpg");
        pull(1);
        // The contacts reload finishes after pull returns, so the test waits for two entries.
        AppRun.waitFor(() -> MainActivity.lstContact.size() == 2);
        assertEquals("2 danh bạ", text(R.id.tv_count_number_contact));
        tab(2);
        CheckBox all = main.findViewById(R.id.cboxSelectAllGravity);
        // Select-all is set before the pull, so the checks below show that the reload clears the
        // selection.
        all.performClick();
        pull(2);
        assertEquals(2, MainActivity.lstImageFolder.get(0).getAl_imagepath().size());
        // The reloaded images start unselected, and select-all and the send bar follow.
        assertFalse(all.isChecked());
        assertEquals(0, frag_thuvien.count);
        assertEquals(View.GONE, main.findViewById(R.id.linear_Send).getVisibility());
    }

    private void pull(int page) throws Exception {
        // The ViewPager's fragments are found by the "android:switcher:<pager id>:<position>" tag
        // that FragmentPagerAdapter gives them.
        ViewGroup v = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView().findViewById(R.id.swiperefreshlayout);
        // A downward drag from y 0 to y 800 at the same x starts the refresh.
        drag(v, 100, 0, 100, 800);
        // Robolectric draws nothing: end the spinner's animation as View.draw would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The animation end is delivered to child index 1 of the refresh layout.
        end.invoke(v.getChildAt(1));
    }

    private void drag(View v, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // 41 events over 40 ms. Action 0 (DOWN) comes at i = 0, 1 (UP) at i = 40 and 2 (MOVE) in
        // between. Positions interpolate by integer division: for 310 to 10, step 1 is 310 + (-300
        // × 1 / 40) = 310 - 7 = 303.
        for (int i = 0; i <= 40; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? 0 : i == 40 ? 1 : 2, x0 + (x1 - x0) * i / 40, y0 + (y1 - y0) * i / 40, 0));
        // The frames that follow let the pager settle on its new page before any assertion.
        frames();
    }

    /** Robolectric draws nothing: settle the pager's scroll as each frame's draw would. */
    private void frames() {
        // 60 frames of 16 ms give about 960 ms for scrolls to finish.
        for (int i = 0; i < 60; i++) {
            idle(16);
            main.findViewById(R.id.viewpager).computeScroll();
        }
    }

    private void tab(int i) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tablayout)).getChildAt(0)).getChildAt(i).performClick();
        frames();
    }

    private void refuse(int button) {
        // A grant result of -1 is PERMISSION_DENIED, delivered with the activity's own request
        // code.
        main.onRequestPermissionsResult(main.MULTIPLE_PERMISSIONS, new String[]{READ_SMS}, new int[]{-1});
        click(button);
    }

    private static String click(int button) {
        AlertDialog d = null;
        // The last showing AlertDialog in the list is used. A showing one is required, or d stays
        // null and the next line throws.
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof AlertDialog && x.isShowing()) d = (AlertDialog) x;
        d.getButton(button).performClick();
        // Running the posted tasks lets the click take effect before the message is read.
        idle(0);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void writeSettings(int mode) {
        Application app = AppRun.app();
        // The mode is set for this process's uid and package, which is what the app's own check
        // looks up.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Adds one phone row with a fixed number and a 1-byte image under dcim that is registered in
     * MediaStore.
     */
    private static void add(String name, String image) throws Exception {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", "0901234567");
        AppRun.app().getContentResolver().insert(Phone.CONTENT_URI, v);
        File f = new File(AppRun.SDCARD, "dcim/" + image);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        v = new ContentValues();
        v.put("_data", f.getPath());
        AppRun.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }
}
