/*
 * Shows image folders as a sticky-header grid, with one section per folder and one cell per image,
 * and keeps image and folder selection in step with shared screen state. Selection lives in flags
 * on the model objects, so each click listener changes the list and then updates views directly or
 * calls notifyAllSectionsDataSetChanged to rebind them. Both click paths also write static fields
 * on frag_thuvien and MainActivity: the selected-image count, the check-all checkbox, the send
 * bar's visibility and the send button's label.
 */
package com.galvator.transferdata.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.model.ImageModel;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.fragments.frag_thuvien;

import java.util.ArrayList;

public class StickGravityAdapter extends StickyHeaderGridAdapter {

    Context context;
    /**
     * Folder list held by reference, so selection changes land on the caller's objects; the bind
     * methods read checkbox and overlay state from its folder and image flags.
     */
    private ArrayList<ImageFolderModel> lstImageFolder;

    public StickGravityAdapter(Context context, ArrayList<ImageFolderModel> lstImageFolder) {
        this.context = context;
        this.lstImageFolder = lstImageFolder;
    }


    @Override
    public int getSectionCount() {
        return lstImageFolder.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        // Item count is the folder's image list size, so an empty folder yields a header with no
        // cells.
        return lstImageFolder.get(section).getAl_imagepath().size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.header_gravity, parent, false);
        return new MyHeaderViewHolder(view);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_item, parent, false);
        return new MyItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, final int section) {
        final MyHeaderViewHolder holder = (MyHeaderViewHolder) viewHolder;
        holder.labelView.setText(lstImageFolder.get(section).getStr_folder());
        // Holders are recycled, so the checkbox is cleared first and ticked only when this
        // folder's flag is set.
        holder.checkBox.setChecked(false);
        if (lstImageFolder.get(section).getSelected()) {
            holder.checkBox.setChecked(true);
        }
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the folder flag and copies the new value to every image in the folder, so
                // ticking a header selects all of its images and unticking clears them.
                lstImageFolder.get(section).setSelected(!lstImageFolder.get(section).getSelected());
                for (int i = 0; i < lstImageFolder.get(section).getAl_imagepath().size(); i++) {
                    lstImageFolder.get(section).getAl_imagepath().get(i).setSelected(lstImageFolder.get(section).getSelected());
                }
                // The count is rebuilt over all folders rather than adjusted; e.g. with folders of
                // 3 and 2 images and one image of the second already selected, ticking the first
                // header gives 3 + 1 = 4.
                int count_temp = 0;
                for (int i = 0; i < lstImageFolder.size(); i++) {
                    ImageFolderModel folder = lstImageFolder.get(i);
                    for (int j = 0; j < folder.getAl_imagepath().size(); j++) {
                        if (folder.getAl_imagepath().get(j).getSelected()) {
                            count_temp++;
                        }
                    }
                }
                frag_thuvien.count = count_temp;
                // CheckBox toggles itself before the click listener runs, so isChecked is the
                // state after this click. Ticking shows the send bar and ticks check-all only when
                // every folder flag is set; unticking clears check-all and hides the bar only when
                // no image anywhere stays selected.
                if (holder.checkBox.isChecked()) {
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    if (checkAllSelect(lstImageFolder)) {
                        frag_thuvien.checkAll_gallery.setChecked(true);
                    } else {
                        frag_thuvien.checkAll_gallery.setChecked(false);
                    }
                } else {
                    frag_thuvien.checkAll_gallery.setChecked(false);
                    if (checkAllNotSelect(lstImageFolder)) {
                        MainActivity.linearSend.setVisibility(View.GONE);
                    }
                }
                // Full rebind so this section's image overlays follow the new folder flag.
                notifyAllSectionsDataSetChanged();
                MainActivity.acceptSend.setText("GỬI(" + frag_thuvien.count + ")");
            }
        });
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, final int section, final int position) {
        final MyItemViewHolder holder = (MyItemViewHolder) viewHolder;
        final ImageModel image = lstImageFolder.get(section).getAl_imagepath().get(position);

        // Loads the image from its local file path, resized to 100x100 and center-cropped, into
        // the cell.
        Glide.with(context).load("file://" + image.getPath()).override(100, 100).centerCrop().into(holder.Image);

        holder.rela.setVisibility(View.GONE);
        // The overlay is shown only for selected images; visibility is set every bind because
        // holders are reused.
        if (image.getSelected()) {
            holder.rela.setVisibility(View.VISIBLE);
        } else {
            holder.rela.setVisibility(View.GONE);
        }

        holder.Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles this image's flag; unlike the header path, the shared count is adjusted
                // by one here instead of recomputed.
                lstImageFolder.get(section).getAl_imagepath().get(position).setSelected(!lstImageFolder.get(section).getAl_imagepath().get(position).getSelected());

                if (lstImageFolder.get(section).getAl_imagepath().get(position).getSelected()) {
                    frag_thuvien.count++;
                    holder.rela.setVisibility(View.VISIBLE);
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    // When the last unselected image of the folder is picked, the folder flag is
                    // set and check-all ticks if every folder is now selected; the full refresh
                    // then rebinds the header checkbox.
                    if (checkFolder(lstImageFolder.get(section).getAl_imagepath())) {
                        lstImageFolder.get(section).setSelected(true);
                        if (checkAllSelect(lstImageFolder)) {
                            frag_thuvien.checkAll_gallery.setChecked(true);
                        }

                        notifyAllSectionsDataSetChanged();

                    }
                } else {
                    // Deselecting clears check-all unconditionally, hides the send bar only when
                    // nothing at all stays selected, and clears the folder flag so the header
                    // unticks on refresh; e.g. unticking one image of a fully ticked folder of 3
                    // leaves 2 selected and the header unticked.
                    frag_thuvien.count--;
                    holder.rela.setVisibility(View.GONE);
                    frag_thuvien.checkAll_gallery.setChecked(false);
                    if (checkAllNotSelect(lstImageFolder)) {
                        MainActivity.linearSend.setVisibility(View.GONE);
                    }
                    if (lstImageFolder.get(section).getSelected()) {
                        lstImageFolder.get(section).setSelected(false);
                        notifyAllSectionsDataSetChanged();
                    }

                }
                MainActivity.acceptSend.setText("GỬI(" + frag_thuvien.count + ")");

            }
        });

    }

    /**
     * Returns true when every image in the list is selected; an empty list returns true.
     */
    public boolean checkFolder(ArrayList<ImageModel> imageModels) {
        for (int i = 0; i < imageModels.size(); i++) {
            if (!imageModels.get(i).getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks folder flags rather than images; returns true when every folder is flagged, including
     * for an empty list.
     */
    public boolean checkAllSelect(ArrayList<ImageFolderModel> imageFolderModels) {
        for (int i = 0; i < imageFolderModels.size(); i++) {
            if (!imageFolderModels.get(i).getSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans every image of every folder and returns false at the first selected one; an empty list
     * or empty folders return true.
     */
    public boolean checkAllNotSelect(ArrayList<ImageFolderModel> imageFolderModels) {
        for (int i = 0; i < imageFolderModels.size(); i++) {
            for (int j = 0; j < imageFolderModels.get(i).getAl_imagepath().size(); j++) {
                if (imageFolderModels.get(i).getAl_imagepath().get(j).getSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static class MyHeaderViewHolder extends HeaderViewHolder {
        TextView labelView;
        CheckBox checkBox;

        MyHeaderViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.label);
            checkBox = (CheckBox) itemView.findViewById(R.id.check);
        }
    }

    /**
     * Holder for one grid cell: the thumbnail and the rlGallerySelect overlay shown over selected
     * images.
     */
    public static class MyItemViewHolder extends ItemViewHolder {

        ImageView Image;
        RelativeLayout rela;


        MyItemViewHolder(View itemView) {
            super(itemView);

            Image = (ImageView) itemView.findViewById(R.id.imageStick);
            rela = (RelativeLayout) itemView.findViewById(R.id.rlGallerySelect);

        }
    }
}
