/*
 * Settings screen for the daily reminder time and the reminder and lottery notification switches.
 * onCreate loads reminder_hour and reminder_minute (default 18:00) and both switches (default on)
 * from "SETTINGS", shows them, and wires the back, save and time-picker listeners. Picking a time
 * changes only selectedHour, selectedMinute and the label. Nothing is stored until save writes all
 * four values and, if the reminder switch is on, schedules the reminder through
 * DiaryApplication.sendNotification with a delay in ms. The screen also hosts a banner ad and
 * implements the ad manager's listener. Leaving goes through onBackPressed, which may show an
 * interstitial whose close finishes the activity.
 */
package aleksandar.mydiary.Notifications;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.FontTextView;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Calendar;
import java.util.Locale;

public class NotificationsActivity extends AppCompatActivity  implements WebelinxAdManager.AdManagerListener {



    /**
     * This is the unsaved chosen time. It starts from the stored values, the time picker changes
     * it, and the save button persists it.
     */
    int selectedHour, selectedMinute;
    Switch reminderSwitch, lotterySwitch;

    RelativeLayout BannerHolder;
    /**
     * Used only to set the initial switch states. Saving reads the switches themselves.
     */
    boolean reminderOn, lotteryOn;
    FontTextView timeText;

    CardView reminderCardHolder,lotteryCardHolder;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        // If inflating the layout fails, including running out of memory, the activity ends here.
        // The return keeps the view lookups below from running.
        setContentView(R.layout.activity_notifications);}
        catch (Exception|OutOfMemoryError e){
            Toast.makeText(NotificationsActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        BannerHolder=findViewById(R.id.BannerHolder);


        new WebelinxAdManager(this, false);

        // The singleton can still be null after the constructor call, so every use of it in this
        // class is null-checked.
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);


        ImageView background = findViewById(R.id.background);
        // The drawable is looked up by the name "bg_" plus the configured background.
        // getIdentifier returns 0 when no drawable has that name.
        int backId = NotificationsActivity.this.getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", NotificationsActivity.this.getPackageName());

        if(background!=null){
            try{

                // Load failures, including out-of-memory, are only logged, and the background view
                // keeps whatever it already shows.
                GlideApp.with(NotificationsActivity.this).load(backId).into(background);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }


        ImageView logoImage = findViewById(R.id.logo);
        if(logoImage!=null){
            try{

                GlideApp.with(NotificationsActivity.this).load(R.drawable.logo).into(logoImage);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }

        SharedPreferences mSharedPref = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        selectedHour = mSharedPref.getInt("reminder_hour", 18);
        selectedMinute = mSharedPref.getInt("reminder_minute", 0);
        reminderOn=mSharedPref.getBoolean("reminder_on", true);
        lotteryOn=mSharedPref.getBoolean("lottery_on", true);

         reminderCardHolder= findViewById(R.id.reminderCardHolder);
         lotteryCardHolder= findViewById(R.id.reminderLoterryCardHolder);
         timeText=findViewById(R.id.timeText);
         reminderSwitch = findViewById(R.id.toggleReminderButton);
         lotterySwitch = findViewById(R.id.toggleLotteryButton);
        // Locale.ENGLISH keeps ASCII digits. For example, 9 and 5 become "09:05".
        String time = String.format(Locale.ENGLISH, "%02d:%02d", selectedHour,selectedMinute);

        // If any view is missing or wiring fails, the user sees an error toast and the activity
        // finishes.
        try{
            timeText.setText(time);
            reminderSwitch.setChecked(reminderOn);
            lotterySwitch.setChecked(lotteryOn);



            findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The settings are written before scheduling. apply() commits them to memory
                    // at once and writes to disk in the background.
                    SharedPreferences.Editor editor = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
                    editor.putInt("reminder_hour", selectedHour);
                    editor.putInt("reminder_minute", selectedMinute);
                    editor.putBoolean("reminder_on", reminderSwitch.isChecked());
                    editor.putBoolean("lottery_on", lotterySwitch.isChecked());
                    editor.apply();
                    // With the reminder off, nothing is scheduled here. AlarmReceiver then drops
                    // any pending reminder alarm because reminder_on is false.
                    if (reminderSwitch.isChecked()){

                        // Calendar uses the device's local time zone. elapsedTodayInMs is the time
                        // already gone today in milliseconds, e.g. 14:30 gives 52,200,000.
                        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        int currentMinute = Calendar.getInstance().get(Calendar.MINUTE);
                        long nowInMs=System.currentTimeMillis();
                        int elapsedTodayInMs=(currentHour*60*60*1000)+(currentMinute*60*1000);
                        // Today's local midnight plus the chosen time, e.g. midnight plus
                        // 64,800,000 for 18:00. Seconds are left out of elapsedTodayInMs, so this can
                        // be up to 59 s ahead of the real time.
                        long nowWithChosenTimeInMs=(selectedHour*60*60*1000)+(selectedMinute*60*1000)+(nowInMs-elapsedTodayInMs);
                        long timeToApplyInMs=0;
                        // if the chosen time has already passed today, schedule it for tomorrow
                        if(nowWithChosenTimeInMs<System.currentTimeMillis()){
                            // For example, at 20:00 (72,000,000 ms elapsed) with 18:00 chosen:
                            // 64,800,000 + (86,400,000 − 72,000,000) = 79,200,000 ms, which is 22
                            // hours.
                            timeToApplyInMs=(selectedHour*60*60*1000)+(selectedMinute*60*1000)+((24*60*60*1000)-elapsedTodayInMs);
                        }else{
                            // For example, at 14:30 with 18:00 chosen: 64,800,000 − 52,200,000 =
                            // 12,600,000 ms, which is 3.5 hours. The products stay within int
                            // range, since 23 h is 82,800,000 ms.
                            timeToApplyInMs=(selectedHour*60*60*1000)+(selectedMinute*60*1000)-elapsedTodayInMs;
                        }

                        // The delay is measured from the start of the current minute, not from the
                        // exact current time.
                        DiaryApplication.sendNotification(getString(R.string.reminderText),timeToApplyInMs,DiaryApplication.reminderNotificationId,false);
                    }
                    // Saving also leaves through onBackPressed, so it triggers the same analytics
                    // event and possible interstitial as the back button.
                    onBackPressed();

                }
            });
            findViewById(R.id.cardReminderView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    TimePickerDialog mTimePicker;
                    // The 24-hour picker opens at the current selection. Its result changes only
                    // the fields and the label until save is pressed.
                    mTimePicker = new TimePickerDialog(NotificationsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            selectedHour = hourOfDay;
                            selectedMinute = minute;
                            String timeTxt=String.format(Locale.ENGLISH, "%02d:%02d", selectedHour,selectedMinute);
                            timeText.setText(timeTxt);
                        }
                    }, selectedHour, selectedMinute, true);
                    mTimePicker.show();

                }
            });
        }catch (Exception e){
            Toast.makeText(NotificationsActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            this.finish();
        }



        initBannerAM();
    }


    /**
     * Adds the ad manager's banner to the holder when both exist. The fallback branch looks the
     * holder up again, clears it, and re-checks the singleton before adding.
     */
    private void initBannerAM() {
        if (BannerHolder != null) {
            if (WebelinxAdManager.getInstance() != null) {

                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            } else {
                //inaci nicijalizovan WEBELINX ad menager
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();

                if (WebelinxAdManager.getInstance() != null) {

                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(NotificationsActivity.this));
                }
            }
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {

        // The stored language (default "en") wraps the base context before super attaches it, so
        // this activity's resources load in that language.
        SharedPreferences prefs=newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String mLanguage = prefs.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, mLanguage));

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared while the activity is paused and set again in onResume.
        WebelinxAdManager.inApp = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        WebelinxAdManager.inApp = true;

        // Integer.MIN_VALUE means no custom button color is set. Both cards are recolored only
        // when the configured color differs from the reminder card's current color.
        if(Constants.getInstance().buttonsColor!= Integer.MIN_VALUE && Constants.getInstance().buttonsColor!=reminderCardHolder.getCardBackgroundColor().getDefaultColor()){
            reminderCardHolder.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            lotteryCardHolder.setCardBackgroundColor(Constants.getInstance().buttonsColor);
        }



        WebelinxAdManager.inApp = true;

        // If the holder is missing, it is looked up again and refilled with a fresh banner.
        if(BannerHolder==null){
            BannerHolder =  findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();

            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(NotificationsActivity.this));
            }
        }

    }

    @Override
    public void onBackPressed(){
        // This event is logged on every exit attempt, including after save.
        if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
            FlurryAgent.logEvent("App_notifications");
        // With no ad manager, or when showAd returns false, the activity finishes at once.
        // Otherwise finishing waits for onInterstitialClose.
        if(WebelinxAdManager.getInstance()==null||!WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))
            finish();
    }


    @Override
    public void onBannerLoaded() {
        if (BannerHolder != null)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        if (BannerHolder != null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoEnds(String callbackName, boolean rewardEarned) {

    }

    @Override
    public void onInterstitialClose(String callbackName) {
        // Finishes the exit that onBackPressed deferred while the interstitial was showing.
        finish();

    }

    @Override
    public void onInterstitialLoaded(String callbackName) {

    }
    @Override
    public void onInterstitialShow(String callbackName) {

    }
    @Override
    public void onBannerClicked() {
        // After a click, the current banner view is destroyed and replaced with a new one from the
        // manager. This assumes the holder's first child is an AdView.
        if(BannerHolder.getChildCount()>0){
            ((AdView)BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance()!=null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }
    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {

    }
    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Analytics sessions are started here and ended in onStop only when the hasFlurry
            // resource is "yes". An IllegalStateException from the library is ignored.
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onDestroy() {

        // Glide's memory cache is cleared and the banner AdView destroyed before the activity
        // itself is torn down.
        GlideApp.get(this).clearMemory();
        if(BannerHolder!=null&&BannerHolder.getChildCount()>0)
            ((AdView)BannerHolder.getChildAt(0)).destroy();

        super.onDestroy();
    }
}
