/*
 * Settings screen: it shows option cards that each open another screen or an external link, draws
 * the chosen background image, and hosts either a banner or a native ad. onCreate wires the cards
 * and the bottom bar, then registers this activity as the ad manager's listener, creating the
 * manager singleton if none exists yet. onResume re-reads the shared appearance values from the
 * Constants singleton and asks for a fresh native ad. The ad callbacks then decide which holder is
 * visible: a loaded native ad hides the banner, and the nativeLoaded flag stops a later banner
 * load from showing it again. Analytics sessions and events are sent only when the hasFlurry
 * string resource equals "yes", ignoring case.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Customization.LanguagesActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.Notifications.NotificationsActivity;
import aleksandar.mydiary.Promotion.FeedbackActivity;
import aleksandar.mydiary.Promotion.PrivacyPolicyActivity;
import aleksandar.mydiary.Security.BackupActivity;
import aleksandar.mydiary.Security.NewPinActivity;
import aleksandar.mydiary.Security.PinActivity;
import aleksandar.mydiary.Statistics.StatisticsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class SettingsActivity extends Activity implements WebelinxAdManager.AdManagerListener {
    RelativeLayout BannerHolder;
    RelativeLayout NativeHolder;
    CardView securityCard;
    CardView backupCard;
    CardView rateCard;
    CardView shareCard;
    CardView feedbackCard;
    CardView privacyCard;
    CardView notificationsCard;
    CardView moreAppsCard;
    CardView languagesCard;
    /**
     * Background index last drawn here; onResume compares it with the shared value and reloads the
     * image only when they differ.
     */
    private int currentBackground;
    /**
     * True after a native ad click has already requested a replacement, so the next onResume skips
     * one request and resets the flag.
     */
    private boolean nativeClicked = false;
    /**
     * True while a native ad is shown; onBannerLoaded reads it to keep the banner hidden.
     */
    boolean nativeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be inflated, the user sees a toast and the activity finishes
        // without going further.
        try {
            setContentView(R.layout.activity_settings);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Constants.getInstance().addActivity(this);

        securityCard = findViewById(R.id.securityCard);
        backupCard = findViewById(R.id.backupCard);
        rateCard = findViewById(R.id.rateCard);
        shareCard = findViewById(R.id.shareCard);
        feedbackCard = findViewById(R.id.feedbackCard);
        privacyCard = findViewById(R.id.privacyCard);
        notificationsCard = findViewById(R.id.notificationsCard);
        moreAppsCard = findViewById(R.id.moreAppsCard);
        languagesCard = findViewById(R.id.languagesCard);

        BannerHolder = findViewById(R.id.BannerHolder);
        NativeHolder = findViewById(R.id.nativeHolder);
        // Background drawables are looked up by name, so an appBackground of 3 resolves to the
        // resource bg_3; getIdentifier returns 0 when no drawable has that name.
        currentBackground = Constants.getInstance().appBackground;
        ImageView backgroundImageview = findViewById(R.id.background);
        int bgId = getResources().getIdentifier("bg_" + currentBackground, "drawable", this.getPackageName());
        if (backgroundImageview != null) {
            // Any loading failure, including running out of memory, is only logged, and the view
            // is left without a background.
            try {
                GlideApp.with(this)
                        .load(bgId)
                        .into(backgroundImageview);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }
        findViewById(R.id.securityCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Whether a PIN is stored under the Pin key in the PIN preferences picks the path:
                // with none the user goes to create one, otherwise PinActivity opens with the
                // Security extra set to true.
                final String key = getString(R.string.Pin);
                final String backup = getSharedPreferences("PIN", Context.MODE_PRIVATE).getString(key, null);
                if (backup == null) {
                    Intent i = new Intent(SettingsActivity.this, NewPinActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(SettingsActivity.this, PinActivity.class);
                    i.putExtra("Security", true);
                    startActivity(i);
                }
            }
        });
        findViewById(R.id.backupCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this, BackupActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.notificationsCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this, NotificationsActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.languagesCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this, LanguagesActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.rateCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The rate link is handed to whichever app handles ACTION_VIEW for that URI.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateLink)));
                startActivity(i);
            }
        });
        findViewById(R.id.shareCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sharing sends the same link used for rating, with the app name as the subject.
                ShareToAll(getString(R.string.app_name), getString(R.string.rateLink));
            }
        });
        findViewById(R.id.feedbackCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this, FeedbackActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.moreAppsCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.moreAppsLink)));
                startActivity(i);
            }
        });
        findViewById(R.id.privacyCard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
                startActivity(i);
            }
        });


        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The event is logged only when the hasFlurry resource is "yes".
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_home");
                }
                Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                // stacking a new one, and this screen is not finished.
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        findViewById(R.id.customizeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_customize");
                }
                Intent i = new Intent(SettingsActivity.this, CustomizeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        findViewById(R.id.comingSoonButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_stats");
                }
                Intent i = new Intent(SettingsActivity.this, StatisticsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        // This is the settings screen itself, so its own bottom-bar button does nothing.
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Highlights the settings slot of the bottom bar to mark the current screen.
        findViewById(R.id.settingsButtonHolder).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bottomBarHighlighted, null));

        // If no ad manager exists, one is built here; getInstance is checked again afterwards, so
        // the listener is registered only if a manager is now available.
        if (WebelinxAdManager.getInstance() == null) {
            new WebelinxAdManager(this, false);
        }
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        initBannerAM();

    }

    /**
     * Puts the ad manager's banner view into BannerHolder. If the layout has no holder, nothing
     * happens; otherwise, with no manager, the holder is looked up again and cleared, and a banner
     * is added only if a manager exists by then.
     */
    private void initBannerAM() {
        if (BannerHolder != null) {
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            } else {
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null) {
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
                }
            }
        }
    }

    /**
     * Sends the subject and message as plain text through the system chooser, which is titled with
     * the shareLinkTexk string; the CLEAR_WHEN_TASK_RESET flag lets the chosen app's screen be
     * dropped when the task is reset.
     */
    public void ShareToAll(String subject, String message) {
        Intent komunikacija = new Intent(Intent.ACTION_SEND);
        komunikacija.setType("text/plain");
        komunikacija.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        komunikacija.putExtra(Intent.EXTRA_SUBJECT, subject);
        komunikacija.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(komunikacija, getString(R.string.shareLinkTexk)));
    }

    /**
     * Wraps the base context in the language stored under Language in the Locale preferences,
     * defaulting to "en", so resources resolve in that language from the start.
     */
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences sp = base.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = sp.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(base, lang));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Integer.MIN_VALUE means no button color is chosen; the cards are recolored only when a
        // color is set and it differs from the security card's current color, which serves as the
        // sample for all nine cards.
        if (Constants.getInstance().buttonsColor != Integer.MIN_VALUE && Constants.getInstance().buttonsColor != securityCard.getCardBackgroundColor().getDefaultColor()) {
            securityCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            backupCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            rateCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            shareCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            feedbackCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            privacyCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            notificationsCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            moreAppsCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            languagesCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
        }
        // The background is reloaded only if the shared index changed while this screen was not in
        // front.
        if (currentBackground != Constants.getInstance().appBackground) {
            currentBackground = Constants.getInstance().appBackground;
            ImageView backgroundImageview = findViewById(R.id.background);
            int bgId = getResources().getIdentifier("bg_" + currentBackground, "drawable", this.getPackageName());
            if (backgroundImageview != null) {
                try {
                    GlideApp.with(this)
                            .load(bgId)
                            .into(backgroundImageview);
                } catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }
        // The static inApp flag stays true while this screen is resumed; onPause sets it back to
        // false.
        WebelinxAdManager.inApp = true;
        // The listener is set again on each resume, replacing any listener registered in the
        // meantime.
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // A new native ad is requested on each resume, except right after a native click, which
        // has already requested one in onNativeClicked; that skip is used once and the flag is
        // then cleared.
        if (WebelinxAdManager.getInstance() != null && !nativeClicked) {
            WebelinxAdManager.getInstance().getNativeAd();
        } else if (nativeClicked) {
            nativeClicked = false;
        }
        // If the holder was not found earlier, it is looked up again, cleared, and given a banner
        // when a manager exists.
        if (BannerHolder == null) {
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
        WebelinxAdManager.inApp = false;
    }


    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache; the first child of BannerHolder is cast to AdView and
        // destroyed before the activity is torn down.
        GlideApp.get(this).clearMemory();
        if (BannerHolder != null && BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        // The analytics session starts here and ends in onStop; an IllegalStateException from
        // either call is ignored.
        super.onStart();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Back does not finish this screen: like the home button, it logs App_home and brings
     * MainActivity to the front.
     */
    @Override
    public void onBackPressed() {
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_home");
        }
        Intent i = new Intent(SettingsActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * After a native ad is clicked, a replacement is requested at once, and nativeClicked tells
     * the next onResume not to request another.
     */
    @Override
    public void onNativeClicked() {
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().getNativeAd();
            nativeClicked = true;
        }
    }

    /**
     * A non-null ad with a holder present replaces the banner: BannerHolder is hidden and
     * nativeLoaded is set. Otherwise the flag is cleared and the native holder, if any, is hidden.
     */
    @Override
    public void onNativeLoaded(final UnifiedNativeAd nativeAd) {
        if (nativeAd != null && NativeHolder != null) {
            nativeLoaded = true;
            BannerHolder.setVisibility(View.GONE);
            // The ad view is inflated without a parent, and its headline, media, body and
            // call-to-action views are registered before setNativeAd so the ad can bind to them.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.main_native_ad, null);
            adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
            adView.setMediaView(adView.findViewById(R.id.contentad_image));
            adView.setBodyView(adView.findViewById(R.id.contentad_body));
            adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
            //set the text into the adview.
            ((TextView) adView.getHeadlineView()).setText((reformatText(nativeAd.getHeadline(), 30)));
            ((TextView) adView.getBodyView()).setText((reformatText(nativeAd.getBody(), 90)));
            ((TextView) adView.getCallToActionView()).setText(reformatText(nativeAd.getCallToAction(), 15));
            // Any earlier ad view is removed first, so the holder holds at most one native ad.
            adView.setNativeAd(nativeAd);
            NativeHolder.removeAllViews();
            NativeHolder.setVisibility(View.VISIBLE);
            NativeHolder.addView(adView);
        } else {
            nativeLoaded = false;
            if (NativeHolder != null) {
                NativeHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the text unchanged when it is at most maxChar characters long; otherwise it returns
     * the first maxChar characters plus "...", so a 35-character headline with a limit of 30
     * becomes 33 characters. Null becomes an empty string.
     */
    private CharSequence reformatText(CharSequence text, int maxChar) {
        if (text != null) {
            if (text.length() > maxChar) {
                text = text.subSequence(0, maxChar) + "...";
            }
        } else {
            text = "";
        }
        return text;
    }


    /**
     * Rewarded video and interstitial callbacks need no action on this screen.
     */
    @Override
    public void onRewardedVideoEnds(String appZoneId, boolean completed) {

    }

    /**
     * After a banner click, the current banner AdView is destroyed and a fresh one from the
     * manager takes its place; with no banner present nothing changes.
     */
    @Override
    public void onBannerClicked() {
        if (BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    public void onInterstitialLoaded(String appZoneId) {

    }

    @Override
    public void onInterstitialClose(String appZoneId) {

    }

    @Override
    public void onInterstitialShow(String appZoneId) {

    }

    @Override
    public void onBannerLoaded() {
        // A loaded banner is shown only while no native ad occupies the screen.
        if (BannerHolder != null && !nativeLoaded) {
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBannerFailedToLoad() {
        // On a failed load the banner area is hidden.
        if (BannerHolder != null) {
            BannerHolder.setVisibility(View.GONE);
        }
    }
}
