/*
 * Shows one promotion card for each entry of the promotion_link_array string array. Each card's
 * image is a drawable named after its row position, and a tap opens the matching link. The link
 * array sets the row count, so drawables promotion_0, promotion_1 and so on must line up with it
 * by index.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PromotionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private String[] links;

    class ViewHolderItem extends RecyclerView.ViewHolder {
        ConstraintLayout mLinearLayout;

        public ViewHolderItem (ConstraintLayout inflatedView) {
            super(inflatedView);
            mLinearLayout = inflatedView;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ConstraintLayout promoView = (ConstraintLayout) inflater
                .inflate(R.layout.promo_item, parent, false);
        return new ViewHolderItem(promoView);

    }

    public PromotionAdapter(Context context){
        mContext = context;
        links = mContext.getResources().getStringArray(R.array.promotion_link_array);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {

        final   ViewHolderItem holder = (ViewHolderItem) vh;


        ConstraintLayout relativeLayout = holder.itemView.findViewById(R.id.rootItem);

        ImageView image = holder.itemView.findViewById(R.id.main_promo_img);
        // Looks up the drawable by name, so position 2 looks for "promotion_2"; getIdentifier
        // returns 0 when no such drawable exists.
        int imresID = mContext.getResources().getIdentifier("promotion_" + position, "drawable", mContext.getPackageName());
        // Exceptions and OutOfMemoryError from Glide are swallowed, so the card is left without an
        // image instead of stopping the list.
        try {
            GlideApp.with(mContext)
                    .load(imresID)
                    .into(image);
        } catch (Exception | OutOfMemoryError e) {
        }
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens links[position] with ACTION_VIEW, passing the URI to whatever app handles
                // it; the position is the one captured at bind time.
                Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW, Uri.parse(links[position]));
                mContext.startActivity(intentGooglePlay);
            }
        });

    }


    @Override
    public int getItemCount() {
        return links.length;
    }
}
