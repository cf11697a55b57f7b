/*
 * Lists fontCount font samples for FontPickerActivity, inserting one native ad row at
 * NATIVE_POSITION while nativeAd is set. getItemCount, getItemViewType and onBindViewHolder share
 * one rule: with an ad present the count grows by one, the ad takes index NATIVE_POSITION, and
 * rows after it map back one place to their font number. Each sample is drawn in its font and the
 * stored color, the current font gets a check mark, and tapping a row returns the font number as
 * the result code and finishes the activity. Setting nativeAd or NATIVE_POSITION after the list is
 * shown needs a notify call to take effect.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.FontPickerActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View-type values returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; they only need to differ from each other.
     */
    private final int NATIVE_AD_TAG = 666;
    private final int ITEM_TAG = 69;
    private Context mContext;
    private int fontCount;
    /**
     * One-based font number matching the "fontN.ttf" asset names; compared with itemPos + 1 on
     * bind.
     */
    public int currentFont;
    /**
     * Stays 0 with the three-argument constructor; applied as the text color of every sample.
     */
    private int color;
    /**
     * List index of the ad row; public so the host can move it before binding.
     */
    public int NATIVE_POSITION = 2;
    /**
     * Null means no ad row: the count, view types and position mapping all fall back to one row
     * per font.
     */
    public UnifiedNativeAd nativeAd;


    class ViewHolderItem extends RecyclerView.ViewHolder
    {
        LinearLayout mLinearLayout;

        public ViewHolderItem(LinearLayout mLinearLayout) {
            super(mLinearLayout);
            this.mLinearLayout = mLinearLayout;
        }
    }

    class ViewHolderNativeAd extends RecyclerView.ViewHolder
    {
        ConstraintLayout view;

        public ViewHolderNativeAd(View itemView) {
            super(itemView);
            view = (ConstraintLayout) itemView;
        }
    }

    public FontAdapter(Context context, int fontCount, int currentFont)
    {
        this.mContext = context;
        this.fontCount = fontCount;
        this.currentFont = currentFont;
    }

    public FontAdapter(Context mContext, int fontCount, int currentFont, int color) {
        this.mContext = mContext;
        this.fontCount = fontCount;
        this.currentFont = currentFont;
        this.color = color;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view;

        switch (viewType)
        {
            case ITEM_TAG:
                LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_font, parent, false);
                viewHolder = new ViewHolderItem(mLinearLayout);
                break;
            case NATIVE_AD_TAG:
                view  = inflater.inflate(R.layout.list_native_ad, parent, false);
                viewHolder = new ViewHolderNativeAd(view);
                break;
            // Any unknown view type falls back to a font row.
            default:
                LinearLayout mLinearLayout2 = (LinearLayout) inflater.inflate(R.layout.cardview_font, parent, false);
                viewHolder= new ViewHolderItem(mLinearLayout2);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        switch (type)
        {
            case ITEM_TAG:
                // With the ad at index 2, list positions 0, 1 and 3 map to itemPos 0, 1 and 2,
                // i.e. fonts 1, 2 and 3; position 2 is the ad and never reaches this case.
                int itemPos = position;
                if (nativeAd!=null){
                    if(position>NATIVE_POSITION)
                    {
                        //if there is a native ad, -1 from position to fill the list properly
                        itemPos = itemPos - 1;
                    }
                }

                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

                // itemPos 0 gives "font1.ttf", so the asset fonts are numbered from 1.
                String font = "font" + (itemPos + 1) + ".ttf";

                final TextView sample = viewHolderItem.mLinearLayout.findViewById(R.id.info_text);
                // A missing or unreadable font asset is ignored and the sample keeps its previous
                // typeface.
                try {
                    sample.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/" + font));
                }
                catch (RuntimeException e) {
                }

                sample.setTextColor(color);

                ImageView checkedImageView = viewHolderItem.mLinearLayout.findViewById(R.id.checkedImage);
                // Both sides are one-based font numbers, so the ad offset is already removed from
                // itemPos.
                if (currentFont == (itemPos + 1)) {
                    if (checkedImageView != null){
                        GlideApp.with(mContext).load(R.drawable.btn_checked).into(checkedImageView);
                        checkedImageView.setVisibility(View.VISIBLE);
                    }
                }
                else
                    checkedImageView.setVisibility(View.INVISIBLE);


                final CardView cardView = viewHolderItem.mLinearLayout.findViewById(R.id.card_view);
                // Copied into a final local so the listener can return currentPosition + 1, the
                // one-based font number, as the result code before finishing.
                final int currentPosition = itemPos;

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FontPickerActivity)mContext).setResult(currentPosition+1);
                        ((FontPickerActivity) mContext).finish();
                    }
                });
                break;

            case NATIVE_AD_TAG:
                ViewHolderNativeAd adViewHolder = (ViewHolderNativeAd) holder;
                // A fresh UnifiedNativeAdView is inflated on every bind and replaces whatever the
                // holder's container held, so a rebound ad row never shows two ads.
                if (nativeAd != null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.main_native_ad, null);

                    // Set ad assets.
                    adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
                    adView.setMediaView(adView.findViewById(R.id.contentad_image));
                    adView.setBodyView(adView.findViewById(R.id.contentad_body));
                    adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

                    ((TextView) adView.getHeadlineView()).setText(reformatText(nativeAd.getHeadline(), 30));
                    ((TextView) adView.getBodyView()).setText(reformatText(nativeAd.getBody(), 90));
                    ((TextView) adView.getCallToActionView()).setText(reformatText(nativeAd.getCallToAction(), 15));

                    // Called after the asset views are registered and filled, attaching the ad to
                    // the view that now displays it.
                    adView.setNativeAd(nativeAd);
                    adViewHolder.view.removeAllViews();
                    adViewHolder.view.setVisibility(View.VISIBLE);
                    adViewHolder.view.addView(adView);
                }
                else
                {
                    // GONE makes the empty container take no space when no ad is present.
                    if (adViewHolder != null)
                        adViewHolder.view.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Cuts text longer than maxChar and appends "...", e.g. a 40-character headline with limit 30
     * becomes its first 30 characters plus "...", 33 in all; null becomes an empty string.
     */
    private CharSequence reformatText(CharSequence headline, int maxChar) {
        if (headline!=null){
            if (headline.length()>maxChar)
                return headline.subSequence(0,maxChar) + "...";
            else
                return headline;
        }
        else
            return"";
    }

    @Override
    public int getItemCount() {
        // One extra row for the ad.
        if (nativeAd!=null)
        {
            return fontCount + 1;
        }
        else
            return fontCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Only NATIVE_POSITION gets the ad type, and only while an ad is set.
        if (nativeAd != null)
        {
            if (position==NATIVE_POSITION)
                return NATIVE_AD_TAG;
            else
                return ITEM_TAG;
        }
        else
            return ITEM_TAG;
    }
}
