package net.pelvania.hackers.software;

import android.app.Activity;

import net.pelvania.hackers.abc.R;

/**
 * Missions on offer.
 */
public class MissionScreen extends ListScreen {
    public MissionScreen(Activity a) {
        super(a, R.id.frame_missions, R.id.lv_missions, "showMissions");
    }
}
