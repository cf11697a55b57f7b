package aleksandar.mydiary;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's AsyncTasks, which run on real background threads, and lays out lists. */
public final class TestUtil {

    private TestUtil() {
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of about 10 ms, so roughly 5 seconds in all.
        for (int i = 0; i < 500; i++) {
            // Runs whatever the background tasks have posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails with this message.
        assertTrue("condition not met in time", condition.call());
    }

    /** Lays a list out at a fixed size and returns the row at that position. */
    public static View row(RecyclerView list, int position) {
        // Exact sizes make the list lay out its rows. The 20000 px height lets far positions get a
        // holder instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
