// Stand-in for the app's ad network manager (AdMob/Unity ads are not rebuilt): it serves no ad and reports only failures or an unearned reward.
package aleksandar.mydiary.Ads;

import aleksandar.mydiary.R;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Every ad request fails or returns false, so callers must handle "no ad" on every path.
 */
public class WebelinxAdManager {
    public interface AdManagerListener {
        void onInterstitialLoaded(String name);

        void onInterstitialShow(String name);

        void onInterstitialClose(String name);

        void onBannerLoaded();

        void onBannerFailedToLoad();

        void onBannerClicked();

        void onNativeLoaded(UnifiedNativeAd ad);

        void onNativeClicked();

        void onRewardedVideoEnds(String name, boolean earned);
    }

    /**
     * The most recently constructed manager; null until the first construction.
     */
    private static WebelinxAdManager instance;

    // True while one of the app's screens is resumed.
    public static boolean inApp;

    private final Context context;
    private AdManagerListener listener;

    // Each construction replaces the shared instance; fromApplication tells the Application's call from the screens'.
    public WebelinxAdManager(Context context, boolean fromApplication) {
        // Holds the application context, so the manager never keeps the Activity it was built from
        // alive.
        this.context = context.getApplicationContext();
        instance = this;
    }

    public static WebelinxAdManager getInstance() {
        return instance;
    }

    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    // An empty banner whose load has failed.
    public AdView getBanner(Activity activity) {
        // The failure is reported before the banner is returned, so a listener set afterwards
        // never hears it.
        AdView banner = new AdView(activity);
        if (listener != null) {
            listener.onBannerFailedToLoad();
        }
        return banner;
    }

    public boolean showAd(String name) {
        return false;
    }

    public boolean showStartAd() {
        return false;
    }

    public boolean showUnityAd() {
        return false;
    }

    public void getNativeAd() {
    }

    /**
     * Always false, so callers see the reward as not ready.
     */
    public boolean checkIfRewardIsReady() {
        return false;
    }

    // No video plays, so it ends at once (on the main thread, after the caller's click handler) without a reward.
    public void showUnityAdReward() {
        // Posted rather than called directly, so the listener sees the end only after the caller
        // has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRewardedVideoEnds(context.getString(R.string.RewardVideo), false);
            }
        });
    }

    public void loadUnityExitAd(Activity activity) {
    }

    public void exitApp() {
    }
}
