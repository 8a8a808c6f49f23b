/*
 * Offers one-tap actions on the connected device: send all contacts, call log or SMS, open a
 * backup dialog, start number conversion and import SMS. Each send first asks for confirmation,
 * then checks the shared MainActivity state (connection, iOS peer, a send in progress) in that
 * order. It then runs a background task. The call-log and SMS tasks export to a file in
 * Constants.FOLDER_CACHE and pass that path to TransfersHelper.sendFile with the peer's IP. The
 * backup task stores the total image, music and video sizes in MainActivity before it opens
 * BackupDialog.
 */
package com.galvator.transferdata.view.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvator.transferdata.R;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.AsyncGetAllContact;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.TransfersHelper;
import com.galvator.transferdata.utilitys.VCardHelper;
import com.galvator.transferdata.view.activity.ConfirmConvertNumberActivity;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.dialog.BackupDialog;

public class frag_tinhnang extends Fragment {
    public static final String TAG = frag_tinhnang.class.getSimpleName();
    LinearLayout sendAllCallLog,sendAllSms,backupData,sendAllContact,llMainConvertNumber,llMainImportSMS;
    public static final int REQUEST_BACKUP = 900;
    private Fragment fraUtiliti;
    InterfaceSend interfaceSend;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement InterfaceSend, or this cast throws ClassCastException.
        // onCreateView and the import-SMS tile both use it.
        interfaceSend = (InterfaceSend) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tinhnang, container, false);

        fraUtiliti = this;

        sendAllContact = (LinearLayout) view.findViewById(R.id.llMainSendAllContact);
        sendAllCallLog = (LinearLayout) view.findViewById(R.id.llMainCallLog);
        sendAllSms = (LinearLayout) view.findViewById(R.id.llMainSendSMS);
        backupData = (LinearLayout) view.findViewById(R.id.llMainBackup);
        llMainConvertNumber = (LinearLayout) view.findViewById(R.id.llMainConvertNumber);
        llMainImportSMS = (LinearLayout) view.findViewById(R.id.llMainImportSMS);



        // Passes MainActivity's shared cancel and accept controls to the host each time this view
        // is built.
        interfaceSend.SendFile(getContext(), MainActivity.cancelSend, MainActivity.acceptSend);

        // Listeners are attached only after every tile field above has been looked up, since
        // onClickView uses all six.
        onClickView(view);
        return view;
    }

    private void onClickView(View view){
        sendAllContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button is labelled "Không" and does nothing; the neutral button
                // labelled "Có" is the one that sends. So the action hangs off setNeutralButton.
                new AlertDialog.Builder(getContext())
                        .setTitle("Xác Nhận").setMessage("Bạn có muốn gửi tất cả danh bạ ?")
                        .setPositiveButton("Không", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setNeutralButton("Có", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Contacts skip the iOS check that the call-log and SMS tiles make. A
                        // disconnected state or an ongoing send only shows a toast.
                        if (!MainActivity.isConnected) {
                            Toast.makeText(getContext(), getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                        } else if (MainActivity.isSending) {
                            Toast.makeText(getContext(), getString(R.string.sending), Toast.LENGTH_SHORT).show();
                        } else {
                            // The second argument is passed as null, and the task is started with
                            // no parameters.
                            AsyncGetAllContact asyncContact = new AsyncGetAllContact(getContext(), null);
                            // From Honeycomb on, execute() runs tasks one at a time on a single
                            // background thread. THREAD_POOL_EXECUTOR lets this task run alongside
                            // other AsyncTasks. Older releases only have execute().
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                asyncContact.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } else {
                                asyncContact.execute((Void[]) null);
                            }
                        }
                    }
                }).show();
            }
        });


        sendAllCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Xác Nhận").setMessage("Bạn có muốn gửi tất cả lịch sử cuộc gọi ?")
                        .setPositiveButton("Không", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setNeutralButton("Có", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!MainActivity.isConnected) {
                            Toast.makeText(getContext(), getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                        }else if (MainActivity.mDeviceConnect.getDevice().equals("iphone")) {
                            Toast.makeText(getContext(), "Bạn không thể thực hiện chức năng khi kết nối với thiết bị ios", Toast.LENGTH_SHORT).show();
                        } else if (MainActivity.isSending) {
                            Toast.makeText(getContext(), getString(R.string.sending), Toast.LENGTH_SHORT).show();
                        } else {
                            // Export and send happen inside the task: a progress dialog opens
                            // first, then the log is written off the UI thread, and the file is
                            // sent when the task finishes.
                            AsyncExportCallLog asyncExportCallLog = new AsyncExportCallLog(getContext());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                asyncExportCallLog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } else {
                                asyncExportCallLog.execute((Void[]) null);
                            }
                        }
                    }
                }).show();

            }
        });
        sendAllSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Xác Nhận").setMessage("Bạn có muốn gửi tất cả tin nhắn ?")
                        .setPositiveButton("Không", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setNeutralButton("Có", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!MainActivity.isConnected) {
                            Toast.makeText(getContext(), getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                        }else if (MainActivity.mDeviceConnect.getDevice().equals("iphone")) {
                            Toast.makeText(getContext(), "Bạn không thể thực hiện chức năng khi kết nối với thiết bị ios", Toast.LENGTH_SHORT).show();
                        } else if (MainActivity.isSending) {
                            Toast.makeText(getContext(), getString(R.string.sending), Toast.LENGTH_SHORT).show();
                        } else {
                            // The task's Boolean result decides whether a file is sent or an
                            // empty-SMS toast is shown.
                            AsyncExportSMS asyncExportSMS = new AsyncExportSMS(getContext());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                asyncExportSMS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } else {
                                asyncExportSMS.execute((Void[]) null);
                            }
                        }
                    }
                }).show();

            }
        });
        backupData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Backup needs no connection check here. The task only computes sizes and then
                // opens the dialog.
                AsyncProceesData asyncProceesData = new AsyncProceesData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    asyncProceesData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    asyncProceesData.execute((Void[]) null);
                }
            }
        });

        llMainConvertNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent iConvert = new Intent(getContext(), ConfirmConvertNumberActivity.class);
               // Starts the conversion screen from the fragment's context with no extras.
               getContext().startActivity(iConvert);
            }
        });


        llMainImportSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves SMS import to the host through InterfaceSend.
                interfaceSend.BackupSMS();
            }
        });
    }

    /**
     * Computes the three media totals off the UI thread, then opens BackupDialog on the UI thread.
     * The dialog therefore appears only after the totals are stored.
     */
    public class AsyncProceesData extends AsyncTask<Void,Void, Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The results go into static fields on MainActivity rather than being returned, so
            // other code can read them after this runs.
            MainActivity.sizeImage = CommonsFunc.getSizeAllImage(MainActivity.lstImageFolder);
            MainActivity.sizeMusic = CommonsFunc.getSizeAllMusicOrVideo(MainActivity.lstMusic);
            MainActivity.sizeVideo = CommonsFunc.getSizeAllMusicOrVideo(MainActivity.lstVideo);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Open dialog backup
            BackupDialog backupDialog = new BackupDialog();
            // getFragmentManager() is read when the task finishes, so the fragment must still be
            // attached at that point.
            backupDialog.show(getFragmentManager(), "Backup dialog");
        }
    }

    /**
     * Shows a non-cancelable progress dialog, writes the call log through VCardHelper.getCallLog
     * in the background, then sends the cached call-log file to the connected device.
     */
    public class AsyncExportCallLog extends AsyncTask<Void, Integer, Void> {

        private Context context;
        private ProgressDialog pd;
        private VCardHelper vCardHelper;

        public AsyncExportCallLog(Context context) {
            this.context = context;
            vCardHelper = new VCardHelper(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle("Export");
            pd.setCancelable(false);
            pd.setMessage("Export call log...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The static getCallLog is called with the stored context. The task does not check for
            // an export result.
            VCardHelper.getCallLog(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The success toast and the send run after every background run, because
            // doInBackground reports nothing back.
            Toast.makeText(context, "Export call log success!", Toast.LENGTH_SHORT).show();
            // The file name must match what VCardHelper.getCallLog writes into
            // Constants.FOLDER_CACHE, since the path is rebuilt here by joining strings.
            String path = Constants.FOLDER_CACHE + "calllog.call_log";
            // The peer's IP is read from MainActivity.mDeviceConnect at completion time, not when
            // the task started.
            TransfersHelper.sendFile(context, path, MainActivity.mDeviceConnect.getIp(), "Call log");
            // Dismissed last, so the dialog stays up while sendFile is called.
            pd.dismiss();
        }
    }

    /**
     * Like AsyncExportCallLog, but the export reports success as a Boolean, and only a true result
     * triggers the send.
     */
    public class AsyncExportSMS extends AsyncTask<Void, Integer, Boolean> {

        private Context context;
        private ProgressDialog pd;

        public AsyncExportSMS(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setCancelable(false) keeps the user from dismissing the dialog while the export
            // runs.
            pd = new ProgressDialog(context);
            pd.setTitle("Export");
            pd.setCancelable(false);
            pd.setMessage("Export sms...");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A true result from CommonsFunc.getSMS leads to sending the cached SMS file. A false
            // result is reported to the user as "Sms empty!".
            return CommonsFunc.getSMS(context);
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if (isSuccess) {
                Toast.makeText(context, "Export sms success!", Toast.LENGTH_SHORT).show();
                // The file name must match what CommonsFunc.getSMS writes under
                // Constants.FOLDER_CACHE.
                String path = Constants.FOLDER_CACHE + "datas.sms";
                TransfersHelper.sendFile(context, path, MainActivity.mDeviceConnect.getIp(), "sms");
            } else {
                Toast.makeText(context, "Sms empty!", Toast.LENGTH_SHORT).show();
            }
            // Runs in both branches, so the dialog closes whether or not a file was sent.
            pd.dismiss();
        }
    }
}
