/*
 * Placeholder screen that shows an animated coming-soon image over the chosen background; tapping
 * the image opens the statistics screen. The background is the bg_ drawable that matches the
 * shared background index, and onResume redraws it only when that index has changed. In the bottom
 * bar, home runs the default back action, while customize and settings open their screens and
 * finish this one. Analytics calls run only when the hasFlurry resource is "yes".
 */
package aleksandar.mydiary;

import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.Statistics.StatisticsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class SpecialsActivity extends Activity
{
    ImageView img;
    /**
     * Background index last drawn, compared in onResume with the shared value.
     */
    private int currentBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // After a failed inflate the screen finishes and onCreate stops.
            setContentView(R.layout.activity_specials);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        currentBackground = Constants.getInstance().appBackground;
        ImageView backgroundImageview = findViewById(R.id.background);
        // An index of 2, for example, resolves to the drawable named bg_2; a missing name gives 0.
        int bgId = getResources().getIdentifier("bg_" + currentBackground, "drawable",  this.getPackageName());
        if(backgroundImageview != null)
        {
            // Load failures, including out of memory, are only logged.
            try {
                GlideApp.with(this)
                        .load(bgId)
                        .into(backgroundImageview);
            }
            catch( Exception | OutOfMemoryError e ) {
                Log.v("TAG", "OOM happened");
            }
        }

        img = findViewById(R.id.coming_soon_image_view);
        // Tapping the image opens the statistics screen and leaves this one on the stack.
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent i = new Intent(SpecialsActivity.this, StatisticsActivity.class);
                startActivity(i);
            }
        });

        // The frame animation is set as the background and started. If the cast or the decoding
        // fails, even on low memory, the single still frame coming_soon_1 is loaded into the image
        // view instead.
        try{
        img.setBackgroundResource(R.drawable.coming_soon);
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();
        } catch(Exception | OutOfMemoryError e) {
            Log.e("Exception: ", "OOM happened");
            if(img != null)
            {
                try {
                    GlideApp.with(this)
                            .load(R.drawable.coming_soon_1)
                            .into(img);
                }
                catch( OutOfMemoryError e2 ) {
                    // The fallback load catches only OutOfMemoryError.
                    Log.v("TAG", "OOM happened");
                }
            }
        }

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_home");
                }
                // Home runs the default back action, which finishes this screen because
                // onBackPressed is not overridden here.
                onBackPressed();
            }
        });
        findViewById(R.id.customizeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_customize");
                }
                Intent i = new Intent(SpecialsActivity.this, CustomizeActivity.class);
                startActivity(i);
                // Customize and settings each finish this screen after starting theirs, so it is
                // not kept on the stack.
                finish();
            }
        });
        // This screen is the coming-soon slot, so its own button does nothing.
        findViewById(R.id.comingSoonButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_settings");
                }
                Intent i = new Intent(SpecialsActivity.this, SettingsActivity.class);
                startActivity(i);
                finish();
            }
        });
        // Highlights the coming-soon slot of the bottom bar.
        findViewById(R.id.comingSoonHolder).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bottomBarHighlighted, null));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The saved language under Language, defaulting to "en", is applied to the base context
        // before resources load.
        SharedPreferences sp = base.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = sp.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(base, lang));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The background is reloaded only when the shared index changed while this screen was
        // away.
        if(currentBackground != Constants.getInstance().appBackground)
        {
            currentBackground = Constants.getInstance().appBackground;
            ImageView backgroundImageview = findViewById(R.id.background);
            int bgId = getResources().getIdentifier("bg_" + currentBackground, "drawable",  this.getPackageName());
            if(backgroundImageview != null)
            {
                try {
                    GlideApp.with(this)
                            .load(bgId)
                            .into(backgroundImageview);
                }
                catch( Exception | OutOfMemoryError e ) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory cache before the activity is destroyed.
        GlideApp.get(this).clearMemory();

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The analytics session opened here is closed in onStop; an IllegalStateException from
        // either call is ignored.
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        }
        catch( IllegalStateException e ){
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
        }
        catch( IllegalStateException e ){
        }
    }

}
