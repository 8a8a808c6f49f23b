package com.galvator.transferdata;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainScreenWithTabsAndLogLine() throws Exception {
        AppRun.phone(150);
        MainActivity main = AppRun.start();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(6, tabs.getTabCount());
        String log = ((TextView) main.findViewById(R.id.log_version)).getText().toString();
        System.out.println(log);
        assertTrue(log, log.startsWith("Ver: 1.0 | IP: 127.0.0.1"));
    }
}
