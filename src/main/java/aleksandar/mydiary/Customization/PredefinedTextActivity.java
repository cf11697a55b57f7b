/*
 * Shows a scrolling list of ready-made texts over the diary background chosen by the caller,
 * styled with the caller's text colour, size and font, and hosts banner, native and interstitial
 * ads through the WebelinxAdManager singleton. onCreate loads the layout, creates the ad manager,
 * registers this activity as its listener and fills the banner holder; onResume registers the
 * listener again and asks for a native ad. When a native ad arrives it is handed to the list
 * adapter and the banner is hidden, and the nativeLoaded flag keeps later banner loads from
 * showing it again. Leaving always goes through onBackPressed, which sets RESULT_OK and either
 * finishes at once or waits for the interstitial to close.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.PredefinedTextAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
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

public class PredefinedTextActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener{

    private RecyclerView mRecyclerView;
    private PredefinedTextAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    RelativeLayout BannerHolder;
    /**
     * Set when a native ad was clicked; the next onResume then skips its own native request, since
     * the click handler already made one, and clears the flag.
     */
    private boolean nativeClicked = false;
    /**
     * Once true, onBannerLoaded stops showing the banner holder, so a native ad in the list and a
     * banner never appear together.
     */
    private boolean nativeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_predefined_text);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText),Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        BannerHolder = findViewById(R.id.BannerHolder);
        // The new object is not kept; every later ad call goes through
        // WebelinxAdManager.getInstance(), which is checked for null each time.
        new WebelinxAdManager(this, false);
        if(WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        int backgroundId = getIntent().getIntExtra("background_index", 0);
        final ImageView background = findViewById(R.id.bg_image);
        // Backgrounds are drawables named bg_<index>, so index 3 looks up bg_3; getIdentifier
        // returns 0 when no such drawable exists.
        int id = getResources().getIdentifier("bg_"+backgroundId, "drawable", getPackageName());
        if(background != null) {
            try {
                GlideApp.with(this)
                        .load(id)
                        .into(background);

            } catch (Exception | OutOfMemoryError e)
            {
                Log.v("TAG", "OOM happened");
            }

        }

        // Missing extras give colour 0, size 0 and font 1.
        int textColor = getIntent().getIntExtra("textColor",0);
        float textSize = getIntent().getFloatExtra("textSize",0);
        int textFont = getIntent().getIntExtra("textFont",1);

        mRecyclerView = findViewById(R.id.predefined_recyclerView);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new PredefinedTextAdapter(this,textColor,textSize,textFont);

        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.backButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("Entry_quickText");
        }

        initBannerAM();
    }

    /**
     * When both holder and manager exist the banner is added; the else branch runs only with no
     * manager, so it re-finds and clears the holder and adds nothing.
     */
    private void initBannerAM() {
        if(BannerHolder != null)
            if(WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            else {
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if(WebelinxAdManager.getInstance() != null)
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences preferences = newBase.getSharedPreferences("Locale", MODE_PRIVATE);
        String language = preferences.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }

    @Override
    public void onBackPressed() {
        // The result is set before the ad decision so the caller gets it whether finish happens
        // here or in onInterstitialClose.
        setResult(RESULT_OK);
        if(WebelinxAdManager.getInstance() != null &&
                WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {

        } else {
            finish();
        }
    }

    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp = false;
    }

    protected void onResume(){
        super.onResume();
        WebelinxAdManager.inApp = true;
        if(WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        // A native ad is requested on each resume except the first one after a native click, which
        // only resets the flag.
        if(WebelinxAdManager.getInstance() != null && !nativeClicked)
            WebelinxAdManager.getInstance().getNativeAd();
        else if(nativeClicked)
            nativeClicked = false;
        if(BannerHolder == null) {
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    // Webelinx - ad DELEGATE METHODS:
    @Override
    public void onInterstitialLoaded(String placement) {

    }

    @Override
    public void onInterstitialClose(String placement) {
        // An interstitial shown from onBackPressed keeps the activity open; closing it completes
        // the back navigation.
        finish();
    }

    @Override
    public void onInterstitialShow(String placement) {

    }

    @Override
    public void onRewardedVideoEnds(String placement, boolean hasRewarded) {
    }

    @Override
    public void onNativeClicked() {
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;
        }
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {
        // notifyDataSetChanged makes every row rebind so the adapter can place the new ad.
        mAdapter.nativeAd = nativeAd;
        mAdapter.notifyDataSetChanged();
        nativeLoaded = true;
        if(BannerHolder != null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    public void onBannerClicked() {
        // A clicked banner is destroyed and replaced with a fresh one; child 0 of the holder is
        // expected to be an AdView.
        if(BannerHolder.getChildCount()>0) {
            AdView hostedAd = (AdView) BannerHolder.getChildAt(0);
            hostedAd.destroy();
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onBannerLoaded() {
        if(BannerHolder != null && !nativeLoaded) {
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBannerFailedToLoad() {
        if(BannerHolder != null) {
            BannerHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Flurry sessions run only when the hasFlurry string resource is "yes" in any letter
            // case; an IllegalStateException from the session call is ignored.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException e) { }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        } catch (IllegalStateException e) { }

    }
        protected void onDestroy() {
            // Glide's memory cache is cleared to free the background bitmap, and the hosted AdView
            // is destroyed before the activity itself.
            GlideApp.get(this).clearMemory();
            if (BannerHolder != null) {
                if (BannerHolder.getChildCount()>0) {
                    AdView hostedAd = (AdView) BannerHolder.getChildAt(0);
                    hostedAd.destroy();
                }
            }
        super.onDestroy();
    }

}
