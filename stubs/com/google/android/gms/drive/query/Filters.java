// Stand-in for Google Drive's Filters: builds inert filters (the local Drive never trashes a file).
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(SearchableField field, Object value) {
        return new Filter() {
        };
    }
}
