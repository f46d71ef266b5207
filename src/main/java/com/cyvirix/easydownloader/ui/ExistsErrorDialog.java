/*
 * Asks what to do when a download's target file already exists. Overwrite marks the stored
 * download object for overwriting and then passes it to the listener's
 * onExistsErrorDialogPositive. Cancel passes the unchanged object to onExistsErrorDialogNegative.
 * The caller sets the listener and the object before showing the dialog. Neither field is saved,
 * so onCreate closes a re-created dialog whose listener is missing.
 */
package com.cyvirix.easydownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cyvirix.easydownloader.R;
import com.cyvirix.easydownloader.common.DownloadObject;

public class ExistsErrorDialog extends DialogFragment {

    /**
     * Gets either the positive or the negative callback, depending on the button pressed.
     */
    private DialogListener dialogListener;

    // Download object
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

        builder.setTitle(R.string.exists_title)
                .setMessage(R.string.exists_summary)
                .setPositiveButton(R.string.exists_action_overwrite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the listener call, so the listener receives the
                        // object already marked for overwriting and can restart it as it is.
                        downloadObject.setOverwrite(true);
                        dialogListener.onExistsErrorDialogPositive(downloadObject);
                    }
                })
                .setNegativeButton(R.string.exists_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the overwrite flag as it was and only reports the choice.
                        dialogListener.onExistsErrorDialogNegative(downloadObject);
                    }
                });

        return builder.create();

    }

}
