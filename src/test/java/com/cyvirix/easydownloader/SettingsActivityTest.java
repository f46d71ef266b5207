/*
 * Drives the settings screen under Robolectric the way a user would, then checks what reaches the
 * default SharedPreferences and DownloadConfig. The tap and entry helpers find preferences through
 * the activity's ListView, so each test first builds the activity with setup() and later tears it
 * down through the same controller. One test checks that a folder chosen in the tree picker is
 * saved as a path and shown as the summary. Another checks that removing temporary files deletes
 * only the log files and refreshes the size summary. The last one checks DownloadConfig's fallback
 * defaults on their own, without any activity.
 */
package com.cyvirix.easydownloader;

import static com.cyvirix.easydownloader.DownloaderActivityTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvirix.easydownloader.common.DownloadConfig;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Clicks a preference by finding its row in the list adapter and calling performItemClick with
     * that row's view, position and id. Rows are matched by identity (==), not equals, so only the
     * exact Preference instance is clicked. A preference with no row in the adapter is silently
     * not clicked.
     */
    private static void tap(SettingsActivity s, Preference p) {
        ShadowLooper.idleMainLooper(); // binds the list
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
        }
        // Runs the click's queued work, such as opening an EditTextPreference dialog or saving a
        // toggled checkbox, before the caller reads the result.
        ShadowLooper.idleMainLooper();
    }

    /** The entry added last to the category. */
    private static Preference entry(SettingsActivity s, String category, int title) {
        PreferenceCategory c = (PreferenceCategory) s.findPreference(category);
        // Takes the category's last child and asserts its title, so the test fails at once if the
        // entries are reordered and the wrong preference would otherwise be tapped.
        Preference p = c.getPreference(c.getPreferenceCount() - 1);
        assertEquals(s.getString(title), p.getTitle());
        return p;
    }

    @Test
    public void everyPreferenceCanBeSetAndReachesDownloadConfig() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // Each pair is a preference key and the text typed into its dialog. The values are
        // confirmed with the positive button and must come back, in this order, from
        // values(config).
        String[][] texts = { { "connect_timeout", "1500" }, { "read_timeout", "2500" }, { "buffer_size", "4096" }, { "num_parts", "2" }, { "user_agent", "agent/1" } };
        for (String[] t : texts) {
            EditTextPreference p = (EditTextPreference) s.findPreference(t[0]);
            tap(s, p);
            p.getEditText().setText(t[1]);
            ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Taps each boolean preference once. The expected flags afterwards are true, true, true,
        // false, so notifications starts checked and the other three start unchecked.
        for (String key : new String[] { "overwrite_policy", "wifi_only", "vibrate", "notifications" }) tap(s, s.findPreference(key));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
        DownloadConfig config = DownloadConfig.fromSharedPreferences(prefs);
        assertEquals("1500 2500 4096 2 agent/1", values(config));
        // Notifications is read with a default of true, so the false here can only come from a
        // stored false value and not from a missing key.
        assertEquals("[true, true, true, false]", Arrays.toString(new boolean[] { prefs.getBoolean("overwrite_policy", false),
                prefs.getBoolean("wifi_only", false), prefs.getBoolean("vibrate", false), prefs.getBoolean("notifications", true) }));
        c.pause().stop().destroy();
    }

    @Test
    public void downloadFolderEntrySavesTheTreePickerResult() {
        AddDownloadActivityTest.registerStorageProvider();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // Starts with the download folder entry. Its summary defaults to the external storage root
        // before anything is picked.
        Preference folder = entry(s, "category_general", R.string.preference_download_directory);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root, folder.getSummary());
        tap(s, folder);
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Returns a tree URI whose document id is "primary:Download/x". The activity must turn it
        // into the path root + "/Download/x" and both store it and show it.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(AddDownloadActivityTest.tree("primary:Download/x")));
        assertEquals(root + "/Download/x", PreferenceManager.getDefaultSharedPreferences(s).getString("download_directory", null));
        assertEquals(root + "/Download/x", folder.getSummary());
        c.pause().stop().destroy();
    }

    @Test
    public void removeTemporaryFilesDeletesTheLogsAndRefreshesTheSummary() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Writes three files of 10 bytes each to the cache directory. The expected "used" summary
        // of 20 bytes shows that only the two .log files are counted.
        for (String name : new String[] { "1.log", "2.log", "keep.txt" }) Files.write(new File(cache, name).toPath(), new byte[10]);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        Preference remove = entry(s, "category_advanced", R.string.preference_remove_temporary_files);
        assertEquals(s.getString(R.string.preference_download_directory_used, DownloadUtils.formatBytes(20)), remove.getSummary());
        tap(s, remove);
        String toast = s.getString(R.string.preference_download_directory_toast, 2);
        // Polls until the toast reporting 2 removed files appears, instead of reading the toast
        // right after the tap, and only then checks the files.
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(cache, "1.log").exists());
        assertFalse(new File(cache, "2.log").exists());
        assertTrue(new File(cache, "keep.txt").exists());
        assertEquals(s.getString(R.string.preference_download_directory_used, DownloadUtils.formatBytes(0)), remove.getSummary());
        c.pause().stop().destroy();
    }

    private static String values(DownloadConfig c) {
        return c.getConnectTimeout() + " " + c.getReadTimeout() + " " + c.getBufferSize() + " " + c.getNumParts() + " " + c.getUserAgent();
    }

    @Test
    public void downloadConfigKeepsItsDefaultsForUnparsableOrMissingValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stores an unparsable number, an empty string and a decimal. num_parts and user_agent are
        // left missing. All five must fall back to DownloadConfig's defaults and not throw.
        prefs.edit().putString("connect_timeout", "ten").putString("read_timeout", "").putString("buffer_size", "1.5").commit();
        assertEquals("10000 10000 262144 4 download-manager/2.1.3", values(DownloadConfig.fromSharedPreferences(prefs)));
    }

}
