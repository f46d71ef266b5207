/*
 * Shows the contents of one directory in a grid through FilesAdapter. It starts in the directory
 * saved under "last_directory" in the default shared preferences and rewrites that key after each
 * directory change. Tapping a folder opens it. Tapping a file fills a side drawer with its
 * thumbnail, name, folder, size and date, starts a background MD5 computation for the checksum
 * line, and stores the tapped grid index in position. The drawer buttons act on the file at that
 * index, so the paths that reload or reorder the listing reset position to -1. A long press starts
 * a contextual action mode for sending or deleting several files at once.
 */
package com.cyvirix.easydownloader.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.SettingsActivity;
import com.cyvirix.easydownloader.common.BookmarkObject;
import com.cyvirix.easydownloader.common.DownloadObject;
import com.cyvirix.easydownloader.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements DialogListener so the rename dialog can report back; the other callbacks of that
 * interface are left empty.
 */
public class FilesFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, DialogListener {
	
	private static final String TAG = FilesFragment.class.getCanonicalName();
	
    /**
     * Holds the "last_directory" and "download_directory" keys that are read and written below.
     */
    private SharedPreferences sharedPreferences;
    private GridView gridView;
    private FilesAdapter filesAdapter;
    /**
     * Shows the absolute path of the adapter's directory; it is set again after every directory
     * change.
     */
    private TextView current;
    private DrawerLayout drawerLayout;
    private ImageView imageView;
    private TextView filename;
    private TextView directory;
    private TextView fileSize;
    private TextView lastModified;
    private TextView checksum;
    /**
     * Grid index of the file shown in the details drawer, or -1 when none is selected; onClick
     * ignores button presses while it is -1.
     */
    private int position = -1;
    
