/*
 * Backs up the local diary database to Google Drive and restores it from there, behind a Google
 * sign-in screen, with ad banner and analytics hooks. For a backup, CreateFile fetches the Drive
 * root folder and fresh file contents. GetData then streams each entry as one JSON object,
 * followed by one settings object, into those contents and uploads them, and deleteOldBackups
 * keeps only the newest non-trashed root-folder file. For a restore, ReadFile opens the newest
 * non-trashed root-folder file through openCallback, RestoreData splits the byte stream back into
 * JSON objects and rebuilds entries, image files and lock settings, and InsertData replaces the
 * whole table. The stages pass their work along through fields (driveContents, appFolder, entries,
 * the error flags), so each stage must set them before the next one starts.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ad manager listener so banner and interstitial events come back to this activity.
 * Closing an interstitial is what finishes the activity after a back press that showed one.
 */
public class BackupActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener{
    SignInButton googleSign;
    CardView backupButton,restoreButton,googleSignOut;
    /**
     * Built in onCreate by buildGoogleSignInClient. It supplies the sign-in intent and performs
     * the sign-out.
     */
    GoogleSignInClient mGoogleSignInClient;
    RelativeLayout BannerHolder;
    DriveClient mDriveClient;
    /**
     * Null until an account is known: either the last signed-in account found in onCreate, or the
     * one handleSignInResult receives. Every Drive call in ReadFile, CreateFile, deleteOldBackups
     * and the async tasks goes through this client, so those paths need a signed-in account first.
     */
    DriveResourceClient mDriveResourceClient;
    /**
     * One non-cancelable dialog shared by backup and restore. It is shown when a backup is
     * confirmed or when RestoreData starts, and hidden by whichever callback ends that flow.
     */
    ProgressDialog mProgress;
    DriveFile driveFile;
    /**
     * Root folder captured by CreateFile. GetData later uses it as the parent of the uploaded
     * backup file.
     */
    DriveFolder appFolder;
    /**
     * Holds either the new contents from CreateFile, which GetData writes, or the opened file's
     * contents from openCallback, which RestoreData reads. One field serves both flows, so
     * whichever flow set it last owns it.
     */
    DriveContents driveContents;
    /**
     * The most recent children query started by ReadFile or deleteOldBackups.
     */
    Task<MetadataBuffer> queryTask;
    /**
     * Shared by three stages. GetData sets it to each uid window's rows and nulls it afterwards,
     * RestoreData fills it with every parsed entry, and InsertData writes that list to the
     * database and then clears it.
     */
    List<DiaryEntry> entries;

    /**
     * Passed to openFile in ReadFile. Drive calls onContents once the file is open for reading, or
     * onError when it cannot be opened.
     */
    OpenFileCallback openCallback = new OpenFileCallback() {
        @Override
        public void onProgress(long bytesDownloaded, long bytesExpected) {
            int progress = (int) (bytesDownloaded * 100 / bytesExpected);
        }

        @Override
        public void onContents(@NonNull DriveContents driveContents) {
            // The contents must be stored before RestoreData starts, because its doInBackground
            // reads them from this field rather than from a parameter.
            BackupActivity.this.driveContents = driveContents;
            // onContents gets called when the file is opened for read.
            new RestoreData().execute("");
        }

        @Override
        public void onError(@NonNull Exception e) {
            // The exception message is appended to the localized error text. The progress dialog
            // is hidden here because no RestoreData will run to hide it.
            Toast.makeText(BackupActivity.this,getString(R.string.downloadErrorText)+ e.getMessage(),Toast.LENGTH_LONG).show();
            mProgress.hide();
        }
    };

    /**
     * errorBackup is reset at the start of each GetData run. errorRestore is reset only in
     * RestoreData.onPostExecute after a failure, so after any finished restore it is false again
     * for the next attempt.
     */
    boolean errorRestore = false,errorBackup=false;


