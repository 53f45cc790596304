package net.pelvania.hackers.software;

import android.app.Activity;

import net.pelvania.hackers.abc.R;

/**
 * Files on the player's gateway.
 */
public class FileScreen extends ListScreen {
    public FileScreen(Activity a) {
        super(a, R.id.frame_files, R.id.lv_files, "showFiles");
    }
}
