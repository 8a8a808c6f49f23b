/*
 * Records one finished transfer for the history drawer as values fixed in the constructor and only
 * read afterwards. An entry cannot change once it has been made, so the drawer shows exactly what
 * the transfer reported. The label, data kind and elapsed time are kept as display text rather
 * than codes or numbers.
 */
package com.galvator.transferdata.model;

/**
 * One entry of the transfer history drawer.
 */
public class HistoriesModel {
    /**
     * The label shown, e.g. "Đã gửi:" or "Đã Nhận :".
     */
    private String type;
    /**
     * The (last) file of the transfer.
     */
    private String path;
    /**
     * Number of files.
     */
    private int size;
    /**
     * Kind of data: "gallery", "app", "music", "audio", ...
     */
    private String file;
    /**
     * Elapsed receive time, "" for a send.
     */
    private String mTime;
    /**
     * Number of files that failed.
     */
    private int mSizeError;

    /**
     * Four parameters are Strings (type, path, file, mTime), so swapping them compiles without
     * error; keep the order exactly.
     */
    public HistoriesModel(String type, String path, int size, String file, String mTime, int mSizeError) {
        this.type = type;
        this.path = path;
        this.size = size;
        this.file = file;
        this.mTime = mTime;
        this.mSizeError = mSizeError;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public String getFile() {
        return file;
    }

    public String getmTime() {
        return mTime;
    }

    public int getmSizeError() {
        return mSizeError;
    }
}
