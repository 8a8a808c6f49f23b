/*
 * Shows an HTML notice in a WebView and offers two ways into ConvertNumberActivity: back up the
 * contacts first, or skip the backup. The backup button starts AsyncBackupContact. It shows a
 * progress dialog that can't be cancelled, writes a .vcf file through VCardHelper on a background
 * thread, and on success opens the conversion screen for a result. The contact count comes from
 * the static MainActivity.lstContact, which is read for the button label and again as the guard
 * before a backup. The dialog field is shared by the task and onDestroy, and any result for the
 * conversion request closes this screen.
 */
package com.galvator.transferdata.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.galvator.transferdata.R;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.VCardHelper;

import java.io.File;
import java.util.Date;

public class ConfirmConvertNumberActivity extends AppCompatActivity{
    /**
     * Log tag used when a backup fails inside AsyncBackupContact.
     */
    public static final String TAG = ConfirmConvertNumberActivity.class.getSimpleName();
    private Button btnConvertBackup, btnConvertBackupSkip;
    private WebView wvInfo;

    /**
     * Holds this activity so the anonymous listeners and the inner task can build toasts, dialogs
     * and intents without naming the outer instance.
     */
    private Context context;
    /**
     * The backup's progress dialog; it goes with this screen when the screen is destroyed.
     */
    private ProgressDialog dialog;

