package aleksandar.mydiary.Customization;

import aleksandar.mydiary.Adapters.LanguageAdapter;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * List of the app's languages (R.array.languages); a pick is stored under "Locale"/"Language" and
 * the app's screens are restarted so they show it.
 */
public class LanguagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be inflated, even from running out of memory, the user is told and
        // the screen closes instead of running without views.
        try {
            setContentView(R.layout.activity_languages);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ImageView bgImage = findViewById(R.id.bg_image);
        // Picks the drawable bg_N from the shared setting, e.g. appBackground 3 loads bg_3.
        int id = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        try {
            // A failed background load is only logged, and the screen stays usable without it.
            GlideApp.with(this).load(id).into(bgImage);
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }

        // The row of the saved code is checked; a code not in the list falls back to the first row.
        String saved = getSharedPreferences("Locale", Context.MODE_PRIVATE).getString("Language", "en");
        // indexOf gives -1 for a code missing from the list, which Math.max below turns into row
        // 0.
        int index = Arrays.asList(getResources().getStringArray(R.array.languagesProgrammer)).indexOf(saved);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LanguageAdapter(this, Math.max(index, 0)));

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Called by LanguageAdapter with an index into R.array.languages. Screens read the language
     * only in attachBaseContext, so a new one takes effect by clearing the task and starting a new
     * MainActivity; picking the language already in use changes nothing.
     */
    public void setLanguage(int index) {
        // The adapter's index into R.array.languages is used on languagesProgrammer, so both
        // arrays must list the languages in the same order.
        String language = getResources().getStringArray(R.array.languagesProgrammer)[index];
        SharedPreferences prefs = getSharedPreferences("Locale", Context.MODE_PRIVATE);
        if (language.equals(prefs.getString("Language", "en"))) {
            return;
        }
        prefs.edit().putString("Language", language).apply();

        // Open screens still show the old language, so the task is cleared and only the new
        // MainActivity remains.
        Constants.getInstance().clearActivities();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the language comes straight from prefs, or "en" when none
        // is saved.
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }
}
