/*
 * Shows an alert with a title, a message and a single positive button that hands the stored
 * download object to the listener's onDiskErrorDialogPositive. The caller sets the listener and
 * the download object before showing the dialog. Neither field survives re-creation of the
 * fragment, and onCreate closes the dialog when the listener is missing.
 */
package com.cyvirix.easydownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.common.DownloadObject;

public class DiskErrorDialog extends DialogFragment {

    /**
     * Receives the button press; onCreate treats a null value as a sign that the fragment was
     * re-created and must close.
     */
    private DialogListener dialogListener;
    private DownloadObject downloadObject;

    public DialogListener getDialogListener() {
        return dialogListener;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public DownloadObject getDownloadObject() {
        return downloadObject;
    }

    public void setDownloadObject(DownloadObject downloadObject) {
        this.downloadObject = downloadObject;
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.disk_title)
                .setMessage(R.string.disk_summary)
                .setPositiveButton(R.string.disk_action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the object that was set through setDownloadObject unchanged, so
                        // the listener decides how to handle the disk error.
                        dialogListener.onDiskErrorDialogPositive(downloadObject);
                    }
                });

        return builder.create();

    }

}
