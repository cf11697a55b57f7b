/*
 * Robolectric tests of the lottery screen. Tickets, owed wins, the first-use counter, the set of
 * still-locked items and the draw time all live in the "LOCK" preferences; each test seeds them,
 * builds the screen and reads them back. draw presses Start and advances the main looper past the
 * animation, so the outcome appears in the info text. The tests cover the first-use days, owed
 * wins, the 24-hour refill, how long the countdown lives and the new-item mark in the three
 * pickers.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.CustomizeActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LotteryActivityTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences lock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LOCK", 0);
    }

    /**
     * Replaces the whole still-locked set; called with no arguments, it stores an empty set,
     * meaning nothing is left to win.
     */
    private static void setLocked(String... items) {
        lock().edit().putStringSet(s(R.string.forUnlock), new HashSet<>(Arrays.asList(items))).commit();
    }

    /**
     * Returns -1 when the key was never written, so an unset count can't pass as 0 tickets.
     */
    private static int tickets() {
        return lock().getInt(s(R.string.numberOfTickets), -1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LotteryActivity open() {
        return Robolectric.buildActivity(LotteryActivity.class).setup().get();
    }

    /** Presses Start, lets the 2.5 s animation run out and returns the info text. */
    private static String draw(LotteryActivity lottery) {
        lottery.findViewById(R.id.startButton).performClick();
        // idleFor runs the callbacks due within the next 3 s of looper time, which covers the
        // whole animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return text(lottery, R.id.lotteryInfoText);
    }

    private static boolean won(String info) {
        // Any of the three win messages counts as a win; a loss or the "everything unlocked" text
        // does not.
        return Arrays.asList(s(R.string.wonBgText), s(R.string.wonCardText), s(R.string.wonEmotionText)).contains(info);
    }

    /**
     * Builds a fresh picker each time, so the tile shows what is stored now rather than the state
     * of an earlier screen.
     */
    private static View tile(Class<? extends Activity> picker, int listId, int position) {
        Activity activity = Robolectric.buildActivity(picker).setup().get();
        return TestUtil.row((RecyclerView) activity.findViewById(listId), position);
    }

    @Test
    public void aDrawWinsAnEmotionThatIsThenChoosableInItsPicker() {
        // Only emotion_11 is locked, so a win can only be that emotion, and winning it empties the
        // set.
        setLocked("emotion_11");
        CustomizeActivity customize = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        customize.findViewById(R.id.lotery_card).performClick();
        Intent toLottery = shadowOf(customize).getNextStartedActivity();
        assertEquals(LotteryActivity.class.getName(), toLottery.getComponent().getClassName());
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class, toLottery).setup().get();

        lottery.findViewById(R.id.startButton).performClick();
        // Straight after the click, before the animation ends, the info text reads the please-wait
        // message.
        assertEquals(s(R.string.pleaseWaitText), text(lottery, R.id.lotteryInfoText));
        assertEquals(s(R.string.wonEmotionText), draw(lottery));
        assertEquals(View.VISIBLE, lottery.findViewById(R.id.emotionImage).getVisibility());
        assertEquals(lottery.getResources().getStringArray(R.array.emotionNames)[11], text(lottery, R.id.emotionName));
        // The draw spent one ticket, leaving 3.
        assertEquals(3, tickets());
        assertTrue(lock().getStringSet(s(R.string.forUnlock), null).isEmpty());

        View won = tile(EmotionsActivity.class, R.id.emotions_recyclerView, 11);
        assertEquals(View.INVISIBLE, won.findViewById(R.id.lock_image).getVisibility());
        assertEquals(View.VISIBLE, won.findViewById(R.id.present_image).getVisibility());
        won.findViewById(R.id.card_view).performClick();
        // The emotion picker returns the chosen position, 11, as its result code.
        assertEquals(11, shadowOf((Activity) won.getContext()).getResultCode());
    }

    @Test
    public void firstUseDaysWinEveryTicketThenAllButTheLast() throws Exception {
        // Day one (firstUseLottery 3): all four tickets win, owed or not.
        lock().edit().putInt(s(R.string.numberOfRewards), 0).putInt(s(R.string.numberOfTickets), 4).commit();
        LotteryActivity lottery = open();
        for (int i = 0; i < 4; i++) {
            // Each draw spends one ticket, so four draws use the whole day's supply.
            assertTrue(won(draw(lottery)));
        }
        // Spending the last ticket lowers the first-use counter by one, from 3 to 2.
        assertEquals(2, lock().getInt(s(R.string.firstUseLottery), 0));
        // The last ticket stamps the time, starts the countdown and schedules both reminders.
        assertTrue(System.currentTimeMillis() - lock().getLong(s(R.string.lotteryTime), 0) < 60_000);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by their PendingIntent request code; other scheduled alarms do not
        // fail the check.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getRequestCode())
                .collect(Collectors.toSet()).containsAll(Arrays.asList(45, 1)));
        // The countdown starts from 24 hours, so its first text reads 23:59: followed by the
        // seconds.
        TestUtil.waitFor(() -> text(lottery, R.id.startText).startsWith("23:59:"));
        lottery.findViewById(R.id.backButton).performClick();

        // Day two: every ticket but the last wins.
        setLocked("bg_10", "bg_11", "card_10", "card_11");
        // Four tickets and four locked items, with the first-use counter now at 2.
        lock().edit().putInt(s(R.string.numberOfTickets), 4).commit();
        LotteryActivity dayTwo = open();
        for (int i = 0; i < 3; i++) {
            assertTrue(won(draw(dayTwo)));
        }
        // The fourth draw loses even though items are still locked.
        assertEquals(s(R.string.lostlotteryText), draw(dayTwo));
        // The counter drops again, from 2 to 1.
        assertEquals(1, lock().getInt(s(R.string.firstUseLottery), 0));
        dayTwo.findViewById(R.id.backButton).performClick();
    }

    @Test
    public void owedWinsDecideOnceTheFirstDaysArePast() {
        // With firstUseLottery at 0 the first days are over, so only the count of owed wins
        // decides a draw.
        lock().edit().putInt(s(R.string.firstUseLottery), 0).putInt(s(R.string.numberOfTickets), 4)
                .putInt(s(R.string.numberOfRewards), 0).commit();
        LotteryActivity lottery = open();
        // With no wins owed, the draw loses.
        assertEquals(s(R.string.lostlotteryText), draw(lottery));
        // As many wins owed as tickets left (3): the draw must win.
        lock().edit().putInt(s(R.string.numberOfRewards), 3).commit();
        assertTrue(won(draw(lottery)));
        // The win uses up one owed win and one ticket: owed goes from 3 to 2, tickets from 3 to 2.
        assertEquals(2, lock().getInt(s(R.string.numberOfRewards), 0));
        assertEquals(2, tickets());
        // Nothing left to win: it says so, spends no ticket and stores a full count of 4.
        setLocked();
        assertEquals(s(R.string.unlockedEverythingText), draw(lottery));
        // The ticket count goes from 2 up to 4 instead of down.
        assertEquals(4, tickets());
    }

    @Test
    public void ticketsRefillOnlyOnceTheDayIsOver() throws Exception {
        // A minute before the day is over: no tickets, only the countdown.
        long stamp = System.currentTimeMillis() - DAY + 60_000;
        lock().edit().putInt(s(R.string.numberOfTickets), 0).putLong(s(R.string.lotteryTime), stamp).commit();
        LotteryActivity lottery = open();
        // Less than a minute is left by the first tick, so both hours and minutes read 00.
        TestUtil.waitFor(() -> text(lottery, R.id.startText).startsWith("00:00:"));
        assertEquals(0, tickets());
        // No reward is ever ready: the button stays hidden and a click earns nothing.
        View reward = lottery.findViewById(R.id.rewardButton);
        assertEquals(View.GONE, reward.getVisibility());
        reward.performClick();
        // Runs the posted end-of-video callback. It arrives unearned, so the info text asks the
        // user to come back and the stored stamp stays as it was.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.comeBackText), text(lottery, R.id.lotteryInfoText));
        assertEquals(stamp, lock().getLong(s(R.string.lotteryTime), 0));
        lottery.findViewById(R.id.backButton).performClick();

        // Past 24 hours: four tickets, two or three wins owed.
        lock().edit().putLong(s(R.string.lotteryTime), System.currentTimeMillis() - DAY - 1000).commit();
        LotteryActivity refilled = open();
        assertEquals(4, tickets());
        // The refill sets 2 or 3 owed wins, and the test accepts either.
        assertTrue(Arrays.asList(2, 3).contains(lock().getInt(s(R.string.numberOfRewards), 0)));
        // Any outcome text passes here; what matters is that the draw spends a ticket, going from
        // 4 to 3.
        assertNotEquals("", draw(refilled));
        assertEquals(3, tickets());
    }

    @Test
    public void theCountdownStopsWithItsScreen() throws Exception {
        // When the screen opens, only 2.5 s of the day are left on the countdown.
        lock().edit().putInt(s(R.string.numberOfTickets), 0)
                .putLong(s(R.string.lotteryTime), System.currentTimeMillis() - DAY + 2_500).commit();
        ActivityController<LotteryActivity> controller = Robolectric.buildActivity(LotteryActivity.class).setup();
        controller.pause().stop().destroy();
        // Thirty rounds of idling plus 100 ms sleeps give about 3 s, which is longer than the 2.5
        // s left.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The countdown ran out after the screen was gone, and nothing relaunched it.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /**
     * Seeds the item's own flag as false and its "_present" flag as true, then checks that tile 11
     * shows the new mark only until the first tap. The second, freshly built picker proves the tap
     * stored the change. The item name serves as the assertion message, so a failure names the
     * picker.
     */
    private static void assertNewMarkClearedOnFirstTap(Class<? extends Activity> picker, int listId, String item) {
        lock().edit().putBoolean(item, false).putBoolean(item + "_present", true).commit();
        View tile = tile(picker, listId, 11);
        assertEquals(item, View.VISIBLE, tile.findViewById(R.id.present_image).getVisibility());
        tile.findViewById(R.id.card_view).performClick();
        assertEquals(item, View.INVISIBLE, tile.findViewById(R.id.present_image).getVisibility());
        tile = tile(picker, listId, 11);
        assertEquals(item, View.INVISIBLE, tile.findViewById(R.id.present_image).getVisibility());
    }

    @Test
    public void newMarkOfAWonItemIsClearedOnFirstTap() {
        assertNewMarkClearedOnFirstTap(BackgroundsActivity.class, R.id.bg_recyclerView, "bg_11");
        assertNewMarkClearedOnFirstTap(CardsActivity.class, R.id.cards_recyclerView, "card_11");
        assertNewMarkClearedOnFirstTap(EmotionsActivity.class, R.id.emotions_recyclerView, "emotion_11");
    }
}
