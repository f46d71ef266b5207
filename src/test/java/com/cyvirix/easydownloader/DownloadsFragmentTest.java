/*
 * Runs the downloads tab end to end. Each test starts the real main activity, submits URLs served
 * by a local TestServer, and waits on the list adapter until the top row reaches a state code. It
 * then checks the file on disk, the row text, toasts, dialogs and notifications. setUp points the
 * download folder at a dl directory and opens the app on tab 1; tearDown destroys the activity and
 * stops the server. The shared Downloader outlives each activity, so the test that adds a listener
 * removes it in finally.
 */
package com.cyvirix.easydownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.common.*;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The downloads tab run as a user runs it, against a TestServer on 127.0.0.1. */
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
        // Tab 1 makes the activity open on the downloads tab.
        prefs.edit().putString("download_directory", dir.getPath()).putInt("Tab", 1).commit();
        server = new TestServer(20000);
    }

    @After
    public void tearDown() {
        // The controller is null when a test failed before calling start.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(DownloaderActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper(); // creates the options menu with the SearchView
        // The fragment is found by type, not by its index in the fragment list.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadsFragment) fragment = (DownloadsFragment) f;
        }
        listView = fragment.getView().findViewById(R.id.list_view);
    }

    private DownloadsAdapter adapter() {
        return (DownloadsAdapter) listView.getAdapter();
    }

    private void submit(String path) {
        fragment.onQueryTextSubmit(server.url(path));
    }

    /**
     * Gives up after 10 s, with the top row's state in the message, which shows where a download
     * stopped.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out, top state " + adapter().getItem(0).getState());
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the list has count rows and the newest (top) one is in the state. */
    private DownloadObject awaitTop(int count, int state) throws InterruptedException {
        // Both the count and the top state are checked, because a new submit adds its row on top
        // while older rows keep their states.
        await(() -> adapter().getCount() == count && adapter().getItem(0).getState() == state);
        return adapter().getItem(0);
    }

    /**
     * Builds a fresh view for row 0 from the adapter rather than reading a child on screen.
     */
    private String rowText(int id) {
        return ((TextView) adapter().getView(0, null, listView).findViewById(id)).getText().toString();
    }

    private void assertFetched(String name) throws Exception {
        // The saved file must equal the server's body byte for byte.
        assertArrayEquals(server.data, Files.readAllBytes(new File(dir, name).toPath()));
    }

    private DialogFragment dialog(String tag) {
        // Dialogs are shown through fragment transactions posted on the main thread, so both are
        // flushed before the lookup; null means no dialog has that tag.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        // Looks the button up in the fragment's view, where the drawer's buttons are.
        fragment.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertToast(int id, Object... args) {
        assertEquals(activity.getString(id, args), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickAddFetchesIntoDownloadFolderAndNotifies() throws Exception {
        // Without range support the engine fetches the whole body in one request, so the status
        // checked below is 200.
        server.ranges = false;
        prefs.edit().putBoolean("vibrate", true).commit();
        start();
        fragment.onQueryTextSubmit(server.url("/a.bin").substring("http://".length()));
        assertToast(R.string.downloads_toast_7);
        assertEquals(200, awaitTop(1, 4).getStatus());
        assertFetched("a.bin");
        assertEquals("a.bin", rowText(R.id.filename));
        assertEquals("Completed", rowText(R.id.status));
        assertEquals("19.5 kB / 19.5 kB", rowText(R.id.transferred));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification for the finished download, and a 500 ms vibration because vibrate is
        // on.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void rangedDownloadInThreePartsAndFilenameRules() throws Exception {
        // Three parts with range support give status 206 and three ranges.
        prefs.edit().putString("num_parts", "3").commit();
        // The Content-Disposition name is used instead of the URL's last segment, y.bin.
        server.disposition = "attachment; filename=\"cd.bin\"";
        start();
        submit("/x/y.bin");
        DownloadObject o = awaitTop(1, 4);
        assertEquals(206, o.getStatus());
        assertEquals(3, o.getParts().size());
        assertFetched("cd.bin");
        server.disposition = null;
        // A path ending in / has no file name and no disposition is sent, so the row takes
        // filename_unknown and the file is saved as download.
        submit("/x/");
        assertEquals(activity.getString(R.string.filename_unknown), awaitTop(2, 4).getFilename());
        assertFetched("download");
    }

    @Test
    public void unauthorizedAsksForCredentialsAndRetries() throws Exception {
        // Until the credentials are given, the download ends in state 92 and the tagged dialog
        // opens.
        server.credentials = "user:secret";
        server.ranges = false;
        start();
        submit("/a.bin");
        awaitTop(1, 92);
        DialogFragment dialog = dialog("error_authentication");
        ((TextView) dialog.getDialog().findViewById(R.id.username)).setText("user");
        ((TextView) dialog.getDialog().findViewById(R.id.password)).setText("secret");
        // Confirming retries the same row rather than adding one: the count stays 1 while it
        // completes.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitTop(1, 4);
        assertFetched("a.bin");
        assertEquals("19.5 kB / 19.5 kB", rowText(R.id.transferred));
    }

    @Test
    public void existsMissingFolderAndStatusErrors() throws Exception {
        // A one-byte a.bin already in the folder makes the first submit end in state 91.
        Files.write(new File(dir, "a.bin").toPath(), new byte[] {1});
        start();
        submit("/a.bin");
        awaitTop(1, 91);
        // Confirming the dialog overwrites the file with the full body.
        press(dialog("error_exists"), DialogInterface.BUTTON_POSITIVE);
        awaitTop(1, 4);
        assertFetched("a.bin");
        // A 404 ends in state 94, and the row shows the HTTP code.
        submit("/missing.bin");
        awaitTop(2, 94);
        assertEquals("Server error (HTTP 404)", rowText(R.id.status));
        server.ranges = false;
        server.fullStatus = 503; // the probe is answered, the full request is not
        submit("/c.bin");
        awaitTop(3, 94);
        assertEquals("Server error (HTTP 503)", rowText(R.id.status));
        // No file is left behind when the full request is refused.
        assertFalse(new File(dir, "c.bin").exists());
        // a.bin exists again, so this ends in 91. A folder that does not exist then gives disk
        // error 93, and both dialogs stay open side by side.
        submit("/a.bin");
        awaitTop(4, 91);
        prefs.edit().putString("download_directory", new File(dir, "gone").getPath()).commit();
        submit("/b.bin");
        awaitTop(5, 93);
        assertNotNull(dialog("error_exists"));
        assertNotNull(dialog("error_disk"));
        // a rotation re-creates the dialogs without their download and listener, so they close
        controller.recreate();
        activity = controller.get();
        await(() -> dialog("error_exists") == null && dialog("error_disk") == null);
    }

    /**
     * Adds a download through the add form, as a user would, and checks that the form closes; its
     * other fields keep their defaults.
     */
    private void addFromForm(String url, String checksum) {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.add_download));
        ActivityController<AddDownloadActivity> form =
            Robolectric.buildActivity(AddDownloadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((TextView) form.get().findViewById(R.id.url)).setText(url);
        ((TextView) form.get().findViewById(R.id.checksum)).setText(checksum);
        form.get().onOptionsItemSelected(new RoboMenuItem(R.id.start));
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
    }

    @Test
    public void checksumMismatchFromAddFormOffersToDeleteTheFile() throws Exception {
        // A copy-on-write list, because the checksum callback may run on a download thread while
        // the test reads the list.
        List<String> sums = new CopyOnWriteArrayList<>();
        DownloaderListener probe = new DownloaderListener() {
            public void onDownloadStateChanged(DownloadObject o) { }
            public void onDownloadProgressChanged(DownloadObject o) { }
            public void onDownloadChecksumCalculated(DownloadObject o, String checksum) { sums.add(checksum); }
        };
        // The listener goes on the shared Downloader, and the finally block removes it so later
        // tests do not feed it.
        Downloader.getInstance().registerListener(probe);
        try {
            start();
            File file = new File(dir, "c.bin");
            // The test expects a mismatch here: the dialog appears, and the file is kept until the
            // user answers.
            addFromForm(server.url("/c.bin"), "00000000000000000000000000000000");
            await(() -> dialog("error_checksum") != null);
            assertTrue(file.exists());
            // Confirming deletes the file and names it in the toast.
            press(dialog("error_checksum"), DialogInterface.BUTTON_POSITIVE);
            assertFalse(file.exists());
            assertToast(R.string.downloads_toast_8, "c.bin");

            // The body's MD5 as 32 lower-case hex digits. Signum 1 keeps the BigInteger positive,
            // and %032x pads leading zeros.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(server.data)));
            addFromForm(server.url("/c.bin"), md5);
            // The second calculation must equal the given sum and open no dialog.
            await(() -> sums.size() == 2);
            assertEquals(md5, sums.get(1));
            assertNull(dialog("error_checksum"));
            assertTrue(file.exists());
            addFromForm(server.url("/d.bin"), "00000000000000000000000000000000");
            await(() -> dialog("error_checksum") != null);
            controller.recreate(); // a rotation: the dialog closes rather than come back without its download
            activity = controller.get();
            await(() -> dialog("error_checksum") == null);
        } finally {
            Downloader.getInstance().unregisterListener(probe);
        }
    }

    @Test
    public void drawerPausesResumesAndOffersDetailsOpenDeleteClear() throws Exception {
        // Three parts read in 1024-byte buffers, plus the server delay, keep the download running
        // long enough to pause it.
        prefs.edit().putString("num_parts", "3").putString("buffer_size", "1024").commit();
        server.delayMs = 300;
        start();
        submit("/missing.bin");
        awaitTop(1, 94);
        listView.performItemClick(null, 0, 0); // the first drawer opening takes long under Robolectric
        submit("/s.bin");
        // The new top row in state 3 is downloading. o is the same object the list shows, so its
        // fields follow the engine.
        DownloadObject o = awaitTop(2, 3);
        listView.performItemClick(null, 0, 0);
        // While the download runs, clear and details are refused with their toasts.
        click(R.id.clear);
        assertToast(R.string.downloads_toast_4);
        click(R.id.details);
        assertToast(R.string.downloads_toast_5);
        // Pausing stops it in state 5 with only part of the body written.
        click(R.id.pause);
        awaitTop(2, 5);
        assertTrue(o.getTransferred() < server.data.length);
        // Open and delete are refused for a download that has not finished.
        click(R.id.open);
        assertToast(R.string.downloads_toast_19);
        click(R.id.delete);
        assertToast(R.string.downloads_toast_20);

        server.delayMs = 0;
        // Resuming with the delay off finishes the same file.
        click(R.id.resume);
        awaitTop(2, 4);
        assertFetched("s.bin");
        // after the resume each part asks for the rest of its range only
        Set<String> whole = new HashSet<>(Collections.singleton("bytes=0-0"));
        for (DownloadPartObject p : o.getParts()) whole.add("bytes=" + p.getStart() + "-" + p.getEnd());
        // At least one 206 request asked for a range outside this set, so a part restarted past
        // its start.
        assertFalse(whole.containsAll(server.ranges206));
        // A completed download can be neither resumed nor paused.
        click(R.id.resume);
        assertToast(R.string.downloads_toast_3);
        click(R.id.pause);
        assertToast(R.string.downloads_toast_2);

        submit("/missing2.bin"); // a new row on top moves the tapped one down
        awaitTop(3, 94);
        // Details opens DetailsActivity, whose log must contain the GET request line for the file.
        click(R.id.details);
        ActivityController<DetailsActivity> details =
            Robolectric.buildActivity(DetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(((TextView) details.get().findViewById(R.id.log)).getText().toString().contains("> GET /s.bin"));
        details.pause().stop().destroy();
        // Open starts a chooser whose wrapped view intent points at the app's content provider.
        click(R.id.open);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(view.getData().toString().startsWith("content://com.cyvirix.easydownloader.provider/"));
        // Delete removes both the file and the row.
        click(R.id.delete);
        assertFalse(new File(dir, "s.bin").exists());
        assertEquals(2, adapter().getCount());
        click(R.id.clear); // the deleted row's index now belongs to another row: nothing happens
        assertEquals(2, adapter().getCount());
        // Tapping the error row on top and clearing removes it; a second clear finds its row gone
        // and does nothing.
        listView.performItemClick(null, 0, 0);
        click(R.id.clear);
        assertEquals(1, adapter().getCount());
        click(R.id.clear);
        assertEquals(1, adapter().getCount());
    }

    @Test
    public void longPressSelectsFinishedRowsAndClearsThem() throws Exception {
        // Whole-body fetches slowed by the server delay keep the third row downloading while rows
        // are selected.
        server.ranges = false;
        server.delayMs = 200;
        start();
        submit("/missing1");
        awaitTop(1, 94);
        submit("/missing2");
        awaitTop(2, 94);
        submit("/s.bin");
        awaitTop(3, 3);
        listView.setItemChecked(0, true); // what a long press on the running row does
        // A running row cannot be selected: a toast shows and nothing stays checked.
        assertToast(R.string.downloads_toast_10);
        assertEquals(0, listView.getCheckedItemCount());
        listView.setItemChecked(1, true); // long press on a finished row starts the selection
        // Once selection is on, a tap checks another finished row instead of opening the drawer.
        listView.performItemClick(null, 2, 2);
        assertEquals(2, listView.getCheckedItemCount());
        // The running row is disabled while selecting.
        assertFalse(adapter().isEnabled(0));
        // ListView has no public getter for its action mode, so the field is read by reflection to
        // press clear in the mode's menu.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(listView)).getMenu().performIdentifierAction(R.id.clear, 0);
        // Both finished rows go, and the running row remains.
        assertToast(R.string.downloads_toast_11, 2);
        assertEquals(1, adapter().getCount());
        assertEquals(3, adapter().getItem(0).getState());
    }

    @Test
    public void importStartsEveryUrlOfTheChosenTextFile() throws Exception {
        start();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.import_downloads));
        // Import must open the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        File list = new File(Environment.getExternalStorageDirectory(), "list.txt");
        StringBuilder more = new StringBuilder();
        // Twenty missing URLs after two real ones make 22 lines.
        for (int i = 0; i < 20; i++) more.append(server.url("/missing" + i)).append('\n');
        Files.write(list.toPath(), (server.url("/i1.bin") + "\n" + server.url("/i2.bin") + "\n" + more).getBytes());
        long start = System.currentTimeMillis();
        // A file URI stands in for the picked document. The callback must return quickly while the
        // lines start in the background.
        fragment.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(list)));
        ShadowLooper.idleMainLooper();
        assertToast(R.string.downloads_toast_14, "list.txt");
        // 22 lines take 2.2 s to start, off the main thread
        assertTrue(System.currentTimeMillis() - start < 1500);
        // Rows are newest first, so the file's first two lines end up at indexes 21 and 20.
        await(() -> adapter().getCount() == 22 && adapter().getItem(20).getState() == 4 && adapter().getItem(21).getState() == 4);
        assertFetched("i1.bin");
        assertFetched("i2.bin");
    }

    @Test
    public void restartBringsEveryRowBackFromTheDatabase() throws Exception {
        server.ranges = false;
        // One completed row, one file-exists row and one server-error row are written before the
        // activity is destroyed.
        start();
        submit("/a.bin");
        awaitTop(1, 4);
        submit("/a.bin");
        awaitTop(2, 91);
        submit("/missing.bin");
        awaitTop(3, 94);
        controller.pause().stop().destroy();
        // A new activity reads the rows back from the database. All three states come back, and
        // all three rows are laid out and drawn.
        start();
        Set<Integer> states = new HashSet<>();
        for (int i = 0; i < adapter().getCount(); i++) states.add(adapter().getItem(i).getState());
        assertEquals(new HashSet<>(Arrays.asList(4, 91, 94)), states);
        assertEquals(3, listView.getChildCount());
        listView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void wifiOnlyWithoutWifiStopsAndRefusesDownloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected while the download runs in one part.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        prefs.edit().putString("num_parts", "1").commit();
        server.delayMs = 200;
        start();
        submit("/a.bin");
        awaitTop(1, 3);
        prefs.edit().putBoolean("wifi_only", true).commit();
        // Turning on wifi_only and sending a connectivity broadcast stops the running download
        // with a toast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertToast(R.string.downloads_toast_12, 1, 1);
        awaitTop(1, 5);
        // New downloads and resumes are then refused with the same toast, and the stopped row
        // stays in state 5.
        submit("/b.bin");
        assertToast(R.string.downloads_toast_6);
        listView.performItemClick(null, 0, 0);
        click(R.id.resume);
        assertToast(R.string.downloads_toast_6);
        assertEquals(1, adapter().getCount());
        assertEquals(5, adapter().getItem(0).getState());
    }
}
