package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * The hardware screen: the player's gateway parts, a row each.
 */
public class ChatScreen {
    public View chatFrame;
    private ListView listView;

    public ChatScreen(Activity a) {
        chatFrame = a.findViewById(R.id.frame_hardware);
        listView = (ListView) chatFrame.findViewById(R.id.lv_hardware);
    }

    public void show() {
        RequestSender.instance.send("user", "showHardware", null, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject json) {
                return update(json);
            }
        });
    }

    /**
     * Shows a showHardware reply in the frame and returns whether it parsed.
     */
    public boolean update(JSONObject json) {
        chatFrame.setVisibility(View.VISIBLE);
        return ListScreen.fill(listView, json, 0);
    }
}
