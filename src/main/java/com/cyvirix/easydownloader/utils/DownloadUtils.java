/*
 * Groups stateless static helpers for a downloader. One group keeps plain-text debug logs as
 * key-named .log files in the app cache directory. Another turns HTTP details into values the
 * downloader needs: a Basic authorization value, byte ranges for parallel workers, a file name
 * from a url or Content-Disposition value, and a size from Content-Length or Content-Range. The
 * log helpers share only the cache directory and the .log suffix, so saving and loading pair by
 * key, while measuring and removing act on every .log file there. Many failures are caught and
 * come back as null, -1 or 0.
 */
package com.cyvirix.easydownloader.utils;

import android.content.Context;
import android.util.Base64;

import com.cyvirix.easydownloader.common.DownloadPartObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {

    /**
     * Adds up the sizes of every cache file whose name ends in .log in any letter case; if
     * listFiles returns null, the loop's NullPointerException is caught and 0 is returned.
     */
    public static long getDebugLogUsage(Context context) {
        try {
            long usage = 0;
            File[] files = context.getCacheDir().listFiles();
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".log")) {
                    usage += f.length();
                }
            }
            return usage;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return 0;
        }
    }

    /**
     * Deletes the same set of .log files that getDebugLogUsage measures and returns how many
     * deletions succeeded; a delete that returns false is skipped and not counted.
     */
    public static int removeDebugLogs(Context context) {
        try {
            int count = 0;
            File[] files = context.getCacheDir().listFiles();
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".log")) {
                    if (f.delete()) {
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return 0;
        }
    }

    public static void saveToDebugLog(Context context, String key, String message) {
        try {
            // The key becomes the file name, so each key owns one log file; the FileWriter opened
            // with true appends, adding each message as a new line after the earlier ones.
            File f = new File(context.getCacheDir(), key + ".log");
            PrintWriter writer = new PrintWriter(new FileWriter(f, true));
            writer.println(message);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public static String loadFromDebugLog(Context context, String key) {
        try {
            File f = new File(context.getCacheDir(), key + ".log");
            BufferedReader reader = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder();
            String line = "";
            // readLine strips line terminators and the loop re-adds one, so every line comes back
            // ending in a newline, including the last; a missing file lands in the catch and gives
            // null.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Produces Basic followed by the Base64 of username:password in UTF-8, so user a with password
     * b gives Basic YTpi.
     */
    public static String formatAuthorizationHeader(String username, String password) {
        // The Basic scheme splits the decoded pair at the first colon, so a username containing
        // one is refused; a null or empty part also gives null, meaning no header.
        if (username == null || username.isEmpty() || username.contains(":") || password == null || password.isEmpty()) {
            return null;
        }

        String authHeader = null;

        try {
            byte[] byteString = (username + ":" + password).getBytes("UTF-8");
            // NO_WRAP keeps the Base64 text on one line, because a header value cannot hold line
            // breaks.
            authHeader = "Basic " + Base64.encodeToString(byteString, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }

        return authHeader;
    }

    /**
     * Splits bytes 0 to total-1 into workers contiguous inclusive ranges, numbered from 1. Each
     * range gets total / workers bytes and the last also takes the remainder, so total 10 with 3
     * workers gives 0-2, 3-5 and 6-9. workers must be positive, since 0 throws ArithmeticException
     * at the division.
     */
    public static List<DownloadPartObject> parseDownloadPartsFromContentLength(long total, int workers) {
        List<DownloadPartObject> parts = new ArrayList<DownloadPartObject>();

        long partSize = total / workers;

        for (int i = 0; i < workers; i++) {
            DownloadPartObject dp = new DownloadPartObject();
            dp.setNumber(i + 1);
            dp.setStart(partSize * i);
            dp.setEnd(partSize * (i + 1) - 1);
            if (i == (workers - 1)) {
                dp.setEnd(total - 1);
            }
            parts.add(dp);
        }

        return parts;
    }

    public static String parseFilenameFromUrl(String url, String defValue) {
        String result = url;

        if (result.toLowerCase().startsWith("http://")) {
            result = result.substring(7);
        }

        if (result.toLowerCase().startsWith("https://")) {
            result = result.substring(8);
        }

        int pos = result.indexOf("?");

        if (pos != -1) {
            result = result.substring(0, pos);
        }

        // A trailing slash leaves an empty last segment, so defValue is returned.
        if (result.endsWith("/")) {
            return defValue;
        }

        pos = result.lastIndexOf("/");

        if (pos == -1) {
            return defValue;
        }

        result = result.substring(pos + 1);

        try {
            // If decoding fails, the raw segment is kept. A '+' in a path is a plus, not a space.
            result = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }

        // Decoding can bring back separators, for example ..%2Fx becomes ../x, so only the part
        // after the last one is kept; a result that is empty, . or .. falls back to defValue.
        result = stripDirectories(result);

        return result == null ? defValue : result;
    }

    /**
     * Takes the text after the first = up to the next ;, drops one leading and one trailing quote,
     * URL-decodes it and keeps only the last path component. For attachment; filename="report.pdf"
     * the result is report.pdf. Unlike the url path, a + here decodes to a space. There is no =
     * check fallback: without an = the result is null, and null also comes back when the name
     * reduces to empty, . or ..
     */
    public static String parseFilenameFromContentDisposition(String cd) {
        int pos = cd.indexOf("=");
        if (pos == -1) {
            return null;
        }

        String result = null;

        int pos2 = cd.indexOf(";", pos);

        if (pos2 != -1) {
            result = cd.substring(pos + 1, pos2);
        } else {
            result = cd.substring(pos + 1);
        }

        if (result.startsWith("\"")) {
            result = result.substring(1);
        }

        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }

        try {
            result = URLDecoder.decode(result, "UTF-8");
        } catch (Exception ignored) {
        }

        return stripDirectories(result);
    }

    /**
     * Treats both / and \ as separators. When neither occurs, pos is -1 and the whole name is
     * kept. An empty base, . or .. gives null, so no caller gets back a bare directory reference.
     */
    private static String stripDirectories(String name) {
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(pos + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Any value that does not parse, including null, yields -1, the same marker that formatBytes
     * shows as ?.
     */
    public static long parseFileSizeFromContentLength(String cl) {
        long result = -1;

        try {
            result = Long.parseLong(cl);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Reads the total after the slash, so bytes 0-99/1000 gives 1000; an unknown total written as
     * * fails to parse and gives -1.
     */
    public static long parseFileSizeFromContentRange(String cr) {
        int pos = cr.indexOf("/");
        if (pos == -1) {
            return -1;
        }

        String sizeString = cr.substring(pos + 1);
        long result = -1;

        try {
            result = Long.parseLong(sizeString);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Uses 1024-based units with one decimal and moves up a unit only strictly above each
     * boundary: 1024 prints as 1024 B, 1536 as 1.5 kB and 1048576 as 1024.0 kB. The decimal
     * separator follows the default locale.
     */
    public static String formatBytes(long fileSize) {
        if (fileSize == -1) return "?";

        DecimalFormat form = new DecimalFormat("0.0");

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
}
