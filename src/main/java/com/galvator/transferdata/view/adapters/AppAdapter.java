/*
 * Renders each installed app as a row showing its label, icon, APK file size and a selection
 * marker. The list passed to the constructor is kept, and getCount, getItem and getView read it
 * directly, so changes to that list show after the list view refreshes. Rows are reused through
 * the Holder stored in each view's tag. Each bind rewrites every per-row field, so a recycled row
 * keeps nothing from the app it showed before.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.AppModel;
import com.galvator.transferdata.utilitys.CommonsFunc;

import java.io.File;
import java.util.List;

public class AppAdapter extends ArrayAdapter<AppModel> {

    private List<AppModel> listApp;
    private Context context;
    /**
     * Taken once from the context and reused for every label and icon lookup in getView.
     */
    private PackageManager packageManager;

    public AppAdapter(Context context, int resource, List<AppModel> objects) {
        super(context, resource, objects);
        this.context = context;
        listApp = objects;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return listApp.size();
    }

    @Override
    public AppModel getItem(int i) {
        return listApp.get(i);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder mHolder = new Holder();
        View v = view;
        // A null view means there is no row to recycle, so item_app is inflated and its four child
        // views are cached in the holder tag; otherwise the holder in the tag is reused.
        if (view == null) {
            LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mLayoutInflater.inflate(R.layout.item_app, null);
            mHolder.tvAppName = (TextView) v.findViewById(R.id.nameApp);
            mHolder.tvAppSize = (TextView) v.findViewById(R.id.size);
            mHolder.ivAppAvata = (ImageView) v.findViewById(R.id.imgApp);
            mHolder.ivAppSelect = (ImageView) v.findViewById(R.id.rlAppSelect);
            v.setTag(mHolder);
        } else {
            mHolder = (Holder) v.getTag();
        }

        AppModel appModel = listApp.get(i);
        mHolder.tvAppName.setText(appModel.getAppInfo().loadLabel(packageManager));

        // The icon from the package manager is resized through CommonsFunc and given to Glide as
        // the placeholder of the avatar view, with a 100x100 override and fit-center scaling.
        Drawable drawable = CommonsFunc.resize(context, appModel.getAppInfo().loadIcon(packageManager));

        Glide.with(context).load("").placeholder(drawable).override(100, 100).fitCenter().into(mHolder.ivAppAvata);

        /**
         * lấy kích thước file apk
         */
        double length = (double) new File(appModel.getAppInfo().sourceDir).length() / 1024 / 1024;
        // The byte length is divided by 1024 twice to give megabytes, e.g. 5,242,880 bytes gives
        // 5.00. File.length() returns 0 for a missing file, so such a row shows 0.00. The value
        // goes into cap_size_app with two decimals.
        mHolder.tvAppSize.setText(String.format(context.getString(R.string.cap_size_app), String.format("%.2f", length)));

        // Hidden first so a recycled row that showed a selected app does not keep the marker; it
        // is shown again only when this model is selected.
        mHolder.ivAppSelect.setVisibility(View.INVISIBLE);
        if (appModel.getSelected()) {
            mHolder.ivAppSelect.setVisibility(View.VISIBLE);
        }
        return v;
    }

    public class Holder {
        private TextView tvAppName;
        private TextView tvAppSize;
        private ImageView ivAppAvata;
        private ImageView ivAppSelect;
    }
}
