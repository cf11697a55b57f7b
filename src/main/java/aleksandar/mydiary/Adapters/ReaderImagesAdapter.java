/*
 * Displays a list of image locations as cards. Each image is loaded into its ImageView with Glide,
 * and a share button copies the image file into the public Pictures directory through the hosting
 * EntryReaderActivity. The Glide request is cleared when a card is recycled, so a reused view does
 * not keep showing the previous image. Load failures and exceptions during binding are caught, so
 * one bad entry does not stop the rest of the list.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.EntryEditor.EntryReaderActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class ReaderImagesAdapter extends RecyclerView.Adapter<ReaderImagesAdapter.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<String> mDataset;
    private Context mContext;

    public ReaderImagesAdapter(Context context, List<String> myDataset) {
        mDataset = myDataset;
        mContext = context;
    }

    /**
     * Only swaps the list reference, so the caller must notify the adapter afterwards for the rows
     * to refresh.
     */
    public void changeData(List<String> dataset) {
        mDataset = dataset;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLinearLayout;

        private ViewHolder(ConstraintLayout linearLayout) {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    @Override
    public ReaderImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_reader_image, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels the image load tied to this holder before the holder is reused for another row.
        clearAdapter(holder);
    }

    protected void clearAdapter(ViewHolder holder) {
        try {
            // Clears the Glide target on the imageView child; any failure, including
            // OutOfMemoryError, is only logged.
            GlideApp.with(mContext).clear((View) holder.mLinearLayout.findViewById(R.id.imageView));
        } catch (Exception | OutOfMemoryError e) {
            Log.v("TAG", "OOM happened");
        }
    }

    @Override
    public void onBindViewHolder(final ReaderImagesAdapter.ViewHolder holder, final int position) {

        try {
            ImageView image = holder.mLinearLayout.findViewById(R.id.imageView);

            final String url = mDataset.get(position);
            // If the layout has no imageView, loading is skipped but the share button is still
            // wired.
            if (image != null) {
                try {
                    GlideApp.with(mContext).load(url).into(image);
                } catch (Exception | OutOfMemoryError e) {
                    Log.v("TAG", "OOM happened");
                }
            }

            View shareButton = holder.mLinearLayout.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying happens only when the adapter's context is an EntryReaderActivity;
                    // otherwise the tap does nothing. The source is the bound location and the
                    // destination is the absolute path of the public Pictures directory.
                    if (mContext instanceof EntryReaderActivity) {
                        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        ((EntryReaderActivity) mContext).copyFile(url, picturesDir.getAbsolutePath());

                    }
                }
            });
        }catch (Exception e) {

        }

    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        if(mDataset != null) {
            return mDataset.size();
        }else{
            return 0;
        }
    }
}
