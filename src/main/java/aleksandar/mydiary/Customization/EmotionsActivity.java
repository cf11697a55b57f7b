/*
 * Shows the emotions from Constants in a two-column grid, scrolled near the currently chosen one,
 * with a full-width native ad in the grid and a banner below it. The public setEmotion takes a
 * chosen index and makes it the result code, while the back button leaves RESULT_OK. Both paths go
 * through onBackPressed, which may show an interstitial and then finish in onInterstitialClose. A
 * native ad is requested on each resume unless the resume follows an ad click. Once one loads, the
 * span lookup is installed, the adapter is redrawn and the banner stays hidden.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.EmotionsAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class EmotionsActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {
    private RecyclerView mRecyclerView;
    private EmotionsAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    RelativeLayout BannerHolder;
    /**
     * Index of the emotion that is highlighted and, after setEmotion, returned as the result code.
     */
    private int chosenEmotion;
    /**
     * Set by onNativeClicked so that the next onResume does not request a second native ad.
     */
    private boolean nativeClicked = false;
    /**
     * Once true, onBannerLoaded no longer shows the banner, because the native ad replaces it.
     */
    private boolean nativeLoaded = false;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_emotions);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // RESULT_OK is set early so that any exit without a choice, such as the system back key,
        // reports it.
        setResult(RESULT_OK);
        BannerHolder = findViewById(R.id.BannerHolder);
        int scrollPosition=0;

        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        chosenEmotion = getIntent().getIntExtra("emotion_index", 0);
        int backgroundIndex = getIntent().getIntExtra("background_index", 0);
        ImageView bgImage = findViewById(R.id.bg_image);
        int id = getResources().getIdentifier("bg_" + backgroundIndex, "drawable", getPackageName());
        if (bgImage != null)
            try {
                GlideApp.with(this).load(id).into(bgImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }



        mRecyclerView = findViewById(R.id.emotions_recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(this,2);


            // Starts two items before the chosen one, clamped at 0. For example, chosen 5 gives 3,
            // and chosen 0, 1 or 2 gives 0.
            scrollPosition=chosenEmotion-2>0?chosenEmotion-2:0;

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
        mAdapter =new EmotionsAdapter(this, Constants.getInstance().emotions, chosenEmotion);
        // place the native ad at the start of a row in the two-column grid
        if(scrollPosition%2==0)
            mAdapter.NATIVE_POSITION=scrollPosition+2;
        else
            mAdapter.NATIVE_POSITION=scrollPosition+1;

        // Worked placement: scrollPosition 3 puts the ad at 4, and 0 puts it at 2. The ad is one
        // row past the row that holds the scroll target.
        mRecyclerView.setAdapter(mAdapter);
        initListeners();
        initBannerAM();
    }

    private void initBannerAM() {
        if(BannerHolder!=null) {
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

    /**
     * Installed only after a native ad loads. The native item spans both columns and every other
     * item spans one, so without this the ad would fill a single cell.
     */
    private void setSpanSizeLookup(){
        if (mLayoutManager != null) {
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (mAdapter.getItemViewType(position) == mAdapter.NATIVE_AD_TAG) { // native ad takes the full row
                        return mLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }


    void initListeners(){
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                // RESULT_OK marks back without a choice; setEmotion reports the chosen index
                // instead.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });
    }



    /**
     * Stores the index, returns it as the result code and leaves through the same ad-aware path as
     * the back button.
     */
    public void setEmotion(int emotionIndex){
        this.chosenEmotion = emotionIndex;
        setResult(chosenEmotion);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The same event is logged whether the user chose an emotion or went back.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("Entry_emotions");
        }
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
            finish();
        }
    }


    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp = false;
    }

    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        // The listener is set again on every resume so that ad callbacks reach this activity after
        // the user returns to it.
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // A native ad is requested on every resume. After a click the click handler has already
        // requested one, so this resume only clears the flag.
        if (WebelinxAdManager.getInstance() != null && !nativeClicked)
            WebelinxAdManager.getInstance().getNativeAd();
        else if (nativeClicked)
            nativeClicked = false;
        if (BannerHolder == null) {
            BannerHolder =  findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onInterstitialLoaded( String adId) {
    }

    @Override
    public void onInterstitialClose( String adId) {
        finish();
    }

    @Override
    public void onInterstitialShow( String adId) {
    }

    @Override
    public void onRewardedVideoEnds(String adId, boolean finished) {
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {
            // The span lookup is set before the redraw so that the ad row spans the full width
            // when it is bound. The banner is then hidden, and nativeLoaded keeps it hidden.
            setSpanSizeLookup();
            mAdapter.nativeAd = nativeAd;
            mAdapter.notifyDataSetChanged();
            nativeLoaded = true;
            if(BannerHolder!=null)
                BannerHolder.setVisibility(View.GONE);

    }

    @Override
    public void onNativeClicked() {
        // Asks for a replacement native ad right after a click and marks it, so the onResume that
        // follows skips a second request.
        if (WebelinxAdManager.getInstance() != null) {

            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;

        }
    }

    @Override
    public void onBannerClicked() {
        if (BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onBannerLoaded() {
        // The banner is shown only while no native ad has loaded.
        if(BannerHolder!=null & !nativeLoaded)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        // A failed banner collapses the holder so it takes up no space.
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Starts the Flurry session, which onStop ends. An IllegalStateException is ignored.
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
