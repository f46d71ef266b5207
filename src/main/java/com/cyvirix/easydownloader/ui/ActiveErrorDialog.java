package com.cyvirix.easydownloader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cyvirix.easydownloader.R;

/**
 * Asks before exiting while downloads run. The listener must be set before it is shown.
 */
public class ActiveErrorDialog extends DialogFragment {

    private DialogListener dialogListener;

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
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

        builder.setTitle(R.string.active_title)
                .setMessage(R.string.active_summary)
                .setPositiveButton(R.string.active_action_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogListener.onActiveErrorDialogPositive();
                    }
                })
                .setNegativeButton(R.string.active_action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogListener.onActiveErrorDialogNegative();
                    }
                });

        return builder.create();

    }

}
