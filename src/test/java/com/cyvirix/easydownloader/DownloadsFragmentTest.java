package com.cyvirix.easydownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.ui.DownloadsAdapter;
import com.cyvirix.easydownloader.ui.DownloadsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadsFragmentTest {

    private ActivityController<DownloaderActivity> controller;
    private DownloaderActivity activity;
    private DownloadsFragment fragment;
    private ListView listView;
    private SharedPreferences prefs;
    private TestServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "dl");
        dir.mkdirs();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("download_directory", dir.getPath()).putInt("Tab", 1).commit();
        server = new TestServer(20000);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(DownloaderActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) fragment = (DownloadsFragment) f;
        }
        listView = fragment.getView().findViewById(R.id.list_view);
    }

    private DownloadsAdapter adapter() {
        return (DownloadsAdapter) listView.getAdapter();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out, top state " + (adapter().getCount() > 0 ? adapter().getItem(0).getState() : "-"));
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the list has count rows and the newest (top) one is in the state. */
    private DownloadObject awaitTop(int count, int state) throws InterruptedException {
        await(() -> adapter().getCount() == count && adapter().getItem(0).getState() == state);
        return adapter().getItem(0);
    }

    private String rowText(int position, int id) {
        View row = adapter().getView(position, null, listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void quickAddFetchesIntoDownloadFolderAndNotifies() throws Exception {
        server.ranges = false;
        start();
        fragment.onQueryTextSubmit(server.url("/a.bin").substring("http://".length()));
        assertEquals(activity.getString(R.string.downloads_toast_7), ShadowToast.getTextOfLatestToast());
        DownloadObject o = awaitTop(1, 4);
        assertEquals(200, o.getStatus());
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, "a.bin").toPath()));
        assertEquals("a.bin", rowText(0, R.id.filename));
        assertEquals("Completed", rowText(0, R.id.status));
        assertEquals("19.5 kB / 19.5 kB", rowText(0, R.id.transferred));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    private DialogFragment dialog(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rangedDownloadInThreePartsAndFilenameRules() throws Exception {
        prefs.edit().putString("num_parts", "3").commit();
        server.disposition = "attachment; filename=\"cd.bin\"";
        start();
        fragment.onQueryTextSubmit(server.url("/x/y.bin"));
        DownloadObject o = awaitTop(1, 4);
        assertEquals(206, o.getStatus());
        assertEquals(3, o.getParts().size());
        assertEquals("cd.bin", o.getFilename());
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, "cd.bin").toPath()));
        server.disposition = null;
        fragment.onQueryTextSubmit(server.url("/x/"));
        assertEquals(activity.getString(R.string.filename_unknown), awaitTop(2, 4).getFilename());
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, "download").toPath()));
    }

    @Test
    public void unauthorizedAsksForCredentialsAndRetries() throws Exception {
        server.credentials = "user:secret";
        start();
        fragment.onQueryTextSubmit(server.url("/a.bin"));
        awaitTop(1, 92);
        DialogFragment dialog = dialog("error_authentication");
        ((TextView) dialog.getDialog().findViewById(R.id.username)).setText("user");
        ((TextView) dialog.getDialog().findViewById(R.id.password)).setText("secret");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitTop(1, 4);
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, "a.bin").toPath()));
    }

    @Test
    public void existsMissingFolderAndStatusErrors() throws Exception {
        Files.write(new File(dir, "a.bin").toPath(), new byte[] {1});
        start();
        fragment.onQueryTextSubmit(server.url("/a.bin"));
        awaitTop(1, 91);
        press(dialog("error_exists"), DialogInterface.BUTTON_POSITIVE);
        awaitTop(1, 4);
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, "a.bin").toPath()));

        fragment.onQueryTextSubmit(server.url("/missing.bin"));
        awaitTop(2, 94);
        assertEquals("Server error (HTTP 404)", rowText(0, R.id.status));

        prefs.edit().putString("download_directory", new File(dir, "gone").getPath()).commit();
        fragment.onQueryTextSubmit(server.url("/b.bin"));
        awaitTop(3, 93);
        assertNotNull(dialog("error_disk"));
    }
}
