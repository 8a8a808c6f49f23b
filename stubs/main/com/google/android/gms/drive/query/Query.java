// Stand-in for play-services-drive's query.Query: the cloud drive's client is not served by any
// package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in query over a folder's children: an item matches when it meets every filter.
 */
public class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Whether an item of this title meets every filter. Used by the stand-in DriveResourceClient.
     */
    public boolean matches(String title) {
        // The library's Query has no such method, since the Drive service evaluates queries; here
        // a query without filters matches every title.
        for (Filter filter : filters) {
            if (!filter.matches(title)) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(filters));
        }
    }
}
