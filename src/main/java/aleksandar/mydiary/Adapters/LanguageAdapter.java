/*
 * Lists the entries of the languages string array for LanguagesActivity, inserting a native ad row
 * at NATIVE_POSITION while nativeAd is set. getItemCount, getItemViewType and onBindViewHolder
 * agree that with an ad the count grows by one and rows after index 3 map back one place to their
 * array index. Tapping a row calls setLanguage on the activity with the array index, moves
 * currentLanguage, and notifies only the old and new rows so just those two rebind. The array is
 * read once in the constructor.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.LanguagesActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type values shared by getItemViewType, onCreateViewHolder and onBindViewHolder; they
     * only need to differ from each other.
     */
    private final int NATIVE_AD_TAG = 666;
    private final int ITEM_TAG = 69;
    /**
     * Final, so the ad row always sits at list index 3 when present.
     */
    public final int NATIVE_POSITION = 3;

    private Context mContext;
    /**
     * Loaded once from R.array.languages; its length sets the row count.
     */
    private String[] languages;
    /**
     * Holds a language index, not a list position, so it stays right whenever a native ad is set;
     * onBindViewHolder compares it with the row's index.
     */
    public int currentLanguage;
    /**
     * Null means no ad row: the count, view types and position mapping all fall back to one row
     * per language.
     */
    public UnifiedNativeAd nativeAd;

    public LanguageAdapter(Context context, int currentLanguage) {
        this.mContext = context;
        this.currentLanguage = currentLanguage;

        languages = this.mContext.getResources().getStringArray(R.array.languages);
    }

    class ViewHolderItem extends RecyclerView.ViewHolder {
        LinearLayout mLinearLayout;

        public ViewHolderItem(LinearLayout mLinearLayout) {
            super(mLinearLayout);
            this.mLinearLayout = mLinearLayout;
        }
    }

    class ViewHolderNativeAd extends RecyclerView.ViewHolder {
        ConstraintLayout view;

        public ViewHolderNativeAd(View itemView) {
            super(itemView);
            view = (ConstraintLayout) itemView;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View view;

        switch (viewType) {
            case ITEM_TAG:
                LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_font, parent, false);
                viewHolder = new ViewHolderItem(mLinearLayout);
                break;
            case NATIVE_AD_TAG:
                view = inflater.inflate(R.layout.list_native_ad, parent, false);
                viewHolder = new ViewHolderNativeAd(view);
                break;
            // Any unknown view type falls back to a language row.
            default:
                LinearLayout mLinearLayout2 = (LinearLayout) inflater.inflate(R.layout.cardview_font, parent, false);
                viewHolder = new ViewHolderItem(mLinearLayout2);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);

        switch (type) {
            case ITEM_TAG:
                // With an ad set, positions 0 to 2 keep their index and position 4 maps to index
                // 3; position 3 is the ad row and never reaches this case.
                int loadPosition = position;
                if (nativeAd != null) {
                    if (loadPosition > NATIVE_POSITION)
                        loadPosition = loadPosition - 1;
                }

                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

                TextView languageTextView = viewHolderItem.mLinearLayout.findViewById(R.id.info_text);
                // Rows reuse the font card layout, putting the language name in its text view.
                languageTextView.setText(languages[loadPosition]);

                ImageView checkedImage = viewHolderItem.mLinearLayout.findViewById(R.id.checkedImage);
                // Compares the array index, not the list position, with currentLanguage.
                if (currentLanguage == loadPosition) {
                    // Glide failures and OutOfMemoryError are only logged; the check view is still
                    // made visible.
                    if (checkedImage != null) {
                        try {
                            GlideApp.with(mContext).load(R.drawable.btn_checked).into(checkedImage);
                        }
                        catch (Exception | OutOfMemoryError e) {
                            Log.v("TAG", "OOM happened");
                        }
                        checkedImage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    checkedImage.setVisibility(View.INVISIBLE);
                }

                final CardView cardView = viewHolderItem.mLinearLayout.findViewById(R.id.card_view);

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // setLanguage and the selection receive the array index, i.e. the position
                        // minus one past the ad.
                        int newPosition = position;
                        // position is the value captured at bind time, so the index sent is the
                        // one this row was bound with.
                        if (nativeAd != null) {
                            if (position > NATIVE_POSITION) {
                                newPosition = position - 1;
                                ((LanguagesActivity) mContext).setLanguage(newPosition);
                            } else {
                                ((LanguagesActivity) mContext).setLanguage(position);
                            }
                        } else
                            ((LanguagesActivity) mContext).setLanguage(position);


                        // Only a real change of selection redraws rows; tapping the selected
                        // language still calls setLanguage but notifies nothing.
                        if (currentLanguage != newPosition) {
                            int lastItem = currentLanguage;
                            currentLanguage = newPosition;

                            notifyItemChanged(position);
                            // The previous selection is stored as an array index, so it is turned
                            // back into a list position: with an ad, index 3 becomes position 4
                            // while index 1 stays 1.
                            notifyItemChanged(nativeAd != null && lastItem >= NATIVE_POSITION ? lastItem + 1 : lastItem);
                        }
                    }
                });
                break;

            case NATIVE_AD_TAG:
                ViewHolderNativeAd adViewHolder = (ViewHolderNativeAd) holder;
                // A fresh UnifiedNativeAdView is inflated on every bind and replaces whatever the
                // container held, so a rebound ad row never shows two ads.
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
                } else {
                    // GONE makes the empty container take no space when no ad is present.
                    if (adViewHolder != null)
                        adViewHolder.view.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Cuts text longer than maxChar and appends "...", e.g. a 20-character call to action with
     * limit 15 becomes 15 characters plus "..."; null becomes an empty string.
     */
    private CharSequence reformatText(CharSequence headline, int maxChar) {
        if (headline != null) {
            if (headline.length() > maxChar)
                return headline.subSequence(0, maxChar) + "...";
            else
                return headline;
        } else
            return "";
    }

    @Override
    public int getItemCount() {
        // One extra row for the ad.
        if (nativeAd != null)
            return languages.length + 1;
        else
            return languages.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Only index 3 gets the ad type, and only while an ad is set.
        if (nativeAd != null) {
            if (position == NATIVE_POSITION)
                return NATIVE_AD_TAG;
            else
                return ITEM_TAG;
        } else
            return ITEM_TAG;
    }
}
