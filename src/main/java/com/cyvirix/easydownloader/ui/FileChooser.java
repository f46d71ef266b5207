/*
 * Lets the user browse the file system in a dialog, starting at a given path, and returns the
 * regular file the user picks. list() rebuilds the adapter for the current directory: a null entry
 * standing for the parent directory, then the directory's entries, sorted with directories first
 * and by name. A tap on the null entry goes up, a tap on a directory goes into it, and a tap on a
 * file calls the callback and closes the dialog. Home jumps to external storage, and Cancel closes
 * the dialog without any callback.
 */
package com.cyvirix.easydownloader.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A single listener handles both buttons and all list taps; the buttons are told apart by their
 * tags.
 */
public class FileChooser extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ArrayAdapter<File> listAdapter = null;

    private FileChooserCallback callback;

    /**
     * The directory being shown; every navigation step replaces it and then calls list().
     */
    private File current;

    public FileChooser(Context context, String path, FileChooserCallback callback) {

        super(context);

        this.callback = callback;

        setContentView(R.layout.file_chooser);

        setTitle(R.string.file_chooser_title);

        listAdapter = new FileListAdapter(getContext(), new ArrayList<File>());

        // With this set, each clear, add and sort in list() refreshes the ListView at once.
        listAdapter.setNotifyOnChange(true);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        Button btCancel = (Button) findViewById(R.id.cancel);
        // onClick compares this tag, so the tag strings and the checks there must stay the same.
        btCancel.setTag("cancel");
        btCancel.setOnClickListener(this);

        Button btHome = (Button) findViewById(R.id.home);
        btHome.setTag("home");
        btHome.setOnClickListener(this);

        // This must be set before list(), which reads it. A path that is not a readable directory
        // shows only the parent entry, because listFiles then returns null.
        current = new File(path);
        list();
    }

    private void list() {

        TextView tvCurrent = (TextView) findViewById(R.id.current);
        tvCurrent.setText(current.getAbsolutePath());

        // Clearing first stops entries of the previous directory from staying in the list.
        listAdapter.clear();

        File[] files = current.listFiles();

        // A null entry stands for the parent directory
        if (current.getParentFile() != null) {
            // The root has no parent, so no "up" entry is offered there.
            listAdapter.add(null);
        }

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                listAdapter.add(files[i]);
            }
        }

        // The comparator puts the null parent entry first.
        listAdapter.sort(new TypeNameComparator());
    }

    @Override
    public void onClick(View view) {
        // A view carries one tag, so at most one of these two checks matches.
        if ("cancel".equals(view.getTag())) {
            cancel();
        }
        if ("home".equals(view.getTag())) {
            current = Environment.getExternalStorageDirectory();
            list();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        File selected = listAdapter.getItem(position);

        // The null entry only exists when current has a parent, so getParentFile is not null here.
        if (selected == null) {
            current = current.getParentFile();
            list();
        } else if (selected.isDirectory()) {
            current = selected;
            list();
        } else {
            // The callback runs before cancel(), so it receives the file while the dialog is still
            // open.
            callback.onFileChosen(selected);
            cancel();
        }
    }

    /**
     * Sorts the null parent entry first, then directories, then files, with names in each group
     * compared without regard to case. For example, null, "b.txt", "Docs" and "a.txt" sort as
     * null, Docs, a.txt, b.txt.
     */
    private class TypeNameComparator implements Comparator<File> {

        @Override
        public int compare(File a, File b) {

            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }

            if (a.isDirectory() && b.isDirectory()) {
                return a.getName().compareToIgnoreCase(b.getName());
            } else if (a.isDirectory()) {
                return -1;
            } else if (b.isDirectory()) {
                return 1;
            } else {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        }
    }

    private class FileListAdapter extends ArrayAdapter<File> {

        public FileListAdapter(Context context, List<File> list) {
            super(context, 0, list);
        }

        /**
         * A new row is inflated on every call, and convertView is never reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.file, null);

            TextView tvName = (TextView) view.findViewById(R.id.name);

            File file = getItem(position);

            if (file == null) {
                tvName.setText(R.string.file_chooser_parent);
            } else {
                tvName.setText(file.getName());
            }

            ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);

            // Only regular files get the document icon
            if (file != null && !file.isDirectory()) {
                // Directories and the parent entry keep whatever icon the row layout defines.
                ivIcon.setImageResource(R.drawable.ic_description_black_48dp);
            }

            return view;
        }
    }
}
