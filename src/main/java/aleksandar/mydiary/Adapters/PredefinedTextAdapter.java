/*
 * Lists the sentences of the predefinedSentences string array as styled cards and, when a native
 * ad has been assigned, inserts one ad row at adapter position NATIVE_POSITION. getItemCount and
 * getItemViewType both read the public nativeAd field each time they are called, so assigning it
 * adds a row and shifts every later sentence down by one. onBindViewHolder undoes that shift
 * before indexing the array. Tapping a card ends the hosting PredefinedTextActivity with the
 * sentence index as its result code. Text color, size and font number come from the constructor
 * and apply to every card.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.PredefinedTextActivity;
import aleksandar.mydiary.R;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class PredefinedTextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private String[] mDataset;
    /**
     * Color, font number and size shared by every sentence card; the font number picks an asset
     * font file by name.
     */
    int mColor;
    int mFont;
    float mSize;
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they only need to differ from each other.
     */
    private final int NATIVE_AD_TAG = 666;
    private final int ITEM_TAG = 69;

    /**
     * Adapter position of the ad row. With an ad, positions 0 to 3 show sentences 0 to 3, position
     * 4 shows the ad and position 5 shows sentence 4.
     */
    public final int NATIVE_POSITION = 4;

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;

        private ViewHolderItem(RelativeLayout relativeLayout) {
            super(relativeLayout);
            this.relativeLayout = relativeLayout;
        }
    }

    class ViewHolderNativeAd extends RecyclerView.ViewHolder{
        ConstraintLayout view;

        public ViewHolderNativeAd (View inflatedView) {
            super(inflatedView);
            view = (ConstraintLayout) inflatedView;
        }
    }

    /**
     * Decides whether the ad row exists, because getItemCount, getItemViewType and
     * onBindViewHolder all check it.
     */
    public UnifiedNativeAd nativeAd;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM_TAG:
                RelativeLayout v = (RelativeLayout) inflater
                        .inflate(R.layout.cardview_predefined_text, parent, false);
                vh = new ViewHolderItem(v);
                break;

            case NATIVE_AD_TAG:
                View nativeView = inflater.inflate(R.layout.list_native_ad, parent, false);
                vh = new ViewHolderNativeAd(nativeView);
                break;

            // An unknown view type falls back to a sentence card.
            default:
                RelativeLayout va = (RelativeLayout) inflater
                        .inflate(R.layout.cardview_predefined_text, parent, false);
                vh = new ViewHolderItem(va);
        }

        return vh;

    }

    public PredefinedTextAdapter(Context context, int color, float size, int font){
        mContext = context;
        mDataset = mContext.getResources().getStringArray(R.array.predefinedSentences);
        mColor = color;
        mSize = size;
        mFont =font;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        int tag = getItemViewType(position);
        switch (tag) {
            case ITEM_TAG:

                // Items after the ad slot are shifted by one
                if(nativeAd != null && position > NATIVE_POSITION) {
                    // For example, adapter position 7 becomes sentence index 6.
                    position--;
                }
                final   ViewHolderItem holder = (ViewHolderItem) vh;

                // The adjusted index is captured so the click listener reports the sentence index
                // rather than the adapter position.
                final int id = position;
                TextView textview = holder.relativeLayout.findViewById(R.id.info_text);
                textview.setText(mDataset[position]);
                textview.setTextSize(mSize);
                textview.setTextColor(mColor);
                // Builds the asset name; mFont 2 gives "font/font2.ttf". If that asset is missing,
                // createFromAsset throws a RuntimeException, which is caught so the card keeps its
                // current typeface.
                String path = "font"+mFont+".ttf";
                try {
                    Typeface t = Typeface.createFromAsset(mContext.getAssets(), "font/" + path);
                    textview.setTypeface(t);
                } catch (RuntimeException ex) {
                }

                CardView cardView = holder.relativeLayout.findViewById(R.id.card_view);
                // Casts mContext to PredefinedTextActivity, so the adapter must be created from
                // that activity. The sentence index is set as the activity's result code before it
                // finishes.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((PredefinedTextActivity) mContext).setResult(id);
                        ((PredefinedTextActivity) mContext).finish();
                    }
                });
                break;

            case NATIVE_AD_TAG:
                ViewHolderNativeAd adViewHolder = (ViewHolderNativeAd) vh;

                if(nativeAd != null) {
                    // A fresh ad view is inflated on every bind. Its headline, media, body and
                    // call-to-action views are registered before setNativeAd so the ad SDK knows
                    // which views make up the ad.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_native_ad, null);
                    adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
                    adView.setMediaView(adView.findViewById(R.id.contentad_image));
                    adView.setBodyView(adView.findViewById(R.id.contentad_body));
                    adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

                    ((TextView) adView.getHeadlineView()).setText(reformatText(nativeAd.getHeadline(), 30));
                    ((TextView) adView.getBodyView()).setText(reformatText(nativeAd.getBody(), 90));
                    ((TextView) adView.getCallToActionView()).setText(reformatText(nativeAd.getCallToAction(), 15));

                    // The texts set above were cut by reformatText to 30, 90 and 15 characters
                    // before the ad is attached.
                    adView.setNativeAd(nativeAd);

                    // Removing the container's previous children keeps a rebind from stacking a
                    // second ad view.
                    adViewHolder.view.removeAllViews();
                    adViewHolder.view.setVisibility(View.VISIBLE);
                    adViewHolder.view.addView(adView);
                }else{
                    // Without an ad, the container is collapsed so it takes no space.
                    if(adViewHolder != null) {
                        adViewHolder.view.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Returns the text unchanged when it fits within the limit. Longer text becomes its first
     * limit characters plus "...", so a 35-character headline with limit 30 comes out as 33
     * characters. Null becomes an empty string.
     */
    private CharSequence reformatText(CharSequence text, int limit){
        if(text != null) {
            if(text.length() > limit) {
                return text.subSequence(0, limit) + "...";
            }else{
                return text;
            }
        }
        return "";
    }

    @Override
    public int getItemCount() {
        // One extra row for the ad.
        if(nativeAd != null) {
            return mDataset.length + 1;
        }
        return mDataset.length;
    }

    @Override
    public int getItemViewType(int position) {
        if(nativeAd != null) {
            if (position == NATIVE_POSITION) return NATIVE_AD_TAG;
            else return ITEM_TAG;
        }else{
            return ITEM_TAG;
        }
    }
}
