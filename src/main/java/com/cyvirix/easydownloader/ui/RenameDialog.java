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

import java.io.File;

/**
 * Asks for a new name for one file and reports the result to the listener. setFile and
 * setDialogListener must both be called before the dialog is shown. They are plain fields, not
 * fragment arguments.
 */
public class RenameDialog extends DialogFragment {
	
	private DialogListener dialogListener;
	private File file;

	public DialogListener getDialogListener() {
		return dialogListener;
	}

	public void setDialogListener(DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fields above are not saved, so a dialog re-created after a rotation closes instead
		// of offering buttons with nothing to act on.
		if (dialogListener == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Define the dialog layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The root is null because the AlertDialog supplies the parent.
		View view = inflater.inflate(R.layout.rename, null);
		// Filename
		final EditText filename = view.findViewById(R.id.filename);
		filename.setText(this.file.getName());
		// Places the cursor after the current name.
		filename.setSelection(filename.getText().length());
		// Set the dialog layout
		builder.setView(view);
		// Set the title
		builder.setTitle(R.string.rename_title)
		// Set the summary
		.setMessage(R.string.rename_summary)
		// Set the OK button
		.setPositiveButton(R.string.rename_action_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The text is passed on unchecked. Any validation is up to the listener.
				dialogListener.onRenameDialogPositive(file, filename.getText().toString());
			}
		})
		// Set the Cancel button
		.setNegativeButton(R.string.rename_action_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialogListener.onRenameDialogNegative(file);
			}
		});

		return builder.create();
	}

}
