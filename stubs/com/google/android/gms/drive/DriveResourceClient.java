// Stand-in for Google Drive's DriveResourceClient: keeps each file in <files dir>/drive/ as <id>.data plus an <id>.meta sidecar (title, creation time); results arrive through the stand-in tasks.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Except for openFile, each call does its file work on the calling thread and returns a task that
 * is already finished; the real client does the work in the background.
 */
public class DriveResourceClient {
    private static final String PART = ".part";
    private static final String DATA = ".data";
    private static final String META = ".meta";

    private final File dir;

    DriveResourceClient(Context context) {
        dir = new File(context.getFilesDir(), "drive");
    }

    public Task<DriveFolder> getRootFolder() {
        final DriveId root = new DriveId(null);
        return Tasks.forResult((DriveFolder) () -> root);
    }

    // New contents are written to <id>.part until createFile commits them.
    public Task<DriveContents> createContents() {
        File part = new File(dir, UUID.randomUUID() + PART);
        try {
            if (!dir.isDirectory() && !dir.mkdirs() || !part.createNewFile()) {
                throw new IOException("Cannot create " + part);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveContents(part, true));
    }

    // The only folder is the root, so the parent is not recorded.
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        String name = contents.file.getName();
        String id = name.substring(0, Math.max(0, name.length() - PART.length()));
        Properties meta = new Properties();
        meta.setProperty("title", changeSet.title);
        meta.setProperty("created", String.valueOf(System.currentTimeMillis()));
        try {
            if (!contents.writable || !name.endsWith(PART) || !contents.file.renameTo(new File(dir, id + DATA))) {
                throw new IOException("These contents cannot be committed");
            }
            try (OutputStream out = new FileOutputStream(new File(dir, id + META))) {
                meta.store(out, null);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveId(id).asDriveFile());
    }

    // Every stored file is a child of the root and none is trashed; the result is newest first by creation time.
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        List<Metadata> items = new ArrayList<>();
        File[] metaFiles = dir.listFiles((d, n) -> n.endsWith(META));
        try {
            for (File f : metaFiles == null ? new File[0] : metaFiles) {
                Properties meta = new Properties();
                try (InputStream in = new FileInputStream(f)) {
                    meta.load(in);
                }
                String id = f.getName().substring(0, f.getName().length() - META.length());
                items.add(new Metadata(new DriveId(id), Long.parseLong(meta.getProperty("created", "0"))));
            }
        } catch (IOException | NumberFormatException e) {
            return Tasks.forException(e);
        }
        Collections.sort(items, (a, b) -> Long.compare(b.created, a.created));
        return Tasks.forResult(new MetadataBuffer(items));
    }

    // Calls back on the main thread with read-only contents, or onError when the file is gone.
    public void openFile(DriveFile file, int openMode, final OpenFileCallback callback) {
        String id = file.getDriveId().id;
        final File data = new File(dir, id + DATA);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (id == null || !data.isFile()) {
                callback.onError(new FileNotFoundException("No such Drive file: " + id));
                return;
            }
            if (data.length() > 0) {
                callback.onProgress(data.length(), data.length());
            }
            callback.onContents(new DriveContents(data, false));
        });
    }

    public Task<Void> delete(DriveResource resource) {
        String id = resource.getDriveId().id;
        if (id == null || !new File(dir, id + META).delete()) {
            return Tasks.forException(new FileNotFoundException("No such Drive file: " + id));
        }
        new File(dir, id + DATA).delete();
        return Tasks.forResult(null);
    }

    // Uncommitted new contents are thrown away; read-only contents need no cleanup.
    public Task<Void> discardContents(DriveContents contents) {
        if (contents.writable) {
            contents.file.delete();
        }
        return Tasks.forResult(null);
    }
}
