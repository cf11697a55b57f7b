/*
 * Exercises the home screen: sorting, the text toggle and search over a list of three known
 * entries, navigation from a card, the floating menu, the bottom bar and back, the
 * storage-permission flow that guards the photo picker, and the promotion dialog. setUp empties
 * the database, inserts three dated entries and waits until the adapter shows all three, so every
 * test starts from the same list. Helpers read the row texts in display order, take the next
 * started screen, and deliver a permission answer through the activity's result dispatch in the
 * same way the platform does.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.EntryEditor.EntryEditorActivity;
import aleksandar.mydiary.EntryEditor.EntryReaderActivity;
import aleksandar.mydiary.EntryEditor.PhotoPickerActivity;
import aleksandar.mydiary.Statistics.StatisticsActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The single permission that the photo path requests; answer() reports one result for it,
     * matched by array position.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MainActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The database is reached through a static field, so it is cleared first to keep rows from
        // other tests out of the counts.
        DiaryApplication.db.diaryEntryDao().deleteAll();
        // GregorianCalendar months are zero-based, so these dates are the first of January, June
        // and December 2020, which gives a clear order for the sort checks.
        add("rainy walk", 2020, 0);
        add("sunny beach", 2020, 5);
        add("snow day", 2020, 11);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = home.findViewById(R.id.recycler_view);
        // Rows appear only after an asynchronous load, so tests must not read the list before this
        // wait succeeds.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    private static void add(String text, int year, int month) {
        DiaryEntry entry = new DiaryEntry();
        entry.setDescription(text);
        entry.setDate(new GregorianCalendar(year, month, 1).getTime());
        // An empty list of extra images is stored rather than leaving the field unset.
        entry.setExtraImageUrl(new ArrayList<>());
        DiaryApplication.db.diaryEntryDao().insert(entry);
    }

    /**
     * Reads each row's description in adapter order through TestUtil.row, so the result follows
     * what the list currently shows.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) TestUtil.row(list, i).findViewById(R.id.descTextView)).getText().toString());
        }
        return texts;
    }

    private String nextScreen() {
        // Takes the next started intent off the queue and returns its target class; each call
        // moves on to the following screen.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listSortsTogglesTextAndSearches() throws Exception {
        SharedPreferences sort = home.getSharedPreferences("SORT", Context.MODE_PRIVATE);
        // The default order is newest first: December, June, January.
        assertEquals(Arrays.asList("snow day", "sunny beach", "rainy walk"), texts());

        home.findViewById(R.id.sortButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 1 in the sort dialog and confirming switches the list to oldest first and
        // stores 1 under the Sort key.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> texts().get(0).equals("rainy walk"));
        assertEquals(Arrays.asList("rainy walk", "sunny beach", "snow day"), texts());
        assertEquals(1, sort.getInt(home.getString(R.string.Sort), 0));

        assertTrue(TestUtil.row(list, 0).findViewById(R.id.descTextView).isShown());
        home.findViewById(R.id.textButton).performClick();
        assertFalse(TestUtil.row(list, 0).findViewById(R.id.descTextView).isShown());
        // The default of true makes this assertion fail if the toggle never wrote the key.
        assertFalse(sort.getBoolean(home.getString(R.string.TextOn), true));

        home.findViewById(R.id.searchButton).performClick();
        ViewGroup holder = home.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, holder.getVisibility());
        // The SearchView is the first child of the searchView holder; submitting "beach" filters
        // the list down to one row.
        SearchView search = (SearchView) holder.getChildAt(0);
        search.setQuery("beach", true);
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("sunny beach"), texts());

        // Closing the search brings back all three rows, still in the oldest-first order chosen
        // above, and hides the holder again.
        search.findViewById(R.id.search_close_btn).performClick();
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("rainy walk", "sunny beach", "snow day"), texts());
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void cardFabBottomBarAndBackOpenTheirScreens() {
        // With the default newest-first order, row 0 is the first entry of getByDateDesc, so the
        // reader must receive that entry's uid as its id extra.
        TestUtil.row(list, 0).findViewById(R.id.card_view).performClick();
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(EntryReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(DiaryApplication.db.diaryEntryDao().getByDateDesc().get(0).getUid(), reader.getIntExtra("id", -1));

        View camera = home.findViewById(R.id.cameraActionButton);
        View text = home.findViewById(R.id.textActionButton);
        // The floating button toggles the camera and text buttons: one click makes both clickable,
        // and a second click makes both unclickable.
        home.findViewById(R.id.floatingActionButton).performClick();
        assertTrue(camera.isClickable() && text.isClickable());
        home.findViewById(R.id.floatingActionButton).performClick();
        assertFalse(camera.isClickable() || text.isClickable());

        home.findViewById(R.id.floatingActionButton).performClick();
        // After the menu is reopened, choosing text opens the editor with MODE 1, and the menu
        // closes once the choice is made.
        text.performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(EntryEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("MODE", 0));
        assertFalse(text.isClickable());

        home.findViewById(R.id.customizeButton).performClick();
        assertEquals(CustomizeActivity.class.getName(), nextScreen());
        home.findViewById(R.id.comingSoonButton).performClick();
        assertEquals(StatisticsActivity.class.getName(), nextScreen());
        home.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen());

        // Back on the home screen finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private void assertAskedForStorage() {
        // requestPermissions starts an activity with this action, so the shadow records the
        // request as a started intent; the request code must be the activity's own constant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(home.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    /** Delivers the permission answer as the system does, through dispatchActivityResult. */
    private void answer(int result) {
        // The names and results arrays line up by index, so this reports the answer for the single
        // storage permission.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:",
                home.REQUEST_EXTERNAL_STORAGE_CODE, Activity.RESULT_OK, data);
    }

    @Test
    public void photoButtonAsksForStorageFirst() {
        home.findViewById(R.id.floatingActionButton).performClick();
        home.findViewById(R.id.cameraActionButton).performClick();
        assertAskedForStorage();

        // Refused for good: the app's settings page is offered.
        answer(PackageManager.PERMISSION_DENIED);
        // With no rationale flag set, a denial counts as permanent: the dialog shows the settings
        // message, and its positive button opens this package's app-details settings page.
        android.app.AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_storage_gallery_settings), shadowOf(refused).getMessage());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());

        // Refused once: the reason is explained and the request made again.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // Because the rationale flag is now set, the same denial counts as a first refusal: the
        // explanation dialog appears, and accepting it asks for the permission again.
        answer(PackageManager.PERMISSION_DENIED);
        android.app.AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_storage_gallery), shadowOf(explain).getMessage());
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAskedForStorage();

        // The shadow also grants the permission, so a later permission check agrees with the
        // GRANTED answer, and the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(PhotoPickerActivity.class.getName(), nextScreen());
    }

    @Test
    public void promotionShowsOnceByItselfAndOnTheIcon() {
        // The promotion dialog opened by itself when setUp built the home screen.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing() && first.findViewById(R.id.promotionRV) != null);
        first.findViewById(R.id.cancelButton).performClick();
        assertFalse(first.isShowing());
        int shown = ShadowDialog.getShownDialogs().size();
        // A second home screen built now adds no shown dialog, so the automatic promotion is not
        // repeated.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        home.findViewById(R.id.noteIcon).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.promotionRV);
        // Tapping row 1 of the promotion list opens ACTION_VIEW on entry 1 of
        // promotion_link_array; list positions match array indexes.
        TestUtil.row(rows, 1).findViewById(R.id.rootItem).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(home.getResources().getStringArray(R.array.promotion_link_array)[1], link.getDataString());
    }
}
