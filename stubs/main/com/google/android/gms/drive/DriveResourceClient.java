// Stand-in for play-services-drive's DriveResourceClient: the cloud drive's client is not served
// by any package registry reached here, and the drive can't be had. Written from this app's
// callers (MainActivity's drive backup) only.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in client of the drive's folders and files, which are folders and files under a root
 * folder of this machine (see Drive). Each call does its work at once and answers with a finished
 * Task: a result, or the exception that stopped it. Listeners and continuations added to it run as
 * for any finished Task (on the main thread unless an executor is given), and Tasks.await on it
 * returns at once.
 */
public class DriveResourceClient {

    private final File root;

    DriveResourceClient(File root) {
        this.root = root;
    }

    /**
     * The drive's root folder, made on this machine when missing.
     */
    public Task<DriveFolder> getRootFolder() {
        return run(new Callable<DriveFolder>() {
            @Override
            public DriveFolder call() throws IOException {
                if (!root.isDirectory() && !root.mkdirs()) {
                    throw new IOException("Cannot make the drive folder " + root);
                }
                return new DriveFolder(root);
            }
        });
    }

    /**
     * Empty contents for a new file.
     */
    public Task<DriveContents> createContents() {
        return run(new Callable<DriveContents>() {
            @Override
            public DriveContents call() throws IOException {
                File temp = File.createTempFile("drive-contents", ".tmp");
                // Contents never made into a file are left behind only until the process ends.
                temp.deleteOnExit();
                return new DriveContents(temp, new FileOutputStream(temp));
            }
        });
    }

    /**
     * Makes a file named by the change set's title in the folder, holding what was written to the
     * contents.
     */
    public Task<DriveFile> createFile(final DriveFolder parent, final MetadataChangeSet changeSet,
                                      final DriveContents contents) {
        return run(new Callable<DriveFile>() {
            @Override
            public DriveFile call() throws IOException {
                // The change set's MIME type and star are not read here. The real client applies
                // them to the new file.
                File target = newChild(parent, changeSet.getTitle());
                contents.commitTo(target);
                return new DriveFile(target);
            }
        });
    }

    /**
     * Makes an empty folder named by the change set's title in the folder.
     */
    public Task<DriveFolder> createFolder(final DriveFolder parent, final MetadataChangeSet changeSet) {
        return run(new Callable<DriveFolder>() {
            @Override
            public DriveFolder call() throws IOException {
                File folder = newChild(parent, changeSet.getTitle());
                if (!folder.mkdir()) {
                    throw new IOException("Cannot make the folder " + folder);
                }
                return new DriveFolder(folder);
            }
        });
    }

    /**
     * The folders and files directly in the folder that the query matches, in name order.
     */
    public Task<MetadataBuffer> queryChildren(final DriveFolder folder, final Query query) {
        return run(new Callable<MetadataBuffer>() {
            @Override
            public MetadataBuffer call() throws IOException {
                String[] names = folder.file.list();
                if (names == null) {
                    throw new FileNotFoundException("No drive folder " + folder.file);
                }
                Arrays.sort(names);
                List<Metadata> found = new ArrayList<>();
                for (String name : names) {
                    if (query.matches(name)) {
                        found.add(new Metadata(new DriveId(new File(folder.file, name))));
                    }
                }
                return new MetadataBuffer(found);
            }
        });
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public Task<Void> delete(final DriveResource resource) {
        return run(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                if (!resource.file.exists()) {
                    throw new FileNotFoundException("No drive item " + resource.file);
                }
                deleteTree(resource.file);
                return null;
            }
        });
    }

    private static <T> Task<T> run(Callable<T> work) {
        try {
            return Tasks.forResult(work.call());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Path for a new item titled so in the folder. The drive may hold two items of one title in a
     * folder, a folder of this machine can't: a taken name gets " (1)", " (2)"... before its
     * extension.
     */
    private static File newChild(DriveFolder parent, String title) throws IOException {
        // Titles that hold '/' fail here because they must be one name on this machine. The drive
        // itself accepts them.
        if (title == null || title.isEmpty() || title.contains("/") || title.equals(".") || title.equals("..")) {
            throw new IOException("Bad title for the drive: " + title);
        }
        File child = new File(parent.file, title);
        int dot = title.lastIndexOf('.');
        String base = dot > 0 ? title.substring(0, dot) : title;
        String extension = dot > 0 ? title.substring(dot) : "";
        for (int n = 1; child.exists(); n++) {
            child = new File(parent.file, base + " (" + n + ")" + extension);
        }
        return child;
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
