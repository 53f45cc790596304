/*
 * Walks commandCenter's logged-in screens through taps, list clicks and dialog buttons, checking
 * what each shows from the test server's replies. Every test starts from GameTest.loggedIn, so the
 * account exists and the hardware screen is up; at level 2 the tutorial runs. Lists fill only when
 * replies land, so checks clear an adapter or wait on row counts through await before reading
 * rows. Some checks go straight to static members, SoftwarePanel.adapter, RankPanel.allTimeAdapter
 * and ServerClock.serverTime, to build rows or set the time a row is computed against.
 */
package net.pelvania.hackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.software.RankPanel;
import net.pelvania.hackers.software.SoftwarePanel;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.ServerClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends GameTest {
    /**
     * Every top-level screen container; after each tap exactly one of them must be VISIBLE and all
     * others GONE.
     */
    private static final int[] FRAMES = {R.id.frame_connection, R.id.frame_software, R.id.frame_hardware,
            R.id.chat_container, R.id.frame_missions, R.id.frame_desktop, R.id.frame_ranks, R.id.frame_files,
            R.id.frame_shop, R.id.frame_email, R.id.frame_settings, R.id.frame_help};

    /**
     * A missing adapter counts as zero rows, so waiting for rows after clearing an adapter works.
     */
    private int rows(int list) {
        ListView listView = view(list);
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The tutorial's current text is the first child of terminal_frame, read as a TextView.
     */
    private String terminal() {
        return ((TextView) ((ViewGroup) view(R.id.terminal_frame)).getChildAt(0)).getText().toString();
    }

    @Test
    public void eachIconShowsItsScreenAndHidesTheRest() {
        loggedIn("neo", 60);
        // Each step is {view to tap, the only frame that must show, list that must fill or 0 for
        // none}; stat_mail and mail_title both lead to the email frame.
        int[][] steps = {{R.id.img_connection, R.id.frame_connection, R.id.lv_connections},
                {R.id.img_software, R.id.frame_software, R.id.lv_software},
                {R.id.img_hardware, R.id.frame_hardware, R.id.lv_hardware},
                {R.id.img_messages, R.id.chat_container, R.id.lv_chat},
                {R.id.img_missions, R.id.frame_missions, R.id.lv_missions},
                {R.id.img_ranking, R.id.frame_ranks, R.id.lists_ranks},
                {R.id.img_files, R.id.frame_files, R.id.lv_files},
                {R.id.img_help, R.id.frame_help, 0},
                {R.id.stat_mail, R.id.frame_email, R.id.lv_mail},
                {R.id.mail_title, R.id.frame_email, R.id.lv_mail},
                {R.id.stat_cash, R.id.frame_shop, R.id.listView},
                {R.id.img_desktop, R.id.frame_desktop, 0},
                {R.id.desktop_settings, R.id.frame_settings, 0}};
        for (int[] step : steps) {
            // Clearing the adapter first makes the wait prove the tap loaded fresh rows rather
            // than ones left from an earlier visit; the shop's listView is left as is.
            if (step[2] != 0 && step[2] != R.id.listView) {
                ((ListView) view(step[2])).setAdapter(null);
            }
            click(step[0]);
            if (step[2] != 0) {
                await(() -> rows(step[2]) > 0);
            }
            for (int frame : FRAMES) {
                // The message names the tapped view and the frame, so a failure says which pair
                // went wrong.
                assertEquals(activity.getResources().getResourceEntryName(step[0]) + " shows "
                        + activity.getResources().getResourceEntryName(frame),
                        frame == step[1] ? View.VISIBLE : View.GONE, view(frame).getVisibility());
            }
        }
        // Both the dash stat and the shop's dash button open the process dialog, whose content
        // view is a ListView that must fill with two processes.
        for (int opener : new int[]{R.id.stat_dash, R.id.dash_open_shop}) {
            click(opener);
            ListView processes = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            await(() -> processes.getAdapter() != null && processes.getAdapter().getCount() == 2);
        }
    }

    /**
     * Opens the add-IP prompt, types into its edit view and presses its positive button.
     */
    private void addIp(String ip) {
        click(R.id.btn_add_ip);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(ip);
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Waits until the terminal shows that localized step, meaning the tutorial has moved on.
     */
    private void awaitStep(int text) {
        await(() -> terminal().equals(AppSettings.getLocalizedString(text)));
    }

    @Test
    public void aNewPlayerFinishesTheTutorialThroughItsControls() {
        loggedIn("rookie", 2);
        // At level 2 the tutorial starts at the desktop step with the main icons hidden.
        assertEquals(AppSettings.getLocalizedString(R.string.tutorial_desktop), terminal());
        for (int icon : new int[]{R.id.img_connection, R.id.img_software, R.id.img_hardware, R.id.img_missions,
                R.id.img_files, R.id.img_ranking}) {
            assertEquals(View.GONE, view(icon).getVisibility());
        }
        click(R.id.img_desktop);
        awaitStep(R.string.tutorial_open_daily_package);
        click(R.id.desktop_daily);
        awaitStep(R.string.tutorial_connection_manager);
        // The daily package toast can land after the step text changes, so it is awaited on its
        // own.
        await(() -> "Daily package: 500 HC".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.img_connection);
        awaitStep(R.string.tutorial_add_ip);
        await(() -> rows(R.id.lv_connections) == 2);
        // An empty IP is refused with a toast and the step stays the same.
        addIp("");
        await(() -> "Enter an IP address".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppSettings.getLocalizedString(R.string.tutorial_add_ip), terminal());
        // A valid IP moves the step on, grows the list from two rows to three and stays on the
        // connection screen.
        addIp("192.168.0.1");
        awaitStep(R.string.tutorial_connect_ip);
        assertEquals(3, rows(R.id.lv_connections));
        assertTrue(shown(R.id.frame_connection));
        // Connecting through row 0 toasts but does not move the tutorial; only the row at position
        // 2 does.
        shadowOf((ListView) view(R.id.lv_connections)).performItemClick(0);
        await(() -> "Connected to 84.12.0.7".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AppSettings.getLocalizedString(R.string.tutorial_connect_ip), terminal());
        shadowOf((ListView) view(R.id.lv_connections)).performItemClick(2);
        awaitStep(R.string.tutorial_upgrade_cpu);
        ((ListView) view(R.id.lv_hardware)).setAdapter(null);
        click(R.id.img_hardware);
        await(() -> rows(R.id.lv_hardware) == 3);
        // Upgrading RAM at row 1 changes its item but not the step; upgrading CPU at row 0 moves
        // it on.
        shadowOf((ListView) view(R.id.lv_hardware)).performItemClick(1);
        await(() -> "RAM level 2".equals(((ListView) view(R.id.lv_hardware)).getItemAtPosition(1)));
        assertEquals(AppSettings.getLocalizedString(R.string.tutorial_upgrade_cpu), terminal());
        shadowOf((ListView) view(R.id.lv_hardware)).performItemClick(0);
        awaitStep(R.string.tutorial_upgrade_passcrack);
        assertEquals("CPU level 2", ((ListView) view(R.id.lv_hardware)).getItemAtPosition(0));
        click(R.id.img_software);
        await(() -> rows(R.id.lv_software) == 2);
        // The upgrade button is reached by building row 0 from SoftwarePanel's static adapter and
        // clicking it directly.
        click(SoftwarePanel.adapter.getView(0, null, SoftwarePanel.listView).findViewById(R.id.btn_software_i_upgrade));
        awaitStep(R.string.tutorial_missions);
        click(R.id.img_missions);
        // Opening missions ends the tutorial: the finished flag is saved and every main icon shows
        // again.
        assertEquals("1", AppSettings.getPref("tutorials_finished", activity));
        for (int icon : new int[]{R.id.img_connection, R.id.img_software, R.id.img_hardware, R.id.img_missions,
                R.id.img_files, R.id.img_ranking}) {
            assertEquals(View.VISIBLE, view(icon).getVisibility());
        }
    }

    @Test
    public void softwareListUpgradeActionCooldownResetDescriptionDetailsAndCenter() throws JSONException {
        loggedIn("smith", 60);
        click(R.id.img_software);
        await(() -> rows(R.id.lv_software) == 2);
        // Row 0 is the cracker, which has no action, so its action button is GONE.
        View cracker = SoftwarePanel.adapter.getView(0, null, SoftwarePanel.listView);
        assertEquals("Password cracker", text(cracker, R.id.software_i__name));
        assertEquals("V1.0", text(cracker, R.id.software_i_level));
        assertEquals("Upgrade HC 100", text(cracker, R.id.btn_software_i_upgrade));
        assertEquals(View.GONE, cracker.findViewById(R.id.btn_software_i_action).getVisibility());
        click(cracker.findViewById(R.id.btn_software_i_upgrade));
        await(() -> text(SoftwarePanel.adapter.getView(0, null, SoftwarePanel.listView), R.id.software_i_level).equals("V1.1"));
        // Even at level 60 the upgrade sets the passcrack tutorial flag.
        assertEquals("1", AppSettings.getPref("tutorial_upgrade_passcrack", activity));

        // The description opens a message dialog, and tapping the row opens one titled with the
        // software's name.
        click(cracker.findViewById(R.id.description));
        assertEquals("Cracks passwords", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(cracker);
        assertEquals("Password cracker", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Row 1 is bound into the cracker's view, so its description must take the antivirus text,
        // not keep the cracker's.
        click(SoftwarePanel.adapter.getView(1, cracker, SoftwarePanel.listView).findViewById(R.id.description));
        assertEquals("Finds viruses", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        View antivirus = SoftwarePanel.adapter.getView(1, null, SoftwarePanel.listView);
        assertEquals("V1.4", text(antivirus, R.id.software_i_level));
        assertEquals("Scan", text(antivirus, R.id.btn_software_i_action));
        // The action button hides at once, before the server's toast arrives.
        click(antivirus.findViewById(R.id.btn_software_i_action));
        assertEquals(View.GONE, antivirus.findViewById(R.id.btn_software_i_action).getVisibility());
        await(() -> "Action started".equals(ShadowToast.getTextOfLatestToast()));

        // Reloading the installed list fetches the action start time, acta.
        click(R.id.btn_software_installed);
        await(() -> ((JSONObject) SoftwarePanel.adapter.getItem(1)).optLong("acta") > 0);
        long started = ((JSONObject) SoftwarePanel.adapter.getItem(1)).getLong("acta");
        // Rows are computed against ServerClock.serverTime: at acta+600 the button reads Scan
        // again; at acta+450 it shows 600 - 450 = 150 seconds as 00:02:30.
        ServerClock.serverTime = started + 600;
        assertEquals("Scan", text(SoftwarePanel.adapter.getView(1, null, SoftwarePanel.listView), R.id.btn_software_i_action));
        ServerClock.serverTime = started + 450;
        antivirus = SoftwarePanel.adapter.getView(1, null, SoftwarePanel.listView);
        assertEquals("Cooldown 00:02:30", text(antivirus, R.id.btn_software_i_action));
        // Tapping a cooling-down action offers a paid reset, confirmed through the dialog's
        // positive button.
        click(antivirus.findViewById(R.id.btn_software_i_action));
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset the cooldown for 2 HC?", shadowOf(reset).getMessage().toString());
        click(reset.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> "Cooldown reset".equals(ShadowToast.getTextOfLatestToast()));

        // A started upgrade shows the finish bar and hides the upgrade button.
        click(antivirus.findViewById(R.id.btn_software_i_upgrade));
        await(() -> SoftwarePanel.adapter.getView(1, null, SoftwarePanel.listView)
                .findViewById(R.id.software_i_finbar).getVisibility() == View.VISIBLE);
        antivirus = SoftwarePanel.adapter.getView(1, null, SoftwarePanel.listView);
        // Idling lets posted view updates run before reading the row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, antivirus.findViewById(R.id.btn_software_i_upgrade).getVisibility());
        // The time left must fall between 00:04:00 and 00:05:59.
        assertTrue(text(antivirus, R.id.software_i_finishin).matches("00:0[45]:\\d\\d"));

        // The chosen tab is marked by a color filter on its background, and the other tab's filter
        // is cleared.
        click(R.id.btn_software_center);
        assertTrue(view(R.id.btn_software_center).getBackground().getColorFilter() != null);
        assertEquals(null, view(R.id.btn_software_installed).getBackground().getColorFilter());
    }

    @Test
    public void ranksFillThreeTabsWithMyRankAndStyleTheTopThree() {
        loggedIn("apoc", 60);
        click(R.id.img_ranking);
        // Waiting on the third list, then checking the others, makes sure all three tabs were
        // filled.
        await(() -> rows(R.id.lists_ranks3) == 3);
        assertEquals("12 | Weekly:3", ((TextView) view(R.id.my_rank)).getText().toString());
        assertTrue(((TextView) view(R.id.weeklyRanksDescr)).getText().toString().startsWith("Weekly ranks reset in "));
        assertEquals(4, rows(R.id.lists_ranks));
        assertEquals(2, rows(R.id.lists_ranks2));
        int[] colors = {R.color.gold, R.color.silver, R.color.bronze, R.color.colorValueText};
        float[] sizes = {21f, 18f, 15f, 12f};
        View row = null;
        // Rows are bound from 3 down to 0 into one reused view, so each bind must set its own
        // color and size; sizes are compared in sp by dividing pixels by scaledDensity.
        for (int i = 3; i >= 0; i--) {
            row = RankPanel.allTimeAdapter.getView(i, row, RankPanel.ranksList);
            TextView name = row.findViewById(R.id.rk_name);
            assertEquals(String.valueOf(i + 1), text(row, R.id.rk_rank));
            assertEquals(activity.getColor(colors[i]), name.getCurrentTextColor());
            assertEquals(sizes[i], name.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
        }
        // After the loop the view holds row 0, the top rank.
        assertEquals("neo", text(row, R.id.rk_name));
    }

    @Test
    public void shopOpensOnAppsAndEachTabFiltersByCategory() {
        loggedIn("mouse", 60);
        click(R.id.stat_cash);
        // The shop opens on tab 1 with the loading frame hidden once two rows arrive.
        await(() -> rows(R.id.listView) == 2);
        assertEquals(View.GONE, view(R.id.frame_loading).getVisibility());
        TabHost tabs = view(R.id.frame_shop).findViewById(R.id.th);
        assertEquals(1, tabs.getCurrentTab());
        String[] firsts = {"Starter package", "Trace eraser", "Worm", "CPU 2 GHz", "Gateway II"};
        for (int tab = 0; tab < firsts.length; tab++) {
            // Each tab shows only its category's items, checked by the first row's title.
            tabs.setCurrentTab(tab);
            ListView list = view(R.id.listView);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(firsts[tab], text(row, android.R.id.text1));
        }
        // After the loop the last tab is selected, so the price is that tab's first row.
        assertEquals("5000 HC", text(((ListView) view(R.id.listView)).getAdapter().getView(0, null, view(R.id.listView)), android.R.id.text2));
    }

    @Test
    public void messagesOpenTheDefaultConversationAndTheLastChatLineItsOwn() {
        loggedIn("sparks", 60);
        click(R.id.img_messages);
        await(() -> rows(R.id.lv_chat) == 3);
        assertEquals("global", ((TextView) view(R.id.chat_name)).getText().toString());
        assertEquals("trinity: hello", ((TextView) view(R.id.txt_chat_last)).getText().toString());
        // Lowering chat_lines to 2 makes reopening messages show two lines.
        AppSettings.setPrefValue("chat_lines", 2, activity);
        click(R.id.img_messages);
        await(() -> rows(R.id.lv_chat) == 2);
        // The last-line view's tag names the conversation that tapping it opens.
        view(R.id.txt_chat_last).setTag("alice");
        click(R.id.txt_chat_last);
        assertEquals("alice", ((TextView) view(R.id.chat_name)).getText().toString());
        await(() -> rows(R.id.lv_chat) == 1 && ((ListView) view(R.id.lv_chat)).getItemAtPosition(0).equals("alice: hi sparks"));
        assertEquals(View.VISIBLE, view(R.id.chat_container).getVisibility());
    }
}
