/*
 * Shows summary statistics for all diary entries: how many entries and attached pictures there
 * are, the three most frequent emotions, and the most used page background, card background and
 * colour. Each time the activity is created or resumed, a GetData task loads every entry off the
 * main thread and calls processStatistics, which fills the count and winner fields. Its
 * onPostExecute then runs showBestData on the main thread, which reads those fields into the
 * views. The three index fields are shared scratch state written by findThreeBiggest, so
 * resetIndexes must run before each call.
 */
package aleksandar.mydiary.Statistics;

import aleksandar.mydiary.CustomizeActivity;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatisticsActivity extends Activity {
    /**
     * Every stored entry, replaced on each GetData run; processStatistics reads it from the
     * background thread.
     */
    protected List<DiaryEntry> mDataset;
    /**
     * Background number last drawn behind this screen, compared with the global setting in
     * onResume to skip redundant reloads.
     */
    private int currentBackground;
    int numberOfImages;
    TextView allEntries;
    int numberOfAll;

    /**
     * Set by GetData's background step and read in onPostExecute to pick between showing results
     * and an error toast.
     */
    boolean errorHappened = false;

    /**
     * Positions in the list passed to findThreeBiggest of its largest, second and third largest
     * values; -1 means that rank was not filled.
     */
    int firstIndex;
    int secondIndex;
    int thirdIndex;
    ImageView emoOne;
    ImageView emoTwo;
    ImageView emoThree;
    ImageView backgroundImage;
    ImageView cardImage;
    View colorImageView;
    TextView picturesInEntries;
    /**
     * Winning emotion, background and card numbers; -1 means no winner, so showBestData leaves the
     * matching view alone.
     */
    int emo_1 = -1;
    int emo_2 = -1;
    int emo_3 = -1;
    int bg_1 = -1;
    int cbg_1 = -1;
    /**
     * Uses Integer.MIN_VALUE as "no colour" because colours are ARGB ints and -1 is itself a valid
     * colour (opaque white).
     */
    int col_1 = Integer.MIN_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflation can run out of memory on large layouts, so any failure closes the screen with
        // a toast instead of crashing.
        try {
            setContentView(R.layout.activity_statistics);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(StatisticsActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Constants.getInstance().addActivity(this);

        try {
            initializeViews();
        } catch (Exception e) {
            Toast.makeText(StatisticsActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
        }

        currentBackground = Constants.getInstance().appBackground;
        ImageView background = findViewById(R.id.background);
        // Picks the drawable named "bg_" plus the background number, e.g. background 3 loads bg_3.
        int backgroundId = getResources().getIdentifier("bg_" + currentBackground, "drawable", getPackageName());
        if (background != null) {
            try {
                GlideApp.with(this)
                        .load(backgroundId)
                        .into(background);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }
        // The statistics query and counting run on a worker thread; results reach the views only
        // in GetData.onPostExecute.
        new GetData().execute();
    }

    /**
     * Caches the result views for showBestData and wires the bottom bar; any button missing from
     * the layout throws, and onCreate then finishes the activity.
     */
    void initializeViews() throws Exception {
        emoOne = findViewById(R.id.emoOne);
        emoTwo = findViewById(R.id.emoTwo);
        emoThree = findViewById(R.id.emoThree);
        backgroundImage = findViewById(R.id.backgroundImage);
        cardImage = findViewById(R.id.cardImage);
        colorImageView = findViewById(R.id.colorImageView);
        allEntries = findViewById(R.id.numberOfEntriesText);
        picturesInEntries = findViewById(R.id.numberOfPicturesText);

        View homeButton = findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")){
                    FlurryAgent.logEvent("App_home");
                }
                Intent intent = new Intent(StatisticsActivity.this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one; the customize and settings buttons below do the
                // same.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        View customizeButton = findViewById(R.id.customizeButton);
        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")){
                    FlurryAgent.logEvent("App_customize");
                }
                Intent intent = new Intent(StatisticsActivity.this, CustomizeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        View comingSoonButton = findViewById(R.id.comingSoonButton);
        comingSoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")){
                    FlurryAgent.logEvent("App_settings");
                }
                Intent intent = new Intent(StatisticsActivity.this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // The holder of the button with the empty click listener gets the highlighted bottom bar
        // colour.
        View comingSoon = findViewById(R.id.comingSoonHolder);
        comingSoon.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bottomBarHighlighted, null));
    }

    /**
     * Runs on the GetData worker thread and only writes fields; showBestData applies them to views
     * later. An empty dataset makes Collections.max throw NoSuchElementException, which GetData
     * catches and reports as an error.
     */
    public void processStatistics() throws Exception, OutOfMemoryError {
        numberOfImages = 0;
        numberOfAll = mDataset.size();

        resetIndexes();
        // A reload with fewer distinct emotions must not keep the last run's ranks.
        emo_1 = emo_2 = emo_3 = -1;

        List<Integer> emotions = new ArrayList<>();
        List<Integer> backgrounds = new ArrayList<>();
        List<Integer> cBackgrounds = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // One pass collects each attribute into its own list so frequencies can be counted
        // afterwards.
        for (DiaryEntry entry : mDataset) {
            // Emotions
            emotions.add(entry.getEmotion());

            backgrounds.add(entry.getBackground());
            cBackgrounds.add(entry.getCardBackground());
            colors.add(entry.getColor());

            // Images
            numberOfImages += (entry.getMainImageUrl() == null) ? 0 : 1;
            // An entry with a main image and two extra images adds 1 + 2 = 3 pictures.
            numberOfImages += (entry.getExtraImageUrl() == null) ? 0 : entry.getExtraImageUrl().size();
        }

        // Most frequent emotions
        Set<Integer> uniqueEmotions = new HashSet<>(emotions);
        // The frequency list is filled by iterating the same unchanged HashSet that toArray walks
        // below, so index i of freqEmotions and index i of uniqueEmotionArray refer to the same
        // emotion.
        ArrayList<Integer> freqEmotions = new ArrayList<>();
        for (Integer emo: uniqueEmotions) {
            freqEmotions.add(Collections.frequency(emotions, emo));
        }
        findThreeBiggest(freqEmotions);
        Object[] uniqueEmotionArray = uniqueEmotions.toArray();
        // The size checks guard against fewer than three distinct emotions, in which case the
        // unused ranks keep -1 and their views are cleared.
        if (freqEmotions.size() > 0){
            emo_1 = (int)uniqueEmotionArray[firstIndex];
        }
        if (freqEmotions.size() > 1){
            emo_2 = (int)uniqueEmotionArray[secondIndex];
        }
        if (freqEmotions.size() > 2){
            emo_3 = (int)uniqueEmotionArray[thirdIndex];
        }

        // Most frequent background
        resetIndexes();
        Set<Integer> uniqueBG = new HashSet<>(backgrounds);
        ArrayList<Integer> freqBG = new ArrayList<>();
        for (Integer bg: uniqueBG) {
            freqBG.add(Collections.frequency(backgrounds, bg));
        }
        int maximumBackgroundFreq = Collections.max(freqBG);
        // indexOf returns the first position holding the maximum, so on a tie the winner is
        // whichever value the HashSet iterates first. The card background and colour searches
        // below work the same way.
        bg_1 = (int) uniqueBG.toArray()[freqBG.indexOf(maximumBackgroundFreq)];

        // Most frequent card bg
        Set<Integer> uniqueCBG = new HashSet<>(cBackgrounds);
        ArrayList<Integer> freqCBG = new ArrayList<>();
        for (Integer card: uniqueCBG) {
            freqCBG.add(Collections.frequency(cBackgrounds, card));
        }
        int maximumCBGFreq = Collections.max(freqCBG);
        cbg_1 = (int) uniqueCBG.toArray()[freqCBG.indexOf(maximumCBGFreq)];

        // Most frequent color
        Set<Integer> uniqueColor = new HashSet<>(colors);
        ArrayList<Integer> freqColor = new ArrayList<>();
        for (Integer color: uniqueColor) {
            freqColor.add(Collections.frequency(colors, color));
        }
        int maximumColorFreq = Collections.max(freqColor);
        col_1 = (int) uniqueColor.toArray()[freqColor.indexOf(maximumColorFreq)];
    }

    /**
     * Must run before findThreeBiggest, because that method shifts the previous firstIndex and
     * secondIndex down the ranks rather than starting from -1 itself.
     */
    void resetIndexes() {
        firstIndex = -1;
        secondIndex = -1;
        thirdIndex = -1;
    }

    /**
     * Single pass that keeps the top three values and their positions, pushing lower ranks down
     * when a larger value arrives. Equal values do not replace a rank but fall to the next one.
     * Example [2, 5, 5, 1]: after 2, first=0; after 5, first=1 and second=0; the second 5 is not
     * above 5 but is above 2, so second=2 and third=0; 1 beats nothing. Result: first=1, second=2,
     * third=0.
     */
    void findThreeBiggest(ArrayList<Integer> numbers) {
        // initialize empty variables for three biggest numbers
        int max = Integer.MIN_VALUE;
        int secondMax = Integer.MIN_VALUE;
        int thirdMax = Integer.MIN_VALUE;

        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i) > max) {
                thirdIndex = secondIndex;
                secondIndex = firstIndex;

                thirdMax = secondMax;
                secondMax = max;
                max = numbers.get(i);
                firstIndex = i;
            }
            else if (numbers.get(i) > secondMax) {
                thirdIndex = secondIndex;
                thirdMax = secondMax;
                secondMax = numbers.get(i);
                secondIndex = i;
            }
            else if (numbers.get(i) > thirdMax) {
                thirdMax = numbers.get(i);
                thirdIndex = i;
            }
        }
    }

    /**
     * Counts decimal digits by repeated division: 0 gives 1, 345 gives 3, and the sign is dropped
     * first, so -42 gives 2.
     */
    int numlength(int n) {
        if (n == 0) {
            return 1;
        }
        int digits = 0;
        n = Math.abs(n);
        while (n>0){
            n /= 10;
            digits++;
        }
        return digits;
    }

    /**
     * Runs on the main thread after a successful GetData and moves the computed fields into the
     * views.
     */
    private void showBestData() {
        // Prepare and show results
        int numberOfDigitsAll = numlength(numberOfAll);

        // Longer counts get a smaller font in sp so they fit the layout; one or two digits keep
        // the layout's size. Example: 1200 entries has 4 digits, so 26.
        switch (numberOfDigitsAll) {
            case 1:
            case 2:
                break;
            case 3: allEntries.setTextSize(34);
                break;
            case 4: allEntries.setTextSize(26);
                break;
            case 5: allEntries.setTextSize(22);
                break;
            default: allEntries.setTextSize(18);
                break;
        }

        allEntries.setText(String.valueOf(numberOfAll));

        int numberOfDigitsPictures = numlength(numberOfImages);

        switch (numberOfDigitsPictures) {
            case 1:
            case 2:
                break;
            case 3: picturesInEntries.setTextSize(34);
                break;
            case 4: picturesInEntries.setTextSize(26);
                break;
            case 5: picturesInEntries.setTextSize(22);
                break;
            default: picturesInEntries.setTextSize(18);
                break;
        }

        picturesInEntries.setText(String.valueOf(numberOfImages));

        if (col_1 != Integer.MIN_VALUE) {
            colorImageView.setBackgroundColor(col_1);
        }

        if (emo_1 != -1) {
            // Emotion drawables are looked up by name, e.g. emotion number 4 loads emotion_4.
            int emotionId1 = getResources().getIdentifier("emotion_" + emo_1, "drawable", getPackageName());
            try {
                GlideApp.with(this)
                        .load(emotionId1)
                        .into(emoOne);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        if (emo_2 != -1) {
            int emotionId2 = getResources().getIdentifier("emotion_" + emo_2, "drawable", getPackageName());
            try {
                GlideApp.with(this)
                        .load(emotionId2)
                        .into(emoTwo);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        } else {
            // Clearing the view removes an image left over from an earlier run that had more
            // distinct emotions.
            GlideApp.with(this).clear(emoTwo);
        }

        if (emo_3 != -1) {
            int emotionId3 = getResources().getIdentifier("emotion_" + emo_3, "drawable", getPackageName());
            try {
                GlideApp.with(this)
                        .load(emotionId3)
                        .into(emoThree);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        } else {
            GlideApp.with(this).clear(emoThree);
        }

        if (bg_1 != -1) {
            int backgroundId = getResources().getIdentifier("bg_" + bg_1, "drawable", getPackageName());
            try {
                // The thumbnail request loads a copy at 20 percent size first, shown until the
                // full image is ready.
                GlideApp.with(this)
                        .load(backgroundId)
                        .thumbnail(0.2f)
                        .into(backgroundImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        if (cbg_1 != -1) {
            // Card backgrounds use the "card_" name prefix, e.g. card number 2 loads card_2.
            int cardId = getResources().getIdentifier("card_" + cbg_1, "drawable", getPackageName());
            try {
                GlideApp.with(this)
                        .load(cardId)
                        .thumbnail(0.5f)
                        .into(cardImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

    }

    /***** Getting data *****/
    private class GetData extends AsyncTask<String, Void, String> {
        GetData() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // Cleared at the start of every run so a failure from an earlier load does not hide a
            // later success.
            errorHappened = false;
            try {
                // Any exception or out-of-memory error from the query or the counting is turned
                // into the error flag instead of crashing the worker thread.
                mDataset = DiaryApplication.db.diaryEntryDao().getAll();
                processStatistics();
            } catch (Exception | OutOfMemoryError e) {
                errorHappened = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!errorHappened) {
                showBestData();
            } else {
                Toast.makeText(StatisticsActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = prefs.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
    }


    @Override
    public void onResume() {
        // Update background and data
        super.onResume();
        // change background if changed while in some other activity
        if (currentBackground != Constants.getInstance().appBackground) {
            currentBackground = Constants.getInstance().appBackground;
            ImageView background = findViewById(R.id.background);
            int backgroundId = getResources().getIdentifier("bg_" + currentBackground, "drawable", getPackageName());
            if (background != null) {
                try {
                    GlideApp.with(this)
                            .load(backgroundId)
                            .into(background);
                } catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }
        // Statistics are recomputed on every resume, so entries added or edited on other screens
        // appear when the user returns.
        new GetData().execute();
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory image cache, which holds the large background and card bitmaps
        // loaded here.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Analytics run only when the hasFlurry string resource is "yes"; a session that
            // cannot be started is ignored, and onStop ends it the same way.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException e) {
            // Could not start FlurryAgent session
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
            // Could not end FlurryAgent session
        }
    }

    @Override
    public void onBackPressed() {
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_home");
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
