/*
 * Wraps an installed app's ApplicationInfo with a selection flag; the flag starts false and can be
 * toggled, while the info is fixed once the object is built.
 */
package com.galvator.transferdata.model;

import android.content.pm.ApplicationInfo;

/**
 * One installed app in the app tab. appInfo.sourceDir is the APK that is sent; selected marks the
 * app for sending.
 */
public class AppModel {
    private ApplicationInfo appInfo;
    private boolean selected;

    public AppModel(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
        this.selected = false;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
