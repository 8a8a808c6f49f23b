/*
 * Lists the contacts from MainActivity.lstContact whose numbers match a prefix rule from
 * VCardHelper.getDataFirstNumber, and rewrites their phone rows in the contacts provider when the
 * convert button is tapped. In onCreate, the rules are loaded first and the contacts are filtered
 * next, through isCheckNumber and getRepectFirstNumber, and the ready entries are counted last. A
 * tap starts AsyncConvertNumber. It calls updateContactPhoneByName and then updatePhoneNumber for
 * each ready entry, copies each success back into MainActivity.lstContact, and reports progress
 * and the final count in dialogs.
 */
package com.galvator.transferdata.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.model.ConvertModel;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.VCardHelper;
import com.galvator.transferdata.view.adapters.ConvertPhoneAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConvertNumberActivity extends AppCompatActivity {
    public static final String TAG = ConvertNumberActivity.class.getSimpleName();
    private Context context;
    private ListView lvConvertContact;
    private TextView tvConvertEmpty;
    private LinearLayout llConvertMain;
    private ArrayList<ContactModel> lstConvertContact;
    private ArrayList<ConvertModel> lstConvertModel;
    private ConvertPhoneAdapter adapter;
    /**
     * Counts only entries flagged ready. It labels the button, gates onClick, and is the total
     * shown in progress messages.
     */
    private int countNumberConvert; //số lượng số điện thoại sẽ chuyển
    public static final int REQUEST_INTENT_CONVERT = 5255;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_number);

        // Keeps the screen awake while this screen is shown, including during a long conversion.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;
        lvConvertContact = (ListView) findViewById(R.id.lv_convert_contact);
        tvConvertEmpty = (TextView) findViewById(R.id.tv_convert_empty);
        llConvertMain = (LinearLayout) findViewById(R.id.ll_convert_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.convert_name_page_preview));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //khoi tao
        lstConvertModel = VCardHelper.getDataFirstNumber();
        // Must run after lstConvertModel is loaded, because getRepectFirstNumber iterates those
        // rules.
        lstConvertContact = getContactForConvert();
        // Must follow getContactForConvert, since it counts lstConvertContact.
        countNumberConvert = countReadyConvert();

        // With no candidates, only the empty-state text shows and no adapter is created.
        if (lstConvertContact != null && lstConvertContact.size() > 0) {
            tvConvertEmpty.setVisibility(View.GONE);
            llConvertMain.setVisibility(View.VISIBLE);
            adapter = new ConvertPhoneAdapter(context, lstConvertContact);
            lvConvertContact.setAdapter(adapter);
            //sét thông số vào textview
            Button btnConvertN = (Button) findViewById(R.id.btnConvert);
            // With three ready entries the label reads the convert_button string followed by
            // "(3)". Listed but not-ready entries are not counted.
            btnConvertN.setText(getString(R.string.convert_button) + "("+countNumberConvert +")");
        } else {
            tvConvertEmpty.setVisibility(View.VISIBLE);
            llConvertMain.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConvert:
                if(countNumberConvert>0){
                    // From API 11, the task is put on the thread pool instead of the default
                    // serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new AsyncConvertNumber().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new AsyncConvertNumber().execute();
                }else {
                    //thong bao khong co so
                    CommonsFunc.showToast(context,getString(R.string.convert_empty));
                }

                break;

            default:
                break;
        }
    }

    //lay ra contact sau khi chuyen doi
    private ArrayList<ContactModel> getContactForConvert() {
        // Never returns null: the result is an empty list when MainActivity.lstContact is null or
        // empty. An entry is kept only when its phone is non-null, passes isCheckNumber, and ends
        // with a non-empty new number.
        ArrayList<ContactModel> lstResult = new ArrayList<>();
        if (MainActivity.lstContact != null && MainActivity.lstContact.size() > 0) {
            String numberBase;

            for (ContactModel item : MainActivity.lstContact) {
                //kiểm tra xem có được chuyển hay không
                if(item.getContactPhone()!=null){
                    // The "+84" form is normalised only for the eligibility test. For example
                    // "+841234567890" becomes "01234567890", which is 11 characters.
                    // getRepectFirstNumber receives the untouched number and handles "+84" itself.
                    numberBase = item.getContactPhone().replace("+84", "0");
                    if (isCheckNumber(numberBase)) {
                        String data = getRepectFirstNumber(item.getContactPhone());
                        try {
                            // data is "newNumber,flag,startDate" when a rule matched and its date
                            // parsed. Otherwise it is a bare number with no commas, temp has one
                            // element, and the model's fields are left as they were.
                            String temp[] = data.split(",");
                            if (temp.length > 2) {
                                Log.e(TAG, temp[1]);
                                // Flag "1" marks the entry ready. A "0" entry is still listed, but
                                // countReadyConvert and doInBackground skip it.
                                if (temp[1].equals("1"))
                                    item.setReadyConvert(true);
                                else item.setReadyConvert(false);
                                item.setDateReadyConver(temp[2]);
                                item.setContactPhoneNew(temp[0]);
                            }
                            if(item.getContactPhoneNew()!=null && item.getContactPhoneNew()!="")
                                lstResult.add(item);
                        } catch (Exception ex) {
                            // Any failure while reading the parts is logged with the raw data, and
                            // that contact is left out of the list.
                            Log.e(TAG, "getContactForConvert: " + data);
                        }
                    }
                }
            }
        }
        return lstResult;
    }

    /**
     * lstConvertContact is always a list here, because getContactForConvert never returns null.
     */
    private int countReadyConvert() {
        int result = 0;
        if (lstConvertContact.size() > 0) {
            for (ContactModel item : lstConvertContact) {
                if (item.isReadyConvert()) {
                    result += 1;
                }
            }
        }

        return result;
    }

    /**
     * Returns -1 for an empty phone row id or any exception (a null id also lands here).
     * Otherwise it returns the count of updated rows, which is 0 when nothing matched.
     */
    private int updateContactPhoneByName(String phoneUpdate, String dataId, int type) {
        int ret = -1;
        try {

            ContentResolver contentResolver = context.getContentResolver();
            if (dataId.length() > 0) {
                // Update data table for the contact's phone row.
                ret = updatePhoneNumber(contentResolver, dataId, type, phoneUpdate);
            }
        } catch (Exception ex) {
            // On failure ret stays -1, which doInBackground treats as not converted because it
            // checks ret > 0.
            CommonsFunc.AddLogError(context, TAG + ":updateContactPhoneByName", ex);
        }
        return ret;
    }

    /**
     * Rewrites the one phone row with the given data id. Only the id is a bound argument; the
     * mimetype and type are written into the clause.
     */
    private int updatePhoneNumber(ContentResolver contentResolver, String dataId,
                                  int phoneType, String newPhoneNumber) {
        // Create content values object.
        ContentValues contentValues = new ContentValues();

        // Put new value in the value object.
        contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhoneNumber);

        // Create query condition, query with the phone row's id.
        StringBuffer whereClauseBuf = new StringBuffer();
        // Specify the row which will be updated.
        whereClauseBuf.append(ContactsContract.Data._ID);
        // The id is a bound "?" argument, filled by the single-element array passed to update.
        whereClauseBuf.append("=");
        whereClauseBuf.append("?");

        // Specify contact phone number.
        whereClauseBuf.append(" and ");
        whereClauseBuf.append(ContactsContract.Data.MIMETYPE);
        // Restricting to the phone mimetype means an id belonging to another data kind matches
        // nothing.
        whereClauseBuf.append(" = '");
        String mimetype = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        whereClauseBuf.append(mimetype);
        whereClauseBuf.append("'");

        // Specify which phone number will be updated.
        whereClauseBuf.append(" and ");
        // The row must still have the type the model carries; if it differs, no row matches and
        // the update returns 0.
        whereClauseBuf.append(ContactsContract.CommonDataKinds.Phone.TYPE);
        whereClauseBuf.append(" = ");
        whereClauseBuf.append(phoneType);

        // Update database use above value object.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        // The updated-row count flows back through updateContactPhoneByName to doInBackground.
        int updateCount = contentResolver.update(dataUri, contentValues, whereClauseBuf.toString(), new String[]{dataId});
        return updateCount;
    }

    //kiểm tra xem có chuyển đổi đươc không
    private boolean isCheckNumber(String numberPhone) {
        //kiem tra khong co dau +, length = 11 va khong bat dau bang 02
        if (numberPhone != null && !numberPhone.contains("+") && numberPhone.length() == 11 && numberPhone.indexOf("02") != 0)
            return true;
        // Accepts only a non-null number with no "+", exactly 11 characters, and no leading "02".
        // For example "01234567890" passes, while "02123456789" and a 10-character number fail.
        return false;
    }

    /**
     * The first rule whose prefixOld begins the number wins, since the loop breaks on it, so list
     * order decides between overlapping prefixes. The matched prefix is swapped for prefixNew and
     * the rest is kept.
     */
    private String getRepectFirstNumber(String numberPhone) {
        boolean is84 = false;
        String phoneNew = numberPhone;
        // For example, "+841234567890" is matched as "01234567890". At the end the leading
        // character is replaced by "+84" again, so with rule "012"→"09" the result becomes
        // "+84934567890" followed by the flag suffix.
        if (numberPhone.contains("+84")) {
            numberPhone = numberPhone.replace("+84", "0");
            is84 = true;
        }
        if (lstConvertModel.size() > 0) {
            for (ConvertModel item : lstConvertModel) {
                if (numberPhone.indexOf(item.getPrefixOld()) == 0) {
                    phoneNew = item.getPrefixNew() + numberPhone.substring(item.getPrefixOld().length());
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        Date dateStart = format.parse(item.getDateStart());
                        // The date is parsed as dd/MM/yyyy in the default time zone, so the flag
                        // becomes "1" from the start of that day. A parse failure leaves the
                        // rewritten number without a flag or date.
                        if (System.currentTimeMillis() >= dateStart.getTime())
                            phoneNew += ",1";
                        else
                            phoneNew += ",0";
                        phoneNew += "," + item.getDateStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
        if (is84)
            phoneNew = "+84" + phoneNew.substring(1);
        return phoneNew;
    }

    //Chuyển đổi số
    class  AsyncConvertNumber extends AsyncTask<Void, Integer, Integer> {

        /**
         * Created in onPreExecute, updated in onProgressUpdate and dismissed in onPostExecute, all
         * on the UI thread.
         */
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setTitle(getString(R.string.convert_name_page));
            // Not cancelable, so the dialog stays up until the background loop ends.
            pDialog.setCancelable(false);
            pDialog.setMessage(getString(R.string.convert_progress_1));
            pDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            // result counts successful updates. count is a 1-based position that advances for
            // every ready entry, whether or not its update succeeded, so the last progress matches
            // countNumberConvert.
            int count = 1;
            for (ContactModel item : lstConvertContact) {
                if (item.isReadyConvert()) {
                    int ret = updateContactPhoneByName(item.getContactPhoneNew(), item.getContactID(), item.getType());
                    if (ret > 0) {
                        // Mirrors the new number into MainActivity.lstContact for the entry with
                        // the same phone row id.
                        for (ContactModel item1 : MainActivity.lstContact) {
                            // getContactID holds the phone row id that was also passed as dataId.
                            // Only the first matching entry is updated.
                            if (item.getContactID().equals(item1.getContactID())) {
                                item1.setContactPhone(item.getContactPhoneNew());
                                break;
                            }
                        }
                        result += 1;
                    }
                    publishProgress(count++, countNumberConvert);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try{
                // "@" becomes the current position and "#" the total, so a message "@/#" at 2 of 5
                // reads "2/5". Exceptions here are ignored.
                pDialog.setMessage(getString(R.string.convert_progress).replace("@",values[0].toString()).replace("#",values[1].toString()));
            }catch (Exception ex){}

        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            pDialog.dismiss();

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(getString(R.string.convert_name_page));
            // "@" is replaced by the number of rows actually updated; skipped or failed entries
            // are not counted.
            dialog.setMessage(getString(R.string.convert_dialog_success).replace("@", integer + ""));
            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing Ok closes this screen once the result has been seen.
                    finish();
                }
            });
            dialog.show();
        }
    }
}
