/*
 * Lets the user create, change or remove a PIN of at least four characters, saved in the "PIN"
 * preferences file, and optionally link a Google account and a recovery address, saved in the
 * "GOOGLE" file. onCreate builds the credential, then runs initViews and initListeners in that
 * order. Whether a PIN is already stored decides if the creation panel or the options panel shows.
 * Picking an account goes from getRecoveryMail through the Play Services check to chooseAccount,
 * whose picker and permission results come back through onActivityResult and EasyPermissions.
 * Leaving goes through onBackPressed, which may show an interstitial whose close callback finishes
 * the activity.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class NewPinActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks, WebelinxAdManager.AdManagerListener {

    /**
     * Holds the chosen account name. The save handler decides between its "no recovery mail"
     * branch and its full save by whether this name is null. It is created in onCreate before
     * initViews, which may restore a saved name into it.
     */
    GoogleAccountCredential mCredential;
    /**
     * The stored PIN read in onCreate, or null when none is saved; it only decides which panel is
     * shown first.
     */
    String pin;

    CardView changePin, removePin;
    CardView addRecoveryButton, removeRecoveryButton;

    /**
     * Two panels that are toggled against each other: chooserHolder holds the change and remove
     * options, newPinHolder holds the PIN entry fields.
     */
    View newPinHolder,chooserHolder;
    EditText newPinEditText, confirmPinEditText, recoveryEmail;

    ImageView saveNewPin;

    private Animation fab_open, fab_close;


    /**
     * OAuth scope handed to the credential, asking for permission to send mail through the Gmail
     * API for the chosen account.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.send"};

    /**
     * Request codes for activities started for a result, matched in onActivityResult; each must
     * stay distinct from the others.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    /**
     * Permission request code, also the key of the AfterPermissionGranted annotation, so
     * EasyPermissions calls chooseAccount again once GET_ACCOUNTS is granted.
     */
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    // Set the locale before the view is loaded:
    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads the language from the "Locale" preferences, falling back to "en". It must run
        // here, before onCreate, because the wrapped context decides which localized layout and
        // strings are loaded.
        SharedPreferences preferences = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = preferences.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout fails, including on OutOfMemoryError, a toast is shown and the
        // screen closes; the return keeps the rest of onCreate from looking up views that don't
        // exist.
        try {
            setContentView(R.layout.activity_new_pin);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this,getString(R.string.errorTryAgainText),Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // getInstance is checked for null before the listener is set; registering this activity is
        // what lets onInterstitialClose finish the screen after an ad.
        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }


        // initialize app background
        ImageView background = findViewById(R.id.background);
        // Looks up a drawable by name built from the chosen background, so an appBackground of 2
        // gives "bg_2". getIdentifier returns 0 when no such drawable exists.
        int id = this.getResources().getIdentifier
                ("bg_" + Constants.getInstance().appBackground, "drawable", this.getPackageName());
        if (background!=null) {
            try {
                // Load failures, including out of memory, are only logged, so a missing background
                // never closes the screen.
                GlideApp.with(this).load(id).into(background);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG","OOM happened");
            }
        }

        // load logo image
        ImageView logo = findViewById(R.id.logoImage);
        if (logo!=null) {
            try {
                // Same guard as the background: a failed logo load is logged and the screen
                // carries on.
                GlideApp.with(this).load(R.drawable.logo).into(logo);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG","OOM happened");
            }
        }


        // Initialize credentials.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        // A failure while binding views or reading preferences shows the error toast and finishes
        // instead of leaving a half-built screen.
        try {

            initViews();
            initListeners();


            // If there is no PIN detected, go right to new PIN panel. If PIN is already set, show the options
            SharedPreferences getprefs = getSharedPreferences("PIN", Context.MODE_PRIVATE);
            // The key comes from the Pin string resource; a null result means no PIN has been
            // saved yet.
            pin = getprefs.getString(getString(R.string.Pin), null);
            if (pin == null) { // Pin not set yet. Show views to create one
                chooserHolder.setVisibility(View.INVISIBLE);
                newPinHolder.setVisibility(View.VISIBLE);
                // The save button is shown only while the PIN entry panel is visible.
                findViewById(R.id.saveButtonHolder).setVisibility(View.VISIBLE);
            }
            else { // PIN already set. Show the options
                chooserHolder.setVisibility(View.VISIBLE);
                newPinHolder.setVisibility(View.INVISIBLE);
                findViewById(R.id.saveButtonHolder).setVisibility(View.INVISIBLE);
            }

        }
        catch (Exception e) {
            Toast.makeText(this,getString(R.string.errorTryAgainText),Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Binds the views and, when a Google account email was saved before, restores it into the
     * credential and shows the remove button. It reads mCredential, so it must run after the
     * credential is created.
     */
    void initViews () {

        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_show);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_hide);


        chooserHolder = findViewById(R.id.chooserHolder);
        newPinHolder = findViewById(R.id.newPinHolder);


        newPinEditText = findViewById(R.id.newPin);
        confirmPinEditText = findViewById(R.id.confirmPin);
        addRecoveryButton = findViewById(R.id.addRecovery);
        removeRecoveryButton = findViewById(R.id.removeRecovery);
        recoveryEmail = findViewById(R.id.recoveryEmail);


        saveNewPin = findViewById(R.id.saveButton);


        // Get the email associated with pin; if existing, show editText with email address
        SharedPreferences getprefs =getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);
        String mail  = getprefs.getString(getString(R.string.Email), null);
        String mail2  = getprefs.getString(getString(R.string.EmailToSend), null);
        // Only the Email key is tested; the field is then filled from EmailToSend, which holds the
        // typed recovery address rather than the account name.
        if (mail !=null) {
            mCredential.setSelectedAccountName(mail);
            recoveryEmail.setText(mail2);
            addRecoveryButton.setVisibility(View.GONE);
            removeRecoveryButton.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so leaving by this button can also show an ad.
                onBackPressed();
            }
        });

    }


    /**
     * Attaches the click handlers. It dereferences buttons bound in initViews, so it must run
     * after initViews.
     */
    void initListeners () {

        // If recovery mail already set and email address is found, set it to EditText
        addRecoveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getRecoveryMail();
            }
        });
        removeRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCredential.setSelectedAccountName("");


                try {
                    recoveryEmail.setText("");
                } catch (Exception e) {
                }

                // Swaps the buttons back and hides the address field so another account can be
                // picked.
                addRecoveryButton.setVisibility(View.VISIBLE);
                removeRecoveryButton.setVisibility(View.INVISIBLE);
                recoveryEmail.setVisibility(View.INVISIBLE);
            }
        });


        removePin = findViewById(R.id.removePinButton);
        removePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirmation dialog; the positive button removes the PIN and recovery email,
                // then leaves through onBackPressed.
                AlertDialog dialog = new AlertDialog.Builder(NewPinActivity.this).create();
                dialog.setMessage(getString(R.string.removePinAskText));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removePin();
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });

        changePin = findViewById(R.id.changePinButton);
        changePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches from the options panel to PIN entry and also shows the recovery address
                // field.
                chooserHolder.setVisibility(View.INVISIBLE);
                newPinHolder.setVisibility(View.VISIBLE);
                recoveryEmail.setVisibility(View.VISIBLE);
                findViewById(R.id.saveButtonHolder).setVisibility(View.VISIBLE);
            }
        });

        saveNewPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One dialog is built per click and filled by whichever check fails first, in this
                // order: length, match, chosen account, address format. For example "123" fails on
                // length, while "1234" against "1235" fails on match.
                AlertDialog dialog = new AlertDialog.Builder(NewPinActivity.this).create();
                String newPin = newPinEditText.getText().toString();
                String confirmPin = confirmPinEditText.getText().toString();

                // Counts characters, not digits, so any four characters pass this check.
                if (newPin.length()<4) {
                    dialog.setTitle(getString(R.string.tryAgainText));
                    dialog.setMessage(getString(R.string.pinShortText));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                else if (!newPin.equalsIgnoreCase(confirmPin)) {
                    dialog.setTitle(getString(R.string.tryAgainText));
                    dialog.setMessage(getString(R.string.pinNotMatchingText));
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                else if (mCredential.getSelectedAccountName() == null) {
                    // No recovery mail selected. Save anyway?
                    dialog.setTitle(getString(R.string.noRecoveryMailText));
                    dialog.setMessage(getString(R.string.recoveryMailAskText));
                    // "Save anyway" writes null to both email keys, which removes them from the
                    // file, then stores the PIN and leaves.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.saveAnywayText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                            // Clear the recovery email in shared preferences
                            SharedPreferences getprefs = getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = getprefs.edit();
                            e.putString(getString(R.string.Email),  null);
                            e.putString(getString(R.string.EmailToSend), null);
                            e.apply();

                            // Set the pin
                            SharedPreferences getprefs2 = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor2 = getprefs2.edit();
                            // Reads the field again when the button is pressed rather than using
                            // newPin captured earlier.
                            editor2.putString(getString(R.string.Pin), newPinEditText.getText().toString());
                            editor2.apply();


                            // Analytics events are sent only when the hasFlurry string resource
                            // equals "yes", ignoring case.
                            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                                FlurryAgent.logEvent("New_pin_created_NO_EMAIL");
                            }


                            // Finish the activity
                            onBackPressed();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.backText), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }


                else if (!isEmailValid(recoveryEmail.getText().toString())) {
                    // Not valid email address
                    dialog.setTitle(getString(R.string.recoveryMailNotValidText));
                    // No button is added, so the user closes this dialog by cancelling it and
                    // stays on the form to correct the address.
                    dialog.setMessage(getString(R.string.recoveryMailChangeText));
                    dialog.show();
                }


                else {


                    // Save the recovery email to shared preferences
                    SharedPreferences getprefs = getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);
                    // Email stores the chosen account name and EmailToSend stores the typed
                    // address; both are written before the PIN.
                    SharedPreferences.Editor e = getprefs.edit();
                    e.putString(getString(R.string.Email),  mCredential.getSelectedAccountName());
                    e.putString(getString(R.string.EmailToSend),  recoveryEmail.getText().toString());
                    e.apply();

                    // Set the pin
                    SharedPreferences getprefs2 = getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = getprefs2.edit();
                    // apply writes in the background, so the values may still be in flight when
                    // onBackPressed runs next.
                    editor2.putString(getString(R.string.Pin), newPin);
                    editor2.apply();

                    if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                        FlurryAgent.logEvent("New_pin_created");
                    }


                    // Finish the activity
                    onBackPressed();
                }
            }
        });

    }



    public static boolean isEmailValid(String email) {

            Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);

            return EMAIL_ADDRESS_PATTERN.matcher(email).matches();

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The static inApp flag is cleared while this screen is paused and set again in onResume.
        WebelinxAdManager.inApp = false;

    }

    @Override
    public void onResume () {
        super.onResume();
        WebelinxAdManager.inApp = true;

        // Integer.MIN_VALUE means no custom button color has been chosen. The comparison with the
        // add button's current color skips recoloring when the color is already applied; when it
        // does run, all four cards get the same color.
        if (Constants.getInstance().buttonsColor != Integer.MIN_VALUE &&
                Constants.getInstance().buttonsColor != addRecoveryButton.getCardBackgroundColor().getDefaultColor()) {

            // set color to button
            addRecoveryButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            removeRecoveryButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            changePin.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            removePin.setCardBackgroundColor(Constants.getInstance().buttonsColor);

        }
    }

    /**
     * Removes the Email entry and the PIN; putting null deletes the key, so the next onCreate
     * finds no PIN and opens the creation panel.
     */
    void removePin() {
        // Remove the email from shared preferences
        SharedPreferences getprefs = getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = getprefs.edit();
        e.putString(getString(R.string.Email),  null);
        e.apply();

        // Remove the pin
        SharedPreferences getprefs2 = getSharedPreferences("PIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = getprefs2.edit();
        editor2.putString(getString(R.string.Pin), null);
        editor2.apply();
    }


    /**
     * Makes sure Google Play Services are available and that an account is
     * selected, prompting the user as appropriate.
     */
    private void getRecoveryMail() {
        // When Play Services is missing, a fixable problem shows a dialog whose result comes back
        // as REQUEST_GOOGLE_PLAY_SERVICES and re-enters this method. If an account is already
        // selected, nothing happens.
        if (! isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        }
    }



    /**
     * Runs again through EasyPermissions once GET_ACCOUNTS is granted, which depends on
     * onRequestPermissionsResult forwarding the result.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            // Start a dialog from which the user can choose an account

            // Get saved email address if existing
            SharedPreferences getprefs = getSharedPreferences("GOOGLE", Context.MODE_PRIVATE);
            String savedName = getprefs.getString(getString(R.string.Email), null);
            // A previously saved account is reused without opening the picker.
            if (savedName!=null) {
                mCredential.setSelectedAccountName(savedName);
                recoveryEmail.setText(savedName);
                addRecoveryButton.setVisibility(View.GONE);
                recoveryEmail.setVisibility(View.VISIBLE);
                removeRecoveryButton.setVisibility(View.VISIBLE);
            }
            else {
                // The picked account is delivered to onActivityResult under
                // REQUEST_ACCOUNT_PICKER.
                startActivityForResult(
                        mCredential.newChooseAccountIntent(),
                        REQUEST_ACCOUNT_PICKER);
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.accountRequestContacts),
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }



    /**
     * Called when an activity launched here (specifically, AccountPicker
     * and authorization) exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode code indicating the result of the incoming
     *     activity result.
     * @param data Intent (containing result data) returned by incoming
     *     activity result.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the Play Services and the authorization cases retry getRecoveryMail only on
        // RESULT_OK. A cancelled picker, or one without an account name, leaves the credential and
        // views as they were.
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK) {
                   getRecoveryMail();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The picked name becomes the selected account and also fills the address
                        // field, which the user may then edit before saving.
                        mCredential.setSelectedAccountName(accountName);
                        recoveryEmail.setText(accountName);
                        recoveryEmail.setVisibility(View.VISIBLE);
                        addRecoveryButton.setVisibility(View.GONE);
                        removeRecoveryButton.setVisibility(View.VISIBLE);

                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    getRecoveryMail();
                }
                break;
        }
    }


    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     * @param requestCode The request code passed in
     *     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the AfterPermissionGranted rerun of
        // chooseAccount and these callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * A grant needs no action here because the annotation reruns chooseAccount; a denial simply
     * leaves the add button in place.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }


    /**
     * Checks whether the device currently has a network connection.
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline() {
        // getActiveNetworkInfo returns null when there is no active network, which yields false
        // here.
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Only SUCCESS counts as available; any other status, including one the user could fix,
        // returns false.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Errors the user cannot fix show nothing, so pressing the add button has no further
        // effect.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }



    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog reports its outcome to onActivityResult with REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = apiAvailability.getErrorDialog(
                NewPinActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }




    @Override
    public void onBackPressed () {
        // If an ad is shown, onInterstitialClose() finishes the activity
        if (WebelinxAdManager.getInstance()==null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
            // Closes at once when there is no ad manager or showAd returns false; otherwise
            // closing waits for onInterstitialClose.
            finish();
        }
    }


    /**
     * Only onInterstitialClose acts on this screen; the other ad callbacks have empty bodies.
     */
    @Override
    public void onInterstitialLoaded(String interstitialAdLoadSource) {

    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onBannerFailedToLoad() {

    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onInterstitialShow(String interstitialAdShowSource) {

    }

    @Override
    public void onInterstitialClose(String interstitialAdCloseSource) {
        // Finishes the back navigation that onBackPressed put off while the ad was showing.
        finish();
    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    public void onRewardedVideoEnds(String source, boolean isVideoCompleted) {

    }



    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session starts here and ends in onStop under the same hasFlurry check; an
        // IllegalStateException is swallowed so analytics can't stop the screen from showing.
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        }
        catch (IllegalStateException e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Mirrors onStart so each started session is ended when the screen stops.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        }
        catch (IllegalStateException e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's in-memory cache, which holds the background and logo bitmaps, before the
        // activity is torn down.
        GlideApp.get(NewPinActivity.this).clearMemory();
        super.onDestroy();
    }


}
