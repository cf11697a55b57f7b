/*
 * Shows the device's images in a three-column grid. onCreate starts GetGalleryImages, which runs
 * getFilePaths on a background thread: it asks MediaStore for image paths, reduces them to their
 * folders, and lists the jpg, jpeg and png files in each folder. onCreateView builds the
 * RecyclerView with whatever list exists at that moment, and onPostExecute hands the finished list
 * to the adapter only if the view was already built. The flags initializedRecyclerView and
 * errorFound are how the task and the view code learn of each other's state.
 */
package aleksandar.mydiary.Fragments;

import aleksandar.mydiary.Adapters.GalleryAdapter;
import aleksandar.mydiary.R;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class GalleryFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private GalleryAdapter mAdapter;

    /**
     * Written on the background thread; null until the task finishes.
     */
    ArrayList<String> galleryImages;
    boolean gotImages = false;
    boolean initializedRecyclerView = false;
    /**
     * Set when getFilePaths throws; onPostExecute then shows a toast instead of updating the grid.
     */
    boolean errorFound = false;

    View loadingIndicator;

    /**
     * Captured in onCreate so the background query and the toast have a context.
     */
    Activity mActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The task starts before the view exists; whichever finishes first, the list reaches the
        // adapter, either here in onCreateView or later in onPostExecute.
        new GetGalleryImages().execute();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery,container,false);

        loadingIndicator = view.findViewById(R.id.loadingIndicator);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(mActivity,3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // galleryImages is null or already complete here, depending on whether the background task
        // has finished.
        mAdapter = new GalleryAdapter(mActivity,galleryImages);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.scrollToPosition(0);
        // Tells onPostExecute the adapter now exists and can take the loaded list.
        initializedRecyclerView = true;

        return view;
    }

    //Getting image paths
    public ArrayList<String> getFilePaths() {
        // Stays empty when mActivity is null or the query returns no rows.
        ArrayList<String> mListOfAllImages = new ArrayList<String>();
        if (mActivity != null){
            Uri uri;
            Cursor cursor;
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Only the file-path column is read from each MediaStore row.
            String[] projection = { MediaStore.MediaColumns.DATA };

            // Collect the folders of all external images
            SortedSet<String> dirList = new TreeSet<String>();
            String[] directories = null;
            if (uri != null) {
                cursor = mActivity.getContentResolver().query(uri, projection, null,
                        null, null);
            } else
                cursor = null;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Get the field values
                    try {
                        String data = cursor.getString(0);
                        // For "/sdcard/DCIM/a.jpg" this keeps "/sdcard/DCIM". A null path or one
                        // with no "/" throws, and only that row is skipped.
                        dirList.add(data.substring(0, data.lastIndexOf("/")));
                    } catch (Exception e) {
                        continue;
                    }
                }
                while (cursor.moveToNext());
                // The sorted set drops duplicates, so each folder is scanned once and in name
                // order; two images in one folder give one entry.
                directories = new String[dirList.size()];
                dirList.toArray(directories);

                cursor.close();
                // Add all the Gallery
                for (int i = 0; i < dirList.size(); i++) {
                    File imageDir = new File(directories[i]);
                    // listFiles returns null for a missing or unreadable folder, which is then
                    // skipped.
                    File[] imageList = imageDir.listFiles();

                    if (imageList == null)
                        continue;

                    // Add all the images inside gallery
                    for (File imagePath : imageList) {

                        try {
                            if (imagePath.isDirectory()) {
                                imageList = imagePath.listFiles();
                            }
                            // The extension must end the name, in any letter case.
                            String name = imagePath.getName().toLowerCase(Locale.ENGLISH);
                            if (name.endsWith(".jpg")
                                    || name.endsWith(".jpeg")
                                    || name.endsWith(".png")) {
                                // Files come from listing the folder rather than from the
                                // MediaStore rows, so any image file in a folder that holds at
                                // least one indexed image is listed.
                                mListOfAllImages.add(imagePath.getAbsolutePath());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return mListOfAllImages;
    }


    /**
     * Fetching file paths in background
     */
    private class GetGalleryImages extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute() in onCreate calls this before onCreateView has set loadingIndicator, so on
            // a first start this check finds null.
            if (loadingIndicator != null){
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... related) {
            try{
                // These fields are written on the worker thread and read in onPostExecute on the
                // main thread.
                galleryImages = getFilePaths();
                gotImages = true;
            }catch (Exception e){
                errorFound = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On error the loading indicator is left as it is and only the toast appears.
            if (errorFound){
                if (mActivity != null) {
                    Toast.makeText(mActivity, getString(R.string.errorTryAgainText), Toast.LENGTH_LONG).show();
                }
            }
            else {

                if (loadingIndicator != null){
                    loadingIndicator.setVisibility(View.INVISIBLE);
                }

                // If the view does not exist yet, nothing is done here, because onCreateView will
                // pass galleryImages to the adapter itself.
                if (initializedRecyclerView){
                        mAdapter.updateData(galleryImages);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }


}
