// Stand-in for play-services-drive's Drive entry point: the cloud drive's client is not served by
// any package registry reached here, and the drive itself can't be had. Written from this app's
// callers (MainActivity's drive backup) only.
package com.google.android.gms.drive;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in entry point of the cloud drive. The drive is a folder of this machine: the system
 * property "transferdata.drive.root" names it, and without it it is "transferdata-drive" in
 * java.io.tmpdir. Folders of the drive are folders there and files are files.
 */
public final class Drive {

    /**
     * The scope that lets the app reach the files it made on the drive.
     */
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    /**
     * Client of the drive as a whole, for a signed-in account.
     */
    public static DriveClient getDriveClient(Activity activity, GoogleSignInAccount account) {
        // The activity argument is ignored here. The real client is built on it.
        checkAccount(account);
        return new DriveClient();
    }

    /**
     * Client of the drive's folders and files, for a signed-in account.
     */
    public static DriveResourceClient getDriveResourceClient(Activity activity, GoogleSignInAccount account) {
        checkAccount(account);
        return new DriveResourceClient(getRoot());
    }

    private static void checkAccount(GoogleSignInAccount account) {
        if (account == null) {
            throw new NullPointerException("The drive needs a signed-in account");
        }
    }

    /**
     * Folder of this machine that holds the drive, read from the system property each time a
     * client is made.
     */
    private static File getRoot() {
        String root = System.getProperty("transferdata.drive.root");
        if (root == null || root.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "transferdata-drive");
        }
        return new File(root);
    }
}
