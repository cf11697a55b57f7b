// Stand-in for Google Drive's SortOrder: inert; local queries always list newest first by creation time.
package com.google.android.gms.drive.query;

public class SortOrder {
    private SortOrder() {
    }

    public static class Builder {
        public Builder addSortDescending(SortableField field) {
            return this;
        }

        public SortOrder build() {
            return new SortOrder();
        }
    }
}
