/*
 * Pairs an image path, fixed at construction, with a selection flag that starts false;
 * CommonsFunc.getImageSelected collects the images whose flag is set.
 */
package com.galvator.transferdata.model;

/**
 * One image file of the gallery tab.
 */
public class ImageModel {
    private String path;
    private boolean selected;

    public ImageModel(String path) {
        this.path = path;
        this.selected = false;
    }

    public String getPath() {
        return path;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
