/*
 * Feeds a RecyclerView with one row per dataset entry, each showing a name from the emotionNames
 * string array and the drawable "emotion_<index>" or a placeholder, with lock, present and chosen
 * markers. While nativeAd is set, an ad row sits at NATIVE_POSITION and later rows map to the
 * emotion index one lower. The count, type and bind methods all read nativeAd, so it must not
 * change without notifying the RecyclerView. Lock and present flags are read from the "LOCK"
 * SharedPreferences file at bind time. A tap on an unlocked row records its emotion index as
 * chosen, clears its present flag and passes the index to EmotionsActivity.setEmotion, so the
 * context must be an EmotionsActivity.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.EmotionsActivity;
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

public class EmotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Only its size is read; names and drawables come from the row index.
     */
    private ArrayList<Integer> mDataset;
    /**
     * Indexed by emotion index; it must hold at least as many entries as the dataset, or binding
     * the last rows throws.
     */
    private String names[];


    /**
     * Read on each count, type and bind call; assigning or clearing it requires notifying the
     * RecyclerView so the row count stays consistent.
     */
    public UnifiedNativeAd nativeAd;
    public final int NATIVE_AD_TAG = 666;
    public final int ITEM_TAG = 69;
    /**
     * With 6 emotions and an ad there are 7 rows: row 2 is the ad and rows 3 to 6 show emotions 2
     * to 5.
     */
    public int NATIVE_POSITION = 2;
    /**
     * Holds an emotion index, not an adapter position: the click handler stores the mapped index
     * and bind compares it with position, so with an ad set, row 4 is marked when this is 3.
     */
    public int currentChosen = 0;


    public EmotionsAdapter(Context context, ArrayList<Integer> dataset, int current) {
        this.mContext = context;
        this.mDataset = dataset;
        this.currentChosen = current;
        // Loaded once here, so the adapter needs a context with resources at construction.
        this.names = this.mContext.getResources().getStringArray(R.array.emotionNames);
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
                linearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_emotion, viewGroup, false);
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

                    // Inflated with no parent and added to the holder's container after
                    // removeAllViews drops any ad view from an earlier bind, so a recycled holder
                    // shows one ad.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.main_native_ad, null);



                    // Headline, body and call-to-action views are registered and filled with text
                    // trimmed to 30, 90 and 15 characters before setNativeAd attaches the ad.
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

                // Skips the ad row to get the emotion index used for the name, drawable and
                // preference keys.
                int position = id;
                if(nativeAd != null && id > NATIVE_POSITION)
                    position = id - 1;

                final ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;

                TextView tv = viewHolderItem.mLinearLayout.findViewById(R.id.emotionName);

                tv.setText(names[position]);

                ImageView iv = viewHolderItem.mLinearLayout.findViewById(R.id.emotion_image);
                final ImageView locked = viewHolderItem.mLinearLayout.findViewById(R.id.lock_image);
                final ImageView chosenImage = viewHolderItem.mLinearLayout.findViewById(R.id.chosen_image);



                SharedPreferences settings = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE);

                // A missing flag defaults to true, so an emotion stays locked until
                // "emotion_<index>" is stored as false.
                final boolean isLocked =  settings.getBoolean("emotion_" + position,true);



                // Locked rows show the empty placeholder image; load failures and out-of-memory
                // errors are logged and the bind continues.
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
                    // Finds the drawable by name, e.g. index 1 gives "emotion_1"; getIdentifier
                    // returns 0 when no such drawable exists.
                    int resID = mContext.getResources().getIdentifier("emotion_"+position, "drawable", mContext.getPackageName());
                    if(iv != null){
                        try {
                            // thumbnail(0.5f) first shows the image at half the target size until
                            // the full load completes.
                            GlideApp.with(mContext)
                                    .load(resID)
                                    .thumbnail(0.5f)
                                    .into(iv);
                        }catch (Exception | OutOfMemoryError e){
                            Log.v("TAG","OOM happened");
                        }
                    }
                }

                final ImageView present = viewHolderItem.mLinearLayout.findViewById(R.id.present_image);

                // Defaults to false, so the present marker shows only where the flag was stored as
                // true.
                final boolean hasPresent =  settings.getBoolean("emotion_"+position + "_present",false);

                if(hasPresent){
                    present.setVisibility(View.VISIBLE);
                }else{
                    present.setVisibility(View.INVISIBLE);
                }

                if(position == currentChosen){
                    chosenImage.setVisibility(View.VISIBLE);
                }else{
                    chosenImage.setVisibility(View.INVISIBLE);
                }

                final CardView cv = viewHolderItem.mLinearLayout.findViewById(R.id.card_view);


                // Replaced on each bind; it captures that bind's id, isLocked, hasPresent and
                // views, so a lock change takes effect only after a rebind.
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!isLocked) {

                            // The emotion index goes into currentChosen first so the present key
                            // and setEmotion below both use it; a tap on row 3 with an ad stores
                            // 2.
                            if(nativeAd != null && id > NATIVE_POSITION){
                                currentChosen = id-1;
                            }else{
                                currentChosen = id;
                            }

                            // Hides the marker at once and saves the cleared flag with apply,
                            // which writes in the background.
                            if(hasPresent){
                                present.setVisibility(View.INVISIBLE);
                                SharedPreferences.Editor editor2 = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE).edit();
                                editor2.putBoolean("emotion_"+currentChosen+ "_present", false);
                                editor2.apply();
                            }

                            ((EmotionsActivity) mContext).setEmotion(currentChosen);

                        }
                    }
                });


                break;
        }


    }

    @Override
    public int getItemCount() {
        // The ad adds one row only while nativeAd is set.
        if(nativeAd != null)
            return mDataset.size() + 1;
        else
            return mDataset.size();
    }

    /*
        Reformat text to fit button
     */
    private CharSequence reformatText(CharSequence fullText, int maxCharNum){


        // Null becomes empty; longer text keeps maxCharNum characters plus "...", so a
        // 100-character body with limit 90 becomes 93 characters.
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
    public int getItemViewType(int position) {

        // Without an ad, row NATIVE_POSITION is an ordinary emotion row.
        if(nativeAd != null && position == NATIVE_POSITION){

            return NATIVE_AD_TAG;
        }else{

            return ITEM_TAG;
        }
    }


    //Holder for normal item
    class ViewHolderItem extends RecyclerView.ViewHolder {
        /**
         * Root of the row layout; the name, image, markers and card view are looked up inside it
         * by id on every bind.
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
            // The ad row layout's root must be a ConstraintLayout, or this cast throws.
            view = (ConstraintLayout) viewInflated;
        }
    }

}
