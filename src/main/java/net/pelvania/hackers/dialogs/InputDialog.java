package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import net.pelvania.hackers.App;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog with one text field; OK hands {"txt": typed text} to the callback.
 */
public class InputDialog {
    private static InputDialog instance;

    public static InputDialog getInstance() {
        if (instance == null) {
            instance = new InputDialog();
        }
        return instance;
    }

    public void prompt(String title, final ResponseCallback callback) {
        final EditText input = new EditText(App.getInstance().getCurrentActivity());
        new AlertDialog.Builder(App.getInstance().getCurrentActivity())
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("txt", input.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onResponse(json);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
