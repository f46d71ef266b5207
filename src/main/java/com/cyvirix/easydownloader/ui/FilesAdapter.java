/*
 * Supplies a grid of thumbnails for the entries of one directory. refresh() lists the directory
 * again from disk, falls back to external storage when the directory cannot be read, and sorts
 * with a comparator whose mode the sortBy methods set. changeDirectory and parentDirectory move
 * and then refresh. getView reuses ImageViews and looks in ThumbnailCache under the file path and
 * checked state. On a miss, it starts an ImageAsyncTask that builds both the checked and unchecked
 * thumbnails, caches them and sets the image only if the view still shows that file.
 */
package com.cyvirix.easydownloader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.utils.FileComparator;
import com.cyvirix.easydownloader.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilesAdapter extends BaseAdapter {

    private static final String TAG = FilesAdapter.class.getCanonicalName();

    private Context context;

    /**
     * May start as null; refresh() replaces a null or unreadable directory with external storage.
     */
    private File directory = null;
    private List<File> files = new ArrayList<>();
    /**
     * The sort mode chosen here lasts across later refreshes and directory changes.
     */
    private FileComparator fileComparator = new FileComparator();
    private boolean actionMode = false;

    /**
     * Nothing is listed here, so the grid stays empty until refresh() or a directory change runs.
     */
    public FilesAdapter(Context context, File directory) {
        Log.d(TAG, "init");
        this.context = context;
        this.directory = directory;
    }

    public void setActionMode(boolean mode) {
        Log.d(TAG, "setActionMode");
        Log.d(TAG, "mode = " + mode);
        actionMode = mode;
    }

    /**
     * Each sort method reads the directory from disk again through refresh(), rather than only
     * reordering the current list.
     */
    public void sortByName() {
        Log.d(TAG, "sortByName");
        fileComparator.setSort(FileComparator.SORT_NAME);
        refresh();
    }

    public void sortBySize() {
        Log.d(TAG, "sortBySize");
        fileComparator.setSort(FileComparator.SORT_SIZE);
        refresh();
    }

    public void sortByModified() {
        Log.d(TAG, "sortByModified");
        fileComparator.setSort(FileComparator.SORT_MODIFIED);
        refresh();
    }

    public void sortByType() {
        Log.d(TAG, "sortByType");
        fileComparator.setSort(FileComparator.SORT_TYPE);
        refresh();
    }

    public void refresh() {
        Log.d(TAG, "refresh");

        // The list is cleared before the fallback check, so nothing from the previous listing
        // survives a failed read.
        files.clear();

        // Fall back to external storage if the directory cannot be read
        if (directory == null || !directory.exists() || !directory.isDirectory() || !directory.canRead()) {
            directory = Environment.getExternalStorageDirectory();
            Toast.makeText(context, "Problem reading directory " + directory.getName() + ", going home...", Toast.LENGTH_SHORT).show();
        }

        // listFiles can return null, and the list then stays empty.
        File[] listedFiles = directory.listFiles();

        if (listedFiles != null)
        for (File file : listedFiles) {
            files.add(file);
        }

        Collections.sort(files, fileComparator);

        notifyDataSetChanged();

    }

    public void changeDirectory(File directory) {
        Log.d(TAG, "changeDirectory");
        this.directory = directory;
        refresh();
    }

    /**
     * At the root, getParentFile returns null, and nothing changes or refreshes. directory must
     * already be set, because it is dereferenced here.
     */
    public void parentDirectory() {
        Log.d(TAG, "parentDirectory");
        File parent = directory.getParentFile();
        if (parent != null) {
            directory = parent;
            refresh();
        }
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public boolean isEnabled(int position) {

        if (actionMode) {
            // In action mode only regular files can be selected; directories are disabled.
            File file = (File) getItem(position);
            return !file.isDirectory();
        }

        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay the same across refreshes or
        // re-sorts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The adapter must be attached to a CustomGridView, which supplies the column width and
        // the checked state.
        CustomGridView customGridView = (CustomGridView) parent;

        ImageView imageView;

        if (convertView == null) {

            imageView = new ImageView(context);

            // Stretch horizontally as wide as possible, vertically match column width
            int columnWidth = customGridView.getColumnWidth();
            // Making the height equal to the column width gives square cells.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columnWidth));

            // Use CENTER_CROP to keep aspect ratio
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Only new views get the placeholder, so a recycled view shows its old bitmap until
            // the task for its new file finishes.
            imageView.setImageResource(R.drawable.placeholder);

        } else {

            imageView = (ImageView) convertView;

        }

        File file = files.get(position);

        // A recycled view may still have a task running for the file it showed before; the tag
        // tells that task its result is no longer wanted here.
        imageView.setTag(file);

        boolean isChecked = customGridView.isItemChecked(position);

        // The checked state is part of the cache key, so a checked cell and an unchecked cell of
        // the same file use different bitmaps.
        Bitmap bitmap = ThumbnailCache.getInstance().get(file.getAbsolutePath(), isChecked);

        // Use the cached thumbnail, otherwise build it in the background
        if (bitmap != null) {

            imageView.setImageBitmap(bitmap);

        } else {

            // Each cache miss starts its own task, even if a task for the same file is already
            // running.
            new ImageAsyncTask(imageView).execute(new CheckableFile(file, isChecked));

        }

        return imageView;

    }

    /**
     * Builds thumbnails off the main thread; the view is held weakly so a pending task does not
     * keep a discarded cell alive.
     */
    private class ImageAsyncTask extends AsyncTask<CheckableFile, Void, Bitmap> {

        private WeakReference<ImageView> imageViewReference;

        private File file;

        public ImageAsyncTask(ImageView imageView) {
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(CheckableFile... params) {

            CheckableFile file = params[0];
            // Kept for onPostExecute, which compares it with the view's current tag.
            this.file = file.getFile();

            Bitmap requestedBitmap = FileUtils.createThumbnail(context, file.getFile(), file.isChecked(), true, 200, 200);

            // Also build the thumbnail for the opposite checked state
            Bitmap cachedBitmap = FileUtils.createThumbnail(context, file.getFile(), !file.isChecked(), true, 200, 200);

            ThumbnailCache.getInstance().put(file.getFile().getAbsolutePath(), file.isChecked(), requestedBitmap);
            ThumbnailCache.getInstance().put(file.getFile().getAbsolutePath(), !file.isChecked(), cachedBitmap);

            return requestedBitmap;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // If the view was collected or now shows another file, the result is only kept in the
            // cache.
            if (imageViewReference != null) {

                ImageView imageView = imageViewReference.get();

                // The check uses File.equals, so a view since reused for another file keeps that
                // file's image, and this result stays only in the cache.
                if (imageView != null && file.equals(imageView.getTag())) {

                    imageView.setImageBitmap(bitmap);

                }

            }

        }

    }

}
