package net.pelvania.hackers.util;

import android.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The logged-in player's state as the server last told it: credentials in use, level, server
 * time and the stat views on the main screen.
 */
public class ServerClock {
    public static String username = "";
    public static String password = "";
    public static int level = 0;
    public static long serverTime = 0;
    public static TextView statCash, statDash, statRep, statMail;

    /**
     * Takes the login reply's data: {level, cash, dash, rep, mail}.
     */
    public static void update(JSONObject data) {
        level = data.optInt("level");
        statCash.setText(data.optString("cash"));
        statDash.setText(data.optString("dash"));
        statRep.setText(data.optString("rep"));
        statMail.setText(data.optString("mail"));
    }

    public static void reset() {
        level = 0;
        statCash.setText("");
        statDash.setText("");
        statRep.setText("");
        statMail.setText("");
    }

    public static void show(AlertDialog dialog) {
        dialog.show();
    }
}
