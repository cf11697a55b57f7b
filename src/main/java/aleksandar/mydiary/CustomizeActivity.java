/*
 * Shows the customization hub: four cards open the background, colour-picker and lottery screens,
 * and a bottom bar links to the home, statistics and settings screens. The screen's background
 * image and card colour come from the shared Constants instance. onResume re-reads both, so
 * changes made elsewhere appear when the user returns. The activity registers itself as the
 * WebelinxAdManager listener. It shows either a banner or a native ad in its two holders, and a
 * loaded native ad hides the banner. Flurry events and sessions are logged only when the hasFlurry
 * string resource equals "yes".
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Customization.BackgroundsActivity;
import aleksandar.mydiary.Customization.ColorPickerActivity;
import aleksandar.mydiary.Customization.LotteryActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.Statistics.StatisticsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Receives banner, native, interstitial and rewarded callbacks from the shared ad manager; only
 * the banner and native ones do any work here.
 */
public class CustomizeActivity extends Activity implements WebelinxAdManager.AdManagerListener{
    CardView backgroundCard;
    CardView colorPickerCard;
    CardView unlockablesCard;
    CardView lotteryCard;
    /**
     * Background index that was last loaded into the image view, so onResume reloads the image
     * only when the shared index has changed.
     */
    private int currentBackground;
    /**
     * Set when a native ad is clicked; the next onResume then skips its usual native request once
     * and clears the flag.
     */
    private boolean nativeClicked=false;

