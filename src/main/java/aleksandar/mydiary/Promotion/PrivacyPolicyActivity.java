/*
 * Static screen: onCreate inflates the layout, loads the saved bg_N background behind it and lets
 * Back finish. Beforehand, attachBaseContext applies the saved language, so the resource text
 * appears in the chosen language.
 */
package aleksandar.mydiary.Promotion;

import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Shows R.string.privacyPolicyText in a scrolling view.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation fails, out of memory included, the screen ends with a toast, and the return
        // skips the view lookups that would fail.
        try {
            setContentView(R.layout.activity_privacy_policy);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ImageView background = findViewById(R.id.background);
        int id = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        try {
            // A failed Glide load is only logged, which leaves the background view empty but the
            // text readable.
            GlideApp.with(this).load(id).into(background);
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        // "en" is used when no language was ever saved.
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }
}
