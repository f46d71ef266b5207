/*
 * Collects one download request from a form and hands it to the shared Downloader. onCreate binds
 * the fields and fills the directory from the stored "download_directory" preference. The
 * directory can be replaced through the system tree picker on API 21+, whose result
 * onActivityResult turns into a path with getDirectoryFromUri, or through DirectoryChooser on
 * older versions, which reports back to onDirectoryChosen. The start menu item runs start, which
 * checks and normalises the inputs, builds a DownloadObject, passes it to Downloader with a
 * DownloadConfig read from the same preferences, then closes the activity. A directory picked here
 * only fills the form field and is not saved to preferences.
 */
package com.cyvirix.easydownloader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cyvirix.easydownloader.common.DownloadConfig;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.ui.DirectoryChooser;
import com.cyvirix.easydownloader.ui.DirectoryChooserCallback;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * The activity is its own click listener and directory callback, so the button and the pre-21
 * chooser both call back into this instance.
 */
public class AddDownloadActivity extends AppCompatActivity implements View.OnClickListener, DirectoryChooserCallback {

    private final static String TAG = AddDownloadActivity.class.getCanonicalName();

    private Button chooseDirectory;
    private EditText url;
    private EditText filename;
    private EditText directory;
    private EditText username;
    private EditText password;
    private EditText checksum;

    /**
     * Default preferences supply the directory fallback, the overwrite policy and the
     * DownloadConfig; this class only reads them.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_download);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.add_download_title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        url = (EditText) findViewById(R.id.url);
        filename = (EditText) findViewById(R.id.filename);
        directory = (EditText) findViewById(R.id.directory);
        chooseDirectory = (Button) findViewById(R.id.choose_directory);
        // onClick recognises the button by this tag string rather than by id, so the two strings
        // must stay identical.
        chooseDirectory.setTag("choose_directory");
        chooseDirectory.setOnClickListener(this);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        checksum = (EditText) findViewById(R.id.checksum);

        /* Get shared preferences. */
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // When no directory has been saved yet, the field starts with the public Downloads folder.
        directory.setText(sharedPreferences.getString("download_directory", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));

    }

    @Override protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_download, menu);
        return true;
    }

    /**
     * Home closes without starting anything, and start runs start. True is returned for every
     * item, unknown ids included, so each event counts as handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.start:
                start();
                break;
        }
        return true;
    }

    @Override public void onClick(View view) {

        Log.d(TAG, "onClick");
        Object tag = view.getTag();

        if ("choose_directory".equals(tag)) {

            // Tree picking needs API 21. Its result arrives in onActivityResult. Older devices get
            // DirectoryChooser, whose fallback start is the storage root, not the Downloads folder
            // used in onCreate.
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 99);
            } else {
                DirectoryChooser directoryChooser = new DirectoryChooser(this, sharedPreferences.getString("download_directory", Environment.getExternalStorageDirectory().getAbsolutePath()), this);
                directoryChooser.show();
            }
        }
    }

    /**
     * Pre-21 chooser callback: it only updates the form field, and preferences stay as they were.
     */
    @Override public void onDirectoryChosen(File file) {
        Log.d(TAG, "onDirectoryChosen");
        directory.setText(file.getAbsolutePath());
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker returns another result code and leaves the field unchanged.
        if (resultCode == RESULT_OK) {

            Uri uri = resultData.getData();
            // Persisting the read and write grant keeps access to the chosen tree after the app
            // restarts.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String path = getDirectoryFromUri(uri);

            // A tree that cannot be mapped to a file path, such as a volume whose UUID matches
            // none listed, falls back to the storage root.
            if (path == null) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            directory.setText(path);
            Log.d(TAG, "using directory " + path);

        }

    }

    /**
     * Maps a tree URI to an absolute file path, or null. The document id is split at ":" into a
     * volume part and a relative path. For example "primary:Download/Music" gives the external
     * storage directory plus "/Download/Music". Any other volume part is matched against the UUIDs
     * of the mounted storage volumes.
     */
    private String getDirectoryFromUri(Uri uri) {

        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));

        if (DocumentsContract.isDocumentUri(this, docUri)) {

            String[] split = DocumentsContract.getDocumentId(docUri).split(":");

            if ((split != null) && (split.length > 0)) {

                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {

                    // One part means the volume root. For example "primary:" splits to
                    // ["primary"], because split drops trailing empty strings.
                    if (split.length == 1) {
                        return Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }

                } else {

                    try {

                        // Lists the storage volumes by reflection and returns the path of the one
                        // whose UUID equals the volume part of the id.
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

                            // Volumes with no UUID are skipped, and the match is case-sensitive,
                            // unlike the "primary" check above.
                            if ((uuid != null) && uuid.equals(type)) {
                                if (split.length == 1) {
                                    return (String) getPath.invoke(storageVolumeElement);
                                } else {
                                    return getPath.invoke(storageVolumeElement) + "/" + split[1];
                                }
                            }

                        }

                    } catch (Exception e) {
                        // Any reflection failure is only logged and then falls through to null, so
                        // the caller uses its own fallback.
                        e.printStackTrace(System.err);
                    }

                }

            }
        }

        return null;

    }

    /**
     * An empty URL shows a toast and keeps the form open. Otherwise each optional field that is
     * left empty becomes null, so the DownloadObject holds no empty strings.
     */
    private void start() {

        Log.d(TAG, "start");
        String url = this.url.getText().toString();

        if ((url == null) || url.isEmpty()) {

            Toast.makeText(this, R.string.add_download_toast_1, Toast.LENGTH_SHORT).show();

        } else {

            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                url = "https://" + url;
            }

            String filename = this.filename.getText().toString();

            if ((filename == null) || filename.isEmpty()) {
                filename = null;
            }

            String directory = this.directory.getText().toString();

            // An emptied directory field falls back to the saved preference, then to the Downloads
            // folder.
            if ((directory == null) || directory.isEmpty()) {
                directory = sharedPreferences.getString("download_directory", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            }

            File downloadDirectory = new File(directory);

            // The directory must already exist, be a directory and be writable. It is never
            // created here. On failure a toast is shown and the form stays open.
            if ((!downloadDirectory.exists()) || (!downloadDirectory.isDirectory()) || (!downloadDirectory.canWrite())) {

                Toast.makeText(this, R.string.add_download_toast_3, Toast.LENGTH_SHORT).show();

            } else {

                String username = this.username.getText().toString();

                if ((username == null) || username.isEmpty()) {
                    username = null;
                }

                String password = this.password.getText().toString();

                if ((password == null) || password.isEmpty()) {
                    password = null;
                }

                String checksum = this.checksum.getText().toString();

                if ((checksum == null) || checksum.isEmpty()) {
                    checksum = null;
                }

                DownloadObject downloadObject = new DownloadObject();
                downloadObject.setFilename(filename);
                downloadObject.setDirectory(directory);
                downloadObject.setUrl(url);
                downloadObject.setUsername(username);
                downloadObject.setPassword(password);
                downloadObject.setChecksum(checksum);
                // The overwrite flag comes from the "overwrite_policy" preference, which is false
                // when unset.
                downloadObject.setOverwrite(sharedPreferences.getBoolean("overwrite_policy", false));

                // The config is read from preferences again on every start, so a settings change
                // applies to the next download. The activity finishes only after the download has
                // been handed off.
                Downloader.getInstance().startDownload(downloadObject, DownloadConfig.fromSharedPreferences(sharedPreferences));
                Toast.makeText(this, R.string.add_download_toast_2, Toast.LENGTH_SHORT).show();
                finish();

            }

        }

    }

}
