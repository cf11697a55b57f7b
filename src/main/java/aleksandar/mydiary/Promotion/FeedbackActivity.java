/*
 * onCreate builds the screen with the background bg_N named by Constants, then wires Send to
 * send() and Back to finish(). attachBaseContext runs before onCreate and gives the screen the
 * language saved under "Locale"/"Language", or "en" when none is saved. send() stores nothing: it
 * either warns about empty text or starts the mail intent and leaves the rest to the mail app.
 */
package aleksandar.mydiary.Promotion;

import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Feedback screen: the written text is handed to a mail app, addressed to R.string.feedbackMail.
 */
public class FeedbackActivity extends AppCompatActivity {
    private EditText feedbackText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout that fails to inflate, including on out of memory, ends the screen with a toast
        // instead of a crash; the return keeps the view lookups below from running on a screen
        // with no views.
        try {
            setContentView(R.layout.activity_feedback);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ImageView background = findViewById(R.id.background);
        // For example, appBackground 3 resolves bg_3; getIdentifier gives 0 when no drawable of
        // that name exists.
        int id = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        // A failed image load is only logged, so the screen stays usable without its background
        // picture.
        try {
            GlideApp.with(this).load(id).into(background);
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }

        // Kept in a field so send() reads the text as it stands when Send is tapped.
        feedbackText = findViewById(R.id.feedbackText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void send() {
        // Trimmed first, so text of only spaces or line breaks counts as empty and the hint toast
        // shows instead.
        String text = feedbackText.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.descriptionEnterText, Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_SENDTO with a mailto: Uri is answered only by mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedbackMail)));
        // The subject is the app name and the body is the trimmed text; the address comes from the
        // mailto: Uri.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // With no app that takes a mailto: Uri, startActivity throws; the toast reports it and the
        // screen stays open with the text still typed.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.sendErrorText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Read from newBase, because the Activity's own context is not attached yet.
        // LanguagesActivity and PrivacyPolicyActivity use the same lookup, so all three screens
        // follow one saved choice.
        SharedPreferences locale = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String language = locale.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }
}
