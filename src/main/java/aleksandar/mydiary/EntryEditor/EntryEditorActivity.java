/*
 * Edits one diary entry: a new one, or an existing one loaded by the "id" extra. The entry holds a
 * date, text, text style, background, card, emotion, an optional main image and a list of extra
 * images. onCreate binds the views and, when editing, starts GetData, whose result fills the
 * screen through showSavedData; tryToSave copies the editor state into entry and runs InsertData
 * or UpdateData, and DeleteData removes the entry. Child pickers answer through onActivityResult,
 * while the photo picker hands back a path through the "IMAGE" shared preferences, read in
 * onResume. When an interstitial is shown after save, delete or discard, finishing waits for
 * onInterstitialClose, which reads flags set before the ad.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Adapters.ExtraImagesAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Customization.BackgroundsActivity;
import aleksandar.mydiary.Customization.CardsActivity;
import aleksandar.mydiary.Customization.EmotionsActivity;
import aleksandar.mydiary.Customization.PredefinedTextActivity;
import aleksandar.mydiary.Customization.TextStyleActivity;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.FontTextView;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own date picker listener and as the ad manager listener; the ad listener is
 * registered again in every onResume.
 */
public class EntryEditorActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        WebelinxAdManager.AdManagerListener {

    /**
     * Read from the "MODE" extra with default 0; 0 means the "url" extra names a main image to
     * preview, and any other value hides the image holder.
     */
    public int MODE;

    /**
     * Used both for the storage permission request and for opening the app settings screen after a
     * permanent denial.
     */
    final public int REQUEST_EXTERNAL_STORAGE_CODE = 2992;

    /**
     * Request codes for startActivityForResult, kept distinct so onActivityResult can tell which
     * child answered; for BACKGROUND, CARDBG, EMOTION and PREFTEXT the child reports the chosen
     * index as the result code itself.
     */
    final public int BACKGROUND = 2225;
    final public int PREFTEXT = 7733;
    final public int TEXTSTYLE = 8398;
    final public int CARDBG = 2273;
    final public int EMOTION = 3668;
    final public int SHARE = 7472;

    /**
     * Filled from R.array.predefinedSentences in onCreate and indexed by the result code returned
     * under PREFTEXT.
     */
    String[] predefinedText;

    /**
     * Captured once in onCreate; its time of day is reused for the starting date and for every
     * date picked later.
     */
    Calendar calendar;
    SimpleDateFormat simpleDateFormat;
    DatePickerDialog datePickerDialog;

    /**
     * Last date picked or loaded, with month 0-based as DatePickerDialog expects; year -1 means
     * none yet, so the dialog opens on today.
     */
    int year = -1, month = -1, day = -1;
    /**
     * Date saved with the entry; set to now in initListeners, then replaced by onDateSet or by the
     * stored date in showSavedData.
     */
    Date chosenDate = null;
    /**
     * True when an existing entry is edited; it picks update against insert and decides which
     * image list is the working one.
     */
    boolean updateMode = false;
    boolean deleteEverything = false;

    TextView dateText;

    ImageView imageView;

    CardView predefinedTextCard, backgroundsCard, cardsCard, emotionCard, fontCard;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ExtraImagesAdapter mAdapter;
    /**
     * Extra image paths: the working list for a new entry, and the stored list once showSavedData
     * has run.
     */
    ArrayList<String> extraImages;
    /**
     * Working copy of the stored extra images while editing; this list is what an update saves.
     */
    ArrayList<String> updateImages;
    /**
     * Paths whose files must go: deleted at once for a new entry, and on save or deletion when
     * editing.
     */
    ArrayList<String> forDeletionImages;
    /**
     * Signature given to every image load in this activity; a fresh key object means earlier cache
     * entries under other keys are not reused, so a file rewritten at the same path is decoded
     * again.
     */
    ObjectKey glideSignature;

    /**
     * Path of the main image file; null when the entry has none.
     */
    String url = null;

    ConstraintLayout deleteButton;

    DiaryEntry entry;

    EditText desc;

    /**
     * Id from the "id" extra; -1 means a new entry.
     */
    int uid;

    boolean firstRun = true;

    /**
     * Set just before the photo picker opens; onResume reads the picked path only while the flag
     * is set, then clears it.
     */
    boolean waitForExtraImage = false;
    boolean waitForMainImage = false;

    /**
     * Indices chosen in the child pickers; they are saved in the entry, and background and emotion
     * name drawables such as bg_3 or emotion_3.
     */
    int currentBackground = 0;
    int currentCard = 0;
    int currentEmotion = 0;

    /**
     * Font index selects the asset font/font<index>.ttf; the size and color initializers are
     * replaced from resources in onCreate.
     */
    int currentFont = 1;
    float currentSize = 18;
    int currentColor = 0xff000000;

