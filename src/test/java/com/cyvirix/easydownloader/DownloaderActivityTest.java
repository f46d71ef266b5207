/*
 * Tests the main activity's tab handling, start-up side effects and exit guard under Robolectric.
 * The tab test checks that the action-bar tabs and the pager follow each other, and that the
 * permission request and notification channel are set up at start. It also checks that a new
 * activity opens on the tab shown last. The back test serves a body whose last byte is held by a
 * latch, so a download is still running while back is pressed and the active-downloads dialog is
 * answered.
 */
package com.cyvirix.easydownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.DialogInterface;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.ui.DownloadsFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s, and runs the main looper each round so
     * work posted by download threads reaches the UI. AddDownloadActivityTest reuses it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tabsAndPagerMoveTogetherAndTheLastTabComesBack() {
        ActivityController<DownloaderActivity> c = Robolectric.buildActivity(DownloaderActivity.class).setup();
        DownloaderActivity a = c.get();
        assertEquals(112, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("com.cyvirix.easydownloader"));
        ActionBar bar = a.getSupportActionBar();
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        bar.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedNavigationIndex());
        // The activity is destroyed while on tab 2, so the next one must open there.
        c.pause().stop().destroy();

        c = Robolectric.buildActivity(DownloaderActivity.class).setup();
        assertEquals(2, c.get().getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, ((ViewPager) c.get().findViewById(R.id.view_pager)).getCurrentItem());
        DownloaderApplication app = (DownloaderApplication) c.get().getApplication();
        DownloaderApplication.TrackerName name = DownloaderApplication.TrackerName.APP_TRACKER;
        assertNotNull(app.getTracker(name));
        // The tracker is built once, and the same instance is returned afterwards.
        assertSame(app.getTracker(name), app.getTracker(name));
        c.pause().stop().destroy();
    }

    @Test
    public void backAsksWhileADownloadRunsAndExitsWhenNoneRuns() throws Exception {
        ActivityController<DownloaderActivity> c = Robolectric.buildActivity(DownloaderActivity.class).setup();
        // With nothing running, back finishes at once without a dialog.
        c.get().onBackPressed(); // none running
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        // The body's last byte is held back until the test releases it, so the download runs.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The cached pool lets the probe and the main
        // request be served at the same time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // A request with a Range header is treated as the probe and gets both bytes at once.
            // The real fetch blocks after the first byte.
            boolean probe = ex.getRequestHeaders().containsKey("Range");
            ex.sendResponseHeaders(200, 2);
            try (OutputStream out = ex.getResponseBody()) {
                out.write('a');
                out.flush();
                if (!probe) release.await();
                out.write('b');
            } catch (Exception ignored) {
            }
        });
        server.start();
        c = Robolectric.buildActivity(DownloaderActivity.class).setup();
        DownloaderActivity a = c.get();
        a.requestTab(1); // the downloads tab's menu holds the quick add
        ShadowLooper.idleMainLooper();
        ((DownloadsFragment) a.getSupportFragmentManager().getFragments().get(1)).onQueryTextSubmit("127.0.0.1:" + server.getAddress().getPort() + "/held.bin");
        // Downloader is a shared singleton, so its active count shows when the held fetch has
        // started.
        await(() -> Downloader.getInstance().getNumActive() > 0);

        a.onBackPressed();
        // Cancel keeps the activity open, and the second back asks again; exit then finishes it.
        answerActiveDialog(a, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        answerActiveDialog(a, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // Releasing the last byte and waiting until nothing is active leaves the shared Downloader
        // idle for the next test.
        release.countDown();
        await(() -> Downloader.getInstance().getNumActive() == 0);
        c.pause().stop().destroy();
        server.stop(0);
    }

    private static void answerActiveDialog(DownloaderActivity a, int button) {
        // Pending transactions are run so the dialog with tag active can be found, and run again
        // after the click so its dismissal is applied.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("active");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        a.getFragmentManager().executePendingTransactions();
    }

}
