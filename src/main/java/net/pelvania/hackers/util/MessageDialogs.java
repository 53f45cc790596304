/*
 * Builds one-button OK alert dialogs, with either the system alert icon or the app's hashtag icon,
 * and hands each built dialog to ServerClock.show instead of showing it here. The variants without
 * a callback pass an empty one, so OK only closes the dialog.
 */
package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.util.callback.DialogCallback;

public class MessageDialogs {
    public static String percentSign = "%";
    public static String bSign = "B";
    public static String caretSign = "^";

    public static String encodedText = "ugybUyed65e4F&RG^bt%^35$#dnasdhgbyutvud y*";

    public static void showAlert(Context c, String title, String message) {
        showAlertWithCallback(c, title, message, new DialogCallback() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which, Context base) {
            }
        });
    }

    /**
     * The OK listener passes the dialog, the button code and the context given here to the
     * callback, so the callback can act on the caller's context.
     */
    public static void showAlertWithCallback(final Context c, String title, String message, final DialogCallback callback) {

        AlertDialog d = new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogClick(dialog, which, c);
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();

        // The dialog is created but not shown in this method; display is left to ServerClock.show.
        ServerClock.show(d);
    }

    public static void showHashtagDialog(Context c, String title, String message) {
        showHashtagDialogWithCallback(c, title, message, new DialogCallback() {
            @Override
            public void onDialogClick(DialogInterface dialog, int which, Context base) {
            }
        });
    }

    /**
     * Same as showAlertWithCallback except for the hashtag icon.
     */
    public static void showHashtagDialogWithCallback(final Context c, String title, String message, final DialogCallback callback) {
        AlertDialog d = new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogClick(dialog, which, c);
                    }
                })
                .setIcon(R.mipmap.hashtag)
                .create();

        ServerClock.show(d);
    }
}