    /**
     * Static HTML body for wvInfo: centred paragraphs around a bordered table whose cells carry
     * inline style colours. Edits must keep both the HTML and the Java unicode escapes valid, or
     * the WebView shows broken text.
     */
    private String info = "<p style=\"text-align: center;\"><strong>TH&Ocirc;NG TIN</strong></p><p style=\"text-align: center;\">K\u1ec3 t\u1eeb ng&agrave;y 15/9/2018, theo quy \u0111\u1ecbnh c\u1ee7a B\u1ed9 Th&ocirc;ng Tin v&agrave; Truy\u1ec1n Th&ocirc;ng, t\u1ea5t c\u1ea3 thu&ecirc; bao 11 s\u1ed1 c\u1ee7a c&aacute;c m\u1ea1ng di \u0111\u1ed9ng t\u1ea1i Vi\u1ec7t Nam s\u1ebd \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed5i th&agrave;nh 10 s\u1ed1, c\u1ee5 th\u1ec3 nh\u01b0 sau:</p><table style=\"border-collapse: collapse; text-align: center; margin-left: auto; margin-right: auto;\" border=\"1px\"><tbody><tr style=\"padding: 10px;\"><td style=\"padding: 10px;\">&nbsp;</td><td style=\"padding: 10px;\">\u0110\u1ea7u s\u1ed1 c\u0169</td><td style=\"padding: 10px;\">\u0110\u1ea7u s\u1ed1 m\u1edbi</td><td style=\"padding: 10px;\">Ng&agrave;y chuy\u1ec3n</td></tr><tr><td rowspan=\"5\">MobiFone</td><td>0120</td><td style=\"color: #00ff00;\">070</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">15/09</span></td></tr><tr><td>0121</td><td style=\"color: #00ff00;\">079</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">21/09</span></td></tr><tr><td>0122</td><td style=\"color: #00ff00;\">077</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">25/09</span></td></tr><tr><td>0126</td><td style=\"color: #00ff00;\">076</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">28/09</span></td></tr><tr><td>0128</td><td style=\"color: #00ff00;\">078</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">02/10</span></td></tr><tr><td rowspan=\"9\">Viettel</td><td>0162</td><td style=\"color: #00ff00;\">032</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">07/10</span></td></tr><tr><td>0163</td><td style=\"color: #00ff00;\">033</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">05/10</span></td></tr><tr><td>0164</td><td style=\"color: #00ff00;\">034</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">03/10</span></td></tr><tr><td>0165</td><td style=\"color: #00ff00;\">035</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">27/09</span></td></tr><tr><td>0166</td><td style=\"color: #00ff00;\">036</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">25/09</span></td></tr><tr><td>0167</td><td style=\"color: #00ff00;\">037</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>0168</td><td style=\"color: #00ff00;\">038</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>0169</td><td style=\"color: #00ff00;\">039</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">17/09</span></td></tr><tr><td>0169.66</td><td style=\"color: #00ff00;\">03966</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">15/09</span></td></tr><tr><td rowspan=\"5\">Vinaphone</td><td>0123</td><td style=\"color: #00ff00;\">083</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>0124</td><td style=\"color: #00ff00;\">084</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">15/09</span></td></tr><tr><td>0125</td><td style=\"color: #00ff00;\">085</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">25/09</span></td></tr><tr><td>0127</td><td style=\"color: #00ff00;\">081</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">18/09</span></td></tr><tr><td>0129</td><td style=\"color: #00ff00;\">082</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">21/09</span></td></tr><tr><td rowspan=\"16\">Vietnamobile</td><td>01862</td><td style=\"color: #00ff00;\">0562</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">15/09</span></td></tr><tr><td>01863</td><td style=\"color: #00ff00;\">0563</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">17/09</span></td></tr><tr><td>01864</td><td style=\"color: #00ff00;\">0564</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">15/09</span></td></tr><tr><td>01865</td><td style=\"color: #00ff00;\">0565</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01866</td><td style=\"color: #00ff00;\">0566</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01867</td><td style=\"color: #00ff00;\">0567</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01868</td><td style=\"color: #00ff00;\">0568</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01869</td><td style=\"color: #00ff00;\">0569</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01882</td><td style=\"color: #00ff00;\">0582</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">23/09</span></td></tr><tr><td>01883</td><td style=\"color: #00ff00;\">0583</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">21/09</span></td></tr><tr><td>01889</td><td style=\"color: #00ff00;\">0589</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01888</td><td style=\"color: #00ff00;\">0588</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01884</td><td style=\"color: #00ff00;\">0584</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01885</td><td style=\"color: #00ff00;\">0585</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01886</td><td style=\"color: #00ff00;\">0586</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01887</td><td style=\"color: #00ff00;\">0587</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td rowspan=\"4\">Gtel&nbsp;&nbsp;&nbsp;</td><td>01992</td><td><span style=\"color: #00ff00;\">0592</span></td><td><span style=\"color: #000000;\">15/09</span></td></tr><tr><td>01993</td><td><span style=\"color: #00ff00;\">0593</span></td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">17/09</span></td></tr><tr><td>01998</td><td style=\"color: #00ff00;\">0598</td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">19/09</span></td></tr><tr><td>01999</td><td><span style=\"color: #00ff00;\">0599</span></td><td style=\"color: #00ff00;\"><span style=\"color: #000000;\">21/09</span></td></tr></tbody></table><p style=\"text-align: center;\">&nbsp;\u0110\u1ec3 th\u1ef1c hi\u1ec7n ch\u1ee9c n\u0103ng n&agrave;y b\u1ea1n c\u1ea7n SAO L\u01afU l\u1ea1i danh b\u1ea1 hi\u1ec7n t\u1ea1i. (Qu\u1ea3n l&yacute; file -&gt; Folder com.galvator.transferdata -&gt; Folder convert_backup)</p>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_convert_number);
        // Keeps the display awake while this screen is in front, including while a backup is
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        btnConvertBackup = findViewById(R.id.btn_convert_backup);
        btnConvertBackupSkip = findViewById(R.id.btn_convert_backup_skip);

