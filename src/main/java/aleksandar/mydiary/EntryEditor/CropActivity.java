/*
 * Lets the user crop and rotate an image file whose path arrives in the "url" intent extra, then
 * saves the crop as a PNG in the app's private files and sends its path on. The CropImageView
 * loads the file asynchronously. The done button asks it for the crop, and its completion listener
 * scales the result to 720x720 and hands it to setStoredImage through the croppedImage field.
 * Where the path goes depends on the shared Constants.IMAGE_MODE: either a new editor activity is
 * started with it, or it is stored in the "IMAGE" preferences. Back navigation may show an
 * interstitial ad first, in which case the screen is removed only when the ad closes.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class CropActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {

    ImageView cropRotateLeftBtn;

    ImageView cropRotateRightBtn;
    ImageView cropDoneBtn;
    CropImageView cropImageView;
    /**
     * Holds the last crop result, already scaled to 720x720. The crop-complete listener must
     * assign it before calling setStoredImage, which does nothing while it is null.
     */
    Bitmap croppedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout inflation is guarded because it can throw OutOfMemoryError. On failure the user
        // is told and the activity is handed to Constants.removeActivity.
        try {
            setContentView(R.layout.activity_crop);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            Constants.getInstance().removeActivity();

        }

        // The listener is set only if getInstance returns a manager after this construction, so
        // callbacks such as onInterstitialClose reach this activity.
        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null)
            WebelinxAdManager.getInstance().setAdManagerListener(this);

        //Custom Background Image
        ImageView background = findViewById(R.id.background);
        // The background drawable is found by name from the shared appBackground value, so a value
        // of 3 looks up "bg_3". getIdentifier returns 0 when no drawable has that name.
        int resourceId = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable", getPackageName());
        if (background != null) {
            try {

                GlideApp
                        .with(this)
                        .load(resourceId)
                        .into(background);
            } catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        // Registers this activity with Constants, whose removeActivity and clearActivities calls
        // are used below to leave the screen.
        Constants.getInstance().addActivity(this);

        String imagePath = getIntent().getStringExtra("url");

        cropImageView = findViewById(R.id.crop_image_view);

        // A missing "url" extra leaves imagePath null, and new File(null) throws
        // NullPointerException. The user is then told, and the activity finishes before any
        // listener is wired up.
        try {
            File imgFile = new File(imagePath);
            Uri imageUri = Uri.fromFile(imgFile);
            cropImageView.setImageUriAsync(imageUri);
        } catch (NullPointerException e) {
            Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                try {
                    // The crop is scaled to a fixed 720x720 without filtering, whatever its shape,
                    // so a 1000x500 crop has its width shrunk and its height stretched. Any
                    // failure here, including OutOfMemoryError, only shows a toast and the screen
                    // stays open.
                    croppedImage = Bitmap.createScaledBitmap(result.getBitmap(), 720, 720, false);
                    setStoredImage();
                } catch (Exception | OutOfMemoryError e) {
                    Toast.makeText(CropActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                }
            }
        });

        cropRotateLeftBtn = findViewById(R.id.rotateLeftButton);
        cropRotateLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative degrees rotate the image counter-clockwise; the right button below uses
                // +90.
                cropImageView.rotateImage(-90);
            }
        });

        cropRotateRightBtn = findViewById(R.id.rotateRightButton);
        cropRotateRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.rotateImage(90);
            }
        });

        cropDoneBtn = findViewById(R.id.nextButton);
        cropDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is not returned here; it arrives later in the
                // OnCropImageCompleteListener set above.
                cropImageView.getCroppedImageAsync();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so this button gets the same ad-then-leave handling
                // as the system back key.
                CropActivity.this.onBackPressed();
            }
        });

        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
            FlurryAgent.logEvent("App_cropActivity");
    }

    /**
     * Builds an 18-character string from the 36 uppercase letters and digits. nextFloat lies in
     * [0,1), so the index runs from 0 to 35 and never reaches the length; for example, 0.5 gives
     * index 18, which is 'S'.
     */
    protected String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 18) { // length of the random string.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language stored under "Language" in the "Locale"
        // preferences, defaulting to "en". This happens before any resource is read, so getString
        // returns text in that language.
        super.attachBaseContext(LocaleHelper.wrap(newBase,
                newBase.getSharedPreferences("Locale", MODE_PRIVATE)
                        .getString("Language", "en")));
    }

    /**
     * Writes croppedImage as a PNG under filesDir/<package name>/ and passes its path on.
     */
    private void setStoredImage() {
        if (croppedImage != null) {
            File filesDirectory = getFilesDir();
            // If mkdirs fails, it is logged, and the FileOutputStream below then throws into the
            // catch, which tells the user.
            File myDir = new File(filesDirectory.getAbsolutePath() + File.separator + getPackageName());
            if (!myDir.exists()) {
                boolean created = myDir.mkdirs();
                if (!created) {
                    Log.v("TEST", "No directory");
                }
            }

            SharedPreferences sharedPreferences = getSharedPreferences("CROP", MODE_PRIVATE);
            // File names join the random string with a counter kept in the "CROP" preferences; a
            // suffix of 4 gives "<salt>4.png". The counter is advanced before the write, so a
            // failed write still uses up its number.
            int suffix = sharedPreferences.getInt("suffix", 0);

            String imgName = getSaltString() + String.valueOf(suffix) + ".png";

            File imageFile = new File(myDir, imgName);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("suffix", suffix + 1);
            editor.apply();

            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                // PNG is lossless, so the quality value 100 is ignored by compress.
                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                Log.v("TEST", "location saved in editor!");

                // When IMAGE_MODE matches the new_main string, the path is passed to a new editor
                // activity as its "url" extra, and this activity stays in place.
                if (Constants.IMAGE_MODE.equalsIgnoreCase(getString(R.string.new_main))) {
                    Intent i = new Intent(this, EntryEditorActivity.class);
                    i.putExtra("url", imageFile.getPath());
                    startActivity(i);
                } else {
                    // Otherwise the path is stored in the "IMAGE" preferences. The key is the
                    // new_add string when that mode is set, and the edit_main string for any other
                    // mode. apply writes the change in the background.
                    SharedPreferences prefs = getSharedPreferences("IMAGE", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    if (Constants.IMAGE_MODE.equalsIgnoreCase(getString(R.string.new_add)))
                        prefEditor.putString(getString(R.string.new_add), imageFile.getPath());
                    else
                        prefEditor.putString(getString(R.string.edit_main), imageFile.getPath());
                    prefEditor.apply();

                    // Then clears the activities tracked by Constants, which include this one,
                    // registered in onCreate.
                    Constants.getInstance().clearActivities();
                }
            } catch (Exception e) {
                Log.e("CROP_TEST", e.toString());
                // A partly written image is not kept, and the user is told.
                imageFile.delete();
                Toast.makeText(this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If there is no ad manager, or showAd returns false, the activity is removed at once.
        // Otherwise removal waits for onInterstitialClose.
        if (WebelinxAdManager.getInstance() == null || !WebelinxAdManager.getInstance().showAd(getString(R.string.Ad)))
            Constants.getInstance().removeActivity();
    }

    @Override
    public void onInterstitialShow(String adSource) {

    }

    @Override
    public void onInterstitialClose(String adSource) {
        // Completes the exit that onBackPressed deferred while the interstitial was showing.
        Constants.getInstance().removeActivity();
    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onRewardedVideoEnds(String adSource, boolean reward) {

    }

    @Override
    public void onBannerFailedToLoad() {

    }

    @Override
    public void onInterstitialLoaded(String adSource) {

    }

    @Override
    public void onNativeLoaded(UnifiedNativeAd ad) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The analytics session runs only when the hasFlurry string equals "yes", ignoring
            // case. An IllegalStateException from the library is swallowed so the lifecycle call
            // still completes.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onStartSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes"))
                FlurryAgent.onEndSession(this);
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared static inApp flag while this screen is paused; onResume sets it again.
        WebelinxAdManager.inApp = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebelinxAdManager.inApp = true;
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared before the activity is torn down.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }
}
