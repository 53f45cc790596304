/*
 * Shows Yes/No alert dialogs and resizes a dialog window to a share of the current activity's
 * screen.
 */
package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import net.pelvania.hackers.App;

public class DialogHelper {
    public static AlertDialog.Builder showDialog(Context c, String title, String message, DialogInterface.OnClickListener onClickListener) {
        // Passing null as the cancel listener gives a dialog with only the Yes button.
        return showConfirmDialog(c, title, message, onClickListener, null);
    }

    public static AlertDialog.Builder showConfirmDialog(Context c, String title, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener cancelOnClickListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setTitle(title);
        dialog.setMessage(message).setPositiveButton("Yes", onClickListener);
        if (cancelOnClickListener != null) {
            dialog.setNegativeButton("No", cancelOnClickListener);
        }
        // The dialog is already on screen when the builder is returned, so callers get the builder
        // rather than the live AlertDialog.
        dialog.show();
        return dialog;
    }

    public static void resizeDialog(AlertDialog alertDialog, boolean middleHeight) {
        try {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            App.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Window window = alertDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            // Width is 90 percent of the screen, and height is 85 percent only when middleHeight
            // is set; on a 1080 by 1920 screen that is 972 by 1632. Otherwise the copied height
            // stays.
            lp.width = (int) (displayMetrics.widthPixels * 0.9f);
            if (middleHeight) {
                lp.height = (int) (displayMetrics.heightPixels * 0.85f);
            }
            window.setAttributes(lp);
        } catch (Exception err) {
            Toast.makeText(App.getInstance().getCurrentActivity(), "Window parameters failed!", Toast.LENGTH_SHORT).show();
        }
    }
}
