/*
 * One Robolectric walk through the music and video tabs of MainActivity that checks the guards on
 * the send button. With no peer it toasts the disconnect message, and while MainActivity.isSending
 * is set it toasts the sending message. Cancel clears the selection and hides the send bar, and an
 * empty video selection toasts the empty-video message. The song file and its MediaStore row must
 * exist before AppRun.start() so the music list has a row, and the finally block stops the
 * activity even when an assertion fails.
 */
package com.galvator.transferdata;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SendGuardTest {
    @Test
    public void sendGuardsAndCancel() throws Exception {
        AppRun.phone(150);
        File song = new File(AppRun.SDCARD, "music/song.mp3");
        song.getParentFile().mkdirs();
        // A 100-byte file with a matching _data row gives the music tab exactly one song.
        Files.write(song.toPath(), new byte[100]);
        ContentValues row = new ContentValues();
        row.put("_data", song.getPath());
        AppRun.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        MainActivity main = AppRun.start();
        try {
            TabLayout tabs = main.findViewById(R.id.tablayout);
            // Tab 4 is music. Its page is built after selection, so the test waits until the list
            // view exists.
            tabs.getTabAt(4).select();
            AppRun.waitFor(() -> main.findViewById(R.id.lvMusicLocal) != null);
            ListView lv = main.findViewById(R.id.lvMusicLocal);
            // Clicking row 0 selects the song, which shows the send bar checked next.
            lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
            View send = main.findViewById(R.id.btn_accept);
            assertEquals(View.VISIBLE, main.findViewById(R.id.linear_Send).getVisibility());
            send.performClick();
            assertEquals(main.getString(R.string.state_disconnect), ShadowToast.getTextOfLatestToast());

            ConnectTest.peer(main, false, "Peer");
            // isSending is a static flag, so it is cleared right after its check to keep it from
            // affecting the later sends.
            MainActivity.isSending = true;
            send.performClick();
            assertEquals(main.getString(R.string.sending), ShadowToast.getTextOfLatestToast());
            MainActivity.isSending = false;

            main.findViewById(R.id.btn_cancel).performClick();
            assertFalse(MainActivity.lstMusic.get(0).getSelected());
            assertEquals(View.GONE, main.findViewById(R.id.linear_Send).getVisibility());

            // Tab 5 is video, and no video rows were inserted. Select-all therefore selects
            // nothing, and send reports the empty-video message.
            tabs.getTabAt(5).select();
            AppRun.waitFor(() -> main.findViewById(R.id.cboxSelectAllVideo) != null);
            main.findViewById(R.id.cboxSelectAllVideo).performClick();
            send.performClick();
            assertEquals(main.getString(R.string.state_video_empty), ShadowToast.getTextOfLatestToast());
        } finally {
            AppRun.stop(main);
        }
    }
}
