/*
 * Shows one theme card per color, each tinting its indicator image with that color. Tapping a card
 * starts TextStyleActivity for a result from MainActivity. The color and image arrays are
 * parallel, and the row count comes from the color array, so the image array must be at least as
 * long.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.TextStyleActivity;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {
    /**
     * Tint colors indexed by row; the array's length is the row count.
     */
    private int[] mDataset;
    /**
     * Drawable resource ids, indexed in step with mDataset.
     */
    private int[] mIdImages;
    private Context mContext;

    public ThemeAdapter(Context context, int[] color, int[] imageResources) {
        mDataset = color;
        mIdImages = imageResources;
        mContext = context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mLinearLayout;

        private ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    @Override
    public ThemeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_theme, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ThemeAdapter.ViewHolder holder, final int position) {

        ImageView image = holder.mLinearLayout.findViewById(R.id.themeIndicator);
        image.setImageResource(mIdImages[position]);
        // Tints the indicator image with this row's color.
        image.setColorFilter(mDataset[position]);


        CardView cardView = holder.mLinearLayout.findViewById(R.id.card_view);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped row index is sent as the "themeId" extra. The result returns to
                // MainActivity under THEME_CODE, and the cast requires the context to be a
                // MainActivity.
                Intent intent = new Intent(mContext, TextStyleActivity.class);
                intent.putExtra("themeId", position);
                ((MainActivity)mContext).startActivityForResult(intent, MainActivity.THEME_CODE);

            }
        });
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return mDataset.length;
    }
}
