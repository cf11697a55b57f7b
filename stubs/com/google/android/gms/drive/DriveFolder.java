// Stand-in for Google Drive's DriveFolder: only the root folder exists in the local stand-in.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
