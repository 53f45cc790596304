package net.pelvania.hackers.ui.chat;

import android.widget.ListView;
import android.widget.TextView;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.software.ListScreen;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens conversations in the chat container. The last message loaded goes to the main screen's
 * last-chat line, whose tag names its conversation.
 */
public class ChatManager {
    public String chatDraft = "";
    public String defaultMessage = "global";

    public void open(final String name) {
        final TextView chatName = (TextView) commandCenter.chatContainer.findViewById(R.id.chat_name);
        chatName.setText(name);
        final ListView listView = (ListView) commandCenter.chatContainer.findViewById(R.id.lv_chat);
        // At most the stored chat_lines messages; an unset count means 100.
        int lines = AppSettings.getIntPref("chat_lines", commandCenter.getInstance());
        final int max = lines <= 0 ? 100 : lines;
        JSONObject params = new JSONObject();
        try {
            params.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestSender.instance.send("chat", "messages", params, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject json) {
                // A reply for a conversation that is no longer open is not shown.
                if (!name.equals(chatName.getText().toString())) {
                    return true;
                }
                if (ListScreen.fill(listView, json, max) && listView.getCount() > 0) {
                    commandCenter.chatLastText.setText((String) listView.getItemAtPosition(listView.getCount() - 1));
                    commandCenter.chatLastText.setTag(name);
                }
                return true;
            }
        });
    }

    public void reset() {
        chatDraft = "";
        if (commandCenter.chatContainer != null) {
            ((ListView) commandCenter.chatContainer.findViewById(R.id.lv_chat)).setAdapter(null);
        }
    }
}
