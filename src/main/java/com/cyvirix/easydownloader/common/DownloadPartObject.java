package com.cyvirix.easydownloader.common;

/**
 * One byte range of a segmented download. start and end are inclusive offsets into the file, and
 * transferred counts the bytes of this range already written.
 */
public class DownloadPartObject {

    private int number;
    private long start;
    private long end;
    private long transferred;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public long getTransferred() {
        return transferred;
    }

    public void setTransferred(long transferred) {
        this.transferred = transferred;
    }

}