    RelativeLayout BannerHolder;
    RelativeLayout NativeHolder;
    /**
     * Once true, onBannerLoaded no longer makes the banner visible, so the native ad keeps the ad
     * space.
     */
    boolean nativeLoaded=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation fails the activity is finished and onCreate stops there.
        try {
            setContentView(R.layout.activity_customize);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Constants.getInstance().addActivity(this);

        BannerHolder = findViewById(R.id.BannerHolder);
        NativeHolder = findViewById(R.id.nativeHolder);
        currentBackground = Constants.getInstance().appBackground;
        ImageView background = findViewById(R.id.background);
        // Builds a drawable name from the index, e.g. index 3 looks up bg_3; getIdentifier returns
        // 0 when no such drawable exists.
        int backgroundID = getResources().getIdentifier("bg_" + currentBackground, "drawable",
                getPackageName());
        if (background != null) {
            // A failed or out-of-memory image load is only logged, so the screen still opens
            // without its background.
            try {
                GlideApp.with(this)
                        .load(backgroundID)
                        .into(background);
            }catch (Exception | OutOfMemoryError e){
                Log.v("TAG","OOM happened");
            }
        }

        backgroundCard=findViewById(R.id.background_card);
        colorPickerCard=findViewById(R.id.card_background_card);
        unlockablesCard=findViewById(R.id.unlockables_card);
        lotteryCard=findViewById(R.id.lotery_card);

        findViewById(R.id.background_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomizeActivity.this, BackgroundsActivity.class);
                intent.putExtra("app_settings", true);
                // Passes the current app background index to the backgrounds screen; the value is
                // read at click time, not at onCreate.
                intent.putExtra("background_index", Constants.getInstance().appBackground);
                startActivity(intent);
            }
        });

        findViewById(R.id.card_background_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomizeActivity.this, ColorPickerActivity.class);
                intent.putExtra("app_settings", true);
                intent.putExtra("background_index", Constants.getInstance().appBackground);
                // Integer.MIN_VALUE marks "no saved button colour" (DiaryApplication uses it as
                // the default for app_button_color), so the colour resource's default is sent
                // instead.
                if(Constants.getInstance().buttonsColor!=Integer.MIN_VALUE){
                    intent.putExtra("Color", Constants.getInstance().buttonsColor);
                }
                else{
                    intent.putExtra("Color", getResources().getColor(R.color.buttonBackground));
                }
                startActivity(intent);
            }
        });

        findViewById(R.id.lotery_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(CustomizeActivity.this, LotteryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_home");
                }
                Intent intent=new Intent(CustomizeActivity.this,MainActivity.class);
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one on top of this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        // This button leads to the current screen, so its click does nothing.
        findViewById(R.id.customizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        findViewById(R.id.comingSoonButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_stats");
                }
                Intent intent=new Intent(CustomizeActivity.this, StatisticsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_settings");
                }
                Intent intent=new Intent(CustomizeActivity.this,SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        // Highlights the bottom-bar tab of this screen.
        findViewById(R.id.customizeHolder).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bottomBarHighlighted, null));

        // Creates an ad manager only if none exists yet, then registers this activity so the ad
        // callbacks below reach it.
        if(WebelinxAdManager.getInstance()==null){
            new WebelinxAdManager(this,false);
        }
        if(WebelinxAdManager.getInstance()!=null){
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        initBannerAM();
    }

    /**
     * Puts the manager's banner view into the banner holder. If the holder was not found it does
     * nothing; if the manager is missing it clears the holder and adds nothing.
     */
    private void initBannerAM(){
        if(BannerHolder!=null){
        if(WebelinxAdManager.getInstance()!=null) {
            BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
        else{
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        } }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Uses the language saved by DiaryApplication.setFirstLocale, or English if none is
        // stored, before any resources are loaded for this activity.
        SharedPreferences prefs = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = prefs.getString("Language","en");
        super.attachBaseContext(
                LocaleHelper.wrap(newBase, language));
    }

    @Override
    public void onResume() {
        super.onResume();
        // All four cards share one colour, so checking only the first card's colour is enough to
        // decide whether the recolouring is needed.
        if(Constants.getInstance().buttonsColor!=Integer.MIN_VALUE &&
                Constants.getInstance().buttonsColor!=backgroundCard.getCardBackgroundColor().getDefaultColor()) {
           backgroundCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
           colorPickerCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
           unlockablesCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
           lotteryCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
        }
        // The index can change while this activity is in the background, so the image is reloaded
        // only when it no longer matches the one that was drawn.
        if (currentBackground != Constants.getInstance().appBackground) {
            currentBackground = Constants.getInstance().appBackground;
            ImageView background = findViewById(R.id.background);
            int backgroundID = getResources().getIdentifier("bg_" + currentBackground, "drawable",
                    getPackageName());
            if (background != null) {
                try {
                    GlideApp.with(this)
                            .load(backgroundID)
                            .into(background);
                }catch (Exception | OutOfMemoryError e){
                    Log.v("TAG","OOM happened");
                }
            }
        }
        // The inApp flag is true only between onResume and onPause.
        WebelinxAdManager.inApp=true;
        // The listener is set again on each resume, so callbacks return to this activity after
        // another screen has registered itself.
        if(WebelinxAdManager.getInstance()!=null){
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }

        // Requests a fresh native ad on every resume except the one right after a native click,
        // since onNativeClicked has already requested one.
        if(WebelinxAdManager.getInstance()!=null && !nativeClicked){
            WebelinxAdManager.getInstance().getNativeAd();
        }
        else if(nativeClicked){
            nativeClicked=false;
        }

        if(BannerHolder==null){
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp=false;
    }

    @Override
    protected void onDestroy() {
        GlideApp.get(this).clearMemory();
        // The first child of the holder is the banner added by initBannerAM, so it is cast to
        // AdView and destroyed before the activity goes away.
        if(BannerHolder!=null && BannerHolder.getChildCount()>0){
            ((AdView)BannerHolder.getChildAt(0)).destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try{
            // Flurry sessions are opened in onStart and closed in onStop; an IllegalStateException
            // from either call is ignored.
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        }
        catch (IllegalStateException e){}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        }
        catch (IllegalStateException e){}
    }

    @Override
    public void onBackPressed() {
        if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_home");
        }
        Intent intent=new Intent(CustomizeActivity.this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onBannerClicked() {
        // After a banner click, the old banner is destroyed and replaced with a new one from the
        // manager, but only if a banner is currently shown.
        if(BannerHolder.getChildCount()>0){
            ((AdView)BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    public void onBannerFailedToLoad() {
        // A banner that fails to load collapses its holder, so it takes no space.
        if(BannerHolder!=null) {
            BannerHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBannerLoaded() {
        if(BannerHolder!=null && !nativeLoaded) {
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInterstitialLoaded(String networkName) {

    }

    @Override
    public void onInterstitialClose(String networkName) {

    }

    @Override
    public void onInterstitialShow(String networkName) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad) {
        if(ad!=null && NativeHolder!=null) {
            nativeLoaded=true;
            BannerHolder.setVisibility(View.GONE);

            UnifiedNativeAdView adView=(UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.main_native_ad, null);

            // The asset views must be registered before setNativeAd so the ad SDK can track them.
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setMediaView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

            ((TextView)adView.getHeadlineView()).setText(reformatText(ad.getHeadline(),30));
            ((TextView) adView.getBodyView()).setText(reformatText(ad.getBody(),90));
            ((TextView) adView.getCallToActionView()).setText(reformatText(ad.getCallToAction(),15));
            adView.setNativeAd(ad);


            // Clearing the holder first means it only ever holds the latest native ad view.
            NativeHolder.removeAllViews();
            NativeHolder.setVisibility(View.VISIBLE);
            NativeHolder.addView(adView);
        }
        else if(NativeHolder!=null){
            nativeLoaded=false;
            NativeHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Cuts text longer than size and adds an ellipsis, e.g. a 40-character headline with size 30
     * becomes its first 30 characters plus "...", 33 in all. Text of exactly size characters is
     * returned unchanged, and null becomes an empty string.
     */
    private CharSequence reformatText(CharSequence text,int size){
        if(text!=null){
            if(text.length()>size){
                text=text.subSequence(0,size)+"...";
                return text;
            }
            return text;
        }
        return "";
    }

    @Override
    public void onNativeClicked() {
        if(WebelinxAdManager.getInstance()!=null){
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked=true;
        }
    }

    @Override
    public void onRewardedVideoEnds(String networkName, boolean rewarded) {

    }
}
