package com.cyvirix.easydownloader;

import static com.cyvirix.easydownloader.DownloaderActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.common.DownloaderListener;
import com.cyvirix.easydownloader.ui.DownloadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddDownloadActivityTest {

    /** Registers the external-storage documents provider as a device has it. */
    static void registerStorageProvider() {
        ProviderInfo info = new ProviderInfo();
        info.packageName = "com.android.externalstorage";
        info.name = "com.android.externalstorage.ExternalStorageProvider";
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void startChecksTheFormThenQueuesTheDownloadAndCloses() throws Exception {
        ActivityController<DownloaderActivity> main = Robolectric.buildActivity(DownloaderActivity.class).setup();
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) f.onOptionsItemSelected(new RoboMenuItem(R.id.add_download));
        }
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class, intent).setup();
        AddDownloadActivity a = c.get();
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(downloads, text(a, R.id.directory));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertEquals(a.getString(R.string.add_download_toast_1), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        type(a, R.id.url, "127.0.0.1:" + port + "/file.bin");
        type(a, R.id.directory, downloads + "/missing");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertEquals(a.getString(R.string.add_download_toast_3), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        List<DownloadObject> seen = new CopyOnWriteArrayList<>();
        DownloaderListener listener = new DownloaderListener() {
            public void onDownloadStateChanged(DownloadObject o) { seen.add(o); }
            public void onDownloadProgressChanged(DownloadObject o) { }
            public void onDownloadChecksumCalculated(DownloadObject o, String checksum) { }
        };
        Downloader.getInstance().registerListener(listener);
        type(a, R.id.directory, downloads);
        type(a, R.id.filename, "named.bin");
        // The user name stays blank: with both credentials, DownloadUtils.formatAuthorizationHeader
        // (issue 3) gives a header value that HttpURLConnection refuses and the task dies running.
        type(a, R.id.password, "secret");
        type(a, R.id.checksum, "0123");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertEquals(a.getString(R.string.add_download_toast_2), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // Nothing listens on the port, so the download ends as an I/O error (90).
        await(() -> !seen.isEmpty() && seen.get(0).getState() == 90 && Downloader.getInstance().getNumActive() == 0);
        DownloadObject o = seen.get(0);
        assertEquals("https://127.0.0.1:" + port + "/file.bin", o.getUrl());
        assertEquals("named.bin", o.getFilename());
        assertEquals(downloads, o.getDirectory());
        assertNull(o.getUsername());
        assertEquals("secret", o.getPassword());
        assertEquals("0123", o.getChecksum());
        Downloader.getInstance().unregisterListener(listener);
        c.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void chooseFolderFillsTheFieldFromTheTreePicker() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("download_directory", "/saved").commit();
        registerStorageProvider();
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class).setup();
        AddDownloadActivity a = c.get();
        assertEquals("/saved", text(a, R.id.directory));
        a.findViewById(R.id.choose_directory).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(99, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("primary:Download/x")));
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/x", text(a, R.id.directory));
        c.pause().stop().destroy();
    }

    @Test
    public void treeUrisMapToFoldersUnderExternalStorage() {
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class).setup();
        AddDownloadActivity a = c.get();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Without the documents provider the URI is not a document URI: the root is used.
        a.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(tree("primary:Music")));
        assertEquals(root, text(a, R.id.directory));
        registerStorageProvider();
        String[][] cases = { { "primary:Music", root + "/Music" }, { "primary", root }, { "primary:", root }, { "1234-ABCD:Music", root } };
        for (String[] t : cases) {
            type(a, R.id.directory, "");
            a.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(tree(t[0])));
            assertEquals(t[0], t[1], text(a, R.id.directory));
        }
        type(a, R.id.directory, "/kept");
        a.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertEquals("/kept", text(a, R.id.directory));
        c.pause().stop().destroy();
    }

}
