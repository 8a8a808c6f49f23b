/*
 * Lists music or video files as rows with a title, a size text, an icon and a checkbox that
 * reflects each model's selected flag. The type string given to the constructor stays fixed for
 * the adapter's lifetime, so every row takes the same branch and recycled rows never mix icons.
 * getView inflates row_item_music only when no view is offered for reuse, and keeps a
 * ViewMusicHelper in the tag that finds each child view lazily. The list passed in is kept and
 * read directly by getCount, getItem and getView.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.MusicVideoModel;

import java.util.ArrayList;

/**
 * MusicVideoAdapter
 */
public class MusicVideoAdapter extends ArrayAdapter<MusicVideoModel> {

    private Context context;
    private ArrayList<MusicVideoModel> lstData;
    /**
     * Must be non-null, since getView calls equals on it; only the exact value "video" changes the
     * icon.
     */
    private String type;

    public MusicVideoAdapter(Context context, ArrayList<MusicVideoModel> lstData, String type) {
        super(context, R.layout.row_item_music, lstData);
        this.context = context;
        this.lstData = lstData;
        this.type = type;
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public MusicVideoModel getItem(int position) {
        return lstData.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_item_music, parent, false);
            ViewMusicHelper vmh = new ViewMusicHelper(convertView);
            convertView.setTag(vmh);
        }
        ViewMusicHelper vmh = (ViewMusicHelper) convertView.getTag();
        TextView tvMusicTitle = vmh.getTvMusicTitle();
        TextView tvMusicArtist = vmh.getTvMusicArtist();
        ImageView ivMusicAvata = vmh.getIvMusicAvata();
        CheckBox cbxMusicSelect = vmh.getCbxMusicSelect();

        MusicVideoModel data = lstData.get(position);
        // For video the icon is replaced with ic_video; for any other type the icon is left as the
        // layout inflated it.
        if (type.equals("video")) {
            // video thi hien chi hien thi boi anh la video
            ivMusicAvata.setImageResource(R.drawable.ic_video);
        }
        tvMusicTitle.setText(data.getTitle());
        // The text view named for the artist shows the value of getSize().
        tvMusicArtist.setText(data.getSize());
        cbxMusicSelect.setChecked(data.getSelected());

        // Clears any listener left on the reused checkbox; the adapter attaches none itself, so
        // the checked state here is what setChecked wrote from the model.
        cbxMusicSelect.setOnCheckedChangeListener(null);
        return convertView;
    }

    /**
     * Holds one row view and caches its four children, each looked up by findViewById on the first
     * call to its getter and reused afterwards.
     */
    public class ViewMusicHelper {
        private View v;
        private TextView tvMusicTitle;
        private TextView tvMusicArtist;
        private ImageView ivMusicAvata;
        private CheckBox cbxMusicSelect;

        public ViewMusicHelper(View v) {
            this.v = v;
        }

        public TextView getTvMusicTitle() {
            if (tvMusicTitle == null) {
                tvMusicTitle = v.findViewById(R.id.tvMusicTitle);
            }
            return tvMusicTitle;
        }

        public TextView getTvMusicArtist() {
            if (tvMusicArtist == null) {
                tvMusicArtist = v.findViewById(R.id.tvMusicArtist);
            }
            return tvMusicArtist;
        }

        public ImageView getIvMusicAvata() {
            if (ivMusicAvata == null) {
                ivMusicAvata = v.findViewById(R.id.ivMusicAvata);
            }
            return ivMusicAvata;
        }

        public CheckBox getCbxMusicSelect() {
            if (cbxMusicSelect == null) {
                cbxMusicSelect = v.findViewById(R.id.cbxMusicSelect);
            }
            return cbxMusicSelect;
        }
    }
}
