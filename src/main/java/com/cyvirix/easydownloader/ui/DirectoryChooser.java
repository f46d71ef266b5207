/*
 * A plain dialog for browsing to a directory. It lists the subdirectories of the current one, with
 * a null entry at the top that stands for the parent. Tapping an entry moves there and rebuilds
 * the list. Home jumps to the external storage root. Choose passes the current directory to the
 * callback and closes the dialog. Every move goes through list(), which refreshes the path label
 * and the entries.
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
import android.widget.ListView;
import android.widget.TextView;

import com.cyvirix.easydownloader.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooser
extends Dialog
implements AdapterView.OnItemClickListener, View.OnClickListener {
	private DirectoryChooserCallback callback;
	
	public DirectoryChooser(Context context, String directory, DirectoryChooserCallback callback) {
		super(context);
		this.callback = callback;
		setContentView(R.layout.directory_chooser);
		setTitle(R.string.directory_chooser_title);
		// The adapter has to exist before list() runs at the end of the constructor. Because it is
		// built with notify-on-change, each add and sort refreshes the ListView.
		listAdapter = new DirListAdapter(getContext(), new ArrayList<File>());
		listAdapter.setNotifyOnChange(true);
		ListView list = (ListView)findViewById(R.id.list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
		Button cancel = (Button)findViewById(R.id.cancel);
		cancel.setTag("cancel");
		cancel.setOnClickListener(this);
		Button home = (Button)findViewById(R.id.home);
		home.setTag("home");
		home.setOnClickListener(this);
		Button choose = (Button)findViewById(R.id.choose);
		choose.setTag("choose");
		choose.setOnClickListener(this);
		// The starting path is taken as given, with no check that it exists. If it does not,
		// listFiles returns null and only the parent entry appears.
		current = new File(directory);
		list();
	}
	
	private File current;
	private ArrayAdapter<File> listAdapter = null;
	
	private void list() {
		((TextView)findViewById(R.id.current)).setText(current.getAbsolutePath());
		listAdapter.clear();
		File[] files = current.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// A null item is added to stand for "go up". The filesystem root has no parent, so it gets
		// no such entry.
		if(current.getParentFile() != null) {
			listAdapter.add(null);
		}
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				listAdapter.add(files[i]);
			}
		}
		// The comparator puts the null parent entry first and orders the rest by name, ignoring
		// case. For example, "b", "A", null sorts to null, "A", "b".
		listAdapter.sort(new NameComparator());
	}
	
	/**
	 * The buttons are told apart by the tags set in the constructor, not by their view ids.
	 */
	public void onClick(View view) {
		if("cancel".equals(view.getTag())) {
			cancel();
		}
		if("home".equals(view.getTag())) {
			current = Environment.getExternalStorageDirectory();
			list();
		}
		if("choose".equals(view.getTag())) {
			// The callback receives the directory being shown at that moment, whether or not the
			// user tapped into it from the list.
			callback.onDirectoryChosen(current);
			cancel();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File selected = listAdapter.getItem(position);
		// A null item is the parent entry, so tapping it moves up one level. Any other item is a
		// subdirectory to enter.
		if(selected == null) {
			current = current.getParentFile();
		} else {
			current = selected;
		}
		list();
	}
	
	private class NameComparator
	implements Comparator<File> {
		public int compare(File file1, File file2) {
			if(file1 == null) {
				return -1;
			}
			if(file2 == null) {
				return 1;
			}
			return file1.getName().compareToIgnoreCase(file2.getName());
		}
	}
	
	private class DirListAdapter
	extends ArrayAdapter<File> {
		public DirListAdapter(Context context, List<File> files) {
			super(context, 0, files);
		}
		
		/**
		 * A new row is inflated for every position, and the recycled view passed in is ignored.
		 * The null item shows the parent label, and any other item shows just the directory name.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newView = inflater.inflate(R.layout.directory, null);
			TextView nameView = (TextView)newView.findViewById(R.id.name);
			File file = getItem(position);
			if(file == null) {
				nameView.setText(R.string.directory_chooser_parent);
			} else {
				nameView.setText(file.getName());
			}
			return newView;
		}
	}
}
