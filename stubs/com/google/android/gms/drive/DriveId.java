// Stand-in for Google Drive's DriveId: the name of a file in the local Drive folder (null for the root folder).
package com.google.android.gms.drive;

public class DriveId {
    final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return () -> this;
    }

    public DriveResource asDriveResource() {
        return asDriveFile();
    }
}
