package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hardware screen: the player's gateway parts, a row each; tapping a row upgrades that part.
 */
public class ChatScreen {
    public View frame;
    private ListView listView;

    public ChatScreen(Activity a) {
        frame = a.findViewById(R.id.frame_hardware);
        listView = (ListView) frame.findViewById(R.id.lv_hardware);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String part = ((JSONArray) listView.getTag()).optJSONObject(position).optString("id");
                JSONObject data = new JSONObject();
                try {
                    data.put("type", "hardware");
                    data.put("id", part);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestSender.instance.send("user", "upgrade", data, new ResponseCallback() {
                    @Override
                    public boolean onResponse(JSONObject json) {
                        if (part.equals("cpu") && AppSettings.getPref("tutorial_upgrade_cpu", commandCenter.getInstance()).equals("")) {
                            AppSettings.setPref("tutorial_upgrade_cpu", "1", commandCenter.getInstance());
                            commandCenter.showMainScreen();
                        }
                        return update(json);
                    }
                });
            }
        });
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
        frame.setVisibility(View.VISIBLE);
        return ListScreen.fill(listView, json, 0);
    }
}
