/*
 * Runs the connect handshake with a peer on a background thread and, on success, records the peer
 * in MainActivity's static state and returns to MainActivity. The send helpers only pack paths,
 * message, type and address into intents for FileTransferService. The copy and read helpers share
 * copyStream, and each opens and closes its own streams in nested finally blocks, so both streams
 * are closed even when copying throws. copyFile has one overload for plain folders and one for a
 * folder picked through DocumentFile.
 */
package com.galvator.transferdata.utilitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.galvator.transferdata.services.FileTransferService;
import com.galvator.transferdata.view.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Joins this phone to a peer and hands work to FileTransferService. It also holds the file
 * helpers used by the backup to storage and by the call log and SMS import.
 */
public class TransfersHelper {
    public static final String TAG = TransfersHelper.class.getSimpleName();

    /**
     * Connect and read timeout in milliseconds for the connect request.
     */
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Sends the Android connect request to the phone whose QR was scanned. mDeviceConnect already
     * holds the peer's name, ip and device from the QR. The exchange runs on its own thread:
     * "-1" as raw text, one reply from the peer ("danhan"), then writeUTF of the device
     * ("android") and of this phone's name. The peer closes the socket once it has read both, and
     * only then is this side marked connected and MainActivity brought up with the extra "VALUE"
     * and the connected bar. A failure shows a dialog and leaves the state as it was.
     */
    public static void RequireConnect(final Activity activity, final String ip) {
        // A raw Thread keeps the blocking socket calls off the UI thread; every screen change
        // afterwards goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created unconnected so that connect can take a timeout and the finally can close
                // it whether or not connecting worked.
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, FileTransferService.PORT), SOCKET_TIMEOUT);
                    // Bounds every read below to 5 s, so a silent peer ends in a timeout, an
                    // IOException, and takes the failure path.
                    socket.setSoTimeout(SOCKET_TIMEOUT);
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    // The peer reads the request with a single read into a 10-byte buffer, so
                    // nothing else may be written until its reply shows that read is done.
                    output.write("-1".getBytes());
                    output.flush();
                    // The reply's content is never inspected; any read that returns data counts as
                    // the go-ahead.
                    byte[] reply = new byte[64];
                    // -1 means the peer closed before answering, which is treated as a failed
                    // connect.
                    if (input.read(reply) == -1) {
                        throw new IOException("Connection closed before the reply");
                    }
                    // writeUTF puts a two-byte length before each string, so the peer can split
                    // device and name without a separator.
                    output.writeUTF("android");
                    output.writeUTF(CommonsFunc.getDeviceName());
                    output.flush();
                    // Waits until the peer has read both fields and closed its side. This also
                    // drains the rest of its reply, so closing here cannot reset the connection
                    // before the peer has read the name.
                    while (input.read(reply) != -1) {
                    }
                    // Stores the address that just answered the handshake on the shared peer
                    // record.
                    MainActivity.mDeviceConnect.setIp(ip);
                    MainActivity.isConnected = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // SINGLE_TOP keeps the MainActivity under this screen: recreating
                                // it would run its onDestroy, which sends "-4" to the peer. The
                                // bar is drawn here for that instance; a newly created one draws
                                // it from "VALUE" in onCreate.
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.putExtra("VALUE", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivity(intent);
                                // Passes this phone's name and the peer's name; this runs on the
                                // UI thread because it is inside runOnUiThread.
                                MainActivity.resetGUI(CommonsFunc.getDeviceName(), MainActivity.mDeviceConnect.getNameDevice());
                            } catch (Exception ex) {
                                // A failure to start MainActivity or to redraw is only logged, and
                                // the finish below still runs.
                                CommonsFunc.AddLogError(activity, TAG + ".RequireConnect.showConnect", ex);
                            }
                            // Outside the try, so this screen closes once the handshake has
                            // succeeded even if the redraw threw.
                            activity.finish();
                        }
                    });
                } catch (final IOException e) {
                    // Any IOException ends here, including connect and read timeouts and the early
                    // close above. It is written both to Logcat and to the app's error log.
                    Log.e(TAG, "RequireConnect: " + e.toString());
                    CommonsFunc.AddLogError(activity, TAG + ".RequireConnect", e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MainActivity.errorConnect("Kết nối thất bại, vui lòng thử lại!", activity);
                            } catch (Exception ex) {
                                CommonsFunc.AddLogError(activity, TAG + ".RequireConnect.errorConnect", ex);
                            }
                        }
                    });
                } finally {
                    try {
                        // Closing in finally covers both outcomes. After success the peer has
                        // already closed its side, so this only releases the local socket.
                        socket.close();
                    } catch (IOException e) {
                        // A failure to close is only printed, because the outcome has already been
                        // reported.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Starts FileTransferService to send the files in paths ("path|path|...|") to ip. type is the
     * iOS tag ("guidanhba", "guihinh", "guivideo"); the Android framing does not use it and it
     * may be null.
     */
    public static void sendFile(Context context, String paths, String ip, String type) {
        Intent intent = new Intent(context, FileTransferService.class);
        intent.setAction(FileTransferService.ACTION_SEND_FILE);
        intent.putExtra(FileTransferService.EXTRAS_FILE_PATH, paths);
        intent.putExtra(FileTransferService.HOST_ADDRESS, ip);
        // A null type is stored as a null extra, which the Android framing never reads.
        intent.putExtra(FileTransferService.TYPE_FILE, type);
        context.startService(intent);
    }

    /**
     * Starts FileTransferService to send message to ip. An "iphone" peer gets the iOS action,
     * every other device the Android one.
     */
    public static void sendMessage(Context context, String message, String ip) {
        Intent intent = new Intent(context, FileTransferService.class);
        // The constant comes first, so a null device value selects the Android action instead of
        // throwing.
        if ("iphone".equals(MainActivity.mDeviceConnect.getDevice())) {
            intent.setAction(FileTransferService.ACTION_SEND_MESSAGE_IOS);
        } else {
            intent.setAction(FileTransferService.ACTION_SEND_MESSAGE_ANROID);
        }
        intent.putExtra(FileTransferService.EXTRAS_MESSAGE_KEY, message);
        intent.putExtra(FileTransferService.HOST_ADDRESS, ip);
        context.startService(intent);
    }

    /**
     * Copies the file src into destFolder under the same name, making the folder when it is
     * missing. An existing file of that name is replaced. Returns false when src is not a file or
     * the folder cannot be made.
     */
    public static boolean copyFile(String src, String destFolder) throws IOException {
        File source = new File(src);
        // isFile is false for missing paths and for directories, so both return false before
        // anything is opened.
        if (!source.isFile()) {
            return false;
        }
        File folder = new File(destFolder);
        // mkdirs also makes missing parents. The exists check is needed because mkdirs returns
        // false for a folder that is already there.
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        InputStream in = new FileInputStream(source);
        try {
            // append false truncates an existing file of the same name before it is written.
            OutputStream out = new FileOutputStream(new File(folder, source.getName()), false);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            // in is closed last, even when opening out threw.
            in.close();
        }
        return true;
    }

    /**
     * Copies the file src into the picked folder dir as a new document with the file's name and
     * mime type. Returns false when src is not a file or the document cannot be made or opened.
     */
    public static boolean copyFile(Context context, String src, DocumentFile dir) throws IOException {
        File source = new File(src);
        if (!source.isFile()) {
            return false;
        }
        // Unknown extensions give null or empty, and the generic binary type stands in so
        // createFile never gets an empty type.
        String mimeType = CommonsFunc.getMimeType(src);
        if (mimeType == null || mimeType.equals("")) {
            mimeType = "application/octet-stream";
        }
        // A new document is requested each time; nothing here looks for or deletes an existing
        // document of the same name.
        DocumentFile newFile = dir.createFile(mimeType, source.getName());
        if (newFile == null) {
            return false;
        }
        // A null stream is reported as false, and the new, empty document is left in the folder.
        OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
        if (out == null) {
            return false;
        }
        try {
            // Opened inside the try, so out is still closed when opening the source throws.
            InputStream in = new FileInputStream(source);
            try {
                copyStream(in, out);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
        return true;
    }

    /**
     * Returns the child folder name of parent, creating it when it does not exist yet. Returns
     * null when it cannot be created.
     */
    public static DocumentFile createFolderSDCardIfNeed(DocumentFile parent, String name) {
        // findFile matches by name only, so whatever document already has that name is returned,
        // file or folder.
        DocumentFile folder = parent.findFile(name);
        if (folder == null) {
            // createDirectory gives null on failure, and that null is what the method returns.
            folder = parent.createDirectory(name);
        }
        return folder;
    }

    /**
     * Returns the whole text of the file at path, read as UTF-8. A missing or unreadable file is
     * logged and gives "".
     */
    public static String readFileText(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two buffers still decodes whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copyStream(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "readFileText " + path + ": " + e.toString());
        }
        // The result alone cannot tell an empty file from an unreadable one.
        return "";
    }

    /**
     * Copies in to out until the end of in, through buffers. Neither stream is closed.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Neither wrapper is closed, so the caller's streams stay open for the caller to close.
        BufferedInputStream bis = new BufferedInputStream(in);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        byte[] buf = new byte[8 * 1024];
        int len;
        while ((len = bis.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        // Pushes the last partial buffer to out. Without it, up to 8 KiB could stay in bos,
        // because bos is never closed.
        bos.flush();
    }
}
