/*
 * Strips Vietnamese diacritics from text through Unicode decomposition, with a separate mapping
 * for the two letters that decomposition leaves whole.
 */
package com.galvator.transferdata.utilitys;

import java.text.Normalizer;

/**
 * Vietnamese text helpers.
 */
public class VNCharacterUtils {

    /**
     * Returns the text without Vietnamese diacritics, e.g. "Đường phố" gives "Duong pho". The
     * letters are split into base letter and marks (NFD) and the marks dropped; đ/Đ have no such
     * split and are mapped to d/D. Null gives null.
     */
    public static String removeAccent(String s) {
        if (s == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        // The + removes a run of stacked marks in one match. For example, NFD splits "ờ" into "o",
        // a horn and a grave accent, and both marks go at once.
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replace('đ', 'd')
                .replace('Đ', 'D');
    }
}
