package aleksandar.mydiary.Database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One diary entry. Images are absolute file paths; a null main image marks a text-only entry.
 */
@Entity
public class DiaryEntry {

    /**
     * 0 on an entry that has not been saved yet; Room assigns the next uid on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;

    private String description;

    /**
     * Stored as epoch milliseconds, and it decides the order in the sorted queries.
     */
    private Date date;

    // N of bg_N, card_N and emotion_N.
    private int background;

    private int cardBackground;

    private int emotion;

    // N of font/fontN.ttf, 1-based.
    private int font;

    // Text size in sp.
    private float size;

    // ARGB text colour.
    private int color;

    private String mainImageUrl;

    // Never null. The getter hands out this list itself, so two calls share one list.
    private ArrayList<String> extraImageUrl = new ArrayList<>();

    /**
     * The no-argument constructor Room uses to build rows.
     */
    public DiaryEntry() {
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getCardBackground() {
        return cardBackground;
    }

    public void setCardBackground(int cardBackground) {
        this.cardBackground = cardBackground;
    }

    public int getEmotion() {
        return emotion;
    }

    public void setEmotion(int emotion) {
        this.emotion = emotion;
    }

    public int getFont() {
        return font;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public ArrayList<String> getExtraImageUrl() {
        return extraImageUrl;
    }

    /**
     * Stores a copy of the list; null gives an empty list.
     */
    public void setExtraImageUrl(List<String> extraImageUrl) {
        // Each side keeps its own list, so later changes to the caller's list do not reach the
        // entry.
        this.extraImageUrl = (extraImageUrl == null)
                ? new ArrayList<String>() : new ArrayList<>(extraImageUrl);
    }

    // For Room, which needs a setter taking the field's own type.
    void setExtraImageUrl(ArrayList<String> extraImageUrl) {
        // The cast selects the List overload; without it this method would call itself.
        setExtraImageUrl((List<String>) extraImageUrl);
    }
}
