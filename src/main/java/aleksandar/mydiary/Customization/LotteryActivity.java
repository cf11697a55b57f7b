/*
 * Runs a daily lottery where the user spends up to four tickets to win a random still-locked item
 * kept in the "LOCK" preferences. On open, getCurrentNumberOfTickets refills the tickets once 24
 * hours have passed since the stored lottery time, or else starts a per-second countdown to that
 * moment. A start click runs startLottery, which decides the outcome, spends a ticket and saves
 * any win; after a 2.5 second animation, stopLottery shows the result. Spending the last ticket
 * stamps the time and restarts the countdown, a rewarded video moves the stored time back three
 * hours, and reaching zero relaunches the screen so the refill runs again.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.FontTextView;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the ad manager's listener in onCreate; of the listener callbacks, only
 * interstitial close and rewarded video end do any work.
 */
public class LotteryActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener{

    /**
     * Preference key of the item won by the latest draw; it is also looked up as a drawable name,
     * and for emotions its second "_"-separated part is an index into emotionNames.
     */
    String unlocked;
    String[] emotionNames;
    View backButton;
    FontTextView startText, lotteryInfo, wonEmotionName;
    CardView startButton, rewardHolder;
    ImageView emotionImage, bgImage, lotteryImage, pin_0, pin_1, pin_2, pin_3;
    /**
     * 24 hours in milliseconds (86,400,000), the wait between ticket refills.
     */
    private final long TIME_TILL_NEXT_LOTTERY = 24 * 60 * 60 * 1000;
    /**
     * 3 hours in milliseconds (10,800,000), taken off the wait by a rewarded video.
     */
    private final long REWARD_TIME = 3 * 60 * 60 * 1000;
    Timer timer;
    AnimationDrawable frameAnimation;
    /**
     * Milliseconds until the next refill; set from the stored lottery time and lowered by 1000 on
     * each countdown tick.
     */
    long timeLeft;
    /**
     * Set while a draw animates; it blocks further start clicks and makes the back button do
     * nothing.
     */
    boolean startedLottery = false;
    private TimerTask timerTask;
    View bgHolder;

    /**
     * In-memory copy of the stored ticket count, shown by the four pins.
     */
    int numberOfTickets = 1;
    /**
     * Outcome of the current draw, decided in startLottery and read by stopLottery once the
     * animation ends.
     */
    boolean giveReward = false;
    SharedPreferences sharedPrefNotif;

