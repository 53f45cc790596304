package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.dialogs.InputDialog;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection manager: the player's known IP addresses. Add IP adds one; tapping a row connects to
 * it.
 */
public class ConnectionScreen extends ListScreen {
    public ConnectionScreen(Activity a) {
        super(a, R.id.frame_connection, R.id.lv_connections, "showConnections");
        frame.findViewById(R.id.btn_add_ip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.getInstance().prompt(AppSettings.getLocalizedString(R.string.tit_add_ip), new ResponseCallback() {
                    @Override
                    public boolean onResponse(JSONObject json) {
                        send("addConnection", json.optString("txt"), new ResponseCallback() {
                            @Override
                            public boolean onResponse(JSONObject json) {
                                // A refusal is a toast, whose data is no list
                                if (!fill(listView, json, 0)) {
                                    return false;
                                }
                                if (AppSettings.getPref("tutorial_add_ip", commandCenter.getInstance()).equals("")) {
                                    AppSettings.setPref("tutorial_add_ip", "1", commandCenter.getInstance());
                                    commandCenter.showMainScreen();
                                    frame.setVisibility(View.VISIBLE);
                                }
                                return true;
                            }
                        });
                        return true;
                    }
                });
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String ip = ((JSONArray) listView.getTag()).optJSONObject(position).optString("ip");
                send("connect", ip, new ResponseCallback() {
                    @Override
                    public boolean onResponse(JSONObject json) {
                        if (ip.equals(AppSettings.tutorialTarget)
                                && AppSettings.getPref("tutorial_connect_ip", commandCenter.getInstance()).equals("")) {
                            AppSettings.setPref("tutorial_connect_ip", "1", commandCenter.getInstance());
                            commandCenter.showMainScreen();
                        }
                        return false;
                    }
                });
            }
        });
    }

    private static void send(String action, String ip, ResponseCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("ip", ip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestSender.instance.send("user", action, params, callback);
    }
}
