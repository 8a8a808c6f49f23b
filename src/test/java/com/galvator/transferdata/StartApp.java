/*
 * Prints the short class name of the launcher activity, then starts MainActivity through AppRun.
 * It lists each tab title, marking the selected one, and prints every visible, non-empty text
 * found under drawerLayout, indented by depth.
 */
package com.galvator.transferdata;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvator.transferdata.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the manifest's launcher activity under Robolectric through to the main
 * screen and prints what that screen shows. Not part of the test run (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.phone(150);
        // getLaunchIntentForPackage resolves the launcher activity the manifest declares.
        System.out.println("launcher: " + AppRun.app().getPackageManager()
                .getLaunchIntentForPackage(AppRun.app().getPackageName()).getComponent().getShortClassName());
        MainActivity main = AppRun.start();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        print(main.findViewById(R.id.drawerLayout), "");
        AppRun.stop(main);
    }

    /**
     * Walks the tree depth first and adds two spaces of indent per level.
     */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE stops the walk there, so none of its descendants print even
        // if they are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
