/*
 * Lets the user pick a diary card style: it previews the chosen card over the given background
 * with the given emotion image, lists the cards in a three-column grid, and returns the picked
 * card index as the result code. onCreate reads the three indexes from the intent and loads the
 * card_, bg_ and emotion_ drawables; setCard swaps only the card preview. Back and save both pass
 * through onBackPressed, which may show an interstitial and then leaves finishing to
 * onInterstitialClose. Ad-manager listener callbacks manage the banner and native ad, and a loaded
 * native ad keeps the banner hidden.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.CardsAdapter;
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

public class CardsActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private CardsAdapter mAdapter;

    /**
     * Card index that save returns; it starts from the card_index extra and changes through
     * setCard.
     */
    private int chosenCard;
    RelativeLayout BannerHolder;

    /**
     * True after a native ad click; it makes the next onResume skip its native request once,
     * because onNativeClicked already asked for one.
     */
    private boolean nativeClicked = false;
    /**
     * Set by the first native load; it blocks a second shift of the chosen index and keeps later
     * banners hidden.
     */
    private boolean nativeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_cards);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            // finish() does not stop onCreate, so it returns here after a failed layout
            // inflation.
            finish();
            return;
        }
        // Default result, so any exit without saving reports RESULT_OK.
        setResult(RESULT_OK);

        BannerHolder = findViewById(R.id.BannerHolder);
        // Only getInstance() is used afterwards, and it can be null, so each use checks it.
        new WebelinxAdManager(this,false);
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        chosenCard = getIntent().getIntExtra("card_index",0);
        // The emotion and background indexes only decorate the preview; they are not part of the
        // result.
        int chosenEmotion = getIntent().getIntExtra("emotion_index",0);
        int chosenBackground = getIntent().getIntExtra("background_index",0);
        ImageView image = findViewById(R.id.bg_image);
        // A name with no matching drawable yields id 0 from getIdentifier.
        int bg = this.getResources().getIdentifier("bg_" + chosenBackground, "drawable", this.getPackageName());
        if (image!=null){
            try{
                GlideApp.with(this).load(bg).into(image);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }

        ImageView card_background = findViewById(R.id.card_background);
        // The card preview comes from card_<index>, so index 2 loads card_2; setCard uses the same
        // naming.
        int id = this.getResources().getIdentifier("card_" + chosenCard, "drawable", this.getPackageName());
        if (card_background!=null){
            try{
                GlideApp.with(this).load(id).into(card_background);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }

        ImageView emotion_image = findViewById(R.id.main_image);
        int emo = this.getResources().getIdentifier("emotion_" + chosenEmotion, "drawable", this.getPackageName());
        if (emotion_image!=null){
            try{
                GlideApp.with(this).load(emo).into(emotion_image);
            }catch (Exception|OutOfMemoryError e){
                Log.v("TAG", "OOM happened");
            }
        }

        mRecyclerView = findViewById(R.id.cards_recyclerView);
        mRecyclerView.setHasFixedSize(true);

        // Three cards per row; the native ad row spans all three once setSpanSizeLookup is
        // installed.
        mLayoutManager = new GridLayoutManager(this,3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter receives the starting index so it can highlight it among the Constants card
        // list.
        mAdapter = new CardsAdapter(this, Constants.getInstance().cards,chosenCard);
        mRecyclerView.setAdapter(mAdapter);

        initListeners();
        initBannerAM();
    }

    /**
     * Puts the manager's banner into the holder; without a manager the holder is cleared and stays
     * empty.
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
                    // Evaluated for every position at layout time, so it reflects whether the
                    // adapter currently holds an ad.
                    int type = mAdapter.getItemViewType(position);
                    return type == mAdapter.NATIVE_AD_TAG ? mLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language saved in the Locale preferences, default en,
        // before resources are resolved.
        SharedPreferences settings = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String locale = settings.getString("Language","en");
        super.attachBaseContext(LocaleHelper.wrap(newBase,locale));
    }

    void initListeners(){
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_OK, unlike save, which reports the card index.
                setResult(RESULT_OK);
                onBackPressed();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is sent as the result code, so card 0 arrives as RESULT_CANCELED; a
                // cancel arrives as RESULT_OK.
                setResult(chosenCard);
                onBackPressed();

            }
        });
    }

    /**
     * Changes only the card preview and the stored card index; the background image stays as it
     * is.
     */
    public void setCard(int chosen){
        chosenCard = chosen;
        ImageView image = findViewById(R.id.card_background);
        int bg = this.getResources().getIdentifier("card_" + chosenCard, "drawable", this.getPackageName());
        if (image!=null) {
            try {
                GlideApp.with(this).load(bg).into(image);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // One event name is logged however the screen was opened, and only when hasFlurry reads
        // yes.
        if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
            FlurryAgent.logEvent("Entry_cardBackground");
        // finish() runs only when no interstitial is shown; otherwise onInterstitialClose closes
        // the screen after the ad.
        if(WebelinxAdManager.getInstance()==null||!WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Static flag on the ad manager class; it stays false while this screen is paused.
        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        // Takes back the shared manager's listener on each resume, as BackgroundsActivity
        // registers itself on the same manager.
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        // A native ad is requested on every resume except the first one after a native-ad click,
        // which only clears the flag.
        if(WebelinxAdManager.getInstance()!=null&&!nativeClicked)
            WebelinxAdManager.getInstance().getNativeAd();
        else if(nativeClicked)
            nativeClicked = false;

        // Retries finding the holder when onCreate found none.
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
        // Ends the screen once the interstitial started from onBackPressed closes.
        finish();
    }

    @Override
    public void onInterstitialShow(String adName) {

    }

    @Override
    public void onNativeClicked() {
        if(WebelinxAdManager.getInstance()!=null) {
            // Asks for a replacement native ad now, so the flag tells onResume not to ask again.
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;
        }
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad){
        setSpanSizeLookup();
        mAdapter.nativeAd = ad;
        // First native load only: a chosen position at or beyond NATIVE_POSITION moves up by one,
        // so NATIVE_POSITION 6 and chosen 6 gives 7; later loads leave it unchanged.
        if(mAdapter.currentChosen>=mAdapter.NATIVE_POSITION&&!nativeLoaded)
            mAdapter.currentChosen++;
        mAdapter.notifyDataSetChanged();
        nativeLoaded = true;

        // The native ad takes over the ad slot, so the banner is hidden.
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoEnds(String type, boolean rewarded) {

    }

    @Override
    public void onBannerClicked() {
        // Replaces a clicked banner with a fresh one; the cast works only if the first child is an
        // AdView.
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
        // The banner stays hidden once a native ad is in the grid.
        if(BannerHolder!=null&&!nativeLoaded)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        // A failed banner load hides the empty holder.
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The session starts only when hasFlurry is yes; an IllegalStateException is ignored
            // so the screen still starts.
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);

        }catch(IllegalStateException e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session opened in onStart, under the same hasFlurry check.
        try {
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);

        }catch(IllegalStateException e){

        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache holding the three preview images and destroys the current
        // banner before super.onDestroy.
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
