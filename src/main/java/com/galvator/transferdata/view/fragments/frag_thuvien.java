/*
 * Shows the shared image folders of MainActivity.lstImageFolder as a sticky-header grid in which
 * the user can pick images to send. The view's own flows (the select-all box and pull-to-refresh)
 * change the folder list, the selection flags, the running count and MainActivity's send bar and
 * button label. Because the adapter, checkbox and count are static, the static resetFresh can add
 * a newly arrived image to the list and redraw it. onAttach must run before onCreateView, because
 * onCreateView calls the InterfaceSend taken from the host there.
 */
package com.galvator.transferdata.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.galvator.transferdata.R;
import com.galvator.transferdata.model.ImageFolderModel;
import com.galvator.transferdata.model.ImageModel;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.StickGravityAdapter;

import java.util.ArrayList;

public class frag_thuvien extends Fragment{

    private RecyclerView mRecycler;
    /**
     * Static so resetFresh can reach the live adapter. It stays null until onCreateView has run,
     * which is why resetFresh checks it.
     */
    public static StickGravityAdapter stickGravityAdapter;
    private StickyHeaderGridLayoutManager mLayoutManager;
    /**
     * Also static and set only in onCreateView, so resetFresh null-checks it before unticking it.
     */
    public static CheckBox checkAll_gallery;
    /**
     * Number of images picked through select-all. It is rebuilt from zero on each select-all click
     * and cleared on refresh.
     */
    public static int count = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private InterfaceSend interfaceSend = null;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement InterfaceSend, or this cast throws ClassCastException.
        // onCreateView relies on this field being set first.
        interfaceSend=(InterfaceSend) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thuvien, container, false);
        Log.e("KaiLin","onCreatGallery");
        checkAll_gallery = (CheckBox) view.findViewById(R.id.cboxSelectAllGravity);
        mRecycler = (RecyclerView) view.findViewById(R.id.recycler);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);

        // Passes MainActivity's shared cancel and accept controls to the host every time this view
        // is built.
        interfaceSend.SendFile(getContext(), MainActivity.cancelSend, MainActivity.acceptSend);

        // The column count comes from CommonsFunc.getColums for the current context.
        mLayoutManager = new StickyHeaderGridLayoutManager(CommonsFunc.getColums(getContext()));
        mLayoutManager.setHeaderBottomOverlapMargin(getResources().getDimensionPixelSize(R.dimen.header_shadow_size));
        // A span of 1 for every item keeps each image at exactly one column, so a row holds as
        // many images as there are columns.
        mLayoutManager.setSpanSizeLookup(new StickyHeaderGridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int section, int position) {
                return 1;
            }
        });
        mRecycler.setLayoutManager(mLayoutManager);

        stickGravityAdapter = new StickGravityAdapter(getContext(), MainActivity.lstImageFolder);
        mRecycler.setAdapter(stickGravityAdapter);

        // Select All Image
        checkAll_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is rebuilt from scratch, so it never carries over earlier selections.
                // For example, with folders of 3 and 5 images and the box ticked, it ends at 8 and
                // the button reads "GỬI(8)". Unticked, it stays 0 and reads "GỬI(0)".
                count = 0;
                if(checkAll_gallery.isChecked()){
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                }
                else {
                    MainActivity.linearSend.setVisibility(View.GONE);
                }
                for (int i = 0; i < MainActivity.lstImageFolder.size(); i++) {
                    // Every folder and every image in it takes the checkbox state, so a folder's
                    // flag and its images' flags stay in step.
                    MainActivity.lstImageFolder.get(i).setSelected(checkAll_gallery.isChecked());
                    // A folder's whole image count is added only when the folder is now selected,
                    // so unticking leaves count at zero.
                    if(MainActivity.lstImageFolder.get(i).getSelected()) count += MainActivity.lstImageFolder.get(i).getAl_imagepath().size();
                    for (int j = 0; j < MainActivity.lstImageFolder.get(i).getAl_imagepath().size(); j++) {
                        MainActivity.lstImageFolder.get(i).getAl_imagepath().get(j).setSelected(checkAll_gallery.isChecked());
                    }
                }
                stickGravityAdapter.notifyDataSetChanged();
                MainActivity.acceptSend.setText("GỬI(" +count+ ")");
            }
        });

        //refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ArrayList<ImageFolderModel> folderModels = CommonsFunc.getAllImagePath(getContext());
                MainActivity.lstImageFolder.clear();
                MainActivity.lstImageFolder.addAll(folderModels);
                // The reloaded images start unselected, so select-all, the count and the send
                // bar start over.
                checkAll_gallery.setChecked(false);
                count = 0;
                // The label drops the bracketed count because nothing is selected after a reload.
                MainActivity.acceptSend.setText("GỬI");
                MainActivity.linearSend.setVisibility(View.GONE);
                stickGravityAdapter.notifyAllSectionsDataSetChanged();

                // Stops the pull-to-refresh spinner once the list and adapter have been replaced.
                swipeRefreshLayout.setRefreshing(false);
            }

        });
        return view;
    }

    /**
     * Unticks select-all, then files imageModel under a folder whose name equals the image's
     * parent directory. A path already listed returns early, without notifying the adapter. When
     * no folder of that name exists, a new one-image folder is appended. Folders are matched by
     * name alone, so an image is added to every folder sharing that name. A null imageModel only
     * unticks the box and refreshes the adapter.
     */
    public static void resetFresh(ImageModel imageModel){
        if(checkAll_gallery != null)
            checkAll_gallery.setChecked(false);
        if(imageModel != null){
        // The second-to-last segment is the parent directory. For example,
        // "/storage/DCIM/Camera/a.jpg" splits into "", "storage", "DCIM", "Camera", "a.jpg", so
        // pathName.length - 2 picks "Camera". The path needs at least one directory segment before
        // the file name.
        String[] pathName = imageModel.getPath().split("/");
        boolean check = false;
        for (int i = 0; i < MainActivity.lstImageFolder.size(); i++) {
            if (MainActivity.lstImageFolder.get(i).getStr_folder().equals(pathName[pathName.length - 2])) {
                for (int j = 0; j < MainActivity.lstImageFolder.get(i).getAl_imagepath().size(); j++) {
                    if (imageModel.getPath().equals(MainActivity.lstImageFolder.get(i).getAl_imagepath().get(j).getPath())) {
                        // A duplicate path ends the whole method here, so the folder is left
                        // unchanged and the redraw below is skipped.
                        return;
                    }
                }
                MainActivity.lstImageFolder.get(i).getAl_imagepath().add(imageModel);
                // Set for each matching folder, so the new-folder branch runs only when no name
                // matched.
                check = true;
            }
        }
        if(!check){ //add new folder in list folder
            ArrayList<ImageModel> folderContent = new ArrayList<>();
            folderContent.add(imageModel);
            MainActivity.lstImageFolder.add(new ImageFolderModel(pathName[pathName.length - 2],folderContent));
        }

        }
        // The adapter is null if this fragment's view was never created. The list is still updated
        // for when the view is built later.
        if(stickGravityAdapter != null){
            stickGravityAdapter.notifyAllSectionsDataSetChanged();
        }
    }
}
