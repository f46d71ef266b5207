/*
 * Asks the user for a username and password for a download, writes both into the held download
 * object when OK is pressed, and hands that object to the listener. Cancel passes the object on
 * without changing it. The caller must call setDialogListener and setDownloadObject before showing
 * the dialog. onCreate closes the dialog when no listener is set.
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
import com.cyvirix.easydownloader.common.DownloadObject;

public class AuthenticationErrorDialog extends DialogFragment {
	private DialogListener _dialogListener;
	private DownloadObject _downloadObject;
	
	public DialogListener getDialogListener() {
		return _dialogListener;
	}
	
	public void setDialogListener(DialogListener dialogListener) {
		_dialogListener = dialogListener;
	}

	public DownloadObject getDownloadObject() {
		return _downloadObject;
	}
	
	public void setDownloadObject(DownloadObject downloadObject) {
		_downloadObject = downloadObject;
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
	 * Builds the alert around the inflated authentication layout. The two fields are final so the
	 * click handlers read whatever the user typed at the moment the button is pressed.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.authentication, null);
	    final EditText username = (EditText)view.findViewById(R.id.username);
	    final EditText password = (EditText)view.findViewById(R.id.password);
		builder.setView(view);
	    builder.setTitle(R.string.authentication_title)
		    .setMessage(R.string.authentication_summary)
			.setPositiveButton(R.string.authentication_action_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The object is changed in place, so the listener receives the same instance
					// that was set before showing, now carrying the credentials.
					_downloadObject.setUsername(username.getText().toString());
					_downloadObject.setPassword(password.getText().toString());
					_dialogListener.onAuthenticationErrorDialogPositive(_downloadObject);
				}
	    	})
			.setNegativeButton(R.string.authentication_action_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel forwards the object as it was set, with no credentials copied from
					// the fields.
					_dialogListener.onAuthenticationErrorDialogNegative(_downloadObject);
				}
	    	});
	    return builder.create();
	}
}
