/*
 * Pairs two devices through a QR code that carries connection data as JSON. One side builds a
 * ConnectModel with its IP, Wi-Fi name, device name and platform, serialises it with Gson and
 * draws it into the static ivResultCreate. The other side scans it with the ZXing IntentIntegrator
 * and copies the fields into the shared MainActivity.mDeviceConnect. It then asks TransfersHelper
 * to connect only when both devices report the same Wi-Fi name. onClick switches between the
 * create-QR panel and the connect and create-group panels, and also opens the Wi-Fi and tethering
 * settings screens.
 */
package com.galvator.transferdata.view.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ConnectModel;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.TransfersHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Screen for connecting devices via QR code
 */
public class ConnectActivity extends AppCompatActivity {
    public final static int INTENT_REQUEST_CONNECT = 21;
    /**
     * Static so the static createQRCodeProcess can draw into it. It is assigned in onCreate, and a
     * NullPointerException raised while drawing into it is caught and ignored.
     */
    public static ImageView ivResultCreate;
    private LinearLayout llConnect, llCreateGroup;
    private RelativeLayout llCreateQR;
    private TextView tvHostIP;
    private IntentIntegrator qrScan;
    private TextView tvWarningSlow;
    private Context context;
    private Button btnOpenHotspot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        // Bound to this activity, so the scanner's result comes back through onActivityResult.
        qrScan = new IntentIntegrator(this);
        ivResultCreate = findViewById(R.id.ivResultCreate);
        llCreateGroup = findViewById(R.id.linear_creategroup);
        llCreateQR = findViewById(R.id.linear_createQR);
        llConnect = findViewById(R.id.linear_connect);
        tvWarningSlow = findViewById(R.id.tv_warning_slow);
        tvHostIP = findViewById(R.id.tv_host_ip);
        btnOpenHotspot = findViewById(R.id.btn_open_hotspot);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Kết nối");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A speed of 80 or less shows the warning with the speed string added after it; for
        // example, 72 shows the warning and 81 hides it.
        int linkSpeed = CommonsFunc.getLinkSpeedOfWifi(context);
        String linkSpeedString = CommonsFunc.getLinkSpeedOfWifiString(context);
        if(linkSpeed <= 80) {
            tvWarningSlow.setVisibility(View.VISIBLE);
            tvWarningSlow.setText(getResources().getString(R.string.warning_device_slow) + " " + linkSpeedString);
        }
        else
            tvWarningSlow.setVisibility(View.GONE);

    }

    /**
     * No listener is set in this class; this method handles the ids listed below and ignores any
     * other view.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            // Going back from the QR panel hides it and shows the connect and create-group panels
            // again.
            case R.id.btn_ConnectBack:
                llCreateQR.setVisibility(View.GONE);
                llConnect.setVisibility(View.VISIBLE);
                llCreateGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.ivBtnCreateScanQR:
                String dataCOnnect = createQRCode(context);
                if (dataCOnnect != "") {
                    llCreateQR.setVisibility(View.VISIBLE);
                    llConnect.setVisibility(View.GONE);
                    llCreateGroup.setVisibility(View.GONE);
                    tvHostIP.setText(dataCOnnect);
                }
                break;
            case R.id.ivBtnConnectScanQR:
                qrScan.initiateScan();
                break;
            case R.id.btn_open_wifi:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.btn_open_hotspot:
                // Opens the system tethering screen by naming its Settings component directly, in
                // a new task, instead of using a settings action.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rs = false;
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                rs = true;
                break;
        }
        return rs;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // parseActivityResult returns null for results that don't come from the scanner, and
            // those go to the default handling below. A cancelled scan gives a result whose
            // contents are null.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                } else {
                    try {

                        // The scanned text must be JSON with the string keys name, ip, device and
                        // wifiname. If parsing fails, the scan counts as no result and nothing is
                        // connected.
                        JSONObject obj = new JSONObject(result.getContents());
                        // The fields are copied one by one into shared state, so scanned JSON that
                        // lacks a later key leaves the earlier fields already overwritten.
                        MainActivity.mDeviceConnect.setNameDevice(obj.getString("name"));
                        MainActivity.mDeviceConnect.setIp(obj.getString("ip"));
                        MainActivity.mDeviceConnect.setDevice(obj.getString("device"));
                        MainActivity.mDeviceConnect.setWifi(obj.getString("wifiname"));


                    } catch (JSONException e) {

                        Log.d("galvator", e.toString());
                        Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // getWifiName's "-1" is treated as no Wi-Fi here. The same value in the
                    // scanned data is read the same way for the other device.
                    String connect =  CommonsFunc.getWifiName(context);
                    if (connect.equals("-1")) {
                        Toast.makeText(this, "Bạn vẫn chưa kết nối wifi", Toast.LENGTH_SHORT).show();
                    } else {
                        // Connecting needs the two Wi-Fi names to match exactly; the IP sent is
                        // the one taken from the scanned code.
                        if (connect.equals(MainActivity.mDeviceConnect.getWifi())) {
                            TransfersHelper.RequireConnect(this, MainActivity.mDeviceConnect.getIp());
                        } else {
                            if(MainActivity.mDeviceConnect.getWifi().equals("-1"))
                                Toast.makeText(this, "Thiết bị kết nối vẫn chưa kết nối wifi !", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(this, "Vui lòng kết nối wifi " + MainActivity.mDeviceConnect.getWifi() + " để connect", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception ex){
            // Any other exception, including one from the shared device fields, is logged through
            // CommonsFunc instead of reaching the framework.
            CommonsFunc.AddLogError(context, "ConnectActivity.onActivityResult", ex);
        }
    }

    public static String createQRCode(Context context) {
        String rs = "";
        // From Android 9 (P), location must be on before a code is built. When it is off, a dialog
        // is shown whose positive button opens the location settings, and "" is returned with
        // nothing drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isOpenLocation = CommonsFunc.isGpsOn(context);
            if(!isOpenLocation){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.app_name));
                builder.setMessage(context.getString(R.string.connect_hint_location_android_9));
                builder.setPositiveButton(context.getString(R.string.btn_request_per_hotspot_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                // The negative button has no listener, so it only closes the dialog.
                builder.setNegativeButton(context.getString(R.string.btn_request_per_hotspot_cancel), null);
                builder.show();
            }else {
                rs = createQRCodeProcess(context);
            }
        }else {
            rs = createQRCodeProcess(context);
        }
        return rs;
    }

    public static String createQRCodeProcess(Context context){
        ConnectModel connectModel = new ConnectModel();
        // With the hotspot on, the hotspot IP is sent; otherwise the device's own IP. The Wi-Fi
        // name is read the same way in both cases.
        if (CommonsFunc.isApOn(context)) {
            connectModel.setIp(CommonsFunc.getIPHotspot(context));
            connectModel.setWifi(CommonsFunc.getWifiName(context));
        } else {
            connectModel.setIp(CommonsFunc.getIPAddress(context));
            connectModel.setWifi(CommonsFunc.getWifiName(context));
        }
        connectModel.setNameDevice(CommonsFunc.getDeviceName());
        connectModel.setDevice("android");

        Gson gson = new Gson();
        // The QR encodes this JSON text. Its keys come from ConnectModel's serialisation and must
        // match the keys read in onActivityResult.
        String dataString = gson.toJson(connectModel);

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            int width_height = 450;
            // Density is truncated to an int before the size is chosen. For example, 2.75 becomes
            // 2 and gives 550 px, 3.5 gives 600, and 1.5 becomes 1 and keeps 450.
            int density = (int)context.getResources().getDisplayMetrics().density;
            if(density >= 4)
                width_height = 800;
            else if(density >= 3)
                width_height = 600;
            else if(density >= 2)
                width_height = 550;

            // Encoded as a square bitmap with a UTF-8 character set hint, so non-ASCII device or
            // network names keep their characters.
            BitMatrix bitMatrix = multiFormatWriter.encode(dataString, BarcodeFormat.QR_CODE, width_height, width_height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            try{
                ivResultCreate.setImageBitmap(bitmap);
            }catch (NullPointerException ex){
            }

        } catch (Exception ex) {
            CommonsFunc.AddLogError(context,"ConnectActivity.createQRCode", ex);
            return "0.0.0.0";
        }
        // On success the result reads "<ip> - <wifi name>", and onClick shows it in tvHostIP.
        return connectModel.getIp() + " - " + connectModel.getWifi();
    }

}
