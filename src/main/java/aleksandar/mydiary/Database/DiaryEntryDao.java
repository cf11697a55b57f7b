package aleksandar.mydiary.Database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface DiaryEntryDao {

    /**
     * Entries with equal dates come back in no fixed order.
     */
    @Query("SELECT * FROM DiaryEntry ORDER BY date DESC")
    List<DiaryEntry> getByDateDesc();

    @Query("SELECT * FROM DiaryEntry ORDER BY date ASC")
    List<DiaryEntry> getByDateAsc();

    // The caller wraps the text in percent signs, e.g. "%rain%".
    @Query("SELECT * FROM DiaryEntry WHERE description LIKE :pattern ORDER BY date DESC")
    List<DiaryEntry> findByDescriptionDesc(String pattern);

    @Query("SELECT * FROM DiaryEntry")
    List<DiaryEntry> getAll();

    @Query("SELECT * FROM DiaryEntry WHERE uid = :uid")
    DiaryEntry loadById(int uid);

    // 0 when the table is empty.
    @Query("SELECT IFNULL(MAX(uid), 0) FROM DiaryEntry")
    int getMaxUid();

    // Half-open: from is included, to is not.
    @Query("SELECT * FROM DiaryEntry WHERE uid >= :from AND uid < :to")
    List<DiaryEntry> getAllBetween(int from, int to);

    /**
     * A uid of 0 is generated by Room. A non-zero uid is inserted as given and fails if that uid
     * already exists.
     */
    @Insert
    void insert(DiaryEntry entry);

    // Keeps the uids the entries carry (restore from backup).
    @Insert
    void insertAll(DiaryEntry... entries);

    @Update
    void update(DiaryEntry entry);

    @Delete
    void delete(DiaryEntry entry);

    /**
     * Empties the table but keeps it.
     */
    @Query("DELETE FROM DiaryEntry")
    void deleteAll();
}
