/*
 * Supplies the three pages of the main pager, browse, downloads and files, in the same order as
 * the tabs in DownloaderActivity.
 */
package com.cyvirix.easydownloader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cyvirix.easydownloader.ui.BrowseFragment;
import com.cyvirix.easydownloader.ui.DownloadsFragment;
import com.cyvirix.easydownloader.ui.FilesFragment;

public class DownloaderFragmentPagerAdapter extends FragmentPagerAdapter {

    public final static int NUM_ITEMS = 3;

    public DownloaderFragmentPagerAdapter(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    /**
     * Creates a new fragment on each call. FragmentPagerAdapter calls this only when it has no
     * fragment for the position yet. Positions outside 0 to 2 fall back to the browse page.
     */
    @Override public Fragment getItem(int position) {
        switch (position) {
            case 0: return BrowseFragment.newInstance();
            case 1: return DownloadsFragment.newInstance();
            case 2: return FilesFragment.newInstance();
            default: return BrowseFragment.newInstance();
        }
    }

    @Override public int getCount() {
        return NUM_ITEMS;
    }

}
