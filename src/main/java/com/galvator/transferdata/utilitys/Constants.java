package com.galvator.transferdata.utilitys;

import android.os.Environment;

import java.io.File;

/**
 * Shared folders, socket framing values and settings.
 */
public class Constants {

    /**
     * The app's folder on external storage. Every segment below it is lowercase, because
     * MainActivity lowercases a received file's path before it opens it.
     */
    public static final String FOLDER_APP = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "com.galvator.transferdata" + File.separator;

    /**
     * Files made here to be sent: contacts .vcf, calllog.call_log, datas.sms.
     */
    public static final String FOLDER_CACHE = FOLDER_APP + "cache" + File.separator;

    /**
     * Received files that are neither images nor music/video, and everything received from iOS.
     */
    public static final String FOLDER_TRANSFER = FOLDER_APP + "transfer" + File.separator;

    /**
     * Images received from an Android peer.
     */
    public static final String FOLDER_IMAGE = FOLDER_APP + "image" + File.separator;

    /**
     * Music and videos received from an Android peer.
     */
    public static final String FOLDER_MUSIC = FOLDER_APP + "music" + File.separator;

    /**
     * vCard backups written before the phone numbers are converted.
     */
    public static final String FOLDER_CONVERT_BACKUP = FOLDER_APP + "convert_backup" + File.separator;

    /**
     * Ends every text field and every file sent to an iOS peer (CR LF). Only whitespace bytes are
     * used, so a reply that carries the marker still parses on this side: the fixed-size reads in
     * MainActivity.FileServerAsyncTask drop it with String.trim().
     */
    public static final byte[] TAGIOS = new byte[]{'\r', '\n'};

    /**
     * A peer's short reply ("danhan", ...) is read into this buffer and dropped; it only paces the
     * sender. Large enough to take a whole reply in one read.
     */
    public static final byte[] VALUE_NOT_USE = new byte[1024];

    /**
     * The activation server that Model.activeApp posts the device UUID to. It points at this
     * machine, port 9, where nothing answers.
     */
    public static final String URL_ACTIVE_APP = "http://127.0.0.1:9/active";

    /**
     * Connect and read timeouts of the activation call, in milliseconds.
     */
    public static final int TIMEOUT_ACTIVE_APP = 3000;
}
