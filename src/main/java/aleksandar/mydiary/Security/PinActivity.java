/*
 * Gates entry behind a four-digit PIN typed on an on-screen keypad, and can email the stored PIN
 * through the Gmail API when the user forgets it. Keypad listeners append digits to tryPin and
 * call fillPin, which fills the next empty indicator. On the fourth digit, fillPin compares the
 * joined digits with the PIN read from preferences in onCreate. A match opens NewPinActivity or
 * MainActivity depending on the "Security" extra, and a mismatch clears the entry. Recovery runs
 * MakeRequestTask off the main thread to build, encode and send a message as the stored account;
 * if Gmail asks for consent, onActivityResult starts the task again once it is granted.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class PinActivity extends AppCompatActivity {

    /**
     * Indicator images for the four digit slots; fillPin fills them in index order 0 to 3, and
     * removeFill empties them in the reverse order.
     */
    ImageView pin_0;
    ImageView pin_1;
    ImageView pin_2;
    ImageView pin_3;

    /**
     * One flag per indicator. fillPin sets the lowest unset flag and removeFill clears the highest
     * set one, so the set flags form a prefix whose length tracks tryPin.size().
     */
    boolean pin_0_filled = false;
    boolean pin_1_filled = false;
    boolean pin_2_filled = false;
    boolean pin_3_filled = false;

    /**
     * Stored PIN, read in onCreate from the "PIN" preferences file; fillPin compares it
     * case-insensitively with the entered digits.
     */
    String pin;

    /**
     * Digits typed so far, one single-character string each; the keypad listeners cap it at four
     * entries.
     */
    ArrayList<String> tryPin;

    /**
     * Taken from the "Security" intent extra, defaulting to false; when true, a correct PIN leads
     * to NewPinActivity instead of MainActivity.
     */
    boolean security;

    ProgressDialog mProgress;

    GoogleAccountCredential mCredential;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread
     * after the task ends; it is reset to false at the start of each send.
     */
    boolean errorHappened = false;

    /**
     * Account name from the "GOOGLE" preferences; it serves as the credential account, the From
     * address and the Gmail user id. emailToSend is the recipient.
     */
    private String emailId;
    private String emailToSend;
    private String subject;

    /**
     * The only permission requested is sending mail; the credential asks for no read access to the
     * mailbox.
     */
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.send" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout fails, even from running out of memory, the activity shows an
        // error and closes; the return skips setup that would look up views that were never
        // created.
        try {
            setContentView(R.layout.activity_pin);
        }
        catch (Exception | OutOfMemoryError e)
        {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ImageView iv = findViewById(R.id.background);
        // Builds a drawable name from the configured background, so a value of 3 looks up "bg_3";
        // getIdentifier gives 0 when no drawable has that name.
        int idBackground = getResources().getIdentifier("bg_"+Constants.getInstance().appBackground, "drawable", getPackageName());

        if (iv != null) {
            // Image load failures are only logged, so a missing or oversized background never
            // blocks PIN entry.
            try {
                GlideApp.with(this)
                        .load(idBackground)
                        .into(iv);
            }
            catch (Exception | OutOfMemoryError e)
            {
                Log.v("TAG", "OOM happened");
            }
        }

        iv = findViewById(R.id.logoHolder);
        if (iv != null) {
            try {
                GlideApp.with(this)
                        .load(R.drawable.logo)
                        .into(iv);
            }
            catch (Exception | OutOfMemoryError e)
            {
                Log.v("TAG", "OOM happened");
            }
        }

        // tryPin has to exist before initListeners wires the keypad handlers that add to it.
        tryPin = new ArrayList<>();

        pin_0 = findViewById(R.id.pin_0);
        pin_1 = findViewById(R.id.pin_1);
        pin_2 = findViewById(R.id.pin_2);
        pin_3 = findViewById(R.id.pin_3);

        initListeners();

        // The credential retries Gmail calls with exponential back-off; its account is set below
        // only when one was saved.
        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        security = getIntent().getBooleanExtra("Security", false);
        SharedPreferences prefs = getSharedPreferences("PIN", MODE_PRIVATE);
        pin = prefs.getString(getString(R.string.Pin), null);

        prefs = getSharedPreferences("GOOGLE", MODE_PRIVATE);

        emailId = prefs.getString(getString(R.string.Email), null);
        emailToSend = prefs.getString(getString(R.string.EmailToSend), null);
        subject = getString(R.string.subjectForPinRecovery);

        // The forgot-PIN button works only when a Google account name was saved; otherwise it is
        // made INVISIBLE, which hides it but keeps its space in the layout.
        if (emailId != null) {
            mCredential.setSelectedAccountName(emailId);

            findViewById(R.id.image_enter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog dialog;

                    dialog = new AlertDialog.Builder(PinActivity.this).create();

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sendText), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // The analytics event is logged only when the hasFlurry string
                            // resource equals "yes", ignoring case.
                            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                                FlurryAgent.logEvent("App_forgotPassword");

                            // A new task is created for each send, because an AsyncTask instance
                            // can execute only once.
                            new PinActivity.MakeRequestTask(mCredential).execute();
                        }
                    });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.setTitle(getString(R.string.pinForgottenText));
                    dialog.setMessage(getString(R.string.pinSendToMail));
                    dialog.show();
                }
            });
        }
        else
            findViewById(R.id.image_enter).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved language before any resources are resolved, defaulting to "en", so
        // every getString in this activity returns text in that locale.
        SharedPreferences prefs = newBase.getSharedPreferences("Locale", MODE_PRIVATE);
        String language = prefs.getString("Language", "en");

        super.attachBaseContext(LocaleHelper.wrap(newBase, language));
    }

    /**
     * Called right after a digit is added to tryPin. Only the fourth call checks the PIN. With a
     * stored "1234" and the keys 1, 2, 3, 4, the fourth call sets pin_3_filled, joins "1234",
     * finds a match, starts the next screen and finishes. A wrong entry shows a toast, and
     * resetAllFill clears the flags and digits so the next press starts again at slot 0.
     */
    void fillPin(){
        try {
            final TypedArray typedArray = this.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorPrimary});
            int primColor = typedArray.getColor(0, 0);
            typedArray.recycle();
            StringBuilder sb;
            if (!pin_0_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_full)
                        .into(pin_0);
                pin_0_filled = true;
            } else if (!pin_1_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_full)
                        .into(pin_1);
                pin_1_filled = true;
            } else if (!pin_2_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_full)
                        .into(pin_2);
                pin_2_filled = true;
            } else if (!pin_3_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_full)
                        .into(pin_3);
                pin_3_filled = true;
                // Joins the digits in the order they were typed, so ["0","4","0","7"] becomes
                // "0407".
                sb = new StringBuilder();
                for (String s : tryPin)
                    sb.append(s);
                if (pin.equalsIgnoreCase(sb.toString())) {
                    if (security) {
                        Intent goBack = new Intent(PinActivity.this, NewPinActivity.class);
                        startActivity(goBack);
                    } else {
                        Intent goBack = new Intent(PinActivity.this, MainActivity.class);
                        startActivity(goBack);
                    }
                    // Finishing removes the PIN screen from the back stack, so pressing back from
                    // the next screen does not return here.
                    finish();
                } else {
                    Toast.makeText(this, R.string.pinWrongText, Toast.LENGTH_SHORT).show();
                    resetAllFill();
                }
            }
        }
        catch (Exception | OutOfMemoryError e)
        {
            Log.v("TAG", "OOM happened");
        }
    }

    /**
     * Mirror of fillPin. The delete key calls it after dropping the last digit, and it empties the
     * highest filled indicator. It does nothing when no indicator is filled.
     */
    void removeFill(){
        try {
            final TypedArray typedArray = this.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorAccent});
            int accentColor = typedArray.getColor(0, 0);
            typedArray.recycle();
            if (pin_3_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_empty)
                        .into(pin_3);
                pin_3_filled = false;
            } else if (pin_2_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_empty)
                        .into(pin_2);
                pin_2_filled = false;
            } else if (pin_1_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_empty)
                        .into(pin_1);
                pin_1_filled = false;
            } else if (pin_0_filled) {
                GlideApp.with(this)
                        .load(R.drawable.pin_empty)
                        .into(pin_0);
                pin_0_filled = false;
            }
        }
        catch (Exception | OutOfMemoryError e)
        {
            Log.v("TAG", "OOM happened");
        }
    }

    /**
     * Empties all four indicators and clears tryPin, returning the keypad to its starting state
     * after a wrong PIN.
     */
    void resetAllFill(){
        try {
            final TypedArray typedArray = this.obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.colorAccent});
            int accentColor = typedArray.getColor(0, 0);
            typedArray.recycle();
            GlideApp.with(this)
                    .load(R.drawable.pin_empty)
                    .into(pin_3);
            pin_3_filled = false;
            GlideApp.with(this)
                    .load(R.drawable.pin_empty)
                    .into(pin_2);
            pin_2_filled = false;
            GlideApp.with(this)
                    .load(R.drawable.pin_empty)
                    .into(pin_1);
            pin_1_filled = false;
            GlideApp.with(this)
                    .load(R.drawable.pin_empty)
                    .into(pin_0);
            pin_0_filled = false;

            tryPin.clear();
        }
        catch (Exception | OutOfMemoryError e)
        {
            Log.v("TAG", "OOM happened");
        }
    }

    /**
     * Each digit key appends its digit only while fewer than four are entered, so presses after
     * the fourth are ignored until a reset or delete. The ProgressDialog created here is later
     * shown and dismissed by MakeRequestTask.
     */
    void initListeners(){
        mProgress = new ProgressDialog(this);

        findViewById(R.id.image_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("0");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("1");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("2");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("3");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("4");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("5");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("6");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("7");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("8");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tryPin.size() < 4) {
                    tryPin.add("9");
                    fillPin();
                }
            }
        });

        findViewById(R.id.image_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete key acts only when at least one digit is entered, so removeFill never
                // runs with an empty entry.
                if(tryPin.size() > 0) {
                    tryPin.remove(tryPin.size() - 1);
                    removeFill();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_AUTHORIZATION is the code sendMessage uses to launch the Gmail consent screen.
        // RESULT_OK means access was granted, so the mail is sent again on a new task; any other
        // result reports a send failure. All other request codes are ignored.
        switch(requestCode) {
            case NewPinActivity.REQUEST_AUTHORIZATION:
                if(resultCode == RESULT_OK)
                    new PinActivity.MakeRequestTask(mCredential).execute();
                else
                    Toast.makeText(this, R.string.sendErrorText, Toast.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * An asynchronous task that handles the Gmail API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {
        private Gmail mService = null;
        private Exception mLastError = null;

        /**
         * Builds a Gmail client for this task from the shared credential, using the Android HTTP
         * transport and Jackson for JSON, with the app_name resource as application name.
         */
        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }

        /**
         * Background task to call Gmail API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {

            // Any exception, including the consent exception that sendMessage rethrows, marks the
            // send as failed. The result is always null because only success or failure matters.
            try {
                errorHappened = false;
                sendMessage(mService, emailId, createEmail(emailToSend, emailId, subject, pin));
            } catch (Exception e) {
                mLastError = e;
                errorHappened = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is visible for
            // the whole network call.
            mProgress.setMessage(getString(R.string.sendingMailText));
            mProgress.show();
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // The dialog is dismissed first, and then errorHappened chooses between the success
            // and failure toasts.
            mProgress.dismiss();
            if(!errorHappened)
                Toast.makeText(PinActivity.this, R.string.sendCompleteText, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(PinActivity.this, R.string.errorTryAgainText, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes the MIME message out as raw bytes and encodes them as URL-safe Base64 into the raw
     * field, the form that the Gmail send call accepts.
     */
    public Message createMessageWithEmail(MimeMessage emailContent)
            throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
         Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    public MimeMessage createEmail(String to, String from, String subject, String bodyText)
            throws MessagingException {
        // The session only builds the message and needs no properties; the Gmail API does the
        // actual sending.
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);

        MimeMessage email = new MimeMessage(session);

        // InternetAddress throws an AddressException, a kind of MessagingException, for a
        // malformed address, and that makes the send fail in doInBackground.
        InternetAddress fromAddress = new InternetAddress(from);
        InternetAddress toAddress = new InternetAddress(to);

        email.setFrom(fromAddress);
        email.addRecipient(javax.mail.Message.RecipientType.TO, toAddress);
        email.setSubject(subject);
        // A plain-text body; in this activity it carries the stored PIN.
        email.setText(bodyText);
        return email;
    }

    /**
     * Runs only inside doInBackground because execute blocks on the network. It returns the
     * message as Gmail sent it back.
     */
    public  Message sendMessage(Gmail service,
                                                                    String userId,
                                                                    MimeMessage emailContent)
            throws MessagingException, IOException {
        Message message;
        try {
            message = createMessageWithEmail(emailContent);
        }
        catch (NoClassDefFoundError e)
        {
            // NoClassDefFoundError is an Error, which doInBackground's catch of Exception would
            // miss; rethrowing it as IOException lets that catch mark the send as failed.
            throw new IOException();
        }

        try {
            message = service.users().messages().send(userId, message).execute();
        }
        catch (UserRecoverableAuthIOException e)
        {
            // The mail was not sent: onActivityResult sends it again once access is granted.
            startActivityForResult(e.getIntent(), NewPinActivity.REQUEST_AUTHORIZATION);
            throw e;
        }

        return message;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The analytics session starts only when hasFlurry is "yes"; an IllegalStateException
            // from the library is ignored so analytics cannot stop the screen from starting.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);
        }
        catch (IllegalStateException e)
        {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Ends the analytics session opened in onStart under the same condition and ignores
            // the same exception.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);
        }
        catch (IllegalStateException e)
        {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the ad manager's static inApp flag while this screen is paused; onResume sets it
        // back.
        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        WebelinxAdManager.inApp = true;
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache of the background, logo and indicator images before the
        // activity is destroyed.
        GlideApp.get(this).clearMemory();

        super.onDestroy();
    }
}
