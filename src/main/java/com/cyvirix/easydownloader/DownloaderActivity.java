/*
 * Hosts the main screen: three action-bar tabs, browse, downloads and files, kept in step with a
 * ViewPager that gets its pages from DownloaderFragmentPagerAdapter. Selecting a tab moves the
 * pager, and swiping the pager selects the tab. The chosen tab index is saved to the "Tab"
 * preference in onDestroy and restored in onCreate. onCreate also gives the Downloader singleton
 * this activity as its context, loads a banner ad, asks for storage permissions and creates the
 * notification channel. Back is intercepted while downloads are active, and the app exits only
 * after the user confirms in ActiveErrorDialog.
 */
package com.cyvirix.easydownloader;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.Downloader;
import com.cyvirix.easydownloader.ui.ActiveErrorDialog;
import com.cyvirix.easydownloader.ui.DialogListener;
import com.cyvirix.easydownloader.utils.AdHelper;

import java.io.File;

/**
 * DialogListener lets ActiveErrorDialog report the user's choice. Of the callbacks below, only
 * onActiveErrorDialogPositive has a body.
 */
public class DownloaderActivity extends AppCompatActivity implements DialogListener {

    private final static String TAG = DownloaderActivity.class.getCanonicalName();

    private AdView adView;
    private LinearLayout linearLayout;

    private ActionBar actionBar;
    private ViewPager viewPager;
    private DownloaderFragmentPagerAdapter downloaderFragmentPagerAdapter;
    private DownloaderTabListener downloaderTabListener;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.downloader);

        // With this behaviour only the visible page is resumed. Pages off screen stop at started.
        downloaderFragmentPagerAdapter = new DownloaderFragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(downloaderFragmentPagerAdapter);
        // Pager swipes update the tab bar here, and DownloaderTabListener sends tab clicks back to
        // the pager.
        viewPager.setOnPageChangeListener(new DownloaderPageChangeListener());

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        downloaderTabListener = new DownloaderTabListener();
        // Tab order must match the adapter positions 0 to 2, because positions pass between the
        // two unchanged.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_browse).setTag("browse").setTabListener(downloaderTabListener));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_downloads).setTag("downloads").setTabListener(downloaderTabListener));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_files).setTag("files").setTabListener(downloaderTabListener));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The index defaults to 0, the browse tab. Selecting it fires onTabSelected, which moves
        // the pager to the same page.
        int tab = sharedPreferences.getInt("Tab", 0);
        actionBar.setSelectedNavigationItem(tab);
        Log.d(TAG, "load tab index " + tab);

        // Gives the process-wide Downloader this activity as its context.
        Downloader.getInstance().setContext(this);

        adView = (AdView) findViewById(R.id.ad_view);
        AdHelper.requestNewBanner(adView);

        /* Request permissions. */

        boolean hasPermissions = true;

        // If either storage permission is missing, both are requested together in one call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermissions = false;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermissions = false;
        }

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 112);
        }

        // From Android 8.0 every notification needs a channel. Creating a channel with an id that
        // already exists does not make a duplicate, so this is safe to repeat on every onCreate.
        createNotificationChannel();

    }

    private void createNotificationChannel() {
        Log.d(TAG, "createNotificationChannel");
        Log.d(TAG, "build version = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.cyvirix.easydownloader", "Easy Downloader", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Easy Downloader Notifications");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            Log.d(TAG, "notification channel created");
        }
    }

    @Override protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // commit writes synchronously, so the index is stored before the activity is torn down.
        int tab = actionBar.getSelectedNavigationIndex();
        sharedPreferences.edit().putInt("Tab", tab).commit();
        Log.d(TAG, "save tab index " + tab);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed");

        // While any download is active, Back shows a warning instead of leaving. Leaving then
        // happens only through onActiveErrorDialogPositive.
        if (Downloader.getInstance().getNumActive() > 0) {
            Log.d(TAG, "active downloads, present warning...");
            ActiveErrorDialog dialog = new ActiveErrorDialog();
            dialog.setDialogListener(this);
            dialog.show(getFragmentManager(), "active");
        } else {
            Log.d(TAG, "no active downloads, continue exit...");
            super.onBackPressed();
        }

    }

    /**
     * Switches tab by index from outside this class. The tab listener then moves the pager to
     * match.
     */
    public void requestTab(int position) {
        Log.d(TAG, "requestTab");
        Log.d(TAG, "position = " + position);
        actionBar.setSelectedNavigationItem(position);
    }

    public class DownloaderPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Selecting the tab that is already selected goes to onTabReselected, not onTabSelected,
         * so pager and tab do not keep triggering each other.
         */
        @Override public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected");
            actionBar.setSelectedNavigationItem(position);
        }

    }

    public class DownloaderTabListener implements ActionBar.TabListener {

        @Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            Log.d(TAG, "onTabSelected");
            // Pager page index and tab position are the same number.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            Log.d(TAG, "onTabUnselected");
        }

        @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            Log.d(TAG, "onTabReselected");
        }

    }

    @Override
    public void onBookmarkDialogPositive(BookmarkObject bookmarkObject) {

    }

    @Override
    public void onBookmarkDialogNegative() {

    }

    @Override
    public void onRenameDialogPositive(File file, String newFilename) {

    }

    @Override
    public void onRenameDialogNegative(File file) {

    }

    @Override
    public void onExistsErrorDialogPositive(DownloadObject downloadObject) {

    }

    @Override
    public void onExistsErrorDialogNegative(DownloadObject downloadObject) {

    }

    @Override
    public void onChecksumErrorDialogPositive(DownloadObject downloadObject, String actualChecksum) {

    }

    @Override
    public void onChecksumErrorDialogNegative(DownloadObject downloadObject, String actualChecksum) {

    }

    @Override
    public void onAuthenticationErrorDialogPositive(DownloadObject downloadObject) {

    }

    @Override
    public void onAuthenticationErrorDialogNegative(DownloadObject downloadObject) {

    }

    /**
     * Confirming the warning finishes the activity directly. Calling onBackPressed again would
     * only bring the warning back.
     */
    @Override
    public void onActiveErrorDialogPositive() {
        finish();
    }

    /**
     * Cancelling leaves the activity open and the downloads untouched.
     */
    @Override
    public void onActiveErrorDialogNegative() {

    }

    @Override
    public void onDiskErrorDialogPositive(DownloadObject downloadObject) {

    }

}
