package aleksandar.mydiary.Fragments;

import aleksandar.mydiary.EntryEditor.PhotoPickerActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    /** The device's MediaStore: keeps the inserted rows and answers queries with them. */
    public static class MediaProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come back in the asked order, and a column a row lacks comes back null.
            // Selection, arguments and sort order are ignored, so every row is returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's Uri ends in its 1-based count.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Gives the device a MediaStore and the storage permissions; returns its Pictures folder. */
    public static File setUpDevice() {
        // Registering under MediaStore's authority routes the app's MediaStore queries and inserts
        // to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // As on a device, Pictures lies in the storage root (FileProvider's external-path);
        // Robolectric keeps the two in unrelated folders.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // FileProvider caches the roots it resolved in a static map, which outlives each test's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return pictures;
    }

    /** Writes a 40x20 PNG (left half red, right half blue) and, when asked, its MediaStore row. */
    public static File putImage(File dir, String name, boolean mediaRow) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // TYPE_INT_RGB has no alpha, so red and blue read back opaque, matching Color.RED and
        // Color.BLUE.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
            }
        }
        // The content is always PNG whatever the name says, so only the file name decides what the
        // picker lists.
        ImageIO.write(image, "png", file);
        if (mediaRow) {
            ContentValues row = new ContentValues();
            // Only the file path is stored; the folder to scan comes from it.
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        return file;
    }

    @Test
    public void listsTheImageFilesOfEveryFolderThatHoldsMediaStoreImages() throws Exception {
        File pictures = setUpDevice();
        File camera = new File(pictures.getParentFile(), "DCIM/Camera");
        TreeSet<String> expected = new TreeSet<>();
        // Pictures yields a.png, b.JPG and d.Png; Camera yields f.jpg and g.png: five in all.
        expected.add(putImage(pictures, "a.png", true).getPath());
        // The rest of a listed folder is read from disk, row or not; the extension must end the
        // name, in any letter case; subfolders are not entered.
        expected.add(putImage(pictures, "b.JPG", false).getPath());
        putImage(pictures, "c.jpeg.bak", false);
        expected.add(putImage(pictures, "d.Png", false).getPath());
        putImage(pictures, "notes.txt", false);
        putImage(new File(pictures, "sub"), "e.png", false);
        // Two rows of one folder list it once.
        expected.add(putImage(camera, "f.jpg", true).getPath());
        expected.add(putImage(camera, "g.png", true).getPath());
        // A folder without rows is not read.
        putImage(new File(pictures.getParentFile(), "Download"), "h.png", false);

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        View loading = picker.findViewById(R.id.loadingIndicator);
        // The loading indicator stays visible until the scan is done.
        TestUtil.waitFor(() -> loading.getVisibility() != View.VISIBLE);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each cell hands its path to the crop screen.
            TestUtil.row(grid, i).findViewById(R.id.image).performClick();
            shown.add(shadowOf(picker).getNextStartedActivity().getStringExtra("url"));
        }
        // The count also catches duplicates, which the set comparison below would hide.
        assertEquals(5, shown.size());
        assertEquals(expected, new TreeSet<>(shown));
    }
}
