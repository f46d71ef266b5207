/*
 * Runs one download from start to finish on its own thread. It first probes the URL with a
 * one-byte Range request to learn the status and headers, then derives the filename, expected size
 * and checksum, checks the target directory and any existing file, and either fetches the whole
 * body in one request on a 200 or splits it into DownloadPartTasks on a thread pool on a 206. Each
 * return path sets the end time and a numeric state, signals the Downloader and decrements the
 * shared active counter that run increments on entry. When a Content-MD5 header was seen, the
 * finished file's MD5 is computed and reported.
 */
package com.cyvirix.easydownloader.common;

import android.content.Context;
import android.util.Log;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.utils.DownloadUtils;
import com.cyvirix.easydownloader.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadTask implements Runnable {

    private static final String TAG = DownloadTask.class.getName();

    private DownloadObject downloadObject;
    private DownloadConfig downloadConfig;
    private Context context;

    private Downloader downloader = Downloader.getInstance();


    public DownloadTask(DownloadObject downloadObject, DownloadConfig downloadConfig, Context context) {
        Log.d(TAG, "init");

        this.downloadObject = downloadObject;
        this.downloadConfig = downloadConfig;
        this.context = context;
    }


    @Override
    public void run() {
        // Incremented once here; each return path below decrements it exactly once, so a new
        // return must do the same.
        downloader.numActive.getAndIncrement();

        Log.d(TAG, "run");

        // -1 marks a download not yet started; a restarted download keeps its first start time.
        if (downloadObject.getStart() == -1) {
            downloadObject.setStart(System.currentTimeMillis());
        }

        downloadObject.setState(1);
        downloader.signalStateChange(downloadObject);

        try {
            // Fills the status and headers used by every check below; a network failure ends with
            // state 90.
            getFileInfo();
        } catch (IOException e) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(90);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            e.printStackTrace(System.err);
            return;
        }

        // A 401 is checked before the general status test, which would otherwise report it as
        // state 94.
        if (downloadObject.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(92);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            return;
        }

        // Only 200 and 206 continue, e.g. a 404 ends with state 94; a server that ignores the
        // Range header answers 200 and takes the single-request path.
        if ((downloadObject.getStatus() != HttpURLConnection.HTTP_OK) && (downloadObject.getStatus() != HttpURLConnection.HTTP_PARTIAL)) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(94);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            return;
        }

        // A filename already set, for example on a resumed download, is kept and no headers are
        // consulted.
        if (downloadObject.getFilename() == null) {

            // 1st attempt - Content-Disposition header
            String contentDisposition = downloadObject.getHeaderFirstValue("content-disposition");

            if (contentDisposition != null) {
                // baseName strips any directory part from the header value, so "../../x.bin"
                // becomes "x.bin"; null, "." or ".." fall back to a name from the URL.
                String filename = baseName(DownloadUtils.parseFilenameFromContentDisposition(contentDisposition));

                if (filename != null) {
                    downloadObject.setFilename(filename);
                } else {
                    downloadObject.setFilename(DownloadUtils.parseFilenameFromUrl(downloadObject.getUrl(), context.getString(R.string.filename_unknown)));
                }
            } else {

                // 2nd attempt - parse filename from url
                downloadObject.setFilename(DownloadUtils.parseFilenameFromUrl(downloadObject.getUrl(), context.getString(R.string.filename_unknown)));
            }
        }

        // On a 200 the probe's Content-Length is the full size, since the range was not applied.
        if (downloadObject.getStatus() == HttpURLConnection.HTTP_OK) {
            String contentLength = downloadObject.getHeaderFirstValue("content-length");

            if (contentLength != null) {
                downloadObject.setExpected(DownloadUtils.parseFileSizeFromContentLength(contentLength));
            }
        }

        // On a 206 the probe's Content-Length covers only the one requested byte, so the total is
        // read from Content-Range, whose HTTP form "bytes 0-0/5000" carries it after the slash.
        if (downloadObject.getStatus() == HttpURLConnection.HTTP_PARTIAL) {
            String contentRange = downloadObject.getHeaderFirstValue("content-range");

            if (contentRange != null) {
                downloadObject.setExpected(DownloadUtils.parseFileSizeFromContentRange(contentRange));
            }
        }

        // Kept so the file's MD5 can be reported after the transfer completes.
        String checksum = downloadObject.getHeaderFirstValue("content-md5");

        if (checksum != null) {
            downloadObject.setChecksum(checksum);
        }

        File directory = new File(downloadObject.getDirectory());

        // Free space must strictly exceed the expected size: 5000 bytes expected with exactly 5000
        // free ends with state 93.
        if (!directory.exists() || !directory.isDirectory() || !directory.canWrite() || (directory.getFreeSpace() <= downloadObject.getExpected())) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(93);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            return;
        }

        File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());

        // An existing file is only replaced when overwrite is set; otherwise the download ends
        // with state 91 before anything is written.
        if (file.exists() && !downloadObject.isOverwrite()) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(91);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            return;
        }

        // States 2 and 3 are signalled back to back before any body bytes are read.
        downloadObject.setState(2);
        downloader.signalStateChange(downloadObject);

        downloadObject.setState(3);
        downloader.signalStateChange(downloadObject);

        // Single request for the whole body; an IOException ends with state 90, and a status other
        // than 200 with state 94.
        if (downloadObject.getStatus() == HttpURLConnection.HTTP_OK) {
            try {
                getFile();
            } catch (IOException e) {
                downloadObject.setEnd(System.currentTimeMillis());
                downloadObject.setState(90);
                downloader.signalStateChange(downloadObject);
                downloader.numActive.getAndDecrement();
                return;
            }
            // The full request can answer differently from the probe; nothing was written then.
            if (downloadObject.getStatus() != HttpURLConnection.HTTP_OK) {
                downloadObject.setEnd(System.currentTimeMillis());
                downloadObject.setState(94);
                downloader.signalStateChange(downloadObject);
                downloader.numActive.getAndDecrement();
                return;
            }
        }

        if (downloadObject.getStatus() == HttpURLConnection.HTTP_PARTIAL) {

            // Clamped to 1..16, so 0 becomes 1 and 32 becomes 16.
            int numParts = downloadConfig.getNumParts();
            if (numParts < 1) {
                numParts = 1;
                Log.w(TAG, "num_parts cannot be < 1, using " + numParts);
            }
            if (numParts > 16) {
                numParts = 16;
                Log.w(TAG, "num_parts cannot be > 16, using " + numParts);
            }

            // Parts left from an earlier run are reused with their transferred counts, so each
            // resumes where it stopped; otherwise the expected size is split into numParts ranges.
            if ((downloadObject.getParts() == null) || (downloadObject.getParts().size() == 0)) {
                downloadObject.setParts(DownloadUtils.parseDownloadPartsFromContentLength(downloadObject.getExpected(), numParts));
            } else {
                Log.d(TAG, "downloads parts already found - reusing");
            }

            boolean partsOk = true;

            // One thread per part, so all ranges download at the same time.
            ExecutorService pool = Executors.newFixedThreadPool(downloadObject.getParts().size());
            List<Future<DownloadPartObject>> futureDownloadPartObjects = new ArrayList<>();

            for (DownloadPartObject dpo : downloadObject.getParts()) {
                futureDownloadPartObjects.add(pool.submit(new DownloadPartTask(downloadObject, dpo, downloadConfig)));
                Log.d(TAG, "added download part " + dpo.getNumber() + " with range " + dpo.getStart() + "-" + dpo.getEnd());
            }

            // Futures are awaited in submit order; a failure only sets the flag and the loop keeps
            // waiting, so every part has finished before the pool shuts down and the state is set.
            for (Future<DownloadPartObject> future: futureDownloadPartObjects) {
                try {
                    DownloadPartObject dpo = future.get();
                    Log.d(TAG, "download part " + dpo.getNumber() + " completed with range " + dpo.getStart() + "-" + dpo.getEnd());
                } catch (Exception e) {
                    partsOk = false;
                    e.printStackTrace(System.err);
                }
            }

            // Called after every future has completed, so it only releases the idle threads.
            pool.shutdown();

            if (!partsOk) {
                downloadObject.setEnd(System.currentTimeMillis());
                downloadObject.setState(90);
                downloader.signalStateChange(downloadObject);
                downloader.numActive.getAndDecrement();
                return;
            }
        }

        // Either path can end early on a stop; a stopped download ends with state 5 rather than 4
        // and keeps the partial file.
        if (downloader.isStopped(downloadObject)) {
            downloadObject.setEnd(System.currentTimeMillis());
            downloadObject.setState(5);
            downloader.signalStateChange(downloadObject);
            downloader.numActive.getAndDecrement();
            return;
        }

        // The active counter drops before the checksum work, so computing the MD5 does not count
        // as an active download.
        downloadObject.setEnd(System.currentTimeMillis());
        downloadObject.setState(4);
        downloader.signalStateChange(downloadObject);
        downloader.numActive.getAndDecrement();

        if (downloadObject.getChecksum() != null) {
            // The hash is computed over the whole file on this thread and handed to the Downloader
            // together with the download; no comparison with the header value happens here.
            String md5 = FileUtils.MD5(new File(downloadObject.getDirectory(), downloadObject.getFilename()));
            downloader.signalChecksumCalculated(downloadObject, md5);
        }
    }


    /**
     * File.getName keeps only the last path segment, e.g. "dir/a.txt" gives "a.txt"; empty, "."
     * and ".." give null so the caller uses the URL name instead.
     */
    private static String baseName(String filename) {
        if (filename == null) {
            return null;
        }
        String name = new File(filename).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }


    /**
     * Probe request: asks for byte 0 only, records the status and response headers on the download
     * object, and disconnects without reading any body, even when a server answers 200 with the
     * full file.
     */
    private void getFileInfo() throws IOException {
        Log.d(TAG, "getFileInfo");

        URL url = new URL(downloadObject.getUrl());
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "* connecting to host " + url.getHost());

        String path = (url.getPath() == null || url.getPath().isEmpty()) ? "/" : url.getPath();
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "> GET " + path + " HTTP/1.1");

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(downloadConfig.getConnectTimeout());
        c.setReadTimeout(downloadConfig.getReadTimeout());
        c.setRequestMethod("GET");
        c.setInstanceFollowRedirects(true);

        c.setRequestProperty("Host", url.getHost());
        c.setRequestProperty("User-Agent", downloadConfig.getUserAgent());
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Encoding", "none");
        // A one-byte range; a server that supports ranges replies 206 with Content-Range, which
        // both selects the multi-part path and gives the total size.
        c.setRequestProperty("Range", "bytes=0-0");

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
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "> " + k + ": " + shown);
                Log.d(TAG, "client sent header " + k + " = " + shown);
            }
        }

        // the request is sent when the response code is requested
        c.setDoInput(true);
        c.setDoOutput(false);

        int status = c.getResponseCode();
        downloadObject.setStatus(status);
        Log.d(TAG, "server returned status " + status);

        // only this reply's headers are kept, not those of an earlier attempt
        downloadObject.setHeaders(new HashMap<String, List<String>>());
        for (String k: c.getHeaderFields().keySet()) {
            // 'For an HTTP connection, the (unnamed) field for the header line of the response receives
            // the key null'
            if ((k == null) || (k.isEmpty())) {
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "< " + c.getHeaderField(k));
            } else {
                List<String> v = c.getHeaderFields().get(k);
                for (String vv: v) {
                    // Every value of a repeated header is stored, not just the first.
                    downloadObject.addHeader(k, vv);
                    DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "< " + k + ": " + vv);
                    Log.d(TAG, "server returned header " + k + " = " + vv);
                }
            }
        }

        c.disconnect();
    }


    /**
     * Fetches the whole body with no Range header and writes it from offset 0; used only after a
     * 200 probe, and a status other than 200 here writes nothing and is handled by the caller.
     */
    private void getFile() throws IOException {
        Log.d(TAG, "getFile");

        long transferred = 0;

        URL url = new URL(downloadObject.getUrl());
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "* connecting to host " + url.getHost());

        String path = (url.getPath() == null || url.getPath().isEmpty()) ? "/" : url.getPath();
        DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "> GET " + path + " HTTP/1.1");

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(downloadConfig.getConnectTimeout());
        c.setReadTimeout(downloadConfig.getReadTimeout());
        c.setRequestMethod("GET");
        c.setInstanceFollowRedirects(true);

        c.setRequestProperty("Host", url.getHost());
        c.setRequestProperty("User-Agent", downloadConfig.getUserAgent());
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Encoding", "none");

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
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "> " + k + ": " + shown);
                Log.d(TAG, "client sent header " + k + " = " + shown);
            }
        }

        // the request is sent when the response code is requested
        c.setDoInput(true);
        c.setDoOutput(false);

        int status = c.getResponseCode();
        downloadObject.setStatus(status);
        Log.d(TAG, "server returned status " + status);

        for (String k: c.getHeaderFields().keySet()) {
            // 'For an HTTP connection, the (unnamed) field for the header line of the response receives
            // the key null'
            if ((k == null) || (k.isEmpty())) {
                DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "< " + c.getHeaderField(k));
            } else {
                List<String> v = c.getHeaderFields().get(k);
                for (String vv: v) {
                    DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "< " + k + ": " + vv);
                    Log.d(TAG, "server returned header " + k + " = " + vv);
                }
            }
        }

        if (status == HttpURLConnection.HTTP_OK) {
            File file = new File(downloadObject.getDirectory(), downloadObject.getFilename());
            BufferedInputStream is = new BufferedInputStream(c.getInputStream());
            // FileOutputStream without append creates the file or truncates an existing one, so
            // any earlier contents are replaced.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));

            byte[] b = new byte[downloadConfig.getBufferSize()];
            int rc;

            while ((rc = is.read(b)) != -1) {
                os.write(b, 0, rc);
                transferred += rc;
                // Set rather than added to, since only this one stream writes the file.
                downloadObject.setTransferred(transferred);
                downloader.signalProgressChange(downloadObject);

                // A stop leaves the bytes read so far in the file; run then reports state 5.
                if (downloader.isStopped(downloadObject)) {
                    break;
                }
            }

            DownloadUtils.saveToDebugLog(downloader.getContext(), downloadObject.getId(), "* transferred " + transferred + " bytes");
            Log.d(TAG, "transferred " + transferred + " bytes");

            os.close();
            is.close();
        }

        // Reached for every status that did not throw, including non-200 replies whose body is
        // never read.
        c.disconnect();
    }

}
