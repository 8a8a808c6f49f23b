/*
 * Lists contacts for phone number conversion, showing name, old number and new number. Contacts
 * that are not yet ready also get a tinted background and a warning built from the model's date.
 * The contact list is kept in a field and read by getItem, getCount and getView; the superclass is
 * built without it, so these overrides are what give the list its rows. Rows are recycled with a
 * ViewHelperConvert stored in the tag, which looks up each child view once. Every bind writes all
 * five child views, so nothing carries over between contacts on a reused row.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ContactModel;
import com.galvator.transferdata.view.activity.ConvertNumberActivity;

import java.util.ArrayList;

/**
 * ConvertPhoneAdapter
 */
public class ConvertPhoneAdapter extends ArrayAdapter<ContactModel> {

    /**
     * The tag string is taken from ConvertNumberActivity's simple class name, not from this
     * adapter's.
     */
    public static final String TAG = ConvertNumberActivity.class.getSimpleName();
    private Context context;
    private ArrayList<ContactModel> lstContact;

    public ConvertPhoneAdapter(Context context, ArrayList<ContactModel> lstContact) {
        // Only the layout id reaches ArrayAdapter, so its internal list stays empty; without the
        // getItem and getCount overrides the adapter would report no rows.
        super(context, R.layout.item_convert_number);
        this.context = context;
        this.lstContact = lstContact;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_convert_number, null, false);
            ViewHelperConvert vh = new ViewHelperConvert(convertView);
            convertView.setTag(vh);
        }

        // The position comes from the list view, bounded by getCount, which sizes this same list.
        ContactModel item = lstContact.get(position);
        ViewHelperConvert vh = (ViewHelperConvert) convertView.getTag();

        TextView tvConvertName = vh.getTvConvertName();
        TextView tvConvertPhoneOld = vh.getTvConvertPhoneOld();
        TextView tvConvertPhoneNew = vh.getTvConvertPhoneNew();
        LinearLayout llConvertBackground = vh.getLlConvertBackground();
        TextView tvConvertWarning = vh.getTvConvertWarning();

        tvConvertName.setText(item.getContactName());
        tvConvertPhoneOld.setText(item.getContactPhone());
        tvConvertPhoneNew.setText(item.getContactPhoneNew());

        // Both branches set the background and the warning. Ready rows get the drawer background
        // and an empty warning, so a reused row loses a warning left over from a pending contact.
        // Other rows get the convert background and a fixed prefix followed by
        // getDateReadyConver().
        if (item.isReadyConvert()) {
            llConvertBackground.setBackgroundColor(context.getResources().getColor(R.color.background_drawer_relative));
            tvConvertWarning.setText("");
        } else {
            llConvertBackground.setBackgroundColor(context.getResources().getColor(R.color.convert_backgound_item));
            // tao warning cho chuyen so
            tvConvertWarning.setText("Chuyển sau " + item.getDateReadyConver());
        }

        return convertView;
    }

    /**
     * Reads the adapter's own list rather than ArrayAdapter's, matching getCount so that positions
     * index lstContact.
     */
    @Override
    public ContactModel getItem(int position) {
        return lstContact.get(position);
    }

    @Override
    public int getCount() {
        return lstContact.size();
    }

    /**
     * Holds the row view and caches its five children; each getter searches the view with
     * findViewById only while its field is still null.
     */
    public class ViewHelperConvert {
        private View view;
        private TextView tvConvertName;
        private TextView tvConvertPhoneOld;
        private TextView tvConvertPhoneNew;
        private LinearLayout llConvertBackground;
        private TextView tvConvertWarning;

        public ViewHelperConvert(View view) {
            this.view = view;
        }

        public TextView getTvConvertName() {
            if (tvConvertName == null) {
                tvConvertName = view.findViewById(R.id.tv_convert_name);
            }
            return tvConvertName;
        }

        public TextView getTvConvertPhoneOld() {
            if (tvConvertPhoneOld == null) {
                tvConvertPhoneOld = view.findViewById(R.id.tv_convert_phone_old);
            }
            return tvConvertPhoneOld;
        }

        public TextView getTvConvertPhoneNew() {
            if (tvConvertPhoneNew == null) {
                tvConvertPhoneNew = view.findViewById(R.id.tv_convert_phone_new);
            }
            return tvConvertPhoneNew;
        }

        public LinearLayout getLlConvertBackground() {
            if (llConvertBackground == null) {
                llConvertBackground = view.findViewById(R.id.ll_convert_background);
            }
            return llConvertBackground;
        }

        public TextView getTvConvertWarning() {
            if (tvConvertWarning == null) {
                tvConvertWarning = view.findViewById(R.id.tv_convert_warning);
            }
            return tvConvertWarning;
        }
    }
}
