/*
 * Runs the diary's home screen: a list of diary entries from the app database, plus the controls
 * around it. initHomeFragment reads the saved sort order and text toggle, then starts GetData.
 * GetData queries the database on a background thread, stores the list in mDataset, and then hands
 * it to EntryAdapter and to the uid list in the Constants singleton. Search uses the same path
 * through SearchByNameOrDescription. A floating button opens photo and text entry shortcuts, and
 * the bottom bar opens the customize, statistics and settings screens. Leaving the app is a
 * two-step exchange between onBackPressed, the ad manager and onInterstitialClose.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Adapters.EntryAdapter;
import aleksandar.mydiary.Adapters.PromotionAdapter;
import aleksandar.mydiary.Ads.WebelinxAdManager;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.EntryEditor.EntryEditorActivity;
import aleksandar.mydiary.EntryEditor.PhotoPickerActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.Constants;
import aleksandar.mydiary.Helpers.LocaleHelper;
import aleksandar.mydiary.Statistics.StatisticsActivity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the ad manager listener so that closing the exit ad can finish the back-press exit.
 * Of the listener callbacks here, only onInterstitialClose does anything.
 */
public class MainActivity extends AppCompatActivity implements WebelinxAdManager.AdManagerListener {
    public static int NEW_ENTRY_CODE = 2901;
    public static int THEME_CODE = 1992;
    /**
     * It is final with a constant initializer, so it is a compile-time constant. That is what lets
     * it serve as a case label in onRequestPermissionsResult. It is also used as the request code
     * when the app settings page is opened.
     */
    public final int REQUEST_EXTERNAL_STORAGE_CODE = 2992;

    /**
     * Static, so it is shared by every instance. onResume reloads the list when it is true and
     * resets it to false right after starting the reload.
     */
    public static Boolean CHANGED_ENTRY = false;

    private ConstraintLayout floatingActionButton;
    private ConstraintLayout cameraActionButton;
    private ConstraintLayout textActionButton;
    private Animation fab_open;
    private Animation fab_close;
    private Animation fab_show;
    private Animation fab_hide;
    private Animation rotate_forward;
    private Animation rotate_backward;
    /**
     * Whether the main floating button is visible. Only controlFAB changes it, and it guards
     * against playing the show or hide animation twice.
     */
    private boolean fab_shown = true;
    /**
     * Whether the camera and text shortcuts are expanded. animateFAB flips it, and controlFAB
     * reads it to close the menu before hiding the main button.
     */
    private boolean fab_opened = false;

    private int currentFragmentId = 0;
    /**
     * Index of the background drawn last. onResume compares it with Constants appBackground so the
     * image is reloaded only when the choice has changed.
     */
    private int currentBackground;
    /**
     * Filled in attachBaseContext, which runs before onCreate. Defaults to "en" when nothing is
     * saved.
     */
    private String currentLanguage;

    View homeIndicator;
    View customizeIndicator;
    View specialsIndicator;
    View settingsIndicator;

    ImageView promoIcon;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    protected List<DiaryEntry> mDataset;
    private EntryAdapter mAdapter;

    /**
     * 0 means newest first and 1 means oldest first. This matches the item order in the sort
     * dialog and the branch in GetData. It is saved under the "SORT" preferences.
     */
    int sort = 0;
    /**
     * Saved next to sort in the "SORT" preferences and defaults to true. Toggling it swaps the
     * letter image and calls notifyDataSetChanged on the adapter.
     */
    boolean textOn;