    /**
     * Keeps startLotteryAgain from launching more than one new screen, since both the countdown
     * and the ad callback can call it.
     */
    boolean startedRecreate = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout fails, a toast is shown and the activity finishes before any
        // view is looked up.
        try {
            setContentView(R.layout.activity_lottery);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        sharedPrefNotif = getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
        // Must follow setContentView because it looks up the reward button and sets its click
        // listener.
        rewardVideoFunction();
        new WebelinxAdManager(this, false);
        // The listener is set on whatever instance getInstance returns, so the ad callbacks below
        // reach this activity.
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        int backgroundId = Constants.getInstance().appBackground;
        final ImageView backImage = findViewById(R.id.background);
        // Builds the drawable name from the chosen background number, e.g. 3 gives "bg_3".
        int resIdBack = getResources().getIdentifier("bg_" + backgroundId, "drawable", getPackageName());
        if (backImage != null) {
            try {
                GlideApp.with(this).load(resIdBack).into(backImage);
            } catch (OutOfMemoryError | Exception e) {
                Log.v("TAG", "OOM happened");
            }
        }


        startText = findViewById(R.id.startText);
        lotteryInfo = findViewById(R.id.lotteryInfoText);
        wonEmotionName = findViewById(R.id.emotionName);

        emotionNames = getResources().getStringArray(R.array.emotionNames);

        // Created before getCurrentNumberOfTickets runs, because that call may start the
        // countdown, which schedules on this timer and writes into startText found above.
        timer = new Timer();

        pin_0 = findViewById(R.id.pin_0);
        pin_1 = findViewById(R.id.pin_1);
        pin_2 = findViewById(R.id.pin_2);
        pin_3 = findViewById(R.id.pin_3);

        // Reads the stored count and refills it if the wait is over; it also sets timeLeft.
        numberOfTickets = getCurrentNumberOfTickets();
        updateTickets();

        backButton = findViewById(R.id.backButton);
        startButton = findViewById(R.id.startButton);
        lotteryImage = findViewById(R.id.lotteryImage);
        lotteryImage.setVisibility(View.VISIBLE);
        // The frame animation comes from the view background; if that fails, a static frame is
        // loaded instead and frameAnimation stays null, which later calls check for.
        try {
            lotteryImage.setBackgroundResource(R.drawable.lotery);
            frameAnimation = (AnimationDrawable) lotteryImage.getBackground();
        } catch (Exception| OutOfMemoryError e) {
            if (lotteryImage != null) {
            try {
                GlideApp.with(this).load(R.drawable.lotery_1).into(lotteryImage);
            } catch (OutOfMemoryError oom) {
                Log.v("TAG", "OOM happened");
            }
            }
        }
        emotionImage = findViewById(R.id.emotionImage);
        bgImage = findViewById(R.id.bgImage);
        bgHolder = findViewById(R.id.bgHolder);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The listener is attached only if tickets exist when the screen opens; with none, the
        // button stays inert until the countdown relaunches the screen. Each click checks again,
        // since tickets run out during the visit.
        if (numberOfTickets > 0) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!startedLottery && checkForTickets()) {
                        startedLottery = true;
                        startLottery();
                    }
                }
            });
        }
    }

    /**
     * Callers check for a ticket first; the lowered count is saved to "LOCK" right away and the
     * pins are redrawn.
     */
    void useTicket () {
        numberOfTickets--;
        SharedPreferences sharedPref = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(getString(R.string.numberOfTickets), numberOfTickets);
        editor.apply();
        updateTickets();
    }

    /**
     * Pins fill from pin_0 upward, e.g. 3 tickets gives pin_0 to pin_2 full and pin_3 empty; 0 or
     * any value outside 1 to 4 shows all pins empty.
     */
    private void updateTickets () {

        try {
            switch (numberOfTickets) {
                case 1:
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_3);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_2);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_1);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_0);
                    break;
                case 2:
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_3);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_2);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_1);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_0);
                    break;
                case 3:
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_3);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_2);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_1);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_0);
                    break;
                case 4:
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_3);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_2);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_1);
                    GlideApp.with(this).load(R.drawable.pin_full).into(pin_0);
                    break;
                default:
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_3);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_2);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_1);
                    GlideApp.with(this).load(R.drawable.pin_empty).into(pin_0);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }

    }

    void startLottery () {

        // The analytics event is sent only when the hasFlurry string resource says yes.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_lottery");
        }

        // Hides the previous result so only the spinning image and the wait text show.
        lotteryInfo.setText(R.string.pleaseWaitText);
        wonEmotionName.setVisibility(View.INVISIBLE);
        emotionImage.setVisibility(View.INVISIBLE);
        bgHolder.setVisibility(View.INVISIBLE);
        lotteryImage.setVisibility(View.VISIBLE);

        try {
            if (frameAnimation != null) {
                frameAnimation.start();
            }
        } catch (Exception| OutOfMemoryError e) {
            if (lotteryImage != null) {
                try {
                    GlideApp.with(this).load(R.drawable.lotery_2).into(lotteryImage);
                } catch (OutOfMemoryError oom) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }

        SharedPreferences sharedPref = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        // Works on a copy of the stored set of locked items, which is written back after a win.
        Set<String> forUnlock = new HashSet<>(sharedPref.getStringSet(getString(R.string.forUnlock), new HashSet<String>()));
        // Wins still owed in the current round of tickets, set to 2 or 3 at refill.
        int numberOfRewards = sharedPref.getInt(getString(R.string.numberOfRewards), 0);
        // Defaults to 3 when never stored, which marks the very first round.
        int firstUseLeft = sharedPref.getInt(getString(R.string.firstUseLottery), 3);
        SharedPreferences.Editor editor = sharedPref.edit();


        // An empty set means everything is already unlocked, which the else branch handles.
        if (!forUnlock.isEmpty()) {
            Random random = new Random();
            // Computed before the ticket is spent. With wins owed and more tickets than wins,
            // nextInt(100) >= 55 wins on 45 of the 100 values; once tickets no longer exceed owed
            // wins, every draw wins so the owed wins are paid out. E.g. 4 tickets and 2 owed wins
            // go by the odds, while 2 tickets with 2 wins left both win.
            int spareTickets = numberOfTickets - numberOfRewards;
            if (numberOfRewards > 0) {
                if (spareTickets > 0) {
                    giveReward = random.nextInt(100) >= 55;
                } else {
                    giveReward = true;
                }
            } else {
                giveReward = false;
            }
            // After this call numberOfTickets holds the tickets left after this draw, which the
            // checks below rely on.
            useTicket();

            // The first rounds override the odds: while firstUseLeft is 3, every draw wins; while
            // it is 2 or 1, every draw wins except the one that spends the last ticket.
            if (firstUseLeft > 0) {
                if (firstUseLeft == 3) {
                    giveReward = true;
                } else {
                    if (numberOfTickets > 0) {
                        giveReward = true;
                    } else {
                        giveReward = false;
                    }
                }
            }

            if (giveReward) {
                numberOfRewards--;
                // Picks a uniform index into the set's array form, so each locked item has the
                // same chance.
                int winningLocation = random.nextInt(forUnlock.size());
                unlocked = (String) forUnlock.toArray()[winningLocation];
                if (forUnlock.contains(unlocked)) {
                    forUnlock.remove(unlocked);
                }
                // Marks the item with false under its own key and with true under its key plus
                // "_present".
                editor.putBoolean(unlocked, false);
                editor.putBoolean(unlocked + "_present", true);
                // A fresh HashSet is written back because the set returned by getStringSet is
                // copied when it is read above rather than edited in place.
                editor.putStringSet(getString(R.string.forUnlock), forUnlock);
                editor.putInt(getString(R.string.numberOfRewards), numberOfRewards);
                editor.apply();
            }

            // firstUseLeft drops by one only when a round ends; e.g. 3 becomes 2 after the first
            // four wins, and after two more rounds it reaches 0 and the normal odds apply.
            if (numberOfTickets == 0 && firstUseLeft > 0) {
                firstUseLeft--;
                editor.putInt(getString(R.string.firstUseLottery), firstUseLeft);
                editor.apply();
            }

            // Lets the animation run for 2.5 seconds before the result is shown; any exception
            // from stopLottery is dropped.
            new CountDownTimer(2500, 500) {
                @Override
                public void onTick (long millisUntilFinished) {

                }

                @Override
                public void onFinish () {
                    try {
                        stopLottery();
                    } catch (Exception e) {

                    }
                }
            }.start();
        } else {
            // Nothing is left to win: no ticket is spent, the stored count is set to 4 and the
            // start button is enabled again.
            if (frameAnimation != null) {
                frameAnimation.stop();
            }
            lotteryInfo.setText(R.string.unlockedEverythingText);
            startedLottery = false;
            editor.putInt(getString(R.string.numberOfTickets), 4);
            editor.apply();
        }
    }

    void stopLottery () {

        // Enables the start button again for the next draw.
        startedLottery = false;

        if (frameAnimation != null) {
            frameAnimation.stop();
            // Rewinds the animation to its first frame so the next draw starts from the same
            // picture.
            frameAnimation.selectDrawable(0);
        }

        if (giveReward) {
            lotteryImage.setVisibility(View.INVISIBLE);

            // The won item's key doubles as its drawable name; an unknown name yields id 0.
            int resId = getResources().getIdentifier(unlocked, "drawable", getPackageName());
            if (unlocked.contains("emotion")) {
                if (emotionImage != null) {
                    try {
                        GlideApp.with(this).load(resId).into(emotionImage);
                    } catch (OutOfMemoryError | Exception e) {
                        Log.v("TAG", "OOM happened");
                    }
                    emotionImage.setVisibility(View.VISIBLE);
                }
                // A key of the form emotion_7 gives index 7 into emotionNames.
                int which = Integer.parseInt(unlocked.split("_")[1]);
                wonEmotionName.setText(emotionNames[which]);
                wonEmotionName.setVisibility(View.VISIBLE);
                lotteryInfo.setText(R.string.wonEmotionText);
            } else {
                if (bgImage != null) {
                    try {
                        GlideApp.with(this).load(resId).into(bgImage);
                    } catch (OutOfMemoryError | Exception e) {
                        Log.v("TAG", "OOM happened");
                    }
                }
                bgHolder.setVisibility(View.VISIBLE);
                // Non-emotion items share bgHolder; only the message differs between cards and
                // backgrounds.
                if (unlocked.contains("card")) {
                    lotteryInfo.setText(R.string.wonCardText);
                } else {
                    lotteryInfo.setText(R.string.wonBgText);
                }
            }
        } else {
            lotteryInfo.setText(R.string.lostlotteryText);
        }
        // When the last ticket is spent, the current time is stored as the lottery time, the full
        // 24 hours are counted down, reminders are scheduled and the countdown starts.
        if (numberOfTickets == 0) {
            SharedPreferences sharedPref = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            long timeNow = System.currentTimeMillis();
            editor.putLong(getString(R.string.lotteryTime), timeNow);
            editor.apply();
            timeLeft = TIME_TILL_NEXT_LOTTERY;

            DiaryApplication.sendNotification(getString(R.string.reminderLotteryText), timeLeft, DiaryApplication.LOTTERY_TIMER_CODE, false);
            clearLotteryTimerFlag();

            SharedPreferences sharedPrefSet = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            // The second reminder is skipped only if the lottery_on setting was turned off; it
            // defaults to on.
            boolean lottery = sharedPrefSet.getBoolean("lottery_on", true);

            if(lottery) {
                DiaryApplication.sendNotification(getString(R.string.reminderLotteryText), timeLeft, DiaryApplication.lotteryNotificationId, false);
            }
            startTimer();
        }
    }

    /**
     * Called on each countdown tick, so the reward button appears once a reward ad becomes ready
     * and hides while none is; visibility changes only when it differs.
     */
    private void checkRewardedVideo () {
        if (WebelinxAdManager.getInstance() != null && WebelinxAdManager.getInstance().checkIfRewardIsReady()) {
            if (rewardHolder != null) {
                if (rewardHolder.getVisibility() != View.VISIBLE) {
                    rewardHolder.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (rewardHolder != null) {
                if (rewardHolder.getVisibility() == View.VISIBLE) {
                    rewardHolder.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The click cancels the countdown while the ad plays; a cancelled Timer cannot schedule again,
     * which is why onRewardedVideoEnds builds a new one.
     */
    private void rewardVideoFunction () {

        rewardHolder = findViewById(R.id.rewardButton);
        rewardHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {

                if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("Reward Video Played");
                }
                if (WebelinxAdManager.getInstance() != null) {
                    WebelinxAdManager.getInstance().showUnityAdReward();
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                }
            }
        });
    }

    boolean checkForTickets () {
        return numberOfTickets > 0;
    }

    /**
     * timeLeft is the wait remaining from the stored time, e.g. a lottery 20 hours ago leaves 4
     * hours; with no stored time it is far below zero. A nonzero stored count is returned
     * unchanged; a zero count is refilled to 4 only after 24 hours, otherwise the countdown
     * starts.
     */
    int getCurrentNumberOfTickets () {
        SharedPreferences sharedPref = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        long time_now = System.currentTimeMillis();
        long previousLotteryTime = sharedPref.getLong(getString(R.string.lotteryTime), 0);
        timeLeft = TIME_TILL_NEXT_LOTTERY - (time_now - previousLotteryTime);

        int tickets = sharedPref.getInt(getString(R.string.numberOfTickets), 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (tickets == 0) {

            if (time_now > previousLotteryTime + TIME_TILL_NEXT_LOTTERY) {
                editor.putInt(getString(R.string.numberOfTickets), 4);
                tickets = 4;
                // nextInt(3) gives 0, 1 or 2, which become 2, 3 or 2 owed wins.
                int numberOfRewards = new Random().nextInt(3);
                if (numberOfRewards < 2) {
                    numberOfRewards += 2;
                }
                editor.putInt(getString(R.string.numberOfRewards), numberOfRewards);
                editor.apply();
            } else {
                if (lotteryInfo != null) {
                    lotteryInfo.setText(R.string.comeBackText);
                }
                startTimer();
            }
        }
        return tickets;
    }

    /**
     * Ticks once a second starting at once, so the first tick already takes off a second. The work
     * is posted to the UI thread because it changes views.
     */
    void startTimer () {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeLeft -= 1000;
                        if (timeLeft > 500) {
                            // Shows hours, minutes and seconds, e.g. 3,723,000 ms shows 01:02:03.
                            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeLeft),
                                    TimeUnit.MILLISECONDS.toMinutes(timeLeft) % TimeUnit.HOURS.toMinutes(1),
                                    TimeUnit.MILLISECONDS.toSeconds(timeLeft) % TimeUnit.MINUTES.toSeconds(1));
                            startText.setText(hms);
                            checkRewardedVideo();
                        } else {
                            // With half a second or less left, the timer is stopped and the screen
                            // relaunched to pick up the refilled tickets.
                            timer.cancel();
                            startLotteryAgain();
                        }
                    }
                });
            }
        };

        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Starts a fresh copy of this screen and closes this one, so onCreate runs the refill check
     * again.
     */
    private void startLotteryAgain() {
        if (!startedRecreate) {
            startedRecreate = true;
            Intent intent = new Intent(this, LotteryActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Moving the stored time 3 hours earlier makes the refill arrive 3 hours sooner, e.g. a stored
     * time T becomes T minus 10,800,000 ms.
     */
    private void moveLotteryTimeBack() {

        SharedPreferences sharedPref = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        long lotteryTimePast = sharedPref.getLong(getString(R.string.lotteryTime), 0);
        editor.putLong(getString(R.string.lotteryTime), lotteryTimePast - REWARD_TIME);
        editor.apply();
    }

    @Override
    protected void attachBaseContext (Context newBase) {
        SharedPreferences preference = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        final String language = preference.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }

    @Override
    public void onResume () {
        super.onResume();

        // Set true while the screen is visible and back to false in onPause.
        WebelinxAdManager.inApp = true;

        // Integer.MIN_VALUE in buttonsColor means no colour is set; the colour is applied only
        // when it differs from the current one.
        if (Constants.getInstance().buttonsColor != Integer.MIN_VALUE && Constants.getInstance().buttonsColor != startButton.getCardBackgroundColor().getDefaultColor()) {
            startButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
        }
    }

    @Override
    public void onBackPressed () {

        // During a draw, back does nothing. Otherwise, if showAd reports an ad, the screen stays
        // until onInterstitialClose finishes it; if not, the countdown is cancelled and the screen
        // closes at once.
        if (!(startedLottery || (WebelinxAdManager.getInstance() != null && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))))) {
            if (timer != null) {
                timer.cancel();
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
            finish();
        }
    }

    @Override
    public void onInterstitialShow(String networkName) {

    }

    @Override
    public void onInterstitialClose(String networkName) {
        // Only closing the ad named by the Ad string finishes the screen.
        if(networkName.equalsIgnoreCase(getResources().getString(R.string.Ad))) {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        finish();
        }
    }

    @Override
    public void onInterstitialLoaded(String interstitialName) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerFailedToLoad() {

    }

    @Override
    public void onRewardedVideoEnds(String adType, boolean rewarded) {
        // The old timer was cancelled when the ad started, so a new one is needed before
        // startTimer.
        timer = new Timer();
        // The countdown stood still while the ad played, so it is taken again from the stored
        // lottery time.
        timeLeft = TIME_TILL_NEXT_LOTTERY - (System.currentTimeMillis()
                - getSharedPreferences("LOCK", Context.MODE_PRIVATE).getLong(getString(R.string.lotteryTime), 0));

        if (adType.equalsIgnoreCase(getResources().getString(R.string.RewardVideo)) && rewarded) {
            // With at least 3 hours left, the reward is applied in full: the time spent watching
            // has already passed, and REWARD_TIME is taken off; e.g. 5 h at ad start and 4 h 59 m
            // at the end leaves 1 h 59 m.
            if (timeLeft >= REWARD_TIME) {
                timeLeft = timeLeft - REWARD_TIME;
                moveLotteryTimeBack();

                // Zero remains only when exactly 3 hours were left; the screen then relaunches to
                // refill.
                if (timeLeft > 0) {
                    DiaryApplication.sendNotification(getString(R.string.reminderLotteryText), timeLeft, DiaryApplication.LOTTERY_TIMER_CODE, true);
                    clearLotteryTimerFlag();

                    if (emotionImage != null) {
                        emotionImage.setVisibility(View.INVISIBLE);
                    }                    if (bgHolder != null) {
                        bgHolder.setVisibility(View.INVISIBLE);
                    }                    if (wonEmotionName != null) {
                        wonEmotionName.setVisibility(View.INVISIBLE);
                    }                    if (lotteryImage != null) {
                        lotteryImage.setVisibility(View.VISIBLE);
                    }                    if (lotteryInfo != null) {
                        lotteryInfo.setText(R.string.comeBackText);
                    }
                    startTimer();
                } else {
                    startLotteryAgain();
                }
            } else {
                // With under 3 hours left, the wait ends now: the stored time is still moved back
                // 3 hours, which puts it past the 24 hour mark, e.g. 2 hours left becomes one hour
                // past, so the relaunch refills.
                timeLeft = 0;
                moveLotteryTimeBack();
                startLotteryAgain();
            }
        } else {
            // An unrewarded or other ad just resumes the countdown, with the result views reset as
            // after a reward.
            if (emotionImage != null) {
                emotionImage.setVisibility(View.INVISIBLE);
            }
            if (bgHolder != null) {
                bgHolder.setVisibility(View.INVISIBLE);
            }
            if (wonEmotionName != null) {
                wonEmotionName.setVisibility(View.INVISIBLE);
            }
            if (lotteryImage != null) {
                lotteryImage.setVisibility(View.VISIBLE);
            }
            if (lotteryInfo != null) {
                lotteryInfo.setText(R.string.comeBackText);
            }
            startTimer();
        }
    }

    /**
     * Called right after each sendNotification with LOTTERY_TIMER_CODE; it writes to the
     * "NOTIFICATION" preferences opened in onCreate.
     */
    private void clearLotteryTimerFlag() {

        SharedPreferences.Editor editor = sharedPrefNotif.edit();
        // Key "45" is LOTTERY_TIMER_CODE, the notification id used by sendNotification above;
        // writing false resets that notification's flag.
        editor.putBoolean(String.valueOf(DiaryApplication.LOTTERY_TIMER_CODE),false);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opens here and closes in onStop, each only when hasFlurry says yes;
        // an IllegalStateException is ignored.
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onDestroy() {
        // The countdown must not outlive the screen, or it ticks on and relaunches the lottery.
        if (timer != null) {
            timer.cancel();
        }
        // Frees Glide's in-memory image cache before the screen is torn down.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }
}
