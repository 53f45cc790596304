package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;

import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;

/**
 * The desktop: the way to the shop's process dialog and to Settings.
 */
public class DashboardScreen {
    private final View frame;

    public DashboardScreen(Activity a) {
        frame = a.findViewById(R.id.frame_desktop);
        frame.findViewById(R.id.desktop_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandCenter.showDesktopScreen();
            }
        });
    }

    public void show() {
        frame.setVisibility(View.VISIBLE);
    }
}
