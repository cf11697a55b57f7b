/*
 * Runs the launch screen: it loads the splash images, inserts a sample diary entry on first run
 * and decides when to hand over to the next screen. A CountDownTimer of loadingTime ms controls
 * the launch. A chain of view animations plays alongside it: the account logo enters and leaves,
 * the app logo enters, then the logo moves up as the loading indicator enters. If the ad manager
 * reports the start interstitial as loaded while at least 3 s remain, showStartAd stops the timers
 * and shows it, and closing the ad starts the next screen. A pause replaces the first timer with a
 * second one sized by remainingLoadingTime, and startNewActivity opens PinActivity or MainActivity
 * at most once.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.CountDownTimer;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.Security.PinActivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Listens to the ad manager so the start interstitial's load and close events can change when the
 * splash ends.
 */
public class LauncherActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {

    /**
     * Stays true while a launch timer may still hand over. It is set false only just before a
     * timer's onFinish starts the next screen, and onResume reads it to decide whether to replace
     * the paused first timer.
     */
    boolean showAppStart = true;
    /**
     * The first launch timer from initLoading. It is set to null when it finishes or when
     * showStartAd cancels it.
     */
    CountDownTimer mCountDownTimer = null;
    /**
     * The replacement timer built in onResume after a pause; it runs for remainingLoadingTime.
     */
    CountDownTimer mCountDownTimerSecond = null;
    /**
     * Set by onPause when it pauses the first timer, so that onResume knows a timer is waiting.
     */
    boolean resumeCounter = false;

    /**
     * Guard read by startNewActivity, so that a timer finishing and the ad closing cannot both
     * open the next screen.
     */
    boolean startedActivity = false;
    /**
     * Total launch length in ms, read from an integer resource.
     */
    long loadingTime;
    /**
     * Time left on the first timer at its last tick, never below 2000 once a tick has run.
     */
    long remainingLoadingTime;

    ImageView imgLoading;
    String pin;
    /**
     * Set by onInterstitialLoaded for the start-ad unit and polled on every timer tick.
     */
    boolean startAdLoaded;
    /**
     * Held in a field because InsertData reads it on its background thread.
     */
    DiaryEntry entry;
    ConstraintLayout loadingHolder;
    ImageView bgApp, logoApp;

    Animation accountEnter, logoEnter, aviEnter;
    Animation logoAppMoveUp;
    Animation accountExit;
    ImageView logoAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflation can fail under memory pressure. The activity then shows an error toast and
        // closes, and the return keeps the rest of onCreate from touching views that do not exist.
        try {
            setContentView(R.layout.activity_launcher);
        } catch (Exception | OutOfMemoryError ex) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startAdLoaded = false;
        showAppStart = true;
        loadingTime = getResources().getInteger(R.integer.loadingTime);
        // Starting at the full length means a pause before the first tick still gives the second
        // timer the whole loadingTime.
        remainingLoadingTime = loadingTime;

        loadingHolder = findViewById(R.id.loadingHolder);

        bgApp = findViewById(R.id.background);
        // The background drawable is looked up by name, so an appBackground of 3 asks for "bg_3".
        // getIdentifier returns 0 when no drawable has that name.
        int bgImage = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        if (bgApp != null) {
            try {
                // A load failure is only logged: the background stays empty and the launch carries
                // on.
                GlideApp.with(this).load(bgImage).into(bgApp);
            } catch (Exception | OutOfMemoryError ex) {
                Log.v("TAG", "OOM happened");
            }
        }

        logoApp = findViewById(R.id.logo);
        if (logoApp != null) {
            try {
                GlideApp.with(this).load(R.drawable.logo).into(logoApp);
            } catch (Exception | OutOfMemoryError ex) {
                Log.v("TAG", "OOM happened");
            }
        }


        addDummyEntry();

        SharedPreferences prefs = getSharedPreferences("PIN", Context.MODE_PRIVATE);
        // A stored PIN later routes the launch through PinActivity instead of MainActivity.
        pin = prefs.getString(getString(R.string.Pin), null);


