/*
 * Mutable record of one download that the engine, the downloads list and the database layer all
 * read and write through plain getters and setters. Identity rests on the id alone, so two objects
 * with the same id are equal whatever their other fields hold. Response headers are kept as a
 * name-to-values map, so repeated names such as Set-Cookie keep every value in arrival order, and
 * the header lookup ignores case. The part list stays null for a download that is not split into
 * ranges.
 */
package com.cyvirix.easydownloader.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One download, with a field for each column of the download table. A new object gets a unique
 * id, which is the table's primary key, the debug log's file name and the notification id. start
 * stays -1 until the download is first run, and expected stays -1 while the size is unknown.
 */
public class DownloadObject {

    private String id = UUID.randomUUID().toString();
    /**
     * Numeric state code. The downloads list labels 1 to 5 as Queued, Connecting, Downloading,
     * Completed and Stopped, and 90 to 94 as the network, file-exists, authentication, disk and
     * server errors.
     */
    private int state;
    private String url;
    private String directory;
    private String filename;
    private boolean overwrite;
    private String username;
    private String password;
    private String cookie;
    private String checksum;
    private String version;
    /**
     * HTTP status of the last response, such as 200 for a whole-file fetch or 206 for a range; the
     * server-error label shows it.
     */
    private int status;
    private String message;
    /**
     * Starts as an empty map, but setHeaders may replace it with null, which both header methods
     * check for.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
    private long transferred;
    private long expected = -1;
    private List<DownloadPartObject> parts;
    private long start = -1;
    private long end;

    /**
     * Appends rather than replaces: two calls for Set-Cookie give the list a=1, b=2 in that order.
     * A null map left by setHeaders is re-created first.
     */
    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<String, List<String>>();
        }
        if (!headers.containsKey(name)) {
            headers.put(name, new ArrayList<String>());
        }
        headers.get(name).add(value);
    }

    /**
     * HTTP header names are case-insensitive, so "content-length" finds "Content-Length". Returns
     * null when the header is missing.
     */
    public String getHeaderFirstValue(String name) {
        if (headers == null) {
            return null;
        }
        // A linear scan, since the keys keep the server's case. If two keys differ only in case,
        // which one answers depends on HashMap iteration order. Entries with a null or empty list
        // are skipped and the scan goes on.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * Equality and hash use only the id. Changing the id through setId while the object sits in a
     * hash-based collection leaves it filed under the old hash.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof DownloadObject) && id.equals(((DownloadObject) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }

    public long getExpected() {
        return expected;
    }

    public void setExpected(long expected) {
        this.expected = expected;
    }

    public List<DownloadPartObject> getParts() {
        return parts;
    }

    public void setParts(List<DownloadPartObject> parts) {
        this.parts = parts;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

}
