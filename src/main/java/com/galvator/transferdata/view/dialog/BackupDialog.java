/*
 * Lets the user pick contacts, library, music and video for backup, shows their sizes against free
 * external storage, and passes the choice to the host activity either for a local backup or for a
 * Google Drive sign-in. onCreateDialog binds views and listeners, creates the backup folders, then
 * reads storage state and computes the selected size; these last two steps set the
 * isSDCardAvailable and isFreeSpace flags that the OK button checks. Sizes and the contact count
 * come from static fields on MainActivity, read when the dialog is built and each time a row is
 * toggled. The host activity must implement InterfaceBackup, since onAttach casts it.
 */
package com.galvator.transferdata.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.presenter.InterfaceBackup;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.MemoryHelper;
import com.galvator.transferdata.view.activity.MainActivity;

import java.io.File;

public class BackupDialog extends DialogFragment {

    public static final String TAG = BackupDialog.class.getSimpleName();
    public static final int REQUEST_CODE_SD = 231;

    private CheckBox cbxBackupContact, cbxBackupLibrary, cbxBackupMusic, cbxBackupVideo;
    private TextView tvBackupContact, tvBackupLibrary, tvBackupMusic, tvBackupVideo, tvBackupInfo, tvBackupExternalSize, tvBackupSelectSize;
    private Button btnBackupOk, btnBackupCancel, btnBackupDrive;
    private LinearLayout llBackupContact, llBackupLibrary, llBackupMusic, llBackupVideo;
    /**
     * Total bytes of the ticked categories, rebuilt from zero on each updateSelectSize call.
     */
    private long selectSize;
    /**
     * Gates for the OK button: storage presence is set once in getMemoryInfoAndUI, and free space
     * is set each time updateSelectSize runs with a nonzero size.
     */
    private boolean isSDCardAvailable, isFreeSpace;
    /**
     * Host activity; both confirm paths hand it the four checkbox states and then dismiss the
     * dialog.
     */
    private InterfaceBackup interfaceBackup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement InterfaceBackup.
        interfaceBackup = (InterfaceBackup) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.backup_dialog_fragment, null);

        llBackupContact = (LinearLayout) view.findViewById(R.id.ll_backup_contact);
        tvBackupContact = (TextView) view.findViewById(R.id.tv_backup_contact);
        cbxBackupContact = (CheckBox) view.findViewById(R.id.cbx_backup_contact);

        llBackupLibrary = (LinearLayout) view.findViewById(R.id.ll_backup_library);
        tvBackupLibrary = (TextView) view.findViewById(R.id.tv_backup_library);
        cbxBackupLibrary = (CheckBox) view.findViewById(R.id.cbx_backup_library);

        llBackupMusic = (LinearLayout) view.findViewById(R.id.ll_backup_music);
        tvBackupMusic = (TextView) view.findViewById(R.id.tv_backup_music);
        cbxBackupMusic = (CheckBox) view.findViewById(R.id.cbx_backup_music);

        llBackupVideo = (LinearLayout) view.findViewById(R.id.ll_backup_video);
        tvBackupVideo = (TextView) view.findViewById(R.id.tv_backup_video);
        cbxBackupVideo = (CheckBox) view.findViewById(R.id.cbx_backup_video);

        tvBackupInfo = (TextView) view.findViewById(R.id.tv_backup_info);
        tvBackupExternalSize = (TextView) view.findViewById(R.id.tv_backup_external_size);
        tvBackupSelectSize = (TextView) view.findViewById(R.id.tv_backup_select_size);

        btnBackupOk = (Button) view.findViewById(R.id.btn_backup_ok);
        btnBackupCancel = (Button) view.findViewById(R.id.btn_backup_cancel);
        btnBackupDrive = (Button) view.findViewById(R.id.btn_backup_drive);

        // Each row toggles its checkbox so the whole row is tappable, then recomputes the selected
        // size and the free-space flag.
        llBackupContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxBackupContact.setChecked(!cbxBackupContact.isChecked());
                updateSelectSize();
            }
        });

        llBackupLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxBackupLibrary.setChecked(!cbxBackupLibrary.isChecked());
                updateSelectSize();
            }
        });

        llBackupMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxBackupMusic.setChecked(!cbxBackupMusic.isChecked());
                updateSelectSize();
            }
        });

        llBackupVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxBackupVideo.setChecked(!cbxBackupVideo.isChecked());
                updateSelectSize();
            }
        });

        // Cancel closes without notifying the host, so the selections are dropped.
        btnBackupCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Checks run in order and only the first failing reason is shown: nothing chosen, external
        // storage missing, then not enough free space. Only when all pass does the choice go to
        // onRunBackup and the dialog close.
        btnBackupOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkVariable()) {
                    CommonsFunc.showToast(getContext(), getString(R.string.backup_alert_not_select));
                } else if (!isSDCardAvailable) {
                    CommonsFunc.showToast(getContext(), getString(R.string.backup_error_unavailable));
                } else if (!isFreeSpace) {
                    CommonsFunc.showToast(getContext(), getString(R.string.backup_error_max_size));
                } else {
                    interfaceBackup.onRunBackup(cbxBackupContact.isChecked(), cbxBackupLibrary.isChecked(), cbxBackupMusic.isChecked(), cbxBackupVideo.isChecked());
                    dismiss();
                }
            }
        });

        // The Drive path needs a network and at least one ticked category, but not local storage
        // or free space. On a non-Wi-Fi connection a non-cancelable warning lets the user go on or
        // back out; the negative button has a null listener, so it only closes the warning.
        btnBackupDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kiểm tra có internet
                if (!CommonsFunc.isNetworkAvailable(getContext())) {
                    CommonsFunc.showToast(getContext(), getString(R.string.warning_internet));
                } else {
                    //kiểm tra checkbox
                    if (checkVariable()) {

                        //  kiểm tra đang là wifi
                        if (CommonsFunc.CheckWifiOfUser(getContext())) {
                            // On Wi-Fi, sign-in starts at once with no warning.
                            actionSignGoogleDrive();
                        } else {
                            //hiện thị cảnh báo wifi
                            AlertDialog.Builder warningWifi = new AlertDialog.Builder(getContext());
                            warningWifi.setTitle(getString(R.string.backup_warning_wifi_title));
                            warningWifi.setMessage(getString(R.string.backup_warning_wifi));
                            warningWifi.setCancelable(false);

                            warningWifi.setPositiveButton(getString(R.string.backup_warning_wifi_action_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    actionSignGoogleDrive();
                                }
                            });

                            warningWifi.setNegativeButton(getString(R.string.backup_warning_wifi_action_cancel), null);
                            warningWifi.show();
                        }

                    } else {
                        CommonsFunc.showToast(getContext(), getString(R.string.backup_alert_not_select));
                    }
                }
            }
        });


        // Labels show the contact count and formatted byte sizes from MainActivity as they stand
        // when the dialog is built.
        tvBackupContact.setText(getContext().getString(R.string.tab_contact_title) + " (" + MainActivity.lstContact.size() + ")");
        tvBackupLibrary.setText(getContext().getString(R.string.tab_library_title) + " (" + CommonsFunc.formatFileSize(MainActivity.sizeImage) + ")");
        tvBackupMusic.setText(getContext().getString(R.string.tab_music_title) + " (" + CommonsFunc.formatFileSize(MainActivity.sizeMusic) + ")");
        tvBackupVideo.setText(getContext().getString(R.string.tab_video_title) + " (" + CommonsFunc.formatFileSize(MainActivity.sizeVideo) + ")");

        builder.setView(view);
        builder.setTitle(getContext().getString(R.string.tab_main_backup));
        builder.setCancelable(true);

        // tạo folder backup ở thẻ nhớ ngoài
        creatFolderBackupIfNeed();

        // cập nhật dung lượng trống còn trong
        getMemoryInfoAndUI();

        // cập nhật dung lượng đã chọn
        updateSelectSize();

        // The folder creation, storage read and size computation above all run before the dialog
        // exists, so both OK-button flags are set before any click.
        return builder.create();
    }

    //ký vào acc google drive
    private void actionSignGoogleDrive() {
        // Passes the four ticked states to the host for Google sign-in, then closes.
        interfaceBackup.signInGoogle(cbxBackupContact.isChecked(), cbxBackupLibrary.isChecked(), cbxBackupMusic.isChecked(), cbxBackupVideo.isChecked());
        dismiss();
    }

    // update dung lượng đã chọn
    private void updateSelectSize() {
        // Contacts add a fixed 1 MB (1048576 bytes) whatever their number; the other categories
        // add the byte sizes held on MainActivity.
        selectSize = 0;

        if (cbxBackupContact.isChecked()) selectSize += 1024 * 1024; // 1 MB

        if (cbxBackupLibrary.isChecked()) selectSize += MainActivity.sizeImage;

        if (cbxBackupMusic.isChecked()) selectSize += MainActivity.sizeMusic;

        if (cbxBackupVideo.isChecked()) selectSize += MainActivity.sizeVideo;

        if (selectSize > 0) {
            tvBackupSelectSize.setVisibility(View.VISIBLE);
            tvBackupSelectSize.setText(getString(R.string.backup_select_space) + " " + CommonsFunc.formatFileSize(selectSize));

            // kiểm tra dung lượng đã chọn lớn hơn SDCARD
            if ((MemoryHelper.getAvailableExternalMemorySizeAccuracy() - selectSize) < 0) {
                tvBackupInfo.setVisibility(View.VISIBLE);
                tvBackupInfo.setText(getString(R.string.backup_error_max_size));
                isFreeSpace = false;
            } else {
                tvBackupInfo.setVisibility(View.GONE);
                isFreeSpace = true;
            }
        } else {
            // With a total of zero, only the size line is hidden; tvBackupInfo and isFreeSpace
            // keep their previous values.
            tvBackupSelectSize.setVisibility(View.GONE);
        }
    }

    // lấy và update ui cho SDCard
    private void getMemoryInfoAndUI() {
        // Runs once from onCreateDialog, so isSDCardAvailable does not follow storage changes
        // while the dialog is open.
        if (MemoryHelper.isExternalStorageAccuracy()) {
            tvBackupInfo.setVisibility(View.GONE);
            // Shows the free external space in formatted bytes beside the selection.
            tvBackupExternalSize.setText(getString(R.string.backup_free_space) + " " + CommonsFunc.formatFileSize(MemoryHelper.getAvailableExternalMemorySizeAccuracy()));
            isSDCardAvailable = true;
        } else {
            tvBackupInfo.setVisibility(View.VISIBLE);
            tvBackupInfo.setText(getString(R.string.backup_error_unavailable));
            isSDCardAvailable = false;
        }
    }

    //kiểm tra có items nào được chọn
    private boolean checkVariable() {
        // Returns true when any of the four categories is ticked; both the OK and Drive buttons
        // use it.
        if (cbxBackupContact.isChecked() || cbxBackupLibrary.isChecked() || cbxBackupMusic.isChecked() || cbxBackupVideo.isChecked()) {
            return true;
        }
        return false;
    }

    // reset all about checkbox
    private void resetCheckPoint() {
        cbxBackupContact.setChecked(false);
        cbxBackupLibrary.setChecked(false);
        cbxBackupMusic.setChecked(false);
        cbxBackupVideo.setChecked(false);
    }

    // tạo folder backup ở SDCard
    private void creatFolderBackupIfNeed() {
        File folderBackup;
        File folderImage;
        File folderContact;
        File folderMusic;
        File folderVideo;

        // The folder name is appended straight to the returned path with no separator, so that
        // path must end with one for TRANSFERDATA_BACKUP to land inside it.
        folderBackup = new File(MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP");
        if (!folderBackup.exists())
            folderBackup.mkdirs();

        // One subfolder per category; mkdirs also creates missing parents, and the exists check
        // leaves folders already present untouched.
        folderContact = new File(MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_CONTACT");
        if (!folderContact.exists())
            folderContact.mkdirs();

        folderImage = new File(MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_IMAGE");
        if (!folderImage.exists())
            folderImage.mkdirs();

        folderMusic = new File(MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_MUSIC");
        if (!folderMusic.exists())
            folderMusic.mkdirs();

        folderVideo = new File(MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_VIDEO");
        if (!folderVideo.exists())
            folderVideo.mkdirs();
    }
}
