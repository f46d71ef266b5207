/*
 * Checks the case-insensitive header lookup of DownloadObject, and that DatabaseManager saves and
 * reloads a download with its state, flags, headers and byte-range parts. The second test uses the
 * application context from Robolectric and closes the manager at the end.
 */
package com.cyvirix.easydownloader.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void headerLookupIgnoresCase() {
        DownloadObject o = new DownloadObject();
        o.addHeader("Content-Length", "10");
        o.addHeader("Content-Length", "11");
        // Both values are kept under one name, and the first one added is returned for a lookup in
        // lowercase. A header that was never added gives null.
        assertEquals("10", o.getHeaderFirstValue("content-length"));
        assertNull(o.getHeaderFirstValue("content-md5"));
    }

    @Test
    public void downloadWithHeadersAndPartsIsSavedAndReadBack() {
        DatabaseManager databaseManager = new DatabaseManager(RuntimeEnvironment.getApplication());
        DownloadObject o = new DownloadObject();
        o.setState(5);
        o.setUrl("http://127.0.0.1/a.bin");
        o.setOverwrite(true);
        o.setStatus(206);
        o.setExpected(10);
        o.setTransferred(4);
        o.addHeader("Content-Type", "text/plain");
        // Splits 10 bytes into 3 parts. The checks below expect the third part to cover bytes 6 to
        // 9, with 4 bytes already transferred.
        o.setParts(DownloadUtils.parseDownloadPartsFromContentLength(10, 3));
        o.getParts().get(2).setTransferred(4);
        databaseManager.addDownloadObject(o);

        List<DownloadObject> list = databaseManager.findAllDownloadObjects();
        assertEquals(1, list.size());
        DownloadObject r = list.get(0);
        // Equality alone may not compare every field, so the fields are checked one by one after
        // it.
        assertEquals(o, r);
        assertEquals(5, r.getState());
        assertEquals(true, r.isOverwrite());
        assertEquals(10, r.getExpected());
        assertEquals("text/plain", r.getHeaderFirstValue("content-type"));
        assertEquals(3, r.getParts().size());
        assertEquals(6, r.getParts().get(2).getStart());
        assertEquals(9, r.getParts().get(2).getEnd());
        assertEquals(4, r.getParts().get(2).getTransferred());
        databaseManager.close();
    }

}
