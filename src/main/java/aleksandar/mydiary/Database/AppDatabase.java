/*
 * Room database holding the DiaryEntry table at schema version 1; Converters store its Date and
 * list columns, and diaryEntryDao runs the queries.
 */
package aleksandar.mydiary.Database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

@Database(entities = DiaryEntry.class, version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {

    public abstract DiaryEntryDao diaryEntryDao();
}
