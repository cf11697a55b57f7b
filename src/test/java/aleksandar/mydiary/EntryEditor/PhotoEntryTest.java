/*
 * Exercises the photo flows end to end under Robolectric with native graphics: picking a gallery
 * image, cropping it, saving an entry and seeing the cropped photo on the home card; capturing
 * with a camera app across a picker recreation; adding, discarding and replacing images in the
 * editor; and sharing images from editor and reader. setUpDevice gives each test a MediaStore and
 * a Pictures folder, and putImage writes the red and blue test PNGs. Activities are built by hand
 * from the intents their predecessors started; pickAndCrop walks picker to crop and save walks
 * editor to database.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import static aleksandar.mydiary.Fragments.GalleryFragmentTest.putImage;
import static aleksandar.mydiary.Fragments.GalleryFragmentTest.setUpDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics decode and draw real bitmaps, which lets the home card's pixel colours be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEntryTest {

    /**
     * Public Pictures folder from setUpDevice; gallery images are written there and the share copy
     * JPEG_TEMP.png is looked for there.
     */
    private File pictures;

    @Before
    public void setUp() {
        pictures = setUpDevice();
        // Empties the entry table so save can expect exactly one row.
        DiaryApplication.db.diaryEntryDao().deleteAll();
    }

    /** Follows the picker intent, taps the first gallery image and presses Done on the crop screen. */
    private CropActivity pickAndCrop(Intent pickerIntent) throws Exception {
        assertEquals(PhotoPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pickerIntent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // The grid fills after the activity is set up, so the test waits for at least one cell.
        TestUtil.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        TestUtil.row(grid, 0).findViewById(R.id.image).performClick();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        crop.findViewById(R.id.nextButton).performClick();
        // Runs the work the crop screen posted to the main looper, so the caller sees the started
        // activity and the saved file.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /** The one image the crop screen has saved in the app's files. */
    private static File cropped() {
        // The crop output directory must hold exactly one file; in the editor test the first crop
        // is discarded and deleted before the second, so the count stays one.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "aleksandar.mydiary").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static DiaryEntry save(EntryEditorActivity editor) throws Exception {
        ((EditText) editor.findViewById(R.id.editDescText)).setText("At the sea");
        editor.findViewById(R.id.nextButton).performClick();
        TestUtil.waitFor(editor::isFinishing);
        // setUp emptied the table, so the single row is the entry just saved.
        assertEquals(1, DiaryApplication.db.diaryEntryDao().getAll().size());
        return DiaryApplication.db.diaryEntryDao().getAll().get(0);
    }

    private void assertSharesCopyOf(File original, Intent chooser) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Started for a result in this task, so the copy lives until the target is done.
        assertEquals(0, send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("image/*", send.getType());
        // The chooser shares a copy under a fixed name through the app's FileProvider, not the
        // original path.
        assertEquals(Uri.parse("content://aleksandar.mydiary/pictures/JPEG_TEMP.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Byte equality with the given original proves the copy came from that file; in the
        // sharing test the extra holds different bytes, so it also tells which image was shared.
        assertArrayEquals(Files.readAllBytes(original.toPath()),
                Files.readAllBytes(new File(pictures, "JPEG_TEMP.png").toPath()));
    }

    @Test
    public void newPhotoEntryGoesFromTheGalleryThroughCropToTheHomeCard() throws Exception {
        // The MediaStore row makes the picker list Pictures and so this photo.
        putImage(pictures, "photo.png", true);
        ActivityController<MainActivity> homeController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = homeController.get();
        // The floating button opens the menu whose camera action starts the picker.
        home.findViewById(R.id.floatingActionButton).performClick();
        home.findViewById(R.id.cameraActionButton).performClick();
        CropActivity crop = pickAndCrop(shadowOf(home).getNextStartedActivity());

        Intent editor = shadowOf(crop).getNextStartedActivity();
        assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the cropped file's path as the "url" extra.
        assertEquals(cropped().getPath(), editor.getStringExtra("url"));
        DiaryEntry entry = save(Robolectric.buildActivity(EntryEditorActivity.class, editor).setup().get());
        assertEquals(cropped().getPath(), entry.getMainImageUrl());
        assertTrue(crop.isFinishing());

        // Pausing and resuming the home screen lets its list show the newly saved entry.
        homeController.pause().resume();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1
                && ((ImageView) TestUtil.row(list, 0).findViewById(R.id.main_image)).getDrawable() != null);
        // The card shows the photo's centre: red on the left, blue on the right.
        ImageView card = TestUtil.row(list, 0).findViewById(R.id.main_image);
        Bitmap shown = ((BitmapDrawable) card.getDrawable()).getBitmap();
        // The 40x20 source is red on its left half and blue on its right; sampling 2 px from the
        // left and 3 px from the right at mid-height shows both halves reached the card.
        assertEquals(Color.RED, shown.getPixel(2, shown.getHeight() / 2));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 3, shown.getHeight() / 2));
    }

    @Test
    public void cameraPhotoGoesToTheCropScreen() throws Exception {
        // A camera app with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category is registered
        // so the picker's capture intent resolves.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);

        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class).setup();
        PhotoPickerActivity picker = controller.get();
        picker.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri points through the app's FileProvider into Pictures, and the target file
        // must exist before the camera writes to it.
        assertTrue(output.toString().startsWith("content://aleksandar.mydiary/pictures/JPEG_"));
        File photo = new File(pictures, output.getLastPathSegment());
        assertTrue(photo.exists());

        // The picker is recreated, as on a rotation, while the camera is open.
        picker = controller.recreate().get();
        // The result goes to the recreated picker, which must still know the photo path: the crop
        // intent's url must equal the file made before recreation.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(picker).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("url"));
        shadowOf(picker).clearNextStartedActivities();
        // After recreation the camera button must still start a capture.
        picker.findViewById(R.id.cameraButton).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(picker).getNextStartedActivity().getAction());
    }

    @Test
    public void extraPhotosAreAddedAndDiscardedAndTheMainImageChanged() throws Exception {
        // main.png sits in a folder without MediaStore rows, so the picker grid offers only
        // extra.png.
        File main = putImage(new File(pictures.getParentFile(), "old"), "main.png", false);
        putImage(pictures, "extra.png", true);
        ActivityController<EntryEditorActivity> controller = Robolectric.buildActivity(EntryEditorActivity.class,
                new Intent().putExtra("url", main.getPath())).setup();
        EntryEditorActivity editor = controller.get();
        RecyclerView strip = editor.findViewById(R.id.extraImagesHolder);

        editor.findViewById(R.id.addImageButton).performClick();
        assertTrue(pickAndCrop(shadowOf(editor).getNextStartedActivity()).isFinishing());
        // The editor is paused and resumed, as when returning from the picker, before the strip is
        // counted.
        controller.pause().resume();
        assertEquals(1, strip.getAdapter().getItemCount());
        File added = cropped();

        TestUtil.row(strip, 0).findViewById(R.id.image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The extra image's dialog hides Change but offers Discard, which removes the strip item,
        // deletes the cropped file and closes the dialog.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.changeButton).getVisibility());
        dialog.findViewById(R.id.discardButton).performClick();
        assertEquals(0, strip.getAdapter().getItemCount());
        assertFalse(added.exists());
        assertFalse(dialog.isShowing());

        editor.findViewById(R.id.imageView).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The main image's dialog has no Discard; Change opens the picker again to replace it.
        assertEquals(View.GONE, dialog.findViewById(R.id.discardButton).getVisibility());
        dialog.findViewById(R.id.changeButton).performClick();
        pickAndCrop(shadowOf(editor).getNextStartedActivity());
        controller.pause().resume();
        DiaryEntry entry = save(editor);
        assertEquals(cropped().getPath(), entry.getMainImageUrl());
        // The main image is now the second crop, and the discarded extra is not saved.
        assertEquals(Collections.emptyList(), entry.getExtraImageUrl());
    }

    @Test
    public void sharingSendsAFileProviderUriOfACopy() throws Exception {
        File dir = new File(pictures.getParentFile(), "diary");
        File main = putImage(dir, "main.png", false);
        File extra = new File(dir, "extra.png");
        // The extra gets arbitrary bytes unlike main's PNG, so the byte comparison in
        // assertSharesCopyOf can tell the two apart.
        Files.write(extra.toPath(), "other bytes".getBytes());

        // Editor: the image dialog's share button; the copy goes once the chooser returns.
        EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class,
                new Intent().putExtra("url", main.getPath())).setup().get();
        editor.findViewById(R.id.imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertSharesCopyOf(main, chooser);
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        // Once the chooser returns, the editor removes the shared copy.
        assertFalse(new File(pictures, "JPEG_TEMP.png").exists());

        // Reader: the pager holds the main image, then the extras; the tapped one is shared.
        DiaryEntry entry = new DiaryEntry();
        entry.setDescription("At the sea");
        entry.setDate(new Date());
        entry.setMainImageUrl(main.getPath());
        entry.setExtraImageUrl(Collections.singletonList(extra.getPath()));
        DiaryApplication.db.diaryEntryDao().insert(entry);
        EntryReaderActivity reader = Robolectric.buildActivity(EntryReaderActivity.class, new Intent()
                .putExtra("id", DiaryApplication.db.diaryEntryDao().getAll().get(0).getUid())).setup().get();
        ViewGroup holder = reader.findViewById(R.id.extraImagesHolder);
        TestUtil.waitFor(() -> holder.getChildCount() == 1
                && ((RecyclerView) holder.getChildAt(0)).getAdapter().getItemCount() == 2);
        RecyclerView pager = (RecyclerView) holder.getChildAt(0);
        // Row 1 is the extra and row 0 the main image, in the pager's order.
        TestUtil.row(pager, 1).findViewById(R.id.shareButton).performClick();
        assertSharesCopyOf(extra, shadowOf(reader).getNextStartedActivity());
        TestUtil.row(pager, 0).findViewById(R.id.shareButton).performClick();
        assertSharesCopyOf(main, shadowOf(reader).getNextStartedActivity());
    }
}
