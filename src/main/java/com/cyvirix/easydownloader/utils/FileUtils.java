/*
 * Collects file helpers for a file browser: an MD5 checksum of a file's contents, media-type
 * checks by name ending, date and size labels, and thumbnail bitmaps. createThumbnail chooses the
 * source picture by type: a decoded and cropped image, a frame taken from a video, or a built-in
 * directory or file icon. All four then go through one shared step that paints the picture on
 * white and adds a selection tint with a check mark, or an info band with name, date and size.
 * Type checks read only the name, never the content.
 */
package com.cyvirix.easydownloader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.cyvirix.easydownloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileUtils {

    /**
     * Streams the file through MD5 in 32 KB chunks and returns the digest as 32 lowercase hex
     * digits; null input, a missing file or a read error gives null.
     */
    public static String MD5(File file) {
        if (file == null) {
            return null;
        }

        final int BUFFER = 1024 * 32;

        BufferedInputStream in = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            byte[] buffer = new byte[BUFFER];
            int len;
            in = new BufferedInputStream(new FileInputStream(file));
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] md5sum = digest.digest();
            StringBuffer output = new StringBuffer();
            for (byte b: md5sum) {
                // b & 0xFF maps the signed byte to 0..255, and single-digit values get a leading
                // zero, so 0x0A prints as 0a rather than a.
                String tmp = Integer.toHexString(b & 0xFF);
                if (tmp.length() == 1) {
                    output.append("0");
                }
                output.append(tmp);
            }
            return output.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns the lower-cased text after the last dot, so Photo.JPG gives jpg and .bashrc gives
     * bashrc; a name ending in a dot gives an empty string, and a name with no dot gives null.
     */
    public static String extensionFromFilename(String filename) {
        if (filename == null) {
            return null;
        }
        int idx = filename.lastIndexOf(".");
        if (idx == -1) {
            return null;
        }
        return filename.substring(idx + 1).toLowerCase();
    }

    /**
     * Matches by case-insensitive suffix only, so clip.MP4 counts as video and a name with no
     * extension never does.
     */
    public static boolean isVideo(String filename) {
        if (filename == null) {
            return false;
        }
        String ext = filename.toLowerCase();
        if (ext.endsWith(".mp4")) {
            return true;
        }
        if (ext.endsWith(".webm")) {
            return true;
        }
        return false;
    }

    public static boolean isVideo(File file) {
        return file != null && isVideo(file.getName());
    }

    public static boolean isImage(String filename) {
        if (filename == null) {
            return false;
        }
        String ext = filename.toLowerCase();
        if (ext.endsWith(".png")) {
            return true;
        }
        if (ext.endsWith(".jpg")) {
            return true;
        }
        if (ext.endsWith(".jpeg")) {
            return true;
        }
        if (ext.endsWith(".gif")) {
            return true;
        }
        if (ext.endsWith(".webp")) {
            return true;
        }
        return false;
    }

    public static boolean isImage(File file) {
        return file != null && isImage(file.getName());
    }

    /**
     * Checks run in the order image, video, directory, and anything else gets the generic file
     * icon. The image and video paths can return null when the file cannot be decoded, and the
     * icon paths ignore width and height.
     */
    public static Bitmap createThumbnail(Context context, File file, boolean isSelected, boolean showInfo, int width, int height) {
        if (isImage(file)) {
            return createImageThumbnail(context, file, isSelected, showInfo, width, height);
        } else if (isVideo(file)) {
            return createVideoThumbnail(context, file, isSelected, showInfo, width, height);
        } else if (file.isDirectory()) {
            return createDirectoryThumbnail(context, file, isSelected, showInfo, width, height);
        } else {
            return createFileThumbnail(context, file, isSelected, showInfo, width, height);
        }
    }

    /**
     * Draws origBitmap at its own size over white, so transparent areas become white. When
     * selected, it darkens the whole picture and places the check icon at 53,53; when only
     * showInfo is set, it darkens just the bottom 50 pixels. With showInfo, two white text lines
     * of size 18 go over that band: the name at height - 30, and the date, plus size for files, at
     * height - 8.
     */
    private static Bitmap applyFileInfoAndSelection(Context context, Bitmap origBitmap, File file, boolean isSelected, boolean showInfo) {
        Bitmap newBitmap = Bitmap.createBitmap(origBitmap.getWidth(), origBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(origBitmap, 0, 0, null);

        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.argb(127, 0, 0, 0));
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setAntiAlias(true);

        if (isSelected) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), overlayPaint);
            Bitmap checkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected);
            canvas.drawBitmap(checkBitmap, 53, 53, null);
        } else if (showInfo) {
            canvas.drawRect(0, canvas.getHeight() - 50, canvas.getWidth(), canvas.getHeight(), overlayPaint);
        }

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.argb(255, 255, 255, 255));
        textPaint.setTextSize(18);

        if (showInfo) {
            canvas.drawText(formatFilename(file), 6, canvas.getHeight() - 30, textPaint);

            if (file.isDirectory()) {
                canvas.drawText(formatLastModifiedShort(file), 6, canvas.getHeight() - 8, textPaint);
            } else {
                canvas.drawText(formatLastModifiedShort(file) + " / " + formatFileSize(file), 6, canvas.getHeight() - 8, textPaint);
            }
        }

        return newBitmap;
    }

    /**
     * Names longer than 20 characters are cut to their first 17 plus ..., so the label never
     * exceeds 20 characters.
     */
    private static String formatFilename(File file) {
        String fileName = file.getName();
        if (fileName.length() > 20) {
            return fileName.substring(0, 17) + "...";
        }
        return fileName;
    }

    /**
     * Compares year, month and day in the default time zone. A file modified today shows its time
     * as HH:mm:ss, and any other file shows its date as dd.MM.yyyy.
     */
    public static String formatLastModifiedShort(File file) {
        Calendar calNow = Calendar.getInstance();
        Calendar calFile = Calendar.getInstance();
        calFile.setTimeInMillis(file.lastModified());

        boolean sameDay = calNow.get(Calendar.YEAR) == calFile.get(Calendar.YEAR);
        sameDay = sameDay && calNow.get(Calendar.MONTH) == calFile.get(Calendar.MONTH);
        sameDay = sameDay && calNow.get(Calendar.DAY_OF_MONTH) == calFile.get(Calendar.DAY_OF_MONTH);

        String result;
        if (sameDay) {
            SimpleDateFormat dform = new SimpleDateFormat("HH:mm:ss");
            result = dform.format(new Date(file.lastModified()));
        } else {
            SimpleDateFormat dform = new SimpleDateFormat("dd.MM.yyyy");
            result = dform.format(new Date(file.lastModified()));
        }
        return result;
    }

    public static String formatLastModifiedLong(File file) {
        SimpleDateFormat dform = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dform.format(new Date(file.lastModified()));
    }

    /**
     * Uses the same thresholds and units as DownloadUtils.formatBytes, but reads file.length(),
     * which is 0 for a missing file, so it never prints ?.
     */
    public static String formatFileSize(File file) {
        DecimalFormat form = new DecimalFormat("0.0");

        long fileSize = file.length();

        if (fileSize > 1073741824) {
            return form.format((double) fileSize / 1024 / 1024 / 1024) + " GB";
        } else if (fileSize > 1048576) {
            return form.format((double) fileSize / 1024 / 1024) + " MB";
        } else if (fileSize > 1024) {
            return form.format((double) fileSize / 1024) + " kB";
        } else {
            return fileSize + " B";
        }
    }

    private static Bitmap createDirectoryThumbnail(Context context, File file, boolean isSelected, boolean showInfo, int width, int height) {
        Bitmap origBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.directory);

        return applyFileInfoAndSelection(context, origBitmap, file, isSelected, showInfo);
    }

    private static Bitmap createFileThumbnail(Context context, File file, boolean isSelected, boolean showInfo, int width, int height) {
        Bitmap origBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.file);

        return applyFileInfoAndSelection(context, origBitmap, file, isSelected, showInfo);
    }

    /**
     * MINI_KIND asks the platform for a small frame from the video, which extractThumbnail then
     * centre-crops and scales to width by height.
     */
    private static Bitmap createVideoThumbnail(Context context, File file, boolean isSelected, boolean showInfo, int width, int height) {
        Bitmap origBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (origBitmap == null) {
            return null;
        }

        origBitmap = ThumbnailUtils.extractThumbnail(origBitmap, width, height);
        if (origBitmap == null) {
            return null;
        }

        return applyFileInfoAndSelection(context, origBitmap, file, isSelected, showInfo);
    }

    private static Bitmap createImageThumbnail(Context context, File file, boolean isSelected, boolean showInfo, int width, int height) {
        // Decodes the whole image at full resolution before cropping it to width by height; a file
        // the decoder cannot read gives null.
        Bitmap origBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (origBitmap == null) {
            return null;
        }

        origBitmap = ThumbnailUtils.extractThumbnail(origBitmap, width, height);
        if (origBitmap == null) {
            return null;
        }

        return applyFileInfoAndSelection(context, origBitmap, file, isSelected, showInfo);
    }

}
