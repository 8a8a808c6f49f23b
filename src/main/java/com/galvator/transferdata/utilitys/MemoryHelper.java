/*
 * Reports where external storage is rooted and how much space is free on it. The free-space query
 * first checks that the storage is mounted, then uses the byte count where the API has one and
 * multiplies block counts on older releases.
 */
package com.galvator.transferdata.utilitys;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * External storage checks for the backup.
 */
public class MemoryHelper {

    /**
     * The external storage root, ending in a separator so names can be appended directly.
     */
    public static String getPathExternalMemoryAccuracy() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * Free bytes on the external storage, 0 when it is not mounted.
     */
    public static long getAvailableExternalMemorySizeAccuracy() {
        if (!isExternalStorageAccuracy()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // getAvailableBytes exists from API 18 on; older releases only give block counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        }
        // Both factors are widened before multiplying so the product cannot overflow int:
        // 3,000,000 blocks × 4096 bytes is 12,288,000,000, far above the int limit.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAccuracy() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
