/*
 * Shows a preview of the diary background chosen by index above a three-column grid of
 * backgrounds, and returns the picked index to the caller as the activity's result code. onCreate
 * reads the starting index from the intent, loads the matching bg_<index> drawable and builds the
 * grid adapter; setBackground then swaps the preview and the stored index as the user picks. Save
 * and back both end in onBackPressed, which may first show an interstitial and then leaves
 * finishing to onInterstitialClose. Ad-manager listener callbacks manage the banner and native ad,
 * and the banner stays hidden once a native ad fills the grid.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.BackgroundsAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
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

public class BackgroundsActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private BackgroundsAdapter mAdapter;

    /**
     * Index of the previewed background; save sends it as the result code and, when app_settings
     * is set, also stores it as the app-wide background.
     */
    int chosenBackground = 0;
    /**
     * True when opened with the app_settings extra; then save also writes the choice to the THEME
     * preferences, and leaving logs a different analytics event.
     */
    boolean app_settings = false;
    RelativeLayout BannerHolder;
    /**
     * Set after a native ad click so the next onResume skips requesting another native ad, because
     * onNativeClicked already requested one; that onResume clears it again.
     */
    private boolean nativeClicked = false;
    /**
     * Becomes true after the first native ad arrives; it stops the chosen-index shift from
     * repeating and keeps a later banner load from showing the banner.
     */
    private boolean nativeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_backgrounds);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            // finish() does not stop onCreate, so it returns here when the layout failed to
            // inflate.
            finish();
            return;
        }
        // Default result, so leaving without saving reports RESULT_OK (-1) rather than a
        // background index.
        setResult(RESULT_OK);

        BannerHolder = findViewById(R.id.BannerHolder);
        // The new manager object is not kept here; the rest of the class reaches it only through
        // getInstance(), which may still be null, so every use checks it.
        new WebelinxAdManager(this,false);
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        Intent i = getIntent();
        app_settings = i.getBooleanExtra("app_settings",false);
        chosenBackground = i.getIntExtra("background_index",0);
        ImageView image = findViewById(R.id.bg_image);
        // getIdentifier returns 0 when no drawable of that name exists; index 3, for example,
        // looks up bg_3.
        int bg = this.getResources().getIdentifier("bg_" + chosenBackground, "drawable", this.getPackageName());
        if (image!=null){
            // Image load errors, including running out of memory, are logged and otherwise ignored
            // so the screen still opens.
            try{
                GlideApp.with(this)
                        .load(bg).into(image);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }

        mRecyclerView = findViewById(R.id.bg_recyclerView);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(this,3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets the starting index so it can mark the current choice in the grid.
        mAdapter = new BackgroundsAdapter(this, Constants.getInstance().backgrounds,chosenBackground);
        mRecyclerView.setAdapter(mAdapter);

        initListeners();
        initBannerAM();
    }

    /**
     * Adds the manager's banner view to the holder when a manager exists; with no manager the
     * holder is cleared and stays empty.
     */
    private void initBannerAM(){
        if(BannerHolder!=null){
            if(WebelinxAdManager.getInstance()!=null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }else{
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if(WebelinxAdManager.getInstance()!=null)
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    private void setSpanSizeLookup(){
        // native ad items (view type NATIVE_AD_TAG) take the whole row
        if(mLayoutManager!=null) {
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Asked per position, so it follows the adapter's current items: with 3
                    // columns the ad row spans 3 and each background spans 1.
                    int type = mAdapter.getItemViewType(position);
                    return type == mAdapter.NATIVE_AD_TAG ? mLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language (default en) before any resources load, so this screen's
        // strings follow the app's chosen locale.
        SharedPreferences settings = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String locale = settings.getString("Language","en");
        super.attachBaseContext(LocaleHelper.wrap(newBase,locale));
    }

    void initListeners(){
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back keeps RESULT_OK so the caller sees no new choice.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code carries the index itself, so background 0 arrives as
                // RESULT_CANCELED (0) while leaving without saving arrives as RESULT_OK (-1).
                setResult(chosenBackground);
                if(app_settings){
                    // Only the settings entry point changes the app-wide background: it is kept in
                    // the Constants singleton for the running app and in the THEME preferences
                    // under app_bg across restarts, with apply() writing asynchronously.
                    Constants.getInstance().appBackground = chosenBackground;
                    SharedPreferences.Editor prefs = getSharedPreferences("THEME", MODE_PRIVATE).edit();
                    prefs.putInt("app_bg", chosenBackground);
                    prefs.apply();
                }
                // Closing through onBackPressed means a save can also trigger the interstitial.
                onBackPressed();

            }
        });
    }

    /**
     * Updates the index that save will return and reloads the large preview from bg_<chosen>; the
     * adapter's highlight is not touched here.
     */
    public void setBackground(int chosen){
        chosenBackground = chosen;
        ImageView image = findViewById(R.id.bg_image);
        int bg = this.getResources().getIdentifier("bg_" + chosenBackground, "drawable", this.getPackageName());
        if (image!=null){
            try{
                GlideApp.with(this)
                        .load(bg).into(image);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Analytics run only when the hasFlurry string resource reads yes, in any letter case.
        if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")){
            if (app_settings) FlurryAgent.logEvent("App_backgrounds");
            else FlurryAgent.logEvent("Entry_backgrounds");
        }
        // showAd returning true means an interstitial is on screen, and the activity stays open
        // until onInterstitialClose finishes it; with no manager or no ad shown it finishes at
        // once.
        if(WebelinxAdManager.getInstance()==null||!WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // inApp is a static flag on the ad manager class; it is false while this screen is paused
        // and set back to true in onResume.
        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        // Re-registers as listener on every resume, since CardsActivity also registers itself on
        // the same shared manager.
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        if(WebelinxAdManager.getInstance()!=null&&!nativeClicked)
            WebelinxAdManager.getInstance().getNativeAd();
        else if(nativeClicked)
            nativeClicked = false;

        // Null here only when onCreate did not find the holder view, so it looks it up again.
        if(BannerHolder ==null){
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance()!=null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onInterstitialLoaded(String adName) {

    }

    @Override
    public void onInterstitialClose(String adName) {
        // Completes the exit that onBackPressed deferred while the interstitial was showing.
        finish();
    }

    @Override
    public void onInterstitialShow(String adName) {

    }

    @Override
    public void onNativeClicked() {
        // Requests the next native ad right away and sets nativeClicked so the resume after
        // leaving the ad does not request a second one.
        if(WebelinxAdManager.getInstance()!=null) {
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;
        }
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad){
        setSpanSizeLookup();
        mAdapter.nativeAd = ad;
        // On the first native load only, a chosen position at or past NATIVE_POSITION moves up by
        // one: with NATIVE_POSITION 6, chosen 7 becomes 8, and a later ad leaves it at 8.
        if(mAdapter.currentChosen>=mAdapter.NATIVE_POSITION&&!nativeLoaded)
            mAdapter.currentChosen++;
        mAdapter.notifyDataSetChanged();
        nativeLoaded = true;

        // The native ad replaces the banner; onBannerLoaded will not show it again while
        // nativeLoaded is true.
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoEnds(String type, boolean rewarded) {

    }

    @Override
    public void onBannerClicked() {
        // A clicked banner is destroyed and replaced by a fresh one from the manager; the cast
        // requires the holder's first child to be an AdView.
        if(BannerHolder.getChildCount() > 0){
            AdView adView = (AdView)BannerHolder.getChildAt(0);
            adView.destroy();
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance()!=null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onBannerLoaded() {
        if(BannerHolder!=null&&!nativeLoaded)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // An IllegalStateException from starting the session is swallowed so analytics cannot
            // stop the screen from starting.
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);

        }catch(IllegalStateException e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);

        }catch(IllegalStateException e){

        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory cache of the large drawables and destroys the banner ad before
        // the activity is torn down.
        GlideApp.get(this).clearMemory();
        if(BannerHolder!=null){
            if(BannerHolder.getChildCount() > 0){
                AdView adView = (AdView)BannerHolder.getChildAt(0);
                adView.destroy();
            }
        }
        super.onDestroy();

    }
}
