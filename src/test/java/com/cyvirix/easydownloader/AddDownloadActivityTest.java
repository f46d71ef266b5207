/*
 * Drives the add-download form through its menu item and result callbacks under Robolectric. One
 * test opens the form from the downloads tab's menu and checks that each bad input is refused with
 * its own toast while the form stays open. It then queues a valid entry and follows the row until
 * the engine gives up on an unused loopback port. The other test checks how a folder chosen in the
 * system tree picker becomes a path in the directory field, with and without a registered
 * documents provider.
 */
package com.cyvirix.easydownloader;

import static com.cyvirix.easydownloader.DownloaderActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.ui.DownloadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AddDownloadActivityTest {

    /** Registers the external-storage documents provider as a device has it. */
    static void registerStorageProvider() {
        // Registering the provider together with an intent filter for
        // DocumentsContract.PROVIDER_INTERFACE lets tree URIs with this authority be recognised as
        // document URIs. Before this call the form falls back to the storage root.
        ProviderInfo info = new ProviderInfo();
        info.packageName = "com.android.externalstorage";
        info.name = info.packageName + ".ExternalStorageProvider";
        info.authority = info.packageName + ".documents";
        info.exported = true;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addOrUpdateProvider(info);
        pm.addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /**
     * Uses the same authority that registerStorageProvider registers.
     */
    static Uri tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Presses the form's start item, then checks the toast it shows and whether the form closed.
     */
    private static void start(AddDownloadActivity a, int toast, boolean finishing) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(finishing, a.isFinishing());
    }

    @Test
    public void startChecksTheFormThenQueuesTheDownloadAndCloses() throws Exception {
        ActivityController<DownloaderActivity> main = Robolectric.buildActivity(DownloaderActivity.class).setup();
        // Index 1 of the fragment list is the downloads tab; the queued row is later read from its
        // list.
        DownloadsFragment downloadsTab = (DownloadsFragment) main.get().getSupportFragmentManager().getFragments().get(1);
        downloadsTab.onOptionsItemSelected(new RoboMenuItem(R.id.add_download));
        // Starts the form with the exact intent the menu item fired.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class, intent).setup();
        AddDownloadActivity a = c.get();
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(downloads, text(a, R.id.directory));
        // With no URL typed, the form refuses with the first toast and stays open.
        start(a, R.string.add_download_toast_1, false);

        int port;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves a
        // port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        type(a, R.id.url, "127.0.0.1:" + port + "/file.bin");
        type(a, R.id.directory, downloads + "/missing");
        // A folder that does not exist is refused with the third toast.
        start(a, R.string.add_download_toast_3, false);

        type(a, R.id.directory, downloads);
        type(a, R.id.filename, "named.bin");
        // Password left blank: a blank field is queued as null.
        type(a, R.id.username, "user");
        type(a, R.id.checksum, "0123");
        // With a valid folder, the second toast shows and the form finishes.
        start(a, R.string.add_download_toast_2, true);

        // The row shows in the downloads tab; nothing listens on the port: I/O error (90).
        ListAdapter rows = ((ListView) downloadsTab.getView().findViewById(R.id.list_view)).getAdapter();
        // State 90 with no active download means the engine has tried the closed port and stopped.
        await(() -> rows.getCount() == 1 && ((DownloadObject) rows.getItem(0)).getState() == 90 && Downloader.getInstance().getNumActive() == 0);
        DownloadObject o = (DownloadObject) rows.getItem(0);
        assertEquals("https://127.0.0.1:" + port + "/file.bin named.bin " + downloads + " user null 0123",
                o.getUrl() + " " + o.getFilename() + " " + o.getDirectory() + " " + o.getUsername() + " " + o.getPassword() + " " + o.getChecksum());
        c.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void chooseFolderFillsTheFieldWithTheTreePickersFolder() {
        // A saved download folder pre-fills the field in place of the public Downloads folder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("download_directory", "/saved").commit();
        ActivityController<AddDownloadActivity> c = Robolectric.buildActivity(AddDownloadActivity.class).setup();
        AddDownloadActivity a = c.get();
        assertEquals("/saved", text(a, R.id.directory));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Without the documents provider the URI is not a document URI: the root is used.
        a.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(tree("primary:Music")));
        assertEquals(root, text(a, R.id.directory));

        registerStorageProvider();
        a.findViewById(R.id.choose_directory).performClick();
        // The folder button must start ACTION_OPEN_DOCUMENT_TREE for request code 99.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(99, picker.requestCode);
        // receiveResult routes the picker's answer back through onActivityResult. The document id
        // primary:Download/x becomes root + /Download/x.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree("primary:Download/x")));
        assertEquals(root + "/Download/x", text(a, R.id.directory));
        // The storage root alone, and an unknown volume, give the root.
        for (String id : new String[] { "primary", "primary:", "1234-ABCD:Music" }) {
            // Clearing the field first proves that each case writes the root rather than leaving
            // old text.
            type(a, R.id.directory, "");
            a.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(tree(id)));
            // The id is the assertion message, so a failure names its case.
            assertEquals(id, root, text(a, R.id.directory));
        }
        type(a, R.id.directory, "/kept");
        // A cancelled pick with no data leaves whatever the field holds.
        a.onActivityResult(99, Activity.RESULT_CANCELED, null);
        assertEquals("/kept", text(a, R.id.directory));
        c.pause().stop().destroy();
    }

}
