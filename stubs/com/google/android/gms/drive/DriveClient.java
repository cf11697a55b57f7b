// Stand-in for Google Drive's DriveClient: an unused handle with no members.
package com.google.android.gms.drive;

public class DriveClient {
    DriveClient() {
    }
}
