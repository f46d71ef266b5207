/*
 * Preference screen built from R.xml.preferences plus two entries added in code: the download
 * directory and a temporary-file cleaner. The directory entry opens the system tree picker on API
 * 21+ or DirectoryChooser on older versions. Both paths end by writing the chosen path to the
 * "download_directory" preference and to the entry's summary, and AddDownloadActivity reads that
 * preference as its default. The cleaner deletes files through DownloadUtils on a background
 * thread, then refreshes the size summary and shows how many were removed.
 */
package com.cyvirix.easydownloader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import com.cyvirix.easydownloader.ui.DirectoryChooser;
import com.cyvirix.easydownloader.ui.DirectoryChooserCallback;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class SettingsActivity extends PreferenceActivity implements DirectoryChooserCallback {

    private final static String TAG = SettingsActivity.class.getCanonicalName();

    /**
     * These entries are built in code rather than in XML so that their summaries can show the
     * stored path and the current usage.
     */
    private PreferenceScreen downloadDirectory;
    private PreferenceScreen cacheUsage;

    private SharedPreferences sharedPreferences;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        downloadDirectory = getPreferenceManager().createPreferenceScreen(this);
        downloadDirectory.setTitle(R.string.preference_download_directory);
        // With nothing saved, the summary shows the storage root, while AddDownloadActivity falls
        // back to the Downloads folder.
        downloadDirectory.setSummary(sharedPreferences.getString("download_directory", Environment.getExternalStorageDirectory().getAbsolutePath()));
        downloadDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {

                if (Build.VERSION.SDK_INT >= 21) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 99);
                } else {
                    DirectoryChooser directoryChooser = new DirectoryChooser(SettingsActivity.this, sharedPreferences.getString("download_directory", Environment.getExternalStorageDirectory().getAbsolutePath()), SettingsActivity.this);
                    directoryChooser.show();
                }

                return true;

            }
        });

        // The category is looked up by key, so "category_general" must exist in R.xml.preferences
        // or findPreference returns null here.
        PreferenceCategory category = (PreferenceCategory) findPreference("category_general");
        category.addPreference(downloadDirectory);

        cacheUsage = getPreferenceManager().createPreferenceScreen(this);
        cacheUsage.setTitle(R.string.preference_remove_temporary_files);
        // The summary shows the byte total from getDebugLogUsage, made readable by formatBytes.
        cacheUsage.setSummary(getString(R.string.preference_download_directory_used, DownloadUtils.formatBytes(DownloadUtils.getDebugLogUsage(this))));
        cacheUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new RemoveTemporaryFilesAsyncTask().execute();
                return true;
            }
        });

        PreferenceCategory advancedPreferenceCategory = (PreferenceCategory) findPreference("category_advanced");
        advancedPreferenceCategory.addPreference(cacheUsage);

    }

    /**
     * Deletion runs in doInBackground on a worker thread. onPostExecute runs on the UI thread, so
     * it can update the summary and show the toast with the number of files deleted.
     */
    private class RemoveTemporaryFilesAsyncTask extends AsyncTask<Void, Void, Integer> {
        @Override protected Integer doInBackground(Void ... aVoids) {
            Log.d(TAG, "doInBackground");
            return DownloadUtils.removeDebugLogs(SettingsActivity.this);
        }
        @Override protected void onPostExecute(Integer count) {
            Log.d(TAG, "onPostExecute");
            // Usage is measured again after deleting, not assumed to be zero.
            cacheUsage.setSummary(getString(R.string.preference_download_directory_used, DownloadUtils.formatBytes(DownloadUtils.getDebugLogUsage(SettingsActivity.this))));
            Toast.makeText(SettingsActivity.this, getString(R.string.preference_download_directory_toast, count), Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Pre-21 chooser path: the choice is saved at once with commit, the same way the picker result
     * is saved.
     */
    @Override public void onDirectoryChosen(File file) {
        downloadDirectory.setSummary(file.getAbsolutePath());
        sharedPreferences.edit().putString("download_directory", file.getAbsolutePath()).commit();
        Log.d(TAG, "using download directory " + file);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        Log.d(TAG, "onActivityResult");

        // A cancelled picker leaves both the summary and the preference unchanged.
        if (resultCode == RESULT_OK) {

            Uri uri = resultData.getData();
            // The persisted read and write grant keeps access to the tree after the app restarts.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String path = getDirectoryFromUri(uri);

            // An unmappable tree falls back to the storage root, and that root is what gets saved.
            if (path == null) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            downloadDirectory.setSummary(path);
            sharedPreferences.edit().putString("download_directory", path).commit();
            Log.d(TAG, "using download directory " + path);

        }

    }

    /**
     * Maps a tree URI to a path the same way as in AddDownloadActivity. An id such as
     * "primary:Movies" maps into external storage. Any other volume part is matched against each
     * storage volume's UUID, with the part after ":" added to that volume's path.
     */
    private String getDirectoryFromUri(Uri uri) {

        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));

        if (DocumentsContract.isDocumentUri(this, docUri)) {

            String[] split = DocumentsContract.getDocumentId(docUri).split(":");

            if ((split != null) && (split.length > 0)) {

                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {

                    if (split.length == 1) {
                        return Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                } else {

                    try {

                        StorageManager storageManager = (StorageManager) getSystemService(Service.STORAGE_SERVICE);
                        Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                        Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                        Method getUuid = storageVolumeClazz.getMethod("getUuid");
                        Method getPath = storageVolumeClazz.getMethod("getPath");
                        Object result = getVolumeList.invoke(storageManager);
                        int length = Array.getLength(result);

                        for (int i=0; i<length; i++) {

                            Object storageVolumeElement = Array.get(result, i);
                            String uuid = (String) getUuid.invoke(storageVolumeElement);

                            // Volumes with no UUID are skipped, and the comparison is
                            // case-sensitive.
                            if ((uuid != null) && uuid.equals(type)) {
                                if (split.length == 1) {
                                    return (String) getPath.invoke(storageVolumeElement);
                                } else {
                                    return getPath.invoke(storageVolumeElement) + "/" + split[1];
                                }
                            }

                        }

                    } catch (Exception e) {
                        // Reflection errors are logged and fall through to null, so
                        // onActivityResult uses the storage root.
                        e.printStackTrace(System.err);
                    }

                }

            }
        }

        return null;

    }

}
