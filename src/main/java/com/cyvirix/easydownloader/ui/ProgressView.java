/*
 * Draws a green bar showing how much of a download has arrived, and fills the whole view once the
 * download is in state 4. A plain download (HTTP 200) draws one bar growing from the left. A
 * segmented download (HTTP 206) splits the width into equal slots, one per part, and fills each
 * slot in proportion to that part's bytes. setDownloadObject must be called before the first draw,
 * because onDraw reads the object directly.
 */
package com.cyvirix.easydownloader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.common.DownloadPartObject;

class ProgressView extends View {
	
	/**
	 * One Paint is shared by every instance and set up once in the static block.
	 */
	private static Paint paint = new Paint();

	static {
        paint.setColor(Color.rgb(0x66, 0xCC, 0x66));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
	}
	
	private DownloadObject downloadObject;

	public ProgressView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public DownloadObject getDownloadObject() {
		return downloadObject;
	}
	
	public void setDownloadObject(DownloadObject downloadObject) {
		this.downloadObject = downloadObject;
		
		// invalidate schedules onDraw with the new object.
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// if the download is completed draw everything in green
		if (downloadObject.getState() == 4) {
			drawCompleted(canvas, paint);

			return;
		}

		// otherwise draw the manually calculated progress
		drawProgress(downloadObject, canvas, paint);
	}
	
	private void drawCompleted(Canvas canvas, Paint paint) {
        canvas.drawRect(
                0, 0,
        		canvas.getWidth(), canvas.getHeight(),
        		paint);
	}
	
	private void drawProgress(DownloadObject downloadObject, Canvas canvas, Paint paint) {
		// the content length is not yet known
		if (downloadObject.getExpected() == -1) {
			return;
		}

		// no parts to display yet (null when read back from the database without parts); a
		// non-segmented download has none and draws below
		if (downloadObject.getStatus() == 206 && (downloadObject.getParts() == null || downloadObject.getParts().size() == 0)) {
			return;
		}

		// non-segmented download
		if (downloadObject.getStatus() == 200) {
            canvas.drawRect(
                    0, 0,
            		(int) ((double) downloadObject.getTransferred() / downloadObject.getExpected() * canvas.getWidth()),
            		canvas.getHeight(),
            		paint);
		}

		// segmented download
		if (downloadObject.getStatus() == 206) {
			// Each part gets an equal slot and is taken to cover an equal share of the bytes; with
			// 4 parts, 400 pixels and 1000 bytes, a part holding 125 bytes draws 125 / 250 * 100 =
			// 50 pixels.
			double width = canvas.getWidth() / downloadObject.getParts().size();
			double length = downloadObject.getExpected() / downloadObject.getParts().size();
			
			for (int i = 0; i < downloadObject.getParts().size(); i++) {
				DownloadPartObject part = downloadObject.getParts().get(i);

				double partWidth = (double) part.getTransferred() / length * width;
				// Each slot starts at its index times the slot width, so part 2 starts at 200
				// pixels.
				double partStartX = (double) i * width;
				
                canvas.drawRect(
		        		(int) partStartX,
		        		0,
		        		(int) (partStartX + partWidth),
		        		canvas.getHeight(),
		        		paint);
			}
		}
	}

}
