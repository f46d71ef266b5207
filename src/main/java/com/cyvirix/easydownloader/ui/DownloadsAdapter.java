/*
 * Adapts a list of downloads for a ListView, keeping its own list instead of ArrayAdapter's
 * internal storage. update inserts or replaces an entry and clear removes one, and both then ask
 * the list to redraw. getView fills each recycled row through a holder: file name, URL, a status
 * label chosen from the state code, transferred and expected byte counts, a progress view and a
 * checked-row background. While action mode is on, isEnabled stops rows in state 3 from being
 * selected. The context must be an Activity and the parent must be a ListView, because getView
 * casts both.
 */
package com.cyvirix.easydownloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadsAdapter extends ArrayAdapter<DownloadObject> {

    private static final String TAG = DownloadsAdapter.class.getCanonicalName();

    /**
     * Backs getCount and getItem; the constructor gives ArrayAdapter no list, so ArrayAdapter's
     * own add or remove calls would not change what this adapter reports.
     */
    private List<DownloadObject> downloads;
    private SharedPreferences sharedPreferences;
    /**
     * Read only by isEnabled; it is false until setActionMode turns it on.
     */
    private boolean actionMode = false;

    public DownloadsAdapter(Context context) {
        super(context, 0);
        Log.d(TAG, "init");
        downloads = new ArrayList<>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setActionMode(boolean mode) {
        Log.d(TAG, "setActionMode");
        Log.d(TAG, "mode = " + mode);
        actionMode = mode;
    }

    /**
     * Looks up an existing entry with indexOf, which relies on DownloadObject.equals. For example,
     * with [A, B], update(C) gives [C, A, B], and then update(B2), where B2 equals B, gives [C, A,
     * B2]. New downloads therefore appear at the top, and known ones keep their position.
     */
    public void update(DownloadObject downloadObject) {
        Log.d(TAG, "update");
        int index = downloads.indexOf(downloadObject);
        if (index == -1) {
            downloads.add(0, downloadObject);
        } else {
            downloads.set(index, downloadObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the first entry equal to the argument; if none matches, the list is unchanged but
     * the view is still told to redraw.
     */
    public void clear(DownloadObject downloadObject) {
        Log.d(TAG, "clear");

        downloads.remove(downloadObject);
        notifyDataSetChanged();

    }

    @Override
    public boolean isEnabled(int position) {
        // State 3 is the one getView labels as downloading.
        if (actionMode) {
            DownloadObject downloadObject = getItem(position);
            // Running downloads cannot be selected
            return downloadObject.getState() != 3;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public DownloadObject getItem(int position) {
        return downloads.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Download object at this position
        DownloadObject downloadObject = getItem(position);

        // Reference to parent activity
        Activity activity = (Activity) getContext();

        // View holder
        ViewHolder viewHolder;

        if (convertView == null) {

            // The view is inflated with no parent, so the ListView supplies the layout parameters.
            convertView = activity.getLayoutInflater().inflate(R.layout.downloads_item, null);

            viewHolder  = new ViewHolder();
            viewHolder.filename = (TextView) convertView.findViewById(R.id.filename);
            viewHolder.url = (TextView) convertView.findViewById(R.id.url);
            viewHolder.status =  (TextView) convertView.findViewById(R.id.status);
            viewHolder.transferred = (TextView) convertView.findViewById(R.id.transferred);
            viewHolder.progress = (ProgressView) convertView.findViewById(R.id.progress);
            viewHolder.tableLayout = (TableLayout) convertView.findViewById(R.id.table_layout);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);

            // Storing the holder lets recycled rows skip the findViewById lookups on later calls.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A download whose file name is not known yet is shown as "?".
        viewHolder.filename.setText(downloadObject.getFilename() == null ? "?" : downloadObject.getFilename());
        viewHolder.url.setText(downloadObject.getUrl());

        // Each known state code selects its own label resource. A code not listed here leaves the
        // status text as it was, and on a recycled row that is the previous row's text.
        switch (downloadObject.getState()) {
            case 2: {
                viewHolder.status.setText(R.string.state_label_head);
                break;
            }
            case 3: {
                viewHolder.status.setText(R.string.state_label_downloading);
                break;
            }
            case 1: {
                viewHolder.status.setText(R.string.state_label_queued);
                break;
            }
            case 4: {
                viewHolder.status.setText(R.string.state_label_completed);
                break;
            }
            case 5: {
                viewHolder.status.setText(R.string.state_label_stopped);
                break;
            }
            case 93: {
                viewHolder.status.setText(R.string.state_label_error_disk);
                break;
            }
            case 90: {
                viewHolder.status.setText(R.string.state_label_error_io);
                break;
            }
            case 92: {
                viewHolder.status.setText(R.string.state_label_error_authentication);
                break;
            }
            case 94: {
                // For state 94, the label is a format string filled with the download's status
                // value.
                viewHolder.status.setText(getContext().getString(R.string.state_label_status, downloadObject.getStatus()));
                break;
            }
            case 91: {
                viewHolder.status.setText(R.string.state_label_exists);
                break;
            }
        }

        // Both byte counts go through the same formatter and are joined as "transferred /
        // expected".
        viewHolder.transferred.setText(DownloadUtils.formatBytes(downloadObject.getTransferred()) + " / " + DownloadUtils.formatBytes(downloadObject.getExpected()));

        // The progress view takes the whole object and draws its progress from it.
        viewHolder.progress.setDownloadObject(downloadObject);

        // Highlight checked rows
        ListView listView = (ListView) parent;
        // Both branches set a colour, grey (187, 187, 187) when checked and white otherwise, so a
        // recycled row never keeps the previous row's highlight.
        if (listView.isItemChecked(position)) {
            viewHolder.tableLayout.setBackgroundColor(Color.rgb(187, 187, 187));
        } else {
            viewHolder.tableLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        return convertView;

    }

    // View holder static class
    private static class ViewHolder {
        TableLayout tableLayout;
        TextView filename;
        TextView url;
        TextView status;
        TextView transferred;
        ProgressView progress;
        ImageView imageView;
    }

}