    /**
     * Built once in showSavedData and shown again on each press of the delete button.
     */
    AlertDialog alertDialogDelete;
    /**
     * Remember what asked for storage permission so onRequestPermissionsResult can resume it: the
     * add button when true, otherwise openImageView with urlRequest and mainRequest.
     */
    boolean addImageRequest = false;
    String urlRequest;
    boolean mainRequest;
    /**
     * Tells onInterstitialClose that the ad followed a confirmed discard rather than a save.
     */
    boolean discardChanges = false;
    /**
     * Path of the temporary copy made for sharing, deleted when the share chooser returns under
     * SHARE.
     */
    String shareUrl;
    /**
     * Tells onInterstitialClose that the ad followed a deletion, so it runs the deletion cleanup.
     */
    boolean deleteEverythingForAd = false;
    /**
     * Set when a permission grant restarts the add-image flow, so the following onResume skips
     * reading the picker result once.
     */
    boolean requestWasAccepted = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied before any resource is read, so every string and layout of this
        // activity comes in the saved language, or "en" when none is stored.
        SharedPreferences preferences = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        String lang = preferences.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the layout cannot be inflated, the user gets a toast and the activity finishes.
            setContentView(R.layout.activity_entry_editor);
        } catch (Exception | OutOfMemoryError ex) {
            Toast.makeText(EntryEditorActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
        }

        ImageView backgroundImage = findViewById(R.id.background);
        // Starts on the app-wide background; drawables are found by name, so index 4 loads bg_4.
        int backgroundResId = getResources().getIdentifier("bg_" + Constants.getInstance().appBackground, "drawable",
                this.getPackageName());
        if (backgroundImage != null) {
            try {
                GlideApp.with(this).load(backgroundResId).into(backgroundImage);
            } catch (Exception | OutOfMemoryError ex) {
                Log.v("TAG", "OOM happened");
            }
        }
        currentBackground = Constants.getInstance().appBackground;
        // Resource defaults for a new entry; showSavedData overwrites them with the stored style
        // when editing.
        currentColor = getResources().getColor(R.color.colorPrimaryDark);
        currentSize = getResources().getInteger(R.integer.defaultTextSize);

        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        try {
            // initListeners must run before the steps below: it binds imageView and desc, which
            // they and setFontSizeAndColor use, and sets chosenDate from calendar, created just
            // above.
            initListeners();
            url = getIntent().getStringExtra("url");
            MODE = getIntent().getIntExtra("MODE", 0);
            initRecyclerView();
            glideSignature = new ObjectKey(new Object());
            // Mode 0 previews the main image handed in by the caller; other modes start without a
            // main image.
            if (MODE == 0) {
                if (imageView != null) {
                    try {
                        GlideApp.with(this)
                                .load(url)
                                .thumbnail(0.2f)
                                .signature(glideSignature)
                                .into(imageView);
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.v("TAG", "OOM happened");
                    }
                }
            } else {
                (findViewById(R.id.imageHolder)).setVisibility(View.GONE);
            }

            // updateMode is still false here, as it is set only further down, so the default
            // emotion image always loads first; for an existing entry showSavedData replaces it
            // later.
            if (!updateMode) {
                ImageView emotionImage = findViewById(R.id.emotionImage);
                int emotion = getResources().getIdentifier("emotion_" + currentEmotion, "drawable",
                        this.getPackageName());
                if (emotionImage != null) {
                    try {
                        GlideApp.with(this).load(emotion).into(emotionImage);
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.v("TAG", "OOM happened");
                    }
                }
            }

            predefinedText = getResources().getStringArray(R.array.predefinedSentences);

            uid = getIntent().getIntExtra("id", -1);

            // A valid id switches to edit mode; GetData loads the entry off the main thread, so
            // the screen first shows new-entry defaults until showSavedData runs.
            if (uid != -1) {
                updateMode = true;
                new GetData().execute(uid);
            }

            ImageView homeButton = findViewById(R.id.homeButton);
            FontTextView homeText = findViewById(R.id.homeText);
            try {
                // Editing returns to the caller, so the button reads back; a new entry shows home
                // instead.
                if (updateMode == true) {
                    homeText.setText(getString(R.string.backText));
                    GlideApp.with(this).load(R.drawable.btn_back).into(homeButton);
                } else {
                    homeText.setText(getString(R.string.homeText));
                    GlideApp.with(this).load(R.drawable.btn_home).into(homeButton);
                }
            } catch (Exception | OutOfMemoryError ex) {

            }

            setFontSizeAndColor();
        } catch (Exception ex) {
            Toast.makeText(EntryEditorActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Applies the current color, font and size to the text field; a missing font asset makes
     * createFromAsset throw, which leaves the previous typeface in place.
     */
    void setFontSizeAndColor() {
        desc.setTextColor(currentColor);
        String currentFontName = "font" + currentFont + ".ttf";
        try {
            Typeface currentFontType = Typeface.createFromAsset(this.getAssets(), "font/" + currentFontName);
            desc.setTypeface(currentFontType);
        } catch (RuntimeException ex) {

        }
        desc.setTextSize(currentSize);
    }

    /**
     * Creates the three image lists and hands extraImages itself to the adapter; whenever another
     * list becomes the shown one, changeData must receive it before notifyDataSetChanged.
     */
    void initRecyclerView() {
        extraImages = new ArrayList<>();
        updateImages = new ArrayList<>();
        forDeletionImages = new ArrayList<>();
        mRecyclerView = findViewById(R.id.extraImagesHolder);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(EntryEditorActivity.this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new ExtraImagesAdapter(EntryEditorActivity.this, extraImages);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Binds the views, sets every click handler and sets the starting date; it reads calendar, so
     * onCreate must create that first.
     */
    void initListeners() {

        deleteButton = findViewById(R.id.buttonDelete);

        desc = findViewById(R.id.editDescText);

        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main image opens with mainRequest true, which offers the change button
                // instead of discard.
                openImageView(url, true);
            }
        });
        findViewById(R.id.addImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the add request is remembered in addImageRequest and
                // resumed in onRequestPermissionsResult once granted.
                if (ContextCompat.checkSelfPermission(EntryEditorActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    addImageRequest = true;
                    ActivityCompat.requestPermissions(EntryEditorActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    // IMAGE_MODE tells the picker to store its path under new_add, and
                    // waitForExtraImage makes onResume collect it on return.
                    Constants.IMAGE_MODE = getString(R.string.new_add);
                    waitForExtraImage = true;
                    startActivity(new Intent(EntryEditorActivity.this, PhotoPickerActivity.class));
                }
            }
        });

        dateText = findViewById(R.id.dateText);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String hours = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
        String seconds = String.valueOf(calendar.get(Calendar.SECOND));
        // Current date and time without zero padding; for example day 5, MONTH 2 (so month 3) at
        // 9:07:02 gives "5/3/<year> 9:7:2", which the parser below still accepts.
        String dateString = day + "/" + month + "/" + year + " " + hours + ":" + minutes + ":" + seconds;
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        try {
            chosenDate = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The shorter pattern stays in simpleDateFormat and is later used by showSavedData to
        // print a stored date.
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // Pads one-digit days: day 9 gives "09", day 10 stays "10".
        day = (calendar.get(Calendar.DAY_OF_MONTH) > 9) ? String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) : "0"
                + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // MONTH is 0-based, so a value below 9 is a one-digit month after adding one: MONTH 8
        // gives "09", MONTH 9 gives "10".
        month = (calendar.get(Calendar.MONTH) < 9) ? "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1) : String
                .valueOf(calendar.get(Calendar.MONTH) + 1);
        year = String.valueOf(calendar.get(Calendar.YEAR));
        dateString = day + "/" + month + "/" + year;
        dateText.setText(dateString);

        findViewById(R.id.dateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on today until a date was picked or loaded, then on that date.
                if (EntryEditorActivity.this.year == -1) {
                    datePickerDialog = new DatePickerDialog(
                            EntryEditorActivity.this,
                            EntryEditorActivity.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    datePickerDialog = new DatePickerDialog(
                            EntryEditorActivity.this,
                            EntryEditorActivity.this,
                            EntryEditorActivity.this.year,
                            EntryEditorActivity.this.month,
                            EntryEditorActivity.this.day);
                }
                datePickerDialog.show();
            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button and the back key both go through the same confirmation.
                discardDialog();
            }
        });

        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToSave();
            }
        });

        predefinedTextCard = findViewById(R.id.predefined_text_card);
        backgroundsCard = findViewById(R.id.backgroundsButton);
        cardsCard = findViewById(R.id.cardsButton);
        emotionCard = findViewById(R.id.emotionButton);
        fontCard = findViewById(R.id.fontButton);

        findViewById(R.id.predefinedTextHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The child pickers receive the current state so they can preview a choice in the
                // same style before returning it.
                Intent intent = new Intent(EntryEditorActivity.this, PredefinedTextActivity.class);
                intent.putExtra("background_index", currentBackground);
                intent.putExtra("textColor", currentColor);
                intent.putExtra("textSize", currentSize);
                intent.putExtra("textFont", currentFont);
                startActivityForResult(intent, PREFTEXT);
            }
        });
        findViewById(R.id.backgroundsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryEditorActivity.this, BackgroundsActivity.class);
                intent.putExtra("background_index", currentBackground);
                startActivityForResult(intent, BACKGROUND);
            }
        });
        findViewById(R.id.cardsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryEditorActivity.this, CardsActivity.class);
                intent.putExtra("background_index", currentBackground);
                intent.putExtra("emotion_index", currentEmotion);
                intent.putExtra("card_index", currentCard);
                startActivityForResult(intent, CARDBG);
            }
        });
        findViewById(R.id.emotionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryEditorActivity.this, EmotionsActivity.class);
                intent.putExtra("background_index", currentBackground);
                intent.putExtra("emotion_index", currentEmotion);
                startActivityForResult(intent, EMOTION);
            }
        });
        findViewById(R.id.fontButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EntryEditorActivity.this, TextStyleActivity.class);
                intent.putExtra("background_index", currentBackground);
                intent.putExtra("textColor", currentColor);
                intent.putExtra("textSize", currentSize);
                intent.putExtra("textFont", currentFont);
                startActivityForResult(intent, TEXTSTYLE);
            }
        });
    }

    /**
     * Confirms leaving without saving. On yes, if an interstitial is shown, cleanup and finishing
     * wait for onInterstitialClose through discardChanges; otherwise unsaved image files are
     * deleted and the activity finishes at once.
     */
    void discardDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(EntryEditorActivity.this).create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (WebelinxAdManager.getInstance() != null && WebelinxAdManager.getInstance().
                        showAd(getString(R.string.Ad))) {
                    discardChanges = true;
                } else {
                    deleteTempImages();
                    Constants.getInstance().clearActivities();
                    EntryEditorActivity.this.finish();
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setTitle("");
        alertDialog.setMessage(getString(R.string.discradChangesText));
        alertDialog.show();
    }

    /**
     * Deletes image files that no saved entry would use once the editor closes without saving. A
     * new entry owns all its files, so its main image and every extra image go. When editing, the
     * main image goes only if it differs from the stored one or deleteEverything is set, and an
     * extra image only if the stored list lacks it. Failures are only logged.
     */
    private void deleteTempImages() {
        try {
            if (!updateMode) {
                // The main image of a new entry exists only in mode 0, where the caller handed it
                // in.
                if (MODE == 0 && url != null) {
                    File deleteFile = new File(url);
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                    }
                }
                for (String image : extraImages) {
                    if (image != null) {
                        File deleteFile = new File(image);
                        if (deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
                }
            } else {
                if (MODE == 0) {
                    // A url equal to the stored path means the main image was not replaced, so the
                    // stored file stays unless deleteEverything is set.
                    if (entry != null && !entry.getMainImageUrl().equalsIgnoreCase(url)) {
                        if (url != null) {
                            File deleteFile = new File(url);
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                            }
                        }
                    } else {
                        if (deleteEverything && url != null) {
                            File deleteFile = new File(url);
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                            }
                        }
                    }
                }
                // Images added while editing are in updateImages but not in the stored extraImages.
                for (String image : updateImages) {
                    if (image != null && !extraImages.contains(image)) {
                        File deleteFile = new File(image);
                        if (deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.v("TAG", "greska neka");
        }
    }

    /**
     * Deletes every file listed in forDeletionImages; the list is not cleared, so a later call
     * finds those files gone and skips them through exists().
     */
    public void deleteImagesSetForDeletion() {
        try {
            for (String image : forDeletionImages) {
                if (image != null) {
                    File deleteFile = new File(image);
                    if (deleteFile.exists()) {
                        deleteFile.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Log.v("TAG", "greska neka");
        }
    }

    /**
     * Shows an image in a dialog with share, cancel and either change (main image) or discard
     * (extra image). Without storage permission it saves its arguments and asks first;
     * onRequestPermissionsResult calls it again with them.
     */
    public void openImageView(String currentUrl, final boolean mainRequest) {
        if (ContextCompat.checkSelfPermission(EntryEditorActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            addImageRequest = false;
            urlRequest = currentUrl;
            this.mainRequest = mainRequest;
            ActivityCompat.requestPermissions(EntryEditorActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_CODE);
        } else {
            final Dialog dialog = new Dialog(EntryEditorActivity.this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.image_dialog);
            ImageView dialogImage = dialog.findViewById(R.id.dialogImage);
            if (dialogImage != null) {
                try {
                    GlideApp.with(this)
                            .load(currentUrl)
                            .thumbnail(1f)
                            .signature(glideSignature)
                            .into(dialogImage);
                } catch (Exception | OutOfMemoryError ex) {
                    Log.v("TAG", "OOM happened");
                }
            }
            dialog.show();

            // Extra images get a discard button and lose the change button, which applies only to
            // the main image.
            if (!mainRequest) {
                dialog.findViewById(R.id.discardButton).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.discardButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (updateMode) {
                            // When editing, the file stays on disk until save, so leaving without
                            // saving keeps the stored image intact.
                            updateImages.remove(currentUrl);
                            forDeletionImages.add(currentUrl);
                            mAdapter.changeData(updateImages);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A new entry owns the file outright, so it is removed from the list
                            // and deleted at once.
                            extraImages.remove(currentUrl);
                            forDeletionImages.add(currentUrl);
                            deleteImagesSetForDeletion();
                            mAdapter.changeData(extraImages);
                            mAdapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                });
                // INVISIBLE hides the button while keeping its place in the dialog layout.
                dialog.findViewById(R.id.changeButton).setVisibility(View.INVISIBLE);
            }

            dialog.findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker stores the new main image under edit_main, and onResume swaps it
                    // in on return.
                    waitForMainImage = true;
                    Constants.IMAGE_MODE = getString(R.string.edit_main);
                    startActivity(new Intent(EntryEditorActivity.this, PhotoPickerActivity.class));
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares a copy placed in the public Pictures folder; copyFile then points
                    // shareUrl at the copy so it can be deleted when the chooser returns.
                    File externalFile = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    String path = externalFile.getAbsolutePath();
                    shareUrl = path;
                    copyFile(currentUrl, path);
                }
            });

            dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * For the index pickers the result code is the chosen index; RESULT_OK is -1, so any index of
     * 0 or more passes the != RESULT_OK test. Only the text style picker answers with RESULT_OK
     * and extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BACKGROUND && resultCode != RESULT_OK) {
            // The index both goes into the entry on save and names the drawable: result 2 loads
            // bg_2.
            currentBackground = resultCode;
            ImageView backgroundImage = findViewById(R.id.background);
            int backgroundResId = getResources().getIdentifier("bg_" + resultCode, "drawable",
                    this.getPackageName());
            if (backgroundImage != null) {
                try {
                    GlideApp.with(this).load(backgroundResId).into(backgroundImage);
                } catch (Exception | OutOfMemoryError ex) {
                    Log.v("TAG", "OOM happened");
                }
            }

        }
        if (requestCode == CARDBG && resultCode != RESULT_OK) {
            // Only stored for saving; nothing on this screen shows the card.
            currentCard = resultCode;
        }
        if (requestCode == EMOTION && resultCode != RESULT_OK) {
            currentEmotion = resultCode;
            ImageView emotionImage = findViewById(R.id.emotionImage);
            int emotion = getResources().getIdentifier("emotion_" + resultCode, "drawable",
                    this.getPackageName());
            if (emotionImage != null) {
                try {
                    GlideApp.with(this).load(emotion).into(emotionImage);
                } catch (Exception | OutOfMemoryError ex) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }
        // The temporary share copy is deleted whatever result the chooser returns.
        if (requestCode == SHARE) {
            if (shareUrl != null) {
                File deleteFile = new File(shareUrl);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                    shareUrl = "";
                }
            }
        }
        // Appends the chosen sentence on a new line: text "Hi" with result 2 becomes "Hi", a line
        // break, then the third predefined sentence; empty text gets the sentence alone.
        if (requestCode == PREFTEXT && resultCode != RESULT_OK) {

            String currentText;
            if (desc.getText().toString().length() > 0) {
                currentText = desc.getText().toString() + "\n" + predefinedText[resultCode];
            } else {
                currentText = predefinedText[resultCode];
            }

            desc.setText(currentText);

        }
        // Each extra falls back to the current value, so a missing key leaves that part of the
        // style unchanged.
        if (requestCode == TEXTSTYLE && resultCode == RESULT_OK) {

            currentColor = data.getIntExtra(getString(R.string.TextColorCustom), currentColor);
            currentFont = data.getIntExtra(getString(R.string.FontCustom), currentFont);
            currentSize = data.getFloatExtra(getString(R.string.TextSizeCustom), currentSize);

            desc.setTextColor(currentColor);
            String currentFontName = "font" + currentFont + ".ttf";
            try {
                Typeface currentFontType = Typeface.createFromAsset(this.getAssets(), "font/" + currentFontName);
                desc.setTypeface(currentFontType);
            } catch (Exception ex) {

            }
            desc.setTextSize(currentSize);
        }
    }

    /**
     * Stores the picked date with the 0-based month, keeps calendar's time of day, and shows the
     * date zero-padded by formatting chosenDate with dd/MM/yyyy.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        // Built unpadded, as in initListeners: day 7, month 10 (picker value 9) gives "7/10/<year>
        // h:m:s", which the parser accepts.
        String dateString = String.valueOf(this.day) + "/" + String.valueOf(this.month + 1) + "/"
                + String.valueOf(this.year) + " "
                + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.valueOf(calendar.get(Calendar.MINUTE))
                + ":" + String.valueOf(calendar.get(Calendar.SECOND));
        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        try {
            chosenDate = simpleDateFormat.parse(dateString);
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            dateString = simpleDateFormat.format(chosenDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        dateText.setText(dateString.toUpperCase());
    }

    /**
     * Validates, then saves: a date is checked before the text, and each failure shows its own
     * message through the same dialog. On success the editor state is copied into entry and
     * written by InsertData or UpdateData.
     */
    void tryToSave() {
        AlertDialog alertDialog = new AlertDialog.Builder(EntryEditorActivity.this).create();
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (chosenDate != null) {
            if (desc.getText().length() > 0) {

                // An existing entry keeps its loaded object, so the update keeps its id and hits
                // the same row.
                if (!updateMode) {
                    entry = new DiaryEntry();
                }

                try {
                    if (desc == null) {
                        desc = findViewById(R.id.editDescText);
                    }
                    entry.setDescription(desc.getText().toString());
                    entry.setDate(chosenDate);
                    entry.setBackground(currentBackground);
                    entry.setCardBackground(currentCard);
                    entry.setEmotion(currentEmotion);
                    entry.setSize(currentSize);
                    entry.setFont(currentFont);
                    entry.setColor(currentColor);
                    entry.setMainImageUrl(url);
                    // A new entry saves extraImages; an edit saves the working copy and deletes
                    // the files discarded while editing before the database write runs.
                    if (!updateMode) {
                        entry.setExtraImageUrl(extraImages);
                    } else {
                        entry.setExtraImageUrl(updateImages);
                        deleteImagesSetForDeletion();
                    }


                    // With no database nothing is written and the screen stays open.
                    if (DiaryApplication.db != null) {
                        if (updateMode == true) {
                            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                                FlurryAgent.logEvent("Entry_update");
                            }
                            new UpdateData().execute("");
                        } else {
                            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                                FlurryAgent.logEvent("Entry_save");
                            }
                            new InsertData().execute("");
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(EntryEditorActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                }
            } else {
                alertDialog.setTitle("");
                alertDialog.setMessage(getString(R.string.descriptionEnterText));
                alertDialog.show();
            }
        } else {
            alertDialog.setTitle("");
            alertDialog.setMessage(getString(R.string.dateChooseText));
            alertDialog.show();
        }
    }

    /**
     * Fills the screen from entry once GetData has loaded it, and shows a delete button. A null
     * entry throws NullPointerException at its first use, which GetData turns into a toast and
     * finish.
     */
    void showSavedData() throws NullPointerException {
        alertDialogDelete = new AlertDialog.Builder(EntryEditorActivity.this).create();
        alertDialogDelete.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                            FlurryAgent.logEvent("Entry_delete");
                        }
                        new DeleteData().execute("");
                        dialog.dismiss();
                    }
                });
        alertDialogDelete.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        (deleteButton).setVisibility(View.VISIBLE);
        // The dialog is built above and shown on each press; confirming runs DeleteData.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogDelete.setTitle(getString(R.string.deleteEntryText));
                alertDialogDelete.setMessage(getString(R.string.deleteEntryAskText));
                alertDialogDelete.show();
            }
        });
        chosenDate = entry.getDate();
        // Splits the stored date for the picker: a March date gives "03", so month becomes 3 and
        // then 2 after the next step, matching the 0-based month.
        year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.ENGLISH).format(chosenDate));
        month = Integer.parseInt(new SimpleDateFormat("MM", Locale.ENGLISH).format(chosenDate));
        month = month - 1;
        day = Integer.parseInt(new SimpleDateFormat("dd", Locale.ENGLISH).format(chosenDate));
        // simpleDateFormat holds the dd/MM/yyyy pattern here, set by initListeners or onDateSet.
        dateText.setText(simpleDateFormat.format(chosenDate).toUpperCase());
        desc.setText(entry.getDescription());
        // extraImages keeps the stored list; when editing, changes go to a copy of it.
        extraImages = entry.getExtraImageUrl();
        if (updateMode) {
            updateImages = new ArrayList<>(entry.getExtraImageUrl());
        }
        mAdapter.changeData(extraImages);
        mAdapter.notifyDataSetChanged();
        // A null main image path hides the image holder, as mode 1 does on a new entry.
        url = entry.getMainImageUrl();
        if (url != null) {
            if (imageView != null) {
                try {
                    GlideApp.with(this)
                            .load(url)
                            .thumbnail(0.2f)
                            .signature(glideSignature)
                            .into(imageView);
                } catch (Exception | OutOfMemoryError ex) {
                    Log.v("TAG", "OOM happened");
                }
            }
        } else {
            (findViewById(R.id.imageHolder)).setVisibility(View.GONE);
        }

        // The stored background replaces the app-wide one loaded in onCreate, by the same
        // bg_<index> naming.
        currentBackground = entry.getBackground();
        ImageView backgroundImage = findViewById(R.id.background);
        int backgroundResId = getResources().getIdentifier("bg_" + currentBackground, "drawable",
                this.getPackageName());
        if (backgroundImage != null) {
            try {
                GlideApp.with(this).load(backgroundResId).into(backgroundImage);
            } catch (Exception | OutOfMemoryError ex) {
                Log.v("TAG", "OOM happened");
            }
        }

        currentCard = entry.getCardBackground();
        currentEmotion = entry.getEmotion();
        ImageView emotionImage = findViewById(R.id.emotionImage);
        int emotion = getResources().getIdentifier("emotion_" + currentEmotion, "drawable",
                this.getPackageName());
        if (emotionImage != null) {
            try {
                GlideApp.with(this).load(emotion).into(emotionImage);
            } catch (Exception | OutOfMemoryError ex) {
                Log.v("TAG", "OOM happened");
            }
        }

        // The stored style replaces the resource defaults and is applied as in
        // setFontSizeAndColor.
        currentSize = entry.getSize();
        currentFont = entry.getFont();
        currentColor = entry.getColor();
        desc.setTextColor(currentColor);
        try {
            String currentFontName = "font" + currentFont + ".ttf";
            Typeface currentFontType = Typeface.createFromAsset(this.getAssets(),
                    "font/" + currentFontName);
            desc.setTypeface(currentFontType);
        } catch (Exception e) {

        }
        desc.setTextSize(currentSize);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving at once.
        discardDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad manager is told the app is in the foreground while this screen is shown.
        WebelinxAdManager.inApp = true;
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        // Integer.MIN_VALUE means no button color is set; comparing with the first card skips
        // repainting when all five already carry that color.
        if (Constants.getInstance().buttonsColor != Integer.MIN_VALUE) {
            if (Constants.getInstance().buttonsColor != predefinedTextCard.getCardBackgroundColor().getDefaultColor()) {
                predefinedTextCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                backgroundsCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                cardsCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                emotionCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
                fontCard.setCardBackgroundColor(Constants.getInstance().buttonsColor);
            }
        }
        // The resume that follows a permission grant comes before the picker returns, so
        // waitForExtraImage must survive until the next resume.
        if (requestWasAccepted) {
            requestWasAccepted = false;
            return;
        }

        if (waitForExtraImage) {
            // The picker writes its path under new_add; an empty value means nothing was picked.
            // The key is reset afterwards so a later resume does not add the same path twice.
            SharedPreferences prefs = getSharedPreferences("IMAGE", Context.MODE_PRIVATE);
            String url = prefs.getString(getString(R.string.new_add), "");
            if (url.length() > 0) {
                if (!updateMode) {
                    // For a new entry the adapter already shows extraImages; the change is pushed
                    // the same way in both cases.
                    extraImages.add(url);
                    mAdapter.changeData(extraImages);
                } else {
                    // updateImages is the edited copy of the stored extraImages (showSavedData), so
                    // an addition is told apart from the stored images.
                    updateImages.add(url);
                    mAdapter.changeData(updateImages);
                }
                mAdapter.notifyDataSetChanged();
            }
            waitForExtraImage = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.new_add), "");
            editor.apply();
        }
        // Replaces the path kept in memory and the preview. The replaced image is handled like a
        // discarded extra image: deleted at once for a new entry, and deleted on save when
        // editing, so a cancelled edit keeps the stored file.
        if (waitForMainImage) {
            SharedPreferences prefs = getSharedPreferences("IMAGE", Context.MODE_PRIVATE);
            String url = prefs.getString(getString(R.string.edit_main), "");
            if (url.length() > 0) {
                if (this.url != null) {
                    forDeletionImages.add(this.url);
                    if (!updateMode) {
                        deleteImagesSetForDeletion();
                    }
                }
                this.url = url;
                if (imageView != null) {
                    try {
                        GlideApp.with(this)
                                .load(url)
                                .thumbnail(0.2f)
                                .signature(glideSignature)
                                .into(imageView);
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.v("TAG", "OOM happened");
                    }
                }
            }
            waitForMainImage = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.edit_main), "");
            editor.apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with onResume this keeps the flag true only while this screen is in front.
        WebelinxAdManager.inApp = false;
        firstRun = false;
    }

    public void ShareToAll(String path, String text) {
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("Entry_shareImage");
        }
        Log.v("Share", "Path: " + path);
        Log.v("Share", "Message: " + text);
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("image/*");
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName(), new File(path));
        i.putExtra(Intent.EXTRA_STREAM, photoUri);
        i.putExtra(Intent.EXTRA_TEXT, text);
        // The target opens in this task: a new-task launch would return the chooser's result at
        // once, and the copy would be deleted before the target reads it.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(i, ""), SHARE);
    }

    /**
     * Copies inputPath to JPEG_TEMP.png inside destPath, creating the folder if needed, then
     * shares the copy. Every share writes the same file name. Errors are only logged, and then
     * nothing is shared.
     */
    private void copyFile(String inputPath, String destPath) {

        InputStream in = null;
        OutputStream out = null;
        try {

            File dir = new File(destPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Set before the copy starts, so even a partial copy is deleted when the chooser
            // returns.
            shareUrl = dir + "/JPEG_TEMP.png";
            String outputPath = dir + "/JPEG_TEMP.png";
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte blocks until read returns -1 at end of file, writing only the
            // bytes read in each pass.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file (You have now copied the file)
            out.flush();
            out.close();
            out = null;
            // Sharing starts only after both streams are closed, so the copy is complete on disk.
            ShareToAll(outputPath, "");
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.toString());
        } catch (Exception e) {
            Log.e("tag", e.toString());
        } finally {
            // Streams are set to null once closed, so only a failed copy closes them here.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Resumes the action that asked for storage permission, or explains a denial. Only the first
     * result is checked, as each request asks for one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays; nothing happens then.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case REQUEST_EXTERNAL_STORAGE_CODE:
                        if (addImageRequest) {
                            // The picker opens right away, and requestWasAccepted keeps the next
                            // onResume from consuming waitForExtraImage before the picker returns.
                            requestWasAccepted = true;
                            Constants.IMAGE_MODE = getString(R.string.new_add);
                            waitForExtraImage = true;
                            startActivity(new Intent(this, PhotoPickerActivity.class));
                        } else {
                            // Reopens the image dialog with the arguments saved when permission
                            // was first requested.
                            openImageView(urlRequest, mainRequest);
                        }
                        break;
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                switch (requestCode) {
                    case REQUEST_EXTERNAL_STORAGE_CODE:
                        // True when the user may still be asked, so the dialog offers a new
                        // request; false after a permanent denial, so it sends the user to the app
                        // settings instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(EntryEditorActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        } else {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery_settings));
                            builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onInterstitialLoaded(String advertiser) {

    }

    @Override
    public void onInterstitialShow(String advertiser) {

    }

    /**
     * Finishes the flow that showed the ad, with the same steps as when no ad appears: deletion
     * when deleteEverythingForAd is set, otherwise discard or save chosen by discardChanges.
     */
    @Override
    public void onInterstitialClose(String advertiser) {
        if (deleteEverythingForAd) {
            MainActivity.CHANGED_ENTRY = true;
            // Result code 666 tells the caller the entry was deleted, unlike RESULT_OK after a
            // save.
            setResult(666);
            deleteTempImages();
            updateMode = false;
            deleteEverything = true;
            deleteTempImages();
            deleteImagesSetForDeletion();
            finish();
        } else {
            if (discardChanges) {
                deleteTempImages();
                Constants.getInstance().clearActivities();
                finish();
            } else {
                MainActivity.CHANGED_ENTRY = true;
                setResult(RESULT_OK);
                Constants.getInstance().clearActivities();
                finish();
            }
        }
    }

    @Override
    public void onRewardedVideoEnds(String advertiser, boolean success) {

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
    public void onNativeLoaded(UnifiedNativeAd nativeAd) {

    }

    @Override
    public void onNativeClicked() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Analytics sessions follow the visible lifetime and run only when the hasFlurry
            // resource is "yes".
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException ie) {

        }
        // activity visible to user
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        } catch (IllegalStateException ie) {

        }
        // activity no longer visible to user
    }

    @Override
    protected void onDestroy() {
        // Frees Glide's memory cache, which holds the full-size previews loaded here.
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Loads the entry by id off the main thread into entry, then fills the screen on the main
     * thread; any failure while filling shows an error and finishes.
     */
    private class GetData extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {
            entry = DiaryApplication.db.diaryEntryDao().loadById(integers[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                showSavedData();
            } catch (NullPointerException ex) {
                Toast.makeText(EntryEditorActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                finish();
            } catch (Exception ex) {
                Toast.makeText(EntryEditorActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Deletes entry from the database, then removes its files, at once or after the interstitial
     * closes.
     */
    private class DeleteData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DiaryApplication.db.diaryEntryDao().delete(entry);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (WebelinxAdManager.getInstance() != null
                    && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
                deleteEverythingForAd = true;
            } else {
                MainActivity.CHANGED_ENTRY = true;
                setResult(666);
                // The first call, still in edit mode, removes additions never saved; the second,
                // with updateMode cleared, takes the new-entry branch and deletes the main image
                // and every extra image in the stored list; the last removes files marked during
                // editing.
                deleteTempImages();
                updateMode = false;
                deleteEverything = true;
                deleteTempImages();
                deleteImagesSetForDeletion();
                finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Inserts entry off the main thread; when an ad shows, discardChanges is cleared so
     * onInterstitialClose takes the save ending.
     */
    private class InsertData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DiaryApplication.db.diaryEntryDao().insert(entry);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (WebelinxAdManager.getInstance() != null
                    && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
                discardChanges = false;
            } else {
                MainActivity.CHANGED_ENTRY = true;
                setResult(RESULT_OK);
                Constants.getInstance().clearActivities();
                finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Writes the edited entry off the main thread; the ad handling matches InsertData, so closing
     * the ad also ends as a save.
     */
    private class UpdateData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            DiaryApplication.db.diaryEntryDao().update(entry);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (WebelinxAdManager.getInstance() != null
                    && WebelinxAdManager.getInstance().showAd(getString(R.string.Ad))) {
                discardChanges = false;
            } else {
                MainActivity.CHANGED_ENTRY = true;
                setResult(RESULT_OK);
                Constants.getInstance().clearActivities();
                finish();
            }
            super.onPostExecute(result);
        }
    }
}
