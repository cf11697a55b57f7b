/*
 * Hosts the photo-picking screen: it places a GalleryFragment in the fragment holder, draws the
 * chosen background image and a banner ad, and lets the user take a new photo with the camera app.
 * The camera path runs openCamera, then createImageFile, then startActivityForResult;
 * onActivityResult then passes the saved file's path to CropActivity, or deletes the empty file if
 * no photo came back. mCurrentPhotoPath is the state these steps share, so it is written in
 * onSaveInstanceState and read back in onCreate to survive recreation while the camera app is
 * open. The screen registers itself with Constants and leaves through Constants.removeActivity,
 * either straight from back or after an interstitial ad closes.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Fragments.GalleryFragment;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registered as the ad manager's listener in onCreate and again in onResume, so banner and
 * interstitial events arrive here.
 */
public class PhotoPickerActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener{

    /**
     * Holds the banner ad as its first child, which later steps cast to AdView to destroy it.
     */
    RelativeLayout BannerHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file must survive a recreation while the camera app is open.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        // If inflating fails, out-of-memory included, an error toast is shown and removeActivity
        // is called, but onCreate still runs the steps below.
        try {
            setContentView(R.layout.activity_photo_picker);
        }catch (Exception | OutOfMemoryError e){
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            Constants.getInstance().removeActivity();
        }
        BannerHolder = findViewById(R.id.BannerHolder);
        // The shown code reads the manager back only through getInstance, and every use checks
        // that result for null.
        new WebelinxAdManager(this,false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        ImageView imageView = findViewById(R.id.background);
        // The drawable name is built from the background setting, so a setting value v looks up
        // drawable "bg_v"; getIdentifier gives 0 when no such drawable exists.
        int backgroundImage = getResources().getIdentifier("bg_"+Constants.getInstance().appBackground, "drawable", getPackageName());
        if (imageView != null) {
            try {
                // A failed load, out-of-memory included, is only logged and the background stays
                // empty.
                GlideApp.with(this).load(backgroundImage).into(imageView);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        Constants.getInstance().addActivity(this);
        if (findViewById(R.id.fragmentHolder) != null){
            // Added only on a first start, because after recreation the fragment manager restores
            // the existing GalleryFragment and adding again would stack a second one.
            if (savedInstanceState == null){
                GalleryFragment galleryFragment = new GalleryFragment();

                getSupportFragmentManager().beginTransaction().add(R.id.fragmentHolder,galleryFragment).commit();
            }
        }

        initializeViews();

        // Analytics run only when the hasFlurry string resource equals "yes" in any letter case;
        // onStart and onStop use the same check.
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_photoPicker");
        }

        initBannerAM();

    }

    /**
     * Initialize banner
     */
    private void initBannerAM(){
        if (BannerHolder != null){
            if (WebelinxAdManager.getInstance() != null) {
                // When the manager exists the banner is added here; the else branch runs only when
                // it is null, finds the holder again and checks the manager a second time.
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
            else {
                BannerHolder = findViewById(R.id.BannerHolder);
                BannerHolder.removeAllViews();
                if (WebelinxAdManager.getInstance() != null) {
                    BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the language stored under "Language" in the "Locale"
        // preferences, defaulting to "en", so this screen's strings resolve in that language.
        super.attachBaseContext(LocaleHelper.wrap(newBase,
                newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE).getString("Language", "en")));
    }

    void initializeViews(){

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openCamera();
            }
        });
    }

    /**
     * Content URI made by FileProvider for the file the camera writes into.
     */
    Uri photoUri;
    /**
     * Absolute path of that file; read back in onActivityResult and kept across recreation.
     */
    String mCurrentPhotoPath;
    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    public final int CAPTURE_IMAGE = 2901;

    /**
     * Provides method for opening camera to take photo
     */
    void openCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no installed app can handle the capture intent.
        if (intent.resolveActivity(getPackageManager()) != null){
            File pictureFile = null;
            try {
                // If the file cannot be created a toast is shown, pictureFile stays null and the
                // camera is not started.
                pictureFile = createImageFile();
                mCurrentPhotoPath = pictureFile.getAbsolutePath();
            } catch (IOException ex) {
                Toast.makeText(PhotoPickerActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            }
            if (pictureFile != null) {
                try {
                    // The authority comes from the app_id_string resource; any failure here or in
                    // starting the camera is caught below and shown as a toast.
                    photoUri = FileProvider.getUriForFile(PhotoPickerActivity.this, getString(R.string.app_id_string), pictureFile);
                    // Above API 22 the camera gets the FileProvider content URI; on API 22 and
                    // lower it gets a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    }
                    else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                    }
                    startActivityForResult(intent, CAPTURE_IMAGE);
                } catch (Exception e) {
                    Toast.makeText(PhotoPickerActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Creates a temporary file in the public pictures folder for the taken photo
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // createTempFile adds a unique part after this prefix and then ".jpg", so two photos taken
        // in the same second still get different names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The public Pictures folder on shared storage; createTempFile throws IOException when it
        // cannot create the file there.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so onCreate can restore the camera's file path after the activity is recreated.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result Intent is not read, because the camera writes into the file given as
        // EXTRA_OUTPUT; mCurrentPhotoPath already points at it.
        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK){

            // CropActivity receives the photo's file path under the key "url".
            Intent intent = new Intent(PhotoPickerActivity.this, CropActivity.class);
            intent.putExtra("url", mCurrentPhotoPath);
            startActivity(intent);
        } else if (requestCode == CAPTURE_IMAGE && mCurrentPhotoPath != null) {
            // No photo was taken, so the empty file made for it is removed.
            new File(mCurrentPhotoPath).delete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // inApp is false while this screen is in the background and set back to true in onResume.
        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        WebelinxAdManager.inApp = true;
        // The holder is looked up again and given a fresh banner only when it is null at this
        // point.
        if (BannerHolder == null){
            BannerHolder = findViewById(R.id.BannerHolder);
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    public void onBackPressed() {

        // If the manager shows an interstitial the screen stays until onInterstitialClose removes
        // it; otherwise it is removed at once.
        if (WebelinxAdManager.getInstance() != null && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {

        }
        else {
            Constants.getInstance().removeActivity();
        }
    }


    @Override
    public void onInterstitialShow(String placementID) {

    }

    @Override
    public void onInterstitialClose(String placementID) {

        // Closing an interstitial finishes the back action that showed it.
        Constants.getInstance().removeActivity();
    }

    @Override
    public void onInterstitialLoaded(String placementID) {

    }

    @Override
    public void onBannerClicked() {
        // A clicked banner is destroyed and replaced with a fresh one from the manager.
        if (BannerHolder.getChildCount() > 0) {
            ((AdView)BannerHolder.getChildAt(0)).destroy();
            BannerHolder.removeAllViews();
            if (WebelinxAdManager.getInstance() != null) {
                BannerHolder.addView(WebelinxAdManager.getInstance().getBanner(this));
            }
        }
    }

    @Override
    public void onBannerLoaded() {
        if (BannerHolder != null){
            // Shown on load and hidden with GONE on failure, so a failed banner takes no space.
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBannerFailedToLoad() {
        if (BannerHolder != null){
            BannerHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRewardedVideoEnds(String placementID, boolean rewarded) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // An IllegalStateException from starting the analytics session is ignored; onStop does the
        // same when ending it.
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        }catch (IllegalStateException e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        }catch (IllegalStateException e){

        }
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache and destroys the banner ad before the activity itself is torn
        // down.
        GlideApp.get(this).clearMemory();
        if (BannerHolder != null) {
            if (BannerHolder.getChildCount() > 0) {
                ((AdView) BannerHolder.getChildAt(0)).destroy();
            }
        }
        super.onDestroy();
    }
}
