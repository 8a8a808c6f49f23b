/*
 * Exports the device's contacts as vCard text and gathers related phone data. getVcardString and
 * backupDataContact choose a source list, either every contact through getDataAllContact or a
 * selection through getDataOfContactSelect. Both pass phone-table cursor rows to get, which reads
 * the whole contact's vCard through its lookup key. The resulting strings are then joined into one
 * file, written either by path or into a DocumentFile directory. getAllContacts builds the
 * ContactModel rows that a selection comes from, getCallLog turns the call log into JSON and a
 * cache file, and getDataFirstNumber parses an embedded prefix table.
 */
package com.galvator.transferdata.utilitys;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.model.ConvertModel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCardHelper {
    public static final String TAG = VCardHelper.class.getSimpleName();
    /**
     * When false, getDataAllContact stops after the first row with a new lookup key, so it yields
     * at most one vCard. Being static, it affects every instance at once.
     */
    public static boolean importContact = true;
    private Context context;

    public VCardHelper(Context context) {
        this.context = context;
    }

    /**
     * Writes into Constants.FOLDER_CACHE. A non-null, non-empty selection goes to
     * contacts_tgdd.vcf, while null or empty exports every contact to contacts_all.vcf. The
     * boolean from writeContactToFile is dropped, so the caller cannot tell when nothing was
     * written, for example when no vCard could be read.
     */
    public void getVcardString(ArrayList<ContactModel> lstContact) {
        ArrayList<String> lstResult = new ArrayList<>();
        // The mkdirs result is not checked; if the folder cannot be created, the later
        // FileOutputStream fails and writeContactToFile returns false.
        File folderCache = new File(Constants.FOLDER_CACHE);
        if (!folderCache.exists()) {
            folderCache.mkdirs();
        }
        String path = "";
        if (lstContact != null && lstContact.size() > 0) {
            //chọn contact
            path = Constants.FOLDER_CACHE + "contacts_tgdd.vcf";
            lstResult = getDataOfContactSelect(lstContact);
        } else {
            //Mặc định lấy tất cả contact
            path = Constants.FOLDER_CACHE + "contacts_all.vcf";
            lstResult = getDataAllContact();
        }
        writeContactToFile(lstResult, path);
    }

    /**
     * Always exports all contacts. A null df writes to the plain path; otherwise a new file is
     * created inside the picked directory and path is ignored.
     */
    public void backupDataContact(String path, DocumentFile df)
    {
        ArrayList<String> arrResult = getDataAllContact();
        if(df == null) {
            //backup to storage
            writeContactToFile(arrResult, path);
        }
        else
        {
            writeContactToFile(arrResult, df);
        }
    }

    /**
     * The query returns one row per phone number, and get fetches the whole contact's vCard by
     * lookup key, so only the first row of each lookup key is used: a contact with two numbers is
     * added once.
     */
    public ArrayList<String> getDataAllContact() {
        ArrayList<String> lstResult = new ArrayList<>();
        HashSet<String> lookupKeys = new HashSet<>();
        try {
            // No projection or selection, so every phone row of every contact is read. If the
            // query or cursor access throws, the outer catch logs it and the list gathered so far
            // is returned.
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (phones.moveToNext()) {
                try {
                    // The key is recorded before get runs, so a contact whose vCard read fails on
                    // its first row is not retried on its later rows.
                    if (!lookupKeys.add(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))))
                        continue;
                    String strvCard = get(phones);
                    if (strvCard != "") {
                        lstResult.add(strvCard);
                    }
                    // Checked only after a row with a new key, whether or not that row produced a
                    // vCard.
                    if(!importContact)
                        break;
                } catch (Exception e) {
                    // A failure on one row is only logged, and the loop moves on to the next row.
                    Log.e("galvator", e.toString());
                }
            }
            phones.close();
        } catch (Exception ex) {
            CommonsFunc.AddLogError(context, VCardHelper.TAG + ":saveAllContact", ex);
        }
        return lstResult;
    }

    /**
     * Runs one query per selected raw contact and uses only the first phone row. Each raw contact
     * yields at most one vCard, however many of its numbers are selected.
     */
    public ArrayList<String> getDataOfContactSelect(ArrayList<ContactModel> lstContact) {
        ArrayList<String> lstResult = new ArrayList<>();
        HashSet<String> rawContactIds = new HashSet<>();
        try {
            Cursor cursor;
            for (ContactModel item : lstContact) {
                try {
                    // getAllContacts makes one ContactModel per phone number, so several selected
                    // entries can share a raw contact id; the set collapses them to one query.
                    if (!rawContactIds.add(item.getRawContactID()))
                        continue;
                    cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            "raw_contact_id= ?",
                            new String[]{item.getRawContactID()}, null);
                    // A raw contact with no phone rows produces no vCard and is silently left out.
                    if (cursor != null && cursor.getCount() > 0) {
                        // get reads the lookup key from this row, so the vCard returned is that of
                        // the whole contact the raw contact belongs to.
                        cursor.moveToFirst();
                        String strvCard = get(cursor);
                        if (strvCard != "") {
                            lstResult.add(strvCard);
                        }
                    }
                    cursor.close();
                }catch (Exception e) {
                    // The raw contact id is appended to the message so the failing entry can be
                    // found; the loop continues with the next entry.
                    CommonsFunc.AddLogError(context, VCardHelper.TAG + ":getDataOfContactSelect rawcontactid=", e.toString() + " : " + item.getRawContactID());
                }
            }
        } catch (Exception ex) {
            CommonsFunc.AddLogError(context, VCardHelper.TAG + ":getDataOfContactSelect", ex);
        }
        return lstResult;
    }

    /**
     * Returns false without touching any existing file when the list is null or empty. Otherwise
     * the old file is deleted first so the appends start from empty, and the entries are
     * concatenated in list order: vCards of 300, 250 and 400 bytes give a 950-byte file. On the
     * first I/O error it returns false and leaves the partly written file. getBytes uses the
     * platform default charset.
     */
    public boolean writeContactToFile(ArrayList<String> lstcontact, String Path) {
        if (lstcontact != null && lstcontact.size() > 0) {
            File f = new File(Path);
            if (f.exists()){
                f.delete();
            }
            for (int i = 0; i < lstcontact.size(); i++) {
                // Append mode is needed because the stream is reopened for every entry;
                // without it only the last vCard would remain. It is closed on every path.
                try (FileOutputStream mFileOutputStream = new FileOutputStream(Path, true)) {
                    mFileOutputStream.write(lstcontact.get(i).getBytes());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * Creates contacts_all.vcf of type text/x-vcard in pickedDir and writes every entry through
     * one stream, in list order. If createFile or openOutputStream fails, for example with a null
     * result, the outer catch turns it into false. A null or empty list returns false before any
     * file is created.
     */
    public boolean writeContactToFile(ArrayList<String> lstcontact, DocumentFile pickedDir) {
        try {
            if (lstcontact != null && lstcontact.size() > 0) {
                DocumentFile newFile = pickedDir.createFile("text/x-vcard", "contacts_all.vcf");
                OutputStream os = context.getContentResolver().openOutputStream(newFile.getUri());

                for (int i = 0; i < lstcontact.size(); i++) {
                    try {
                        os.write(lstcontact.get(i).getBytes());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        os.close();
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        os.close();
                        return false;
                    }
                }
                // Flushing before close makes sure buffered bytes reach the provider before true
                // is reported.
                os.flush();
                os.close();
                return true;
            }else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads to end of stream and does not close it; the caller owns the stream. A 2500-byte stream
     * is copied in reads of up to 1024 bytes, for example 1024, 1024 and 452, and read may return
     * fewer bytes per call.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Returns the vCard text of the contact in the cursor's current row, or an empty string when
     * reading fails. Only the lookup key decides what is read; the row is not advanced.
     */
    private String get(Cursor phones) {
        AssetFileDescriptor fd = null;
        InputStream in = null;
        String sResult = "";
        try {
            String lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            in = new FileInputStream(fd.getFileDescriptor());
            byte[] buf = null;
            // getDeclaredLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider
            // does not know the size. In that case the stream is read to its end instead of
            // filling a buffer of fixed size.
            if (fd.getDeclaredLength() > 0) {
                buf = new byte[(int) fd.getDeclaredLength()];
                new DataInputStream(in).readFully(buf);
            } else {
                buf = readBytes(in);
            }
            fd.close();
            in.close();

            // Name and number serve only the log line below and do not affect the returned text.
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            Log.e(TAG, ">>> " + name + "|" + phoneNumber);

            try{
                // Decodes with the platform default charset. If decoding runs out of memory,
                // sResult stays empty and this contact is skipped by the callers.
                sResult = new String(buf);
            }catch (OutOfMemoryError outOfMemoryError)
            {
                Log.e("<<<<<< ", outOfMemoryError.toString());
            }
            return sResult;
        } catch (Exception e) {
            Log.e(VCardHelper.TAG + ":get", e.toString());
            CommonsFunc.AddLogError(context, VCardHelper.TAG + ":get ",e.toString());
        }finally {
            try {
                if (fd != null)
                    fd.close();
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sResult;
    }

    /**
     * Produces one ContactModel per phone row, so a contact with two numbers appears twice with
     * the same raw contact id. Spaces and hyphens are stripped from numbers, so "090 123-4567"
     * becomes "0901234567". Collections.sort relies on ContactModel being Comparable. An exception
     * stops the loop, and the rows collected so far are returned unsorted.
     */
    public static ArrayList<ContactModel> getAllContacts(Context context) {
        ArrayList<ContactModel> lstResult = new ArrayList<>();
        try {
            Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (phones.moveToNext()) {
                String rawContact = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                String idContact = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String image = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                ContactModel contactModel = new ContactModel();
                // A null NUMBER value would throw here, which ends the whole loop through the
                // outer catch.
                String phone = phoneNumber.replace(" ", "").replace("-", "");
                contactModel.setContactPhone(phone);
                contactModel.setContactName(name);
                contactModel.setContactPhoto(image);
                contactModel.setRawContactID(rawContact);
                contactModel.setContactID(idContact);
                contactModel.setSelected(false);
                contactModel.setType(type);

                lstResult.add(contactModel);
            }
            phones.close();
            Collections.sort(lstResult);
        } catch (Exception ex) {
            Log.e(VCardHelper.TAG, ex.toString());
        }
        return lstResult;
    }

    //call log
    public static String getCallLog(Context context) {
        StringBuffer sb = new StringBuffer();
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

        }
        Cursor managedCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                null, null, CallLog.Calls.DATE + " DESC");
        // getColumnIndex returns -1 for a column the provider lacks, and reading index -1 then
        // throws inside the loop.
        int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
        int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        JSONArray jsonArray = new JSONArray();
        try {
            while (managedCursor.moveToNext()) {
                String phNumber = managedCursor.getString(number);
                String callType = managedCursor.getString(type);
                String callDate = managedCursor.getString(date);
                String callDuration = managedCursor.getString(duration);
                String callName = managedCursor.getString(name);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phone", phNumber);
                jsonObject.put("type", callType);
                jsonObject.put("date", callDate);
                jsonObject.put("duration", callDuration);
                if (callName == null)
                    callName = "";
                jsonObject.put("name", callName);
                jsonArray.put(jsonObject);
            }


            JSONObject objResult = new JSONObject();
            objResult.put("calllog", jsonArray);


            managedCursor.close();

            // Append is false, so each call replaces the previous call log file rather than adding
            // to it.
            FileOutputStream mFileOutputStream = new FileOutputStream(Constants.FOLDER_CACHE + "calllog.call_log", false);
            mFileOutputStream.write(objResult.toString().getBytes());
            mFileOutputStream.close();

            return objResult.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses the embedded JSON array into ConvertModel objects, mapping the prefixOld, prefixNew
     * and dateStart keys to ConvertModel fields by name as Gson does. Entries keep their order in
     * the string. On a parse error the empty list created above is returned.
     */
    public static ArrayList<ConvertModel> getDataFirstNumber() {
        ArrayList<ConvertModel> lstReuslt = new ArrayList<ConvertModel>();
        try {
            String jsonResult = "[{\"prefixOld\":\"0120\",\"prefixNew\":\"070\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"0121\",\"prefixNew\":\"079\",\"dateStart\":\"21/09/2018\"},{\"prefixOld\":\"0122\",\"prefixNew\":\"077\",\"dateStart\":\"25/09/2018\"},{\"prefixOld\":\"0126\",\"prefixNew\":\"076\",\"dateStart\":\"28/09/2018\"},{\"prefixOld\":\"0128\",\"prefixNew\":\"078\",\"dateStart\":\"02/10/2018\"},{\"prefixOld\":\"0162\",\"prefixNew\":\"032\",\"dateStart\":\"07/10/2018\"},{\"prefixOld\":\"0163\",\"prefixNew\":\"033\",\"dateStart\":\"05/10/2018\"},{\"prefixOld\":\"0164\",\"prefixNew\":\"034\",\"dateStart\":\"03/10/2018\"},{\"prefixOld\":\"0165\",\"prefixNew\":\"035\",\"dateStart\":\"27/09/2018\"},{\"prefixOld\":\"0166\",\"prefixNew\":\"036\",\"dateStart\":\"25/09/2018\"},{\"prefixOld\":\"0167\",\"prefixNew\":\"037\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"0168\",\"prefixNew\":\"038\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"016966\",\"prefixNew\":\"03966\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"0169\",\"prefixNew\":\"039\",\"dateStart\":\"17/09/2018\"},{\"prefixOld\":\"0123\",\"prefixNew\":\"083\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"0124\",\"prefixNew\":\"084\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"0125\",\"prefixNew\":\"085\",\"dateStart\":\"25/09/2018\"},{\"prefixOld\":\"0127\",\"prefixNew\":\"081\",\"dateStart\":\"18/09/2018\"},{\"prefixOld\":\"0129\",\"prefixNew\":\"082\",\"dateStart\":\"21/09/2018\"},{\"prefixOld\":\"01864\",\"prefixNew\":\"0564\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"01862\",\"prefixNew\":\"0562\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"01863\",\"prefixNew\":\"0563\",\"dateStart\":\"17/09/2018\"},{\"prefixOld\":\"01865\",\"prefixNew\":\"0565\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01866\",\"prefixNew\":\"0566\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01867\",\"prefixNew\":\"0567\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01868\",\"prefixNew\":\"0568\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01869\",\"prefixNew\":\"0569\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01882\",\"prefixNew\":\"0582\",\"dateStart\":\"23/09/2018\"},{\"prefixOld\":\"01883\",\"prefixNew\":\"0583\",\"dateStart\":\"21/09/2018\"},{\"prefixOld\":\"01889\",\"prefixNew\":\"0589\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01888\",\"prefixNew\":\"0588\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01887\",\"prefixNew\":\"0587\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01886\",\"prefixNew\":\"0586\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01885\",\"prefixNew\":\"0585\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01884\",\"prefixNew\":\"0584\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01992\",\"prefixNew\":\"0592\",\"dateStart\":\"15/09/2018\"},{\"prefixOld\":\"01993\",\"prefixNew\":\"0593\",\"dateStart\":\"17/09/2018\"},{\"prefixOld\":\"01998\",\"prefixNew\":\"0598\",\"dateStart\":\"19/09/2018\"},{\"prefixOld\":\"01999\",\"prefixNew\":\"0599\",\"dateStart\":\"21/09/2018\"}]";

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type ArrayList<ConvertModel> at
            // runtime. Gson needs it to build ConvertModel elements rather than generic maps.
            Type listType = new TypeToken<ArrayList<ConvertModel>>() {
            }.getType();
            lstReuslt = gson.fromJson(jsonResult, listType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lstReuslt;
    }
}
