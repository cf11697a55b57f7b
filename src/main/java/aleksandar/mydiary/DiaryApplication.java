/*
 * Sets up process-wide state when the app starts. It opens a shared Room database, picks the
 * first-run language, and loads the saved theme into the Constants singleton. It also lists the
 * drawable item sets and records which new items are locked. Then it schedules the daily reminder
 * alarm, starts Flurry when enabled, clears the cache after a version change and creates the ad
 * manager. The order matters: applicationContext and database_name must be set before openDatabase
 * and setFirstLocale use them. The item lists must also be filled before setUnlockables compares
 * their sizes with the saved counts. Static helpers let other classes reopen the database,
 * schedule notifications and wipe directories.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Database.AppDatabase;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Notifications.AlarmReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiaryApplication extends MultiDexApplication {
    public static Context applicationContext;
    public static final int LOTTERY_TIMER_CODE=45;
    /**
     * Stays 0 by default, which keeps its alarm apart from lotteryNotificationId 1; each id keys
     * its own PendingIntent.
     */
    public static int reminderNotificationId;
    public static int lotteryNotificationId =1;
    public static AppDatabase db;
    public static String database_name;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything reads resources, since it ends the process when getResources()
        // returns null.
        checkAppReplacingState();

        database_name = getString(R.string.database_name);
        applicationContext=getApplicationContext();
        openDatabase();
        setFirstLocale();
        SharedPreferences prefs=applicationContext.getSharedPreferences("THEME",MODE_PRIVATE);
        // Background index 0 and the Integer.MIN_VALUE "no custom colour" marker are the defaults
        // when nothing has been saved yet.
        Constants.getInstance().appBackground=prefs.getInt("app_bg",0);
        Constants.getInstance().buttonsColor=prefs.getInt("app_button_color",Integer.MIN_VALUE);

        Constants.getInstance().backgrounds=new ArrayList<>();
        // Item lists are filled before setUnlockables, which compares their sizes with the saved
        // counts.
        Constants.getInstance().listRaw("bg_",getApplicationContext(),Constants.getInstance().backgrounds);
        Constants.getInstance().cards=new ArrayList<>();
        Constants.getInstance().listRaw("card_",getApplicationContext(),Constants.getInstance().cards);
        Constants.getInstance().stickers=new ArrayList<>();
        Constants.getInstance().listRaw("sticker_",getApplicationContext(),Constants.getInstance().stickers);
        Constants.getInstance().emotions=new ArrayList<>();
        Constants.getInstance().listRaw("emotion_",getApplicationContext(),Constants.getInstance().emotions);

        Constants.getInstance().uids=new ArrayList<>();
        setUnlockables();

        SharedPreferences settingPrefs=applicationContext.getSharedPreferences("SETTINGS",MODE_PRIVATE);
        if(settingPrefs.getBoolean("reminder_on",true)){
            int hourForReminder=settingPrefs.getInt("reminder_hour",18);
            int minuteForReminder=settingPrefs.getInt("reminder_minute",0);
            int currentHour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int currentMinute=Calendar.getInstance().get(Calendar.MINUTE);
            long nowMillis = System.currentTimeMillis();
            // Seconds are ignored, so the delay is counted from the start of the current minute.
            int millisSinceMidnight=currentHour*60*60*1000+currentMinute*60*1000;
            int reminderMillis=hourForReminder*60*60*1000+minuteForReminder*60*1000;
            long delayMillis = 0;
            // The reminder time is already past today when midnight plus reminderMillis lies
            // before now, so the delay wraps into tomorrow.
            if(  nowMillis-millisSinceMidnight+reminderMillis< System.currentTimeMillis()){
                // Example: reminder 18:00 gives reminderMillis 64,800,000. At 20:30,
                // millisSinceMidnight is 73,800,000, so the delay is 64,800,000 + (86,400,000 -
                // 73,800,000) = 77,400,000 ms, or 21.5 hours.
                delayMillis=reminderMillis+(24*60*60*1000-millisSinceMidnight);
            }
            else{
                delayMillis=reminderMillis- millisSinceMidnight;
            }
            // Passes true for cancel, so an alarm already set with the same id is replaced, not
            // added to, on every launch.
            sendNotification(getString(R.string.reminderText), delayMillis, reminderNotificationId, true);
        }

        if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")){
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .withContinueSessionMillis(10)
                    .withLogLevel(Log.VERBOSE )
                    .build(this, getString(R.string.flurryId));
        }

        DiaryApplication.deleteCache(applicationContext);

        new WebelinxAdManager(applicationContext,true);
    }

    /**
     * Replaces the shared static db with a new Room instance. Queries are allowed on the main
     * thread, so callers may use db directly from UI code.
     */
    public static void openDatabase(){
        db = Room.databaseBuilder(applicationContext, AppDatabase.class, database_name)
                .allowMainThreadQueries()
                .build();
    }

    public static void closeDatabase(){
        db.close();
    }

    //Locks or unlocks items added since the last saved counts
    void setUnlockables(){
        SharedPreferences prefs=applicationContext.getSharedPreferences("LOCK",MODE_PRIVATE);

        // Copies the stored set, since the set returned by getStringSet must not be changed in
        // place.
        Set<String> locked=new HashSet<>(prefs.getStringSet(getString(R.string.forUnlock),new HashSet<String>()));
        int bgForLock=prefs.getInt(getString(R.string.bgForUnlockCount),0);
        int cardForLock=prefs.getInt(getString(R.string.cardForUnlockCount),0);
        int emotionForLock=prefs.getInt(getString(R.string.emotionForUnlockCount),0);

        String[] instantUnlockArray=applicationContext.getResources().getStringArray(R.array.instantUnlock);
        List<String> instantUnlock=new ArrayList<>();
        for(String unlock:instantUnlockArray){
            instantUnlock.add(unlock);
        }

        SharedPreferences.Editor editor=prefs.edit();

        // Starts at the saved count, so only backgrounds added since the last run are handled. On
        // the very first run (saved count 0), indexes 0 to 9 get the value false. Later indexes
        // get false plus a _present flag when listed in instantUnlock; any other index joins the
        // locked set. Example: 15 backgrounds on first run makes bg_10 to bg_14 candidates for
        // locking; a later run with 17 only looks at bg_15 and bg_16.
        for(int i = bgForLock; i< Constants.getInstance().backgrounds.size(); i++){
            if(i<=9 && bgForLock==0){
                editor.putBoolean("bg_"+i,false);
                continue;
            }
            else if(!instantUnlock.isEmpty() && instantUnlock.contains("bg_"+i)){
                editor.putBoolean("bg_"+i,false);
                editor.putBoolean("bg_"+i+"_present",true);
                continue;
            }
            locked.add("bg_"+i);
        }

        // Same rule as for backgrounds, applied to the card list and its own saved count.
        for(int i = cardForLock; i< Constants.getInstance().cards.size(); i++){
            if(i<=9 && cardForLock==0){
                editor.putBoolean("card_"+i,false);
                continue;
            }
            else if(!instantUnlock.isEmpty() && instantUnlock.contains("card_"+i)){
                editor.putBoolean("card_"+i,false);
                editor.putBoolean("card_"+i+"_present",true);
                continue;
            }
            locked.add("card_"+i);
        }

        // Same rule again for emotions; the sticker list is not part of these loops.
        for(int i = emotionForLock; i< Constants.getInstance().emotions.size(); i++){
            if(i<=9 && emotionForLock==0){
                editor.putBoolean("emotion_"+i,false);
                continue;
            }
            else if(!instantUnlock.isEmpty() && instantUnlock.contains("emotion_"+i)){
                editor.putBoolean("emotion_"+i,false);
                editor.putBoolean("emotion_"+i+"_present",true);
                continue;
            }
            locked.add("emotion_"+i);
        }

        editor.putStringSet(getString(R.string.forUnlock),locked);

        // Saving the current sizes makes the next launch start from here, so items already handled
        // are never reprocessed.
        editor.putInt(getString(R.string.bgForUnlockCount), Constants.getInstance().backgrounds.size());
        editor.putInt(getString(R.string.cardForUnlockCount), Constants.getInstance().cards.size());
        editor.putInt(getString(R.string.emotionForUnlockCount), Constants.getInstance().emotions.size());
        editor.apply();
    }

    //Schedule a notification alarm
    public static void sendNotification(String text,long time,int id,boolean cancel) {

        // The action, data URI and target class all take part in matching PendingIntents, so
        // together with id they decide which earlier alarm is cancelled or updated.
        Uri notificationURI = Uri.parse(applicationContext.getString(R.string.rateLink));


        Intent notificationIntent = new Intent("notification",
                notificationURI,
                applicationContext,
                AlarmReceiver.class);

        notificationIntent.putExtra("app_name", applicationContext.getString(R.string.app_name));
        notificationIntent.putExtra("alarm_message", text);
        notificationIntent.putExtra("idNotification", id);



        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this id already
        // exists.
        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext,
                id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(cancel && alarmManager!=null) {
            alarmManager.cancel(contentIntent);
            alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        }
        if(alarmManager!=null) {
            // time is a delay counted from now. Before KitKat, set is used; from Marshmallow on,
            // setExactAndAllowWhileIdle lets the alarm fire during Doze; in between, setExact
            // keeps it exact.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + time, contentIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + time, contentIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + time, contentIntent);
                }
            }
        }
    }

    //Sets the locale
    public static void setFirstLocale() {
        SharedPreferences prefs=applicationContext.getSharedPreferences("Locale",MODE_PRIVATE);
        // Runs only once. The device language is kept only if it is in languagesProgrammer,
        // otherwise "en". A Language value that is already stored still wins over the detected
        // one.
        if(prefs.getBoolean("firstTimeLocale",true)) {
            String language = applicationContext.getResources().getConfiguration().locale.getLanguage();
            String[] languages = applicationContext.getResources().getStringArray(R.array.languagesProgrammer);
            boolean languageSupported = false;
            for (String s : languages) {
                if (s.equalsIgnoreCase(language)) {
                    languageSupported = true;
                    break;
                }
            }
            if (!languageSupported) {
                language = "en";
            }
            language=prefs.getString("Language",language);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Language", language);
            editor.putBoolean("firstTimeLocale", false);
            editor.apply();
        }
    }

    public static void deleteCache(Context context)
    {
        // When versionCode cannot be read, 1 is used. The stored default of 0 then still differs,
        // so the first launch always clears the cache. Any exception leaves the cache and stored
        // version as they were.
        try {
            int version=1;
            try{
                version=applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(),0).versionCode;
            }catch (PackageManager.NameNotFoundException e){}
            SharedPreferences prefs=applicationContext.getSharedPreferences("CACHE",MODE_PRIVATE);
            if(prefs.getInt("version",0)!=version) {
                File dir = context.getCacheDir();
                deleteDir(dir);
                SharedPreferences.Editor editor=prefs.edit();
                editor.putInt("version",version);
                editor.apply();
            }
        }
        catch(Exception e) {}
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be removed, leaving the
     * rest in place. A null or missing path also returns false. For the cache this removes the
     * cache directory itself, not just its contents.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Both memory callbacks pass the pressure on to Glide's memory cache.
        GlideApp.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GlideApp.get(this).trimMemory(level);
    }

    //Kills the process when resources are not available
    private void checkAppReplacingState() {
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
