/*
 * Holds the connection timeouts, read buffer size, part count and User-Agent used by the download
 * tasks, with defaults set on the fields. fromSharedPreferences builds an instance from string
 * preferences and keeps the field default for any numeric value that fails to parse.
 */
package com.cyvirix.easydownloader.common;

import android.content.SharedPreferences;
import android.util.Log;

public class DownloadConfig {

    private static final String TAG = DownloadConfig.class.getName();

    /**
     * Both timeouts are passed straight to HttpURLConnection, which takes milliseconds, so 10000
     * is ten seconds.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    /**
     * Size in bytes of the read buffer each task allocates, here 262144 = 256 KiB.
     */
    private int bufferSize = 262144;
    /**
     * Number of ranged parts for a 206 download; DownloadTask clamps it to 1..16 before use.
     */
    private int numParts = 4;
    private String userAgent = "download-manager/2.1.3";


    /**
     * Each numeric value is stored as a string and parsed; a value such as "abc" throws, is
     * caught, and the field keeps its default, so one bad entry does not affect the others.
     */
    public static DownloadConfig fromSharedPreferences(SharedPreferences prefs) {
        DownloadConfig config = new DownloadConfig();

        try { config.connectTimeout = Integer.parseInt(prefs.getString("connect_timeout", "10000")); }
        catch (Exception e) {
            Log.w(TAG, "could not parse connect timeout value");
        }
        Log.d(TAG, "connect_timeout = " + config.connectTimeout);

        try { config.readTimeout = Integer.parseInt(prefs.getString("read_timeout", "10000")); }
        catch (Exception e) {
            Log.w(TAG, "could not parse read_timeout value");
        }
        Log.d(TAG, "read_timeout = " + config.readTimeout);

        try { config.bufferSize = Integer.parseInt(prefs.getString("buffer_size", "262144")); }
        catch (Exception e) {
            Log.w(TAG, "could not parse buffer_size value");
        }
        Log.d(TAG, "buffer_size = " + config.bufferSize);

        try { config.numParts = Integer.parseInt(prefs.getString("num_parts", "4")); }
        catch (Exception e) {
            Log.w(TAG, "could not parse num_parts value");
        }
        Log.d(TAG, "num_parts = " + config.numParts);

        // The User-Agent is taken as stored, with no validation.
        config.userAgent = prefs.getString("user_agent", "download-manager/2.1.3");
        Log.d(TAG, "user_agent = " + config.userAgent);

        return config;
    }


    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }


    public int getReadTimeout() {
        return this.readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }


    public int getBufferSize() {
        return this.bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }


    public int getNumParts() {
        return this.numParts;
    }

    public void setNumParts(int numParts) {
        this.numParts = numParts;
    }


    public String getUserAgent() {
        return this.userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

}
