package com.galvator.transferdata.presenter;

/**
 * Implemented by MainActivity. BackupDialog casts its activity to it and passes the checked
 * categories.
 */
public interface InterfaceBackup {
    /**
     * Backs up the chosen categories to the external storage.
     */
    void onRunBackup(boolean isContact, boolean isLibrary, boolean isMusic, boolean isVideo);

    /**
     * Signs in to Google and then uploads the chosen categories to the drive.
     */
    void signInGoogle(boolean isContact, boolean isLibrary, boolean isMusic, boolean isVideo);
}
