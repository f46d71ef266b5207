/*
 * Lets the user save the current page as a bookmark. The title and address set before showing fill
 * two editable fields. On OK, a new BookmarkObject built from the edited text goes to the
 * listener. Cancel only notifies the listener. setDialogListener must be called before show;
 * onCreate closes a dialog that has no listener.
 */
package com.cyvirix.easydownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.common.BookmarkObject;

public class BookmarkDialog extends DialogFragment {
	private DialogListener _dialogListener;
	
	public DialogListener getDialogListener() {
		return _dialogListener;
	}
	
	public void setDialogListener(DialogListener dialogListener) {
		_dialogListener = dialogListener;
	}
	
	/**
	 * Initial values for the form only. They are read once when the dialog is built and are never
	 * updated from the user's edits.
	 */
	private String _url;
	private String _title;
	
	public String getTitle() {
		return _title;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
	
	public String getUrl() {
		return _url;
	}
	
	public void setUrl(String url) {
		_url = url;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields above are not saved, so a dialog re-created after a rotation closes instead
		// of offering buttons with nothing to act on.
		if (_dialogListener == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.bookmark, null);
	    final EditText title = (EditText)view.findViewById(R.id.title);
	    // Fills the fields so the user edits the page's own title and address rather than typing
	    // them from scratch.
	    title.setText(_title);
	    final EditText url = (EditText)view.findViewById(R.id.url);
	    url.setText(_url);
		builder.setView(view);
	    builder.setTitle(R.string.bookmark_title)
		    .setMessage(R.string.bookmark_summary)
			.setPositiveButton(R.string.bookmark_action_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A fresh object is built from the field text at click time, so edits made in
					// the dialog are what get saved, not the values passed to setTitle and setUrl.
					BookmarkObject bookmarkObject = new BookmarkObject();
					bookmarkObject.setTitle(title.getText().toString());
					bookmarkObject.setUrl(url.getText().toString());
					_dialogListener.onBookmarkDialogPositive(bookmarkObject);
				}
	    	})
			.setNegativeButton(R.string.bookmark_action_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Nothing was entered into any object, so the negative callback carries no
					// argument.
					_dialogListener.onBookmarkDialogNegative();
				}
	    	});
	    return builder.create();
	}
}
