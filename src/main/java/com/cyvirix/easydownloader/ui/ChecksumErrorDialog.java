/*
 * Reports a checksum mismatch and lets the user choose between the delete-file button and the
 * close button. Both buttons pass the download object and the calculated checksum to the listener
 * unchanged, and the listener decides what each choice does. The listener, object and checksum
 * must be set before showing. onCreate closes the dialog when no listener is present.
 */
package com.cyvirix.easydownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.common.DownloadObject;

public class ChecksumErrorDialog extends DialogFragment {
	private DialogListener _dialogListener;
	
	public DialogListener getDialogListener() {
		return _dialogListener;
	}
	
	public void setDialogListener(DialogListener dialogListener) {
		_dialogListener = dialogListener;
	}
	
	private DownloadObject _downloadObject;
	
	public DownloadObject getDownloadObject() {
		return _downloadObject;
	}
	
	public void setDownloadObject(DownloadObject downloadObject) {
		_downloadObject = downloadObject;
	}
	
	/**
	 * The dialog never displays or checks this value. It only carries it back to whichever
	 * listener callback the user triggers.
	 */
	private String _calculatedChecksum;
	
	public String getCalculatedChecksum() {
		return _calculatedChecksum;
	}
	
	public void setCalculatedChecksum(String calculatedChecksum) {
		_calculatedChecksum = calculatedChecksum;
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

	/**
	 * The title and message come from fixed resources, so the dialog's text does not depend on the
	 * object or the checksum.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.checksum_title)
		    .setMessage(R.string.checksum_summary)
			.setPositiveButton(R.string.checksum_action_delete_file, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_dialogListener.onChecksumErrorDialogPositive(_downloadObject, _calculatedChecksum);
				}
	    	})
			.setNegativeButton(R.string.checksum_action_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_dialogListener.onChecksumErrorDialogNegative(_downloadObject, _calculatedChecksum);
				}
	    	});
	    return builder.create();
	}
}
