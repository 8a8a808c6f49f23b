/*
 * Shows the shared MainActivity.lstMusic so the user can select music items to send. The number
 * selected is kept in the static count and mirrored in the activity's send button label and send
 * bar. Tapping a row or the select-all checkbox flips the items' selection flags and redraws the
 * list through the adapter, which wraps the shared list itself. The static resetFresh replaces the
 * list contents in place and clears the selection. When the list is null or empty at view
 * creation, an empty-state message replaces the list layout.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvator.transferdata.R;
import com.galvator.transferdata.model.MusicVideoModel;
import com.galvator.transferdata.presenter.InterfaceSend;
import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.view.activity.MainActivity;
import com.galvator.transferdata.view.adapters.MusicVideoAdapter;

import java.util.ArrayList;

public class frag_nhac extends Fragment {
    private InterfaceSend interfaceSend;
    private ListView lvMusicLocal;
    private TextView tvEmptyMusic;
    private LinearLayout llMainMusic;
    public static CheckBox checkAll_music;
    public static MusicVideoAdapter musicAdapter;
    /**
     * Selected item count, shown on the send button as GỬI(n).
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

        View viewGlobal = inflater.inflate(R.layout.fragment_nhac, container, false);

        lvMusicLocal = (ListView) viewGlobal.findViewById(R.id.lvMusicLocal);
        tvEmptyMusic = (TextView) viewGlobal.findViewById(R.id.tv_empty_music);
        llMainMusic = (LinearLayout) viewGlobal.findViewById(R.id.ll_main_music);
        checkAll_music = (CheckBox) viewGlobal.findViewById(R.id.cboxSelectAllMusic);
        interfaceSend.SendFile(getContext(), MainActivity.cancelSend, MainActivity.acceptSend);
        // Built on the shared list itself, so in-place changes from resetFresh show up after
        // notifyDataSetChanged.
        musicAdapter = new MusicVideoAdapter(getContext(), MainActivity.lstMusic, "music");
        lvMusicLocal.setAdapter(musicAdapter);

        lvMusicLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggles the item, then moves count by one. For example, with 5 items and 4
                // selected, selecting the last makes count 5, and select-all is checked if
                // CommonsFunc.checkAllMusicVideoSelected returns true.
                MainActivity.lstMusic.get(i).setSelected(!MainActivity.lstMusic.get(i).getSelected());
                if (!MainActivity.lstMusic.get(i).getSelected()) {
                    count--;
                    if (CommonsFunc.checkAllMusicVideoNotBeSelected(MainActivity.lstMusic)) {
                        MainActivity.linearSend.setVisibility(View.GONE);
                    }
                    checkAll_music.setChecked(false);
                } else {
                    count++;
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    if (CommonsFunc.checkAllMusicVideoSelected(MainActivity.lstMusic)) {
                        checkAll_music.setChecked(true);
                    }
                }
                // Unlike the contact screen, the whole list is redrawn here to show the new
                // checkbox state.
                musicAdapter.notifyDataSetChanged();
                MainActivity.acceptSend.setText("GỬI(" + count + ")");
            }
        });

        checkAll_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkAll_music.isChecked()) {
                    MainActivity.linearSend.setVisibility(View.VISIBLE);
                    // count becomes the full list size, so 12 items give the label GỬI(12).
                    count = MainActivity.lstMusic.size();
                } else {
                    count = 0;
                    MainActivity.linearSend.setVisibility(View.GONE);
                }
                // Every item's flag is set to match the select-all checkbox, whatever it was
                // before.
                for (MusicVideoModel model : MainActivity.lstMusic) {
                    if (checkAll_music.isChecked())
                        model.setSelected(true);
                    else
                        model.setSelected(false);
                }

                MainActivity.acceptSend.setText("GỬI(" + count + ")");
                musicAdapter.notifyDataSetChanged();
            }
        });
        // The empty-state choice is made only here, when the view is built.
        if (MainActivity.lstMusic == null || MainActivity.lstMusic.size() <= 0) {
            tvEmptyMusic.setVisibility(View.VISIBLE);
            llMainMusic.setVisibility(View.GONE);
        } else {
            tvEmptyMusic.setVisibility(View.GONE);
            llMainMusic.setVisibility(View.VISIBLE);
        }
        return viewGlobal;
    }

    /**
     * Replaces the shared music list in place, so the adapter's list instance stays valid; its new
     * items are unselected, so count starts over. A null argument only unchecks select-all and
     * refreshes the view. The send label is not touched here.
     */
    public static void resetFresh(ArrayList<MusicVideoModel> list) {
        // The null checks cover calls made before onCreateView has assigned the static checkbox
        // and adapter.
        if (checkAll_music != null)
            checkAll_music.setChecked(false);
        if (list != null) {
            MainActivity.lstMusic.clear();
            MainActivity.lstMusic.addAll(list);
            count = 0;
        }

        if (musicAdapter != null)
            musicAdapter.notifyDataSetChanged();
    }
}
