// Stand-in for play-services-drive's DriveFile: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for a file of the drive, kept as a file of this machine.
 */
public class DriveFile extends DriveResource {

    DriveFile(File file) {
        super(file);
    }
}
