package aleksandar.mydiary.Helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Like android.os.CountDownTimer (callbacks on the main thread), but pause() keeps the time left
 * and resume() counts down from it. pause() does nothing unless the timer is running, and
 * resume() nothing unless it is paused.
 */
public abstract class CountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    /**
     * The main looper runs every callback on the UI thread, whichever thread starts the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long stopTimeInFuture;
    private long millisLeftAtPause;
    private boolean running;
    private boolean paused;

    /**
     * Each run reads the clock again, so the countdown follows elapsed time rather than the number
     * of ticks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // elapsedRealtime keeps counting through deep sleep.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                running = false;
                onFinish();
                return;
            }
            long tickStart = SystemClock.elapsedRealtime();
            onTick(millisLeft);
            // onTick may have cancelled or paused the timer.
            if (!running) {
                return;
            }
            long tickDuration = SystemClock.elapsedRealtime() - tickStart;
            long delay;
            // For example, with a 1000 ms interval, 400 ms left and a 50 ms onTick, the next run
            // comes 350 ms later.
            if (millisLeft < countDownInterval) {
                // The last tick: wait out what is left, then finish.
                delay = Math.max(0, millisLeft - tickDuration);
            } else {
                // Skip intervals that a slow onTick used up.
                delay = countDownInterval - tickDuration;
                // For example, with a 1000 ms interval and a 2300 ms onTick, the delay goes -1300,
                // then -300, then 700.
                while (delay < 0) {
                    delay += countDownInterval;
                }
            }
            handler.postDelayed(this, delay);
        }
    };

    /**
     * countDownInterval must be positive, or the catch-up loop in tick never ends.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts, or restarts, the full countdown. The first tick comes on the next main-loop pass.
     */
    public CountDownTimer start() {
        // Drops any queued tick so a restart never runs two chains at once.
        handler.removeCallbacks(tick);
        paused = false;
        running = true;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
        return this;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
    }

    public void pause() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        // Clamped at 0, so resuming after the end time goes straight to onFinish.
        millisLeftAtPause = Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
        running = false;
        paused = true;
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        running = true;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeftAtPause;
        handler.post(tick);
    }
}
