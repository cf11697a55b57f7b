/*
 * Lets the user adjust the diary's text colour, size and font over the chosen background,
 * previewing the result in a TextView, and returns the choice to the caller. onCreate reads the
 * current style from intent extras, applies it to the preview and positions the size slider;
 * colour and font are picked in ColorPickerActivity and FontPickerActivity, whose chosen value
 * comes back as the result code in onActivityResult. The save button packs the preview colour,
 * newSize and newFont into a result intent under keys read from string resources, while the back
 * button sets RESULT_CANCELED. Both buttons then leave through onBackPressed, which may show an
 * interstitial and finish later in onInterstitialClose.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class TextStyleActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {
    /**
     * Request codes only tell the two picker results apart in onActivityResult.
     */
    private final int COLOR_PICKER = 9999;
    private final int FONT_PICKER = 9998;

    int id;

    TextView textPreview;

    int chosenBackground;
    boolean firstTime = false;
    int newFont;
    /**
     * newSize is the value passed to TextView.setTextSize(float), which uses sp units;
     * defaultTextSize comes from an integer resource.
     */
    float newSize, defaultTextSize;
    SeekBar seekBarTextSize;
    CardView textColorButton, fontButton;

    int themeType;

    RelativeLayout BannerHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        firstTime = getIntent().getBooleanExtra("firstTime", true);
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_text_style);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText),Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        BannerHolder = findViewById(R.id.BannerHolder);
        new WebelinxAdManager(this, false);
        if(WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        // initViews must run before the style is applied, because it looks up textPreview and
        // seekBarTextSize, which are used below.
        initViews();

        chosenBackground = getIntent().getIntExtra("background_index", 0);
        final ImageView background = findViewById(R.id.bg_image);
        int id = getResources().getIdentifier("bg_"+chosenBackground, "drawable", getPackageName());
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

        // Read before the slider is positioned, since both the progress formula and setTextSize
        // scale by it.
        defaultTextSize = getResources().getInteger(R.integer.defaultTextSize);

        int existingTextColor = getIntent().getIntExtra("textColor",0);

        newSize = getIntent().getFloatExtra("textSize",0);
        newFont = getIntent().getIntExtra("textFont",1);

        // Integer.MIN_VALUE means no colour and leaves the layout's colour; a missing extra gives
        // 0, which is applied as a colour value.
        if(existingTextColor != Integer.MIN_VALUE)
            textPreview.setTextColor(existingTextColor);
        // Inverse of setTextSize: with default 20 and size 30, progress = (30-20)*100/20 = 50. A
        // missing textSize (0) gives -100, which the SeekBar clamps to its minimum; the size is
        // then taken from the clamped slider, since no change event comes for it.
        seekBarTextSize.setProgress((int)((newSize-defaultTextSize)*100/defaultTextSize));
        setTextSize(seekBarTextSize.getProgress());

        // Font number 2 loads assets/font/font2.ttf; if the asset is missing, createFromAsset
        // throws a RuntimeException and the preview keeps its typeface.
        String font = "font"+newFont+".ttf";
        try {
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/" + font);
            textPreview.setTypeface(myTypeface);
        } catch (RuntimeException ignored) {};

        initBannerAM();
    }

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

    void initViews()
    {
        // saveTheme sets RESULT_OK with data before leaving; onBackPressed sets no result itself,
        // so the system back key keeps the activity's default RESULT_CANCELED unless a button set
        // something first.
        findViewById(R.id.saveButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTheme();
                onBackPressed();
            }
        });

        findViewById(R.id.backButton).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        seekBarTextSize = findViewById(R.id.seekBarTextSize);

        seekBarTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so programmatic setProgress calls resize the preview too,
                // whenever the value actually changes.
                setTextSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        textPreview = findViewById(R.id.textPreview);

        textColorButton = findViewById(R.id.colorButton);
        textColorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextStyleActivity.this, ColorPickerActivity.class);
                intent.putExtra("background_index", chosenBackground);
                // The current preview colour is sent so the picker starts from it.
                intent.putExtra("Color", textPreview.getCurrentTextColor());

                startActivityForResult(intent, COLOR_PICKER);
            }
        });

        fontButton = findViewById(R.id.fontButton);
        fontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TextStyleActivity.this, FontPickerActivity.class);
                intent.putExtra("background_index", chosenBackground);
                intent.putExtra("Color", textPreview.getCurrentTextColor());
                // The font picker also gets the colour and current font so it can preview fonts in
                // the user's colour.
                intent.putExtra("font", newFont);
                startActivityForResult(intent, FONT_PICKER);
            }
        });
    }

    void setTextSize(int progress) {
        // progress is the percentage of the default size added to it
        newSize = defaultTextSize+progress*defaultTextSize/100;
        textPreview.setTextSize(newSize);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences preferences = newBase.getSharedPreferences("Locale", MODE_PRIVATE);
        String language = preferences.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns its value as the result code itself, Integer.MIN_VALUE meaning
        // nothing was chosen.
        if(requestCode == COLOR_PICKER) {
            if (resultCode != Integer.MIN_VALUE) {
                textPreview.setTextColor(resultCode);
            }
        }
        if(requestCode == FONT_PICKER) {
            if (resultCode != Integer.MIN_VALUE) {
                // newFont is updated so saveTheme returns it and the next font picker opens on it.
                newFont = resultCode;
                String font = "font"+newFont+".ttf";
                try {
                    Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/" + font);
                    textPreview.setTypeface(myTypeface);
                } catch (RuntimeException ignored) {};

            }
        }
    }

    void saveTheme()
    {
        Intent returnIntent = new Intent();
        // The keys are string resources, so the caller must read the extras with the same resource
        // strings.
        returnIntent.putExtra(getString(R.string.TextColorCustom), textPreview.getCurrentTextColor());
        returnIntent.putExtra(getString(R.string.TextSizeCustom), newSize);
        returnIntent.putExtra(getString(R.string.FontCustom), newFont);
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebelinxAdManager.inApp = false;
    }

    public void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        if(WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        // buttonsColor comes from the Constants singleton; Integer.MIN_VALUE means unset, and both
        // cards are recoloured only when it differs from the colour button's current colour.
        if(Constants.getInstance().buttonsColor != Integer.MIN_VALUE && Constants.getInstance().buttonsColor != textColorButton.getCardBackgroundColor().getDefaultColor()) {
            textColorButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            fontButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
        }

        WebelinxAdManager.inApp = true;
        // The holder is looked up and refilled only when onCreate did not find it.
        if(BannerHolder == null) {
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if(WebelinxAdManager.getInstance() != null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
        }
    }

    public void onBackPressed() {
        // The event is logged on every exit path, since both buttons also end here.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_textStyle");
        }
        // When showAd returns true the activity stays open until onInterstitialClose finishes it.
        if(WebelinxAdManager.getInstance() != null && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {

        } else {
            finish();
        }
    }

    // Webelinx - ad DELEGATE METHODS:
    @Override
    public void onInterstitialLoaded(String placement) {

    }

    @Override
    public void onInterstitialClose(String placement) {
        // Closing the interstitial shown from onBackPressed completes the exit, keeping whatever
        // result was set before.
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

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {

    }

    @Override
    public void onBannerClicked() {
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
        // No native ads are used in this activity, so a loaded banner is always made visible.
        if(BannerHolder != null) {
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

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared to free the background bitmap, and the hosted AdView is
        // destroyed before the activity itself.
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
