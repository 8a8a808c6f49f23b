/*
 * Shows, in a dialog, the contacts from MainActivity.lstContact whose getBeSame() value is above
 * one, lets the user pick some, and deletes the picked ones from the phone's contacts. The listed
 * ContactModel objects are the same instances held by MainActivity.lstContact, so selection flags
 * set here are also seen by the main screen. count tracks how many rows are selected and drives
 * the delete button label. Deletion runs on a worker thread and then trims listContact on the UI
 * thread. Closing the dialog asks the main activity to refresh its contact screen when selections
 * were touched.
 */
package com.galvator.transferdata.view.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.ContactAdapter;

import java.util.ArrayList;

public class MyDialog extends DialogFragment {
    CheckBox checkAll;
    /**
     * Number of selected rows in listContact, kept in step by the select-all and row handlers; the
     * delete button shows it as XÓA(n), or just XÓA at zero.
     */
    int count = 0;
    /**
     * True once this dialog has cleared a selection that the main screen made.
     */
    boolean clearedMainSelection = false;
    ListView listView;
    /**
     * Dialog-local list of duplicate contacts; it holds references to MainActivity.lstContact
     * entries, not copies.
     */
    ArrayList<ContactModel> listContact = new ArrayList<>();
    ContactAdapter contactAdapter;
    Button btn_huybo, btn_xoa;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment, null);
        builder.setView(view);
        checkAll = (CheckBox) view.findViewById(R.id.cboxSelectAllContact);
        listView = (ListView) view.findViewById(R.id.lvContact);
        btn_xoa = (Button) view.findViewById(R.id.btn_xoa);
        btn_huybo = (Button) view.findViewById(R.id.btn_huybo);

        // Starts at zero because the loop below unselects every listed contact.
        count = 0;

        // only contacts that have duplicates are listed
        for (int i = 0; i < MainActivity.lstContact.size(); i++) {
            if (MainActivity.lstContact.get(i).getBeSame() > 1) {
                ContactModel contact = MainActivity.lstContact.get(i);
                if (contact.getSelected())
                    clearedMainSelection = true;
                // Clearing the flag on a shared object also unselects it on the main screen, which
                // is why clearedMainSelection is recorded just before.
                contact.setSelected(false);
                listContact.add(contact);
            }
        }

        contactAdapter = new ContactAdapter(getContext(), listContact);
        listView.setAdapter(contactAdapter);
        // Select-all sets every row to the checkbox state and sets count to the full size or to
        // zero; for example, with 4 rows, checking gives XÓA(4) and unchecking gives XÓA.
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAll.isChecked()) {
                    count = listContact.size();
                    btn_xoa.setText("XÓA(" + count + ")");
                } else {
                    count = 0;
                    btn_xoa.setText("XÓA");
                }
                for (int i = 0; i < listContact.size(); i++) {
                    listContact.get(i).setSelected(checkAll.isChecked());
                }

                contactAdapter.notifyDataSetChanged();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggles the tapped row, then moves count by one. Unselecting any row unchecks
                // select-all, while selecting one checks it only when
                // CommonsFunc.checkAllContactSelected returns true for listContact. For example,
                // with 3 rows and 2 selected, tapping the third gives count 3 and XÓA(3).
                listContact.get(i).setSelected(!listContact.get(i).getSelected());
                if (!listContact.get(i).getSelected()) {
                    count--;
                    checkAll.setChecked(false);
                } else {
                    count++;
                    if (CommonsFunc.checkAllContactSelected(listContact)) {
                        checkAll.setChecked(true);
                    }
                }

                if (count == 0) {
                    btn_xoa.setText("XÓA");
                } else {
                    btn_xoa.setText("XÓA(" + count + ")");
                }


                // Updates the tapped row's own checkbox directly instead of redrawing the whole
                // list.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxCheckContact);
                checkBox.setChecked(listContact.get(i).getSelected());
            }
        });

        btn_xoa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog is offered only when at least one row is selected; otherwise
                // an informational dialog is shown and nothing is deleted.
                if (count > 0) {

                    new AlertDialog.Builder(getContext())
                            .setTitle("Xác nhận")
                            .setMessage("Bạn có muốn xóa các số đã chọn ?")
                            .setPositiveButton("Xóa", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    //delete list contact selected = true
                                    deleteSelectedContacts();
                                    // deleteSelectedContacts() only starts the background work, so these resets run
                                    // before the deletion has finished.
                                    count = 0;
                                    // setChecked does not invoke the select-all click listener, so
                                    // this line leaves the items' flags as they are.
                                    checkAll.setChecked(false);


                                }
                            })
                            .setNegativeButton("Không", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                } else {

                    new AlertDialog.Builder(getContext())
                            .setTitle("Xác nhận")
                            .setMessage("Bạn không chọn số nào để xóa !")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

            }
        });


        btn_huybo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing tears down the view, which runs the refresh check in onDestroyView.
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Deletes each selected contact on a worker thread while a non-cancelable progress dialog is
     * shown. The row is addressed by appending the contact ID to the Phone content URI. Deleted
     * contacts are then removed from listContact on the UI thread, which the adapter shows.
     */
    private void deleteSelectedContacts() {
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setTitle("Xóa số trùng");
        pd.setCancelable(false);
        pd.setMessage("Đang xóa...");
        pd.show();
        // The worker thread works on its own copy; the adapter's list changes on the UI thread.
        final ArrayList<ContactModel> remaining = new ArrayList<>(listContact);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < remaining.size(); i++) {
                    if (remaining.get(i).getSelected()) {
                        Uri personUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                remaining.get(i).getContactID());
                        getContext().getContentResolver().delete(personUri, null, null);
                        // Removing at i shifts the next element into slot i, so i is stepped back
                        // to test it. For example, with selected items at 1 and 2, after removing
                        // 1 the former item 2 sits at 1 and is checked next.
                        remaining.remove(i);
                        i--;
                    }
                }
                pd.dismiss();
                // Views, the adapter's list and the toast must be touched on the UI thread, so the
                // results are applied there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Refresh adapter
                        MainActivity.callFragmetnContactRefresh(getActivity());
                        // The label drops its count because the confirm handler has already set
                        // count to zero.
                        btn_xoa.setText("XÓA");
                        Toast.makeText(getContext(), "Xóa thành công!", Toast.LENGTH_SHORT).show();
                        // Keeps only entries equal to something still in remaining; because
                        // remaining holds the same references, deleted contacts drop out and
                        // unselected ones stay.
                        listContact.retainAll(remaining);
                        contactAdapter.notifyDataSetChanged();


                    }
                });
            }
        }).start();
    }


    @Override
    public void onDestroyView() {
        // A non-zero count means selections made here are still set on objects shared with
        // MainActivity.lstContact, and a cleared main-screen selection leaves that screen's count
        // behind; either way the contact screen is refreshed on close.
        if (count > 0 || clearedMainSelection) {
            MainActivity.callFragmetnContactRefresh(getActivity());
        }
        super.onDestroyView();
    }
}