    public static FilesFragment newInstance() {
    	Log.d(TAG, "newInstance");
    	
        return new FilesFragment();        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Must be set here because onCreateView reads it, and onCreate runs before onCreateView in
        // the fragment lifecycle.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Without this call, the menu inflated in onCreateOptionsMenu would not be shown.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.files, container, false);

        gridView = view.findViewById(R.id.grid_view);
        // The empty view replaces the grid while the adapter has no items.
        gridView.setEmptyView(view.findViewById(R.id.empty));
        gridView.setOnItemClickListener(this);
        // Modal multiple choice lets a long press start the action mode handled by
        // FilesMultiChoiceModeListener, while a plain tap still reaches onItemClick.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new FilesMultiChoiceModeListener());

        // Falls back to the external storage root when no directory has been saved yet.
        filesAdapter = new FilesAdapter(getContext(), new File(sharedPreferences.getString("last_directory", Environment.getExternalStorageDirectory().getAbsolutePath())));
        
        gridView.setAdapter(filesAdapter);
        
        current = view.findViewById(R.id.current);

        // handles the file information area
        drawerLayout = view.findViewById(R.id.drawer);
        imageView = view.findViewById(R.id.image_view);

        // sets the file actions buttons
        Button open = view.findViewById(R.id.open);
        // The tags tell the buttons apart, because all four share the single onClick handler
        // below.
        open.setTag("open");
        open.setOnClickListener(this);
        Button send = view.findViewById(R.id.send);
        send.setTag("send");
        send.setOnClickListener(this);
        Button rename = view.findViewById(R.id.rename);
        rename.setTag("rename");
        rename.setOnClickListener(this);
        Button delete = view.findViewById(R.id.delete);
        delete.setTag("delete");
        delete.setOnClickListener(this);

        filename = view.findViewById(R.id.filename);
        directory = view.findViewById(R.id.directory);
        fileSize = view.findViewById(R.id.file_size);
        lastModified = view.findViewById(R.id.last_modified);
        checksum = view.findViewById(R.id.checksum);
               
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        
        // Loads the listing once the activity exists, then shows the path held by the adapter.
        filesAdapter.refresh();
        current.setText(filesAdapter.getDirectory().getAbsolutePath());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");

        inflater.inflate(R.menu.files, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        // Any menu action closes the details drawer first, and forgets its file, since most of
        // them reorder or reload the listing that the index refers to.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
       		drawerLayout.closeDrawer(GravityCompat.END);
        }
        this.position = -1;

        File directory;

        switch (item.getItemId()) {
            case R.id.home:
                // Home always goes to the external storage root.
                filesAdapter.changeDirectory(Environment.getExternalStorageDirectory());
                current.setText(filesAdapter.getDirectory().getAbsolutePath());
                // commit() writes synchronously, so a view created later starts in this directory.
                sharedPreferences.edit().putString("last_directory", filesAdapter.getDirectory().getAbsolutePath()).commit();

                return true;

            case R.id.download_directory:
                // A configured download directory that no longer exists falls back to the storage
                // root.
                directory = new File(sharedPreferences.getString("download_directory", Environment.getExternalStorageDirectory().getAbsolutePath()));
                if (directory.exists()) {
                    filesAdapter.changeDirectory(directory);
                } else {
                    filesAdapter.changeDirectory(Environment.getExternalStorageDirectory());
                }
                current.setText(filesAdapter.getDirectory().getAbsolutePath());
                sharedPreferences.edit().putString("last_directory", filesAdapter.getDirectory().getAbsolutePath()).commit();

                return true;

            case R.id.parent:
                filesAdapter.parentDirectory();
                current.setText(filesAdapter.getDirectory().getAbsolutePath());
                sharedPreferences.edit().putString("last_directory", filesAdapter.getDirectory().getAbsolutePath()).commit();
                
                return true;

            case R.id.refresh:
            	// Reloads the same directory, so the saved preference is left unchanged.
            	filesAdapter.refresh();

                return true;
            
            case R.id.sort_by_name:
                // Sorting changes which file sits at each index, which is why position was cleared
                // above.
                filesAdapter.sortByName();

                return true;

            case R.id.sort_by_type:
                filesAdapter.sortByType();

                return true;

            case R.id.sort_by_modified:
                filesAdapter.sortByModified();

                return true;

            case R.id.sort_by_size:
                filesAdapter.sortBySize();

                return true;

            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick");

		// getItem returns Object, and the cast relies on the adapter holding File items.
		File file = (File) filesAdapter.getItem(position);
		if (file == null) {
			Log.w(TAG, "file at position " + position + " is null");

			return;
		}

		if (file.isDirectory()) {
			Log.d(TAG, file.getAbsolutePath() + " is a directory, changing directory...");

			filesAdapter.changeDirectory(file);
			current.setText(filesAdapter.getDirectory().getAbsolutePath());
			sharedPreferences.edit().putString("last_directory", filesAdapter.getDirectory().getAbsolutePath()).commit();

			// The new listing has different indices, so the earlier selection is dropped.
			this.position = -1;
		} else {
			Log.d(TAG, file.getAbsolutePath() + " is a normal file, opening drawer...");

			// Asks FileUtils for a thumbnail bounded by 512 by 512 pixels; this runs on the UI
			// thread.
			imageView.setImageBitmap(FileUtils.createThumbnail(getContext(), file, false, false, 512, 512));

			// The font tag colors only the label blue, and the value that follows keeps the
			// default color.
			filename.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_filename) + "</font> " + file.getName()));
			directory.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_directory) + "</font> " + file.getParent()));
			// Shows the formatted size, followed by the exact length in bytes in parentheses.
			fileSize.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_size) + "</font> " + FileUtils.formatFileSize(file) + " (" + file.length() + ")"));
			lastModified.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_modified) + "</font> " + FileUtils.formatLastModifiedLong(file)));
			// This placeholder stays until ChecksumAsyncTask replaces the line in onPostExecute.
			checksum.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_checksum) + "</font> " + getString(R.string.files_label_checksum_calculating)));

			drawerLayout.openDrawer(GravityCompat.END);

			// Runs the MD5 computation off the UI thread; its result is written into the checksum
			// line when the task finishes.
			new ChecksumAsyncTask().execute(file);

			// The index is stored only for files, so the drawer buttons know which item they act
			// on.
			this.position = position;
		}
	}
	
	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick");

		// No file has been shown since the last reset, so there is nothing to act on.
		if (position == -1) {
			return;
		}
		
		// Looks the file up again by index, which gives the tapped file only while the listing has
		// not changed since the tap.
		File file = (File) filesAdapter.getItem(position);
		
		// open
		if ("open".equals(view.getTag())) {
			open(file);
			drawerLayout.closeDrawer(GravityCompat.END);
		}

		// send
		if ("send".equals(view.getTag())) {
			send(file);
			drawerLayout.closeDrawer(GravityCompat.END);
		}

		// rename
		if ("rename".equals(view.getTag())) {
			rename(file);
			drawerLayout.closeDrawer(GravityCompat.END);
		}

		// delete
		if ("delete".equals(view.getTag())) {
			delete(file);
			drawerLayout.closeDrawer(GravityCompat.END);
		}
	}

	private void open(File file) {
		Log.d(TAG, "open");

		String extension = FileUtils.extensionFromFilename(file.getName());
		// A file without an extension gets a toast, because no MIME type can be looked up for it.
		if (extension == null) {
			Toast.makeText(getContext(), getString(R.string.files_toast_1, file.getName()), Toast.LENGTH_SHORT).show();

			return;
		}
		
		try {
			// Returns null for an unknown extension, and the intent is then built with a null
			// type.
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// FileProvider turns the path into a content URI under this authority; getUriForFile
			// throws IllegalArgumentException for a file outside its configured roots, and the
			// catch below shows a toast instead.
			intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.cyvirix.easydownloader.provider", file), mime);
            // Gives the chosen app temporary read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            startActivity(Intent.createChooser(intent, getString(R.string.files_title_open)));
		} catch (Exception e) {
			Toast.makeText(getContext(), getString(R.string.files_toast_2, file.getName()), Toast.LENGTH_SHORT).show();
		}		
	}

	private void send(File file) {
		Log.d(TAG, "send");

		String extension = FileUtils.extensionFromFilename(file.getName());
		if (extension == null) {
			Toast.makeText(getContext(), getString(R.string.files_toast_1, file.getName()), Toast.LENGTH_SHORT).show();

			return;
		}
		
		try {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType(mime);
			// Passes the file as EXTRA_STREAM instead of as data; failures are handled as in open,
			// but with their own toast.
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.cyvirix.easydownloader.provider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(Intent.createChooser(intent, getString(R.string.files_title_send)));
		} catch (Exception e) {
			Toast.makeText(getContext(), getString(R.string.files_toast_3, file.getName()), Toast.LENGTH_SHORT).show();
		}		
	}

	private void rename(File file) {
		Log.d(TAG, "rename");

		RenameDialog dialog = new RenameDialog();
		// The dialog reports back through onRenameDialogPositive or onRenameDialogNegative on this
		// fragment.
		dialog.setDialogListener(this);
		dialog.setFile(file);

		// Shown on the activity's platform FragmentManager because RenameDialog extends
		// android.app.DialogFragment, not the androidx Fragment class.
		dialog.show(getActivity().getFragmentManager(), "rename");
	}

	@Override
	public void onRenameDialogNegative(File file) {}
	
	@Override
	public void onRenameDialogPositive(File file, String newName) {
		// The new file keeps the same parent folder; renameTo signals failure by returning false
		// rather than throwing.
		if (file.renameTo(new File(file.getParent(), newName))) {
			// File objects are immutable, so file.getName() still gives the old name here and the
			// toast can show both names.
			Toast.makeText(getContext(), getString(R.string.files_toast_6, file.getName(), newName), Toast.LENGTH_SHORT).show();
			filesAdapter.refresh();
			this.position = -1;
		} else {
			Toast.makeText(getContext(), getString(R.string.files_toast_7, file.getName()), Toast.LENGTH_SHORT).show();
		}
	}

	private void delete(File file) {
		Log.d(TAG, "delete");

		// The listing is reloaded and the selection cleared only when the deletion succeeds.
		if (file.delete()) {
			Toast.makeText(getContext(), getString(R.string.files_toast_4, file.getName()), Toast.LENGTH_SHORT).show();
			filesAdapter.refresh();
			this.position = -1;
		} else {
			Toast.makeText(getContext(), getString(R.string.files_toast_5, file.getName()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * These callbacks belong to dialogs this fragment never opens, so they do nothing.
	 */
	@Override
	public void onAuthenticationErrorDialogNegative(DownloadObject downloadObject) {}
	@Override
	public void onAuthenticationErrorDialogPositive(DownloadObject downloadObject) {}
	@Override
	public void onExistsErrorDialogNegative(DownloadObject downloadObject) {}
	@Override
	public void onExistsErrorDialogPositive(DownloadObject downloadObject) {}
	@Override
	public void onDiskErrorDialogPositive(DownloadObject downloadObject) {}
	@Override
	public void onActiveErrorDialogNegative() {}
	@Override
	public void onActiveErrorDialogPositive() {}

	@Override
	public void onBookmarkDialogPositive(BookmarkObject bookmarkObject) {}

	@Override
	public void onBookmarkDialogNegative() {}

	@Override
	public void onChecksumErrorDialogNegative(DownloadObject downloadObject, String receivedChecksum) {}

	@Override
	public void onChecksumErrorDialogPositive(DownloadObject downloadObject, String receivedChecksum) {}

	/**
	 * Runs the long-press selection mode. Checking a directory ends the mode, checking a file
	 * updates the count in the title, and the action menu sends or deletes the checked files.
	 */
	private class FilesMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
			Log.d(TAG, "onItemCheckedStateChanged");

			// Uses the grid's adapter, which is filesAdapter since onCreateView set it.
			File file = (File) gridView.getItemAtPosition(position);
	        if (file.isDirectory()) {
	        	// Ends the whole selection mode, since the batch actions handle only files.
	        	actionMode.finish();
	        	
	        	Toast.makeText(getContext(), R.string.files_toast_8, Toast.LENGTH_SHORT).show();
	        } else {
				// getCheckedItemCount already includes the item just changed, so checking a third
				// file shows 3.
				actionMode.setTitle(getString(R.string.files_selection, gridView.getCheckedItemCount()));

	        	// Redraws the cells so the adapter can show the new checked state.
	        	filesAdapter.notifyDataSetChanged();
	        }
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			Log.d(TAG, "onActionItemClicked");

			switch (item.getItemId()) {
				case R.id.send:
					batchSend();
					actionMode.finish();
					
					return true;
					
				case R.id.delete:
					batchDelete();
					actionMode.finish();

					return true;
			}
			
			// Other items are not handled here, so the mode stays open.
			return false;
		}

		private void batchSend() {
			Log.d(TAG, "batchSend");

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			// Uses a wildcard type because the selection may mix different kinds of files.
			intent.setType("*/*");      

			ArrayList<Uri> uris = new ArrayList<>();

			// The array can keep entries whose value is false for items that were unchecked, hence
			// the valueAt test.
			SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					File file = (File) filesAdapter.getItem(checkedItems.keyAt(i));
					if (file.isDirectory()) {
						Log.w(TAG, "ignoring directory " + file.getAbsolutePath());

						continue;
					}

					uris.add(FileProvider.getUriForFile(getContext(), "com.cyvirix.easydownloader.provider", file));
					Log.d(TAG, "about to send file " + file.getAbsolutePath());
				}
			}

			// If all checked items were directories, the list is empty and the chooser still
			// opens.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			startActivity(Intent.createChooser(intent, getString(R.string.files_title_send)));
		}
		
		private void batchDelete() {
			Log.d(TAG, "batchDelete");

			int deleted = 0;

			SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					File file = (File) filesAdapter.getItem(checkedItems.keyAt(i));
					if (file.isDirectory()) {
						Log.w(TAG, "ignoring directory " + file.getAbsolutePath());

						continue;
					}

					// A failed delete is neither counted nor reported on its own; only the total
					// appears in the toast.
					if (file.delete()) {
						Log.d(TAG, "deleted file " + file.getAbsolutePath());

						deleted++;
					}
				}
			}

			Toast.makeText(
					getContext(),
					getString(R.string.files_toast_9, deleted),
					Toast.LENGTH_SHORT).show();

			filesAdapter.refresh();
			// The old indices no longer match the reloaded listing, so the drawer selection is
			// cleared.
			position = -1;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			Log.d(TAG, "onCreateActionMode");

			actionMode.getMenuInflater().inflate(R.menu.files_cab, menu);
			// Puts the adapter into selection mode; onDestroyActionMode switches it off again.
			filesAdapter.setActionMode(true);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			Log.d(TAG, "onDestroyActionMode");

			filesAdapter.setActionMode(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			Log.d(TAG, "onPrepareActionMode");

			// Returns true on every call, and nothing in the menu changes between calls.
			return true;
		}
	}
	
	/**
	 * Computes the MD5 of a single file off the UI thread and writes it into the drawer's checksum
	 * line.
	 */
	private class ChecksumAsyncTask extends AsyncTask<File, Void, String> {
		
        @Override
        protected String doInBackground(File... files) {
        	Log.d(TAG, "doInBackground");

        	// Only the first argument is hashed; the single call site passes exactly one file.
        	return FileUtils.MD5(files[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	Log.d(TAG, "onPostExecute");

        	// If the fragment is detached when the task ends, getString throws
        	// IllegalStateException, and the catch only logs it.
        	try {
        		if (result != null) {
        			checksum.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_checksum) + "</font> " + result));
        		} else {
        			// A null hash is shown as a dash.
        			checksum.setText(Html.fromHtml("<font color='blue'>" + getString(R.string.files_label_checksum) + "</font> -"));
        		}
        	} catch (Exception e) {
        		Log.w(TAG, "error showing calculated checksum: " + e.getMessage());
        	}
        }
        
	}

}
