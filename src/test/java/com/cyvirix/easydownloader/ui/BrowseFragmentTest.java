/*
 * Exercises the browse screen of DownloaderActivity under Robolectric. Addresses are typed into
 * the toolbar's SearchView, menu items are fired straight into BrowseFragment, and the test reads
 * the shadow WebView and SharedPreferences. Activities are built through start(), which records
 * each controller so that @After destroys whatever is still open, and restart() swaps the oldest
 * one for a new instance. The behaviour checked covers last_url being remembered across restarts,
 * shared intents, bookmarks and their HTML escaping, mail links, scheme handling, and downloads
 * queued with cookies. The wifi-only rule is checked against a shadowed ConnectivityManager, and
 * TestServer supplies real HTTP responses.
 */
package com.cyvirix.easydownloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.DownloaderActivity;
import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.TestServer;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import org.junit.After;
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
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {

    private static final String HINT = "Select <strong>Add Bookmark</strong>";

    /**
     * Holds every activity still alive. restart removes index 0, so tests keep only one activity
     * open at a time.
     */
    private final List<ActivityController<DownloaderActivity>> controllers = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<DownloaderActivity> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    private DownloaderActivity start(Intent intent) {
        ActivityController<DownloaderActivity> c = Robolectric.buildActivity(DownloaderActivity.class, intent).setup();
        controllers.add(c);
        // Lets the fragments finish their first loads before the test reads the WebView or the
        // menu.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private DownloaderActivity restart(Intent intent) {
        controllers.remove(0).pause().stop().destroy();
        return start(intent);
    }

    private static ShadowWebView web(DownloaderActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /**
     * Returns the first attached fragment of the given type, or fails the test with that type as
     * the message.
     */
    private static <T extends Fragment> T fragment(DownloaderActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type);
    }

    private static boolean menu(DownloaderActivity activity, int id) {
        // Calls the fragment's handler directly with a fake item, skipping the real menu. The
        // return value tells whether the id was handled.
        return fragment(activity, BrowseFragment.class).onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static String homeHtml(DownloaderActivity activity) {
        // The home page is loaded as base64 data rather than by URL, so its HTML is taken from the
        // last loadData call and decoded.
        ShadowWebView.LoadData data = web(activity).getLastLoadData();
        assertEquals("base64", data.encoding);
        return new String(Base64.decode(data.data, Base64.DEFAULT));
    }

    private static Toolbar toolbar(View view) {
        // Depth-first search through the view tree for the first Toolbar. It returns null when
        // there is none.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar t = toolbar(((ViewGroup) view).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types an address into the action bar's SearchView and submits it, as the user does. */
    private static void type(DownloaderActivity activity, String address) {
        android.view.MenuItem item = toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.url);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(address, true);
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ListAdapter rows(DownloaderActivity activity, int expected) throws InterruptedException {
        ListView list = fragment(activity, DownloadsFragment.class).getView().findViewById(R.id.list_view);
        // Polls for up to about 10 seconds, 500 times 20 ms, idling the main looper so that rows
        // added in the background reach the adapter. With expected 0 it returns at once.
        for (int i = 0; i < 500 && list.getAdapter().getCount() < expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list.getAdapter();
    }

    private static String closedPortUrl() throws Exception {
        // Binds a free loopback port and closes it right away. The returned URL points at a port
        // with no listener, so the test needs no server.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    @Test
    public void firstStartShowsHomePageWithHint() {
        DownloaderActivity activity = start(null);
        String html = homeHtml(activity);
        assertTrue(html.contains("<h2>Bookmarks</h2>"));
        // On a first start with no bookmarks, the template placeholder must be replaced, and the
        // hint must be shown in its place.
        assertTrue(html.contains(HINT));
        assertFalse(html.contains("$(bookmarks)"));
    }

    @Test
    public void typedAddressLoadsIsRememberedAndNavigates() {
        DownloaderActivity activity = start(null);
        type(activity, "example.org/X");
        ShadowWebView web = web(activity);
        assertEquals("https://example.org/X", web.getLastLoadedUrl());
        assertEquals("https://example.org/X", prefs().getString("last_url", null));

        activity = restart(null);
        web = web(activity);
        assertEquals("https://example.org/X", web.getLastLoadedUrl());
        // On restart the stored URL is loaded directly, and the home page is never rendered.
        assertNull(web.getLastLoadData());

        web.pushEntryToHistory("https://example.org/1");
        web.pushEntryToHistory("https://example.org/2");
        // Back and forward each update last_url to the page they move to. Home clears it, so the
        // next restart shows the home page again.
        assertTrue(menu(activity, R.id.back));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("https://example.org/1", prefs().getString("last_url", null));
        assertTrue(menu(activity, R.id.forward));
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals("https://example.org/2", prefs().getString("last_url", null));
        assertTrue(menu(activity, R.id.reload));
        assertEquals(1, web.getReloadInvocations());
        assertTrue(menu(activity, R.id.home));
        assertTrue(homeHtml(activity).contains(HINT));
        assertNull(prefs().getString("last_url", null));

        activity = restart(null);
        assertNull(web(activity).getLastLoadedUrl());
        assertTrue(homeHtml(activity).contains(HINT));
    }

    @Test
    public void sharedUrlOpensWithToastAndMalformedTextFallsBack() {
        DownloaderActivity activity = start(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/shared").setType("text/plain"));
        assertEquals("http://127.0.0.1:9/shared", web(activity).getLastLoadedUrl());
        assertEquals("Opening 127.0.0.1", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getIntent().getStringExtra(Intent.EXTRA_TEXT));

        Intent bad = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no url here");
        // Text with no URL falls back to the normal start: the home page when last_url is empty,
        // and the stored URL when it is set.
        activity = restart(bad);
        assertNull(web(activity).getLastLoadedUrl());
        assertTrue(homeHtml(activity).contains(HINT));

        prefs().edit().putString("last_url", "https://example.org/last").commit();
        activity = restart(bad);
        assertEquals("https://example.org/last", web(activity).getLastLoadedUrl());
    }

    private static void bookmark(DownloaderActivity activity, String address, String title) {
        type(activity, address);
        // Opens the bookmark dialog for the current page. The dialog is filled in with the page's
        // URL and title, and saving it shows a toast with the edited title.
        assertTrue(menu(activity, R.id.add_bookmark));
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        BookmarkDialog dialog = (BookmarkDialog) activity.getFragmentManager().findFragmentByTag("bookmark");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(address, ((EditText) alert.findViewById(R.id.url)).getText().toString());
        // Robolectric's WebView reports the URL as the page title.
        assertEquals(address, ((EditText) alert.findViewById(R.id.title)).getText().toString());
        ((EditText) alert.findViewById(R.id.title)).setText(title);
        // Confirms the dialog, then idles the looper so that the save and its toast run before the
        // assertion.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bookmark " + title + " added", ShadowToast.getTextOfLatestToast());
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void bookmarksAreAddedShownOnHomeAndCleared() {
        DownloaderActivity activity = start(null);
        // Adding a bookmark on the home page, where no URL is loaded, must not open the dialog.
        assertTrue(menu(activity, R.id.add_bookmark));
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("bookmark"));

        bookmark(activity, "https://example.org/a", "Page A");
        bookmark(activity, "http://example.org/b?x=1&y='2'", "<b>B</b> & \"C\"");
        menu(activity, R.id.home);
        String html = homeHtml(activity);
        assertTrue(html.contains("<a href='https://example.org/a'><i class='fa fa-link'></i> Page A</a>"));
        // Title and URL are HTML-escaped, so neither can end the attribute or inject markup.
        assertTrue(html.contains("<a href='http://example.org/b?x=1&amp;y=&#39;2&#39;'><i class='fa fa-link'></i> "
                + "&lt;b&gt;B&lt;/b&gt; &amp; &quot;C&quot;</a>"));
        assertFalse(html.contains(HINT));

        // Clearing reports how many bookmarks were removed, and the home page then shows the hint
        // again.
        assertTrue(menu(activity, R.id.clear_bookmarks));
        assertEquals("Removed 2 bookmarks", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.home);
        assertTrue(homeHtml(activity).contains(HINT));
    }

    @Test
    public void pageAndLinkDownloadsAreQueuedWithCookies() throws Exception {
        TestServer server = new TestServer(3000);
        String base = server.url("/");
        // Points the download directory at the cache directory, and sets a cookie for the page URL
        // so the test can check it is copied onto the queued download.
        prefs().edit().putString("download_directory", RuntimeEnvironment.getApplication().getCacheDir().getPath()).commit();
        CookieManager.getInstance().setCookie(base + "page.bin", "a=b");
        DownloaderActivity activity = start(null);
        type(activity, base + "page.bin");
        assertTrue(menu(activity, R.id.download));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // A started download switches the action bar to navigation index 1, where the downloads
        // list is.
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        ListAdapter rows = rows(activity, 1);
        assertEquals(1, rows.getCount());
        DownloadObject page = (DownloadObject) rows.getItem(0);
        assertEquals(base + "page.bin", page.getUrl());
        assertEquals("a=b", page.getCookie());
        // Waits up to about 10 seconds for the download's state to reach 4 before the debug log is
        // read.
        for (int t = 0; t < 500 && page.getState() != 4; t++) Thread.sleep(20);
        String log = DownloadUtils.loadFromDebugLog(activity, page.getId());
        // The Cookie header must appear in the log for the main request and for part [1], always
        // masked as ***. The raw value must never be written.
        assertTrue(log, log.contains("\n> Cookie: ***\n") && log.contains("[1] > Cookie: ***\n"));
        assertFalse(log, log.contains("a=b"));

        activity.getSupportActionBar().setSelectedNavigationItem(0);
        ShadowToast.reset();
        // A link download coming from the WebView's DownloadListener also takes the page cookie.
        // It is listed at row 0, above the earlier download.
        web(activity).getDownloadListener().onDownloadStart(base + "link.bin", "agent", null, "application/octet-stream", 10);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        rows = rows(activity, 2);
        assertEquals(2, rows.getCount());
        DownloadObject link = (DownloadObject) rows.getItem(0);
        assertEquals(base + "link.bin", link.getUrl());
        assertEquals("a=b", link.getCookie());
        assertNull(prefs().getString("last_url", null));
        server.stop();
    }

    @Test
    public void wifiOnlyRefusesDownloadsWithoutWifi() throws Exception {
        prefs().edit().putBoolean("wifi_only", true).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as disconnected. Both the menu download and the link download must then be
        // refused with a toast, and the tab must stay at index 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String refused = "Downloads are limited to Wi-Fi, and Wi-Fi is not connected";
        DownloaderActivity activity = start(null);
        String base = closedPortUrl();
        type(activity, base + "page.bin");
        menu(activity, R.id.download);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        web(activity).getDownloadListener().onDownloadStart(base + "link.bin", "agent", null, "application/octet-stream", 10);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        // Gives any download that was wrongly queued time to reach the list before the check that
        // it is still empty.
        Thread.sleep(200);
        assertEquals(0, rows(activity, 0).getCount());

        // Once Wi-Fi is reported as connected, the same download is accepted.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        menu(activity, R.id.download);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity, 1).getCount());
    }

    @Test
    public void mailtoLinksOpenMailAppOtherLinksLoad() {
        DownloaderActivity activity = start(null);
        ShadowWebView web = web(activity);
        WebView view = (WebView) activity.findViewById(R.id.web_view);
        // The mailto scheme is matched regardless of case. Such links start an ACTION_SENDTO
        // intent and are never loaded in the WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "MAILTO:me@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("MAILTO:me@example.org", mail.getDataString());
        assertNull(web.getLastLoadedUrl());

        // Other links are loaded by the fragment itself and remembered as last_url.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertEquals("https://example.org/next", web.getLastLoadedUrl());
        assertEquals("https://example.org/next", prefs().getString("last_url", null));
    }

    @Test
    public void schemeRulesForAddressBookmarkAndDownload() {
        DownloaderActivity activity = start(null);
        type(activity, "HTTP://example.org/");
        assertEquals("HTTP://example.org/", web(activity).getLastLoadedUrl());
        type(activity, "ftp.example.org");
        assertEquals("https://ftp.example.org", web(activity).getLastLoadedUrl());

        ((WebView) activity.findViewById(R.id.web_view)).loadUrl("file:///sdcard/x.html");
        // With a file: page loaded, adding a bookmark opens no dialog, and downloading shows no
        // toast and leaves the tab at index 0.
        menu(activity, R.id.add_bookmark);
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("bookmark"));
        ShadowToast.reset();
        menu(activity, R.id.download);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
    }
}
