/*
 * Binds a list of DiaryEntry objects to card layouts in a RecyclerView, showing each entry's
 * description in its own font and color, a background drawable, its main or emotion image, and its
 * date. The list is held by reference and replaced through updateList, which redraws every row;
 * getItemCount reports zero while it is null. Images load through GlideApp and are cleared when a
 * holder is recycled, so a reused card does not keep a request left over from its previous entry.
 * Tapping a card opens EntryReaderActivity for that entry's uid and expects a result back in the
 * hosting Activity.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.EntryEditor.EntryReaderActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.Helpers.FontTextView;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder>
{
    /**
     * Stored as given rather than copied, so the adapter sees the caller's list; rows only redraw
     * after updateList or another notify call.
     */
    private List<DiaryEntry> mDataset;
    /**
     * Used for preferences, resources, assets and Glide; card clicks only start the reader when
     * this is an Activity.
     */
    private Context mContext;

    public EntryAdapter(Context mContext, List<DiaryEntry> dataSet)
    {
        this.mContext = mContext;
        mDataset = dataSet;
    }

    /**
     * Swaps in the new list and calls notifyDataSetChanged, so every visible row rebinds; passing
     * null empties the view because getItemCount then returns zero.
     */
    public void updateList(List<DiaryEntry> newlist)
    {
        mDataset = newlist;
        this.notifyDataSetChanged();
    }

    /**
     * Wraps the inflated root layout; child views are looked up by id on each bind rather than
     * cached here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout mLinearLayout;

        private ViewHolder(LinearLayout linearLayout)
        {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    @Override
    public EntryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LinearLayout mLinearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_entry, parent, false);

        return new ViewHolder(mLinearLayout);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        clearAdapter(holder);
    }

    /**
     * Cancels any Glide load on the three image views and releases what they hold; an
     * IllegalArgumentException from Glide is caught and ignored so recycling still completes.
     */
    protected void clearAdapter(ViewHolder holder)
    {
        try {
            GlideApp.with(mContext).clear((View) holder.mLinearLayout.findViewById(R.id.card_background));
            GlideApp.with(mContext).clear((View) holder.mLinearLayout.findViewById(R.id.main_image));
            GlideApp.with(mContext).clear((View) holder.mLinearLayout.findViewById(R.id.emotion_image));
        }
        catch (IllegalArgumentException e ) {
            //no changes needed
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos)
    {
        // The text-visibility flag is read from the "SORT" preferences on every bind, so a changed
        // setting shows up on the next bind without rebuilding the adapter.
        SharedPreferences settings = mContext.getSharedPreferences("SORT", Context.MODE_PRIVATE);
        // Defaults to true, so with no stored value the date is shown in the text layout.
        boolean isTextOn = settings.getBoolean(mContext.getString(R.string.TextOn), true);

        // setClipToOutline only exists from API 21 on, so older versions skip turning off outline
        // clipping on the description card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CardView cardViewDesc = holder.mLinearLayout.findViewById(R.id.cardViewDescHolder);
            cardViewDesc.setClipToOutline(false);
        }

        FontTextView descText = holder.mLinearLayout.findViewById(R.id.descTextView);
        descText.setText(mDataset.get(pos).getDescription());
        descText.setTextColor(mDataset.get(pos).getColor());

        // Font number 3 yields "font3.ttf", loaded below from "font/font3.ttf" in assets; if that
        // fails the RuntimeException is dropped and the view keeps whatever typeface it already
        // had.
        String font = "font"+ mDataset.get(pos).getFont() +".ttf";
        try {
            descText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/" + font));
        }
        catch (RuntimeException e) {}

        ImageView backgroundImageView = holder.mLinearLayout.findViewById(R.id.card_background);
        // Resolves the drawable named "card_" plus the entry's background value, e.g. background 4
        // gives "card_4"; getIdentifier returns 0 when no such drawable exists.
        int cardResId = mContext.getResources().getIdentifier("card_"+ mDataset.get(pos).getCardBackground(), "drawable", mContext.getPackageName());

        if (backgroundImageView != null)
        {
            try
            {
                // Load failures and OutOfMemoryError are only logged, leaving the card without a
                // new background.
                GlideApp.with(mContext).load(cardResId).into(backgroundImageView);
            }
            catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        // Same lookup pattern with the "emotion_" prefix; the id is used by both branches below.
        int emotionResId = mContext.getResources().getIdentifier("emotion_"+ mDataset.get(pos).getEmotion(), "drawable", mContext.getPackageName());

        final ImageView mainImageView = holder.mLinearLayout.findViewById(R.id.main_image);
        final ImageView emotionImageView = holder.mLinearLayout.findViewById(R.id.emotion_image);

        // With a main image URL, the photo goes into main_image with a 20% thumbnail first and the
        // emotion icon is shown in its own view; without one, the emotion icon fills main_image
        // and the separate emotion view is hidden.
        if (mDataset.get(pos).getMainImageUrl() != null)
        {
            if (mainImageView != null) {
                try
                {
                    GlideApp.with(mContext).load(mDataset.get(pos).getMainImageUrl()).thumbnail(0.2f).into(mainImageView);
                }
                catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }
            if (emotionImageView != null){
                try
                {
                    GlideApp.with(mContext).load(emotionResId).into(emotionImageView);
                }
                catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }

                emotionImageView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Only runs when the layout has an emotion_image view.
            if (emotionImageView != null)
            {
                try
                {
                    GlideApp.with(mContext).load(emotionResId).into(mainImageView);
                }
                catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
                // INVISIBLE rather than GONE keeps the emotion view's space in the layout.
                emotionImageView.setVisibility(View.INVISIBLE);
            }
        }

        View dateHolder = holder.mLinearLayout.findViewById(R.id.dateHolder);
        View dateHolderNoText = holder.mLinearLayout.findViewById(R.id.dateHolderNoText);

        // Prints two-digit day, two-digit month and four-digit year separated by slashes;
        // Locale.ENGLISH keeps the output the same whatever the device language.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // Two date holders share the card; the flag picks which one is visible and which text view
        // receives the date, so the hidden one keeps whatever text it had.
        if (isTextOn){
            dateHolder.setVisibility(View.VISIBLE);
            dateHolderNoText.setVisibility(View.INVISIBLE);
            TextView dateTextView = holder.mLinearLayout.findViewById(R.id.dateViewText);
            String date = dateFormat.format(mDataset.get(pos).getDate());
            dateTextView.setText(date);
        }
        else {
            dateHolder.setVisibility(View.INVISIBLE);
            dateHolderNoText.setVisibility(View.VISIBLE);
            TextView dateTextView = holder.mLinearLayout.findViewById(R.id.dateViewTextNoText);
            String date = dateFormat.format(mDataset.get(pos).getDate());
            dateTextView.setText(date);
        }

        final CardView cardView = holder.mLinearLayout.findViewById(R.id.card_view);

        // The listener captures pos at bind time and reads the list again on click, so it opens
        // whichever entry sits at that index when tapped.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof Activity){
                    Intent intent = new Intent(mContext, EntryReaderActivity.class);

                    // MODE 1 is only added for entries without a main image; the uid under "id"
                    // tells the reader which entry to load, and the result comes back under
                    // NEW_ENTRY_CODE.
                    if (mDataset.get(pos).getMainImageUrl() == null)
                        intent.putExtra("MODE", 1);

                    intent.putExtra("id", mDataset.get(pos).getUid());
                        ((Activity)mContext).startActivityForResult(intent, MainActivity.NEW_ENTRY_CODE);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // Returns zero rather than failing when no list has been set.
        if (mDataset != null)
            return mDataset.size();
        else
            return 0;
    }
}
