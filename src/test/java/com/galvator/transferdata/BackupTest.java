/*
 * Tests the backup dialog on the main screen from start to finish. Each test seeds the contact and
 * media providers, opens the dialog, and goes through the refusals the app shows as toasts or
 * alerts. It then checks the files the backup wrote: first to a folder chosen through the document
 * picker, then to the folder named by the transferdata.drive.root property on the Drive path. The
 * @After method closes the receive server so the next test can bind its port.
 */
package com.galvator.transferdata;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.widget.TextView;

import com.galvator.transferdata.standins.PickerDocumentsProvider;
import com.galvator.transferdata.view.activity.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private MainActivity main;

    @After
    public void stop() throws Exception {
        AppRun.stop(main);
    }

    /** Phone with one contact, an image, a song and a video; the main screen started. */
    private void start() throws Exception {
        AppRun.phone(150);
        ContentValues c = new ContentValues();
        c.put("display_name", "An");
        // data1 holds the number and data2 the type, where 2 is Phone.TYPE_MOBILE.
        c.put("data1", "0901234567");
        c.put("data2", 2);
        AppRun.app().getContentResolver().insert(Phone.CONTENT_URI, c);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg");
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/b.mp3");
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/c.mp4");
        main = AppRun.start();
    }

    private void media(Uri uri, String name) throws Exception {
        File f = new File(AppRun.SDCARD, name);
        f.getParentFile().mkdirs();
        // Each file holds its own relative path as its bytes, so a copy can later be matched to
        // its source by content. The video check and the Drive image check rely on this.
        Files.write(f.toPath(), name.getBytes());
        ContentValues v = new ContentValues();
        // Only _data is set, which gives the provider the file's absolute path.
        v.put("_data", f.getPath());
        AppRun.app().getContentResolver().insert(uri, v);
    }

    /** Tính năng → backup, until its dialog shows. */
    private Dialog open() {
        // The previous latest dialog is remembered so that waitFor does not accept one left over
        // from an earlier open.
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.llMainBackup).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void tap(Dialog d, int... ids) {
        for (int id : ids) {
            // Taps run in the given order, so a selection tap followed by btn_backup_ok submits
            // the selection made so far.
            d.findViewById(id).performClick();
        }
    }

    private void toast(int id) {
        // Only the most recent toast is compared, so each check must come right after the action
        // that shows it.
        assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupToPickedFolderAfterItsRefusals() throws Exception {
        start();
        // ShadowStatFs blocks are 4096 bytes, so 100 blocks make 409600 bytes, which the dialog
        // shows as 400.00 KB.
        ShadowStatFs.registerStats(AppRun.SDCARD, 100, 100, 100);
        // With storage unmounted, the first OK press is refused with backup_error_unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Dialog d = open();
        tap(d, R.id.ll_backup_library, R.id.btn_backup_ok);
        toast(R.string.backup_error_unavailable);
        d.dismiss();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        d = open();
        // The contact row counts the one contact inserted in start().
        assertTrue(((TextView) d.findViewById(R.id.tv_backup_contact)).getText().toString().endsWith("(1)"));
        assertTrue(((TextView) d.findViewById(R.id.tv_backup_external_size)).getText().toString().endsWith("400.00 KB"));
        tap(d, R.id.btn_backup_ok);
        toast(R.string.backup_alert_not_select);
        // With 400 KB free, selecting the contact alone is refused with the max-size message.
        tap(d, R.id.ll_backup_contact, R.id.btn_backup_ok);
        toast(R.string.backup_error_max_size);
        // 1 << 20 blocks of 4096 bytes give 4 GiB free, and the backup then passes the size check.
        ShadowStatFs.registerStats(AppRun.SDCARD, 1 << 20, 1 << 20, 1 << 20);
        // The contact is still selected from the earlier tap in this same dialog, so all four
        // kinds are backed up.
        tap(d, R.id.ll_backup_library, R.id.ll_backup_music, R.id.ll_backup_video, R.id.btn_backup_ok);
        Intent pick = AppRun.started(main);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A unique folder next to SDCARD keeps runs apart. PickerDocumentsProvider.register
        // returns the tree URI sent back as the picker's result.
        File folder = new File(AppRun.SDCARD.getParentFile(), "picked-" + System.nanoTime());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PickerDocumentsProvider.register(folder)));
        AppRun.waitFor(() -> main.getString(R.string.backup_process_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(new File(folder, "TGDD_CONTACT/contacts_all.vcf").toPath())).contains("0901234567"));
        assertTrue(new File(folder, "TGDD_IMAGE/a.jpg").isFile());
        assertTrue(new File(folder, "TGDD_MUSIC/b.mp3").isFile());
        // The video copy must hold the source's bytes, which are the path written by media().
        assertEquals("Movies/c.mp4", new String(Files.readAllBytes(new File(folder, "TGDD_VIDEO/c.mp4").toPath())));
    }

    @Test
    public void backupToDriveReplacesFoldersAndUploads() throws Exception {
        File drive = new File(AppRun.SDCARD.getParentFile(), "drive-" + System.nanoTime());
        // The test expects the Drive backup's files under this folder. The old.jpg created inside
        // it shows whether existing folders are replaced.
        System.setProperty("transferdata.drive.root", drive.getPath());
        new File(drive, "TGDD_IMAGE").mkdirs();
        Files.write(new File(drive, "TGDD_IMAGE/old.jpg").toPath(), new byte[1]);
        start();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // With no active network, the Drive button is refused with warning_internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialog d = open();
        tap(d, R.id.ll_backup_contact, R.id.ll_backup_library, R.id.btn_backup_drive);
        toast(R.string.warning_internet);
        // A mobile connection passes the Internet check but brings up the backup_warning_wifi
        // alert, whose positive button continues.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        tap(d, R.id.btn_backup_drive);
        android.app.AlertDialog warn = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.backup_warning_wifi), shadowOf(warn).getMessage());
        warn.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so work triggered by the click runs before the sign-in intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = AppRun.started(main);
        zzp.zzd(main).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        // The finish message uses the support-library AlertDialog, unlike the platform warning
        // above, and the instanceof check tells the two apart.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The template's # and @ are both expected to read 2 with the contact and images selected.
        assertEquals(main.getString(R.string.backup_finish_message).replace("#", "2").replace("@", "2"), msg.getText().toString());
        // old.jpg no longer exists, so TGDD_IMAGE was replaced rather than merged.
        assertFalse(new File(drive, "TGDD_IMAGE/old.jpg").exists());
        assertEquals("DCIM/a.jpg", new String(Files.readAllBytes(new File(drive, "TGDD_IMAGE/a.jpg").toPath())));
        // The Drive contact file is contacts_all_drive.vcf, not the picker path's
        // contacts_all.vcf.
        assertTrue(new File(drive, "TGDD_CONTACT/contacts_all_drive.vcf").isFile());
    }
}
