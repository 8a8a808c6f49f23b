/*
 * Shows a blocking progress dialog and writes the vCard file on a background thread. Back on the
 * main thread it either sends the file to the address of MainActivity.mDeviceConnect or shows a
 * toast. The file path is the only result handed from doInBackground to onPostExecute, and null
 * stands for both a failure and nothing to export.
 */
package com.galvator.transferdata.utilitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.view.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Exports contacts to a vCard file and sends it to the connected peer with the type
 * "guidanhba". A selection goes to contacts_tgdd.vcf, a null or empty list exports every contact
 * to contacts_all.vcf, both in Constants.FOLDER_CACHE (the names VCardHelper.getVcardString
 * writes).
 */
public class AsyncGetAllContact extends AsyncTask<Void, Void, String> {
    public static final String TAG = AsyncGetAllContact.class.getSimpleName();
    private Context context;
    private ArrayList<ContactModel> lstContact;
    private ProgressDialog pd;

    public AsyncGetAllContact(Context context, ArrayList<ContactModel> lstContact) {
        this.context = context;
        this.lstContact = lstContact;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setTitle("Export");
        // Not cancelable, so the user cannot dismiss the dialog while the export runs;
        // onPostExecute dismisses it in both outcomes.
        pd.setCancelable(false);
        pd.setMessage("Export contact...");
        pd.show();
    }

    /**
     * Returns the path of the written file, or null when nothing was written.
     */
    @Override
    protected String doInBackground(Void... voids) {
        try {
            String path;
            // Null and empty both pick contacts_all.vcf; only a list with at least one row picks
            // contacts_tgdd.vcf. The null check comes first so that size() is never called on
            // null.
            if (lstContact != null && lstContact.size() > 0) {
                path = Constants.FOLDER_CACHE + "contacts_tgdd.vcf";
            } else {
                path = Constants.FOLDER_CACHE + "contacts_all.vcf";
            }
            // getVcardString keeps an old file when it finds nothing to write, so the old one is
            // removed first.
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            new VCardHelper(context).getVcardString(lstContact);
            // Whether the file exists afterwards, not a return value, decides success; any
            // exception falls through to null.
            if (file.exists()) {
                return path;
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(context, TAG + ".doInBackground", ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        if (path != null) {
            Toast.makeText(context, "Export contact success!", Toast.LENGTH_SHORT).show();
            // MainActivity.mDeviceConnect is read at this moment, after the export, so the file
            // goes to whichever peer is set then.
            TransfersHelper.sendFile(context, path, MainActivity.mDeviceConnect.getIp(), "guidanhba");
        } else {
            Toast.makeText(context, "Danh bạ trống!", Toast.LENGTH_SHORT).show();
        }
        // Dismissed last in both branches, after the toast and the send call.
        pd.dismiss();
    }
}
