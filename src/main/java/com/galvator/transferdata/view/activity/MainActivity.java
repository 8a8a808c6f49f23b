/*
 * Runs the app's main screen: a tab pager of selectable contacts, images, apps, music and video, a
 * drawer of transfer history, and the networking that sends selections to a connected peer and
 * saves files it receives. On start it asks for permissions, loads every media list into shared
 * static fields through AsyncLoadDataBegin, and only then builds the tabs; the send and cancel
 * buttons act on whichever tab index the tab listener stored last. Incoming traffic goes through a
 * chain of FileServerAsyncTask runs, each accepting one connection and starting the next from
 * onPostExecute, while a separate thread waits for a -4 disconnect on another port. Backups copy
 * the same static lists to local storage, to a picked document tree (AsyncProcess) or to Google
 * Drive (AsyncProcessGoogleDrive), where a background thread polls flags that Drive callbacks set
 * on the main thread. isConnected, isSending, mDeviceConnect and histories are static and shared
 * by the UI, the listener thread and these tasks.
 */
package com.galvator.transferdata.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.AppModel;
import com.galvator.transferdata.model.CallLogModel;
import com.galvator.transferdata.model.ConnectModel;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.model.HistoriesModel;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.model.ImageModel;
import com.galvator.transferdata.model.Model;
import com.galvator.transferdata.model.MusicVideoModel;
import com.galvator.transferdata.model.SmsModel;
import com.galvator.transferdata.presenter.InterfaceBackup;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.services.FileTransferService;
import com.galvator.transferdata.utilitys.AsyncGetAllContact;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.CustomeView.ScrollingTextView;
import com.galvator.transferdata.utilitys.MemoryHelper;
import com.galvator.transferdata.utilitys.ProgressDialogsHelp;
import com.galvator.transferdata.utilitys.TransfersHelper;
import com.galvator.transferdata.utilitys.VCardHelper;
import com.galvator.transferdata.utilitys.VNCharacterUtils;
import com.galvator.transferdata.view.adapters.HistoryAdapter;
import com.galvator.transferdata.view.adapters.ViewPageAdapter;
import com.galvator.transferdata.view.dialog.BackupDialog;
import com.galvator.transferdata.view.dialog.MyDialog;
import com.galvator.transferdata.view.fragments.frag_danhba;
import com.galvator.transferdata.view.fragments.frag_nhac;
import com.galvator.transferdata.view.fragments.frag_thuvien;
import com.galvator.transferdata.view.fragments.frag_tinhnang;
import com.galvator.transferdata.view.fragments.frag_ungdung;
import com.galvator.transferdata.view.fragments.frag_video;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, InterfaceSend
        , InterfaceBackup {
    public final static String TAG = MainActivity.class.getSimpleName();
    /**
     * onResume compares statusApp with this code to know that a permission check is still owed
     * after the user returns.
     */
    public static final int CODE_OPEN_SETTING_PERMISSION = 0x0A02;
    /**
     * Shared by the write-settings screen intent (API 23 and up) and the older runtime permission
     * request, so both onActivityResult and onRequestPermissionsResult handle it.
     */
    public static final int CODE_WRITE_SETTINGS_PERMISSION = 10245;
    /**
     * Sign-in result code; onActivityResult builds the Drive clients and starts the Drive backup
     * under it.
     */
    private static final int REQUEST_CODE_SIGN_IN = 0;
    /**
     * -1 means no pending action; onResume sets it back to -1 after handling
     * CODE_OPEN_SETTING_PERMISSION.
     */
    public static int statusApp = -1;
    /**
     * Every entry must be granted before data loads: checkPermissions asks for the missing ones
     * under MULTIPLE_PERMISSIONS, and onRequestPermissionsResult stops at the first denied entry
     * with a dialog that either finishes the activity or opens settings.
     */
    public static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};
    /**
     * Transfer log shown in the history drawer. Send handlers and the receiver append to it and
     * every disconnect path clears it. A new HistoryAdapter is bound to this same list whenever
     * that drawer opens, so code that changes the list calls notifyDataSetChanged only when the
     * drawer is already open.
     */
    public static ArrayList<HistoriesModel> histories = new ArrayList<>();
    /**
     * The peer of the current session. FileServerAsyncTask fills its ip, device type and name
     * during the -1 or -2 handshake; senders read getIp() and getDevice(), and the disconnect
     * paths blank the name.
     */
    public static ConnectModel mDeviceConnect = new ConnectModel();
    /**
     * Every send handler refuses to start while this is true, and each disconnect path resets it
     * to false.
     */
    public static boolean isSending = false;
    /**
     * Session flag shared by the UI, the disconnect thread and the receiver. It becomes true on a
     * handshake or from the "VALUE" launch extra and false on any -4; the receive loops test it
     * after every chunk and abandon the transfer with "-4" once it drops.
     */
    public static boolean isConnected = false;
    /**
     * These lists are replaced wholesale by AsyncLoadDataBegin on a background thread before the
     * tabs are built; fragments, send handlers, both backup tasks and the duplicate check all read
     * the same instances, and selection flags live on their items.
     */
    public static ArrayList<ContactModel> lstContact = new ArrayList<>();
    public static ArrayList<MusicVideoModel> lstMusic = new ArrayList<>();
    public static ArrayList<MusicVideoModel> lstVideo = new ArrayList<>();
    public static ArrayList<ImageFolderModel> lstImageFolder = new ArrayList<>();
    public static ArrayList<AppModel> appList = new ArrayList<>();
    /**
     * Views are static so resetGUI, AsyncLoadContact, the receiver and the listener thread can
     * reach them without an instance; they refer to the views of the most recently created
     * activity.
     */
    public static LinearLayout mDrawerHistory;
    public static HistoryAdapter historyAdapter;
    public static DrawerLayout mDrawerLayout;
    public static Button cancelSend, acceptSend;
    public static LinearLayout linearSend;
    public static ScrollingTextView mDevice1, mDevice2;
    public static RelativeLayout mRelaConnect;
    public static long sizeImage = 0, sizeMusic = 0, sizeVideo = 0;
    /**
     * Download panel views updated by FileServerAsyncTask.onProgressUpdate and by the elapsed-time
     * timer; StopCountTimeDownload clears tv_time_down.
     */
    private static LinearLayout Rlprocess;
    private static ProgressBar progressBar;
    private static TextView txt_times, txt_length_file, tv_time_down;
    /**
     * Seconds elapsed in the current receive. The timer increments it on the UI thread and
     * StopCountTimeDownload sets it back to 0, so each receive counts from zero.
     */
    private static int countTimeDownLoad = 0;
    private Activity activity;
    private Context context;
    private NavigationView mDrawerMenu;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Listening socket for incoming transfers on FileTransferService.PORT. FileServerAsyncTask
     * reuses it while it is open and otherwise binds a new one; each completed exchange closes it
     * so the next run rebinds. Closing it from btn_disconnect makes a blocked accept() throw
     * SocketException, which the task turns into "-4".
     */
    private ServerSocket serverSocket;
    private ListView lvHistories;
    private TextView log_version;
    private SharedPreferences preferences;
    /**
     * strTimeDownload keeps the last elapsed-time text so received entries in histories can record
     * it. packageSMSDefault remembers which package held the default SMS role before this app
     * asked for it, so AsyncAddSMS can offer to hand it back.
     */
    private String strTimeDownload, packageSMSDefault = "";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    int port = FileTransferService.PORT_DISCONNECT_ANDROID;
    /**
     * Request code for the runtime permission batch; onRequestPermissionsResult matches it to
     * continue startup.
     */
    public final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Index of the last selected tab, written by the tab listener and read by the send and cancel
     * handlers at click time. 0 is the frag_tinhnang tab, which never shows the send bar; 1 to 5
     * follow the order in addTab: frag_danhba, frag_thuvien, frag_ungdung, frag_nhac, frag_video.
     */
    private int position = 0;
    private Timer tDownLoad;
    /**
     * Backup choices saved by onRunBackup and signInGoogle while the picker or sign-in screen is
     * up, then handed to AsyncProcess or AsyncProcessGoogleDrive from onActivityResult.
     */
    boolean isVideo = false, isLibrary, isContact, isMusic;
    /**
     * Handshake between the Drive backup thread and the Drive callbacks: createFileIntentSender
     * sets it false before starting an upload and either callback sets it true, which is what the
     * background loops poll for every 100 ms.
     */
    boolean isCreateFileProcess = false;
    /**
     * Same handshake for the target folder: checkExistFolder and createFolder set it false, and
     * createFolder's success or failure callback sets it true.
     */
    boolean isCreateFolderProcess = false;
    /**
     * countSuccessUploadToDrive rises only in the upload success callback; countSumUploadToDriver
     * rises in the background loops for every file attempted. Both reset when an
     * AsyncProcessGoogleDrive is built, and the final dialog shows them as successes out of total.
     */
    int countSuccessUploadToDrive = 0;
    int countSumUploadToDriver = 0;
    /**
     * Folder that uploads go into. checkExistFolder nulls it and createFolder's success callback
     * sets it, so it stays null when folder creation fails.
     */
    DriveFolder driveFolderCreate = null;
    /**
     * Set when deleting an existing backup folder fails; the loops waiting for the folder test it
     * and end the backup with false.
     */
    boolean isFailedProcess = false;
    private DriveResourceClient mDriveResourceClient;
    private DriveClient mDriveClient;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Last MIME type resolved in createFileIntentSender, reused for a file whose own type cannot
     * be found.
     */
    String mimeTypeOld;

    /**
     * Startup order: relax StrictMode, read the launch extra, bind views, request permissions
     * (which leads to the data load and the tabs), wire the drawers, start the receiver and the
     * disconnect listener, then register the install once. Views used by the static helpers are
     * bound before anything can call them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            context = this;
            activity = this;
            // permitAll lifts every StrictMode thread check, so disk and network work on the UI
            // thread, such as closing sockets in onClick or the file copy inside Drive
            // continuations, is not penalised.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            preferences = getSharedPreferences("transferdata_pre", Context.MODE_PRIVATE);
            Bundle extras = getIntent().getExtras();
            // When the activity starts without extras, getExtras() returns null; the exception is
            // only logged and isConnected keeps its previous static value.
            try {
                isConnected = extras.getBoolean("VALUE");
            } catch (Exception ex) {
                Log.e("TransferData", ex.toString());
            }
            Log.e("DevTag", "" + isConnected);
            // Removes a leftover contacts_all.vcf from the cache folder before any new work
            // starts.
            File file = new File(Constants.FOLDER_CACHE + "contacts_all.vcf");
            if (file.exists()) {
                file.delete();
            }
            // Keeps the screen on for as long as this activity's window is shown, including during
            // long receives.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            linearSend = (LinearLayout) findViewById(R.id.linear_Send);
            cancelSend = (Button) findViewById(R.id.btn_cancel);
            acceptSend = (Button) findViewById(R.id.btn_accept);
            lvHistories = (ListView) findViewById(R.id.lv_Histories);
            mDrawerMenu = (NavigationView) findViewById(R.id.drawer_menu);
            mRelaConnect = (RelativeLayout) findViewById(R.id.rela_status_connect);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            mDrawerHistory = (LinearLayout) findViewById(R.id.drawer_history);
            mDevice1 = (ScrollingTextView) findViewById(R.id.txt_device1);
            mDevice2 = (ScrollingTextView) findViewById(R.id.txt_device2);
            Rlprocess = (LinearLayout) findViewById(R.id.Rlprocess);
            txt_times = (TextView) findViewById(R.id.txt_time);
            txt_length_file = (TextView) findViewById(R.id.txt_length_file);
            tv_time_down = (TextView) findViewById(R.id.tv_time_down);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            tabLayout = (TabLayout) findViewById(R.id.tablayout);
            // Tabs are not built here: checkPermissions starts AsyncLoadDataBegin only once every
            // permission is granted, and that task creates the pager, so until then the tab layout
            // is empty.
            checkPermissions();
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
            mDrawerMenu.setNavigationItemSelectedListener(this);
            setTabLayoutListener();
            // One toggle serves both drawers. When the menu drawer is the open one it shows the
            // device name and an IP, from getIPHotspot when CommonsFunc.isApOn is true and
            // getIPAddress otherwise; in any other case the history drawer opened, and a new
            // HistoryAdapter is bound to histories so entries added while it was closed appear.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                        ((TextView) findViewById(R.id.txt_device_name)).setText(CommonsFunc.getDeviceName());
                        if (CommonsFunc.isApOn(context)) {
                            ((TextView) findViewById(R.id.txt_device_ip)).setText(CommonsFunc.getIPHotspot(getApplicationContext()));
                        } else {
                            ((TextView) findViewById(R.id.txt_device_ip)).setText(CommonsFunc.getIPAddress(getApplicationContext()));
                        }
                    } else {
                        historyAdapter = new HistoryAdapter(MainActivity.this, histories);
                        lvHistories.setAdapter(historyAdapter);
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    invalidateOptionsMenu();
                }
            };
            mDrawerLayout.setDrawerListener(drawerToggle);
            // A launch with the "VALUE" extra set to true shows the connection bar straight away,
            // using whatever mDeviceConnect already holds.
            if (isConnected) {
                resetGUI(CommonsFunc.getDeviceName(), mDeviceConnect.getNameDevice());
            }
            // Starts the receive chain: each FileServerAsyncTask handles one connection and its
            // onPostExecute starts the next, so one receiver is waiting at a time.
            new FileServerAsyncTask(getApplicationContext()).execute();
            // The disconnect listener runs on its own thread, separately from the receive chain.
            waitingDisconnect();
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Registration runs once per install: only when online and while the "activeapp"
            // preference is still false. AysncActiveApp stores true on success, so later launches
            // skip this.
            if (CommonsFunc.isOnline(this) && !preferences.getBoolean("activeapp", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new AysncActiveApp(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new AysncActiveApp(this).execute();
                }
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".onCreate: ", ex);
        }
    }

    /**
     * Returns true only after every permission was already granted and the initial load was
     * started. It returns false when a request dialog was issued, in which case
     * onRequestPermissionsResult repeats the same three steps, or when an exception was logged.
     */
    private boolean checkPermissions() {
        try {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                // Only the missing names are requested, e.g. just READ_SMS and CAMERA if the other
                // four were granted earlier.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
                return false;
            }
            // Folder creation, the WRITE_SETTINGS prompt and the data load run only from here or
            // from onRequestPermissionsResult after a full grant; both paths must stay in step.
            CommonsFunc.createFolderIfNeed();
            youDesirePermissionCode(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AsyncLoadDataBegin(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncLoadDataBegin(this).execute();
            }
            return true;
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".checkPermissions", ex);
        }
        return false;
    }

    /**
     * Checks WRITE_SETTINGS and, if missing, asks with a dialog that back cannot dismiss. From API
     * 23 that permission is granted on a system settings screen, so the check uses
     * Settings.System.canWrite and the positive button opens ACTION_MANAGE_WRITE_SETTINGS for this
     * package, answered in onActivityResult under CODE_WRITE_SETTINGS_PERMISSION. Older versions
     * ask through the normal permission request, answered in onRequestPermissionsResult.
     */
    public void youDesirePermissionCode(Activity context) {
        boolean permission = false;
        if (Build.VERSION.SDK_INT >= 23) {
            permission = Settings.System.canWrite(context);
        } else {
            permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (!permission) {
            final AlertDialog.Builder builderPer = new AlertDialog.Builder(context);
            builderPer.setTitle(getString(R.string.app_name));
            builderPer.setCancelable(false);
            builderPer.setMessage(getString(R.string.request_permission_hotspot));
            builderPer.setPositiveButton(getString(R.string.btn_request_per_hotspot_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                    } else {
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
                    }
                }
            });
            builderPer.setNegativeButton(getString(R.string.btn_request_per_hotspot_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Declining only shows an informational dialog; nothing is asked again until
                    // the next time this method runs.
                    new AlertDialog.Builder(context)
                            .setTitle("Thông báo")
                            .setMessage(getString(R.string.not_allow_perssion_setting))
                            .setPositiveButton("Bỏ qua", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
            });
            builderPer.show();
        }
    }

    /**
     * Handles two request codes. For MULTIPLE_PERMISSIONS every entry must be granted before
     * startup continues; for CODE_WRITE_SETTINGS_PERMISSION it only reports whether settings can
     * now be written.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        try {
            switch (requestCode) {
                case MULTIPLE_PERMISSIONS:
                    // Any single denial stops the method before data is loaded. With an empty
                    // grantResults array the loop finds no denial and startup continues.
                    for (int indexR = 0; indexR < grantResults.length; indexR++) {
                        if (grantResults[indexR] == PackageManager.PERMISSION_DENIED) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Yêu cầu quyền");
                            builder.setMessage("Ứng dụng cần cấp phép tất cả các quyền để khởi chạy");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.open_setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // CommonsFunc.OpenSettingPermission hands off to the system;
                                    // when the user comes back, onResume re-runs checkPermissions
                                    // if statusApp holds CODE_OPEN_SETTING_PERMISSION.
                                    CommonsFunc.OpenSettingPermission(activity);
                                }
                            });
                            builder.show();
                            return;
                        }
                    }
                    // Same continuation as the end of checkPermissions.
                    CommonsFunc.createFolderIfNeed();
                    youDesirePermissionCode(activity);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncLoadDataBegin(this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncLoadDataBegin(this).execute();
                    }
                    break;
                case CODE_WRITE_SETTINGS_PERMISSION:
                    if (Settings.System.canWrite(context)) {
                        Log.d("TAG", TAG + ": onRequestPermissionsResult => CODE_WRITE_SETTINGS_PERMISSION success");
                        Toast.makeText(context, "Allow permission setting success", Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Thông báo")
                                .setMessage(getString(R.string.not_allow_perssion_setting))
                                .setPositiveButton("Bỏ qua", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    }
                    break;
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ":onRequestPermissionsResult", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // statusApp acts as a one-shot marker: the check runs once and the marker goes back to -1
        // so ordinary resumes do not prompt again.
        if (statusApp == CODE_OPEN_SETTING_PERMISSION) {
            checkPermissions();
            statusApp = -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is consumed in order: close the history drawer (END), else the menu drawer (START),
     * else, while connected, ask before leaving; only with both drawers closed and no session does
     * the default back run.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(mDrawerHistory);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
            } else if (isConnected) {
                new AlertDialog.Builder(this)
                        .setTitle("Thông báo")
                        .setMessage(Html.fromHtml(getString(R.string.thongbao_back, mDeviceConnect.getNameDevice())))
                        .setNeutralButton("Thoát", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing isConnected before calling back again makes the second
                                // pass skip the dialog and reach super.onBackPressed: connected
                                // with drawers closed, the first press shows the dialog, the exit
                                // button clears the flag, and the repeat call finishes normally.
                                isConnected = false;
                                backButton();
                            }
                        })
                        .setPositiveButton("Huỷ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".onBackPressed", ex);
        }
    }

    public void backButton() {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Sends "-4" to the peer's address, the same code this class's own listeners treat as a
        // disconnect, before the activity goes away.
        TransfersHelper.sendMessage(getApplicationContext(), "-4", mDeviceConnect.getIp());
        super.onDestroy();
    }

    /**
     * Continues flows that left the app: Google sign-in, the document tree picker, the
     * write-settings screen and the two default-SMS-app switches.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case REQUEST_CODE_SIGN_IN:
                    // Closes the dialog signInGoogle opened, whatever the result. Only RESULT_OK
                    // builds the Drive clients from the last signed-in account, which carries the
                    // Drive.SCOPE_FILE scope requested in buildGoogleSignInClient, and starts the
                    // Drive backup with the choices stored by signInGoogle.
                    ProgressDialogsHelp.DismissProcessDialog();
                    Log.i(TAG, "Sign in request code");
                    // Called after user is signed in.
                    if (resultCode == RESULT_OK) {
                        Log.i(TAG, "Signed in successfully.");
                        // Use the last signed in account here since it already have a Drive scope.
                        mDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this));
                        // Build a drive resource client.
                        mDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new AsyncProcessGoogleDrive(isContact, isLibrary, isMusic, isVideo)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new AsyncProcessGoogleDrive(isContact, isLibrary, isMusic, isVideo).execute();
                        }
                    }
                    break;
                case BackupDialog.REQUEST_CODE_SD:
                    // Tree Uri picked after onRunBackup. If the picker was cancelled, data is
                    // null, the exception is caught below and logged, and no backup starts.
                    Uri treeUri = data.getData();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // After confirming, take persist permission
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The DocumentFile wraps the picked tree, so AsyncProcess writes into
                    // subfolders of it rather than to the plain external path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new AsyncProcess(isContact, isLibrary, isMusic, isVideo, pickedDir)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new AsyncProcess(isContact, isLibrary, isMusic, isVideo, pickedDir).execute();
                    }
                    break;
                case CODE_WRITE_SETTINGS_PERMISSION:
                    if (Settings.System.canWrite(context)) {
                        Log.d("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
                        Toast.makeText(context, "Allow permission setting success", Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Thông báo")
                                .setMessage(getString(R.string.not_allow_perssion_setting))
                                .setPositiveButton("Bỏ qua", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    }
                    break;
                // Returned after the request to become the default SMS app, started by BackupSMS
                // or by a received .sms file. The import starts without checking resultCode.
                case 1243:
                    AsyncAddSMS asyncAddSMS = new AsyncAddSMS(getApplicationContext());
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        asyncAddSMS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        asyncAddSMS.execute((Void[]) null);
                    }
                    break;
                // Returned after AsyncAddSMS offered to give the default SMS role back to
                // packageSMSDefault.
                case 1244:
                    Toast.makeText(getApplicationContext(), getString(R.string.alert_convert_sms_success), Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".onActivityResult", ex);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Runs the duplicate-contact check over lstContact; CheckContactExist shows the
            // outcome.
            case R.id.itemxoadb:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new CheckContactExist(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new CheckContactExist(this).execute();
                }
                break;
            case R.id.itemcaidat:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.itemhuongdan:
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case R.id.iteminfo:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
        }
        return true;
    }

    /**
     * Cases follow the tab order from addTab. The send bar shows only when that tab's static
     * selection count is non-zero, with the count in the label, e.g. three contacts selected gives
     * "GỬI(3)". position is stored last so the send and cancel handlers act on this tab.
     */
    private void setTabLayoutListener() {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The label is reset first so a tab with nothing selected never shows another
                // tab's count.
                acceptSend.setText("GỬI");
                switch (tab.getPosition()) {
                    case 0:
                        linearSend.setVisibility(View.GONE);
                        break;
                    case 1:
                        if (frag_danhba.count != 0) {
                            acceptSend.setText("GỬI" + "(" + frag_danhba.count + ")");
                            linearSend.setVisibility(View.VISIBLE);
                        } else
                            linearSend.setVisibility(View.GONE);
                        break;
                    case 2:
                        if (frag_thuvien.count != 0) {
                            acceptSend.setText("GỬI" + "(" + frag_thuvien.count + ")");
                            linearSend.setVisibility(View.VISIBLE);
                        } else
                            linearSend.setVisibility(View.GONE);
                        break;
                    case 3:
                        if (frag_ungdung.count != 0) {
                            acceptSend.setText("GỬI" + "(" + frag_ungdung.count + ")");
                            linearSend.setVisibility(View.VISIBLE);
                        } else
                            linearSend.setVisibility(View.GONE);
                        break;
                    case 4:
                        if (frag_nhac.count != 0) {
                            acceptSend.setText("GỬI" + "(" + frag_nhac.count + ")");
                            linearSend.setVisibility(View.VISIBLE);
                        } else
                            linearSend.setVisibility(View.GONE);
                        break;
                    case 5:
                        if (frag_video.count != 0) {
                            acceptSend.setText("GỬI" + "(" + frag_video.count + ")");
                            linearSend.setVisibility(View.VISIBLE);
                        } else
                            linearSend.setVisibility(View.GONE);
                        break;
                }
                position = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Static so callers without an activity instance can reload contacts; the task shows its own
     * progress dialog on the given activity.
     */
    public static void callFragmetnContactRefresh(Activity context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AsyncLoadContact(context)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AsyncLoadContact(context).execute();
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(context, TAG + ".callFragmetnContactRefresh: ", ex);
        }
    }

    /**
     * Shows the connection bar with both device names. It uses the static views bound in onCreate,
     * so it must run on the UI thread after onCreate.
     */
    public static void resetGUI(String DeviceName1, String DeviceName2) {
        mRelaConnect.setVisibility(View.VISIBLE);
        mRelaConnect.setFocusable(true);
        mDevice1.setText(DeviceName1);
        mDevice2.setText(DeviceName2);
    }

    /**
     * Shows a non-cancelable dialog with the given text and an OK button that only closes it.
     */
    public static void errorConnect(String data, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(data);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The order of addFragment calls fixes the tab indices 0 to 5 that setTabLayoutListener and
     * SendFile switch on; reordering tabs means changing those switches too.
     */
    private void addTab(ViewPager viewPager) {
        ViewPageAdapter adapter = new ViewPageAdapter(getSupportFragmentManager());
        adapter.addFragment(new frag_tinhnang(), "Tính năng");
        adapter.addFragment(new frag_danhba(), "Danh bạ");
        adapter.addFragment(new frag_thuvien(), "Thư Viện");
        adapter.addFragment(new frag_ungdung(), "Ứng dụng");
        adapter.addFragment(new frag_nhac(), "Nhạc");
        adapter.addFragment(new frag_video(), "Video");
        viewPager.setAdapter(adapter);
    }

    /**
     * Handles the main buttons; close() on the server socket can throw IOException, which passes
     * to the caller.
     */
    public void onClick(View v) throws IOException {
        switch (v.getId()) {
            case R.id.btn_history:
                mDrawerLayout.openDrawer(mDrawerHistory);
                break;
            case R.id.btn_menu:
                mDrawerLayout.openDrawer(mDrawerMenu);
                break;
            case R.id.btn_connect:
                Intent iConnectActivity = new Intent(this, ConnectActivity.class);
                startActivityForResult(iConnectActivity, ConnectActivity.INTENT_REQUEST_CONNECT);
                break;
            case R.id.btn_disconnect:
                // Disconnect tells the peer with "-4", hides the bar and clears both flags.
                // Closing serverSocket makes a waiting accept() in FileServerAsyncTask throw
                // SocketException; that run returns "-4" and its onPostExecute starts a new
                // receiver, which binds a fresh socket.
                TransfersHelper.sendMessage(this, "-4", mDeviceConnect.getIp());
                mRelaConnect.setVisibility(View.GONE);
                mRelaConnect.setFocusable(false);
                isConnected = false;
                isSending = false;
                if (serverSocket != null) {
                    serverSocket.close();
                }
                break;
        }
    }

    /**
     * Wires the shared cancel and accept buttons once; the listeners read position when clicked,
     * so the same wiring serves every tab.
     */
    @Override
    public void SendFile(final Context context, Button cancel, Button send) {
        try {
            cancelSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel clears the selection flags of the current tab's list, refreshes its
                    // fragment, zeroes its count and hides the bar. For images both each folder's
                    // flag and every image flag inside it are cleared.
                    switch (position) {
                        case 1:
                            for (int i = 0; i < lstContact.size(); i++) {
                                lstContact.get(i).setSelected(false);
                            }
                            frag_danhba.resetFresh(null);
                            frag_danhba.count = 0;
                            linearSend.setVisibility(View.GONE);
                            break;
                        case 2:
                            for (int i = 0; i < lstImageFolder.size(); i++) {
                                lstImageFolder.get(i).setSelected(false);
                                for (int j = 0; j < lstImageFolder.get(i).getAl_imagepath().size(); j++) {
                                    lstImageFolder.get(i).getAl_imagepath().get(j).setSelected(false);
                                }
                            }
                            frag_thuvien.resetFresh(null);
                            frag_thuvien.count = 0;
                            linearSend.setVisibility(View.GONE);
                            break;
                        case 3:
                            for (int i = 0; i < appList.size(); i++) {
                                appList.get(i).setSelected(false);
                            }
                            frag_ungdung.resetFresh();
                            frag_ungdung.count = 0;
                            linearSend.setVisibility(View.GONE);
                            break;
                        case 4:
                            for (MusicVideoModel item : lstMusic) {
                                item.setSelected(false);
                            }
                            frag_nhac.resetFresh(null);
                            frag_nhac.count = 0;
                            linearSend.setVisibility(View.GONE);
                            break;
                        case 5:
                            if (lstVideo != null && lstVideo.size() > 0) {
                                for (MusicVideoModel item : lstVideo) {
                                    item.setSelected(false);
                                }
                            }
                            frag_video.resetFresh(null);
                            frag_video.count = 0;
                            linearSend.setVisibility(View.GONE);
                            break;
                        default:
                            linearSend.setVisibility(View.GONE);
                            break;
                    }
                }
            });
            acceptSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every case checks, in order: a session exists, for apps and music the peer
                    // is not "iphone", and no transfer is running. Only then does it collect the
                    // selection and hand it to TransfersHelper.
                    switch (position) {
                        case 1:
                            if (!isConnected) {
                                Toast.makeText(context, getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                            } else {
                                if (isSending) {
                                    Toast.makeText(context, getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                } else {
                                    AsyncGetAllContact asyncContact;
                                    ArrayList<ContactModel> lstContactTemp = new ArrayList<>();
                                    // Keeps selected contacts in list order but drops one whose
                                    // name equals the contact added just before it, so only
                                    // adjacent repeats vanish: selected A, A, B, A gives A, B, A.
                                    for (int i = 0; i < lstContact.size(); i++) {
                                        if (lstContact.get(i).getSelected()) {
                                            if (lstContactTemp.size() <= 0 || !lstContact.get(i).getContactName().equals(lstContactTemp.get(lstContactTemp.size() - 1).getContactName())) {
                                                lstContactTemp.add(lstContact.get(i));
                                            }
                                        }
                                    }
                                    // With the check-all box ticked the collected selection is not
                                    // passed; null goes to AsyncGetAllContact instead.
                                    if (frag_danhba.checkAll_danhba.isChecked()) {
                                        asyncContact = new AsyncGetAllContact(context, null);
                                    } else {
                                        asyncContact = new AsyncGetAllContact(context, lstContactTemp);
                                    }
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        asyncContact.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                    } else {
                                        asyncContact.execute((Void[]) null);
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!isConnected) {
                                Toast.makeText(context, getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                            } else {
                                if (isSending) {
                                    Toast.makeText(context, getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Selected image paths are joined with a trailing '|', e.g.
                                    // "/x/a.jpg|/x/b.jpg|". The history entry records the last
                                    // path and the count; nothing is sent when no image is
                                    // selected.
                                    ArrayList<ImageModel> listImage = CommonsFunc.getImageSelected(lstImageFolder);
                                    if (listImage != null && listImage.size() > 0) {
                                        String paths = "";
                                        for (ImageModel item : listImage) {
                                            paths += item.getPath() + "|";
                                        }
                                        histories.add(new HistoriesModel("Đã gửi:", listImage.get(listImage.size() - 1).getPath(), listImage.size(), "gallery", "", 0));
                                        if (mDrawerLayout.isDrawerOpen(mDrawerHistory))
                                            historyAdapter.notifyDataSetChanged();
                                        TransfersHelper.sendFile(context, paths, mDeviceConnect.getIp(), "guihinh");
                                    }
                                }
                            }
                            break;
                        case 3:
                            if (!isConnected) {
                                Toast.makeText(context, getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                            } else {
                                // App sending is refused when the peer's device string is
                                // "iphone".
                                if (mDeviceConnect.getDevice().equals("iphone")) {
                                    Toast.makeText(context, "Bạn không thể thực hiện chức năng khi kết nối với thiết bị ios", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (isSending) {
                                        Toast.makeText(context, getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Only the neutral button sends; the positive button
                                        // closes the dialog without action.
                                        new AlertDialog.Builder(context)
                                                .setTitle("Xác Nhận")
                                                .setMessage(getString(R.string.xac_nhan_gui_ung_dung))
                                                .setPositiveButton("Không", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                    }
                                                })
                                                .setNeutralButton("Có", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // getAllAppSelected also adds one history entry per
                                                        // app while it builds the path list.
                                                        String pathFile = getAllAppSelected(appList);
                                                        TransfersHelper.sendFile(context, pathFile, mDeviceConnect.getIp(), null);
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (!isConnected) {
                                Toast.makeText(context, getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                            } else {
                                if (mDeviceConnect.getDevice().equals("iphone")) {
                                    Toast.makeText(context, "Bạn không thể thực hiện chức năng khi kết nối với thiết bị ios", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (isSending) {
                                        Toast.makeText(context, getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // count and path come from selected items only; the toast
                                        // covers an empty lstMusic, not an empty selection.
                                        if (lstMusic != null && lstMusic.size() > 0) {
                                            String paths = "";
                                            int count = 0;
                                            String path = "";
                                            for (MusicVideoModel item : lstMusic) {
                                                if (item.getSelected()) {
                                                    count++;
                                                    path = item.getPath();
                                                    paths += item.getPath() + "|";
                                                }
                                            }
                                            histories.add(new HistoriesModel("Đã gửi:", path, count, "music", "", 0));
                                            TransfersHelper.sendFile(context, paths, mDeviceConnect.getIp(), "guidanhba");
                                        } else {
                                            Toast.makeText(context, getResources().getString(R.string.state_music_empty), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                            if (!isConnected) {
                                Toast.makeText(context, getResources().getString(R.string.state_disconnect), Toast.LENGTH_SHORT).show();
                            } else {
                                if (isSending) {
                                    Toast.makeText(context, getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (lstVideo != null && lstVideo.size() > 0) {
                                        String paths = "";
                                        int count = 0;
                                        String path = "";
                                        for (MusicVideoModel item : lstVideo) {
                                            if (item.getSelected()) {
                                                paths += item.getPath() + "|";
                                                path = item.getPath();
                                                count++;
                                            }
                                        }
                                        // Videos are logged with type "audio", the same type the
                                        // receiving side assigns to .mp4 files.
                                        histories.add(new HistoriesModel("Đã gửi", path, count, "audio", "", 0));
                                        if (mDrawerLayout.isDrawerOpen(mDrawerHistory))
                                            historyAdapter.notifyDataSetChanged();
                                        TransfersHelper.sendFile(context, paths, mDeviceConnect.getIp(), "guivideo");
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.state_video_empty), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            break;
                    }
                }
            });
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".SendFile", ex);
        }
    }

    /**
     * Returns the selected apps' ApplicationInfo.sourceDir paths, the installed APK files, joined
     * with a trailing '|'. An exception part way stops the loop and returns the paths gathered so
     * far.
     */
    private String getAllAppSelected(ArrayList<AppModel> list) {
        String paths = "";
        try {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getSelected()) {
                    paths += list.get(i).getAppInfo().sourceDir + "|";
                    histories.add(new HistoriesModel("Đã gửi:", list.get(i).getAppInfo().sourceDir, 1, "app", "", 0));
                    if (mDrawerLayout.isDrawerOpen(mDrawerHistory))
                        historyAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".getAllAppSelected", ex);
        }
        return paths;
    }

    /**
     * Listens on FileTransferService.PORT_DISCONNECT_ANDROID on a plain thread. Each connection is
     * expected to carry one int; -4 while connected ends the session: flags cleared, name blanked,
     * bar hidden and history cleared on the UI thread. Any other value, or -4 with no session,
     * just closes the client. An IOException ends the loop and the thread, and nothing here
     * restarts it.
     */
    public void waitingDisconnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerSocket socket = new ServerSocket();
                    // setReuseAddress before bind lets the port be bound again while an earlier
                    // socket on it is still in TIME_WAIT.
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(FileTransferService.PORT_DISCONNECT_ANDROID));
                    while (true) {
                        Socket client = socket.accept();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DataInputStream input = new DataInputStream(client.getInputStream());
                        // readInt reads four bytes big-endian, so the peer must send exactly that
                        // form; a shorter stream throws EOFException, an IOException that ends the
                        // listener.
                        if (input.readInt() == -4) {
                            if (isConnected) {
                                isSending = false;
                                isConnected = false;
                                mDeviceConnect.setNameDevice("");
                                // View and list changes go through runOnUiThread because this loop
                                // runs off the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mRelaConnect.setVisibility(View.GONE);
                                        histories.clear();
                                    }
                                });
                                if (mDrawerLayout.isDrawerOpen(mDrawerHistory)) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            historyAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                isConnected = false;
                                client.close();
                                input.close();
                                client.close();
                            }
                        }
                        client.close();
                    }
                } catch (IOException e) {
                    CommonsFunc.AddLogError(getApplicationContext(), TAG + ".waitingDisconnect", e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onRunBackup(boolean isContact, boolean isLibrary, boolean isMusic, boolean _isVideo) {
        this.isContact = isContact;
        this.isLibrary = isLibrary;
        this.isMusic = isMusic;
        this.isVideo = _isVideo;

        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), BackupDialog.REQUEST_CODE_SD);
    }

    /**
     * Copies the chosen categories either into folders under the picked document tree or, when no
     * tree is given, under TRANSFERDATA_BACKUP on external memory. It keeps its own copies of the
     * choice flags, so later changes to the activity fields do not affect a running backup.
     */
    public class AsyncProcess extends AsyncTask<Void, String, Boolean> {
        private DocumentFile documentFile;
        private ProgressDialog dialog;
        private boolean isContact, isLibrary;
        private boolean isMusic;
        private boolean isVideo;

        public AsyncProcess(boolean _isContact, boolean _isLibrary, boolean _isMusic, boolean _isVideo, DocumentFile df) {
            this.isContact = _isContact;
            this.isLibrary = _isLibrary;
            this.isMusic = _isMusic;
            this.isVideo = _isVideo;
            this.documentFile = df;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.backup_process_title));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                File folderExternal = new File("TRANSFERDATA_BACKUP");
                if (!folderExternal.exists())
                    folderExternal.mkdirs();
                String path = "";
                // Contacts go through VCardHelper.backupDataContact: a full file path in the
                // plain-file case, or an empty path with the TGDD_CONTACT folder in the tree case.
                if (isContact) {
                    publishProgress("1");
                    VCardHelper vCardHelper = new VCardHelper(context);
                    if (documentFile == null) {
                        path = MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_CONTACT" + File.separator + "contacts_all.vcf";
                        vCardHelper.backupDataContact(path, null);
                    } else {
                        DocumentFile df = TransfersHelper.createFolderSDCardIfNeed(documentFile, "TGDD_CONTACT");
                        vCardHelper.backupDataContact("", df);
                    }
                }
                // Images are flattened from all folders into one path list. Progress is sent as
                // category, position and total, e.g. "2", "3", "10" for the third of ten images. A
                // failed copy is logged and the loop goes on, so one bad file does not stop the
                // rest.
                if (isLibrary && lstImageFolder.size() > 0) {
                    ArrayList<String> lstImage = CommonsFunc.getPathAllImage(lstImageFolder);
                    boolean isCopy;
                    DocumentFile dfLibrary = null;
                    if (documentFile != null)
                        dfLibrary = TransfersHelper.createFolderSDCardIfNeed(documentFile, "TGDD_IMAGE");
                    int i = 1;
                    for (String mPath : lstImage) {
                        publishProgress("2", i + "", lstImage.size() + "");
                        if (dfLibrary == null) {
                            try {
                                isCopy = TransfersHelper.copyFile(mPath, MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_IMAGE");
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File image: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File image: " + ex.toString() + ": " + mPath);
                            }
                        } else {
                            try {
                                isCopy = TransfersHelper.copyFile(context, mPath, dfLibrary);
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File image: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File image: " + ex.toString() + ": " + mPath);
                            }
                        }
                        i++;
                    }
                }
                // Music follows the same steps as images, into TGDD_MUSIC.
                if (isMusic && lstMusic.size() > 0) {
                    ArrayList<String> listMusic = CommonsFunc.getPathAllMusicOrVideo(lstMusic);
                    boolean isCopy;
                    DocumentFile dfMusic = null;
                    if (documentFile != null)
                        dfMusic = TransfersHelper.createFolderSDCardIfNeed(documentFile, "TGDD_MUSIC");
                    int i = 1;
                    for (String mPath : listMusic) {
                        publishProgress("3", i + "", listMusic.size() + "");
                        if (dfMusic == null) {
                            try {
                                isCopy = TransfersHelper.copyFile(mPath, MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_MUSIC");
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File music: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File music: " + ex.toString() + ": " + mPath);
                            }
                        } else {
                            try {
                                isCopy = TransfersHelper.copyFile(context, mPath, dfMusic);
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File music: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File music: " + ex.toString() + ": " + mPath);
                            }
                        }
                        i++;
                    }
                }
                // Video follows the same steps, into TGDD_VIDEO.
                if (isVideo && lstVideo.size() > 0) {
                    ArrayList<String> listVideo = CommonsFunc.getPathAllMusicOrVideo(lstVideo);
                    boolean isCopy;
                    DocumentFile dfVideo = null;
                    if (documentFile != null)
                        dfVideo = TransfersHelper.createFolderSDCardIfNeed(documentFile, "TGDD_VIDEO");
                    int i = 1;
                    for (String mPath : listVideo) {
                        publishProgress("4", i + "", listVideo.size() + "");
                        if (dfVideo == null) {
                            try {
                                isCopy = TransfersHelper.copyFile(mPath, MemoryHelper.getPathExternalMemoryAccuracy() + "TRANSFERDATA_BACKUP" + File.separator + "TGDD_VIDEO");
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File music: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File video: " + ex.toString() + ": " + mPath);
                            }
                        } else {
                            try {
                                isCopy = TransfersHelper.copyFile(context, mPath, dfVideo);
                                if (!isCopy) {
                                    Log.e(TAG, "Eror copy File music: " + mPath);
                                }
                            } catch (IOException ex) {
                                Log.e(TAG, "Error copy File video: " + ex.toString() + ": " + mPath);
                            }
                        }
                        i++;
                    }
                }
                // true means the steps ran to the end, even if single copies failed and were only
                // logged; only an exception escaping these blocks gives false.
                return true;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The first value picks the category. For files, the '#' in the string resource
            // becomes "(position/total)", e.g. "(2/10)".
            switch (values[0]) {
                case "1":
                    dialog.setMessage(getString(R.string.backup_process_contact));
                    break;
                case "2":
                    String cImage = values[1];
                    String sImage = values[2];
                    String mes = getString(R.string.backup_process_image);
                    mes = mes.replace("#", "(" + cImage + "/" + sImage + ")");
                    dialog.setMessage(mes);
                    break;
                case "3":
                    String cMusic = values[1];
                    String sMusic = values[2];
                    String mes1 = getString(R.string.backup_process_music);
                    mes1 = mes1.replace("#", "(" + cMusic + "/" + sMusic + ")");
                    dialog.setMessage(mes1);
                    break;
                case "4":
                    String cVideo = values[1];
                    String sVideo = values[2];
                    String mes2 = getString(R.string.backup_process_video);
                    mes2 = mes2.replace("#", "(" + cVideo + "/" + sVideo + ")");
                    dialog.setMessage(mes2);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            dialog.dismiss();
            if (isSuccess) {
                CommonsFunc.showToast(context, getString(R.string.backup_process_success));
            } else {
                CommonsFunc.showToast(context, getString(R.string.backup_process_failed));
            }
        }
    }

    /**
     * Uploads the chosen categories to Google Drive. The Drive calls are asynchronous and their
     * listeners, registered with the activity, run on the main thread, so this background thread
     * starts each step and then polls shared flags every 100 ms: isCreateFolderProcess after
     * checkExistFolder, isCreateFileProcess after each createFileIntentSender, and isFailedProcess
     * to give up. Steps therefore run strictly one at a time.
     */
    public class AsyncProcessGoogleDrive extends AsyncTask<Void, String, Boolean> {
        private ProgressDialog dialog;
        private boolean isContact, isLibrary;
        private boolean isMusic;
        private boolean isVideo;

        public AsyncProcessGoogleDrive(boolean _isContact, boolean _isLibrary, boolean _isMusic, boolean _isVideo) {
            this.isContact = _isContact;
            this.isLibrary = _isLibrary;
            this.isMusic = _isMusic;
            this.isVideo = _isVideo;
            // Counters are reset when the task is built so the totals in onPostExecute belong to
            // this run only.
            countSuccessUploadToDrive = 0;
            countSumUploadToDriver = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.backup_process_title));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                countSuccessUploadToDrive = 0;
                String path = "";
                if (isContact) {
                    publishProgress("1");
                    VCardHelper vCardHelper = new VCardHelper(context);
                    // Contacts are exported to a vcf file in the cache folder first and uploaded
                    // from there.
                    path = Constants.FOLDER_CACHE + "contacts_all_drive.vcf";
                    vCardHelper.backupDataContact(path, null);
                    // checkExistFolder returns at once; the loop below waits until the folder
                    // callbacks finish or the delete step reports failure.
                    checkExistFolder("TGDD_CONTACT");
                    while (true) {
                        if (isCreateFolderProcess) {
                            createFileIntentSender(path);
                            break;
                        } else {
                            try {
                                if (isFailedProcess)
                                    return false;
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Waits for the upload callback and counts the contact file as one attempted
                    // upload.
                    while (true) {
                        if (isCreateFileProcess) {
                            countSumUploadToDriver++;
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // For each image: report progress, upload, and wait for the callback before the
                // next, so countSumUploadToDriver counts attempts. With ten images and two failed
                // uploads the result toast shows "8/10".
                if (isLibrary && lstImageFolder.size() > 0) {
                    checkExistFolder("TGDD_IMAGE");
                    while (true) {
                        if (isCreateFolderProcess) {
                            ArrayList<String> lstImage = CommonsFunc.getPathAllImage(lstImageFolder);
                            int i = 1;
                            for (String mPath : lstImage) {
                                publishProgress("2", i + "", lstImage.size() + "");
                                // An empty path ends this category early; later paths are not
                                // uploaded.
                                if (mPath.equals(""))
                                    break;
                                try {
                                    createFileIntentSender(mPath);
                                    while (true) {
                                        if (isCreateFileProcess)
                                            break;
                                        else {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error copy File image: " + ex.toString() + ": " + mPath);
                                }
                                i++;
                                countSumUploadToDriver++;
                            }
                            break;
                        } else {
                            try {
                                if (isFailedProcess)
                                    return false;
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Music and video repeat the image steps, each in its own Drive folder.
                if (isMusic && lstMusic.size() > 0) {
                    checkExistFolder("TGDD_MUSIC");
                    while (true) {
                        if (isCreateFolderProcess) {
                            ArrayList<String> listMusic = CommonsFunc.getPathAllMusicOrVideo(lstMusic);
                            int i = 1;
                            for (String mPath : listMusic) {
                                publishProgress("3", i + "", listMusic.size() + "");
                                if (mPath.equals(""))
                                    break;
                                try {
                                    createFileIntentSender(mPath);
                                    while (true) {
                                        if (isCreateFileProcess)
                                            break;
                                        else {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error copy File music: " + ex.toString() + ": " + mPath);
                                }
                                i++;
                                countSumUploadToDriver++;
                            }
                            break;
                        } else {
                            try {
                                if (isFailedProcess)
                                    return false;
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (isVideo && lstVideo.size() > 0) {
                    checkExistFolder("TGDD_VIDEO");
                    while (true) {
                        if (isCreateFolderProcess) {
                            ArrayList<String> listVideo = CommonsFunc.getPathAllMusicOrVideo(lstVideo);
                            int i = 1;
                            for (String mPath : listVideo) {
                                publishProgress("4", i + "", listVideo.size() + "");
                                if (mPath.equals(""))
                                    break;
                                try {
                                    createFileIntentSender(mPath);
                                    while (true) {
                                        if (isCreateFileProcess)
                                            break;
                                        else {
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error copy File video: " + ex.toString() + ": " + mPath);
                                }
                                i++;
                                countSumUploadToDriver++;
                            }
                            break;
                        } else {
                            try {
                                if (isFailedProcess)
                                    return false;
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Returns true once every chosen category has been walked; failed uploads only
                // lower countSuccessUploadToDrive.
                return true;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case "1":
                    dialog.setMessage(getString(R.string.backup_process_contact));
                    break;
                case "2":
                    String cImage = values[1];
                    String sImage = values[2];
                    String mes = getString(R.string.backup_process_image);
                    mes = mes.replace("#", "(" + cImage + "/" + sImage + ")");
                    dialog.setMessage(mes);
                    break;
                case "3":
                    String cMusic = values[1];
                    String sMusic = values[2];
                    String mes1 = getString(R.string.backup_process_music);
                    mes1 = mes1.replace("#", "(" + cMusic + "/" + sMusic + ")");
                    dialog.setMessage(mes1);
                    break;
                case "4":
                    String cVideo = values[1];
                    String sVideo = values[2];
                    String mes2 = getString(R.string.backup_process_video);
                    mes2 = mes2.replace("#", "(" + cVideo + "/" + sVideo + ")");
                    dialog.setMessage(mes2);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            dialog.dismiss();
            if (isSuccess) {
                // The finish dialog's string uses '#' for the total and '@' for the successes,
                // e.g. 10 and 8.
                CommonsFunc.showToast(context, getString(R.string.backup_process_success) + " | " + countSuccessUploadToDrive + "/" + countSumUploadToDriver);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.backup_finish_title));
                String mesage = getString(R.string.backup_finish_message);
                mesage = mesage.replace("#", countSumUploadToDriver + "").replace("@", countSuccessUploadToDrive + "");
                builder.setMessage(mesage);
                builder.show();
            } else {
                CommonsFunc.showToast(context, getString(R.string.backup_process_failed));
            }
        }
    }

    @Override
    public void BackupSMS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = getPackageName();
            packageSMSDefault = Telephony.Sms.getDefaultSmsPackage(context);
            if (!Telephony.Sms.getDefaultSmsPackage(context).equals(myPackageName)) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                startActivityForResult(intent, 1243);
            } else {
                AsyncAddSMS asyncAddSMS = new AsyncAddSMS(context);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    asyncAddSMS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    asyncAddSMS.execute((Void[]) null);
                }
            }
        } else {
            AsyncAddSMS asyncAddSMS = new AsyncAddSMS(context);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncAddSMS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                asyncAddSMS.execute((Void[]) null);
            }
        }
    }

    /**
     * Receives one incoming connection per run. The peer first sends its request number as up to
     * ten ASCII bytes and the server always answers "danhan". -1 and -2 are handshakes, -4 a
     * disconnect, -5 a contact file and -6 videos from non-android peers, and a positive number is
     * a file count. The return value tells onPostExecute what to do: "-1", "-4", "-9", null on
     * IOException, or the saved paths joined by '|'.
     */
    public class FileServerAsyncTask extends AsyncTask<Void, Integer, String> {
        private Context context;
        /**
         * Formatted size of the file being received, set before publishProgress(-2) so the UI
         * thread shows it.
         */
        private String lengthValue = "";
        /**
         * pathReceive collects every target path opened in this run for the history entries;
         * lstPathError collects paths whose save failed, and only its size is recorded.
         */
        List<String> pathReceive;
        private List<String> lstPathError;

        public FileServerAsyncTask(Context context) {
            this.context = context;
            this.pathReceive = new ArrayList<>();
            this.lstPathError = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                // A socket left open by an earlier run that ended without closing it, such as a
                // "-9" run, is reused; otherwise a new one is bound with address reuse so
                // rebinding right after a close succeeds.
                if (serverSocket == null || serverSocket.isClosed()) {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(FileTransferService.PORT));
                }
                Log.d("TransferData", "Server: Socket opened");
                // Blocks until a peer connects. Closing serverSocket from elsewhere makes this
                // throw SocketException, handled below as "-4".
                Socket client = serverSocket.accept();
                // input wraps bis, so the raw reads from bis in the transfer loops continue
                // exactly after the bytes already taken through input, and no buffered data is
                // lost between the two.
                BufferedInputStream bis = new BufferedInputStream(client.getInputStream());
                DataInputStream input = new DataInputStream(bis);
                DataOutputStream output = new DataOutputStream(client.getOutputStream());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("TransferData", "Server: connection done");
                // The request arrives in a zero-filled 10-byte buffer. Unused bytes stay 0 and
                // trim() strips those NUL characters along with spaces, so "-1" followed by eight
                // zero bytes parses as -1. Anything that is not an integer closes the client and
                // returns "-9", which restarts the receiver without closing serverSocket.
                byte[] inValue = new byte[10];
                input.read(inValue);
                String s = new String(inValue, "UTF-8").trim();
                int request = 0;
                try {
                    request = Integer.valueOf(s);
                } catch (Exception ex) {
                    client.close();
                    return -9 + "";
                }
                // The acknowledgement is sent for every numeric request, before the branches
                // below.
                output.write("danhan".getBytes());
                // -1: connect from android, -2: connect from ios
                if (request == -1 || request == -2) {
                    // Drops the '/' that InetAddress.toString() includes, keeping the address form
                    // that later sends pass to TransfersHelper.
                    String addressClient = client.getInetAddress().toString().replace("/", "");
                    isConnected = true;
                    mDeviceConnect.setIp(addressClient);
                    // Android peers send device type and name with writeUTF; other peers exchange
                    // fixed 20-byte fields, each read preceded by this side writing
                    // Constants.TAGIOS, and the padding is trimmed.
                    if (request == -1) {
                        mDeviceConnect.setDevice(input.readUTF());
                        mDeviceConnect.setNameDevice(input.readUTF());
                    } else {
                        output.write(Constants.TAGIOS);
                        byte[] mTypeDevice = new byte[20];
                        input.read(mTypeDevice);
                        String device = new String(mTypeDevice, "UTF-8").trim();
                        mDeviceConnect.setDevice(device);

                        output.writeBytes("danhan2");
                        output.write(Constants.TAGIOS);
                        byte[] nameByte = new byte[20];
                        input.read(nameByte);
                        String name = new String(nameByte, "UTF-8").trim();
                        mDeviceConnect.setNameDevice(name);
                    }
                    output.close();
                    input.close();
                    client.close();
                    // The handshake closes serverSocket too; the next run, started from
                    // onPostExecute with "-1", binds a new one.
                    serverSocket.close();
                    return -1 + "";
                } else if (request == -4) {
                    isSending = false;
                    if (isConnected) {
                        client.close();
                        isConnected = false;
                        output.close();
                        input.close();
                        client.close();
                        serverSocket.close();
                        return -4 + "";
                    } else {
                        client.close();
                        return -9 + "";
                    }
                }
                // The elapsed-time timer starts for every remaining request, even when the check
                // below returns "-9"; onPostExecute stops it either way.
                StartCountTimeDownload();
                File[] files;
                if (isConnected) {
                    // Peers whose device string is not "android" use a lock-step exchange: this
                    // side writes a token and Constants.TAGIOS, then reads the peer's reply before
                    // the next step.
                    if (!mDeviceConnect.getDevice().equals("android")) {
                        output.write(Constants.TAGIOS);
                        input.read(Constants.VALUE_NOT_USE);
                        // Request -5 receives one contact file: ask for the size, read it as up to
                        // ten ASCII digits, announce readiness, then read exactly that many bytes
                        // into contact.vcf under FOLDER_TRANSFER, replacing any earlier file of
                        // that name.
                        if (request == -5) {
                            publishProgress(-1);
                            output.write("sizedanhba".getBytes());
                            output.write(Constants.TAGIOS);
                            byte[] dl1 = new byte[10];
                            input.read(dl1);
                            long length_file = Long.valueOf(new String(dl1, "UTF-8").trim());
                            lengthValue = CommonsFunc.formatFileSize(length_file);
                            publishProgress(-2);
                            String path = Constants.FOLDER_TRANSFER;
                            File folder = new File(path);
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            path += "/contact.vcf";
                            File file = new File(path);
                            pathReceive.add(path);
                            output.write("sansangnhandanhba".getBytes());/*Thông báo ok nhan du lieu */
                            output.write(Constants.TAGIOS);
                            FileOutputStream fos = new FileOutputStream(file);
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            byte[] buf = new byte[1024];
                            long test = 0;
                            long lengthTemp = length_file;
                            // Each read asks for at most the bytes still owed, so data that
                            // follows this file in the stream is never consumed; a -1 from the
                            // stream ends the loop early with a short file.
                            while (length_file > 0
                                    && (test = bis.read(buf, 0,
                                    (int) Math.min(buf.length, length_file))) != -1) {
                                // total is counted before this chunk is subtracted, so progress
                                // shows bytes done before the chunk: 4096 bytes read in 1024-byte
                                // chunks give updates of 0, 25, 50 and 75. The product is formed
                                // in long, so sizes above about 21 MB do not overflow before the
                                // division.
                                long total = lengthTemp - length_file;
                                bos.write(buf, 0, (int) test);
                                publishProgress((int) (total * 100 / lengthTemp), 1, 1);
                                length_file -= test;
                            }
                            // The completion token tells the peer the whole file arrived.
                            output.write("nhanfilethanhcong".getBytes());
                            output.write(Constants.TAGIOS);
                            result = file.getAbsolutePath();
                            bos.close();
                            output.close();
                            input.close();
                            client.close();
                            serverSocket.close();
                            return result;
                        } else if (request == -6) {
                            publishProgress(-1);
                            output.write("soluongvideo".getBytes());
                            output.write(Constants.TAGIOS);
                            byte[] dl1SumVideo = new byte[10];
                            input.read(dl1SumVideo);
                            int intSumVideo = Integer.valueOf(new String(dl1SumVideo, "UTF-8").trim());
                            files = new File[intSumVideo];
                            for (int i = 0; i < intSumVideo; i++) {
                                String path = Constants.FOLDER_TRANSFER;
                                try {
                                    publishProgress(-1);
                                    output.write("sizevideo".getBytes());
                                    output.write(Constants.TAGIOS);
                                    byte[] dl1 = new byte[10];
                                    input.read(dl1);
                                    long length_file = Long.valueOf(new String(dl1, "UTF-8").trim());
                                    lengthValue = CommonsFunc.formatFileSize(length_file);

                                    publishProgress(-2);
                                    String fileName = System.currentTimeMillis() + "_" + i + ".mp4";
                                    File folder = new File(path);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    path += "/" + fileName;
                                    files[i] = new File(path);
                                    pathReceive.add(path);
                                    output.write("chapnhannhanvideo".getBytes());
                                    output.write(Constants.TAGIOS);
                                    FileOutputStream fos = new FileOutputStream(files[i]);
                                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                                    byte[] buf = new byte[2048];
                                    long test = 0;
                                    long lengthTemp = length_file;
                                    while (length_file > 0
                                            && (test = bis.read(buf, 0,
                                            (int) Math.min(buf.length, length_file))) != -1) {
                                        long total = lengthTemp - length_file;
                                        bos.write(buf, 0, (int) test);
                                        publishProgress((int) (total * 100 / lengthTemp), i, intSumVideo);
                                        length_file -= test;
                                        if (!isConnected) {
                                            return "-4";
                                        }
                                    }
                                    bos.flush();
                                    bos.close();
                                    // Saved paths accumulate with a trailing '|' for onPostExecute
                                    // to split.
                                    result += files[i].getAbsolutePath() + "|";
                                } catch (Exception ex) {
                                    lstPathError.add(path);
                                    CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask.doInBackground", "save file video ios => " + path + " : " + ex.toString());
                                }
                            }
                            /* thông báo đã nhận xong file*/
                            output.write("nhanfilethanhcong".getBytes());
                            output.write(Constants.TAGIOS);
                            output.close();
                            input.close();
                            client.close();
                            serverSocket.close();
                            return result;
                        } else if (request > 0) {
                            files = new File[request];
                            for (int i = 0; i < request; i++) {
                                String path = Constants.FOLDER_TRANSFER;
                                try {
                                    publishProgress(-1);
                                    output.write("sansangnhansize".getBytes());
                                    output.write(Constants.TAGIOS);
                                    byte[] dl1 = new byte[10];
                                    input.read(dl1);
                                    long length_file = Long.valueOf(new String(dl1, "UTF-8").trim());
                                    lengthValue = CommonsFunc.formatFileSize(length_file);
                                    publishProgress(-2);
                                    String fileName = System.currentTimeMillis() + "_" + i + ".jpeg";
                                    File folder = new File(path);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    path += "/" + fileName;
                                    files[i] = new File(path);
                                    pathReceive.add(path);
                                    output.write("sansangnhanhinh".getBytes());
                                    output.write(Constants.TAGIOS);
                                    FileOutputStream fos = new FileOutputStream(files[i]);
                                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                                    byte[] buf = new byte[2048];
                                    long test = 0;
                                    long lengthTemp = length_file;
                                    while (length_file > 0
                                            && (test = bis.read(buf, 0,
                                            (int) Math.min(buf.length, length_file))) != -1) {
                                        long total = lengthTemp - length_file;
                                        bos.write(buf, 0, (int) test);
                                        publishProgress((int) (total * 100 / lengthTemp), i, request);
                                        length_file -= test;
                                        if (!isConnected) {
                                            return "-4";
                                        }
                                    }
                                    bos.close();
                                    result += files[i].getAbsolutePath() + "|";
                                    CommonsFunc.addImageToGallery(files[i].getAbsolutePath(), context);
                                } catch (Exception ex) {
                                    lstPathError.add(path);
                                    CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask.doInBackground", "save file image ios => " + path + " : " + ex.toString());
                                }
                            }
                            output.write("nhanfilethanhcong".getBytes());
                            output.write(Constants.TAGIOS);
                            output.close();
                            input.close();
                            client.close();
                            serverSocket.close();
                            return result;
                        }
                        // Other requests, such as 0 or -3, return the empty result; onPostExecute
                        // then only restarts the receiver.
                        return result;
                    } else {
                        files = new File[request];
                        publishProgress(-1);
                        for (int i = 0; i < request; i++) {
                            String path = Constants.FOLDER_TRANSFER;
                            try {
                                publishProgress(-1);
                                long length_file = input.readLong();
                                lengthValue = CommonsFunc.formatFileSize(length_file);
                                publishProgress(-2);
                                String fileName = input.readUTF();
                                // keep only the name part so the sender cannot choose the target folder
                                fileName = new File(fileName).getName();
                                // The folder is chosen by substring, not suffix: names containing
                                // .jpg, .png or .jpeg go to FOLDER_IMAGE, .mp3 or .mp4 to
                                // FOLDER_MUSIC, everything else stays in FOLDER_TRANSFER.
                                if (fileName.contains(".jpg") || fileName.contains(".png") || fileName.contains(".jpeg")) {
                                    path = Constants.FOLDER_IMAGE;
                                } else if (fileName.contains(".mp3") || fileName.contains(".mp4")) {
                                    path = Constants.FOLDER_MUSIC;
                                }
                                File folder = new File(path);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                // APK names get the time and index inserted so repeated sends
                                // never collide: "game.apk" with i = 0 becomes
                                // "game<millis>_0.apk". Other names are kept, and the stream
                                // below, opened with append false, replaces an existing file of
                                // the same name.
                                if (fileName.contains(".apk")) {
                                    String[] reName = fileName.split("\\.apk");
                                    fileName = reName[0] + System.currentTimeMillis() + "_" + i + ".apk";
                                }
                                path += "/" + fileName;
                                files[i] = new File(path);
                                pathReceive.add(path);
                                FileOutputStream fos = new FileOutputStream(files[i], false);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                byte[] buf = new byte[2048];
                                int test = 0;
                                long lengthTemp = length_file;
                                while (length_file > 0
                                        && (test = bis.read(buf, 0, (int) Math.min(buf.length, length_file))) != -1) {
                                    long total = lengthTemp - length_file;
                                    bos.write(buf, 0, test);
                                    publishProgress((int) (total * 100 / lengthTemp), i, request);
                                    length_file -= test;
                                    // A session dropped mid-file closes this file and the client
                                    // and returns "-4"; the partial file stays on disk.
                                    if (!isConnected) {
                                        bos.close();
                                        client.close();
                                        return "-4";
                                    }
                                }
                                bos.close();
                                result += files[i].getAbsolutePath() + "|";
                                // Only images are registered with the gallery here; music and
                                // video are added to the media library in onPostExecute.
                                if (fileName.contains(".jpg") || fileName.contains(".png") || fileName.contains(".jpeg")) {
                                    CommonsFunc.addImageToGallery(files[i].getAbsolutePath(), context);
                                }
                            } catch (Exception ex) {
                                lstPathError.add(path);
                                CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask.doInBackground", "save file android => " + path + " : " + ex.toString());
                            }
                        }
                        // No completion token is sent to android peers; closing the streams ends
                        // the exchange.
                        output.close();
                        input.close();
                        client.close();
                        serverSocket.close();
                        return result;
                    }
                } else {
                    return -9 + "";
                }
            } catch (SocketException e) {
                try {
                    serverSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                Log.e("TransferData", e.toString());
                CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask.SocketException", e);
                return -4 + "";
            } catch (IOException e) {
                try {
                    serverSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask.IOException", e);
                Log.e("TransferData", e.toString());
                return null;
            }
        }

        /**
         * -1 shows the panel with an empty bar, -2 shows lengthValue, and any other first value is
         * a percentage with values[1] and values[2] shown as "index/total". The loops pass a
         * zero-based index, so the first of three files shows "0/3"; the contact file passes 1 and
         * 1.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == -1) {
                Rlprocess.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            } else if (values[0] == -2) {
                txt_length_file.setText(lengthValue);
            } else {
                progressBar.setProgress(values[0]);
                txt_times.setText(values[1] + "/" + values[2]);
            }
        }

        /**
         * Runs on the UI thread after every connection. The timer is stopped and the panel hidden
         * in all cases, and each branch starts the next FileServerAsyncTask so the app keeps
         * listening.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                StopCountTimeDownload();
                Rlprocess.setVisibility(View.GONE);
                // null comes from an IOException: the failure is toasted and the receiver
                // restarted.
                if (result == null) {
                    Toast.makeText(getApplicationContext(), "Nhận file thất bại", Toast.LENGTH_LONG).show();
                    new FileServerAsyncTask(context).execute();
                    return;
                } else if (result.equals("-9")) {
                    // "-9" needs no UI change; the receiver simply restarts.
                    new FileServerAsyncTask(context).execute();
                } else if (result.equals("-4")) {
                    histories.clear();
                    if (mDrawerLayout.isDrawerOpen(mDrawerHistory))
                        historyAdapter.notifyDataSetChanged();
                    isConnected = false;
                    mDeviceConnect.setNameDevice("");
                    mRelaConnect.setVisibility(View.GONE);
                    new FileServerAsyncTask(context).execute();
                } else if (result.equals("-1")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    new FileServerAsyncTask(context).execute();
                    resetGUI(CommonsFunc.getDeviceName(), mDeviceConnect.getNameDevice());
                } else {
                    new FileServerAsyncTask(context).execute();
                    if (result != null && !result.equals("")) {
                        String[] paths = result.split("\\|");
                        if (paths.length > 0) {
                            String typeReceive = "";
                            for (String path : paths) {
                                // Only the type checks use the lowercased path; the file is
                                // opened by its own.
                                String item = path.toLowerCase();
                                if (item.contains(".vcf")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(path)), "text/x-vcard");
                                    startActivity(intent);
                                    typeReceive = "vcf";
                                } else if (item.contains(".call_log")) {
                                    // Call logs are imported in the background; the nested task
                                    // shows its own progress dialog.
                                    FileServerAsyncTask.AsyncAddCallLog asyncAddCallLog = new FileServerAsyncTask.AsyncAddCallLog(context, path);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        asyncAddCallLog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                    } else {
                                        asyncAddCallLog.execute((Void[]) null);
                                    }
                                    typeReceive = "call_log";
                                } else if (item.contains(".jpg") || item.contains(".png") || item.contains(".jpeg") || item.contains(".gif") || item.contains(".bmp")) {
                                    typeReceive = "gallery";
                                    ImageModel imageModel = new ImageModel(path);
                                    frag_thuvien.resetFresh(imageModel);
                                } else {
                                    // .mp3 is logged as "music" and .mp4 as "audio", and both are
                                    // inserted into the media library through
                                    // CommonsFunc.insertAudioToLibrary.
                                    if (item.contains(".mp3") || item.contains(".mp4")) {
                                        if (item.contains(".mp3")) {
                                            typeReceive = "music";
                                        } else {
                                            typeReceive = "audio";
                                        }
                                        CommonsFunc.insertAudioToLibrary(context, path);
                                    } else {
                                        if (item.contains(".apk")) {
                                            typeReceive = "app";
                                        } else {
                                            // SMS follow the same default-app rule as BackupSMS;
                                            // AsyncAddSMS then reads datas.sms from
                                            // FOLDER_TRANSFER rather than the path received here.
                                            if (item.contains(".sms")) {
                                                typeReceive = "sms";
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    String myPackageName = getPackageName();
                                                    packageSMSDefault = Telephony.Sms.getDefaultSmsPackage(context);
                                                    if (!Telephony.Sms.getDefaultSmsPackage(context).equals(myPackageName)) {
                                                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                                        startActivityForResult(intent, 1243);
                                                    } else {
                                                        asyncInsertSMS();
                                                    }
                                                } else {
                                                    asyncInsertSMS();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The toast label defaults to "video", which also covers "audio" and a
                            // result where no path matched a type.
                            String loaiDuLieu = "video";
                            switch (typeReceive) {
                                case "gallery":
                                    loaiDuLieu = "hình ảnh";
                                    break;
                                case "app":
                                    loaiDuLieu = "ứng dụng";
                                    break;
                                case "music":
                                    loaiDuLieu = "nhạc";
                                    break;
                                case "vcf":
                                    loaiDuLieu = "danh bạ";
                                    break;
                                case "call_log":
                                    loaiDuLieu = "lịch sử cuộc gọi";
                                    break;
                                case "sms":
                                    loaiDuLieu = "tin nhắn";
                                    break;
                            }
                            Toast.makeText(context, "Nhận " + loaiDuLieu + " thành công!", Toast.LENGTH_SHORT).show();
                            // Apps get one history entry per received path, each with count 1;
                            // images, music and video get one entry with the last path and the
                            // total count. Contacts, call logs and SMS add no entry. All entries
                            // carry the elapsed time and the number of failed files.
                            if (typeReceive.equals("app")) {
                                for (int i = 0; i < pathReceive.size(); i++) {
                                    histories.add(new HistoriesModel("Đã Nhận :", pathReceive.get(i), 1, typeReceive, strTimeDownload, lstPathError.size()));
                                }
                            } else {
                                if (typeReceive.equals("gallery") || typeReceive.equals("audio") || typeReceive.equals("music")) {
                                    histories.add(new HistoriesModel("Đã Nhận :", pathReceive.get(pathReceive.size() - 1), pathReceive.size(), typeReceive, strTimeDownload, lstPathError.size()));
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // After the one-second pause the video or music list is
                                    // rebuilt from the device and pushed to its fragment; images
                                    // were already pushed one by one above.
                                    switch (typeReceive) {
                                        case "gallery":
                                            break;
                                        case "audio":
                                            frag_video.resetFresh(CommonsFunc.getAllVideoLocal(getApplicationContext()));
                                            break;
                                        case "music":
                                            frag_nhac.resetFresh(CommonsFunc.getAllSongsLocal(getApplicationContext()));
                                            break;
                                    }
                                }
                            }
                            if (mDrawerLayout.isDrawerOpen(mDrawerHistory))
                                historyAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                CommonsFunc.AddLogError(getApplicationContext(), TAG + ".FileServerAsyncTask", ex);
                StopCountTimeDownload();
            }
        }

        /**
         * Starts AsyncAddSMS with this task's context.
         */
        private void asyncInsertSMS() {
            AsyncAddSMS asyncAddSMS = new AsyncAddSMS(context);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncAddSMS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                asyncAddSMS.execute((Void[]) null);
            }
        }

        /**
         * Imports a received call log file: the whole text is read, parsed into CallLogModel
         * entries and inserted one by one, with progress shown as position out of total.
         */
        public class AsyncAddCallLog extends AsyncTask<Void, Integer, Void> {
            /**
             * The dialog is built on the outer activity when the task is constructed, which
             * happens on the UI thread in onPostExecute.
             */
            private ProgressDialog pd = new ProgressDialog(MainActivity.this);
            private Context context;
            private String item;

            public AsyncAddCallLog(Context context, String item) {
                this.context = context;
                this.item = item;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd.setTitle("Import");
                pd.setCancelable(false);
                pd.setMessage("Import call log...");
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                String dataText = TransfersHelper.readFileText(item);
                ArrayList<CallLogModel> lstDataCallLog = CommonsFunc.parseCallLog(dataText);
                for (int i = 0; i < lstDataCallLog.size(); i++) {
                    CallLogModel callLogModel = lstDataCallLog.get(i);
                    CommonsFunc.insertCallLogToLocal(context, callLogModel);
                    // Progress carries the total first and the zero-based index second;
                    // onProgressUpdate shows index + 1, e.g. "3/10" after the third entry.
                    publishProgress(lstDataCallLog.size(), i);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                pd.setMessage((values[1] + 1) + "/" + values[0] + " Import call log...");
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pd.dismiss();
            }
        }
    }

    /**
     * Imports SMS from the fixed file datas.sms in FOLDER_TRANSFER, then, if this app is still the
     * default SMS app, offers to give that role back to packageSMSDefault under request code 1244.
     */
    public class AsyncAddSMS extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog pd;
        private Context context;

        public AsyncAddSMS(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainActivity.this);
            pd.setTitle("Import");
            pd.setCancelable(false);
            pd.setMessage("Import sms...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String dataText = TransfersHelper.readFileText(Constants.FOLDER_TRANSFER + "datas.sms");
            ArrayList<SmsModel> lstSMS = CommonsFunc.parseSms(dataText);
            for (int i = 0; i < lstSMS.size(); i++) {
                SmsModel smsModel = lstSMS.get(i);
                CommonsFunc.insertSMSToLocal(context, smsModel);
                publishProgress(lstSMS.size(), i);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pd.setMessage((values[1] + 1) + "/" + values[0] + " Import sms...");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(context, "Receive sms success!", Toast.LENGTH_SHORT).show();
            String myPackageName = getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The offer appears only while this app holds the role; the button asks the system
                // to make packageSMSDefault the default again.
                if (Telephony.Sms.getDefaultSmsPackage(context).equals(myPackageName)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(getString(R.string.alert_title_sms));
                    alert.setMessage(getString(R.string.alert_message_sms));
                    alert.setPositiveButton("Chuyển qua ứng dụng hệ thống", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageSMSDefault);
                            startActivityForResult(intent, 1244);
                        }
                    });
                    alert.show();
                }
            }
            pd.dismiss();
        }
    }

    /**
     * Static so the static callFragmetnContactRefresh can create it; it reaches the UI only
     * through the static frag_danhba and acceptSend. The reloaded list goes to
     * frag_danhba.resetFresh; lstContact is not reassigned here.
     */
    static class AsyncLoadContact extends AsyncTask<Void, Void, ArrayList<ContactModel>> {
        private VCardHelper vCardHelper;
        private ProgressDialog dialog;
        private Activity context;

        public AsyncLoadContact(Activity context) {
            this.context = context;
            vCardHelper = new VCardHelper(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("Danh bạ");
            dialog.setMessage("Danh bạ của bạn quá nhiều. Đang lấy danh bạ...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected ArrayList<ContactModel> doInBackground(Void... voids) {
            return vCardHelper.getAllContacts(context);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactModel> contactModels) {
            super.onPostExecute(contactModels);
            frag_danhba.resetFresh(contactModels);
            frag_danhba.checkAll_danhba.setChecked(false);
            // The reloaded contacts start unselected, so the send label starts over.
            acceptSend.setText("GỬI");
            // The dialog is dismissed last, and only if it is still showing.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Computes duplicate counts on lstContact in the background, then shows MyDialog if any
     * contact has getBeSame() above 1, or a plain message when none do.
     */
    public class CheckContactExist extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private Context context;

        public CheckContactExist(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("Danh bạ trùng");
            dialog.setMessage("Đang tính toán dữ liệu danh bạ. Giai đoạn này có thể hơi lâu nếu danh bạ nhiều. Vui lòng đợi...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CommonsFunc.checkContactBeSame(lstContact);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            boolean isHas = false;
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // The scan stops at the first contact with a count above 1.
            for (int i = 0; i < lstContact.size(); i++) {
                if (lstContact.get(i).getBeSame() > 1) {
                    isHas = true;
                    break;
                }
            }
            if (isHas) {
                MyDialog myDialog = new MyDialog();
                myDialog.show(getSupportFragmentManager(), "123");
            } else {
                AlertDialog.Builder ab = new AlertDialog.Builder(context);
                ab.setMessage("Không có danh bạ trùng");
                ab.setPositiveButton("Thoát", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                ab.show();
            }

        }
    }

    /**
     * Fills the five static lists one after another, then builds the pager and tabs so the
     * fragments find the lists already loaded. It is started from checkPermissions or
     * onRequestPermissionsResult only after every permission was granted.
     */
    class AsyncLoadDataBegin extends AsyncTask<Void, String, Void> {
        private ProgressDialog dialog;
        private VCardHelper vCardHelper;
        private Context context;

        public AsyncLoadDataBegin(Context context) {
            this.context = context;
            vCardHelper = new VCardHelper(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("Thiết lập dữ liệu");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // onProgressUpdate is called directly here, not through publishProgress, so it runs on
            // this background thread; that is why it posts the message with runOnUiThread.
            onProgressUpdate("1/5 Đang chuẩn bị dữ liệu hình ảnh...");
            lstImageFolder = CommonsFunc.getAllImagePath(context);
            onProgressUpdate("2/5 Đang chuẩn bị dữ liệu nhạc...");
            lstMusic = CommonsFunc.getAllSongsLocal(context);
            onProgressUpdate("3/5 Đang chuẩn bị dữ liệu video...");
            lstVideo = CommonsFunc.getAllVideoLocal(context);
            onProgressUpdate("4/5 Đang chuẩn bị dữ liệu ứng dụng...");
            appList = CommonsFunc.getListAppAvailable(context);
            onProgressUpdate("5/5 Danh bạ của bạn quá nhiều. Đang chuẩn bị dữ liệu danh bạ...");
            // Contacts load last; lstContact keeps its previous value until this line returns.
            lstContact = vCardHelper.getAllContacts(context);
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(values[0]);
                }
            });
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The pager is found and filled only now, after all lists exist; a second run replaces
            // the adapter with new fragments.
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            addTab(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            logInfo();
        }
    }

    /**
     * Starts a new Timer whose task fires first after one second and then every second,
     * incrementing the counter and updating tv_time_down on the UI thread; after 75 ticks the text
     * is CommonsFunc.ConvertSecondToString(75).
     */
    private void StartCountTimeDownload() {
        try {
            tDownLoad = new Timer();
            tDownLoad.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            countTimeDownLoad++;
                            strTimeDownload = CommonsFunc.ConvertSecondToString(countTimeDownLoad);
                            tv_time_down.setText(strTimeDownload);
                        }
                    });
                }
            }, 1000, 1000);

        } catch (Exception ex) {
            CommonsFunc.AddLogError(getApplicationContext(), TAG + ".StartCountTimeDownload: ", ex);
        }
    }

    /**
     * Cancels the timer and clears the counter and text; it does nothing before the first start.
     */
    private void StopCountTimeDownload() {
        if (tDownLoad != null) {
            tDownLoad.cancel();
            countTimeDownLoad = 0;
            tv_time_down.setText("");
        }
    }

    /**
     * Builds the footer line from the version, an IP chosen the same way as in the menu drawer,
     * the contact count when there are contacts, and the image count summed over all folders, e.g.
     * two folders of 5 and 7 images give "Image: 12".
     */
    private void logInfo() {
        log_version = (TextView) findViewById(R.id.log_version);
        String strData = "";
        strData += "Ver: " + CommonsFunc.getVersionAppName();
        if (CommonsFunc.isApOn(context)) {
            strData += " | IP: " + CommonsFunc.getIPHotspot(getApplicationContext());
        } else {
            strData += " | IP: " + CommonsFunc.getIPAddress(getApplicationContext());
        }
        if (lstContact != null && lstContact.size() > 0) {
            strData += " | Contact: " + lstContact.size();
        }
        int countImage = 0;
        if (lstImageFolder != null && lstImageFolder.size() > 0) {
            for (ImageFolderModel item : lstImageFolder) {
                countImage += item.getAl_imagepath().size();
            }
        }
        strData += " | Image: " + countImage;
        log_version.setText(strData);
    }

    /**
     * Sends this device's UUID through Model.activeApp off the UI thread. true is stored in the
     * "activeapp" preference so onCreate stops calling it; false shows a toast and the attempt
     * repeats on a later online launch.
     */
    class AysncActiveApp extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private Model model;

        public AysncActiveApp(Context context) {
            this.context = context;
            model = new Model(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return model.activeApp(CommonsFunc.getUUID(context));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("activeapp", aBoolean);
                editor.commit();
            } else {
                Toast.makeText(context, context.getString(R.string.regis_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a progress dialog, stores the backup choices and starts the sign-in screen;
     * onActivityResult under REQUEST_CODE_SIGN_IN dismisses the dialog and, on success, starts the
     * Drive backup.
     */
    @Override
    public void signInGoogle(boolean _isContact, boolean _isLibrary, boolean _isMusic, boolean _isVideo) {
        ProgressDialogsHelp.ShowProcessDialog(context,
                getString(R.string.backup_login_google_title),
                getString(R.string.backup_login_google_message));
        this.isContact = _isContact;
        this.isLibrary = _isLibrary;
        this.isMusic = _isMusic;
        this.isVideo = _isVideo;
        Log.i(TAG, "Start sign in");
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Default sign-in plus Drive.SCOPE_FILE, the scope for files the app itself creates or opens,
     * which covers the folders and files the backup makes.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Create a new file in the current Drive folder from a local file.
     */
    private void createFileIntentSender(String pathFile) {
        // An upload starts only once a target folder exists; with none, no Drive task runs and
        // isCreateFileProcess keeps its previous value.
        if (driveFolderCreate == null) {
            CommonsFunc.showToast(context, "");
        } else {
            // Both tasks must complete before the continuation; the upload goes into
            // driveFolderCreate, not the root folder fetched here.
            Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
            Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
            // Cleared on the caller's thread before the tasks run, so the caller's wait loop,
            // entered after this returns, waits for this upload's callback.
            isCreateFileProcess = false;
            Tasks.whenAll(rootFolderTask, createContentsTask)
                    .continueWithTask(task -> {
                        File file = new File(pathFile);
                        if (file.exists()) {
                            String fileName = file.getName();
                            String mimeType = CommonsFunc.getMimeType(pathFile);
                            // MIME type comes from CommonsFunc.getMimeType, then the previous
                            // file's type, then a guess from the extension: photo.JPG becomes
                            // image/jpg, clip.mp4 video/mp4, song.mp3 audio/mpeg. Any other
                            // extension leaves it null and also clears mimeTypeOld.
                            if (mimeType == null || mimeType.equals("")) {
                                mimeType = mimeTypeOld;
                            } else mimeTypeOld = mimeType;
                            if (mimeType == null) {
                                String[] exts = fileName.split("\\.");
                                if (exts.length > 0) {
                                    String ext = exts[exts.length - 1].toLowerCase();
                                    switch (ext) {
                                        case "jpg":
                                        case "jpeg":
                                        case "png":
                                            mimeType = "image/" + ext;
                                            break;
                                        case "mp4":
                                            mimeType = "video/" + ext;
                                            break;
                                        case "mp3":
                                            mimeType = "audio/mpeg";
                                            break;
                                    }
                                    mimeTypeOld = mimeType;
                                }
                            }
                            DriveFolder parent = driveFolderCreate;
                            DriveContents contents = createContentsTask.getResult();
                            OutputStream outputStream = contents.getOutputStream();
                            FileInputStream fis = new FileInputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(fis);
                            byte[] buf = new byte[1024];
                            int theByte = 0;
                            // Copies the whole local file into the Drive contents stream in 1 KB
                            // reads before the metadata is built.
                            while ((theByte = bis.read(buf)) != -1) {
                                outputStream.write(buf, 0, theByte);
                            }
                            bis.close();
                            // The title replaces spaces with '_', drops commas and hyphens, then
                            // strips accents: "my song - live.mp3" becomes "my_song__live.mp3".
                            fileName = VNCharacterUtils.removeAccent(fileName.replace(" ", "_").replace(",", "").replace("-", ""));
                            Log.i(TAG, "Info file upload drive >>> " + pathFile + " | " + fileName + " | " + mimeType);
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle(fileName)
                                    .setMimeType(mimeType)
                                    .setStarred(true)
                                    .build();
                            // The file is created starred, with the contents written above.
                            return mDriveResourceClient.createFile(parent, changeSet, contents);
                        } else {
                            // A local file that no longer exists starts no createFile call.
                            return null;
                        }
                    })
                    .addOnSuccessListener(this,
                            driveFile -> {
                                // Success counts one upload and releases the waiting loop; failure
                                // is logged and releases it without counting.
                                countSuccessUploadToDrive++;
                                isCreateFileProcess = true;
                            })
                    .addOnFailureListener(this, e -> {
                        CommonsFunc.AddLogError(context, TAG + "-createFileIntentSender", e.toString());
                        isCreateFileProcess = true;
                    });
        }
    }

    /**
     * Creates a starred folder with the given title under the Drive root. Success stores it in
     * driveFolderCreate and sets the flag; failure only sets the flag, leaving driveFolderCreate
     * null so createFileIntentSender starts no uploads.
     */
    private void createFolder(String nameFolder) {
        isCreateFolderProcess = false;
        Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
        rootFolderTask.continueWithTask(task -> {
            DriveFolder parentFolder = task.getResult();

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(nameFolder)
                    .setMimeType(DriveFolder.MIME_TYPE)
                    .setStarred(true)
                    .build();

            return mDriveResourceClient.createFolder(parentFolder, changeSet);
        })
                .addOnSuccessListener(this, driveFolder -> {
                    isCreateFolderProcess = true;
                    driveFolderCreate = driveFolder;
                })
                .addOnFailureListener(this, e -> {
                    CommonsFunc.AddLogError(context, TAG + "-createFolder", e.toString());
                    Log.e(TAG, "Unable to create file", e);
                    isCreateFolderProcess = true;
                });
    }

    /**
     * Resets the folder state, then looks for a child of the Drive root with this title. If one
     * exists, the first match is deleted and a new folder created, so each backup starts from an
     * empty folder; otherwise the folder is created directly. Only the delete step reports
     * failure, through isFailedProcess.
     */
    private void checkExistFolder(String nameFolder) {
        isCreateFolderProcess = false;
        driveFolderCreate = null;
        isFailedProcess = false;
        mDriveResourceClient.getRootFolder()
                .continueWithTask(task -> {
                    DriveFolder parent = task.getResult();
                    Query query = new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, nameFolder))
                            .build();
                    return mDriveResourceClient.queryChildren(parent, query);
                })
                .addOnSuccessListener(meta -> {
                    if (meta.getCount() > 0) {
                        DriveResource dr = meta.get(0).getDriveId().asDriveResource();
                        mDriveResourceClient.delete(dr).addOnSuccessListener(this, aVoid -> {
                            createFolder(nameFolder);
                        }).addOnFailureListener(this, e -> {
                            CommonsFunc.showToast(context, e.toString());
                            isFailedProcess = true;
                        });
                    } else {
                        createFolder(nameFolder);
                    }
                });
    }
}
