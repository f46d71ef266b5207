/*
 * Robolectric tests of the files tab of DownloaderActivity over a "tree" folder holding sub,
 * a.png, b.txt and c.zip, set up with known sizes and modification times. start() launches the
 * activity on tab 2 and finds the FilesFragment and its grid; the helpers then tap cells,
 * long-press, pick menu items and press drawer buttons, idling the main looper so posted work
 * runs. Assertions read the grid's adapter order, labels, toasts, started chooser intents and the
 * ThumbnailCache singleton. Background work such as thumbnails and the MD5 checksum is awaited
 * with waitFor polling.
 */
package com.cyvirix.easydownloader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.DownloaderActivity;
import com.cyvirix.easydownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Jobs 19 to 22: the files tab of DownloaderActivity on a folder tree under external storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesFragmentTest {

    /**
     * Prefix of the content URI expected for files under tree/, so c.zip must come back as this
     * prefix plus "c.zip".
     */
    private static final String PROVIDER = "content://com.cyvirix.easydownloader.provider/external/tree/";
    private File tree;
    private ActivityController<DownloaderActivity> controller;
    private FilesFragment fragment;
    private CustomGridView grid;

    /**
     * A .png name gets a 40x20 solid red PNG and ignores size; any other name gets size zero
     * bytes. The modification time is set after the stream closes, since writing afterwards would
     * move it again.
     */
    private static File write(File file, int size, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (file.getName().endsWith(".png")) {
                Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(new byte[size]);
            }
        }
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void makeTree() throws Exception {
        tree = new File(Environment.getExternalStorageDirectory(), "tree");
        new File(tree, "sub").mkdirs();
        // Sizes and times are chosen so each sort key gives a different order: by size c.zip (10)
        // comes before a.png and then b.txt (3000); by time b.txt (1e9 ms) comes before c.zip
        // (2e9) and then a.png (3e9).
        write(new File(tree, "b.txt"), 3000, 1000000000L);
        write(new File(tree, "a.png"), 0, 3000000000L);
        write(new File(tree, "c.zip"), 10, 2000000000L);
        // Points the fragment at tree when it starts; a test can clear this to make it open on the
        // storage root.
        prefs().edit().putString("last_directory", tree.getAbsolutePath()).commit();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The VM policy Android gives an app of this target SDK: file:// URIs may not leave it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "initVmDefaults",
                ReflectionHelpers.ClassParameter.from(ApplicationInfo.class, RuntimeEnvironment.getApplication().getApplicationInfo()));
        // FileProvider keeps the storage root of the first test in the JVM; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() runs the activity through create, start and resume, then requestTab(2) selects
        // the files tab. The looper idle lets the fragment attach before it is looked up among the
        // support fragments.
        controller = Robolectric.buildActivity(DownloaderActivity.class).setup();
        controller.get().requestTab(2);
        ShadowLooper.idleMainLooper();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FilesFragment) fragment = (FilesFragment) f;
        }
        grid = fragment.getView().findViewById(R.id.grid_view);
    }

    @After
    public void stop() {
        // Tests that never call start() leave controller null. A test that called stop() itself
        // and then start() again has a fresh controller for this call.
        if (controller != null) controller.pause().stop().destroy();
        // Drops the strict VM policy set in start() so it does not carry into the next test.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) s.append(((File) grid.getAdapter().getItem(i)).getName()).append(' ');
        return s.toString().trim();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so results
     * posted by background work get applied, then asserts the final check.
     */
    private void waitFor(Callable<Boolean> check) throws Exception {
        for (int t = 0; t < 500 && !check.call(); t++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(check.call());
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        // A RoboMenuItem with only an id is enough; the assertion also proves that the fragment
        // handled that id.
        assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(id)));
        ShadowLooper.idleMainLooper();
    }

    private int indexOf(String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((File) grid.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not shown in " + names());
    }

    private void tap(String name) {
        int i = indexOf(name);
        // Uses grid child i as the cell for adapter item i, which holds while the grid shows from
        // its first item. The one-second idle also runs main-looper tasks posted with a delay of
        // up to that long.
        grid.performItemClick(grid.getChildAt(i), i, i);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void button(int id) {
        fragment.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent chosen() {
        // Files are handed out wrapped in an ACTION_CHOOSER intent; this unwraps the inner intent
        // after checking the wrapper.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void longPress(String name) {
        View cell = grid.getChildAt(indexOf(name));
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper past the long-press timeout, with 1000 ms to spare, so the long
        // press fires before ACTION_UP arrives with the same down time.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 1000, TimeUnit.MILLISECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsLastDirectoryAsThumbnails() throws Exception {
        start();
        assertEquals(tree.getAbsolutePath(), text(R.id.current));
        assertEquals("sub a.png b.txt c.zip", names());
        Resources res = controller.get().getResources();
        int folderArt = BitmapFactory.decodeResource(res, R.drawable.directory).getPixel(100, 100);
        int fileArt = BitmapFactory.decodeResource(res, R.drawable.file).getPixel(100, 100);
        // Matches the name order sub, a.png, b.txt, c.zip: folder art, the PNG's own red, then
        // file art twice.
        int[] expected = { folderArt, Color.RED, fileArt, fileArt };
        for (int i = 0; i < 4; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            String path = ((File) grid.getAdapter().getItem(i)).getAbsolutePath();
            // Waits until the cell shows exactly the unchecked cached bitmap; then the checked
            // variant must be cached as well.
            waitFor(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap() == ThumbnailCache.getInstance().get(path, false));
            Bitmap bitmap = ((BitmapDrawable) cell.getDrawable()).getBitmap();
            assertEquals(200, bitmap.getWidth());
            assertEquals(expected[i], bitmap.getPixel(100, 100));
            assertNotNull(ThumbnailCache.getInstance().get(path, true));
        }
        // a cell recycled for a cached file keeps its image when the task for its old file ends
        write(new File(tree, "d.txt"), 1, 0);
        // With d.txt added, name order puts it at index 4, so this cell starts a thumbnail task
        // for d.txt and is then reused for a.png (index 1), whose thumbnail is already cached.
        FilesAdapter adapter = new FilesAdapter(controller.get(), tree);
        adapter.refresh();
        ImageView cell = (ImageView) adapter.getView(4, null, grid);
        adapter.getView(1, cell, grid);
        String d = new File(tree, "d.txt").getAbsolutePath();
        // Once d.txt's thumbnail is cached, the sleep and idle let its late result reach the main
        // thread, which must leave the cell showing a.png's red.
        waitFor(() -> ThumbnailCache.getInstance().get(d, false) != null);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(100, 100));
    }

    @Test
    public void navigatesFoldersAndRemembersTheLastOne() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // With no saved folder the tab opens on the external storage root.
        prefs().edit().clear().commit();
        start();
        assertEquals(root.getAbsolutePath(), text(R.id.current));
        tap("tree");
        tap("sub");
        File sub = new File(tree, "sub");
        assertEquals(sub.getAbsolutePath(), text(R.id.current));
        stop();
        // Re-creating the activity reopens the last folder visited.
        start();
        assertEquals(sub.getAbsolutePath(), text(R.id.current));
        menu(R.id.parent);
        assertEquals(tree.getAbsolutePath(), text(R.id.current));
        assertEquals(tree.getAbsolutePath(), prefs().getString("last_directory", null));
        menu(R.id.home);
        assertEquals(root.getAbsolutePath(), text(R.id.current));
        prefs().edit().putString("download_directory", sub.getAbsolutePath()).commit();
        menu(R.id.download_directory);
        assertEquals(sub.getAbsolutePath(), prefs().getString("last_directory", null));
        // A download folder that does not exist leaves the tab on the storage root.
        prefs().edit().putString("download_directory", new File(root, "gone").getAbsolutePath()).commit();
        menu(R.id.download_directory);
        assertEquals(root.getAbsolutePath(), text(R.id.current));
        tap("tree");
        write(new File(tree, "d.txt"), 1, 1000L);
        // A file written after the folder was listed shows up only after Refresh rescans it.
        assertEquals("sub a.png b.txt c.zip", names());
        menu(R.id.refresh);
        assertEquals("sub a.png b.txt c.zip d.txt", names());
    }
    @Test
    public void sortsByEachKeyWithFoldersFirst() {
        start();
        menu(R.id.sort_by_size);
        // Folders stay first under every key; the file orders follow the sizes and times set in
        // makeTree.
        assertEquals("sub c.zip a.png b.txt", names());
        menu(R.id.sort_by_modified);
        assertEquals("sub b.txt c.zip a.png", names());
        // By type, the files are ordered by extension: png, txt, zip.
        menu(R.id.sort_by_type);
        assertEquals("sub a.png b.txt c.zip", names());
        menu(R.id.sort_by_size);
        menu(R.id.sort_by_name);
        assertEquals("sub a.png b.txt c.zip", names());
    }

    @Test
    public void tapOnFileShowsDetailsWithMd5() throws Exception {
        start();
        tap("b.txt");
        // The drawer settles as it is drawn, as on a screen.
        View decor = controller.get().getWindow().getDecorView();
        // Drawing the window lets the drawer settle open, as it would on a screen.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
        assertTrue(((DrawerLayout) fragment.getView().findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.END));
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.image_view)).getDrawable());
        assertEquals("File name: b.txt", text(R.id.filename));
        assertEquals("Directory: " + tree, text(R.id.directory));
        // 3000 / 1024 = 2.93, shown as 2.9 kB followed by the exact byte count.
        assertEquals("Size: 2.9 kB (3000)", text(R.id.file_size));
        assertEquals("Modified: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(1000000000L)), text(R.id.last_modified));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(new byte[3000])) md5.append(String.format("%02x", b));
        // The checksum label fills in later, so it is polled; the expected value is the MD5 of
        // 3000 zero bytes, the same bytes write() put in b.txt.
        waitFor(() -> text(R.id.checksum).equals("MD5: " + md5));
    }

    @Test
    public void opensAndSendsThroughTheFileProvider() throws Exception {
        write(new File(tree, "readme"), 5, 1000L);
        start();
        tap("c.zip");
        button(R.id.open);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PROVIDER + "c.zip", view.getData().toString());
        // The MIME type comes from the .zip extension.
        assertEquals("application/zip", view.getType());
        // Reading the URI through the content resolver yields the file's 10 bytes.
        assertEquals(10, controller.get().getContentResolver().openInputStream(view.getData()).available());
        tap("c.zip");
        button(R.id.send);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tap("readme");
        button(R.id.open);
        // readme has no extension, so no type can be found and no activity is started; a toast
        // explains why.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Can't tell the type of readme: the file name has no extension", ShadowToast.getTextOfLatestToast());
    }

    private void rename(String from, String to) {
        tap(from);
        button(R.id.rename);
        // RenameDialog lives in the platform FragmentManager, not the support one, so pending
        // transactions are run there before it is looked up by its "rename" tag.
        android.app.FragmentManager fm = controller.get().getFragmentManager();
        fm.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        RenameDialog dialog = (RenameDialog) fm.findFragmentByTag("rename");
        EditText field = dialog.getDialog().findViewById(R.id.filename);
        // The field starts out filled with the current name.
        assertEquals(from, field.getText().toString());
        field.setText(to);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        fm.executePendingTransactions();
    }

    @Test
    public void renamesAndDeletesAFile() throws Exception {
        start();
        rename("b.txt", "d.txt");
        assertEquals("Renamed b.txt to d.txt", ShadowToast.getTextOfLatestToast());
        assertEquals("sub a.png c.zip d.txt", names());
        // Renaming into a missing subfolder fails and leaves a failure toast.
        rename("d.txt", "missing/e.txt");
        assertEquals("Could not rename d.txt", ShadowToast.getTextOfLatestToast());
        tap("c.zip");
        button(R.id.delete);
        assertEquals("Deleted c.zip", ShadowToast.getTextOfLatestToast());
        assertEquals("sub a.png d.txt", names());
        // once the listing changes, the drawer's buttons no longer act on whatever took its index
        button(R.id.delete);
        tap("d.txt");
        menu(R.id.sort_by_modified);
        button(R.id.delete);
        assertEquals("sub d.txt a.png", names());
        // a rotation re-creates the rename dialog without its file, so it closes
        tap("a.png");
        button(R.id.rename);
        // Re-creating the activity brings the rename dialog back without its file, so it closes
        // and the tag no longer resolves.
        controller.recreate();
        controller.get().getFragmentManager().executePendingTransactions();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("rename"));
    }

    private void actionItem(String title) {
        ArrayList<View> views = new ArrayList<>();
        // Finds the contextual action bar's item by its visible title and clicks the first match.
        controller.get().findViewById(androidx.appcompat.R.id.action_context_bar).findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressSelectsFilesToSendOrDelete() throws Exception {
        start();
        longPress("a.png");
        tap("c.zip");
        assertEquals(2, grid.getCheckedItemCount());
        ImageView cell = (ImageView) grid.getChildAt(indexOf("a.png"));
        String path = new File(tree, "a.png").getAbsolutePath();
        // Checked cells switch to the checked thumbnail variant of their file.
        waitFor(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap() == ThumbnailCache.getInstance().get(path, true));
        actionItem("Send");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Several selections go out as one ACTION_SEND_MULTIPLE with their URIs in grid order, and
        // sending clears the selection.
        assertEquals("[" + PROVIDER + "a.png, " + PROVIDER + "c.zip]", send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        assertEquals(0, grid.getCheckedItemCount());
        longPress("b.txt");
        tap("c.zip");
        actionItem("Delete");
        assertEquals("Deleted 2 files", ShadowToast.getTextOfLatestToast());
        assertEquals("sub a.png", names());
        longPress("sub");
        // Long-pressing a folder selects nothing and shows a toast instead.
        assertEquals("Directories can't be selected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getCheckedItemCount());
    }

    @Test
    public void thumbnailCacheKeysByPathAndCheckedStateAndEmptiesWhenFull() {
        ThumbnailCache cache = ThumbnailCache.getInstance();
        Bitmap plain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap checked = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.put("/x/a.png", false, plain);
        cache.put("/x/a.png", true, checked);
        assertSame(plain, cache.get("/x/a.png", false));
        assertSame(checked, cache.get("/x/a.png", true));
        assertNull(cache.get("/x/b.png", false));
        // Full at 1000 entries: emptied, then the new entry goes in.
        for (int i = 0; i < 1000; i++) cache.put("/y/" + i, false, plain);
        // getInstance returns one shared cache, so entries from earlier tests may already be in
        // it; the loop alone adds 1000, enough to fill it whatever it held, and the last put
        // survives the emptying.
        assertNull(cache.get("/x/a.png", false));
        assertSame(plain, cache.get("/y/999", false));
    }
}