    /**
     * Built in initHomeFragment from sixty years: i = 0 gives "1990" and i = 59 gives "2049".
     */
    List<String> years;
    /**
     * Holds "1" to "12" as strings, built in initHomeFragment.
     */
    List<String> months;
    ImageView textOnImage;
    RelativeLayout searchViewHolder;
    ImageView searchButton;
    SearchView mSearchView;

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences sharedPreferences = newBase.getSharedPreferences("Locale", Context.MODE_PRIVATE);
        currentLanguage = sharedPreferences.getString("Language", "en");
        super.attachBaseContext(LocaleHelper.wrap(newBase, currentLanguage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation fails, for example from running out of memory with the large background,
        // the user is told and the activity finishes without going further.
        try {
            setContentView(R.layout.activity_home);
        } catch (Exception | OutOfMemoryError e) {
            Toast.makeText(MainActivity.this, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
            MainActivity.this.finish();
            // Returning matters here: without a layout, the findViewById calls below would return
            // null and the listener setup would throw.
            return;
        }

        currentBackground = Constants.getInstance().appBackground;
        ImageView background = findViewById(R.id.background);
        // The background is found by name, so appBackground 3 loads the drawable named "bg_3".
        int resID = getResources().getIdentifier("bg_" + currentBackground, "drawable", getPackageName());
        if (background != null) {
            try {
                GlideApp.with(this)
                        .load(resID)
                        .into(background);
            } catch (Exception | OutOfMemoryError e) {
                // An out-of-memory failure only leaves the screen without its background image;
                // the activity carries on.
                Log.v("TAG", "OOM happened");
            }
        }

        // Every later use checks getInstance for null. Without an ad manager instance, listener
        // registration and the exit ad preload are skipped. The exit ad is loaded this early so
        // onBackPressed can try to show it.
        new WebelinxAdManager(this, false);
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().setAdManagerListener(this);
            WebelinxAdManager.getInstance().loadUnityExitAd(this);
        }

        // Constants keeps a reference to this activity. Both exit paths in onBackPressed call its
        // clearActivities.
        Constants.getInstance().setMainActivity(this);

        currentFragmentId = R.id.homeButton;
        homeIndicator = findViewById(R.id.homeButtonHolder);
        customizeIndicator = findViewById(R.id.customizeHolder);
        specialsIndicator = findViewById(R.id.comingSoonHolder);
        settingsIndicator = findViewById(R.id.settingsButtonHolder);

        // The animations are loaded once and reused on every call to animateFAB and controlFAB.
        fab_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_show);
        fab_hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_hide);
        fab_open = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        rotate_forward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forward);
        rotate_backward = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_backward);

        floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFAB();
            }
        });

        cameraActionButton = findViewById(R.id.cameraActionButton);
        cameraActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo entries need write storage permission. If it is missing, the request goes
                // out and the flow continues in onRequestPermissionsResult, which on grant repeats
                // the three steps of the else branch.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    // IMAGE_MODE is static on Constants and is set just before the photo picker
                    // starts. animateFAB then toggles the shortcut menu.
                    Constants.IMAGE_MODE = getString(R.string.new_main);
                    startActivity(new Intent(MainActivity.this, PhotoPickerActivity.class));
                    animateFAB();
                }
            }
        });

        textActionButton = findViewById(R.id.textActionButton);
        textActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EntryEditorActivity.class);
                intent.putExtra("MODE", 1);
                startActivity(intent);
                animateFAB();
            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics events are sent only when the hasFlurry string resource equals "yes",
                // ignoring case. Every button here repeats this check.
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    // The home button only logs the event and starts no activity.
                    FlurryAgent.logEvent("App_home");
                }
            }
        });

        findViewById(R.id.customizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_customize");
                }
                Intent intent = new Intent(MainActivity.this, CustomizeActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the screen to the front of the
                // task instead of stacking a new one. The statistics and settings buttons do the
                // same.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        findViewById(R.id.comingSoonButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_stats");
                }
                Intent intent = new Intent(MainActivity.this, StatisticsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                    FlurryAgent.logEvent("App_settings");
                }
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        promoIcon = findViewById(R.id.noteIcon);
        promoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromotion();
            }
        });

        // Only the home indicator is highlighted at start.
        homeIndicator.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.bottomBarHighlighted, null));

        initHomeFragment();

        // The cross_promotion resource controls both this icon and the one-time automatic dialog
        // in onResume.
        if (getString(R.string.cross_promotion).equalsIgnoreCase("no")) {
            if (promoIcon != null) {
                promoIcon.setVisibility(View.GONE);
            }
        }
    }

    public void initDataset() {
        // The load is asynchronous, so mDataset is not yet final when initHomeFragment builds the
        // adapter just after this call. GetData's onPostExecute runs on the main thread and so
        // cannot run before initHomeFragment returns. By then mAdapter is always set.
        if (DiaryApplication.db != null) {
            new GetData().execute("");
        }
    }

    public void initHomeFragment() {
        SharedPreferences sharedPreferences = getSharedPreferences("SORT", MODE_PRIVATE);
        // The sort order and the text toggle share the "SORT" file, with keys taken from string
        // resources. Defaults are 0 (newest first) and true.
        sort = sharedPreferences.getInt(getString(R.string.Sort), 0);
        textOn = sharedPreferences.getBoolean(getString(R.string.TextOn), true);

        initDataset();

        years = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            years.add(String.valueOf(i + 1990));
        }
        months = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }

        textOnImage = findViewById(R.id.textButton);
        // An out-of-memory failure leaves the toggle image unchanged but keeps the screen running.
        try {
            if (textOn) {
                GlideApp.with(this)
                        .load(R.drawable.letter_a_checked)
                        .into(textOnImage);
            } else {
                GlideApp.with(this)
                        .load(R.drawable.letter_a_unchecked)
                        .into(textOnImage);
            }
        } catch (OutOfMemoryError e) {

        }
        textOnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textOn = !textOn;
                SharedPreferences sharedPreferences = getSharedPreferences("SORT", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(getString(R.string.TextOn), textOn);
                // apply writes the preference asynchronously. The in-memory textOn is what the
                // rest of this class reads.
                editor.apply();
                try {
                    if (textOn) {
                        GlideApp.with(MainActivity.this)
                                .load(R.drawable.letter_a_checked)
                                .into(textOnImage);
                    } else {
                        GlideApp.with(MainActivity.this)
                                .load(R.drawable.letter_a_unchecked)
                                .into(textOnImage);
                    }
                } catch (OutOfMemoryError e) {

                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets whatever mDataset holds at this point, possibly nothing yet. GetData
        // later replaces the list through updateList.
        mAdapter = new EntryAdapter(MainActivity.this, mDataset);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.scrollToPosition(0);

        findViewById(R.id.sortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                builder1.setTitle(R.string.sortText);
                // The item listener is null, so a tap only moves the check mark. The choice is
                // read when OK is pressed, through getCheckedItemPosition.
                builder1.setSingleChoiceItems(new String[]{getString(R.string.dateDescending), getString(R.string.dateAscending)}, sort, null);
                builder1.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog alert = (AlertDialog) dialog;
                                // Example: with sort 0, the user picks the second item, so
                                // selectedPosition is 1. sort becomes 1, GetData reloads with
                                // getByDateAsc, and 1 is saved.
                                int selectedPosition = alert.getListView().getCheckedItemPosition();
                                if (sort != selectedPosition) {
                                    sort = selectedPosition;
                                }

                                // The reload can start before the preference is saved because
                                // GetData reads the sort field, not the stored value.
                                if (DiaryApplication.db != null) {
                                    new GetData().execute("");
                                }
                                SharedPreferences sharedPreferences = getSharedPreferences("SORT", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt(getString(R.string.Sort), sort);
                                editor.apply();
                            }
                        });
                AlertDialog alert1 = builder1.create();
                alert1.show();
            }
        });

        findViewById(R.id.filterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        searchViewHolder = findViewById(R.id.searchView);
        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchViewHolder.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
                // setIconified(false) expands the search field right away, so one tap on the
                // search button opens typing.
                mSearchView.setIconified(false);
            }
        });

        // The SearchView is created in code and added to the holder at the end of this method. The
        // close button lookup below only works on the view's own inflated layout.
        mSearchView = new SearchView(this);
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.v("SEARCH", "CLOSE");
                return false;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.v("SEARCH", "SEARCH");
                if (DiaryApplication.db != null) {
                    // Wrapping the query in percent signs makes it a SQL LIKE pattern that matches
                    // anywhere, so "rain" becomes "%rain%". Only submitting searches; typing is
                    // just logged.
                    new SearchByNameOrDescription().execute("%" + query + "%");
                }
                // Returning false leaves the SearchView to do its default submit handling after
                // the search has started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.v("SEARCH", newText);
                return false;
            }
        });
        // The close button inside the SearchView gets its own listener. Closing hides the holder,
        // brings back the search button, clears the query and reloads the full list in the saved
        // sort order.
        ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchViewHolder.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                mSearchView.setQuery("", false);
                if (DiaryApplication.db != null) {
                    new GetData().execute("");
                }
                mSearchView.onActionViewCollapsed();
            }
        });
        searchViewHolder.addView(mSearchView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The static inApp flag is false while paused and set back to true in onResume.
        WebelinxAdManager.inApp = false;
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, which becomes
     * false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("PROMO_DIARY_MAIN", MODE_PRIVATE);
        // The promotion opens by itself only once per install. After the first showing,
        // PROMO_ALARM is stored as true in "PROMO_DIARY_MAIN", and cross_promotion must also be
        // "yes".
        if (!sharedPreferences.getBoolean("PROMO_ALARM", false) && getString(R.string.cross_promotion).equalsIgnoreCase("yes")) {
            showPromotion();
            sharedPreferences.edit().putBoolean("PROMO_ALARM", true).apply();
        }
        WebelinxAdManager.inApp = true;
        if (WebelinxAdManager.getInstance() != null) {
            // Setting the listener again on each resume makes this activity the ad listener
            // whenever it comes back to the foreground.
            WebelinxAdManager.getInstance().setAdManagerListener(this);
        }
        if (CHANGED_ENTRY) {
            new GetData().execute();
            CHANGED_ENTRY = false;
        }

        // Redraws the background only when the stored choice differs from the one drawn last,
        // using the same name lookup as onCreate.
        if (currentBackground != Constants.getInstance().appBackground) {
            currentBackground = Constants.getInstance().appBackground;
            ImageView background = findViewById(R.id.background);
            int resID = getResources().getIdentifier("bg_" + currentBackground, "drawable", getPackageName());
            if (background != null) {
                try {
                    GlideApp.with(this)
                            .load(resID)
                            .into(background);
                } catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }
        }
    }

    /**
     * Builds a new dialog on every call, with PromotionAdapter filling a vertical list with
     * dividers. The cancel button dismisses it.
     */
    public void showPromotion() throws ActivityNotFoundException {
        if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
            FlurryAgent.logEvent("App_Promotion");
        }

        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.promotion_dialog);

        RecyclerView promotionList = dialog.findViewById(R.id.promotionRV);
        RecyclerView.ItemDecoration itemDecoration;
        itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        promotionList.addItemDecoration(itemDecoration);
        RecyclerView.LayoutManager promotionLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        promotionList.setLayoutManager(promotionLayoutManager);
        RecyclerView.Adapter promotionAdapter = new PromotionAdapter(MainActivity.this);
        promotionList.setItemAnimator(new DefaultItemAnimator());
        promotionList.setAdapter(promotionAdapter);

        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Exit takes two steps. On the first press ExitAd is false, so the exit ad is offered. If
        // showUnityAd returns false, the activity finishes at once. If it returns true, the ad
        // stays up until onInterstitialClose stores ExitAd as true and calls this method again,
        // which then takes this first branch and finishes.
        if (getSharedPreferences(this.getPackageName() + ".Exit", MODE_PRIVATE).getBoolean("ExitAd", false)) {
            Constants.getInstance().clearActivities();
            this.finish();
        } else {
            if (WebelinxAdManager.getInstance() != null) {
                if (!WebelinxAdManager.getInstance().showUnityAd()) {
                    Constants.getInstance().clearActivities();
                    this.finish();
                }
            }
        }
    }

    /**
     * Opening makes the shortcuts clickable and closing makes them unclickable, so closed
     * shortcuts do not take taps.
     */
    public void animateFAB() {
        if (fab_opened) {
            floatingActionButton.startAnimation(rotate_backward);
            cameraActionButton.startAnimation(fab_close);
            textActionButton.startAnimation(fab_close);
            cameraActionButton.setClickable(false);
            textActionButton.setClickable(false);
            fab_opened = false;
        } else {
            floatingActionButton.startAnimation(rotate_forward);
            cameraActionButton.startAnimation(fab_open);
            textActionButton.startAnimation(fab_open);
            cameraActionButton.setClickable(true);
            textActionButton.setClickable(true);
            fab_opened = true;
        }
    }

    /**
     * true hides the main button and false shows it. Repeated calls in the same direction do
     * nothing because fab_shown is checked first. An open menu is closed before hiding, so no
     * shortcut is left out without its main button.
     */
    public void controlFAB(boolean controlState) {
        if (controlState) {
            if (fab_shown) {
                if (fab_opened) {
                    animateFAB();
                }
                floatingActionButton.startAnimation(fab_hide);
                floatingActionButton.setClickable(false);
                fab_shown = false;
            }
        } else {
            if (!fab_shown) {
                floatingActionButton.startAnimation(fab_show);
                floatingActionButton.setClickable(true);
                fab_shown = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is ever requested, so only the first result is checked. An empty
        // result array does nothing.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                    Constants.IMAGE_MODE = getString(R.string.new_main);
                    startActivity(new Intent(this, PhotoPickerActivity.class));
                    animateFAB();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                switch (requestCode) {
                    case REQUEST_EXTERNAL_STORAGE_CODE: {
                        // The platform returns true here after a plain denial, so the dialog
                        // offers to ask again. After the user has chosen not to be asked again it
                        // returns false, and the else branch sends the user to this app's settings
                        // page instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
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
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery_settings));
                            builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package", getPackageName(), null));
                                    MainActivity.this.startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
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
    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared when the home screen is destroyed.
        GlideApp.get(MainActivity.this).clearMemory();
        super.onDestroy();
        // Resetting ExitAd means the next launch goes through the exit ad again before it can
        // leave.
        getSharedPreferences(this.getPackageName() + ".Exit", MODE_PRIVATE).edit().putBoolean("ExitAd", false).apply();
        if (WebelinxAdManager.getInstance() != null) {
            WebelinxAdManager.getInstance().exitApp();
        }
    }

    @Override
    public void onInterstitialLoaded(String name) {

    }

    @Override
    public void onInterstitialShow(String name) {

    }

    @Override
    public void onInterstitialClose(String name) {
        // Only the ad whose name matches the ExitAd string finishes the exit. Other interstitials
        // closing are ignored.
        if (name.equalsIgnoreCase(getString(R.string.ExitAd))) {
            getSharedPreferences(this.getPackageName() + ".Exit", MODE_PRIVATE).edit().putBoolean("ExitAd", true).apply();
            onBackPressed();
        }
    }

    @Override
    public void onRewardedVideoEnds(String name, boolean finished) {

    }

    @Override
    public void onBannerLoaded() {

    }

    @Override
    public void onBannerClicked() {

    }

    @Override
    public void onBannerFailedToLoad() {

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
            // The analytics session is started here and ended in onStop under the same resource
            // check. IllegalStateException is caught and ignored.
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onStartSession(this);
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (getString(R.string.hasFlurry).equalsIgnoreCase("yes")) {
                FlurryAgent.onEndSession(this);
            }
        } catch (IllegalStateException e) {

        }
    }

    /**
     * The execute argument is ignored. The query is picked from the sort field at the moment
     * doInBackground runs.
     */
    private class GetData extends AsyncTask<String, Void, Boolean> {

        public GetData() {
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                if (sort == 0) {
                    mDataset = DiaryApplication.db.diaryEntryDao().getByDateDesc();
                } else {
                    mDataset = DiaryApplication.db.diaryEntryDao().getByDateAsc();
                }

                return true;
            } catch (Exception e) {
                // Any database exception turns into false, which onPostExecute shows as an error
                // toast. mAdapter is left untouched.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean booleanResult) {
            super.onPostExecute(booleanResult);
            if (booleanResult) {
                // The uid list in Constants is rebuilt in the same order as the displayed list.
                // For example, entries with uids 7, 3 and 5 newest first give uids [7, 3, 5].
                Constants.getInstance().uids.clear();
                for (DiaryEntry diaryEntry : mDataset) {
                    Constants.getInstance().uids.add(diaryEntry.getUid());
                }

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.updateList(mDataset);
                        }
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.errorTryAgainText), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SearchByNameOrDescription extends AsyncTask<String, Void, String> {

        public SearchByNameOrDescription() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is the pattern that already has percent signs from onQueryTextSubmit. The
            // results replace mDataset, so a later sort or close triggers a full reload through
            // GetData.
            mDataset = DiaryApplication.db.diaryEntryDao().findByDescriptionDesc(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is updated only when it exists. It is created in
                    // initHomeFragment, before any search can be submitted.
                    if (mAdapter != null) {
                        mAdapter.updateList(mDataset);
                    }
                }
            });
        }
    }
}
