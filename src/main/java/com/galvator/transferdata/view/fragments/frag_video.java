/*
 * Lists the videos in MainActivity.lstVideo and lets the user pick which ones to send. Row taps
 * and the select-all box both change each MusicVideoModel's selected flag and keep the static
 * count in step. They also show or hide MainActivity.linearSend and write the count into the
 * acceptSend label. The adapter, select-all box and count are static so that resetFresh can reload
 * the list without a fragment instance. onCreateView depends on onAttach having stored the host as
 * InterfaceSend.
 */
package com.galvator.transferdata.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.MusicVideoModel;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.MusicVideoAdapter;

import java.util.ArrayList;

public class frag_video extends Fragment {
    private ListView lvVideoLocal;
    /**
     * Holds the adapter from the most recently created view; it is replaced on each onCreateView.
     */
    public static MusicVideoAdapter videoAdapter;
    private InterfaceSend interfaceSend;
    public static CheckBox checkAll_Video;
    private View viewGlobal;
    /**
     * Number of videos currently selected, shown in the send label; it is shared by every instance
     * because it is static.
     */
    public static int count = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement InterfaceSend, otherwise this cast throws
        // ClassCastException.
        interfaceSend = (InterfaceSend) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewGlobal = inflater.inflate(R.layout.fragment_video, container, false);
        lvVideoLocal = (ListView) viewGlobal.findViewById(R.id.lvVideoLocal);
        checkAll_Video = (CheckBox) viewGlobal.findViewById(R.id.cboxSelectAllVideo);
        // Relies on interfaceSend from onAttach, which the fragment lifecycle runs before
        // onCreateView.
        interfaceSend.SendFile(getContext(), MainActivity.cancelSend, MainActivity.acceptSend);

        videoAdapter = new MusicVideoAdapter(getContext(), MainActivity.lstVideo, "video");
        lvVideoLocal.setAdapter(videoAdapter);
        lvVideoLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // khi người dùng click vào 1 item thì đảo trạng thái selected của item đó
                MainActivity.lstVideo.get(position).setSelected(!MainActivity.lstVideo.get(position).getSelected());
                // The flag has just been flipped, so true here means the row went from unselected
                // to selected.
                if (MainActivity.lstVideo.get(position).getSelected()) {
                    // For example, with three videos, tapping two of them raises count to 2 and
                    // the label reads GỬI(2).
                    count++;
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    // khi nhạc hoặc video đã được select cả thì select luôn cho checkallVideo
                    if (CommonsFunc.checkAllMusicVideoSelected(MainActivity.lstVideo)) {
                        ((CheckBox) viewGlobal.findViewById(R.id.cboxSelectAllVideo))
                                .setChecked(true);
                    }
                }
                else {
                    // Any single deselection means not every item is selected, so select-all is
                    // unchecked here without a further check.
                    count--;
                    // unchecked cho checkall video
                    ((CheckBox) viewGlobal.findViewById(R.id.cboxSelectAllVideo))
                            .setChecked(false);
                    //nhạc và video không dc chọn thì ẩn panel
                    if (CommonsFunc.checkAllMusicVideoNotBeSelected(MainActivity.lstVideo)) {
                        // Only lstVideo is passed, so the panel hides once no video is selected.
                        MainActivity.linearSend.setVisibility(View.GONE);

                    }
                }
                MainActivity.acceptSend.setText("GỬI("+count+")");
                // Redraws the rows so each checkbox matches the toggled flag.
                videoAdapter.notifyDataSetChanged();
            }
        });

        checkAll_Video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAll_Video.isChecked()) {
                    // Select-all sets count to the full list size whatever was selected before, so
                    // four videos give GỬI(4).
                    count = MainActivity.lstVideo.size();
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                }
                else {
                    count = 0;
                    // Unchecking select-all clears every item below, so the panel is hidden
                    // without checking the items.
                    MainActivity.linearSend.setVisibility(View.GONE);
                }
                if (MainActivity.lstVideo != null && MainActivity.lstVideo.size() > 0)
                {
                    for (MusicVideoModel item : MainActivity.lstVideo)
                        item.setSelected(checkAll_Video.isChecked());
                    // One refresh after the loop redraws all rows at once.
                    videoAdapter.notifyDataSetChanged();
                }
                MainActivity.acceptSend.setText("GỬI("+count+")");
            }
        });
        return viewGlobal;
    }
    /**
     * Static so callers need no fragment instance; each static field is null-checked because the
     * view may not be created yet. The list object is cleared and refilled rather than reassigned,
     * its new items unselected, so count starts over; a null argument leaves both unchanged but
     * still unchecks select-all.
     */
    public static void resetFresh(ArrayList<MusicVideoModel> list)
    {
        if(checkAll_Video!=null)
            checkAll_Video.setChecked(false);
        if(list!=null)
        {
            // Clearing and refilling keeps the same list object that the adapter was built with,
            // so notifyDataSetChanged below shows the new items.
            MainActivity.lstVideo.clear();
            MainActivity.lstVideo.addAll(list);
            count = 0;
        }
        if(videoAdapter!=null)
            videoAdapter.notifyDataSetChanged();
    }
}
