// Stand-in for play-services-drive's MetadataChangeSet: the cloud drive's client is not served by
// any package registry reached here. Written from this app's callers (MainActivity) only.
package com.google.android.gms.drive;

/**
 * Stand-in metadata for a folder or file about to be made. The title becomes its name on this
 * machine; the MIME type and the star are kept but change nothing there.
 */
public class MetadataChangeSet {

    private final String title;
    private final String mimeType;
    private final Boolean starred;

    private MetadataChangeSet(Builder builder) {
        this.title = builder.title;
        this.mimeType = builder.mimeType;
        this.starred = builder.starred;
    }

    String getTitle() {
        return title;
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private Boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
