/*
 * Shows the shared MainActivity.lstContact in a list where the user selects contacts to send. The
 * static count, the activity's send button label and its send bar are kept in step with the
 * selection flags on the list items. Fields are static so the static resetFresh can reach the
 * current checkbox, adapter and counter label without an instance. Pull-to-refresh reloads the
 * contacts off the UI thread with AsyncLoadContact, and resetFresh writes the result back into the
 * same list, so the adapter built in onCreateView keeps working.
 */
package com.galvator.transferdata.view.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.VCardHelper;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.ContactAdapter;

import java.util.ArrayList;

public class frag_danhba extends Fragment {
    private InterfaceSend interfaceSend;
    private ListView lvContact;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View viewGlobal;
    public static CheckBox checkAll_danhba;
    public static ContactAdapter contactAdapter;
    public static TextView tv_count_number_contact;
    /**
     * Number of contacts currently selected on this screen; it returns to zero whenever the list
     * is reloaded or select-all is cleared.
     */
    public static int count = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        interfaceSend = (InterfaceSend) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewGlobal = inflater.inflate(R.layout.fragment_danhba, container, false);

        lvContact = (ListView) viewGlobal.findViewById(R.id.lvContact);
        checkAll_danhba = (CheckBox) viewGlobal.findViewById(R.id.cboxSelectAllContact);
        tv_count_number_contact = (TextView) viewGlobal.findViewById(R.id.tv_count_number_contact);
        swipeRefreshLayout = (SwipeRefreshLayout) viewGlobal.findViewById(R.id.swiperefreshlayout);
        interfaceSend.SendFile(getContext(), MainActivity.cancelSend, MainActivity.acceptSend);
        // The adapter wraps the shared list itself, so in-place changes to MainActivity.lstContact
        // show up after notifyDataSetChanged.
        contactAdapter = new ContactAdapter(getContext(), MainActivity.lstContact);
        lvContact.setAdapter(contactAdapter);
        lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The send bar is shown on every tap and is hidden again below only when
                // CommonsFunc.checkAllContactNotBeSelected returns true after the toggle.
                MainActivity.linearSend.setVisibility(View.VISIBLE);
                MainActivity.lstContact.get(i).setSelected(!MainActivity.lstContact.get(i).getSelected());
                if (!MainActivity.lstContact.get(i).getSelected()) {
                    count--;
                    checkAll_danhba.setChecked(false);
                    if (CommonsFunc.checkAllContactNotBeSelected(MainActivity.lstContact)) {
                        MainActivity.linearSend.setVisibility(View.GONE);
                    }
                } else {
                    count++;
                    if (CommonsFunc.checkAllContactSelected(MainActivity.lstContact)) {
                        checkAll_danhba.setChecked(true);
                    }
                }
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbxCheckContact);
                checkBox.setChecked(MainActivity.lstContact.get(i).getSelected());
                // For example, selecting two contacts and then unselecting one leaves count at 1
                // and the label at GỬI(1).
                MainActivity.acceptSend.setText("GỬI(" + count + ")");
            }
        });

        checkAll_danhba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAll_danhba.isChecked()) {
                    // Select-all counts every contact in the list, whether or not it was already
                    // selected, and the loop below brings each flag in line with that.
                    count = MainActivity.lstContact.size();
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    for (ContactModel contact : MainActivity.lstContact)
                        contact.setSelected(true);
                } else {
                    count = 0;
                    MainActivity.linearSend.setVisibility(View.GONE);
                    for (ContactModel contact : MainActivity.lstContact)
                        contact.setSelected(false);
                }
                contactAdapter.notifyDataSetChanged();
                MainActivity.acceptSend.setText("GỬI(" + count + ")");
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetFresh();

            }
        });

        // Shows the list size, for example 120 danh bạ for 120 contacts.
        tv_count_number_contact.setText(MainActivity.lstContact.size() + " danh bạ");
        return viewGlobal;
    }

    public void resetFresh() {
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
        // so the thread pool lets the reload run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AsyncLoadContact(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncLoadContact(getContext()).execute();
        }
    }

    /**
     * Replaces the shared contact list in place with clear and addAll, so adapters holding that
     * same list instance stay valid; its new items are unselected, so count starts over. A null
     * argument keeps the current data but still unchecks select-all and refreshes the view.
     */
    public static void resetFresh(ArrayList<ContactModel> contactModels) {
        // The null checks cover calls made before onCreateView has assigned the static checkbox
        // and adapter.
        if (checkAll_danhba != null)
            checkAll_danhba.setChecked(false);
        if (contactModels != null) {
            MainActivity.lstContact.clear();
            MainActivity.lstContact.addAll(contactModels);
            count = 0;
        }
        if (contactAdapter != null)
            contactAdapter.notifyDataSetChanged();
        tv_count_number_contact.setText(MainActivity.lstContact.size() + " danh bạ");
    }

    class AsyncLoadContact extends AsyncTask<Void, Void, ArrayList<ContactModel>> {
        private Context context;
        private VCardHelper vCardHelper;
        private ProgressDialog dialog;
        public AsyncLoadContact(Context context) {
            this.context = context;
            vCardHelper = new VCardHelper(context);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks input while the contacts load.
            dialog = new ProgressDialog(context);
            dialog.setTitle("Danh bạ");
            dialog.setMessage("Danh bạ của bạn quá nhiều. Đang lấy danh bạ...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected ArrayList<ContactModel> doInBackground(Void... params) {
            // Runs on a background thread, and the result is handed to onPostExecute on the UI
            // thread.
            return VCardHelper.getAllContacts(context);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactModel> contactModels) {
            super.onPostExecute(contactModels);
            // Dismissing only while the dialog is showing avoids acting on one that is already
            // gone.
            if (dialog.isShowing())
                dialog.dismiss();
            count = 0;
            checkAll_danhba.setChecked(false);
            // The label drops its count because every reloaded contact starts unselected.
            MainActivity.acceptSend.setText("GỬI");
            resetFresh(contactModels);
            // Stops the pull-to-refresh spinner that the swipe started.
            swipeRefreshLayout.setRefreshing(false);

        }
    }

}
