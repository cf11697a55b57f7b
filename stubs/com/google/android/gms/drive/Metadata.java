// Stand-in for Google Drive's Metadata: one query result, a stored file and its creation time.
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId driveId;
    final long created;

    Metadata(DriveId driveId, long created) {
        this.driveId = driveId;
        this.created = created;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
