// Stand-in for play-services-drive's DriveId: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in identity of a folder or file of the drive: its path on this machine.
 */
public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    /**
     * The folder or file this id names, as a resource that can be deleted.
     */
    public DriveResource asDriveResource() {
        // The kind is read from disk at each call, so a path that no longer exists comes back as a
        // file. A real id carries its resource type with it.
        if (file.isDirectory()) {
            return new DriveFolder(file);
        }
        return new DriveFile(file);
    }
}
