// Stand-in for Google Drive's SortableField: the CREATED_DATE field name for sort orders.
package com.google.android.gms.drive.query;

public final class SortableField {
    public static final SortableField CREATED_DATE = new SortableField();

    private SortableField() {
    }
}
