/*
 * Shows contacts as rows with name, phone and a checkbox that mirrors each model's selected flag,
 * and marks contacts whose duplicate count is above one. getView inflates row_item_contact only
 * when no view is offered for reuse, and attaches a ViewContactHelper that finds each child view
 * on first request and caches it. The adapter keeps the list given to the constructor and getCount
 * reads its size, so that same list object is what the list view shows.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ContactModel;

import java.util.ArrayList;

/**
 * ContactAdapter
 */
public class ContactAdapter extends ArrayAdapter<ContactModel> {

    private ArrayList<ContactModel> lstData;
    private Context context;

    public ContactAdapter(Context context, ArrayList<ContactModel> objects) {
        super(context, R.layout.row_item_contact, objects);
        this.context = context;
        lstData = objects;
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ContactModel contact = lstData.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_item_contact, parent, false);
            ViewContactHelper vh = new ViewContactHelper(convertView);
            convertView.setTag(vh);
        }

        // Whether the view was just inflated or recycled, its tag holds the helper created when it
        // was inflated.
        ViewContactHelper vh = (ViewContactHelper) convertView.getTag();
        TextView tvContactPhone = vh.getTvContactPhone();

        TextView tvContactName = vh.getTvContactName();
        CheckBox cbxCheckContact = vh.getCbxCheckContact();
        tvContactName.setText(contact.getContactName());
        tvContactPhone.setText(contact.getContactPhone());
        cbxCheckContact.setChecked(contact.getSelected());

        // Reset to black before the duplicate check so a recycled row that showed a duplicate does
        // not stay red. With getBeSame() of 2 or more the name turns red and gets a fixed suffix;
        // 0 or 1 leaves the plain name.
        tvContactName.setTextColor(Color.BLACK);
        if (contact.getBeSame() > 1) {
            tvContactName.setTextColor(Color.RED);
            tvContactName.setText(contact.getContactName() + " (Số trùng)");
        }
        // Removes any checked-change listener still attached to the reused checkbox; the adapter
        // attaches none itself, so the check state here comes from setChecked above.
        cbxCheckContact.setOnCheckedChangeListener(null);
        return convertView;
    }

    /**
     * Caches the row's child views lazily: each getter calls findViewById on its first call and
     * returns the stored view afterwards. One instance belongs to one inflated row for as long as
     * that row exists.
     */
    public class ViewContactHelper {
        private View v;
        private TextView tvContactPhone;
        private TextView tvContactName;
        private CheckBox cbxCheckContact;

        public ViewContactHelper(View v) {
            this.v = v;
        }

        public TextView getTvContactPhone() {
            if (tvContactPhone == null) {
                tvContactPhone = v.findViewById(R.id.tvContactPhone);
            }
            return tvContactPhone;
        }

        public TextView getTvContactName() {
            if (tvContactName == null) {
                tvContactName = v.findViewById(R.id.tvContactName);
            }
            return tvContactName;
        }

        public CheckBox getCbxCheckContact() {
            if (cbxCheckContact == null) {
                cbxCheckContact = v.findViewById(R.id.cbxCheckContact);
            }
            return cbxCheckContact;
        }
    }
}
