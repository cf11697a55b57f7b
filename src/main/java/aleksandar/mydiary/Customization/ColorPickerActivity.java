/*
 * Lets the user pick a color on a wheel with a lightness slider, over a background chosen by
 * index, and reports the pick to the caller as the activity result code. The starting color and
 * the background index come from intent extras. The save button sets the result to the selected
 * color and, in app-settings mode, also stores it in Constants and in the "THEME" preferences. The
 * back button leads to Integer.MIN_VALUE instead. Both buttons go through onBackPressed, which may
 * show an interstitial, so the activity finishes either at once or in onInterstitialClose. A
 * banner ad in BannerHolder is shown or hidden by the ad callbacks.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class ColorPickerActivity extends AppCompatActivity implements View.OnClickListener, WebelinxAdManager.AdManagerListener {
    private ColorPickerView colorPickerView;
    RelativeLayout BannerHolder;
    /**
     * True when the caller passes the "app_settings" extra. It decides whether save persists the
     * color and which analytics event onBackPressed logs.
     */
    boolean app_settings = false;
    /**
     * While true, onBackPressed overwrites the result with Integer.MIN_VALUE. It starts true so
     * that the system back key also counts as a cancel, and only the save path clears it.
     */
    private boolean cancelOnBack = true;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for a 32-bit window surface, 8 bits per channel, for drawing the color gradients.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // If inflation fails, even with OutOfMemoryError, the user gets a toast and the activity
        // closes before the findViewById calls below, which would otherwise return null views.
        try {
            setContentView(R.layout.activity_color_picker);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        BannerHolder= findViewById(R.id.BannerHolder);
        // The instance is checked for null before the listener is set, because every ad call in
        // this class may run without a manager.
        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }


        app_settings = getIntent().getBooleanExtra("app_settings", false);
        int backgroundIndex = getIntent().getIntExtra("background_index", 0);

        ImageView bgImage = findViewById(R.id.bg_image);
        // The background is looked up by name, so index 3 resolves drawable "bg_3". An unknown
        // name gives id 0. Load failures, including out-of-memory, are only logged, so a missing
        // background does not close the picker.
        int id = getResources().getIdentifier("bg_" + backgroundIndex, "drawable", getPackageName());
        if (bgImage != null)
            try {
                GlideApp.with(this).load(id).into(bgImage);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        // The starting color defaults to opaque black when the caller passes none.
        int color = getIntent().getIntExtra("Color", Color.BLACK);

        colorPickerView = findViewById(R.id.color_picker_view);
        ImageView saveButton = findViewById(R.id.saveButton);
        ImageView backButton = findViewById(R.id.backButton);
        LightnessSlider lBar = findViewById(R.id.v_lightness_slider);




//Now tell the colorPicker to use this slider.
        colorPickerView.setLightnessSlider(lBar);
        lBar.setColor(color);
        colorPickerView.setColor(color, true);
        saveButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        initBannerAM();
    }

    /**
     * Adds the manager's banner view to BannerHolder when both the holder and the manager exist.
     */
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

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the saved language from the "Locale" preferences, default "en", and wraps the base
        // context before onCreate, so every string resource resolves in that language.
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }

    @Override
    public void onClick( View view) {
        switch (view.getId()) {
            case R.id.backButton:
                cancelOnBack = true;
                onBackPressed();
                return;

            case R.id.saveButton:
                // The selected ARGB int is used directly as the result code, so the caller reads
                // the color from resultCode.
                setResult(colorPickerView.getSelectedColor());
                if (app_settings) {
                    // In app-settings mode the color is kept in memory on the Constants singleton
                    // and saved under "app_button_color". apply() writes it in the background.
                    Constants.getInstance().buttonsColor = colorPickerView.getSelectedColor();
                    SharedPreferences prefs = getSharedPreferences("THEME", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("app_button_color", colorPickerView.getSelectedColor());
                    editor.apply();
                }
                // Cleared so that onBackPressed does not replace the color result with the cancel
                // value.
                cancelOnBack = false;
                onBackPressed();
                return;

            default:
                return;
        }
    }


    @Override
    public void onBackPressed() {
        if (cancelOnBack) {
            setResult(Integer.MIN_VALUE);
        }
        // Analytics run only when the hasFlurry string resource equals "yes", ignoring case.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            if (app_settings) {
                FlurryAgent.logEvent("App_colorPicker");
            } else {
                FlurryAgent.logEvent("Entry_colorPicker");
            }
        }
        // If there is no manager or showAd returns false, the activity finishes now. Otherwise
        // finish is left to onInterstitialClose.
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
            finish();
        }
    }


    protected void onPause() {
        super.onPause();
        // inApp is a static flag on the ad manager. It is cleared on pause and set again on
        // resume.
        WebelinxAdManager.inApp = false;
    }

    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        // The banner is rebuilt here only when BannerHolder is still null.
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
        // Completes the back navigation that onBackPressed put off while the interstitial was
        // showing.
        finish();
    }

    @Override
    public void onInterstitialShow( String adId) {
    }

    @Override
    public void onRewardedVideoEnds(String adId, boolean finished) {
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad) {
    }

    @Override
    public void onNativeClicked() {
    }

    @Override
    public void onBannerClicked() {
        // Destroys the current banner, assumed to be an AdView as the first child, and replaces it
        // with a fresh banner from the manager.
        if (BannerHolder.getChildCount() > 0) {
            ((AdView) BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    @Override
    public void onBannerLoaded() {
        if(BannerHolder!=null)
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
        // Starts the Flurry session, which onStop ends. An IllegalStateException from Flurry is
        // ignored so the lifecycle goes on.
        try {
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
        // Frees Glide's memory cache and destroys any banner AdView before the activity is torn
        // down.
        GlideApp.get(this).clearMemory();
        if (BannerHolder != null) if (BannerHolder.getChildCount() > 0)
            ((AdView) BannerHolder.getChildAt(0)).destroy();
        super.onDestroy();
    }


}
