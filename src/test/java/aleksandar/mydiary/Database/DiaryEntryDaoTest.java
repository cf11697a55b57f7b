/*
 * Tests run the diary entry DAO against the database that the application opened: date-ordered
 * listing in both directions, LIKE search on descriptions, round trips of dates and image-path
 * lists, update and delete by uid, insertAll keeping the uids it is given, getMaxUid, and uid
 * range queries. Every test starts from an empty table. The entry helper builds rows with only a
 * description and a date set. The descriptions helper flattens query results in order, so list
 * equality also checks the order of the rows.
 */
package aleksandar.mydiary.Database;

import aleksandar.mydiary.DiaryApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiaryEntryDaoTest {

    /**
     * The DAO is reassigned and cleared before each test.
     */
    private DiaryEntryDao dao;

    @Before
    public void openDatabase() {
        // The database that DiaryApplication.onCreate opened.
        dao = DiaryApplication.db.diaryEntryDao();
        // The database is reached through a static field, so rows from another test could remain.
        // Clearing the table keeps counts such as 3 and 2 exact.
        dao.deleteAll();
    }

    /**
     * Only the description and the date are set. Other fields keep their defaults, which is why
     * the main image later reads back as null.
     */
    private static DiaryEntry entry(String description, long millis) {
        DiaryEntry entry = new DiaryEntry();
        entry.setDescription(description);
        entry.setDate(new Date(millis));
        return entry;
    }

    /**
     * The helper keeps query order, so the assertions compare the order of the rows as well as
     * their contents.
     */
    private static List<String> descriptions(List<DiaryEntry> entries) {
        List<String> result = new ArrayList<>();
        for (DiaryEntry entry : entries) {
            result.add(entry.getDescription());
        }
        return result;
    }

    @Test
    public void sortsByDateAndSearchesDescriptions() {
        // Inserted in neither date order.
        dao.insert(entry("more Rain", 1000000000000L));
        dao.insert(entry("sunny day", 3000000000000L));
        dao.insert(entry("rain in town", 2000000000000L));

        assertEquals(Arrays.asList("sunny day", "rain in town", "more Rain"),
                descriptions(dao.getByDateDesc()));
        // Ascending order is oldest first, exactly the reverse of the descending list.
        assertEquals(Arrays.asList("more Rain", "rain in town", "sunny day"),
                descriptions(dao.getByDateAsc()));
        // MainActivity passes "%" + query + "%".
        assertEquals(Arrays.asList("rain in town", "more Rain"),
                descriptions(dao.findByDescriptionDesc("%rain%")));
        // The "%rain%" search matched "more Rain" as well, so the match ignores letter case. Its
        // hits came newest first. "%%" is what an empty query becomes, and it matches every row.
        assertEquals(3, dao.findByDescriptionDesc("%%").size());
        assertEquals(3, dao.getAll().size());
    }

    @Test
    public void roundTripsUpdatesAndDeletes() {
        // The two paths contain a comma, a space, quotes and brackets, so the later list equality
        // shows that the stored list keeps them intact.
        DiaryEntry entry = entry("with images", 1546300800123L);
        List<String> images = Arrays.asList("/sdcard/a, b.jpg", "/sdcard/\"c\"[1].jpg");
        entry.setExtraImageUrl(images);
        dao.insert(entry);
        // This entry has no image list set. Below, it reads back as an empty list, not null.
        dao.insert(entry("text only", 1546300800000L));

        // With no % in the pattern, the whole description must match.
        DiaryEntry stored = dao.findByDescriptionDesc("with images").get(0);
        // No uid was set, so a positive uid shows one was assigned on insert.
        assertTrue(stored.getUid() > 0);
        // The two dates differ by only 123 ms, and exact Date equality shows that the milliseconds
        // survive storage.
        assertEquals(new Date(1546300800123L), stored.getDate());
        assertEquals(images, stored.getExtraImageUrl());
        assertNull(stored.getMainImageUrl());
        assertTrue(dao.findByDescriptionDesc("text only").get(0).getExtraImageUrl().isEmpty());

        stored.setDescription("edited");
        stored.setExtraImageUrl(Arrays.asList("/sdcard/d.jpg"));
        // update finds the row through the uid read back from the database.
        dao.update(stored);
        DiaryEntry updated = dao.loadById(stored.getUid());
        assertEquals("edited", updated.getDescription());
        assertEquals(Arrays.asList("/sdcard/d.jpg"), updated.getExtraImageUrl());
        // The update changed a row without adding one.
        assertEquals(2, dao.getAll().size());

        dao.delete(updated);
        // loadById returns null once the uid is gone.
        assertNull(dao.loadById(stored.getUid()));
        assertEquals(Arrays.asList("text only"), descriptions(dao.getAll()));
    }

    @Test
    public void restoreKeepsUidsAndRangesAreHalfOpen() {
        // On an empty table the maximum uid reads as 0.
        assertEquals(0, dao.getMaxUid());

        DiaryEntry third = entry("third", 1000L);
        third.setUid(3);
        DiaryEntry seventh = entry("seventh", 2000L);
        seventh.setUid(7);
        // insertAll stores the uids that were set by hand, 3 and 7, instead of generating new
        // ones.
        dao.insertAll(new DiaryEntry[]{third, seventh});

        assertEquals(7, dao.getMaxUid());
        assertEquals("third", dao.loadById(3).getDescription());
        // The lower bound is inclusive and the upper bound exclusive: (3, 4) gives uid 3 only, and
        // (4, 7) is empty because 7 is excluded.
        assertEquals(Arrays.asList("third"), descriptions(dao.getAllBetween(3, 4)));
        assertTrue(dao.getAllBetween(4, 7).isEmpty());
        assertEquals(Arrays.asList("seventh"), descriptions(dao.getAllBetween(7, 8)));
        // A range from 0 to 8 covers both stored uids.
        assertEquals(2, dao.getAllBetween(0, 8).size());

        dao.deleteAll();
        assertTrue(dao.getAll().isEmpty());
        // With the table empty again, the maximum uid falls back to 0.
        assertEquals(0, dao.getMaxUid());
    }
}