        wvInfo = findViewById(R.id.wv_info);
        // The HTML holds non-ASCII text and "#" colours, so it is loaded as a document of its own,
        // read as utf-8, rather than as a data URL where "#" would start a fragment.
        wvInfo.loadDataWithBaseURL(null, info, "text/html", "utf-8", null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.convert_name_page_policy));
        // Shows the up arrow; its click arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The count is added only when the list exists and is non-empty. For example, 120 contacts
        // give the label text followed by "(120)", while a null or empty list leaves the layout's
        // text unchanged. It is read once here, so later changes to the list don't update the
        // label.
        if(MainActivity.lstContact != null && MainActivity.lstContact.size() > 0) {
            btnConvertBackup.setText(getString(R.string.convert_button_backup) + "(" + MainActivity.lstContact.size() + ")");
        }

        btnConvertBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same null-or-empty check runs again at click time, so an empty list gives a
                // toast and no backup task is started.
                if(MainActivity.lstContact != null && MainActivity.lstContact.size() > 0) {
                    // From Honeycomb on, plain execute() queues tasks one at a time on a shared
                    // serial executor. The thread pool lets this backup start without waiting
                    // behind other tasks.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncBackupContact().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncBackupContact().execute();
                    }
                }else
                    CommonsFunc.showToast(context, getString(R.string.contact_empty));
            }
        });

        // Skipping goes straight to the conversion screen with no backup written. It uses the same
        // request code, so its result still closes this screen.
        btnConvertBackupSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent iConvert = new Intent(context, ConvertNumberActivity.class);
                startActivityForResult(iConvert, ConvertNumberActivity.REQUEST_INTENT_CONVERT);
            }
        });

    }


    /**
     * Non-static inner class: it reads context, writes the activity's dialog field and starts the
     * conversion screen from the activity, so it must run while this activity is alive.
     */
    class AsyncBackupContact extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run makes a new dialog and stores it in the shared field, replacing the earlier
            // reference, so onDestroy sees the dialog of the latest run.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.backup_process_title));
            dialog.setMessage(getString(R.string.backup_process_contact));
            // Not cancellable, so the back key can't dismiss the dialog while the file is being
            // written.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the UI thread. Any exception from the folder or vCard steps is logged and
            // turned into false, so it never reaches onPostExecute as an exception.
            boolean success;
            try {
                File folderConvert = new File(Constants.FOLDER_CONVERT_BACKUP);
                // Creates the whole folder path when it is missing; an existing folder is reused
                // as is.
                if(!folderConvert.exists())
                    folderConvert.mkdirs();

                VCardHelper vCardHelper = new VCardHelper(context);
                // The file name is the current time in milliseconds followed by .vcf. Each run
                // therefore writes a new file next to earlier backups instead of overwriting them,
                // unless two runs start in the same millisecond.
                String path = Constants.FOLDER_CONVERT_BACKUP + new Date().getTime() + ".vcf";
                vCardHelper.backupDataContact(path, null);
                success = true;
            }catch (Exception ex){
                Log.e(TAG, ex.toString());
                success = false;
            }
            return success;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Dismissed before any new screen is started, so the dialog is not left attached to
            // this activity; onDestroy has already dismissed it if the screen went first.
            if (dialog.isShowing())
                dialog.dismiss();
            // On success the user gets a toast and the conversion screen opens for a result. On
            // failure there is only an error toast, and this screen stays open so the user can
            // retry or skip.
            if(success){
                CommonsFunc.showToast(context, getString(R.string.convert_success_backup));

                Intent iConvert = new Intent(context, ConvertNumberActivity.class);
                startActivityForResult(iConvert, ConvertNumberActivity.REQUEST_INTENT_CONVERT);
            }else
                CommonsFunc.showToast(context, getString(R.string.convert_error_backup));

        }
    }


    @Override
    protected void onDestroy() {
        // The null check covers a screen that closes before any backup has started, when no dialog
        // has been made yet.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rs = false;
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back key.
                onBackPressed();
                rs = true;
                break;
        }
        // Other menu items return false and are left to the default handling.
        return rs;
    }


    /**
     * Any result for REQUEST_INTENT_CONVERT closes this screen, whatever the result code. Returning from the
     * conversion screen therefore goes back past this notice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ConvertNumberActivity.REQUEST_INTENT_CONVERT)
            finish();
    }
}
