package net.pelvania.hackers.software;

import android.app.Activity;

import net.pelvania.hackers.abc.R;

/**
 * Connection manager: the player's known IP addresses.
 */
public class ConnectionScreen extends ListScreen {
    public ConnectionScreen(Activity a) {
        super(a, R.id.frame_connection, R.id.lv_connections, "showConnections");
    }
}
