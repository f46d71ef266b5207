/*
 * Downloads one byte range of a file on a pool thread, as submitted by DownloadTask for a 206
 * download. It resumes from the part's start plus bytes already transferred, sends a GET with a
 * Range header, logs the request and response headers, and on a 206 reply writes the body into the
 * shared target file at the matching offset. Progress is added to both the part and the whole
 * download under a lock on the DownloadObject, and the read loop ends early once the Downloader
 * reports the download as stopped.
 */
package com.cyvirix.easydownloader.common;

import android.util.Log;

import com.cyvirix.easydownloader.utils.DownloadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

public class DownloadPartTask implements Callable<DownloadPartObject> {

    private static final String TAG = DownloadPartTask.class.getName();

    private DownloadObject downloadObject;
    private DownloadPartObject downloadPartObject;
    private DownloadConfig downloadConfig;

    /**
     * Singleton used for the debug-log context, progress signals and stop checks.
     */
    private Downloader downloader = Downloader.getInstance();


    public DownloadPartTask(DownloadObject downloadObject, DownloadPartObject downloadPartObject, DownloadConfig downloadConfig) {
        Log.d(TAG, "init");

        this.downloadObject = downloadObject;
        this.downloadPartObject = downloadPartObject;
        this.downloadConfig = downloadConfig;
    }


    @Override
    public DownloadPartObject call() throws Exception {
        Log.d(TAG, "call");

        // Returns the same part object it was given, so Future.get in DownloadTask sees its
        // updated counters; an IOException reaches the caller through the Future.
        return getFile(downloadObject, downloadPartObject);
    }


    private DownloadPartObject getFile(DownloadObject downloadObject, DownloadPartObject downloadPartObject) throws IOException {
        Log.d(TAG, "getFile");

        // Resume offset: a part covering 0-999 with 300 bytes already transferred requests
        // bytes=300-999.
        long start = downloadPartObject.getStart() + downloadPartObject.getTransferred();
        long end = downloadPartObject.getEnd();
        long partTransferred = 0;

        URL url = new URL(downloadObject.getUrl());
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] * connecting to host " + url.getHost());

        String path = (url.getPath() == null || url.getPath().isEmpty()) ? "/" : url.getPath();
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] > GET " + path + " HTTP/1.1");

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(downloadConfig.getConnectTimeout());
        c.setReadTimeout(downloadConfig.getReadTimeout());
        c.setRequestMethod("GET");
        c.setInstanceFollowRedirects(true);

        c.setRequestProperty("Host", url.getHost());
        c.setRequestProperty("User-Agent", downloadConfig.getUserAgent());
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Encoding", "none");
        // HTTP byte ranges include both ends, so end is the last byte of the part, not one past
        // it.
        c.setRequestProperty("Range", "bytes=" + start + "-" + end);

        if (downloadObject.getCookie() != null) {
            c.setRequestProperty("Cookie", downloadObject.getCookie());
        }

        String encoded = DownloadUtils.formatAuthorizationHeader(downloadObject.getUsername(), downloadObject.getPassword());
        if (encoded != null) {
            c.setRequestProperty("Authorization", encoded);
        }

        for (String k: c.getRequestProperties().keySet()) {
            List<String> v = c.getRequestProperties().get(k);
            for (String vv: v) {
                // credentials and cookies are kept out of the debug log and logcat
                String shown = "Authorization".equals(k) || "Cookie".equals(k) ? "***" : vv;
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] > " + k + ": " + shown);
                Log.d(TAG, "client sent header " + k + " = " + shown);
            }
        }

        // the request is sent when the response code is requested
        c.setDoInput(true);
        c.setDoOutput(false);

        // The status is written to the DownloadObject shared by all parts, so it holds the value
        // of whichever part answered last.
        int status = c.getResponseCode();
        downloadObject.setStatus(status);
        Log.d(TAG, "server returned status " + status);

        for (String k: c.getHeaderFields().keySet()) {
            // 'For an HTTP connection, the (unnamed) field for the header line of the response receives
            // the key null'
            if ((k == null) || (k.isEmpty())) {
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] < " + c.getHeaderField(k));
            } else {
                List<String> v = c.getHeaderFields().get(k);
                for (String vv: v) {
                    DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] < " + k + ": " + vv);
                    Log.d(TAG, "server returned header " + k + " = " + vv);
                }
            }
        }

        // Any status other than 206 returns the part with no bytes written and no exception.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
            File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());
            // Mode "rw" creates the file if absent; every part sets the same length, the expected
            // total, so each one can seek to its own offset within a file of final size.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.setLength(downloadObject.getExpected());
            // Seeks to the resume offset, not the part's start, so bytes already written are not
            // rewritten.
            raf.seek(start);

            BufferedInputStream is = new BufferedInputStream(c.getInputStream());
            byte[] b = new byte[downloadConfig.getBufferSize()];
            int rc;

            while ((rc = is.read(b)) != -1) {
                raf.write(b, 0, rc);
                partTransferred += rc;
                // Several parts add to the same total at once; locking on the DownloadObject keeps
                // those read-modify-write increments from losing updates.
                synchronized (downloadObject) {
                    downloadObject.setTransferred(downloadObject.getTransferred() + rc);
                    downloadPartObject.setTransferred(downloadPartObject.getTransferred() + rc);
                }
                // Progress is signalled once per chunk read, so a larger buffer means fewer
                // signals.
                downloader.signalProgressChange(downloadObject);

                // Checked after each chunk; bytes written before the break are already counted in
                // the part's transferred value, so a later run resumes after them.
                if (downloader.isStopped(downloadObject)) {
                    break;
                }
            }

            DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "[" + downloadPartObject.getNumber() + "] * transferred " + partTransferred + " bytes");
            Log.d(TAG, "transferred " + partTransferred + " bytes (part " + downloadPartObject.getNumber() + ")");

            raf.close();
            is.close();
        }

        // Reached for every status that did not throw, including those where nothing was read.
        c.disconnect();

        return downloadPartObject;
    }

}
