/*
 * Shows a list of image URL strings as center-cropped thumbnails and starts CropActivity with the
 * tapped image's URL. The list is held by reference; updateData swaps it without notifying the
 * RecyclerView, so the caller must refresh afterwards. Glide requests are cleared when a holder is
 * recycled so a reused cell does not keep its previous image load.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.EntryEditor.CropActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{
    private List<String> mGalleryImages;
    private Context mContext;

    public GalleryAdapter(Context context, ArrayList<String> galleryImages)
    {
        mContext = context;
        mGalleryImages = galleryImages;
    }

    /**
     * Only replaces the reference; a notify call is needed afterwards for rows to redraw.
     */
    public void updateData(ArrayList<String> newImages)
    {
        mGalleryImages = newImages;
    }

    /**
     * Holds no fields; the image view is found by id from itemView on each bind and recycle.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ConstraintLayout mLinearLayout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_gallery_image, parent, false);
        return new ViewHolder(mLinearLayout);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        clearAdapter(holder);
    }

    /**
     * Cancels the Glide load on the image view; an IllegalArgumentException from Glide is caught
     * and ignored so recycling still completes.
     */
    protected void clearAdapter(ViewHolder holder)
    {
        try {
            GlideApp.with(mContext).clear((View) holder.itemView.findViewById(R.id.image));
        }
        catch (IllegalArgumentException e ) {
            //apply no changes
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        final ImageView imageView = holder.itemView.findViewById(R.id.image);
        // Captured as final so the click listener sends the same URL that was loaded.
        final String url = mGalleryImages.get(i);
        if (imageView != null) {
            try
            {
                // Failures and OutOfMemoryError are only logged, leaving the cell without a new
                // image.
                GlideApp.with(mContext).load(url).thumbnail(0.2f).centerCrop().into(imageView);
            }
            catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL goes under the "url" extra; no result is expected back.
                Intent intent = new Intent(mContext, CropActivity.class);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero when the list is null.
        if (mGalleryImages != null)
            return mGalleryImages.size();
        else
            return 0;
    }

}
