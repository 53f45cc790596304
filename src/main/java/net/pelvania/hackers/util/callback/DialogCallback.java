package net.pelvania.hackers.util.callback;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Gets a dialog's button click together with the context that built the dialog.
 */
public interface DialogCallback {
    void onDialogClick(DialogInterface dialog, int which, Context base);
}
