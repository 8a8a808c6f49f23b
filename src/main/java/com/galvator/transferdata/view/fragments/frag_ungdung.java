/*
 * Lists MainActivity.appList in a grid where each tap toggles an app's selection. The tap also
 * shows or hides that cell's tick and keeps a running selected count in the send-button label.
 * MainActivity's send bar appears on any selection and hides once a full scan finds nothing
 * selected. The static adapter lets resetFresh redraw the grid from outside.
 */
package com.galvator.transferdata.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.AppAdapter;

public class frag_ungdung extends Fragment {

    private GridView gvListApp;
    /**
     * Static so resetFresh can redraw the grid. It stays null until onCreateView runs.
     */
    public static AppAdapter appAdapter;
    /**
     * A running tally, moved by one per tap rather than recounted. For example, selecting two apps
     * and then deselecting one leaves 1, shown as "GỬI(1)".
     */
    public static int count = 0;
    private InterfaceSend interfaceSend;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement InterfaceSend, or this cast throws ClassCastException.
        // onCreateView calls it.
        interfaceSend = (InterfaceSend) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ungdung, container, false);
        gvListApp = (GridView) view.findViewById(R.id.gvListApp);

        interfaceSend.SendFile(getContext(),MainActivity.cancelSend,MainActivity.acceptSend);

        // CommonsFunc.setColums sets the grid's column count for this context.
        CommonsFunc.setColums(getContext(), gvListApp);

        appAdapter = new AppAdapter(getContext(), R.layout.item_app, MainActivity.appList);
        gvListApp.setAdapter(appAdapter);

        gvListApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MainActivity.appList.get(i).setSelected(!MainActivity.appList.get(i).getSelected());
                // The tick lives in the tapped cell's view, so only the visible cell is updated
                // directly, without notifying the adapter.
                ImageView ivAppSelect = (ImageView) view.findViewById(R.id.rlAppSelect);

                if(MainActivity.appList.get(i).getSelected()){
                    count++;
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    ivAppSelect.setVisibility(View.VISIBLE);
                }
                else{
                    count--;
                    ivAppSelect.setVisibility(View.INVISIBLE);
                    int j = 0;
                    while(j < MainActivity.appList.size() && !MainActivity.appList.get(j).getSelected()) j++;
                    // The bar is hidden only when no app at all remains selected. Any one still
                    // selected keeps it visible.
                    if(checkAllnotSelect()){
                        MainActivity.linearSend.setVisibility(View.GONE);
                    }
                }

                MainActivity.acceptSend.setText("GỬI(" +count+ ")");
            }
        });

        return view;
    }

    /**
     * Scans the whole list and returns true when none is selected, including when the list is
     * empty.
     */
    private boolean checkAllnotSelect() {
        for(int i = 0; i < MainActivity.appList.size() ; i++){
            if(MainActivity.appList.get(i).getSelected()) return false;
        }
        return true;
    }

    /**
     * Static, so it can be called with no instance. It does nothing until onCreateView has created
     * the adapter.
     */
    public static void resetFresh(){
        if(appAdapter != null){
            appAdapter.notifyDataSetChanged();
        }
    }
}
