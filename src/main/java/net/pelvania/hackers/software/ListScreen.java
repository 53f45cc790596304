package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that shows one list from the game server, a title a row. The reply's "data" is a JSON
 * array of objects with a "title".
 */
public class ListScreen {
    protected final View frame;
    protected final ListView listView;
    private final String action;

    ListScreen(Activity a, int frameId, int listId, String action) {
        frame = a.findViewById(frameId);
        listView = (ListView) frame.findViewById(listId);
        this.action = action;
    }

    public void show() {
        frame.setVisibility(View.VISIBLE);
        load(listView, "user", action, null, 0);
    }

    public static void load(final ListView list, String controller, String action, JSONObject params,
                            final int max) {
        RequestSender.instance.send(controller, action, params, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject json) {
                return fill(list, json, max);
            }
        });
    }

    /**
     * Shows the titles and returns whether the data parsed. A max above 0 keeps only the last max
     * rows. The list's tag keeps the rows.
     */
    public static boolean fill(ListView list, JSONObject json, int max) {
        try {
            JSONArray rows = new JSONArray(json.optString("data"));
            List<String> titles = new ArrayList<>();
            for (int i = max > 0 ? Math.max(0, rows.length() - max) : 0; i < rows.length(); i++) {
                titles.add(rows.getJSONObject(i).optString("title"));
            }
            list.setAdapter(new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1, titles));
            list.setTag(rows);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
