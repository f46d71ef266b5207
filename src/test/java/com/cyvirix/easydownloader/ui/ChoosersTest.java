/*
 * Robolectric tests that drive DirectoryChooser and FileChooser dialogs over a small folder tree
 * under external storage, with a SettingsActivity as their context. The helpers read the list
 * adapter's rows and the "current" path label after each row tap or button click. Each pick
 * reaches the shared chosen list through the callback. Cancelling and closing are checked by the
 * dialog's isShowing state and by that list's size staying the same.
 */
package com.cyvirix.easydownloader.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {

    private ActivityController<SettingsActivity> controller;
    private final File root = Environment.getExternalStorageDirectory(), top = new File(root, "top");
    private final File folderA = new File(top, "A"), folderB = new File(top, "b"), fileA = new File(top, "a.txt"), fileZ = new File(top, "z.txt");
    /**
     * Collects every File the chooser callback reports, so a later size check proves that cancel
     * reported nothing.
     */
    private final List<File> chosen = new ArrayList<>();

    @Before
    public void makeTree() throws Exception {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The entries are created in the reverse of their expected listing order, so the asserted
        // order has to come from the chooser's sorting and not from creation order. The && chain
        // stops at the first failure, and assertTrue then fails the setup.
        assertTrue(folderB.mkdirs() && folderA.mkdirs() && fileZ.createNewFile() && fileA.createNewFile());
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    /**
     * Returns the adapter items in display order; row 0 is null in both choosers, and tapping it
     * moves up one folder (from b back to top below).
     */
    private static List<File> rows(Dialog d) {
        ListAdapter adapter = ((ListView) d.findViewById(R.id.list)).getAdapter();
        List<File> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((File) adapter.getItem(i));
        return rows;
    }

    /** Taps a row and returns the folder then shown. */
    private static String tap(Dialog d, int position) {
        ListView list = d.findViewById(R.id.list);
        // Builds a fresh row view with no convertView so that performItemClick has a view, and
        // passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ((TextView) d.findViewById(R.id.current)).getText().toString();
    }

    private static String click(Dialog d, int button) {
        d.findViewById(button).performClick();
        return ((TextView) d.findViewById(R.id.current)).getText().toString();
    }

    @Test
    public void directoryChooserListsFoldersMovesAndReportsTheChoice() {
        DirectoryChooser d = new DirectoryChooser(controller.get(), top.getPath(), chosen::add);
        d.show();
        // Only the parent row and the two folders are listed; a.txt and z.txt are left out of the
        // directory chooser.
        assertEquals(Arrays.asList(null, folderA, folderB), rows(d));
        assertEquals(folderB.getPath(), tap(d, 2));
        // The empty folder b still shows the null parent row.
        assertEquals(Arrays.asList((File) null), rows(d));
        assertEquals(top.getPath(), tap(d, 0));
        assertEquals(root.getPath(), click(d, R.id.home));
        click(d, R.id.choose);
        // Choose reports the folder shown at that moment (root after Home), not the starting
        // folder, and then closes the dialog.
        assertEquals(Arrays.asList(root), chosen);
        assertFalse(d.isShowing());

        d = new DirectoryChooser(controller.get(), top.getPath(), chosen::add);
        d.show();
        click(d, R.id.cancel);
        assertFalse(d.isShowing());
        assertEquals(1, chosen.size());
    }

    @Test
    public void fileChooserListsFoldersThenFilesAndReportsATappedFile() {
        FileChooser d = new FileChooser(controller.get(), top.getPath(), chosen::add);
        d.show();
        // Folders come before files, each group in its own order.
        assertEquals(Arrays.asList(null, folderA, folderB, fileA, fileZ), rows(d));
        assertEquals(folderA.getPath(), tap(d, 1));
        assertEquals(top.getPath(), tap(d, 0));
        // Position 4 is z.txt; tapping a file reports it and closes the dialog without any Choose
        // click.
        tap(d, 4);
        assertEquals(Arrays.asList(fileZ), chosen);
        assertFalse(d.isShowing());

        d = new FileChooser(controller.get(), top.getPath(), chosen::add);
        d.show();
        assertEquals(root.getPath(), click(d, R.id.home));
        click(d, R.id.cancel);
        assertFalse(d.isShowing());
        assertEquals(1, chosen.size());
    }

}
