/*
 * Feeds a RecyclerView with one row per dataset entry, each showing the drawable named
 * "bg_<index>" or a placeholder, plus a lock marker, a "present" marker and a chosen marker. While
 * nativeAd is set, one native ad row is inserted at NATIVE_POSITION. getItemCount, getItemViewType
 * and onBindViewHolder all read nativeAd, so with an ad every row after NATIVE_POSITION maps to
 * the background index one lower. Lock and present states are read from the "LOCK"
 * SharedPreferences file at bind time. Tapping an unlocked row clears its present flag, moves the
 * chosen marker and passes the background index to BackgroundsActivity.setBackground, so the
 * context given must be a BackgroundsActivity.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.BackgroundsActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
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

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

public class BackgroundsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Only the size of this list is read; what each row shows is derived from its index, not from
     * the stored values.
     */
    private ArrayList<Integer> mDataset;

    /**
     * Read on every count, type and bind call, so after it is assigned or cleared the RecyclerView
     * must be told the data changed, or its item count disagrees with getItemCount.
     */
    public UnifiedNativeAd nativeAd;
    /**
     * The two view-type values only need to differ from each other; onCreateViewHolder and
     * onBindViewHolder switch on them.
     */
    public final int NATIVE_AD_TAG = 666;
    public final int ITEM_TAG = 69;
    /**
     * Adapter position of the ad row while nativeAd is set; with 10 backgrounds and an ad there
     * are 11 rows, row 6 is the ad and rows 7 to 10 show bg_6 to bg_9.
     */
    public int NATIVE_POSITION = 6;
    /**
     * Holds an adapter position, not a background index: the click handler stores the tapped id
     * here and bind compares it with id, so with an ad set, bg_6 is marked when this is 7.
     */
    public int currentChosen = 0;


    public BackgroundsAdapter(Context context, ArrayList<Integer> dataset, int current) {
        this.mContext = context;
        this.mDataset = dataset;
        this.currentChosen = current;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        LinearLayout linearLayout;
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType){
            case ITEM_TAG:
                linearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_bg, viewGroup, false);
                viewHolder = new ViewHolderItem(linearLayout);
                break;
            case NATIVE_AD_TAG:
                view = inflater.inflate(R.layout.list_native_ad, viewGroup, false);
                viewHolder = new ViewHolderNativeAd(view);
                break;
            default:
                linearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_emotion, viewGroup, false);
                viewHolder = new ViewHolderItem(linearLayout);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int id) {
        int type = getItemViewType(id);


        switch (type){
            case NATIVE_AD_TAG:
                final ViewHolderNativeAd adViewHolder = (ViewHolderNativeAd) viewHolder;

                if(nativeAd != null){
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated without a parent and then added to the holder's container;
                    // removeAllViews below drops any ad view left from an earlier bind of a
                    // recycled holder, so only one is attached.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.main_native_ad, null);



                    // Each asset view is registered with the ad view and filled with text cut by
                    // reformatText (headline 30, body 90, call to action 15 characters) before
                    // setNativeAd hands the ad to the view.
                    adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));

                    MediaView mediaView = adView.findViewById(R.id.contentad_image);

                    adView.setMediaView(mediaView);
                    adView.setBodyView(adView.findViewById(R.id.contentad_body));
                    adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

                    ((TextView)adView.getHeadlineView()).setText(reformatText(nativeAd.getHeadline(),30));
                    ((TextView)adView.getBodyView()).setText(reformatText(nativeAd.getBody(),90));

                    ((TextView)adView.getCallToActionView()).setText(reformatText(nativeAd.getCallToAction(),15));

                    adView.setNativeAd(nativeAd);

                    adViewHolder.view.removeAllViews();
                    adViewHolder.view.setVisibility(View.VISIBLE);
                    adViewHolder.view.addView(adView);
                }else{
                    if(adViewHolder != null)
                        adViewHolder.view.setVisibility(View.GONE);
                }
                break;
            default:
                // Maps the adapter position back to the background index by skipping the ad row;
                // without an ad the two are equal.
                int position = id;
                if(nativeAd != null && id > NATIVE_POSITION)
                    position = id - 1;

                final ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;

                ImageView iv = viewHolderItem.mLinearLayout.findViewById(R.id.bg_image);
                final ImageView locked = viewHolderItem.mLinearLayout.findViewById(R.id.lock_image);
                final ImageView chosenImage = viewHolderItem.mLinearLayout.findViewById(R.id.chosen_image);

                SharedPreferences settings = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE);

                // A background with no stored flag counts as locked because the default is true;
                // only an explicit false unlocks it.
                final boolean isLocked =  settings.getBoolean("bg_" + position,true);




                // Locked rows load the empty placeholder instead of the background; a failed load
                // or out-of-memory error is only logged and the bind goes on.
                if(isLocked){
                    locked.setVisibility(View.VISIBLE);
                    if(iv != null){
                        try {
                            GlideApp.with(mContext)
                                    .load(R.drawable.empty)
                                    .into(iv);
                        }catch (Exception | OutOfMemoryError e){
                            Log.v("TAG","OOM happened");
                        }
                    }
                }else{
                    locked.setVisibility(View.INVISIBLE);
                    // Resolves the drawable by name, so index 4 looks up "bg_4"; getIdentifier
                    // returns 0 when no drawable of that name exists.
                    int resID = mContext.getResources().getIdentifier("bg_"+position, "drawable", mContext.getPackageName());
                    if(iv != null){
                        try {
                            GlideApp.with(mContext)
                                    .load(resID)
                                    .into(iv);
                        }catch (Exception | OutOfMemoryError e){
                            Log.v("TAG","OOM happened");
                        }
                    }
                }

                final ImageView present = viewHolderItem.mLinearLayout.findViewById(R.id.present_image);

                // Defaults to false, so the present marker shows only for backgrounds whose flag
                // was stored as true.
                final boolean hasPresent =  settings.getBoolean("bg_"+position + "_present",false);

                if(hasPresent){
                    present.setVisibility(View.VISIBLE);
                }else{
                    present.setVisibility(View.INVISIBLE);
                }

                if(id == currentChosen){
                    chosenImage.setVisibility(View.VISIBLE);
                }else{
                    chosenImage.setVisibility(View.INVISIBLE);
                }

                final CardView cv = viewHolderItem.mLinearLayout.findViewById(R.id.card_view);


                // A new listener is set on every bind and captures that bind's id, hasPresent and
                // views.
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Locked items ignore taps; isLocked is captured when the row is bound, so
                        // a later unlock shows only after a rebind.
                        if(!isLocked) {

                            //Skip the native ad slot when mapping to the background index
                            int pos;
                            if(nativeAd != null && id > NATIVE_POSITION){
                                pos = id-1;
                            }else{
                                pos = id;
                            }



                            // The marker is hidden at once so the row need not be rebound, and
                            // apply saves the cleared flag in the background.
                            if (hasPresent) {
                                present.setVisibility(View.INVISIBLE);
                                SharedPreferences.Editor editor2 = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE).edit();
                                editor2.putBoolean("bg_"+ pos + "_present", false);
                                editor2.apply();
                            }

                            // A tap on the row already chosen does nothing more; otherwise the old
                            // and new rows are rebound so only the new one shows the chosen
                            // marker, then the activity receives pos, the background index.
                            if (currentChosen != id) {

                                int lastChosen = currentChosen;

                                currentChosen = id;

                                notifyItemChanged(lastChosen);
                                notifyItemChanged(currentChosen);

                                ((BackgroundsActivity) mContext).setBackground(pos);
                            }
                        }
                    }
                });


                break;
        }


    }

    /*
        Reformat text to fit button
     */
    private CharSequence reformatText(CharSequence fullText, int maxCharNum){


        // Null becomes empty text; longer text keeps its first maxCharNum characters plus "...",
        // so a 35-character headline with a limit of 30 becomes 33 characters.
        if(fullText != null){
            if(fullText.length() > maxCharNum){
                fullText = fullText.subSequence(0, maxCharNum) + "...";
            }
        }else{
            fullText = "";
        }

        return fullText;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the ad, only while nativeAd is set.
        if(nativeAd != null)
            return mDataset.size() + 1;
        else
            return mDataset.size();
    }


    @Override
    public int getItemViewType(int position) {

        // Without an ad, NATIVE_POSITION is an ordinary background row.
        if(nativeAd != null && position == NATIVE_POSITION){

            return NATIVE_AD_TAG;
        }else{

            return ITEM_TAG;
        }
    }


    //Holder for normal item
    class ViewHolderItem extends RecyclerView.ViewHolder {
        /**
         * Root of the row layout; bind looks up the image, marker and card views inside it by id
         * each time.
         */
        LinearLayout mLinearLayout;
        public ViewHolderItem(LinearLayout linear) {
            super(linear);
            this.mLinearLayout = linear;

        }
    }

    //Holder for native items
    class ViewHolderNativeAd extends RecyclerView.ViewHolder{
        ConstraintLayout view;
        public ViewHolderNativeAd(View viewInflated){
            super(viewInflated);
            // The ad row layout must have a ConstraintLayout root, or this cast throws.
            view = (ConstraintLayout) viewInflated;
        }
    }

}
