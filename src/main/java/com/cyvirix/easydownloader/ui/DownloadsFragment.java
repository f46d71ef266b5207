/*
 * Shows the list of downloads and lets the user start, pause, resume, clear, inspect, open and
 * delete them. New downloads come from a URL typed into the action-bar search view or from a text
 * file of URLs. The Downloader singleton reports state and progress through this fragment's
 * listener methods, which post adapter and notification updates to the fragment's Handler. Tapping
 * a row records its index in position and opens a side drawer, whose buttons act on that row. Rows
 * saved to the database in onDestroy are read back and removed in onActivityCreated. A
 * connectivity receiver stops running downloads when the wifi_only preference is set and Wi-Fi
 * drops.
 */
package com.cyvirix.easydownloader.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.AddDownloadActivity;
import com.cyvirix.easydownloader.DetailsActivity;
import com.cyvirix.easydownloader.DownloaderActivity;
import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.SettingsActivity;
import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadConfig;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.common.DownloaderListener;
import com.cyvirix.easydownloader.persistence.DatabaseManager;
import com.cyvirix.easydownloader.utils.DownloadUtils;
import com.cyvirix.easydownloader.utils.FileUtils;
import com.cyvirix.easydownloader.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

// Download states: 1 QUEUED, 2 HEAD, 3 DOWNLOADING, 4 COMPLETED, 5 STOPPED,
// 90 ERROR_IO, 91 EXISTS, 92 ERROR_AUTHENTICATION, 93 ERROR_DISK, 94 ERROR_STATUS
public class DownloadsFragment
    extends Fragment
    implements AdapterView.OnItemClickListener,
               SearchView.OnQueryTextListener,
               DownloaderListener,
               View.OnClickListener,
               DialogListener,
               FileChooserCallback {

    /**
     * The class name, used as the log tag for every Log call in this class and its inner classes.
     */
    private static final String TAG = DownloadsFragment.class.getName();

    private SharedPreferences sharedPreferences;
    /**
     * Holds the list rows; it is created in onCreateView, filled in onActivityCreated, and walked
     * by onDestroy, WifiReceiver and batchClear.
     */
    private DownloadsAdapter downloadsAdapter;
    private SearchView searchView;
    /**
     * Opened in onCreate and closed at the end of onDestroy, after every row has been written
     * back.
     */
    private DatabaseManager databaseManager;
    /**
     * These four labels sit in the side drawer and are filled by onItemClick for the tapped row.
     */
    private TextView filename;
    private TextView directory;
    private TextView contentType;
    private TextView url;
    private DrawerLayout drawerLayout;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the fragment; Downloader callbacks use it to reach that thread before touching
     * the adapter.
     */
    private Handler handler;
    /**
     * Index of the row shown in the drawer, or -1 for none; onClick does nothing while it is -1,
     * and it is shifted or reset whenever rows are added above it or removed.
     */
    private int position;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only runs while the fragment
     * exists.
     */
    private WifiReceiver wifiReceiver;
    private ListView listView;

    public static DownloadsFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new DownloadsFragment();
    }

    /**
     * Starts with no row chosen, so drawer buttons are ignored until a row has been tapped.
     */
    public DownloadsFragment() {
        handler = new Handler();
        position = -1;
    }

    /**
     * Each registration here has a matching unregister call in onDestroy: the Downloader listener
     * and the connectivity receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        databaseManager = new DatabaseManager(getContext());
        Downloader.getInstance().registerListener(this);
        wifiReceiver = new WifiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // This broadcast fires on network connectivity changes; WifiReceiver then decides whether
        // Wi-Fi is still up.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getActivity().registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * Stops every row still in DOWNLOADING (3), marks it STOPPED (5) and saves every row, whatever
     * its state, so onActivityCreated can restore the list next time.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        getActivity().unregisterReceiver(wifiReceiver);
        Downloader.getInstance().unregisterListener(this);
        int stopped = 0;
        int resumable = 0;
        for (int i = 0; i < downloadsAdapter.getCount(); i++) {
            DownloadObject downloadObject = downloadsAdapter.getItem(i);
            if (downloadObject.getState() == 3) {
                Downloader.getInstance().stopDownload(downloadObject);
                downloadObject.setState(5);
                // A row whose last HTTP status was 206 (Partial Content) is counted as resumable;
                // for example, three running rows, two with 206, give a toast built from 3 and 2.
                if (downloadObject.getStatus() == 206) {
                    resumable++;
                }
                stopped++;
            }
            // This runs for every row, not only stopped ones, so completed and failed rows also
            // survive into the next session.
            databaseManager.addDownloadObject(downloadObject);
        }
        // The database is closed here, after the last write; nothing in this class touches it
        // afterwards.
        databaseManager.close();
        if (stopped > 0) {
            Toast.makeText(getContext(),
                getString(R.string.downloads_toast_1, stopped, resumable),
                Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    /**
     * Builds the list and drawer views; the list uses modal multi-choice, so a long press starts
     * the action mode handled by DownloadsMultiChoiceModeListener.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = layoutInflater.inflate(R.layout.downloads, viewGroup, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new DownloadsMultiChoiceModeListener());
        downloadsAdapter = new DownloadsAdapter(getContext());
        listView.setAdapter(downloadsAdapter);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer);
        // Each of the six drawer buttons gets a string tag and this fragment as listener; onClick
        // tells them apart by comparing the tag.
        Button pause = (Button) view.findViewById(R.id.pause);
        pause.setTag("pause");
        pause.setOnClickListener(this);
        Button resume = (Button) view.findViewById(R.id.resume);
        resume.setTag("resume");
        resume.setOnClickListener(this);
        Button clear = (Button) view.findViewById(R.id.clear);
        clear.setTag("clear");
        clear.setOnClickListener(this);
        Button details = (Button) view.findViewById(R.id.details);
        details.setTag("details");
        details.setOnClickListener(this);
        Button open = (Button) view.findViewById(R.id.open);
        open.setTag("open");
        open.setOnClickListener(this);
        Button delete = (Button) view.findViewById(R.id.delete);
        delete.setTag("delete");
        delete.setOnClickListener(this);
        filename = (TextView) view.findViewById(R.id.filename);
        url = (TextView) view.findViewById(R.id.url);
        directory = (TextView) view.findViewById(R.id.directory);
        contentType = (TextView) view.findViewById(R.id.content_type);
        return view;
    }

    /**
     * Runs after onCreateView, so the adapter exists; saved rows are loaded into it first and only
     * then deleted from the database, so the table holds rows only between onDestroy and the next
     * start.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        for (DownloadObject downloadObject : databaseManager.findAllDownloadObjects()) {
            downloadsAdapter.update(downloadObject);
        }
        databaseManager.removeAllDownloadObjects();
    }

    /**
     * The search view in the menu serves as a URL entry box: URI input type, a Go action key, and
     * onQueryTextSubmit as the handler.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        menuInflater.inflate(R.menu.downloads, menu);
        MenuItem menuItem = menu.findItem(R.id.url);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        searchView.setImeOptions(EditorInfo.IME_ACTION_GO);
        searchView.setQueryHint(getString(R.string.downloads_query_hint));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Import uses the system document picker on API 21 and above, answered in onActivityResult
     * under request code 99; older devices use FileChooser, answered in onFileChosen; both paths
     * end in importDownloads.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (menuItem.getItemId()) {
        case R.id.add_download:
            Intent addIntent = new Intent(getContext(), AddDownloadActivity.class);
            getContext().startActivity(addIntent);
            return true;
        case R.id.import_downloads:
            if (Build.VERSION.SDK_INT >= 21) {
                Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                importIntent.setType("text/*");
                startActivityForResult(importIntent, 99);
            } else {
                FileChooser fileChooser = new FileChooser(getContext(),
                    Environment.getExternalStorageDirectory().getAbsolutePath(), this);
                fileChooser.show();
            }
            return true;
        case R.id.settings:
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(settingsIntent);
            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Fills the drawer labels for the tapped row, each with its label in blue via Html.fromHtml,
     * and remembers the row index for the drawer buttons.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        Log.d(TAG, "onItemClick");
        DownloadObject downloadObject = downloadsAdapter.getItem(i);
        filename.setText(
            Html.fromHtml(
                "<font color='blue'>" +
                getString(R.string.downloads_label_filename) +
                "</font> " +
                downloadObject.getFilename()));
        directory.setText(
            Html.fromHtml(
                "<font color='blue'>" +
                getString(R.string.downloads_label_directory) +
                "</font> " +
                downloadObject.getDirectory()));
        url.setText(
            Html.fromHtml(
                "<font color='blue'>" +
                getString(R.string.downloads_label_url) +
                "</font> " +
                downloadObject.getUrl()));
        // When the download has no Content-Type header value, the drawer shows "-" instead.
        String contentTypeText = downloadObject.getHeaderFirstValue("Content-Type");
        contentType.setText(
            Html.fromHtml(
                "<font color='blue'>" +
                getString(R.string.downloads_label_type) +
                "</font> " +
                (contentTypeText == null ? "-" : contentTypeText)));
        drawerLayout.openDrawer(Gravity.END);
        position = i;
    }

    /**
     * Each drawer button acts only when the chosen row is in an allowed state: pause needs 3;
     * resume needs 5 or 90; clear and details need any state but 1, 2 and 3; open and delete need
     * 4. Any other state shows a toast, and every branch closes the drawer.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        if (position == -1) {
            return;
        }
        // The row picked at the last tap; position is kept in step with the list by
        // onDownloadStateChanged and by the clear and delete paths.
        DownloadObject downloadObject = downloadsAdapter.getItem(position);
        if ("pause".equals(view.getTag())) {
            if (downloadObject.getState() == 3) {
                Downloader.getInstance().stopDownload(downloadObject);
            } else {
                Toast.makeText(getContext(), R.string.downloads_toast_2, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is not DOWNLOADING - ignoring request");
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
        if ("resume".equals(view.getTag())) {
            if (downloadObject.getState() == 5 ||
                downloadObject.getState() == 90) {
                // The same Wi-Fi-only check guards every path that starts a download directly from
                // the screen: resume, URL submit, and the authentication and exists dialogs.
                if (sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.downloads_toast_6, Toast.LENGTH_SHORT).show();
                } else {
                    // Resume always sets overwrite to true, whatever the overwrite_policy
                    // preference says, whereas a new download from the search view takes that
                    // preference.
                    downloadObject.setOverwrite(true);
                    Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
                }
            } else {
                Toast.makeText(getContext(), R.string.downloads_toast_3, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is not STOPPED or ERROR_IO - ignoring request");
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
        if ("clear".equals(view.getTag())) {
            if (downloadObject.getState() == 1 ||
                downloadObject.getState() == 2 ||
                downloadObject.getState() == 3) {
                Toast.makeText(getContext(), R.string.downloads_toast_4, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is QUEUED or HEAD or DOWNLOADING - ignoring request");
            } else {
                // Only finished, stopped or failed rows can be removed this way; a running one is
                // refused above.
                downloadsAdapter.clear(downloadObject);
                // The row is gone, so its index now points at another one.
                position = -1;
                Toast.makeText(getContext(), getString(R.string.downloads_toast_13, downloadObject.getFilename()), Toast.LENGTH_SHORT).show();
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
        if ("details".equals(view.getTag())) {
            if (downloadObject.getState() == 1 ||
                downloadObject.getState() == 2 ||
                downloadObject.getState() == 3) {
                Toast.makeText(getContext(), R.string.downloads_toast_5, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is QUEUED or HEAD or DOWNLOADING - ignoring request");
            } else {
                // DetailsActivity receives the download's id and filename as extras.
                Intent detailsIntent = new Intent(getContext(), DetailsActivity.class);
                detailsIntent.putExtra("id", downloadObject.getId());
                detailsIntent.putExtra("filename", downloadObject.getFilename());
                getContext().startActivity(detailsIntent);
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
        if ("open".equals(view.getTag())) {
            if (downloadObject.getState() == 4) {
                open(downloadObject);
            } else {
                Toast.makeText(getContext(), R.string.downloads_toast_19, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is not COMPLETED - ignoring request");
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
        if ("delete".equals(view.getTag())) {
            if (downloadObject.getState() == 4) {
                delete(downloadObject);
            } else {
                Toast.makeText(getContext(), R.string.downloads_toast_20, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "state is not COMPLETED - ignoring request");
            }
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Opens a completed download with an app the user picks; the file is located from the
     * directory and filename stored on the download object.
     */
    private void open(DownloadObject downloadObject) {
        Log.d(TAG, "open");
        if (downloadObject == null || downloadObject.getFilename() == null) {
            Log.w(TAG, "download object or filename is null - returning");
            return;
        }
        File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());
        String extension = FileUtils.extensionFromFilename(file.getName());
        // A filename without an extension gets a toast and no open attempt.
        if (extension == null) {
            Toast.makeText(getContext(), getString(R.string.downloads_toast_15, file.getName()), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // MimeTypeMap maps the extension to a MIME type, which is null for extensions it
                // does not know.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The file is shared as a FileProvider content URI under this authority, which
                // must match the provider declared in the manifest; any exception, such as a file
                // outside the provider's configured paths, shows the open-failure toast.
                intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                    "com.cyvirix.easydownloader.provider", file), mimeType);
                // Lets the chosen app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.files_title_open)));
            } catch (Exception e) {
                Toast.makeText(getContext(), getString(R.string.downloads_toast_16, file.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the file of a completed download; the row is removed only when the file existed and
     * was deleted, otherwise it stays and a failure toast is shown.
     */
    private void delete(DownloadObject downloadObject) {
        Log.d(TAG, "delete");
        if (downloadObject == null || downloadObject.getFilename() == null) {
            Log.w(TAG, "download object or filename is null - returning");
            return;
        }
        File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());
        if (file.exists() && file.delete()) {
            Toast.makeText(getContext(), getString(R.string.downloads_toast_17, file.getName()), Toast.LENGTH_SHORT).show();
            downloadsAdapter.clear(downloadObject);
            // Rows after the removed one shift up, so the remembered index is dropped.
            position = -1;
        } else {
            Toast.makeText(getContext(), getString(R.string.downloads_toast_18, file.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a download straight from the typed URL. An empty query is ignored and reported as
     * handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit");
        if (query == null || query.length() == 0) {
            Log.w(TAG, "received empty query");
            return true;
        }
        String lowerQuery = query.toLowerCase();
        if (!lowerQuery.startsWith("http://") && !lowerQuery.startsWith("https://")) {
            query = "http://" + query;
        }
        if (sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
            Toast.makeText(getContext(), R.string.downloads_toast_6, Toast.LENGTH_SHORT).show();
        } else {
            DownloadObject downloadObject = new DownloadObject();
            // The target directory comes from the download_directory preference, falling back to
            // the public Downloads directory.
            downloadObject.setDirectory(sharedPreferences.getString("download_directory",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
            downloadObject.setOverwrite(sharedPreferences.getBoolean("overwrite_policy", false));
            downloadObject.setUrl(query);
            Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
            Toast.makeText(getContext(), R.string.downloads_toast_7, Toast.LENGTH_SHORT).show();
        }
        // The search view collapses in both branches; returning false leaves the SearchView's
        // default submit handling in place.
        searchView.setIconified(true);
        return false;
    }

    /**
     * Typing does not filter the list; only a submit acts.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange");
        return false;
    }

    /**
     * The adapter and notification work is posted to the handler's thread, while the switch below
     * runs on the calling thread and shows the dialogs or starts a vibration.
     */
    @Override
    public void onDownloadStateChanged(final DownloadObject downloadObject) {
        Log.d(TAG, "onDownloadStateChanged");
        Log.d(TAG, "state = " + downloadObject.getState());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The count is read before the update, so growth afterwards means the update added
                // a new row rather than changed an existing one; for example, with position 2 and
                // the count going from 5 to 6, position becomes 3.
                int count = downloadsAdapter.getCount();
                downloadsAdapter.update(downloadObject);
                // A new download goes on top, so the tapped row moves down by one.
                if (position != -1 && downloadsAdapter.getCount() > count) {
                    position++;
                }
                notification(downloadObject);
            }
        });
        // COMPLETED (4) triggers a vibration; AUTHENTICATION (92), DISK (93) and EXISTS (91)
        // errors show a dialog whose answer comes back to the matching on...Dialog method of this
        // fragment.
        switch (downloadObject.getState()) {
        case 4:
            vibrate();
            break;
        case 92:
            Log.d(TAG, "show authentication dialog");
            AuthenticationErrorDialog authenticationErrorDialog = new AuthenticationErrorDialog();
            authenticationErrorDialog.setDialogListener(this);
            authenticationErrorDialog.setDownloadObject(downloadObject);
            authenticationErrorDialog.show(getActivity().getFragmentManager(), "error_authentication");
            break;
        case 93:
            Log.d(TAG, "show disk dialog");
            DiskErrorDialog diskErrorDialog = new DiskErrorDialog();
            diskErrorDialog.setDialogListener(this);
            diskErrorDialog.setDownloadObject(downloadObject);
            diskErrorDialog.show(getActivity().getFragmentManager(), "error_disk");
            break;
        case 91:
            Log.d(TAG, "show exists dialog");
            ExistsErrorDialog existsErrorDialog = new ExistsErrorDialog();
            existsErrorDialog.setDialogListener(this);
            existsErrorDialog.setDownloadObject(downloadObject);
            existsErrorDialog.show(getActivity().getFragmentManager(), "error_exists");
            break;
        default:
            break;
        }
    }

    /**
     * Progress only refreshes the row and its notification, both on the handler's thread.
     */
    @Override
    public void onDownloadProgressChanged(final DownloadObject downloadObject) {
        Log.d(TAG, "onDownloadProgressChanged");
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadsAdapter.update(downloadObject);
                notification(downloadObject);
            }
        });
    }

    /**
     * The expected checksum stored on the download is compared with the calculated one using
     * equals; only a mismatch shows the dialog, whose positive answer deletes the file.
     */
    @Override
    public void onDownloadChecksumCalculated(DownloadObject downloadObject, String checksum) {
        Log.d(TAG, "onDownloadChecksumCalculated");
        if (downloadObject.getChecksum().equals(checksum) == false) {
            ChecksumErrorDialog checksumErrorDialog = new ChecksumErrorDialog();
            checksumErrorDialog.setDialogListener(this);
            checksumErrorDialog.setDownloadObject(downloadObject);
            checksumErrorDialog.setCalculatedChecksum(checksum);
            checksumErrorDialog.show(getActivity().getFragmentManager(), "error_checksum");
        }
    }

    /**
     * These callbacks are required by DialogListener, but the fragment takes no action for them.
     */
    @Override
    public void onActiveErrorDialogNegative() {

    }

    @Override
    public void onActiveErrorDialogPositive() {

    }

    @Override
    public void onAuthenticationErrorDialogNegative(DownloadObject downloadObject) {
        Log.d(TAG, "onAuthenticationErrorDialogNegative");
    }

    /**
     * Retries the same download object after the authentication dialog, still subject to the
     * Wi-Fi-only rule.
     */
    @Override
    public void onAuthenticationErrorDialogPositive(DownloadObject downloadObject) {
        Log.d(TAG, "onAuthenticationErrorDialogPositive");
        if (sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
            Toast.makeText(getContext(), R.string.downloads_toast_6, Toast.LENGTH_SHORT).show();
        } else {
            Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
        }
    }

    @Override
    public void onChecksumErrorDialogNegative(DownloadObject downloadObject, String checksum) {

    }

    /**
     * Deletes the downloaded file after a checksum mismatch is confirmed; the row stays in the
     * list, and the toast reports whether the delete succeeded.
     */
    @Override
    public void onChecksumErrorDialogPositive(DownloadObject downloadObject, String checksum) {
        File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());
        if (file.delete()) {
            Toast.makeText(getContext(),
                getString(R.string.downloads_toast_8, file.getName()),
                Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(),
                getString(R.string.downloads_toast_9, file.getName()),
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDiskErrorDialogPositive(DownloadObject downloadObject) {
        Log.d(TAG, "onDiskErrorDialogPositive");
    }

    @Override
    public void onExistsErrorDialogNegative(DownloadObject downloadObject) {
        Log.d(TAG, "onExistsErrorDialogNegative");
    }

    /**
     * Retries the same download object after the file-exists dialog, subject to the Wi-Fi-only
     * rule.
     */
    @Override
    public void onExistsErrorDialogPositive(DownloadObject downloadObject) {
        Log.d(TAG, "onExistsErrorDialogPositive");
        if (sharedPreferences.getBoolean("wifi_only", false) && !NetworkUtils.isWifiConnected(getContext())) {
            Toast.makeText(getContext(), R.string.downloads_toast_6, Toast.LENGTH_SHORT).show();
        } else {
            Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
        }
    }

    @Override
    public void onBookmarkDialogNegative() {
    }

    @Override
    public void onBookmarkDialogPositive(BookmarkObject bookmarkObject) {
    }

    @Override
    public void onRenameDialogNegative(File file) {
    }

    @Override
    public void onRenameDialogPositive(File file, String newName) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
        Log.d(TAG, "onActivityResult");
        // 99 is the request code used for ACTION_OPEN_DOCUMENT in onOptionsItemSelected. The
        // display name is cut from the URI path after the last ':' and then after the last '/'.
        // For example, "/document/primary:Download/list.txt" becomes "list.txt". A failure is only
        // logged.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                ContentResolver contentResolver = getContext().getContentResolver();
                try {
                    Uri uri = resultData.getData();
                    String filename = uri.getPath();
                    if (filename.lastIndexOf(":") != -1) {
                        filename = filename.substring(filename.lastIndexOf(":") + 1);
                    }
                    if (filename.lastIndexOf("/") != -1) {
                        filename = filename.substring(filename.lastIndexOf("/") + 1);
                    }
                    // importDownloads closes this stream through its reader when it finishes
                    // reading.
                    importDownloads(filename, contentResolver.openInputStream(uri));
                } catch (Exception e) {
                    Log.w(TAG, "error opening imported file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Answer from the pre-API-21 FileChooser; if the file cannot be opened, the error is only
     * logged.
     */
    @Override
    public void onFileChosen(File file) {
        Log.d(TAG, "onFileChosen");
        try {
            importDownloads(file.getName(), new FileInputStream(file));
        } catch (Exception e) {
            Log.w(TAG, "error opening imported file: " + e.getMessage());
        }
    }

    /**
     * Starts one download per line of the stream, every line taken as a URL as it is, with no
     * scheme added; the toast is shown on the calling thread before the reader thread starts.
     */
    private void importDownloads(final String filename, final InputStream inputStream) {
        Log.d(TAG, "importDownloads");
        Toast.makeText(getContext(), getString(R.string.downloads_toast_14, filename), Toast.LENGTH_SHORT).show();
        // The whole read, including every sleep, runs on a thread of its own, so the screen stays
        // responsive.
        new Thread(new Runnable() {

            @Override
            public void run() {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(inputStream));
                    String url;
                    // Any exception, including one from startDownload, ends the loop, and the
                    // remaining lines are not started.
                    while ((url = br.readLine()) != null) {
                        final DownloadObject downloadObject = new DownloadObject();
                        downloadObject.setDirectory(
                            sharedPreferences.getString("download_directory",
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
                        downloadObject.setOverwrite(sharedPreferences.getBoolean("overwrite_policy", false));
                        downloadObject.setUrl(url);
                        Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
                        // Starts are spaced 100 ms apart; for example, three lines start at about
                        // 0, 100 and 200 ms.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error starting download from imported url: " + e.getMessage());
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "error closing file reader: " + e.getMessage());
                    }
                }
            }

        }).start();

    }

    /**
     * Posted to the handler so the device vibrates from the handler's thread; the vibrate
     * preference (default false) is read when the task runs, and a failure is only logged.
     */
    private void vibrate() {
        Log.d(TAG, "vibrate");
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (sharedPreferences.getBoolean("vibrate", false)) {
                    try {
                        Log.d(TAG, "vibrating device for 500 ms");
                        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500L);
                    } catch (Exception e) {
                        Log.w(TAG, "error vibrating device: " + e.getMessage());
                    }
                }
            }

        });
    }

    /**
     * Posts or updates the notification for one download; nothing is shown when the notifications
     * preference (default true) is false.
     */
    private void notification(DownloadObject downloadObject) {
        Log.d(TAG, "notification");
        if (sharedPreferences.getBoolean("notifications", true) == false) {
            return;
        }
        String title = downloadObject.getFilename();
        String message = "";
        // A state not listed here leaves the message empty.
        switch (downloadObject.getState()) {
        case 5:
            message = getString(R.string.notification_label_stopped);
            break;
        case 1:
            message = getString(R.string.notification_label_queued);
            break;
        case 2:
            message = getString(R.string.notification_label_head);
            break;
        case 3:
            // An expected size of -1 shows the bytes transferred; otherwise a percentage with one
            // decimal, e.g. 512 of 2048 bytes gives "25.0 %".
            if (downloadObject.getExpected() == -1) {
                message = getString(R.string.notification_label_downloading, DownloadUtils.formatBytes(downloadObject.getTransferred()));
            } else {
                message = getString(R.string.notification_label_downloading,
                    new DecimalFormat("0.0").format(downloadObject.getTransferred() * 100.0 / (downloadObject.getExpected() * 1.0)) + " %");
            }
            break;
        case 4:
            message = getString(R.string.notification_label_completed, DownloadUtils.formatBytes(downloadObject.getTransferred()));
            break;
        case 92:
            message = getString(R.string.notification_label_error_authentication);
            break;
        case 93:
            message = getString(R.string.notification_label_error_disk);
            break;
        case 91:
            message = getString(R.string.notification_label_exists);
            break;
        case 90:
            message = getString(R.string.notification_label_error_io);
            break;
        case 94:
            message = getString(R.string.notification_label_status, downloadObject.getStatus());
            break;
        }
        // "com.cyvirix.easydownloader" is the channel id passed to the builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "com.cyvirix.easydownloader")
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(title)
            .setContentText(message);
        Intent intent = new Intent(getActivity(), DownloaderActivity.class);
        // Request code 0 with the same intent makes every notification share one PendingIntent,
        // which opens DownloaderActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the download id, so later updates for the same
        // download replace its notification instead of adding new ones.
        notificationManager.notify(downloadObject.getId().hashCode(), builder.build());
    }

    /**
     * Runs on connectivity changes. It acts only when wifi_only is set and Wi-Fi is not connected,
     * then stops running rows and counts resumable ones as onDestroy does, but writes nothing to
     * the database.
     */
    private class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (sharedPreferences.getBoolean("wifi_only", false) == false) {
                return;
            }
            if (NetworkUtils.isWifiConnected(getContext()) == true) {
                return;
            }
            int stopped = 0;
            int resumable = 0;
            for (int i = 0; i < downloadsAdapter.getCount(); i++) {
                DownloadObject downloadObject = downloadsAdapter.getItem(i);
                if (downloadObject.getState() == 3) {
                    Downloader.getInstance().stopDownload(downloadObject);
                    downloadObject.setState(5);
                    if (downloadObject.getStatus() == 206) {
                        resumable++;
                    }
                    stopped++;
                }
            }
            if (stopped > 0) {
                Toast.makeText(getContext(),
                    getString(R.string.downloads_toast_12, stopped, resumable),
                    Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Handles the long-press selection mode, in which checked rows can be cleared together.
     */
    private class DownloadsMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            Log.d(TAG, "onItemCheckedStateChanged");
            DownloadObject downloadObject = (DownloadObject) listView.getItemAtPosition(position);
            // Checking a running row ends the whole selection mode with a toast, instead of only
            // refusing that row.
            if (downloadObject.getState() == 3) {
                mode.finish();
                Toast.makeText(getContext(), R.string.downloads_toast_10, Toast.LENGTH_SHORT).show();
            } else {
                // The title shows the number of checked rows, and the adapter is told to redraw
                // its rows.
                mode.setTitle(getString(R.string.downloads_selection, listView.getCheckedItemCount()));
                downloadsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(TAG, "onActionItemClicked");
            // Only the clear action is handled; any other item returns false.
            if (item.getItemId() == R.id.clear) {
                batchClear();
                mode.finish();
                return true;
            }
            return false;
        }

        /**
         * Clears every checked row that is not running. Rows are collected first and removed
         * afterwards, because the checked keys are list positions, and removing while reading
         * would make later keys point at other rows.
         */
        private void batchClear() {
            Log.d(TAG, "batchClear");
            int cleared = 0;
            List<DownloadObject> downloadObjects = new ArrayList<DownloadObject>();
            SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
            for (int i = 0; i < sparseArray.size(); i++) {
                // The sparse array can also hold unchecked entries, so only entries with a true
                // value are used.
                if (sparseArray.valueAt(i)) {
                    DownloadObject downloadObject = downloadsAdapter.getItem(sparseArray.keyAt(i));
                    if (downloadObject.getState() == 3) {
                        Log.w(TAG, "ignoring download " + downloadObject.getId());
                        continue;
                    }
                    downloadObjects.add(downloadObject);
                    Log.d(TAG, "requesting to clear download " + downloadObject.getId());
                }
            }
            for (DownloadObject downloadObject : downloadObjects) {
                downloadsAdapter.clear(downloadObject);
                cleared++;
            }
            // Removal shifts the remaining rows, so the drawer's remembered index is dropped.
            position = -1;
            Toast.makeText(getContext(),
                getString(R.string.downloads_toast_11, cleared),
                Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onCreateActionMode");
            mode.getMenuInflater().inflate(R.menu.downloads_cab, menu);
            // The adapter is switched into selection mode here and back out in
            // onDestroyActionMode.
            downloadsAdapter.setActionMode(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d(TAG, "onDestroyActionMode");
            downloadsAdapter.setActionMode(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.d(TAG, "onPrepareActionMode");
            return true;
        }

    }

}