    /**
     * Inflates the layout, sets up ads and images, wires the buttons, then chooses which holder to
     * show based on whether an account is already signed in. The progress dialog is created last;
     * the listeners that use it only run on a later click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
           // A failure to inflate ends the activity at once, since everything below looks up views
           // in this layout.
           setContentView(R.layout.activity_backup);
        }catch (Exception | OutOfMemoryError ec){
           Toast.makeText(BackupActivity.this,getString(R.string.errorTryAgainText),Toast.LENGTH_LONG).show();
           finish();
           return;
        }
        BannerHolder = findViewById(R.id.BannerHolder);
        // The manager is constructed and not kept here. getInstance() may still return null, so
        // each use in this class checks it first.
        new WebelinxAdManager(BackupActivity.this,false);
        if(WebelinxAdManager.getInstance()!=null)
            WebelinxAdManager.getInstance().setAdManagerListener(BackupActivity.this);

        ImageView background = findViewById(R.id.background);
        // Resolves the background drawable by name; for example, appBackground 3 looks up "bg_3".
        // getIdentifier returns 0 when no drawable of that name exists.
        int backgroundId = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        if (background!=null) {
            // Each Glide load is wrapped so that an out-of-memory or load error leaves the view
            // blank instead of crashing the screen.
            try {
                GlideApp.with(BackupActivity.this).load(backgroundId).into(background);
            }catch (Exception | OutOfMemoryError e){
                Log.v("TAG","OOM happened");
            }
        }
        ImageView logo = findViewById(R.id.logo);
        final ImageView logo_2 = findViewById(R.id.logo_2);
        if (logo!=null)
            try {
                GlideApp.with(BackupActivity.this)
                        .load(R.drawable.logo)
                        .into(logo);
            }catch (Exception | OutOfMemoryError e){
                Log.v("TAG","OOM happened");
            }
        if(logo_2!=null)
            try {
                GlideApp.with(BackupActivity.this)
                        .load(R.drawable.logo)
                        .into(logo_2);
            }catch (Exception | OutOfMemoryError e){
                Log.v("TAG","OOM happened");
            }

        ImageView googleDrive = findViewById(R.id.google_drive);
        if (googleDrive!=null){
            try {
                GlideApp.with(BackupActivity.this)
                        .load(R.drawable.google_drive)
                        .into(googleDrive);
            }catch (Exception | OutOfMemoryError e){
                Log.v("TAG","OOM happened");
            }
        }


        // initViews must run before onResume, which recolors the three cards it finds.
        initViews();

        // A remembered account lets the Drive clients be built without showing the sign-in button.
        // Otherwise both clients stay null until handleSignInResult succeeds.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        mGoogleSignInClient = buildGoogleSignInClient();
        if(signedInAccount != null) {
            mDriveClient = Drive.getDriveClient(getApplicationContext(), signedInAccount);
            mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signedInAccount);


            // The sign-in holder covers the logged-in controls. Its empty click listener in
            // initViews swallows taps so the backup and restore buttons below cannot be reached
            // while it shows.
            findViewById(R.id.signinHolder).setVisibility(View.INVISIBLE);
            findViewById(R.id.loggedInHolder).setVisibility(View.VISIBLE);

        }else {
            findViewById(R.id.signinHolder).setVisibility(View.VISIBLE);
            findViewById(R.id.loggedInHolder).setVisibility(View.INVISIBLE);

        }

        // Non-cancelable, so a tap outside or the back key cannot dismiss it mid-transfer.
        // onBackPressed cancels it explicitly before leaving.
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);

        initBannerAM();
    }


    /**
     * Adds the shared banner to BannerHolder when the ad manager exists. With no manager, the
     * holder is looked up again and emptied; the inner check then finds no manager and leaves the
     * holder empty.
     */
    private void initBannerAM(){
        if (BannerHolder!=null) {
            if(WebelinxAdManager.getInstance()!=null)
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(BackupActivity.this));
            else {
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null) {
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(BackupActivity.this));
                }
            }
        }
    }


    /**
     * Wraps the base context with the language saved under "Language" in the "Locale" preferences,
     * defaulting to "en". Every string this activity loads, including dialog text and the backup
     * file title, then uses that locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String localeLanguage = prefs.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, localeLanguage));
    }


    /**
     * Finds the buttons and attaches their listeners. Backup and restore each ask for confirmation
     * in a dialog before any Drive work begins.
     */
    void initViews(){

        googleSign = findViewById(R.id.google_button);
        googleSign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // 2901 is the request code that onActivityResult matches to route the result to
                // handleSignInResult.
                startActivityForResult(signInIntent, 2901);
            }
        });

        findViewById(R.id.signinHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Empty click, so buttons under are not clicked
            }
        });

        backupButton = findViewById(R.id.backupButton);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                final AlertDialog backupDialog = new AlertDialog.Builder(BackupActivity.this).create();

                backupDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Analytics events are sent only when the hasFlurry resource reads
                                // "yes", ignoring case; the same check gates the sessions in
                                // onStart and onStop.
                                if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                                    FlurryAgent.logEvent("Data_backup");
                                }

                                // The dialog is shown before CreateFile because every step after
                                // it is asynchronous. Each path that ends the backup hides it
                                // again.
                                mProgress.setMessage(getString(R.string.backupCreate));
                                mProgress.show();
                                CreateFile();
                                dialog.dismiss();
                            }
                        });
                backupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                backupDialog.setTitle("");
                backupDialog.setMessage(getString(R.string.backupText));
                backupDialog.show();

            }
        });

        restoreButton = findViewById(R.id.restoreButton);

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final AlertDialog restoreDialog = new AlertDialog.Builder(BackupActivity.this).create();

                restoreDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                                    FlurryAgent.logEvent("Data_restore");
                                }

                                // No progress is shown here. RestoreData shows it in onPreExecute
                                // once the file has been opened.
                                ReadFile();
                                dialog.dismiss();
                            }
                        });
                restoreDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                restoreDialog.setTitle("");
                restoreDialog.setMessage(getString(R.string.restoreText));
                restoreDialog.show();

            }
        });

        // The sign-out card and the backup and restore cards are the three views onResume
        // recolors.
        googleSignOut = findViewById(R.id.signoutButton);
        googleSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // inApp is a static flag on the ad manager, set true while this activity is resumed and
        // false once it pauses.
        WebelinxAdManager.inApp = false;
    }





    @Override
    public void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;

        // Integer.MIN_VALUE means no custom button color was chosen. The cards are recolored only
        // when the chosen color differs from the sign-out card's current color, with that one card
        // standing in for all three.
        if(Constants.getInstance().buttonsColor!=Integer.MIN_VALUE) {
            if (Constants.getInstance().buttonsColor != googleSignOut.getCardBackgroundColor().getDefaultColor()) {
                googleSignOut.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                backupButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                restoreButton.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            }
        }

        WebelinxAdManager.inApp = true;
        // Only reached when onCreate did not find the holder; the banner is then attached here
        // instead of in initBannerAM.
        if (BannerHolder==null) {
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(BackupActivity.this));
            }
        }
    }





    //Google Drive

    private void signOut() {
        // onComplete runs whether or not sign-out succeeded, so the screen always returns to the
        // sign-in state and shows the completion toast.
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        Toast.makeText(BackupActivity.this, R.string.signOutCompleted, Toast.LENGTH_LONG).show();

                        findViewById(R.id.signinHolder).setVisibility(View.VISIBLE);
                        findViewById(R.id.loggedInHolder).setVisibility(View.INVISIBLE);

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request code is handled; any other result is passed to the superclass
        // and ignored.
        switch (requestCode) {
            case 2901:
                // Called after the sign-in screen returns.
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
                break;

        }
    }

    /**
     * Requests the Drive.SCOPE_FILE scope and the email along with default sign-in. Under
     * SCOPE_FILE, Drive access covers files the app created or opened, and the root-folder queries
     * below run against what that access allows.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * On success, builds both Drive clients from the new account and swaps the holders so backup
     * and restore become usable. On failure, it only logs and shows a toast, leaving the sign-in
     * holder visible.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Log.i("DRIVE","Update view with sign in account task");
        completedTask.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.i("DRIVE","Sign in success");
                mDriveClient = Drive.getDriveClient(getApplicationContext(), googleSignInAccount);
                mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), googleSignInAccount);


                findViewById(R.id.signinHolder).setVisibility(View.INVISIBLE);
                findViewById(R.id.loggedInHolder).setVisibility(View.VISIBLE);

                Toast.makeText(BackupActivity.this, R.string.signedInSuccess, Toast.LENGTH_LONG).show();


            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("DRIVE","Sign in failed",e);
                        Toast.makeText(BackupActivity.this, R.string.signInFailed, Toast.LENGTH_LONG).show();
                    }
                });
    }





    /**
     * Finds the newest non-trashed child of the Drive root folder and opens it read-only;
     * openCallback then hands the contents to RestoreData. The query has no title filter, so the
     * newest file visible to this client is the one treated as the backup.
     */
    void ReadFile(){
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();

        rootFolderTask.addOnCompleteListener(this, new OnCompleteListener<DriveFolder>() {
            @Override
            public void onComplete(@NonNull Task<DriveFolder> rootFolder) {
                // Sorting by creation date, newest first, puts the latest upload at index 0, which
                // is the only item read below.
                SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();

                Query query = new Query.Builder()
                        .setSortOrder(sortOrder)
                        .addFilter(Filters.eq(SearchableField.TRASHED, false))
                        .build();
                try {
                    // getResult throws RuntimeExecutionException when the root-folder task failed.
                    // The activity then closes with an error toast instead of querying.
                    queryTask = mDriveResourceClient.queryChildren(rootFolder.getResult(), query);
                }catch(RuntimeExecutionException ex){
                    Toast.makeText(BackupActivity.this,getResources().getString(R.string.errorTryAgainText),Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                queryTask.addOnSuccessListener(BackupActivity.this,new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer data) {
                        // An empty result means no backup exists, so nothing is opened and the
                        // dialog is hidden.
                        if(data.getCount()>0) {
                            driveFile = data.get(0).getDriveId().asDriveFile();
                            // Opening is asynchronous. Progress and contents arrive through
                            // openCallback, not through a returned task.
                            mDriveResourceClient.openFile(driveFile, DriveFile.MODE_READ_ONLY, openCallback);
                        }else {
                            Toast.makeText(BackupActivity.this, R.string.noBackupText, Toast.LENGTH_SHORT).show();
                            mProgress.hide();
                        }
                    }
                })
                        .addOnFailureListener(BackupActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                mProgress.hide();
                                Toast.makeText(BackupActivity.this , R.string.errorTryAgainText, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .addOnCompleteListener(BackupActivity.this, new OnCompleteListener<MetadataBuffer>() {
                            @Override
                            public void onComplete(@NonNull Task<MetadataBuffer> task) {
                                // The MetadataBuffer must be released once it has been read, or it
                                // stays held. A failed query has no buffer, and the failure
                                // listener has already reported it.
                                if(task.isSuccessful() && task.getResult()!=null)
                                    task.getResult().release();
                            }
                        });





            }

        });

    }



    /**
     * Starts the root-folder and new-contents requests together and waits for both with whenAll.
     * The continuation runs on the main thread and hands off to GetData, which does the database
     * and file work in the background.
     */
    void CreateFile(){
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {
                        // whenAll fails if either the folder task or the contents task failed;
                        // then nothing is backed up and the failure is shown.
                        if(!task.isSuccessful()){
                            Toast.makeText(BackupActivity.this,R.string.backupFailedText,Toast.LENGTH_LONG).show();
                            mProgress.hide();
                            return null;
                        }
                        // The results are read from the original tasks, because whenAll only
                        // yields Void.
                        appFolder = rootFolderTask.getResult();
                        driveContents = createContentsTask.getResult();

                        new GetData().execute("");



                        // Returning null ends the chain here. The upload itself is started by
                        // GetData once the contents are written, not chained onto this task.
                        return null;
                    }
                });
    }

    /**
     * Runs only after a successful upload. It queries the root folder newest first and deletes
     * every item after the first, so the backup just created survives; for example, three results
     * delete indices 1 and 2.
     */
    void deleteOldBackups(){
        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();

        rootFolderTask.addOnCompleteListener(this, new OnCompleteListener<DriveFolder>() {
            @Override
            public void onComplete(@NonNull Task<DriveFolder> rootFolder) {
                SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();

                Query query = new Query.Builder()
                        .setSortOrder(sortOrder)
                        .addFilter(Filters.eq(SearchableField.TRASHED, false))
                        .build();
                // Guarded as in ReadFile: without the root folder nothing is pruned.
                try {
                    // Without the root folder there is nothing to prune, so only the dialog is
                    // hidden.
                    queryTask = mDriveResourceClient.queryChildren(rootFolderTask.getResult(), query);
                }catch(RuntimeExecutionException ex){
                    mProgress.hide();
                    return;
                }
                queryTask.addOnSuccessListener(BackupActivity.this, new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer data) {
                        // Keep only the newest backup, delete the rest.
                        if(data.getCount()>1) {
                            // Each delete is issued independently and is not awaited. The success
                            // or failure of any one of them hides the dialog, and a failed delete
                            // is only logged.
                            for (int i = 1; i < data.getCount(); i++) {
                                final DriveResource driveResource = data.get(i).getDriveId().asDriveResource();
                                mDriveResourceClient.delete(driveResource).addOnSuccessListener(BackupActivity.this, new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d("DRIVE", "File deleted");
                                        mProgress.hide();
                                    }
                                })
                                        .addOnFailureListener(BackupActivity.this, new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("DRIVE", "Unable to delete file", e);
                                                mProgress.hide();
                                            }
                                        });
                            }


                        }
                    }
                }).addOnFailureListener(BackupActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mProgress.hide();
                    }
                }).addOnCompleteListener(BackupActivity.this, new OnCompleteListener<MetadataBuffer>() {
                    @Override
                    public void onComplete(@NonNull Task<MetadataBuffer> task) {
                        // Releases the metadata buffer once the query is done, then hides the
                        // dialog whatever the query outcome was.
                        if(task.isSuccessful() && task.getResult()!=null)
                            task.getResult().release();

                        mProgress.hide();
                    }
                });




            }

        });

    }


    /**
     * Each index below backgroundCount, cardCount or emotionCount that is absent from the restored
     * list is marked false and removed from the locked set. Indices at or above the counts, and
     * items that were listed, are left as they are.
     */
    public void unlockSaveStuff(JSONArray array,int backgroundCount,int cardCount,int emotionCount) throws JSONException {
        SharedPreferences sharedPreferences = BackupActivity.this.getSharedPreferences("LOCK", Context.MODE_PRIVATE);
        // A copy is taken because the set returned by getStringSet must not be modified in place.
        // The edited copy is written back under the same key at the end.
        Set<String> lockedStuff = new HashSet<String>(sharedPreferences.getStringSet(BackupActivity.this.getString(R.string.forUnlock), new HashSet<String>()));

        List<String> restoredItems = new ArrayList<>();

        // A null array lists nothing, so every index below each count is reset.
        if(array!=null){
            for(int s = 0;s<array.length();s++){
                restoredItems.add(array.getString(s));
            }
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Example: with backgroundCount 3 and a restored list of ["bg_1"], "bg_0" and "bg_2" are
        // written false and dropped from the set, while "bg_1" is left untouched.
        for (int i = 0; i < backgroundCount; i++) {
            if (!restoredItems.contains("bg_" + i)) {

                editor.putBoolean("bg_" + i, false);


                if(lockedStuff.contains("bg_"+i))
                    lockedStuff.remove("bg_"+i);

            }
        }

        for (int i = 0; i < cardCount; i++) {
            if (!restoredItems.contains("card_" + i)) {

                editor.putBoolean("card_" + i, false);

                if(lockedStuff.contains("card_"+i))
                    lockedStuff.remove("card_"+i);
            }
        }

        for (int i = 0; i <emotionCount; i++) {
            if (!restoredItems.contains("emotion_" + i)) {

                editor.putBoolean("emotion_" + i, false);

                if(lockedStuff.contains("emotion_"+i))
                    lockedStuff.remove("emotion_"+i);
            }
        }

        // One editor carries every change, and apply writes them together asynchronously.
        editor.putStringSet(BackupActivity.this.getString(R.string.forUnlock), lockedStuff);
        editor.apply();

    }

    /**
     * Cancels the progress dialog, then either shows an interstitial or finishes at once. When
     * showAd reports that an ad is showing, finishing waits for onInterstitialClose.
     */
    @Override
    public void onBackPressed() {
        if(mProgress!=null){
            mProgress.cancel();
        }

        if(WebelinxAdManager.getInstance() ==null ||(!WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))){
            finish();
        }


    }

    @Override
    public void onInterstitialShow(String message) {

    }

    @Override
    public void onInterstitialClose(String message) {
        // The second half of the back-press flow: the activity finishes only after the
        // interstitial closes.
        finish();
    }

    @Override
    public void onRewardedVideoEnds(String message, boolean rewarded) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd unifiedNativeAd) {

    }

    @Override
    public void onInterstitialLoaded(String message) {
    }

    /**
     * Replaces a clicked banner with a fresh one. The first child of the holder is cast to AdView
     * and destroyed, and a new banner is added if the manager still exists.
     */
    @Override
    public void onBannerClicked() {
        if(BannerHolder.getChildCount()>0) {
            AdView adView = (AdView) BannerHolder.getChildAt(0);
            adView.destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(BackupActivity.this));
            }
        }
    }

    @Override
    public void onNativeClicked() {

    }


    @Override
    public void onBannerLoaded() {
        // The holder is shown only once a banner actually loads, and hidden again in
        // onBannerFailedToLoad.
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerFailedToLoad() {
        if(BannerHolder!=null)
            BannerHolder.setVisibility(View.GONE);
    }




    /**
     * An analytics session begins here and ends in onStop, both gated by the same hasFlurry
     * resource. An IllegalStateException from the agent is ignored so that lifecycle callbacks
     * never throw.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        }catch (IllegalStateException ex){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if(getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        }catch (IllegalStateException ex){

        }
    }

    /**
     * Frees Glide's memory cache and destroys the banner AdView before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        GlideApp.get(BackupActivity.this).clearMemory();
        if(BannerHolder!=null)
        if(BannerHolder.getChildCount()>0) {
            AdView adView = (AdView) BannerHolder.getChildAt(0);
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Serializes the diary into driveContents in the background, then uploads it as a new file in
     * appFolder. The output is a run of JSON objects with no separators: one object per entry,
     * then one settings object carrying the key "Lottery", which RestoreData uses to tell the two
     * kinds apart.
     */
    private class GetData extends AsyncTask<String, Void, String> {



        @Override
        protected String doInBackground(String... strings) {


            // Reset so that a failure from an earlier run does not block this upload.
            errorBackup = false;
            OutputStream outputStream = driveContents.getOutputStream();
            try {


                // Walks the uids in windows of one: (0,1), (1,2), … up to (maxUid, maxUid+1). Only
                // one window's rows are held in memory at a time; for example, with maxUid 2 the
                // DAO is asked for (0,1), (1,2) and (2,3).
                int maxUid = DiaryApplication.db.diaryEntryDao().getMaxUid();
                entries = new ArrayList<DiaryEntry>();
                for (int i = 0, j = 1; i <= maxUid; i = j, j++) {

                    entries = DiaryApplication.db.diaryEntryDao().getAllBetween(i,j);
                    if(entries!=null){
                        for (int n = 0; n < entries.size(); n++) {
                            JSONObject object = new JSONObject();
                            try {

                                // These keys must match the ones RestoreData reads back, one
                                // getter to one key.
                                object.put("uid", entries.get(n).getUid());

                                if (entries.get(n).getMainImageUrl() != null) {
                                    object.put("main_image_url", entries.get(n).getMainImageUrl());
                                } else {
                                    object.put("main_image_url", "");
                                }

                                object.put("background", entries.get(n).getBackground());
                                object.put("card_background", entries.get(n).getCardBackground());
                                object.put("emotion", entries.get(n).getEmotion());
                                object.put("font", entries.get(n).getFont());
                                object.put("size", entries.get(n).getSize());
                                object.put("color", entries.get(n).getColor());
                                // The description is Base64-encoded, so braces in the diary text
                                // cannot end the object early when RestoreData scans for '}'.
                                object.put("description", Base64.encodeToString(entries.get(n).getDescription().getBytes(), Base64.DEFAULT));
                                // The pattern must match the one used to parse in RestoreData
                                // exactly. Locale.ENGLISH keeps the month abbreviation the same
                                // whatever the device language is. "HH" is the 24-hour field, so
                                // the time of day comes back whole.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss", Locale.ENGLISH);
                                object.put("date", dateFormat.format(entries.get(n).getDate()));
                                // The path list is stored as written. Each of those paths also
                                // becomes its own key below, holding that image's bytes.
                                object.put("extra_images_urls", new JSONArray(entries.get(n).getExtraImageUrl()));

                                byte[] mainImageBytes = new byte[0];
                                // The image is read whole into an array sized by the file's
                                // length. File.length is 0 for a missing file, which gives an
                                // empty array, and a read that fails partway leaves the rest of
                                // the array as zeros.
                                if (entries.get(n).getMainImageUrl() != null) {
                                    File file = new File(entries.get(n).getMainImageUrl());

                                    //init array with file length
                                    mainImageBytes = new byte[(int) file.length()];

                                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
                                        bufferedInputStream.read(mainImageBytes, 0, mainImageBytes.length); //read file
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }


                                // An entry with no main image gets an empty string here, matching
                                // its empty main_image_url. RestoreData decodes that to an empty
                                // array and writes no file.
                                object.put("main_image_data", entries.get(n).getMainImageUrl() == null ? "" :
                                        Base64.encodeToString(mainImageBytes, Base64.DEFAULT));


                                for (String extraImage :
                                        entries.get(n).getExtraImageUrl()) {
                                    File file = new File(extraImage);

                                    //init array with file length
                                    byte[] imageBytes = new byte[(int) file.length()];

                                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
                                        bufferedInputStream.read(imageBytes, 0, imageBytes.length); //read file
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The key is the image's own path string, which RestoreData
                                    // looks up again from the extra_images_urls list.
                                    object.put(extraImage, Base64.encodeToString(imageBytes, Base64.DEFAULT));
                                }


                                // Each object is written to a temp JSON file in the app's files
                                // directory and then copied into the Drive stream 4096 bytes at a
                                // time. The finally block closes the reader and deletes the temp
                                // file whatever happens.
                                File tmpFile = null;
                                FileInputStream fi = null;
                                try {



                                    File filesDir = BackupActivity.this.getFilesDir();
                                    tmpFile = new File(filesDir.getAbsolutePath()+"/" + "TempJson" + ".json");
                                    if (!tmpFile.exists())
                                        tmpFile.createNewFile();

                                    // FileWriter uses the platform default charset, and the copy
                                    // below forwards those bytes unchanged.
                                    BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));
                                    writer.write(object.toString());
                                    writer.flush();
                                    writer.close();

                                    fi = new FileInputStream(tmpFile);
                                    byte[] buf = new byte[4096];
                                    int bytesRead;

                                    while ((bytesRead = fi.read(buf)) != -1)
                                        outputStream.write(buf, 0, bytesRead);


                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    errorBackup = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    errorBackup = true;
                                }finally {
                                    try {
                                        if(fi!=null){
                                            fi.close();
                                        }

                                        if(tmpFile!=null) {
                                            if (tmpFile.exists())
                                                tmpFile.delete();
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                errorBackup = true;

                            }
                        }
                        // Clearing the list after each window keeps memory bounded to one window
                        // of rows.
                        entries.clear();
                    }
                    entries = null;
                }
                try {

                    // "LockedStuff" lists the names held in the forUnlock set of the "LOCK"
                    // preferences. "Lottery" is always written true and serves as the marker
                    // RestoreData checks.
                    JSONObject settingsObject = new JSONObject();
                    SharedPreferences sharedPreferences = BackupActivity.this.getSharedPreferences("LOCK", Context.MODE_PRIVATE);
                    Set<String> lockedItems = new HashSet<String>(sharedPreferences.getStringSet(BackupActivity.this.getString(R.string.forUnlock), new HashSet<String>()));
                    JSONArray array = new JSONArray();
                    for (String item : lockedItems) {
                        array.put(item);
                    }
                    settingsObject.put("Lottery", true);
                    settingsObject.put("LockedStuff", array);
                    // The counts are written alongside the locked item names. This lets a
                    // restore unlock every index below each count that is not listed.
                    settingsObject.put("n_bg", Constants.getInstance().backgrounds.size());
                    settingsObject.put("n_cbg", Constants.getInstance().cards.size());
                    settingsObject.put("n_emo", Constants.getInstance().emotions.size());

                    // Written after all entries, so on restore it is the last object in the
                    // stream.
                    outputStream.write(settingsObject.toString().getBytes());
                }catch (Exception | OutOfMemoryError ec){
                    errorBackup = true;
                }


                // The contents stream is closed before createFile commits those contents to Drive.
                outputStream.close();
                File file = new File("./TempJson.json");
                if(file.exists())
                    file.delete();


            }catch (OutOfMemoryError e){
                e.printStackTrace();
                errorBackup=true;
                return null;

            }
            catch (Exception e){
                Log.e("DRIVE",e.toString());
                errorBackup=true;
                return null;

            }
            // An entry or the settings that could not be written leave the backup incomplete, so
            // it is not uploaded and the previous backup is kept.
            if(errorBackup)
                return null;

            // The title is the localized app name plus "_backup". createFile adds a new file to
            // the root folder rather than overwriting one, and older files are removed only
            // afterwards.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(getString(R.string.app_name)+"_backup")
                    .build();

            mDriveResourceClient
                    .createFile(appFolder, changeSet, driveContents)
                    .addOnSuccessListener(BackupActivity.this,
                            new OnSuccessListener<DriveFile>() {
                                @Override
                                public void onSuccess(DriveFile driveFile) {
                                    // Pruning starts only after a successful upload, so a failed
                                    // upload never removes the previous backup.
                                    deleteOldBackups();
                                    Toast.makeText(BackupActivity.this,R.string.backupCompletedText,Toast.LENGTH_LONG).show();

                                }
                            })
                    .addOnFailureListener(BackupActivity.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("DRIVE", "Unable to create file", e);
                            Toast.makeText(BackupActivity.this,R.string.backupFailedText,Toast.LENGTH_LONG).show();
                            mProgress.hide();
                        }
                    });


            return null;
        }



        /**
         * Runs as soon as doInBackground returns, before the upload callbacks fire. It reports
         * only errors recorded while writing locally.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(errorBackup)
                Toast.makeText(BackupActivity.this,R.string.backupFailedText,Toast.LENGTH_LONG).show();
            mProgress.hide();
        }
    }

    /**
     * Replaces the whole diary table with the restored entries: every row is deleted, then the
     * list is inserted in one call. RestoreData starts it only when errorRestore is false, so a
     * restore that failed leaves the table as it was.
     */
    private class InsertData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            DiaryApplication.db.diaryEntryDao().deleteAll();
            DiaryApplication.db.diaryEntryDao().insertAll(entries.toArray(new DiaryEntry[entries.size()]));
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The list is emptied once inserted. The dialog is hidden here because
            // RestoreData.onPostExecute leaves it showing on success.
            entries.clear();

            mProgress.hide();

        }


    }


    /**
     * Parses the opened backup stream, rebuilding entries, image files and lock settings, then
     * hands the entries to InsertData.
     */
    private class RestoreData extends AsyncTask<String, Void, Void> {
        /**
         * Compares canonical paths with a trailing separator, so "/x/app" accepts "/x/app/a.jpg"
         * but rejects "/x/app2/a.jpg". Canonical form resolves ".." segments and links before the
         * check.
         */
        private boolean isInsideDir(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        @Override
        protected Void doInBackground(String... strings) {
            byte [] buffer = new byte[8192];

            File filesDir = BackupActivity.this.getFilesDir();
            // Restored images are written only beneath the files directory plus the package name.
            // If mkdirs fails, the failure is only logged.
            File mainDir = new File(filesDir.getAbsolutePath()+ File.separator + BackupActivity.this.getPackageName());
            if (!mainDir.exists()) {
                if (!mainDir.mkdirs()) {
                    Log.v("TEST","No directory");
                }
            }

            try {
                InputStream contentsInputStream = driveContents.getInputStream();
                List<String> imageUrls = new ArrayList<>();
                entries = new ArrayList<DiaryEntry>();

                // Collects the characters of one JSON object, from '{' to '}'
                boolean openMark = true;
                StringBuilder builder = new StringBuilder();
                try {

                    int read_data = 0;
                    // Reads in 8 KB chunks. An object may span two chunks, because builder and
                    // openMark carry over from one read to the next.
                    while ((read_data = contentsInputStream.read(buffer)) != -1) {



                        // Each byte is cast to a char, and characters are collected from '{'
                        // through the next '}', which is then parsed as one object. There is no
                        // nesting count, so the first '}' closes the object; the objects GetData
                        // writes are flat, with only arrays inside.
                        for(int n = 0;n<read_data;n++){
                            if((char) buffer[n] =='{')
                                openMark = false;
                            if(!openMark)
                                builder.append((char) buffer[n]);
                            if((char)buffer[n] == '}'){
                                openMark = true;
                                JSONObject jsonObject = new JSONObject(builder.toString());
                                // Entry objects lack the "Lottery" key; the settings object is the
                                // one object that has it.
                                if(!jsonObject.has("Lottery")) {
                                    DiaryEntry diaryEntry = new DiaryEntry();
                                    diaryEntry.setUid(jsonObject.getInt("uid"));
                                    String main_image_url = jsonObject.getString("main_image_url");

                                    // An empty URL becomes null, the reverse of what GetData does
                                    // when it writes entries with no main image.
                                    if (main_image_url.equalsIgnoreCase(""))
                                        diaryEntry.setMainImageUrl(null);
                                    else
                                        diaryEntry.setMainImageUrl(main_image_url);

                                    diaryEntry.setBackground(jsonObject.getInt("background"));
                                    diaryEntry.setCardBackground(jsonObject.getInt("card_background"));
                                    diaryEntry.setEmotion(jsonObject.getInt("emotion"));
                                    diaryEntry.setFont(jsonObject.getInt("font"));
                                    // The size is stored as a JSON number and narrowed back to
                                    // float here.
                                    diaryEntry.setSize((float) jsonObject.getDouble("size"));
                                    diaryEntry.setColor(jsonObject.getInt("color"));
                                    String description = jsonObject.getString("description");
                                    diaryEntry.setDescription(new String(Base64.decode(description, Base64.DEFAULT)));
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss",Locale.ENGLISH);
                                    // Uses the same pattern and English locale as GetData, so the
                                    // written date parses back to the same time.
                                    diaryEntry.setDate(dateFormat.parse(jsonObject.getString("date")));

                                    imageUrls = new ArrayList<>();
                                    JSONArray iUrls = jsonObject.getJSONArray("extra_images_urls");
                                    if(iUrls!=null) {
                                        for (int k = 0; k < iUrls.length(); k++) {
                                            imageUrls.add(iUrls.getString(k));
                                        }
                                    }
                                    diaryEntry.setExtraImageUrl(imageUrls);


                                    // For an entry with no main image this decodes the empty
                                    // string to an empty array, and nothing is written because the
                                    // URL is null.
                                    String main_image_data = jsonObject.getString("main_image_data");
                                    byte[] imageBytes = Base64.decode(main_image_data, Base64.DEFAULT);
                                    if (diaryEntry.getMainImageUrl() != null) {
                                        File image = new File(diaryEntry.getMainImageUrl());
                                        // An image is written only when its path resolves inside
                                        // mainDir and no file exists there yet. Existing files are
                                        // kept, and paths that fail the check are skipped while
                                        // the entry still keeps its URL.
                                        if (isInsideDir(mainDir, image) && !image.exists()) {
                                            if (image.createNewFile()) {
                                                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(image))) {
                                                    outputStream.write(imageBytes);
                                                    outputStream.flush();
                                                }
                                            }

                                        }
                                    }


                                    for (int k = 0; k < imageUrls.size(); k++) {


                                        // Each extra image's bytes are looked up under a key equal
                                        // to its path, as GetData stored them.
                                        imageBytes = Base64.decode(jsonObject.getString(imageUrls.get(k)), Base64.DEFAULT);
                                        File image = new File(imageUrls.get(k));
                                        if (isInsideDir(mainDir, image) && !image.exists()) {


                                            if (image.createNewFile()) {
                                                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(image))) {
                                                    outputStream.write(imageBytes);
                                                    outputStream.flush();
                                                }
                                            }

                                        }
                                    }

                                    entries.add(diaryEntry);
                                    // The builder is emptied so the next '{' starts a fresh
                                    // object.
                                    builder.delete(0,builder.length());
                                    builder = new StringBuilder();
                                }else {
                                    // A settings object that cannot be applied sets errorBackup
                                    // but not errorRestore, so the entries already parsed are
                                    // still inserted.
                                    try {
                                        int backgroundCount = jsonObject.getInt("n_bg");
                                        int cardCount = jsonObject.getInt("n_cbg");
                                        int emotionCount = jsonObject.getInt("n_emo");

                                        JSONArray array = jsonObject.getJSONArray("LockedStuff");
                                        // The counts come from the backup itself; see
                                        // unlockSaveStuff for how indices below them are reset.
                                        unlockSaveStuff(array, backgroundCount, cardCount, emotionCount);
                                    }catch (Exception | OutOfMemoryError e){
                                        errorBackup = true;
                                    }
                                }

                            }
                        }





                    }

                } catch (IOException e) {
                    // Any I/O, JSON, date or runtime failure sets errorRestore, which keeps
                    // InsertData from running, so a partly read backup does not replace the table.
                    e.printStackTrace();
                    errorRestore = true;
                }catch (JSONException e) {
                    e.printStackTrace();
                    errorRestore = true;
                }catch (ParseException e) {
                    e.printStackTrace();
                    errorRestore = true;
                }catch (RuntimeException | OutOfMemoryError e){
                    // A runtime failure such as bad Base64 also stops the restore, so a partly
                    // read backup never replaces the diary.
                    e.printStackTrace();
                    errorRestore = true;
                }finally {

                    // Closes the stream, starts InsertData only after a clean parse, and discards
                    // the opened contents, since they were opened read-only and nothing is
                    // committed back.
                    try {
                        if(contentsInputStream!=null)
                            contentsInputStream.close();
                        if(!errorRestore) {
                            new InsertData().execute("");
                        }
                        mDriveResourceClient.discardContents(driveContents);
                    } catch (IOException e) {

                    }

                }


            }catch (Exception e){
                errorRestore = true;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                // Runs on the main thread before parsing begins. This is where the restore's
                // progress dialog first appears.
                mProgress.setMessage(getString(R.string.backupRestoreText));
                mProgress.show();
            }catch (Exception e){

            }

        }

        /**
         * On success, it shows a toast and sets MainActivity.CHANGED_ENTRY, leaving the dialog for
         * InsertData to hide. On failure, it dismisses the dialog, shows the failure toast and
         * resets errorRestore for the next attempt.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!errorRestore) {

                Toast.makeText(BackupActivity.this, R.string.restoreCompletedSuccess, Toast.LENGTH_SHORT).show();
                MainActivity.CHANGED_ENTRY = true;

            } else {

                try {
                    mProgress.dismiss();
                }catch (Exception e){

                }
                Toast.makeText(BackupActivity.this, R.string.restoreFailedText, Toast.LENGTH_SHORT).show();
                errorRestore = false;
            }


            super.onPostExecute(aVoid);


        }

    }


}
