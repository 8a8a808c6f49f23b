// Stand-in for play-services-drive's DriveResource: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for a folder or a file of the drive: the path of this machine that holds it.
 */
public abstract class DriveResource {

    /**
     * Only the path is held. There is no getDriveId, which the real resource has.
     */
    final File file;

    DriveResource(File file) {
        this.file = file;
    }
}
