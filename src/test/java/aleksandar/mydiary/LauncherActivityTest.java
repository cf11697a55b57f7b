/*
 * Drives the splash screen under Robolectric, advancing the main looper past its configured
 * loading delay and checking which screen it opens. The shared helper playSplash builds the
 * activity, checks that nothing has started early, idles past the delay and returns the started
 * intent. The tests cover three cases: the route to the home list showing the sample first entry,
 * the route to the PIN screen when a PIN is stored, and a single start-ad request after the splash
 * is left and resumed twice.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Security.PinActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Returns the intent the splash started once its delay ran out; it also asserts the activity
     * is finishing, so callers only get a result when the splash has closed itself.
     */
    private Intent playSplash() throws Exception {
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Nothing is opened before loadingTime has passed.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        int loadingTime = splash.getResources().getInteger(R.integer.loadingTime);
        // The extra 500 ms gives the delayed step room to run: with a loadingTime of 3000 the
        // looper advances to 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(loadingTime + 500));
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return it again.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensHomeWithTheSampleEntry() throws Exception {
        Intent next = playSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final RecyclerView list = home.findViewById(R.id.recycler_view);
        // The list loads asynchronously, so the test polls until exactly one row, the sample
        // entry, is present.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The expected text is the predefinedSentences item at index
        // firstEntryPredefinedTextIndex, both read from resources.
        String sample = home.getResources().getStringArray(R.array.predefinedSentences)[
                home.getResources().getInteger(R.integer.firstEntryPredefinedTextIndex)];
        TextView text = TestUtil.row(list, 0).findViewById(R.id.descTextView);
        assertEquals(sample, text.getText().toString());
    }

    @Test
    public void leavingTheSplashTwiceRunsOneCountdown() throws Exception {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // A one-element array lets the anonymous subclass raise a counter that the test reads
        // afterwards, since captured locals must be effectively final.
        final int[] startAdRequests = {0};
        // The manager is created but not kept; the assertion below expects the launcher's start-ad
        // request to reach this override, which counts it and returns false.
        new WebelinxAdManager(controller.get(), false) {
            @Override
            public boolean showStartAd() {
                startAdRequests[0]++;
                return false;
            }
        };
        // Two pause/resume cycles leave the splash twice; the test requires this to yield one
        // countdown and one ad request, not two.
        controller.pause().resume().pause().resume();
        int loadingTime = controller.get().getResources().getInteger(R.integer.loadingTime);
        // Idling for twice the loading time would also let a second countdown fire, had one been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(loadingTime * 2));
        assertTrue(controller.get().isFinishing());
        assertEquals(1, startAdRequests[0]);
    }

    @Test
    public void splashOpensThePinScreenWhenAPinIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored PIN is in place before the splash reads it.
        context.getSharedPreferences("PIN", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.Pin), "1234").commit();
        Intent next = playSplash();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
    }
}
