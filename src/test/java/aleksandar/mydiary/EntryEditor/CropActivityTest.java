package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static aleksandar.mydiary.Fragments.GalleryFragmentTest.putImage;
import static aleksandar.mydiary.Fragments.GalleryFragmentTest.setUpDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /**
     * Opaque ARGB colours, as BufferedImage.getRGB returns them.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    private Context context;
    private File photo;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        photo = putImage(setUpDevice(), "photo.png", false);
    }

    /** Opens the crop screen on the 40x20 photo (left half red) in a mode, clicks the buttons, then Done. */
    private CropActivity crop(int mode, int... buttons) {
        // The crop screen takes its mode from this static field, so it is set before every build.
        Constants.IMAGE_MODE = context.getString(mode);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class,
                new Intent().putExtra("url", photo.getPath())).setup().get();
        for (int button : buttons) {
            crop.findViewById(button).performClick();
        }
        crop.findViewById(R.id.nextButton).performClick();
        // Runs the main-thread work posted by Done before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /** A 720x720 PNG in the app's files, with these colours in its quarters (TL, TR, BL, BR). */
    private void assertSaved(String path, int... quarters) throws Exception {
        File file = new File(path);
        assertEquals(new File(context.getFilesDir(), "aleksandar.mydiary"), file.getParentFile());
        // Bytes 1 to 3 of every PNG file spell "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, "US-ASCII"));
        BufferedImage image = ImageIO.read(file);
        assertEquals(720, image.getWidth());
        assertEquals(720, image.getHeight());
        // Pixels 180 and 540 are the centres of the two halves of 720.
        assertArrayEquals(quarters, new int[]{image.getRGB(180, 180), image.getRGB(540, 180),
                image.getRGB(180, 540), image.getRGB(540, 540)});
    }

    @Test
    public void doneSavesTheRotatedSquareAndTheModeDecidesWhereItGoes() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("IMAGE", Context.MODE_PRIVATE);
        String added = context.getString(R.string.new_add), main = context.getString(R.string.edit_main);

        // New entry: the editor opens with the centred square; nothing waits in the prefs.
        CropActivity crop = crop(R.string.new_main);
        Intent editor = shadowOf(crop).getNextStartedActivity();
        assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The centred 20x20 square of the 40x20 photo spans x 10 to 30. Red ends at x 20, so the
        // square is red on the left and blue on the right.
        assertSaved(editor.getStringExtra("url"), RED, BLUE, RED, BLUE);
        assertEquals(0, prefs.getAll().size());

        // Extra image, rotated right: the path waits under new_add for the editor; the screens close.
        crop = crop(R.string.new_add, R.id.rotateRightButton);
        assertNull(shadowOf(crop).getNextStartedActivity());
        assertTrue(crop.isFinishing());
        String extra = prefs.getString(added, null);
        // A clockwise turn moves the red left side to the top.
        assertSaved(extra, RED, RED, BLUE, BLUE);
        assertNull(prefs.getString(main, null));

        // Changed main image, rotated left: the path waits under edit_main.
        crop = crop(R.string.edit_main, R.id.rotateLeftButton);
        assertNull(shadowOf(crop).getNextStartedActivity());
        assertTrue(crop.isFinishing());
        // A counter-clockwise turn moves the red left side to the bottom.
        assertSaved(prefs.getString(main, null), BLUE, BLUE, RED, RED);
        // Each mode writes only its own key, so the extra image's path is still there.
        assertEquals(extra, prefs.getString(added, null));
    }
}
