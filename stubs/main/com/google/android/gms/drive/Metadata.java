// Stand-in for play-services-drive's Metadata: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

/**
 * Stand-in metadata of one folder or file that a query found.
 */
public class Metadata {

    /**
     * Only the id is kept. The real metadata also gives title, MIME type and more.
     */
    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
