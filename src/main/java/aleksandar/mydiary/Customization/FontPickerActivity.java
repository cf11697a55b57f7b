/*
 * Lists fontCount fonts, a count read from an integer resource, drawn in the color the caller
 * passes. The list is scrolled so that the current font sits near the top, with a native ad one
 * position past the scroll target and a banner in BannerHolder. The back button and the system
 * back key both go through onBackPressed, which may show an interstitial and then finish in
 * onInterstitialClose. A native ad is requested on each resume unless the resume follows an ad
 * click. When one arrives the adapter is redrawn and the banner stays hidden.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.FontAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Vertical list of fonts; the caller gets Integer.MIN_VALUE as the result code from onBackPressed.
 */
public class FontPickerActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The number of list items the adapter receives, read from R.integer.fontCount in onCreate.
     */
    protected int fontCount;
    /**
     * The 1-based number of the current font, default 1.
     */
    int chosenFont;
    private FontAdapter mAdapter;
    RelativeLayout BannerHolder;
    /**
     * Set by onNativeClicked so that the next onResume skips a duplicate native ad request.
     */
    private boolean nativeClicked = false;
    /**
     * Once true, onBannerLoaded leaves the banner hidden.
     */
    private boolean nativeLoaded = false;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation fails, even with OutOfMemoryError, the user gets a toast and the activity
        // closes before any view lookups.
        try {
            setContentView(R.layout.activity_font_picker);

        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        // The text color for the font previews defaults to black.
        int colorcode = getIntent().getIntExtra("Color", Color.BLACK);
        int backgroundIndex = getIntent().getIntExtra("background_index", 0);
        ImageView bgImage = findViewById(R.id.bg_image);
        // The background drawable is resolved by name from the index, so index 2 gives "bg_2".
        // Load errors are only logged.
        int id = getResources().getIdentifier("bg_" + backgroundIndex, "drawable", getPackageName());
        if (bgImage != null)
            try {
                GlideApp.with(this).load(id).into(bgImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);


        fontCount = getResources().getInteger(R.integer.fontCount);
        chosenFont = getIntent().getIntExtra("font", 1);
        // fonts are numbered from 1, list positions from 0
        int scrollPosition = (chosenFont - 1) - 2;
        // Worked example: font 6 is list position 5, so the scroll target is 3. Fonts 1 to 3 all
        // clamp to 0.
        scrollPosition = scrollPosition > 0 ? scrollPosition : 0;
        mRecyclerView.scrollToPosition(scrollPosition);
        mAdapter = new FontAdapter(this, fontCount, chosenFont, colorcode);
        // The ad goes right after the scroll target, so target 3 puts it at 4 and target 0 puts it
        // at 1.
        mAdapter.NATIVE_POSITION = scrollPosition + 1;

        mRecyclerView.setAdapter(mAdapter);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The entry event is logged when the screen opens, not on leaving it.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("Entry_fontEdit");
        }
        // BannerHolder is not looked up in onCreate, so this call adds nothing, and the banner is
        // first built in onResume, where the holder is found to be null.
        initBannerAM();
    }

    private void initBannerAM() {
        if (BannerHolder != null) {
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            else {
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null)
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved language from the "Locale" preferences, default "en", to the base
        // context before any resources load.
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }


    public void onBackPressed() {
        // Integer.MIN_VALUE tells TextStyleActivity that no font was picked.
        setResult(Integer.MIN_VALUE);
        // If no interstitial is shown, the activity finishes now. Otherwise onInterstitialClose
        // finishes it.
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
            finish();
        }
    }


    protected void onPause() {
        super.onPause();
        // Clears the static inApp flag, which onResume sets again.
        WebelinxAdManager.inApp = false;
    }

    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        // The listener is set again on each resume so that ad callbacks reach this activity after
        // the user returns to it.
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // A native ad is requested on each resume, except the one right after a click, which only
        // clears the flag.
        if (WebelinxAdManager.getInstance() != null && !nativeClicked)
            WebelinxAdManager.getInstance().getNativeAd();
        else if (nativeClicked)
            nativeClicked = false;
        // Finds the holder and adds a fresh banner when BannerHolder is null, which happens on the
        // first resume because onCreate never assigns it.
        if (BannerHolder == null) {
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onInterstitialLoaded(String adId) {
    }

    @Override
    public void onInterstitialClose(String adId) {
        finish();
    }

    @Override
    public void onInterstitialShow(String adId) {
    }

    @Override
    public void onRewardedVideoEnds(String adId, boolean finished) {
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {
        // The adapter gets the ad and redraws. The banner is hidden, and nativeLoaded keeps it
        // hidden after later banner loads.
        mAdapter.nativeAd = nativeAd;
        mAdapter.notifyDataSetChanged();
        nativeLoaded = true;
        if (BannerHolder != null)
            BannerHolder.setVisibility(View.GONE);

    }

    @Override
    public void onNativeClicked() {
        // Requests a replacement ad right after a click and marks it, so the next onResume does
        // not request again.
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;
        }
    }

    @Override
    public void onBannerClicked() {
        // Destroys the clicked banner, taken as the AdView in the first child, and adds a new one
        // from the manager.
        if (BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onBannerLoaded() {
        if (BannerHolder != null & !nativeLoaded)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        if (BannerHolder != null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Starts the Flurry session that onStop ends. An IllegalStateException is ignored.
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
    protected void onDestroy() {
        // Frees Glide's memory cache and destroys any banner AdView before teardown.
        GlideApp.get(this).clearMemory();
        if (BannerHolder != null) if (BannerHolder.getChildCount() > 0)
            ((AdView) BannerHolder.getChildAt(0)).destroy();
        super.onDestroy();
    }
}
