/*
 * Checks how ProgressView turns a DownloadObject's byte counts into filled rectangles: a fake
 * canvas records each drawRect call's horizontal bounds, and each assertion compares the ranges
 * painted for one download setup.
 */
package com.cyvirix.easydownloader.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.utils.DownloadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressViewTest {

    /** Draws the download on a 400 x 10 canvas and returns the filled ranges as "left-right". */
    private static List<String> fill(DownloadObject downloadObject) {
        final List<String> rects = new ArrayList<>();
        ProgressView view = new ProgressView(RuntimeEnvironment.getApplication(), null);
        view.setDownloadObject(downloadObject);
        // Only the size and drawRect are overridden, and the recorded bounds are truncated to int.
        view.draw(new Canvas() {
            @Override public int getWidth() { return 400; }
            @Override public int getHeight() { return 10; }
            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add((int) left + "-" + (int) right);
            }
        });
        return rects;
    }

    @Test
    public void singleStreamAndPartsFillInProportionToTheirBytes() {
        DownloadObject single = new DownloadObject();
        single.setState(3);
        single.setStatus(200);
        single.setExpected(1000);
        single.setTransferred(250);
        // 250 of 1000 bytes on a 400-pixel width gives 250 / 1000 * 400 = 100 pixels.
        assertEquals("[0-100]", fill(single).toString());

        DownloadObject parts = new DownloadObject();
        parts.setState(3);
        parts.setStatus(206);
        parts.setExpected(1000);
        parts.setParts(DownloadUtils.parseDownloadPartsFromContentLength(1000, 4));
        parts.getParts().get(2).setTransferred(125);
        // Four 250-byte parts start at bytes 0, 250, 500 and 750, which are pixels 0, 100, 200 and
        // 300. Each part is drawn even when empty, and part 2's 125 bytes add 50 pixels.
        assertEquals("[0-0, 100-100, 200-250, 300-300]", fill(parts).toString());

        parts.setParts(null);
        // With the parts cleared, nothing is drawn.
        assertEquals("[]", fill(parts).toString());
    }

}
