package net.pelvania.hackers.dialogs;

import android.app.AlertDialog;
import android.widget.ListView;

import net.pelvania.hackers.App;
import net.pelvania.hackers.software.ListScreen;

/**
 * A dialog with the player's running processes; instance is the one opened last.
 */
public class ProcessScreen {
    public static ProcessScreen instance;
    private ListView listView;

    public ProcessScreen() {
        instance = this;
    }

    public void show() {
        listView = new ListView(App.getInstance().getCurrentActivity());
        new AlertDialog.Builder(App.getInstance().getCurrentActivity())
                .setTitle("Processes")
                .setView(listView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        refresh();
    }

    public void refresh() {
        ListScreen.load(listView, "user", "showProcesses", null, 0);
    }
}
