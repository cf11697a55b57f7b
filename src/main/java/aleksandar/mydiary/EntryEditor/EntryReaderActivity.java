/*
 * Shows one stored diary entry read-only: its date, its text in the stored font, size and color, a
 * background and an emotion drawable, and a horizontal paged strip of its images. GetData loads
 * the entry by id off the main thread, and its onPostExecute fills the screen through
 * showSavedData. The previous and next buttons step through the id list in Constants, wrapping at
 * both ends, and reload the same way. Editing opens the editor for a result and reloads on
 * success. Sharing copies an image to a temporary file, offers it through a chooser and deletes
 * the copy when the chooser returns.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Adapters.ReaderImagesAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.FontTextView;
import aleksandar.mydiary.Helpers.LinearLayoutManagerWrapper;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EntryReaderActivity extends Activity implements WebelinxAdManager.AdManagerListener {

    /**
     * Id of the shown entry, or -1 when the "id" extra is missing, in which case nothing is
     * loaded. The previous and next buttons change it before each reload.
     */
    int uid;
    /**
     * Written on a background thread by GetData, then read on the main thread by showSavedData and
     * the edit button. It is null until the first load finishes.
     */
    DiaryEntry entry;

    FontTextView counterText;
    FontTextView dateText;
    FontTextView desc;

    private RecyclerView mRecyclerView;
    private ViewGroup mRecyclerViewHolder;
    private RecyclerView.LayoutManager mLayoutManager;
    private ReaderImagesAdapter mAdapter;
    /**
     * The same list object is given to ReaderImagesAdapter. showSavedData refills it with the main
     * image first, followed by the extra images.
     */
    ArrayList<String> extraImages;

    SimpleDateFormat simpleDateFormat;

    public int MODE;

    /**
     * Date parts of the shown entry. month is zero-based, so an entry in March gives 2.
     */
    int year = -1, month = -1, day = -1;
    Date chosenDate = null;
    String url = null;
    /**
     * Path of the temporary share copy. onActivityResult deletes that file when the chooser
     * returns and then sets this field to an empty string.
     */
    public String shareUrl;

    int currentBackground = 0,
            currentCard = 0,
            currentEmotion = 0,
            currentFont = 1;

    float currentSize = 18f;
    int currentColor = Color.BLACK;
    /**
     * Request code for the share chooser, matched in onActivityResult.
     */
    public final int SHARE = 7472;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_entry_reader);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        extraImages = new ArrayList<>();

        dateText = findViewById(R.id.dateViewText);
        desc = findViewById(R.id.descTextView);
        counterText = findViewById(R.id.counterText);

        // Formats dates as a two-digit day, a two-digit month and a four-digit year separated by
        // slashes, using English digits.
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        initRecyclerView();

        MODE = getIntent().getIntExtra("MODE", 0);
        uid = getIntent().getIntExtra("id", -1);

        if (uid != -1)
            new GetData().execute(uid);

        findViewById(R.id.previousButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                    FlurryAgent.logEvent("Entry_PreviousEntry");
                try {
                    // Steps back, wrapping from the first position to the last: with 5 ids,
                    // position 0 becomes 4 and position 3 becomes 2. An id not in the list gives
                    // -1, which becomes -2 and is clamped to 0, so the first entry is shown. On an
                    // empty list get throws, and the empty catch makes the press do nothing.
                    int pos = Constants.getInstance().uids.indexOf(uid);
                    if (pos == 0)
                        pos = Constants.getInstance().uids.size() - 1;
                    else
                        pos--;

                    if (pos < 0)
                        pos = 0;

                    uid = Constants.getInstance().uids.get(pos);
                    new GetData().execute(uid);
                } catch (Exception e) {

                }

            }
        });

        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                    FlurryAgent.logEvent("Entry_NextEntry");
                try {
                    // Steps forward, wrapping from the last position to 0: with 5 ids, 4 becomes 0
                    // and 2 becomes 3. An id not in the list gives -1, which becomes 0. On an
                    // empty list the clamp yields -1, get throws, and the press is ignored.
                    int pos = Constants.getInstance().uids.indexOf(uid);
                    if (pos == Constants.getInstance().uids.size() - 1)
                        pos = 0;
                    else
                        pos++;

                    if (pos > Constants.getInstance().uids.size() - 1)
                        pos = Constants.getInstance().uids.size() - 1;
                    uid = Constants.getInstance().uids.get(pos);
                    new GetData().execute(uid);
                } catch (Exception e) {

                }
            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                    FlurryAgent.logEvent("App_Home");
                EntryReaderActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                    FlurryAgent.logEvent("Entry_Edit");
                try {
                    Intent intent;
                    intent = new Intent(EntryReaderActivity.this, EntryEditorActivity.class);
                    // Entries without a main image open the editor with MODE 1; otherwise no MODE
                    // extra is sent. If the entry has not loaded yet, the call throws, and the
                    // catch shows a toast and closes the screen.
                    if (entry.getMainImageUrl() == null)
                        intent.putExtra("MODE", 1);
                    intent.putExtra("id", uid);
                    startActivityForResult(intent, MainActivity.NEW_ENTRY_CODE);
                } catch (Exception e) {
                    Toast.makeText(EntryReaderActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the same id after a successful edit, so the screen shows the saved changes.
        if (requestCode == MainActivity.NEW_ENTRY_CODE && resultCode == RESULT_OK) {
            new GetData().execute(uid);
        }

        // A result code of 666 from any request closes this screen as well.
        if (resultCode == 666)
            finish();

        // When the share chooser returns, the temporary copy made by copyFile is deleted and
        // shareUrl is cleared. The path is kept if the file is already gone.
        if (requestCode == SHARE) {
            if (shareUrl != null) {
                File file = new File(shareUrl);
                if (file.exists() == true) {
                    file.delete();
                    shareUrl = "";
                }
            }
        }
    }

    /**
     * Builds a new RecyclerView on each call and adds it to the holder. showSavedData empties the
     * holder first, so repeated loads do not stack strips. PagerSnapHelper makes the strip settle
     * on one image at a time. If the holder is missing, the view is created but never shown.
     */
    void initRecyclerView() {
        mRecyclerViewHolder = findViewById(R.id.extraImagesHolder);
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManagerWrapper(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ReaderImagesAdapter(this, extraImages);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.scrollToPosition(0);

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);

        if (mRecyclerViewHolder != null) {
            mRecyclerViewHolder.addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mRecyclerViewHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase,
                newBase.getSharedPreferences("Locale", MODE_PRIVATE)
                        .getString("Language", "en")));
    }

    void showSavedData() {
        // The counter is one-based: index 2 of 5 ids shows "3/5", and an id not in the list shows
        // "0/5".
        int position = Constants.getInstance().uids.indexOf(uid) + 1;
        String counter = String.valueOf(position) + "/" + Constants.getInstance().uids.size();
        counterText.setText(counter);

        ImageView background = findViewById(R.id.background),
                emotionImage = findViewById(R.id.emotionImage);

        try {
            // Pending loads into both images are cancelled before new ones start, so a late load
            // for the previous entry cannot land on this one.
            GlideApp.with(this).clear(background);
            GlideApp.with(this).clear(emotionImage);
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }

        extraImages.clear();
        int resourceId;

        chosenDate = entry.getDate();
        // Each part is parsed from a formatted string; for a March date, "03" becomes 3, then
        // month 2 after the decrement.
        year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(chosenDate));
        month = Integer.parseInt(new SimpleDateFormat("MM", Locale.ENGLISH).format(chosenDate));
        month--;
        day = Integer.parseInt(new SimpleDateFormat("dd", Locale.ENGLISH).format(chosenDate));

        dateText.setText(simpleDateFormat.format(chosenDate).toUpperCase());

        desc.setText(entry.getDescription());

        // A null extra-image list makes size() throw, and GetData's catch then closes the screen.
        ArrayList<String> imgUrlList = entry.getExtraImageUrl();

        url = entry.getMainImageUrl();
        if (url != null) {
            extraImages.add(url);
        }

        if (imgUrlList.size() > 0) {
            extraImages.addAll(imgUrlList);
        }

        // When any image exists, the strip is rebuilt and shown; otherwise the holder is emptied
        // and hidden.
        if (extraImages.size() > 0) {
            mRecyclerViewHolder.removeAllViews();
            initRecyclerView();
            mAdapter.changeData(extraImages);
            mAdapter.notifyDataSetChanged();
        } else {
            mRecyclerViewHolder.removeAllViews();
            mRecyclerViewHolder.setVisibility(View.GONE);
        }

        //get stored background image
        currentBackground = entry.getBackground();
        // Drawables are found by name from stored numbers: background 4 gives "bg_4", and emotion
        // 2 below gives "emotion_2".
        resourceId = getResources().getIdentifier("bg_" + currentBackground, "drawable", getPackageName());
        if (background != null) {
            try {
                GlideApp
                        .with(this)
                        .load(resourceId)
                        .into(background);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        //get stored emotion image
        currentCard = entry.getCardBackground();
        currentEmotion = entry.getEmotion();
        resourceId = getResources().getIdentifier("emotion_" + currentEmotion, "drawable", getPackageName());
        if (emotionImage != null) {
            try {
                GlideApp
                        .with(this)
                        .load(resourceId)
                        .into(emotionImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        //get stored text size, font and color
        currentSize = entry.getSize();
        currentFont = entry.getFont();
        currentColor = entry.getColor();

        desc.setTextColor(currentColor);
        try {
            // Fonts load from assets/font/font<N>.ttf, so font 1 gives "font/font1.ttf". A missing
            // asset is ignored, and the text keeps its current typeface.
            String filename = "font" + currentFont + ".ttf";
            Typeface tf = Typeface.createFromAsset(getAssets(), "font/" + filename);
            desc.setTypeface(tf);
        } catch (Exception e) {
        }

        // The one-argument setTextSize treats the value as scaled pixels (sp).
        desc.setTextSize(currentSize);
    }

    /**
     * Exposes the file through FileProvider with the package name as its authority, and grants the
     * receiving app read access to that URI. The chooser has an empty title, and its result
     * returns under the SHARE request code.
     */
    public void ShareToAll(String path, String text) {
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
            FlurryAgent.logEvent("Entry_shareImage");
        Log.v("Share", "Path: " + path);
        Log.v("Share", "Message: " + text);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName(), new File(path)));
        share.putExtra(Intent.EXTRA_TEXT, text);
        // The target opens in this task: a new-task launch would return the chooser's result at
        // once, and the copy would be deleted before the target reads it.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(Intent.createChooser(share, ""), SHARE);
    }

    /**
     * Copies sourcePath to a fixed file, JPEG_TEMP.png, inside destPath, creating the directory if
     * needed, and opens the share chooser on success. Each call overwrites the previous copy. The
     * copy runs in 1024-byte chunks until read returns -1. Failures are only logged, and then no
     * chooser opens.
     */
    public void copyFile(String sourcePath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File outFile = new File(destPath);
            if (!outFile.exists()) {
                outFile.mkdirs();
            }
            shareUrl = outFile + "/" + "JPEG_TEMP.png";
            in = new FileInputStream(sourcePath);
            out = new FileOutputStream(shareUrl);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            ShareToAll(shareUrl, "");

        } catch (FileNotFoundException fnfe) {
            Log.e("tag", fnfe.toString());
        } catch (Exception e) {
            // toString, because getMessage may be null and Log.e throws on a null message.
            Log.e("tag", e.toString());
        } finally {
            // Closes the streams when the copy failed midway; closing twice does no harm.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes at once when no ad is shown; otherwise onInterstitialClose finishes later.
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))
            finish();
    }

    @Override
    public void onInterstitialShow(String adSource) {

    }

    @Override
    public void onInterstitialClose(String adSource) {
        // Completes the exit that onBackPressed deferred while the interstitial was showing.
        finish();
    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onRewardedVideoEnds(String adSource, boolean reward) {

    }

    @Override
    public void onBannerFailedToLoad() {

    }

    @Override
    public void onInterstitialLoaded(String adSource) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad) {

    }

    @Override
    public void onNativeClicked() {

    }

    /**
     * Loads the entry on a worker thread and fills the screen on the main thread. Any failure
     * while showing it, for example a null entry, shows a toast and closes the activity.
     */
    private class GetData extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... ints) {
            // Writes the shared entry field from the worker thread; onPostExecute reads it only
            // after this method has returned.
            entry = DiaryApplication.db.diaryEntryDao().loadById(ints[0]);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                showSavedData();
            } catch (Exception e) {
                Toast.makeText(EntryReaderActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session runs only when the hasFlurry string is "yes", and an
        // IllegalStateException from the library is ignored.
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared before the activity is torn down.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }
}
