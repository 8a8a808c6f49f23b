/*
 * Robolectric tests for MainActivity's contact tools: number-prefix conversion with its vCard
 * backup, the drawer's duplicate-contact dialog, the empty-phone cases, and SMS import that needs
 * the default-SMS role. Each test seeds the content resolver, mostly through phone(), starts
 * MainActivity with AppRun.start, and follows the screens with open(), which takes each started
 * intent and builds its target activity. Results are checked against rows read back with column(),
 * against the dialogs and toasts Robolectric's shadows record, and against the files the app
 * writes. The @After hook passes main to AppRun.stop, so every test assigns main.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.view.activity.ConfirmConvertNumberActivity;
import com.galvator.transferdata.view.activity.ConvertNumberActivity;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.fragments.frag_danhba;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactToolsTest {
    private MainActivity main;
    /**
     * One resolver for seeding and for read-back, so both go through the same providers of
     * AppRun.app().
     */
    private final ContentResolver cr = AppRun.app().getContentResolver();

    @After
    public void stop() throws Exception {
        AppRun.stop(main);
    }

    /**
     * Takes alternating name and number arguments, e.g. phone("An", "0901111111") inserts one
     * Phone row; an odd count reads past the array's end. With no arguments only AppRun.phone(150)
     * runs and nothing is inserted.
     */
    private void phone(String... nameNumber) throws Exception {
        AppRun.phone(150);
        for (int i = 0; i < nameNumber.length; i += 2) {
            ContentValues c = new ContentValues();
            c.put("display_name", nameNumber[i]);
            c.put("data1", nameNumber[i + 1]);
            // Phone.TYPE_MOBILE is 2.
            c.put("data2", 2);
            cr.insert(Phone.CONTENT_URI, c);
        }
    }

    /**
     * Ordered by _id, so the list follows insertion order, which lets the tests compare it with
     * Arrays.asList in seeding order; try-with-resources closes the cursor.
     */
    private List<String> column(android.net.Uri uri, String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(uri, new String[]{column}, null, null, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** The activity that from started, as the system would create it. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Asserts that the next started intent targets cls, then builds a fresh activity from that
        // same intent through create, start and resume, so any extras set by from reach it.
        Intent i = AppRun.started(from);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The duplicates dialog that the drawer opens, other than before. */
    private Dialog duplicates(Dialog before) {
        ((NavigationView) main.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.itemxoadb, 0);
        // Fires the drawer's itemxoadb action and waits for a support AlertDialog other than
        // before; passing the previous dialog keeps a stale one from satisfying the wait.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void waitMessage(String text) {
        // String.valueOf turns a missing message into "null", so the wait keeps polling instead of
        // throwing.
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void convertBacksUpAndRewritesOldPrefixes() throws Exception {
        // Binh's old prefix comes again inside his number; only the leading one is converted.
        phone("Binh", "01200120567", "Cuong", "+841681234567", "Dung", "0901234567");
        // Binh's second mobile number, on the same raw contact, has no old prefix and stays.
        ContentValues second = new ContentValues();
        // Relies on Binh's raw contact, inserted first, having id 1.
        second.put("raw_contact_id", 1);
        second.put("data1", "0905556666");
        second.put("data2", 2);
        cr.insert(Phone.CONTENT_URI, second);
        main = AppRun.start();
        main.findViewById(R.id.llMainConvertNumber).performClick();
        ConfirmConvertNumberActivity confirm = open(main, ConfirmConvertNumberActivity.class);
        // Taken before the click, so the filter below keeps only backup files named at or after
        // this millisecond and ignores older .vcf files in the folder.
        long t = System.currentTimeMillis();
        confirm.findViewById(R.id.btn_convert_backup).performClick();
        AppRun.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        File[] backups = new File(Constants.FOLDER_CONVERT_BACKUP).listFiles(
                f -> f.getName().matches("\\d+\\.vcf") && Long.parseLong(f.getName().replace(".vcf", "")) >= t);
        assertEquals(1, backups.length);
        String backup = new String(Files.readAllBytes(backups[0].toPath()));
        assertTrue(backup.contains("01200120567"));
        // Binh, with two numbers, is backed up once.
        assertEquals(3, backup.split("BEGIN:VCARD", -1).length - 1);
        ConvertNumberActivity convert = open(confirm, ConvertNumberActivity.class);
        ListView list = convert.findViewById(R.id.lv_convert_contact);
        // Two rows, Binh and Cuong; Dung's number has no old prefix.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_convert_warning)).getText().toString());
        convert.findViewById(R.id.btnConvert).performClick();
        // The success template with its "@" replaced by the converted count, 2.
        waitMessage(convert.getString(R.string.convert_dialog_success).replace("@", "2"));
        // Binh's leading 0120 becomes 070 while the 0120 inside the rest stays; Cuong's +84168
        // becomes +8438; Dung and Binh's second number are unchanged, all listed in _id order.
        assertEquals(Arrays.asList("0700120567", "+84381234567", "0901234567", "0905556666"), column(Phone.CONTENT_URI, "data1"));
        main.findViewById(R.id.llMainConvertNumber).performClick();
        ConfirmConvertNumberActivity again = open(main, ConfirmConvertNumberActivity.class);
        // Skipping the backup still opens the converter, which now shows its empty view.
        again.findViewById(R.id.btn_convert_backup_skip).performClick();
        assertTrue(open(again, ConvertNumberActivity.class).findViewById(R.id.tv_convert_empty).isShown());
        // Leaving the notice while its backup runs takes the progress dialog with it.
        main.findViewById(R.id.llMainConvertNumber).performClick();
        // Built through a controller so the test can drive its lifecycle by hand.
        ActivityController<ConfirmConvertNumberActivity> left =
                Robolectric.buildActivity(ConfirmConvertNumberActivity.class, AppRun.started(main)).setup();
        left.get().findViewById(R.id.btn_convert_backup).performClick();
        // The progress dialog the backup click has just shown.
        Dialog progress = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // The backup still finishes and starts the next activity after the notice is destroyed.
        AppRun.waitFor(() -> shadowOf(left.get()).peekNextStartedActivity() != null);
    }

    @Test
    public void duplicatesArePickedAndDeleted() throws Exception {
        // "0901111111" and "090 111-1111" hold the same digits, so An and Anh form the duplicate
        // pair; Bao stands alone.
        phone("An", "0901111111", "Anh", "090 111-1111", "Bao", "0902222222");
        main = AppRun.start();
        CheckBox all = main.findViewById(R.id.cboxSelectAllContact);
        // Select-all first, so closing the dialog unpicked must undo it.
        all.performClick();
        Dialog d = duplicates(null);
        d.findViewById(R.id.btn_huybo).performClick();
        // Closed unpicked, it has cleared the selection it shares with the main screen, which follows.
        AppRun.waitFor(() -> frag_danhba.count == 0 && !all.isChecked() && "GỬI".equals(MainActivity.acceptSend.getText().toString()));
        // Passes the closed dialog so the wait skips it and takes the reopened one.
        d = duplicates(d);
        ListView list = d.findViewById(R.id.lvContact);
        // Two rows: An and Anh.
        assertEquals(2, list.getAdapter().getCount());
        // Picks Anh, the second row, for deletion.
        shadowOf(list).performItemClick(1);
        d.findViewById(R.id.btn_xoa).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The deleting thread leaves the listed rows to the main thread, which tells the list.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            // Runs main-looper tasks one at a time and stops as soon as the ProgressDialog shows,
            // leaving the rest of the queue untouched.
            shadowOf(getMainLooper()).runOneTask();
        }
        // Polls the resolver every 10 ms, failing after 2000 tries, about 20 seconds, until only
        // two names remain.
        for (int i = 0; column(Phone.CONTENT_URI, "display_name").size() != 2; i++) {
            assertTrue(i < 2000);
            Thread.sleep(10);
        }
        // Gives the deleting thread time to finish; equal ListView and adapter counts then show
        // the list was told of the change.
        Thread.sleep(200);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        AppRun.waitFor(() -> "Xóa thành công!".equals(ShadowToast.getTextOfLatestToast())
                && "2 danh bạ".equals(frag_danhba.tv_count_number_contact.getText().toString()));
        // Anh, the picked row, is gone.
        assertEquals(Arrays.asList("An", "Bao"), column(Phone.CONTENT_URI, "display_name"));
    }

    @Test
    public void emptyPhoneHasNoContactsToConvertAndNoDuplicates() throws Exception {
        // No contacts inserted.
        phone();
        main = AppRun.start();
        main.findViewById(R.id.llMainConvertNumber).performClick();
        ConfirmConvertNumberActivity confirm = open(main, ConfirmConvertNumberActivity.class);
        confirm.findViewById(R.id.btn_convert_backup).performClick();
        // With no contacts the backup stops with the contact_empty toast.
        assertEquals(main.getString(R.string.contact_empty), ShadowToast.getTextOfLatestToast());
        TextView msg = duplicates(null).findViewById(android.R.id.message);
        assertEquals("Không có danh bạ trùng", msg.getText().toString());
    }

    @Test
    public void importSmsAsDefaultAppThenOffersRoleBack() throws Exception {
        phone();
        // Another package holds the SMS role first, so importing has to ask for it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        for (String body : new String[]{"xin chao", "hello"}) {
            ContentValues v = new ContentValues();
            v.put("address", "0901111111");
            v.put("body", body);
            v.put("date", System.currentTimeMillis());
            // Type 1 is Telephony's inbox type; both messages come from one address.
            v.put("type", 1);
            cr.insert(Telephony.Sms.CONTENT_URI, v);
        }
        // getSMS exports into FOLDER_CACHE as datas.sms, which the next step copies into
        // FOLDER_TRANSFER for the import to read.
        assertTrue(CommonsFunc.getSMS(AppRun.app()));
        new File(Constants.FOLDER_TRANSFER).mkdirs();
        Files.copy(Paths.get(Constants.FOLDER_CACHE, "datas.sms"), Paths.get(Constants.FOLDER_TRANSFER, "datas.sms"),
                StandardCopyOption.REPLACE_EXISTING);
        // Clearing the provider makes the imported rows the only ones read back.
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        main = AppRun.start();
        main.findViewById(R.id.llMainImportSMS).performClick();
        Intent ask = AppRun.started(main);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(main.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Plays the user granting the role: the app becomes default, then the request's result
        // arrives as RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // Both messages are restored, in their original order.
        assertEquals(Arrays.asList("xin chao", "hello"), column(Telephony.Sms.CONTENT_URI, "body"));
        android.support.v7.app.AlertDialog back = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_message_sms),
                ((TextView) back.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt asks to hand the role back; the started intent names the package
        // that held it before.
        back.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.android.messaging", AppRun.started(main).getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }
}
