/*
 * Checks what a cold start of the main activity builds: the app's own Application class, three
 * action-bar tabs tagged from browse to files, a pager with three pages to match, and the ad view
 * in the layout.
 */
package com.cyvirix.easydownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityStartTest {

    @Test
    public void startsWithThreeTabsAndAdView() {
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        assertEquals(DownloaderApplication.class, activity.getApplication().getClass());
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("browse", actionBar.getTabAt(0).getTag());
        assertEquals("files", actionBar.getTabAt(2).getTag());
        // Three pages, one for each tab.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertNotNull((AdView) activity.findViewById(R.id.ad_view));
    }

}
