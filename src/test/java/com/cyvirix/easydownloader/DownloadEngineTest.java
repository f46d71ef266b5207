/*
 * Checks the download engine's pure helpers and the list row without a network. The row test feeds
 * DownloadsAdapter one object per state code and asserts its label and size text. It then
 * measures, lays out and draws the row, both with and without parts. The other tests pin down how
 * a length is split into inclusive byte ranges, and how file names, sizes and Basic credentials
 * are derived from URLs and headers. They also check that headers and parts survive a round trip
 * through their database column strings.
 */
package com.cyvirix.easydownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.DownloadPartObject;
import com.cyvirix.easydownloader.persistence.DatabaseUtils;
import com.cyvirix.easydownloader.ui.DownloadsAdapter;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    @Test
    public void eachStateHasItsLabelAndRowsDrawWithOrWithoutParts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadsAdapter adapter = new DownloadsAdapter(activity);
        ListView listView = new ListView(activity);
        // Each state code pairs with the label at the same index; 94 also needs a status for its
        // HTTP text.
        int[] states = {1, 2, 3, 4, 5, 90, 91, 92, 93, 94};
        String[] labels = {"Queued", "Connecting", "Downloading", "Completed", "Stopped", "Network error",
            "File exists", "Authentication required", "Disk error", "Server error (HTTP 500)"};
        for (int i = 0; i < states.length; i++) {
            DownloadObject o = new DownloadObject();
            o.setState(states[i]);
            o.setStatus(states[i] == 94 ? 500 : 206);
            // 1536 of 2048 bytes formats as 1536 / 1024 = 1.5 kB of 2048 / 1024 = 2.0 kB.
            o.setExpected(2048);
            o.setTransferred(1536);
            // Even indexes have no parts and odd ones have two, so both row layouts are drawn.
            o.setParts(i % 2 == 0 ? null : DownloadUtils.parseDownloadPartsFromContentLength(2048, 2));
            adapter.update(o);
            // Position 0 shows the object just added, since new rows go on top.
            View row = adapter.getView(0, null, listView);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.status)).getText().toString());
            assertEquals("1.5 kB / 2.0 kB", ((TextView) row.findViewById(R.id.transferred)).getText().toString());
            // Drawing into a bitmap only has to finish without throwing.
            row.measure(400, 100);
            row.layout(0, 0, 400, 100);
            row.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void partRangesAreInclusiveAndTheLastTakesTheRest() {
        List<DownloadPartObject> parts = DownloadUtils.parseDownloadPartsFromContentLength(10, 3);
        // 10 bytes in 3 parts: each gets 10 / 3 = 3 bytes, so 0-2 and 3-5, and the last takes the
        // remaining 4 bytes, 6-9.
        long[][] expected = {{1, 0, 2}, {2, 3, 5}, {3, 6, 9}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], parts.get(i).getNumber());
            assertEquals(expected[i][1], parts.get(i).getStart());
            assertEquals(expected[i][2], parts.get(i).getEnd());
        }
        // Ends are inclusive, so a single part of 5000 bytes ends at 4999.
        assertEquals(4999, DownloadUtils.parseDownloadPartsFromContentLength(5000, 1).get(0).getEnd());
    }

    @Test
    public void filenameSizeAndAuthorizationRules() {
        assertEquals("a b.txt", DownloadUtils.parseFilenameFromUrl("http://h/a%20b.txt?x=1", "d"));
        // The encoded slashes and .. segments do not reach the name; only the last segment is
        // kept.
        assertEquals("evil", DownloadUtils.parseFilenameFromUrl("http://h/..%2F..%2Fevil", "d"));
        assertEquals("d", DownloadUtils.parseFilenameFromUrl("http://h", "d"));
        // The parameter stops at the semicolon, and its directory part is dropped.
        assertEquals("x.txt", DownloadUtils.parseFilenameFromContentDisposition("attachment; filename=../x.txt; size=1"));
        assertNull(DownloadUtils.parseFilenameFromContentDisposition("inline"));
        assertEquals(5000, DownloadUtils.parseFileSizeFromContentRange("bytes 0-0/5000"));
        // An unknown total of * gives -1, the same value that marks an unknown expected size.
        assertEquals(-1, DownloadUtils.parseFileSizeFromContentRange("bytes 0-0/*"));
        assertEquals("?", DownloadUtils.formatBytes(-1));
        assertEquals("Basic dXNlcjpzZWNyZXQ=", DownloadUtils.formatAuthorizationHeader("user", "secret"));
        // A username containing a colon cannot be sent in Basic form, since the colon separates
        // user from password, so no header is made.
        assertNull(DownloadUtils.formatAuthorizationHeader("us:er", "secret"));
    }

    @Test
    public void headersAndPartsRoundTripThroughTheirColumns() {
        DownloadObject o = new DownloadObject();
        o.addHeader("Set-Cookie", "a=1");
        o.addHeader("Set-Cookie", "b=2");
        Map<String, List<String>> headers = DatabaseUtils.parseHeaders(DatabaseUtils.formatHeaders(o.getHeaders()));
        assertEquals(Arrays.asList("a=1", "b=2"), headers.get("Set-Cookie"));
        List<DownloadPartObject> parts = DownloadUtils.parseDownloadPartsFromContentLength(10, 2);
        parts.get(1).setTransferred(3);
        // Each part is written as number,start,end,transferred, and parts are joined by |. Here 10
        // bytes in 2 parts give 0-4 and 5-9, with 3 bytes done in the second.
        assertEquals("1,0,4,0|2,5,9,3", DatabaseUtils.formatParts(DatabaseUtils.parseParts(DatabaseUtils.formatParts(parts))));
        // a download without headers or parts (any 200 download) reads back as null
        assertNull(DatabaseUtils.parseHeaders(DatabaseUtils.formatHeaders(new DownloadObject().getHeaders())));
        assertNull(DatabaseUtils.parseParts(DatabaseUtils.formatParts(null)));
    }
}
