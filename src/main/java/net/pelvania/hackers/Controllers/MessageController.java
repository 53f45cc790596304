package net.pelvania.hackers.Controllers;

import android.widget.Toast;

import net.pelvania.hackers.App;

import org.json.JSONObject;

/**
 * Handles the server's "message" replies that no callback took.
 */
public class MessageController {
    private static MessageController instance;

    public static MessageController getInstance() {
        if (instance == null) {
            instance = new MessageController();
        }
        return instance;
    }

    public void toastAction(JSONObject data) {
        Toast.makeText(App.getInstance().getCurrentActivity(), data.optString("txt"), Toast.LENGTH_LONG).show();
    }
}
