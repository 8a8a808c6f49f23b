// Stand-in for play-services-drive's MetadataBuffer: the cloud drive's client is not served by
// any package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

import java.util.List;

/**
 * Stand-in result of a query: the metadata of each folder or file found, in name order.
 */
public class MetadataBuffer {

    /**
     * A plain list. The real buffer must also be released.
     */
    private final List<Metadata> metadata;

    MetadataBuffer(List<Metadata> metadata) {
        this.metadata = metadata;
    }

    public int getCount() {
        return metadata.size();
    }

    public Metadata get(int index) {
        return metadata.get(index);
    }
}
