/*
 * Groups images under one folder name for a gallery section, with its own selection flag that
 * starts false. The image list is the very list passed in, not a copy, so changes made to it show
 * in the section.
 */
package com.galvator.transferdata.model;

import java.util.ArrayList;

/**
 * One folder section of the gallery tab with its images.
 */
public class ImageFolderModel {
    private String str_folder;
    private ArrayList<ImageModel> al_imagepath;
    private boolean selected;

    public ImageFolderModel(String str_folder, ArrayList<ImageModel> al_imagepath) {
        this.str_folder = str_folder;
        this.al_imagepath = al_imagepath;
        this.selected = false;
    }

    public String getStr_folder() {
        return str_folder;
    }

    public ArrayList<ImageModel> getAl_imagepath() {
        return al_imagepath;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
