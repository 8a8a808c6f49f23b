/*
 * Converts a "|"-separated path string into an ordered list of File objects. Any failure is logged
 * through CommonsFunc, and the list built up to that point is returned.
 */
package com.galvator.transferdata.utilitys;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the path lists handed to FileTransferService back into files.
 */
public class ParseJson {
    public static final String TAG = ParseJson.class.getSimpleName();

    /**
     * Splits "path|path|...|" into one File per path, in order. Empty parts, such as the one after
     * the trailing "|", are skipped, and a single path without "|" gives one file. The files are
     * not checked for existence here. A null string gives an empty list.
     */
    public static List<File> parseStringToListFile(Context context, String paths) {
        List<File> lstResult = new ArrayList<>();
        try {
            // split takes a regex, so the bar must be escaped; a bare "|" would split between
            // every character. "/a|/b|" gives "/a" and "/b".
            for (String path : paths.split("\\|")) {
                // Also drops whitespace-only parts; a real path is added untrimmed, spaces
                // included.
                if (!path.trim().equals("")) {
                    lstResult.add(new File(path));
                }
            }
        } catch (Exception ex) {
            // A null paths ends up here, through the exception thrown by split.
            CommonsFunc.AddLogError(context, TAG + ".parseStringToListFile", ex);
        }
        return lstResult;
    }
}
