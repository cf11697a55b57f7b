// Stand-in for Google Drive's DriveContents: streams over a local file (new contents until createFile commits them, or a stored file opened read-only).
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File file;
    final boolean writable;

    DriveContents(File file, boolean writable) {
        this.file = file;
        this.writable = writable;
    }

    /**
     * Reads new contents too, while the real class refuses to read write-only contents.
     */
    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        if (!writable) {
            throw new IllegalStateException("Contents were opened read-only");
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
