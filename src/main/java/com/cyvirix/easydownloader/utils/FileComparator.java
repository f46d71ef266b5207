/*
 * Orders files for a listing. Directories always come before files, and within each group the sort
 * key and direction decide. Both are instance fields read on every compare, so a setter call
 * affects the next sort done with that instance.
 */
package com.cyvirix.easydownloader.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

    public static final int SORT_NAME = 0;
    public static final int SORT_SIZE = 1;
    public static final int SORT_MODIFIED = 2;
    public static final int SORT_TYPE = 3;

    /**
     * The direction is applied by multiplying each comparison result, so descending just flips its
     * sign.
     */
    public static final int ORDER_ASCENDING = 1;
    public static final int ORDER_DESCENDING = -1;

    protected int order = ORDER_ASCENDING;
    protected int sort = SORT_NAME;

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getSort() {
        return this.sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    protected static int compareName(File f1, File f2, int order) {
        // Case is ignored, so names that differ only in case compare as equal.
        return order * f1.getName().compareToIgnoreCase(f2.getName());
    }

    protected static int compareSize(File f1, File f2, int order) {
        return order * new Long(f1.length()).compareTo(new Long(f2.length()));
    }

    protected static int compareModified(File f1, File f2, int order) {
        return order * new Long(f1.lastModified()).compareTo(new Long(f2.lastModified()));
    }

    /**
     * Compares lower-cased extensions, meaning the text after the last dot. When either extension
     * is missing, the result is the difference of has-extension flags. Ascending a.txt against
     * README gives 1 - 0 = 1, which puts README first, and two names without extensions compare
     * equal.
     */
    protected static int compareType(File f1, File f2, int order) {
        String ext1 = FileUtils.extensionFromFilename(f1.getName());
        String ext2 = FileUtils.extensionFromFilename(f2.getName());
        // Files without an extension are grouped together, before the others when ascending.
        if (ext1 == null || ext2 == null) {
            return order * ((ext1 == null ? 0 : 1) - (ext2 == null ? 0 : 1));
        }
        return order * ext1.toLowerCase().compareTo(ext2.toLowerCase());
    }

    @Override
    public int compare(File f1, File f2) {
        // Directories:
        if (f1.isDirectory() && f2.isDirectory()) {
            // For directories only the modified key is honoured; every other key sorts them by
            // name, still in the chosen direction.
            if (this.sort != SORT_MODIFIED) {
                return compareName(f1, f2, this.order);
            } else {
                return compareModified(f1, f2, this.order);
            }
        }
        // A directory against a file returns a fixed -1 or 1 that ignores order, so directories
        // stay first even when sorting descending.
        if (f1.isDirectory()) {
            return -1;
        }
        if (f2.isDirectory()) {
            return 1;
        }
        // Files:
        switch (sort) {
            case SORT_NAME:
                return compareName(f1, f2, this.order);
            case SORT_SIZE:
                return compareSize(f1, f2, this.order);
            case SORT_MODIFIED:
                return compareModified(f1, f2, this.order);
            case SORT_TYPE:
                return compareType(f1, f2, this.order);
            // An unknown sort value falls back to name order.
            default:
                return compareName(f1, f2, this.order);
        }
    }

}