        imgLoading = findViewById(R.id.loading_animation);
        try {
            // The frame animation is read back from the view's background. If inflating or casting
            // it fails, Glide loads a single drawable instead so the indicator still shows
            // something.
            imgLoading.setBackgroundResource(R.drawable.loading);
            AnimationDrawable frameAnimation = (AnimationDrawable) imgLoading.getBackground();
            frameAnimation.start();
        } catch (Exception | OutOfMemoryError ex) {
            Log.e("Exception: ", "OOM happened");
            if (imgLoading != null) {
                try {
                    GlideApp.with(this).load(R.drawable.loading_1).into(imgLoading);
                } catch (java.lang.OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }

        // The new manager is not kept here; it is reached through getInstance, and the listener is
        // attached only when that returns a manager.
        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // Only the timers and the ad close start the next screen. The animation chain runs
        // independently and never triggers the hand-over.
        initLoading();
        startAnimation();

    }

    /**
     * All animations are built before any starts, because each enter animation's listener starts
     * the next stage and needs those objects to exist. The stages are: account enters, then after
     * delay_1 it exits as the app logo enters, then after delay_2 the logo moves up and the
     * loading indicator enters.
     */
    private void startAnimation() {
        logoAppMoveUp = AnimationUtils.loadAnimation(
                this, R.anim.logo_move_up);
        // fillAfter keeps the logo at its moved-up position after the animation ends.
        logoAppMoveUp.setFillAfter(true);

        setAccountEnter();
        setAccountExit();
        setLogoEnter();
        setLoadingEnter();

        logoAccount = findViewById(R.id.loading_logo_account);
        logoAccount.startAnimation(accountEnter);
        ObjectAnimator fadeInAnimator =
                ObjectAnimator.ofFloat(bgApp, "alpha", 0f, 1f);
        fadeInAnimator.setDuration(getResources().getInteger(R.integer.fade_in_time));
        fadeInAnimator.start();



    }

    private void setLoadingEnter() {
        // The direction comes from a string resource. Any value other than left, right, top or
        // bottom enters from the left.
        switch (getString(R.string.loadingIndicatorEnter)) {
            case "left":
                aviEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
            case "right":
                aviEnter = AnimationUtils.loadAnimation(
                        this, R.anim.right_to_center);
                break;
            case "top":
                aviEnter = AnimationUtils.loadAnimation(
                        this, R.anim.top_to_center);
                break;
            case "bottom":
                aviEnter = AnimationUtils.loadAnimation(
                        this, R.anim.bottom_to_center);
                break;
            default:
                aviEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
        }

        // Together, fillBefore and fillAfter hold the animation's start and end transformations
        // around its run, so the indicator stays where it lands.
        aviEnter.setFillBefore(true);
        aviEnter.setFillAfter(true);
    }

    private void setLogoEnter() {
        switch (getString(R.string.logoAppEnter)) {
            case "left":
                logoEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
            case "right":
                logoEnter = AnimationUtils.loadAnimation(
                        this, R.anim.right_to_center);
                break;
            case "top":
                logoEnter = AnimationUtils.loadAnimation(
                        this, R.anim.top_to_center);
                break;
            case "bottom":
                logoEnter = AnimationUtils.loadAnimation(
                        this, R.anim.bottom_to_center);
                break;
            default:
                logoEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
        }

        logoEnter.setFillBefore(true);
        logoEnter.setFillAfter(true);

        // When the app logo's entry ends, the third stage starts after delay_2 ms. The 500 ms tick
        // interval has no effect because onTick is empty.
        logoEnter.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new CountDownTimer(getResources().getInteger(R.integer.delay_2), 500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // The holder is made visible just before its entry starts, so it is not
                        // shown before the logo begins moving up.
                        loadingHolder.setVisibility(View.VISIBLE);
                        logoApp.clearAnimation();
                        logoApp.startAnimation(logoAppMoveUp);
                        loadingHolder.startAnimation(aviEnter);
                        Log.v("APP_START", "start_move_up");
                    }
                }.start();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setAccountExit() {
        // Exits use the same resource-driven choice, but an unknown value falls back to leaving to
        // the right.
        switch (getString(R.string.accountExit)) {
            case "left":
                accountExit = AnimationUtils.loadAnimation(
                        this, R.anim.center_to_left);
                break;
            case "right":
                accountExit = AnimationUtils.loadAnimation(
                        this, R.anim.center_to_right);
                break;
            case "top":
                accountExit = AnimationUtils.loadAnimation(
                        this, R.anim.center_to_top);
                break;
            case "bottom":
                accountExit = AnimationUtils.loadAnimation(
                        this, R.anim.center_to_bottom);
                break;
            default:
                accountExit = AnimationUtils.loadAnimation(
                        this, R.anim.center_to_right);
                break;
        }
        // With fillAfter false, the exit's end transformation is not kept once the animation ends.
        accountExit.setFillAfter(false);
    }

    private void setAccountEnter() {
        switch (getString(R.string.accountEnter)) {
            case "left":
                accountEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
            case "right":
                accountEnter = AnimationUtils.loadAnimation(
                        this, R.anim.right_to_center);
                break;
            case "top":
                accountEnter = AnimationUtils.loadAnimation(
                        this, R.anim.top_to_center);
                break;
            case "bottom":
                accountEnter = AnimationUtils.loadAnimation(
                        this, R.anim.bottom_to_center);
                break;
            default:
                accountEnter = AnimationUtils.loadAnimation(
                        this, R.anim.left_to_center);
                break;
        }

        accountEnter.setFillBefore(true);
        accountEnter.setFillAfter(true);

        // When the account logo's entry ends, the second stage starts after delay_1 ms.
        accountEnter.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new CountDownTimer(getResources().getInteger(R.integer.delay_1), 500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        // clearAnimation drops the held entry transformation before the exit
                        // animation starts from the centre.
                        logoAccount.clearAnimation();
                        logoAccount.startAnimation(accountExit);
                        // The app logo becomes visible as its entry starts, and its own listener
                        // continues the chain.
                        logoApp.setVisibility(View.VISIBLE);
                        logoApp.startAnimation(logoEnter);
                        Log.v("APP_START", "start_account");
                    }
                }.start();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language comes from the "Locale" preferences, defaulting to "en". It is applied by
        // wrapping the base context before any resource is read, so every getString in this
        // activity returns localized text.
        SharedPreferences prefs = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = prefs.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
    }

