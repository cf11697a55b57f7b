/*
 * Shows a list of image URL strings as center-cropped thumbnails loaded through GlideApp, and
 * hands a tapped image to the hosting EntryEditorActivity. The list is held by reference;
 * changeData replaces it without notifying the RecyclerView, so the caller must trigger the
 * refresh. Clicking assumes the context is an EntryEditorActivity.
 */
package aleksandar.mydiary.Adapters;

import aleksandar.mydiary.EntryEditor.EntryEditorActivity;
import aleksandar.mydiary.GlidePackage.GlideApp;
import aleksandar.mydiary.R;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ExtraImagesAdapter extends RecyclerView.Adapter<ExtraImagesAdapter.ViewHolder>
{
    private List<String> mDataset;
    private Context mContext;

    public ExtraImagesAdapter(Context mContext, List<String> dataSet)
    {
        this.mContext = mContext;
        mDataset = dataSet;
    }

    /**
     * Only swaps the reference; a notify call is needed afterwards for rows to redraw.
     */
    public void changeData(List<String> newData){
        mDataset = newData;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        private ConstraintLayout mLinearLayout;

        private ViewHolder(ConstraintLayout linearLayout)
        {
            super(linearLayout);
            mLinearLayout = linearLayout;
        }
    }

    @Override
    public ExtraImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ConstraintLayout mLinearLayout = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_extra_image, parent, false);

        return new ViewHolder(mLinearLayout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int pos)
    {
        final ImageView imageView = holder.mLinearLayout.findViewById(R.id.image);

        // Captured as final for the click listener below, which passes the same string with false
        // to openImageView.
        final String url = mDataset.get(pos);

        if (imageView != null) {
            try {
                // The 0.2 thumbnail shows a fifth-size version while the full image loads;
                // failures and OutOfMemoryError are only logged.
                GlideApp.with(mContext).load(url).thumbnail(0.2f).centerCrop().into(imageView);
            }
            catch (Exception | OutOfMemoryError e) {
                Log.v("TAG", "OOM happened");
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EntryEditorActivity) mContext).openImageView(url, false);
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        // Zero when the list is null.
        if (mDataset != null)
            return mDataset.size();
        else
            return 0;
    }
}
