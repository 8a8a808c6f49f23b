// Stand-in for play-services-drive's query.SearchableField: the cloud drive's client is not
// served by any package registry reached here. Written from this app's callers (MainActivity)
// only.
package com.google.android.gms.drive.query;

/**
 * Stand-in for the metadata fields a query can filter on.
 */
public final class SearchableField {

    /**
     * A folder's or file's title, which is its name on this machine.
     */
    public static final SearchableField TITLE = new SearchableField();

    /**
     * TITLE is the only field here; the library also offers others, such as MIME_TYPE, TRASHED and
     * PARENTS.
     */
    private SearchableField() {
    }
}
