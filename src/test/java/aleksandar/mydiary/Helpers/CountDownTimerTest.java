/*
 * Checks the app's own CountDownTimer, 1000 ms in 250 ms steps, against the Robolectric main
 * looper's clock: tick values, pausing, resuming from the time left, finishing once and
 * cancelling. Each test builds a timer whose callbacks record every tick's remaining time in ticks
 * and count finishes.
 */
package aleksandar.mydiary.Helpers;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerTest {

    private final List<Long> ticks = new ArrayList<>();
    private int finishes;

    private CountDownTimer newTimer() {
        return new CountDownTimer(1000, 250) {
            @Override
            public void onTick(long millisUntilFinished) {
                ticks.add(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                finishes++;
            }
        };
    }

    @Test
    public void ticksPausesResumesFromTimeLeftAndFinishes() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        CountDownTimer timer = newTimer();
        // start returns the timer itself, which lets cancelStopsTicksAndFinish chain it.
        assertEquals(timer, timer.start());

        looper.idleFor(Duration.ofMillis(250));
        // The first tick fires at once with 1000 left; 250 ms later the second reports 750.
        assertEquals(Arrays.asList(1000L, 750L), ticks);

        timer.pause();
        looper.idleFor(Duration.ofSeconds(10));
        // Ten seconds while paused add no tick and no finish, so the clock is frozen.
        assertEquals(2, ticks.size());
        assertEquals(0, finishes);

        timer.resume();
        looper.idleFor(Duration.ofMillis(500));
        // Resuming repeats 750, the time left at pause, then ticks 500 and 250 within 500 ms;
        // nothing finishes yet.
        assertEquals(Arrays.asList(1000L, 750L, 750L, 500L, 250L), ticks);
        assertEquals(0, finishes);

        looper.idleFor(Duration.ofMillis(250));
        // After 250 ms more the time left reaches zero and onFinish runs once, with no tick
        // reported at 0.
        assertEquals(1, finishes);

        // A finished timer neither pauses nor resumes into a second finish.
        timer.pause();
        timer.resume();
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(1, finishes);
        assertEquals(5, ticks.size());
    }

    @Test
    public void cancelStopsTicksAndFinish() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        CountDownTimer timer = newTimer().start();
        looper.idleFor(Duration.ofMillis(250));
        timer.cancel();
        // Resume after cancel must not restart it; ticks stay at the two from before.
        timer.resume();
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(1000L, 750L), ticks);
        assertEquals(0, finishes);
    }
}
