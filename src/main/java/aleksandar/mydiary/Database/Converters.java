package aleksandar.mydiary.Database;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;

/**
 * Room column mappings: a Date is stored as epoch milliseconds, a string list as a JSON array.
 */
public class Converters {

    @TypeConverter
    public static Long fromDate(Date date) {
        // Null maps to a null column and back, in both directions.
        return (date == null) ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long millis) {
        return (millis == null) ? null : new Date(millis);
    }

    @TypeConverter
    public static String fromStringList(ArrayList<String> list) {
        // For example, a list of a.jpg and b.jpg is stored as ["a.jpg","b.jpg"].
        return (list == null) ? null : new JSONArray(list).toString();
    }

    // A null or unreadable column gives an empty list, as an entry's image list is never null.
    @TypeConverter
    public static ArrayList<String> toStringList(String json) {
        ArrayList<String> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A partly read array is dropped rather than returned half filled.
            list.clear();
        }
        return list;
    }
}
