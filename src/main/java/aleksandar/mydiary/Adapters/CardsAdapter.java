/*
 * Feeds a RecyclerView with one row per dataset entry, each showing the drawable named
 * "card_<index>" or a placeholder, with lock, present and chosen markers. While nativeAd is set,
 * an ad row is inserted at NATIVE_POSITION, and every later row maps to the card index one lower.
 * getItemCount, getItemViewType and onBindViewHolder read nativeAd on each call, so they must
 * agree on whether the ad row exists. Lock and present flags come from the "LOCK"
 * SharedPreferences file when a row is bound. Tapping an unlocked row clears its present flag,
 * calls CardsActivity.setCard with the card index and moves the chosen marker, so the context must
 * be a CardsActivity.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.Customization.CardsActivity;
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

public class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Only its size is read; the card shown in each row comes from the row index.
     */
    private ArrayList<Integer> mDataset;

    /**
     * Read by the count, type and bind methods on each call; after changing it, the RecyclerView
     * must be notified so its row count matches getItemCount.
     */
    public UnifiedNativeAd nativeAd;
    public final int NATIVE_AD_TAG = 666;
    public final int ITEM_TAG = 69;
    /**
     * With 8 cards and an ad there are 9 rows: row 3 is the ad and rows 4 to 8 show card_3 to
     * card_7.
     */
    public int NATIVE_POSITION = 3;
    /**
     * Holds an adapter position: the click handler stores id here and bind compares it with id, so
     * with an ad set, card_3 is marked when this is 4.
     */
    public int currentChosen = 0;


    public CardsAdapter(Context context, ArrayList<Integer> dataset, int current) {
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
                viewHolder = new CardsAdapter.ViewHolderItem(linearLayout);
                break;
            case NATIVE_AD_TAG:
                view = inflater.inflate(R.layout.list_native_ad, viewGroup, false);
                viewHolder = new CardsAdapter.ViewHolderNativeAd(view);
                break;
            default:
                linearLayout = (LinearLayout) inflater.inflate(R.layout.cardview_bg, viewGroup, false);
                viewHolder = new CardsAdapter.ViewHolderItem(linearLayout);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int id) {
        int type = getItemViewType(id);


        switch (type){
            case NATIVE_AD_TAG:
                final CardsAdapter.ViewHolderNativeAd adViewHolder = (CardsAdapter.ViewHolderNativeAd) viewHolder;

                if(nativeAd != null){
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflated with no parent, then placed in the holder's container after
                    // removeAllViews clears any ad view from an earlier bind of a recycled holder.
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.main_native_ad, null);



                    // The headline, body and call-to-action views are registered and filled with
                    // text trimmed to 30, 90 and 15 characters before setNativeAd attaches the ad.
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
                // Skips the ad row to get the card index used in the preference keys and drawable
                // name.
                int position = id;
                if(nativeAd != null && id > NATIVE_POSITION)
                    position = id - 1;

                final CardsAdapter.ViewHolderItem viewHolderItem = (CardsAdapter.ViewHolderItem) viewHolder;

                ImageView iv = viewHolderItem.mLinearLayout.findViewById(R.id.bg_image);
                final ImageView locked = viewHolderItem.mLinearLayout.findViewById(R.id.lock_image);
                final ImageView chosenImage = viewHolderItem.mLinearLayout.findViewById(R.id.chosen_image);

                SharedPreferences settings = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE);

                // Missing flags default to true, so a card stays locked until "card_<index>" is
                // stored as false.
                final boolean isLocked =  settings.getBoolean("card_" + position,true);



                // A locked card shows the empty placeholder; load failures and out-of-memory
                // errors are logged, and the rest of the bind still runs.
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
                    // Looks up the drawable by name, e.g. index 2 gives "card_2"; getIdentifier
                    // returns 0 if none has that name.
                    int resID = mContext.getResources().getIdentifier("card_"+position, "drawable", mContext.getPackageName());
                    if(iv != null){
                        try {
                            // thumbnail(0.2f) first shows the same image at a fifth of the target
                            // size while the full-size load finishes.
                            GlideApp.with(mContext)
                                    .load(resID)
                                    .thumbnail(0.2f)
                                    .into(iv);
                        }catch (Exception | OutOfMemoryError e){
                            Log.v("TAG","OOM happened");
                        }
                    }
                }

                final ImageView present = viewHolderItem.mLinearLayout.findViewById(R.id.present_image);

                // Defaults to false, so the present marker shows only where the flag was stored as
                // true.
                final boolean hasPresent =  settings.getBoolean("card_"+position + "_present",false);

                if(hasPresent){
                    present.setVisibility(View.VISIBLE);
                }else{
                    present.setVisibility(View.INVISIBLE);
                }


                // The chosen marker is looked up by id and may be absent; rows without one skip
                // it.
                if(chosenImage != null){
                    if(id == currentChosen){
                        chosenImage.setVisibility(View.VISIBLE);
                    }else{
                        chosenImage.setVisibility(View.INVISIBLE);
                    }
                }




                final CardView cv = viewHolderItem.mLinearLayout.findViewById(R.id.card_view);


                // Set anew on each bind; it captures that bind's id, isLocked, hasPresent and
                // views, so a lock change shows only after a rebind.
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!isLocked) {

                            // Hides the marker immediately and saves the cleared flag with apply,
                            // which writes in the background.
                            if(hasPresent){
                                present.setVisibility(View.INVISIBLE);
                                SharedPreferences.Editor editor2 = mContext.getSharedPreferences("LOCK", Context.MODE_PRIVATE).edit();

                                int pos;
                                if(nativeAd != null && id > NATIVE_POSITION){
                                    pos = id-1;
                                }else{
                                    pos = id;
                                }

                                editor2.putBoolean("card_"+pos+ "_present", false);
                                editor2.apply();
                            }

                            // setCard runs on every unlocked tap, even for the card already
                            // chosen, and receives the card index: row 5 with an ad gives card 4.
                            if(nativeAd != null && id > NATIVE_POSITION){
                                    int pos = id-1;
                                ((CardsActivity) mContext).setCard(pos);
                            }else{
                                ((CardsActivity) mContext).setCard(id);
                            }

                            // Only a change of choice stores the new position and rebinds the new
                            // and old rows so the marker moves.
                            if (currentChosen != id){

                                int lastChosen = currentChosen;

                                currentChosen = id;

                                notifyItemChanged(currentChosen);
                                notifyItemChanged(lastChosen);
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


        // Null becomes empty; text over maxCharNum keeps maxCharNum characters plus "...", so a
        // 20-character call to action with limit 15 becomes 18 characters.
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
        // Adds one row for the ad only while nativeAd is set.
        if(nativeAd != null)
            return mDataset.size() + 1;
        else
            return mDataset.size();
    }


    @Override
    public int getItemViewType(int position) {

        // Without an ad, row NATIVE_POSITION holds an ordinary card.
        if(nativeAd != null && position == NATIVE_POSITION){

            return NATIVE_AD_TAG;
        }else{

            return ITEM_TAG;
        }
    }


    //Holder for normal item
    class ViewHolderItem extends RecyclerView.ViewHolder {
        /**
         * Root of the row layout; the card's image, markers and card view are found inside it by
         * id on each bind.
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
