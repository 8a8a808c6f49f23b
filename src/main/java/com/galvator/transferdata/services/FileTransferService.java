/*
 * Runs send requests on the IntentService worker thread, one intent at a time, and chooses what to
 * do by the intent's action. A file send parses the request string into a file list and connects
 * to the peer on PORT. It then either streams files framed by length and name to an Android peer,
 * or, for other peers, writes a text protocol split by Constants.TAGIOS whose layout depends on
 * the TYPE_FILE extra. The two message actions send a "-4" disconnect notice and clear the
 * connection fields on MainActivity. MainActivity.isSending is raised during a file send and
 * lowered on exit, and MainActivity.isConnected is polled to stop an Android send.
 */
package com.galvator.transferdata.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galvator.transferdata.utilitys.CommonsFunc;
import com.galvator.transferdata.utilitys.Constants;
import com.galvator.transferdata.utilitys.ParseJson;
import com.galvator.transferdata.view.activity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class FileTransferService extends IntentService {

    /**
     * Connect timeout in milliseconds for file sends only; the disconnect sockets are opened with
     * the plain constructor and use the system default.
     */
    private static final int SOCKET_TIMEOUT = 5000;

    public static final String ACTION_SEND_FILE = "com.galvator.transferdata.SEND_FILE";
    public static final String EXTRAS_FILE_PATH = "file_url";
    public static final String TYPE_FILE = "typefile";

    /**
     * Intent extra key holding the peer's host name or address, read by all three actions.
     */
    public static final String HOST_ADDRESS = "ip";

    /**
     * Port for file sends to any peer and also for the iOS disconnect notice; only the Android
     * disconnect uses PORT_DISCONNECT_ANDROID.
     */
    public static final int PORT = 8605;
    /**
     * Holds the file-send connection only while one send intent is handled; the finally block
     * nulls it, so each send starts from a fresh Socket.
     */
    private Socket socket;


    public static final String ACTION_SEND_MESSAGE_ANROID = "com.galvator.transferdata.SEND_TEXT";
    public static final String ACTION_SEND_MESSAGE_IOS = "com.galvator.transferdata.SEND_TEXT_IOS";
    public static final String EXTRAS_MESSAGE_KEY = "key_message";
    public static final int PORT_DISCONNECT_ANDROID = 8982;

    public FileTransferService(String name) {
        super(name);
    }


    /**
     * Android creates services through a public no-argument constructor; the name passed up
     * becomes the IntentService worker thread's name.
     */
    public FileTransferService() {
        super("FileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // A null action throws NullPointerException here, which the outermost catch logs.
            if (intent.getAction().equals(ACTION_SEND_FILE)) {
                // Raised before any work; the finally block of this branch lowers it again on
                // every exit path, including the early returns.
                MainActivity.isSending = true;
                String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
                String host = intent.getExtras().getString(HOST_ADDRESS);
                if (socket == null)
                    socket = new Socket();
                //connect socket

                try {
                    //get file

                    List<File> postItemList = ParseJson.parseStringToListFile(getApplicationContext(), fileUri);

                    // Called before the connect, so it runs even when the connection later fails.
                    CommonsFunc.setDataString(getApplicationContext(), "share_pre_data_transfer_old", fileUri);


                    Log.d("galvator", "Opening client socket - ");
                    // Binding to null lets the system pick an ephemeral local port and a local
                    // address before connecting.
                    socket.bind(null);
                    // The 5000 ms limit covers only connection setup; reads and writes afterwards
                    // have no timeout. A timeout surfaces as an IOException and is caught below.
                    socket.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);


                    // Two writers share one socket stream: dos buffers through bos, while
                    // dataOutputStream writes straight through. Any bytes held in bos must be
                    // flushed before writing through dataOutputStream, or they reach the peer out
                    // of order.
                    BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
                    DataOutputStream dos = new DataOutputStream(bos);
                    final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    final DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());

                    // Android peers get the binary framing below and the method returns; every
                    // other device type falls through to the TAGIOS text protocol.
                    if (MainActivity.mDeviceConnect.getDevice().equals("android")) {
                        // The count goes out as bare decimal text with no terminator, so 12 files
                        // become the two bytes "12". The read then blocks until the peer replies,
                        // and that reply is discarded.
                        dataOutputStream.write((postItemList.size() + "").getBytes());
                        dataInputStream.read(Constants.VALUE_NOT_USE);

                        for (File file : postItemList) {
                            // a missing file ends the transfer
                            if (!file.exists())
                                break;
                            // Each file is framed as an 8-byte big-endian length, then the name in
                            // DataOutputStream's modified UTF-8 form with its 2-byte length
                            // prefix, then the raw bytes.
                            long fileLength = file.length();
                            dos.writeLong(fileLength);
                            String name = file.getName();
                            dos.writeUTF(name);
                            FileInputStream fileInputStream = new FileInputStream(file);
                            BufferedInputStream bis = new BufferedInputStream(fileInputStream);
                            // A 5000-byte file is copied in reads of up to 2048 bytes, for example
                            // 2048, 2048 and 904, and isConnected is checked after each one.
                            byte[] buff = new byte[2 * 1024];
                            int thebyte;

                            try {
                                while ((thebyte = bis.read(buff)) != -1) {
                                    bos.write(buff, 0, thebyte);
                                    // Checked after each 2 KB chunk. Stopping here sends fewer
                                    // bytes than the length already written for this file, so
                                    // no further file follows it.
                                    if (!MainActivity.isConnected) {
                                        Log.e("galvator", "Stop send");
                                        break;
                                    }
                                }
                            } finally {
                                bis.close();
                            }

                            // Pushes this file's bytes out before the next header is written or
                            // the stream is closed.
                            bos.flush();
                            if (!MainActivity.isConnected)
                                break;

                        }
                        // Closing dos closes the socket's output stream and with it the socket.
                        // The finally block still runs after the return.
                        MainActivity.isSending = false;
                        dos.close();
                        return;
                    }

                    // Counts images only for the log line; it does not affect what is sent.
                    int total = 0;
                    String tagFile = intent.getExtras().getString(TYPE_FILE);

                    // A null TYPE_FILE throws NullPointerException from the switch. That is not an
                    // IOException, so the finally block closes the socket and the outermost catch
                    // logs it. Unknown tags send nothing.
                    switch (tagFile) {

                        case "guidanhba":
                            try {
                                try {
                                    // Waits half a second after connecting before the first write;
                                    // an interrupt is only logged and the send goes on.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                dataOutputStream.write("-5".getBytes());
                                dataOutputStream.write(Constants.TAGIOS);
                                // Only the first file in the list is sent. An empty list throws
                                // here, and the exception is logged by the catch of this case.
                                File file = postItemList.get(0);
                                long fileLenth = file.length();
                                dataOutputStream.write((fileLenth + "").getBytes());
                                dataOutputStream.write(Constants.TAGIOS);
                                FileInputStream fileInputStream = new FileInputStream(file);
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                                int thebyte;
                                byte[] buf = new byte[1024];
                                while ((thebyte = bufferedInputStream.read(buf)) != -1) {
                                    // Flushing after every 1 KB chunk keeps these bytes ahead of
                                    // the closing delimiter, which is written unbuffered.
                                    bos.write(buf, 0, thebyte);
                                    bos.flush();
                                    Log.e("Yong", thebyte + "");
                                }
                                bufferedInputStream.close();
                                dataOutputStream.write(Constants.TAGIOS);
                            } catch (Exception e) {
                                CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.Goi Danh Ba IOS", e);
                            }

                            break;

                        case "guihinh":
                            try {
                                // The header is two literal markers and then the image count as
                                // text, each followed by the delimiter. For each image, a marker,
                                // the length as text, the raw bytes and a delimiter follow.
                                dataOutputStream.writeBytes("guihethinh");
                                dataOutputStream.write(Constants.TAGIOS);
                                dataOutputStream.writeBytes("soluonghinh");
                                dataOutputStream.write(Constants.TAGIOS);
                                dataOutputStream.writeBytes(postItemList.size() + "");
                                dataOutputStream.write(Constants.TAGIOS);
                                for (File fileImage : postItemList) {
                                    try {
                                        dataOutputStream.write(("guihinh").getBytes());
                                        dataOutputStream.write(Constants.TAGIOS);
                                        if (fileImage.exists()) {
                                            long fileLenth = fileImage.length();
                                            dataOutputStream.write((fileLenth + "").getBytes());
                                            dataOutputStream.write(Constants.TAGIOS);

                                            FileInputStream fileInputStream = new FileInputStream(
                                                    fileImage);
                                            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                                                    fileInputStream);
                                            byte[] buf = new byte[1024];
                                            int thebyte;
                                            while ((thebyte = bufferedInputStream.read(buf)) != -1) {
                                                bos.write(buf, 0, thebyte);

                                            }
                                            bufferedInputStream.close();
                                            Log.e("YongQuan", total + "");
                                            total++;
                                            // The flush must come before the unbuffered delimiter
                                            // so the delimiter follows the image bytes on the
                                            // wire.
                                            bos.flush();
                                            dataOutputStream.write(Constants.TAGIOS);
                                            // Per-image replies are awaited only when there are
                                            // several images. With 3 images the peer is read 3
                                            // times here plus once after the end marker; with 1
                                            // image it is read only after the end marker.
                                            if (postItemList.size() != 1) {
                                                dataInputStream.read(Constants.VALUE_NOT_USE);
                                            }
                                        } else {
                                            // a missing file ends the transfer
                                            break;
                                        }
                                    } catch (Exception e) {
                                        // An error on one image is logged and the loop moves on to
                                        // the next image, so the end marker is still sent.
                                        CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.Gởi từng hình ios", e);
                                    }

                                }
                                // Sent even when a missing file ended the loop early.
                                dataOutputStream.writeBytes("xong");
                                dataOutputStream.write(Constants.TAGIOS);
                                dataInputStream.read(Constants.VALUE_NOT_USE);
                            } catch (Exception e) {
                                CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.Goi hinh ios", e.toString());
                            }
                            break;
                        case "guivideo":
                            try {
                                // The same layout as the image case, without the per-file marker
                                // and without an end marker.
                                dataOutputStream.writeBytes("guisoluongvideo");
                                dataOutputStream.write(Constants.TAGIOS);
                                dataOutputStream.writeBytes(postItemList.size() + "");
                                dataOutputStream.write(Constants.TAGIOS);
                                int Count = 0;
                                for (File fileVideo : postItemList) {
                                    try {
                                        if (fileVideo.exists()) {
                                            long lengthVideo = fileVideo.length();
                                            dataOutputStream.write((lengthVideo + "").getBytes());
                                            dataOutputStream.write(Constants.TAGIOS);
                                            FileInputStream fileInputStream = new FileInputStream(
                                                    fileVideo);
                                            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                                                    fileInputStream);
                                            byte[] buff = new byte[1024];
                                            int thebyte;
                                            while ((thebyte = bufferedInputStream.read(buff)) != -1) {
                                                bos.write(buff, 0, thebyte);
                                            }
                                            bufferedInputStream.close();
                                            Log.e("YongQuan", Count + "");
                                            Count++;
                                            bos.flush();
                                            dataOutputStream.write(Constants.TAGIOS);
                                            if (postItemList.size() != 1) {
                                                dataInputStream.read(Constants.VALUE_NOT_USE);
                                            }

                                        } else {
                                            // a missing file ends the transfer
                                            break;
                                        }
                                    } catch (Exception e) {
                                        CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService. lỗi gởi từng video", e);
                                    }

                                }
                                // Waits for a last reply after all videos. With 3 videos that
                                // makes 3 reads in the loop plus this one; with one video, only
                                // this read happens.
                                dataInputStream.read(Constants.VALUE_NOT_USE);
                            } catch (Exception e) {
                                CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.Gởi video ios", e);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    // Reached mostly from the connect or stream setup, since each iOS case catches
                    // its own exceptions. The finally block still runs after this return.
                    MainActivity.isSending = false;
                    Log.e("YongQuan", "fail" + MainActivity.isSending);
                    Log.e("galvator", e.getMessage());
                    CommonsFunc.AddLogError(getApplicationContext(), "FiileTransferService.onHandleIntent", e);
                    return;
                } finally {
                    MainActivity.isSending = false;
                    Log.e("YongQuan", "cus" + MainActivity.isSending);
                    if (socket != null) {
                        // Closed whether or not the connect succeeded; the next intent gets a new
                        // socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        socket = null;
                    }
                }
            } else if (intent.getAction().equals(ACTION_SEND_MESSAGE_ANROID)) {
                try {
                    String host = intent.getExtras().getString(HOST_ADDRESS);
                    String mess = intent.getExtras().getString(EXTRAS_MESSAGE_KEY);
                    // Only the "-4" message does anything; any other text is ignored, and a null
                    // message throws here and is logged by the catch below.
                    if (mess.equals("-4")) {
                        Socket device = null;
                        try {

                            // A separate short-lived socket to the Android disconnect port,
                            // independent of the file-send socket field.
                            device = new Socket(host, PORT_DISCONNECT_ANDROID);
                            DataOutputStream dataOutputStream = new DataOutputStream(device.getOutputStream());
                            // Sent as a 4-byte big-endian int, unlike the iOS path, which sends
                            // the text "-4" followed by the delimiter.
                            dataOutputStream.writeInt(-4);
                            // The connection fields are cleared only after the write succeeds; on
                            // an IOException they keep their values.
                            MainActivity.isConnected = false;
                            MainActivity.mDeviceConnect.setIp("");
                            MainActivity.mDeviceConnect.setNameDevice("");
                            // The finally block closes the socket again, which has no effect on a
                            // socket that is already closed.
                            device.close();

                            return;
                        } catch (IOException e) {
                            CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.activeApp", e);

                            Log.e("galvator", "fail" + e.toString());
                            e.printStackTrace();
                            return;
                        } finally {
                            if (device != null) {
                                try {
                                    device.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.onHandleIntent: Lỗi xóa file khi hủy ANDROID", e);
                }

            } else if (intent.getAction().equals(ACTION_SEND_MESSAGE_IOS)) {
                try {

                    String host = intent.getExtras().getString(HOST_ADDRESS);
                    String mess = intent.getExtras().getString(EXTRAS_MESSAGE_KEY);
                    if (mess.equals("-4")) {
                        Socket device = null;
                        try {
                            // The iOS notice goes to the main transfer port rather than
                            // PORT_DISCONNECT_ANDROID.
                            device = new Socket(host, PORT);
                            DataOutputStream dataOutputStream = new DataOutputStream(device.getOutputStream());
                            dataOutputStream.write("-4".getBytes());
                            dataOutputStream.write(Constants.TAGIOS);
                            MainActivity.isConnected = false;
                            MainActivity.mDeviceConnect.setIp("");
                            MainActivity.mDeviceConnect.setNameDevice("");
                            device.close();

                            return;
                        } catch (IOException e) {
                            CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.activeApp", e);
                            Log.e("galvator", "fail" + e.toString());
                            e.printStackTrace();
                            // A failure in this close is thrown on and logged by the enclosing
                            // catch.
                            if (device != null)
                                device.close();
                        }

                    }
                } catch (Exception e) {
                    CommonsFunc.AddLogError(getApplicationContext(), "FiileTransferService.onHandleIntent: Lỗi xóa file khi hủy IOS", e);
                }
            }
        } catch (Exception e) {
            // Catches what the branches let through, such as a null action or extras, so that the
            // failure is only logged.
            CommonsFunc.AddLogError(getApplicationContext(), "FileTransferService.onHandleIntent", e);
        }
    }
}
