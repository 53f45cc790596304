package net.pelvania.hackers.Controllers;

import android.view.ViewGroup;
import android.widget.TextView;

import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.ServerClock;

import org.json.JSONObject;

/**
 * Handles the server's "user" replies that no callback took.
 */
public class UserController {
    private static UserController instance;
    private static TextView terminal;

    public static UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    /**
     * Makes the terminal; it goes on the main screen the first time something is written to it.
     */
    public static void createTerminal() {
        terminal = new TextView(commandCenter.getInstance());
    }

    public void terminalclearAction(JSONObject params) {
        if (terminal.getParent() == null) {
            ((ViewGroup) commandCenter.getInstance().findViewById(R.id.terminal_frame)).addView(terminal);
        }
        terminal.setText(params.optString("txt"));
    }

    public void loginAction(JSONObject data) {
        ServerClock.update(data);
    }
}
