// Stand-in for play-services-drive's DriveClient: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

/**
 * Stand-in client of the drive as a whole. MainActivity only keeps one, so it holds nothing.
 */
public class DriveClient {

    /**
     * Empty here, unlike the real client, which offers calls such as requestSync.
     */
    DriveClient() {
    }
}
