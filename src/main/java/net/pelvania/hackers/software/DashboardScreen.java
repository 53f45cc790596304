package net.pelvania.hackers.software;

import android.app.Activity;
import android.view.View;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * The desktop: the daily package and the way to the shop's process dialog and to Settings.
 */
public class DashboardScreen {
    private final View frame;

    public DashboardScreen(Activity a) {
        frame = a.findViewById(R.id.frame_desktop);
        frame.findViewById(R.id.desktop_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandCenter.showSettingsScreen();
            }
        });
        frame.findViewById(R.id.desktop_daily).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestSender.instance.send("user", "dailyPackage", null, new ResponseCallback() {
                    @Override
                    public boolean onResponse(JSONObject json) {
                        if (AppSettings.getPref("tutorial_daily_package", commandCenter.getInstance()).equals("")) {
                            AppSettings.setPref("tutorial_daily_package", "1", commandCenter.getInstance());
                            commandCenter.showMainScreen();
                        }
                        return false;
                    }
                });
            }
        });
    }

    public void show() {
        frame.setVisibility(View.VISIBLE);
    }
}
