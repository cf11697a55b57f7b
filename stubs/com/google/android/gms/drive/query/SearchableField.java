// Stand-in for Google Drive's SearchableField: the TRASHED field name for filters.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final SearchableField TRASHED = new SearchableField();

    private SearchableField() {
    }
}
