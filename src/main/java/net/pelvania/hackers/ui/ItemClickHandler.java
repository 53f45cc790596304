package net.pelvania.hackers.ui;

import net.pelvania.hackers.App;
import net.pelvania.hackers.util.MessageDialogs;

import org.json.JSONObject;

/**
 * Shows a list item's title and description.
 */
public class ItemClickHandler {
    public void onItemClick(JSONObject item) {
        MessageDialogs.showAlert(App.getInstance().getCurrentActivity(), item.optString("title"), item.optString("desc"));
    }
}
