/*
 * Drives the software tab. Two tab buttons switch between an installed list and a center view, and
 * the installed view asks the server for the player's software and shows each entry in a ListView.
 * showInstalled hides the list behind a loading layout, sends the request and hands the reply to
 * handleSoftwareResponse, which parses it, updates the shared server time and fills or refreshes
 * InstalledAdapter. Each row runs a once-per-second countdown for a running upgrade and offers
 * upgrade, action and cooldown-reset requests; upgrade replies feed back into the same handler.
 * The views, adapter, activity and Handler are static, so each newly constructed panel replaces
 * them for all code in this class.
 */
package net.pelvania.hackers.software;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.ui.ItemClickHandler;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.DialogHelper;
import net.pelvania.hackers.util.ServerClock;
import net.pelvania.hackers.util.SoundManager;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SoftwarePanel {

    /**
     * Static, so every new panel overwrites these references; handleSoftwareResponse toggles the
     * two layouts, and adapter is reused only while listView still holds an adapter.
     */
    public static View installedLayout;
    public static View loadingLayout;
    public static ListView listView;
    public static InstalledAdapter adapter;

    private static Activity activity;

    private Button installedButton, centerButton;
    private ItemClickHandler clickHandler = new ItemClickHandler();

    /**
     * Runs every row's countdown task.
     */
    private static Handler handler;

    /**
     * Caches a row's child views and is stored as the row view's tag, so recycled rows skip the
     * view lookups; countdownTask keeps the row's current ticking Runnable so it can be cancelled
     * when the row is bound to another entry.
     */
    static class ItemViewHolder {
        ImageView icon;
        TextView nameView;
        TextView levelView;
        Button upgradeButton;
        Button actionButton;
        TextView finishingText;
        ProgressBar progressBar;
        ImageView description;
        String softwareId;
        Runnable countdownTask;
    }

    /**
     * Maps the "icon" string from each server entry to a mipmap resource; keys not listed here
     * fall back to the antivirus icon in getView.
     */
    private static Map<String, Integer> iconResIds = new HashMap<>();


    /**
     * Must be given the activity whose layout holds the software views; both tab buttons play a
     * quiet click and then switch tabs.
     */
    public SoftwarePanel(Activity a) {
        activity = a;

        installedLayout = (LinearLayout) a.findViewById(R.id.software_installed);
        loadingLayout = (LinearLayout) a.findViewById(R.id.software_loading);
        listView = (ListView) a.findViewById(R.id.lv_software);
        installedButton = (Button) a.findViewById(R.id.btn_software_installed);
        centerButton = (Button) a.findViewById(R.id.btn_software_center);

        installedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.playWithVolume(R.raw.click_on, 0.1f);
                showInstalled();
            }
        });

        centerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.playWithVolume(R.raw.click_on, 0.1f);
                showCenter();
            }
        });

        // Bound to the looper of the thread running the constructor.
        handler = new Handler();

        iconResIds.put("ANTIVIRUS", R.mipmap.antivirus);
        iconResIds.put("FIREWALL", R.mipmap.firewall);
        iconResIds.put("AI", R.mipmap.ai);
        iconResIds.put("TRACE", R.mipmap.trace);
        iconResIds.put("PASSWORD", R.mipmap.password);
        iconResIds.put("REASSEMBLER", R.mipmap.reassembler);
        iconResIds.put("ANALIZER", R.mipmap.analizer);
    }

    /**
     * The list reappears only when handleSoftwareResponse runs, so until a reply arrives the
     * loading layout stays up.
     */
    public void showInstalled() {
        installedLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        installedButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        centerButton.getBackground().clearColorFilter();

        RequestSender.instance.send("user", "showSoftware", null, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject response) {
                return handleSoftwareResponse(response);
            }
        });

        // The screen marker is set right after the request is sent, before any reply arrives.
        commandCenter.currentScreen = commandCenter.SOFTWARE_SCREEN;
    }

    /**
     * Expects "data" to hold a JSON string whose "software" entry is itself a JSON string of
     * entries. The layouts are switched first, so the list shows even when parsing then fails and
     * false is returned.
     */
    public boolean handleSoftwareResponse(JSONObject response) {
        installedLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        try {
            JSONObject data = new JSONObject(response.optString("data"));
            JSONObject installed = new JSONObject(data.optString("software"));

            // The reply's "ts" becomes the shared server time that getView compares against each
            // entry's cooldown end; a missing ts becomes 0.
            ServerClock.serverTime = data.optLong("ts");

            // The existing adapter is refreshed in place only when the current listView already
            // has one; a newly found ListView gets a fresh adapter.
            if (adapter != null && listView.getAdapter() != null) {
                adapter.update(installed);
            } else {
                adapter = new InstalledAdapter(installed);
                listView.setAdapter(adapter);
            }
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    public void showCenter() {
        centerButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.btnSelected), PorterDuff.Mode.OVERLAY);
        installedButton.getBackground().clearColorFilter();
    }

    /**
     * Presents the "software" object as a list by giving each key a row index. Row data is read
     * back through getObject on every use, so edits to the JSON, such as the countdown's upleft
     * writes, are seen on the next read.
     */
    public class InstalledAdapter extends BaseAdapter {
        private JSONObject data;
        /**
         * Maps row index to key in the JSON's key iteration order; for keys a, b, c it holds 0 to
         * a, 1 to b and 2 to c.
         */
        private Map<Integer, String> positions = new HashMap<>();

        public InstalledAdapter(JSONObject data) {
            setData(data);
        }

        private void setData(JSONObject data) {
            this.data = data;
            // Cleared before refilling so an update with fewer entries leaves no stale indexes;
            // positions.size() is always the next free index.
            positions.clear();

            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                positions.put(positions.size(), key);
            }
        }

        /**
         * Returns null when the key at this index has no object value.
         */
        public JSONObject getObject(int index) {
            try {
                return data.getJSONObject(positions.get(index));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Rebuilds the index map, then notifies the ListView so it calls getView again for the
         * visible rows.
         */
        public void update(JSONObject data) {
            setData(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Equals positions.size(), since setData adds one index per key.
            return data.length();
        }

        @Override
        public Object getItem(int position) {
            return getObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on each call, but it is replaced by the recycled row's tag
            // whenever convertView exists.
            ItemViewHolder holder = new ItemViewHolder();

            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) App.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.installed_software_item, null);

                holder.icon = (ImageView) rowView.findViewById(R.id.software_i_icon);
                holder.description = (ImageView) rowView.findViewById(R.id.description);
                holder.nameView = (TextView) rowView.findViewById(R.id.software_i__name);
                holder.levelView = (TextView) rowView.findViewById(R.id.software_i_level);
                holder.upgradeButton = (Button) rowView.findViewById(R.id.btn_software_i_upgrade);
                holder.actionButton = (Button) rowView.findViewById(R.id.btn_software_i_action);
                holder.finishingText = (TextView) rowView.findViewById(R.id.software_i_finishin);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.software_i_finbar);
                holder.softwareId = getObject(position).optString("aid");

                holder.description.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position from the view's tag at click time and shows that
                        // entry's "desc".
                        AppSettings.showMessage(getObject((Integer) v.getTag()).optString("desc"));
                    }
                });

                rowView.setTag(holder);
            } else {
                holder = (ItemViewHolder) rowView.getTag();
            }

            // The description listener is set only at inflation, so it reads the current position here.
            holder.description.setTag(position);
            final ItemViewHolder finalHolder = holder;

            // Progress is out of 1000, giving tenth-of-a-percent steps.
            holder.progressBar.setMax(1000);

            // Seconds of upgrade remaining; 0 or a missing value means no upgrade is running.
            int upleft = getObject(position).optInt("upleft", 0);
            try {
                // A recycled row may still have the previous entry's countdown queued; removing it
                // keeps two tasks from updating the same bar and text.
                handler.removeCallbacks(holder.countdownTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each tick reads uptotal and upleft from the entry: uptotal 600 and upleft 150 give
            // 1000 * 450 / 600 = 750, three quarters of the bar.
            holder.countdownTask = new Runnable() {
                @Override
                public void run() {
                    int uptotal = getObject(position).optInt("uptotal");
                    int upleft = getObject(position).optInt("upleft");

                    int progress = 1000 * (uptotal - upleft) / uptotal;

                    Long finGapSec = Long.valueOf(upleft);
                    finalHolder.progressBar.setProgress(progress);
                    finalHolder.finishingText.setText(AppSettings.formatTime(finGapSec));
                    // While time remains, the task schedules itself again in one second; at zero
                    // it reloads the whole list through showInstalled so the finished upgrade
                    // shows its new state.
                    if (finGapSec > 0) {
                        handler.postDelayed(finalHolder.countdownTask, 1000);
                    } else {
                        showInstalled();
                    }
                    // The decrement is written back after display, so upleft 3 shows 3, 2, 1, 0 on
                    // successive ticks and leaves -1 stored once the reload is requested.
                    try {
                        getObject(position).put("upleft", finGapSec - 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            // Only a running upgrade starts ticking; otherwise the upgrade button shows the
            // "upprice" cost.
            if (upleft > 0) {
                holder.upgradeButton.setVisibility(View.GONE);
                holder.finishingText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                handler.post(holder.countdownTask);
            } else {
                holder.upgradeButton.setVisibility(View.VISIBLE);
                holder.upgradeButton.setText("Upgrade HC " + getObject(position).optString("upprice"));
                holder.finishingText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }

            String actionName = getObject(position).optString("act");
            Long actionDuration = getObject(position).optLong("acta", 0);
            Long cooldownDuration = getObject(position).optLong("actc", 0);

            // The cooldown ends at "acta" plus "actc", in the same units as the server time. With
            // acta 1000, actc 300 and server time 1200, 100 remains, and the button shows that
            // time in the cooldown text.
            Long cooldownFinish = actionDuration + cooldownDuration;

            // An empty or "0" act means the entry has no action, so the button is hidden.
            if (!actionName.equals("") && !actionName.equals("0")) {
                holder.actionButton.setVisibility(View.VISIBLE);
                if (cooldownFinish <= ServerClock.serverTime) {
                    holder.actionButton.setText(actionName);
                } else {
                    Long cooldown = cooldownFinish - ServerClock.serverTime;
                    holder.actionButton.setText(AppSettings.getLocalizedString(R.string.txt_cool_down,
                            AppSettings.formatTime(cooldown)));
                }
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }

            holder.nameView.setText(getObject(position).optString("title"));
            // Converts the level to a version number: level 1 gives 1.0 and level 15 gives 2.4,
            // shown as V1.0 and V2.4.
            double levelNumber = (getObject(position).optDouble("level") + 9) / 10;
            holder.levelView.setText("V" + String.valueOf(levelNumber));
            holder.finishingText.setTag(upleft);

            // An icon key missing from iconResIds makes get return null, and unboxing that for
            // setImageResource throws, so the catch shows the antivirus icon instead.
            try {
                holder.icon.setImageResource(iconResIds.get(getObject(position).optString("icon")));
            } catch (Exception e) {
                holder.icon.setImageResource(R.mipmap.antivirus);
            }

            // Listeners are replaced on every bind and capture position, so they act on whichever
            // entry the row currently shows.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onItemClick(getObject(position));
                }
            });

            holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.playWithVolume(R.raw.notification, 0.2f);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("type", "software");
                        data.put("id", getObject(position).optString("id"));
                        data.put("aid", getObject(position).optString("aid"));
                        data.put("category", getObject(position).optString("category"));

                        // The upgrade reply goes through handleSoftwareResponse, so the list
                        // redraws from the returned software state.
                        RequestSender.instance.send("user", "upgrade", data, new ResponseCallback() {
                            @Override
                            public boolean onResponse(JSONObject response) {
                                // For the "_PASSWORD" entry, the first upgrade reply stores "1"
                                // under tutorial_upgrade_passcrack and opens the main screen;
                                // later replies find the pref set and skip this.
                                if (getObject(position).optString("aid").equals("_PASSWORD")) {
                                    String tutorialStatus = AppSettings.getPref("tutorial_upgrade_passcrack", commandCenter.getInstance());
                                    if (tutorialStatus.equals("")) {
                                        AppSettings.setPref("tutorial_upgrade_passcrack", "1", commandCenter.getInstance());
                                        commandCenter.showMainScreen();
                                    }
                                }

                                return handleSoftwareResponse(response);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String actionName = getObject(position).optString("act");
                    Long actionDuration = getObject(position).optLong("acta", 0);
                    Long cooldownDuration = getObject(position).optLong("actc", 0);
                    Long cooldownFinish = actionDuration + cooldownDuration;
                    // The cooldown is recomputed at click time from the entry and the stored
                    // server time, not taken from the button text.
                    if (cooldownFinish <= ServerClock.serverTime) {
                        SoundManager.playWithVolume(R.raw.swipe2, 0.2f);

                        JSONObject data = new JSONObject();

                        try {
                            data.put("aid", getObject(position).optString("aid"));

                            // The button is hidden as soon as the request is sent, before any
                            // reply.
                            finalHolder.actionButton.setVisibility(View.GONE);
                            RequestSender.instance.send("software", "action", data);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The reset price is the remaining cooldown divided by 72 with integer
                        // division, so 3600 remaining costs 50 and 71 costs 0.
                        Long hardCoins = (cooldownFinish - ServerClock.serverTime) / 72;
                        DialogHelper.showConfirmDialog(App.getInstance().getCurrentActivity(),
                                AppSettings.getLocalizedString(R.string.txt_reset_cooldown),
                                AppSettings.getLocalizedString(R.string.msg_reset_cooldown, hardCoins),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JSONObject data = new JSONObject();

                                        try {
                                            data.put("aid", getObject(position).optString("aid"));

                                            // Confirming with Yes sends the reset and hides the
                                            // button; No only dismisses the dialog.
                                            finalHolder.actionButton.setVisibility(View.GONE);
                                            RequestSender.instance.send("software", "resetcooldown", data);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            });

            return rowView;
        }
    }
}
