// Stand-in for play-services-drive's query.Filters: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive.query;

/**
 * Stand-in factory of query conditions.
 */
public final class Filters {

    private Filters() {
    }

    /**
     * Matches the items whose field equals the value exactly.
     */
    public static Filter eq(SearchableField field, String value) {
        // The value is a String here, while the library's eq is generic over the field's value
        // type.
        return new Filter(field, value);
    }
}