    public void startNewActivity() {
        // This runs from timer finishes, from showStartAd and from ad close, so without the guard
        // the next screen could open more than once.
        if (!startedActivity) {
            // check if pin exist or not

            if (pin != null) {
                try {
                    // With a stored PIN, the PIN screen opens first and receives Security as
                    // false.
                    Intent intent = new Intent(this, PinActivity.class);
                    intent.putExtra("Security", false);
                    startActivity(intent);
                } catch (Exception ex) {

                }
            } else {
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
            }
            // Set before finish so any later timer or ad callback on this instance returns without
            // launching again.
            startedActivity = true;
            finish();
        }
    }

    /**
     * Runs only while the firstTimeLock flag in the "LOCK" preferences is unset or true, so a
     * fresh install gets one sample entry. Every property of the entry comes from resources, and
     * its text is picked by index from predefinedSentences.
     */
    void addDummyEntry() {
        SharedPreferences prefs = getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        boolean isFirstTime = prefs.getBoolean(getString(R.string.firstTimeLock), true);
        if (isFirstTime) {
            entry = new DiaryEntry();
            entry.setMainImageUrl(null);
            entry.setExtraImageUrl(new ArrayList<>());
            entry.setBackground(getResources().getInteger(R.integer.firstEntryBackgroundIndex));
            entry.setCardBackground(getResources().getInteger(R.integer.firstEntryCardBackgroundIndex));
            entry.setEmotion(getResources().getInteger(R.integer.firstEntryEmotionIndex));
            entry.setFont(getResources().getInteger(R.integer.firstEntryFontIndex));
            entry.setSize(getResources().getInteger(R.integer.firstEntrySize));
            entry.setColor(getResources().getColor(R.color.colorPrimaryDark));
            entry.setDate(Calendar.getInstance().getTime());
            String[] predefinedSentences = getResources().getStringArray(R.array.predefinedSentences);
            entry.setDescription(predefinedSentences[getResources().getInteger(R.integer.firstEntryPredefinedTextIndex)]);
            // The insert runs on an AsyncTask. The flag is cleared right after scheduling it,
            // without waiting for the insert to finish.
            new InsertData().execute();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.firstTimeLock), false);
            editor.apply();
        }
    }

    /**
     * Left empty so the back button neither closes the splash nor interrupts the timers.
     */
    @Override
    public void onBackPressed() {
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
    public void onNativeLoaded(UnifiedNativeAd ad) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onRewardedVideoEnds(String unitId, boolean done) {

    }

    @Override
    public void onInterstitialLoaded(String unitId) {
        // Only the start-ad unit counts, matched case-insensitively against the StartAd string.
        // The flag takes effect on the next timer tick, not here.
        if (unitId.equalsIgnoreCase(getString(R.string.StartAd))) {
            startAdLoaded = true;
        }
    }

    @Override
    public void onInterstitialShow(String unitId) {

    }

    /**
     * Both countdowns are cancelled before the ad opens so neither can fire startNewActivity
     * behind it. Clearing the animations stops the splash sequence from carrying on underneath.
     * If the manager shows no ad after all, the launch moves on at once.
     */
    private void showStartAd() {
        if (WebelinxAdManager.getInstance() != null) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            if (mCountDownTimerSecond != null) {
                mCountDownTimerSecond.cancel();
                mCountDownTimerSecond = null;
            }

            logoAccount.clearAnimation();
            logoApp.clearAnimation();
            loadingHolder.clearAnimation();

            // mCountDownTimer is now null, so the pause caused by the ad leaves this false, and
            // returning from the ad neither resumes nor replaces a timer.
            resumeCounter = false;
            if (!WebelinxAdManager.getInstance().showStartAd()) {
                startNewActivity();
            }
        }
    }

    @Override
    public void onInterstitialClose(String unitId) {
        // Whenever an ad was shown, closing it is the hand-over point. startNewActivity's guard
        // makes this a no-op if a timer has already launched.
        startNewActivity();
        finish();
    }

    /**
     * Writes the sample entry through the database DAO on a background thread; the result is
     * ignored.
     */
    private class InsertData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            DiaryApplication.db.diaryEntryDao().insert(entry);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }


    }


    @Override
    protected void onPause() {
        super.onPause();

        // A static flag on the ad manager, set false here and true in onResume, that tracks
        // whether this screen is in front.
        WebelinxAdManager.inApp = false;

        // Only the first timer is paused here; onPause does not touch the second timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.pause();
            resumeCounter = true;
        }

    }


    @Override
    public void onResume() {
        try {
            super.onResume();

            WebelinxAdManager.inApp = true;

            // After a pause the first timer is dropped and a fresh one runs for
            // remainingLoadingTime. The resume() branch is reached only once showAppStart is false.
            if (showAppStart && resumeCounter) {
                Log.e("TAG", "Second Counter Started");
                // Cancelled and dropped so that only one second timer can reach onFinish and
                // start the next screen, however often the splash is left again.
                mCountDownTimer.cancel();
                mCountDownTimer = null;
                resumeCounter = false;
                startSecondTimer();
            } else if (mCountDownTimer != null && resumeCounter) {
                // Taken when showAppStart is already false: the paused first timer continues
                // instead of being replaced.
                mCountDownTimer.resume();
            }


        } catch (Exception e) {

        }
    }

    private void startSecondTimer() {
        // Ticks every 200 ms. Unlike the first timer, its ticks neither update
        // remainingLoadingTime nor apply the 2000 ms floor.
        mCountDownTimerSecond = new CountDownTimer(remainingLoadingTime, 200) {
            public void onTick(long millisUntilFinished) {

                // show the start ad as soon as it is loaded, while at least 3 seconds remain
                if ((loadingTime - millisUntilFinished) <= (loadingTime - 3000)) {
                    if (startAdLoaded) {
                        showStartAd();
                    }
                }

            }

            public void onFinish() {
                if (WebelinxAdManager.getInstance() != null) {
                    // If an ad is shown, showAppStart stays true and the hand-over waits for
                    // onInterstitialClose.
                    if (!WebelinxAdManager.getInstance().showStartAd()) {
                        showAppStart = false;

                        mCountDownTimerSecond = null;
                        startNewActivity();
                    }
                }

            }
        }.start();
    }

    private void initLoading() {
        showAppStart = true;
        // Ticks every 250 ms. Each tick records the remaining time, offers the start ad and
        // applies the floor, in that order.
        mCountDownTimer = new CountDownTimer(loadingTime, 250) {
            public void onTick(long millisUntilFinished) {
                remainingLoadingTime = millisUntilFinished;
                // show the start ad as soon as it is loaded, while at least 3 seconds remain
                if ((loadingTime - millisUntilFinished) <= (loadingTime - 3000)) {
                    if (startAdLoaded) {
                        showStartAd();
                    }
                }
                // The floor gives a resumed launch at least 2 s: pausing with 1200 ms left makes
                // the second timer run for 2000 ms.
                if (remainingLoadingTime < 2000) {
                    remainingLoadingTime = 2000;
                }
            }

            public void onFinish() {
                Log.v("APP_START", "start_done");
                // Clearing the field stops onPause from pausing a finished timer, and onResume
                // from starting a second one after a shown start ad.
                mCountDownTimer = null;

                if (WebelinxAdManager.getInstance() != null) {
                    // Same contract as the second timer: only when no ad is shown does the splash
                    // hand over directly.
                    if (!WebelinxAdManager.getInstance().showStartAd()) {
                        showAppStart = false;

                        startNewActivity();
                    }
                }
            }
        }.start();
    }
}
