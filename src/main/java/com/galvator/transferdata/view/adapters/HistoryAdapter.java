/*
 * Displays transfer history entries; each row shows a name and icon that depend on the entry's
 * kind, plus its size, type, time and error size. Gallery entries get a Glide thumbnail of the
 * file. App entries are read as APK archives through getAppInfo and become tappable to install
 * after a confirmation dialog. Music and audio entries get fixed labels and icons. Rows are
 * recycled through a private ViewHolder in the tag, and the click listener and image load are
 * reset before each bind.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.HistoriesModel;
import com.galvator.transferdata.utilitys.CommonsFunc;

import java.io.File;
import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoriesModel> {
    /**
     * The same list is passed to ArrayAdapter, so the superclass count and this field index the
     * same entries.
     */
    ArrayList<HistoriesModel> mList;
    Context mContext;

    public HistoryAdapter(Context context, ArrayList<HistoriesModel> list) {
        super(context, R.layout.row_item_app, list);
        mList = list;
        mContext = context;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        View v = view;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final HistoriesModel historie = mList.get(pos);
        ViewHolder viewHolder;
        // With no recycled view, row_item_app is inflated against the parent without being
        // attached, and all seven child views are cached in a new holder.
        if (v == null) {
            v = inflater.inflate(R.layout.row_item_app, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImageIcon = v.findViewById(R.id.imageIcon);
            viewHolder.mFileName = v.findViewById(R.id.txtApp);
            viewHolder.mSize = v.findViewById(R.id.txt_size);
            viewHolder.mContentGroup = v.findViewById(R.id.rela_content);
            viewHolder.mType = v.findViewById(R.id.txt_type);
            viewHolder.mTime = v.findViewById(R.id.txt_time_send);
            viewHolder.mSizeError = v.findViewById(R.id.txt_size_error);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // A recycled row drops the previous entry's install listener and pending thumbnail load.
        viewHolder.mContentGroup.setOnClickListener(null);
        Glide.clear(viewHolder.mImageIcon);
        // Dispatches on the entry's file string; a value other than these four leaves the name and
        // icon as the view already had them.
        if (historie.getFile().equals("gallery")) {
            getBitmap(getContext(), historie.getPath(), viewHolder.mImageIcon);
            viewHolder.mFileName.setText("File hình ảnh");
        } else if (historie.getFile().equals("app")) {
            getAppInfo(v.getContext(), historie.getPath(), viewHolder.mFileName, viewHolder.mImageIcon);

            // getAppInfo sets the label synchronously, so reading it back here gets either the
            // APK's label or the "Uknown" text written on failure. The listener compares against
            // that exact spelling, so both places must change together.
            final String appName = viewHolder.mFileName.getText().toString();
            viewHolder.mContentGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An unreadable APK only shows a toast. Otherwise a dialog asks before the
                    // file at the entry's path is installed, and the neutral button just closes
                    // it.
                    if (appName.equals("Uknown")) {
                        Toast.makeText(mContext, "Ứng dụng không xác định", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Xác Nhận").setMessage(mContext.getString(R.string.xac_nhan_cai_ung_dung))
                                .setPositiveButton("Có", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        CommonsFunc.installApp(getContext(), historie.getPath());
                                    }
                                }).setNeutralButton("Không", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                    }
                }
            });
        } else if (historie.getFile().equals("music")) {
            viewHolder.mFileName.setText("File nhạc");
            viewHolder.mImageIcon.setImageResource(R.drawable.ic_music);
        } else if (historie.getFile().equals("audio")) {
            viewHolder.mFileName.setText("File audio");
            viewHolder.mImageIcon.setImageResource(R.drawable.ic_video);
        }
        // String concatenation turns the getter's value into text before setText receives it.
        viewHolder.mSize.setText("" + historie.getSize());
        viewHolder.mType.setText(historie.getType());
        viewHolder.mTime.setText(historie.getmTime());
        viewHolder.mSizeError.setText("" + historie.getmSizeError());
        return v;
    }

    private void getBitmap(Context context, String fileuri, ImageView image) {
        Glide.with(context).load("file://" + fileuri).override(100, 100).centerCrop().into(image);
    }

    /**
     * Reads the label and icon from an APK file that need not be installed and writes them into
     * the given views. getPackageArchiveInfo returns null when the file cannot be parsed; the
     * resulting NullPointerException is caught and the views get the "Uknown" label and the
     * unknown icon instead.
     */
    public static void getAppInfo(Context context, String apkPath, TextView tvName, ImageView imageView) {
        File file = new File(apkPath);
        String filePath = file.getPath();

        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

        try {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Pointing sourceDir and publicSourceDir at the archive lets loadLabel and loadIcon
            // read resources from that file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                applicationInfo.sourceDir = filePath;
                applicationInfo.publicSourceDir = filePath;
            }
            String appname = (String) applicationInfo.loadLabel(context.getPackageManager());
            Drawable appicon = applicationInfo.loadIcon(context.getPackageManager());
            tvName.setText(appname);
            imageView.setImageDrawable(appicon);
        } catch (NullPointerException e) {
            tvName.setText("Uknown");
            imageView.setImageResource(R.drawable.unknown);
        }
    }

    /**
     * Caches the row's child views; mContentGroup is the area that receives the install click
     * listener.
     */
    private class ViewHolder {
        ImageView mImageIcon;
        TextView mFileName;
        TextView mSize, mType, mTime;
        RelativeLayout mContentGroup;//layout to show files
        TextView mSizeError;
    }
}
