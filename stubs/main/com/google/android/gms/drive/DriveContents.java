// Stand-in for play-services-drive's DriveContents: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the bytes of a file about to be made on the drive. They are written to a
 * temporary file of this machine, which DriveResourceClient.createFile moves into its folder.
 */
public class DriveContents {

    /**
     * Only a write stream is kept. The real contents also give an input stream and a file
     * descriptor.
     */
    private final File tempFile;
    private final OutputStream outputStream;

    DriveContents(File tempFile, OutputStream outputStream) {
        this.tempFile = tempFile;
        this.outputStream = outputStream;
    }

    /**
     * Stream for the file's bytes. It need not be closed: making the file closes it.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Closes the stream and moves the bytes written so far to the target path.
     */
    void commitTo(File target) throws IOException {
        outputStream.close();
        Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
