// Stand-in for play-services-drive's DriveFolder: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for a folder of the drive, kept as a folder of this machine.
 */
public class DriveFolder extends DriveResource {

    /**
     * MIME type that marks a folder in a MetadataChangeSet.
     */
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    DriveFolder(File folder) {
        super(folder);
    }
}
