/*
 * Holds one media file for the music or video list: title, path, and a size string already
 * formatted for display, with a selection flag starting false. CommonsFunc.getAllMediaLocal builds
 * it. getSizeAllMusicOrVideo measures the file again rather than parsing this text.
 */
package com.galvator.transferdata.model;

/**
 * One song or video of the music and video tabs.
 */
public class MusicVideoModel {
    private String title;
    private String path;
    /**
     * The size as the text shown under the title.
     */
    private String size;
    private boolean selected;

    public MusicVideoModel(String title, String path, String size) {
        this.title = title;
        this.path = path;
        this.size = size;
        this.selected = false;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
