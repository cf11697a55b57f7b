// Stand-in for Google Drive's DriveResource: a file or folder of the local Drive folder, known by its DriveId.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
