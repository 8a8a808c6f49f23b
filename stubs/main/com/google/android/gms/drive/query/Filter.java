// Stand-in for play-services-drive's query.Filter: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive.query;

/**
 * Stand-in condition of a query: a field equal to a value.
 */
public final class Filter {

    private final SearchableField field;
    private final String value;

    Filter(SearchableField field, String value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(String title) {
        return field == SearchableField.TITLE && value != null && value.equals(title);
    }
}
