/*
 * Checks FileComparator on real temporary files and folders, and on a large set of paths that are
 * never created. The first test re-sorts one array under each sort key and order. The second
 * checks extension order across 600 names.
 */
package com.cyvirix.easydownloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class FileComparatorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes size zero bytes so that the size sort has lengths to compare, then sets the time that
     * SORT_MODIFIED reads.
     */
    private File file(String name, int size, long modified) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Sorts in place, so each call starts from the previous result.
     */
    private String sorted(FileComparator comparator, File... files) {
        Arrays.sort(files, comparator);
        StringBuilder names = new StringBuilder();
        for (File file : files) names.append(file.getName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void ordersFoldersFirstThenByTheChosenKey() throws Exception {
        File dirZ = tmp.newFolder("z");
        File dirY = tmp.newFolder("Y");
        dirZ.setLastModified(1000000L);
        dirY.setLastModified(9000000L);
        File b = file("b.TXT", 30, 3000000L);
        File a = file("A.png", 10, 5000000L);
        File c = file("c.zip", 20, 1000000L);
        File[] all = { c, dirZ, b, a, dirY };
        FileComparator comparator = new FileComparator();
        // By default folders lead, and names compare without case: Y before z, and A.png before
        // b.TXT.
        assertEquals("Y z A.png b.TXT c.zip", sorted(comparator, all));
        comparator.setSort(FileComparator.SORT_SIZE);
        // Files go by size 10, 20, 30: A.png, c.zip, b.TXT.
        assertEquals("Y z A.png c.zip b.TXT", sorted(comparator, all));
        comparator.setSort(FileComparator.SORT_MODIFIED);
        assertEquals("z Y c.zip b.TXT A.png", sorted(comparator, all));
        comparator.setSort(FileComparator.SORT_TYPE);
        // png, TXT, zip is case-blind order; by code point, TXT would precede png.
        assertEquals("Y z A.png b.TXT c.zip", sorted(comparator, all));
        comparator.setOrder(FileComparator.ORDER_DESCENDING);
        // Descending reverses folders and files alike, but folders still come first.
        assertEquals("z Y c.zip b.TXT A.png", sorted(comparator, all));
    }

    @Test
    public void sortsALargeFolderByTypeWithFilesWithoutExtension() {
        String[] types = { ".pdf", "", ".txt", ".png" };
        File[] files = new File[600];
        for (int i = 0; i < files.length; i++) {
            // 7919 and 600 share no factor, so every name is unique. i * 31 % 4 cycles 0, 3, 2, 1,
            // giving 150 names of each type.
            files[i] = new File(tmp.getRoot(), "notes-" + (i * 7919 % 600) + types[i * 31 % 4]);
        }
        FileComparator comparator = new FileComparator();
        comparator.setSort(FileComparator.SORT_TYPE);
        Arrays.sort(files, comparator);
        for (int i = 1; i < files.length; i++) {
            String previous = FileUtils.extensionFromFilename(files[i - 1].getName());
            String current = FileUtils.extensionFromFilename(files[i].getName());
            // A null extension may only precede non-null ones, and non-null extensions must never
            // decrease.
            assertTrue(previous == null || (current != null && previous.compareTo(current) <= 0));
        }
    }

}
